// Stand-in for the host's persistence layer (in-memory replacement), written for this project's DBUtil.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQueryImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the rows of every table in memory. A select returns the stored rows themselves,
 * so a row taken from {@link #get} can be passed back to {@link #delete}.
 */
public class DataAccess {

    /** Table name to its rows; every access synchronizes on this map. */
    static final Map<String, List<Row>> TABLES = new HashMap<String, List<Row>>();

    private DataAccess() {
    }

    /** The stored list of the table, created on first use. Call with TABLES locked. */
    static List<Row> rowsOf(String tableName) {
        List<Row> rows = TABLES.get(tableName);
        if (rows == null) {
            rows = new ArrayList<Row>();
            TABLES.put(tableName, rows);
        }
        return rows;
    }

    public static DataObject get(SelectQuery query) {
        DataObject result = new DataObject();
        Criteria criteria = query.getCriteria();
        synchronized (TABLES) {
            for (Row row : rowsOf(query.getTableName())) {
                if (criteria == null || criteria.matches(row)) {
                    result.addRow(row);
                }
            }
        }
        return result;
    }

    public static DataObject constructDataObject() {
        return new DataObject();
    }

    /** Inserts every row of the data object into its table. */
    public static void add(DataObject dataObject) {
        synchronized (TABLES) {
            for (Row row : dataObject.rows) {
                rowsOf(row.getTableName()).add(row);
            }
        }
    }

    /** Sets the update columns on the matching rows; inserts nothing. */
    public static void update(UpdateQueryImpl query) {
        Criteria criteria = query.getCriteria();
        synchronized (TABLES) {
            for (Row row : rowsOf(query.getTableName())) {
                if (criteria == null || criteria.matches(row)) {
                    for (Map.Entry<String, Object> column : query.getUpdateColumns().entrySet()) {
                        row.set(column.getKey(), column.getValue());
                    }
                }
            }
        }
    }

    /** Removes the given stored row (as returned by {@link #get}) from the table. */
    public static void delete(String tableName, Row row) {
        synchronized (TABLES) {
            List<Row> rows = rowsOf(tableName);
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i) == row) {
                    rows.remove(i);
                    return;
                }
            }
        }
    }
}
