/*
 * Downloads one image in the background with the token as Authorization header and shows it in the
 * given GifImageView. An absolute http URL is cut after its first ".jpg" or ".png" (checked in
 * that order), while any other value is treated as a path under the base URL. On the main thread,
 * onPostExecute clears the view's loading background and shows either the bitmap or the
 * image_error drawable.
 */
package Networking;

import Utils.CherryAPI;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import cherry.android.com.cherry.R;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import pl.droidsonroids.gif.GifImageView;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    final GifImageView loadingGif;
    final AppCompatActivity activity;
    final String token;
    public DownloadImageTask(GifImageView loadingGif, AppCompatActivity activity, String token){
        this.activity=activity;
        this.token = token;
        this.loadingGif =loadingGif;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        Bitmap bitmap = null;
        int indexCheck = -1;
        String url = "";
        if(urls[0].startsWith("http")){
            url = urls[0];
            // Cut off anything after the image extension
            if(url.contains(".jpg")){
                indexCheck = url.indexOf(".jpg");
            }else if(url.contains(".png")){
                indexCheck = url.indexOf(".png");
            }
            if(indexCheck!=-1)
            {
                indexCheck +=4;
                url = url.substring(0,indexCheck);
            }
        }else{
            url = CherryAPI.getBaseUrl(activity)+ urls[0];
        }

        try {
            URL imgUrl = new URL(url);
            URLConnection imgconectn = imgUrl.openConnection();
            imgconectn.addRequestProperty("Authorization", token);
            InputStream in = imgconectn.getInputStream();
            // decodeStream returns null for data it cannot decode, and onPostExecute then shows
            // the error image. Any exception also leaves bitmap null.
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            Log.e("Error", "error imageUl download to imageview, - " + e.getMessage());
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // Resource 0 removes the background, so the loading animation disappears whether or not
        // the download succeeded.
        loadingGif.setBackgroundResource(0);

        if(result!=null){

            loadingGif.setImageBitmap(result);
        }
        else
            loadingGif.setImageDrawable(activity.getResources().getDrawable(R.drawable.image_error));
    }

}
