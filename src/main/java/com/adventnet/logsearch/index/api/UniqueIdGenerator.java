package com.adventnet.logsearch.index.api;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Generates the UUID value of each document indexed from a Map:
 * LogIndexingAPI.getUniqueIdStaticStr(), then the time this generator was created, then a counter.
 * IDs never start with '#' unless the static string does (LogSearchAPI.getDocsForUUID strips one).
 */
public class UniqueIdGenerator {
	private static final UniqueIdGenerator INSTANCE = new UniqueIdGenerator();

	private final String startTime = Long.toString(System.currentTimeMillis());
	private final AtomicLong counter = new AtomicLong();

	private UniqueIdGenerator() {
	}

	public static UniqueIdGenerator getInstance() {
		return INSTANCE;
	}

	/** Thread-safe; unique within this JVM and across restarts whose start times differ. */
	public String getNextId() {
		return LogIndexingAPI.getInstance().getUniqueIdStaticStr() + startTime + "_" + counter.incrementAndGet(); //NO I18N
	}
}
