/*
 * Holds one column's id, name and datatype as given at construction; the display name is the
 * numeric id as text, not the name.
 */
package com.cylara.mobiaudit.database;

/**
 * A column of a raw dataset as the server's schema describes it (ColumnID, name, datatype). The
 * upload names a column by its ColumnID.
 */
public class DatasetColumn {
    private int columnId;
    private String name;
    private String datatype;

    public DatasetColumn(int columnId, String name, String datatype) {
        this.columnId = columnId;
        this.name = name;
        this.datatype = datatype;
    }

    public String getName() {
        return name;
    }

    /**
     * For a columnId of 7 this returns "7".
     */
    public String getDisplayName() {
        return Integer.toString(columnId);
    }
}
