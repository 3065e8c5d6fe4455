/*
 * Runs HTTP requests on a background AsyncTask and passes the response text to a
 * NetworkDelegate.AsyncResponse on the main thread. Each sendRequest overload ends in the
 * nine-argument one, which may show a progress dialog, checks connectivity, packs the arguments
 * into WebParams and starts a WebOperation. WebOperation builds a multipart body when files are
 * given, and otherwise writes JSON or a URL-encoded form. It then reads the response or error
 * stream into a string, and onPostExecute closes the dialog and calls the delegate. The dialog is
 * held in one static field shared by all instances and requests.
 */
package Network;

import CustomUI.DelayedProgressDialog;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkManager {
    static final String TAG						= "NetworkManager";

    /**
     * Only one dialog is tracked at a time. A new request that shows one cancels the previous one,
     * and any WebOperation that finishes cancels whatever dialog is current, even one shown for
     * another request still in flight.
     */
    protected static DelayedProgressDialog progressDialog;

    /**
     * Immutable bundle of one request's settings, passed as the single AsyncTask argument.
     */
    private static class WebParams {
        final String url, method;
        final Map<String, String> headers;
        final JSONObject body;
        final Map<String, File> files;
        /**
         * With files, true sends the whole body as one text part named "body" and false sends each
         * key as its own part. Without files, true writes the JSON text and false writes a
         * URL-encoded form.
         */
        final boolean json;
        WebParams(  JSONObject body,
                    String URL,
                    Map headers,
                    String method,
                    boolean json,
                    Map<String, File> files ) {
            this.body = body;
            this.url = URL;
            this.headers = headers;
            this.method = method;
            this.json = json;
            this.files = files;
        }
    }

    /**
     * InputStreamBody reports an unknown length (-1) by default; this override returns the length
     * the caller supplies, so an entity built from it can report a total size.
     */
    static class KnownSizeInputStreamBody extends InputStreamBody {
        private final long contentLength;
        public KnownSizeInputStreamBody( final InputStream in,
                                         final long contentLength,
                                         final ContentType contentType) {
            super(in,contentType);
            this.contentLength = contentLength;
        }
        @Override
        public long getContentLength() {
            return this.contentLength;
        }
    }

    /**
     * Main entry point. The delegate is called either synchronously, with an offline message or
     * null, or later from onPostExecute. When showProgressDialog is true, context must be an
     * AppCompatActivity, because it is cast to reach the fragment manager.
     */
    public void sendRequest (
            final Context 							context,
            final String 							URL,
            final String  							method,
            final JSONObject						body,
            final Map<String, String>				headers,
            final boolean                           json,
            final Map<String, File>                 files,
            final boolean                           showProgressDialog,
            final NetworkDelegate.AsyncResponse 								delegate ) {
        Log.d (TAG, " send requrest url= " + URL);

        if (showProgressDialog) {
            // Cancels any earlier dialog before the static field is overwritten, so the old one is
            // not left on screen with no reference to it.
            if (progressDialog != null) { progressDialog.cancel(); progressDialog = null; }
            progressDialog = new DelayedProgressDialog();
            progressDialog.setCancelable(false);
            progressDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), TAG);
        }
        try {
            WebParams params =
                    new WebParams (	body, URL, headers, method, json, files);
            if (isNetworkAvailable(context)) {
                new WebOperation(delegate).execute (params);
            } else {
                JSONObject internetErr = new JSONObject();
                // When offline no WebOperation starts, so the dialog is cancelled here and the
                // delegate receives a JSON string {"message": ...} before this method returns.
                internetErr.put("message", "Internet unavailable, please try again when you have internet access.");
                if (progressDialog != null) { progressDialog.cancel(); progressDialog = null; }
                delegate.processFinish(internetErr.toString());
            }
        } catch (JSONException e) {
            // Only the put above can throw here; the delegate then gets null, the same value a
            // failed WebOperation passes.
            e.printStackTrace();
            delegate.processFinish(null);
        }
    }

    public void sendRequest (
            final Context 							context,
            final String 							URL,
            final String  							method,
            final JSONObject						body,
            final Map<String, String>				headers,
            final Map<String, File>                 files,
            final boolean                            showProgressDialog,
            final NetworkDelegate.AsyncResponse 								delegate ) {
        Log.d (TAG, " send requrest url= " + URL);
        // Defaults json to true.
        sendRequest(context, URL, method, body, headers, true, files, showProgressDialog, delegate);
    }

    public void sendRequest (
            final Context 							context,
            final String 							URL,
            final String  							method,
            final JSONObject						body,
            final Map<String, String>				headers,
            final boolean                           showProgressDialog,
            final NetworkDelegate.AsyncResponse 								delegate ) {
        Log.d (TAG, " send requrest url= " + URL);
        // Defaults json to true and files to null, so any body goes out as raw JSON text.
        sendRequest(context, URL, method, body, headers, true,null, showProgressDialog, delegate);
    }

    public void sendRequest (
            final Context 							context,
            final String 							URL,
            final JSONObject						body,
            final Map<String, String>				headers,
            final boolean                           showProgressDialog,
            final NetworkDelegate.AsyncResponse 								delegate ) {
        Log.d (TAG, " send requrest url= " + URL);
        // Defaults the method to POST and json to true, with no files.
        sendRequest(context, URL, "POST", body, headers, true, null, showProgressDialog, delegate);
    }

    /**
     * Reads the stream to its end in 1024-byte chunks and returns all the bytes; for example, a
     * 2500-byte stream is read as 1024 + 1024 + 452. The stream is left open for the caller to
     * close.
     */
    public byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int buffersize = 1024;
        byte[] buffer = new byte[buffersize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    private class WebOperation extends AsyncTask<WebParams, Void, String> {
        private NetworkDelegate.AsyncResponse delegate = null;

        WebOperation( NetworkDelegate.AsyncResponse delegate_ ) {
            this.delegate = delegate_;
        }

        protected void onPreExecute() {
        }

        /**
         * Runs off the main thread. Returns the body of a 200 or 201 response, the error-stream
         * body for any other status, or null if anything throws (bad URL, connection failure, I/O
         * error), so the delegate cannot tell success from a server error by the string alone.
         */
        protected String doInBackground(WebParams... p) {
            final int bufferSize = 1024 * 4;

            WebParams params = p [0];
            try {
                URL url = new URL (params.url);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // User info in the URL (user:password@host) becomes a Basic Authorization header;
                // an "Authorization" entry in params.headers, applied later with
                // setRequestProperty, replaces it.
                if (url.getUserInfo() != null) {
                    String basicAuth = "Basic " + new String(
                            Base64.encode(url.getUserInfo().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
                    urlConnection.setRequestProperty("Authorization", basicAuth);
                }

                if (params.files != null){

                    // 文字以外のコンテントが含まれるのでmultipartアップロード
                    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                    builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                    // The boundary is built from the current time in milliseconds for each
                    // request; the entity's Content-Type, copied onto the connection below,
                    // carries it to the server.
                    builder.setBoundary("_____"+System.currentTimeMillis()+"_____");
                    builder.setCharset(Consts.UTF_8);

                    if (params.body != null) {
                        if (params.json) {
                            builder.addTextBody("body", params.body.toString());
                        } else {
                            // getString turns each value into text, so a numeric qty of 2 becomes
                            // the field "qty" with value "2".
                            Iterator<String> it = params.body.keys();
                            while (it.hasNext()) {
                                String key = it.next();
                                String value = params.body.getString(key);
                                builder.addTextBody(key, value);
                            }
                        }
                    }

                    // Only the "video" and "image" keys are read; any other file key in the map is
                    // ignored.
                    if (params.files.containsKey("video")){
                        File videoFile = params.files.get("video");
                        // ContentTypeは、mimetypeを正しく指定しないとサーバ側でファイルをアップロードが出来ないこともあります
                        builder.addBinaryBody("video", videoFile, ContentType.create("video/mp4"), videoFile.getName());
                    }

                    if (params.files.containsKey("image")){
                        File imageFile = params.files.get("image");
                        builder.addBinaryBody("image", imageFile, ContentType.create("image/*"), imageFile.getName());
                    }

                    // 1,000,000 ms is about 16.7 minutes, for both connecting and reading.
                    urlConnection.setReadTimeout(1000000);
                    urlConnection.setConnectTimeout(1000000);

                    // post/putのみの対応でよければ
                    urlConnection.setRequestMethod(params.method);
                    urlConnection.setUseCaches(false);
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    // Built before the headers are set, so that its length and Content-Type are
                    // available for the header lines below.
                    HttpEntity entity = builder.build();

                    if (params.headers != null) {
                        for (String headerKey : params.headers.keySet()) {
                            urlConnection.setRequestProperty(headerKey,
                                    params.headers.get(headerKey));
                        }
                    }

                    urlConnection.setRequestProperty("Connection",
                            "Keep-Alive");
                    // Fixed-length streaming makes the connection send the body without buffering
                    // it, and the number of bytes written must match this count exactly.
                    urlConnection.addRequestProperty("Content-length", entity.getContentLength()+"");
                    urlConnection.setFixedLengthStreamingMode(entity.getContentLength());
                    urlConnection.addRequestProperty("Content-Type",
                            "multipart/form-data; charset=utf-8; boundary=" + "__X_PAW_BOUNDARY__");
                    // Replaces the Content-Type above with the entity's, which names its boundary.
                    urlConnection.setRequestProperty(entity.getContentType().getName(),
                            entity.getContentType().getValue());

                    OutputStream os = urlConnection.getOutputStream();
                    entity.writeTo(urlConnection.getOutputStream());
                    os.close();

                    urlConnection.connect();

                } else {
                    urlConnection.setDoInput (true);
                    // Enabling output on HttpURLConnection turns a GET into a POST, so output is
                    // switched on only when there is a body and the method is not GET.
                    urlConnection.setDoOutput(params.body != null && ! params.method.equals("GET"));
                    urlConnection.setRequestMethod(params.method);
                    urlConnection.setReadTimeout(1000000);
                    urlConnection.setConnectTimeout(1000000);
                    if (params.headers != null) {
                        for (String headerKey : params.headers.keySet()) {
                            urlConnection.setRequestProperty(headerKey, params.headers.get(headerKey));
                        }
                    }
                    // The headers and method must be set before connect; the body is written after
                    // it.
                    urlConnection.connect();

                    if (params.body != null && ! params.method.equals("GET")) {
                        OutputStream os = urlConnection.getOutputStream();
                        OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
                        if (params.json) {
                            writer.write(params.body.toString());
                        } else {
                            String query = getQuery(params.body);
                            writer.write(query);
                        }
                        writer.flush();
                        writer.close();
                    }

                }

                InputStreamReader in;
                StringBuilder stringBuilder = new StringBuilder();
                // Only 200 and 201 count as success; any other status, such as 400 or 404, is read
                // from the error stream instead.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK
                        || urlConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                    in = new InputStreamReader (urlConnection.getInputStream());

                    BufferedReader bufferedReader = new BufferedReader(in);
                    String streamLine;
                    while ((streamLine = bufferedReader.readLine()) != null) {
                        // Each line gets "\n" appended, so the returned text ends with a newline
                        // and any "\r\n" line endings become "\n".
                        stringBuilder.append(streamLine + "\n");
                    }
                    bufferedReader.close();
                    urlConnection.disconnect();
                    Log.d (TAG, stringBuilder.toString());
                    return stringBuilder.toString();

                } else {
                    Log.d (TAG, "response message=" + urlConnection.getResponseMessage());
                    Log.d (TAG, "response code=" + urlConnection.getResponseCode());
                    in = new InputStreamReader (urlConnection.getErrorStream());
                    BufferedReader bufferedReader = new BufferedReader(in);
                    String streamLine;
                    while ((streamLine = bufferedReader.readLine()) != null) {
                        stringBuilder.append(streamLine + "\n");
                    }
                    bufferedReader.close();
                    urlConnection.disconnect();
                    Log.d (TAG, "stringBuilder.toString " + stringBuilder);
                    return stringBuilder.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }

        /**
         * Runs on the main thread after doInBackground. It clears the shared dialog whether or not
         * this request showed it, then passes the result, which may be null, to the delegate.
         */
        protected void onPostExecute(String result) {
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }
            if (delegate != null){
                this.delegate.processFinish (result);
            }
        }
    }
    /**
     * Builds an application/x-www-form-urlencoded string in the JSONObject's key order; for
     * example, {"a":"x y","b":1} gives "a=x+y&b=1". optString turns each value into text, and
     * URLEncoder with UTF-8 encodes spaces as "+".
     */
    private String getQuery(JSONObject data) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();

        boolean first = true;

        Iterator<String> itr = data.keys();

        while(itr.hasNext()) {
            String key = itr.next();
            String value = data.optString(key);
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value, "UTF-8"));
        }
        return result.toString();
    }
    /**
     * True only when an active network exists and reports itself connected; it does not check
     * whether the server can be reached.
     */
    public static boolean isNetworkAvailable (Context context){
        ConnectivityManager connectivity = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
