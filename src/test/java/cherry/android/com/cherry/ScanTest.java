/*
 * Tests barcode scanning through ScanningActivity, which callers start for a result. scan replaces
 * the camera: it renders the text as a Code 39 barcode with ZXing, decodes that image and passes
 * the result to the scanner's private callback. It then returns the scanner's result intent, whose
 * "key" extra is the text, to the caller, which fills its VIN fields and looks the vehicle up. The
 * last test drives a FocusHandler directly against the scanner's BarcodeView, with the activity's
 * own cycle paused.
 */
package cherry.android.com.cherry;

import static cherry.android.com.cherry.FindCustomerTest.idle;
import static cherry.android.com.cherry.FindCustomerTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code39Writer;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import Handlers.FocusHandler;

public class ScanTest extends AppTest {

    @Test
    public void aScannedVinComesBackAndIsLookedUp() throws Exception {
        FindCustomerActivity find = FindCustomerTest.findCustomer();
        find.findViewById(R.id.vinScan).performClick();
        // a door-jamb label: Code 39 with a leading "I"
        scan(find, "I4T1BF1FK5CU123456");
        // The VIN field shows the scanned text without its leading "I".
        assertEquals("4T1BF1FK5CU123456", texts(find, R.id.vin));
        // The make arrives only after the server look-up, so it is awaited rather than asserted at
        // once.
        waitUntil(() -> texts(find, R.id.make).equals("Toyota"));
    }

    @Test
    public void theCheckinScansFromEnterVinAndRefusesABarcodeThatIsNoVin() throws Exception {
        // This account's new inspection goes through the customer check-in screen, which has the
        // scan entry.
        DashboardActivity dashboard = login("eci@example.com", "eci-pass");
        InspectionActivity inspection = FindCustomerTest.newInspection(dashboard);
        CustomerCheckinActivity checkin = waitForStart(inspection, CustomerCheckinActivity.class);
        waitUntil(() -> inspection.adapter != null);
        checkin.findViewById(R.id.tvCorrectVehicle).performClick();
        // idle runs the posted work so the correct-vehicle dialog is shown before its neutral
        // button, which starts the scanner, is clicked.
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        scan(checkin, "PART-0042");
        // The nine-character code is refused with a toast, as a VIN needs 17 characters.
        assertEquals("vin must be 17 characters long to be valid", ShadowToast.getTextOfLatestToast());

        // The dialog is opened again because scan consumed the previous scanner request.
        checkin.findViewById(R.id.tvCorrectVehicle).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        scan(checkin, "1G1ZD5ST8JF123456");
        waitUntil(() -> texts(checkin, R.id.tvVehicleInfo).equals("Vehicle: 2018 Chevrolet Malibu 1G1ZD5ST8JF123456"));
    }

    @Test
    public void theFocusCycleStartsAgainAfterAStop() {
        // setup runs the activity through create, start and resume before it is paused below.
        ActivityController<ScanningActivity> controller = Robolectric.buildActivity(ScanningActivity.class).setup();
        // the paused scanner's own cycle is stopped; this one drives its view
        controller.pause();
        BarcodeView view = ((CompoundBarcodeView) controller.get().findViewById(R.id.barcode_scanner)).getBarcodeView();
        FocusHandler focus = new FocusHandler(new Handler(Looper.getMainLooper()), view);
        focus.start();
        idle();
        // After the first start the idled cycle leaves autofocus disabled; after a stop and a new
        // start it leaves it enabled, so a restart runs the cycle again and does not stay halted.
        assertFalse(view.getCameraSettings().isAutoFocusEnabled());
        focus.stop();
        focus.start();
        idle();
        assertTrue(view.getCameraSettings().isAutoFocusEnabled());
        // The handler is stopped so it posts no more work to the main looper after the test.
        focus.stop();
    }

    /**
     * Opens the scanner the caller started, hands its callback the decoded image of a Code 39
     * barcode of the text, and returns the scanner's result to the caller.
     */
    private static void scan(Activity caller, String text) throws Exception {
        // The request is consumed here, so each scan needs a new startActivityForResult from the
        // caller.
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        ActivityController<ScanningActivity> controller = Robolectric.buildActivity(ScanningActivity.class, request).setup();
        ScanningActivity scanner = controller.get();
        // The barcode is encoded at 600 by 60 modules; the reader decodes the same matrix back to
        // the text.
        BitMatrix bars = new Code39Writer().encode(text, BarcodeFormat.CODE_39, 600, 60);
        int width = bars.getWidth();
        int[] pixels = new int[width * bars.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            // Pixel i lies at column i % width and row i / width; with width 600, i = 601 is
            // column 1 of row 1. Set modules become opaque black, others opaque white.
            pixels[i] = bars.get(i % width, i / width) ? 0xFF000000 : 0xFFFFFFFF;
        }
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, bars.getHeight(), pixels)));
        // The callback is read from the scanner's private field through reflection, since the
        // camera that would call it does not run.
        BarcodeCallback callback = ReflectionHelpers.getField(scanner, "callback");
        // The result carries no source image, only the decoded text.
        callback.barcodeResult(new BarcodeResult(new MultiFormatReader().decode(image), null));
        assertTrue(scanner.isFinishing());
        assertEquals(text, shadowOf(scanner).getResultIntent().getStringExtra("key"));
        // the finished scanner closes, and its camera with it
        controller.pause().stop().destroy();
        shadowOf(caller).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }
}
