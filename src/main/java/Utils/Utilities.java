/*
 * Static helpers used across the app: date arithmetic on server timestamps, building the
 * customer-and-vehicle payload, toasts and connectivity checks, bitmap and Base64 conversion, file
 * reading and copying, scan-result parsing and theme attribute lookup. Most methods stand alone.
 * The two customer builders read the current user's selected store from AppController, and one of
 * them also reads the selected inspection. The toast helpers show through AppController's context
 * rather than the one passed in.
 */
package Utils;

import Models.Customer;
import Models.CustomerGsonAux;
import Models.Service.LightService;
import Models.Vehicle;
import Models.VehicleForSave;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import cherry.android.com.cherry.AppController;
import cherry.android.com.cherry.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class Utilities {

    public enum StatusType {

        Incomplete, Recent
    }

    public enum ApiCalled {

        SaveAndUpdateCustomer, SaveAndUpdateInspection,GET_PROCEDURE_SERVICES,GetCustomer_Details,GetCarfaxVin_Details,GetCarfaxLicense_Details,GetVehicles

    }

    public enum RequestType {
        Create, Update,Delete,Request
    }

    /**
     * This function returns the service status based on the LightService object
     * @param carLight the LightService object
     * @return the String status.
     */
    public static String get_service_status(LightService carLight) {
        // The checks have a fixed precedence of att, rec, na, then ok, so a lights map with both
        // "ok" and "rec" keys reports "rec". The result is null when none of the four keys is
        // present.
        String statusLabel = null;

        if (carLight.getLights().containsKey("att")) {
            statusLabel = "att";
        } else if (carLight.getLights().containsKey("rec")) {
            statusLabel = "rec";
        } else if (carLight.getLights().containsKey("na")) {
            statusLabel = "na";
        } else if (carLight.getLights().containsKey("ok")) {
            statusLabel = "ok";
        }

        return statusLabel;
    }

public static String todayToDateStr(){
// The pattern has no zone field, so the text is the device's local wall-clock time with no offset.
SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
Date date = new Date();
return dateFormatter.format(date);
}

    public static long getDateDiff_latestinspection(String dateStr, TimeUnit timeUnit) {

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        Calendar c = Calendar.getInstance();
        Date latestinsp = new Date();

        try {
            // Parsing stops after the seconds field and ignores any trailing text, so the
            // wall-clock part is read as device-local time. On a parse error, latestinsp keeps the
            // moment it was created.
            c.setTime(format.parse(dateStr));
            latestinsp = c.getTime();
        } catch (ParseException e) {
            Log.d("FormatterERROR", e.getMessage(), e);
        }

        Date todayNow= java.util.Calendar.getInstance().getTime();

        // Takes the signed hour of a trailing ±HH:MM offset: a string ending in -05:00 yields
        // "-05", which parses to -5. Only whole hours are taken, so a half-hour offset loses its
        // minutes.
        int hoursDiffInspect = Integer.parseInt(dateStr.substring(dateStr.length()-6,dateStr.length()-3));

        ////get extrapolate current date
        // The device's signed hour, from its zone offset
        int currentTimezoneExtrapolatedElx=(int) TimeUnit.MILLISECONDS.toHours(TimeZone.getDefault().getOffset(todayNow.getTime()));
        // Example: a timestamp offset of -5 and a device offset of -3 give -2, so the current time
        // is moved back two hours before the subtraction.
        int currentTime_inspectiontime_difference= (hoursDiffInspect-currentTimezoneExtrapolatedElx) ;

        Log.d("TimezoneHere",Integer.toString(currentTimezoneExtrapolatedElx));
        Log.d("TimezoneInspection",Integer.toString(hoursDiffInspect));
        Log.d("Diffenrece",Integer.toString(currentTime_inspectiontime_difference));
        // Date.setHours works in the device zone and rolls into the next or previous day when the
        // sum leaves the range 0 to 23.
        todayNow.setHours(todayNow.getHours()+currentTime_inspectiontime_difference);

        Log.d("DateHere",todayNow.toString());
        Log.d("DateInspection",latestinsp.toString());

        long diff = todayNow.getTime() - latestinsp.getTime();

        // convert truncates toward zero, so 90 minutes in HOURS gives 1. The result is negative
        // when the timestamp is later than the shifted current time.
        return timeUnit.convert(diff, TimeUnit.MILLISECONDS);
    }

    /**
     * Get the difference between now and the given date in the given time unit.
     * @param dateStr
     * @param timeUnit
     * @return
     */
    public static long getDateDiffNew(String dateStr, TimeUnit timeUnit) {

        // The pattern needs milliseconds and an ISO offset (XXX reads Z or ±HH:MM), so the offset
        // is applied and the difference is between real instants. On a parse error, latestinsp
        // stays at its creation time and the result is close to zero.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        Calendar c = Calendar.getInstance();
        Date latestinsp = new Date();

        try {
            c.setTime(format.parse(dateStr));
            latestinsp = c.getTime();
        } catch (ParseException e) {
            Log.d("FormatterERROR", e.getMessage(), e);
        }

        Date today= java.util.Calendar.getInstance().getTime();
        Log.d("DateHere",today.toString());
        Log.d("DateInspection",latestinsp.toString());
        long diff = today.getTime() - latestinsp.getTime();

        return timeUnit.convert(diff, TimeUnit.MILLISECONDS);
    }

    ///load customer with vehicle inside
    public static CustomerGsonAux getCustomerObjectFromSelectedInspection(boolean destroyUserId)
    {
        // Returns null when no inspection is selected. Otherwise one VehicleForSave is added to
        // vehicles_attributes, even an empty one when the inspection has no vehicle.
        CustomerGsonAux customerResult=new CustomerGsonAux();
        VehicleForSave vehicleToSave=new VehicleForSave();

        if(AppController.getSelectedInspection()!= null)
        {
            Customer customerData= AppController.getSelectedInspection().getCustomer();
            Vehicle vehicleData=  AppController.getSelectedInspection().getVehicle();


                if(vehicleData!= null)
                {

                    // The vehicle's user_id becomes the customer id only when it is non-zero, the
                    // customer already has an id and destroyUserId is false. In every other case,
                    // id is null and the current user's selected store id is set instead.
                    if(vehicleData.user_id != 0 && !destroyUserId && customerData.getId() != null)
                    {
                        customerResult.id= Integer.toString(vehicleData.user_id);
                        customerResult.store_id=null;
                    }
                    else
                    {
                        customerResult.id=null;
                        // The selected store id is parsed from a string; a non-numeric id throws
                        // NumberFormatException.
                        customerResult.store_id=Integer.parseInt(AppController.getCurrentUser().getSelectedStore().getId());
                    }

                    customerResult.license = vehicleData.getLicense();
                    customerResult.license_expiration_date = vehicleData.getLicenseStateExpiration();
                    vehicleToSave.make = vehicleData.getMake();
                    vehicleToSave.model = vehicleData.getModel();
                    // Keeps the text before the first '-' of the license state, so "A - B" gives
                    // "A".
                    customerResult.license_plate_state = getNameFromState(vehicleData.getLicenseState(), 0);
                    try {
                        // If getYear throws, the year falls back to 0.
                        vehicleToSave.year = vehicleData.getYear();
                    } catch (Exception ex) {
                        vehicleToSave.year = 0;
                    }

                    // With destroyUserId set, the vehicle's existing id is left out as well.
                    if(!destroyUserId) {
                        if(vehicleData.getVehicleId() != null) {
                            vehicleToSave.id = vehicleData.getVehicleId();
                        }
                    }
                    vehicleToSave.description= vehicleData.getDescription();
                    vehicleToSave.vin = vehicleData.getVin();
                    vehicleToSave.mileage = vehicleData.getMileage();
                }
                else
                {
                customerResult.store_id=Integer.parseInt(AppController.getCurrentUser().getSelectedStore().getId());
                }

                // Customer fields are copied whether or not there is a vehicle. customerData is
                // dereferenced here, so a selected inspection without a customer throws
                // NullPointerException.
                customerResult.full_name= customerData.getFullName();
                customerResult.state= customerData.getState();
                customerResult.country= customerData.getCountry();
                customerResult.phone= customerData.getPhone();
                customerResult.email= customerData.getEmail();


            // The license fields are copied from the customer result so the vehicle and the
            // customer carry the same values.
            vehicleToSave.license = customerResult.license;
            vehicleToSave.license_plate_state = customerResult.license_plate_state;
            vehicleToSave.license_expiration_date = customerResult.license_expiration_date;

            customerResult.vehicles_attributes.add(vehicleToSave);
            // vehicles is cleared so the vehicle travels only in vehicles_attributes.
            customerResult.vehicles= null;

        }else{
            return  null;
        }
        return customerResult;
    }
    //////load customer with vehicle inside
    public static CustomerGsonAux getCustomerObject(Customer customerData, Vehicle vehicleData) {

        // Uses the same mapping as getCustomerObjectFromSelectedInspection with destroyUserId
        // false, but takes the given customer and vehicle. It never returns null, and customerData
        // must not be null.
        CustomerGsonAux customerResult = new CustomerGsonAux();
        VehicleForSave vehicleToSave= new VehicleForSave();

        if (vehicleData != null) {
            if(vehicleData.user_id != 0 && customerData.getId() != null)
            {
                customerResult.id= Integer.toString(vehicleData.user_id);
                customerResult.store_id=null;
            }
            else
            {
                customerResult.id=null;
                customerResult.store_id=Integer.parseInt(AppController.getCurrentUser().getSelectedStore().getId());
            }
            customerResult.license = vehicleData.getLicense();
            customerResult.license_expiration_date = vehicleData.getLicenseStateExpiration();
            vehicleToSave.make = vehicleData.getMake();
            vehicleToSave.model = vehicleData.getModel();
            customerResult.license_plate_state = getNameFromState(vehicleData.getLicenseState(), 0);
            try {
                vehicleToSave.year = vehicleData.getYear();
            } catch (Exception ex) {
                vehicleToSave.year = 0;
            }

                if(vehicleData.getVehicleId() != null) {
                    vehicleToSave.id = vehicleData.getVehicleId();
                }
            vehicleToSave.description= vehicleData.getDescription();
            vehicleToSave.vin = vehicleData.getVin();
            vehicleToSave.mileage = vehicleData.getMileage();

        }
        else
        {
            customerResult.store_id=Integer.parseInt(AppController.getCurrentUser().getSelectedStore().getId());
        }
        customerResult.full_name= customerData.getFullName();
        customerResult.state= customerData.getState();
        customerResult.country= customerData.getCountry();
        customerResult.phone= customerData.getPhone();
        customerResult.email= customerData.getEmail();

            vehicleToSave.license = customerResult.license;
            vehicleToSave.license_plate_state = customerResult.license_plate_state;
            vehicleToSave.license_expiration_date = customerResult.license_expiration_date;

        customerResult.vehicles_attributes.add(vehicleToSave);

        customerResult.vehicles= null;

        return customerResult;

    }


    /**
     * Calculate date difference between two Date objects using a  custom TimeUnit.
     * @param startDate
     * @param endDate
     * @param timeUnit
     */
    public static long getDateDiff(Date startDate, Date endDate, TimeUnit timeUnit) {

        // Positive when endDate is after startDate. convert truncates, so 59 minutes in HOURS
        // gives 0.
        long diff = endDate.getTime() - startDate.getTime();

        return timeUnit.convert(diff, TimeUnit.MILLISECONDS);
    }

    /**
     * Return the long value of a Date object, or null if the date is null.
     * @param date
     * @return
     */
    public static Long persistDate(Date date) {

        // A boxed Long lets a null date map to null rather than to 0.
        Long result = null;

        if(date !=null) {
            result= date.getTime();
        }

        return result;
    }

    /**
     * Show a serverError widget.
     * @param context
     */
    public static void serverError(Context context) {
        // The context parameter is not used; the toast is shown through the application context
        // from AppController.
        Toast.makeText(AppController.getContext(), "Server Error.Try again later.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Show a checkInternetError widget.
     * @param context
     */
    public static void internetConnectionError(Context context) {
        Toast.makeText(AppController.getContext(), "Check Internet Connectivity.", Toast.LENGTH_SHORT).show();
    }

    public static boolean isNullEmptyOrWhiteSpace(String str) {

        boolean result = false;

        if(str==null) {
            result=true;
        }else if(str.trim().isEmpty()) {
            result=true;
        }

        return result;
    }

    public static Bitmap getBitmapFromByteArray(byte[] byteArray) {
       // Returns null when the bytes do not decode as an image; a null array throws
       // NullPointerException.
       return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
    }

    public static Bitmap getBitmapFromStringBase64(String base64) {

        // Invalid Base64 throws IllegalArgumentException, and bytes that
        // are not an image give a null bitmap.
        byte[] decodedBytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    public static byte[] getByteArrayFromBitmap(Bitmap bitmap) {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Compresses as JPEG at quality 100, so any alpha channel is dropped.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    public static byte[] getByteArrayFromUri(Uri fileUri) {

        // Only the Uri's path part is used. On any IOException, including a missing file, the
        // empty array is returned, the same result as for an empty file.
        File f= new File(fileUri.getPath());
        byte[] buf = new byte[0];

        try {
           buf = loadFile(f);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buf;
    }

    /**
     * Custom Toast with default time.
     * @param context
     * @param text
     */
    public static void showToast(Context context, String text) {
        Toast.makeText(AppController.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Custom Toast with long time.
     * @param context
     * @param text
     */
    public static void showToastLong(Context context, String text) {
        Toast.makeText(AppController.getContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * Check if the context is connected to the internet.
     * @param context
     * @return return true is is connected, and false if doesn't.
     */
    public static boolean isConnectedNoText(Context context) {

        boolean result=false;

        if (Connectivity.isConnected(context)) {
            result=true;
        }

        return result;
    }

    /**
     * Check is the context is connected to the internet and  displays an error message if not.
     * @param context
     * @return
     */
    public static boolean isConnected(Context context) {

        boolean result=false;

        if (Connectivity.isConnected(context)) {
            result=true;
        } else {
            // Shows the connectivity toast itself, so callers need not report the failure.
            Utilities.internetConnectionError(context);
        }

        return result;

    }

    /**
     * Check if the input parameter is a valid URL.
     * @param url
     * @return true if is a valid URL or false if doesn't
     */
    public static boolean isHttpResult(String url) {

        boolean isHttpResult = true;

        // Any string containing "http" anywhere counts; there is no other URL check.
        if (url == null) {
            isHttpResult = false;
        } else if (!url.contains("http")) {
            isHttpResult = false;
        }

        return isHttpResult;
    }

    /**
     * Splits a string by the - sign and get a integer positional value by splitting.
     * @param state
     * @param type
     * @return
     */
    public static String getNameFromState(String state, int type) {
        try {
            // type selects a segment after splitting on '-': for "A - B", type 0 gives "A" and
            // type 1 gives "B". A null state or an out-of-range index returns null.
            return state.split("-")[type].trim();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Return only a serial number text that will be set on the VIN text input.
     * @param atDecode
     * @return
     */
    public static String processScanResult(String atDecode) {

        // A null scan becomes an empty string, so the length checks below are safe to run.
        String vin = atDecode==null?"":atDecode; //may be null

        if (Utilities.isHttpResult(vin)) {

            // With no '=' the index is -1, and the first 17 characters are taken instead.
            int equalsIndex = vin.indexOf("=");
            int lengthWords = vin.length();
            // Example: an '=' at index 10 needs at least 28 characters and yields the 17
            // characters at indices 11 to 27. A shorter URL gives an empty string.
            if (lengthWords >=  equalsIndex + 18) {
                vin = vin.substring(equalsIndex + 1, equalsIndex + 18);
            }
            else{
                vin = "";
            }
        } else {
            // A plain 18-character result loses its first character to leave 17; other lengths are
            // returned as scanned.
            if(vin.length()==18){
                vin=vin.substring(1);
            }
        }

        return vin;
    }
    /**
     * Converter a path to a drawable.
     * @param path the receive path for the image resources.
     * @return The drawable name.
     */
    @Deprecated
    public static String pathToDrawable(String path){
        if(path!=null){
            // Example: "a/b/Tire-Icon.PNG" becomes "Tire-Icon.PNG", then "Tire_Icon.PNG", then
            // lowercases to "tire_icon.png", and finally "tire_icon".
            String pathLastSegment = path.substring(path.lastIndexOf("/")+1, path.length());
            if(pathLastSegment.contains("-")){
                pathLastSegment = pathLastSegment.replace("-", "_");
            }
            path=pathLastSegment.toLowerCase().replace(".png","");
            return path;
        }
        else return path;
    }

    /**
     * Encode an image to a Base64 String
     * @param bmp the Bitmap object.
     * @return The string base64 version.
     */
    public static String encodeImage(Bitmap bmp) {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 100, then Base64 with DEFAULT flags, which wraps the output with line
        // breaks.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byte_arr = stream.toByteArray();

        return Base64.encodeToString(byte_arr, Base64.DEFAULT);
    }

    /**
     * Scale a bitmap down so that its longer side is maxImageSize, keeping the aspect ratio.
     * @param realImage
     * @param maxImageSize
     * @param context
     * @return
     */
    public static Bitmap getResizedBitmap(Bitmap realImage, int maxImageSize, Context context) {

        Bitmap image = null;
        try {

            // Example: 4000x3000 with a max of 1000 gives a ratio of 1.333 and a size of 1000x750,
            // while 3000x4000 gives 750x1000. Smaller images are scaled up to the max as well.
            float ratioXY = (float) realImage.getWidth() / realImage.getHeight();
            int width;
            int height;
            if (ratioXY > 1) {
                width = maxImageSize;
                height = (int) (maxImageSize / ratioXY);
            } else {
                height = maxImageSize;
                width = (int) (maxImageSize * ratioXY);
            }
            image = Bitmap.createScaledBitmap(realImage, width, height, true);
        } catch (Exception e) {
            // Any exception during scaling shows this dialog and leaves image null; both buttons
            // only close it.
            new AlertDialog.Builder(context)
                    .setTitle("Error")
                    .setMessage("Lack of memory when trying to reduce photo quality, please manually reduce a photo quality on the camera and try again.")

                    .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }
        return image;
    }

    /**
     * Open a web page.
     * @param context
     * @param url
     */
    public static void openWeb(Context context, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        // startActivity throws ActivityNotFoundException when no installed app can handle the URL.
        context.startActivity(i);
    }

    /**
     * Get the String of the res*values*attr.xml resources.
     * @param context Context
     * @param attr Attribute id from the resources.
     * @return The String of the res value.
     */
    public static String getStringAttr(Context context, int attr) {
        // Resolves attr against AppTheme rather than the context's current theme. An unset
        // attribute gives resource id 0, and getString then throws Resources.NotFoundException.
        TypedArray ta = context.getTheme().obtainStyledAttributes(R.style.AppTheme, new int[]{attr});
        int resourceId = ta.getResourceId(0, 0);
        // The id is read out before recycle returns the TypedArray to its pool.
        ta.recycle();
        return context.getString(resourceId);
    }

    /**
     * Get the integer value of the res*values*attr.xml resources.
     * @param attr Attribute id from the resources.
     * @return The integer value of the res.
     */
    public static int getAttrId(Context context, int attr) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(R.style.AppTheme, new int[]{attr});
        int resourceId = ta.getResourceId(0, 0);
        ta.recycle();
        // Returns 0 when AppTheme does not set the attribute.
        return resourceId;
    }

    public static void printLongString(String str) {
        int maxLogSize = 1000;

        for(int i = 0; i <= str.length() / maxLogSize; i++) {
            int end = (i+1) * maxLogSize;
            end = end > str.length() ? str.length() : end;
        }
    }

    public static byte[] loadFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);

        long length = file.length();
        // The buffer is sized from file.length(), so the whole file is held in memory at once.
        byte[] bytes = new byte[(int)length];

        int offset = 0;
        int numRead = 0;
        // Loops because read may return fewer bytes than requested. It stops when the buffer is
        // full or read returns -1 at end of stream.
        while (offset < bytes.length && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }

        if (offset < bytes.length) {
            // Reached when the stream ends before file.length() bytes arrive, for example if the
            // file shrank during the read.
            throw new IOException("Could not completely read file " + file.getName());
        }

        is.close();
        return bytes;
    }

    public static void savefile(String sourceFile, String destinationFile) {
        BufferedInputStream bufferedInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;

        try {

            bufferedInputStream = new BufferedInputStream(new FileInputStream(sourceFile));
            // false truncates an existing destination file instead of appending to it.
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(destinationFile, false));

            byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read returns -1. Errors are printed and swallowed, so
            // the caller gets no failure signal.
            while ((len = bufferedInputStream.read(buf)) != -1) {
                bufferedOutputStream.write(buf, 0, len);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedInputStream != null) bufferedInputStream.close();
                // Closing the output stream flushes its last buffered bytes to the file.
                if (bufferedOutputStream != null) bufferedOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Get the Map  Key from its value.
     * @param map
     * @param value
     * @param <T>
     * @param <E>
     * @return
     */
    public static<T, E> T getKeyByValue(Map<T, E> map, E value) {
        // Linear scan. When several keys share the value, the first in the map's iteration order
        // wins. Null means no match or a matching null key, and Objects.equals allows a null
        // value.
        for (Map.Entry<T, E> entry : map.entrySet()) {
           if (Objects.equals(value, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static void freezeEditText(boolean blocked, EditText editText){
        // blocked true turns off focus, touch focus and clicks so the user cannot edit the field;
        // false turns them back on.
        editText.setFocusableInTouchMode(!blocked);
        editText.setFocusable(!blocked);
        editText.setClickable(!blocked);
    }

    /**
     * Get a bitmap from a String Path
     * @param imagePath the String path
     * @return the bitmap
     */
    public static Bitmap getBitmap(String imagePath) {
        Bitmap bitmap = null;
        try {
            File f = new File(imagePath);
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // ARGB_8888 keeps full colour and alpha. Any exception, including a missing file,
            // returns null.
            bitmap = BitmapFactory.decodeStream(new FileInputStream(f), null, bitmapOptions);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return bitmap;
    }

    public static String getCleanString(EditText textIn){

        return textIn.getText().toString().trim();
    }

    public static boolean get_bool_from_int(int value) {
        // Only 1 maps to true; 0, 2 or -1 all give false.
        if (value == 1) {
            return true;
        }else{
            return  false;
        }
    }

    public static int get_int_From_bolean(boolean value) {
        // The inverse of get_bool_from_int: true gives 1 and false gives 0.
        if (value ==true) {
            return 1;
        }else{
            return  0;
        }
    }
}
