package com.adventnet.logsearch.index.api;

/**
 * State of one IndexWriter of a {@link LogIndexer}: whether it is committing, closing or merging,
 * or is to be closed. LogIndexer reads and changes it only while holding its own locks.
 */
public class IndexWriterOperation {
	/**
	 * Plain fields with no synchronization; visibility between threads rests on LogIndexer's
	 * locks.
	 */
	private boolean committing = false;
	private boolean closing = false;
	private boolean toBeClosed = false;
	private boolean merging = false;
	private boolean toBeMerged = false;
	/**
	 * reset does not clear this, so a computed limit outlives a merge and close.
	 */
	private long computedMaxDoc = 0;

	public boolean isCommiting() {
		return committing;
	}

	public void setCommitingStatus(boolean committing) {
		this.committing = committing;
	}

	/** True while the writer is being closed or merged before closing. */
	public boolean isClosing() {
		return closing;
	}

	public void setClosingStatus(boolean closing) {
		this.closing = closing;
	}

	/** True when a close was requested; the next scheduled commit merges and closes the writer. */
	public boolean isTobeClosed() {
		return toBeClosed;
	}

	public void setToBeClosed(boolean toBeClosed) {
		this.toBeClosed = toBeClosed;
	}

	public boolean isMerging() {
		return merging;
	}

	public void setMergingStatus(boolean merging) {
		this.merging = merging;
	}

	public boolean isTobeMerged() {
		return toBeMerged;
	}

	/** The doc count at which the writer rolls over to a new index dir; 0 until computed. */
	public long getComputedMaxDoc() {
		return computedMaxDoc;
	}

	public void setComputedMaxDoc(long computedMaxDoc) {
		this.computedMaxDoc = computedMaxDoc;
	}

	/** Clears every flag, once the writer has been merged and closed. */
	public void reset() {
		committing = false;
		closing = false;
		toBeClosed = false;
		merging = false;
		toBeMerged = false;
	}

	@Override
	public String toString() {
		return "IndexWriterOperation[commiting=" + committing + ", closing=" + closing + ", toBeClosed=" + toBeClosed //NO I18N
				+ ", merging=" + merging + ", toBeMerged=" + toBeMerged + ", computedMaxDoc=" + computedMaxDoc + "]"; //NO I18N
	}
}
