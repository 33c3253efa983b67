// Stand-in for the host's persistence layer (in-memory replacement), written for this project's DBUtil.
package com.adventnet.persistence;

import java.util.HashMap;
import java.util.Map;

/** One row of a table: column name to value. */
public class Row {

    private final String tableName;
    private final Map<String, Object> values = new HashMap<String, Object>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    /** The column's value, or null. */
    public synchronized Object get(String columnName) {
        return values.get(columnName);
    }

    public synchronized void set(String columnName, Object value) {
        values.put(columnName, value);
    }
}
