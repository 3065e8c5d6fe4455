/*
 * Keeps one shared, app-wide progress dialog in a static field, so any screen can show a blocking
 * "loading" spinner and a later call can hide it. Each Show variant puts a new indeterminate
 * dialog in the field, and HideLoad dismisses whichever dialog the field holds at that moment.
 */
package Utils;

import android.app.Activity;
import android.app.ProgressDialog;

import androidx.appcompat.app.AppCompatActivity;

public class LoadingPanel {

    /**
     * Holds the dialog from the most recent Show call; HideLoad acts only on this one.
     */
    public static ProgressDialog dialog;

    public static void Show(Activity activity) {
        // A visible earlier dialog is dismissed first so two spinners do not stack.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Indeterminate (true) and not cancelable (false), so Back does not close it.
        dialog = ProgressDialog.show(activity, "", "Loading. Please wait...", true, false);
    }

    public static void ShowCancelable(AppCompatActivity activity) {
        if (dialog != null) {
            dialog.setCancelable(true);
        }
        // The last argument is true here, so the user can close this dialog with Back.
        dialog = ProgressDialog.show(activity, "", "Loading. Please wait...", true, true);
    }

    public static void Show(AppCompatActivity activity, String message) {
        if (dialog != null) {
            // The old dialog is dismissed only if it is both visible and indeterminate.
            if (dialog.isShowing() && dialog.isIndeterminate()) {
                dialog.dismiss();
            }
        }
        dialog = ProgressDialog.show(activity, "", message, true, false);
    }

    public static void HideLoad() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

}
