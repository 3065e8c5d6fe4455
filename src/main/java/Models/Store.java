/*
 * Models one store's settings and its list of inspection procedures. The procedure list is filled
 * either by handing in a list or by parsing a JSON array string, and the other procedure methods
 * read that same list. getSelectedProcedure depends on the list being loaded and on
 * selectedProcedure being a valid index into it. showUpgrade decides per store by checking the
 * store id against a fixed shared list of excluded ids.
 */
package Models;

import CherryException.ProcedureException;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store {

    /**
     * These key strings are not read by any method in this class; loadProceduresFromString takes
     * its keys from Procedure's constants instead.
     */
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String LOCATION_ID = "location_id";
    public static final String PRODUCT = "product";
    public static final String REQUIRE_MILEAGE = "require_mileage";
    public static final String REQUIRE_COMMENT = "require_comment";
    public static final String CAN_TEXT = "can_text";
    public static final String STATUS = "status";
    public static final String MAP = "map_compliance";
    public static final String DOT = "require_dot";
    public static final String TIREMETRIX = "use_tiremetrix";
    public static final String EXTRA_TREAD_DEPTH = "extra_tread_depth_fields";
    public static final String HEADER = "stores";
    /**
     * Store ids for which showUpgrade returns false, matched by exact string equality, so "01418"
     * does not match "1418". The list is a mutable ArrayList held in a static field, so adding or
     * removing an id changes the result for every Store.
     */
    public static final List<String> StoresWithoutUpgrade = new ArrayList<>(Arrays.asList("1418",
            "1419",
            "1425",
            "1420",
            "1426",
            "1427",
            "1421",
            "1422",
            "1423",
            "1424",
            "1428",
            "1429",
            "1430"));
    public static final String NEW_BRAKES = "brakes_view";
    public static final String NEW_TIRES = "tire_view";


    /**
     * Null until setProcedures or loadProceduresFromString runs. getProcedures hands out this same
     * list object, so callers see later reloads.
     */
    private ArrayList<Procedure> procedures;

    String id;
    String name;
    String location;
    String state;
    String status;
    String product = "TireWorksHD";
    /**
     * member:
     * “map_compliance” is used for Map 21 compliance
     * “require_dot” is used for requiring DOT field on tire lookup screen.
     * “use_tiremetrix” is for using tiremetrix in a store
     */
    private boolean mapCompliance;
    private boolean requireDot;
    private boolean useTiremetrix;
    private boolean extraTreadDepth;
    private boolean useNewTires;
    private boolean useNewBrakes;
    private boolean requireMileage;
    private boolean requireComment;
    private boolean canText;
    /**
     * Index into procedures, 0 by default; the setter does not check it against the list size.
     */
    private int selectedProcedure = 0;
    private int selectedInspection = 0;
    String created_at;
    String created_by;
    String updated_by;
    String updated_at;

    public ArrayList<Procedure> getProcedures() {
        return procedures;
    }

    /**
     * Returns the first procedure in list order whose isPreCheck is true, or null when none is.
     * The procedure list must already be set, because the for-each loop dereferences it.
     */
    public Procedure getPreCheckProcedure() {

        for (Procedure p : getProcedures()) {

            if (p.isPreCheck()) {
                return p;
            }
        }
        return null;
    }

    /**
     * Keeps the caller's list object itself, so a later loadProceduresFromString clears and
     * refills that same list.
     */
    public void setProcedures(ArrayList<Procedure> procedures) {
        this.procedures = procedures;
    }

    public void setSelectedProcedure(int selectedProcedure) {
        this.selectedProcedure = selectedProcedure;
    }

    /**
     * Throws IndexOutOfBoundsException when selectedProcedure is outside the list, for example
     * index 0 on an empty list. The procedure list must be loaded before calling.
     */
    public Procedure getSelectedProcedure() {
        return this.procedures.get(this.selectedProcedure);
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getCreated_by() {
        return created_by;
    }

    public void setCreated_by(String created_by) {
        this.created_by = created_by;
    }

    public String getUpdated_by() {
        return updated_by;
    }

    public void setUpdated_by(String updated_by) {
        this.updated_by = updated_by;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public boolean isRequireMileage() {
        return requireMileage;
    }

    public void setRequireMileage(boolean requireMileage) {
        this.requireMileage = requireMileage;
    }

    public boolean isRequireComment() {
        return requireComment;
    }

    public void setRequireComment(boolean requireComment) {
        this.requireComment = requireComment;
    }

    public boolean isCanText() {
        return canText;
    }

    public void setCanText(boolean canText) {
        this.canText = canText;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public boolean isMapCompliance() {
        return mapCompliance;
    }

    public void setMapCompliance(boolean mapCompliance) {
        this.mapCompliance = mapCompliance;
    }

    public boolean isRequireDot() {
        return requireDot;
    }

    public void setRequireDot(boolean requireDot) {
        this.requireDot = requireDot;
    }

    public boolean isUseTiremetrix() {
        return useTiremetrix;
    }

    public void setUseTiremetrix(boolean useTiremetrix) {
        this.useTiremetrix = useTiremetrix;
    }

    /**
     * For example, id "1418" gives false and id "1500" gives true. A null id also gives true,
     * because the list holds no null.
     */
    public boolean showUpgrade(){
        return !StoresWithoutUpgrade.contains(this.id);
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public boolean isExtraTreadDepth() {
        return extraTreadDepth;
    }

    public void setExtraTreadDepth(boolean extraTreadDepth) {
        this.extraTreadDepth = extraTreadDepth;
    }

    public boolean useNewBrakes(){
        return useNewBrakes;
    }

    public void setUseNewBrakes(boolean useNewBrakes) {
        this.useNewBrakes = useNewBrakes;
    }
    public boolean useNewTires(){
        return useNewTires;
    }

    public void setUseNewTires(boolean useNewTires) {
        this.useNewTires = useNewTires;
    }

    /**
     * Parses a JSON array of procedure objects into fresh Procedure instances. Each object needs
     * the id, name and description keys, while the pre-check key is optional. The list is created
     * if absent and otherwise reused in place.
     */
    public void loadProceduresFromString(String sProcedure) throws ProcedureException {
        try {
            JSONArray procedureArray = new JSONArray(sProcedure);
            if (this.procedures == null) {
                this.procedures = new ArrayList<>();
            }
            // The array is parsed before this clear, so malformed JSON leaves the old list
            // untouched. A bad element later in the array leaves the list holding only the
            // elements before it. For example, if element 2 lacks a name, elements 0 and 1 stay in
            // the list.
            this.procedures.clear();
            for (int p = 0; p < procedureArray.length(); p++) {
                Procedure procedure = new Procedure();
                JSONObject objProc = procedureArray.getJSONObject(p);
                procedure.setId(objProc.getString(Procedure.ID));
                procedure.setName(objProc.getString(Procedure.NAME));
                procedure.setDescription(objProc.getString(Procedure.DESC));
                // When the key is absent, setPreCheck is not called, and the procedure keeps
                // whatever pre-check value Procedure starts with.
                if(objProc.has(Procedure.PRE_CHECK)){
                    procedure.setPreCheck(objProc.getBoolean(Procedure.PRE_CHECK));
                }
                this.procedures.add(procedure);
            }
        } catch (JSONException e) {
            // The JSON error is logged and then replaced by a ProcedureException that carries no
            // message or cause, so callers see only the log for details.
            Log.d("StringToBean", e.getMessage(), e);
            throw new ProcedureException();
        }
    }

}
