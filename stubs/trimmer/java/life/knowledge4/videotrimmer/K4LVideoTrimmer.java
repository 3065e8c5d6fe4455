// Stand-in for the k4l-video-trimmer library's view (life.knowledge4.videotrimmer), which no
// registry serves. It keeps the video URI and the maximum duration and shows Cancel and Save; Save
// copies the first max-duration seconds of the video, without re-encoding, to a new .mp4 in the
// cache and hands its URI to the listener (the video itself if it cannot be read that way).
package life.knowledge4.videotrimmer;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

public class K4LVideoTrimmer extends FrameLayout {
    private static final String TAG = "K4LVideoTrimmer";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Uri mSrc;
    private int mMaxDuration;
    private OnTrimVideoListener mOnTrimVideoListener;
    private Button mSave;
    private volatile boolean mDestroyed = false;

    public K4LVideoTrimmer(Context context) {
        this(context, null);
    }

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnTrimVideoListener != null) {
                    mOnTrimVideoListener.cancelAction();
                }
            }
        });
        mSave = new Button(context);
        mSave.setText("Save");
        mSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClicked();
            }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(mSave, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    // In seconds; 0 keeps the whole video
    public void setMaxDuration(int maxDuration) {
        mMaxDuration = maxDuration;
    }

    public void setOnTrimVideoListener(OnTrimVideoListener onTrimVideoListener) {
        mOnTrimVideoListener = onTrimVideoListener;
    }

    public void setVideoURI(Uri videoURI) {
        mSrc = videoURI;
    }

    // Drops the listener, so a trim still running reports nothing
    public void destroy() {
        mDestroyed = true;
        mOnTrimVideoListener = null;
    }

    private void onSaveClicked() {
        if (mSrc == null) {
            return;
        }
        mSave.setEnabled(false);
        final Uri src = mSrc;
        final long maxUs = mMaxDuration > 0 ? mMaxDuration * 1000000L : Long.MAX_VALUE;
        File dir = getContext().getExternalCacheDir() != null ? getContext().getExternalCacheDir() : getContext().getCacheDir();
        final File dst = new File(dir, "trimmed_" + System.currentTimeMillis() + ".mp4");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri result;
                try {
                    trim(getContext(), src, dst, maxUs);
                    result = Uri.fromFile(dst);
                } catch (IOException | RuntimeException e) {
                    Log.e(TAG, "Could not trim " + src, e);
                    dst.delete();
                    result = src;
                }
                final Uri uri = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mSave.setEnabled(true);
                        if (!mDestroyed && mOnTrimVideoListener != null) {
                            mOnTrimVideoListener.getResult(uri);
                        }
                    }
                });
            }
        }, TAG).start();
    }

    // Copies the audio and video samples up to maxUs into dst
    private static void trim(Context context, Uri src, File dst, long maxUs) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(context, src, null);
            muxer = new MediaMuxer(dst.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] tracks = new int[extractor.getTrackCount()];
            int bufferSize = 1024 * 1024;
            for (int i = 0; i < tracks.length; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                tracks[i] = -1;
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    extractor.selectTrack(i);
                    tracks[i] = muxer.addTrack(format);
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    }
                }
            }
            // Keeps a portrait video upright
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(context, src);
                String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                if (rotation != null) {
                    muxer.setOrientationHint(Integer.parseInt(rotation));
                }
            } finally {
                retriever.release();
            }
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                info.offset = 0;
                info.size = extractor.readSampleData(buffer, 0);
                if (info.size < 0 || extractor.getSampleTime() > maxUs) {
                    break;
                }
                info.presentationTimeUs = extractor.getSampleTime();
                info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                muxer.writeSampleData(tracks[extractor.getSampleTrackIndex()], buffer, info);
                extractor.advance();
            }
            muxer.stop();
        } finally {
            extractor.release();
            if (muxer != null) {
                muxer.release();
            }
        }
    }
}
