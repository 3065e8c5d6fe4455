/*
 * An Android Application subclass that keeps process-wide static state and helpers that read and
 * write the default SharedPreferences. The static state covers the logged-in user, a shared
 * inspection list with a selected index, and an image container. The stored preferences cover the
 * auth token, the remember-user and force_dev flags, and one backgrounded inspection. onCreate
 * records the instance, the application context and a start time, and getAuth_token reads
 * preferences through that static context. Incoming inspections are merged by id, so a match
 * replaces the existing entry in place. The logging helpers print the calling method and elapsed
 * thread time only when their flags are set.
 */
package cherry.android.com.cherry;

import Models.ImageContainer;
import Models.Inspection;
import Models.User;
import Models.VehicleModelPopup;

import Utils.CherryAPI;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class AppController extends android.app.Application {
    public static final boolean isTest = false;
    public static final boolean debug = false;
    public static boolean debug_live = false;
    public static boolean isTrial = false;
    /**
     * Preference key for the backgrounded inspection JSON; it is written by
     * setBackgroundInspection and removed on its first read.
     */
    protected static final String BACKGROUND_INSPECTION = "BACKGROUND_INSPECTION";
    public static final String LOG_TAG = "LOG TRACE";
    protected static boolean isLogging;
    protected static boolean isLoggingTimes;
    public static long startTime;
    public static AppCompatActivity past_activity;
    protected static long lastTime;
    private static Context context;
    protected static User currentUser;

    /**
     * Shared list that selectedInspectionIndex points into; the index must stay below its size for
     * getSelectedInspection to succeed.
     */
    protected static ArrayList<Inspection> inspections = new ArrayList<>();
    protected static AppController mInstance;
    protected static int selectedInspectionIndex = 0;

    protected static ImageContainer imageContainer;

    public static List<VehicleModelPopup> vehicles_found = new ArrayList<>();

    public static String pictureImagePath;

    @Override
    public void onCreate() {
        super.onCreate();

        //For Development
        isLogging = false;
        isLoggingTimes = false;

        // currentThreadTimeMillis counts the CPU time of the current thread, not wall-clock time,
        // so timeSinceLoad and timeSinceLast report thread time.
        startTime = SystemClock.currentThreadTimeMillis();
        mInstance = this;
        // getAuth_token uses this static context, so it only works once onCreate has run.
        AppController.context = getApplicationContext();
    }

    public static synchronized AppController getInstance() {
        // Returns null until onCreate has run.
        return mInstance;
    }

    // saves the current backgrounded inspection in order to restore on app reopen
    public static void setBackgroundInspection(Context activity_context, Inspection inspection) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity_context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(BACKGROUND_INSPECTION, inspection.toBackgroundJson().toString());
        // commit writes synchronously, so the inspection is stored before this method returns.
        editor.commit();
    }

    public static Inspection getBackgroundInspection(Context activity_context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity_context);
        String insp = prefs.getString(BACKGROUND_INSPECTION, null);
        Inspection inspection = null;
        if (insp != null){
            // destroy the background inspection variable
            SharedPreferences.Editor editor = prefs.edit();
            // The key is removed before parsing, so a backgrounded inspection is restored at most
            // once and a second call returns null.
            editor.remove(BACKGROUND_INSPECTION);
            editor.commit();
            inspection = new Gson().fromJson(insp, Inspection.class);
        }
        return inspection;
    }


    // functions to hold preferences for log in and development settings for retaining such
    public static boolean rememberUser(Context activity_context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity_context);
        boolean remember = prefs.getBoolean("remember_user", false);
        // force_dev is only copied into CherryAPI.forceDev when remember is true; otherwise
        // CherryAPI.forceDev keeps its current value.
        if (remember){
            CherryAPI.forceDev = prefs.getBoolean("force_dev", false);
        }
        return remember;
    }

    public static void setRememberUser(Context activity_context, boolean remember){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity_context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("remember_user", remember);
        editor.putBoolean("force_dev", CherryAPI.forceDev); // store the forceDev in case the user wants also to stay on.
        // apply writes asynchronously, unlike the commit calls used for the background inspection.
        editor.apply();
    }

    public static boolean isUserLoggedIn(Context this_context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this_context);
        // Any stored token counts as logged in; clearCurrentUser stores null, which
        // SharedPreferences treats as removing the key, so this then returns false.
        return prefs.getString("auth_token", null) != null;
    }

    /*
    Set up of getters and setters allowing us to use the below through the static functions
    accessing the SharedPreferences variables of auth_token and current User
     */
    public static String getAuth_token() { //Easy accessor to auth_token
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("auth_token", null);
    }

    public static User getCurrentUser(){
        // Held only in memory, so after a process restart this is null even when auth_token is
        // still stored.
        return currentUser;
    }

    public static void setCurrentUser(User user, Context activity_context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity_context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("auth_token", user.getAuth_token());
        editor.apply();
        currentUser = user;
    }

    public static void clearCurrentUser(Context activity_context){
        currentUser = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity_context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("auth_token", null);
        editor.apply();
    }

    public static ArrayList<Inspection> getInspections() {
        if (inspections == null){
            // Guards against a null list passed to setInspections.
            inspections = new ArrayList<>();
        }
        return inspections;
    }

    public static void setInspections(ArrayList<Inspection> inspections) {
        AppController.inspections = inspections;
    }

    public static void appendInspections(ArrayList<Inspection> inspections) {
        // Each incoming inspection either replaces the stored one with the same id (inside
        // hasInspection) or is appended; e.g. stored [A, B] plus incoming [B', C] gives [A, B',
        // C].
        for (Inspection inspection: inspections) {
            if(!hasInspection(inspection)){
                getInspections().add(inspection);
            }
        }
    }

    /**
     * Has a side effect: on an id match it overwrites that element with the argument. The
     * inspection's id must be non-null, because equals is called on it.
     */
    protected static boolean hasInspection(Inspection inspection){
        for (int i = 0; i < getInspections().size(); i++) {
            if(inspection.getId().equals(inspections.get(i).getId())){
                inspections.set(i, inspection);
                return true;
            }
        }
        return false;
    }

    public static Inspection getSelectedInspection() {
        if(AppController.inspections == null || AppController.inspections.isEmpty()){
            return null;
        }
        // The index is not range-checked here, so an index at or past the list size throws.
        return AppController.inspections.get(selectedInspectionIndex);
    }

    public static void setSelectedInspection(int position) {
        // Stores the position without checking it against the list.
        AppController.selectedInspectionIndex = position;
    }

    public static int getSelectedInspectionIndex() {
        return selectedInspectionIndex;
    }

    //Logs the calling class and method when logging is enabled
    public static void functionReport(){
        if(isLogging){
            // Element 0 of the stack trace is functionReport itself, so element 1 is its caller; a
            // call from MainActivity.onCreate logs that class name followed by ": onCreate".
            Log.v(LOG_TAG, new Exception().getStackTrace()[1].getClassName() + ": " + new Exception().getStackTrace()[1].getMethodName());
            if(isLoggingTimes){
                logTimes();
            }
        }
    }

    //For Development
    //Logs time since last time logged inside Function report
    public static void logTimes(){
        Log.d(LOG_TAG, "Time since last Item Logged: " + timeSinceLast() + " ms");
        // lastTime is reset after printing, so each report shows the delta since the previous
        // logTimes; the first one measures from 0.
        lastTime = SystemClock.currentThreadTimeMillis();
    }

    protected static String timeSinceLast(){
        return String.valueOf(SystemClock.currentThreadTimeMillis() - lastTime);
    }

    protected static String timeSinceLoad(){
        return String.valueOf(SystemClock.currentThreadTimeMillis() - startTime);
    }

    public static ImageContainer getImageContainer() {
            return imageContainer;
    }

    public static void setImageContainer(ImageContainer imageContainer) {
        AppController.imageContainer = imageContainer;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            // An unfocused activity has no focused view, so a fresh View supplies a window token
            // to pass on.
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static Context getContext(){
        // Returns the Application instance rather than the static context field; it is null before
        // onCreate.
        return mInstance;
    }

}
