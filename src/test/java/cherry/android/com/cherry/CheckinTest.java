/*
 * Exercises the customer check-in screen that a new inspection opens. Each test calls checkin,
 * which logs in, picks a store and taps the first procedure. It then fills fields and clicks,
 * waiting on the main looper for replies. Results are read from the inspection that AppController
 * selects, from the customer object that Utilities builds for the next save, and from the server's
 * inspections table once a draft is saved. The dashboard and inspection fields keep the current
 * test's screens, so reopen and the draft checks can return to them. Pre-greet choices are
 * compared as space-separated id:value pairs built by preGreet.
 */
package cherry.android.com.cherry;

import static cherry.android.com.cherry.FindCustomerTest.dialog;
import static cherry.android.com.cherry.FindCustomerTest.idle;
import static cherry.android.com.cherry.FindCustomerTest.texts;
import static cherry.stub.CherryApiServer.str;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import Models.Inspection;
import Models.Vehicle;
import Utils.Utilities;

public class CheckinTest extends AppTest {

    @Test
    public void aPlateFindsTheCustomerAndCompleteWritesTheCheckinIntoTheInspection() {
        CustomerCheckinActivity checkin = checkin(1);
        // Express Lube is among the stores without the Signature Upgrade
        assertEquals(View.GONE, checkin.findViewById(R.id.llSignatureUpgrade).getVisibility());
        assertEquals("$39.99 $79.99 $24.99", texts(checkin, R.id.tvConventionalPrice, R.id.tvFullSyntheticPrice, R.id.tvWipersPrice));
        type(checkin, R.id.etCustomerName, "John Smith");
        type(checkin, R.id.etPlateNumber, "civ2018");
        // Picking the state after the plate is typed starts the look-up, and it opens the customer
        // list with New Customer last.
        StatePickerTest.pick(checkin, R.id.etPlateState, "CA - California");
        AlertDialog customers = dialog("Select Customer");
        assertEquals("Vehicle: 2018 Honda Civic 2HGFC2F59JH512345", texts(checkin, R.id.tvVehicleInfo));
        assertArrayEquals(new CharSequence[]{"Jonathan Smith", "New Customer"}, shadowOf(customers).getItems());

        shadowOf(customers).clickOnItem(0);
        // The typed name differs from the found one, so a second dialog asks which name to keep;
        // its positive button takes the found name, as the name field below shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Jonathan Smith (310) 555-0103 jon.smith@example.com", texts(checkin, R.id.etCustomerName, R.id.etCustomerPhone, R.id.etCustomerEmail));
        // the oil changes are one choice, the other items boxes
        for (int id : new int[]{R.id.rbConventional, R.id.rbFullSynthetic, R.id.cbWipers, R.id.cbCleaner}) {
            checkin.findViewById(id).performClick();
        }
        // All four were clicked in order, so the later radio button replaced the first one, while
        // both boxes stayed ticked.
        assertEquals("false true", checked(checkin, R.id.rbConventional) + " " + checked(checkin, R.id.rbFullSynthetic));
        type(checkin, R.id.etCustomerMileage, "31000");

        checkin.findViewById(R.id.bComplete).performClick();
        // Complete finishes the screen at once and writes the customer, vehicle and choices into
        // the selected inspection.
        assertTrue(checkin.isFinishing());
        Inspection inspection = AppController.getSelectedInspection();
        // The phone is stored as digits only, although the field showed it formatted as (310)
        // 555-0103.
        assertEquals("3 Jonathan Smith 3105550103", String.join(" ", inspection.getCustomer().getId(),
                inspection.getCustomer().getFullName(), inspection.getCustomer().getPhone()));
        Vehicle vehicle = inspection.getVehicle();
        // The plate typed in lower case is stored upper-cased, and the mileage is kept as typed.
        assertEquals("3 2HGFC2F59JH512345 CIV2018 CA - California 31000", String.join(" ", "" + vehicle.getVehicleId(),
                vehicle.getVin(), vehicle.getLicense(), vehicle.getLicenseState(), vehicle.getMileage()));
        // Three pairs, one for each item left ticked, each with value 1; the radio button that was
        // replaced adds none.
        assertEquals("1:1 5:1 10:1", preGreet(inspection));
        // The customer object built for the next save points at the same vehicle id, 3.
        assertEquals(Integer.valueOf(3), Utilities.getCustomerObjectFromSelectedInspection(false).vehicles_attributes.get(0).id);

        // saved as a draft, the choices go out with it, come back when it reopens and show ticked
        saveOnExit(this.inspection);
        assertEquals("1:1 5:1 10:1", preGreet(lastInspection().getAsJsonArray("selected_pre_greet_services")));
        InspectionActivity draft = LatestInspectionsTest.reopen(LatestInspectionsTest.list(dashboard, R.id.inspectionsContainer), InspectionActivity.class);
        assertEquals("1:1 5:1 10:1", preGreet(AppController.getSelectedInspection()));
        draft.findViewById(R.id.customerInfoButton).performClick();
        CustomerCheckinActivity again = waitForStart(draft, CustomerCheckinActivity.class);
        assertTrue(checked(again, R.id.cbCleaner) && checked(again, R.id.cbWipers) && checked(again, R.id.rbFullSynthetic));
    }

