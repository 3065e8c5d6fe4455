/*
 * Maps each theme profile to the service ids that count as lights, brakes or tires, and answers
 * whether a service is a light for the current profile. The profile key is the theme's themeId
 * string attribute, read through Utilities.getStringAttr, and it selects the inner map of ids. The
 * three profiles share the same unmodifiable inner maps. The brake and tire checks compare against
 * fixed words and do not use brakesMap or tiresMap.
 */
package Utils;

import Models.Service.Service;

import android.content.Context;

import cherry.android.com.cherry.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

//// responsible for service information
public class ServiceInfo {

    /**
     * The outer key is a profile name as returned for themeId. The inner key is a service id
     * string, and its value pairs that id with a numeric type.
     */
    public final Map<String, Map<String, FrontBackLight>> frontBackLightMap = new HashMap<>();
    public final Map<String, Map<String, Brake>> brakesMap;
    public final Map<String, Map<String, Tire>> tiresMap;

    public ServiceInfo() {
        //// light constants base map. All the profiles has ids for the same generic
        //// stoplight
        Map<String, FrontBackLight> defaultMap = new HashMap<>();
        // "153" is stored with type 4 and "152" with type 3; each key and its object's id field
        // hold the same string.
        defaultMap.put("153", new FrontBackLight(4, "153"));
        defaultMap.put("152", new FrontBackLight(3, "152"));
        // The unmodifiable view lets the three profiles share one inner map, and none of them can
        // change it through this view.
        Map<String, FrontBackLight> goodMap = Collections.unmodifiableMap(defaultMap);
        frontBackLightMap.put("cherry", goodMap);
        frontBackLightMap.put("tcs", goodMap);
        frontBackLightMap.put("tirePros", goodMap);

        ///// brakes map
        this.brakesMap = new HashMap<>();
        Map<String, Brake> defaultBrakeMap = new HashMap<>();
        defaultBrakeMap.put("154", new Brake(5, "154"));
        Map<String, Brake> goodBrakeMap = Collections.unmodifiableMap(defaultBrakeMap);
        brakesMap.put("cherry", goodBrakeMap);
        brakesMap.put("tcs", goodBrakeMap);
        brakesMap.put("tirePros", goodBrakeMap);

        ///// tires map
        this.tiresMap = new HashMap<>();
        Map<String, Tire> defaultTireMap = new HashMap<>();
        defaultTireMap.put("61", new Tire(6, "61"));
        Map<String, Tire> goodTiresMap = Collections.unmodifiableMap(defaultTireMap);
        tiresMap.put("cherry", goodTiresMap);
        tiresMap.put("tcs", goodTiresMap);
        tiresMap.put("tirePros", goodTiresMap);
    }

    public boolean serviceIsLight(Service service, Context context) {
        //// find out if the given service is light for the actual profile
        Map<String, FrontBackLight> profileConstants = frontBackLightMap.get(Utilities.getStringAttr(context, R.attr.themeId));
        // Example: a service with id "152" is a light under every profile, but "154" is not,
        // because it appears only in the brakes map.
        if (profileConstants.containsKey(service.getService_id()))
            return true;
        return false;
    }

    public boolean serviceIdIsLight(String svId, Context context) {
        //// find out if the given service is light for the actual profile
        Map<String, FrontBackLight> profileConstants = frontBackLightMap.get(Utilities.getStringAttr(context, R.attr.themeId));
        return profileConstants.containsKey(svId);
    }

    public boolean serviceIdIsBrakes(String svId, Context context) {
        // Matches the literal word, ignoring case: "Brakes" gives true, but the id "154" stored in
        // brakesMap gives false. The context is not used.
        return svId.equalsIgnoreCase("brakes");
    }

    public boolean serviceIdIsTires(String svId, Context context) {
        // Same word check as for brakes: "TIRES" gives true, the id "61" gives false.
        return svId.equalsIgnoreCase("tires");
    }

    /**
     * Immutable pairing of a service id with its numeric type.
     */
    public static class FrontBackLight {
        public final int type;
        public final String id;

        FrontBackLight(int type, String id) {
            this.type = type;
            this.id = id;
        }
    }

    public static class Brake {
        public final int type;
        public final String id;

        Brake(int type, String id) {
            this.type = type;
            this.id = id;
        }
    }

    public static class Tire {
        public final int type;
        public final String id;

        Tire(int type, String id) {
            this.type = type;
            this.id = id;
        }
    }

}
