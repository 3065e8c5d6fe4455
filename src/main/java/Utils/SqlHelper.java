/*
 * Creates and versions the local SQLite database that holds services, inspections and lights. On
 * first open, onCreate runs each model class's creation statement. When DATABASE_VERSION is above
 * the stored version, onUpgrade drops the tables named in get_dbTables and rebuilds them, so every
 * stored row is lost.
 */
package Utils;

import Models.Inspection;
import Models.Service.Light;
import Models.Service.Service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SqlHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "cherry_db.db";
    /**
     * Raising this number makes the next open run onUpgrade, which wipes the tables.
     */
    private static final int DATABASE_VERSION = 18;


    /**
     * These names must match the tables the creation statements make. A table left off this list
     * survives the drop, and its creation statement then runs against a table that already exists.
     */
    private List<String> get_dbTables() {
        List<String> tableList = new ArrayList<>();
        tableList.add("Services");
        tableList.add("Inspections");
        tableList.add("Lights");
        return tableList;
    }

    private List<String> get_databaseCreationText() {

        List<String> tableFactoryList = new ArrayList<>();
        tableFactoryList.add(Service.get_CreationText());
        tableFactoryList.add(Inspection.get_CreationText());
        tableFactoryList.add(Light.get_CreationText());

        return tableFactoryList;
    }

    public SqlHelper(Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // The statements run in list order.
        for (String s : get_databaseCreationText()) {
            Log.d("DB_TableCreation", s);
            db.execSQL(s);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.w("DbUpdate", "Upgrading database from version "
                + oldVersion + " to "
                + newVersion + ", which will destroy all old data");

        for (String table : get_dbTables()) {

            Log.d("DB_TableCreation", table);
            // IF EXISTS keeps the drop from failing when a table was never created.
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }

        // Rebuilds empty tables with the current schema.
        onCreate(db);
    }
}
