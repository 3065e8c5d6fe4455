/*
 * Drives an inspection's customer search screen: look-ups by VIN or by plate and state, the choice
 * among the customers found, phone formatting, and saving into the selected inspection.
 * findCustomer logs in, starts an inspection from the first procedure and opens the screen. leave
 * types into a field and moves focus on, which starts a look-up. dialog waits for a dialog by its
 * title, idle runs its queued handlers, and texts joins several fields so one assert checks them
 * all. The static helpers are also called from CheckinTest.
 */
package cherry.android.com.cherry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import Models.CustomerGsonAux;
import Models.Inspection;
import Models.VehicleForSave;
import Utils.LoadingPanel;
import Utils.Utilities;

public class FindCustomerTest extends AppTest {

    @Test
    public void aVinFindsTheVehicleAndItsCustomersAndSaveWritesThemIntoTheInspection() {
        FindCustomerActivity find = findCustomer();
        type(find, R.id.fullName, "Carl Lopez");
        // The look-up starts when focus leaves the VIN field, not while typing.
        leave(find, R.id.vin, "1ftfw1ef5ffa12345", R.id.mileage);
        AlertDialog customers = dialog("Select Customer");
        assertEquals("2015 Ford F-150 3.5L V6 EcoBoost", texts(find, R.id.year, R.id.make, R.id.model, R.id.description));
        assertArrayEquals(new CharSequence[]{"Maria Lopez", "Carlos Lopez", "New Customer"}, shadowOf(customers).getItems());

        shadowOf(customers).clickOnItem(1);
        // the found name differs from the typed one: the user chooses
        AlertDialog names = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button carries the typed name, so the positive button keeps the found one.
        assertEquals("Carl Lopez", names.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        names.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The chosen customer fills every field, including the plate, its state and the mileage.
        assertEquals("Carlos Lopez (801) 555-0102 carlos@example.com ABC1234 TX - Texas 45500",
                texts(find, R.id.fullName, R.id.phone, R.id.email, R.id.license, R.id.selected_state, R.id.mileage));
        assertEquals("USA", ((Spinner) find.findViewById(R.id.spCountry)).getSelectedItem());
        assertEquals("TX - Texas", ((Spinner) find.findViewById(R.id.spState)).getSelectedItem());

        shadowOf(find).clickMenuItem(R.id.action_save);
        assertTrue(find.isFinishing());
        // Save finishes the screen and stores the chosen customer's id, 2, on the selected
        // inspection.
        assertEquals("2", AppController.getSelectedInspection().getCustomer().getId());
        // what the next save of the inspection sends
        CustomerGsonAux sent = Utilities.getCustomerObjectFromSelectedInspection(false);
        // The phone goes out as digits only and the state as its code, and the lower-case VIN
        // typed above is sent upper-cased.
        assertEquals("Carlos Lopez 8015550102 carlos@example.com TX USA ABC1234 TX",
                String.join(" ", sent.full_name, sent.phone, sent.email, sent.state, sent.country, sent.license, sent.license_plate_state));
        VehicleForSave vehicle = sent.vehicles_attributes.get(0);
        assertEquals("2 1FTFW1EF5FFA12345 Ford F-150 2015 3.5L V6 EcoBoost 45500", String.join(" ", "" + vehicle.id,
                vehicle.vin, vehicle.make, vehicle.model, "" + vehicle.year, vehicle.description, vehicle.mileage));
    }

    @Test
    public void aNewVinOnTheInspectionsStoredVehicleIsSavedWithoutItsId() {
        // Maria's first listed vehicle has no VIN
        JsonArray vehicles = server.find("customers", "1").getAsJsonArray("vehicles");
        vehicles.add(vehicles.get(0));
        // The customer's stored vehicle moves to the end, and a vehicle with id 6 and no VIN takes
        // the first place.
        vehicles.set(0, JsonParser.parseString("{\"id\": 6, \"user_id\": 1, \"make\": \"Ford\"}"));
        InspectionActivity inspection = newInspection(login("tester@example.com", "PASSWORD_PLACEHOLDER"));
        waitUntil(() -> !LoadingPanel.dialog.isShowing());
        inspection.findViewById(R.id.customerInfoButton).performClick();
        FindCustomerActivity find = waitForStart(inspection, FindCustomerActivity.class);
        leave(find, R.id.vin, "1FTFW1EF5FFA12345", R.id.mileage);
        shadowOf(dialog("Select Customer")).clickOnItem(0);
        idle();
        shadowOf(find).clickMenuItem(R.id.action_save);
        // The saved vehicle keeps id 1 and not the new first entry's 6.
        assertEquals(Integer.valueOf(1), AppController.getSelectedInspection().getVehicle().getVehicleId());

        // another vin on the same inspection is another vehicle
        inspection.findViewById(R.id.customerInfoButton).performClick();
        FindCustomerActivity again = waitForStart(inspection, FindCustomerActivity.class);
        leave(again, R.id.vin, "4T1BF1FK5CU123456", R.id.mileage);
        // The second VIN finds a vehicle but no customer, and saving then sends that vehicle with
        // a null id.
        waitUntil(() -> ShadowToast.showedToast("Customer data not found"));
        shadowOf(again).clickMenuItem(R.id.action_save);
        assertEquals("null 4T1BF1FK5CU123456 Camry", AppController.getSelectedInspection().getVehicle().getVehicleId() + " "
                + AppController.getSelectedInspection().getVehicle().getVin() + " " + AppController.getSelectedInspection().getVehicle().getModel());
    }

    @Test
    public void deletingSeveralPhoneCharactersTakesJustTheirDigits() {
        EditText phone = findCustomer().findViewById(R.id.phone);
        phone.requestFocus();
        phone.setText("8015551234");
        assertEquals("(801) 555-1234", phone.getText().toString());
        // Indexes 4 to 7 cover the parenthesis, the space and one digit, so only that 5 is
        // removed, and the remaining digits shift into its place.
        phone.getText().delete(4, 7);
        assertEquals("(801) 551-234 ", phone.getText().toString());
        phone.getText().delete(4, 14);
        assertEquals("(801)    -    ", phone.getText().toString());
        // Deleting everything after the area code leaves the empty mask, with the cursor at 6, the
        // first digit slot.
        assertEquals(6, phone.getSelectionStart());
    }

    @Test
    public void anInvalidVinIsRefusedWhenLeftAndOnSave() {
        FindCustomerActivity find = findCustomer();
        leave(find, R.id.vin, "1FTFW1EF5", R.id.mileage);
        // A VIN of 9 characters is refused when focus leaves the field, and no look-up fills the
        // make.
        assertEquals("vin must be 17 characters long to be valid", ShadowToast.getTextOfLatestToast());
        assertEquals("", texts(find, R.id.make));

        shadowOf(find).clickMenuItem(R.id.action_save);
        // Save is refused with its own message, the screen stays open, and the inspection's
        // vehicle still has no VIN.
        assertEquals("Invalid vin, vin must be 17 characters long or empty", ShadowToast.getTextOfLatestToast());
        assertFalse(find.isFinishing());
        assertNull(AppController.getSelectedInspection().getVehicle().getVin());
    }

    @Test
    public void aFoundVehicleStaysWithoutACustomerAndAnUnknownVinIsCleared() {
        FindCustomerActivity find = findCustomer();
        leave(find, R.id.vin, "4T1BF1FK5CU123456", R.id.mileage);
        waitUntil(() -> ShadowToast.showedToast("Customer data not found"));
        // Both toasts show: the vehicle look-up succeeded, but the customer search found no one.
        assertTrue(ShadowToast.showedToast("Vehicle data found"));
        assertEquals("4T1BF1FK5CU123456 Toyota Camry", texts(find, R.id.vin, R.id.make, R.id.model));

        // reset clears the recorded toasts, so showedToast below sees only the second look-up's.
        ShadowToast.reset();
        leave(find, R.id.vin, "JH4KA7561PC008269", R.id.mileage);
        waitUntil(() -> ShadowToast.showedToast("Customer data not found"));
        assertTrue(ShadowToast.showedToast("Vehicle data not found"));
        // An unknown VIN empties both the VIN and make fields, so texts joins two empty strings
        // into one space.
        assertEquals(" ", texts(find, R.id.vin, R.id.make));
    }

    @Test
    public void aPlateAndStateLookUpFindsByPlateAndANewCustomerKeepsTheVehicle() {
        FindCustomerActivity find = findCustomer();
        // a state picked with no plate yet looks nothing up
        StatePickerTest.pick(find, R.id.selected_state, "CA - California");
        type(find, R.id.fullName, "Sam Driver");
        leave(find, R.id.license, "civ2018", R.id.mileage);
        AlertDialog customers = dialog("Select Customer");
        assertEquals("2HGFC2F59JH512345 Honda Civic", texts(find, R.id.vin, R.id.make, R.id.model));
        assertArrayEquals(new CharSequence[]{"Jonathan Smith", "New Customer"}, shadowOf(customers).getItems());

        shadowOf(customers).clickOnItem(1);
        // With New Customer, the typed name is kept, and so are the upper-cased plate, its state
        // and the found vehicle.
        assertEquals("Sam Driver CIV2018 CA - California Honda", texts(find, R.id.fullName, R.id.license, R.id.selected_state, R.id.make));
        // the customer's country and state: the state list follows the country
        Spinner country = find.findViewById(R.id.spCountry);
        Spinner state = find.findViewById(R.id.spState);
        country.setSelection(2);
        // After country index 2 is selected, the state adapter holds 14 entries, and index 12 is
        // the one checked below.
        assertEquals(14, state.getAdapter().getCount());
        state.setSelection(12);
        assertEquals("QC - Quebec", state.getSelectedItem());

        shadowOf(find).clickMenuItem(R.id.action_save);
        Inspection inspection = AppController.getSelectedInspection();
        assertTrue(inspection.getCustomer().isNewCustomer());
        assertEquals("Sam Driver CANADA QC", String.join(" ", inspection.getCustomer().getFullName(),
                inspection.getCustomer().getCountry(), inspection.getCustomer().getState()));
    }

    @Test
    public void anEndedSessionStopsTheLookUp() {
        FindCustomerActivity find = findCustomer();
        // The token is revoked only on the server, so the app still sends it and gets refused.
        server.logout(AppController.getAuth_token());
        leave(find, R.id.vin, "1FTFW1EF5FFA12345", R.id.mileage);
        waitUntil(() -> "Unauthorized user".equals(ShadowToast.getTextOfLatestToast()));
        // no customer search follows
        assertFalse(LoadingPanel.dialog.isShowing());
        assertEquals("", texts(find, R.id.make));
    }

    /**
     * Logs in, taps the first procedure and opens the inspection's customer screen.
     */
    static FindCustomerActivity findCustomer() {
        InspectionActivity inspection = newInspection(login("tester@example.com", "PASSWORD_PLACEHOLDER"));
        waitUntil(() -> !LoadingPanel.dialog.isShowing());
        inspection.findViewById(R.id.customerInfoButton).performClick();
        return waitForStart(inspection, FindCustomerActivity.class);
    }

    static InspectionActivity newInspection(DashboardActivity dashboard) {
        DashboardTest.procedures(dashboard);
        RecyclerView list = dashboard.findViewById(R.id.listInspecitonTypes);
        // Lays out the list first so row 0 exists as a child, then clicks the row's
        // relativeLayoutInspecitonType view.
        list.getChildAt(0).findViewById(R.id.relativeLayoutInspecitonType).performClick();
        return waitForStart(dashboard, InspectionActivity.class);
    }

    /**
     * Types into the field and moves the focus on to another, as leaving the field does.
     */
    static void leave(Activity activity, int id, String text, int next) {
        // The field must hold focus before the text is set, so that moving focus to next counts as
        // leaving it.
        activity.findViewById(id).requestFocus();
        type(activity, id, text);
        activity.findViewById(next).requestFocus();
    }

    static AlertDialog dialog(String title) {
        waitUntil(() -> {
            // The latest dialog must be showing and carry the title, so an older recorded dialog
            // does not end the wait.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Runs what the main looper has queued, such as a dialog's button handling.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String texts(Activity activity, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(((TextView) activity.findViewById(id)).getText().toString());
        }
        // Joins with single spaces, so empty fields still count: two empty fields give one space.
        return String.join(" ", texts);
    }
}
