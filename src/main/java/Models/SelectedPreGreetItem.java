/*
 * Records one chosen pre-greet item for an inspection, with Gson names for its JSON fields. A
 * selection is made from a PreGreetItem and can be found in a list by its pre-greet service id.
 * The selected inspection's preGreetList is written out as a JSONArray.
 */
package Models;

import cherry.android.com.cherry.AppController;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectedPreGreetItem {

    private String id;

    /**
     * SerializedName maps these snake_case JSON keys to the fields when Gson reads or writes this
     * class.
     */
    @SerializedName("inspection_id") private String inspectionID;

    @SerializedName("pregreet_service_id") private String pregreetServiceID;

    private String value;

    @SerializedName("group_id") private String groupID;

    /**
     * Both id and pregreetServiceID take the item's id, and value is always "1"; inspectionID is
     * left null.
     */
    public static SelectedPreGreetItem FromPreGreetItem(PreGreetItem item){
        SelectedPreGreetItem ret = new SelectedPreGreetItem();
        ret.pregreetServiceID = item.getId();
        ret.id = item.getId();
        ret.groupID = item.getGroupID();
        ret.value = "1";
        return ret;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id){ this.id = id; }

    public String getInspectionID() {
        return this.inspectionID;
    }

    public void setInspectionID(String inspectionID){ this.inspectionID = inspectionID; }

    public String getPregreetServiceID() {
        return this.pregreetServiceID;
    }

    public void setPregreetServiceID(String pregreetServiceID){ this.pregreetServiceID = pregreetServiceID; }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value){ this.value = value; }

    public String getGroupID() {
        return this.groupID;
    }

    public void setGroupID(String groupID){ this.groupID = groupID; }

    /**
     * Returns the first item whose pregreetServiceID equals the given id ignoring case, e.g. "abc"
     * matches "ABC", or null when none does; an item with a null pregreetServiceID throws
     * NullPointerException.
     */
    public static SelectedPreGreetItem FindSelectedPreGreetItem(List<SelectedPreGreetItem> list,String pregreetServiceID){
        for(SelectedPreGreetItem item : list){
            if(item.getPregreetServiceID().equalsIgnoreCase(pregreetServiceID))
                return item;
        }

        return null;
    }

    /**
     * Builds one object per entry of the selected inspection's preGreetList, in list order, with
     * only group_id, pregreet_service_id and value; id and inspection_id are left out. With
     * org.json a null value passed to put removes the key, so an item with no group id yields an
     * object without "group_id".
     */
    public static JSONArray SelectedPreGreetJSON(){
        JSONArray array = new JSONArray();

        for(SelectedPreGreetItem item : AppController.getSelectedInspection().preGreetList){
            JSONObject object = new JSONObject();
            try {
                object.put("group_id",item.groupID);
                object.put("pregreet_service_id",item.pregreetServiceID);
                object.put("value",item.value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(object);
        }

        return array;
    }
}
