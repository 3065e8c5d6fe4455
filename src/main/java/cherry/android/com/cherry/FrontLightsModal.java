/*
 * Shows a dialog of twelve front-light buttons, lets the user pick front-light services, and hands
 * the picks back when Save is pressed. Each Light gets a fixed service id, is tied to its button
 * and is indexed twice: by view id for click handling and by service id for restoring earlier
 * picks. Restoring copies inspection ids and destroy flags from the map given to setComplexArgs
 * onto the matching Light, then calls onStart. Save passes the whole view-id map to the interface
 * set by setInterface, so that interface must be set before the dialog is shown.
 */
package cherry.android.com.cherry;

import Adapters.ProcedureServicesAdapter;

import Interfaces.ServicesModalInterface;

import Models.Service.Light;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class FrontLightsModal extends DialogFragment {
    ServicesModalInterface iLight;
    /**
     * Filled by startLight; the click listener finds its Light here by the clicked view's id.
     */
    final HashMap<Integer, Light> allByViewIdLights = new HashMap<Integer, Light>();
    /**
     * Keyed by service id string; setSelectedLights uses it to find the on-screen Light for each
     * saved one.
     */
    final HashMap<String, Light> allByServiceIdLights = new HashMap<String, Light>();
    /**
     * Each value is a list of Lights whose service ids pick the buttons to restore; the keys are
     * only iterated, never read.
     */
    private HashMap<String, ArrayList<Light>> selectedLights = new HashMap();
    int res_id;
    int selectedPosition;

    public void setInterface(ProcedureServicesAdapter.ServiceSurfaceView i){
        iLight = i;
    }

    public void setComplexArgs(HashMap<String, ArrayList<Light>> lights){
        selectedLights = lights;
    }

    private void initViews(View view){
        startLight(view, new Light("127", getContext()), R.id.cornerDriveFrontButton);
        startLight(view, new Light("128", getContext()), R.id.brightDriveFrontButton);
        startLight(view, new Light("133", getContext()), R.id.brightPassFrontButton);
        startLight(view, new Light("132", getContext()), R.id.cornerPassFrontButton);
        startLight(view, new Light("129", getContext()), R.id.sideTurnDriveFrontButton);
        startLight(view, new Light("130", getContext()), R.id.headlightDriveFrontButton);
        startLight(view, new Light("135", getContext()), R.id.headlightPassFrontButton);
        startLight(view, new Light("134", getContext()), R.id.sideTurnPassFrontButton);
        startLight(view, new Light("131", getContext()), R.id.turnSignalDriveFrontButton);
        startLight(view, new Light("137", getContext()), R.id.driveFrontFogLight);
        startLight(view, new Light("654", getContext()), R.id.passFrontFogLight);
        startLight(view, new Light("136", getContext()), R.id.turnSignalPassFrontButton);
        // Must run after every startLight call, because it looks lights up in
        // allByServiceIdLights.
        setSelectedLights();
    }

    private void startLight(View view, Light light, int id){
        light.setButton(view.findViewById(id));
        light.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looks the Light up by the clicked view's id rather than capturing the outer
                // light, so both routes reach the same object registered below.
                Light light = allByViewIdLights.get(view.getId());
                light.onPress(getContext());
            }
        });
        allByViewIdLights.put(id, light);
        allByServiceIdLights.put(light.getService_id(), light);
    }

    private void setSelectedLights(){
        Iterator it = selectedLights.keySet().iterator();
        while (it.hasNext()) {
            final String key = (String)it.next();
            for(Light light : selectedLights.get(key)){
                // Each saved light's service id must be one of the twelve registered in initViews,
                // or get returns null. onStart runs after the two setters, so it sees the copied
                // inspection id and destroy flag.
                allByServiceIdLights.get(light.getService_id()).setService_inspection_id( light.getService_inspection_id());
                allByServiceIdLights.get(light.getService_id()).set_destroy(light.get_destroy());
                allByServiceIdLights.get(light.getService_id()).onStart(getContext());
            }
        }

    }

    @Override
    public AlertDialog onCreateDialog(Bundle onSavedInstanceState){
        super.onCreateDialog(onSavedInstanceState);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_front_light_modal, null);
        // initViews runs before the arguments are read below, so setSelectedLights works from the
        // map passed to setComplexArgs, or from the empty default.
        initViews(view);
        selectedLights = (HashMap<String, ArrayList<Light>>) getArguments().getParcelable(ProcedureServicesAdapter.SELECTED_LIGHTS);
        selectedPosition = getArguments().getInt(ProcedureServicesAdapter.SELECTED_SERVICE_POSITION);
        res_id = getArguments().getInt(ProcedureServicesAdapter.ITEM_TYPE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(view)
                .setCancelable(true)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FrontLightsModal.this.dismiss();
                    }
                });;
        final AlertDialog dialog = builder.create();
        // The positive button gets no listener in the builder and is wired here instead, once the
        // dialog is shown and getButton can return it. A listener set directly on the Button stops
        // the dialog from closing on its own, so the code dismisses it after saving.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes every Light, picked or not, keyed by view id; the literal 4 is
                        // forwarded unchanged.
                        iLight.lightModalSave(allByViewIdLights, selectedPosition,4, res_id);
                        FrontLightsModal.this.dismiss();
                    }
                });
            }
        });
        return dialog;
    }
}
