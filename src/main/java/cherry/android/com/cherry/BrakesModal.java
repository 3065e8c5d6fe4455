/*
 * Shows a dialog for recording brake measurements at positions 0 to 3, loading the list given
 * through setComplexArgs into the views and writing the views back into that same list when Save
 * is pressed. A store setting read through AppController picks one of two layouts: typed pad,
 * rotor and runout fields, or three radio buckets per position plus drum boxes that hide those
 * buckets. The caller must call setComplexArgs and setInterface and supply the position and
 * item-type arguments before the dialog is created. onCreateDialog picks the layout and initViews
 * fills it; tapping a brake image hands that position's entry to the host activity for media
 * capture, whose result returns through onActivityResult. The drum boxes are kept paired: 0 with
 * 1, and 2 with 3.
 */
package cherry.android.com.cherry;

import Adapters.ProcedureServicesAdapter;

import Interfaces.ServicesModalInterface;

import Models.Service.ServiceAux.BrakeMeasurement;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

public class BrakesModal extends DialogFragment implements View.OnClickListener {
    // -- Globals
    private ArrayList<BrakeMeasurement> brakeMeasurements = new ArrayList<>();
    /**
     * Both are read from the fragment arguments in onCreateDialog and are only stored in this
     * class.
     */
    int selectedPosition, res_id;
    // -- Views --
    Button bSave, bCancel;
    View mRootView;
    Activity activity;
    /**
     * The hosting activity, cast in onCreateDialog; onClick uses it to start media selection, so
     * the host must be a ServicesDelegateActivity or the cast throws.
     */
    ServicesDelegateActivity delegate;
    /**
     * Must be set through setInterface before the dialog is shown, because onCancel, onDismiss and
     * onDetach call it directly.
     */
    ServicesModalInterface iBrake;

    /**
     * The adapter's ServiceSurfaceView is kept as a ServicesModalInterface, so only the cancel and
     * dismiss callbacks are used.
     */
    public void setInterface(ProcedureServicesAdapter.ServiceSurfaceView iBrake){
        this.iBrake = iBrake;
    }

    public void setComplexArgs(ArrayList<BrakeMeasurement> brakeMeasurements) {
        this.brakeMeasurements = brakeMeasurements;
    }

    /**
     * Runs from onCreateDialog after the layout has been chosen, so every id lookup below resolves
     * against the inflated layout for the current store setting.
     */
    private void initViews(View v) {
        bSave = v.findViewById(R.id.bSave);
        bCancel = v.findViewById(R.id.bCancel);

        // Stored before setSelectedBrakes runs, because that method and every later handler look
        // their views up through mRootView.
        mRootView = v;
        v.findViewById(R.id.brakeImage1).setOnClickListener(this);
        v.findViewById(R.id.brakeImage2).setOnClickListener(this);
        v.findViewById(R.id.brakeImage3).setOnClickListener(this);
        v.findViewById(R.id.brakeImage0).setOnClickListener(this);
        setSelectedBrakes();
    }

