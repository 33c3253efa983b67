package com.adventnet.logsearch.search;

import org.apache.lucene.search.TotalHitCountCollector;

/**
 * Counts the matching documents of a search.
 */
public class CountCollector extends TotalHitCountCollector {

    public int getCount() {
        return getTotalHits();
    }
}
