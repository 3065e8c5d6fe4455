/*
 * Robolectric tests for three screens outside the main inspection flow: the latest-inspections
 * list, the grouped inspection screen and a network test bench activity. Each test logs in through
 * the inherited login helper against the CherryApiServer held in the server field. It then drives
 * the screen by clicking its views and checks toasts, started intents and the rows the server
 * stored. Row and list helpers come from InspectionTest and LatestInspectionsTest, and logged
 * serialises bench actions by waiting for one new toast per click. Asynchronous work is awaited
 * with waitUntil on dialogs and the volleyInFlight counter, not with fixed delays.
 */
package cherry.android.com.cherry;

import static cherry.android.com.cherry.InspectionTest.layout;
import static cherry.android.com.cherry.InspectionTest.names;
import static cherry.android.com.cherry.InspectionTest.pressed;
import static cherry.android.com.cherry.InspectionTest.results;
import static cherry.android.com.cherry.InspectionTest.tap;
import static cherry.android.com.cherry.LatestInspectionsTest.PASSWORD;
import static cherry.android.com.cherry.LatestInspectionsTest.TESTER;
import static cherry.android.com.cherry.LatestInspectionsTest.list;
import static cherry.android.com.cherry.LatestInspectionsTest.submit;
import static cherry.android.com.cherry.LatestInspectionsTest.text;
import static cherry.stub.CherryApiServer.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import Utils.LoadingPanel;

public class OtherScreensTest extends AppTest {

    @Test
    public void thePendingScreenListsTheRecentInspectionsAndOpensOne() {
        // Submitting a completed inspection for a new customer gives the latest-inspections list a
        // row dated today to find later.
        submit(login(TESTER, PASSWORD), "Paula Pending", null);
        // the app starts again: the dashboard drops the inspections it held
        closeScreens();
        login(TESTER, PASSWORD);
        // IS_INCOMPLETE set to false selects the completed list, which the header assertion
        // confirms as "Latest Inspections".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PendingInspectionsActivity.class)
                .putExtra(PendingInspectionsActivity.IS_INCOMPLETE, false);
        PendingInspectionsActivity pending = Robolectric.buildActivity(PendingInspectionsActivity.class, intent).setup().get();
        assertEquals("Latest Inspections", ((TextView) pending.findViewById(R.id.headerTextView)).getText().toString());
        // Both conditions are needed: the progress dialog can close before every Volley request
        // has returned, and the rows are only complete once the in-flight count is back to zero.
        waitUntil(() -> !pending.progressDialog.isShowing() && volleyInFlight.get() <= 0);
        RecyclerView list = pending.findViewById(R.id.pendingCustomerList);
        // A RecyclerView holds no child views until it has been laid out, so the list is laid out
        // before getChildAt(0) is read.
        layout(list);
        // Name and date are joined into one string so one assertion checks both; the date is
        // formatted yyyy-MM-dd from the clock, so it matches only when the row was created on the
        // same day the test reads it.
        assertEquals("Paula Pending " + new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
                text(list.getChildAt(0), R.id.customerNamePendingInspectionsTextView) + " " + text(list.getChildAt(0), R.id.customerDateTextView));

        pending.findViewById(R.id.saveButton).performClick();
        Intent dashboard = shadowOf(pending).getNextStartedActivity();
        // Class name and flags are compared as one string, so a dashboard started without
        // FLAG_ACTIVITY_CLEAR_TOP fails the same assertion.
        assertEquals(DashboardActivity.class.getName() + " " + Intent.FLAG_ACTIVITY_CLEAR_TOP,
                dashboard.getComponent().getClassName() + " " + dashboard.getFlags());

        // Opening a row finishes the list screen and starts InspectionActivity, which waitForStart
        // then builds so its loading can be awaited.
        list.getChildAt(0).findViewById(R.id.pendingInspectionRowLinearLayout).performClick();
        assertTrue(pending.isFinishing());
        InspectionActivity inspection = waitForStart(pending, InspectionActivity.class);
        // LoadingPanel.dialog is static, so the wait also needs the adapter to be set before the
        // inspection's items can be read.
        waitUntil(() -> !LoadingPanel.dialog.isShowing() && inspection.adapter != null);
        // The reopened inspection shows OK pressed on item 1, so the result saved by the earlier
        // submit is loaded back.
        assertEquals(List.of("OK"), pressed(inspection, 1));
    }

    @Test
    public void theGroupedScreenOpensASelectedInspectionAndSubmitsIt() {
        // The drafts list is opened from the dashboard's inspectionsContainer.
        LatestInspectionsActivity drafts = list(login(TESTER, PASSWORD), R.id.inspectionsContainer);
        // the row selects the draft; the grouped screen is started for it in place of the inspection screen
        LatestInspectionsTest.table(drafts).getChildAt(0).performClick();
        assertEquals(InspectionActivity.class.getName(), shadowOf(drafts).getNextStartedActivity().getComponent().getClassName());
        // The grouped screen is built from an intent with no extras, so it takes the inspection to
        // show from the selection made by the row click, not from the intent.
        GroupedInspectionActivity grouped = Robolectric.buildActivity(GroupedInspectionActivity.class,
                new Intent(drafts, GroupedInspectionActivity.class)).setup().get();
        waitUntil(() -> !LoadingPanel.dialog.isShowing() && grouped.adapter != null);
        assertEquals("Maria Lopez", ((TextView) grouped.findViewById(R.id.headerTextView)).getText().toString());
        // The seven services come back in this order; the tap below uses index 6, the last of
        // them.
        assertEquals(List.of("Wiper Blades", "Engine Oil", "Front Lights", "Back Lights", "Brakes", "Tires", "Battery"), names(grouped));
        // no loading panel is left up
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }

