package com.adventnet.logsearch.search;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.sorter.Sorter;
import org.apache.lucene.search.IndexSearcher;

/**
 * The searcher of the basic-index page search ({@link IndexReaderHandler#getMEIndexSearcher}).
 * It searches like a plain IndexSearcher over the reader it is given: it neither closes
 * nor incRefs the reader (IndexReaderHandler.closeSearcher releases it), and
 * {@link #getIndexReader()} returns that same reader.
 * <p>
 * The page bound is not applied here: the search visits every segment, because
 * {@link MEFastSearchCollector#getAbsoluteCount()} must count every match of the index;
 * the collector keeps only the ids inside the bound.
 */
public class MEIndexSearcher extends IndexSearcher {

    /**
     * @param reader the reader to search
     * @param sorter the index sort (TIME_SORT); not needed for the search itself
     * @param prevDocId the exclusive doc id bound of the page; applied by the collector
     * @param isFwdSearch true for ids below prevDocId; applied by the collector
     */
    public MEIndexSearcher(IndexReader reader, Sorter sorter, int prevDocId, boolean isFwdSearch) {
        super(reader);
    }
}
