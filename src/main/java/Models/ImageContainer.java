/*
 * Holds a record's media: local photo and video paths, which are transient so Gson skips them, and
 * a remote photo URL serialized as "image_url". Camera results come in through mediaServiceResult,
 * which reads the capture file at AppController.pictureImagePath. For a photo it rewrites the file
 * with its rotation corrected by ImageUtils, then passes it to savePictureToService; a video goes
 * to saveVideoToService. Both hooks have empty bodies here.
 */
package Models;

import static Adapters.ProcedureServicesAdapter.PICTURE_REQUEST;
import static Adapters.ProcedureServicesAdapter.VIDEO_REQUEST;
import static android.app.Activity.RESULT_OK;

import Utils.ImageUtils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cherry.android.com.cherry.AppController;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageContainer {
    protected transient String local_photo;
    protected transient String local_video;
    @SerializedName("image_url")
    protected String photo_url;

    public String getLocal_video() {
        return local_video;
    }

    public void setLocal_video(String local_video) {
        this.local_video = local_video;
    }

    /**
     * Throws if local_video is null, because File rejects a null path.
     */
    public Uri getLocal_videoURI() {
        return Uri.fromFile(new File(getLocal_video()));
    }

    public String getLocal_photo() {
        return local_photo;
    }

    public void setLocal_photo(String local_photo) {
        this.local_photo = local_photo;
    }

    /**
     * Decodes at full ARGB_8888 quality; any failure, including a null path or an unreadable file,
     * is printed and yields null.
     */
    public Bitmap getLocal_photoBitmap() {
        Bitmap retval = null;
        try {
            File f = new File(getLocal_photo());
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            InputStream inputStream = new FileInputStream(f);
            retval = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
        } catch (Exception e) { e.printStackTrace(); }
        return retval;
    }

    public String getPhoto_url() {
        return photo_url;
    }

    public void setPhoto_url(String photo_url) {
        this.photo_url = photo_url;
    }

    /**
     * True when any of the three sources is set; a remote URL alone counts here, unlike in
     * hasLocalMedia.
     */
    public boolean hasMedia() {
        return (getLocal_photo() != null || getPhoto_url() != null || getLocal_video() != null) ? true : false;
    }

    public boolean hasLocalMedia() {
        return (getLocal_photo() != null || getLocal_video() != null) ? true : false;
    }

    public void mediaServiceResult(int requestCode, int resultCode, Intent data, Context context) {
        // Only PICTURE_REQUEST and VIDEO_REQUEST with RESULT_OK are handled. Anything else is
        // ignored.
        if (requestCode == PICTURE_REQUEST && resultCode == RESULT_OK) {
            // Camera Photos
            File image = new File(AppController.pictureImagePath);
            // If no file was written, the result is dropped silently, with no toast.
            if (image.exists()) {
                try {
                    Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider",
                            image);
                    // The bitmap is not kept; an IOException here skips the rewrite and the upload
                    // and shows the Camera error toast instead.
                    MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);

                    Bitmap fixedRotateImage = ImageUtils.getPictureRotateFixedV2(AppController.pictureImagePath, context);

                    // write image to file
                    Log.e("jake", " rotating image");
                    // Overwrites the capture with a quality-100 JPEG of the rotated bitmap; a
                    // write failure is only printed, and savePictureToService still runs with
                    // whatever the file holds.
                    try (FileOutputStream out = new FileOutputStream( image)) {
                        fixedRotateImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    savePictureToService(image, context);
                } catch (IOException e) {
                    Toast.makeText(context, "Camera error", Toast.LENGTH_LONG).show();
                    Log.d("CameraError",e.getMessage());
                    e.printStackTrace();
                }
            }
        } else if (requestCode == VIDEO_REQUEST && resultCode == RESULT_OK) {
            // Camera Videos
            File video = new File(AppController.pictureImagePath);
            // Videos are read from the same shared path as photos and are passed on unchanged; the
            // content URI built next is not kept.
            if (video.exists()) {
                FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", video);
                saveVideoToService(video);
            }
        }
    }

    /**
     * Public and non-final, so a subclass can override either hook to send the file on.
     */
    public void savePictureToService(File image, Context context) {}
    public void saveVideoToService(File video) {}
}
