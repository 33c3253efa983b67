package com.adventnet.logsearch.search;

import java.io.IOException;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.ArrayUtil;

/**
 * Collects the top-level ids of every matching document on one side of a doc id
 * (batch search). Descending keeps the ids up to docNo, ascending the ids from docNo;
 * the bound itself is kept, since a resumed search re-reads the document it stopped in.
 */
public class SearchCollector extends Collector {

    private final int docNo;
    private final boolean isDescending;
    private int[] docIds;
    private int matchedCount = 0;
    private int absoluteCount = 0;
    private int docBase = 0;

    /**
     * @param docNo the inclusive bound (top-level doc id)
     * @param numDocs the number of documents of the index, the most that can match
     * @param isDescending true to keep ids &lt;= docNo, false to keep ids &gt;= docNo
     */
    public SearchCollector(int docNo, int numDocs, boolean isDescending) {
        this.docNo = docNo;
        this.isDescending = isDescending;
        this.docIds = new int[Math.max(1, Math.min(numDocs, 1024))];
    }

    @Override
    public void setScorer(Scorer scorer) throws IOException {
    }

    @Override
    public void collect(int doc) throws IOException {
        int id = docBase + doc;
        absoluteCount++;
        if (isDescending ? id <= docNo : id >= docNo) {
            docIds = ArrayUtil.grow(docIds, matchedCount + 1);
            docIds[matchedCount++] = id;
        }
    }

    @Override
    public void setNextReader(AtomicReaderContext context) throws IOException {
        docBase = context.docBase;
    }

    /** Docs are collected in order, so the kept ids are ascending. */
    @Override
    public boolean acceptsDocsOutOfOrder() {
        return false;
    }

    /** The number of matches inside the bound. */
    public int getCurrentlyMatchedDocCount() {
        return matchedCount;
    }

    /** The matches inside the bound as Integer top-level ids, ascending. */
    public Object[] getDocIdArr() {
        Object[] arr = new Object[matchedCount];
        for (int i = 0; i < matchedCount; i++) {
            arr[i] = docIds[i];
        }
        return arr;
    }

    /** The number of matches in the whole index, bound or not. */
    public int getAbsoluteCount() {
        return absoluteCount;
    }
}
