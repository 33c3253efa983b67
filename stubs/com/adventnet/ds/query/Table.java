// Stand-in for the host's persistence layer (in-memory replacement), written for this project's DBUtil.
package com.adventnet.ds.query;

/** A table named in a query. */
public class Table {

    private final String tableName;

    public Table(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
