/*
 * Represents one vehicle inspection and converts it between three forms: server JSON read by
 * retrieveInspections, the request body built by jsonForInspection and sent by saveInspection, and
 * a local snapshot from toBackgroundJson. InspectionEntry and get_CreationText give the column
 * names and create statement for a local SQLite table. The inspected services live on the
 * customer's procedure, not on the inspection, so every serializer walks
 * getCustomer().getProcedure().getServices(). saveInspection works on AppController's selected
 * inspection. It first adjusts draft and pre_draft, because jsonForInspection reads them, then
 * POSTs a new inspection (null id) or PUTs an existing one.
 */
package Models;

import Controllers.InspectionController;

import Models.Service.Light;
import Models.Service.LightService;
import Models.Service.ServiceAux;
import Models.Service.Service;

import Utils.CherryAPI;
import Utils.Utilities;

import android.content.Context;
import android.provider.BaseColumns;
import android.util.Log;
import android.widget.Toast;

import cherry.android.com.cherry.AppController;
import cherry.android.com.cherry.ServicesDelegateActivity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Inspection {

    /**
     * Static and mutable: one key shared by every instance. It is used both to read the server id
     * in retrieveInspections and to write it in jsonForInspection, so setID changes both
     * directions at once.
     */
    private static String ID = "id";

    @SerializedName("live_feed_last_share_time")
    public String shareTime;

    /**
     * Column names for the local Inspections table; BaseColumns adds the _ID and _COUNT constants.
     * get_CreationText builds its create statement from these names.
     */
    public static class InspectionEntry implements BaseColumns{
        public static final String TABLE_NAME = "Inspections";
        /**
         * Column for the server id, kept apart from temp_id, which is the local autoincrement key.
         */
        public static final String id = "inspection_id";
        public static final String customer_id = "customer_id";
        public static final String customer = "customer";
        public static final String velhicle = "velhicle";
        public static final String velhicle_id = "velhicle_id";
        public static final String date = "date";
        public static final String year = "year";
        public static final String factory = "factory";
        public static final String state = "state";
        public static final String miles = "miles";
        public static final String license = "license";
        public static final String procedure_desc="procedure_desc";
        public static final String procedure_name = "procedure_name";
        public static final String vin = "vin";
        public static final String temp_id = "temp_id";
        public static final String status = "status";
        public static final String engine = "engine";
        public static final String procedure_id = "procedure_id";
        public static final String country = "country";
        public static final String license_plate_state = "license_plate_state";
        public static final String license_date_expiration = "license_date_expiration";
        public static final String pregreet = "selected_pre_greet_services";
        public static final String share_time = "live_feed_last_share_time";
    }

    public int temp_id;
    public long latest_date;
    public Date show_date;

    /**
     * Server id as a string. It stays null until the inspection is saved; isNewInspection tests
     * it, and that result decides between POST and PUT in saveInspection.
     */
    private String id;
    private Date created;

    /**
     * Marked transient, so Gson neither reads nor writes it. It renders created as year-month-day
     * in the default locale.
     */
    private transient SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Summary of the procedure, parsed by Gson in retrieveInspections. toBackgroundJson builds it
     * from the customer's procedure when it is still null.
     */
    public ProcedureAux procedure;
    public int min_total;
    public int max_total;
    public String mileage;
    public String created_at;
    public String pdf;
    /**
     * Both may be null. jsonForInspection compares pre_draft to 1 by unboxing, so pre_draft must
     * be set before that runs; saveInspection always assigns it first.
     */
    public Integer draft;
    public Integer pre_draft;

    @SerializedName("work_order_id")
    public String workOrderID;

    @SerializedName("updated_at")
    public String updated;

    @SerializedName("live_feed_url")
    public String liveFeedUrl;

    /**
     * retrieveInspections replaces this list with the parsed one. jsonForInspection sends
     * pre-greet data from SelectedPreGreetItem's static builder, not from this list.
     */
    @SerializedName("selected_pre_greet_services")
    public List<SelectedPreGreetItem> preGreetList = new ArrayList<>();

    public List<ServiceAux> inspections_services = new ArrayList<>();

    /**
     * Serialized under "user". Besides the customer, it also holds the procedure whose services
     * every serializer walks.
     */
    @SerializedName("user")
    private Customer customer;
    private Vehicle vehicle;
    /**
     * Set true for every inspection loaded by retrieveInspections.
     */
    private boolean isCompleted = false;

    /**
     * Leaves customer and vehicle non-null, so callers can use them right away.
     */
    public Inspection() {
        customer = new Customer();

        setVehicle(new Vehicle());

    }

    /**
     * The customer gets new Procedure(p) rather than p itself. The vehicle is the first one in
     * AppController's cached inspections that has a non-null id; it is the same object, not a
     * copy, so editing it here edits the cached inspection too. If no cached vehicle has an id, a
     * fresh empty Vehicle stays.
     */
    public Inspection(Procedure p) {
        customer = new Customer(new Procedure(p));

        setVehicle(new Vehicle());

        for (Inspection inspection : AppController.getInspections()) {
            if (inspection.getVehicle() != null && inspection.getVehicle().id != null) {
                setVehicle(inspection.getVehicle());
                break;
            }
        }
    }


    /**
     * Linear search returning the first entry whose service_id equals the argument, or null when
     * there is none. A null argument matches nothing, but an entry with a null service_id throws
     * NullPointerException.
     */
    public ServiceAux get_HaveServiceIdIntoServices(String service_id)
    {
        for (ServiceAux i:inspections_services)
        {
            if (i.service_id.equals(service_id))
            {
                return i;
            }
        }
        return null;
    }

    /**
     * True exactly while id is null, so setId(null) turns a saved inspection back into a new one.
     */
    public boolean isNewInspection() {
        if (this.id == null) {
            return true;
        } else {
            return false;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getCreated() {
        return created;
    }

    /**
     * Returns the empty string when created was never set, for example after a failed parse in
     * retrieveInspections.
     */
    public String getStringCreated() {
        if (getCreated() != null) {
            return dateFormat.format(getCreated());
        }
        return "";
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public void setCompleted(boolean completed) {
        isCompleted = completed;
    }

    /**
     * Each array element must have the keys procedure, inspections_services, created_at, vehicle,
     * selected_pre_greet_services and the current ID key. A missing key throws JSONException,
     * which is caught outside the loop. Parsing then stops, and only the elements finished before
     * it are returned, because an inspection is added last. Malformed JSON returns an empty list.
     */
    public static ArrayList<Inspection> retrieveInspections(String json) {
        ArrayList<Inspection> inspections = new ArrayList<>();

        try {
            JSONArray data = new JSONArray(json);
            JSONObject jsonInspection;

            for (int index = 0; index < data.length(); index++) {
                jsonInspection = data.getJSONObject(index);
                Procedure procedure = new Procedure();
                // The procedure and its services are loaded before construction, because the
                // constructor copies this procedure into the new customer.
                procedure.loadProcedureFromJSON(jsonInspection.getJSONObject("procedure"));
                procedure.loadServicesFromJSON(jsonInspection.getJSONArray("inspections_services"));
                Inspection inspection = new Inspection(procedure);
                // The same procedure object is parsed a second time, here into the Gson-mapped
                // ProcedureAux.
                inspection.procedure = new Gson().fromJson(jsonInspection.getJSONObject("procedure").toString(), ProcedureAux.class);


                // parse reads only the leading year-month-day and ignores any trailing time text,
                // so created holds midnight of that day in the default time zone. On
                // ParseException, created stays null and the loop goes on.
                SimpleDateFormat toDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Calendar c = Calendar.getInstance();
                try {
                    c.setTime(toDateFormat.parse(jsonInspection.getString("created_at")));
                    inspection.setCreated(c.getTime());
                } catch (ParseException e) {
                    Log.d("Formatter", e.getMessage(), e);
                }
                

                // Reads the id through the static key, as a string even when the JSON holds a
                // number.
                inspection.setId(jsonInspection.getString(Inspection.getID()));
                // The customer fields are read from the "vehicle" object; the element has no
                // separate customer object for them.
                inspection.customer.loadCustomerFromJson(jsonInspection.getJSONObject("vehicle"));
                // A vehicle of its own, not the one the constructor may share with a cached
                // inspection.
                inspection.setVehicle(new Vehicle());
                inspection.vehicle.setVehicle(jsonInspection.getJSONObject("vehicle"));

                Gson gson = new Gson();
                Type type = new TypeToken<List<SelectedPreGreetItem>>() {}.getType();
                // Replaces the default empty list. A null or missing array throws JSONException
                // and ends the whole parse.
                inspection.preGreetList = gson.fromJson(jsonInspection.getJSONArray("selected_pre_greet_services").toString(),type);
                inspection.setCompleted(true);
                inspections.add(inspection);
            }
        } catch (JSONException e) {
            Log.d("retrieveInspections", e.getMessage(), e);
        }
        return inspections;
    }

    /**
     * Builds the create or update body. Only JSONException is caught, which leaves a partly filled
     * object. Non-numeric text in the id, the store id or workOrderID throws NumberFormatException
     * out of this method; only the procedure id has its own catch.
     */
    public JSONObject jsonForInspection(Context context) {

        JSONObject jsonInspection = new JSONObject();
        try {
            if (!isNewInspection()&&getId()!=null) {
                jsonInspection.put(Inspection.getID(), Integer.parseInt(getId()));
            }
            // The store comes from the current user's selected store, so a user and a store must
            // be set before saving.
            jsonInspection.put("store_id", Integer.parseInt(AppController.getCurrentUser().getSelectedStore().getId()));
            // With a null vehicle, vehicle_id and mileage are simply left out.
            if (getVehicle() != null) {
                jsonInspection.put("vehicle_id", getVehicle().getVehicleId());
                jsonInspection.put("mileage", getVehicle().getMileage());
            }
            // With org.json, putting a null value removes the key, so a null draft or pre_draft
            // sends no key at all.
            jsonInspection.put("draft", draft);
            jsonInspection.put("pre_draft", pre_draft);
            try {
                // A procedure id that does not parse is only logged; the key is omitted and the
                // rest of the body is still built.
                jsonInspection.put("procedure_id", Integer.parseInt(getCustomer().getProcedure().getId()));
            } catch(NumberFormatException e) {
                Log.d("Procedure_id", "Invalid procedure id");
            }
            jsonInspection.put("selected_pre_greet_services_attributes", SelectedPreGreetItem.SelectedPreGreetJSON());
            // pre_draft 1 sends no inspections_services_attributes at all; any other value sends
            // the rated services.
            if(pre_draft != 1) {
                JSONArray inspectionServices = new JSONArray();
                if (getCustomer().getProcedure().getServices() != null) {
                    // Normal, brake and tire services go out only when they have an item type, so
                    // services that were never rated are not sent.
                    for (Service service : getCustomer().getProcedure().getServices()) {
                        if (service.getType() == Service.NORMAL_TYPE) {
                            if (service.getItemType() != null) {
                                inspectionServices.put(serviceToJSON(service));
                            }
                        } else if (service.getType() == Service.BRAKE_TYPE) {
                            if (service.getItemType() != null) {
                                inspectionServices.put(serviceToJSON(service));
                            }
                        } else if (service.getType() == Service.TIRE_TYPE) {
                            if (service.getItemType() != null) {
                                inspectionServices.put(serviceToJSON(service));
                            }
                        } else {
                            // Every service of any other type must be a LightService, or
                            // this cast throws ClassCastException. Its item type comes from the
                            // service itself if set, otherwise it is computed from its lights.
                            LightService lightService = (LightService) service;
                            // Example: old "ok", new "rec" sends a _destroy row for the service,
                            // then one row per chosen light. Old "rec", new "ok" sends a _destroy
                            // row per chosen light, then the service row. When the old type equals
                            // the new one, or there is no old type, nothing is destroyed. A null
                            // new type sends nothing for this service.
                            String new_Itemtype = null;
                            if (lightService.getItemType() != null) {
                                new_Itemtype = lightService.getItemType();
                            } else {
                                new_Itemtype = Utilities.get_service_status(lightService);
                            }
                            if (new_Itemtype!=null)
                            {
                                String old_Itemtype = null;
                                if (service.getInspection_id()!=null)
                                {
                                    // The previous item type is looked up by this service's
                                    // inspection id and service id, both of which must be numeric
                                    // strings.
                                    old_Itemtype = LastestInspections.get_OldItemTypeValue(context, Integer.parseInt(service.getInspection_id()),Integer.parseInt(service.getService_id()));
                                }
                                if (old_Itemtype!=null)
                                {
                                    if (old_Itemtype.equals("ok")) // que tenia un bueno?
                                    {
                                        if (!old_Itemtype.equals(new_Itemtype))
                                        {
                                            // The destroy flag lives on the shared model object,
                                            // so it is cleared right after serializing; otherwise
                                            // later saves would delete the row again.
                                            lightService.set_destroy(true);
                                            JSONObject j = serviceToJSON(lightService);
                                            lightService.set_destroy(false);
                                            inspectionServices.put(j);
                                        }
                                    }
                                    if (new_Itemtype.equals("ok")) // que tenia all las 3?
                                    {
                                        if (!old_Itemtype.equals(new_Itemtype))
                                        {
                                            for (String key : lightService.getLights().keySet()) {
                                                for (int index=0;index<lightService.getLights().get(key).size();index++) {
                                                    Light l  = lightService.getLights().get(key).get(index);
                                                        if (l.getItemType()!=null) {
                                                            l.set_destroy(true);
                                                            JSONObject j = serviceToJSON(l);
                                                            l.set_destroy(false);
                                                            inspectionServices.put(j);
                                                        }
                                                }
                                            }
                                        }
                                    }
                                }
                                if (new_Itemtype.equals("ok"))
                                {
                                    JSONObject j = serviceToJSON(lightService);
                                    inspectionServices.put(j);
                                } else {
                                    // Lights with no item type are skipped. Each chosen light gets
                                    // the service's comment, qty and media copied onto it
                                    // permanently, so every light row carries what the user
                                    // entered on the service.
                                    for (String key : lightService.getLights().keySet()) {
                                        for (int index=0;index<lightService.getLights().get(key).size();index++) {
                                           if (lightService.getLights().get(key).get(index).getItemType()!=null) {
                                               lightService.getLights().get(key).get(index).setChosenComment(lightService.getChosenComment());
                                               lightService.getLights().get(key).get(index).setQty(lightService.getQty());
                                               lightService.getLights().get(key).get(index).setLocal_photo(lightService.getLocal_photo());
                                               lightService.getLights().get(key).get(index).setLocal_video(lightService.getLocal_video());
                                               JSONObject j = serviceToJSON(lightService.getLights().get(key).get(index));
                                               inspectionServices.put(j);
                                           }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                jsonInspection.put("inspections_services_attributes", inspectionServices);
            }

            if (this.workOrderID != null)
            {
                // Integer.valueOf throws NumberFormatException for a non-numeric work order id,
                // and nothing here catches it.
                jsonInspection.put("work_order_id", Integer.valueOf(this.workOrderID));
            }


        } catch (JSONException e) {
            Log.d("jsonFromInspections", e.getMessage(), e);
        }
        return jsonInspection;
    }

    /**
     * Always serializes AppController's selected inspection, so one must be selected. The context
     * is only needed for the previous item type lookup.
     */
    public static JSONObject jsonFromInspections(Context context) {
        return (AppController.getSelectedInspection().jsonForInspection(context));
    }

    /**
     * Builds the same row as serviceToJSON without map fields or tire and brake measurements.
     */
    private JSONObject lightserviceToJSON(LightService service) {
        JSONObject jsonService = new JSONObject();
        try {
            if (!isNewInspection() && service.getService_inspection_id() != null) {
                jsonService.put("id", Integer.parseInt(service.getService_inspection_id()));
            }
            jsonService.put("service_id", Integer.parseInt(service.getService_id()));
            try {
                // Qty rule: "3" gives 3 and "-2" gives 0. Text that does not parse, including
                // null, gives 1 when the item type is exactly "rec" and 0 otherwise.
                int qty = Integer.parseInt(service.getQty());
                if (qty <= -1) {
                    jsonService.put("qty", 0);
                } else {
                    jsonService.put("qty", qty);
                }
            } catch (NumberFormatException e) {
                if (service.getItemType() != null && service.getItemType().equals("rec")) {
                    jsonService.put("qty", 1);
                } else {
                    jsonService.put("qty", 0);
                }
            }

            // The _destroy key appears only when the flag is set, and its value is always 1.
            if ((service.get_destroy())) {jsonService.put("_destroy",1);}

            // The status is always sent as 1, and a null item type is sent as "ok".
            jsonService.put("status", 1);
            jsonService.put("comment", service.getChosenComment());
            if (service.getItemType() != null) {
                jsonService.put("item_type", service.getItemType());
            } else {
                jsonService.put("item_type", "ok");
            }

        } catch (JSONException e) {
            Log.d("jsonServiceToJSON", e.getMessage(), e);
        }
        return jsonService;
    }


    /**
     * Serializes one service row and is also used for each Light. The row id goes out only for a
     * saved inspection whose service already has a service_inspection_id, so new rows are created
     * server side.
     */
    protected JSONObject serviceToJSON(Service service) {
        JSONObject jsonService = new JSONObject();
        try {
            if (!isNewInspection() && service.getService_inspection_id() != null) {
                jsonService.put("id", Integer.parseInt(service.getService_inspection_id()));
            }
            jsonService.put("service_id", Integer.parseInt(service.getService_id()));
            try {
                // Same qty rule as lightserviceToJSON: a negative value becomes 0, and text that
                // does not parse becomes 1 for "rec" and 0 otherwise.
                int qty = Integer.parseInt(service.getQty());
                if (qty <= -1) {
                    jsonService.put("qty", 0);
                } else {
                    jsonService.put("qty", qty);
                }
            } catch (NumberFormatException e) {
                if (service.getItemType() != null && service.getItemType().equals("rec")) {
                    jsonService.put("qty", 1);
                } else {
                    jsonService.put("qty", 0);
                }
            }

            if ((service.get_destroy())) {jsonService.put("_destroy",1);}

            jsonService.put("status", 1);
            jsonService.put("comment", service.getChosenComment());
            if (service.getItemType() != null) {
                jsonService.put("item_type", service.getItemType());
                // Only stores with map compliance on, and only normal services, send map data. A
                // "rec" item maps to "req" and an "att" item maps to "sug", and each is sent only
                // when the matching map entry exists.
                if (AppController.getCurrentUser().getSelectedStore().isMapCompliance()) {
                    if (service.getType() == Service.NORMAL_TYPE) {
                        if (service.getItemType().equalsIgnoreCase("rec")) {
                            if (service.getMap("rec")!=null) {
                                jsonService.put("map", "req");
                                jsonService.put("map_req_option",service.getMapValueNumber("rec"));
                            }
                        } else if (service.getItemType().equalsIgnoreCase("att")) {
                            if (service.getMap("att")!=null) {
                                jsonService.put("map", "sug");
                                jsonService.put("map_sug_option", service.getMapValueNumber("att"));
                            }
                        }
                    }
                }
            } else {
                jsonService.put("item_type", "ok");
            }

            Log.d("dev_tag", " adding image to json for inspection");

            // Measurements are attached only for non-empty lists. A JSONException inside either
            // builder leaves the row without the remaining keys.
            if (service.getTires() != null
                    && service.getTires().size() > 0
                    ) {
                jsonService.put("tire_measurements_attributes", getJsonTires(service));

            }

            if (service.getBrakes() != null
                    && service.getBrakes().size() > 0
                    ) {
                jsonService.put("brake_measurements_attributes", getJsonBrakes(service));
            }

        } catch (JSONException e) {
            Log.d("jsonServiceToJSON", e.getMessage(), e);
        }

        return jsonService;
    }

    /**
     * Passes pre_draft 0, so this overload always sends the services.
     */
    public static void saveInspection(ServicesDelegateActivity context, Integer draft) {
        saveInspection(context, draft, 0);
    }

    public static void saveInspection(ServicesDelegateActivity context, Integer draft, Integer pre_draft) {
        // The draft decisions read the previous pre_draft, so they run before pre_draft is
        // overwritten. A null stored draft takes the argument, and stored 1 with argument 0
        // becomes 0. Otherwise a non-null argument is taken only if the last save was a pre-draft.
        // Example: stored 0, argument 1, previous pre_draft 0 keeps 0. When the stored draft is 1,
        // a null argument throws NullPointerException on unboxing.
        if (AppController.getSelectedInspection().draft == null ) {
            AppController.getSelectedInspection().draft = draft;
        } else if (AppController.getSelectedInspection().draft == 1 &&  draft == 0) {
            AppController.getSelectedInspection().draft = 0;
        } else if(draft!=null&&AppController.getSelectedInspection().pre_draft == 1){
            AppController.getSelectedInspection().draft = draft;
        }

        AppController.getSelectedInspection().pre_draft = pre_draft;

        try {
            InspectionController saveInspectionController;
            // The body is built at this point, after draft and pre_draft are set, so it carries
            // the new values.
            if (AppController.getSelectedInspection().isNewInspection()) {
                saveInspectionController = new InspectionController(context, Utilities.ApiCalled.SaveAndUpdateInspection, Utilities.RequestType.Create);
                saveInspectionController.execute(CherryAPI.getApiUrl(context) + CherryAPI.INSPECTIONS,
                        AppController.getAuth_token(),
                        Inspection.jsonFromInspections(context).toString(),
                        "POST",
                        "10000");
            } else {
                // The update URL appends the server id to the inspections endpoint.
                String inspectionIdToUpdate = AppController.getSelectedInspection().getId();
                saveInspectionController = new InspectionController(context, Utilities.ApiCalled.SaveAndUpdateInspection, Utilities.RequestType.Update);
                saveInspectionController.execute(CherryAPI.getApiUrl(context) + CherryAPI.INSPECTIONS + "/" + inspectionIdToUpdate,
                        AppController.getAuth_token(),
                        Inspection.jsonFromInspections(context).toString(),
                        "PUT",
                        "10000");
            }
        } catch (MyException e) {
            // A MyException from building or starting the request is shown as a long toast, and
            // nothing is retried.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a snapshot using the key names of the server's inspection JSON ("user",
     * "inspections_services", "procedure"). The customer and its procedure's service list must be
     * non-null, or the loop throws NullPointerException. A null id or draft leaves its key out,
     * because org.json drops null values.
     */
    public JSONObject toBackgroundJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user", customer.toBackgroundJson());
            if (vehicle != null) {
                jsonObject.put("vehicle", vehicle.toBackgroundJson());
            }

            jsonObject.put("id", id);
            jsonObject.put("isCompleted", isCompleted);
            jsonObject.put("min_total", min_total);
            jsonObject.put("max_total", max_total);
            jsonObject.put("mileage", mileage);
            jsonObject.put("created_at", created_at);
            jsonObject.put("pdf", pdf);
            jsonObject.put("draft", draft);
            jsonObject.put("pre_draft", pre_draft);

            Gson gson = new Gson();
            JSONArray array = new JSONArray();
            for (Service s : getCustomer().getProcedure().getServices()) {
               ServiceAux ia = new ServiceAux();
               ia.id = s.getService_inspection_id();
               ia.service_id = s.getService_id();
               ia.service_name = s.getName();
               ia.inspection_id = s.getInspection_id();
               ia.comment = s.getChosenComment();
               // Local media is stored only when the service reports some; image_url always holds
               // the remote photo URL.
               if (s.hasLocalMedia()) {
                   ia.local_photo = s.getLocalMediaString();
               }
               ia.image_url =  s.getPhoto_url();
               ia.item_type = s.getItemType();
               ia.max_price = s.getMax_price();
               ia.min_price = s.getMin_price();
               ia.qty = s.getQty();
               ia.status = s.getStatus();
               ia.brakeMeasurements = s.getBrakes();
               ia.tireMeasurements = s.getTires();
               array.put(new JSONObject(gson.toJson(ia)));
               // the chosen lights go as rows of their own, with the service's qty and comment as
               // a save sends them: the shape loadLightItemsByServiceAux reads back
               if (s instanceof LightService) {
                   for (ArrayList<Light> lights : ((LightService) s).getLights().values()) {
                       for (Light light : lights) {
                           ServiceAux la = new ServiceAux();
                           la.id = light.getService_inspection_id();
                           la.service_id = light.getService_id();
                           la.item_type = light.getItemType();
                           la.qty = s.getQty();
                           la.comment = s.getChosenComment();
                           array.put(new JSONObject(gson.toJson(la)));
                       }
                   }
               }
            }
            jsonObject.put("inspections_services", array);

            // When both this.procedure and the customer's procedure are null, Gson writes "null",
            // which new JSONObject rejects. The JSONException is then printed and the "procedure"
            // key is missing, while all earlier keys stay.
            if (this.procedure == null && customer.getProcedure() != null) {
                this.procedure = new ProcedureAux();
                // The fallback requires a numeric procedure id; otherwise NumberFormatException
                // leaves this method uncaught.
                this.procedure.id = Integer.parseInt(customer.getProcedure().getId());
                this.procedure.name = customer.getProcedure().getName();
                this.procedure.description = customer.getProcedure().getDescription();
            }
            jsonObject.put("procedure", new JSONObject(gson.toJson(this.procedure)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    protected JSONArray getJsonTires (Service service) throws JSONException {
        JSONArray jsonTires = new JSONArray();
        for (ServiceAux.TireMeasurement measurement : service.getTires()) {
            JSONObject jsonTireMeasurement = new JSONObject();
            // An id of zero or less marks a measurement the server has not seen yet, so it is sent
            // without an id and gets created.
            if (measurement.getId() > 0) {
                jsonTireMeasurement.put("id", measurement.getId());
            }
            jsonTireMeasurement.put("tread_depth", measurement.getTreadDepth());
            jsonTireMeasurement.put("tread_depth_inner", measurement.getTreadDepthInner());
            jsonTireMeasurement.put("tread_depth_outer", measurement.getTreadDepthOuter());
            jsonTireMeasurement.put("position", measurement.getPosition());
            jsonTireMeasurement.put("inflation", measurement.getInflation());
            jsonTireMeasurement.put("dot_number", measurement.getDotNumber());
            jsonTireMeasurement.put("comments", measurement.getComments());
            jsonTires.put(jsonTireMeasurement);
        }
        return jsonTires;
    }

    protected JSONArray getJsonBrakes (Service service) throws JSONException {
        JSONArray jsonBrakes = new JSONArray();
        for (ServiceAux.BrakeMeasurement measurement : service.getBrakes()) {
            JSONObject jsonBrakeMeasurement = new JSONObject();
            // is_drum is sent as 1 or 0, and a brake id is sent only when it is positive, as for
            // tires.
            jsonBrakeMeasurement.put("is_drum", measurement.isDrum() ? 1 : 0);
            if (measurement.getId() > 0) {
                jsonBrakeMeasurement.put("id", measurement.getId());
            }
            jsonBrakeMeasurement.put("padshoe", measurement.getPadshoe());
            jsonBrakeMeasurement.put("position", measurement.getPosition());
            // Rotor and runout values are sent only for stores that do not use the new brake
            // format.
            if (!AppController.getCurrentUser().getSelectedStore().useNewBrakes()) {
                jsonBrakeMeasurement.put("rotor", measurement.getRotor());
                jsonBrakeMeasurement.put("rotor_runout", measurement.getRotor_runout());
            }
            jsonBrakes.put(jsonBrakeMeasurement);
        }
        return jsonBrakes;
    }

    public static String getID() {
        return ID;
    }

    /**
     * Changes the key for every instance and for both parsing and saving.
     */
    public static void setID(String ID) {
        Inspection.ID = ID;
    }

    public int getTemp_id() {
        return temp_id;
    }

    public void setTemp_id(int temp_id) {
        this.temp_id = temp_id;
    }

    public long getLatest_date() {
        return latest_date;
    }

    public void setLatest_date(long latest_date) {
        this.latest_date = latest_date;
    }

    public Date getShow_date() {
        return show_date;
    }

    public void setShow_date(Date show_date) {
        this.show_date = show_date;
    }

    public SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(SimpleDateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    public ProcedureAux getProcedure() {
        return procedure;
    }

    public void setProcedure(ProcedureAux procedure) {
        this.procedure = procedure;
    }

    public int getMin_total() {
        return min_total;
    }

    public void setMin_total(int min_total) {
        this.min_total = min_total;
    }

    public int getMax_total() {
        return max_total;
    }

    public void setMax_total(int max_total) {
        this.max_total = max_total;
    }

    public String getMileage() {
        return mileage;
    }

    public void setMileage(String mileage) {
        this.mileage = mileage;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getPdf() {
        return pdf;
    }

    public void setPdf(String pdf) {
        this.pdf = pdf;
    }

    public Integer getDraft() {
        return draft;
    }

    public void setDraft(Integer draft) {
        this.draft = draft;
    }

    public Integer getPre_draft() {
        return pre_draft;
    }

    public void setPre_draft(Integer pre_draft) {
        this.pre_draft = pre_draft;
    }

    public String getWorkOrderID() {
        return workOrderID;
    }

    public void setWorkOrderID(String workOrderID) {
        this.workOrderID = workOrderID;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getLiveFeedUrl() {
        return liveFeedUrl;
    }

    public void setLiveFeedUrl(String liveFeedUrl) {
        this.liveFeedUrl = liveFeedUrl;
    }

    public List<SelectedPreGreetItem> getPreGreetList() {
        return preGreetList;
    }

    public void setPreGreetList(List<SelectedPreGreetItem> preGreetList) {
        this.preGreetList = preGreetList;
    }

    public List<ServiceAux> getInspections_services() {
        return inspections_services;
    }

    public void setInspections_services(List<ServiceAux> inspections_services) {
        this.inspections_services = inspections_services;
    }

    /**
     * temp_id is declared INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns it on insert. The
     * server id goes into the inspection_id column as an int, next to the customer and vehicle
     * text columns.
     */
    public static String get_CreationText() {

        String CREATE_ENTRIES =
                "create table " + InspectionEntry.TABLE_NAME + "( "
                        + InspectionEntry.temp_id + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + InspectionEntry.id + " int,"
                        + InspectionEntry.customer_id + " int,"
                        + InspectionEntry.customer + " text,"
                        + InspectionEntry.velhicle + " text,"
                        + InspectionEntry.velhicle_id + " int,"
                        + InspectionEntry.date + " int,"
                        + InspectionEntry.year + " int,"
                        + InspectionEntry.factory + " text,"
                        + InspectionEntry.state + " text,"
                        + InspectionEntry.miles + " text,"
                        + InspectionEntry.license + " text,"
                        + InspectionEntry.procedure_desc + " text,"
                        + InspectionEntry.procedure_name + " text,"
                        + InspectionEntry.engine + " text,"
                        + InspectionEntry.country + " text,"
                        + InspectionEntry.license_plate_state + " text,"
                        + InspectionEntry.license_date_expiration + " text,"
                        + InspectionEntry.vin + " text,"
                        + InspectionEntry.procedure_id + " int,"
                        + InspectionEntry.status + " int"
                        + ");";
        return CREATE_ENTRIES;
    }
}
