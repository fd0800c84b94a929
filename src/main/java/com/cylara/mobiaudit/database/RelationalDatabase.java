/*
 * Keeps a per-profile SQLCipher database of plain relational tables. Tables are created with
 * untyped columns from a name list, filled row by row with positional INSERT statements, and
 * checked or dropped by name. openReadable and openWritable load the native libraries and take the
 * password from the profile's inbox. The schema stays at version 1, with no upgrade steps and no
 * tables created up front.
 */
package com.cylara.mobiaudit.database;

import android.content.Context;
import android.database.Cursor;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.surveys.InboxManager;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;

public class RelationalDatabase extends SQLiteOpenHelper {

    private final String profileId;

    public RelationalDatabase(Context context, String profileId) {
        super(context, databaseFileName(profileId), null, 1);
        this.profileId = profileId;
    }

    public static void deleteDatabase(String profileId) {
        MobiAuditApplication.getAppContext().deleteDatabase(databaseFileName(profileId));
    }

    /**
     * Columns get no declared type, so SQLite stores each value with the type it arrives in. Names
     * are double-quoted with inner quotes doubled, e.g. my"col becomes "my""col".
     */
    public static void createTable(SQLiteDatabase db, String tableName,
            ArrayList<String> columnNames) {
        String createTableStatement = "CREATE TABLE " + quoteIdentifier(tableName) + " ( ";

        int numColumns = columnNames.size();

        for (int i = 0; i < numColumns; i++) {
            if (i > 0) {
                createTableStatement += " ,";
            }

            createTableStatement += quoteIdentifier(columnNames.get(i));
        }

        createTableStatement += " )";

        db.execSQL(createTableStatement);
    }

    /**
     * No column list is given, so rowData must hold exactly one value per table column, in table
     * order. Strings become quoted literals with doubled single quotes, e.g. it's becomes 'it''s';
     * anything else is appended through its string form, so the number 3 is written as 3.
     */
    public static void insertRow(SQLiteDatabase db, String tableName, JSONArray rowData)
        throws JSONException {
        String insertStatement = "INSERT INTO " + quoteIdentifier(tableName) + " VALUES (";

        int numColumns = rowData.length();

        for (int i = 0; i < numColumns; i++) {
            if (i > 0) {
                insertStatement += ",";
            }

            Object colObj = rowData.get(i);

            if (colObj instanceof String) {
                String colStr = (String) colObj;
                insertStatement += quoteValue(colStr);
            } else {
                insertStatement += colObj;
            }
        }

        insertStatement += " )";

        db.execSQL(insertStatement);
    }

    /**
     * Matches any schema entry with this name and reports true only when exactly one exists.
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

    /**
     * One file per profile, e.g. profile "42" maps to "42reldata".
     */
    private static String databaseFileName(String profileId) {
        return profileId + "reldata";
    }

    @Override public void onCreate(SQLiteDatabase db) {
    }

    public static void dropTable(SQLiteDatabase db, String tableName) {
        String sql = "DROP TABLE " + quoteIdentifier(tableName);
        db.execSQL(sql);
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private String getDbPassword() {
        InboxManager inboxManager = InboxManager.getInstance();
        return inboxManager.getInbox(profileId).getDbPassResources();
    }

    private static String quoteIdentifier(String id) {
        return "\"" + id.replace("\"", "\"\"") + "\"";
    }

    private static String quoteValue(String val) {
        return "'" + val.replace("'", "''") + "'";
    }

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
