/*
 * Shows a dialog for entering up to seven tire measurements, at positions 0 to 6, each with a
 * tread-depth band, inflation, DOT number, comment and media. The caller must pass in a
 * measurement list through setComplexArgs before the view is built. onCreateView then fills the
 * controls from that list. Save reads the controls back and writes each entry worth saving into
 * that same list object, so the caller sees the changes. Comment and media actions go out to a
 * DynamicCommentsModal and to the host activity, and come back through modalSave and
 * onActivityResult, which update the list by position.
 */
package cherry.android.com.cherry;

import Adapters.ProcedureServicesAdapter;

import Interfaces.ServicesModalInterface;

import Models.Service.Light;
import Models.Service.ServiceAux;
import Models.Service.ServiceComment;
import Models.Vehicle;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;


/**
 * Also acts as the callback for the comment modal it opens, and as the listener for the tire
 * images, the comment buttons and both dually switches.
 */
public class TiresModalV2 extends DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ServicesModalInterface{
    /**
     * Bundle key under which openCommentTire passes the tire position to the comment modal.
     */
    public static final String SELECTED_TIRE_POSITION = "SELECTED_TIRE_POSITION";
    /**
     * The host activity, cast in onCreateView, which starts media selection for a tire.
     */
    ServicesDelegateActivity delegate;

    /**
     * Tire whose media action was last opened.
     */
    ServiceAux.TireMeasurement mediaTire;
    /**
     * Tire whose comment modal was last opened; modalSave writes into this object, so
     * openCommentTire must run first.
     */
    ServiceAux.TireMeasurement commentTire;
    AppCompatActivity activity;
    /**
     * Tire measurements keyed by position; there is at most one entry per position, because every
     * writer replaces the entry with the same position and appends only when none exists.
     */
    List<ServiceAux.TireMeasurement> tireMeasurements;
    View mRootView;
    Button bSave;
    Button bCancel;

    int selectedPosition;
    int res_id;


    public TiresModalV2() {
    }

    /**
     * Notified through onDismiss when this dialog detaches.
     */
    private ServicesModalInterface iTire;
    public void setInterface(ProcedureServicesAdapter.ServiceSurfaceView itf){
        iTire=itf;
    }


    /**
     * Keeps a reference to the caller's list rather than a copy, so saves and comments in this
     * dialog change the caller's list.
     */
    public void setComplexArgs(ArrayList<ServiceAux.TireMeasurement> m, Vehicle veh) {
        tireMeasurements = m;
    }

    /**
     * Wires every control by id and then loads the data. setDuallyIfNeeded has to run before
     * setTires, because setTires reads the dually flags it sets.
     */
    private void initViews (View view) {
        mRootView = view;
        bSave = mRootView.findViewById(R.id.bSave);
        bCancel = mRootView.findViewById(R.id.bCancel);

        // Tire image N opens media for position N; onClick maps each view back to its number.
        mRootView.findViewById(R.id.tireImage0).setOnClickListener(this);
        mRootView.findViewById(R.id.tireImage1).setOnClickListener(this);
        mRootView.findViewById(R.id.tireImage2).setOnClickListener(this);
        mRootView.findViewById(R.id.tireImage3).setOnClickListener(this);
        mRootView.findViewById(R.id.tireImage4).setOnClickListener(this);
        mRootView.findViewById(R.id.tireImage5).setOnClickListener(this);
        mRootView.findViewById(R.id.tireImage6).setOnClickListener(this);

        // Comment button N opens the comment modal for position N.
        mRootView.findViewById(R.id.commentButton0).setOnClickListener(this);
        mRootView.findViewById(R.id.commentButton1).setOnClickListener(this);
        mRootView.findViewById(R.id.commentButton2).setOnClickListener(this);
        mRootView.findViewById(R.id.commentButton3).setOnClickListener(this);
        mRootView.findViewById(R.id.commentButton4).setOnClickListener(this);
        mRootView.findViewById(R.id.commentButton5).setOnClickListener(this);
        mRootView.findViewById(R.id.commentButton6).setOnClickListener(this);

        ((SwitchCompat) mRootView.findViewById(R.id.sDually2)).setOnCheckedChangeListener(this);
        ((SwitchCompat) mRootView.findViewById(R.id.sDually3)).setOnCheckedChangeListener(this);

        // The listeners are attached first, so the setChecked calls inside setTires also trigger
        // onCheckedChanged, which keeps the two switches in step.
        this.setDuallyIfNeeded();
        this.setTires();
    }

