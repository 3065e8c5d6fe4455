/*
 * Downloads an image from a full URL with no headers and shows it in an ImageView. A loading panel
 * is shown as soon as the task is constructed and is hidden only in onPostExecute. If the download
 * or decoding fails, the image_error drawable is shown instead.
 */
package Networking;

import Utils.LoadingPanel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import cherry.android.com.cherry.R;

import java.io.InputStream;
import java.net.URL;

public class DownloadPictureTask extends AsyncTask<String, Void, Bitmap> {
    final Activity activity;
    final ImageView imgV;
    String token;
    public DownloadPictureTask(Activity activity, ImageView imgV){
        // Shown before execute is called. If the task is never executed, nothing in this class
        // hides the panel again.
        LoadingPanel.Show(activity);
        this.activity=activity;
        this.imgV =imgV;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        Bitmap bitmap = null;
        String url = urls[0];
        Log.d("Url_forpicture",url);
        try {
            URL imgUrl = new URL(url);
            // openStream sends no Authorization header, so the URL must be reachable without the
            // token.
            InputStream in = imgUrl.openStream();
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
            Log.d("Success","Success download and put image into device");
        } catch (Exception e) {
            Log.e("Error", "error imageUl download to imageview, - " + e.getMessage());
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // Runs on the main thread after the download, on success or failure alike.
        LoadingPanel.HideLoad();
        if(result!=null)
            imgV.setImageBitmap(result);
        else
            imgV.setImageDrawable(activity.getResources().getDrawable(R.drawable.image_error));
    }

}