    /**
     * Each entry is routed by its position; positions outside 0 to 3 match no case and are
     * ignored. The drum listeners are attached only after the loop, so the setChecked calls here
     * do not hide any bucket group. Positions 2 and 3 hide theirs directly; positions 0 and 1 do
     * not.
     */
    private void setSelectedBrakes(){
        for (BrakeMeasurement brake : brakeMeasurements) {
            switch (brake.getPosition()) {
                case 0:
                    // New layout: the drum box and a pad bucket only. Old layout: the three text
                    // fields, the drum box and the photo mark.
                    if (AppController.getCurrentUser().getSelectedStore().useNewBrakes()) {
                        ((AppCompatCheckBox) mRootView.findViewById(R.id.isDrum0)).setChecked(brake.isDrum());
                        if (brake.getPadshoe() != null && brake.getPadshoe().matches("\\d.*")) {
                            // Only the first character is parsed, so "8-12 MM" gives 8 and "4-7
                            // MM" gives 4. An empty value, or one that does not start with a digit
                            // (typed in the old layout), checks no bucket. With 8, all three
                            // buttons are set checked in turn; the highest bucket is set last, so
                            // it is the one left checked.
                            int padshoeInt = Integer.parseInt(brake.getPadshoe().substring(0, 1));
                            ((RadioButton) mRootView.findViewById(R.id.rbOne0)).setChecked(padshoeInt >= 1);
                            ((RadioButton) mRootView.findViewById(R.id.rbFour0)).setChecked(padshoeInt >= 4);
                            ((RadioButton) mRootView.findViewById(R.id.rbEight0)).setChecked(padshoeInt >= 8);
                        }
                    } else {
                        ((TextView) mRootView.findViewById(R.id.padMeasure0)).setText(brake.getPadshoe());
                        ((TextView) mRootView.findViewById(R.id.rotorMeasure0)).setText(brake.getRotor());
                        ((TextView) mRootView.findViewById(R.id.rotorRunoutMeasure0)).setText(brake.getRotor_runout());
                        ((AppCompatCheckBox) mRootView.findViewById(R.id.isDrum0)).setChecked(brake.isDrum());
                        if (brake.hasMedia()) {
                            setPressed(mRootView.findViewById(R.id.brakeImage0));
                        }
                    }
                    break;
                case 1:
                    if (AppController.getCurrentUser().getSelectedStore().useNewBrakes()) {
                        ((AppCompatCheckBox) mRootView.findViewById(R.id.isDrum1)).setChecked(brake.isDrum());
                        if (brake.getPadshoe() != null && brake.getPadshoe().matches("\\d.*")) {
                            int padshoeInt = Integer.parseInt(brake.getPadshoe().substring(0, 1));
                            ((RadioButton) mRootView.findViewById(R.id.rbOne1)).setChecked(padshoeInt >= 1);
                            ((RadioButton) mRootView.findViewById(R.id.rbFour1)).setChecked(padshoeInt >= 4);
                            ((RadioButton) mRootView.findViewById(R.id.rbEight1)).setChecked(padshoeInt >= 8);
                        }
                    } else {
                        ((TextView) mRootView.findViewById(R.id.padMeasure1)).setText(brake.getPadshoe());
                        ((TextView) mRootView.findViewById(R.id.rotorMeasure1)).setText(brake.getRotor());
                        ((TextView) mRootView.findViewById(R.id.rotorRunoutMeasure1)).setText(brake.getRotor_runout());
                        ((AppCompatCheckBox) mRootView.findViewById(R.id.isDrum1)).setChecked(brake.isDrum());

                        if (brake.hasMedia()) {
                            setPressed(mRootView.findViewById(R.id.brakeImage1));
                        }
                    }
                    break;
                case 2:
                    if (AppController.getCurrentUser().getSelectedStore().useNewBrakes()) {
                        ((AppCompatCheckBox) mRootView.findViewById(R.id.isDrum2)).setChecked(brake.isDrum());
                        ((AppCompatCheckBox) mRootView.findViewById(R.id.isDrum3)).setChecked(brake.isDrum());
                        // INVISIBLE keeps the group's space in the layout, while the drum
                        // listeners below use GONE; for a drum entry no bucket is loaded.
                        if(brake.isDrum()) {
                            mRootView.findViewById(R.id.rg2).setVisibility(View.INVISIBLE);
                        }
                        else {
                            if (brake.getPadshoe() != null && brake.getPadshoe().matches("\\d.*")) {
                                int padshoeInt = Integer.parseInt(brake.getPadshoe().substring(0, 1));
                                ((RadioButton) mRootView.findViewById(R.id.rbOne2)).setChecked(padshoeInt >= 1);
                                ((RadioButton) mRootView.findViewById(R.id.rbFour2)).setChecked(padshoeInt >= 4);
                                ((RadioButton) mRootView.findViewById(R.id.rbEight2)).setChecked(padshoeInt >= 8);
                            }
                        }
                    } else {
                        ((TextView) mRootView.findViewById(R.id.padMeasure2)).setText(brake.getPadshoe());
                        ((TextView) mRootView.findViewById(R.id.rotorMeasure2)).setText(brake.getRotor());
                        ((TextView) mRootView.findViewById(R.id.rotorRunoutMeasure2)).setText(brake.getRotor_runout());

                        ((AppCompatCheckBox) mRootView.findViewById(R.id.isDrum2)).setChecked(brake.isDrum());
                        ((AppCompatCheckBox) mRootView.findViewById(R.id.isDrum3)).setChecked(brake.isDrum());

                        if (brake.hasMedia()) {
                            setPressed(mRootView.findViewById(R.id.brakeImage2));
                        }
                    }
                    break;
                case 3:
                    if (AppController.getCurrentUser().getSelectedStore().useNewBrakes()) {
                        ((AppCompatCheckBox) mRootView.findViewById(R.id.isDrum2)).setChecked(brake.isDrum());
                        ((AppCompatCheckBox) mRootView.findViewById(R.id.isDrum3)).setChecked(brake.isDrum());
                        if(brake.isDrum()) {
                            mRootView.findViewById(R.id.rg3).setVisibility(View.INVISIBLE);
                        }
                        else {
                            if (brake.getPadshoe() != null && brake.getPadshoe().matches("\\d.*")) {
                                int padshoeInt = Integer.parseInt(brake.getPadshoe().substring(0, 1));
                                ((RadioButton) mRootView.findViewById(R.id.rbOne3)).setChecked(padshoeInt >= 1);
                                ((RadioButton) mRootView.findViewById(R.id.rbFour3)).setChecked(padshoeInt >= 4);
                                ((RadioButton) mRootView.findViewById(R.id.rbEight3)).setChecked(padshoeInt >= 8);
                            }
                        }
                    } else {
                        ((TextView) mRootView.findViewById(R.id.padMeasure3)).setText(brake.getPadshoe());
                        ((TextView) mRootView.findViewById(R.id.rotorMeasure3)).setText(brake.getRotor());
                        ((TextView) mRootView.findViewById(R.id.rotorRunoutMeasure3)).setText(brake.getRotor_runout());

                        ((AppCompatCheckBox) mRootView.findViewById(R.id.isDrum2)).setChecked(brake.isDrum());
                        ((AppCompatCheckBox) mRootView.findViewById(R.id.isDrum3)).setChecked(brake.isDrum());

                        if (brake.hasMedia()) {
                            setPressed(mRootView.findViewById(R.id.brakeImage3));
                        }
                    }
                    break;
            }
        }
        // This repeats the photo marking done in the old-layout branches above; in the new layout
        // setPressed does nothing.
        setSelectedBrakesPhotos();

        ((AppCompatCheckBox) mRootView.findViewById(R.id.isDrum0)).setOnCheckedChangeListener((compoundButton, b) -> {
            // Only the new layout shows bucket groups, so in the old layout this listener only
            // mirrors the other box.
            if (AppController.getCurrentUser().getSelectedStore().useNewBrakes()) {
                if (b) {
                    mRootView.findViewById(R.id.rg1).setVisibility(View.GONE);
                    mRootView.findViewById(R.id.rg0).setVisibility(View.GONE);
                } else {
                    mRootView.findViewById(R.id.rg1).setVisibility(View.VISIBLE);
                    mRootView.findViewById(R.id.rg0).setVisibility(View.VISIBLE);
                }
            }
            // Setting isDrum1 fires its listener, which would set isDrum0 back. The inequality
            // check ends the round trip: checking isDrum0 sets isDrum1 to true, and isDrum1's
            // listener then finds isDrum0 already true and stops.
            if(((AppCompatCheckBox) mRootView.findViewById(R.id.isDrum1)).isChecked() != b) {
                ((AppCompatCheckBox) mRootView.findViewById(R.id.isDrum1)).setChecked(b);
            }
        });
        ((AppCompatCheckBox) mRootView.findViewById(R.id.isDrum1)).setOnCheckedChangeListener((compoundButton, b) -> {
            if (AppController.getCurrentUser().getSelectedStore().useNewBrakes()) {
                if (b) {
                    mRootView.findViewById(R.id.rg1).setVisibility(View.GONE);
                    mRootView.findViewById(R.id.rg0).setVisibility(View.GONE);
                } else {
                    mRootView.findViewById(R.id.rg1).setVisibility(View.VISIBLE);
                    mRootView.findViewById(R.id.rg0).setVisibility(View.VISIBLE);
                }
            }
            // Same guard as the isDrum0 listener, run in the other direction.
            if(((AppCompatCheckBox) mRootView.findViewById(R.id.isDrum0)).isChecked() != b) {
                ((AppCompatCheckBox) mRootView.findViewById(R.id.isDrum0)).setChecked(b);
            }
        });

        ((AppCompatCheckBox) mRootView.findViewById(R.id.isDrum2)).setOnCheckedChangeListener((compoundButton, b) -> {
            if (AppController.getCurrentUser().getSelectedStore().useNewBrakes()) {
                if (b) {
                    mRootView.findViewById(R.id.rg2).setVisibility(View.GONE);
                    mRootView.findViewById(R.id.rg3).setVisibility(View.GONE);
                } else {
                    mRootView.findViewById(R.id.rg2).setVisibility(View.VISIBLE);
                    mRootView.findViewById(R.id.rg3).setVisibility(View.VISIBLE);
                }
            }
            // The rear pair mirrors the same way. Checking isDrum2 checks isDrum3, and isDrum3's
            // listener stops because isDrum2 already matches.
            if(((AppCompatCheckBox) mRootView.findViewById(R.id.isDrum3)).isChecked() != b) {
                ((AppCompatCheckBox) mRootView.findViewById(R.id.isDrum3)).setChecked(b);
            }
        });
        ((AppCompatCheckBox) mRootView.findViewById(R.id.isDrum3)).setOnCheckedChangeListener((compoundButton, b) -> {
            if (AppController.getCurrentUser().getSelectedStore().useNewBrakes()) {
                if (b) {
                    mRootView.findViewById(R.id.rg2).setVisibility(View.GONE);
                    mRootView.findViewById(R.id.rg3).setVisibility(View.GONE);
                } else {
                    mRootView.findViewById(R.id.rg2).setVisibility(View.VISIBLE);
                    mRootView.findViewById(R.id.rg3).setVisibility(View.VISIBLE);
                }
            }
            if(((AppCompatCheckBox) mRootView.findViewById(R.id.isDrum2)).isChecked() != b) {
                ((AppCompatCheckBox) mRootView.findViewById(R.id.isDrum2)).setChecked(b);
            }
        });
    }

