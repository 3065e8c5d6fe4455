package Networking;

import Utils.Utilities;
import Utils.VolleySingleton;

import android.app.Activity;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base of the Volley requests to the Cherry API. Each request reports back through
 * iNet.onNetworkFinish with its own result code, or 0 on failure.
 */
public class Networking {

    public interface iNetwork {
        void onNetworkFinish(int status, String response);
    }

    protected Activity activity;
    protected iNetwork iNet;
    /**
     * The HTTP status of the last error, 0 when it carried no response.
     */
    protected int statusCode;

    public Networking(Activity activity) {
        this.activity = activity;
        this.iNet = (iNetwork) activity;
    }

    public Networking(Fragment fragment) {
        this.activity = fragment.getActivity();
        this.iNet = (iNetwork) fragment;
    }

    /**
     * Logs the error; without a connection the user is told to check it.
     */
    protected void handleGenericError(VolleyError error) {
        statusCode = error.networkResponse != null ? error.networkResponse.statusCode : 0;
        Log.d(getClass().getSimpleName(), "Request failed, status " + statusCode, error);
        if (error instanceof NoConnectionError || error instanceof TimeoutError) {
            Utilities.internetConnectionError(activity);
        }
    }

    /**
     * Sends one request with the token as Authorization and a JSON body when one is given. The
     * reply goes to iNet under successCode; a failure under 0 with the server's message.
     */
    protected void send(int method, String url, final String auth_token, final JSONObject body, final int successCode) {
        send(method, url, auth_token, body, successCode, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleGenericError(error);
                iNet.onNetworkFinish(0, errorMessage(error));
            }
        });
    }

    protected void send(int method, String url, final String auth_token, final JSONObject body, final int successCode,
                        Response.ErrorListener errorListener) {
        StringRequest request = new StringRequest(method, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        iNet.onNetworkFinish(successCode, response);
                    }
                }, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                if (auth_token != null) {
                    headers.put("Authorization", auth_token);
                }
                return headers;
            }

            @Override
            public byte[] getBody() {
                return body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        VolleySingleton.getInstance(activity).getRequestQueue().add(request);
    }

    /**
     * The "message" of the server's JSON reply, else Volley's own message.
     */
    protected static String errorMessage(VolleyError error) {
        if (error.networkResponse != null && error.networkResponse.data != null) {
            try {
                return new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8)).getString("message");
            } catch (Exception e) {
                Log.d("errorMessage", "No message in the error reply");
            }
        }
        return error.getMessage();
    }
}
