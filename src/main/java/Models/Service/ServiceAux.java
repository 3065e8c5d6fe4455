/*
 * Holds a service record whose public fields match JSON keys, with @SerializedName giving the Gson
 * names for the map options and the brake and tire measurement lists. The nested BrakeMeasurement
 * and TireMeasurement classes extend ImageContainer and hold readings for one position each. Each
 * decides through worthSaving whether it carries anything. On a captured photo or video each
 * stores the local path and starts an upload through NetworkHelper, whose delegate writes the
 * returned id and image URL back into that measurement. getPhoto_Url trims image_url just after
 * its file extension.
 */
package Models.Service;

import Models.ImageContainer;

import Network.NetworkDelegate;
import Network.NetworkHelper;

import android.content.Context;

import cherry.android.com.cherry.AppController;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceAux {

    /**
     * Position numbers in the BARTEC_ scheme, which puts the spare at 4 and the inner rears at 5
     * and 6.
     */
    public static final int BARTEC_DRIVER_FRONT = 0;
    public static final int BARTEC_PASSENGER_FRONT = 1;
    public static final int BARTEC_DRIVER_REAR_OUT = 2;
    public static final int BARTEC_PASSENGER_REAR_OUT = 3;
    public static final int BARTEC_SPARE = 4;
    public static final int BARTEC_DRIVER_REAR_IN = 5;
    public static final int BARTEC_PASSENGER_REAR_IN = 6;

    /**
     * The other position scheme, which getTireName uses, with inner rears at 4 and 5 and the spare
     * at 6; one number can mean different tires in the two, e.g. 4 is BARTEC_SPARE but
     * DRIVER_REAR_IN.
     */
    public static final int DRIVER_FRONT = 0;
    public static final int PASSENGER_FRONT = 1;
    public static final int DRIVER_REAR_OUT = 2;
    public static final int PASSENGER_REAR_OUT = 3;
    public static final int DRIVER_REAR_IN = 4;
    public static final int PASSENGER_REAR_IN = 5;
    public static final int SPARE = 6;

    public String id;
    public String service_id;
    public String service_name;
    public String inspection_id;
    public String qty;
    public String min_price;
    public String max_price;
    public String comment;
    public String item_type;
    public String image_url;
    public String image_thumb_url;
    public String image_medium_url;
    public String local_photo;
    public String status;

    @SerializedName("map_sug_option")
    public String mapSUG;

    @SerializedName("map_req_option")
    public String mapREQ;

    @SerializedName("brake_measurements_attributes")
    public ArrayList<BrakeMeasurement> brakeMeasurements;

    @SerializedName("tire_measurements_attributes")
    public ArrayList<TireMeasurement> tireMeasurements;

    /**
     * Brake readings for one position; id stays 0 until set, and the reading strings start null.
     */
    public static class BrakeMeasurement extends ImageContainer {
        private int id;
        private int position;

        private String padshoe;
        private String rotor;
        private String rotor_runout;

        @SerializedName("is_drum")
        private boolean isDrum = false;

        public BrakeMeasurement(int position) {
            this.position = position;
        }

        public int getId() {
            return id;
        }

        public void setId(int id){this.id = id;}

        public int getPosition() {return position;}

        public void setPosition(int position) {this.position = position;}

        public String getPadshoe() {
            return padshoe;
        }

        public void setPadshoe(String padshoe) {
            this.padshoe = padshoe;
        }

        public String getRotor() {
            return rotor;
        }

        public void setRotor(String rotor) {
            this.rotor = rotor;
        }

        public String getRotor_runout() {
            return rotor_runout;
        }

        public void setRotor_runout(String rotor_runout) {
            this.rotor_runout = rotor_runout;
        }

        public boolean isDrum() {
            return isDrum;
        }

        public void setIsDrum(boolean drum) {
            isDrum = drum;
        }

        /**
         * True when any reading is non-empty, the drum flag is set or a photo URL exists, and an
         * id above 0 makes it true whatever the readings. For example, BrakeMeasurement(0) with
         * only rotor set to "3" is worth saving.
         */
        public boolean worthSaving(){
            boolean worth = false;

            worth = worth || this.getPadshoe() != null && this.getPadshoe().length() > 0;
            worth = worth || this.getRotor() != null && this.getRotor().length() > 0;
            worth = worth || this.getRotor_runout() != null && this.getRotor_runout().length() > 0;
            worth = worth || this.isDrum();
            worth = worth || this.getPhoto_url() != null;

            if(this.getId() > 0){
                worth = true;
            }
            return worth;
        }

        /**
         * Stores the path, then uploads at once through brakeMediaUpload, without the
         * inspection-id check that Service makes; the reply goes to BrakeMediaUploadDelegate.
         */
        @Override
        public void savePictureToService(File fileImage, Context context) {
            setLocal_photo(fileImage.getAbsolutePath());

            new NetworkHelper().brakeMediaUpload(AppController.getContext(),this, fileImage, false, new BrakeMediaUploadDelegate());
        }

        @Override
        public void saveVideoToService(File fileVideo) {
            setLocal_video(fileVideo.getAbsolutePath());
            new NetworkHelper().brakeMediaUpload(AppController.getContext(),this, fileVideo, true, new BrakeMediaUploadDelegate());
        }

        /**
         * Reads "id" with getInt because id is an int here; a non-numeric id throws JSONException,
         * which is printed and stops before image_url is read.
         */
        private class BrakeMediaUploadDelegate implements NetworkDelegate.AsyncResponse {
            @Override
            public void processFinish(String result) {
                if (result != null) {
                    try {
                        JSONObject serviceData = new JSONObject(result);
                        if (serviceData.has("id")) {
                            setId(serviceData.getInt("id"));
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
    }

    /**
     * Tire readings for one position; the strings start as empty text rather than null, so
     * worthSaving and hasTreadDepth treat them as unset until filled.
     */
    public static class TireMeasurement extends ImageContainer{
        private int id;
        private int position;

        @SerializedName("tread_depth")
        private String treadDepth = "";

        @SerializedName("tread_depth_inner")
        private String treadDepthInner = "";

        @SerializedName("tread_depth_outer")
        private String treadDepthOuter = "";

        private String inflation = "";

        @SerializedName("dot_number")
        private String dotNumber = "";

        private String comments = "";

        /**
         * Boxed Boolean; hasDually reads a null here as false.
         */
        private Boolean hasDually = false;

        public TireMeasurement(int position) {
            this.position = position;
        }

        public int getId() {return id;}

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {this.position = position;}

        public String getTreadDepth() {
            return treadDepth;
        }

        public void setTreadDepth(String treadDepth) {
            this.treadDepth = treadDepth;
        }

        public String getTreadDepthInner() {
            return treadDepthInner;
        }

        public void setTreadDepthInner(String treadDepthInner) {
            this.treadDepthInner = treadDepthInner;
        }

        public String getTreadDepthOuter() {
            return treadDepthOuter;
        }

        public void setTreadDepthOuter(String treadDepthOuter) {
            this.treadDepthOuter = treadDepthOuter;
        }

        public String getInflation() {
            return inflation;
        }

        public void setInflation(String inflation) {
            this.inflation = inflation;
        }

        public String getDotNumber() {
            return dotNumber;
        }

        public void setDotNumber(String dotNumber) {
            this.dotNumber = dotNumber;
        }

        public String getComments() {
            return comments;
        }

        public void setComments(String comments) {
            this.comments = comments;
        }

        public void setId(int id){this.id = id;}

        /**
         * True when any of the three tread depths is non-empty; inflation, DOT number and comments
         * do not count.
         */
        public boolean hasTreadDepth(){
            return (
                    (this.getTreadDepth() != null && this.getTreadDepth().length() > 0) ||
                            (this.getTreadDepthInner() != null && this.getTreadDepthInner().length() > 0) ||
                            (this.getTreadDepthOuter() != null && this.getTreadDepthOuter().length() > 0)
            );
        }

        /**
         * Maps position in the non-BARTEC scheme to a label; inner and outer rears on one side
         * share a label, e.g. 2 and 4 both give "Driver Rear". Any other number gives an empty
         * string.
         */
        public String getTireName(){
            switch (this.position){
                case DRIVER_FRONT:
                    return "Driver Front";
                case PASSENGER_FRONT:
                    return "Passenger Front";
                case DRIVER_REAR_OUT:
                case DRIVER_REAR_IN:
                    return "Driver Rear";
                case PASSENGER_REAR_OUT:
                case PASSENGER_REAR_IN:
                    return "Passenger Rear";
                case SPARE:
                    return "Spare";
            }

            return "";
        }

        /**
         * Same rule as BrakeMeasurement.worthSaving over the tire fields: any non-empty text
         * field, a photo URL, or an id above 0. hasDually is not considered.
         */
        public boolean worthSaving(){
            boolean worth = false;

            worth = worth || this.getComments() != null && this.getComments().length() > 0;
            worth = worth || this.getDotNumber() != null && this.getDotNumber().length() > 0;
            worth = worth || this.getInflation() != null && this.getInflation().length() > 0;
            worth = worth || this.getTreadDepth() != null && this.getTreadDepth().length() > 0;
            worth = worth || this.getTreadDepthInner() != null && this.getTreadDepthInner().length() > 0;
            worth = worth || this.getTreadDepthOuter() != null && this.getTreadDepthOuter().length() > 0;
            worth = worth || this.getPhoto_url() != null;

            if(this.getId() > 0){
                worth = true;
            }
            return worth;
        }

        /**
         * Uploads through tireMediaUpload right after storing the path, with no inspection-id
         * check; TireMediaUploadDelegate applies the reply.
         */
        @Override
        public void savePictureToService(File fileImage, Context context) {
            setLocal_photo(fileImage.getAbsolutePath());

            new NetworkHelper().tireMediaUpload(AppController.getContext(),this, fileImage, false, new TireMediaUploadDelegate());
        }

        @Override
        public void saveVideoToService(File fileVideo) {
            setLocal_video(fileVideo.getAbsolutePath());
            new NetworkHelper().tireMediaUpload(AppController.getContext(),this, fileVideo, true, new TireMediaUploadDelegate());
        }

        public Boolean hasDually(){
            if (hasDually == null)
                return false;
            return hasDually;
        }
        public void setHasDually(Boolean dually){hasDually = dually;}

        /**
         * Mirrors BrakeMediaUploadDelegate for this tire: the int id first, then image_url, with a
         * null result ignored.
         */
        private class TireMediaUploadDelegate implements NetworkDelegate.AsyncResponse {
            @Override
            public void processFinish(String result) {
                if (result != null) {
                    try {
                        JSONObject serviceData = new JSONObject(result);
                        if (serviceData.has("id")) {
                            setId(serviceData.getInt("id"));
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
    }

    /**
     * Cuts image_url just after the first ".jpg", else ".png", else ".mp4", dropping anything
     * after it such as a query; e.g. "a/b.jpg?v=2" gives "a/b.jpg". Returns null when image_url is
     * null or has none of these.
     */
    public String getPhoto_Url(){

        String url = null;

        if (image_url == null)
            return null;

        // The checks run in this order, so a URL containing both ".png" and ".jpg" is cut at
        // ".jpg".
        if (image_url.contains(".jpg")) {
            int fileIndex = image_url.indexOf(".jpg");
            url = image_url.substring(0, fileIndex + 4);
        } else if (image_url.contains(".png")) {
            int fileIndex = image_url.indexOf(".png");
            url = image_url.substring(0, fileIndex + 4);
        } else if (image_url.contains(".mp4")){
            int fileIndex = image_url.indexOf(".mp4");
            url = image_url.substring(0, fileIndex + 4);
        }


        return url;
    }
}
