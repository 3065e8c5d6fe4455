/*
 * Builds Volley requests that look up customers and vehicles, run Carfax searches, and create or
 * update customers. Each request is added to the shared VolleySingleton queue with the raw token
 * as its Authorization header. Success listeners sort the response body into one of the class's
 * int codes. Error listeners store the HTTP status in the inherited statusCode field, call
 * handleGenericError, and then report through iNet.onNetworkFinish. The URL and the queue both
 * come from the inherited activity, and getVehicle also stores its Vehicle in the public vehicle
 * field.
 */
package Networking;

import Models.Vehicle;

import Utils.CherryAPI;
import Utils.Utilities;
import Utils.VolleySingleton;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.Fragment;

import cherry.android.com.cherry.AppController;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request reports back through iNet.onNetworkFinish, passing one of the codes below on
 * success and 0 on most errors. An error without a response (no connection, a timeout) leaves
 * statusCode 0.
 */
public class CustomerNetworking extends Networking {

    /**
     * Assigned by getVehicle and read back from there to build the query string.
     */
    public Vehicle vehicle;
    public static final int GET_CUSTOMER = 10;
    public static final int NO_CUSTOMER_FOUND = 11;
    /**
     * Default code for a successful Carfax search; a VIN search reports CARFAXV_VIN_SEARCH
     * instead.
     */
    public static final int CARFAX_LICENSE_SEARCH = 12;
    public static final int CREATE_CUSTOMER = 13;
    public static final int UPDATE_CUSTOMER = 14;
    public static final int CARFAX_NOT_FOUND = 15;
    public static final int GETCUSTOMER_DETAIL = 16;
    public static final int FAILED_CUSTOMERSAVE=27;
    public static final int CARFAXV_VIN_SEARCH = 28;
    /**
     * Reported by getCustomerDetails when the body is empty or is an HTML page.
     */
    public static  final int NO_PERMISSION_NEWUSER=55;

    public CustomerNetworking(Activity activ) {
        super(activ);
    }

    public CustomerNetworking(Fragment frag) {
        super(frag);
    }

