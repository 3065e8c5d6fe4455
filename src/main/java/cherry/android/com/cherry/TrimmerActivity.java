package cherry.android.com.cherry;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import life.knowledge4.videotrimmer.K4LVideoTrimmer;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

/**
 * Trims the video at the path given in EXTRA_VIDEO_PATH and returns the trimmed URI as the result
 * data.
 */
public class TrimmerActivity extends AppCompatActivity implements OnTrimVideoListener {

    private K4LVideoTrimmer mVideoTrimmer;

    public static final String EXTRA_VIDEO_PATH = "VIDEO_PATH";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trimmer);

        Intent extraIntent = getIntent();
        String path = "";

        // With no launching intent, the path stays empty.
        if (extraIntent != null) {
            path = extraIntent.getStringExtra(EXTRA_VIDEO_PATH);
        }

        mVideoTrimmer = findViewById(R.id.videoTrimmer);
        if (mVideoTrimmer != null) {
            //set maximum duration of the video in seconds
            mVideoTrimmer.setMaxDuration(10);//seconds
            //listener to know when the trimming is done and get result path of the trimmed video
            mVideoTrimmer.setOnTrimVideoListener(this);
            //loads the video in the player by uri
            mVideoTrimmer.setVideoURI(Uri.parse(path));
        }
    }

    @Override public void getResult(Uri contentUri) {
        Intent intent = new Intent();
        intent.setData(contentUri);

        // The caller reads the trimmed video from getData().
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override public void cancelAction() {
        // The trimmer is released before finishing with RESULT_CANCELED.
        mVideoTrimmer.destroy();

        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
