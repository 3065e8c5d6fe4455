/*
 * Holds one vehicle's identifiers, description and owner data. It fills itself from several JSON
 * response shapes and turns back into a JSON object. The customer-search and customer-save readers
 * also write the customer's id, name, state and country into the customer of AppController's
 * selected inspection, which is state shared outside this object. Every reader catches
 * JSONException and only logs it, except that dataFromCustomerSearch falls back to the flat
 * format. mergeVehicle and toBackgroundJson work on the public fields directly.
 */
package Models;

import Utils.Utilities;

import android.content.Context;
import android.util.Log;

import cherry.android.com.cherry.AppController;

import org.json.JSONException;
import org.json.JSONObject;

public class Vehicle {

    public static final String VEHICLES = "vehicles";
    public static final String VEHICLE = "vehicle";
    public static final String VEHICLE_ATTRIBUTES = "vehicles_attributes";
    public static final String MAKEID = "make";
    public static final String MODELID = "model";
    public static final String BLANK = "";

    public static final String VEHICLE_ID = "vehicle_id";
    public static final String USER_ID = "user_id";
    public static final String VIN = "vin";
    public static final String LAST_OIL = "last_oil";
    public static final String MILEAGE = "mileage";
    public static final String YEAR = "year";
    public static final String DESCRIPTION = "description";
    public static final String LICENSE = "license";
    public static final String LICENSE_STATE = "license_plate_state";
    public static final String LICENSE_EXPIRATION = "license_expiration_date";

    /**
     * Boxed, so it stays null until set; mergeVehicle uses null here to mean "no value".
     */
    public Integer id;
    public String license, licenseState,licenseStateExpiration, vin, make, model, description;

    public String name;
    public String lastOil;

    public Integer getVehicleId() {
        return id;
    }

