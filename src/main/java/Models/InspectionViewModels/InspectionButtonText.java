/*
 * Drives a text button that shows an inspection status or value as pressed or unpressed. Each
 * value-specific method turns its input into a yes or no and then calls togglePressed or
 * toggleUnpressed. Its input is a selected type, a quantity string, a text value, a lights map or
 * a light service's item type. Those two methods set the TextView background from a theme
 * attribute, set the text color and update the inherited pressed flag. The static color helpers
 * share signatures with TextViewHolder's and hide them, so only calls through this class get the
 * status colors; the overriding toggleBackgroundColor makes flipping use them too. The TextView
 * must be set before any toggle call.
 */
package Models.InspectionViewModels;

import Models.Service.Light;
import Models.Service.LightService;

import android.content.Context;
import android.content.res.TypedArray;

import androidx.core.content.ContextCompat;

import cherry.android.com.cherry.R;

import java.util.ArrayList;
import java.util.HashMap;

public class InspectionButtonText extends TextViewHolder {

    /**
     * Status strings; OK is matched against a light service's item type in toggleLightIfTypeOk.
     */
    public static final String OK = "ok";
    public static final String ATT = "att";
    public static final String REC = "rec";
    public static final String NA = "na";
    private String serviceStatus;


    public InspectionButtonText() {
        super();
    }

    /**
     * Both text colors here are grey_50, so the text color does not change between states, unlike
     * TextViewHolder where unpressed text is grey_600.
     */
    public static int getTextPressedColor() {
        return R.color.grey_50;
    }

    public static int getTextUnpressedColor() {
        return R.color.grey_50;
    }

    public String getServiceStatus() {
        return serviceStatus;
    }

    public void setServiceStatus(String serviceStatus) {
        this.serviceStatus = serviceStatus;
    }

    /**
     * Also maps suggested to yellow and required to red; unknown ids fall back to dark blue. A
     * missing attribute yields resource id 0.
     */
    public static int getPressedColor(Context context, int id) {
        int[] attrs;
        if (id == R.id.ok) {
            attrs = new int[]{R.attr.serviceButtonSelectedGreen};
        } else if (id == R.id.attention || id == R.id.suggested) {
            attrs = new int[]{R.attr.serviceButtonSelectedYellow};
        } else if (id == R.id.recommended || id == R.id.required) {
            attrs = new int[]{R.attr.serviceButtonSelectedRed};
        } else {
            attrs = new int[]{R.attr.serviceButtonSelectedDarkBlue};
        }
        TypedArray array = context.getTheme().obtainStyledAttributes(R.style.AppTheme, attrs);
        int pressedColor = array.getResourceId(0, 0);
        array.recycle();
        return pressedColor;
    }

    public static int getUnpressedColor(Context context) {
        TypedArray array = context.getTheme()
                .obtainStyledAttributes(R.style.AppTheme, new int[]{R.attr.serviceButtonUnselected});
        int unpressedColor = array.getResourceId(0, 0);
        array.recycle();
        return unpressedColor;
    }

    /**
     * Applies the pressed look and sets isPressed.
     */
    public void togglePressed(Context context) {
        int pressedColor = getPressedColor(context, getTextView().getId());
        getTextView().setBackgroundResource(pressedColor);
        getTextView().setTextColor(ContextCompat.getColor(context, getTextPressedColor()));
        setPressed(true);
    }

    /**
     * Applies the unpressed look and clears isPressed.
     */
    public void toggleUnpressed(Context context) {
        int unpressedColor = getUnpressedColor(context);
        getTextView().setBackgroundResource(unpressedColor);
        getTextView().setTextColor(ContextCompat.getColor(context, getTextUnpressedColor()));
        setPressed(false);
    }

    /**
     * A null selection always shows unpressed; otherwise the button is pressed only on an exact,
     * case-sensitive match with type.
     */
    public void togglePressedIfTypeSelected(Context context, String selected,
                                            String type) {
        if (selected != null && selected.equals(type)) {
            togglePressed(context);
        } else {
            toggleUnpressed(context);
        }
    }

    /**
     * qty must be null or an integer string: null, "0" or a negative value shows unpressed, and
     * "3" shows pressed. A non-numeric or empty string makes Integer.parseInt throw
     * NumberFormatException.
     */
    public void togglePressedIfValueInt(Context context, String qty) {
        if(qty == null) {
            toggleUnpressed(context);
        } else if (Integer.parseInt(qty) <= 0) {
            toggleUnpressed(context);
        } else {
            togglePressed(context);
        }
    }

    public void togglePressedIfValueStr(Context context, String value) {
        if(value != null) {
            if(value.isEmpty()) {
                toggleUnpressed(context);
            } else {
                togglePressed(context);
            }
        } else {
            toggleUnpressed(context);
        }
    }
    /** Shows the button pressed if the lights map holds a non-empty list
     * for the given type, unpressed otherwise.
     * @param context - context used to resolve colors
     * @param lights - lights grouped by item type
     * @param type - string representing the key to the hashMap of lights */
    public void toggleLightIfType(Context context,
                                  HashMap<String, ArrayList<Light>> lights,
                                  String type) {
        // The lights map itself must be non-null; an absent key and an empty list both count as
        // unpressed.
        if(lights.get(type) !=null) {
            if(lights.get(type).size()>0) {
                togglePressed(context);
            } else {
                toggleUnpressed(context);
            }
        } else {
            toggleUnpressed(context);
        }
    }

    public void toggleLightIfTypeOk(Context context,
                                    LightService lightService){
        // A null item type and any value other than "ok" both show unpressed.
        if(lightService.getItemType() != null) {
            if(lightService.getItemType().equals(OK)) {
                togglePressed(context);
            } else {
                toggleUnpressed(context);
            }
        } else {
            toggleUnpressed(context);
        }
    }


    /**
     * Branches on the current flag, so repeated calls alternate.
     */
    public void toggleBackgroundColor(Context context) {
        if(isPressed()){
            toggleUnpressed(context);
        } else {
            togglePressed(context);
        }
    }


}
