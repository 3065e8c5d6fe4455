package Network;

/**
 * Callback interface for the results that NetworkManager hands back.
 */
public class NetworkDelegate {
    // you may separate this or combined to caller class.
    public interface AsyncResponse {
        /**
         * Receives the response body, the error body for a non-2xx reply, a JSON message when
         * offline, or null on any failure.
         */
        void processFinish(String output);
    }
}
