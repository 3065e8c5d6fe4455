/*
 * Holds a single public error message string.
 */
package Models.Service;

public class ErrorMessage_ {
    public String message;
}
