/*
 * Holds one customer's contact fields and starts the requests that save or look up customers. Gson
 * reads and writes instances by field name. The static methods read the selected inspection and
 * current user from AppController, build a JSON body and execute a FindCustomerController or
 * InspectionController. Each request gets four params in this order: URL, auth token, body, HTTP
 * method. Results arrive later through activity callbacks, not as return values. Phone numbers are
 * stored as bare digits and formatted only for display.
 */
package Models;

import Controllers.FindCustomerController;
import Controllers.InspectionController;

import Utils.CherryAPI;
import Utils.Utilities;

import android.util.Log;
import android.widget.Toast;

import cherry.android.com.cherry.AppController;
import cherry.android.com.cherry.SearchStateDelegateActivity;
import cherry.android.com.cherry.ServicesDelegateActivity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Customer {
    public static final String ID = "id";
    public static final String FULL_NAME = "full_name";
            /**
             * Null until set or first read; getProcedure then fills it from the selected
             * inspection.
             */
            private Procedure procedure;
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String NAME = "name";
    public static final String CITY = "city";
    public static final String STATE = "state";
    public static final String COUNTRY = "country";
    public static final String ZIP = "zipcode";
    public static final String PHONE = "phone";
    public static final String EMAIL = "email";
    public static final String BLANK = "";
            /**
             * Transient, so Gson skips it. The pattern gives a 12-hour time, for example 2:05 PM
             * for 14:05, using the default locale's AM/PM marker.
             */
            private final transient SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a");
    private String id;
    /**
     * Gson reads and writes fullName under the key name, as loadCustomerFromJson and
     * toBackgroundJson do, while saveCustomer sends full_name.
     */
    @SerializedName("name")
    private String fullName;
            /**
             * Transient, so it never comes from JSON; it always holds the moment the object was
             * constructed, including when Gson builds it through the no-arg constructor.
             */
            private transient Date created_at;
    /**
     * A null id marks a customer the server has not stored. SaveCustomer also turns an id of "0"
     * into null so that such a customer counts as new here.
     */
    public boolean isNewCustomer(){
        return (this.getId() == null);
    }
    private String city;
    private String state;
    private String country;
    private String zip;
    private String phone;
    private String email;

    public Customer(Procedure procedure){
        this.procedure = procedure;
        // Keeps the full millisecond time in a java.sql.Date, so the time of day survives for
        // getStringCreated_at.
        created_at = new Date(new GregorianCalendar().getTime().getTime());
    }
    public Customer(){
        this.procedure = null;
        created_at = new Date(new GregorianCalendar().getTime().getTime());
    }

    public Procedure getProcedure() {
        // First read with no procedure set copies name, description and the id, as a string, from
        // the selected inspection's ProcedureAux. This needs AppController to have a selected
        // inspection; later calls return the cached copy even if the selection changes.
        if (this.procedure == null){
            ProcedureAux aux = AppController.getSelectedInspection().procedure;
            this.procedure = new Procedure();
            this.procedure.setName(aux.name);
            this.procedure.setId(Integer.toString(aux.id));
            this.procedure.setDescription(aux.description);
        }
        return procedure;
    }

    public void setProcedure(Procedure procedure) {
        this.procedure = procedure;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public Date getCreated_at() {
        return created_at;
    }

    public void setCreated_at(Date created_at) {
        this.created_at = created_at;
    }

    public String getStringCreated_at(){
        // Shows only hour, minute and marker of created_at; a customer built at 14:05 gives 2:05
        // PM.
        return dateFormat.format(created_at);
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhoneFromFormatted(String phone){
        // Stores digits only, so (801) 555-9999 is kept as 8015559999.
        this.phone = unformatPhone(phone);
    }

    public static String unformatPhone(String phoneFormatted) {
        // A null argument throws NullPointerException from replaceAll.
        return phoneFormatted.replaceAll("[^\\d]", "");//Remove anything that's not a digit.
    }


    public static String formatPhone(String phone){
        // Null or empty input returns an empty string. Input with no digits passes this check and
        // falls to the all-blank branch below.
        if (phone == null || phone.length() == 0)
            return "";
        String area, prefix, lineNumber;
        phone = unformatPhone(phone);//Remove all nondigits
        int length = phone.length();
        // Splits the digits into groups of 3, 3 and 4 and uses at most the first ten digits.
        // Shorter input fills as many groups as it can and leaves the rest empty.
        if (length >= 3) {
            area = phone.substring(0, 3);
            if (length >= 6) {
                prefix = phone.substring(3, 6);
                if (length >= 10) {
                    lineNumber = phone.substring(6, 10);
                } else {
                    lineNumber = phone.substring(6, length);
                }
            } else {
                prefix = phone.substring(3, length);
                lineNumber = "";
            }
        } else if (length > 0) {
            area = phone.substring(0, length);
            prefix = "";
            lineNumber = "";
        } else {
            area = "";
            prefix = "";
            lineNumber = "";
        }
        // Each group is left-aligned and space-padded to its width. 8015559999 gives (801)
        // 555-9999, while 80155 gives area 801, prefix "55 " and a blank line number, so the
        // result is (801) 55 - followed by four spaces.
        return String.format("(%1$-3s)", area) + String.format(" %1$-3s", prefix) + String.format("-%1$-4s", lineNumber);
    }

    /**
     * Builds the server body for a customer save, mixing customer fields with the vehicle's
     * license data and nesting the vehicle in a one-element vehicles_attributes array.
     */
    public static JSONObject saveCustomer(Customer customer, Vehicle vehicle){
        JSONObject json_customer = new JSONObject();
        try {

            // The id is sent only for an existing customer and must be numeric, or parseInt throws
            // NumberFormatException out of this method.
            if (!customer.isNewCustomer())
                json_customer.put("id", Integer.parseInt(customer.getId()));

            json_customer.put("full_name", customer.getFullName());
            json_customer.put("phone", customer.getPhone());
            json_customer.put("email", customer.getEmail());
            json_customer.put("state", customer.getState());
            json_customer.put("country", customer.getCountry());
            json_customer.put("license", vehicle.getLicense());
            json_customer.put("license_plate_state", vehicle.getLicenseState());
            json_customer.put("license_expiration_date", vehicle.getLicenseStateExpiration());
            // Needs a current user with a selected store whose id parses as an integer.
            json_customer.put("store_id", Integer.parseInt(AppController.getCurrentUser().getSelectedStore().getId()));
            JSONArray jsonVehicles_attributes = new JSONArray();
            JSONObject vehicleJSON = new JSONObject();
            vehicleJSON.put("vin", vehicle.getVin());

            // A new customer's vehicle is sent without an id.
            if (!customer.isNewCustomer())
                vehicleJSON.put("id", vehicle.getVehicleId());


            vehicleJSON.put("license", vehicle.getLicense());
            vehicleJSON.put("license_plate_state", vehicle.getLicenseState());
            vehicleJSON.put("license_expiration_date", vehicle.getLicenseStateExpiration());
            vehicleJSON.put("make", vehicle.getMake());
            vehicleJSON.put("model", vehicle.getModel());

            try {
                // The year key is added only when the year is not an empty string.
                if ((!vehicle.getYear().equals("")) && (!vehicle.getYear().equals("")))
                vehicleJSON.put("year", vehicle.getYear());
            }
            catch(NumberFormatException e) {
                Log.d("Procedure_id", "Invalid procedure id");
            }

            vehicleJSON.put("description", vehicle.getDescription());
            jsonVehicles_attributes.put(vehicleJSON);
            json_customer.put("vehicles_attributes", jsonVehicles_attributes);
        } catch (JSONException error) {
            // After a JSONException, the object built so far is returned.
            Log.d("SaveCustomer Inspection", error.getMessage(), error);
        }

        return json_customer;
    }

    /**
     * Reads user_id, not id, into the id field. getString throws at the first missing key, so
     * fields read before it keep their new values and the rest stay unchanged.
     */
    public void loadCustomerFromJson(JSONObject customer) {
        try {
            this.id = customer.getString("user_id");
            this.fullName = customer.getString("name");
            this.phone = customer.getString("phone");
            this.email = customer.getString("email");
        } catch (JSONException error) {
            Log.d("Customer Load JSON:", error.getMessage(), error);
        }
    }

    /**
     * Saves the selected inspection's customer, creating or updating it, and reports through the
     * InspectionController callbacks on delegateActivity, which must implement NetworkFinish.
     * draft is carried through unchanged to onNetworkFinish.
     */
    public static void SaveCustomer(ServicesDelegateActivity delegateActivity, int draft){
        // Returns with no request and no callback when Utilities.isConnected is false.
        if(!Utilities.isConnected(delegateActivity))
            return;

        boolean isNewCustomer = false;

        String params[] = new String[4];
        String customerId = AppController.getSelectedInspection().getCustomer().getId();

        InspectionController inspectionController;

        try{
            // A null id or an id of "0" both mean a new customer.
            if (customerId != null) {
                if (customerId.equals("0")) {
                    // Clears the stored "0" on the shared customer so that later isNewCustomer
                    // checks also see it as new.
                    AppController.getSelectedInspection().getCustomer().setId(null);

                    isNewCustomer = true;
                    customerId = null;
                }
            } else {
                isNewCustomer = true;
            }
            // A new customer is sent with POST to the customers URL; an existing one with PUT to
            // that URL plus /id.
            if (isNewCustomer){
                inspectionController = new InspectionController(delegateActivity, Utilities.ApiCalled.SaveAndUpdateCustomer, Utilities.RequestType.Create);
                inspectionController.draft = draft;
                params[0] = CherryAPI.getApiUrl(delegateActivity) + CherryAPI.CUSTOMERS;
                params[3] = "POST";
            }else{
                inspectionController = new InspectionController(delegateActivity, Utilities.ApiCalled.SaveAndUpdateCustomer, Utilities.RequestType.Update);
                inspectionController.draft = draft;
                params[0] = CherryAPI.getApiUrl(delegateActivity) + CherryAPI.CUSTOMERS + "/" + customerId;
                params[3] = "PUT";
            }
            params[1] = AppController.getAuth_token();
            Gson gson = new Gson();
            // The body comes from the selected inspection through Utilities and is serialized by
            // Gson, not by saveCustomer.
            params[2] = gson.toJson(Utilities.getCustomerObjectFromSelectedInspection(isNewCustomer));
            inspectionController.execute(params);
        }catch(MyException exception){
            // Reached when the controller constructor finds no connection; the message shown is
            // whatever MyException carries.
            Toast.makeText(delegateActivity, exception.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Starts a customer lookup by VIN or license plate. The answer reaches delegateActivity's
     * on_NetworkFinish tagged GetCustomer_Details. A null bGetCustomerDetailsByVIN throws
     * NullPointerException when it is unboxed.
     */
    public static void getCustomerDetails(SearchStateDelegateActivity delegateActivity, String license, String vin, Boolean bGetCustomerDetailsByVIN){

        JSONObject jsonLicense = new JSONObject();
        try {
            // The body holds only one key, vin or license, chosen by the flag.
            if(bGetCustomerDetailsByVIN)
                jsonLicense.put("vin", vin);
            else
                jsonLicense.put("license", license);
        } catch (JSONException e) {
            Log.e("getCustomerPutError", e.getMessage(), e);
        }
        String api = CherryAPI.getApiUrl(delegateActivity) + CherryAPI.CUSTOMERDETAIL_SEARCH;

        try {
            FindCustomerController controller;
            String params[] = new String[4];
            controller = new FindCustomerController(delegateActivity, Utilities.ApiCalled.GetCustomer_Details, Utilities.RequestType.Request);
            params[0] = api;
            params[1] = AppController.getAuth_token();
            params[2] = jsonLicense.toString();
            params[3] = "POST";
            controller.execute(params);
        } catch (MyException e) {
            Toast.makeText(delegateActivity, e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Starts a vehicle history lookup by license plate and state or by VIN. The ApiCalled value
     * sent with the request tells the callback which kind of lookup answered.
     */
    public static void getVehicleCarfax(SearchStateDelegateActivity delegateActivity, Vehicle vehicle, Boolean bByVin) {
        Utilities.ApiCalled carfax = Utilities.ApiCalled.GetCarfaxLicense_Details;

        JSONObject jsonLicense = new JSONObject();
        try {
            if (!bByVin) {
                jsonLicense.put("license", vehicle.getLicense().trim());
                // The trimmed state goes through Utilities.getNameFromState with 0 before it is
                // sent.
                jsonLicense.put("license_plate_state", Utilities.getNameFromState(vehicle.getLicenseState().trim(),0));
            } else {
                jsonLicense.put("vin", vehicle.getVin().trim());
                carfax = Utilities.ApiCalled.GetCarfaxVin_Details;
            }
            // store_id is sent here as the string from getId, while saveCustomer parses it to an
            // integer.
            jsonLicense.put("store_id", AppController.getCurrentUser().getSelectedStore().getId());
        } catch (JSONException e) {
            Log.e("getCarfax", e.getMessage(), e);
        }
        String api = CherryAPI.getApiUrl(delegateActivity) + CherryAPI.CARFAX_SEARCH;

        try {
            FindCustomerController controller;
            String params[] = new String[4];
            controller = new FindCustomerController(delegateActivity, carfax, Utilities.RequestType.Request);
            params[0] = api;
            params[1] = AppController.getAuth_token();
            params[2] = jsonLicense.toString();
            params[3] = "POST";
            controller.execute(params);
        } catch (MyException e) {
            Toast.makeText(delegateActivity, e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Uses the keys Gson reads back into this class (name for fullName, zip), unlike the server keys
     * full_name and zipcode; null fields are left out.
     */
    public JSONObject toBackgroundJson() {
        JSONObject jsonCustomer = new JSONObject();
        try {
            // id stays a string here, whereas saveCustomer sends it as an integer.
            jsonCustomer.put("id", this.id);
            jsonCustomer.put("name", this.fullName);
            jsonCustomer.put("city", this.city);
            jsonCustomer.put("state", this.state);
            jsonCustomer.put("country", this.country);
            jsonCustomer.put("zip", this.zip);
            jsonCustomer.put("phone", this.phone);
            jsonCustomer.put("email", this.email);
        }
        catch (JSONException error) {
            error.printStackTrace();
        }
        return jsonCustomer;
    }
}
