/*
 * Opens the encrypted per-profile geo-tracking database and hands it to GeoTrackingTable.
 * openGeoTracking returns null when the profile has no password; otherwise it loads the SQLCipher
 * native libraries before the helper opens the file, which onCreate fills with one untyped
 * tracking table.
 */
package com.cylara.mobiaudit.database;

import android.content.Context;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class GeoTrackingDatabase extends SQLiteOpenHelper {

    public GeoTrackingDatabase(Context context, String profileId) {
        super(context, databaseFileName(profileId), null, 1);
    }

    /**
     * Class-level synchronized, so concurrent callers open or create the file one at a time.
     */
    public static synchronized GeoTrackingTable openGeoTracking(Context context, Profile profile) {
        String dbPassword = profile.getGeoTrackingDBPassword();

        if (dbPassword == null) {
            return null;
        }

        MobiAuditApplication.loadSqlCipherLibs(context);
        GeoTrackingDatabase geoTrackingDatabase = new GeoTrackingDatabase(context,
            profile.getId());
        SQLiteDatabase db = geoTrackingDatabase.getWritableDatabase(profile.getGeoTrackingDBPassword());

        return new GeoTrackingTable(db);
    }

    public static void deleteDatabase(String profileId) {
        MobiAuditApplication.getAppContext().deleteDatabase(databaseFileName(profileId));
    }

    /**
     * One file per profile, e.g. profile "42" maps to "geo42".
     */
    private static String databaseFileName(String profileId) {
        return "geo" + profileId;
    }

    @Override public void onCreate(SQLiteDatabase db) {
        String sql =
            "CREATE TABLE tracking ( time, type, lat, lon, accuracy, surveyid )";
        db.execSQL(sql);
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