    public void setVehicleId(Integer id) {
        this.id = id;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public String getLicenseState() {
        return licenseState;
    }

    public void setLicenseState(String licenseState) {
        this.licenseState = licenseState;
    }

    public String getLicenseStateExpiration() {
        return licenseStateExpiration;
    }

    public void setLicenseStateExpiration(String licenseStateExpiration) {
        this.licenseStateExpiration = licenseStateExpiration;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Autoboxes the int field, so it never returns null and returns 0 when no year was set.
     */
    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public String getMileage() {
        return mileage;
    }

    public void setMileage(String mileage) {
        this.mileage = mileage;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLastOil() {
        return lastOil;
    }

    public void setLastOil(String lastOil) {
        this.lastOil = lastOil;
    }

    public int year;




    public String mileage;

    /**
     * A vehicle with no data formats as "null null 0", because null strings print as "null" and
     * the year defaults to 0.
     */
    public String getMakeModelYear(){
        return String.format("%s %s %d",make,model,year);
    }

    /**
     * Reads capitalised keys, apart from the lowercase "vin". Setters run in order, so fields set
     * before a missing key stay changed. For example, when EngineDescription is missing, make,
     * model and year are already set, but vin is not. Errors are only logged.
     */
    public void carfaxToCustomer(String s){
        try {
            JSONObject obj = new JSONObject(s);

            this.setMake(obj.getString("MakeName"));
            this.setModel(obj.getString("ModelName"));
            this.setYear(obj.getInt("Year"));
            this.setDescription(obj.getString("EngineDescription"));
            this.setVin(obj.getString("vin"));

        } catch (JSONException e) {
            Log.d("StringToBean", e.getMessage(), e);
        }
    }

    /**
     * Reads the flat search format, where the owner's id and name are top-level "user_id" and
     * "name" keys. They go to the selected inspection's customer, not to this vehicle's user_id or
     * name fields.
     */
    public void versionOneCustomerSearch(String s) {
        try {
            JSONObject obj = new JSONObject(s);

            this.setVehicleId(obj.getInt("id"));
            this.setVin(obj.getString(Vehicle.VIN));
            AppController.getSelectedInspection().getCustomer().setId(obj.getString("user_id"));
            AppController.getSelectedInspection().getCustomer().setFullName(obj.getString("name"));
            this.setMake(obj.getString(Vehicle.MAKEID));
            this.setModel(obj.getString(Vehicle.MODELID));
            this.setYear(obj.getInt(Vehicle.YEAR));
            this.setDescription(obj.getString(Vehicle.DESCRIPTION));

        } catch (JSONException e) {
            Log.d("StringToBean", e.getMessage(), e);
        }
    }

    /**
     * Reads the search format with a nested "user" object and joins first_name and last_name with
     * one space into the customer's full name. The license fields are required here: a missing one
     * raises JSONException and sends control to the fallback.
     */
    public void dataFromCustomerSearch(String s) {
        try {
            JSONObject obj = new JSONObject(s);
            this.setVehicleId(obj.getInt("id"));
            this.setVin(obj.getString(Vehicle.VIN));
            JSONObject user = obj.getJSONObject("user");
            AppController.getSelectedInspection().getCustomer().setId(user.getString("id"));
            AppController.getSelectedInspection().getCustomer().setFullName(user.getString("first_name") + " " + user.getString("last_name"));
            AppController.getSelectedInspection().getCustomer().setState(user.getString("state"));
            AppController.getSelectedInspection().getCustomer().setCountry(user.getString("country"));
            this.setLicense(obj.getString(Vehicle.LICENSE));
            this.setLicenseState(obj.getString(Vehicle.LICENSE_STATE));
            this.setLicenseStateExpiration(obj.getString(Vehicle.LICENSE_EXPIRATION));
            this.setMake(obj.getString(Vehicle.MAKEID));
            this.setModel(obj.getString(Vehicle.MODELID));
            this.setYear(obj.getInt(Vehicle.YEAR));
            this.setDescription(obj.getString(Vehicle.DESCRIPTION));

        } catch (JSONException e) {
            // Fields and customer values written before the failing key stay in place, and the
            // flat reader then overwrites what it can. If that reader fails as well, its error is
            // only logged.
            Log.d("StringToBean", e.getMessage(), e);
        /*
            Fall back to the older response format
         */
            this.versionOneCustomerSearch(s);
        }
    }

    /**
     * The customer id comes from the top-level "id". The vehicle is read from a "vehicle" object
     * when that key exists, otherwise from the first element of the "vehicles" array.
     */
    public void dataFromCustomerSave(String s) {

        try {
            JSONObject obj = new JSONObject(s);

            AppController.getSelectedInspection().getCustomer().setId(obj.getString("id"));

            if(obj.has(VEHICLE)){
                this.setVehicle(obj.getJSONObject(VEHICLE));
            }else{
                // An empty "vehicles" array makes getJSONObject(0) throw JSONException, which is
                // caught below after the customer id has already been set.
                this.setVehicle(obj.getJSONArray(VEHICLES).getJSONObject(0));
            }

        } catch (JSONException e) {
            Log.d("StringToBean", e.getMessage(), e);
        }
    }

    /**
     * Catches its own errors, so a missing last_oil leaves the earlier fields set and lastOil
     * unchanged, and dataFromCustomerSave never sees the failure.
     */
    public void setVehicle(JSONObject vehicle) {
        try {

            this.setVehicleId(vehicle.getInt("id"));
            this.setVin(vehicle.getString(Vehicle.VIN));
            this.setMake(vehicle.getString(Vehicle.MAKEID));
            this.setModel(vehicle.getString(Vehicle.MODELID));
            this.setYear(vehicle.getInt(Vehicle.YEAR));
            this.setDescription(vehicle.getString(Vehicle.DESCRIPTION));
            this.setLastOil(vehicle.getString(Vehicle.LAST_OIL));

        } catch (JSONException e) {
            Log.d("setVehicle", e.getMessage(), e);
        }
    }

    /**
     * Valid when the vin is set, or both license plate number and state are set.
     */
    public boolean validateCustomer(Context context){
        // The non-short-circuit & evaluates all three checks. For example, blank vin, license
        // "ABC" and blank licenseState gives false and shows the toast. The same data with
        // licenseState "TX" gives true.
        boolean isValid = !Utilities.isNullEmptyOrWhiteSpace(this.vin);
        if(!isValid&!Utilities.isNullEmptyOrWhiteSpace(this.licenseState)&!Utilities.isNullEmptyOrWhiteSpace(this.license)){
            isValid = true;
        }
        if(!isValid){
            Utilities.showToast(context,"vin or license plate number and state required on customer information");
        }
        return isValid;
    }

    /**
     * With org.json, putting a null value removes or omits the key, so unset strings and a null id
     * do not appear in the result. year and user_id are ints and are always written, 0 when unset.
     * Keys mix camelCase and snake_case because both field families are written.
     */
    public JSONObject toBackgroundJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", this.id);
            obj.put("license", this.license);
            obj.put("licenseState", this.licenseState);
            obj.put("licenseStateExpiration", this.licenseStateExpiration);
            obj.put("vin", this.vin);
            obj.put("make", this.make);
            obj.put("model", this.model);
            obj.put("description", this.description);
            obj.put("name", this.name);
            obj.put("user_id", this.user_id);
            obj.put("year", this.year);
            obj.put("license_plate_state", this.license_plate_state);
            obj.put("license_expiration_date", this.license_expiration_date);
            obj.put("state", this.state);
            obj.put("country", this.country);
            obj.put("lastOil", this.lastOil);
            obj.put("mileage", this.mileage);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }


    /**
     * Lengths are counted after trimming, so " " plus 17 characters passes, while 16 characters
     * fail. An empty or all-whitespace vin passes only when isMaxeditOn is true. vin must be
     * non-null, since trim is called on it.
     */
    public static boolean ValidVin(boolean isMaxeditOn, String vin){
        return vin.trim().length() == 17 | (isMaxeditOn & vin.trim().length() == 0);
    }

    /**
     * 0 means "unset" to mergeVehicle, so an owner id of 0 can never be merged in.
     */
    public int user_id;
    /**
     * These are kept apart from licenseState and licenseStateExpiration. The JSON readers in this
     * class fill only the camelCase fields, and toBackgroundJson writes both sets under different
     * keys.
     */
    public String country, license_plate_state, license_expiration_date, engine_size, state;

    /**
     * Merges another vehicle into this one, replacing anything from the other vehicle, if valid.
     */
    public void mergeVehicle(Vehicle aVehicle) {
        // Null or 0 counts as "no value", but an empty string still overwrites. mileage and
        // engine_size are never copied from aVehicle.
        if (aVehicle.id != null) { this.id = aVehicle.id; }
        if (aVehicle.license != null) { this.license = aVehicle.license; }
        if (aVehicle.licenseState != null) { this.licenseState = aVehicle.licenseState; }
        if (aVehicle.licenseStateExpiration != null) { this.licenseStateExpiration = aVehicle.licenseStateExpiration; }
        if (aVehicle.vin != null) { this.vin = aVehicle.vin; }
        if (aVehicle.make != null) { this.make = aVehicle.make; }
        if (aVehicle.model != null) { this.model = aVehicle.model; }
        if (aVehicle.description != null) { this.description = aVehicle.description; }
        if (aVehicle.name != null) { this.name = aVehicle.name; }
        if (aVehicle.user_id != 0) { this.user_id = aVehicle.user_id; }
        if (aVehicle.year != 0) { this.year = aVehicle.year; }
        if (aVehicle.license_plate_state != null) { this.license_plate_state = aVehicle.license_plate_state; }
        if (aVehicle.license_expiration_date != null) { this.license_expiration_date = aVehicle.license_expiration_date; }
        if (aVehicle.state!= null) { this.state = aVehicle.state; }
        if (aVehicle.country != null) { this.country = aVehicle.country; }
        if (aVehicle.lastOil != null) { this.lastOil = aVehicle.lastOil; }
    }
}
