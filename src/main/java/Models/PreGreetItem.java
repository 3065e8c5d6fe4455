/*
 * A fixed catalogue of check-in services with their prices, each tagged with a group id that tells
 * a caller whether it belongs to the single-choice oil group or to the check-box group.
 * getDefaultItems builds the list, a caller can attach a CompoundButton to each item through
 * setSelected, and FindPreGreetItem looks an item up by id in such a list. Prices stay doubles and
 * become text only in getFormattedPrice.
 */
package Models;

import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One pre-greet service offered at check-in. The oil changes (ids 7 to 11) share one group, only
 * one of them is picked; the other services are check boxes. selected is the control bound to it.
 */
public class PreGreetItem {
    /**
     * Only the two group values need to differ from each other; items compare their group through
     * getGroupID.
     */
    private static final String OIL_GROUP_ID = "1";
    private static final String BOX_GROUP_ID = "2";

    private String id;
    private String name;
    private String desc;
    private double price;
    private String groupID;
    /**
     * Null until setSelected is called; the item holds the control itself, not a copy of its
     * checked state.
     */
    private CompoundButton selected;

    public PreGreetItem(String id, String name, String desc, double price, String groupID) {
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.price = price;
        this.groupID = groupID;
    }

    /**
     * The services of the check-in screen, ids "1" to "11".
     */
    public static List<PreGreetItem> getDefaultItems() {
        // A new list of new items is built on every call, so controls attached to one list never
        // carry over to another.
        List<PreGreetItem> items = new ArrayList<>();
        items.add(new PreGreetItem("1", "Cleaner", null, 19.99, BOX_GROUP_ID));
        items.add(new PreGreetItem("2", "Engine Protection", null, 24.99, BOX_GROUP_ID));
        items.add(new PreGreetItem("3", "Rotate Tires", null, 29.99, BOX_GROUP_ID));
        items.add(new PreGreetItem("4", "Signature Upgrade",
                "Adds a tire rotation, a fluid top-off and a multi-point inspection to the oil change", 39.99, BOX_GROUP_ID));
        // Only item "4" has a description; every other item passes null, so callers of getDesc
        // must handle null.
        items.add(new PreGreetItem("5", "Wipers", null, 24.99, BOX_GROUP_ID));
        items.add(new PreGreetItem("6", "Past Due", null, 14.99, BOX_GROUP_ID));
        items.add(new PreGreetItem("7", "Conventional", null, 39.99, OIL_GROUP_ID));
        items.add(new PreGreetItem("8", "Synthetic Blend", null, 49.99, OIL_GROUP_ID));
        items.add(new PreGreetItem("9", "High Mileage", null, 59.99, OIL_GROUP_ID));
        items.add(new PreGreetItem("10", "Full Synthetic", null, 79.99, OIL_GROUP_ID));
        items.add(new PreGreetItem("11", "Ultra Full Synthetic", null, 99.99, OIL_GROUP_ID));
        return items;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * For example "$29.99".
     */
    public String getFormattedPrice() {
        // Locale.US keeps a decimal point whatever the device locale, and %.2f rounds, so 5.0
        // gives "$5.00".
        return String.format(Locale.US, "$%.2f", price);
    }

    public String getGroupID() {
        return groupID;
    }

    public CompoundButton getSelected() {
        return selected;
    }

    public void setSelected(CompoundButton selected) {
        this.selected = selected;
    }

    /**
     * Matches the id ignoring case; null when no item has it.
     */
    public static PreGreetItem FindPreGreetItem(List<PreGreetItem> list, String id) {
        for (PreGreetItem item : list) {
            // A null id never matches, because equalsIgnoreCase(null) is false, so the result is
            // then null.
            if (item.getId().equalsIgnoreCase(id)) {
                return item;
            }
        }
        return null;
    }
}
