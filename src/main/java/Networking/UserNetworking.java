/*
 * Sends sign-in and sign-up as JSON POST bodies and sign-out as a DELETE, all through the
 * inherited send, and reports to the caller's iNetwork. Login passes its own error listener, so a
 * 401 arrives as WRONG_CREDENTIALS and any other failure as 0. Logout and signup use send's
 * default failure handling, which reports 0 with the server's message.
 */
package Networking;

import Utils.CherryAPI;

import android.app.Activity;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log in, log out and sign up. Result codes: LOGIN with the user's JSON, WRONG_CREDENTIALS,
 * LOGOUT, SIGNUP; 0 on failure.
 */
public class UserNetworking extends Networking {
    /**
     * Codes must stay distinct from each other and from 0; LoginActivity switches on LOGIN and
     * WRONG_CREDENTIALS.
     */
    public static final int WRONG_CREDENTIALS = 1;
    public static final int LOGIN = 2;
    public static final int LOGOUT = 3;
    public static final int SIGNUP = 5;

    public static final String SIGN_IN = "users/sign_in";
    public static final String SIGN_OUT = "users/sign_out";
    public static final String USERS = "users";

    public UserNetworking(Activity activity) {
        super(activity);
    }

    public void loginJSON(String email, String password) {
        JSONObject body = new JSONObject();
        // A failed put is only logged, and the request is still sent with whichever fields were
        // set.
        try {
            body.put("email", email);
            body.put("password", password);
        } catch (JSONException e) {
            Log.d("loginJSON", e.getMessage(), e);
        }
        // The token is null, so send adds no Authorization header to the sign-in request.
        send(Request.Method.POST, CherryAPI.getApiUrl(activity) + SIGN_IN, null, body, LOGIN, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Logs the status, and warns the user about a missing connection or a timeout,
                // before the result code is chosen.
                handleGenericError(error);
                // 401: the email and password don't match a user
                if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    iNet.onNetworkFinish(WRONG_CREDENTIALS, errorMessage(error));
                } else {
                    iNet.onNetworkFinish(0, errorMessage(error));
                }
            }
        });
    }

    public void logout(String auth_token) {
        send(Request.Method.DELETE, CherryAPI.getApiUrl(activity) + SIGN_OUT, auth_token, null, LOGOUT);
    }

    public void signup(JSONObject user) {
        // The user object is sent as the body as given, with no token.
        send(Request.Method.POST, CherryAPI.getApiUrl(activity) + USERS, null, user, SIGNUP);
    }
}
