/*
 * Shows a small dialog in which the user picks one option for a service: either a row of three
 * "required" choices or a row of four "suggested" choices, chosen by the service type passed in
 * the arguments. onCreateDialog reads the arguments, builds the views, sets the mode and applies
 * any preselected "map" option. The required flag and selectedItem are shared by
 * requiredOrSuggested, setSelectedOption and onClick. A tap highlights the option, hands
 * selectedItem, selectedPosition and res_id to modalInterface.mapModalSave and dismisses the
 * dialog, so setInterface must be called before the dialog can be clicked.
 */
package cherry.android.com.cherry;

import Adapters.ProcedureServicesAdapter;

import Interfaces.ServicesModalInterface;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class MapModal extends DialogFragment implements View.OnClickListener {
    /**
     * Position of the service in the caller's list, read from the arguments and passed back
     * unchanged on save.
     */
    int selectedPosition;
    int res_id;

    View mView;
    TextView tvReqA;
    TextView tvReqB;
    TextView tvReqC;
    TextView tvSug1;
    TextView tvSug2;
    TextView tvSug3;
    TextView tvSug4;

    LinearLayout llRequired;
    LinearLayout llSuggested;
    /**
     * Index within the visible row: 0 to 2 in required mode, 0 to 3 in suggested mode, reset to 0
     * by clearSelected.
     */
    int selectedItem;
    boolean required;
    ServicesModalInterface modalInterface;
    /**
     * The argument is stored as a ServicesModalInterface; onClick and the save path call it
     * without a null check.
     */
    public void setInterface(ProcedureServicesAdapter.ServiceSurfaceView modalInterface) {
        this.modalInterface = modalInterface;
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Store access variables for window and its attributes
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Size the dialog to wrap its content
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }


    private void initViews(View v) {
        // Finds view by id on passed view
        llRequired = v.findViewById(R.id.llRequired);
        llSuggested = v.findViewById(R.id.llSuggested);
        tvReqA = v.findViewById(R.id.tvReqA);
        tvReqB = v.findViewById(R.id.tvReqB);
        tvReqC = v.findViewById(R.id.tvReqC);

        tvSug1 = v.findViewById(R.id.tvSug1);
        tvSug2 = v.findViewById(R.id.tvSug2);
        tvSug3 = v.findViewById(R.id.tvSug3);
        tvSug4 = v.findViewById(R.id.tvSug4);

        // Setting on click listeners
        tvReqA.setOnClickListener(this);
        tvReqB.setOnClickListener(this);
        tvReqC.setOnClickListener(this);

        tvSug1.setOnClickListener(this);
        tvSug2.setOnClickListener(this);
        tvSug3.setOnClickListener(this);
        tvSug4.setOnClickListener(this);
    }

    /**
     * The argument must not be null, because equalsIgnoreCase is called on it.
     */
    private void requiredOrSuggested(String service_type) {
        // If this string(service_type) is equal to "rec" then perform required layout setup
        if(this.required = service_type.equalsIgnoreCase("rec")) {
            // Set required layout visible
            llRequired.setVisibility(View.VISIBLE);
            // Set suggested layout gone
            llSuggested.setVisibility(View.GONE);
        }
        else {
            // Set required layout gone
            llRequired.setVisibility(View.GONE);
            // Set suggested layout visible
            llSuggested.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any index outside the row, such as 3 in required mode, leaves v null, so nothing is
     * highlighted but selectedItem still becomes that index.
     */
    private void setSelectedOption(int option) {
        TextView v = null;
        int bgColor;
        // Clear all selected
        clearSelected();
        selectedItem = option;

        if(required) {
            bgColor = getContext().getColor(R.color.inspection_red);
            switch (option) {
                case 0: v = tvReqA; break;
                case 1: v = tvReqB; break;
                case 2: v = tvReqC; break;
            }
        }
        else {
            bgColor = getContext().getColor(R.color.inspection_yellow);
            switch (option) {
                case 0: v = tvSug1; break;
                case 1: v = tvSug2; break;
                case 2: v = tvSug3; break;
                case 3: v = tvSug4; break;
            }
        }
        if(v != null) {
            // Sets this background color
            v.setBackgroundColor(bgColor);
            // Only required options turn their text white, since clearSelected resets text colour
            // only on the required views.
            if(required)
                v.setTextColor(getContext().getColor(R.color.white));
        }
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState){
        super.onCreateDialog(savedInstanceState);
        mView = getActivity().getLayoutInflater().inflate(R.layout.fragment_map_modal, null);
        initViews(mView);
        // The position of the selected service passed to this modal
        selectedPosition = getArguments().getInt(ProcedureServicesAdapter.SELECTED_SERVICE_POSITION);
        // The item type passed to this modal
        res_id = getArguments().getInt(ProcedureServicesAdapter.ITEM_TYPE);
        // Setup for required or suggested
        requiredOrSuggested(getArguments().getString(ProcedureServicesAdapter.SERVICE_TYPE));
        // Starts every dialog with index 0 and no highlight, so saving without a tap reports
        // option 0.
        clearSelected();

        // The "map" key is optional; when present its value preselects and highlights that option,
        // e.g. 2 highlights tvSug3 in suggested mode.
        if(getArguments().keySet().contains("map")) {
            setSelectedOption(getArguments().getInt("map"));
        }

        // Cancelling by back or by touching outside dismisses without calling mapModalSave.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.TcsTheme_Dialog);
        builder.setView(mView)
                .setCancelable(true);
        final AlertDialog mAlertDialog = builder.create();
        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button b = mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        modalInterface.mapModalSave(selectedItem, selectedPosition, res_id);
                        dismiss();
                    }
                });
            }
        });
        return mAlertDialog;
    }

    /**
     * Text colour is reset only on the three required views; suggested views keep their own.
     */
    private void clearSelected() {
        // Reset selected option
        selectedItem = 0;
        // Required View setup
        tvReqA.setBackgroundColor(getContext().getColor(R.color.white));
        tvReqA.setTextColor(getContext().getColor(R.color.black));
        tvReqB.setBackgroundColor(getContext().getColor(R.color.white));
        tvReqB.setTextColor(getContext().getColor(R.color.black));
        tvReqC.setBackgroundColor(getContext().getColor(R.color.white));
        tvReqC.setTextColor(getContext().getColor(R.color.black));
        // Suggested View setup
        tvSug1.setBackgroundColor(getContext().getColor(R.color.white));
        tvSug2.setBackgroundColor(getContext().getColor(R.color.white));
        tvSug3.setBackgroundColor(getContext().getColor(R.color.white));
        tvSug4.setBackgroundColor(getContext().getColor(R.color.white));
    }

    @Override
    public void onClick(View v) {
        // Both rows share the indices 0 to 2, so the same number means a different option
        // depending on required.
        switch (v.getId()) {
            // Required View Selections
            case R.id.tvReqA: setSelectedOption(0); break;
            case R.id.tvReqB: setSelectedOption(1); break;
            case R.id.tvReqC: setSelectedOption(2); break;
            // Suggested View Selections
            case R.id.tvSug1: setSelectedOption(0); break;
            case R.id.tvSug2: setSelectedOption(1); break;
            case R.id.tvSug3: setSelectedOption(2); break;
            case R.id.tvSug4: setSelectedOption(3); break;
        }
        // A tap saves and closes at once, so the highlight set above is shown only until
        // dismissal.
        modalInterface.mapModalSave(selectedItem, selectedPosition, res_id);
        dismiss();
    }
}