    /**
     * Marks the image of each position whose entry has media. Marks are only added, never cleared,
     * and setPressed does nothing in the new layout.
     */
    private void setSelectedBrakesPhotos(){
        for (BrakeMeasurement brake : brakeMeasurements) {
            switch (brake.getPosition()) {
                case 0:
                    if (brake.hasMedia())
                        setPressed(mRootView.findViewById(R.id.brakeImage0));
                    break;
                case 1:
                    if (brake.hasMedia())
                        setPressed(mRootView.findViewById(R.id.brakeImage1));
                    break;
                case 2:
                    if (brake.hasMedia())
                        setPressed(mRootView.findViewById(R.id.brakeImage2));
                    break;
                case 3:
                    if (brake.hasMedia())
                        setPressed(mRootView.findViewById(R.id.brakeImage3));
                    break;
                }
            }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after returning from media capture, when an entry may now have media. mRootView
        // already exists because onCreateDialog runs before onResume.
        setSelectedBrakesPhotos();
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        activity = getActivity();
        // The cast throws if the host activity is not a ServicesDelegateActivity.
        delegate = (ServicesDelegateActivity) activity;

        // The old layout is always inflated first; when the store uses new brakes it is replaced
        // by the second layout below and discarded.
        View dialogView = activity.getLayoutInflater().inflate(R.layout.modal_brakes, null);

        if (AppController.getCurrentUser().getSelectedStore().useNewBrakes()) {
            dialogView = activity.getLayoutInflater().inflate(R.layout.modal_brakes_v2, null);
        }
        // The views are filled before the arguments are read, since the load depends only on
        // brakeMeasurements and the store setting.
        initViews(dialogView);

        // getArguments must be non-null here; both keys default to 0 when absent.
        selectedPosition = getArguments().getInt(ProcedureServicesAdapter.SELECTED_SERVICE_POSITION);
        res_id = getArguments().getInt(ProcedureServicesAdapter.ITEM_TYPE);

        AlertDialog.Builder build = new AlertDialog.Builder(getContext());
        build.setView(dialogView).setCancelable(true);

        // Override listeners.
        bSave.setOnClickListener(v -> {
            saveBrakes();
            dismiss();
        });

        bCancel.setOnClickListener(v -> dismiss());
        return build.create();
    }

