package Networking;

/**
 * What ConnectionTask hands back, as JSON: the body read, or the error, and the HTTP status.
 */
public class ResultTask {
    public String json_str;
    public ResultError error;
    public int response_code;
}
