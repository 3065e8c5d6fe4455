/*
 * Builds GET requests for store data from the API URL that CherryAPI reads from resources, and
 * hands them to the inherited send. send queues each request on the shared Volley queue. The
 * answer reaches the caller's iNetwork under STORES, PROCEDURES, PROCEDURE_SERVICES or COMPLETION,
 * or under 0 when the request fails.
 */
package Networking;

import Utils.CherryAPI;

import android.app.Activity;

import cherry.android.com.cherry.AppController;

import com.android.volley.Request;

/**
 * The stores of the user, a store's procedures and completion, and a procedure's services.
 */
public class StoreNetworking extends Networking {
    /**
     * Result codes passed to onNetworkFinish; they differ from each other and from 0, which send
     * uses for failure.
     */
    public static final int STORES = 7;
    public static final int PROCEDURES = 8;
    public static final int PROCEDURE_SERVICES = 9;
    public static final int COMPLETION = 20;

    public static final String STORES_PATH = "stores";

    public StoreNetworking(Activity activity) {
        super(activity);
    }

    /**
     * All stores for an admin, the user's own stores otherwise.
     */
    public void getStores(String auth_token) {
        send(Request.Method.GET, CherryAPI.getApiUrl(activity) + STORES_PATH, auth_token, null, STORES);
    }

    public void getProcedures(String auth_token, String storeId) {
        send(Request.Method.GET, CherryAPI.getApiUrl(activity) + STORES_PATH + "/" + storeId + "/" + CherryAPI.PROCEDURES,
                auth_token, null, PROCEDURES);
    }

    public void getProcedureServices(String auth_token, String procedureId, String storeId) {
        // The store goes in the query string, so store 3 and procedure 12 give
        // procedures/12?store_id=3 under the API URL.
        send(Request.Method.GET, CherryAPI.getApiUrl(activity) + CherryAPI.PROCEDURES + "/" + procedureId + "?store_id=" + storeId,
                auth_token, null, PROCEDURE_SERVICES);
    }

    /**
     * The selected store's completion: {"completion": percent or null}.
     */
    public void getCompletion() {
        // Store and token come from AppController at call time, not from parameters, so a current
        // user with a selected store must exist before this is called.
        send(Request.Method.GET, CherryAPI.getApiUrl(activity) + STORES_PATH + "/"
                        + AppController.getCurrentUser().getSelectedStore().getId() + "/completion",
                AppController.getAuth_token(), null, COMPLETION);
    }
}