    /**
     * Copies each stored measurement into the controls whose ids end in its position, for example
     * rbSix2 and etInflation2 for position 2. Positions with no entry keep their defaults.
     */
    private void setTires () {
        Boolean hasDually = false;
        for (ServiceAux.TireMeasurement m:this.tireMeasurements) {
            int pos = m.getPosition();

            Resources res = getResources();
            RadioButton rbSix = mRootView.findViewById(res.getIdentifier("rbSix"+pos, "id", getContext().getPackageName()));
            RadioButton rbThree = mRootView.findViewById(res.getIdentifier("rbThree"+pos, "id", getContext().getPackageName()));
            RadioButton rbZero = mRootView.findViewById(res.getIdentifier("rbZero"+pos, "id", getContext().getPackageName()));
            EditText etInflation = mRootView.findViewById(res.getIdentifier("etInflation"+pos, "id", getContext().getPackageName()));
            EditText etDotNum = mRootView.findViewById(res.getIdentifier("etDotNum"+pos, "id", getContext().getPackageName()));

            // Only the two outer-rear positions own a dually switch.
            if (pos==ServiceAux.DRIVER_REAR_OUT||pos==ServiceAux.PASSENGER_REAR_OUT) {
                SwitchCompat sDually = mRootView.findViewById(res.getIdentifier("sDually" + pos, "id", getContext().getPackageName()));
                // The switch is on if this tire or its matching inner-rear tire is flagged as
                // dually.
                sDually.setChecked(m.hasDually() || this.checkForDually(pos));
                // The variable is overwritten on each outer-rear entry, so the last such entry in
                // the list decides whether the inner rows are shown.
                hasDually = sDually.isChecked();
            }

            int treadNum = -1;

            Boolean convertToNumber = false;
            // The tread depth may be stored as a bare number or as a fraction of 32. For example,
            // "7/32" finds the suffix at index 1, parses "7" and checks rbSix, while "4" parses
            // directly and checks rbThree.
            int indexOfSlash = m.getTreadDepth().indexOf("/32");
            if (indexOfSlash<0) {
                convertToNumber = true;
            }

            // A parse failure is swallowed and leaves treadNum at -1.
            try {
                if (convertToNumber) {
                    treadNum = Integer.parseInt(m.getTreadDepth());
                } else {
                    treadNum = Integer.parseInt(m.getTreadDepth().substring(0, indexOfSlash));
                }

            } catch (NumberFormatException e) {

            }
            // 6 or more selects rbSix, 3 to 5 rbThree and 0 to 2 rbZero. Empty or unparseable
            // text leaves treadNum at -1, and like a negative number selects none.
            if (treadNum>=6) {
                rbSix.setChecked(true);
            } else if (treadNum>=3) {
                rbThree.setChecked(true);
            } else if (treadNum>=0) {
                rbZero.setChecked(true);
            }

            etInflation.setText(m.getInflation());
            etDotNum.setText(m.getDotNumber());
        }

        // Run after the loop so that the final visibility follows the collected flag, whatever the
        // switch callbacks did along the way.
        if (hasDually) showDually();
        else hideDually();
    }

    /**
     * Maps an outer-rear position to its inner-rear partner and returns that partner's dually
     * flag. Any other position, or a partner missing from the list, yields false.
     */
    private Boolean checkForDually(int position) {
        int dPosition = -1;

        if (position == ServiceAux.DRIVER_REAR_OUT) dPosition = ServiceAux.DRIVER_REAR_IN;
        else if (position == ServiceAux.PASSENGER_REAR_OUT) dPosition = ServiceAux.PASSENGER_REAR_IN;


        if (dPosition>=0) {
            for (ServiceAux.TireMeasurement m:this.tireMeasurements) {
                if (m.getPosition() == dPosition) {
                    return m.hasDually();
                }
            }
        }


        return false;
    }

