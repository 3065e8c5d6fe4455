/*
 * Edits the measurements of one tire and, optionally, a dually tire paired with it, held in mTire
 * and mTire2. updateFields fills the views from the two measurement objects, and saveValues copies
 * the views back only when the host calls it, so edits live in the EditTexts until then. When a
 * DOT number field loses focus and the selected store enables it, testDotNum sends the number and
 * the vehicle VIN to TiremetrixHelper. TiremetrixDelegate then colors the field, its icon and
 * parts of its text from the JSON reply, and shows warnings and recall dialogs. The setters
 * refresh the UI only once views exist, which bDotNumImage being non-null signals.
 */
package cherry.android.com.cherry;

import Models.Service.ServiceAux;
import Models.Vehicle;

import Network.NetworkDelegate;
import Network.TiremetrixHelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TireFragment extends Fragment implements View.OnClickListener {

    /**
     * Which DOT field the latest testDotNum call targets: true for the dually field etDotNumD,
     * false for etDotNum.
     */
    private boolean validateDually;
    /**
     * Watchers are kept as fields so the validation callback can detach and reattach them around
     * its own setText.
     */
    private TextWatcher mainTextWatcher;
    private TextWatcher duallyTextWatcher;
    /**
     * Tire whose photo was last requested from a DOT image button; onClick sets it just before
     * passing it on.
     */
    ServiceAux.TireMeasurement mediaTire;
    private EditText etTreadDepthInner;
    private EditText etTreadDepthMiddle;
    private EditText etTreadDepthOuter;
    private EditText etTreadDepthDInner;
    private EditText etTreadDepthDMiddle;
    private EditText etTreadDepthDOuter;
    private EditText etInflation;
    private EditText etInflationD;
    private EditText etDotNum;
    private EditText etDotNumD;
    private EditText etComments;
    private EditText etCommentsD;
    private Button bAddDually;
    private Button bDotNumImage;
    private Button bDotNumImageD;
    private ImageView ivDotNum;
    private ImageView ivDotNumD;
    private TextView tvTireName;
    private TextView tvTireNameD;
    private LinearLayout llDually;
    private ImageView ivCar;
    private TextView tvTireMetrixNoVin;
    private TextView tvTireMetrixNoVinD;
    private Vehicle vehicle;

    private ServicesDelegateActivity delegate;
    private AppCompatActivity activity;

    /**
     * Primary tire, read by updateFields and written by saveValues; mTire2 is the dually tire and
     * may be null, in which case the add-dually button is hidden.
     */
    private ServiceAux.TireMeasurement mTire;
    private ServiceAux.TireMeasurement mTire2;

    public TireFragment(){}

    /**
     * Sets the tires before any view exists, so the setters only store them; initViews fills the
     * fields later.
     */
    public static TireFragment createInstance(ServiceAux.TireMeasurement mTire, ServiceAux.TireMeasurement mTire2, Vehicle vehicle) {
        TireFragment fragment = new TireFragment();
        fragment.setmTire(mTire);
        fragment.setmTire2(mTire2);
        fragment.vehicle = vehicle;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a ServicesDelegateActivity; any other activity makes this cast throw
        // ClassCastException.
        activity = (AppCompatActivity) getActivity();
        delegate = (ServicesDelegateActivity) activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.modal_tires, container, false);
        initViews(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-highlights the photo buttons on return, for example after a photo was added to a tire
        // that now hasMedia.
        updatePhotoPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bAddDually:
                //verificare butonului pentru dually
                if (llDually.getVisibility() == View.VISIBLE){
                    hideDually();
                } else {
                    showDually();
                }
                return;
            // The DOT photo buttons fall through to the shared code below, with mediaTire set to
            // the tire that button belongs to.
            case R.id.bDotNumImageD:
                mediaTire = mTire2;
                break;
            case R.id.bDotNumImage:
                mediaTire = mTire;
                break;
        }
        // The tire is registered as the image container before the host is asked to open media
        // selection for that tire's position.
        AppController.setImageContainer(mediaTire);
        delegate.setMediaSelect(ServicesDelegateActivity.ServiceType.TIRES, mediaTire.getPosition());
    }

    private void initViews(View view) {
        tvTireName = view.findViewById(R.id.tvTireName);
        tvTireNameD = view.findViewById(R.id.tvTireNameD);

        etTreadDepthMiddle = view.findViewById(R.id.etTreadDepthMid);
        etTreadDepthInner = view.findViewById(R.id.etTreadDepthInner);
        etTreadDepthOuter = view.findViewById(R.id.etTreadDepthOuter);
        etTreadDepthDMiddle = view.findViewById(R.id.etTreadDepthDMid);
        etTreadDepthDInner = view.findViewById(R.id.etTreadDepthDInner);
        etTreadDepthDOuter = view.findViewById(R.id.etTreadDepthDOuter);

        etInflation = view.findViewById(R.id.etInflation);
        etInflationD = view.findViewById(R.id.etInflationD);
        etDotNum = view.findViewById(R.id.etDotNum);
        etDotNumD = view.findViewById(R.id.etDotNumD);
        etComments = view.findViewById(R.id.etComments);
        etCommentsD = view.findViewById(R.id.etCommentsD);

        ivDotNum = view.findViewById(R.id.ivDotNum);
        ivDotNumD = view.findViewById(R.id.ivDotNumD);

        ivCar = view.findViewById(R.id.ivCar);

        bDotNumImage = view.findViewById(R.id.bDotNumImage);
        bDotNumImageD = view.findViewById(R.id.bDotNumImageD);

        bAddDually = view.findViewById(R.id.bAddDually);

        llDually = view.findViewById(R.id.llDually);
        tvTireMetrixNoVin = view.findViewById(R.id.tvTireMetrixNoVin);
        tvTireMetrixNoVinD = view.findViewById(R.id.tvTireMetrixNoVinD);


        // Only these three buttons use this fragment as click listener, and onClick handles
        // exactly their ids.
        bDotNumImage.setOnClickListener(this);
        bDotNumImageD.setOnClickListener(this);
        bAddDually.setOnClickListener(this);

        LinearLayout llTreadDepthMid = view.findViewById(R.id.llTreadDepthMid);
        LinearLayout llTreadDepthInner = view.findViewById(R.id.llTreadDepthInner);
        LinearLayout llTreadDepthOuter = view.findViewById(R.id.llTreadDepthOuter);
        LinearLayout llTreadDepthDMid = view.findViewById(R.id.llTreadDepthDMid);
        LinearLayout llTreadDepthDInner = view.findViewById(R.id.llTreadDepthDInner);
        LinearLayout llTreadDepthDOuter = view.findViewById(R.id.llTreadDepthDOuter);

        mainTextWatcher = new MainTextWatcher();
        duallyTextWatcher = new DuallyTextWatcher();

        // Each DOT field gets its own watcher, so editing one resets only its own coloring.
        etDotNum.addTextChangedListener(mainTextWatcher);
        etDotNumD.addTextChangedListener(duallyTextWatcher);

        // Validation runs when the field loses focus rather than on each keystroke.
        etDotNum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    testDotNum(etDotNum);
            }
        });

        etDotNumD.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    testDotNum(etDotNumD);
            }
        });

        // Must run after all views are bound, since it writes to them and checkDually reads the
        // dually fields.
        updateFields();

        // Without a dually tire the button keeps its space but cannot be tapped, since INVISIBLE
        // views receive no touches.
        if(mTire2 == null){
            bAddDually.setVisibility(View.INVISIBLE);
        }

        // Stores without extra tread depth show only the middle depth for both tires; the hidden
        // fields are still saved with whatever updateFields put in them.
        if(!AppController.getCurrentUser().getSelectedStore().isExtraTreadDepth()){
            llTreadDepthInner.setVisibility(View.GONE);
            llTreadDepthOuter.setVisibility(View.GONE);
            llTreadDepthDInner.setVisibility(View.GONE);
            llTreadDepthDOuter.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the color spans left by colorizeText; spans that are not CharacterStyle, such as
     * selection, are kept.
     */
    private void clearSpan(EditText et){
        int len = et.getText().length();
        Spannable text = et.getText();
        Object[] spans = text.getSpans(0, len, Object.class);
        for (Object s : spans)
            if (s instanceof CharacterStyle)
                text.removeSpan(s);
    }

    /**
     * Clears the validation coloring as soon as the user edits etDotNum, so colors from an earlier
     * check never describe new text.
     */
    private class MainTextWatcher implements TextWatcher{

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            clearSpan(etDotNum);

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Resets the whole-text color that colorizeText may have set to red or green.
            etDotNum.setTextColor(Color.BLACK);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Same as MainTextWatcher, for etDotNumD.
     */
    private class DuallyTextWatcher implements TextWatcher{

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            clearSpan(etDotNumD);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            etDotNumD.setTextColor(Color.BLACK);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Writes no fields until views exist, which tvTireName being non-null signals; the car image
     * has its own null check.
     */
    public void updateFields() {

        if (tvTireName != null){
            tvTireName.setText(mTire.getTireName());

            etTreadDepthInner.setText(mTire.getTreadDepthInner());
            etTreadDepthMiddle.setText(mTire.getTreadDepth());
            etTreadDepthOuter.setText(mTire.getTreadDepthOuter());
            etInflation.setText(mTire.getInflation());
            etDotNum.setText(mTire.getDotNumber());
            etComments.setText(mTire.getComments());

            // checkDually counts text already in the dually fields as well as
            // mTire2.worthSaving(), so a dually panel opened earlier stays open when the tires are
            // set again.
            if (checkDually()){
                showDually();
            } else {
                hideDually();
            }
        }
        updatePhotoPressed();
        

        if (ivCar != null){
            // Only the five listed positions change the car picture; any other position leaves the
            // current one.
            switch (mTire.getPosition()){
                case ServiceAux.DRIVER_FRONT: ivCar.setImageResource(R.drawable.full_car_driver_front);
                    break;
                case ServiceAux.PASSENGER_FRONT: ivCar.setImageResource(R.drawable.full_car_pass_front);
                    break;
                case ServiceAux.DRIVER_REAR_OUT: ivCar.setImageResource(R.drawable.full_car_driver_rear);
                    break;
                case ServiceAux.PASSENGER_REAR_OUT: ivCar.setImageResource(R.drawable.full_car_pass_rear);
                    break;
                case ServiceAux.SPARE: ivCar.setImageResource(R.drawable.full_car_spare);
                    break;

            }
        }

    }

    /**
     * Only ever sets the highlight; a tire without media leaves its button as it is.
     */
    public void updatePhotoPressed() {
        if (mTire != null && mTire.hasMedia())
            setPressed(bDotNumImage);
        if (mTire2 != null && mTire2.hasMedia())
            setPressed(bDotNumImageD);
    }

    /**
     * True when a dually tire exists and either any dually field holds text or the tire is worth
     * saving; with mTire2 null it is false, so updateFields never reaches showDually, which
     * dereferences mTire2.
     */
    private boolean checkDually() {
        boolean check = false;
        if (mTire2 != null){
            if (etCommentsD.getText().toString().length() > 0)
                check = true;
            if (etDotNumD.getText().toString().length() > 0)
                check = true;
            if (etInflationD.getText().toString().length() > 0)
                check = true;
            if (etTreadDepthDMiddle.getText().toString().length() > 0)
                check = true;
            if (etTreadDepthDInner.getText().toString().length() > 0)
                check = true;
            if (etTreadDepthDOuter.getText().toString().length() > 0)
                check = true;
            if (mTire2.worthSaving())
                check = true;

        }
        return check;
    }

    /**
     * Reloads every dually field from mTire2, replacing anything typed since the last save.
     */
    private void showDually(){
        llDually.setVisibility(View.VISIBLE);
        bAddDually.setText(getText(R.string.remove_dually));
        bAddDually.setBackgroundResource(R.drawable.black_bordered_red);

        tvTireNameD.setText(mTire2.getTireName());

        etTreadDepthDMiddle.setText(mTire2.getTreadDepth());
        etTreadDepthDInner.setText(mTire2.getTreadDepthInner());
        etTreadDepthDOuter.setText(mTire2.getTreadDepthOuter());
        etInflationD.setText(mTire2.getInflation());
        etDotNumD.setText(mTire2.getDotNumber());
        etCommentsD.setText(mTire2.getComments());
    }

    private void hideDually(){

        // On tablets the panel keeps its space so the layout does not shift; on phones it
        // collapses.
        if(getResources().getBoolean(R.bool.isTablet)) {
            llDually.setVisibility(View.INVISIBLE);

        }else{
            llDually.setVisibility(View.GONE);

        }

        // The dually fields are not cleared, so text left in them still makes checkDually true and
        // saveValues writes it to mTire2.
        bAddDually.setText(getText(R.string.add_dually));
        bAddDually.setBackgroundResource(R.drawable.black_bordered_green);

    }


    /**
     * Copies the UI into the tire objects; before the view exists it copies nothing and returns
     * false only when no primary tire is set, otherwise it returns true.
     */
    public boolean saveValues(){
        if (tvTireName != null) {
            mTire.setTreadDepth(etTreadDepthMiddle.getText().toString());
            mTire.setTreadDepthInner(etTreadDepthInner.getText().toString());
            mTire.setTreadDepthOuter(etTreadDepthOuter.getText().toString());
            mTire.setInflation(etInflation.getText().toString());
            mTire.setDotNumber(etDotNum.getText().toString());
            mTire.setComments(etComments.getText().toString());


            // The dually tire is written only when checkDually passes, so an untouched dually tire
            // keeps its stored values.
            if (checkDually()) {
                mTire2.setTreadDepth(etTreadDepthDMiddle.getText().toString());
                mTire2.setTreadDepthInner(etTreadDepthDInner.getText().toString());
                mTire2.setTreadDepthOuter(etTreadDepthDOuter.getText().toString());
                mTire2.setInflation(etInflationD.getText().toString());
                mTire2.setDotNumber(etDotNumD.getText().toString());
                mTire2.setComments(etCommentsD.getText().toString());
            }
        }
        else{
            if(mTire == null)
                return false;
        }
        return true;
    }

    public ServiceAux.TireMeasurement getmTire() {
        return mTire;
    }

    /**
     * Calling updateFields here reloads every field from the tires, discarding unsaved edits.
     */
    public void setmTire(ServiceAux.TireMeasurement mTire) {
        this.mTire = mTire;
        if (bDotNumImage != null)
            updateFields();
    }

    public ServiceAux.TireMeasurement getmTire2() {
        return mTire2;
    }

    public void setmTire2(ServiceAux.TireMeasurement mTire2) {
        this.mTire2 = mTire2;
        if (bDotNumImage != null)
            updateFields();
    }

    /**
     * Swaps in a tire after a media change and refreshes only the photo highlight, so text being
     * edited is kept.
     */
    public void updatemTireForMedia(ServiceAux.TireMeasurement tire){
        mTire = tire;
        if (bDotNumImage != null)
            updatePhotoPressed();
    }

    public void updatemTire2ForMedia(ServiceAux.TireMeasurement tire){
        mTire2 = tire;
        if (bDotNumImage != null)
            updatePhotoPressed();
    }

    public void testDotNum(EditText et){
        String s = et.getText().toString();
        // The response arrives later; the delegate made here keeps this flag, so the answer goes
        // to the DOT field it checks even when the other field is checked meanwhile.
        validateDually = (et == etDotNumD);
        // When the store does not use this validation nothing is sent and the field keeps its
        // current colors.
        if (AppController.getCurrentUser().getSelectedStore().isUseTiremetrix()) {
            // Hides the no-VIN notice for the side being checked before the request goes out.
            if (validateDually)
                tvTireMetrixNoVinD.setVisibility(View.GONE);
            else
                tvTireMetrixNoVin.setVisibility(View.GONE);
            // The VIN is sent as null when no vehicle was given.
            TiremetrixHelper.validateTire(activity, s, vehicle == null ? null : vehicle.getVin(),
                    null,
                    null, null, new TiremetrixDelegate());
        }
    }

//#region Tiremetrix Delegate

    private class TiremetrixDelegate implements NetworkDelegate.AsyncResponse{
        /**
         * Read when testDotNum constructs this delegate, right after the outer flag is set for the
         * field being checked.
         */
        private final boolean validateDually = TireFragment.this.validateDually;

        @Override
        public void processFinish(String result) {
            try {
                // A reply without Success true changes nothing; a reply that is not valid JSON is
                // caught below.
                JSONObject response = new JSONObject(result);

                JSONArray errors = response.optJSONArray("ValidationErrors");
                JSONArray warnings = response.optJSONArray("ValidationWarnings");

                boolean error = true;
                List<String> messages = new ArrayList<String>();

                // Outcomes for colorizeText: a valid number keeps messages empty, shown green with
                // a check; an invalid one with no errors array, or with any error lacking ': ',
                // sets messages to null, shown all red; otherwise messages holds the parts to mark
                // red.
                if (response.optBoolean("Success", false)){
                    if (!response.optBoolean("Valid", false)){
                        // Without an errors array the whole number is marked red.
                        if (errors == null)
                            messages = null;
                        for (int i = 0; errors != null && i < errors.length(); i++){
                            String message = errors.getString(i);

                            // An error without ': ' cannot be tied to part of the number, so it
                            // becomes the field error and ends the loop.
                            error = !message.contains(": ");

                            if (error){
                                if (validateDually)
                                    etDotNumD.setError(message);
                                else
                                    etDotNum.setError(message);
                                messages = null;
                                break;
                            } else {
                                // Keeps what follows the first ': ', trimmed and without one pair
                                // of surrounding single quotes; for example X: 'A1' becomes A1.
                                message = message.substring(message.indexOf(": ") + 2);
                                message = message.trim();

                                if (message.startsWith("'") && message.endsWith("'"))
                                    message = message.substring(1, message.length() - 1);
                                messages.add(message);
                            }
                        }
                    }
                    // colorizeText calls setText, which would fire the watcher and wipe the colors
                    // just set, so the watcher is detached around the call.
                    if (validateDually) {
                        etDotNumD.removeTextChangedListener(duallyTextWatcher);
                        colorizeText(etDotNumD, messages);
                        etDotNumD.addTextChangedListener(duallyTextWatcher);
                    } else  {
                        etDotNum.removeTextChangedListener(mainTextWatcher);
                        colorizeText(etDotNum, messages);
                        etDotNum.addTextChangedListener(mainTextWatcher);
                    }

                    // Each warning becomes a separate long toast, shown whether or not the number
                    // was valid.
                    for (int i = 0; warnings != null && i < warnings.length(); i++){
                        String msg = warnings.getString(i);

                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                    }

                    // One dialog is shown per recall, each with its summary, so several recalls
                    // stack several dialogs.
                    if (response.has("RecallResponse")){
                        JSONObject recalls_data = response.optJSONObject("RecallResponse");
                        JSONArray recalls = recalls_data.optJSONArray("Recalls");

                        for (int i = 0; i < recalls.length(); i++){
                            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                            alertDialog.setTitle("Tire Recall");
                            JSONObject recall = recalls.getJSONObject(i);
                            alertDialog.setMessage(recall.getString("Summary"));
                            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.show();
                        }
                    }
                }

            } catch (JSONException e) {
                // A malformed reply only logs the stack trace; UI changes made before the failing
                // read stay in place.
                e.printStackTrace();
            }
        }
    }

    /**
     * Always starts with a red cross icon for the field, then null messages turns the whole text
     * red, an empty list turns it green with a green check, and a non-empty list rebuilds the text
     * with spans.
     */
    private void colorizeText(EditText et, List<String> messages){
        if (et == etDotNum) {
            ivDotNum.setVisibility(View.VISIBLE);
            ivDotNum.setImageResource(R.drawable.x_circ);
            ivDotNum.setColorFilter(activity.getColor(R.color.inspection_red));
        } else {
            ivDotNumD.setVisibility(View.VISIBLE);
            ivDotNumD.setImageResource(R.drawable.x_circ);
            ivDotNumD.setColorFilter(activity.getColor(R.color.inspection_red));
        }
        if (messages == null)
            et.setTextColor(activity.getColor(R.color.inspection_red));
        else if (messages.size() <= 0){
            et.setTextColor(activity.getColor(R.color.tcsGreenColor));
            if (et == etDotNum){
                ivDotNum.setImageResource(R.drawable.cheked_grey);
                ivDotNum.setColorFilter(activity.getColor(R.color.tcsGreenColor));
            } else {
                ivDotNumD.setImageResource(R.drawable.cheked_grey);
                ivDotNumD.setColorFilter(activity.getColor(R.color.tcsGreenColor));
            }
        }
        else{
            String etText = et.getText().toString();
            SpannableString ss = new SpannableString(etText);

            // Invalid segments are marked red, the other characters green
            for (int i = 0; i < etText.length(); i++){
                for (String message : messages){
                    String sub = etText.substring(i);
                    if (sub.startsWith(message)){
                        ss.setSpan(new ForegroundColorSpan(activity.getColor(R.color.inspection_red)), i,
                                i + message.length(), 0);
                        // Minus one because the outer loop's increment steps past the last marked
                        // character.
                        i += message.length() - 1;
                        continue;
                    }
                    ss.setSpan(new ForegroundColorSpan(activity.getColor(R.color.tcsGreenColor)), i, i+1, 0);
                }
            }
            // BufferType.SPANNABLE keeps the spans attached to the text held by the field.
            et.setText(ss, TextView.BufferType.SPANNABLE);
        }
    }

//#endregion

    private void setPressed(View button) {
        // Marks a photo button as having media with a dark grey background; nothing in this class
        // sets it back.
        button.setBackgroundColor(getActivity().getResources().getColor(R.color.grey_900));
    }
}
