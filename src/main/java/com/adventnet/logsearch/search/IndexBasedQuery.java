/*
 * Holds up to two parsed forms of one search, each built from the query text and a start/end time
 * range, and picks one per index. The constructor always builds a query with the parser in its
 * false mode. When LogIndexingAPI reports checkNDVFieldForAnalyzer, it also builds one with the
 * parser in its true mode. getQueryObjForIndex returns that second form only for an index whose
 * first segment has numeric doc values for TIME_SORT, and the first form otherwise.
 */
package com.adventnet.logsearch.search;

import com.adventnet.logsearch.index.api.LogIndexingAPI;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.FSDirectory;

public class IndexBasedQuery {

    private Query queryForOldIndex = null;
    private Query queryForNDVFieldIndex = null;
    private boolean checkNDVField = false;
    private boolean emptyQueryStr = false;

    public IndexBasedQuery(String queryStr, String[] timeRangeInMillis)
    {
        // Both strings must parse as long millis, start first; otherwise Long.parseLong throws
        // NumberFormatException.
        this(queryStr, new long[]{Long.parseLong(timeRangeInMillis[0]), Long.parseLong(timeRangeInMillis[1])});
    }
    
    public IndexBasedQuery(String queryStr, long[] timeRangeInMillis)
    {
        // A null or empty query becomes the match-all query and is flagged, so isEmptySearchQuery
        // can report it.
        if ((queryStr == null) || queryStr.isEmpty()) {
            queryStr = "*:*";
            emptyQueryStr = true;
        }

        QueryParser parser;
        Query query;
        LogIndexingAPI api = LogIndexingAPI.getInstance();

        parser = LogSearchAPI.getQueryParserInstance(api.getDefaultMessageFields(), false);
        query = SearchData.getConstructedBooleanQuery(queryStr, timeRangeInMillis, parser);

        if (api.checkNDVFieldForAnalyzer()) {
            checkNDVField = true;
            queryForOldIndex = query;
            parser = LogSearchAPI.getQueryParserInstance(api.getDefaultMessageFields(), true);
            query = SearchData.getConstructedBooleanQuery(queryStr, timeRangeInMillis, parser);
            queryForNDVFieldIndex = query;
        } else {
            // Without the check, both fields hold the same query, so getQueryObjForIndex returns
            // it for every index.
            queryForOldIndex = query;
            queryForNDVFieldIndex = query;
        }
    }

    public Query getQueryObjForIndex(IndexReader reader) {
        List<AtomicReaderContext> ctxList = reader.getContext().leaves();
        try {
            // Only the first leaf is inspected. An index with no segments, or any exception while
            // checking, falls back to the old-index query.
            if (!ctxList.isEmpty() && checkNDVField && ctxList.get(0).reader().getNumericDocValues("TIME_SORT") != null) {
                LOGGER.log(Level.FINER,"Query For NDV Field used for the index {0}", ((FSDirectory) ((DirectoryReader) reader).directory()).getDirectory());
                return queryForNDVFieldIndex;
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        LOGGER.log(Level.FINER,"Query For Old Index for the index {0}", ((FSDirectory) ((DirectoryReader) reader).directory()).getDirectory());
        return queryForOldIndex;
    }

    public boolean isEmptySearchQuery() {
        return emptyQueryStr;
    }

    @Override
    public String toString() {
        return new StringBuilder("Query For Old Index = ").append(queryForOldIndex).append(" & Query For NDV Field Index = ").append(queryForNDVFieldIndex).toString();
    }
    
    private static final Logger LOGGER = Logger.getLogger(IndexBasedQuery.class.getName());
}
