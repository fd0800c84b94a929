/*
 * Stores and edits the rows of per-dataset tables in an encrypted SQLite database, where each
 * table is named by the resource's guid and every row carries a mobiauditDatasetStatus code.
 * Inserts write 'I', updates turn other rows into 'U', and deletes turn 'I' into 'T' and anything
 * else into 'D'. Reads, updates and deletes skip 'D' and 'T' rows. exportChanges serialises the
 * 'I', 'U' and 'D' rows, with per-column modification times, in the column order that getHeader
 * describes. Filters go through FilterSqlBuilder, and their values are bound as parameters rather
 * than pasted into the SQL.
 */
package com.cylara.mobiaudit.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.sqlcipher.database.DatabaseObjectNotClosedException;
import net.sqlcipher.database.SQLiteCursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatasetRepository {

    /**
     * Supplies the readable and writable database handles; every query method opens its own handle
     * through it.
     */
    private RawDatasetDatabase helper;

    /**
     * Every instance sets the shared static formatter to UTC, so readDate always prints UTC times.
     */
    public DatasetRepository(RawDatasetDatabase helper) {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.helper = helper;
    }

    /**
     * Times a bulk insert of testRows copies of one JSON row into a scratch table and returns the
     * elapsed milliseconds, including the commit.
     */
    public long measureInsert(String values, int testRows) throws JSONException {

        // toContentValues quotes every key, so these column names are already SQL-quoted
        // identifiers.
        ContentValues oneRow = toContentValues(new JSONObject(values));

        //get Column Names
        Set<String> colNames = new HashSet();
        for (Map.Entry<String, Object> e : oneRow.valueSet()) {
            colNames.add(e.getKey());
        }
        String columnSql = org.apache.commons.lang3.StringUtils.join(colNames, ",");

        // The scratch table is dropped first so a run with different keys gets a fresh schema; its
        // columns are untyped.
        SQLiteDatabase db = helper.openWritable();

        try {
            //create test table
            String tableSql = "DROP TABLE IF EXISTS testInsert";
            db.execSQL(tableSql);

            tableSql = "CREATE TABLE testInsert ( _ID, " + columnSql + ")";
            db.execSQL(tableSql);

            Date start = new Date();

            //insert rows without validation
            db.beginTransaction();
            // Each copy differs only in _ID, 0 to testRows-1; with testRows of 0 only an empty
            // transaction is timed.
            for (int i = 0; i < testRows; i++) {
                oneRow.put("_ID", i);
                db.insertOrThrow("testInsert", null, oneRow);
            }
            db.setTransactionSuccessful();
            db.endTransaction();

            Date end = new Date();

            return (end.getTime() - start.getTime());

        } finally {
            // Reached with an open transaction only if an insert threw; since
            // setTransactionSuccessful was never called, the rows are rolled back.
            if (db.inTransaction())
                db.endTransaction();
        }
    }

    /**
     * Turns one JSON object into ContentValues, rejecting any key that is not a dataset column.
     * With excludeFieldNameCheck the keys are quoted for use as identifiers; without it they stay
     * raw, which is what updateRows needs because it quotes them itself.
     */
    private ContentValues buildValues(List<DatasetColumn> columns, JSONObject values, boolean excludeFieldNameCheck) throws JSONException {

        ContentValues cv = new ContentValues();

        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            checkColumn(columns, key);

            // JSON null is stored as an explicit null entry so the column is written as NULL
            // instead of being left out.
            if (values.isNull(key)) {
                if (excludeFieldNameCheck)
                    cv.put(StringUtils.quote(doubleQuotes(key)), (String) null);
                else
                    cv.put(key, (String) null);
            } else
                putValue(cv, key, values.get(key), excludeFieldNameCheck);
        }

        return cv;
    }

    /**
     * Same conversion as buildValues with quoting, but with no column check; only measureInsert
     * uses it, against its scratch table.
     */
    private ContentValues toContentValues(JSONObject values) throws JSONException {

        ContentValues cv = new ContentValues();

        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            String key = keys.next();

            if (values.isNull(key))
                cv.put(StringUtils.quote(doubleQuotes(key)), (String) null);
            else
                putValue(cv, key, values.get(key), true);
        }

        return cv;
    }

    @JavascriptInterface
    private ArrayList<HashMap<String, Object>> dbExec(String sql) {
        return dbExec(sql, null);
    }

    /**
     * Runs a query and copies every row into a map keyed by result column name. An empty result
     * gives an empty list.
     */
    private ArrayList<HashMap<String, Object>> dbExec(String sql, String[] args) {

        SQLiteDatabase db;
        Cursor c = null;

        try {
            db = helper.openReadable();
            ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
            HashMap<String, Object> row;
            c = db.rawQuery(sql, args);
            if (c.moveToFirst()) {
                do {
                    int cols = c.getColumnCount();
                    row = new HashMap<String, Object>();
                    for (int i = 0; i < cols; i++) {
                        Object v = readValue(c, i);
                        row.put(c.getColumnName(i), v);
                    }
                    rows.add(row);
                }
                while (c.moveToNext());
            }
            c.close();
            return rows;
        } catch (DatabaseObjectNotClosedException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            // the caller reports the failed query to the page
            throw ex;
        } finally {
            // Closes the cursor on the exception paths; on success it was already closed above.
            if (c != null && !c.isClosed())
                c.close();
        }
        return null;
    }

    /**
     * Builds a SELECT over the live rows of the dataset table. A null, empty or "*" select list
     * expands to every declared column; otherwise each comma-separated name, trimmed, must match a
     * column exactly. For example, " a , b" becomes "a","b".
     */
    public ArrayList<HashMap<String, Object>> selectRows(Resource dr, String select, String where) {
        List<DatasetColumn> columns = dr.getColumns();
        String tableName = dr.getGuid();

        String whereybits = "";
        List<Object> params = null;

        // FilterSqlBuilder is limited to this dataset's columns and, being parameterized, returns
        // placeholders plus their values in params.
        if (where != null && !"".equals(where)) {

            FilterSqlBuilder f = new FilterSqlBuilder();
            f.setParameterized(true);
            f.addAllowedColumns(columns);
            whereybits = f.toSql(where);
            params = f.getParams();
        }

        if (!"".equals(whereybits)) {
            // The user filter is wrapped in parentheses so an OR inside it cannot escape the
            // status conditions.
            whereybits = " WHERE mobiauditDatasetStatus is not 'D' AND mobiauditDatasetStatus is not 'T'  AND (" + whereybits + ")";
        } else
            whereybits = " WHERE mobiauditDatasetStatus is not 'D' AND mobiauditDatasetStatus is not 'T' ";

        //validate select list against table
        String selectybits = null;
        if (select != null)
            select = select.trim();
        if (select == null || select.equals("*") || select.equals("")) {
            for (int j = 0; j < columns.size(); j++) {
                String col = columns.get(j).getName();
                if (selectybits == null)
                    selectybits = "\"" + doubleQuotes(col) + "\"";
                else
                    selectybits += ",\"" + doubleQuotes(col) + "\"";
            }
        } else {
            String[] items = select.split(",");
            for (int i = 0; i < items.length; i++) {
                String item = items[i].trim();

                if (!hasColumn(columns, item))
                    throw new ColumnNotFoundException("Column does not exist! Column: " + item);

                if (selectybits == null)
                    selectybits = "\"" + doubleQuotes(item) + "\"";
                else
                    selectybits += ",\"" + doubleQuotes(item) + "\"";
            }
        }
        // Embedded double quotes in names are doubled, so a guid of x"y is written as "x""y".
        String sql = "select " + selectybits + " from \"" + escapeQuotes(tableName) + "\"" + whereybits;
        String[] args = null;
        // rawQuery only takes string arguments, so each filter value is converted with
        // String.valueOf; null stays null.
        if (params != null && !params.isEmpty()) {
            args = new String[params.size()];
            for (int i = 0; i < args.length; i++) {
                Object p = params.get(i);
                args[i] = p == null ? null : String.valueOf(p);
            }
        }
        return dbExec(sql, args);
    }

    /**
     * Parses a JSON array of rows and inserts them all with status 'I' in one transaction, so one
     * bad row stores none of them.
     */
    public void insertRows(Resource dr, String rows) {
        List<DatasetColumn> columns = dr.getColumns();

        //take out recordid column
        for (DatasetColumn column : columns) {
            if (column.getName().equals("RecordID")) {
                columns.remove(column);
                break;
            }
        }

        ArrayList<ContentValues> vals = parseRows(columns, rows);

        SQLiteDatabase db = helper.openWritable();

        try {

            db.beginTransaction();
            for (ContentValues v : vals) {
                v.put("mobiauditDatasetStatus", "I");
                db.insertOrThrow("\"" + escapeQuotes(dr.getGuid()) + "\"", null, v);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } finally {
            if (db.inTransaction())
                db.endTransaction();
        }
    }

    /**
     * Soft-deletes the live rows that match the filter and returns how many were changed. Rows
     * never synced ('I') become 'T', which export skips; others become 'D' so the deletion is
     * exported. An empty filter marks every live row.
     */
    public int markDeleted(Resource dr, String where) {
        List<DatasetColumn> columns = dr.getColumns();
        String tableName = dr.getGuid();

        String wherebits = "";
        List<Object> params = new ArrayList<Object>() {
        };

        if (where != null && !"".equals(where)) {

            final FilterSqlBuilder f = new FilterSqlBuilder();
            f.setParameterized(true);
            f.addAllowedColumns(columns);
            wherebits = f.toSql(where);
            params = f.getParams();
        }

        if (!"".equals(wherebits)) {
            wherebits = " WHERE mobiauditDatasetStatus is not 'D' AND mobiauditDatasetStatus is not 'T'  AND (" + wherebits + ")";
        } else
            wherebits = " WHERE mobiauditDatasetStatus is not 'D' AND mobiauditDatasetStatus is not 'T' ";

        String sql = "UPDATE \"" + escapeQuotes(tableName) + "\" SET mobiauditDatasetStatus = CASE mobiauditDatasetStatus WHEN 'I' THEN 'T' ELSE 'D' END " + wherebits;

        SQLiteDatabase db = helper.openWritable();
        SQLiteStatement statement = db.compileStatement(sql);
        bindArguments(statement, params);

        try {
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    /**
     * Writes the JSON values into every live row that matches the filter, stamps each written
     * column's modification marker with the current epoch milliseconds, and returns the number of
     * rows changed. Fails with DataFormatException on bad JSON, unknown columns or an empty
     * object.
     */
    public int updateRows(Resource dr, String values, String where) {

        List<DatasetColumn> columns = dr.getColumns();
        List<Object> params = new ArrayList();

        String wherebits = "";

        if (where != null && !"".equals(where)) {

            FilterSqlBuilder f = new FilterSqlBuilder();
            f.setParameterized(true);
            f.addAllowedColumns(columns);
            wherebits = f.toSql(where);
            params = f.getParams();
        }

        if (!"".equals(wherebits)) {
            wherebits = " WHERE mobiauditDatasetStatus is not 'D' AND mobiauditDatasetStatus is not 'T'  AND (" + wherebits + ")";
        } else
            wherebits = " WHERE mobiauditDatasetStatus is not 'D' AND mobiauditDatasetStatus is not 'T' ";

        //take out recordid column
        List<DatasetColumn> allColumns = dr.getColumns();
        for (DatasetColumn column : allColumns) {
            if (column.getName().equals("RecordID")) {
                allColumns.remove(column);
                break;
            }
        }

        ContentValues vals;

        try {
            // Keys are kept unquoted here because they are quoted while the SET list is built
            // below.
            vals = buildValues(columns, new JSONObject(values), false);
        } catch (Exception e) {
            throw new DataFormatException("Error parsing values!", e);
        }
        if (vals == null || vals.size() == 0)
            throw new DataFormatException("Error parsing values!!");

        Set<String> keys = new HashSet<>();
        for (Map.Entry<String, Object> e : vals.valueSet()) {
            keys.add(e.getKey());
        }

        String[] colNames = keys.toArray(new String[0]);

        //build set
        Date now = new Date();
        String setList = "";
        List<Object> sets = new ArrayList<>();
        // For values {a:5, b:null} this produces "a"=? , "___DM___a"=? ,"b"= NULL, "___DM___b"=?
        // and the set values [5, now, now]. The pieces are appended in the same loop, so
        // placeholders and values stay in step whatever order the set returns.
        for (String colName : colNames) {
            if (!"".equals(setList))
                setList += ",";
            if (vals.get(colName) == null)
            {
                //null values are written as a literal NULL, only the modification time is bound
                setList += StringUtils.quote(doubleQuotes(colName)) + "= NULL, " + StringUtils.quote(doubleQuotes("___DM___" + colName)) + "=? ";
                sets.add(now.getTime());
            }
            else
            {
                setList += StringUtils.quote(doubleQuotes(colName)) + "=? , " + StringUtils.quote(doubleQuotes("___DM___" + colName)) + "=? ";
                sets.add(vals.get(colName));
                sets.add(now.getTime());
            }
        }

        //inserted rows stay 'I', all other rows become 'U'
        String sql = "UPDATE \"" + escapeQuotes(dr.getGuid()) + "\" SET mobiauditDatasetStatus = CASE mobiauditDatasetStatus WHEN 'I' THEN 'I' ELSE 'U' END, " + setList + " " + wherebits;
        SQLiteDatabase db = helper.openWritable();
        SQLiteStatement statement = db.compileStatement(sql);

        // The SET placeholders come before the WHERE placeholders in the SQL, so their values must
        // be bound first.
        List<Object> fullParams = new ArrayList<>();
        fullParams.addAll(sets);
        fullParams.addAll(params);
        bindArguments(statement, fullParams);
        try {
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    /**
     * Throws DataFormatException unless item equals a column name exactly, case included.
     */
    private void checkColumn(List<DatasetColumn> columns, String item) {
        for (DatasetColumn column : columns) {
            if (column.getName().equals(item))
                return;
        }
        throw new DataFormatException("Invalid values - column name does not exist! " + item);
    }

    /**
     * Maps a cell to Long, Double or String according to its stored type. On API 11 and later it
     * uses Cursor.getType; NULL and blob cells fall to getString.
     */
    private Object readValue(Cursor cursor, int index) {
        Object result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int type = cursor.getType(index);
            if (type == Cursor.FIELD_TYPE_INTEGER)
                result = (Long) cursor.getLong(index);
            else if (type == Cursor.FIELD_TYPE_FLOAT)
                result = (Double) cursor.getDouble(index);
            else
                result = cursor.getString(index);
        } else {
            if (cursor instanceof SQLiteCursor) {
                SQLiteCursor c = (SQLiteCursor) cursor;
                if (c.isLong(index)) {
                    result = (Long) cursor.getLong(index);
                } else if (c.isFloat(index)) {
                    result = (Double) cursor.getDouble(index);
                } else
                    result = cursor.getString(index);
            } else {
                // With no type information, it tries int, then float, then string, keeping the
                // first read that does not throw.
                try {
                    result = cursor.getInt(index);
                } catch (Exception ex) {
                    try {
                        result = cursor.getFloat(index);
                    } catch (Exception ex1) {
                        result = cursor.getString(index);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Like checkColumn but returns false instead of throwing, and null lists or names give false.
     */
    private boolean hasColumn(List<DatasetColumn> columns, String item) {
        if (columns == null || item == null)
            return false;

        for (DatasetColumn column : columns) {
            if (item.equals(column.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts a JSON scalar into ContentValues with its Java type kept. Nested JSONObject or
     * JSONArray values, or any other type, throw DataFormatException.
     */
    private void putValue(ContentValues candidate, String fieldName, Object value, boolean excludeFieldNameCheck) {

        if (excludeFieldNameCheck)
            fieldName = StringUtils.quote(doubleQuotes(fieldName));

        if (value instanceof String)
            candidate.put(fieldName, (String) value);
        else if (value instanceof Short)
            candidate.put(fieldName, (Short) value);
        else if (value instanceof Long)
            candidate.put(fieldName, (Long) value);
        else if (value instanceof Double)
            candidate.put(fieldName, (Double) value);
        else if (value instanceof Integer)
            candidate.put(fieldName, (Integer) value);
        else if (value instanceof Boolean)
            candidate.put(fieldName, (Boolean) value);
        else if (value instanceof Float)
            candidate.put(fieldName, (Float) value);
        else if (value instanceof Byte)
            candidate.put(fieldName, (Byte) value);
        else
            throw new DataFormatException("Value type not supported!");
    }

    /**
     * Parses the JSON array of rows; a malformed document is rethrown as an unchecked
     * RuntimeException wrapping the JSONException.
     */
    private ArrayList<ContentValues> parseRows(List<DatasetColumn> columns, String value) {

        ArrayList<ContentValues> vals = new ArrayList<>();

        try {
            //each row is either a JSON object, whose keys are validated against the columns,
            //or an array of values in column order, which is not validated.
            JSONArray jsonArray = new JSONArray(value);
            for (int j = 0; j < jsonArray.length(); j++) {
                ContentValues cv;
                Object item = jsonArray.get(j);
                if (item instanceof JSONObject) {
                    cv = buildValues(columns, (JSONObject) item, true);
                } else if (item instanceof JSONArray) {

                    cv = new ContentValues();
                    JSONArray oneRow = (JSONArray) item;
                    int l = oneRow.length();
                    // Position i takes the name of columns.get(i), so an array longer than the
                    // column list throws IndexOutOfBoundsException.
                    for (int i = 0; i < l; i++) {
                        if (oneRow.isNull(i))
                            cv.put(StringUtils.quote(doubleQuotes(columns.get(i).getName())), (String) null);
                        else
                            putValue(cv, columns.get(i).getName(), oneRow.get(i), true);
                    }
                } else
                    throw new DataFormatException("Invalid values format!");
                vals.add(cv);
            }

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return vals;
    }

    /**
     * Builds the export header: "Mode", every column's display name, then "<display name>_DM" for
     * each column except RecordID. The names are joined by the ASCII unit separator, matching the
     * field order of exportChanges.
     */
    public String getHeader(Resource dr) {

        List<DatasetColumn> columns = dr.getColumns();
        List<String> fieldsToExport = new ArrayList<>();

        //mode marker column
        fieldsToExport.add("Mode");

        for (DatasetColumn dc : columns) {
            fieldsToExport.add("" + dc.getDisplayName());
        }

        for (DatasetColumn dc : columns) {
            if (!dc.getName().equals("RecordID"))
                fieldsToExport.add(dc.getDisplayName() + "_DM");
        }

        return org.apache.commons.lang3.StringUtils.join(fieldsToExport, '\u001F');
    }

    /**
     * Drops rows that were inserted locally but never exported; updated and deleted rows remain.
     * Closes the handle it opened.
     */
    public void deletePending(Resource dr) {
        SQLiteDatabase db = helper.openWritable();
        String sql = "DELETE FROM \"" + escapeQuotes(dr.getGuid()) + "\" WHERE mobiauditDatasetStatus='I'";
        db.execSQL(sql);
        db.close();
    }

    /**
     * Serialises every 'I', 'U' and 'D' row, with rows separated by the ASCII record separator
     * (30). Returns null when there are no such rows.
     */
    public String exportChanges(Resource dr) {

        SQLiteDatabase db;
        Cursor rowCursor;
        String fields = "";

        List<DatasetColumn> columns = dr.getColumns();

        ArrayList<String> colNames = new ArrayList<>();
        // Selected order is the status first, then every column, then one marker column per
        // non-RecordID column; rowToString relies on this order.
        colNames.add("mobiauditDatasetStatus");
        for (DatasetColumn column : columns) {
            colNames.add("\"" + doubleQuotes(column.getName()) + "\"");
        }

        for (DatasetColumn column : columns) {
            if (!column.getName().equals("RecordID"))
                colNames.add("\"" + doubleQuotes(RawDatasetDatabase.toDatasetMarker(column.getName())) + "\"");
        }
        db = helper.openReadable();
        rowCursor = db.query("\"" + escapeQuotes(dr.getGuid()) + "\"",
                colNames.toArray(new String[0]),
                "mobiauditDatasetStatus in ('I','U','D')",
                null, null, null, null);

        if (rowCursor.moveToFirst()) {
            boolean first = true;
            do {
                if (!first) fields += (char) 30;
                else first = false;
                // columns.size()+1 counts the status plus the data columns; every index from there
                // on is a marker column.
                fields += rowToString(rowCursor, columns.size() + 1);

            } while (rowCursor.moveToNext());
        } else {
            rowCursor.close();
            db.close();
            return null;
        }

        rowCursor.close();

        db.close();

        return fields;
    }

    /**
     * Joins one row's fields with the unit separator (31), writing nothing for nulls. Marker
     * columns are formatted as dates. A 'D' row stops at index 2, so it exports only the status
     * and the first column, for example "D" then the separator then the first value.
     */
    private String rowToString(Cursor rowCursor, int colCount) {
        String code = null;
        String str = "";
        for (int i = 0; i < rowCursor.getColumnCount(); i++) {
            Object fVal;
            if (i >= colCount)
                fVal = readDate(rowCursor, i);
            else {
                fVal = readValue(rowCursor, i);
                if (i == 0 && fVal instanceof String)
                    code = (String) fVal;
                if (i > 1) {
                    //deleted rows export only the status and the first column
                    if ("D".equals(code))
                        break;
                }
            }
            if (i > 0)
                str += (char) 31;
            if (fVal != null)
                str += fVal;
        }
        return str;
    }

    /**
     * Marker columns hold epoch milliseconds; they are printed as yyyy-MM-dd HH:mm:ss in UTC, and
     * null stays null.
     */
    private String readDate(Cursor rowCursor, int i) {
        if (rowCursor.isNull(i))
            return null;
        Date dt = new Date(rowCursor.getLong(i));
        return dateFormat.format(dt);
    }

    /**
     * Shared by all instances and not synchronised; the constructor sets its UTC zone.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Doubles embedded double quotes so the value can sit inside a double-quoted SQL identifier.
     */
    private String escapeQuotes(String datasetGuid) {
        return datasetGuid.replace("\"", "\"\"");
    }

    private String doubleQuotes(String value) {
        return value.replace("\"", "\"\"");
    }

    /**
     * Binds values to placeholders 1..n in list order. Booleans are stored as 1 or 0; values of
     * any other unlisted type are skipped, leaving that placeholder unbound.
     */
    private void bindArguments(SQLiteStatement statement, List<Object> params) {
        if (params != null) {
            int end = params.size();
            for (int i = 1; i <= end; i++) {
                Object param = params.get(i - 1);
                if (param == null)
                    statement.bindNull(i);
                else if (param instanceof Float || param instanceof Double)
                    statement.bindDouble(i, (Double) param);
                else if (param instanceof String)
                    statement.bindString(i, (String) param);
                else if (param instanceof Integer) {
                    statement.bindLong(i, (Integer) param);
                } else if (param instanceof Long) {
                    statement.bindLong(i, (Long) param);
                } else if (param instanceof Boolean) {
                    statement.bindLong(i, (Boolean) param ? 1 : 0);
                }
            }
        }
    }
}
