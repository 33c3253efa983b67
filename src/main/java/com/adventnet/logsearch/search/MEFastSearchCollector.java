package com.adventnet.logsearch.search;

import java.io.IOException;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;

/**
 * Collects one page of a basic-index search: the pageLength matching top-level ids next
 * to a doc id, while still counting every match of the index. Descending keeps the
 * largest ids up to startDocNo (the next older page), ascending the smallest ids from
 * startDocNo (the next newer page); the bound is inclusive.
 */
public class MEFastSearchCollector extends Collector {

    private final int startDocNo;
    private final boolean isDescending;
    // Docs arrive in ascending order, so the kept ids form a ring buffer:
    // descending overwrites its oldest (smallest) entry, ascending stops when full.
    private final int[] ring;
    private int head = 0;
    private int size = 0;
    private int absoluteCount = 0;
    private int docBase = 0;

    /**
     * @param startDocNo the inclusive bound (top-level doc id)
     * @param pageLength the number of ids to keep
     * @param isDescending true to keep the largest ids &lt;= startDocNo, false to keep the smallest ids &gt;= startDocNo
     */
    public MEFastSearchCollector(int startDocNo, int pageLength, boolean isDescending) {
        this.startDocNo = startDocNo;
        this.isDescending = isDescending;
        this.ring = new int[Math.max(0, pageLength)];
    }

    @Override
    public void setScorer(Scorer scorer) throws IOException {
    }

    @Override
    public void collect(int doc) throws IOException {
        int id = docBase + doc;
        absoluteCount++;
        if (ring.length == 0) {
            return;
        }
        if (isDescending) {
            if (id <= startDocNo) {
                ring[(head + size) % ring.length] = id;
                if (size < ring.length) {
                    size++;
                } else {
                    head = (head + 1) % ring.length;
                }
            }
        } else if (id >= startDocNo && size < ring.length) {
            ring[size++] = id;
        }
    }

    @Override
    public void setNextReader(AtomicReaderContext context) throws IOException {
        docBase = context.docBase;
    }

    /** The ring buffer relies on in-order collection. */
    @Override
    public boolean acceptsDocsOutOfOrder() {
        return false;
    }

    /** The number of kept ids, at most pageLength. */
    public int getCurrentlyMatchedDocCount() {
        return size;
    }

    /** The kept ids as Integer top-level ids, ascending. */
    public Object[] getDocIdArr() {
        Object[] arr = new Object[size];
        for (int i = 0; i < size; i++) {
            arr[i] = ring[(head + i) % ring.length];
        }
        return arr;
    }

    /** The number of matches in the whole index, kept or not. */
    public int getAbsoluteCount() {
        return absoluteCount;
    }

    /** The smallest kept id; Integer.MAX_VALUE if none. */
    public int getFirstDocPointer() {
        return size == 0 ? Integer.MAX_VALUE : ring[head];
    }

    /** The largest kept id; -1 if none. */
    public int getLastDocPointer() {
        return size == 0 ? -1 : ring[(head + size - 1) % ring.length];
    }
}
