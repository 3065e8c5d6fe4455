/*
 * Runs a customer search through ConnectionTask and passes the answer back to the activity that
 * started it. The constructor throws MyException when Utilities.isConnectedNoText reports no
 * connection. onPostExecute reads the result into a ResultTask with Gson and calls either
 * on_NetworkFinish or onNetworkError, along with the apiCalled and requestType fixed at
 * construction.
 */
package Controllers;

import Models.MyException;

import Networking.ConnectionTask;
import Networking.ResultTask;

import Utils.Utilities;

import android.app.Activity;

import cherry.android.com.cherry.SearchStateDelegateActivity;

import com.google.gson.Gson;

public class FindCustomerController extends ConnectionTask{

    public SearchStateDelegateActivity.SearchStateInterface activity;
    public Utilities.ApiCalled apiCalled;
    public Utilities.RequestType requestType;
    public FindCustomerController(Activity activity, Utilities.ApiCalled apiCalled, Utilities.RequestType requestType)
            throws MyException
    {
        if (!Utilities.isConnectedNoText(activity)){
            throw new MyException();
        }
        // The activity must implement SearchStateInterface, or this cast throws
        // ClassCastException.
        this.activity = (SearchStateDelegateActivity.SearchStateInterface) activity;
        this.apiCalled = apiCalled;
        this.requestType = requestType;
    }

    @Override
    protected void onPostExecute(String s) {
        ResultTask task = new Gson().fromJson(s, ResultTask.class);
        if (task.error == null){
            activity.on_NetworkFinish(requestType, apiCalled, task.json_str);
        }else{
            activity.onNetworkError(apiCalled, task.error);
        }
    }
}