    /**
     * Counts the filled-in fields of the two inner-rear tires, including their worthSaving result.
     * If either tire has any data, both outer-rear tires are marked as dually, so the inner rows
     * are not hidden while holding values.
     */
    private void setDuallyIfNeeded () {
        ServiceAux.TireMeasurement tire4 = this.getTireByTirePosition(ServiceAux.DRIVER_REAR_IN);
        int counter4 = 0;
        if (tire4.getComments().length()>0) counter4++;
        if (tire4.getDotNumber().length()>0) counter4++;
        if (tire4.getInflation().length()>0) counter4++;
        if (tire4.getTreadDepth().length()>0) counter4++;
        if (tire4.getTreadDepthInner().length()>0) counter4++;
        if (tire4.getTreadDepthOuter().length()>0) counter4++;
        if (tire4.worthSaving()) counter4++;
        ServiceAux.TireMeasurement tire5 = this.getTireByTirePosition(ServiceAux.PASSENGER_REAR_IN);
        int counter5 = 0;
        if (tire5.getComments().length()>0) counter5++;
        if (tire5.getDotNumber().length()>0) counter5++;
        if (tire5.getInflation().length()>0) counter5++;
        if (tire5.getTreadDepth().length()>0) counter5++;
        if (tire5.getTreadDepthInner().length()>0) counter5++;
        if (tire5.getTreadDepthOuter().length()>0) counter5++;
        if (tire5.worthSaving()) counter5++;

        // A single non-zero counter is enough; the counts are only ever compared with zero.
        if (counter4!=0||counter5!=0) {
            this.getTireByTirePosition(ServiceAux.DRIVER_REAR_OUT).setHasDually(true);
            this.getTireByTirePosition(ServiceAux.PASSENGER_REAR_OUT).setHasDually(true);
        }

    }


