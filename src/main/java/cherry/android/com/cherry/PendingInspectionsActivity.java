/*
 * Shows the inspections for the current user's selected store, titled as those still to complete
 * or as the latest, depending on the IS_INCOMPLETE extra. onCreate shows a progress dialog and
 * asks InspectionNetworking for recent inspections. The result comes back through onNetworkFinish,
 * which dismisses the dialog, adds the parsed inspections to AppController and then builds the
 * list. isIncomplete sets the header text and is also passed to the adapter.
 */
package cherry.android.com.cherry;

import Adapters.PendingInspectionsAdapter;

import Models.Inspection;

import Networking.InspectionNetworking;
import Networking.Networking;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PendingInspectionsActivity extends AppCompatActivity implements
        View.OnClickListener, Networking.iNetwork {

    /**
     * Intent extra key; when it is missing the activity behaves as if it were true.
     */
    public static final String IS_INCOMPLETE = "is_incomplete";

    Button saveButton;
    Button cancelButton;
    boolean isIncomplete = true;

    TextView headerTextView;
    TextView noPendingInspectionsTextView;

    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_inspections);
        isIncomplete = getIntent().getBooleanExtra(IS_INCOMPLETE, true);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Retrieving recent inspections");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        // Needs a logged-in user with a selected store, since both are read here without null
        // checks.
        new InspectionNetworking(this).getRecentInspections(AppController.getCurrentUser().getSelectedStore().getId(),
                AppController.getCurrentUser().getAuth_token());
        initViews();
    }

    private void initViews() {
        try {
            headerTextView = findViewById(R.id.headerTextView);
            if(headerTextView != null){
                headerTextView.setText(isIncomplete?"Inspections to Complete":"Latest Inspections");
            }

            noPendingInspectionsTextView = findViewById(R.id.pendingInspectionsTextView);
            saveButton = findViewById(R.id.saveButton);
            if(saveButton!=null){
                saveButton.setOnClickListener(this);
                // The save button keeps no label but still opens the dashboard when tapped.
                saveButton.setText("");
            }
            cancelButton = findViewById(R.id.cancelButton);
            if(cancelButton != null){
                cancelButton.setVisibility(View.GONE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setRecyclerView() {
        AppController.functionReport();
        RecyclerView mRecyclerView = findViewById(R.id.pendingCustomerList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        ((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        if (mRecyclerView != null){
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setLayoutManager(mLayoutManager);
            // The adapter reads AppController.getInspections(), which is called after
            // appendInspections in onNetworkFinish, so it sees the newly parsed items.
            mRecyclerView.setAdapter(new PendingInspectionsAdapter(this, AppController.getInspections(), isIncomplete));

        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.logoutButton:
                Log.d("Dunno", "logoutButton");
                startLoginActivity();
                break;
            case R.id.branchRelativeLayout:
                Log.d("Dunno", "relative layout clicked");
                startPendingInspections();
                break;
            case R.id.saveButton:
                Log.d("Dunno", "savebuutonclicked");
                startDashboardActivity();
                break;
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing dashboard in the task instead of
     * stacking a new one on top of them.
     */
    protected void startDashboardActivity() {
        Intent i = new Intent(PendingInspectionsActivity.this, DashboardActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    protected void startPendingInspections() {
        // No IS_INCOMPLETE extra is added, so the restarted screen always uses the "to complete"
        // mode.
        Intent i = new Intent(PendingInspectionsActivity.this, PendingInspectionsActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    protected void startLoginActivity() {
        Intent intent = new Intent(PendingInspectionsActivity.this,
                LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingInspectionsActivity.this.startActivity(intent);
    }

    @Override
    public void onNetworkFinish(int returnCode, String result) {
        progressDialog.dismiss();
        // Any other return code only closes the progress dialog and leaves the list empty.
        if(returnCode == InspectionNetworking.RECENT_INSPECTIONS){
            AppController.appendInspections(Inspection.retrieveInspections(result));
            setRecyclerView();
        }


    }
}
