/*
 * Drives the screen where one inspection's procedure services are reviewed and submitted. onCreate
 * watches the process lifecycle to store the selected inspection when the app is backgrounded,
 * then requests the procedure's services with the store id and shows a loading panel. Results
 * arrive in onNetworkFinish, which fills the procedure on AppController's selected inspection,
 * reads the completion_required and allow_video flags, and only then builds the adapter.
 * Submitting validates, saves the customer, and on that response saves the inspection. A
 * non-pre-draft inspection response closes the screen. Media picks return through onActivityResult
 * and are routed by mediaType to the adapter or to its brakes or tires modal.
 */
package cherry.android.com.cherry;

import Adapters.ProcedureServicesAdapter;

import Controllers.InspectionController;

import Models.Customer;
import Models.CustomerGsonAux;
import Models.Inspection;
import Models.InspectionViewModels.InspectionButtonImage;
import Models.MyException;
import Models.Service.Service;

import Networking.ResultError;

import Utils.CherryAPI;
import Utils.LoadingPanel;
import Utils.Utilities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InspectionActivity
            extends
                ServicesDelegateActivity
            implements
                View.OnClickListener,
                InspectionController.NetworkFinish,
                SearchStateDelegateActivity.SearchStateInterface,
                ProcedureServicesAdapter.ServicesInterface {

    protected Button customerInfoButton;
    protected Button backButton;
    protected TextView txtHeader;
    /**
     * Null until the procedure services response has been handled and the list view found;
     * onActivityResult depends on it.
     */
    ProcedureServicesAdapter adapter;
    TextView updateInspection;
    /**
     * Created once per activity instance, registered on the process lifecycle in onCreate and
     * removed in onDestroy.
     */
    private LifecycleObserver lcObserver;
    /**
     * Set from the response's completion_required flag. While false, the submit label is not
     * updated and incomplete services do not block validation.
     */
    private boolean servicesMandatory = false;
    /**
     * Overwritten by optBoolean after a successful services response, so a response without
     * allow_video turns video off.
     */
    private boolean allowVideo = true;

    /**
     * Each view lookup is null-checked, so the layout may leave out any of these buttons.
     */
    protected void initViews(){
        AppController.functionReport();
        customerInfoButton = findViewById(R.id.customerInfoButton);
        backButton = findViewById(R.id.cancelButton);

        updateInspection = findViewById(R.id.updateInspection);
        if (updateInspection != null){
            updateInspection.setOnClickListener(this);
        }

        if (customerInfoButton != null){
            customerInfoButton.setOnClickListener(this);
        }

        if (backButton != null){
            backButton.setOnClickListener(this);
        }


        txtHeader = findViewById(R.id.headerTextView);
        // A header left blank in the layout falls back to "New Customer"; onResume may replace it.
        if(txtHeader != null && txtHeader.getText().toString().trim().equals("")){
            txtHeader.setText("New Customer");
        }
        // On the call from onCreate servicesMandatory is still false, so the label only changes
        // once the procedure response has set the flag.
        updateSubmitText();
    }

    /**
     * Shows "Submit Inspection (done/total)" only when services are mandatory and an inspection is
     * selected.
     */
    private void updateSubmitText() {
        Inspection selectedInspection = AppController.getSelectedInspection();
        if (servicesMandatory && selectedInspection != null){
            int total = selectedInspection.getCustomer().getProcedure().getServices().size();
            // checkServices(false) counts services with no item type, so this holds the completed
            // count. With 5 services and 2 unfinished, the label reads "Submit Inspection (3/5)".
            int remaining = total - checkServices(false);
            updateInspection.setText(String.format("Submit Inspection (%d/%d)", remaining, total));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppController.getBackgroundInspection(this);
        // The customer's name is used as the header only when an inspection is selected, the
        // inspection list is non-empty and the name is non-null and non-empty. Every other case
        // shows "New Customer".
        if(AppController.getSelectedInspection() != null){
            if(AppController.getInspections().size() > 0){
                if(AppController.getSelectedInspection().getCustomer().getFullName() == null){
                    if(txtHeader != null)
                        txtHeader.setText("New Customer");
                }else{
                    if(AppController.getSelectedInspection().getCustomer().getFullName().equals("")){
                        if(txtHeader != null)
                            txtHeader.setText("New Customer");
                    }else{
                        txtHeader.setText(AppController.getSelectedInspection().getCustomer().getFullName());
                    }
                }
            }else{
                if(txtHeader != null)
                    txtHeader.setText("New Customer");
            }
        }else{
            if(txtHeader != null)
                txtHeader.setText("New Customer");
        }
    }

    private void setRecyclerView(){
        AppController.functionReport();
        RecyclerView mRecyclerView = findViewById(R.id.servicesList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);

        ((LinearLayoutManager)mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);

        if(mRecyclerView != null){
            mRecyclerView.setLayoutManager(mLayoutManager);
            // The adapter works on the procedure's own services list and reports back through this
            // activity's ServicesInterface callbacks.
            adapter = new ProcedureServicesAdapter(AppController.getSelectedInspection().getCustomer().getProcedure().getServices(), this);
            mRecyclerView.setAdapter(adapter);
        }
        // Refreshes the submit label once the list exists, because the flag may already be set by
        // now.
        updateSubmitText();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppController.functionReport();
        setContentView(R.layout.activity_inspection);

        // Store the current inspection when the app goes to the background
        if (lcObserver == null) {
            // The ON_STOP handler saves whichever inspection is selected when the whole app stops,
            // not just when this screen stops.
            lcObserver = new LifecycleObserver() {
                @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
                private void onAppBackgrounded() {
                    AppController.setBackgroundInspection(InspectionActivity.this, AppController.getSelectedInspection());
                }
            };
        }
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lcObserver);
        String procedure_id;
        initViews();
        // A new inspection takes its id from the customer's procedure, an existing one from its
        // own procedure field. ECI users starting a new inspection are sent straight to check-in.
        if(AppController.getSelectedInspection().isNewInspection())
        {
            procedure_id = AppController.getSelectedInspection().getCustomer().getProcedure().getId();
            if(AppController.getCurrentUser().isECI()){
                startFindCustomerActivity();
            }
        }
        else
        {
            procedure_id = Integer.toString(AppController.getSelectedInspection().procedure.id);
        }

        String store_id = AppController.getCurrentUser().getSelectedStore().getId();
        try{
            InspectionController procedureServicesController = new InspectionController(
                    InspectionActivity.this,
                    Utilities.ApiCalled.GET_PROCEDURE_SERVICES,
                    Utilities.RequestType.Request
            );
            // Requests PROCEDURES/<procedure id>?store_id=<store id>. The reply comes back as
            // GET_PROCEDURE_SERVICES in onNetworkFinish or onNetworkError, and both hide the
            // panel.
            procedureServicesController.execute(CherryAPI.getApiUrl(this)+CherryAPI.PROCEDURES+"/"+procedure_id+"?store_id="+store_id, AppController.getAuth_token());
            LoadingPanel.Show(this);
        }catch (MyException ex){
            Toast.makeText(InspectionActivity.this, ex.getMessage() , Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The system back action is replaced by the save prompt, so back alone never leaves the
     * screen.
     */
    @Override
    public void onBackPressed(){
        saveOnBackPress();
    }

    @Override
    public void onDestroy() {
        if (lcObserver != null) {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(lcObserver);
        }
        super.onDestroy();
    }

    /**
     * "Yes" starts the save chain with exit flag 1, while the submit button passes 0. "No" closes
     * the screen and keeps no changes.
     */
    protected void saveOnBackPress(){
        new AlertDialog.Builder(this)
                .setTitle("Save inspection")
                .setMessage("Would you like to save before exiting?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        LoadingPanel.Show(InspectionActivity.this, "Saving Inspection...");
                        Customer.SaveCustomer(InspectionActivity.this, 1);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Utilities.showToast(InspectionActivity.this, "Exited without save");
                        finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }


    /**
     * Reads the customer save reply with Gson. Malformed JSON is logged and ignored. Otherwise the
     * server's customer id and the last vehicle are copied onto the selected inspection.
     */
    public void UpdateCustomerInformationAfterSave(String response){
        Gson gson = new Gson();
        CustomerGsonAux loadedVehicle;
        try{
            loadedVehicle = gson.fromJson(response, CustomerGsonAux.class);
        }
        catch(JsonSyntaxException e){
            e.printStackTrace();
            loadedVehicle = null;
        }

        if(loadedVehicle != null){
            AppController.getSelectedInspection().getCustomer().setId(loadedVehicle.id);
            AppController.getSelectedInspection().setVehicle(loadedVehicle.get_last_vehicle());
        }
    }

    /**
     * Handles replies by request: services load and list setup, inspection save, and customer save
     * followed by inspection save. A 404 on the customer save still goes on to the inspection
     * save. Any other non-200 code gets an error toast.
     */
    @Override
    public void onNetworkFinish(Utilities.RequestType requestType, Utilities.ApiCalled calledFor, String body, int responseCode, Integer exitOnFinish) {
        AppController.functionReport();
        if (responseCode == 200) {
            switch (calledFor) {
                case GET_PROCEDURE_SERVICES:
                    // A new inspection with no saved services loads the full service list from the
                    // response. Otherwise only services missing from the stored ones are added,
                    // and customer fields are refilled from a vehicle that carries its owner.
                    if(AppController.getSelectedInspection().isNewInspection() && AppController.getSelectedInspection().inspections_services.size() == 0) {
                        Log.d("Inspection", "Is new");
                        AppController.getSelectedInspection().getCustomer().getProcedure().loadServicesFromString(body, this);
                    }
                    else {
                        Log.d("Inspection", "Not new");
                        AppController.getSelectedInspection().getCustomer().getProcedure().addMissingServices(body, this);
                        // A vehicle whose user_id is non-zero carries its owner, so its name,
                        // region and id refill the customer, and its plate state, expiry and the
                        // inspection's mileage go into the vehicle setters.
                        if (AppController.getSelectedInspection().getVehicle()!= null && AppController.getSelectedInspection().getVehicle().user_id != 0) {

                            AppController.getSelectedInspection().getCustomer().setFullName(AppController.getSelectedInspection().getVehicle().name);
                            AppController.getSelectedInspection().getCustomer().setCountry(AppController.getSelectedInspection().getVehicle().country);
                            AppController.getSelectedInspection().getCustomer().setState(AppController.getSelectedInspection().getVehicle().state);
                            AppController.getSelectedInspection().getCustomer().setId(Integer.toString(AppController.getSelectedInspection().getVehicle().user_id));
                            AppController.getSelectedInspection().getVehicle().setLicenseState(AppController.getSelectedInspection().getVehicle().license_plate_state);
                            AppController.getSelectedInspection().getVehicle().setLicenseStateExpiration(AppController.getSelectedInspection().getVehicle().license_expiration_date);
                            AppController.getSelectedInspection().getVehicle().setMileage(AppController.getSelectedInspection().mileage);
                            Log.d("InspectionId", ""+AppController.getSelectedInspection().getId());
                            Log.d("customerId", ""+AppController.getSelectedInspection().getCustomer().getId());
                        }
                        // After these steps the header shows the customer's current full name.
                        if(AppController.getSelectedInspection().getCustomer() != null) {
                            txtHeader.setText(AppController.getSelectedInspection().getCustomer().getFullName());
                            if( AppController.getSelectedInspection().getCustomer().getFullName() != null && AppController.getSelectedInspection().getCustomer().getFullName().trim().equals("")) {
                            }
                        } 
                    }
                    try {
                        JSONObject procedure = new JSONObject(body);
                        // optBoolean gives false when the key is absent, so a procedure without
                        // the flag keeps submission unrestricted.
                        servicesMandatory = procedure.optBoolean("completion_required");
                        if (servicesMandatory) updateSubmitText();
                        allowVideo = procedure.optBoolean("allow_video");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The list is built only after the services are loaded, so the adapter starts
                    // with the final list.
                    LoadingPanel.HideLoad();
                    setRecyclerView();
                    break;
                case SaveAndUpdateInspection:
                    // A pre-draft save only records the server id on the inspection. The screen
                    // stays open and the loading panel is left as it is.
                    if(AppController.getSelectedInspection().pre_draft == 1){
                        try {
                            JSONObject inspection = new JSONObject(body);
                            if (inspection.has("id"))
                                AppController.getSelectedInspection().setId(inspection.getString("id") );
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }else{
                        // After a Create save the inspection is removed from the local list at the
                        // selected index before the screen closes.
                        if(requestType == Utilities.RequestType.Create)
                            AppController.getInspections().remove(AppController.getSelectedInspectionIndex());
                        LoadingPanel.HideLoad();
                        Utilities.showToast(this, "Successfully Submitted");
                        finish();
                    }
                    break;
                // The exit flag passed to the customer save travels on to the inspection save. A 1
                // from the back prompt and a 0 from the submit button reach saveInspection
                // unchanged.
                case SaveAndUpdateCustomer:
                    UpdateCustomerInformationAfterSave(body);
                    if(requestType == Utilities.RequestType.Update)
                        Utilities.showToast(this, "Customer / Vehicle updated");
                    else
                        Utilities.showToast(this, "Customer / Vehicle created");
                    Inspection.saveInspection(
                        this,// context
                        exitOnFinish// exit after finish
                    );
                    break;
                default:
                    Utilities.showToast(this, "Something is wrong");
                    LoadingPanel.HideLoad();
                    break;
            }
        }else if(responseCode == 404 && calledFor.equals(Utilities.ApiCalled.SaveAndUpdateCustomer)){
            Inspection.saveInspection(
                    InspectionActivity.this,// context
                    exitOnFinish// exit after finish
            );
        }else{
            Utilities.showToastLong( this, "An unexpected error has occurred with code : " +responseCode + ",please try again or contact support." );
            LoadingPanel.HideLoad();
        }
    }

    /**
     * The panel is hidden first for every error. A 403 gets a fixed message, and other codes show
     * the server message for the three known request types only.
     */
    @Override
	public void onNetworkError(Utilities.ApiCalled calledFor, ResultError error) {
		LoadingPanel.HideLoad();
		if(error.code == 403){
			Utilities.showToast(this, "Unauthorized user");
		}else{
			switch (calledFor) {
			case GET_PROCEDURE_SERVICES:
				Utilities.showToastLong(this, "Error when try to get procedure services, - "+error.message );
				break;
			case SaveAndUpdateInspection:
				Utilities.showToastLong(this, "Error: "+ error.message );
				break;
			case SaveAndUpdateCustomer:
				Utilities.showToastLong(this, "Error: "+ error.message );
				break;
			}
		}
		
	}


    @Override
    public void onClick(View v){
        switch(v.getId()){
            case R.id.customerInfoButton:
                // The panel shown here is not hidden by startFindCustomerActivity.
                LoadingPanel.Show(this);
                startFindCustomerActivity();
                break;
            case R.id.cancelButton:
                saveOnBackPress();
                break;
            case R.id.updateInspection:
                if (validate()) {
                    LoadingPanel.Show(InspectionActivity.this, "Saving inspection...");
                    // Nothing is saved when validation fails. validate has already shown the
                    // reason to the user.
                    Customer.SaveCustomer(InspectionActivity.this,
                            0);// 0 = do not finish on network success
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks run in order: at least one service done, then mandatory services complete, then
     * mileage. The first failure shows its own toast or dialog and stops the checks.
     */
    @Override
    public boolean validate() {
        if(AppController.getSelectedInspection().getCustomer().getProcedure().get_HaveServiceDone()) {
            // checkServices(true) shows the list of unfinished services before returning their
            // count.
            if (servicesMandatory && AppController.getSelectedInspection() != null && checkServices(true) > 0)
                return false;
            String mileage = AppController.getSelectedInspection().getVehicle().getMileage();
            // A null or empty mileage counts as 0. With mileage required, "950" or an empty value
            // is rejected and "1200" passes.
            int mileageInt = mileage != null && !mileage.isEmpty() ? Integer.parseInt(mileage) : 0;
            if (AppController.getCurrentUser().getSelectedStore().isRequireMileage() && mileageInt < 1000) {
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("Milage")
                        .setMessage("Please check mileage again")
                        .setPositiveButton(android.R.string.ok, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                return false;
            }
            return true;
        }
        else{
            Utilities.showToast(this, "Select at least one service.");
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultdata) {
        super.onActivityResult(requestCode, resultCode, resultdata);

        // Cancelled results are dropped here. That includes the denied-permission case from
        // onRequestPermissionsResult, whose null intent then never reaches the getIntExtra call.
        if (resultCode != RESULT_OK) return;

        // The tire modals' Bluetooth and location request codes go straight to the active
        // variant, without the media-position extra. useNewTires picks between tiresModalv2 and
        // tiresModal, so it must match the variant the adapter opened.
        if(requestCode == TiresModal.REQUEST_ENABLE_BT || requestCode == TiresModal.REQUEST_ACCESS_COARSE_LOCATION){
            if(AppController.getCurrentUser().getSelectedStore().useNewTires()) {
                adapter.tiresModalv2.onActivityResult(requestCode, resultCode, resultdata);
            }else{
                adapter.tiresModal.onActivityResult(requestCode, resultCode, resultdata);
            }
            return;
        }
        
        // Media results carry their own request type in the REQUEST_TYPE extra, falling back to
        // LIBRARY_REQUEST when absent. The originating row is attached as "position" so the
        // receiving handler knows which service to update.
        int mediaRequestType = resultdata.getIntExtra(ProcedureServicesAdapter.REQUEST_TYPE, ProcedureServicesAdapter.LIBRARY_REQUEST);
        resultdata.putExtra("position", mediaPosition);
        if (mediaType == ServiceType.GENERAL) {
            adapter.onActivityResult(mediaRequestType, resultCode, resultdata);
        } else if (mediaType == ServiceType.BRAKES) {
            adapter.brakesModal.onActivityResult(mediaRequestType, resultCode, resultdata);
        } else if (mediaType == ServiceType.TIRES) {
            if(AppController.getCurrentUser().getSelectedStore().useNewTires()) {
                adapter.tiresModalv2.onActivityResult(mediaRequestType, resultCode, resultdata);
            }else{
                adapter.tiresModal.onActivityResult(mediaRequestType, resultCode, resultdata);
            }
        }
        // The list is redrawn after every media result, whichever handler took it.
        adapter.notifyDataSetChanged();
    }

    /**
     * A permission answer is turned into an activity result so the tires modal handles both
     * through one path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The tires modal asks for location here and waits for the answer as that request's result
        if (requestCode == TiresModal.REQUEST_ACCESS_COARSE_LOCATION) {
            // An empty grant array, as when the request is interrupted, counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            onActivityResult(requestCode, granted ? RESULT_OK : RESULT_CANCELED, null);
        }
    }

    /**
     * Returns the number of services without an item type and, when asked and any are unfinished,
     * shows a dialog naming them. An empty list returns 0 and shows nothing.
     */
    private int checkServices(boolean showAlert){
        int complete = AppController.getSelectedInspection().getCustomer().getProcedure().getServices().size();
        List<String> missingServices = new ArrayList<>();
        for(Service s : AppController.getSelectedInspection().getCustomer().getProcedure().getServices()){
            if(s.getItemType()==null) {
                missingServices.add(s.getName());
            } else {
                // complete starts at the total and drops once per finished service, so it ends
                // equal to the number of names in missingServices.
                complete--;
            }
        }
        if (complete > 0 && showAlert) {
            String missingMessage = "Services ";
            if (complete == 1) {
                // With a single name, "Services " becomes "Service ", giving for example "Service
                // Wipers needs to be completed".
                missingMessage = missingMessage.replaceAll("s $", " ") + missingServices.get(0) + " needs to be completed";
            } else {
                for (String service : missingServices) {
                    // complete - 1 is the index of the last name, so ["A","B","C"] gives "Services
                    // A, B, and C need to be completed". The match is by name, so an earlier
                    // service named like the last one also gets "and".
                    if ((missingServices.get(complete - 1).equals(service)))
                        missingMessage += "and " + service + " ";
                    else
                        missingMessage += service + ", ";
                }
                missingMessage += "need to be completed";
            }
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("Mandatory Services Missing")
                    .setMessage(missingMessage)
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
        return complete;
    }

    /**
     * ECI users go to customer check-in, all others to the customer search screen.
     */
    protected void startFindCustomerActivity(){
        if(AppController.getCurrentUser().isECI()) {
            Intent intent = new Intent(InspectionActivity.this, CustomerCheckinActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(InspectionActivity.this, FindCustomerActivity.class);
            startActivity(intent);
        }
    }


    /**
     * These three callbacks from the implemented interfaces do nothing on this screen.
     */
    @Override
    public void tiresOpened() {

    }

    @Override
    public void on_NetworkFinish(Utilities.RequestType requestType, Utilities.ApiCalled calledFor, String response){

    }

    @Override
    public void searchStateCarfax(String state){

    }

    /**
     * Called by the adapter when an item is completed, so the submit count stays current.
     */
    @Override
    public void onCompletedItem() {
        updateSubmitText();
    }

    @Override
    public void startMediaSelect(ServiceType type, InspectionButtonImage camera_button) {
        // Before the first general media pick on a new inspection, it is saved as a pre-draft.
        // onNetworkFinish stores the returned id without closing the screen.
        if (AppController.getSelectedInspection().isNewInspection() && type == ServiceType.GENERAL) {
            Inspection.saveInspection(
                    InspectionActivity.this,// context
                    0,// do not finish on network success
                    1);// only for first-time pre-draft saving to get images back
        }

        // The camera button is stored on the service at mediaPosition only for general services,
        // and only when a row is chosen (-1 is none).
        if (mediaPosition >= 0 && !type.equals(ServiceType.TIRES) && !type.equals(ServiceType.BRAKES)) {
            Service serv = AppController.getSelectedInspection().getCustomer().getProcedure().getServices().get(mediaPosition);
            serv.camera_button = camera_button;
        }
        Intent intent = new Intent(this, MediaSelectActivity.class);
        intent.putExtra("allowVideo", allowVideo);
        // The picker answers on request code MEDIA_REQUEST, and onActivityResult then dispatches
        // on the REQUEST_TYPE extra rather than on this code.
        startActivityForResult(intent, ProcedureServicesAdapter.MEDIA_REQUEST);
    }

}
