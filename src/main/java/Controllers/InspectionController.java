/*
 * Runs a customer save request through ConnectionTask and reports the outcome to an activity
 * implementing NetworkFinish. The constructor throws MyException when there is no connection.
 * onPostExecute parses the result string with org.json. With no error key, it passes on json_str,
 * response_code and the caller-set draft; otherwise it converts the error text into a ResultError
 * with Gson.
 */
package Controllers;

import Models.MyException;

import Networking.ConnectionTask;
import Networking.ResultError;

import Utils.Utilities;

import android.app.Activity;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class InspectionController extends ConnectionTask {
    public Utilities.ApiCalled apiCalled;
    public Utilities.RequestType requestType;
    public NetworkFinish activity;
    public boolean saveID = false;
    /**
     * Set by the caller before execute and returned unchanged to onNetworkFinish; it stays null if
     * never set.
     */
    public Integer draft;
    public InspectionController(Activity activity, Utilities.ApiCalled apiCalled, Utilities.RequestType requestType)
        throws MyException
    {
        if (!Utilities.isConnectedNoText(activity)){
            throw new MyException();
        }
        // The activity must implement NetworkFinish, or this cast throws ClassCastException.
        this.activity = (NetworkFinish)activity;
        this.apiCalled = apiCalled;
        this.requestType = requestType;
    }

    @Override
    protected void onPostExecute(String s) {
        JSONObject obj;
        try {
            obj = new JSONObject(s);
            // opt returns null only for a missing key. An error key holding JSON null yields
            // JSONObject.NULL and takes the error branch. A missing response_code reaches the
            // callback as 0.
            if (obj.opt("error") == null){
                activity.onNetworkFinish(requestType, apiCalled, obj.optString("json_str"),
                        obj.optInt("response_code"),
                        this.draft
                        );
            }else{
                activity.onNetworkError(apiCalled, (new Gson().fromJson(obj.optString("error"), ResultError.class)));
            }
        } catch (JSONException e) {
            // A result that is not a JSON object only prints a stack trace, so neither callback
            // runs.
            e.printStackTrace();
        }
    }

    public interface NetworkFinish {
        void onNetworkFinish(Utilities.RequestType requestType,
                             Utilities.ApiCalled apiCalled,
                             String json,
                             int response_code
                , Integer draft);

        void onNetworkError(Utilities.ApiCalled apiCalled, ResultError error);
    }
}
