/*
 * Shows a periodically refreshed table of inspections of one status type, either recently
 * submitted ones still inside their edit window or drafts, and lets the user open one or share its
 * live feed. onCreate reads the status type from the launching intent and starts a
 * self-rescheduling runnable that resets the layout and requests the list. onNetworkFinish parses
 * the JSON reply into inspections and passes them to fillInspections, which inflates one table row
 * per inspection. The pause, resume and destroy callbacks stop and restart that polling. Tapping a
 * row stores the chosen inspection in AppController and opens InspectionActivity, while the share
 * button leads through a bottom sheet and an input dialog to a network call whose reply
 * LiveFeedDelegate reports.
 */
package cherry.android.com.cherry;

import Controllers.LatestInspectionController;

import Models.Inspection;
import Models.MyException;
import Models.StateClass;

import Network.NetworkDelegate;
import Network.NetworkHelper;

import Networking.ResultError;

import Utils.CherryAPI;
import Utils.LoadingPanel;
import Utils.Utilities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One screen instance serves one status type for its whole life; the type decides the title,
 * whether share controls appear and whether expired rows are dropped.
 */
public class LatestInspectionsActivity extends AppCompatActivity {

    /**
     * Read once from the intent extra "type" in onCreate and reused by every scheduled reload.
     */
    protected Utilities.StatusType type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The launching intent must carry a serializable StatusType under "type"; Log.d on the
        // next line dereferences it.
        type = (Utilities.StatusType) getIntent().getExtras().getSerializable("type");
        Log.d("TypeStatus", type.toString());