    private void showDually () {
        mRootView.findViewById(R.id.llTire4).setVisibility(View.VISIBLE);
        mRootView.findViewById(R.id.llTire5).setVisibility(View.VISIBLE);
    }
    /**
     * Tablets keep the space of the hidden rows with INVISIBLE so the layout does not shift, while
     * phones collapse the rows with GONE.
     */
    private void hideDually () {
        if (getResources().getBoolean(R.bool.isTablet)) {
            mRootView.findViewById(R.id.llTire4).setVisibility(View.INVISIBLE);
            mRootView.findViewById(R.id.llTire5).setVisibility(View.INVISIBLE);
        } else {
            mRootView.findViewById(R.id.llTire4).setVisibility(View.GONE);
            mRootView.findViewById(R.id.llTire5).setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Casting to ServicesDelegateActivity requires the dialog to be shown from that activity;
        // any other host throws ClassCastException.
        activity = (AppCompatActivity) getActivity();
        delegate=(ServicesDelegateActivity)activity;


        // The view is inflated with no parent; DialogFragment attaches it to the dialog window.
        View mainView = inflater.inflate(R.layout.fragment_tires_modalv2, null, false);
        initViews(mainView);

        // Both values come from the arguments the caller set, so the dialog must be given a Bundle
        // before it is shown.
        selectedPosition = getArguments().getInt(ProcedureServicesAdapter.SELECTED_SERVICE_POSITION);
        res_id = getArguments().getInt(ProcedureServicesAdapter.ITEM_TYPE);

        // Positive button -> Save and dismiss
        bSave.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Read the tire inputs and store the measurements worth saving
                List<ServiceAux.TireMeasurement> tires = new ArrayList<>();
                Resources res = getResources();
                // Visits all seven positions, fetching either the stored entry or a new empty one,
                // and updates it from the controls.
                for (int x = 0; x < 7; x++) {
                    ServiceAux.TireMeasurement m = getTireByTirePosition(x);
                    RadioButton rbSix = mRootView.findViewById(res.getIdentifier("rbSix"+x, "id", getContext().getPackageName()));
                    RadioButton rbThree = mRootView.findViewById(res.getIdentifier("rbThree"+x, "id", getContext().getPackageName()));
                    RadioButton rbZero = mRootView.findViewById(res.getIdentifier("rbZero"+x, "id", getContext().getPackageName()));
                    EditText etInflation = mRootView.findViewById(res.getIdentifier("etInflation"+x, "id", getContext().getPackageName()));
                    EditText etDotNum = mRootView.findViewById(res.getIdentifier("etDotNum"+x, "id", getContext().getPackageName()));


                    // The tread depth is saved as the label text of the checked band. If no band
                    // is checked, the previous value stays.
                    if (rbSix.isChecked()) m.setTreadDepth(rbSix.getText().toString());
                    else if (rbThree.isChecked()) m.setTreadDepth(rbThree.getText().toString());
                    else if (rbZero.isChecked()) m.setTreadDepth(rbZero.getText().toString());

                    // Inflation and DOT number are always overwritten, even with empty text.
                    m.setInflation(etInflation.getText().toString());
                    m.setDotNumber(etDotNum.getText().toString());

                    // if it is worth saving
                    if (m.worthSaving()) {
                        // Replaces the entry at the same position, or appends a new one. Tires
                        // that are not worth saving are not added, although stored entries were
                        // already changed in place above.
                        int index = getTireIndexByTirePosition(m.getPosition());
                        if (index>=0) tireMeasurements.set(index, m);
                        else tireMeasurements.add(m);
                    }
                }


                // Dismissing detaches the dialog, and onDetach then notifies the interface.
                dismiss();
            }
        });

        // Negative button -> Dismiss modal
        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                dismiss();
            }
        });

        return mainView;
    }

    //onAttach and onDetach handle interface.
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stores the host as soon as it is attached; openCommentTire uses it to reach the fragment
        // manager.
        activity = (AppCompatActivity) context;
    }

    @Override
    public void onDetach(){
        // Tells the adapter view the dialog is gone. setInterface must have been called before the
        // dialog detaches.
        iTire.onDismiss();
        super.onDetach();
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Compares object identity with each looked-up control to find which image or comment
        // button was tapped.
        if (view == mRootView.findViewById(R.id.tireImage0)) {
            openMediaTire(0);
        } else if (view == mRootView.findViewById(R.id.tireImage1)) {
            openMediaTire(1);
        } else if (view == mRootView.findViewById(R.id.tireImage2)) {
            openMediaTire(2);
        }else if (view == mRootView.findViewById(R.id.tireImage3)) {
            openMediaTire(3);
        } else if (view == mRootView.findViewById(R.id.tireImage4)) {
            openMediaTire(4);
        } else if (view == mRootView.findViewById(R.id.tireImage5)) {
            openMediaTire(5);
        } else if (view == mRootView.findViewById(R.id.tireImage6)) {
            openMediaTire(6);
        } else if (view == mRootView.findViewById(R.id.commentButton0)) {
            openCommentTire(0);
        } else if (view == mRootView.findViewById(R.id.commentButton1)) {
            openCommentTire(1);
        } else if (view == mRootView.findViewById(R.id.commentButton2)) {
            openCommentTire(2);
        } else if (view == mRootView.findViewById(R.id.commentButton3)) {
            openCommentTire(3);
        } else if (view == mRootView.findViewById(R.id.commentButton4)) {
            openCommentTire(4);
        } else if (view == mRootView.findViewById(R.id.commentButton5)) {
            openCommentTire(5);
        } else if (view == mRootView.findViewById(R.id.commentButton6)) {
            openCommentTire(6);
        }
    }

    /**
     * Starts media capture or selection for a tire, whose result comes back through
     * onActivityResult.
     */
    private void openMediaTire(int tirePosition) {
        this.mediaTire = this.getTireByTirePosition(tirePosition);
        // Hands the tire to AppController as the image container, then asks the host to open media
        // selection tagged with the tire's position.
        AppController.setImageContainer(this.mediaTire);
        delegate.setMediaSelect(ServicesDelegateActivity.ServiceType.TIRES, this.mediaTire.getPosition());
    }

    /**
     * Opens the comment picker for one tire; the chosen text returns through modalSave on this
     * fragment.
     */
    private void openCommentTire(int tirePosition) {
        this.commentTire = this.getTireByTirePosition(tirePosition);


        DynamicCommentsModal modal = new DynamicCommentsModal();
        modal.setInterface(this);

        List<ServiceComment> comments = new ArrayList<>();
        // Four fixed choices offered next to the free-text comment.
        comments.add(new ServiceComment("Belt Showing"));
        comments.add(new ServiceComment("Dry Rot"));
        comments.add(new ServiceComment("Cut Side Wall"));
        comments.add(new ServiceComment("Nail or Object in Tire"));
        modal.setComments(comments);

        Bundle args = new Bundle();
        // Passes the tire's current comment so the modal can show it as the custom text.
        args.putInt(SELECTED_TIRE_POSITION, this.commentTire.getPosition());
        args.putString(CommentsModal.CUSTOM_COMMENT, this.commentTire.getComments());
        modal.setArguments(args);
        // Shown through the activity's fragment manager rather than as a child of this dialog.
        modal.show(this.activity.getSupportFragmentManager(),"comments");
    }

    /**
     * Light and map saves belong to other service types and are ignored here.
     */
    @Override public void lightModalSave(HashMap<Integer, Light> lights, int position, int type, int viewId) {}
    @Override public void mapModalSave(int mapValue, int position, int viewId) {}
    @Override
    public void modalSave(String comment, int position, int type) {
        // Sets the comment on the tire remembered by openCommentTire.
        this.commentTire.setComments(comment);
        // When an entry already exists at this position, its id is copied onto the commented tire
        // before the tire replaces it, so the stored record keeps its identity; otherwise the tire
        // is appended.
        int index = this.getTireIndexByTirePosition(this.commentTire.getPosition());
        if (index>=0) {
            ServiceAux.TireMeasurement t = this.getTireByTirePosition(this.commentTire.getPosition());
            this.commentTire.setId(t.getId());
            this.tireMeasurements.set(index, this.commentTire);
        }
        else this.tireMeasurements.add(this.commentTire);
    }
    @Override public void onCancel() {
    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Shows the inner-rear rows when switched on and hides them when switched off.
        if (b) {
            this.showDually();
        } else {
            this.hideDually();
        }

        ((SwitchCompat) mRootView.findViewById(R.id.sDually2)).setChecked(b);
        ((SwitchCompat) mRootView.findViewById(R.id.sDually3)).setChecked(b);
    }

    /**
     * Returns the stored entry for a position, or a new measurement for that position that is not
     * added to the list. Changes to that new object only persist if a caller later adds it.
     */
    private ServiceAux.TireMeasurement getTireByTirePosition (int tPos) {
        if (this.tireMeasurements!=null) {
            for (ServiceAux.TireMeasurement tm : this.tireMeasurements) {
                if (tm.getPosition() == tPos) {
                    return tm;
                }
            }
        }
        // Also reached when the list is null, so callers always receive a non-null tire.
        return new ServiceAux.TireMeasurement(tPos);
    }
    /**
     * Gives the list index of the first entry at the position, or -1 when there is none or the
     * list is null.
     */
    private int getTireIndexByTirePosition(int tPos) {
        int res = -1;
        if (this.tireMeasurements!=null) {
            for (ServiceAux.TireMeasurement tm : this.tireMeasurements) {
                if (tm.getPosition() == tPos) {
                    // The match is already in hand, and the loop stops at it.
                    res = this.tireMeasurements.indexOf(tm);
                    break;
                }
            }
        }
        return res;
    }

    private String convertValue(String oldValue) {

        double inVal = Double.parseDouble(oldValue);
        // millimetres to 32nds of an inch
        double newVal = ((inVal / 25.4) * 32);

        if (newVal<0) return "0/32";
        else return String.format("%d/32", newVal);
    }

    /**
     * Handles media results started through openMediaTire and ignores every other request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ProcedureServicesAdapter.PICTURE_REQUEST:
            case ProcedureServicesAdapter.LIBRARY_REQUEST:
            case ProcedureServicesAdapter.VIDEO_REQUEST:
            case ProcedureServicesAdapter.MEDIA_REQUEST:
                // The position comes from the result extra and defaults to 0 when the extra is
                // absent.
                int position = data.getIntExtra("position", 0);
                ServiceAux.TireMeasurement t =getTireByTirePosition(position);
                t.mediaServiceResult(requestCode, resultCode, data, getActivity());
                // The entry holding the result replaces the stored one at its position, or is
                // appended when it was a new object.
                int index = this.getTireIndexByTirePosition(t.getPosition());
                if (index >= 0) this.tireMeasurements.set(index, t);
                else this.tireMeasurements.add(t);
                break;
        }
    }


}
