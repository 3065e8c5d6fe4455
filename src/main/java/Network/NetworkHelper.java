/*
 * Builds and sends the app's inspection API requests: media uploads for a service, a tire
 * measurement or a brake measurement, and live-feed sharing by text or email. Each public method
 * builds a URL from the context's host string plus fixed paths, fills a JSONObject body, picks
 * headers, and passes everything to a new NetworkManager, whose delegate receives the response
 * text. The upload methods send multipart form fields with only an Authorization header and no
 * progress dialog. The share methods send a raw JSON body with a JSON Content-Type and show a
 * dialog.
 */
package Network;

import Models.Service.ServiceAux;
import Models.Service.Service;

import android.content.Context;

import cherry.android.com.cherry.AppController;
import cherry.android.com.cherry.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkHelper {
    /**
     * Read once when the class loads, from AppController's context, so it does not follow the
     * context passed to each method; getBaseURL supplies the host and this path is appended after
     * it.
     */
    protected final static String apiBase = AppController.getContext().getString(R.string.CherryAPIExt);
    /**
     * Already contains apiBase, so a service upload URL is getBaseURL + apiBase + "inspections/" +
     * id + "/inspections_services".
     */
    private final static String mediaUploadStart = apiBase + "inspections/";
    private final static String mediaUploadEnd = "/inspections_services";
    private final static String shareTextEnd = "/share_live_feed_by_text";
    private final static String shareEmailEnd = "/share_live_feed_by_email";
    private final static String tireMeasurements = apiBase + "tire_measurements";
    private final static String brakeMeasurements = apiBase + "brake_measurements";

    public static void mediaUpload (final Context context, Service service, File file, boolean isVideo, final NetworkDelegate.AsyncResponse deleg){
        String method = "POST";
        String inspection_id = service.getInspection_id();
        // A service not yet tied to an inspection is uploaded under the inspection currently
        // selected in AppController.
        if (inspection_id == null){
            inspection_id = AppController.getSelectedInspection().getId();
        }
        String URL = getBaseURL(context) + mediaUploadStart + inspection_id + mediaUploadEnd;

        // A service already recorded on the server carries its service-inspection id: the URL
        // gains "/<id>" and the record is updated with PUT instead of created with POST.
        if (service.getService_inspection_id() != null){
            URL += "/"+service.getService_inspection_id();
            method = "PUT";
        }

        JSONObject body = new JSONObject();
        try {
            // A JSONException is only logged, so a failed put leaves that field and all later ones
            // out, and the upload still goes ahead.
            body.put("service_id", service.getService_id());
            body.put("qty", service.getQty());
            body.put("status", service.getStatus());
            body.put("comment", service.getChosenComment());
            body.put("item_type", service.getItemType());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // NetworkManager reads only the "video" and "image" keys, so the key chosen here sets both
        // the form field name and the MIME type sent for the file.
        Map<String, File> files = new HashMap<>();
        if (isVideo){
            files.put("video", file);
        } else {
            files.put("image", file);
        }

        NetworkManager manager = new NetworkManager();
        // json=false makes each body key its own multipart text field (service_id, qty, and so on)
        // rather than one "body" field holding the JSON; the second false skips the progress
        // dialog.
        manager.sendRequest(context, URL, method, body, getHeaders(), false, files, false, deleg);
    }

    /**
     * Same request shape as mediaUpload, but against the tire measurement collection, with only
     * the tire position sent as a text field.
     */
    public static void tireMediaUpload(final Context context, ServiceAux.TireMeasurement tm, File file, boolean isVideo, final NetworkDelegate.AsyncResponse deleg){
        String method = "POST";
        // tireMeasurements already includes apiBase, giving getBaseURL + apiBase +
        // "tire_measurements".
        String URL = getBaseURL(context) + NetworkHelper.tireMeasurements;
        int id = tm.getId();

        // A measurement with its server id (above 0) sends a PUT to /tire_measurements/<id>; one
        // without POSTs a new measurement.
        if (id > 0){
            method = "PUT";
            URL += "/"+id;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("position", tm.getPosition());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, File> files = new HashMap<>();
        if (isVideo){
            files.put("video", file);
        } else {
            files.put("image", file);
        }

        NetworkManager manager = new NetworkManager();
        manager.sendRequest(context, URL, method, body, getHeaders(), false, files, false, deleg);
    }

    /**
     * Mirrors tireMediaUpload for brake measurements; the two differ only in the collection path.
     */
    public static void brakeMediaUpload(final Context context, ServiceAux.BrakeMeasurement bm, File file, boolean isVideo, final NetworkDelegate.AsyncResponse deleg){
        String method = "POST";
        String URL = getBaseURL(context) + NetworkHelper.brakeMeasurements;
        int id = bm.getId();

        // A measurement with its server id (above 0) sends a PUT to /brake_measurements/<id>; one
        // without POSTs a new measurement.
        if (id > 0){
            method = "PUT";
            URL += "/"+id;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("position", bm.getPosition());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, File> files = new HashMap<>();
        if (isVideo){
            files.put("video", file);
        } else {
            files.put("image", file);
        }

        NetworkManager manager = new NetworkManager();
        manager.sendRequest(context, URL, method, body, getHeaders(), false, files, false, deleg);
    }

    public static void shareLiveFeedText (final Context context, String inspectionID, String storeID, String phoneNumber, final NetworkDelegate.AsyncResponse deleg){
        String URL = getBaseURL(context) + mediaUploadStart + inspectionID + shareTextEnd;

        JSONObject body = new JSONObject();
        try {
            // Integer.valueOf throws NumberFormatException for a null or non-numeric store id,
            // which the JSONException catch does not handle, so that exception reaches the caller.
            body.put("store_id", Integer.valueOf(storeID));
            body.put("phone_number", phoneNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NetworkManager manager = new NetworkManager();
        // This overload sends json=true with no files, so the body goes out as raw JSON text.
        // Because showProgressDialog is true, context must be an AppCompatActivity, since
        // NetworkManager casts it to show the dialog.
        manager.sendRequest(context, URL, "POST", body, getJsonHeaders(), true, deleg);
    }

    /**
     * Same as shareLiveFeedText except for the path and the "email" field.
     */
    public static void shareLiveFeedEmail (final Context context, String inspectionID, String storeID, String email, final NetworkDelegate.AsyncResponse deleg){
        String URL = getBaseURL(context) + mediaUploadStart + inspectionID + shareEmailEnd;

        JSONObject body = new JSONObject();
        try {
            body.put("store_id", Integer.valueOf(storeID));
            body.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NetworkManager manager = new NetworkManager();
        manager.sendRequest(context, URL, "POST", body, getJsonHeaders(), true, deleg);
    }

    /**
     * Carries only the token, because multipart requests get their Content-Type, including the
     * boundary, from the entity NetworkManager builds.
     */
    private static Map<String, String> getHeaders(){
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", AppController.getAuth_token());
        return headers;
    }

    /**
     * JSON requests need an explicit Content-Type, since the raw-body path in NetworkManager sets
     * no type of its own.
     */
    private static Map<String, String> getJsonHeaders(){
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", AppController.getAuth_token());
        headers.put("Content-Type","application/json; charset=utf-8");
        return headers;
    }

    /**
     * Resolved on each call from the given context, unlike apiBase.
     */
    protected static String getBaseURL(Context context){
        return context.getString(R.string.cherryAPI);
    }
}
