/*
 * Groups the Light objects that belong to one light-inspection service, keyed by item type. Lights
 * are loaded either from the selected inspection's service rows or from a list of Service objects.
 * Both paths filter through the active theme's table in Light.lightsByTheme and keep ids whose
 * LightItem type equals this service's getType(). Each kept Light goes to addLight. saveLights
 * later rebuilds the map from the screen's light map under one item type.
 */
package Models.Service;

import Utils.Utilities;

import android.content.Context;

import cherry.android.com.cherry.AppController;
import cherry.android.com.cherry.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LightService extends Service {

    /** Lights of this service grouped by item type. */
    private HashMap<String, ArrayList<Light>> lights = new HashMap<>();

    public LightService(String serviceId, Context context) {
        super(serviceId, context);
    }

    public HashMap<String, ArrayList<Light>> getLights() {
        return lights;
    }

    public void setLights(HashMap<String, ArrayList<Light>> lights) {
        this.lights = lights;
    }

    /**
     * Will add a light to the arrayList of lights for the proper ITEM TYPE.
     * Lights stored under a different item type are dropped.
     * @param item_type item type the light is stored under
     * @param newLight new light to be added
     */
    private void addLight(String item_type, Light newLight) {
        // The service copies the item type, comment, quantity and photo url from each added light,
        // so after loading it reflects the last light added.
        setItemType(item_type);
        setChosenComment(newLight.getChosenComment());
        setQty(newLight.getQty());
        setPhoto_url(newLight.getPhoto_url());

        if (lights == null) {
            lights = new HashMap<>();
            lights.put(item_type, new ArrayList<Light>());
        } else if (!lights.containsKey(item_type)) {
            lights.clear();
            lights.put(item_type, new ArrayList<Light>());
        }
        lights.get(item_type).add(newLight);

    }

    /**
     * The themeId attribute must name a key of Light.lightsByTheme; otherwise LightItems is null
     * and containsKey throws. Rows are read from the shared selected inspection held by
     * AppController.
     */
    public void loadLightItemsByServiceAux(Context context) {
        Map<String, Light.LightItem> LightItems =
                Light.lightsByTheme.get(Utilities.getStringAttr(context,R.attr.themeId));

        // Pull service_aux data for this light set out of selected_inspection
        for (ServiceAux s : AppController.getSelectedInspection().inspections_services){
            if (LightItems.containsKey(s.service_id) &&
                    LightItems.get(s.service_id).type == this.getType()) {
                Light l = new Light(s.service_id, context);
                l.setService_inspection_id(s.id);
                l.setItemType(s.item_type);
                l.setQty(s.qty);
                l.setChosenComment(s.comment);
                l.setPhoto_url(s.image_url);
                addLight(l.getItemType() , l);
            }
        }
    }
    /**
     * Same filtering and copying as loadLightItemsByServiceAux, but the source is the given
     * Service list instead of the selected inspection.
     */
    public void loadLightItems(ArrayList<Service> mServices, Context context) {
        Map<String, Light.LightItem> LightItems =
                Light.lightsByTheme.get(Utilities.getStringAttr(context, R.attr.themeId));
        for (Service service : mServices) {
            if(LightItems.containsKey(service.getService_id()) &&
                    LightItems.get(service.getService_id()).type == this.getType()){
                Light l = new Light(service.getService_id(), context);
                l.setService_inspection_id(service.getService_inspection_id());
                l.setItemType(service.getItemType());
                l.setQty(service.getQty());
                l.setChosenComment(service.getChosenComment());
                l.setPhoto_url(service.getPhoto_url());
                addLight(l.getItemType(), l);

            }
        }
    }

    /**
     * Rebuilds the map as a single list under itemType. Pressed lights get qty "1" and the item
     * type. Unpressed lights are kept only if they already have a service_inspection_id, so stored
     * rows stay listed with the destroy flag set by Light, and new unpressed lights are dropped.
     * Example: one pressed, one stored unpressed and one new unpressed light give two entries, in
     * HashMap value order.
     */
    public void saveLights(HashMap<Integer, Light>lightMap, String itemType) {
        getLights().clear();
        getLights().put(itemType, new ArrayList<Light>());
        for(Light light:lightMap.values()) {
            if(light.isPressed()) {
                light.setQty("1");
                light.setItemType(itemType);
                getLights().get(itemType).add(light);
            } else if(light.getService_inspection_id() != null && !light.isPressed()) {
                getLights().get(itemType).add(light);
            }
        }

    }


}
