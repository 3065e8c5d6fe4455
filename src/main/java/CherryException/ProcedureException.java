package CherryException;

/**
 * Thrown when the procedures sent by the server can't be read.
 */
public class ProcedureException extends Exception {
    public ProcedureException() {
        super("Unable to read the procedures");
    }
}
