package com.adventnet.logsearch.index.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The column values of one log record, keyed by field name. "TIME" may be a java.sql.Timestamp
 * or a String "yyyy-MM-dd HH:mm:ss" (the basic path also takes a Long of epoch milliseconds).
 */
public class LuceneData {
	private final Map<String, Object> values;

	/**
	 * @param values field name to value; iteration order is the order of {@link #getFieldNames()}
	 */
	public LuceneData(Map<String, Object> values) {
		this.values = values;
	}

	/** Returns the value of the field, or null. */
	public Object get(String field) {
		return values.get(field);
	}

	/** Returns the field names (String). */
	public List getFieldNames() {
		return new ArrayList<String>(values.keySet());
	}
}