    /**
     * POSTs either the VIN or the license, chosen by isVin. If building the JSON fails, the error
     * is only logged, and the request is still sent with whatever fields were already added.
     */
    public void getCustomerDetails(final String auth_token, Vehicle vehicle,final Boolean isVin) {
        final  JSONObject jsonObject = new JSONObject();
        try {
            if(isVin){
                jsonObject.put("vin", vehicle.getVin());
            }else {
                jsonObject.put("license", vehicle.getLicense());
            }

        } catch (JSONException e) {
            Log.e("getCustomerPutError", e.getMessage(), e);
        }
        String url = CherryAPI.getApiUrl(activity) + CherryAPI.CUSTOMERDETAIL_SEARCH ;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response){
                        // The checks run in order and later matches override earlier ones. An
                        // empty body first becomes GETCUSTOMER_DETAIL, because it is not "[]", and
                        // then NO_PERMISSION_NEWUSER. A body such as "<!doctype html>" also ends
                        // as NO_PERMISSION_NEWUSER once uppercased.
                        int customerFlag =0;
                        if (response.equals("[]")) {
                            customerFlag = NO_CUSTOMER_FOUND;
                        } else {
                            customerFlag = GETCUSTOMER_DETAIL;
                        }
                        if (response.length()==0) {
                            customerFlag = NO_PERMISSION_NEWUSER;
                        }

                        // An HTML page instead of JSON means the user lacks permission
                        if(response.length() >= 9 && response.substring(0,9).toUpperCase().equals("<!DOCTYPE"))
                            customerFlag  = NO_PERMISSION_NEWUSER;

                        iNet.onNetworkFinish(customerFlag, response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    statusCode = error.networkResponse.statusCode;
                }
                handleGenericError(error);
                // Only 404 has its own code (NO_CUSTOMER_FOUND); every other status reports 0 with
                // the Volley error message.
                switch (statusCode) {
                    case 404:
                        iNet.onNetworkFinish(NO_CUSTOMER_FOUND, error.getMessage());
                        break;
                    case 401:
                        iNet.onNetworkFinish(0, error.getMessage());
                        break;
                    case 500:
                        iNet.onNetworkFinish(0, error.getMessage());
                        break;
                    default:
                        iNet.onNetworkFinish(0, error.getMessage());
                }

            }
        }

        ){
            @Override
            public Map<String,String> getHeaders(){
                Map<String,String> headers = new HashMap<>();
                headers.put("Authorization",auth_token);
                return headers;
            }
            @Override
            public byte[] getBody(){
                // The JSON is serialized when Volley asks for the body, using the platform default
                // charset.
                return jsonObject.toString().getBytes();
            }
            @Override
            public String getBodyContentType(){
                // Overrides Volley's default form content type so that the server reads the body
                // as JSON.
                return "application/json";
            }
        };
        VolleySingleton.getInstance(activity).getRequestQueue().add(stringRequest);
    }

    /**
     * GETs the customer search with the vehicle data as query parameters. The VIN is always put
     * into the map, but the license and state are added only when both are non-empty.
     */
    public void getVehicle(final String auth_token, Vehicle vehicle) {
        this.vehicle = vehicle;
        String url = CherryAPI.getApiUrl(activity) + CherryAPI.CUSTOMERS_SEARCH + "?";
        Map<String, String> params = new HashMap<>();
        params.put("vin", this.vehicle.getVin());
        if (!this.vehicle.getLicense().equals("") & !this.vehicle.getLicenseState().equals("")) {
            params.put("license", this.vehicle.getLicense());
            params.put("license_plate_state", Utilities.getNameFromState(this.vehicle.getLicenseState(),1));
        }

        // Null or blank values are skipped. Because HashMap has no fixed order, the order of the
        // parameters in the URL can change from call to call.
        for (String key : params.keySet()) {
            if(params.get(key)!=null) {
                if(!params.get(key).trim().equals(""))
                    url += key + "=" + Uri.encode(params.get(key)) + "&";
            }
        }
        // Removes the last character: the trailing "&", or the "?" when no parameter was appended.
        // For example, only vin=1ABC gives "...?vin=1ABC&", which becomes "...?vin=1ABC", and no
        // parameters at all leave the bare search URL.
        url = url.substring(0, url.length() - 1);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Strips the first and last characters, i.e. the enclosing brackets of a
                        // JSON array. "[{...}]" becomes "{...}", and "[]" becomes "", which is
                        // then reported as NO_CUSTOMER_FOUND with a fixed message.
                        response = response.substring(1,response.length()-1);
                        int customerFlag =0;
                        if (response.equals("")) {
                            customerFlag = NO_CUSTOMER_FOUND;
                            response = "No vehicle found that matches that vin in our database.";
                        } else {
                            customerFlag = GET_CUSTOMER;
                        }

                        iNet.onNetworkFinish(customerFlag, response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(error.networkResponse != null){
                    statusCode = error.networkResponse.statusCode;
                }
                handleGenericError(error);
                // Every error reaches iNet with 0.
                switch(statusCode){
                    case 500: iNet.onNetworkFinish(0, error.getMessage()); break;
                    case 401: iNet.onNetworkFinish(0, error.getMessage()); break;
                    default: iNet.onNetworkFinish(0, error.getMessage());
                }
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", auth_token);
                return headers;
            }
        };
        VolleySingleton.getInstance(activity).getRequestQueue().add(stringRequest);
    }

    /**
     * POSTs a Carfax search built from either the license plus state or the VIN. Every body also
     * includes the id of the current user's selected store.
     */
    public void getVehicleCarfax(final String auth_token, final Vehicle vehicle, final boolean isVin) {
        final JSONObject jsonObject = new JSONObject();
        int uri_code = CARFAX_LICENSE_SEARCH;
        try {

            if(!isVin) {
                jsonObject.put("license", vehicle.getLicense());
                jsonObject.put("license_plate_state", Utilities.getNameFromState(vehicle.getLicenseState(),0));
            }
            else {
                jsonObject.put("vin", vehicle.getVin());
                uri_code = CARFAXV_VIN_SEARCH;
            }
            jsonObject.put("store_id", AppController.getCurrentUser().getSelectedStore().getId());
        } catch (JSONException e) {
            Log.e("getCarfax", e.getMessage(), e);
        }
        String url = CherryAPI.getApiUrl(activity) + CherryAPI.CARFAX_SEARCH;
        // uri_code is reassigned, so the listener needs this final copy to capture it. The chosen
        // code is reported on any non-empty result.
        final int finalSearch_type = uri_code;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response){
                        int customerFlag =0;
                        // An exact "[]" body becomes CARFAX_NOT_FOUND; any other body is passed on
                        // unchanged with the search-type code.
                        if (response.equals("[]")){
                            customerFlag = CARFAX_NOT_FOUND;
                        }
                        else{
                            customerFlag = finalSearch_type;
                        }
                        iNet.onNetworkFinish(customerFlag,response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(error.networkResponse != null){
                    statusCode = error.networkResponse.statusCode;
                }
                handleGenericError(error);
                switch (statusCode) {
                    // A 404 here reports NO_CUSTOMER_FOUND rather than CARFAX_NOT_FOUND.
                    case 404:
                        iNet.onNetworkFinish(NO_CUSTOMER_FOUND, error.getMessage());
                        break;
                    case 401:
                        iNet.onNetworkFinish(0, error.getMessage());
                        break;
                    case 500:
                        iNet.onNetworkFinish(0, error.getMessage());
                        break;
                    default:
                        iNet.onNetworkFinish(0, error.getMessage());
                }

            }
        }

        ){
            @Override
            public Map<String,String> getHeaders(){
                Map<String,String> headers = new HashMap<>();
                headers.put("Authorization",auth_token);
                return headers;
            }
            @Override
            public byte[] getBody(){
                return jsonObject.toString().getBytes();
            }
            @Override
            public String getBodyContentType(){
                return "application/json";
            }
        };
        VolleySingleton.getInstance(activity).getRequestQueue().add(stringRequest);
    }

    public void createCustomer(final JSONObject data, final String auth_token){
        String url = CherryAPI.getApiUrl(activity) + CherryAPI.CUSTOMERS;
        // This Volley constructor takes no method: it uses POST when data is non-null and GET when
        // data is null.
        JsonObjectRequest postReq = new JsonObjectRequest(
                url, data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Reports the created customer's JSON, re-serialized from the parsed
                        // response.
                        iNet.onNetworkFinish(CREATE_CUSTOMER, response.toString());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(error.networkResponse != null){
                            statusCode = error.networkResponse.statusCode;
                        }
                        handleGenericError(error);
                        switch(statusCode){
                            case 500:
                                iNet.onNetworkFinish(0, error.getMessage());
                                break;
                            case 401:
                                iNet.onNetworkFinish(0, error.getMessage());
                                break;
                            default:
                                iNet.onNetworkFinish(0, error.getMessage());
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", auth_token);
                return headers;
            }
        };
        VolleySingleton.getInstance(activity).getRequestQueue().add(postReq);
    }

    public void updateCustomer(final JSONObject data, final String auth_token) {
        // The customer id comes from the customer of the currently selected inspection, so one
        // must be set before this call.
        String url = CherryAPI.getApiUrl(activity) + CherryAPI.CUSTOMERS + "/" + AppController.getSelectedInspection().getCustomer().getId();
        JsonObjectRequest postReq = new JsonObjectRequest(com.android.volley.Request.Method.PUT, url, data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Reports the updated customer's JSON text under UPDATE_CUSTOMER.
                        iNet.onNetworkFinish(UPDATE_CUSTOMER, response.toString());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(error.networkResponse != null){
                            statusCode = error.networkResponse.statusCode;
                        }
                        handleGenericError(error);
                        switch(statusCode){
                            case 500:
                                iNet.onNetworkFinish(0, error.getMessage());
                                break;
                            case 401:
                                iNet.onNetworkFinish(0,error.getMessage());
                                break;
                            default:
                                iNet.onNetworkFinish(0, error.getMessage());
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", auth_token);
                return headers;
            }
        } ;
        VolleySingleton.getInstance(activity).getRequestQueue().add(postReq);
    }
}
