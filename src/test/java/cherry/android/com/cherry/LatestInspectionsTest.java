/*
 * Covers the two inspection lists opened from dashboard tiles, drafts and recently submitted,
 * along with reopening a draft and sharing a submitted inspection's live feed, all against the
 * stub server. Tests create data by submitting inspections through the inspection screen. They
 * then open a list, wait for its loading panel to close, and read the rows from its table layout.
 * The drafts list reloads on a timer that the tests drive by stepping the main looper's clock.
 * Sharing goes through a sheet dialog and then an input dialog, whose validation and the share row
 * it stores are both checked.
 */
package cherry.android.com.cherry;

import static cherry.android.com.cherry.InspectionTest.message;
import static cherry.android.com.cherry.InspectionTest.open;
import static cherry.android.com.cherry.InspectionTest.pressed;
import static cherry.android.com.cherry.InspectionTest.results;
import static cherry.android.com.cherry.InspectionTest.tap;
import static cherry.stub.CherryApiServer.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Models.Customer;
import Models.Service.LightService;
import Models.Service.Service;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import Utils.LoadingPanel;
import CustomUI.DelayedProgressDialog;

public class LatestInspectionsTest extends AppTest {
    static final String TESTER = "tester@example.com";
    static final String PASSWORD = "PASSWORD_PLACEHOLDER";

    @Test
    public void theDraftsListShowsTheStoresDraftsAndKeepsReloading() {
        DashboardActivity dashboard = login(TESTER, PASSWORD);
        dashboard.findViewById(R.id.inspectionsContainer).performClick();
        // Built with an ActivityController from the intent the dashboard started, instead of
        // through list(), so that the test can pause and resume this screen.
        ActivityController<LatestInspectionsActivity> screen = Robolectric.buildActivity(LatestInspectionsActivity.class,
                shadowOf(dashboard).getNextStartedActivity()).setup();
        LatestInspectionsActivity drafts = screen.get();
        // A zero-second reload only waits for the first load to finish.
        reload(drafts, 0);
        assertEquals("Draft inspections", drafts.getSupportActionBar().getTitle());
        assertEquals(List.of("F-150 Maria Lopez 2015 Ford ABC1234 TX - Texas 15000"), rows(drafts));
        View row = table(drafts).getChildAt(0);
        // Draft rows hide both the time left and the share button.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.custom_timeleft).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.share).getVisibility());

        // the draft is submitted elsewhere: the next reload, 40 s on, finds none
        server.find("inspections", "3").addProperty("draft", 0);
        reload(drafts, 40);
        assertEquals(List.of(), rows(drafts));
        // With no rows left, the empty-table text is shown.
        assertEquals(View.VISIBLE, drafts.findViewById(R.id.empty_table_text).getVisibility());

        // no reloads while in the background; back on screen, one within 10 s
        screen.pause();
        server.find("inspections", "3").addProperty("draft", 1);
        // While paused, a full minute passes with the draft flag back on, yet the table stays
        // empty, so no reload ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(List.of(), rows(drafts));
        screen.resume();
        // After the resume, ten one-second steps are enough for a reload to bring the draft back.
        reload(drafts, 10);
        assertEquals(1, rows(drafts).size());
    }