    @Test
    public void thePhoneIsFormattedAsTypedAndDeletingASeparatorTakesTheDigitBeforeIt() {
        EditText phone = checkin(0).findViewById(R.id.etCustomerPhone);
        phone.requestFocus();
        for (char digit : "80155512349".toCharArray()) {
            phone.getText().insert(phone.getSelectionStart(), String.valueOf(digit));
        }
        // Eleven digits are inserted at the cursor; ten fill the mask, the eleventh is dropped,
        // and the cursor ends at index 14, past the last slot.
        assertEquals("(801) 555-1234", phone.getText().toString());
        assertEquals(14, phone.getSelectionStart());
        // Index 9 is the hyphen, so the digit before it, at index 8, is removed instead; the
        // remaining digits shift left, the mask pads the end with a space, and the cursor stays at
        // 8.
        phone.getText().delete(9, 10);
        assertEquals("(801) 551-234 ", phone.getText().toString());
        assertEquals(8, phone.getSelectionStart());
        // a selection from the separator after the area code to the end takes just its digits
        phone.getText().delete(4, 14);
        assertEquals("(801)    -    ", phone.getText().toString());
        // Indexes 4 to 14 run from the closing parenthesis to the end, so all six digits after the
        // area code go, and the cursor moves to 6, the first empty digit slot.
        assertEquals(6, phone.getSelectionStart());
        // with no digit before it, deleting a separator takes none
        phone.getText().delete(9, 10);
        assertEquals("(801)    -    ", phone.getText().toString());
    }

    @Test
    public void aCustomerOfAnUnknownPlateFillsACheckinWithoutAVehicle() {
        checkin(0);
        // a plate the vehicle data doesn't know, on a stored vehicle with a VIN and one without
        server.table("customers").add(JsonParser.parseString("{\"id\": 6, \"store_id\": 1, \"full_name\": \"Uma Young\", "
                + "\"license\": \"UMA6\", \"license_plate_state\": \"UT\", \"vehicles\": ["
                + "{\"id\": 6, \"user_id\": 6, \"vin\": \"JH4KA7561PC008269\", \"make\": \"Acura\", \"license\": \"UMA6\"}, "
                + "{\"id\": 7, \"user_id\": 6, \"make\": \"Acura\", \"model\": \"Legend\", \"license\": \"UMA6\"}]}"));
        // the inspection has no vehicle, as after a customer save that answers none with an id
        AppController.getSelectedInspection().setVehicle(null);
        // reopen goes back through the inspection's customer button, so this check-in starts from
        // an inspection with no vehicle.
        CustomerCheckinActivity checkin = reopen();
        type(checkin, R.id.etPlateNumber, "UMA6");
        StatePickerTest.pick(checkin, R.id.etPlateState, "UT - Utah");
        shadowOf(dialog("Select Customer")).clickOnItem(0);
        idle();
        // the plate's vehicle without a VIN is the one kept
        assertEquals("Uma Young Vehicle: Acura Legend ", texts(checkin, R.id.etCustomerName, R.id.tvVehicleInfo));
        checkin.findViewById(R.id.bComplete).performClick();
        Vehicle vehicle = AppController.getSelectedInspection().getVehicle();
        // Id 7 is the vehicle without a VIN, so the completed inspection takes it and not the one
        // with id 6.
        assertEquals("7 UMA6 Legend", vehicle.getVehicleId() + " " + vehicle.getLicense() + " " + vehicle.getModel());
    }

