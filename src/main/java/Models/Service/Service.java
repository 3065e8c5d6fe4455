/*
 * Holds one inspection service line for the Android client: its ids, name, quantity, chosen
 * comment, item type, reason map, brake and tire sub-lists, and local photo or video, on top of
 * the ImageContainer base it extends. Values arrive through loadServiceFromJSON or the setters,
 * while the context constructor picks the type from the current theme's ServiceInfo maps. Captured
 * media goes through savePictureToService or saveVideoToService; they store the local path and,
 * once the selected inspection has an id, start an upload whose MediaUploadDelegate writes the
 * returned id and image URL back onto this object. getLocalMediaStringForUpload turns the stored
 * file into a base64 data URI. saveMap and the getMapValue methods translate between spinner
 * indexes and fixed reason texts, and get_CreationText gives the schema of the local Services
 * table.
 */
package Models.Service;

import Models.ImageContainer;
import Models.InspectionViewModels.InspectionButtonImage;

import Network.NetworkDelegate;
import Network.NetworkHelper;

import Utils.ServiceInfo;
import Utils.Utilities;

import android.content.Context;
import android.provider.BaseColumns;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;

import cherry.android.com.cherry.AppController;
import cherry.android.com.cherry.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Service extends ImageContainer {
    /**
     * Values kept by setType; the no-argument constructor uses NORMAL_TYPE, and the context
     * constructor takes the type from a ServiceInfo entry or falls back to NORMAL_TYPE.
     */
    public static final int NORMAL_TYPE = 1;
    public static final int CUSTOMER_TYPE = 2;
    public static final int FRONT_LIGHT_TYPE = 3;
    public static final int BACK_LIGHT_TYPE = 4;
    public static final int BRAKE_TYPE = 5;
    public static final int TIRE_TYPE = 6;

    public final static String HEADER = "service";
    public static final String MAP = "map";

    /**
     * Column names for the local Services table; get_CreationText builds its schema from these,
     * and implementing BaseColumns adds the standard _ID and _COUNT names.
     */
    public static class ServicesEntry implements BaseColumns {
        public static final String TABLE_NAME = "Services";
        public static final String temp_id = "temp_id";
        public static final String inspection_temp_id = "inspection_temp_id";
        public static final String id = "service_id";
        public static final String inspection_id = "inspection_id";
        public static final String description = "description";
        public static final String qty = "qty";
        public static final String type = "type";
        public static final String comment = "comment";
        public static final String itemtype = "itemtype";
        public static final String itemtype_aux = "itemtype_aux";
        public static final String photo = "photo";
        public static final String local_photo = "local_photo";
        public static final String local_video = "local_video";
        public static final String ico = "ico";
        public static final String service_inspection_id = "service_inspection_id";
        public static final String map_value = "map_value";
        public static final String name = "name";
    }


    /**
     * ---------------------------------------------------------------------------------------
     * Constants
     * ---------------------------------------------------------------------------------------
     **/

    public static final String PARENT = "procedure_services";
    /**
     * JSON keys; loadServiceFromJSON reads ID, SERVICE_ID, QUANTITY, COMMENT, SERVICE_NAME,
     * ITEM_TYPE and IMAGE_URL, and ID is the only one it checks for before reading.
     */
    public static final String NAME = "name";
    public static final String ID = "id";
    public static final String INSPECTION_ID = "inspection_id";
    public static final String SERVICE_ID = "service_id";
    public static final String DESC = "description";
    public static final String QUANTITY = "qty";
    public static final String MIN_PRICE = "min_price";
    public static final String MAX_PRICE = "max_price";
    public static final String COMMENT = "comment";
    public static final String CHOSEN_COMMENT = "chosen_comment";
    public static final String DEFAULT_COMMENT = "default_comment";
    public static final String DEFAULT_COMMENT2 = "default_comment_2";
    public static final String STATUS = "status";
    public static final String ICON = "icon";
    public static final String PHOTO = "image";
    public static final String ITEM_TYPE = "item_type";
    public static final String BRAKES = "brake_measurements_attributes";
    public static final String TIRES = "tire_measurements_attributes";
    public static final String COMMENTS = "service_comments";
    public static final String SERVICE_NAME = "service_name";
    public static final String IMAGE_URL = "image_url";
    public static final String _DESTROY = "_destroy";

    /**
     * ---------------------------------------------------------------------------------------
     * Instance variables
     * ---------------------------------------------------------------------------------------
     **/

    private int type;

    /**
     * service_id comes from the "service_id" key, while service_inspection_id is filled from the
     * "id" key of loaded JSON or of an upload response, and isNewService tests it for null.
     */
    private String service_id, service_inspection_id, inspection_id;
    private String name, description;
    private String max_price, min_price;
    private String qty;
    private String chosen_comment, default_comment, default_comment2;
    /**
     * Each value is the full reason text chosen through saveMap, not its index; put replaces any
     * earlier entry under the same key.
     */
    private final Map<String, String> map = new HashMap<>();
    private String status, icon;
    private String item_type;
    /**
     * transient keeps this field out of Java serialization and, by default, out of Gson's output.
     */
    private transient File photo_file;

    private Boolean _destroy = false;

    //sub-models
    public ArrayList<ServiceAux.BrakeMeasurement> brakes = new ArrayList<>();
    /**
     * The sub-lists start empty, not null; their setters replace the list object itself, so a
     * caller still holding the old list no longer sees this service's changes.
     */
    public ArrayList<ServiceAux.TireMeasurement> tires = new ArrayList<>();
    public ArrayList<ServiceComment> comments = new ArrayList<>();


    private String photo;
    public transient InspectionButtonImage camera_button;


    public Service() {
        this.setType(NORMAL_TYPE);
    }

    public Service(int type) {
        this.setType(type);
    }
    /**
     * The service id is looked up in the maps for the current theme id. An id present in
     * several maps takes its type from the first match, in the order front/back light, brake,
     * tire. An id found in none of them, or a theme with no map, gives NORMAL_TYPE.
     */
    public Service(String serviceId, Context context) {
        ServiceInfo serviceInfo = new ServiceInfo();
        // Each of the three maps is keyed by the theme id read from the context's themeId
        // attribute; a theme with no entry gives null, which the checks below treat as no match.
        Map<String, ServiceInfo.FrontBackLight> frontBackLightMap = serviceInfo.frontBackLightMap.get(Utilities.getStringAttr(context, R.attr.themeId));
        Map<String, ServiceInfo.Brake> brakesMap = serviceInfo.brakesMap.get(Utilities.getStringAttr(context, R.attr.themeId));
        Map<String, ServiceInfo.Tire> tiresMap = serviceInfo.tiresMap.get(Utilities.getStringAttr(context, R.attr.themeId));
        //front/rear light
        if (frontBackLightMap != null && frontBackLightMap.containsKey(serviceId)) {
            this.setType(frontBackLightMap.get(serviceId).type);
        } else if (brakesMap != null && brakesMap.containsKey(serviceId)) {
            this.setType(brakesMap.get(serviceId).type);
        } else if (tiresMap != null && tiresMap.containsKey(serviceId)) {
            this.setType(tiresMap.get(serviceId).type);
        } else {
            this.setType(NORMAL_TYPE);
        }
    }

    /**
     * ---------------------------------------------------------------------------------------
     * Gets and sets
     * ---------------------------------------------------------------------------------------
     **/

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public ArrayList<ServiceAux.BrakeMeasurement> getBrakes() {
        return brakes;
    }

    public void setBrakes(ArrayList<ServiceAux.BrakeMeasurement> brakes) {
        this.brakes = brakes;
    }

    public ArrayList<ServiceAux.TireMeasurement> getTires() {
        return tires;
    }

    public void setTires(ArrayList<ServiceAux.TireMeasurement> tires) {
        this.tires = tires;
    }

    public ArrayList<ServiceComment> getComments() {
        return comments;
    }

    public void setComments(ArrayList<ServiceComment> comments){
        this.comments = comments;
    }

    public String getInspection_id() {
        return inspection_id;
    }

    public void setInspection_id(String inspection_id) {
        this.inspection_id = inspection_id;
    }

    public String getService_inspection_id() {
        return service_inspection_id;
    }

    public void setService_inspection_id(String service_inspection_id) {
        this.service_inspection_id = service_inspection_id;
    }

    /**
     * True until a service_inspection_id arrives, either from loadServiceFromJSON when the JSON
     * has an "id" key or from a media upload response.
     */
    public boolean isNewService() {
        return this.service_inspection_id == null;
    }

    public String getService_id() {
        return service_id;
    }

    public void setService_id(String service_id) {
        this.service_id = service_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMin_price() {
        return min_price;
    }

    public void setMin_price(String min_price) {
        this.min_price = min_price;
    }

    public String getMax_price() {
        return max_price;
    }

    public void setMax_price(String max_price) {
        this.max_price = max_price;
    }

    public String getQty() {
        return qty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    /**
     * Returns null when nothing has been stored under key through saveMap or setMap.
     */
    public String getMap(String key) {return map.get(key);}

    public void setMap(String key, String value) {this.map.put(key, value);}

    /**
     * Turns the literal text "null" into a real null and keeps that in the field, so later calls
     * return null directly; any other value, an empty string included, is returned unchanged.
     */
    public String getChosenComment() {
        if (chosen_comment != null) {
            if (chosen_comment.equals("null"))
                chosen_comment = null;
            return this.chosen_comment;
        } else {
            return null;
        }
    }

    /**
     * local_photo and local_video are not declared in this class and come from ImageContainer;
     * these overrides only read and write them.
     */
    @Override
    public void setLocal_photo(String photo_path) {
        this.local_photo = photo_path;
    }

    @Override
    public String getLocal_photo() {
        return local_photo;
    }

    /**
     * A set local_video wins over the photo. For the photo, the result is null when the file does
     * not exist and an empty string when opening or reading it throws, since media is only
     * replaced after the stream closes.
     */
    public String getLocalMediaString() {
        String media = null;
        if (local_video != null){
            return getLocalVideoString();
        }
        File photo_file = new File(local_photo);
        if (photo_file.exists()) {
            media = "";
            try {
                FileInputStream reader = new FileInputStream(photo_file.getAbsolutePath());
                // Reads in 10240-byte chunks (1024*10) and passes only the count actually read to
                // the encoder, so a short last chunk adds no stale bytes.
                byte[] content = new byte[1024*10];
                ByteArrayOutputStream writer = new ByteArrayOutputStream();
                Base64OutputStream b64os = new Base64OutputStream(writer, Base64.DEFAULT);

                int read;
                while((read = reader.read(content)) != -1) {
                    b64os.write(content, 0, read);
                }
                reader.close();

                // Closing the Base64 stream flushes its final group and padding into writer;
                // reading writer before this would lose the tail. Base64.DEFAULT also inserts line
                // breaks into the output.
                b64os.close();
                media = writer.toString();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return media;
    }

    /**
     * Prefixes the base64 text as an mp4 video data URI when local_video is set, otherwise as a
     * jpg image. When local_photo is null nothing is built and null is returned, even if a video
     * path is set.
     */
    public String getLocalMediaStringForUpload() {
        String media = null;
        if (getLocal_photo() != null) {
            if (local_video != null){
                media = "data:video/mp4;base64," + getLocalMediaString();
                return media;
            }
            media = "data:image/jpg;base64," + getLocalMediaString();
        }
        return media;
    }

    @Override
    public void setLocal_video(String video_path) {
        this.local_video = video_path;
    }

    @Override
    public String getLocal_video() { return local_video;}

    /**
     * Loads the whole video into memory and encodes it in one call; if loading throws, the empty
     * array is encoded and the result is an empty string.
     */
    public String getLocalVideoString(){
        File video_file = new File(local_video);

        byte[] readBytes = {};
        try {
            readBytes = Utilities.loadFile(video_file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(readBytes, Base64.DEFAULT);
    }

    public void setChosenComment(String chosen_comment) {
        this.chosen_comment = chosen_comment;
    }

    public String getDefault_comment() {
        return default_comment;
    }

    public void setDefault_comment(String default_comment) {
        this.default_comment = default_comment;
    }

    public String getDefault_comment2() {
        return default_comment2;
    }
    public void setDefault_comment2(String default_comment2) {
        this.default_comment2 = default_comment2;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getPhoto() {
        return photo;
    }

    @Override
    public String getPhoto_url() {
        return photo_url;
    }

    /**
     * The text "null" is stored as a real null, so a JSON value of "null" leaves no URL instead of
     * a URL string "null".
     */
    @Override
    public void setPhoto_url(String photo_url) {
        if (photo_url != null && photo_url.equals("null"))
            this.photo_url = null;
        else
            this.photo_url = photo_url;
    }

    public String getItemType() {
        return item_type;
    }

    /**
     * loadServiceFromJSON assigns item_type directly, so services loaded from JSON do not get the
     * quantity default applied here; for example setItemType("rec") on a plain Service sets qty to
     * "1".
     */
    public void setItemType(String item_type) {
        this.item_type = item_type;
        // non-light services marked "rec" default to a quantity of one
        if (this instanceof LightService || !"rec".equals(item_type))
            return;
        setQty("1");
    }

    public Boolean get_destroy() {
        return _destroy;
    }

    public void set_destroy(Boolean _destroy) {
        this._destroy = _destroy;
    }

    /**
     * ---------------------------------------------------------------------------------------
     * Public methods
     * ---------------------------------------------------------------------------------------
     **/

    public void loadServiceFromJSON(JSONObject jsonObject) {
        // All reads share one try, so the first missing or unconvertible key stops loading: fields
        // read before it keep their new values and later ones stay as they were. For example, JSON
        // without "comment" updates service_id and qty but not name, item_type or the photo URL.
        try {
            if (jsonObject.has(ID)) {
                this.service_inspection_id = jsonObject.getString(ID);
            }
            this.service_id = jsonObject.getString(SERVICE_ID);
            this.qty = jsonObject.getString(QUANTITY);
            this.chosen_comment = jsonObject.getString(COMMENT);
            this.name = jsonObject.getString(SERVICE_NAME);
            this.item_type = jsonObject.getString(ITEM_TYPE);
            setPhoto_url(jsonObject.getString(IMAGE_URL));
        }
        catch(JSONException ex){
            Log.d("Load Service", ex.getMessage(), ex);
        }
    }

    /**
     * Records the file's absolute path first, then starts an upload only when the selected
     * inspection already has an id; otherwise the photo stays local.
     * AppController.pictureImagePath is cleared in both cases.
     */
    @Override
    public void savePictureToService(File fileImage, Context context){
        setLocal_photo(fileImage.getAbsolutePath());
        if (AppController.getSelectedInspection().getId() != null){
            new NetworkHelper().mediaUpload(AppController.getContext(), this, fileImage, false, new MediaUploadDelegate());
        }

        AppController.pictureImagePath = null;
    }

    /**
     * Same flow as savePictureToService, with the video flag passed to mediaUpload as true.
     */
    @Override
    public void saveVideoToService(File fileVideo){
        setLocal_video(fileVideo.getAbsolutePath());

        if (AppController.getSelectedInspection().getId() != null){
            new NetworkHelper().mediaUpload(AppController.getContext(), this, fileVideo, true, new MediaUploadDelegate());
        }

        AppController.pictureImagePath = null;
    }

    /**
     * As an inner class, the setters it calls update the Service that started the upload. A null
     * result is ignored; a JSON error after "id" was read leaves that id set and skips the URL.
     */
    private class MediaUploadDelegate implements NetworkDelegate.AsyncResponse {
        @Override
        public void processFinish(String result) {
            if (result != null) {
                try {
                    JSONObject serviceData = new JSONObject(result);
                    if (serviceData.has("id")) {
                        setService_inspection_id(serviceData.getString("id"));
                    }

                    if (serviceData.has("image_url")) {
                        setPhoto_url(serviceData.getString("image_url"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the CREATE TABLE text from the ServicesEntry names; temp_id is the AUTOINCREMENT
     * primary key, local_photo and local_video are BLOB columns, and the rest are int or text.
     */
    public static String get_CreationText(){
        String create = "create table Services( ";
        create += ServicesEntry.temp_id + " INTEGER PRIMARY KEY AUTOINCREMENT,";
        create += ServicesEntry.inspection_temp_id + " int,";
        create += ServicesEntry.id + " int,";
        create += ServicesEntry.inspection_id +" int,";
        create += ServicesEntry.description + " text,";
        create += ServicesEntry.qty + " int,";
        create += ServicesEntry.type + " int,";
        create += ServicesEntry.comment + " text,";
        create += ServicesEntry.itemtype + " text , ";
        create += ServicesEntry.itemtype_aux + " text,";
        create += ServicesEntry.photo + " text,";
        create += ServicesEntry.local_photo + " BLOB,";
        create += ServicesEntry.local_video + " BLOB,";
        create += ServicesEntry.ico + " text,";
        create += ServicesEntry.service_inspection_id +" int,";
        create += ServicesEntry.map_value + " int,";
        create += ServicesEntry.name + " text )";


        return create;
    }

    /**
     * Reason texts for the "rec" key. saveMap stores one of these strings and the getMapValue
     * methods recover its position with indexOf, so the order here fixes the spinner indexes.
     */
    private final List<String> reqList = Arrays.asList("Part no longer performs intended purpose",
            "Part does not meet a design specification (regardless of performance)",
            "Part is missing");
    /**
     * Reason texts for every key other than "rec", at indexes 0 to 3.
     */
    private final List<String> suggList = Arrays.asList("Part is close to the end of its useful life (just above discard specifications, or weak; failure likely to occur soon, etc.)",
            "To address a customer need, convenience, or request (to stiffen ride, enhance performance, eliminate noise, etc.)",
            "To comply with maintenance recommended by the vehicle's Original Equipment Manufacturer (OEM)",
            "Technician's recommendation based on substantial and informed experience");

    /**
     * Maps a spinner index to its text and stores it; for example saveMap("rec", 2) stores the
     * third reqList entry. An index outside the chosen list throws IndexOutOfBoundsException, and
     * a null key throws NullPointerException.
     */
    public void saveMap(String key, int spinner_selected) {
        if (key.equals("rec"))
            setMap(key, reqList.get(spinner_selected));
        else
            setMap(key, suggList.get(spinner_selected));
    }

    /**
     * The list text for the entry that saveMap stored under key, found by its index. A missing or
     * unmatched entry throws IndexOutOfBoundsException. Unlike the other map methods, "rec" is
     * matched ignoring case here.
     */
    public String getMapValueText(String key) {
        int index = Integer.parseInt(getMapValueNumberString(key));
        if (key.equalsIgnoreCase("rec")) {
            return reqList.get(index);
        } else {
            return suggList.get(index);
        }
    }

    /**
     * Position of the stored text in the list for key, as a string; "-1" when nothing is stored or
     * the text is not in that list. After saveMap("rec", 2) it returns "2".
     */
    public String getMapValueNumberString(String key) {
        int index;
        if (key.equals("rec")) {
            index = reqList.indexOf(map.get(key));
        } else {
            index = suggList.indexOf(map.get(key));
        }

        return String.valueOf(index);
    }

    /**
     * Same lookup as getMapValueNumberString, returning the int itself, with -1 when there is no
     * match.
     */
    public int getMapValueNumber(String key) {
        int index;
        if (key.equals("rec")) {
            index = reqList.indexOf(map.get(key));
        } else {
            index = suggList.indexOf(map.get(key));
        }

        return index;
    }

}
