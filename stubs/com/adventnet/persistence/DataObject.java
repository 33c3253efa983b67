// Stand-in for the host's persistence layer (in-memory replacement), written for this project's DBUtil.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A set of rows: the result of a select, or rows to insert. */
public class DataObject {

    final List<Row> rows = new ArrayList<Row>();

    public void addRow(Row row) {
        rows.add(row);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public Iterator getRows(String tableName) {
        List<Row> tableRows = new ArrayList<Row>();
        for (Row row : rows) {
            if (row.getTableName().equals(tableName)) {
                tableRows.add(row);
            }
        }
        return tableRows.iterator();
    }

    /** The first row of the table that matches the criteria, or null. */
    public Row getRow(String tableName, Criteria criteria) {
        for (Row row : rows) {
            if (row.getTableName().equals(tableName) && criteria.matches(row)) {
                return row;
            }
        }
        return null;
    }
}
