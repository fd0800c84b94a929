package net.sqlcipher.database;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteCursor: the cursor the stand-in
 * SQLiteDatabase returns, over a cursor of Android's own SQLite.
 */
public class SQLiteCursor extends CursorWrapper {
    public SQLiteCursor(Cursor cursor) {
        super(cursor);
    }

    public boolean isLong(int columnIndex) {
        return getType(columnIndex) == Cursor.FIELD_TYPE_INTEGER;
    }

    public boolean isFloat(int columnIndex) {
        return getType(columnIndex) == Cursor.FIELD_TYPE_FLOAT;
    }
}
