// Stand-in for the k4l-video-trimmer library's listener (life.knowledge4.videotrimmer), which no
// registry serves. It holds just the members TrimmerActivity implements.
package life.knowledge4.videotrimmer.interfaces;

import android.net.Uri;

public interface OnTrimVideoListener {

    // The trimmed video is ready at uri
    void getResult(Uri uri);

    // The user left the trimmer without saving
    void cancelAction();
}
