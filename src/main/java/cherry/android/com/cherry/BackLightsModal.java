/*
 * A dialog fragment that lets the user toggle rear vehicle lights for one service item and report
 * them on save. Each button is paired with a Light built from a service id and stored in two maps,
 * one keyed by view id for clicks and one keyed by service id for restoring earlier picks. Lights
 * passed in through setComplexArgs copy their destroy flag and service_inspection_id onto the
 * matching registered Light, which then runs onStart. Save hands the whole view-id map to the
 * interface and dismisses, while Cancel only dismisses. setInterface must be called before Save is
 * pressed.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class BackLightsModal extends DialogFragment {
    /**
     * Receives the saved lights; setInterface assigns an adapter's ServiceSurfaceView to it.
     */
    ServicesModalInterface iLight;
    final HashMap<Integer, Light> allByViewIdLights = new HashMap<>();
    final HashMap<String, Light> allByServiceIdLights = new HashMap<>();

    int selectedPosition;
    int res_id;

    /**
     * Maps a service_inspection_id to previously chosen lights; left empty, no earlier selection
     * is restored.
     */
    private HashMap<String, ArrayList<Light>> selectedLights = new HashMap<>();

    public void setInterface(ProcedureServicesAdapter.ServiceSurfaceView iLight) {
        this.iLight = iLight;
    }
    public void setComplexArgs(HashMap<String, ArrayList<Light>> selectedLights) {
        this.selectedLights = selectedLights;
    }

    private void initViews(View view) {

        // Each call pairs a service id with a button in fragment_back_light_modal; service ids
        // must be unique, because a repeat would overwrite its entry in allByServiceIdLights.
        startLight(view, new Light("139", getContext()), R.id.turnSignalDriveRearButton);
        startLight(view, new Light("138", getContext()), R.id.highMountDriverRearButton);
        startLight(view, new Light("655", getContext()), R.id.cargoLightsRearButton);
        startLight(view, new Light("144", getContext()), R.id.turnSignalPassRearButton);
        startLight(view, new Light("140", getContext()), R.id.tailLightDriveRearButton);
        startLight(view, new Light("147", getContext()), R.id.brakeLightPassRearButton);
        startLight(view, new Light("142", getContext()), R.id.brakeLightDriverRearButton);
        startLight(view, new Light("145", getContext()), R.id.tailLightPassRearButton);
        startLight(view, new Light("146", getContext()), R.id.reversePassRearButton);
        startLight(view, new Light("148", getContext()), R.id.passLicensePassRearButton);
        startLight(view, new Light("143", getContext()), R.id.driveLicenceDriveRearButton);
        startLight(view, new Light("141", getContext()), R.id.reverseDriveRearButton);

        // Must run after all twelve startLight calls, since it looks up lights by service id;
        // every id in selectedLights must be one registered above, because the lookups are not
        // null-checked.
        setSelectedLights();
    }

    private void startLight(View view, Light light, int res_id) {
        light.setButton(view.findViewById(res_id));
        light.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The light is found again by the clicked view id, which maps back to the Light
                // registered for that button.
                allByViewIdLights.get(v.getId()).onPress(getContext());
            }
        });
        allByViewIdLights.put(res_id, light);
        allByServiceIdLights.put(light.getService_id(), light);
    }

    private void setSelectedLights() {
        for (String service_inspection_id: selectedLights.keySet()) {
            for (Light light : selectedLights.get(service_inspection_id)) {
                // Only the state is copied onto the registered Light; the passed-in Light objects
                // themselves are never changed.
                allByServiceIdLights.get(light.getService_id()).set_destroy(light.get_destroy());
                allByServiceIdLights.get(light.getService_id()).setService_inspection_id(light.getService_inspection_id());
                allByServiceIdLights.get(light.getService_id()).onStart(getContext());
            }
        }
    }

    @NonNull
    @Override
    public AlertDialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_back_light_modal, null);

        // Lights are wired and restored before the arguments are read; both happen before the
        // dialog is shown.
        initViews(view);

        // getArguments must be non-null; a missing key makes getInt return 0.
        selectedPosition = getArguments().getInt(ProcedureServicesAdapter.SELECTED_SERVICE_POSITION);
        res_id = getArguments().getInt(ProcedureServicesAdapter.ITEM_TYPE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(view)
                .setCancelable(true)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes without calling iLight, so toggles made in this dialog are not
                        // reported.
                        dismiss();
                    }
                });
        final AlertDialog dialog = builder.create();
        // the save button is bound on show so the click handler replaces the default dismiss
        dialog.setOnShowListener(dialogInterface -> {
            Button saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            saveButton.setOnClickListener(v -> {
                // Sends every registered light, changed or not, and the callback runs before
                // dismiss.
                iLight.lightModalSave(allByViewIdLights, selectedPosition, 4, res_id);
                dismiss();
            });
        });
        return dialog;
    }
}
