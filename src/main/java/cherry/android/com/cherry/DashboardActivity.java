/*
 * Runs the signed-in home screen: a store picker, a completion gauge, the selected store's
 * procedure list, and entries to inspections and logout. onCreate builds the networking helpers
 * and views. Each onResume first reopens a stored background inspection if there is one, then
 * requests completion, procedures and, for admins, the store list while a progress dialog shows.
 * Responses return through onNetworkFinish, which parses each by request type, refreshes the
 * matching view and clears wait flags; the dialog closes only once both the procedures and stores
 * flags are false. User and store state lives in AppController.
 */
package cherry.android.com.cherry;

import Adapters.InspectionTypeAdapter;

import CherryException.ProcedureException;

import Models.Inspection;
import Models.Store;

import Networking.Networking;
import Networking.StoreNetworking;
import Networking.UserNetworking;

import Utils.Utilities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.metrics.MetricsManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends AppCompatActivity implements View.OnClickListener, Networking.iNetwork {
    UserNetworking userNet;
    StoreNetworking storeNet;
    /**
     * Wait flags: set when the procedures or stores request goes out, cleared by its response or
     * by request type 0; handleFinishRequest closes the progress dialog only when both are false.
     */
    boolean isProceduresWaiting;
    boolean isStoresWaiting;
    /**
     * Starts true so the first resume asks for completion; showHideCompletion records the panel's
     * last visibility here, and a hidden panel stops later resumes from asking again.
     */
    boolean showCompletion = true;
    ProgressDialog progressDialog;
    RelativeLayout inspectionContainer;
    RelativeLayout logoutContainer;
    RelativeLayout latestInspectionContainer;
    Spinner storeSpinner;


    protected void initViews() {
        progressDialog = new ProgressDialog(DashboardActivity.this);
        progressDialog.setMessage("Getting all stores...");
        progressDialog.setCanceledOnTouchOutside(false);
        // after the dialog: the spinner may report its first selection at once
        this.setStoreSpinner();

        logoutContainer = this.findViewById(R.id.logoutContainer);
        inspectionContainer = this.findViewById(R.id.inspectionsContainer);
        latestInspectionContainer = this.findViewById(R.id.latestInspectionsContainer);

        // Each container is optional; a missing one simply gets no click handling.
        if (logoutContainer != null) logoutContainer.setOnClickListener(this);
        if (inspectionContainer != null) inspectionContainer.setOnClickListener(this);
        if (latestInspectionContainer != null) latestInspectionContainer.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MetricsManager.register(this.getApplication());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        storeNet = new StoreNetworking(this);
        userNet = new UserNetworking(this);
        this.initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.checkForCrashes();
        // A found background inspection starts InspectionActivity and keeps the inspection list;
        // otherwise any list left from earlier is cleared. The requests below run either way.
        if (!checkForBackgroundInspection()) {//no inspection in background
            AppController.setInspections(null);
        }

        if (AppController.getCurrentUser() != null) {
            if (this.showCompletion) {
                storeNet.getCompletion();
            }
            // The selected store is expected to be set here; setStoreSpinner, run from onCreate,
            // assigns store 0 when none is selected.
            storeNet.getProcedures(AppController.getCurrentUser().getAuth_token(), AppController.getCurrentUser().getSelectedStore().getId());
            isProceduresWaiting = true;
            // Only admins fetch the store list, so for other users isStoresWaiting stays false and
            // the dialog waits on procedures alone.
            if (AppController.getCurrentUser().isAdmin()) {
                storeNet.getStores(AppController.getCurrentUser().getAuth_token());
                isStoresWaiting = true;
            }
            progressDialog.show();
        } else {
            // Without a user, no request is sent and the progress dialog is not shown.
            Toast.makeText(this, "Session ended", Toast.LENGTH_LONG).show();
        }
    }

    private void checkForCrashes() {
        CrashManager.register(this);
    }

    /**
     * Builds a fresh adapter over the selected store's procedures on every call; a layout without
     * the list skips the binding.
     */
    public void setRecyclerView() {
        AppController.functionReport();
        RecyclerView recyclerView = findViewById(R.id.listInspecitonTypes);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        if (recyclerView != null) {
            recyclerView.setLayoutManager(linearLayoutManager);
            InspectionTypeAdapter mAdapter = new InspectionTypeAdapter(AppController.getCurrentUser().getSelectedStore().getProcedures(), this);
            recyclerView.setAdapter(mAdapter);
        }
    }

    private void setStoreSpinner() {
        AppController.functionReport();
        if (storeSpinner == null) {
            storeSpinner = findViewById(R.id.storeSpinner);
        }
        if (AppController.getCurrentUser() != null) {
            // Names are copied in userStore order, so a spinner position is also the index passed
            // to setSelectedStore. Example: stores North and South; picking South gives position
            // 1.
            ArrayList<Store> userStore = AppController.getCurrentUser().getUserStore();
            String[] userStoreName = new String[userStore.size()];
            for (int x = 0; x < userStore.size(); x++) {
                userStoreName[x] = userStore.get(x).getName();
            }
            ArrayAdapter<String> storeSpinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, userStoreName);
            storeSpinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            storeSpinner.setAdapter(storeSpinnerArrayAdapter);
            storeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Each pick refetches completion even when the panel was hidden, so the panel
                    // can reappear, then refetches procedures; the stores flag is left as it is.
                    AppController.getCurrentUser().setSelectedStore(position);
                    storeNet.getCompletion();
                    storeNet.getProcedures(AppController.getCurrentUser().getAuth_token(), AppController.getCurrentUser().getSelectedStore().getId());
                    isProceduresWaiting = true;
                    progressDialog.setMessage("Getting store procedures...Please wait");
                    progressDialog.show();
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Defaults to the first store so the name lookup below has a store to read.
            if (AppController.getCurrentUser().getSelectedStore() == null) {
                AppController.getCurrentUser().setSelectedStore(0);
            }
            // getPosition matches by name and returns the first match, so two stores sharing a
            // name both select the earlier entry. Setting the selection may fire onItemSelected,
            // which sends the completion and procedures requests.
            storeSpinner.setSelection(storeSpinnerArrayAdapter.getPosition(AppController.getCurrentUser().getSelectedStore().getName()));
        } else {
            Toast.makeText(this, "The session has expired", Toast.LENGTH_LONG).show();
            Log.d("CurrentUserState", "Current user Is null when try to set StoreSpinner");
        }
    }

    @Override
    public void onNetworkFinish(int request_type, String response) {
        AppController.functionReport();
        switch (request_type) {
            case StoreNetworking.STORES:
                // This carries the stores array. The spinner is rebuilt from it.
                this.isStoresWaiting = false;
                try {
                    JSONArray storesArray = new JSONArray(response);
                    AppController.getCurrentUser().setStores(storesArray);
                    // Rebuilding installs a new adapter and listener and reapplies the current
                    // selection by name, which may trigger another procedures request.
                    this.setStoreSpinner();
                } catch (JSONException e) {
                    Log.d("parseArrayStores", e.getMessage(), e);
                }
                break;
            case StoreNetworking.PROCEDURES:
                // Cleared before loading so a failed load still lets the dialog close; on failure
                // the list already on screen is left as it was.
                this.isProceduresWaiting = false;

                try {
                    AppController.getCurrentUser().getSelectedStore().loadProceduresFromString(response);
                    Log.d("Procedures Loaded", "Loaded Procedures");
                    this.setRecyclerView();

                } catch (ProcedureException e) {
                    Utilities.showToast(this, "Unable to get all procedures.");
                }
                break;
            // Completion leaves both wait flags alone. A missing or null "completion" hides the
            // panel.
            case StoreNetworking.COMPLETION:
                try {
                    JSONObject completionResponse = new JSONObject(response);
                    if (completionResponse.has("completion") && !completionResponse.isNull("completion")) {
                        // optInt falls back to -1 for a value it cannot read as a number, and
                        // updateCompletion hides the panel for any negative value.
                        updateCompletion(completionResponse.optInt("completion", -1));
                    } else {
                        this.showHideCompletion(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // Clearing both means the handleFinishRequest call below closes the dialog even if a
            // stores or procedures response is still due.
            case 0:
                //stop waiting for both requests
                this.isProceduresWaiting = false;
                this.isStoresWaiting = false;

                break;
        }
        // Runs after every response type, including completion and unmatched types, so the dialog
        // check happens on each callback.
        this.handleFinishRequest();
    }

    @Override
    public void onClick(View view) {
        AppController.functionReport();
        switch (view.getId()) {
            case R.id.latestInspectionsContainer:
                startLatestInspections();
                break;
            case R.id.inspectionsContainer:
                startInspection();
                break;
            case R.id.logoutContainer:
                // The token is read and the logout request sent before clearCurrentUser, since the
                // token comes from the current user. The dashboard is not finished, so Back can
                // return here, where onResume shows "Session ended" if no user remains.
                this.userNet.logout(AppController.getCurrentUser().getAuth_token());
                AppController.clearCurrentUser(this);
                switchToLogin();
                break;
        }
    }

    private void handleFinishRequest() {
        AppController.functionReport();
        if (!this.isProceduresWaiting && !this.isStoresWaiting) {
            progressDialog.dismiss();
        }
    }

    /**
     * Returns true when a stored inspection was found; it becomes the only entry in the inspection
     * list, is selected at index 0, and InspectionActivity is started.
     */
    private boolean checkForBackgroundInspection() {
        Inspection inspection = AppController.getBackgroundInspection(this);
        if (inspection != null) {
            ArrayList<Inspection> inspections = new ArrayList<>();
            inspections.add(inspection);
            AppController.setInspections(inspections);
            AppController.setSelectedInspection(0);
            this.switchToInspection();
        }
        return inspection != null;
    }

    public void switchToLogin() {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivity(loginIntent);
    }

    public void switchToInspection() {
        Intent intent = new Intent(this, InspectionActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the list activity filtered to incomplete inspections; startLatestInspections opens the
     * same activity with the Recent type.
     */
    public void startInspection() {
        Intent inspectionIntent = new Intent(this, LatestInspectionsActivity.class);
        inspectionIntent.putExtra("type", Utilities.StatusType.Incomplete);
        startActivity(inspectionIntent);
    }

    public void startLatestInspections() {
        Intent inspectionIntent = new Intent(this, LatestInspectionsActivity.class);
        inspectionIntent.putExtra("type", Utilities.StatusType.Recent);
        startActivity(inspectionIntent);
    }

    protected void updateCompletion(int completion) {
        // Any negative value hides the panel and leaves the bar and text untouched.
        this.showHideCompletion(completion >= 0);

        if (completion >= 0) {
            // Bands: 0 to 50 red, 51 to 79 yellow, 80 and up green. Example: 50 stays red because
            // the yellow test is strictly greater than 50; 80 is green.
            int color = ResourcesCompat.getColor(this.getResources(), R.color.red_A700, null);
            if (completion > 50 && completion < 80) {
                color = ResourcesCompat.getColor(this.getResources(), R.color.yellow_A700, null);
            } else if (completion >= 80) {
                color = ResourcesCompat.getColor(this.getResources(), R.color.green_A700, null);
            }
            ProgressBar pbCompletion = this.findViewById(R.id.pbCompletion);
            pbCompletion.setProgress(completion);
            pbCompletion.setProgressTintList(ColorStateList.valueOf(color));

            TextView tvCompletionPercent = this.findViewById(R.id.tvCompletionPercent);
            // Example: 65 becomes "65%"; the doubled percent sign prints a literal one.
            tvCompletionPercent.setText(String.format("%d%%", completion));
            tvCompletionPercent.setTextColor(color);
        }
    }

    private void showHideCompletion(boolean show) {
        // Recorded so onResume skips the completion request while the panel is hidden.
        this.showCompletion = show;

        LinearLayout llCompletion = this.findViewById(R.id.llCompletion);
        if (show) {
            llCompletion.setVisibility(View.VISIBLE);
        } else {
            llCompletion.setVisibility(View.GONE);
        }
    }
}