    @Test
    public void enterVinNeeds17CharactersAndCompletingAgainUnsetsDroppedChoices() {
        CustomerCheckinActivity checkin = checkin(0);
        // Main Street offers the Signature Upgrade
        assertEquals(View.VISIBLE, checkin.findViewById(R.id.llSignatureUpgrade).getVisibility());
        checkin.findViewById(R.id.tvCorrectVehicle).performClick();
        idle();
        AlertDialog enterVin = ShadowAlertDialog.getLatestAlertDialog();
        // The VIN dialog's view is itself the EditText, so its error and text are read from it
        // directly.
        EditText vin = (EditText) shadowOf(enterVin).getView();
        vin.setText("4T1BF1FK5CU");
        enterVin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Eleven characters set an error on the field, and the positive button leaves the dialog
        // open.
        assertEquals("vin must be 17 characters long to be valid", vin.getError().toString());
        assertTrue(enterVin.isShowing());
        vin.setText("4T1BF1FK5CU123456");
        enterVin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A 17-character VIN goes to the server, so the vehicle line is polled until it shows the
        // found vehicle.
        waitUntil(() -> texts(checkin, R.id.tvVehicleInfo).equals("Vehicle: 2012 Toyota Camry 4T1BF1FK5CU123456"));
        checkin.findViewById(R.id.cbWipers).performClick();
        checkin.findViewById(R.id.bComplete).performClick();
        assertEquals("4T1BF1FK5CU123456 Camry", AppController.getSelectedInspection().getVehicle().getVin() + " "
                + AppController.getSelectedInspection().getVehicle().getModel());

        // the inspection's customer button opens the check-in again, with the choice ticked
        CustomerCheckinActivity again = reopen();
        assertTrue(checked(again, R.id.cbWipers));
        again.findViewById(R.id.cbWipers).performClick();
        again.findViewById(R.id.cbCleaner).performClick();
        again.findViewById(R.id.bComplete).performClick();
        // The unticked choice stays in the list with value 0, ahead of the newly ticked one with
        // value 1, so a dropped choice is sent as unset and not removed.
        assertEquals("5:0 1:1", preGreet(AppController.getSelectedInspection()));
    }

    /**
     * Screens of the current test, set by checkin; JUnit creates a new instance for each test, so
     * they never carry over between tests.
     */
    private DashboardActivity dashboard;
    private InspectionActivity inspection;

    /**
     * Logs the ECI user in, picks the store and taps its first procedure: the new inspection opens
     * the check-in.
     */
    private CustomerCheckinActivity checkin(int store) {
        dashboard = login("eci@example.com", "eci-pass");
        ((Spinner) dashboard.findViewById(R.id.storeSpinner)).setSelection(store);
        waitUntil(() -> !dashboard.progressDialog.isShowing());
        inspection = FindCustomerTest.newInspection(dashboard);
        CustomerCheckinActivity checkin = waitForStart(inspection, CustomerCheckinActivity.class);
        // the procedure's services are in
        waitUntil(() -> inspection.adapter != null);
        return checkin;
    }

    private CustomerCheckinActivity reopen() {
        inspection.findViewById(R.id.customerInfoButton).performClick();
        return waitForStart(inspection, CustomerCheckinActivity.class);
    }

    /**
     * Works for the radio buttons and the check boxes alike, since both are CompoundButton.
     */
    private static boolean checked(CustomerCheckinActivity checkin, int id) {
        return ((CompoundButton) checkin.findViewById(id)).isChecked();
    }

    /**
     * Appends pregreet_service_id and value as id:value, separated by single spaces in list order;
     * an empty list gives an empty string.
     */
    private static String preGreet(JsonArray sent) {
        StringBuilder items = new StringBuilder();
        for (JsonElement item : sent) {
            items.append(items.length() > 0 ? " " : "").append(str(item.getAsJsonObject(), "pregreet_service_id")).append(":")
                    .append(str(item.getAsJsonObject(), "value"));
        }
        return items.toString();
    }

    /**
     * Converts the app's preGreetList to a JSON tree with Gson, so the app's objects and the
     * server's rows compare in the same format.
     */
    private static String preGreet(Inspection inspection) {
        return preGreet(new Gson().toJsonTree(inspection.preGreetList).getAsJsonArray());
    }
}
