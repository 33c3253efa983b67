// Stand-in for the host's persistence layer (in-memory replacement), written for this project's DBUtil.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

/** Sets column values on the rows of one table that match a criteria. */
public class UpdateQueryImpl {

    private final String tableName;
    private Criteria criteria;
    private final Map<String, Object> updateColumns = new LinkedHashMap<String, Object>();

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    public String getTableName() {
        return tableName;
    }

    /** The criteria, or null to update every row. */
    public Criteria getCriteria() {
        return criteria;
    }

    public Map<String, Object> getUpdateColumns() {
        return updateColumns;
    }
}
