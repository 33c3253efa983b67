package com.adventnet.logsearch.index.api;

/**
 * The batch buffer of one log type: the rows buffered so far and the time span they cover,
 * as epoch milliseconds in decimal strings. A null start time means the bucket is empty.
 */
public class BucketBuffer {
	private final StringBuffer buffer = new StringBuffer();
	private String startTime = null;
	private String endTime = null;

	/** Returns the live buffer; callers append rows to it in place. */
	public StringBuffer getBuffer() {
		return buffer;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
}
