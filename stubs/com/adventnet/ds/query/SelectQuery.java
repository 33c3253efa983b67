// Stand-in for the host's persistence layer (in-memory replacement), written for this project's DBUtil.
package com.adventnet.ds.query;

/** A select on one table, optionally narrowed by a criteria. */
public interface SelectQuery {

    void addSelectColumn(Column column);

    void setCriteria(Criteria criteria);

    String getTableName();

    /** The criteria, or null to select every row. */
    Criteria getCriteria();
}
