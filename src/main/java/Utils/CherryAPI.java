package Utils;

import android.content.Context;

import cherry.android.com.cherry.AppController;
import cherry.android.com.cherry.R;

/**
 * Where the Cherry API lives: the base URL (cherryAPI) and the API path (CherryAPIExt) come from
 * the string resources; the constants are paths under the API.
 */
public class CherryAPI {
    /**
     * Kept with the remembered user (AppController.setRememberUser).
     */
    public static boolean forceDev = false;

    public static final String PROCEDURES = "procedures";
    public static final String INSPECTIONS = "inspections";
    public static final String CUSTOMERS = "customers";
    public static final String CUSTOMERS_SEARCH = "customers/search";
    public static final String CUSTOMERDETAIL_SEARCH = "customers/details";
    public static final String CARFAX_SEARCH = "vehicles/lookup";

    public static String getBaseUrl(Context context) {
        return context.getString(R.string.cherryAPI);
    }

    public static String getApiUrl(Context context) {
        return getBaseUrl(context) + context.getString(R.string.CherryAPIExt);
    }

    /**
     * The selected store's drafts (Incomplete) or recently submitted inspections (Recent).
     */
    public static String GET_INSPECTIONS(Utilities.StatusType type) {
        String status = type == Utilities.StatusType.Recent ? "recent" : "draft";
        return "stores/" + AppController.getCurrentUser().getSelectedStore().getId() + "/" + INSPECTIONS + "?status=" + status;
    }
}
