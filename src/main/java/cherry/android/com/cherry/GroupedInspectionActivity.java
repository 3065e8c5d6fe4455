/*
 * Runs a grouped inspection screen. It labels the header with the selected customer, lists the
 * procedure's services once they arrive, and saves the customer and then the inspection. Most
 * state lives in AppController's selected inspection, which every handler reads and changes.
 * Saving is a chain: a button click or the exit dialog calls Customer.SaveCustomer. Its
 * SaveAndUpdateCustomer reply stores the returned id and vehicle and calls
 * Inspection.saveInspection, and the SaveAndUpdateInspection reply closes the screen. A
 * process-wide lifecycle observer stores the selected inspection when the app goes to the
 * background, and onResume fetches it back.
 */
package cherry.android.com.cherry;

import Adapters.ProcedureServicesAdapter;

import Controllers.InspectionController;

import Models.Customer;
import Models.CustomerGsonAux;
import Models.Inspection;

import Networking.ResultError;

import Utils.LoadingPanel;
import Utils.Utilities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class GroupedInspectionActivity extends InspectionActivity implements View.OnClickListener, InspectionController.NetworkFinish, SearchStateDelegateActivity.SearchStateInterface {

    @Override
    protected void initViews() {
        AppController.functionReport();
        customerInfoButton = findViewById(R.id.customerInfoButton);
        backButton = findViewById(R.id.cancelButton);

        updateInspection = findViewById(R.id.updateInspection);
        // The layout may lack any of these views, so each listener is attached only when
        // findViewById finds its view.
        if (updateInspection != null){
            updateInspection.setOnClickListener(this);
        }

        if (customerInfoButton != null) {
            customerInfoButton.setOnClickListener(this);
        }
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }

        txtHeader = findViewById(R.id.headerTextView);
        if (txtHeader != null) {
            // Keeps a header already set in the layout; only a blank one gets the default.
            if (txtHeader.getText().toString().trim().equals("")) {
                txtHeader.setText("New Customer");
            }
        }


    }


    @Override
    protected void onResume() {
        super.onResume();
        // Restores any inspection stored by the ON_STOP observer before the header is chosen
        // below.
        AppController.getBackgroundInspection(this);

        // The header falls back to "New Customer" when there is no selected inspection, the
        // inspection list is empty, or the name is null or empty; only a non-empty name is shown.
        if (AppController.getSelectedInspection() == null) {
            if (txtHeader != null) {
                txtHeader.setText("New Customer");
            }
        } else if (AppController.getInspections().size() > 0) {
            if (AppController.getSelectedInspection().getCustomer().getFullName() == null) {
                if (txtHeader != null) {
                    txtHeader.setText("New Customer");
                }
            } else {
                if (AppController.getSelectedInspection().getCustomer().getFullName().equals("")) {
                    if (txtHeader != null) {
                        txtHeader.setText("New Customer");
                    }
                } else {
                    txtHeader.setText(AppController.getSelectedInspection().getCustomer().getFullName());
                }
            }

        } else {
            if (txtHeader != null) {
                txtHeader.setText("New Customer");
            }
        }


    }


    private void setRecyclerView() {
        AppController.functionReport();
        RecyclerView recyclerView = findViewById(R.id.servicesList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(layoutManager);
            // The adapter is bound to the procedure's current service list, so this must run after
            // the GET_PROCEDURE_SERVICES reply has filled that list; onNetworkFinish calls it from
            // that branch.
            adapter = new ProcedureServicesAdapter(AppController.getSelectedInspection().getCustomer().getProcedure().getServices(), this);
            recyclerView.setAdapter(adapter);
        }

    }

    /**
     * Created once per activity and registered with the process-level lifecycle, which outlives
     * this activity.
     */
    private LifecycleObserver lcObserver;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppController.functionReport();
        setContentView(R.layout.activity_inspection);

        if(lcObserver == null) {
            lcObserver = new LifecycleObserver() {
                // ON_STOP of the process lifecycle fires when the whole app moves to the
                // background, not when this activity alone stops.
                @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
                private void onAppBackgrounded() {
                    AppController.setBackgroundInspection(GroupedInspectionActivity.this, AppController.getSelectedInspection());
                }
            };
        }
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lcObserver);

        initViews();
        // super.onCreate has already asked for the procedure's services, answered here


    }

    @Override
    public void onBackPressed() {
        // Back never exits directly; the user is asked whether to save first.
        saveOnBackPress();
    }

    @Override
    public void onDestroy() {
        if(lcObserver != null) {
            // The process lifecycle outlives the activity, so without removal the observer would
            // keep a reference to the finished activity and still store its inspection on later
            // backgrounding.
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(lcObserver);
        }
        super.onDestroy();
    }

    @Override
    protected void saveOnBackPress(){
        new AlertDialog.Builder(this)
                .setTitle("Save inspection")
                .setMessage("Would you like to save before exiting?")

                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Starts the save chain with 1 as the second argument, where the update
                        // button passes 0; the screen closes only when the inspection save reply
                        // arrives.
                        LoadingPanel.Show(GroupedInspectionActivity.this, "Saving Inspection...");
                        Customer.SaveCustomer(GroupedInspectionActivity.this, 1);
                    }
                })

                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utilities.showToast(GroupedInspectionActivity.this, "Exited without save");
                        // Leaves without any network call, and the selected inspection stays as it
                        // is in AppController.
                        finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Override
    public void UpdateCustomerInformationAfterSave(String sResult)
    {
        // Malformed JSON is logged and ignored, leaving the customer and vehicle unchanged; Gson
        // returns null for a null string, with the same result.
        Gson gson = new Gson();
        CustomerGsonAux resultObject = null;
        try {
            resultObject = gson.fromJson(sResult, CustomerGsonAux.class);
        }catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        if(resultObject != null) {
            // The returned id and last vehicle are copied before the inspection save that
            // onNetworkFinish starts next.
            AppController.getSelectedInspection().getCustomer().setId(resultObject.id);
            AppController.getSelectedInspection().setVehicle(resultObject.get_last_vehicle());
        }
    }
    @Override
    public void onNetworkFinish(Utilities.RequestType requestType, Utilities.ApiCalled apiCalled, String result, int code, Integer draft) {
        AppController.functionReport();
        // Only a 200 reply is handled per api. A 404 from the customer save still goes on to save
        // the inspection, and any other code shows that code and hides the loading panel.
        if (code == 200) {
            switch (apiCalled) {
                case GET_PROCEDURE_SERVICES:
                    // A new inspection with no saved services takes the whole list from the reply;
                    // otherwise the reply only adds the services that are missing, keeping the
                    // saved ones.
                    if (AppController.getSelectedInspection().isNewInspection() && AppController.getSelectedInspection().inspections_services.size() == 0) {
                        Log.d("Inspection", "Is new");
                        AppController.getSelectedInspection().getCustomer().getProcedure().loadServicesFromString(result, this);
                    } else {
                        Log.d("Inspection", "Not new");
                        AppController.getSelectedInspection().getCustomer().getProcedure().addMissingServices(result, this);
                        // For an existing inspection, the customer fields are filled from its
                        // vehicle, and the vehicle's license state, expiry and mileage are copied
                        // into their setter-backed fields.
                        if(AppController.getSelectedInspection().getVehicle() != null) {
                            AppController.getSelectedInspection().getCustomer().setFullName(AppController.getSelectedInspection().getVehicle().name);
                            AppController.getSelectedInspection().getCustomer().setCountry(AppController.getSelectedInspection().getVehicle().country);
                            AppController.getSelectedInspection().getCustomer().setState(AppController.getSelectedInspection().getVehicle().state);
                            AppController.getSelectedInspection().getCustomer().setId(Integer.toString(AppController.getSelectedInspection().getVehicle().user_id));
                            AppController.getSelectedInspection().getVehicle().setLicenseState(AppController.getSelectedInspection().getVehicle().license_plate_state);
                            AppController.getSelectedInspection().getVehicle().setLicenseStateExpiration(AppController.getSelectedInspection().getVehicle().license_expiration_date);
                            AppController.getSelectedInspection().getVehicle().setMileage(AppController.getSelectedInspection().mileage);
                            Log.d("InspectionId",""+AppController.getSelectedInspection().getId());
                            Log.d("customerId",""+AppController.getSelectedInspection().getCustomer().getId());
                        }
                        if (AppController.getSelectedInspection().getCustomer() != null) {

                            txtHeader.setText(AppController.getSelectedInspection().getCustomer().getFullName());
                            if (AppController.getSelectedInspection().getCustomer().getFullName() != null) {
                                if (AppController.getSelectedInspection().getCustomer().getFullName().trim().equals("")) {

                                }
                            }
                        }
                    }
                    LoadingPanel.HideLoad();
                    // Runs on both branches, once the service list is ready.
                    setRecyclerView();
                    break;
                case SaveAndUpdateInspection:
                    if(requestType == Utilities.RequestType.Create) {
                        // A created inspection is dropped from the local list at the selected
                        // index; an updated one stays.
                        AppController.getInspections().remove(AppController.getSelectedInspectionIndex());
                    }
                    LoadingPanel.HideLoad();
                    Utilities.showToast(this, "Successfully Submitted");
                    finish();
                    break;
                case SaveAndUpdateCustomer:
                    UpdateCustomerInformationAfterSave(result);
                    if(requestType == Utilities.RequestType.Update)
                    {
                        Utilities.showToast(this,"Customer / Vehicle updated");
                    }
                    else {
                        Utilities.showToast(this, "Customer / Vehicle created");
                    }
                    // The draft value from this reply is handed to the inspection save, which
                    // continues the chain.
                    Inspection.saveInspection(this, draft);
                    break;
                default:
                    // Any other api with a 200 reply is reported as an error.
                    Utilities.showToast(this,"Something is wrong");
                    LoadingPanel.HideLoad();
                    break;
            }

        } else if(code == 404 && apiCalled.equals(Utilities.ApiCalled.SaveAndUpdateCustomer)){
            Inspection.saveInspection(this, draft);

        }else {
            Utilities.showToastLong(this,"An unexpected error has occurred with code : "+ code +",please try again or contact support.");
            LoadingPanel.HideLoad();
        }
    }

    @Override
    public void onNetworkError(Utilities.ApiCalled apiCalled, ResultError error) {
        LoadingPanel.HideLoad();
        // A 403 gets the same message whatever the api. For other codes, an api not listed below
        // shows nothing once the panel is hidden.
        if (error.code == 403) {
            Utilities.showToast(this,"Unauthorized user");
        } else {
            switch (apiCalled) {
                case GET_PROCEDURE_SERVICES:
                    Utilities.showToastLong(this, "Error when try to get procedure services, - " + error.message);
                    break;
                case SaveAndUpdateInspection:
                    Utilities.showToastLong(this, "Error: " + error.message);
                    break;
                case SaveAndUpdateCustomer:
                    Utilities.showToastLong(this, "Error: " + error.message);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.cancelButton:
                saveOnBackPress();

                break;
            case R.id.customerInfoButton:

                // The panel is shown before leaving for the customer search screen.
                LoadingPanel.Show(GroupedInspectionActivity.this);
                startFindCustomerActivity();

                break;
            case R.id.updateInspection:
                // Nothing is saved unless validate passes; validate shows its own toast when it
                // fails.
                if (validate()){
                      LoadingPanel.Show(GroupedInspectionActivity.this, "Saving inspection...");
                      Customer.SaveCustomer(this, 0);
                    }
                break;
        }
    }


    @Override
    public boolean validate(){
        // Passes only when the procedure reports at least one service done.
        if(AppController.getSelectedInspection().getCustomer().getProcedure().get_HaveServiceDone()){
            return true;
        }
        Utilities.showToast(this, "Select at least one service.");
        return false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // InspectionActivity hands the result on through the shared adapter; once is enough
    }


    @Override
    protected void startFindCustomerActivity() {
        // Started with startActivity, so no result comes back to onActivityResult.
        Intent intent = new Intent(this, FindCustomerActivity.class);
        startActivity(intent);
    }

    protected void startCustomerCheckinActivity() {
        Intent intent = new Intent(this, CustomerCheckinActivity.class);
        startActivity(intent);
    }

    @Override
    public void searchStateCarfax(String data) {

    }

    @Override
    public void on_NetworkFinish(Utilities.RequestType requestType, Utilities.ApiCalled apiCalled, String result) {

    }

}