        // The handler must exist before the runnable runs, because run() posts its next call
        // through mHandler.
        mHandler = new Handler();
        // Runs the first load at once, on the calling thread, rather than waiting for the first
        // delay.
        m_Runnable.run();
    }

    @Override
    protected void onDestroy() {
        Log.d("LatAt", "Activity destroyed");
        // Drops every queued run of the runnable so no reload touches the layout after
        // destruction.
        mHandler.removeCallbacks(m_Runnable);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d("LatAt", "Activity Paused");
        // While paused, no reload fires; polling starts again only through onResume.
        mHandler.removeCallbacks(m_Runnable);
        super.onPause();
    }

    /**
     * Stays null until onCreate assigns it, which is what the check in onResume tests.
     */
    Handler mHandler = null;

    // Reloads the inspection list and schedules the next reload in 40 seconds
    private final Runnable m_Runnable = new Runnable() {
        public void run() {
            Log.d("LatAt", "Handler Activated");
            // Re-inflating the layout each time gives an empty table, so fillInspections never
            // stacks new rows on top of rows from the previous load.
            setContentView(R.layout.activity_latest_inspections);
            getInspectionsApi(type);
            // Posting itself again makes the refresh repeat every 40 seconds until callbacks are
            // removed.
            mHandler.postDelayed(m_Runnable, 40000);
        }

    };


    @Override
    protected void onResume() {
        Log.d("LatAt", "Activity Resumed");
        if (mHandler != null) {
            // Resumes polling with a shorter 10-second first delay; later runs keep the 40-second
            // interval set inside the runnable.
            mHandler.postDelayed(m_Runnable, 10000);
        }
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow enabled in onCreate, just closes this screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the loading panel, then hands the controller a two-element array: index 0 is the base
     * API URL joined with the path for this status type, index 1 is the current auth token.
     */
    public void getInspectionsApi(Utilities.StatusType type) {
        try {
            LoadingPanel.Show(this);
            LatestInspectionController latest = new LatestInspectionController(this, type);
            String[] urlAndToken = new String[2];
            urlAndToken[0] = CherryAPI.getApiUrl(this) + CherryAPI.GET_INSPECTIONS(type);
            urlAndToken[1] = AppController.getAuth_token();
            latest.execute(urlAndToken);

        } catch (MyException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }



    /**
     * Expects the reply body to be a JSON array of inspections, which Gson maps to a list through
     * the TypeToken.
     */
    public void onNetworkFinish(String result, Utilities.StatusType type) {
        Log.d("networkFinish", "LatestInspections");
        Gson gson = new Gson();
        List<Inspection> okInspections = gson.fromJson(result, new TypeToken<List<Inspection>>() {
        }.getType());
        fillInspections(okInspections, type);
    }

    /**
     * Hides the loading panel, then shows the error's message as a toast.
     */
    public void onNetworkError(ResultError error) {
        LoadingPanel.HideLoad();
        Utilities.showToast(this, error.message);
    }

    /**
     * Builds one row per inspection from the row layout, fills its texts and listeners, and adds
     * it to the table; for Recent, rows past the edit window are skipped. Any exception is caught
     * and shown as a toast, and the loading panel is hidden in every case.
     */
    public void fillInspections(List<Inspection> inspections, Utilities.StatusType type) {
        try {
            if (type == Utilities.StatusType.Recent) {
                getSupportActionBar().setTitle("Edit Submitted Inspections");
            } else {
                getSupportActionBar().setTitle("Draft inspections");
            }
            TableLayout tableLayout = findViewById(R.id.table_latest_inspections);
            // An empty list only reveals the empty-state text; the table stays empty.
            if (inspections.size() == 0) {
                TextView emptyText = findViewById(R.id.empty_table_text);
                emptyText.setVisibility(View.VISIBLE);
            } else {

                for (final Inspection item : inspections) {

                    TableRow tr = (TableRow) LayoutInflater.from(this).inflate(R.layout.custom_latest_row_adaptative, null);
                    // The row id is the inspection's temp_id, which the click handler logs.
                    tr.setId(item.temp_id);
                    tr.setClickable(true);
                    tr.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d("ROW CLICKED", "Row clicked " + String.valueOf(v.getId()));
                            // The shared inspection list is replaced by a one-element list holding
                            // this item, so index 0 selected next always points to it.
                            AppController.getInspections().clear();
                            ArrayList<Inspection> inspections = new ArrayList<>();
                            inspections.add(item);
                            AppController.setInspections(inspections);
                            AppController.setSelectedInspection(0);
                            finish();
                            switchToInspection();
                        }

                    });


                    LinearLayout share = tr.findViewById(R.id.share);

                    // Share controls appear only for Recent inspections; drafts hide the whole
                    // share area.
                    if (type == Utilities.StatusType.Recent) {
                        if (item.liveFeedUrl != null) {

                            final Button shareActivate = tr.findViewById(R.id.bShare);
                            TextView shareTime = tr.findViewById(R.id.tvShareTime);
                            share.setVisibility(View.VISIBLE);

                            if (item.shareTime != null) {
                                shareTime.setText("Shared at " + item.shareTime + " MT");
                            } else {
                                shareTime.setText("");
                            }


                            shareActivate.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    View sheetView = getLayoutInflater().inflate(R.layout.dialog_share, null);
                                    final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(LatestInspectionsActivity.this);

                                    TextView name = sheetView.findViewById(R.id.tvShareLiveFeed);
                                    name.setText("Cherry Inspection Feed");

                                    LinearLayout cancel = sheetView.findViewById(R.id.llCancel);
                                    LinearLayout text = sheetView.findViewById(R.id.llText);
                                    LinearLayout email = sheetView.findViewById(R.id.llEmail);

                                    // The Text option shows only when the user's selected store
                                    // allows texting; Email is always offered.
                                    if (AppController.getCurrentUser().getSelectedStore().isCanText()) {
                                        text.setVisibility(View.VISIBLE);
                                    } else {
                                        text.setVisibility(View.GONE);
                                    }

                                    cancel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            mBottomSheetDialog.dismiss();
                                        }
                                    });

                                    text.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            mBottomSheetDialog.dismiss();
                                            shareLiveFeed(item, "Text");
                                        }
                                    });

                                    email.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            mBottomSheetDialog.dismiss();
                                            shareLiveFeed(item, "Email");
                                        }
                                    });

                                    mBottomSheetDialog.setContentView(sheetView);
                                    mBottomSheetDialog.show();
                                    FrameLayout layout = mBottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                                    // Clearing the sheet container's background lets the inflated
                                    // layout's own background show.
                                    layout.setBackground(null);
                                }
                            });


                        } else {
                            // Without a live feed URL the share area still shows, but its button
                            // gets no click listener in this branch.
                            share.setVisibility(View.VISIBLE);
                        }
                    } else {
                        share.setVisibility(View.GONE);
                    }

                    // A missing vehicle yields "Unsaved Vehicle"; make, plate, state, year and
                    // customer name then keep whatever the row layout holds.
                    if (item.getVehicle() == null) {

                        TextView fName = tr.findViewById(R.id.custom_velhicemodel);
                        fName.setText("Unsaved Vehicle");

                    } else {
                        // The customer name view is filled only when the vehicle name is non-null
                        // and not blank after trimming.
                        if (!(item.getVehicle().name == null) && !item.getVehicle().name.trim().equals("")) {
                            TextView fName = tr.findViewById(R.id.custom_customer_name);
                            fName.setText(item.getVehicle().name);
                        }

                        if (item.getVehicle().getModel() == null) {
                            TextView fName = tr.findViewById(R.id.custom_velhicemodel);
                            fName.setText("Unsaved Vehicle");
                        } else if (item.getVehicle().getModel().equals("")) {
                            TextView fName = tr.findViewById(R.id.custom_velhicemodel);
                            fName.setText("Unsaved Vehicle");
                        } else {
                            TextView fName = tr.findViewById(R.id.custom_velhicemodel);
                            fName.setText(item.getVehicle().getModel());
                        }

                        TextView factory = tr.findViewById(R.id.custom_factory);
                        factory.setText(item.getVehicle().getMake());

                        TextView plate = tr.findViewById(R.id.custom_plate);
                        plate.setText(item.getVehicle().getLicense());

                        // Country and plate state together are turned into a full state name by
                        // StateClass.
                        String fullName = StateClass.GetFullStateName(item.getVehicle().country, item.getVehicle().license_plate_state);
                        TextView state = tr.findViewById(R.id.custom_state);
                        state.setText(fullName);

                        Integer year = item.getVehicle().getYear();
                        if (year != null) {
                            TextView yearText = tr.findViewById(R.id.custom_year_latest);
                            yearText.setText(year.toString());

                        }
                    }

                    TextView milage = tr.findViewById(R.id.custom_milage);
                    // mileage is printed as is through String.valueOf.
                    milage.setText(String.valueOf(item.mileage));
                    // Minutes left of the 120-minute edit window
                    long diff = 120 - Utilities.getDateDiffNew(item.created_at, TimeUnit.MINUTES);

                    if (type == Utilities.StatusType.Recent) {
                        // Example: created 45 minutes ago gives 120 - 45 = 75 and "75 Min left";
                        // created 130 minutes ago gives -10 and the row is never added.
                        if (diff < 0) {
                            continue;
                        }
                        TextView time_left = tr.findViewById(R.id.custom_timeleft);
                        time_left.setText(diff + " Min left");
                    } else {
                        // INVISIBLE rather than GONE hides the countdown and clock icon for drafts
                        // while keeping their space in the row.
                        tr.findViewById(R.id.custom_timeleft).setVisibility(View.INVISIBLE);
                        tr.findViewById(R.id.custom_clock_image).setVisibility(View.INVISIBLE);
                    }


                    tableLayout.addView(tr);
                }

                // Every row may have been skipped as expired.
                if (tableLayout.getChildCount() == 0) {
                    findViewById(R.id.empty_table_text).setVisibility(View.VISIBLE);
                }
                // Asks for a fresh layout pass after the rows have been added.
                tableLayout.requestLayout();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Unexpected error ocurred, " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Runs after both the normal path and the catch block, so the loading panel is hidden
        // whether or not filling failed.
        LoadingPanel.HideLoad();
    }

    /**
     * Here type is the channel, "Text" or "Email", not the status type field. Each channel sets
     * the dialog title, hint and keyboard type, and prefills the customer's phone or email when it
     * is non-empty.
     */
    private void shareLiveFeed(final Inspection item, final String type) {
        String title = "";
        String text = "";
        String message = "";
        int inputType = InputType.TYPE_CLASS_TEXT;

        if (type.equals("Text")) {
            title = "Text Live Feed";
            message = "Phone Number";
            inputType = InputType.TYPE_CLASS_PHONE;

            if (item.getCustomer().getPhone() != null && !item.getCustomer().getPhone().isEmpty()) {
                text = item.getCustomer().getPhone();
            }
        } else if (type.equals("Email")) {
            title = "Email Live Feed";
            message = "Email Address";
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;

            if (item.getCustomer().getEmail() != null && !item.getCustomer().getEmail().isEmpty()) {
                text = item.getCustomer().getEmail();
            }
        }

        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        final EditText input = new EditText(this);
        input.setHint(message);
        // The phone class or the email-address variation makes the keyboard match the field. The
        // unused default is plain text.
        input.setInputType(inputType);
        input.setText(text);
        alert.setView(input);

        alert.setPositiveButton("Send", new DialogInterface.OnClickListener() {
            // Left empty here because the real handler is attached to the button after the dialog
            // is shown.
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        // getButton returns the button only once the dialog has been shown, which is why the
        // listener swap comes after show().
        final AlertDialog dialog = alert.show();
        // Replaces the default handler so the dialog stays open on invalid input
        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = input.getText().toString();

                if (type.equals("Text")) {
                    // A number accepted by PhoneNumberUtils.isGlobalPhoneNumber closes the dialog
                    // and sends; otherwise the field shows an error and the dialog stays open for
                    // correction.
                    if (PhoneNumberUtils.isGlobalPhoneNumber(value)) {
                        dialog.dismiss();

                        // The inspection id is sent as the live feed id, together with the
                        // selected store's id and the entered phone number.
                        NetworkHelper.shareLiveFeedText(LatestInspectionsActivity.this, item.getId(), // liveFeedId
                                AppController.getCurrentUser().getSelectedStore().getId(),  // shopId
                                value,  //phone
                                new LiveFeedDelegate());
                    } else {
                        input.setError("Not a valid phone number");
                    }
                } else if (type.equals("Email")) {
                    // The address must fully match Android's EMAIL_ADDRESS pattern before the
                    // dialog closes and the request is sent.
                    if (Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                        dialog.dismiss();

                        NetworkHelper.shareLiveFeedEmail(LatestInspectionsActivity.this, item.getId(), // liveFeedId
                                AppController.getCurrentUser().getSelectedStore().getId(),  // shopId
                                value,  //email
                                new LiveFeedDelegate());
                    } else {
                        input.setError("Not a valid email address");
                    }
                }

            }
        });

    }

    protected void switchToInspection() {
        Intent act = new Intent(this, InspectionActivity.class);
        startActivity(act);
    }

    /**
     * Reports the outcome of a share request: any non-null reply counts as success, and a null
     * reply shows an error dialog.
     */
    private class LiveFeedDelegate implements NetworkDelegate.AsyncResponse {
        @Override
        public void processFinish(String result) {

            if (result != null) {

                try {
                    // The parsed object is discarded; a JSONException is only printed and the
                    // success dialog still follows.
                    new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                new AlertDialog.Builder(LatestInspectionsActivity.this)
                        .setTitle("Success")
                        .setMessage("The Live Feed has been shared. It may take a few minutes to reach its destination.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

            } else {
                new AlertDialog.Builder(LatestInspectionsActivity.this)
                        .setTitle("Error")
                        .setMessage("There was an issue sharing the Live Feed.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();


            }
        }

        /**
         * Shows the given message in a "Network Error" dialog; the OK listener is empty, and the
         * button's default handling closes the dialog.
         */
        private void failure(String message) {
            new AlertDialog.Builder(LatestInspectionsActivity.this)
                    .setTitle("Network Error")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }


}
