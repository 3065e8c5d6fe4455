/*
 * Builds the two inspection requests and passes them to send, each tagged with its own request
 * code so replies can be told apart. The recent list is a GET filtered by status=recent; creation
 * POSTs the inspection JSON.
 */
package Networking;

import Utils.CherryAPI;

import android.app.Activity;

import com.android.volley.Request;

import org.json.JSONObject;

/**
 * A store's recent inspections and the creation of an inspection.
 */
public class InspectionNetworking extends Networking {
    public static final int CREATE_INSPECTION = 17;
    public static final int RECENT_INSPECTIONS = 18;

    public InspectionNetworking(Activity activity) {
        super(activity);
    }

    public void getRecentInspections(String storeId, String auth_token) {
        // For storeId "5" the path is STORES_PATH + "/5/" + INSPECTIONS, then "?status=recent".
        send(Request.Method.GET, CherryAPI.getApiUrl(activity) + StoreNetworking.STORES_PATH + "/" + storeId + "/"
                + CherryAPI.INSPECTIONS + "?status=recent", auth_token, null, RECENT_INSPECTIONS);
    }

    public void createInspection(JSONObject inspection, String auth_token) {
        send(Request.Method.POST, CherryAPI.getApiUrl(activity) + CherryAPI.INSPECTIONS, auth_token, inspection, CREATE_INSPECTION);
    }
}
