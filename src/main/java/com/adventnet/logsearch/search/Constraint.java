package com.adventnet.logsearch.search;

/**
 * A search condition of the batch (and LuceneCriteria) search: either a leaf
 * (key, value, condition) or a group of constraints joined by OR or AND.
 * <p>
 * Leaf conditions: 1 equals, 2 not equals, 3 starts with, 4 contains, 7 does not contain.
 * Group conditions: 0 OR, anything else AND.
 */
public class Constraint {

    /**
     * Equals (1) has no constant here. It falls to the default branch of toLeafQueryStr, as does
     * any other unlisted condition.
     */
    private static final int NOT_EQUALS = 2;
    private static final int STARTS_WITH = 3;
    private static final int CONTAINS = 4;
    private static final int NOT_CONTAINS = 7;
    private static final int OR = 0;

    private final String key;
    private final Object value;
    private final int condition;
    private final Constraint[] children;
    private final int searchCondition;

    /**
     * A leaf.
     *
     * @param key the field name ("" when the value is searched in the default field)
     * @param value a String, or a Long epoch ms for the time constraints
     * @param condition one of the leaf conditions
     * @param extra not used; the callers pass null
     */
    public Constraint(String key, Object value, int condition, Object extra) {
        this.key = key;
        this.value = value;
        this.condition = condition;
        this.children = null;
        this.searchCondition = -1;
    }

    /**
     * A group.
     *
     * @param children the joined constraints
     * @param searchCondition 0 for OR, anything else for AND
     */
    public Constraint(Constraint[] children, int searchCondition) {
        this.key = null;
        this.value = null;
        this.condition = -1;
        this.children = children;
        this.searchCondition = searchCondition;
    }

    /** The field of a leaf; null for a group. */
    public String getKey() {
        return key;
    }

    /** The value of a leaf; null for a group. */
    public Object getValue() {
        return value;
    }

    /** The condition of a leaf; -1 for a group. */
    public int getCondition() {
        return condition;
    }

    /** -1 for a leaf; 0 (OR) or another value (AND) for a group. */
    public int getSearchCondition() {
        return searchCondition;
    }

    /** The children of a group; null for a leaf. */
    public Constraint[] getSearchConstraintArr() {
        return children;
    }

    /** Lucene query syntax with the field names, e.g. <code>(KEY1:a OR NOT KEY2:b)</code>. */
    public String getKeyValQueryStr() {
        return toQueryStr(true);
    }

    /**
     * Lucene query syntax without the field names, for parsing against the default field
     * (batch documents hold every column value in FIELD).
     */
    public String getSearchQueryStr() {
        return toQueryStr(false);
    }

    private boolean isNegation() {
        return children == null && (condition == NOT_EQUALS || condition == NOT_CONTAINS);
    }

    private String toQueryStr(boolean withKey) {
        if (children == null) {
            return toLeafQueryStr(withKey);
        }
        StringBuilder sb = new StringBuilder();
        // Any group condition other than 0 joins with AND.
        String operator = searchCondition == OR ? " OR " : " AND ";
        for (Constraint child : children) {
            String childStr = child.toQueryStr(withKey);
            // Children that render empty are dropped, so a group of only empty children renders ""
            // rather than "()".
            if (childStr.length() == 0) {
                continue;
            }
            // The operator goes only between clauses. An OR of KEY1 equals a and KEY2 not equals b
            // gives "(KEY1:a NOT KEY2:b)".
            if (sb.length() > 0) {
                // A NOT clause gets no operator: the classic parser makes it MUST_NOT either way,
                // and BatchSearch recognises a NOT-only string only as "NOT x NOT y".
                sb.append(child.isNegation() ? " " : operator);
            }
            sb.append(childStr);
        }
        return sb.length() == 0 ? "" : "(" + sb + ")";
    }

    private String toLeafQueryStr(boolean withKey) {
        // A null value becomes the text "null".
        String val = String.valueOf(value);
        switch (condition) {
            case STARTS_WITH:
                // An existing trailing '*' is not doubled: "ab" gives "ab*".
                val = val.endsWith("*") ? val : val + "*";
                val = val.matches(".*\\s.*") ? "(" + val + ")" : val; // the words of a value with a space stay bound to the key and the NOT
                break;
            case CONTAINS:
            case NOT_CONTAINS:
                // "ab" gives "*ab*"; wildcards already present are kept.
                val = val.startsWith("*") ? val : "*" + val;
                val = val.endsWith("*") ? val : val + "*";
                val = val.matches(".*\\s.*") ? "(" + val + ")" : val; // (a phrase would drop the wildcards)
                break;
            default:
                // Equals and not-equals: a value with whitespace becomes a phrase unless it
                // already starts with a quote.
                if (val.matches(".*\\s.*") && !val.startsWith("\"")) {
                    val = "\"" + val + "\"";
                }
        }
        // With no key, an empty key or withKey false, the bare value is searched in the default
        // field.
        String str = (withKey && key != null && key.length() > 0) ? key + ":" + val : val;
        // NOT wraps the keyed term, giving "NOT KEY2:b".
        return isNegation() ? "NOT " + str : str;
    }
}
