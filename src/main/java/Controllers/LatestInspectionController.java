/*
 * Fetches inspections for one status through ConnectionTask and returns the result to
 * LatestInspectionsActivity. It throws MyException at construction when offline, and its
 * onPostExecute decodes a ResultTask with Gson to choose between the success and error callbacks.
 */
package Controllers;

import Models.MyException;

import Networking.ConnectionTask;
import Networking.ResultTask;

import Utils.Utilities;

import cherry.android.com.cherry.LatestInspectionsActivity;

import com.google.gson.Gson;

public class LatestInspectionController extends ConnectionTask {

    public LatestInspectionsActivity activity;
    public Utilities.StatusType type;
    public LatestInspectionController(LatestInspectionsActivity activity, Utilities.StatusType type) throws MyException {
        if (!Utilities.isConnectedNoText(activity)){
            throw new MyException();
        }
        // Sent back with the result so the activity can tell which status list the answer belongs
        // to.
        this.type = type;
        this.activity = activity;
    }

    @Override
    protected void onPostExecute(String s) {
        ResultTask task = (new Gson()).fromJson(s, ResultTask.class);
        if (task.error == null){
            activity.onNetworkFinish(task.json_str, type);
        }else{
            activity.onNetworkError(task.error);
        }
    }
}
