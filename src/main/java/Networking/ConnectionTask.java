/*
 * Sends one HTTP request off the main thread and always returns a JSON string holding json_str,
 * error and response_code, never throwing. The arguments come in by position and decide the URL,
 * the Authorization value, the body, the method and the connect timeout. The status code picks the
 * branch: 401 and 403 become an error, 404 becomes an empty list, 422 has its message taken from
 * the error body, and any other status returns the body text. Exceptions are turned into the same
 * result shape, with response_code set to the last status read, or 0.
 */
package Networking;

import Models.Service.ErrorMessage_;

import Utils.Utilities;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONObject;

public class ConnectionTask extends AsyncTask<String, Void, String> {

    /**
     * Arguments by position: 0 the URL, 1 the Authorization value, 2 the request body, 3 the
     * method, 4 the connect timeout in milliseconds. Indexes 0 and 1 are always read, so fewer
     * than two arguments end in the last catch block.
     */
    @Override
    protected String doInBackground(String... strings) {
        // code stays 0 until the status has been read, so a failure before that point reports
        // response_code 0.
        int code = 0;
        URL url = null;
        try {
            Log.d("Background task", "Starting");
            Log.d("Background task", "Url Called: " + strings[0]);
            url = new URL(strings[0]);
            Log.d("Background task", "Url Instanced");
            String token = strings[1];
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // A custom timeout is used only when exactly five arguments are given. For example,
            // "15000" gives 15 seconds, and a value that is not a number throws
            // NumberFormatException, which the last catch turns into an error. Only the connect
            // timeout is set; reads use the connection's default.
            if(strings.length==5)
                connection.setConnectTimeout(Integer.parseInt(strings[4]));
            else
                connection.setConnectTimeout(8000);
            // The token is sent exactly as given, with no scheme prefix added here.
            connection.addRequestProperty("Authorization", token);

            // With more than three arguments, index 3 is read as the method. Only POST and PUT set
            // the method and the JSON content type.
            if (strings.length > 3) {
                if (strings[3].equals("POST") || strings[3].equals("PUT")) {
                    connection.addRequestProperty("Content-Type", "application/json");
                    Log.d("Background task", "Method " + strings[3]);
                    connection.setRequestMethod(strings[3]);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                }
            } else {
                // Only reached with three or fewer arguments. A fourth argument other than POST or
                // PUT also leaves the default GET, but without this log line.
                Log.d("Background task", "Method GET");
            }
            // A POST or PUT body is written as UTF-8; other methods send none. The body is written
            // before the status is read because reading the status sends the request.
            if (strings.length > 2 && connection.getDoOutput()) {
                byte[] outputInBytes = strings[2].getBytes("UTF-8");
                OutputStream os = connection.getOutputStream();
                os.write(outputInBytes);
                os.close();
                Log.d("ParamJson", strings[2]);
                Utilities.printLongString(strings[2]);
            }
            int responseCode;
            // A second attempt is made if the first read of the status fails
            try {
                responseCode = connection.getResponseCode();
            }catch(IOException e){
                responseCode = connection.getResponseCode();
            }
            // Copied outside the try scope of responseCode so that the catch blocks can report the
            // status that was actually received.
            code = responseCode;



            InputStream is;
            // HttpURLConnection throws from getInputStream for error statuses, so the error stream
            // is used instead. The 422 branch and the final branch read from whichever stream was
            // obtained.
            try {
                is = connection.getInputStream();
            } catch (Exception e) {
                is = connection.getErrorStream();
            }
            Log.d("ResponseCode", " >>> ResponseCode: " + responseCode);
            // Both 401 and 403 produce an error built with 403, while response_code keeps the real
            // status. For example, a 401 gives error code 403 and response_code 401. The body is
            // not read.
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED | responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                Gson gson = new Gson();
                ResultError re = new ResultError(HttpURLConnection.HTTP_FORBIDDEN, "Non authorized", "Non authorized");
                Log.d("result-task-error", "Error, code: " + responseCode + " was received");
                ResultTask rst = new ResultTask();
                rst.json_str = null;
                rst.error = re;
                rst.response_code = responseCode;
                return gson.toJson(rst);
            } else if(responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                Gson gson = new Gson();
                ResultTask rst = new ResultTask();
                rst.json_str = "[]";
                rst.error = null;
                rst.response_code = responseCode;
                return gson.toJson(rst);
            }else if(responseCode == 422){
                BufferedInputStream bufferedInputStream =
                        new BufferedInputStream(
                                is);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                int current = 0;
                while ((current = bufferedInputStream.read()) != -1) {
                    byteArrayOutputStream.write((byte) current);
                }
                // Decoded with the platform default charset.
                String json_string = new String(byteArrayOutputStream.toByteArray());
                Gson gson = new Gson();
                ErrorMessage_ em = gson.fromJson(json_string, ErrorMessage_.class);
                ResultTask rst = new ResultTask();
                rst.json_str = null;
                rst.error = new ResultError(422, em.message, em.message);
                rst.response_code = responseCode;
                return gson.toJson(rst);
            }else{
                // Covers 2xx and every other status not handled above. Each line gets a trailing
                // "\n", so a body {"a":1} comes back as "{\"a\":1}\n".
                StringBuilder result = new StringBuilder();
                InputStreamReader in = new InputStreamReader(is);
                BufferedReader bufferedReader = new BufferedReader(in);
                String readed;
                while ((readed = bufferedReader.readLine()) != null) {
                    result.append(readed + "\n");
                }
                bufferedReader.close();

                String result_string = result.toString();
                Log.d("result", result_string);

                // Built with JSONObject instead of Gson, but under the same three key names.
                // org.json drops a key whose value is put as null, and Gson skips null fields by
                // default, so every result leaves out whichever member is null.
                JSONObject resultJson = new JSONObject();
                resultJson.put("json_str", result_string);
                resultJson.put("error", null);
                resultJson.put("response_code", responseCode);

                return resultJson.toString();
            }


        } catch (SocketTimeoutException e) {
            Gson gson = new Gson();
            ResultError re = new ResultError(HttpURLConnection.HTTP_CLIENT_TIMEOUT, "Transaction Timeout,please, try again ", "Transaction Timeout, please, try again");
            Log.d("result-task-error", "Error: " + e.getMessage() + " cause: " + e.getCause());
            e.printStackTrace();
            ResultTask rst = new ResultTask();
            rst.json_str = null;
            rst.error = re;
            rst.response_code = code;
            return gson.toJson(rst);
        }catch(FileNotFoundException ex){
            Gson gson = new Gson();
            Log.d("result-task-error", "Error: " + ex.getMessage() + " cause: " + ex.getCause());
            ex.printStackTrace();
            ResultTask rst = new ResultTask();
            rst.json_str ="[]";
            rst.error = null;
            rst.response_code = code;
            return gson.toJson(rst);
        }
        catch (Exception e) {
            Gson gson = new Gson();
            ResultError re = null;
            // The exception message is first tried as a serialized ResultError. If that parse
            // throws, the fallback below builds an error from the raw message.
            try {
                 re = (new Gson()).fromJson(e.getMessage(), ResultError.class);
            } catch (Exception ex) {
                // A message that is no JSON error, e.g. a refused connection, is passed on as is
                re = new ResultError(code, e.getMessage(), e.getMessage());
            }
            Log.d("result-task-error", "Error: " + e.getMessage() + " cause: " + e.getCause());
            e.printStackTrace();
            ResultTask rst = new ResultTask();
            rst.json_str = null;
            rst.error = re;
            rst.response_code = code;
            return gson.toJson(rst);
        }
    }
}
