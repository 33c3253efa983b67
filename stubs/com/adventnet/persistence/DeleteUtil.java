// Stand-in for the host's persistence layer (in-memory replacement), written for this project's DBUtil.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;

/** Deletes the rows of a table that match a criteria. */
public class DeleteUtil {

    private DeleteUtil() {
    }

    public static void executeDelete(String tableName, Criteria criteria) {
        synchronized (DataAccess.TABLES) {
            Iterator<Row> rows = DataAccess.rowsOf(tableName).iterator();
            while (rows.hasNext()) {
                if (criteria.matches(rows.next())) {
                    rows.remove();
                }
            }
        }
    }
}
