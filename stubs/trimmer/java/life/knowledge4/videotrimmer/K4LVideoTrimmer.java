// Stand-in for the k4l-video-trimmer library's view (life.knowledge4.videotrimmer), which no
// registry serves: just the members TrimmerActivity calls. It keeps the video URI and the maximum
// duration and shows Cancel and Save. Save writes the video to a new .mp4 in the cache, where the
// library writes the clip it cut to the maximum duration (this stand-in does not cut it), and
// hands its URI to the listener; Cancel tells the listener.
package life.knowledge4.videotrimmer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

public class K4LVideoTrimmer extends FrameLayout {
    private Uri mSrc;
    private int mMaxDuration;
    private OnTrimVideoListener mOnTrimVideoListener;

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> {
            if (mOnTrimVideoListener != null) {
                mOnTrimVideoListener.cancelAction();
            }
        });
        Button save = new Button(context);
        save.setText("Save");
        save.setOnClickListener(v -> onSaveClicked());
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(save, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    // In seconds
    public void setMaxDuration(int maxDuration) {
        mMaxDuration = maxDuration;
    }

    public void setOnTrimVideoListener(OnTrimVideoListener onTrimVideoListener) {
        mOnTrimVideoListener = onTrimVideoListener;
    }

    // A file URI or a plain path
    public void setVideoURI(Uri videoURI) {
        mSrc = videoURI;
    }

    public void destroy() {
        mOnTrimVideoListener = null;
    }

    private void onSaveClicked() {
        File dst = new File(getContext().getExternalCacheDir(), "trimmed_" + System.currentTimeMillis() + ".mp4");
        try (InputStream in = new FileInputStream(mSrc.getPath()); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.e("K4LVideoTrimmer", "Could not write " + dst, e);
            return;
        }
        if (mOnTrimVideoListener != null) {
            mOnTrimVideoListener.getResult(Uri.fromFile(dst));
        }
    }
}
