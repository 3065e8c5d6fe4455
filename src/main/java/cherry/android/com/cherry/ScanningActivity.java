package cherry.android.com.cherry;

import Handlers.FocusHandler;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.List;

/**
 * Scans a barcode or QR code and returns its text to the caller under the extra "key" with
 * RESULT_OK. Leaving without a scan returns RESULT_CANCELED.
 */
public class ScanningActivity extends AppCompatActivity {

    private CompoundBarcodeView barcodeView;
    private FocusHandler focusHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanning);

        //initialize the views
        barcodeView=findViewById(R.id.barcode_scanner);

        //set the callback function
        barcodeView.decodeContinuous(callback);

        // set the status text view within the viewFinder
        barcodeView.setStatusText("Scan vehicle VIN QR code or barcode");

        barcodeView.getBarcodeView().getCameraSettings().setExposureEnabled(true);
    }

    /**
     * The first decoded result ends the activity, so continuous decoding yields a single value to
     * the caller.
     */
    private final BarcodeCallback callback=new BarcodeCallback(){
        @Override
        public void barcodeResult(BarcodeResult result) {
            //Returning results to our caller
            //Put the result of the barcode scan into an intent
            //and pass it back to the calling Activity.
            Intent resultIntent=new Intent();
            resultIntent.putExtra("key",result.getText());
            setResult(RESULT_OK,resultIntent);
            finish();
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
            //not implemented
        }
    };

    @Override
    public void onResume(){
        super.onResume();
        barcodeView.resume();
        // A new FocusHandler is created on each resume. onPause stops it before the camera is
        // paused, so every start has a matching stop.
        focusHandler = new FocusHandler(new Handler(), barcodeView.getBarcodeView());
        focusHandler.start();
    }

    @Override
    public void onPause(){
        focusHandler.stop();
        barcodeView.pause();
        super.onPause();
    }
}
