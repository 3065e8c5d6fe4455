package Models;

/**
 * Object to deserialize the information of an error in a json
 */
public class ErrorMessage
{
    /**
     * Capitalized to match the JSON key, since Gson maps field names exactly.
     */
    public String Message;
}