    // DialogFragment makes itself the dialog's cancel and dismiss listener, so both arrive here.
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        iBrake.onCancel();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // iBrake.onDismiss is also called from onDetach, so the interface can receive it twice for
        // one closing.
        iBrake.onDismiss();
    }

    @Override
    public void onClick(View v) {
        // An image id maps to its position; any other id leaves this null and nothing happens.
        BrakeMeasurement allowedBrake = null;
        switch (v.getId()) {
            case R.id.brakeImage0:
                // getBrakeByPosition appends an empty entry when the position is missing, so
                // tapping an image adds one to the shared list even if Save is never pressed.
                allowedBrake = getBrakeByPosition(0);
                break;
            case R.id.brakeImage1:
                allowedBrake = getBrakeByPosition(1);
                break;

            case R.id.brakeImage2:
                allowedBrake = getBrakeByPosition(2);
                break;

            case R.id.brakeImage3:
                allowedBrake = getBrakeByPosition(3);
                break;
        }

        if (allowedBrake != null) {
            // The entry is placed in AppController before the delegate starts media selection for
            // this position.
            AppController.setImageContainer(allowedBrake);
            delegate.setMediaSelect(ServicesDelegateActivity.ServiceType.BRAKES, allowedBrake.getPosition());
        }
    }

    /**
     * Returns the first entry with this position. Otherwise it creates one and appends it to the
     * list, which onClick and onActivityResult rely on so that captured media stays attached to a
     * listed entry.
     */
    private BrakeMeasurement getBrakeByPosition(int position) {
        BrakeMeasurement allowedBrake = null;
        for (BrakeMeasurement brake : brakeMeasurements) {
            if (brake.getPosition() == position) {
                allowedBrake = brake;
                break;
            }
        }

        if (allowedBrake == null) {
            allowedBrake = new BrakeMeasurement(position);
            brakeMeasurements.add(allowedBrake);
        }

        return allowedBrake;
    }

    /**
     * Like getBrakeByPosition but never appends, and it tolerates a null list. A listed entry is
     * returned as the same object, so saveBrakes' setters change it in place; a new one stays
     * detached until saveBrakes(List) adds it.
     */
    private BrakeMeasurement getBrakeByTirePosition(int position) {
        BrakeMeasurement allowedBrake = null;
        if (brakeMeasurements != null) {
            for (BrakeMeasurement brake : brakeMeasurements) {
                if (brake.getPosition() == position) {
                    allowedBrake = brake;
                    break;
                }
            }
        }

        if (allowedBrake == null) {
            allowedBrake = new BrakeMeasurement(position);
        }

        return allowedBrake;
    }

    /**
     * Returns the list index of the first entry with this position, or -1 when there is none or
     * the list is null.
     */
    private int getBrakeIndexByTirePosition(int position) {
        int index = -1;
        if (brakeMeasurements != null) {
            for (BrakeMeasurement brake : brakeMeasurements) {
                if (brake.getPosition() == position) {
                    index = brakeMeasurements.indexOf(brake);
                    break;
                }
            }
        }

        return index;
    }

    /**
     * Reads the four positions from the views into entries and hands them to saveBrakes(List). In
     * the new layout, a position with no bucket checked keeps its previous padshoe, or none for a
     * new entry. In the old layout, the field text is copied as is, empty strings included.
     */
    private void saveBrakes() {
        List<BrakeMeasurement> savedMeasurements = new ArrayList<>();
        BrakeMeasurement brake = getBrakeByTirePosition(0);
        if (AppController.getCurrentUser().getSelectedStore().useNewBrakes()) {
            // The highest bucket is tested first. For example, with only rbFour0 checked this
            // writes "4-7 MM", and a later load parses the 4 and checks rbFour0 again.
            if (((RadioButton) mRootView.findViewById(R.id.rbEight0)).isChecked()) {
                brake.setPadshoe("8-12 MM");
            } else if (((RadioButton) mRootView.findViewById(R.id.rbFour0)).isChecked()) {
                brake.setPadshoe("4-7 MM");
            } else if (((RadioButton) mRootView.findViewById(R.id.rbOne0)).isChecked()) {
                brake.setPadshoe("1-3 MM");
            }
        } else {
            brake.setPadshoe(((TextView) mRootView.findViewById(R.id.padMeasure0)).getText().toString());
            brake.setRotor(((TextView) mRootView.findViewById(R.id.rotorMeasure0)).getText().toString());
            brake.setRotor_runout(((TextView) mRootView.findViewById(R.id.rotorRunoutMeasure0)).getText().toString());
        }
        // Position 0 takes its drum flag from its own isDrum0 box, which the load sets even when
        // position 1 has no entry. The isDrum0 and isDrum1 listeners keep those two boxes equal.
        brake.setIsDrum(((AppCompatCheckBox) mRootView.findViewById(R.id.isDrum0)).isChecked());
        savedMeasurements.add(brake);

        // Positions are collected in the order 0, 2, 1, 3. A listed entry is written back at its
        // own index; a new one worth saving is appended in this order.
        brake = getBrakeByTirePosition(2);
        if (AppController.getCurrentUser().getSelectedStore().useNewBrakes()) {
            if (((RadioButton) mRootView.findViewById(R.id.rbEight2)).isChecked()) {
                brake.setPadshoe("8-12 MM");
            } else if (((RadioButton) mRootView.findViewById(R.id.rbFour2)).isChecked()) {
                brake.setPadshoe("4-7 MM");
            } else if (((RadioButton) mRootView.findViewById(R.id.rbOne2)).isChecked()) {
                brake.setPadshoe("1-3 MM");
            }
        } else {
            brake.setPadshoe(((TextView) mRootView.findViewById(R.id.padMeasure2)).getText().toString());
            brake.setRotor(((TextView) mRootView.findViewById(R.id.rotorMeasure2)).getText().toString());
            brake.setRotor_runout(((TextView) mRootView.findViewById(R.id.rotorRunoutMeasure2)).getText().toString());
        }
        // The rear pair's boxes are kept equal by their listeners, so positions 2 and 3 save the
        // same drum flag.
        brake.setIsDrum(((AppCompatCheckBox) mRootView.findViewById(R.id.isDrum2)).isChecked());
        savedMeasurements.add(brake);


        brake = getBrakeByTirePosition(1);
        if (AppController.getCurrentUser().getSelectedStore().useNewBrakes()) {
            if (((RadioButton) mRootView.findViewById(R.id.rbEight1)).isChecked()) {
                brake.setPadshoe("8-12 MM");
            } else if (((RadioButton) mRootView.findViewById(R.id.rbFour1)).isChecked()) {
                brake.setPadshoe("4-7 MM");
            } else if (((RadioButton) mRootView.findViewById(R.id.rbOne1)).isChecked()) {
                brake.setPadshoe("1-3 MM");
            }
        } else {
            brake.setPadshoe(((TextView) mRootView.findViewById(R.id.padMeasure1)).getText().toString());
            brake.setRotor(((TextView) mRootView.findViewById(R.id.rotorMeasure1)).getText().toString());
            brake.setRotor_runout(((TextView) mRootView.findViewById(R.id.rotorRunoutMeasure1)).getText().toString());
        }
        brake.setIsDrum(((AppCompatCheckBox) mRootView.findViewById(R.id.isDrum1)).isChecked());
        savedMeasurements.add(brake);

        brake = getBrakeByTirePosition(3);
        if (AppController.getCurrentUser().getSelectedStore().useNewBrakes()) {
            if (((RadioButton) mRootView.findViewById(R.id.rbEight3)).isChecked()) {
                brake.setPadshoe("8-12 MM");
            } else if (((RadioButton) mRootView.findViewById(R.id.rbFour3)).isChecked()) {
                brake.setPadshoe("4-7 MM");
            } else if (((RadioButton) mRootView.findViewById(R.id.rbOne3)).isChecked()) {
                brake.setPadshoe("1-3 MM");
            }
        } else {
            brake.setPadshoe(((TextView) mRootView.findViewById(R.id.padMeasure3)).getText().toString());
            brake.setRotor(((TextView) mRootView.findViewById(R.id.rotorMeasure3)).getText().toString());
            brake.setRotor_runout(((TextView) mRootView.findViewById(R.id.rotorRunoutMeasure3)).getText().toString());
        }
        brake.setIsDrum(((AppCompatCheckBox) mRootView.findViewById(R.id.isDrum3)).isChecked());
        savedMeasurements.add(brake);

        // The overload decides which collected entries are stored.
        saveBrakes(savedMeasurements);
    }

    /**
     * Each element here came from getBrakeByTirePosition. A listed one is set at its own index
     * again; a new one is added only when it is worth saving, so empty positions stay out.
     */
    private void saveBrakes(List<BrakeMeasurement> savedMeasurements) {
        for (BrakeMeasurement brake : savedMeasurements) {
            // worthSaving is applied to every entry. A listed entry was already changed in place
            // by the setters, so skipping it here does not undo those changes; it only keeps a
            // new, empty position out of the list.
            if (brake.worthSaving()) {
                int index = getBrakeIndexByTirePosition(brake.getPosition());

                if (index >= 0) {
                    // For a listed entry this puts the same object back at its index; a duplicate
                    // later in the list for the same position is left untouched.
                    brakeMeasurements.set(index, brake);
                } else {
                    brakeMeasurements.add(brake);
                }
            }
        }
    }

    /**
     * Only the old layout gets the dark background mark; in the new layout images are never
     * marked.
     */
    private void setPressed(View v) {
        if (!AppController.getCurrentUser().getSelectedStore().useNewBrakes())
            v.setBackgroundColor(getActivity().getResources().getColor(R.color.grey_900));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The position extra defaults to 0. The entry is fetched, and created and appended if
        // missing, before the super call, and then mediaServiceResult gets the result together
        // with the activity.
        BrakeMeasurement modified = getBrakeByPosition(data.getIntExtra("position", 0));

        super.onActivityResult(requestCode, resultCode, data);

        modified.mediaServiceResult(requestCode, resultCode, data, getActivity());
    }

    @Override
    public void onDetach() {
        // Notifies the interface again when the fragment detaches, in addition to onDismiss.
        iBrake.onDismiss();
        super.onDetach();
    }
}
