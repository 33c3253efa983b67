package com.adventnet.logsearch.index.api;

/**
 * Notified by {@link IndexMergeTask} once the merge has finished and the writer is closed.
 */
public interface MergeCallBack {
	void complete();
}
