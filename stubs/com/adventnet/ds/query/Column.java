// Stand-in for the host's persistence layer (in-memory replacement), written for this project's DBUtil.
package com.adventnet.ds.query;

/** A column of a table; the name "*" stands for all columns. */
public class Column {

    private final String tableName;
    private final String columnName;

    public Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }
}
