package CustomUI;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A progress spinner that only shows once DELAY_MS has passed, so quick requests do not flash it.
 * cancel() works before and after it has shown.
 */
public class DelayedProgressDialog extends DialogFragment {
    private static final long DELAY_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pendingShow;
    private boolean shown = false;

    @Override
    public void show(@NonNull final FragmentManager manager, final String tag) {
        cancelPendingShow();
        pendingShow = new Runnable() {
            @Override
            public void run() {
                pendingShow = null;
                // The screen may have gone away while waiting
                if (manager.isDestroyed() || manager.isStateSaved()) {
                    return;
                }
                shown = true;
                DelayedProgressDialog.super.show(manager, tag);
            }
        };
        handler.postDelayed(pendingShow, DELAY_MS);
    }

    /**
     * Drops a show still waiting, or dismisses the dialog if it is up.
     */
    public void cancel() {
        cancelPendingShow();
        if (shown) {
            shown = false;
            try {
                dismissAllowingStateLoss();
            } catch (IllegalStateException e) {
                // already gone with its screen
            }
        }
    }

    private void cancelPendingShow() {
        if (pendingShow != null) {
            handler.removeCallbacks(pendingShow);
            pendingShow = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setIndeterminate(true);
        return progressBar;
    }
}
