/*
 * Dialog that lets the user pick a quantity from 0 to 10 for one service and reports it back
 * through the interface set by setInterface. The caller passes arguments holding the current
 * quantity as a string and the service position. onCreateDialog builds the picker via initViews
 * and wires Save so the chosen value, the position and the QUANTITY key go to modalSave before the
 * dialog closes. setInterface must be called before Save is pressed.
 */
package cherry.android.com.cherry;

import Adapters.ProcedureServicesAdapter;

import Interfaces.ServicesModalInterface;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class QuantityModal extends DialogFragment {

    NumberPicker quantityPicker;
    public static final String QUANTITY = "quantity";
    public static final int START=1,MIN=0,MAX=10;
    private ServicesModalInterface iQty;

    public QuantityModal() {
        // Required empty public constructor
    }

    /**
     * Stores the row view as the callback target; the assignment compiles only because
     * ServiceSurfaceView implements ServicesModalInterface.
     */
    public void setInterface(ProcedureServicesAdapter.ServiceSurfaceView surfaceView){
        iQty = surfaceView;
    }
    private void initViews(View v){

        quantityPicker=v.findViewById(R.id.quantityPicker);

        quantityPicker.setMaxValue(MAX);
        quantityPicker.setMinValue(MIN);


        // Arguments must be set before the dialog is created. Only a positive stored quantity
        // replaces the default of 1, so "0" or a missing value both open at 1; a non-numeric
        // string throws NumberFormatException.
        String quantity=getArguments().getString(QUANTITY);
        quantityPicker.setValue(START);

        if(quantity!=null){
            if(Integer.parseInt(quantity) >0){
                quantityPicker.setValue(Integer.parseInt(quantity));
            }
        }

    }

    @NonNull
    @Override
    public AlertDialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Inflate the the layout for the Custom Dialog
        LayoutInflater inflater=getActivity().getLayoutInflater();
        View view=inflater.inflate(R.layout.fragment_quantity_modal, null);

        initViews(view);

        //get passed in the values
        Bundle bundle=getArguments();

        // A missing position reads as 0, the Bundle default.
        int selectedServicePosition=bundle.getInt(ProcedureServicesAdapter.SELECTED_SERVICE_POSITION);

        final AlertDialog.Builder builder=new AlertDialog.Builder(getContext());

        builder.setView(view)
                // Add action buttons
                .setCancelable(true)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dismiss();
                    }
                });

        final AlertDialog mAlertDialog = builder.create();
        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        iQty.modalSave(String.valueOf(quantityPicker.getValue()),selectedServicePosition,ProcedureServicesAdapter.QUANTITY);
                        dismiss();

                    }
                });
            }
        });

        return mAlertDialog;
    }
}
