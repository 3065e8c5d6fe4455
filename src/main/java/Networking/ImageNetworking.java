/*
 * Loads an image through the shared Volley queue and puts it straight into an ImageView. The
 * request URL is the base URL plus the given path, and the raw token is sent as the Authorization
 * header. Success sets the bitmap directly, without calling iNet. Errors follow the same pattern
 * as the other Networking subclasses: the status goes into statusCode, handleGenericError runs,
 * and iNet is told 0.
 */
package Networking;

import Utils.CherryAPI;
import Utils.VolleySingleton;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.util.HashMap;
import java.util.Map;

public class ImageNetworking extends Networking {
    public static final int IMAGE_SUCCESS = 19;

    public ImageNetworking(Activity activity){
        super(activity);
    }

    public ImageNetworking(Fragment fragment){ super(fragment); }

    public void setImageFromUrl( final ImageView imageView, final String imageUrl, final String auth_token){
        String url =CherryAPI.getBaseUrl(activity)+ imageUrl;
        // A max width and height of 0 make Volley decode the image at full size, and a null config
        // uses its default decode config. Volley delivers the result on the main thread, so the
        // ImageView can be set there.
        final ImageRequest imageRequest =new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                imageView.setImageBitmap(response);
            }
        }, 0, 0, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(error.networkResponse != null){
                    statusCode = error.networkResponse.statusCode;
                }
                handleGenericError(error);
                // Each status reports 0 with the Volley error message.
                switch (statusCode){
                    case 500: iNet.onNetworkFinish(0, error.getMessage()); break;
                    case 401: iNet.onNetworkFinish(0, error.getMessage()); break;
                    default:iNet.onNetworkFinish(0, error.getMessage());
                }
            }
        }){
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put("Authorization",auth_token);
                return headers;
            }
        };
        VolleySingleton.getInstance(activity).getRequestQueue().add(imageRequest);
    }
}
