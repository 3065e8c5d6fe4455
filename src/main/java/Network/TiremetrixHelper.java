/*
 * Sends a tire validation request to an external service as a JSON POST. validateTire puts the API
 * credentials and a username from string resources into the body, along with the TIN, a VIN and
 * any optional fields given. It then passes the body to NetworkManager with a JSON header and no
 * progress dialog, and the delegate receives the response text.
 */
package Network;

import android.content.Context;

import cherry.android.com.cherry.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TiremetrixHelper {
    /**
     * Used whenever the caller passes a null VIN.
     */
    private final static String defaultVIN = "1D7RV1CT0BS676739";

    public static void validateTire (final Context context, String TIN, String VIN, String mileage, String tireBrand, String treadDepth, final NetworkDelegate.AsyncResponse deleg) {
        String URL = getBaseURL(context);

        JSONObject body = new JSONObject();
        try {
            body.put("ApiUsername", context.getString(R.string.tiremetrixApiUsername));
            body.put("ApiPassword", context.getString(R.string.tiremetrixApiPassword));
            body.put("Username", context.getString(R.string.tiremetrixUsername));
            body.put("TIN", TIN);
            body.put("VIN", VIN == null ? defaultVIN : VIN);

            // Null optional fields are left out of the body entirely.
            if (mileage != null){ body.put("Mileage", mileage); }
            if (tireBrand != null){ body.put("TireBrand", tireBrand); }
            if (treadDepth != null){ body.put("TreadDepth", treadDepth); }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NetworkManager manager = new NetworkManager();
        manager.sendRequest(context, URL, body, getHeaders(context), false, deleg);


    }

    /**
     * There is no Authorization header, because the credentials travel inside the JSON body.
     */
    private static Map<String, String> getHeaders (Context context) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type","application/json; charset=utf-8");
        return headers;
    }

    /**
     * Reads the service URL from string resources for the given context.
     */
    private static String getBaseURL(Context context) {
        return context.getString(R.string.tiremetrixStagingURL);
    }
}
