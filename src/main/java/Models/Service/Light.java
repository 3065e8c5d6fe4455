/*
 * Models one vehicle light as a Service with a display name, a description and an on-screen Button
 * whose colors mirror a pressed flag. A static block builds per-theme lookup tables from service
 * id to LightItem and publishes them in lightsByTheme. standardLights points at the "cherry"
 * table, which the constructor reads. Pressing flips the flag and recolors the button; for
 * services that already exist it also sets the destroy flag to the opposite of pressed.
 * get_CreationText and the LightsEntry column names define the SQLite table that stores lights.
 */
package Models.Service;

import Utils.Utilities;

import android.content.Context;
import android.graphics.Color;
import android.provider.BaseColumns;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import cherry.android.com.cherry.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Light extends Service {

    /**
     * Immutable row of a theme table. The fields are package-private, so LightService reads type
     * directly to match lights to a service's getType().
     */
    public static class LightItem {
        final int type;
        final String name;
        final String desc;
        final String id;

        LightItem(int type, String name, String desc, String id) {
            this.type = type;
            this.name = name;
            this.desc = desc;
            this.id = id;
        }
    }
    /**
     * Always the "cherry" table, including its entries 654 and 655, whichever theme is active.
     */
    public static final Map<String, LightItem> standardLights;
    /**
     * Keyed by the theme id strings "cherry", "tcs" and "tirePros". LightService looks tables up
     * here with the themeId attribute value, so a theme id missing from this map gives a null
     * table.
     */
    public static final Map<String, Map<String, LightItem>> lightsByTheme =
            new HashMap<>();

    static {
        // The inner braces are plain blocks. Each entry's key equals its LightItem's id, and the
        // type value (4 or 3) is what LightService compares with getType().
        Map<String, LightItem> cherry = new HashMap<>();
        {
            cherry.put("139",new LightItem(4,"Turn Signal",
                    "Driver Rear","139"));
            cherry.put("138",new LightItem(4,"High Mount",
                    "High Mount","138"));
            cherry.put("144",new LightItem(4,"Turn Signal","Pass Rear","144"));
            cherry.put("140",new LightItem(4,"Tail Light","Driver Rear","140"));
            cherry.put("142",new LightItem(4,"Driver Cargo","Driver Rear","142"));
            cherry.put("147",new LightItem(4,"Pass Cargo","Pass Rear","147"));
            cherry.put("145",new LightItem(4,"Tail Light","Pass Rear","145"));
            cherry.put("141",new LightItem(4,"Reverse","Driver Rear","141"));
            cherry.put("143",new LightItem(4,"Drive License","Driver Rear","143"));
            cherry.put("148",new LightItem(4,"Pass License","Pass Rear","148"));
            cherry.put("146",new LightItem(4,"Reverse","Pass Rear","146"));
            cherry.put("655",new LightItem(4,"Running Light","Pass Rear","655"));
            cherry.put("127",new LightItem(3,"Corner","Driver Front","127"));
            cherry.put("128",new LightItem(3,"Bright","Driver Front","128"));
            cherry.put("133",new LightItem(3,"Bright","Pass Front","133"));
            cherry.put("132",new LightItem(3,"Corner","Pass Front","132"));
            cherry.put("129",new LightItem(3,"Sideturn","Driver Front","129"));
            cherry.put("130",new LightItem(3,"Headlight","Driver Front","130"));
            cherry.put("135",new LightItem(3,"Headlight","Pass Front","135"));
            cherry.put("134",new LightItem(3,"Sideturn","Pass Front","134"));
            cherry.put("131",new LightItem(3,"Turn Signal","Driver Front","131"));
            cherry.put("137",new LightItem(3, "Fog Light","Driver Front","137"));
            cherry.put("654",new LightItem(3, "Fog Light","Pass Rear","654"));
            cherry.put("136",new LightItem(3, "Turn Signal","Pass Front","136"));
        }

        // Same ids as the cherry table except that it lacks 654 and 655, and 137 is named Hood
        // rather than Fog Light.
        Map<String, LightItem> tcs = new HashMap<>();
        {
            tcs.put("139",new LightItem(4,"Turn Signal",
                    "Driver Rear","139"));
            tcs.put("138",new LightItem(4,"High Mount",
                    "High Mount","138"));
            tcs.put("144",new LightItem(4,"Turn Signal","Pass Rear","144"));
            tcs.put("140",new LightItem(4,"Tail Light","Driver Rear","140"));
            tcs.put("142",new LightItem(4,"Driver Cargo","Driver Rear","142"));
            tcs.put("147",new LightItem(4,"Pass Cargo","Pass Rear","147"));
            tcs.put("145",new LightItem(4,"Tail Light","Pass Rear","145"));
            tcs.put("141",new LightItem(4,"Reverse","Driver Rear","141"));
            tcs.put("143",new LightItem(4,"Drive License","Driver Rear","143"));
            tcs.put("148",new LightItem(4,"Pass License","Pass Rear","148"));
            tcs.put("146",new LightItem(4,"Reverse","Pass Rear","146"));
            tcs.put("127",new LightItem(3,"Corner","Driver Front","127"));
            tcs.put("128",new LightItem(3,"Bright","Driver Front","128"));
            tcs.put("133",new LightItem(3,"Bright","Pass Front","133"));
            tcs.put("132",new LightItem(3,"Corner","Pass Front","132"));
            tcs.put("129",new LightItem(3,"Sideturn","Driver Front","129"));
            tcs.put("130",new LightItem(3,"Headlight","Driver Front","130"));
            tcs.put("135",new LightItem(3,"Headlight","Pass Front","135"));
            tcs.put("134",new LightItem(3,"Sideturn","Pass Front","134"));
            tcs.put("131",new LightItem(3,"Turn Signal","Driver Front","131"));
            tcs.put("137",new LightItem(3, "Hood","Hood","137"));
            tcs.put("136",new LightItem(3, "Turn Signal","Pass Front","136"));
        }

        // Holds the same entries as the tcs table.
        Map<String, LightItem> tirePros = new HashMap<>();
        {
            tirePros.put("139",new LightItem(4,"Turn Signal",
                    "Driver Rear","139"));
            tirePros.put("138",new LightItem(4,"High Mount",
                    "High Mount","138"));
            tirePros.put("144",new LightItem(4,"Turn Signal","Pass Rear","144"));
            tirePros.put("140",new LightItem(4,"Tail Light","Driver Rear","140"));
            tirePros.put("142",new LightItem(4,"Driver Cargo","Driver Rear","142"));
            tirePros.put("147",new LightItem(4,"Pass Cargo","Pass Rear","147"));
            tirePros.put("145",new LightItem(4,"Tail Light","Pass Rear","145"));
            tirePros.put("141",new LightItem(4,"Reverse","Driver Rear","141"));
            tirePros.put("143",new LightItem(4,"Drive License","Driver Rear","143"));
            tirePros.put("148",new LightItem(4,"Pass License","Pass Rear","148"));
            tirePros.put("146",new LightItem(4,"Reverse","Pass Rear","146"));
            tirePros.put("127",new LightItem(3,"Corner","Driver Front","127"));
            tirePros.put("128",new LightItem(3,"Bright","Driver Front","128"));
            tirePros.put("133",new LightItem(3,"Bright","Pass Front","133"));
            tirePros.put("132",new LightItem(3,"Corner","Pass Front","132"));
            tirePros.put("129",new LightItem(3,"Sideturn","Driver Front","129"));
            tirePros.put("130",new LightItem(3,"Headlight","Driver Front","130"));
            tirePros.put("135",new LightItem(3,"Headlight","Pass Front","135"));
            tirePros.put("134",new LightItem(3,"Sideturn","Pass Front","134"));
            tirePros.put("131",new LightItem(3,"Turn Signal","Driver Front","131"));
            tirePros.put("137",new LightItem(3, "Hood","Hood","137"));
            tirePros.put("136",new LightItem(3, "Turn Signal","Pass Front","136"));
        }
        // Only tcs and tirePros are wrapped read-only. The cherry map, which standardLights also
        // refers to, stays a plain HashMap.
        tcs = Collections.unmodifiableMap(tcs);
        tirePros = Collections.unmodifiableMap(tirePros);
        lightsByTheme.put("cherry", cherry);
        lightsByTheme.put("tcs",tcs);
        lightsByTheme.put("tirePros",tirePros);
        standardLights = lightsByTheme.get("cherry");
    }

    private String lightName, desc;

    private boolean isPressed;

    private Button button;

    /**
     * sServiceID must be a key of standardLights; otherwise get returns null and reading name
     * throws NullPointerException. Name and description come from the cherry table even under
     * other themes. The light starts unpressed.
     */
    public Light(String sServiceID, Context context) {

        super();
        this.lightName = standardLights.get(sServiceID).name;
        this.desc = standardLights.get(sServiceID).desc;
        this.setService_id(sServiceID);
        isPressed = false;
    }

    public Button getButton() {
        return button;
    }

    public void setButton(Button button) {
        this.button = button;
    }

    public boolean isPressed() {
        return isPressed;
    }

    public void setPressed(boolean b) {
        this.isPressed = b;
    }

    public String getLightName() {
        return this.lightName;
    }

    public void setLightName(String lightName) {
        this.lightName = lightName;
    }

    public String getDesc() {
        return this.desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Returns the resource id that Utilities.getAttrId resolves from the accent attribute; callers
     * pass it to ContextCompat.getColor.
     */
    public static int getPressedColor(Context context) {
        return Utilities.getAttrId(context,R.attr.accent);
    }

    public static int getUnpressedColor(Context context) {
        return Utilities.getAttrId(context,R.attr.colorBackground);
    }

    private void toggleBackgroundColor(Context context) {
        // clear the current background before applying the new color
        button.setBackgroundColor(Color.TRANSPARENT);
        // Branches on the state before the flip: a pressed light turns to the background color
        // with black text, and an unpressed one turns to accent with white text.
        if (isPressed) {
            button.setBackgroundColor(ContextCompat.getColor(context, getUnpressedColor(context)));
            button.setTextColor(ContextCompat.getColor(context, R.color.black));
        } else {
            button.setBackgroundColor(ContextCompat.getColor(context, getPressedColor(context)));
            button.setTextColor(ContextCompat.getColor(context, R.color.white));
        }
        isPressed = !isPressed;
        // Deletion switch is flipped if it's not a new service
        if(!isNewService()){
            // Example: when an existing, unpressed light is pressed, isPressed becomes true and
            // set_destroy(false) keeps it. Pressing again makes isPressed false and
            // set_destroy(true) marks it for deletion.
            set_destroy(!isPressed);
        }
    }

    /** Toggles the button's pressed state and colors. */
    public void onPress(Context context) {
        toggleBackgroundColor(context);
    }

    public void onStart(Context context) {
        // The condition reduces to isNewService() or not marked for destroy. Because the
        // constructor leaves isPressed false, one toggle shows such a light as pressed, and for an
        // existing light it also calls set_destroy(false). A light already marked for destroy
        // stays unpressed.
        if(isNewService() || !isNewService() && !get_destroy()) {
            toggleBackgroundColor(context);
        }
    }


    /**
     * Builds the CREATE TABLE statement for the Lights table. temp_id is the autoincrementing
     * primary key, itemtype, desc and name are text, and every other column is int. Column names
     * come from LightsEntry, so renaming a constant changes the schema.
     */
    public static String get_CreationText() {
        return "create table "+LightsEntry.TABLE_NAME+"("+
                LightsEntry.temp_id+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
                LightsEntry.inspection_temp_id + " int,"+
                LightsEntry.id + " int,"+
                LightsEntry.service_id + " int,"+
                LightsEntry.inspection_id + " int,"+
                LightsEntry.type+" int,"+
                LightsEntry.itemtype+" text,"+
                LightsEntry.desc+" text,"+
                LightsEntry.name+" text,"+
                LightsEntry.value+" int,"+
                LightsEntry.service_inspection_id+" int)";
    }

    /**
     * Column name constants for the Lights table. It also inherits _ID and _COUNT from
     * BaseColumns, but the schema above uses temp_id as its key.
     */
    public static class LightsEntry implements BaseColumns {
        public static final String TABLE_NAME = "Lights";
        public static final String id = "id";
        public static final String type = "type";
        public static final String itemtype = "itemtype";
        public static final String desc = "desc";
        public static final String inspection_id = "inspection_id";
        public static final String service_id = "service_id";
        public static final String name = "name";
        public static final String value = "value";
        public static final String temp_id = "temp_id";
        public static final String service_inspection_id = "service_inspection_id";
        public static final String inspection_temp_id = "inspection_temp_id";
    }
}
