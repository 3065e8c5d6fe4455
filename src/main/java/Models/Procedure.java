/*
 * Holds one procedure's id, name, description, pre-check flag and its ordered list of Service
 * objects, and fills that list from JSON. loadServicesFromString builds a fresh list from a
 * "procedure_services" array, choosing a LightService, brake, tire or plain Service for each entry
 * and filling it through buildServiceFromJSON. addMissingServices builds the same kind of list but
 * then overlays saved state: first from the selected inspection's ServiceAux with that id, then,
 * for non-light services, from the matching entry already in the list. It then swaps the new
 * entries into the existing list object. getSelectedService reads that list at the index stored by
 * setSelectedService.
 */
package Models;

import Models.Service.LightService;
import Models.Service.ServiceAux;
import Models.Service.ServiceComment;
import Models.Service.Service;

import Utils.ServiceInfo;
import Utils.Utilities;

import android.content.Context;
import android.util.Log;

import cherry.android.com.cherry.AppController;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Procedure {

    public static final String PROCEDURE_KEY = "PROCEDURE_KEY";
    /**
     * JSON keys read by loadProcedureFromJSON; PRE_CHECK is declared beside them but that method
     * does not read it.
     */
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String DESC = "description";
    public static final String PRE_CHECK = "pre_check_inspection";

    private String id;
    private String name;
    private String description;
    /**
     * Ordered services; null until a load method or setServices runs, and each load method creates
     * it when null. addMissingServices and loadServicesFromString change this same list object
     * rather than assigning a new one, so anyone holding it, such as a copy made by the copy
     * constructor, sees the new contents.
     */
    private ArrayList<Service> inspectionItems;
    private boolean preCheck;

    /**
     * Index into inspectionItems used by getSelectedService; it defaults to 0 and is not checked
     * against the list size when set.
     */
    private int selectedSerivce;

    public Procedure(){

    }

    /**
     * Copies the fields shown, but inspectionItems becomes the same list object, not a new one, so
     * adding, removing or clearing services through either procedure shows in both; the selected
     * index is not copied and starts at 0.
     */
    public Procedure(Procedure copy)
    {
        id = copy.getId();
        name = copy.getName();
        description = copy.getDescription();
        inspectionItems = copy.getServices();
        preCheck = copy.isPreCheck();
    }

    public ArrayList<Service> getServices(){ return inspectionItems; }

    /**
     * Returns true as soon as any service has a non-null status, and false for a null or empty
     * list or when none has one. For front and back light services the status is the item type if
     * set, else whatever Utilities.get_service_status gives for it; for every other service it is
     * only the item type. Example: item types null, null and "x" give true on the third service.
     */
    public boolean get_HaveServiceDone()
    {
        if(inspectionItems != null)
            for(Service service : inspectionItems)
            {
                // A front or back light service must be a LightService, or the cast below throws
                // ClassCastException.
                if(service.getType() == Service.FRONT_LIGHT_TYPE  || service.getType() == Service.BACK_LIGHT_TYPE)
                {
                    LightService lightS = (LightService)service;

                    String status = (lightS.getItemType() != null ) ? lightS.getItemType() : Utilities.get_service_status(lightS);

                    if(status != null )
                    {
                        return true;
                    }
                }
                else // return the service status
                {
                    String status = service.getItemType();

                    if(status != null )
                    {
                        return true;
                    }
                }
            }

        return false;
    }

    public void setServices(ArrayList<Service> services){ inspectionItems = services; }
    public void setSelectedService(int selectedService) { this.selectedSerivce = selectedService; }
    /**
     * Throws if inspectionItems is null or the stored index is outside 0..size-1, e.g. index 3 on
     * a list of three services.
     */
    public Service getSelectedService() { return inspectionItems.get(selectedSerivce); }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public boolean isPreCheck() { return preCheck; }
    public void setPreCheck(boolean preCheck) { this.preCheck = preCheck; }

    /**
     * Rebuilds the services from the "procedure_services" array while keeping what was already
     * recorded. Each entry's "service" object becomes a typed Service: light is decided by id,
     * brakes and tires by name, anything else is a plain Service. Saved values from the selected
     * inspection's ServiceAux with the same id are applied first; for non-light services
     * updateService then copies values from the matching old list entry over them, so old list
     * values win where both exist.
     */
    public void addMissingServices(String jsonString, Context context)
    {
        try {
            JSONObject dataObject = new JSONObject(jsonString);
            JSONArray proceduresArray = dataObject.getJSONArray("procedure_services");

            // Created here so updateService can iterate it even on first use.
            if(inspectionItems==null){
                inspectionItems = new ArrayList<>();
            }


            // New services are gathered separately because updateService still needs the old
            // entries in inspectionItems until the loop ends.
            ArrayList<Service> newList = new ArrayList<>();
            //Load Services
            for (int i = 0; i < proceduresArray.length(); i++)
            {
                ServiceInfo serviceInfo = new ServiceInfo();
                Service service;

                JSONObject procedure_service_item = proceduresArray.getJSONObject(i);
                JSONObject service_item = procedure_service_item.getJSONObject("service");
                String id = service_item.getString("id");
                String name = service_item.getString("name");

                // Light services get the ServiceAux values but no "rec" or "att" maps and no
                // updateService call; their light items are then loaded from the ServiceAux data
                // by loadLightItemsByServiceAux.
                if(serviceInfo.serviceIdIsLight(id, context)){
                    LightService lightService = new LightService(id, context);
                    service = buildServiceFromJSON(service_item, lightService);

                    ServiceAux serviceAux = AppController.getSelectedInspection().get_HaveServiceIdIntoServices(id);

                    if(serviceAux != null){
                        service.setItemType(serviceAux.item_type);
                        service.setService_inspection_id(serviceAux.id);
                        service.setChosenComment(serviceAux.comment);
                        service.setPhoto_url(serviceAux.getPhoto_Url());
                        service.setQty(serviceAux.qty);
                        if(serviceAux.brakeMeasurements !=null)
                            service.setBrakes(serviceAux.brakeMeasurements);

                        if(serviceAux.tireMeasurements !=null)
                            service.setTires(serviceAux.tireMeasurements);
                    }

                    ((LightService)service).loadLightItemsByServiceAux(context);

                }else if (serviceInfo.serviceIdIsBrakes(name,context)){

                    service = buildServiceFromJSON(service_item, new Service(Service.BRAKE_TYPE));

                    ServiceAux serviceAux = AppController.getSelectedInspection().get_HaveServiceIdIntoServices(id);

                    if(serviceAux != null){
                        service.setItemType(serviceAux.item_type);
                        service.setService_inspection_id(serviceAux.id);
                        service.setChosenComment(serviceAux.comment);
                        service.setPhoto_url(serviceAux.getPhoto_Url());
                        service.setQty(serviceAux.qty);

                        // mapREQ is stored under "rec" and mapSUG under "att"; both must be
                        // integer text, since Integer.parseInt throws NumberFormatException on
                        // anything else and only JSONException is caught in this method.
                        if(serviceAux.mapREQ != null)
                            service.saveMap("rec", Integer.parseInt(serviceAux.mapREQ));

                        if(serviceAux.mapSUG != null)
                            service.saveMap("att", Integer.parseInt(serviceAux.mapSUG));

                        if(serviceAux.brakeMeasurements !=null)
                            service.setBrakes(serviceAux.brakeMeasurements);

                        if(serviceAux.tireMeasurements !=null)
                            service.setTires(serviceAux.tireMeasurements);
                    }

                    // Runs after the ServiceAux overlay, so values from a matching old entry
                    // replace those just set.
                    updateService(service);

                }else if (serviceInfo.serviceIdIsTires(name,context)){

                    service = buildServiceFromJSON(service_item, new Service(Service.TIRE_TYPE));

                    ServiceAux serviceAux = AppController.getSelectedInspection().get_HaveServiceIdIntoServices(id);

                    if(serviceAux != null){
                        service.setItemType(serviceAux.item_type);
                        service.setService_inspection_id(serviceAux.id);
                        service.setChosenComment(serviceAux.comment);
                        service.setPhoto_url(serviceAux.getPhoto_Url());
                        service.setQty(serviceAux.qty);

                        if(serviceAux.mapREQ != null)
                            service.saveMap("rec", Integer.parseInt(serviceAux.mapREQ));

                        if(serviceAux.mapSUG != null)
                            service.saveMap("att", Integer.parseInt(serviceAux.mapSUG));

                        if(serviceAux.brakeMeasurements !=null)
                            service.setBrakes(serviceAux.brakeMeasurements);

                        if(serviceAux.tireMeasurements !=null)
                            service.setTires(serviceAux.tireMeasurements);

                    }

                    updateService(service);

                }else{

                    service = new Service();
                    service = buildServiceFromJSON(service_item, service);

                    ServiceAux serviceAux = AppController.getSelectedInspection().get_HaveServiceIdIntoServices(id);

                    if(serviceAux != null){
                        service.setItemType(serviceAux.item_type);
                        service.setService_inspection_id(serviceAux.id);
                        service.setChosenComment(serviceAux.comment);
                        service.setPhoto_url(serviceAux.getPhoto_Url());
                        service.setQty(serviceAux.qty);

                        if(serviceAux.mapREQ != null)
                            service.saveMap("rec", Integer.parseInt(serviceAux.mapREQ));

                        if(serviceAux.mapSUG != null)
                            service.saveMap("att", Integer.parseInt(serviceAux.mapSUG));

                        if(serviceAux.brakeMeasurements !=null)
                            service.setBrakes(serviceAux.brakeMeasurements);

                        if(serviceAux.tireMeasurements !=null)
                            service.setTires(serviceAux.tireMeasurements);

                    }

                    updateService(service);

                }

                newList.add(service);
            }

            // Reached only when every entry parsed; a JSONException earlier jumps to the catch and
            // leaves the old list untouched. Clearing and refilling keeps the same list object in
            // place.
            inspectionItems.clear();
            inspectionItems.addAll(newList);

        } catch (JSONException e) {
            Log.d("StringToBean", e.getMessage(), e);
        }
    }

    /**
     * Finds the first old entry with the same non-null service id and copies its inspection id,
     * chosen comment, name, item type, quantity and photo URL onto the new service; with no match
     * the service is left as it is. A chosen comment holding the text "null" is turned into a real
     * null, e.g. "null" becomes null while "Worn pads" stays.
     */
    private void updateService(Service service) {

        for (Service oldService: inspectionItems){

            if( oldService.getService_id() != null && oldService.getService_id().equals(service.getService_id()) ){

                service.setService_inspection_id(oldService.getService_inspection_id());
                service.setChosenComment(oldService.getChosenComment());
                service.setName(oldService.getName());
                service.setItemType(oldService.getItemType());
                service.setQty(oldService.getQty());
                service.setPhoto_url(oldService.getPhoto_url());

                if(service.getChosenComment() != null && service.getChosenComment().equals("null") )
                {
                    service.setChosenComment(null);
                }

                break;
            }

        }

    }

    /**
     * Replaces the services with fresh ones built from the "procedure_services" array, using the
     * same light, brake, tire or plain choice as addMissingServices but with no saved state
     * applied. The list is cleared before parsing, so a JSONException part way through leaves only
     * the entries added before it.
     */
    public void loadServicesFromString(String jsonString, Context context)
    {
        try {
            JSONObject dataObject = new JSONObject(jsonString);
            JSONArray proceduresArray = dataObject.getJSONArray("procedure_services");

            if(inspectionItems==null){
                inspectionItems = new ArrayList<>();
            }
            inspectionItems.clear();

            //Load Services
            for (int i = 0; i < proceduresArray.length(); i++)
            {
                ServiceInfo serviceInfo = new ServiceInfo();
                Service service;

                String id;
                String name;

                JSONObject procedure_service_item = proceduresArray.getJSONObject(i);
                JSONObject service_item = procedure_service_item.getJSONObject("service");
                id = service_item.getString("id");
                name = service_item.getString("name");
                // Light is matched by the service id, while brakes and tires are matched by the
                // service name.
                if(serviceInfo.serviceIdIsLight(id, context)){
                    LightService lightService = new LightService(id, context);
                    service = buildServiceFromJSON(service_item, lightService);
                }else if (serviceInfo.serviceIdIsBrakes(name,context)){
                    service = buildServiceFromJSON(service_item, new Service(Service.BRAKE_TYPE));
                }else if (serviceInfo.serviceIdIsTires(name,context)){
                    service = buildServiceFromJSON(service_item, new Service(Service.TIRE_TYPE));
                }else{
                    service = new Service();
                    service = buildServiceFromJSON(service_item, service);
                }

                inspectionItems.add(service);
            }

        } catch (JSONException e) {
            Log.d("StringToBean", e.getMessage(), e);
        }
    }

    /**
     * Fills the given service from one JSON service object and returns that same object. "id" is
     * required; every other field is set only when its key is present, so absent keys leave what
     * the service already had. A JSONException is logged and the service is returned with whatever
     * was set before it, e.g. a missing "id" returns it unfilled.
     */
    private Service buildServiceFromJSON(JSONObject currentServiceItem, Service service) {

        try
        {
            service.setService_id(currentServiceItem.getString("id"));
            if (currentServiceItem.has("name"))
            {
                service.setName(currentServiceItem.getString("name"));
            }
            if (currentServiceItem.has("description"))
            {
                service.setDescription(currentServiceItem.getString("description"));
            }
            if (currentServiceItem.has("min_price"))
            {
                service.setMin_price(currentServiceItem.getString("min_price"));
            }
            if (currentServiceItem.has("max_price"))
            {
                service.setMax_price(currentServiceItem.getString("max_price"));
            }
            if (currentServiceItem.has("default_comment"))
            {
                service.setDefault_comment(currentServiceItem.getString("default_comment"));
            }
            if (currentServiceItem.has("default_comment_2"))
            {
                service.setDefault_comment2(currentServiceItem.getString("default_comment_2"));
            }
            if (currentServiceItem.has("status"))
            {
                service.setStatus(currentServiceItem.getString("status"));
            }
            if (currentServiceItem.has("icon"))
            {
                service.setIcon(currentServiceItem.getString("icon"));
            }

            // Array values are read back as JSON text and parsed by Gson. Setting them as ArrayLists
            // relies on Gson building an ArrayList for a List type.
            Gson serviceGson = new Gson();
            if (currentServiceItem.has("service_comments"))
            {
                service.setComments(serviceGson.fromJson(currentServiceItem.getString("service_comments").toString(),
                        new TypeToken<List<ServiceComment>>(){}.getType()));
            }
            if (currentServiceItem.has("brake_measurements_attributes"))
            {
                service.setBrakes(serviceGson.fromJson(currentServiceItem.getString("brake_measurements_attributes").toString(),
                        new TypeToken<List<ServiceAux.BrakeMeasurement>>(){}.getType()));
            }
            if (currentServiceItem.has("tire_measurements_attributes"))
            {
                service.setTires(serviceGson.fromJson(currentServiceItem.getString("tire_measurements_attributes").toString(),
                        new TypeToken<List<ServiceAux.TireMeasurement>>(){}.getType()));

            }

        } catch (JSONException e) {
            Log.d("StringToBean", e.getMessage(), e);
        }

        return service;
    }

    /**
     * Appends to the existing list rather than replacing it; each element is read by
     * Service.loadServiceFromJSON. A JSONException stops the loop and keeps the services added
     * before it.
     */
    public void loadServicesFromJSON(JSONArray services)
    {
        if (inspectionItems==null){
            inspectionItems = new ArrayList<>();
        }
        try{
            for (int i = 0; i < services.length(); i++)
            {
                Service service = new Service();
                service.loadServiceFromJSON(services.getJSONObject(i));
                inspectionItems.add(service);
            }
        }catch (JSONException je){
            Log.d("Load Services", je.getMessage(), je);
        }
    }

    /**
     * Reads id, description and name in that order; a missing key stops there, so later fields
     * keep their old values. The pre-check flag is not read here.
     */
    public void loadProcedureFromJSON(JSONObject jsonObject){

        try{
            setId(jsonObject.getString(Procedure.ID));
            setDescription(jsonObject.getString(Procedure.DESC));
            setName(jsonObject.getString(Procedure.NAME));

        }catch(JSONException je){
            Log.d("Load Services", je.getMessage(), je);
        }
    }

}
