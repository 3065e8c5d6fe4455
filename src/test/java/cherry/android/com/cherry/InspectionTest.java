/*
 * Drives the inspection screen end to end under Robolectric against the stub API server. Each test
 * logs in, opens a procedure from the dashboard, and marks service rows through their status
 * buttons and the modals those buttons open. It then submits, saves on exit or leaves, and checks
 * both the screen and the rows the server stored. Several tests edit the selected inspection held
 * by AppController directly, in the way the customer screen would, so those edits must come before
 * the save that sends them. Static helpers read back rows, pressed buttons, dialog messages and
 * saved results as short strings for the assertions to compare.
 */
package cherry.android.com.cherry;

import static cherry.stub.CherryApiServer.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import CustomUI.AutoMeasureLinearLayoutManager;

import Models.InspectionViewModels.InspectionButtonText;
import Models.Service.LightService;
import Models.Service.ServiceAux;
import Models.Service.Service;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AppTest supplies the stub server and the login, open, tap, modal, save and wait helpers used
 * here. The server starts with 5 inspections and 5 customers, the sizes several tests check to
 * show that nothing was stored.
 */
public class InspectionTest extends AppTest {

    @Test
    public void aProcedureOpensTheInspectionWithItsServicesAndIcons() {
        DashboardActivity dashboard = login("tester@example.com", "PASSWORD_PLACEHOLDER");
        InspectionActivity inspection = open(dashboard, 0);
        // The names must come back in this order and count; names() stops at the first missing
        // row, so an extra or lost service changes the list.
        assertEquals(List.of("Wiper Blades", "Engine Oil", "Front Lights", "Back Lights", "Brakes", "Tires", "Battery"), names(inspection));
        // the icon comes from the server, which refuses it without the Authorization header
        ImageView icon = row(inspection, 0).findViewById(R.id.serviceIcon);
        waitUntil(() -> icon.getDrawable() != null);
    }

    @Test
    public void anEciUserChecksTheCustomerInFirst() {
        // This account is taken on to the customer check-in screen before any service is marked.
        InspectionActivity inspection = open(login("eci@example.com", "eci-pass"), 0);
        waitForStart(inspection, CustomerCheckinActivity.class);
    }

    @Test
    public void eachResultReachesTheServerInTheSubmittedInspection() {
        InspectionActivity inspection = open(login("tester@example.com", "PASSWORD_PLACEHOLDER"), 0);
        // ok / rec / att / n/a are one choice
        tap(inspection, 1, R.id.notApplicable);
        tap(inspection, 1, R.id.ok);
        assertEquals(List.of("OK"), pressed(inspection, 1));

        // The required button records item type rec and opens the comments modal first; the
        // quantity is set only after that modal is saved.
        tap(inspection, 0, R.id.required);
        DynamicCommentsModal comments = modal(inspection, "comments");
        RecyclerView presets = comments.getDialog().findViewById(R.id.rvCommentGrid);
        // The grid is laid out first so that its children exist to be clicked.
        layout(presets);
        // a tap while the grid relayouts is let go
        presets.getAdapter().notifyDataSetChanged();
        presets.getChildAt(0).performClick();
        layout(presets);
        // Clicked after a fresh layout, this preset is the one that is saved; the expected result
        // carries Torn rubber as the comment.
        presets.getChildAt(1).performClick();
        save(comments);
        tap(inspection, 0, R.id.quantity);
        QuantityModal quantity = modal(inspection, "quantity");
        ((NumberPicker) quantity.getDialog().findViewById(R.id.quantityPicker)).setValue(3);
        save(quantity);

        // Suggested records att. The comment is given before the front lights modal opens, and
        // each light picked there is saved as its own result carrying that same comment, which
        // gives the 132 and 130 rows.
        tap(inspection, 2, R.id.suggested);
        comment(inspection, "Dim");
        FrontLightsModal front = modal(inspection, "front_lights");
        front.getDialog().findViewById(R.id.headlightDriveFrontButton).performClick();
        front.getDialog().findViewById(R.id.cornerPassFrontButton).performClick();
        save(front);
        // N/A still opens the back lights modal, and the tail light chosen there is saved as an na
        // result with no comment.
        tap(inspection, 3, R.id.notApplicable);
        BackLightsModal back = modal(inspection, "back_lights");
        back.getDialog().findViewById(R.id.tailLightPassRearButton).performClick();
        save(back);

        // The screen finishes only once the server accepts the submission, and draft 0 marks a
        // submitted inspection rather than a draft.
        inspection.findViewById(R.id.updateInspection).performClick();
        waitUntil(inspection::isFinishing);
        assertEquals("Successfully Submitted", ShadowToast.getTextOfLatestToast());
        JsonObject saved = lastInspection();
        assertEquals(0, saved.get("draft").getAsInt());
        // Rows follow the service order, with each light expanded into its own row; Brakes, Tires
        // and Battery were never marked, so none of them appear.
        assertEquals(List.of("201 rec 3 Torn rubber", "202 ok 0 null", "132 att 0 Dim", "130 att 0 Dim", "145 na 0 null"), results(saved));
    }

