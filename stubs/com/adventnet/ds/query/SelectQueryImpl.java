// Stand-in for the host's persistence layer (in-memory replacement), written for this project's DBUtil.
package com.adventnet.ds.query;

public class SelectQueryImpl implements SelectQuery {

    private final Table table;
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    /** Rows are always returned whole; DBUtil selects only "*". */
    @Override
    public void addSelectColumn(Column column) {
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public String getTableName() {
        return table.getTableName();
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }
}
