package Utils;

import android.content.Context;
import android.graphics.Bitmap;

import cherry.android.com.cherry.MediaSelectActivity;

public class ImageUtils {

    /**
     * The picture at picturePath turned upright by its EXIF orientation.
     */
    public static Bitmap getPictureRotateFixedV2(String picturePath, Context context) {
        return MediaSelectActivity.getPictureRotateFixed(picturePath, context);
    }
}
