package Networking;

/**
 * An error carried in a ResultTask: its code, the message shown to the user and a detail text.
 */
public class ResultError {
    public int code;
    public String message;
    public String detail;

    public ResultError(int code, String message, String detail) {
        this.code = code;
        this.message = message;
        this.detail = detail;
    }
}
