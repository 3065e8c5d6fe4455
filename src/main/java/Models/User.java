/*
 * Holds the signed-in user's token, country and role, filled by stringToUser from the login JSON,
 * plus the stores parsed by setStores and an index into them marking the selected one. setStores
 * can run again later to refresh the stores while keeping the selection by store id.
 * getSelectedStore guards the index, so any out-of-range value reads as no selection.
 */
package Models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user, read from the login reply, with the stores the user works in and the one
 * selected on the dashboard.
 */
public class User {
    /**
     * JSON keys of the login reply; ADMIN and ECI are values of the role field, not keys.
     */
    public static final String AUTH_TOKEN = "auth_token";
    public static final String COUNTRY = "country";
    public static final String ROLE = "role";
    public static final String ADMIN = "admin";
    public static final String ECI = "eci";

    private String auth_token;
    private String country;
    private String role;
    private ArrayList<Store> userStore = new ArrayList<>();
    /**
     * Index into userStore; -1 until a store is selected.
     */
    private int selectedStore = -1;

    public User() {
    }

    public void stringToUser(String json) {
        try {
            JSONObject user = new JSONObject(json);
            // getString throws when the token is missing, which skips every later field, so
            // country, role and the stores keep their earlier values.
            auth_token = user.getString(AUTH_TOKEN);
            // The null fallback gives null rather than an empty string when the key is absent.
            country = user.optString(COUNTRY, null);
            role = user.optString(ROLE, null);
            // optJSONArray gives null when the key is missing or not an array; setStores then
            // leaves an empty list.
            setStores(user.optJSONArray(Store.HEADER));
        } catch (JSONException e) {
            Log.d("stringToUser", e.getMessage(), e);
        }
    }

    /**
     * Replaces the stores; the store selected before stays selected when it is still among them.
     */
    public void setStores(JSONArray stores) {
        // The old id is read before the index is reset, because getSelectedStore depends on both
        // selectedStore and the old list.
        String selectedId = getSelectedStore() == null ? null : getSelectedStore().getId();
        ArrayList<Store> list = new ArrayList<>();
        selectedStore = -1;
        for (int i = 0; stores != null && i < stores.length(); i++) {
            try {
                JSONObject obj = stores.getJSONObject(i);
                Store store = new Store();
                // Id and name are required: a store lacking either throws, is logged and skipped,
                // so positions count kept stores only.
                store.setId(obj.getString(Store.ID));
                store.setName(obj.getString(Store.NAME));
                store.setLocation(obj.optString(Store.LOCATION_ID, null));
                if (obj.has(Store.PRODUCT)) {
                    store.setProduct(obj.getString(Store.PRODUCT));
                }
                store.setStatus(obj.optString(Store.STATUS, null));
                // optBoolean gives false for an absent key, so these flags default to off.
                store.setRequireMileage(obj.optBoolean(Store.REQUIRE_MILEAGE));
                store.setRequireComment(obj.optBoolean(Store.REQUIRE_COMMENT));
                store.setCanText(obj.optBoolean(Store.CAN_TEXT));
                store.setMapCompliance(obj.optBoolean(Store.MAP));
                store.setRequireDot(obj.optBoolean(Store.DOT));
                store.setUseTiremetrix(obj.optBoolean(Store.TIREMETRIX));
                store.setExtraTreadDepth(obj.optBoolean(Store.EXTRA_TREAD_DEPTH));
                store.setUseNewBrakes(obj.optBoolean(Store.NEW_BRAKES));
                store.setUseNewTires(obj.optBoolean(Store.NEW_TIRES));
                // list.size() taken before the add is the index this store receives; with the old
                // store kept third, selectedStore becomes 2. A null selectedId never matches, and
                // with duplicate ids the last match wins.
                if (store.getId().equals(selectedId)) {
                    selectedStore = list.size();
                }
                list.add(store);
            } catch (JSONException e) {
                Log.d("setStores", e.getMessage(), e);
            }
        }
        // The new list is swapped in only at the end, replacing the old list as a whole.
        userStore = list;
    }

    public String getAuth_token() {
        return auth_token;
    }

    public String getCountry() {
        return country;
    }

    public boolean isAdmin() {
        // Called on the constant, so a null role returns false instead of throwing.
        return ADMIN.equals(role);
    }

    public boolean isECI() {
        return ECI.equals(role);
    }

    public ArrayList<Store> getUserStore() {
        return userStore;
    }

    /**
     * Null while no store is selected.
     */
    public Store getSelectedStore() {
        if (selectedStore < 0 || selectedStore >= userStore.size()) {
            return null;
        }
        return userStore.get(selectedStore);
    }

    /**
     * No bounds check here; getSelectedStore treats an invalid position as no selection.
     */
    public void setSelectedStore(int position) {
        this.selectedStore = position;
    }
}
