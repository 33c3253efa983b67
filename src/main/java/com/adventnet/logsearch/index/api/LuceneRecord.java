package com.adventnet.logsearch.index.api;

import java.util.Hashtable;
import java.util.List;

/**
 * One log record handed to LogIndexingAPI.indexRecord (basic) or indexRecordInBatch (batch).
 */
public class LuceneRecord {
	private final LuceneData relationalData;
	private final String logType;
	private final List logFormat;
	private final Object rawLogPointer;
	private final Hashtable<String, String> nonDBHash;
	private final boolean updateBatch;

	/**
	 * @param relationalData the column values
	 * @param logType batch only: the log type, the key into LogIndexingAPI.getFieldNameMap()
	 * @param logFormat basic only: each element's toString() is indexed as a LOGTYPE field
	 * @param rawLogPointer stored in PATH_ID; in batch mode it replaces the CATEGORY column
	 * @param nonDBHash extra field name to value pairs
	 * @param updateBatch batch only: true to index the log type's buffered rows, with this one, as a document
	 */
	public LuceneRecord(LuceneData relationalData, String logType, List logFormat, Object rawLogPointer, Hashtable<String, String> nonDBHash, boolean updateBatch) {
		this.relationalData = relationalData;
		this.logType = logType;
		this.logFormat = logFormat;
		this.rawLogPointer = rawLogPointer;
		this.nonDBHash = nonDBHash;
		this.updateBatch = updateBatch;
	}

	public LuceneData getRelationalData() {
		return relationalData;
	}

	public String getLogType() {
		return logType;
	}

	public List getLogFormat() {
		return logFormat;
	}

	public Object getRawLogPointer() {
		return rawLogPointer;
	}

	public Hashtable<String, String> getNonDBHash() {
		return nonDBHash;
	}

	public boolean updateBatch() {
		return updateBatch;
	}
}
