/*
 * Checks for and requests three runtime permissions as one set: camera, phone state and external
 * storage write. askForPermission asks only when hasPermissions finds one of them missing. The
 * system's answer reaches the activity's onRequestPermissionsResult with PERMISSION_REQUEST as the
 * request code.
 */
package Utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cherry.android.com.cherry.AppController;

public class Permissions {

    /**
     * Request code to match in the activity's permission result callback.
     */
    public static final int PERMISSION_REQUEST = 1001;

    public static void askForPermission(Activity activity) {

        AppController.functionReport();

        // The whole set is requested whenever any one of the three is missing.
        if (!hasPermissions(activity)) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA
                    , Manifest.permission.WRITE_EXTERNAL_STORAGE
                    , Manifest.permission.READ_PHONE_STATE}, PERMISSION_REQUEST);
        }

    }

    public static boolean hasPermissions(Context context) {
        AppController.functionReport();
        // All three must be granted; a single denied permission makes the result false.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else return false;
    }

    /**
     * Callback contract for callers that continue once the permissions are in place.
     */
    public interface PermissionsResult {
        void appHasPermissions();

    }

}