        tap(grouped, 6, R.id.notApplicable);
        grouped.findViewById(R.id.updateInspection).performClick();
        waitUntil(grouped::isFinishing);
        assertEquals("Successfully Submitted", ShadowToast.getTextOfLatestToast());
        // The table still holds five inspections, so the submit updated inspection 3 in place
        // rather than adding a row, and its draft flag became "0".
        assertEquals(5, server.table("inspections").size());
        assertEquals("0", str(server.find("inspections", "3"), "draft"));
        // The stored result string at index 7 carries the na marker set by the not-applicable tap.
        assertEquals("203 na 0 null", results(server.find("inspections", "3")).get(7));
    }

    @Test
    public void theNetworkTestBenchReachesTheServerAndLogsOut() throws Exception {
        // the app is logged in first: the vehicle look-up sends its selected store
        DashboardActivity dashboard = login(TESTER, PASSWORD);
        // The bench activity's class is named in full because org.junit.Test is imported under the
        // same simple name.
        Activity bench = Robolectric.buildActivity(cherry.android.com.cherry.Tests.Test.class).setup().get();
        // The bench keeps its own login state: the dashboard login above does not let its store
        // fetch through until its own login button is used.
        logged(bench, R.id.getStoresButton, "Log in first");
        logged(bench, R.id.loginButton, "Logged in successfully");
        logged(bench, R.id.getStoresButton, "Retrieved Stores");
        logged(bench, R.id.getProceduresButton, "Retrieved Procedure");
        // a camera app takes the picture, whose thumbnail the services then carry
        ResolveInfo camera = new ResolveInfo();
        // Registering a resolver for ACTION_IMAGE_CAPTURE lets the bench's capture intent resolve
        // to an activity, so the click starts it for a result.
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(bench.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        bench.findViewById(R.id.btnTakePicture).performClick();
        Intent capture = shadowOf(bench).getNextStartedActivityForResult().intent;
        // The result returns a 4x4 bitmap under the "data" extra, where a capture intent without
        // an output file carries its thumbnail.
        shadowOf(bench).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        logged(bench, R.id.getServicesButton, "Retrieved Services");
        bench.findViewById(R.id.btnCreateInspection).performClick();
        // The created inspection is awaited by the table growing from five rows to six.
        waitUntil(() -> server.table("inspections").size() == 6);
        // with the selected procedure and its services, the first two rated
        JsonArray rows = lastInspection().getAsJsonArray("inspections_services");
        // Store id, procedure id, service count and the first two item types are joined so one
        // assertion shows all five values: store 1, procedure 10, seven services, rated rec and
        // att.
        assertEquals("1 10 7 rec att", str(lastInspection(), "store_id") + " " + str(lastInspection(), "procedure_id") + " " + rows.size()
                + " " + str(rows.get(0).getAsJsonObject(), "item_type") + " " + str(rows.get(1).getAsJsonObject(), "item_type"));
        // The dashboard's list now holds two rows.
        assertEquals(2, LatestInspectionsTest.rows(list(dashboard, R.id.inspectionsContainer)).size());

        // the bench's plate: no stored customer has it until one is saved through the API
        logged(bench, R.id.getCustomerButton, "No Customer Found");
        // The customer is added with a plain HTTP POST that carries the app's current auth token,
        // without the bench.
        HttpURLConnection post = (HttpURLConnection) new URL(server.baseUrl() + "api/v1/customers").openConnection();
        post.setRequestProperty("Authorization", AppController.getAuth_token());
        post.setDoOutput(true);
        // setDoOutput must come before getOutputStream; the request is only completed when
        // getResponseCode is read.
        post.getOutputStream().write("{\"full_name\": \"Uma Young\", \"vehicles_attributes\": [{\"license\": \"Y393ZP\"}]}".getBytes());
        assertEquals(200, post.getResponseCode());
        logged(bench, R.id.getCustomerButton, "Retrieved Customer");
        // and the vehicle data has it until the registry drops it
        logged(bench, R.id.getVehicleButton, "Vehicle Found by license");
        // Removing the last vehicle_registry row takes away the entry the plate look-up found, so
        // the same button now reports no match.
        server.table("vehicle_registry").remove(server.table("vehicle_registry").size() - 1);
        logged(bench, R.id.getVehicleButton, "No Customer Found");

        bench.findViewById(R.id.logoutButton).performClick();
        // The logout request must finish before the next call, or the store fetch could still go
        // out with the old token.
        waitUntil(() -> volleyInFlight.get() <= 0);
        // the token is revoked
        logged(bench, R.id.getStoresButton, "FAILED REQUEST");
        // with no server, both searches fail, the plate search after its earlier 404 too
        server.stop();
        logged(bench, R.id.getVehicleButton, "FAILED REQUEST");
        logged(bench, R.id.getCustomerButton, "FAILED REQUEST");
    }

    // taps the button and waits for the bench to log the result
    static void logged(Activity bench, int button, String log) {
        // The count is taken before the click and the wait is for a strictly larger count, so a
        // toast repeating the previous text still counts as the new result.
        int shown = ShadowToast.shownToastCount();
        bench.findViewById(button).performClick();
        waitUntil(() -> ShadowToast.shownToastCount() > shown);
        assertEquals(log, ShadowToast.getTextOfLatestToast());
    }
}
