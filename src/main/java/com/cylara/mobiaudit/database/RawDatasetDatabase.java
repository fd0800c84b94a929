/*
 * Manages a per-profile SQLCipher database holding one table per dataset. openReadable and
 * openWritable load the native libraries and take the password from the profile's inbox; the
 * static helpers then create, fill, probe and drop tables by building SQL strings with quoted
 * identifiers and values. Schema version 2 adds the mobiauditDatasetStatus column, and onUpgrade
 * migrates version 1 files by adding it to every table and copying the old status values.
 */
package com.cylara.mobiaudit.database;

import android.content.Context;
import android.database.Cursor;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.surveys.InboxManager;
import com.cylara.mobiaudit.util.StringUtils;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;

public class RawDatasetDatabase extends SQLiteOpenHelper {

    private final String profileId;

    public RawDatasetDatabase(Context context, String profileId) {
        super(context, databaseFileName(profileId), null, 2);
        this.profileId = profileId;
    }

    public static void deleteDatabase(String profileId) {
        MobiAuditApplication.getAppContext().deleteDatabase(databaseFileName(profileId));
    }

    /**
     * Each column appears twice, under its own name and under a ___DM___-prefixed copy, except
     * RecordID, which has no copy; the status column comes last. For columns RecordID and Name on
     * table t this builds CREATE TABLE "t" ( "RecordID" ,"Name"
     * ,"___DM___Name",mobiauditDatasetStatus).
     */
    public static void createTable(SQLiteDatabase db, String tableName,
            ArrayList<DatasetColumn> columns) {
        String createTableStatement = "CREATE TABLE " + quoteIdentifier(tableName) + " ( ";

        int numColumns = columns.size();

        for (int i = 0; i < numColumns; i++) {
            if (i != 0) {
                createTableStatement += " ,";
            }

            createTableStatement += quoteIdentifier(columns.get(i).getName());
        }

        for (int i = 0, n = columns.size(); i < n; i++) {
            if (!"RecordID".equals(columns.get(i).getName())) {
                createTableStatement += " ," + quoteDatasetColumn(columns.get(i).getName());
            }
        }

        createTableStatement += "," + "mobiauditDatasetStatus)";

        db.execSQL(createTableStatement);
    }

    /**
     * The column list comes from sObjectFields and the values from jsonArray by position, so the
     * array must supply one value per field in the same order or SQLite rejects the statement.
     * Strings are quoted with doubled single quotes; other values are appended as their string
     * form.
     */
    public static void insertRows(SQLiteDatabase db, String sObjectName,
            ArrayList<DatasetColumn> sObjectFields, JSONArray jsonArray)
            throws JSONException {


        String sql = "INSERT INTO " + quoteIdentifier(sObjectName) + " ( ";
        int colCount = sObjectFields.size();

        for (int i = 0; i < colCount; i++) {
            if (i != 0) {
                sql += " ,";
            }

            sql += quoteIdentifier(sObjectFields.get(i).getName());
        }


        sql += " ) VALUES (";

        for (int i = 0, n = jsonArray.length(); i < n; i++) {
            if (i > 0) {
                sql += ",";
            }

            Object o = jsonArray.get(i);

            if (o instanceof String) {
                String data = (String) o;
                sql += quoteValue(data);
            } else {
                sql += o;
            }
        }

        sql += " )"; // END VALUES

        db.execSQL(sql);
    }

    /**
     * True only when exactly one schema entry carries this name.
     */
    public static boolean tableExists(SQLiteDatabase db, String sObjectName) {
        boolean exists = false;
        Cursor c = db.rawQuery("SELECT * FROM sqlite_master WHERE name=?", new String[] {sObjectName});
        if(c.getCount() == 1) {
            exists = true;
        }
        c.close();

        return exists;
    }

    private static String databaseFileName(String profileId) {
        return profileId + "rawDatasets";
    }

    /**
     * Creates nothing; dataset tables are added later through createTable.
     */
    @Override public void onCreate(SQLiteDatabase db) {
    }

    public static void dropTable(SQLiteDatabase db, String tableName) {
        String sql = "DROP TABLE " + quoteIdentifier(tableName);
        db.execSQL(sql);
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from 1 to 2 is handled; any other version pair leaves the file as it is.
        if (oldVersion != 1 || newVersion != 2) {
            return;
        }

        try {
            ArrayList<String> datasetTables = new ArrayList<String>();

            // Every dataset table in the file is altered, so each one needs an existing status
            // column for the copy to succeed. The library's own metadata table is left alone.
            Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name<>'android_metadata'", null);

            if (c.moveToFirst()) {
                do {
                    datasetTables.add(c.getString(0));
                } while (c.moveToNext());
            }

            c.close();
            // The transaction makes the column additions and copies all-or-nothing across tables;
            // endTransaction in finally rolls back if setTransactionSuccessful was not reached.
            db.beginTransaction();
            try {
                for (String table : datasetTables) {
                    db.rawExecSQL("ALTER TABLE " + StringUtils.quote(escapeIdentifier(table)) + " ADD COLUMN mobiauditDatasetStatus");
                    db.rawExecSQL("UPDATE " + StringUtils.quote(escapeIdentifier(table)) + " SET mobiauditDatasetStatus=status");
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    public static String toDatasetMarker(String str) {
        return "___DM___" + str;
    }

    /**
     * Opening therefore depends on InboxManager returning an inbox for this profileId.
     */
    private String getDbPassword() {
        InboxManager inboxManager = InboxManager.getInstance();
        return inboxManager.getInbox(profileId).getDbPassResources();
    }

    private static String quoteDatasetColumn(String id) {
        return "\"" + toDatasetMarker(id.replace("\"", "\"\"")) + "\"";
    }

    private static String quoteIdentifier(String id) {
        return "\"" + id.replace("\"", "\"\"") + "\"";
    }

    private String escapeIdentifier(String id) {
        return id.replace("\"", "\"\"");
    }

    private static String quoteValue(String val) {
        return "'" + val.replace("'", "''") + "'";
    }

    /**
     * Loads the SQLCipher native libraries, which has to happen before any database is opened.
     */
    private void ensureInitialized() {
        MobiAuditApplication.loadSqlCipherLibs(MobiAuditApplication.getAppContext());
    }

    public SQLiteDatabase openReadable() {
        ensureInitialized();
        return getReadableDatabase(getDbPassword());
    }

    public SQLiteDatabase openWritable() {
        ensureInitialized();
        return getWritableDatabase(getDbPassword());
    }
}
