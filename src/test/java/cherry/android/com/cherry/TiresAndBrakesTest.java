/*
 * Tests the brake and tire modals of a full inspection and what the server stores once it is
 * submitted. fullInspection logs in, optionally picks a store and opens the dashboard's first
 * inspection, and tap then opens a service's modal. Small helpers type into, click and check views
 * of a page or dialog, and submit presses update and waits for the screen to finish. measurements
 * reads the server's last inspection and flattens each measurement into chosen fields joined by
 * "/". The account and store decide which layout appears: old or new brakes, tabbed or single-page
 * tires. The Bluetooth tests use Robolectric's adapter, device and socket shadows.
 */
package cherry.android.com.cherry;

import static cherry.stub.CherryApiServer.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Models.Service.ServiceAux.BrakeMeasurement;
import Models.Vehicle;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class TiresAndBrakesTest extends AppTest {
    /**
     * BRAKES and TIRES are the places of those two services in the inspection's service list.
     */
    static final int BRAKES = 4, TIRES = 5;
    /**
     * Field lists passed to measurements, in the order their values are joined.
     */
    static final String[] BRAKE = {"position", "padshoe", "rotor", "rotor_runout", "is_drum"};
    static final String[] TIRE = {"position", "tread_depth", "inflation", "dot_number", "comments"};

    @Test
    public void brakesTypedInTheOldLayoutReachTheServer() {
        InspectionActivity inspection = fullInspection("tester@example.com", "PASSWORD_PLACEHOLDER", 0);
        tap(inspection, BRAKES, R.id.ok);
        Dialog brakes = ((BrakesModal) modal(inspection, "brakes")).getDialog();
        type(brakes, R.id.padMeasure0, "7");
        type(brakes, R.id.rotorMeasure0, "28.5");
        type(brakes, R.id.rotorRunoutMeasure0, "0.05");
        type(brakes, R.id.padMeasure1, "6");
        // a drum is a drum on both rear wheels, and on both front ones
        click(brakes, R.id.isDrum3);
        click(brakes, R.id.isDrum0);
        assertTrue(checked(brakes, R.id.isDrum2) && checked(brakes, R.id.isDrum1));
        click(brakes, R.id.bSave);
        // opened again, both front boxes show the saved drum
        tap(inspection, BRAKES, R.id.ok);
        brakes = ((BrakesModal) modal(inspection, "brakes")).getDialog();
        assertTrue(checked(brakes, R.id.isDrum0) && checked(brakes, R.id.isDrum1));
        click(brakes, R.id.bCancel);
        submit(inspection);
        // Each row is position/padshoe/rotor/rotor_runout/is_drum, so "0/7/28.5/0.05/1" is wheel 0
        // with pad 7, rotor 28.5, runout 0.05 and a drum; empty segments are fields without a
        // value. Rows come in the server's order 0, 2, 1, 3.
        assertEquals(List.of("0/7/28.5/0.05/1", "2////1", "1/6///1", "3////1"), measurements("brake_measurements_attributes", BRAKE));
    }

    @Test
    public void theNewBrakesLayoutTakesAPadBucketPerWheelAndADrumHidesThem() {
        InspectionActivity inspection = fullInspection("tech@example.com", "tech-pass", 0);
        tap(inspection, BRAKES, R.id.ok);
        Dialog brakes = ((BrakesModal) modal(inspection, "brakes")).getDialog();
        // In this layout a pad bucket is a radio button, stored as text: the eight button gives
        // "8-12 MM", the four button "4-7 MM".
        click(brakes, R.id.rbEight0);
        click(brakes, R.id.rbFour1);
        click(brakes, R.id.isDrum2);
        // A drum on wheel 2 also marks wheel 3 and hides its pad buttons with GONE; reopened, the
        // same group is INVISIBLE, as the next check shows.
        assertEquals(View.GONE, brakes.findViewById(R.id.rg3).getVisibility());
        click(brakes, R.id.bSave);
        // opened again, it shows what was saved
        tap(inspection, BRAKES, R.id.ok);
        brakes = ((BrakesModal) modal(inspection, "brakes")).getDialog();
        assertTrue(checked(brakes, R.id.rbEight0) && checked(brakes, R.id.rbFour1) && checked(brakes, R.id.isDrum3));
        assertFalse(checked(brakes, R.id.rbOne0) || checked(brakes, R.id.rbFour0));
        assertEquals(View.INVISIBLE, brakes.findViewById(R.id.rg3).getVisibility());
        click(brakes, R.id.bCancel);
        submit(inspection);
        // no rotor values in this layout
        assertEquals(List.of("0/8-12 MM///0", "2////1", "1/4-7 MM///0", "3////1"), measurements("brake_measurements_attributes", BRAKE));
    }

    @Test
    public void aPadLeftEmptyInTheOldLayoutOpensInTheNewOneAndOnlyTheWheelsMeasuredAreSent() {
        InspectionActivity inspection = fullInspection("tech@example.com", "tech-pass", 0);
        // a wheel as the old layout keeps it: its rotor typed, its pad left empty
        BrakeMeasurement wheel = new BrakeMeasurement(2);
        wheel.setPadshoe("");
        wheel.setRotor("28");
        AppController.getSelectedInspection().getCustomer().getProcedure().getServices().get(BRAKES).getBrakes().add(wheel);
        tap(inspection, BRAKES, R.id.ok);
        Dialog brakes = ((BrakesModal) modal(inspection, "brakes")).getDialog();
        // The empty pad selects no bucket for wheel 2 when the new layout opens.
        assertFalse(checked(brakes, R.id.rbOne2) || checked(brakes, R.id.rbFour2) || checked(brakes, R.id.rbEight2));
        click(brakes, R.id.rbFour1);
        click(brakes, R.id.bSave);
        submit(inspection);
        // Only wheels 2 and 1 are sent: the added wheel and the one whose bucket was picked;
        // wheels 0 and 3 have no row.
        assertEquals(List.of("2/", "1/4-7 MM"), measurements("brake_measurements_attributes", "position", "padshoe"));
    }

    @Test
    public void tabbedTiresWithADuallyReachTheServer() {
        InspectionActivity inspection = fullInspection("tester@example.com", "PASSWORD_PLACEHOLDER", 0);
        tap(inspection, TIRES, R.id.ok);
        TiresModal tires = modal(inspection, "tires");
        TabLayout tabs = tires.getDialog().findViewById(R.id.tabLayout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.add(tabs.getTabAt(i).getText().toString());
        }
        assertEquals(List.of("Driver Front", "Passenger Front", "Driver Rear", "Passenger Rear", "Spare"), names);
        View front = page(tires, 0);
        // one tread depth, and no dually on a front tire
        assertEquals(View.GONE, front.findViewById(R.id.llTreadDepthInner).getVisibility());
        assertEquals(View.INVISIBLE, front.findViewById(R.id.bAddDually).getVisibility());
        type(front, R.id.etTreadDepthMid, "7");
        type(front, R.id.etInflation, "35");
        type(front, R.id.etDotNum, "DOT U2LL LMLR 5107");
        type(front, R.id.etComments, "Even wear");
        // select makes the tab current and idles the looper so its page is in place before it is
        // read.
        View rear = select(tires, 2);
        rear.findViewById(R.id.bAddDually).performClick();
        assertEquals(View.VISIBLE, rear.findViewById(R.id.llDually).getVisibility());
        type(rear, R.id.etTreadDepthMid, "5");
        type(rear, R.id.etTreadDepthDMid, "4");
        type(select(tires, 4), R.id.etTreadDepthMid, "9");
        click(tires.getDialog(), R.id.bSave);
        submit(inspection);
        // Rows are position/tread_depth/inflation/dot_number/comments. Tab 2 is sent as position
        // 2, its dually as position 4 and the spare tab as position 6, so positions do not match
        // tab places.
        assertEquals(List.of("0/7/35/DOT U2LL LMLR 5107/Even wear", "2/5///", "4/4///", "6/9///"), measurements("tire_measurements_attributes", TIRE));
    }

    @Test
    public void aStoreWithExtraTreadDepthsKeepsInnerAndOuterAndShowsTheDuallyAgain() {
        // Store 1 keeps inner and outer tread depths besides the middle one.
        InspectionActivity inspection = fullInspection("tech@example.com", "tech-pass", 1);
        tap(inspection, TIRES, R.id.ok);
        TiresModal tires = modal(inspection, "tires");
        View rear = select(tires, 3);
        rear.findViewById(R.id.bAddDually).performClick();
        type(rear, R.id.etTreadDepthInner, "6");
        type(rear, R.id.etTreadDepthOuter, "8");
        type(rear, R.id.etTreadDepthDInner, "3");
        click(tires.getDialog(), R.id.bSave);

        tap(inspection, TIRES, R.id.ok);
        rear = select(modal(inspection, "tires"), 3);
        assertEquals(View.VISIBLE, rear.findViewById(R.id.llDually).getVisibility());
        assertEquals("8 3", text(rear, R.id.etTreadDepthOuter) + " " + text(rear, R.id.etTreadDepthDInner));
        submit(inspection);
        // Here tab 3 is sent as position 3 and its dually as 5; the dually's outer depth was left
        // empty.
        assertEquals(List.of("3/6/8", "5/3/"), measurements("tire_measurements_attributes", "position", "tread_depth_inner", "tread_depth_outer"));
    }

    @Test
    public void singlePageTiresWithDuallySwitchesReachTheServer() {
        InspectionActivity inspection = fullInspection("tech@example.com", "tech-pass", 0);
        tap(inspection, TIRES, R.id.ok);
        Dialog tires = ((TiresModalV2) modal(inspection, "tires")).getDialog();
        // The fifth tire row stays GONE until a dually switch is on.
        assertEquals(View.GONE, tires.findViewById(R.id.llTire4).getVisibility());
        click(tires, R.id.rbSix0);
        type(tires, R.id.etInflation0, "34");
        type(tires, R.id.etDotNum0, "DOT U2LL LMLR 5107");
        click(tires, R.id.commentButton1);
        DynamicCommentsModal comments = modal(inspection, "comments");
        RecyclerView presets = comments.getDialog().findViewById(R.id.rvCommentGrid);
        layout(presets);
        assertEquals(4, presets.getAdapter().getItemCount());
        // The second preset comment is picked for tire 1; it is sent as "Dry Rot".
        presets.getChildAt(1).performClick();
        save(comments);
        click(tires, R.id.sDually2);
        // Switching dually on tire 2 also switches it on for tire 3 and shows the second extra
        // tire row.
        assertTrue(checked(tires, R.id.sDually3));
        assertEquals(View.VISIBLE, tires.findViewById(R.id.llTire5).getVisibility());
        click(tires, R.id.rbThree2);
        click(tires, R.id.rbZero4);
        click(tires, R.id.bSave);

        tap(inspection, TIRES, R.id.ok);
        tires = ((TiresModalV2) modal(inspection, "tires")).getDialog();
        assertTrue(checked(tires, R.id.rbSix0) && checked(tires, R.id.rbThree2) && checked(tires, R.id.sDually3));
        // the tire with only a comment has no tread depth chosen
        assertFalse(checked(tires, R.id.rbZero1));
        assertEquals(View.VISIBLE, tires.findViewById(R.id.llTire4).getVisibility());
        click(tires, R.id.bCancel);
        submit(inspection);
        // Tread depths are sent as button labels that contain a slash, such as "6/32+", so these
        // rows split into more segments than fields. Tire 1 carries only its comment and comes
        // first.
        assertEquals(List.of("1////Dry Rot", "0/6/32+/34/DOT U2LL LMLR 5107/", "2/3/32-5/32///", "4/0/32-2/32///"),
                measurements("tire_measurements_attributes", TIRE));
    }

    @Test
    public void theDotCheckMarksAValidNumberABadPartAndARecall() {
        InspectionActivity inspection = fullInspection("tech@example.com", "tech-pass", 1);
        tap(inspection, TIRES, R.id.ok);
        View front = page(modal(inspection, "tires"), 0);
        EditText dot = front.findViewById(R.id.etDotNum);
        // Expected colours are read from the app's resources, not written as numbers.
        int green = inspection.getColor(R.color.tcsGreenColor), red = inspection.getColor(R.color.inspection_red);

        checkDot(front, R.id.etDotNum, "DOT U2LL LMLR 5121");
        assertEquals(green, dot.getCurrentTextColor());
        // the size code may have no O: that part turns red, the rest green
        checkDot(front, R.id.etDotNum, "DOT U2LO LMLR 5121");
        Spanned marked = dot.getText();
        // Checking starts at index 4, after "DOT ". In "DOT U2LO ..." the characters at 6 and 7
        // are the "LO" of the size code and must be red. When several spans cover a character, the
        // last one returned is the one compared.
        for (int i = 4; i < marked.length(); i++) {
            ForegroundColorSpan[] spans = marked.getSpans(i, i + 1, ForegroundColorSpan.class);
            assertEquals("at " + i, i == 6 || i == 7 ? red : green, spans[spans.length - 1].getForegroundColor());
        }
        // a tire of a recalled lot, made in 2019: a recall and a warning of its age
        checkDot(front, R.id.etDotNum, "DOT 4DY3 ABCD 1019");
        AlertDialog recall = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tire Recall", shadowOf(recall).getTitle().toString());
        assertEquals("Tread may separate at highway speed: replace the tire at no charge.", shadowOf(recall).getMessage().toString());
        assertEquals("The tire was made in 2019, more than 6 years ago", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDotNumberThatIsNoTinTurnsTheCheckedFieldRed() {
        InspectionActivity inspection = fullInspection("tech@example.com", "tech-pass", 1);
        tap(inspection, TIRES, R.id.ok);
        View rear = select(modal(inspection, "tires"), 2);
        rear.findViewById(R.id.bAddDually).performClick();
        // The dually field gets the error and red text; the main field, never checked, stays
        // without an error.
        checkDot(rear, R.id.etDotNumD, "DOT 12");
        EditText dually = rear.findViewById(R.id.etDotNumD);
        assertEquals("A TIN has 8 to 13 letters and digits after DOT", dually.getError().toString());
        assertEquals(inspection.getColor(R.color.inspection_red), dually.getCurrentTextColor());
        EditText main = rear.findViewById(R.id.etDotNum);
        assertNull(main.getError());
        // both fields left before the first answer: each answer marks its own field
        View mark = rear.findViewById(R.id.ivDotNum);
        // Both fields are typed, then focus passes main, dually, comments, so two checks are in
        // flight together. The wait needs the main mark shown and every Volley request returned
        // before each field's own result is read.
        type(rear, R.id.etDotNum, "DOT 34");
        type(rear, R.id.etDotNumD, "DOT U2LL LMLR 5121");
        main.requestFocus();
        dually.requestFocus();
        rear.findViewById(R.id.etComments).requestFocus();
        waitUntil(() -> mark.getVisibility() == View.VISIBLE && volleyInFlight.get() <= 0);
        assertEquals("A TIN has 8 to 13 letters and digits after DOT", main.getError().toString());
        assertEquals(inspection.getColor(R.color.tcsGreenColor), dually.getCurrentTextColor());
    }

    @Test
    public void theTreadDepthToolFillsTheTabsAndItsMeasurementsReachTheServer() throws Exception {
        // the tool: a bonded device named 300..., on an enabled adapter
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice tool = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(tool).setName("300-TDT");
        shadowOf(adapter).setBondedDevices(Set.of(tool));
        BluetoothSocket socket = tool.createRfcommSocketToServiceRecord(UUID.randomUUID());
        InspectionActivity inspection = fullInspection("tech@example.com", "tech-pass", 1);
        // the vehicle as the customer screen sets it
        Vehicle vehicle = AppController.getSelectedInspection().getVehicle();
        // Make, model and year are set on the selected inspection's vehicle; the tool is sent them
        // upper-cased, with the space in the model turned into an underscore.
        vehicle.setMake("Ford");
        vehicle.setModel("Transit Connect");
        vehicle.setYear(2019);
        tap(inspection, TIRES, R.id.ok);
        TiresModal tires = modal(inspection, "tires");

        // on first use it asks for location; the user allows it
        ShadowActivity.PermissionsRequest asked = shadowOf(inspection).getLastRequestedPermission();
        // The permission is granted in the shadow and the result callback is called directly,
        // which is what lets the app go on to connect.
        shadowOf(inspection.getApplication()).grantPermissions(asked.requestedPermissions);
        inspection.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        InputStream toApp = shadowOf(socket).getOutputStreamSink();
        // The app's first write is awaited before it is read, because the connection runs off the
        // main thread.
        waitUntil(() -> available(toApp) > 0);
        assertEquals("Bluetooth Tool connected", ShadowToast.getTextOfLatestToast());
        assertEquals("set_vehicle make=FORD model=TRANSIT_CONNECT year=2019\r\n", new String(toApp.readNBytes(available(toApp))));
        // a headset that drops its link leaves the tool connected
        inspection.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("00:11:22:33:44:77")));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowToast.showedToast("Bluetooth Tool disconnected") || adapter.isDiscovering());

        // tires 0 driver front, 1 passenger front (a bad field), 2 passenger rear, 6 its dually, 4 spare:
        // inflation, then outer, middle and inner tread in mm
        String records = String.join("\r\n", "0,A1,0,35,0,0,0,6.4,0,7.2,0,5.6", "1,A2,0,33,0,0,0,6.4,0,--,0,5.6",
                "2,A3,0,0,0,0,0,4.8,0,4.0,0,3.2", "6,A4,0,80,0,0,0,2.4,0,3.2,0,4.0", "4,A5,0,60,0,0,0,7.2,0,7.2,0,7.2");
        // The feed wraps five records in the transfer's start and end lines; the fourth line is
        // the record count, 5.
        shadowOf(socket).getInputStreamFeeder().write(("FILETRANSFER\r\nTAPFILE\r\nTDT300\r\n2026-12-17\r\n5\r\n"
                + records + "\r\nEND TAPFILE\r\nEND FILETRANSFER").getBytes());
        View front = page(tires, 0);
        // Each millimetre value is shown as a whole number about 1.25 times larger: 7.2 becomes 9,
        // 6.4 becomes 8 and 5.6 becomes 7.
        waitUntil(() -> text(front, R.id.etTreadDepthMid).equals("9"));
        assertEquals("8 7 35", text(front, R.id.etTreadDepthOuter) + " " + text(front, R.id.etTreadDepthInner) + " " + text(front, R.id.etInflation));
        // Tire 1, whose middle field is "--", leaves the middle depth empty and is not sent.
        assertEquals("", text(page(tires, 1), R.id.etTreadDepthMid));

        click(tires.getDialog(), R.id.bSave);
        // Saving the modal closes the tool's connection.
        assertFalse(socket.isConnected());
        submit(inspection);
        // Tool tire 2 is sent as position 3, its dually 6 as position 5 and the spare 4 as
        // position 6. An inflation of 0 is sent empty, and 4.8, 4.0 and 3.2 become 6, 5 and 4.
        assertEquals(List.of("0/9/7/8/35", "3/5/4/6/", "5/4/5/3/80", "6/9/9/9/60"),
                measurements("tire_measurements_attributes", "position", "tread_depth", "tread_depth_inner", "tread_depth_outer", "inflation"));
    }

    @Test
    public void withBluetoothOffItAsksToTurnItOnThenPairsAToolItFindsAndSearchesOnWhenItFailsToConnect() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        BluetoothDevice tool = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(tool).setName("300-TDT");
        // setCreatedBond lets the app's bond request succeed, so the pairing toast can appear.
        shadowOf(tool).setCreatedBond(true);
        // a tool that does not answer
        BluetoothSocket socket = tool.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The connect exception makes every connection attempt to the tool fail.
        shadowOf(socket).setConnectException(new IOException("No answer"));
        socket.close();
        // Location is granted before the modal opens, so no permission answer has to be delivered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        InspectionActivity inspection = fullInspection("tech@example.com", "tech-pass", 1);
        tap(inspection, TIRES, R.id.ok);
        // it asks for location too (granted already) and, before that, to turn Bluetooth on
        shadowOf(inspection).getNextStartedActivityForResult();
        Intent enable = shadowOf(inspection).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // The adapter is turned on before the result arrives, so the app finds it enabled and
        // starts discovery.
        shadowOf(adapter).setEnabled(true);
        shadowOf(inspection).receiveResult(enable, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.isDiscovering());

        inspection.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, tool));
        shadowOf(Looper.getMainLooper()).idle();
        // A found tool is paired and then fails to connect; discovery goes on for another attempt.
        waitUntil(() -> "Failed to connect with Bluetooth Tool".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(BluetoothDevice.BOND_BONDED, tool.getBondState());
        assertTrue(ShadowToast.showedToast("Bluetooth Tool Paired"));
        assertTrue(adapter.isDiscovering());
    }

    /**
     * Turns the checked IOException into an unchecked one so the call can sit in waitUntil
     * lambdas.
     */
    static int available(InputStream in) {
        try {
            return in.available();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // a new Full Inspection in the store at that place of the dashboard's spinner
    static InspectionActivity fullInspection(String email, String password, int store) {
        DashboardActivity dashboard = login(email, password);
        // Store 0 keeps the spinner's default, so only another store needs the reload that follows
        // a new selection to be awaited.
        if (store > 0) {
            ((Spinner) dashboard.findViewById(R.id.storeSpinner)).setSelection(store);
            waitUntil(() -> !dashboard.progressDialog.isShowing() && volleyInFlight.get() <= 0);
        }
        // The new Full Inspection is opened from the dashboard's first entry.
        return open(dashboard, 0);
    }

    static View page(TiresModal tires, int tab) {
        // The page is read from the pager adapter's fragment list, so a tab is reached through its
        // fragment's view.
        return ((TiresModal.ViewPagerAdapter) tires.viewPager.getAdapter()).mFragmentList.get(tab).getView();
    }

    static View select(TiresModal tires, int tab) {
        ((TabLayout) tires.getDialog().findViewById(R.id.tabLayout)).getTabAt(tab).select();
        shadowOf(Looper.getMainLooper()).idle();
        return page(tires, tab);
    }

    // types the DOT number, leaves the field and waits for TireMetrix's answer
    static void checkDot(View page, int field, String number) {
        // The mark for the main or dually field is hidden first, so the wait sees the answer to
        // this check and not an earlier one. Focus moving into the field and on to comments is
        // what starts the check.
        View mark = page.findViewById(field == R.id.etDotNum ? R.id.ivDotNum : R.id.ivDotNumD);
        mark.setVisibility(View.GONE);
        type(page, field, number);
        page.findViewById(field).requestFocus();
        page.findViewById(R.id.etComments).requestFocus();
        waitUntil(() -> mark.getVisibility() == View.VISIBLE);
    }

    /**
     * Separate View and Dialog overloads are needed because the two have findViewById but no
     * common type that declares it.
     */
    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((EditText) root.findViewById(id)).getText().toString();
    }

    static boolean checked(Dialog dialog, int id) {
        return ((Checkable) dialog.findViewById(id)).isChecked();
    }

    /**
     * Idling after the click runs the work the click posted before the next assertion.
     */
    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void submit(InspectionActivity inspection) {
        inspection.findViewById(R.id.updateInspection).performClick();
        waitUntil(inspection::isFinishing);
    }

    // the fields of each measurement the server keeps for the submitted inspection
    List<String> measurements(String kind, String... fields) {
        // The last inspection must no longer be a draft before its measurements are read.
        assertEquals(0, lastInspection().get("draft").getAsInt());
        List<String> rows = new ArrayList<>();
        // Rows follow the services in order, then each service's measurements of the given kind,
        // with the fields in the order passed.
        for (JsonElement service : lastInspection().getAsJsonArray("inspections_services")) {
            for (JsonElement measurement : service.getAsJsonObject().getAsJsonArray(kind)) {
                List<String> values = new ArrayList<>();
                for (String field : fields) {
                    values.add(str(measurement.getAsJsonObject(), field));
                }
                rows.add(String.join("/", values));
            }
        }
        return rows;
    }
}
