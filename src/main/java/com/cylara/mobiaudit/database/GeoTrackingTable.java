/*
 * Keeps the already open SQLCipher database handed in at construction in a final field; the caller
 * opens it.
 */
package com.cylara.mobiaudit.database;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The open geo-tracking database of a profile, whose table "tracking" holds
 * (time, type, lat, lon, accuracy, surveyid) rows.
 */
public class GeoTrackingTable {
    private final SQLiteDatabase db;

    public GeoTrackingTable(SQLiteDatabase db) {
        this.db = db;
    }
}