    @Test
    public void theRecentListShowsTheMinutesLeftAndLeavesOlderOnesOut() {
        DashboardActivity dashboard = login(TESTER, PASSWORD);
        // With 5 inspections already on the server, these two submissions get ids 6 and 7.
        submit(dashboard, "Olga Older", null);
        submit(dashboard, "Nina Newer", null);
        // the first one was begun 150 minutes before it was submitted
        server.find("inspections", "6").addProperty("created_at",
                OffsetDateTime.now().minusMinutes(150).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")));
        LatestInspectionsActivity recent = list(dashboard, R.id.latestInspectionsContainer);
        assertEquals("Edit Submitted Inspections", recent.getSupportActionBar().getTitle());
        // Only Nina Newer is listed: the inspection begun 150 minutes earlier is left out, while
        // the new one shows 120 minutes left.
        assertEquals(1, rows(recent).size());
        View row = table(recent).getChildAt(0);
        assertEquals("Nina Newer", text(row, R.id.custom_customer_name));
        assertEquals("120 Min left", text(row, R.id.custom_timeleft));
        assertEquals(View.VISIBLE, row.findViewById(R.id.share).getVisibility());
    }

    @Test
    public void aDraftReopensWithItsSavedResultsAndIsSavedAgainInPlace() {
        DashboardActivity dashboard = login(TESTER, PASSWORD);
        // A deep copy is taken because the server's table objects change in place when the draft
        // is saved; the copy lets the untouched rows be compared afterwards.
        JsonArray before = server.table("inspections").deepCopy();
        LatestInspectionsActivity drafts = list(dashboard, R.id.inspectionsContainer);
        InspectionActivity inspection = reopen(drafts, InspectionActivity.class);
        assertEquals("Maria Lopez", ((TextView) inspection.findViewById(R.id.headerTextView)).getText().toString());
        assertEquals(List.of("REC"), pressed(inspection, 0));
        assertEquals(List.of("OK"), pressed(inspection, 1));
        assertEquals(List.of("ATT"), pressed(inspection, 2));
        assertEquals(List.of("N/A"), pressed(inspection, 3));
        List<Service> services = AppController.getSelectedInspection().getCustomer().getProcedure().getServices();
        Service wipers = services.get(0);
        // The wipers come back with qty 2, the chosen comment, and map value 2 for rec.
        assertEquals("2 Torn rubber 2", wipers.getQty() + " " + wipers.getChosenComment() + " " + wipers.getMapValueNumber("rec"));
        assertEquals("http://127.0.0.1:8089/uploads/services/1/wipers.jpg", wipers.getPhoto_url());
        assertEquals(2, ((LightService) services.get(2)).getLights().get("att").size());
        // The brake photo is compared by file name only, cutting everything up to the last slash.
        assertEquals("3 27.5 /pad.jpg", services.get(4).getBrakes().get(0).getPadshoe() + " " + services.get(4).getBrakes().get(0).getRotor()
                + " " + services.get(4).getBrakes().get(0).getPhoto_url().replaceAll(".*/", "/"));
        assertEquals("4 DOT1234", services.get(5).getTires().get(0).getTreadDepth() + " " + services.get(5).getTires().get(0).getDotNumber());

        // OK on the seventh row is the only new choice, and submitting saves it over the draft.
        tap(inspection, 6, R.id.ok);
        inspection.findViewById(R.id.updateInspection).performClick();
        waitUntil(inspection::isFinishing);
        JsonArray after = server.table("inspections");
        // Still 5 inspections: the draft, id 3 at index 2, is updated in place, and every other
        // row equals its copy.
        assertEquals(5, after.size());
        for (int i : new int[]{0, 1, 3, 4}) {
            assertEquals(before.get(i), after.get(i));
        }
        JsonObject saved = server.find("inspections", "3");
        assertEquals("0", str(saved, "draft"));
        assertEquals(List.of("201 rec 2 Torn rubber", "202 ok 0 null", "130 att 1 Dim", "132 att 1 Dim", "145 na 0 null",
                "154 rec 1 Pads worn", "61 att 0 Low tread", "203 ok 0 null"), results(saved));
        // The ids run 1 to 8 in result order, with the new ok result last.
        assertEquals("[1, 2, 3, 4, 5, 6, 7, 8]", ids(saved.getAsJsonArray("inspections_services")).toString());
    }

    @Test
    public void aRecentInspectionsLiveFeedIsSharedByText() {
        // This account's store offers texting, so the text option shows in the share sheet.
        DashboardActivity dashboard = login("tech@example.com", "tech-pass");
        submit(dashboard, "Tom Texter", "8015550199");
        LatestInspectionsActivity recent = list(dashboard, R.id.latestInspectionsContainer);
        Dialog sheet = share(recent);
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.llText).getVisibility());
        sheet.findViewById(R.id.llText).performClick();
        // The phone is prefilled from the customer. call me is refused as not a phone number, and
        // then 8015550123 is sent.
        send(recent, "Text Live Feed", "8015550199", "call me", "Not a valid phone number", "8015550123");
        JsonObject shared = server.table("shares").get(0).getAsJsonObject();
        // The share row records inspection 6, store 3, the channel and the recipient.
        assertEquals("6 3 text 8015550123", str(shared, "inspection_id") + " " + str(shared, "store_id") + " "
                + str(shared, "by") + " " + str(shared, "to"));
        // offline, the share's progress spinner never comes up
        shadowOf(recent.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        share(recent).findViewById(R.id.llText).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(recent.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof DelayedProgressDialog));
    }

    @Test
    public void aStoreThatCannotTextSharesByEmailOnly() {
        DashboardActivity dashboard = login(TESTER, PASSWORD);
        submit(dashboard, "Erin Emailer", null);
        LatestInspectionsActivity recent = list(dashboard, R.id.latestInspectionsContainer);
        Dialog sheet = share(recent);
        // The text option is gone, so only email is offered, with the customer's address
        // prefilled.
        assertEquals(View.GONE, sheet.findViewById(R.id.llText).getVisibility());
        sheet.findViewById(R.id.llEmail).performClick();
        send(recent, "Email Live Feed", "erin@example.com", "erin@", "Not a valid email address", "erin.e@example.com");
        JsonObject shared = server.table("shares").get(0).getAsJsonObject();
        assertEquals("email erin.e@example.com", str(shared, "by") + " " + str(shared, "to"));
    }

    // an inspection submitted through the app, by a customer of that name
    static void submit(DashboardActivity dashboard, String name, String phone) {
        InspectionActivity inspection = open(dashboard, 0);
        tap(inspection, 1, R.id.ok);
        Customer customer = AppController.getSelectedInspection().getCustomer();
        customer.setFullName(name);
        customer.setPhone(phone);
        customer.setEmail(name.toLowerCase().replaceAll(" .*", "") + "@example.com");
        inspection.findViewById(R.id.updateInspection).performClick();
        // Waiting for the screen to finish makes sure the server has accepted the inspection
        // before the caller goes on.
        waitUntil(inspection::isFinishing);
    }

    // the dashboard tile opens the list, once loaded
    static LatestInspectionsActivity list(DashboardActivity dashboard, int tile) {
        dashboard.findViewById(tile).performClick();
        // The list must have started from the dashboard and its loading panel closed before any
        // rows are read.
        LatestInspectionsActivity list = waitForStart(dashboard, LatestInspectionsActivity.class);
        waitUntil(() -> !LoadingPanel.dialog.isShowing());
        return list;
    }

    static void reload(LatestInspectionsActivity list, int seconds) {
        // a second at a time, so each reload's reply is in before the clock moves on
        waitUntil(() -> !LoadingPanel.dialog.isShowing());
        // Each second of clock is followed by a wait, so a reload due in that second has its reply
        // applied. With seconds set to 0, only the first wait runs.
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            waitUntil(() -> !LoadingPanel.dialog.isShowing());
        }
    }

    // tapping the first row opens the inspection screen, once its services are in
    static <T extends InspectionActivity> T reopen(LatestInspectionsActivity list, Class<T> screen) {
        table(list).getChildAt(0).performClick();
        // Opening an inspection finishes the list first. The inspection is ready once loading has
        // ended and its adapter is set.
        assertTrue(list.isFinishing());
        T inspection = waitForStart(list, screen);
        waitUntil(() -> !LoadingPanel.dialog.isShowing() && inspection.adapter != null);
        return inspection;
    }

    static TableLayout table(Activity list) {
        return list.findViewById(R.id.table_latest_inspections);
    }

    static List<String> rows(Activity list) {
        List<String> rows = new ArrayList<>();
        // Each row becomes its seven fields joined by spaces, as in F-150 Maria Lopez 2015 Ford
        // ABC1234 TX - Texas 15000.
        for (int i = 0; i < table(list).getChildCount(); i++) {
            View row = table(list).getChildAt(i);
            List<String> texts = new ArrayList<>();
            for (int id : new int[]{R.id.custom_velhicemodel, R.id.custom_customer_name, R.id.custom_year_latest,
                    R.id.custom_factory, R.id.custom_plate, R.id.custom_state, R.id.custom_milage}) {
                texts.add(text(row, id));
            }
            rows.add(String.join(" ", texts));
        }
        return rows;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static Dialog share(LatestInspectionsActivity list) {
        // Only the first row's share button is used, and the dialog returned is the share sheet it
        // shows.
        table(list).getChildAt(0).findViewById(R.id.bShare).performClick();
        return ShadowDialog.getLatestDialog();
    }

    // the input dialog: prefilled, an invalid entry refused, a valid one sent and Success shown
    void send(LatestInspectionsActivity list, String title, String prefilled, String invalid, String error, String valid) {
        // Idling first lets the input dialog from the sheet tap be shown.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) input.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The field is found by walking the dialog's view tree.
        EditText field = editText(input.getWindow().getDecorView());
        assertEquals(prefilled, field.getText().toString());
        field.setText(invalid);
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // String.valueOf turns a missing error into the text null, so the assertion fails instead
        // of throwing.
        assertEquals(error, String.valueOf(field.getError()));
        assertTrue(input.isShowing());
        // A refused entry stores no share.
        assertEquals(0, server.table("shares").size());
        field.setText(valid);
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Success is a new dialog, not the input one, whose message starts with The Live Feed has
        // been shared.
        waitUntil(() -> ShadowDialog.getLatestDialog() != input && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && message(ShadowDialog.getLatestDialog()).startsWith("The Live Feed has been shared"));
        assertEquals(1, server.table("shares").size());
    }

    static EditText editText(View view) {
        // Searches depth first and returns the first EditText in child order, or null when the
        // tree has none; a view that is not a group ends the loop at once.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static List<Integer> ids(JsonArray rows) {
        List<Integer> ids = new ArrayList<>();
        for (JsonElement row : rows) {
            // Reads each row's numeric id, in order.
            ids.add(row.getAsJsonObject().get("id").getAsInt());
        }
        return ids;
    }
}