    @Test
    public void aListCanLetGoOfItsAdapter() {
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new AutoMeasureLinearLayoutManager(list.getContext()));
        list.setAdapter(new DynamicCommentsAdapter(list.getContext(), new ArrayList<>()));
        // Detaching the adapter while the custom layout manager is in place must not throw, and
        // the list then reports no adapter.
        list.setAdapter(null);
        assertNull(list.getAdapter());
    }

    @Test
    public void aComplianceStoreAsksAReasonACommentAndTheMileage() {
        DashboardActivity dashboard = login("tester@example.com", "PASSWORD_PLACEHOLDER");
        ((Spinner) dashboard.findViewById(R.id.storeSpinner)).setSelection(1);
        waitUntil(() -> DashboardTest.procedures(dashboard).size() == 1);
        InspectionActivity inspection = open(dashboard, 0);
        inspection.findViewById(R.id.updateInspection).performClick();
        // Submitting with nothing marked is refused with this toast.
        assertEquals("Select at least one service.", ShadowToast.getTextOfLatestToast());

        // Required on the wipers opens the map modal first. The option picked there is saved as
        // map req with map_req_option 2, and the comments modal follows it.
        tap(inspection, 0, R.id.required);
        MapModal map = modal(inspection, "tires");
        map.getDialog().findViewById(R.id.tvReqC).performClick();
        DynamicCommentsModal comments = modal(inspection, "comments");
        // the store requires a comment: no Cancel, and Save keeps the dialog until one is given
        assertFalse(comments.isCancelable());
        save(comments);
        assertTrue(comments.getDialog().isShowing());
        comment(inspection, "Smears");

        // the mileage as the customer screen sets it
        AppController.getSelectedInspection().getVehicle().setMileage("500");
        inspection.findViewById(R.id.updateInspection).performClick();
        // Mileage 500 is met with this alert and the submission does not go through; after 42000
        // is set, the same button submits and the screen finishes.
        assertEquals("Please check mileage again", message(ShadowAlertDialog.getLatestDialog()));
        AppController.getSelectedInspection().getVehicle().setMileage("42000");
        inspection.findViewById(R.id.updateInspection).performClick();
        waitUntil(inspection::isFinishing);
        JsonObject saved = lastInspection();
        assertEquals("42000", saved.get("mileage").getAsString());
        // The first saved service is the wipers row, which carries the map choice and the comment
        // together.
        JsonObject wipers = saved.getAsJsonArray("inspections_services").get(0).getAsJsonObject();
        assertEquals("req", wipers.get("map").getAsString());
        assertEquals(2, wipers.get("map_req_option").getAsInt());
        assertEquals("Smears", wipers.get("comment").getAsString());
    }

    @Test
    public void aProcedureRequiringCompletionNamesTheMissingServices() {
        // Procedure 1 requires all of its services. The button counts the marked services against
        // the required ones, so it reads 0/3 at the start.
        InspectionActivity inspection = open(login("tester@example.com", "PASSWORD_PLACEHOLDER"), 1);
        TextView submit = inspection.findViewById(R.id.updateInspection);
        assertEquals("Submit Inspection (0/3)", submit.getText().toString());
        tap(inspection, 0, R.id.ok);
        assertEquals("Submit Inspection (1/3)", submit.getText().toString());
        // Submitting with two services still open names them in the alert, keeps the screen open
        // and stores no inspection.
        submit.performClick();
        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        assertEquals("Services Engine Oil, and Air Filter need to be completed", message(dialog));
        assertFalse(inspection.isFinishing());
        assertEquals(5, server.table("inspections").size());
    }

    @Test
    public void leavingWithoutSavingKeepsNothing() {
        InspectionActivity inspection = open(login("tester@example.com", "PASSWORD_PLACEHOLDER"), 0);
        tap(inspection, 1, R.id.ok);
        // Back asks whether to save; the negative button leaves without saving, so neither table
        // grows.
        inspection.onBackPressed();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save inspection", shadowOf(dialog).getTitle().toString());
        dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil(inspection::isFinishing);
        assertEquals("Exited without save", ShadowToast.getTextOfLatestToast());
        assertEquals(5, server.table("inspections").size());
        assertEquals(5, server.table("customers").size());
    }

    @Test
    public void savingOnExitKeepsTheCustomerAndADraftAndUpdatesAKnownCustomersVehicle() {
        DashboardActivity dashboard = login("tester@example.com", "PASSWORD_PLACEHOLDER");
        InspectionActivity inspection = open(dashboard, 0);
        tap(inspection, 1, R.id.ok);
        // the customer as the customer screen sets it
        AppController.getSelectedInspection().getCustomer().setFullName("Sam Saver");
        AppController.getSelectedInspection().getVehicle().setVin("1HGCM82633A004352");
        // saveOnExit stores a new customer with the vehicle, and a draft inspection that points at
        // that vehicle's id.
        saveOnExit(inspection);
        JsonObject customer = lastCustomer();
        assertEquals("Sam Saver", customer.get("full_name").getAsString());
        JsonObject vehicle = customer.getAsJsonArray("vehicles").get(0).getAsJsonObject();
        JsonObject draft = lastInspection();
        assertEquals(1, draft.get("draft").getAsInt());
        assertEquals(vehicle.get("id"), draft.get("vehicle_id"));
        assertEquals(List.of("202 ok 0 null"), results(draft));

        // the same customer picked for the next inspection: its vehicle is updated, not added again
        inspection = open(dashboard, 0);
        tap(inspection, 6, R.id.ok);
        // Giving the customer and the vehicle the ids the server assigned makes the save update
        // them instead of creating new ones.
        AppController.getSelectedInspection().getCustomer().setId(customer.get("id").getAsString());
        AppController.getSelectedInspection().getCustomer().setFullName("Sam Saver");
        AppController.getSelectedInspection().getVehicle().setVehicleId(vehicle.get("id").getAsInt());
        AppController.getSelectedInspection().getVehicle().setVin("1HGCM82633A004352");
        AppController.getSelectedInspection().getVehicle().setMileage("61000");
        saveOnExit(inspection);
        // customer and vehicle were read before this save and are checked again, so the stored
        // vehicle must have been changed in place. There is still one vehicle, its mileage is now
        // 61000, and the new draft points at it. Each exit save still adds an inspection, 7 in
        // all.
        assertEquals(6, server.table("customers").size());
        assertEquals(1, customer.getAsJsonArray("vehicles").size());
        assertEquals("61000", vehicle.get("mileage").getAsString());
        assertEquals(vehicle.get("id"), lastInspection().get("vehicle_id"));
        assertEquals(7, server.table("inspections").size());
    }

    @Test
    public void anInspectionWithItsIdIsSavedAgainInPlace() {
        InspectionActivity inspection = open(login("tester@example.com", "PASSWORD_PLACEHOLDER"), 0);
        tap(inspection, 0, R.id.ok);
        // media for a new inspection first saves it as a pre-draft, for the id the upload needs
        tap(inspection, 0, R.id.takePhoto);
        // The id appears once the pre-draft save answers, and it matches the newest inspection on
        // the server.
        waitUntil(() -> AppController.getSelectedInspection().getId() != null);
        assertEquals(AppController.getSelectedInspection().getId(), str(lastInspection(), "id"));
        // Saving again with that id updates the same inspection. The count stays at 6, the 5
        // starting rows plus the pre-draft, draft is 1, and the results are the ones marked.
        saveOnExit(inspection);
        assertEquals(6, server.table("inspections").size());
        assertEquals(1, lastInspection().get("draft").getAsInt());
        assertEquals(List.of("201 ok 0 null"), results(lastInspection()));
    }

    @Test
    public void aRefusedSaveKeepsTheScreenOpen() {
        InspectionActivity inspection = open(login("tester@example.com", "PASSWORD_PLACEHOLDER"), 0);
        tap(inspection, 1, R.id.ok);
        // Ending the session on the server makes the next submit fail with Unauthorized user; the
        // screen stays open and nothing is stored.
        server.logout(AppController.getAuth_token());
        inspection.findViewById(R.id.updateInspection).performClick();
        waitUntil(() -> "Unauthorized user".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(inspection.isFinishing());
        assertEquals(5, server.table("inspections").size());
        // with no server, the failure is named, not taken for a refusal
        server.stop();
        // The toast count is taken first so that the wait ends on a new toast rather than on the
        // one already shown.
        int shown = ShadowToast.shownToastCount();
        inspection.findViewById(R.id.updateInspection).performClick();
        waitUntil(() -> ShadowToast.shownToastCount() > shown);
        assertEquals("Error: Connection refused", ShadowToast.getTextOfLatestToast());
        assertFalse(inspection.isFinishing());
    }

    @Test
    public void anInspectionLeftInTheBackgroundReopensFromTheDashboard() {
        InspectionActivity inspection = open(login("tester@example.com", "PASSWORD_PLACEHOLDER"), 0);
        tap(inspection, 1, R.id.ok);
        // a photo first saves it as a pre-draft
        tap(inspection, 1, R.id.takePhoto);
        // The photo tap starts the media picker while the pre-draft save runs, and the id is
        // awaited afterwards.
        assertEquals(MediaSelectActivity.class.getName(), shadowOf(inspection).getNextStartedActivity().getComponent().getClassName());
        waitUntil(() -> AppController.getSelectedInspection().getId() != null);
        tap(inspection, 0, R.id.suggested);
        comment(inspection, "Streaking");
        tap(inspection, 3, R.id.notApplicable);
        BackLightsModal back = modal(inspection, "back_lights");
        back.getDialog().findViewById(R.id.tailLightPassRearButton).performClick();
        save(back);
        // a brake measurement as the brakes modal leaves it
        Service brakes = AppController.getSelectedInspection().getCustomer().getProcedure().getServices().get(4);
        brakes.setItemType("ok");
        brakes.getBrakes().add(new ServiceAux.BrakeMeasurement(2));
        brakes.getBrakes().get(0).setPadshoe("3");
        // the customer as the customer screen sets it
        AppController.getSelectedInspection().getCustomer().setFullName("Rita Restore");
        AppController.getSelectedInspection().getVehicle().setMileage("42000");
        toBackground();
        // the process ends meanwhile: its screens and its memory are gone
        closeScreens();
        AppController.setInspections(null);

        // Logging in again reopens the inspection screen from the dashboard without a tap, rebuilt
        // from what was kept before the screens and memory were cleared.
        InspectionActivity restored = waitForStart(login("tester@example.com", "PASSWORD_PLACEHOLDER"), InspectionActivity.class);
        waitUntil(() -> ((RecyclerView) restored.findViewById(R.id.servicesList)).getAdapter() != null);
        assertEquals("Rita Restore", ((TextView) restored.findViewById(R.id.headerTextView)).getText().toString());
        // The restored rows show the same choices: ATT on the wipers, OK on the engine oil and N/A
        // on the back lights.
        assertEquals(List.of("ATT"), pressed(restored, 0));
        assertEquals(List.of("OK"), pressed(restored, 1));
        assertEquals(List.of("N/A"), pressed(restored, 3));
        restored.findViewById(R.id.updateInspection).performClick();
        waitUntil(restored::isFinishing);
        // Brakes now appear because their item type was set to ok; the results hold the choices
        // made before the photo and the ones made after it.
        assertEquals(List.of("201 att 0 Streaking", "202 ok 0 null", "145 na 0 null", "154 ok 0 null"), results(lastInspection()));
        JsonObject pad = lastInspection().getAsJsonArray("inspections_services").get(3).getAsJsonObject()
                .getAsJsonArray("brake_measurements_attributes").get(0).getAsJsonObject();
        assertEquals("2 3", pad.get("position") + " " + pad.get("padshoe").getAsString());
        assertEquals("42000", str(lastInspection(), "mileage"));
        // 6 inspections means the pre-draft was submitted in place rather than copied, and draft 0
        // marks it as submitted.
        assertEquals("6 0", server.table("inspections").size() + " " + str(lastInspection(), "draft"));
        assertEquals("Rita Restore", str(lastCustomer(), "full_name"));
    }

    @Test
    public void aSavedBackLightTakenOffShowsUnchosenWhenTheLightsOpenAgain() {
        InspectionActivity inspection = open(login("tester@example.com", "PASSWORD_PLACEHOLDER"), 0);
        // the back lights as a reopened inspection holds them: the tail light saved with its row id
        ServiceAux saved = new ServiceAux();
        // A ServiceAux with a row id and service_id 145 is what a reopened inspection holds for
        // the tail light; loading it into the back lights service presses that light.
        saved.id = "9";
        saved.service_id = "145";
        saved.item_type = "rec";
        AppController.getSelectedInspection().inspections_services.add(saved);
        ((LightService) AppController.getSelectedInspection().getCustomer().getProcedure().getServices().get(3)).loadLightItemsByServiceAux(inspection);

        tap(inspection, 3, R.id.required);
        BackLightsModal back = modal(inspection, "back_lights");
        // The light starts pressed from the saved row. Clicking it unpresses it, and after the
        // save the reopened modal must still show it unpressed rather than load it again from the
        // saved row.
        assertTrue(back.allByViewIdLights.get(R.id.tailLightPassRearButton).isPressed());
        back.getDialog().findViewById(R.id.tailLightPassRearButton).performClick();
        save(back);
        tap(inspection, 3, R.id.required);
        back = modal(inspection, "back_lights");
        assertFalse(back.allByViewIdLights.get(R.id.tailLightPassRearButton).isPressed());
    }

    // the app goes to the background: its screens stop, and ProcessLifecycleOwner reports it
    static void toBackground() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Only resumed activities are touched, each paused and then stopped, in the lifecycle's
        // order.
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            instrumentation.callActivityOnPause(activity);
            instrumentation.callActivityOnStop(activity);
        }
        // The looper is advanced 700 ms, the delay ProcessLifecycleOwner waits after the last stop
        // before it reports the app in the background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    static List<String> names(InspectionActivity inspection) {
        List<String> names = new ArrayList<>();
        // Reads the names from position 0 upward and stops at the first position for which row()
        // returns null.
        for (int i = 0; row(inspection, i) != null; i++) {
            names.add(((TextView) row(inspection, i).findViewById(R.id.serviceName)).getText().toString());
        }
        return names;
    }

    // the status buttons of a row that show as chosen
    static List<String> pressed(InspectionActivity inspection, int position) {
        // A button counts as chosen when its background colour differs from the unpressed colour;
        // the cast assumes each background is a plain ColorDrawable. With only OK chosen, the
        // result is [OK].
        int unpressed = inspection.getColor(InspectionButtonText.getUnpressedColor(inspection));
        List<String> pressed = new ArrayList<>();
        for (int id : new int[]{R.id.ok, R.id.suggested, R.id.required, R.id.notApplicable}) {
            TextView button = row(inspection, position).findViewById(id);
            if (((ColorDrawable) button.getBackground()).getColor() != unpressed) {
                pressed.add(button.getText().toString());
            }
        }
        return pressed;
    }

    static void comment(InspectionActivity inspection, String text) {
        DynamicCommentsModal comments = modal(inspection, "comments");
        ((EditText) comments.getDialog().findViewById(R.id.customComment)).setText(text);
        save(comments);
    }

    static String message(Dialog dialog) {
        // Reads the platform message view, so it works for both kinds of alert dialog used here.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    JsonObject lastCustomer() {
        JsonArray customers = server.table("customers");
        // The newest customer is the last one appended to the table.
        return customers.get(customers.size() - 1).getAsJsonObject();
    }

    // service_id, item type, qty and comment of each saved result
    static List<String> results(JsonObject inspection) {
        List<String> results = new ArrayList<>();
        for (JsonElement element : inspection.getAsJsonArray("inspections_services")) {
            JsonObject row = element.getAsJsonObject();
            // service_id and qty are printed as raw JSON, so numbers read as 201 or 3, while a
            // JSON string would keep its quotes. item_type and comment are unquoted, and a row
            // without a comment prints null, as in 202 ok 0 null.
            results.add(row.get("service_id") + " " + row.get("item_type").getAsString() + " " + row.get("qty") + " "
                    + (row.has("comment") ? row.get("comment").getAsString() : null));
        }
        return results;
    }
}
