package com.adventnet.logsearch.search;

/**
 * One time window of a batch search (built by {@link LuceneCriteria#setTimeFilters}).
 * A batch document whose STARTTIME..ENDTIME overlaps the window only in part hands the
 * window to its FilterResult, which drops the rows whose time column lies outside it.
 */
public class TimeFilter {

    /** Window start, epoch ms, inclusive. */
    public final long start;
    /** Window end, epoch ms, inclusive. */
    public final long end;
    /** Position of the TIME column (epoch ms) in a batch row. */
    public final int timeIndex;

    public TimeFilter(long start, long end, int timeIndex) {
        this.start = start;
        this.end = end;
        this.timeIndex = timeIndex;
    }
}
