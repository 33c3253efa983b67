// Stand-in for the host's persistence layer (in-memory replacement), written for this project's DBUtil.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

/** One condition on a column: equal to a value, or less than a number. */
public class Criteria {

    public static final int EQUAL = 0;
    public static final int LESS_THAN = 7;

    private final Column column;
    private final Object value;
    private final int comparator;

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    /** Whether the row's value in this criteria's column meets the condition. */
    public boolean matches(Row row) {
        Object rowValue = row.get(column.getColumnName());
        switch (comparator) {
            case EQUAL:
                return value.equals(rowValue);
            case LESS_THAN:
                return rowValue instanceof Number && ((Number) rowValue).longValue() < ((Number) value).longValue();
            // Other comparators throw in this stub, unlike the real Criteria.
            default:
                throw new UnsupportedOperationException("comparator " + comparator);
        }
    }
}
