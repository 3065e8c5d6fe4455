/*
 * Stores an inspection, its services and their light readings in the local SQLite tables
 * Inspections, Services and Lights, and rebuilds them for listing or editing. Save first deletes
 * any rows under the inspection's temp_id. It then inserts a new Inspections row and uses the row
 * id returned by that insert as inspection_temp_id for each Services and Lights row it writes.
 * Reading mirrors this: get_InspectionById loads the parent, get_ServicesByInspection loads its
 * services, and get_LightsFromService_Inspection loads lights for light-type services.
 * get_LatestInspections lists rows by status and purges expired ones. Each database method opens
 * its own writable database from SqlHelper and closes it at the end.
 */
package Models;

import Models.Service.Light;
import Models.Service.LightService;
import Models.Service.ServiceAux;
import Models.Service.Service;

import Utils.SqlHelper;
import Utils.Utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LastestInspections {

    /**
     * Services that Save writes, in list order; Save reads this list, not the procedure's
     * services, so callers must fill it before saving.
     */
    public final List<Service> services = new ArrayList<>();
    /**
     * When null, Save writes nothing and only shows a toast.
     */
    public Inspection inspection;

    public LastestInspections(){

    }

    /**
     * Removes every Lights and Services row whose inspection_temp_id is temp_id, then the
     * Inspections row whose temp_id matches. Save and get_LatestInspections pass showMsgs false,
     * so those internal deletes stay silent. Any exception is caught and logged, and the database
     * is closed on both paths.
     */
    public static  void deleteInspection(Context ctx, int temp_id, boolean showMsgs){
        SqlHelper helper = new SqlHelper(ctx);
        SQLiteDatabase db = helper.getWritableDatabase();

        try {
            String where = "inspection_temp_id = ?";
            // Children go first; if one delete throws, the later deletes are skipped and their
            // rows remain.
            db.delete("Lights", where,new String[]{Integer.toString(temp_id)});
            db.delete("Services", where,new String[]{Integer.toString(temp_id)});

            db.delete("Inspections", "temp_id = ?", new String[]{Integer.toString(temp_id)});
            if(showMsgs)
                Toast.makeText(ctx,"deleted successfully", Toast.LENGTH_SHORT).show();

        }catch (Exception ex){
            Log.d("DeleteError", "Error on delete from database the id:"+ temp_id +" : " + ex.getMessage());
            if(showMsgs)
                Toast.makeText(ctx,"Non expected error ocurred: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }

        db.close();
    }

    /**
     * Writes the whole inspection as a replacement for any earlier copy. The ordinal of statusType
     * goes into the status column, which get_LatestInspections filters on, so reordering
     * StatusType changes what stored rows mean.
     */
    public void Save(Context ctx, Utilities.StatusType statusType){
        SqlHelper helper = new SqlHelper(ctx);
        SQLiteDatabase db = helper.getWritableDatabase();

        if(inspection != null) {

            ContentValues values = new ContentValues();

            // Runs on its own connection while db is open; clearing rows by temp_id first is what
            // makes repeated saves replace rather than duplicate.
            deleteInspection(ctx,inspection.temp_id,false); // Delete ol records if exists on local DB

            values.put("inspection_id", inspection.getId());

            values.put("customer_id", inspection.getCustomer().getId());
            values.put("customer", inspection.getCustomer().getFullName());
            // The save time, not an inspection date; get_LatestInspections sorts and expires by
            // this value, so each save restarts the expiry clock.
            values.put("date", (new Date()).getTime());

            // The column is only set when a vehicle id exists; otherwise it keeps its table
            // default.
            if (inspection.getVehicle().getVehicleId() != null) {
                values.put("velhicle_id", inspection.getVehicle().getVehicleId());
            }
            values.put("velhicle", inspection.getVehicle().getModel());
            values.put("year", inspection.getVehicle().getYear());
            values.put("vin", inspection.getVehicle().getVin());
            values.put("license", inspection.getVehicle().getLicense());
            values.put("factory", inspection.getVehicle().getMake());
            values.put("miles", inspection.getVehicle().getMileage());
            values.put("country", inspection.getCustomer().getCountry());
            values.put("state", inspection.getCustomer().getState());
            values.put("license_plate_state", inspection.getVehicle().getLicenseState());

            values.put("engine", inspection.getVehicle().getDescription());

            values.put("procedure_desc", inspection.getCustomer().getProcedure().getDescription());// Procedure description field
            values.put("procedure_id", inspection.getCustomer().getProcedure().getId()); // Procedure id
            values.put("procedure_name", inspection.getCustomer().getProcedure().getName()); // Procedure name

            // Stored as the enum's ordinal; see Save's note on StatusType order.
            values.put("status", statusType.ordinal());

            // Row id of the new parent; every child row below links to it through
            // inspection_temp_id.
            long inspection_temp_id = db.insert("Inspections", null,values);
            Log.d("Inspection Saved",inspection.getVehicle().getModel() + " - " + inspection.getCustomer().getFullName());

            // Loop through each service and save that one too as well
            for (Service service : services) {
                values = new ContentValues();

                values.put("service_id", service.getService_id());
                values.put("comment",service.getChosenComment());
                values.put("description",service.getDescription());
                // The server id can be null before the inspection is synced; local links rely on
                // inspection_temp_id instead.
                values.put("inspection_id", inspection.getId()); // set the inspection id from server

                // The media bytes are stored in the row, so get_ServicesByInspection can later
                // write them back to a cache file through mediaFile.
                if(service.getLocal_photo() != null){
                    values.put("local_photo", Utilities.getByteArrayFromBitmap(service.getLocal_photoBitmap()));
                }

                if(service.getLocal_video() != null){
                    values.put("local_video", Utilities.getByteArrayFromUri(service.getLocal_videoURI()));
                }

                values.put("qty",service.getQty());
                values.put("itemtype",service.getItemType());
                values.put("name", service.getName());
                values.put("ico", service.getIcon());
                values.put("type", service.getType());

                values.put("inspection_temp_id", inspection_temp_id);

                // Only with a server id: the server-side link id is looked up in
                // inspection.inspections_services by service_id; a missing match is only logged
                // and the column stays empty.
                if(inspection.getId()!= null){ // set up inserted id from server if needed
                    ServiceAux aux = GetServiceAux(service.getService_id(), inspection.inspections_services);
                    if (aux != null)
                        values.put("service_inspection_id",aux.id);
                    else
                        Log.d("ServiceNotFound", "Error: Service not found by service_id " + service.getService_id() + " - " + service.getName());
                }

                db.insert("Services",null,values);
                Log.d("Service Saved", service.getDescription());

                // Lights Script
                if((service.getType() == Service.BACK_LIGHT_TYPE || service.getType() == Service.FRONT_LIGHT_TYPE ) && service.getItemType()!= null) {
                    if(!service.getItemType().equals("ok")){
                        // Relies on light-type services being LightService instances, which
                        // get_ServicesByInspection also builds them as.
                        LightService ls = (LightService)service;
                        // Only the list stored under the service's current status key is saved; if
                        // that key is absent the list is null and no Lights rows are written.
                        ArrayList<Light> lights = ls.getLights().get(Utilities.get_service_status(ls));

                        if (lights != null) {
                            for (Light light : lights) {
                                values = new ContentValues();
                                // The id column holds the light's own service id;
                                // get_LightsFromService_Inspection reads it back as both light id
                                // and service id.
                                values.put("id", light.getService_id());
                                // The parent service's id; together with inspection_temp_id it is
                                // how the lights are found again.
                                values.put("service_id", ls.getService_id());
                                values.put("desc", light.getDesc());
                                values.put("name", light.getLightName());
                                values.put("type", service.getType());
                                // Pressed state as an int; get_LightsFromService_Inspection turns
                                // it back with get_bool_from_int.
                                values.put("value", Utilities.get_int_From_bolean(light.isPressed()));

                                values.put("inspection_id", inspection.getId());
                                values.put("itemtype", light.getItemType());

                                values.put("inspection_temp_id", inspection_temp_id);

                                // Same lookup as for services, but keyed by the light's own id.
                                if(inspection.getId()!= null){ // set up inserted id from server if needed
                                    ServiceAux aux = GetServiceAux(light.getService_id(), inspection.inspections_services);
                                    if (aux != null)
                                        values.put("service_inspection_id",aux.id);
                                    else
                                        Log.d("ServiceNotFound", "Error: LightService not found by service_id " + service.getService_id() + " - " + service.getName());
                                }

                                db.insert("Lights",null,values);
                                Log.d("Light Saved", light.getLightName() + " - " + light.isPressed());
                            }
                        }
                    }
                }
            }
        }
        else{
            Toast.makeText(ctx,"Inspection is null, try again",Toast.LENGTH_LONG).show();
        }

        db.close();
    }

    /**
     * Returns the itemtype of the first Services row matching the server inspection id and service
     * id, or null when none matches. It matches on inspection_id, not on the local
     * inspection_temp_id. With duplicate rows, which one comes first is up to SQLite, since no
     * sort order is given.
     */
    public static String get_OldItemTypeValue(Context c, int inspection_id, int service_id){
        SqlHelper helper = new SqlHelper(c);
        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor cursor = db.query(
                "Services",  // The table to query
                new String[]{"itemtype"},             // The columns to return
                "inspection_id = ? and service_id = ?", // The columns for the WHERE clause
                new String[]{Integer.toString(inspection_id),Integer.toString(service_id)},          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                ""               // The sort order
        );

        String itemtype = null;
        if (cursor.getCount() > 0){
            cursor.moveToFirst();
            itemtype = cursor.getString(0);
            db.close();
            return itemtype;
        }
        db.close();
        return null;
    }

    /**
     * Linear search returning the first entry whose service_id equals the given one, or null if
     * none does. services_aux and each entry's service_id must be non-null, or equals and the loop
     * throw.
     */
    private static ServiceAux GetServiceAux(String service_id, List<ServiceAux> services_aux) {
        ServiceAux auxFound = null;
        for(ServiceAux s_aux : services_aux){
            if(s_aux.service_id.equals(service_id)){
                auxFound = s_aux;
                break;
            }
        }
        return auxFound;
    }

    /**
     * Rebuilds a full Inspection, with customer, vehicle, procedure and services, from the row
     * whose temp_id matches, or returns null when there is none. The services are attached to the
     * procedure, not to a LastestInspections instance.
     */
    public static Inspection get_InspectionById(Context c, int temp_id){
        SqlHelper helper = new SqlHelper(c);
        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor cursor = db.query(
                "Inspections",  // The table to query
                new String[]{"inspection_id", "customer", "velhicle", "miles", "state", "year","factory", "license",
                            "procedure_id", "procedure_name", "procedure_desc", "velhicle_id", "country","license_plate_state","engine","vin","customer_id"},             // The columns to return
                "temp_id = ?", // The columns for the WHERE clause
                new String[]{Integer.toString(temp_id)},          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                ""               // The sort order
        );

        if (cursor.getCount() > 0){

            cursor.moveToFirst();

            // Find columns
            String inspection_id = cursor.getString(0);
            String customer = cursor.getString(1);
            String velhicle = cursor.getString(2);
            String miles = cursor.getString(3);
            String state = cursor.getString(4);
            // year and velhicle_id are read as ints here, unlike get_LatestInspections, which
            // reads year as a string.
            int year = cursor.getInt(5);
            String factory = cursor.getString(6);
            String license = cursor.getString(7);
            String procedure_id = cursor.getString(8);
            String procedure_name = cursor.getString(9);
            String procedure_desc = cursor.getString(10);
            int velhicle_id = cursor.getInt(11);
            String country = cursor.getString(12);
            String license_plat_state = cursor.getString(13);
            String engine = cursor.getString(14);
            String vin = cursor.getString(15);
            String customer_id = cursor.getString(16);

            Procedure procedure = new Procedure();
            procedure.setId(procedure_id);
            procedure.setName(procedure_name);
            procedure.setDescription(procedure_desc);

            Inspection inspection = new Inspection(procedure);
            inspection.setId(inspection_id);
            // Keeping temp_id lets a later Save delete and replace these same rows.
            inspection.temp_id = temp_id;
            inspection.getCustomer().setId(customer_id);
            inspection.getCustomer().setFullName(customer);
            inspection.getCustomer().setCountry(country);
            inspection.getCustomer().setState(state);
            inspection.getVehicle().setVehicleId(velhicle_id);
            inspection.getVehicle().setLicense(license);
            inspection.getVehicle().setModel(velhicle);
            inspection.getVehicle().setLicenseState(license_plat_state);
            inspection.getVehicle().setYear(year);
            inspection.getVehicle().setMileage(miles);
            inspection.getVehicle().setMake(factory);
            inspection.getVehicle().setVin(vin);
            inspection.getVehicle().setDescription(engine);

            // Opens its own connection while db is still open here.
            ArrayList<Service> services = get_ServicesByInspection(c, temp_id);
            inspection.getCustomer().getProcedure().setServices(services);

            db.close();
            return inspection;
        }

        db.close();
        return null;
    }

    /**
     * Loads every Services row under the given inspection_temp_id and turns each back into a
     * Service or LightService. Media blobs are written back to cache files. Returns an empty list
     * when no row matches.
     */
    public static ArrayList<Service> get_ServicesByInspection(Context c, int inspection_id_temp){
        SqlHelper helper = new SqlHelper(c);
        SQLiteDatabase db = helper.getWritableDatabase();

        ArrayList<Service> services = new ArrayList<>();

        Cursor cursor = db.query(
                "Services",  // The table to query
                new String[]{"service_id", "comment", "description", "qty", "itemtype", "name","ico", "type", "service_inspection_id","inspection_id","local_photo","local_video"},             // The columns to return
                "inspection_temp_id = ?", // The columns for the WHERE clause
                new String[]{Integer.toString(inspection_id_temp)},          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );

        if(cursor != null){
            if(cursor.getCount()>0){
                // The cursor starts before the first row, so moveToNext visits every row in turn.
                while(cursor.moveToNext()){

                    int service_id = cursor.getInt(0);
                    String comment = cursor.getString(1);
                    String description = cursor.getString(2);
                    String qty = cursor.getString(3);
                    String itemType = cursor.getString(4);
                    String name = cursor.getString(5);
                    String ico = cursor.getString(6);
                    int type = cursor.getInt(7);
                    int service_inspection_id = cursor.getInt(8);
                    int inspection_id = cursor.getInt(9);
                    byte[] local_photo = cursor.getBlob(10);
                    byte[] local_video = cursor.getBlob(11);

                    Service s;
                    // Light services are rebuilt as LightService, so Save can cast them again.
                    if (type == Service.BACK_LIGHT_TYPE || type == Service.FRONT_LIGHT_TYPE ){
                        s = new LightService(Integer.toString(service_id),c);

                        s.setService_id(Integer.toString(service_id));
                        s.setChosenComment(comment);
                        s.setDescription(description);
                        s.setQty(qty);
                        s.setName(name);
                        s.setIcon(ico);
                        s.setType(type);
                        s.setStatus("true");

                        s.setItemType(itemType);

                        // A stored 0 is treated as having no server inspection id yet.
                        if(inspection_id == 0)
                            s.setInspection_id(null);
                        else
                            s.setInspection_id(Integer.toString(inspection_id));

                        // For light services, the server link id is restored only when itemtype is
                        // "ok". Example: itemtype "ok" with 57 stored gives "57"; itemtype "bad"
                        // leaves it unset, while the lights keep their own ids.
                        if(itemType!= null) {
                            if(itemType.equals("ok")){
                                if(service_inspection_id != 0)
                                    s.setService_inspection_id(Integer.toString(service_inspection_id));
                            }
                        }

                        // The parent's inspection_temp_id and this service's id together select
                        // its Lights rows.
                        HashMap<String,ArrayList<Light>> lights = get_LightsFromService_Inspection(c,Integer.toString(service_id),Integer.toString(inspection_id_temp));
                        ((LightService)s).setLights(lights);
                    }
                    else{
                        s = new Service();

                        s.setService_id(Integer.toString(service_id));
                        s.setChosenComment(comment);
                        s.setDescription(description);
                        s.setQty(qty);
                        s.setItemType(itemType);
                        s.setName(name);
                        s.setIcon(ico);
                        s.setType(type);

                        // For other services a stored 0 means there is no server link id.
                        if(service_inspection_id == 0)
                            s.setService_inspection_id(null);
                        else
                            s.setService_inspection_id(Integer.toString(service_inspection_id));
                    }

                    // Each blob becomes a fresh cache file whose path the service points at, or
                    // null when there is no media or writing fails.
                    s.setLocal_photo(mediaFile(c, local_photo, ".jpg"));
                    s.setLocal_video(mediaFile(c, local_video, ".mp4"));
                    services.add(s);
                }
            }
        }

        cursor.close();
        db.close();

        return services;
    }

    /**
     * Returns a map with a single entry. Its value is every matching light, ordered by temp_id.
     * Its key is the itemtype read from the last row. Example: two rows with itemtype "bad" give
     * {"bad": [light1, light2]}. No rows give {null: []}.
     */
    public static HashMap<String,ArrayList<Light>> get_LightsFromService_Inspection(Context c, String service_id, String inspection_temp_id){
        SqlHelper helper = new SqlHelper(c);
        SQLiteDatabase db = helper.getWritableDatabase();

        HashMap<String,ArrayList<Light>> lights_hm = new HashMap<>();

        String name = "";
        String desc = "";
        String temp_id = "";
        String light_id = "";
        int type = -1;
        int value = 0;
        int inspection_id = 0;
        int service_id_local = 0;
        // Declared outside the loop so the last row's value survives to become the map key.
        String itemtype = null;
        int service_inspection_id = 0;

        Cursor cursor = db.query(
                "Lights",  // The table to query
                new String[]{"id", "temp_id", "name", "desc", "type", "value","inspection_id",
                        "service_id", "itemtype","service_inspection_id"},             // The columns to return
                "inspection_temp_id = ? and service_id = ?", // The columns for the WHERE clause
                new String[]{inspection_temp_id,service_id},          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                "temp_id"               // The sort order
        );

        ArrayList<Light> lights = new ArrayList<>();
        if (cursor.getCount() > 0){
            while(cursor.moveToNext()){
                // Find columns
                light_id = cursor.getString(0);
                temp_id = cursor.getString(1);
                name = cursor.getString(2);
                desc = cursor.getString(3);
                type = cursor.getInt(4);
                value = cursor.getInt(5);
                inspection_id = cursor.getInt(6);
                service_id_local = cursor.getInt(7);
                itemtype = cursor.getString(8);
                service_inspection_id = cursor.getInt(9);

                Light light = new Light(light_id,c);
                light.setPressed(Utilities.get_bool_from_int(value));
                light.setType(type);
                light.setItemType(itemtype);
                light.setService_id(light_id); // the same as light_id because this is the light
                // The status string "true" matches what get_ServicesByInspection sets on light
                // services.
                light.setStatus("true");

                // A stored 0 means there is no server link id, so it is left unset.
                if(service_inspection_id != 0)
                    light.setService_inspection_id(Integer.toString(service_inspection_id));

                lights.add(light);
            }
        }

        // When rows exist but the last one has no itemtype, the key becomes "ok". The
        // non-short-circuit & evaluates both sides, which is harmless here.
        if(cursor.getCount()>0 & itemtype == null) {
            itemtype = "ok";
        }

        cursor.close();
        db.close();
        lights_hm.put(itemtype, lights);
        return lights_hm;
    }

    /**
     * Lists inspections with the given status, newest first. Expired ones are dropped from the
     * result, and deleted with their Services and Lights rows.
     */
    public  static List<Inspection> get_LatestInspections(Context c, Utilities.StatusType status){
        SqlHelper helper = new SqlHelper(c);
        SQLiteDatabase db = helper.getWritableDatabase();

        // Holds the server id of the row being read; it is reassigned on every kept row.
        String inspection_id = "";

        // Inspections to delete from the local database
        List<Integer> deleting = new ArrayList<>();

        Cursor cursor = db.query(
                "Inspections",  // The table to query
                new String[]{"inspection_id", "customer", "velhicle", "miles","license_plate_state", "year","factory", "license","date","temp_id","license_date_expiration"},             // The columns to return
                "status = ?", // The columns for the WHERE clause
                new String[]{Integer.toString(status.ordinal())},          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                "date DESC"               // The sort order
        );

        List<Inspection> inspections = new ArrayList<>();
        if (cursor.getCount() > 0){

            while(cursor.moveToNext()){

                // Recent rows expire once getDateDiff reports more than 119 minutes. Example: 119
                // keeps the row, 120 drops it. Because & does not short-circuit, getDateDiff runs
                // for every row, whatever the status.
                boolean delete_from_list = status == Utilities.StatusType.Recent & Utilities.getDateDiff(loadDate(cursor,8), new Date(),TimeUnit.MINUTES) > 119; // Check if this is a recent inspection more than 2 hours ago, to be removed
                // Incomplete rows expire when their saved time is not on the device's current day.
                delete_from_list = delete_from_list || (status == Utilities.StatusType.Incomplete & !DateUtils.isToday(cursor.getLong(8))); // Check if this is an incomplete inspection from another day

                if(delete_from_list){

                    // Only the temp_id is collected; the deletion waits until the cursor is
                    // closed, so rows are not removed while it is being read.
                    deleting.add(cursor.getInt(9));

                }else{
                    // Find columns
                    inspection_id = cursor.getString(0);
                    String customer = cursor.getString(1);
                    String velhicle = cursor.getString(2);
                    String miles = cursor.getString(3);
                    // Taken from the license_plate_state column, so on this summary object it is
                    // the plate state, not the customer's state.
                    String state = cursor.getString(4);
                    String year = cursor.getString(5);
                    String factory = cursor.getString(6);
                    String license = cursor.getString(7);
                    long date = cursor.getLong(8);
                    int temp_id_int = cursor.getInt(9);
                    String expiration_license_date = cursor.getString(10);


                    Inspection i = new Inspection();
                    i.temp_id = temp_id_int;
                    i.setId(inspection_id);
                    i.getCustomer().setFullName(customer);
                    i.getVehicle().setLicense(license);
                    i.getVehicle().setModel(velhicle);
                    i.getVehicle().setLicenseState(state);
                    i.getVehicle().setLicenseStateExpiration(expiration_license_date);
                    i.getVehicle().setMileage(miles);
                    i.getVehicle().setMake(factory);
                    // latest_date keeps the raw milliseconds, and show_date keeps the same value
                    // as a Date.
                    i.latest_date = date;
                    i.show_date = loadDate(cursor,8);
                    i.temp_id = temp_id_int;
                    inspections.add(i);
                }

            }
        }

        cursor.close();

        // deleteInspection removes children and parent on its own connection, and execSQL repeats
        // the parent delete on this one. The id is an int, so concatenating it adds only a number
        // to the SQL.
        if(deleting.size() > 0)
            for (int id_to_delete:deleting) {
                deleteInspection(c, id_to_delete, false);
                db.execSQL("delete from Inspections where temp_id = " + id_to_delete);
            }

        db.close();

        return inspections;
    }

    /**
     * Writes media kept in a Services row back to a file in the app's cache, for the service to
     * point at again. Null when there is none or it cannot be written.
     */
    private static String mediaFile(Context c, byte[] media, String suffix) {
        // Null or empty blobs give no file, so rows without media restore a null path.
        if (media == null || media.length == 0) {
            return null;
        }
        try {
            // createTempFile adds a generated part between "media" and the suffix, so each restore
            // writes a new, distinctly named file.
            File file = File.createTempFile("media", suffix, c.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(media);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            // On a write failure the error is logged and the service gets no media path.
            Log.d("MediaNotRestored", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns null for an SQL NULL, or else a Date built from the epoch milliseconds that Save
     * stores.
     */
    public static Date loadDate(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : new Date(cursor.getLong(index));
    }
}
