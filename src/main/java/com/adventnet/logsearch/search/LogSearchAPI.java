/*
 * Runs faceting, query building, UUID lookups and term suggestions over a set of time-sliced
 * Lucene index directories, all through static methods. Each faceting method asks SearchData for
 * the directories covering a time range and walks them from the last array entry to the first. For
 * each one it expands any .gz or .zip archive into a usable directory, opens a reader through the
 * shared IndexReaderHandler and feeds it to one FacetingImpl or NewFacetingImpl that accumulates
 * counts across directories. It then releases the searcher in a finally block. While one directory
 * is searched, the next one is queued with IndexExtractor if its parent is named cold, and the
 * loop waits on the returned File until that extraction ends. Query text becomes a Lucene query
 * through a parser built from the static defaultSearchFields, and the UUID and suggestion methods
 * open and close searchers through the same handler.
 */
package com.adventnet.logsearch.search;

import com.adventnet.logsearch.LogSearchException;
import com.adventnet.logsearch.facet.MEFacetResult;
import com.adventnet.logsearch.facet.NewFacetingImpl;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.search.FacetingImpl.FacetHitsResultStorer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.spell.LuceneDictionary;
import org.apache.lucene.search.suggest.Lookup;
import org.apache.lucene.search.suggest.analyzing.AnalyzingSuggester;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefIterator;
import org.apache.lucene.util.Version;
import org.json.JSONArray;
import org.json.JSONStringer;

/**
 * This class handles most of the subpackage features. This includes Searching, Faceting,
 * identifying batchwise results etc.
 */
public class LogSearchAPI {

    private static final Logger LOGGER = Logger.getLogger(LogSearchAPI.class.getName());

    /**
     * Formats epoch milliseconds as yyyy-MM-dd HH:mm:ss in the JVM default time zone; 0 under UTC
     * yields 1970-01-01 00:00:00. A new SimpleDateFormat is built on each call because instances
     * of that class must not be shared across threads, and a null argument fails when it is
     * unboxed.
     */
    public static String getTimeFromMillis(Long millis) {
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeStr = sdformat.format(new Date(millis));
        return timeStr;

    }

    /**
     * Same formatting for a millisecond count held as decimal text; Long.parseLong throws
     * NumberFormatException for empty or non-numeric text such as "12a".
     */
    public static String getTimeFromMillis(String millisinStr) {
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeStr = sdformat.format(new Date(Long.parseLong(millisinStr)));
        return timeStr;

    }

    /**
     * Reads the TIME field of the last document in the list as epoch milliseconds in text form and
     * returns it formatted by getTimeFromMillis. An empty list throws IndexOutOfBoundsException
     * from get(-1). A document whose TIME is absent or empty yields an empty string rather than an
     * error.
     */
    public static String getLastTimeVal(List docList) throws LogSearchException {
        Document lastDoc = (Document) docList.get(docList.size() - 1);
        String lastTimeinLong = "";
        String time = lastDoc.get("TIME");
        if (time != null && time.length() > 0) {
            lastTimeinLong = time;
        } else {
            return lastTimeinLong;
        }
        return getTimeFromMillis(lastTimeinLong);

    }

    /**
     * Convenience form with prevSearch fixed to false. Every overload builds a new BatchSearch on
     * each call, so no paging state is kept here: the caller passes the stored index and document
     * positions and the totals back in for each page.
     */
    public static BatchResult getBatchResult(LuceneCriteria lCriteria, int pageLength, int indexID, int docID, int rowIdentifier, int storedIndexIDVal, int storedDocIDVal, int realTotal, int currentTotal, int approxTot) throws LogSearchException {

        return getBatchResult(lCriteria, pageLength, indexID, docID, rowIdentifier, storedIndexIDVal, storedDocIDVal, realTotal, currentTotal, approxTot, false);
    }

    public static BatchResult getBatchResult(LuceneCriteria lCriteria, int pageLength, int indexID, int docID, int rowIdentifier, int storedIndexIDVal, int storedDocIDVal, int realTotal, int currentTotal, int approxTot, boolean prevSearch) throws LogSearchException {

        return new BatchSearch().searchResults(lCriteria, pageLength, indexID, docID, rowIdentifier, storedIndexIDVal, storedDocIDVal, realTotal, currentTotal, approxTot, prevSearch);
    }
    
    /**
     * Adds moreFields, an array of extra field names handed unchanged to
     * BatchSearch.searchResults.
     */
    public static BatchResult getBatchResult(LuceneCriteria lCriteria, int pageLength, int indexID, int docID, int rowIdentifier, int storedIndexIDVal, int storedDocIDVal, int realTotal, int currentTotal, int approxTot, boolean prevSearch, String[] moreFields) throws LogSearchException {
        return new BatchSearch().searchResults(lCriteria, pageLength, indexID, docID, rowIdentifier, storedIndexIDVal, storedDocIDVal, realTotal, currentTotal, approxTot, prevSearch, moreFields);
    }

    /**
     * Delegates to the LogIndexingAPI singleton, so the list reflects whatever fields the indexing
     * side holds at call time.
     */
    public static List getFieldNameList() {
        return LogIndexingAPI.getInstance().getFieldNameList();

    }

    /**
     * Matches a whole query made only of one or more field:value clauses, each preceded by a minus
     * sign, where the value is a quoted phrase, a bracketed range or a bare token, with optional
     * parentheses and AND/OR between clauses. As with any repeated group, group 1 keeps the last
     * negated clause that matched.
     */
    public static final Pattern NOT_SYMBOL_PATTERN = Pattern.compile("^(?:(?:\\(*\\s*){0,}-\\(*\\s*(\\w+\\s*:\\s*(?:(?:\"[^\"]+\")+|\\[(?:[^\\]]+)\\]|[^\\s+\\)]+))(?:\\s*\\)*(?:\\s+(?i)(?:AND|OR))*){0,}(?:\\s+)?){1,}$");
    /**
     * Matches a whole query built only from clauses of the form NOT field:value, optionally in
     * parentheses and joined by AND or OR; group 1 keeps the last such field:value.
     */
    public static final Pattern NOT_STR_PATTERN = Pattern.compile("^(?:\\(?\\s*NOT\\s+\\(*(\\w+\\s*:\\s*(?:(?:\".+?\")+|\\[.+?\\]|[^\\s+\\)]+))\\s*\\)*(?:\\s+)?(?:\\s+(?i)(?:AND|OR))*){1,}$");

    /**
     * Returns the top N values of the given field for the documents matching the query
     * within the given time range.
     */
    public static FacetHitsResultStorer getTopNFacetFieldValues(String queryString, long startTime, long endTime, String fieldName, int topCount) throws Exception {
        // Defaults to topResultsReq true, leastResultReq false and the index type registered as
        // type 1.
        return getTopNFacetFieldValues(queryString, startTime, endTime, fieldName, topCount, true, false);
    }

    public static FacetHitsResultStorer getTopNFacetFieldValues(String queryString, long startTime, long endTime, String fieldName, int topCount, String indexType) throws Exception {
        return getTopNFacetFieldValues(queryString, startTime, endTime, fieldName, topCount, true, false, indexType);
    }

    /**
     * When only topResultsReq is given, leastResultReq is passed as its opposite, so false here
     * turns leastResultReq on.
     */
    public static FacetHitsResultStorer getTopNFacetFieldValues(String queryString, long startTime, long endTime, String fieldName, int topCount, boolean topResultsReq) throws Exception {
        return getTopNFacetFieldValues(queryString, startTime, endTime, fieldName, topCount, topResultsReq, !topResultsReq);
    }

    public static FacetHitsResultStorer getTopNFacetFieldValues(String queryString, long startTime, long endTime, String fieldName, int topCount, boolean topResultsReq, String indexType) throws Exception {
        return getTopNFacetFieldValues(queryString, startTime, endTime, fieldName, topCount, topResultsReq, !topResultsReq, indexType);
    }

    /**
     * Fills in the index type from LogIndexingAPI.getIndexTypeOf(1).
     */
    public static FacetHitsResultStorer getTopNFacetFieldValues(String queryString, long startTime, long endTime, String fieldName, int topCount, boolean topResultsReq, boolean leastResultReq) throws Exception {
        return getTopNFacetFieldValues(queryString, startTime, endTime, fieldName, topCount, topResultsReq, leastResultReq, LogIndexingAPI.getInstance().getIndexTypeOf(1));
    }

    /**
     * Counts values of fieldName across every index directory covering the range and returns the
     * accumulated FacetHitsResultStorer. One FacetingImpl collects over all directories, so each
     * later doSearch adds to earlier counts. A failure in getIndexDir is rethrown, while a failure
     * in a single directory is printed and skipped. When no directory covers the range the facet's
     * empty result object is returned. The return is null when directories exist but none produced
     * a reader.
     */
    public static FacetHitsResultStorer getTopNFacetFieldValues(String queryString, long startTime, long endTime, String fieldName, int topCount, boolean topResultsReq, boolean leastResultReq, String indexType) throws Exception {
        FacetingImpl facet = new FacetingImpl(queryString, startTime, endTime, fieldName);
        // The count is stored on the facet before the 500 clamp below, so the facet keeps the
        // caller's value even when more than 500 was asked for.
        facet.setRequiredResultCount(topCount);
        String[] actualIndexDirs = null;
        try {
            //The Function expects time in Seconds
            actualIndexDirs = SearchData.getIndexDir(startTime / 1000, endTime / 1000, indexType);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        //Search the Index
        FacetHitsResultStorer result = null;
        IndexReader reader = null;

        LOGGER.log(Level.INFO, "Index Dirs for getting Top N Facet Fields for Time Range - StartTime : {0} & EndTime:{1} = {2}", new Object[]{startTime, endTime, Arrays.asList(actualIndexDirs)});
        // No directory covers the range, so nothing is opened and the facet's result object is
        // returned as built.
        if (actualIndexDirs.length == 0) {
            return facet.getFacetResultObj();
        }
        if (topCount > 500) {
            topCount = 500;
        }
        // facetCount is how many candidate values doSearch keeps per directory. Keeping more than
        // topCount leaves room for values that rank low in one directory but high once merged.
        // With topCount 10 it is 20 for one directory and 50 when several are searched.
        int facetCount = topCount * 2;
        if (actualIndexDirs.length > 1) {
            facetCount = topCount * 5;
        }
        IndexReaderHandler readerHandler = IndexReaderHandler.getInstance();
        String dir = null;
        File zipFileLock = null;

        // The prefetch check below looks at s - 1 because that is the next directory this loop
        // will open.
        for (int s = actualIndexDirs.length - 1; s >= 0; s--) {
            try {
                long time = System.currentTimeMillis();
                dir = actualIndexDirs[s];
                LOGGER.log(Level.FINE, "Dir to search : {0}", dir);
                //To Check if the Dir is GZ Compressed and Unzip
                if (dir.endsWith(".gz")) {
                    // A .gz entry is expanded by SearchData under the base directory of this index
                    // type, and the returned path replaces dir both for opening and for the
                    // closeSearcher call in finally.
                    dir = SearchData.extractGZFiles(LogIndexingAPI.getInstance().getBaseIndexDirName(indexType), actualIndexDirs[s]);
                    LOGGER.log(Level.FINE, "Dir after unzip : {0}", dir);
                } else if (dir.endsWith(".zip")) {
                    LOGGER.log(Level.FINE, "Have detected a zip instead of a .gz, processing : {0}", dir);
                    // A .zip entry is extracted into base/warm/<name without .zip>, so
                    // cold/idx_7.zip becomes base/warm/idx_7, and dir is pointed there. The
                    // substring drops exactly four characters, the length of ".zip".
                    String zipFileName = new File(dir).getName();
                    String dirWithoutExtn = zipFileName.substring(0, zipFileName.length() - 4);
                    SearchData.extractZipFiles(dir, LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn);
                    dir = LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn;
                }
                // Queues the next directory for background extraction while this one is searched,
                // so the next pass finds it expanded. Only directories whose parent is named cold
                // qualify, and the returned File is the monitor the wait below uses.
                if (s > 0 && isCompressedFile(actualIndexDirs[s - 1])) {
                    zipFileLock = IndexExtractor.getInstance().addFileToExtract(actualIndexDirs[s - 1]);
                }
                // The searcher is opened through the shared handler and needs the matching
                // closeSearcher(dir) in the finally block.
                reader = readerHandler.getIndexSearcher(dir, indexType).getIndexReader();
                if (reader != null) {
                    // Both flags are passed through unchanged, and result is refreshed after every
                    // directory, so it holds the counts merged so far.
                    facet.doSearch(reader, facetCount, topResultsReq, leastResultReq);
                    result = facet.getFacetResultObj();
                    // After each directory the fetch grows by 2 × topCount while it is below
                    // 10000. With topCount 500 over several directories it runs 2500, 3500 and so
                    // on up to 9500, then a final 10500, after which it stops growing.
                    if (facetCount < 10000) {
                        facetCount += topCount * 2;
                    }
                    LOGGER.log(Level.FINER, "{0} mSecs Taken for TopN Results for Field {1} with Search Query {2}", new Object[]{System.currentTimeMillis() - time, fieldName, queryString});
                    if (zipFileLock != null) {
                        // Blocks until IndexExtractor stops reporting the queued extraction as
                        // ongoing, waking at least every 2 seconds to recheck. An interrupt is
                        // only logged and the loop rechecks, so it keeps waiting while isOngoing
                        // stays true.
                        while (IndexExtractor.getInstance().isOngoing(zipFileLock.getAbsolutePath())) {
                            synchronized (zipFileLock) {
                                try {
                                    LOGGER.log(Level.INFO, "Going to wait for extracting {0}", zipFileLock.getAbsolutePath());
                                    zipFileLock.wait(2000);
                                } catch (InterruptedException ex) {
                                    LOGGER.log(Level.INFO, "Interrupted by IndexExtractor for {0}", zipFileLock.getAbsolutePath());
                                }
                            }
                        }
                        // Cleared so that a later pass whose successor is not compressed does not
                        // wait on a stale lock.
                        zipFileLock = null;
                    }
                }
            } catch (Exception ex) {
                // Errors in one directory, whether extracting, opening or searching, are printed
                // and the loop moves on to the next directory.
                ex.printStackTrace();

            } finally {
                // Releases the searcher with the same path used to open it, which for archives is
                // the extracted directory.
                try {
                    if (reader != null) {
                        readerHandler.closeSearcher(dir);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return result;
    }

    /**
     * Variant that returns the FacetingImpl itself instead of its result object, so it can be
     * handed to the overload taking a FacetingImpl to add more directories. Least-common selection
     * is always off here, and the rest of the flow matches getTopNFacetFieldValues.
     */
    public static FacetingImpl doTopNValuesFaceting(String queryString, long startTime, long endTime, String fieldName, int topCount, boolean topResultsReq) throws Exception {
        FacetingImpl facet = new FacetingImpl(queryString, startTime, endTime, fieldName);
        facet.setRequiredResultCount(topCount);

        // The index type is always type 1 here; no overload of this method takes another.
        String indexType = LogIndexingAPI.getInstance().getIndexTypeOf(1);
        String[] actualIndexDirs = null;
        try {
            //The Function expects time in Seconds
            actualIndexDirs = SearchData.getIndexDir(startTime / 1000, endTime / 1000, indexType);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        //Search the Index
        IndexReader reader = null;

        LOGGER.log(Level.INFO, "Index Dirs for getting Top N Facet Fields for Time Range - StartTime : {0} & EndTime:{1} = {2}", new Object[]{startTime, endTime, Arrays.asList(actualIndexDirs)});
        // An empty directory list returns the untouched facet, so the caller still gets an object
        // to query.
        if (actualIndexDirs.length == 0) {
            return facet;
        }

        if (topCount > 500) {
            topCount = 500;
        }
        int facetCount = topCount * 2;
        if (actualIndexDirs.length > 1) {
            facetCount = topCount * 5;
        }
        IndexReaderHandler readerHandler = IndexReaderHandler.getInstance();
        String dir = null;
        File zipFileLock = null;

        for (int s = actualIndexDirs.length - 1; s >= 0; s--) {
            try {
                long time = System.currentTimeMillis();
                dir = actualIndexDirs[s];
                LOGGER.log(Level.FINE, "Dir to search : {0}", dir);
                //To Check if the Dir is GZ Compressed and Unzip
                if (dir.endsWith(".gz")) {
                    dir = SearchData.extractGZFiles(LogIndexingAPI.getInstance().getBaseIndexDirName(indexType), actualIndexDirs[s]);
                    LOGGER.log(Level.FINE, "Dir after unzip : {0}", dir);
                } else if (dir.endsWith(".zip")) {
                    LOGGER.log(Level.FINE, "Have detected a zip instead of a .gz, processing : {0}", dir);
                    String zipFileName = new File(dir).getName();
                    String dirWithoutExtn = zipFileName.substring(0, zipFileName.length() - 4);
                    SearchData.extractZipFiles(dir, LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn);
                    dir = LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn;
                }
                if (s > 0 && isCompressedFile(actualIndexDirs[s - 1])) {
                    zipFileLock = IndexExtractor.getInstance().addFileToExtract(actualIndexDirs[s - 1]);
                }
                reader = readerHandler.getIndexSearcher(dir, indexType).getIndexReader();
                if (reader != null) {
                    facet.doSearch(reader, facetCount, topResultsReq, false);
                    if (facetCount < 10000) {
                        facetCount += topCount * 2;
                    }
                    LOGGER.log(Level.FINER, "{0} mSecs Taken for TopN Results for Field {1} with Search Query {2}", new Object[]{System.currentTimeMillis() - time, fieldName, queryString});
                    if (zipFileLock != null) {
                        while (IndexExtractor.getInstance().isOngoing(zipFileLock.getAbsolutePath())) {
                            synchronized (zipFileLock) {
                                try {
                                    LOGGER.log(Level.INFO, "Going to wait for extracting {0}", zipFileLock.getAbsolutePath());
                                    zipFileLock.wait(2000);
                                } catch (InterruptedException ex) {
                                    LOGGER.log(Level.INFO, "Interrupted by IndexExtractor for {0}", zipFileLock.getAbsolutePath());
                                }
                            }
                        }
                        zipFileLock = null;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();

            } finally {
                try {
                    if (reader != null) {
                        readerHandler.closeSearcher(dir);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return facet;
    }

    /**
     * Adds counts for another time range to an existing facet and returns its result object.
     * Unlike the other top-N methods, it neither caps topCount at 500 nor raises the first fetch
     * when there are several directories. facetCount starts at 2 × topCount, for example 20 for
     * topCount 10, and grows by 20 after each directory until it reaches 10000.
     */
    public static FacetHitsResultStorer doTopNValuesFaceting(FacetingImpl facet, long startTime, long endTime, int topCount, boolean topResultsReq) throws Exception {
        String indexType = LogIndexingAPI.getInstance().getIndexTypeOf(1);
        String[] actualIndexDirs = null;
        try {
            //The Function expects time in Seconds
            actualIndexDirs = SearchData.getIndexDir(startTime / 1000, endTime / 1000, indexType);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        //Search the Index
        IndexReader reader = null;

        LOGGER.log(Level.INFO, "Index Dirs for getting Top N Facet Fields for Time Range - StartTime : {0} & EndTime:{1} = {2}", new Object[]{startTime, endTime, Arrays.asList(actualIndexDirs)});
        if (actualIndexDirs.length == 0) {
            return facet.getFacetResultObj();
        }
        int facetCount = topCount * 2;
        IndexReaderHandler readerHandler = IndexReaderHandler.getInstance();
        String dir = null;
        File zipFileLock = null;

        for (int s = actualIndexDirs.length - 1; s >= 0; s--) {
            try {
                long time = System.currentTimeMillis();
                dir = actualIndexDirs[s];
                LOGGER.log(Level.FINE, "Dir to search : {0}", dir);
                //To Check if the Dir is GZ Compressed and Unzip
                if (dir.endsWith(".gz")) {
                    dir = SearchData.extractGZFiles(LogIndexingAPI.getInstance().getBaseIndexDirName(indexType), actualIndexDirs[s]);
                    LOGGER.log(Level.FINE, "Dir after unzip : {0}", dir);
                } else if (dir.endsWith(".zip")) {
                    LOGGER.log(Level.FINE, "Have detected a zip instead of a .gz, processing : {0}", dir);
                    String zipFileName = new File(dir).getName();
                    String dirWithoutExtn = zipFileName.substring(0, zipFileName.length() - 4);
                    SearchData.extractZipFiles(dir, LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn);
                    dir = LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn;
                }
                if (s > 0 && isCompressedFile(actualIndexDirs[s - 1])) {
                    zipFileLock = IndexExtractor.getInstance().addFileToExtract(actualIndexDirs[s - 1]);
                }
                reader = readerHandler.getIndexSearcher(dir, indexType).getIndexReader();
                if (reader != null) {
                    // The same facet accumulates across these directories and across any earlier
                    // calls that used it.
                    facet.doSearch(reader, facetCount, topResultsReq, false);
                    if (facetCount < 10000) {
                        facetCount += topCount * 2;
                    }
                    if (zipFileLock != null) {
                        while (IndexExtractor.getInstance().isOngoing(zipFileLock.getAbsolutePath())) {
                            synchronized (zipFileLock) {
                                try {
                                    LOGGER.log(Level.INFO, "Going to wait for extracting {0}", zipFileLock.getAbsolutePath());
                                    zipFileLock.wait(2000);
                                } catch (InterruptedException ex) {
                                    LOGGER.log(Level.INFO, "Interrupted by IndexExtractor for {0}", zipFileLock.getAbsolutePath());
                                }
                            }
                        }
                        zipFileLock = null;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();

            } finally {
                try {
                    if (reader != null) {
                        readerHandler.closeSearcher(dir);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return facet.getFacetResultObj();
    }

    /**
     * Hits over time on the TIME field with no session flag; extractAll decides whether archived
     * directories are expanded or end the scan.
     */
    public static FacetHitsResultStorer getTimeVsHitsValues(String queryString, long startTime, long endTime, boolean extractAll) throws Exception {
        return getTimeVsHitsValues(queryString, startTime, endTime, extractAll, null);
    }

    /**
     * A non-null flagId registers a session flag named flagId + "_Graph", whose liveness is
     * checked during the scan; the index type defaults to type 1.
     */
    public static FacetHitsResultStorer getTimeVsHitsValues(String queryString, long startTime, long endTime, boolean extractAll, String flagId) throws Exception {
        return getTimeVsHitsValues(queryString, startTime, endTime, extractAll, flagId, LogIndexingAPI.getInstance().getIndexTypeOf(1));
    }

    /**
     * Builds the hits-over-time counts across all directories for the range. The scan stops early
     * at the first archived directory when extractAll is false, marking the graph incomplete. It
     * also stops when the _Graph flag is no longer alive. Either way the counts gathered so far
     * are returned. getIndexDir is called outside any try, so its failure reaches the caller
     * directly.
     */
    public static FacetHitsResultStorer getTimeVsHitsValues(String queryString, long startTime, long endTime, boolean extractAll, String flagId, String indexType) throws Exception {
        // The faceted field is fixed to TIME and the result count to 100.
        FacetingImpl facet = new FacetingImpl(queryString, startTime, endTime, "TIME");
        facet.setRequiredResultCount(100);

        String[] actualIndexDirs = SearchData.getIndexDir(startTime / 1000, endTime / 1000, indexType);
        LOGGER.log(Level.INFO, "{0} Number of Index Dirs for the time range {1} to {2} to get TimeVsHitsValues & the Dir List : {3}", new Object[]{actualIndexDirs.length, startTime, endTime, Arrays.asList(actualIndexDirs)});

        IndexReader reader = null;
        IndexReaderHandler readerHandler = IndexReaderHandler.getInstance();
        String dir = null;
        boolean completeGraphData = true;
        int s = actualIndexDirs.length - 1;
        // The flag is added before the loop and removed after it. Because isAlive is checked
        // before extracting an archive and again before opening each directory, an ended session
        // stops the scan without extracting further archives.
        if (flagId != null) {
            SearchSessionChecker.getInstance().addFlag(flagId + "_Graph");
        }
        File zipFileLock = null;
        for (; s >= 0; s--) {
            try {
                long time = System.currentTimeMillis();
                dir = actualIndexDirs[s];
                LOGGER.log(Level.FINER, "Dir to search : {0}", dir);
                //To Check if the Dir is gz compressed and unzip
                if (dir.endsWith(".gz") || dir.endsWith(".zip")) {
                    // Without extractAll, the first compressed directory ends the whole scan, not
                    // just that directory. completeGraphData false tells consumers that the counts
                    // do not cover the remaining directories.
                    if (!extractAll) {
                        LOGGER.log(Level.FINER, "BREAKING THE FACETING AS EXTRACTALL = {0}", extractAll);
                        completeGraphData = false;
                        break;
                    }
                    // Stop once the graph session is no longer alive
                    if (flagId != null && !SearchSessionChecker.getInstance().isAlive(flagId + "_Graph")) {
                        break;
                    }
                    if (dir.endsWith("gz")) {
                        dir = SearchData.extractGZFiles(LogIndexingAPI.getInstance().getBaseIndexDirName(indexType), actualIndexDirs[s]);
                    } else if (dir.endsWith("zip")) {
                        File fileObject = new File(dir);
                        String zipIndexName = fileObject.getName();
                        String dirWithoutExtn = zipIndexName.substring(0, zipIndexName.length() - 4);
                        SearchData.extractZipFiles(dir, LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn);
                        dir = LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn;
                    }
                    LOGGER.log(Level.FINER, "Dir after unzip : {0}", dir);
                }
                // Checked again after extraction, so a session that ended during a long unzip does
                // not go on to open the directory.
                if (flagId != null && !SearchSessionChecker.getInstance().isAlive(flagId + "_Graph")) {
                    break;
                }
                if (s > 0 && isCompressedFile(actualIndexDirs[s - 1])) {
                    zipFileLock = IndexExtractor.getInstance().addFileToExtract(actualIndexDirs[s - 1]);
                }
                reader = readerHandler.getIndexSearcher(dir, indexType).getIndexReader();
                if (reader != null) {
                    // Every directory adds to the same facet, so the final counts span all
                    // directories reached.
                    facet.doSearch(reader, 100);//This is the no of Results that we need
                    LOGGER.log(Level.FINER, "{0} mSecs Taken for TopN Results for Search Query {1} for dir {2}", new Object[]{System.currentTimeMillis() - time, queryString, dir});
                    if (zipFileLock != null) {
                        while (IndexExtractor.getInstance().isOngoing(zipFileLock.getAbsolutePath())) {
                            synchronized (zipFileLock) {
                                try {
                                    LOGGER.log(Level.INFO, "Going to wait for extracting {0}", zipFileLock.getAbsolutePath());
                                    zipFileLock.wait(2000);
                                } catch (InterruptedException ex) {
                                    LOGGER.log(Level.INFO, "Interrupted by IndexExtractor for {0}", zipFileLock.getAbsolutePath());
                                }
                            }
                        }
                        zipFileLock = null;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        readerHandler.closeSearcher(dir);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        // Records whether the scan stopped at an archive for lack of extractAll; a break on an
        // ended session leaves this true.
        facet.setCompleteGraph(completeGraphData);
        if (flagId != null) {
            SearchSessionChecker.getInstance().removeFlag(flagId + "_Graph");
        }
        LOGGER.log(Level.INFO, "Faceting calculated for {0} index files", s + 1);
        return facet.getFacetResultObj();
    }

    /**
     * Same scan as getTimeVsHitsValues without a session flag and on index type 1. It returns the
     * FacetingImpl so the overload taking a facet can extend it with another range.
     */
    public static FacetingImpl doTimeVsHitsFaceting(String queryString, long startTime, long endTime, boolean extractAll) throws Exception {
        String indexType = LogIndexingAPI.getInstance().getIndexTypeOf(1);
        FacetingImpl facet = new FacetingImpl(queryString, startTime, endTime, "TIME");
        facet.setRequiredResultCount(100);

        String[] actualIndexDirs = SearchData.getIndexDir(startTime / 1000, endTime / 1000, indexType);
        LOGGER.log(Level.INFO, "{0} Number of Index Dirs for the time range {1} to {2} to get TimeVsHitsValues & the Dir List : {3}", new Object[]{actualIndexDirs.length, startTime, endTime, Arrays.asList(actualIndexDirs)});

        IndexReader reader = null;
        IndexReaderHandler readerHandler = IndexReaderHandler.getInstance();
        String dir = null;
        boolean completeGraphData = true;
        int s = actualIndexDirs.length - 1;
        File zipFileLock = null;
        for (; s >= 0; s--) {
            try {
                long time = System.currentTimeMillis();
                dir = actualIndexDirs[s];
                LOGGER.log(Level.FINER, "Dir to search : {0}", dir);
                //To Check if the Dir is gz compressed and unzip
                if (dir.endsWith(".gz") || dir.endsWith(".zip")) {
                    if (!extractAll) {
                        LOGGER.log(Level.FINER, "BREAKING THE FACETING AS EXTRACTALL = {0}", extractAll);
                        completeGraphData = false;
                        break;
                    }
                    if (dir.endsWith("gz")) {
                        dir = SearchData.extractGZFiles(LogIndexingAPI.getInstance().getBaseIndexDirName(indexType), actualIndexDirs[s]);
                    } else if (dir.endsWith("zip")) {
                        File fileObject = new File(dir);
                        String zipIndexName = fileObject.getName();
                        String dirWithoutExtn = zipIndexName.substring(0, zipIndexName.length() - 4);
                        SearchData.extractZipFiles(dir, LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn);
                        dir = LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn;
                    }
                    LOGGER.log(Level.FINER, "Dir after unzip : {0}", dir);
                }
                if (s > 0 && isCompressedFile(actualIndexDirs[s - 1])) {
                    zipFileLock = IndexExtractor.getInstance().addFileToExtract(actualIndexDirs[s - 1]);
                }
                reader = readerHandler.getIndexSearcher(dir, indexType).getIndexReader();
                if (reader != null) {
                    facet.doSearch(reader, 100);//This is the no of Results that we need
                    LOGGER.log(Level.FINER, "{0} mSecs Taken for TopN Results for Search Query {1}", new Object[]{System.currentTimeMillis() - time, queryString});
                    if (zipFileLock != null) {
                        while (IndexExtractor.getInstance().isOngoing(zipFileLock.getAbsolutePath())) {
                            synchronized (zipFileLock) {
                                try {
                                    LOGGER.log(Level.INFO, "Going to wait for extracting {0}", zipFileLock.getAbsolutePath());
                                    zipFileLock.wait(2000);
                                } catch (InterruptedException ex) {
                                    LOGGER.log(Level.INFO, "Interrupted by IndexExtractor for {0}", zipFileLock.getAbsolutePath());
                                }
                            }
                        }
                        zipFileLock = null;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        readerHandler.closeSearcher(dir);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        facet.setCompleteGraph(completeGraphData);
        LOGGER.log(Level.INFO, "Faceting calculated for {0} index files", s + 1);
        return facet;
    }

    /**
     * Adds another time range's hits to an existing facet and returns its result object.
     * setCompleteGraph is called with this call's own flag, false only if extractAll was off and
     * an archive was met.
     */
    public static FacetHitsResultStorer doTimeVsHitsFaceting(FacetingImpl facet, long startTime, long endTime, boolean extractAll) throws Exception {
        String indexType = LogIndexingAPI.getInstance().getIndexTypeOf(1);
        String[] actualIndexDirs = SearchData.getIndexDir(startTime / 1000, endTime / 1000, indexType);
        LOGGER.log(Level.INFO, "{0} Number of Index Dirs for the time range {1} to {2} to get TimeVsHitsValues & the Dir List : {3}", new Object[]{actualIndexDirs.length, startTime, endTime, Arrays.asList(actualIndexDirs)});

        IndexReader reader = null;
        IndexReaderHandler readerHandler = IndexReaderHandler.getInstance();
        String dir = null;
        boolean completeGraphData = true;
        int s = actualIndexDirs.length - 1;
        File zipFileLock = null;
        for (; s >= 0; s--) {
            try {
                long time = System.currentTimeMillis();
                dir = actualIndexDirs[s];
                LOGGER.log(Level.FINER, "Dir to search : {0}", dir);
                //To Check if the Dir is gz compressed and unzip
                if (dir.endsWith(".gz") || dir.endsWith(".zip")) {
                    if (!extractAll) {
                        LOGGER.log(Level.INFO, "BREAKING THE FACETING AS EXTRACTALL = {0}", extractAll);
                        completeGraphData = false;
                        break;
                    }
                    if (dir.endsWith("gz")) {
                        dir = SearchData.extractGZFiles(LogIndexingAPI.getInstance().getBaseIndexDirName(indexType), actualIndexDirs[s]);
                    } else if (dir.endsWith("zip")) {
                        File fileObject = new File(dir);
                        String zipIndexName = fileObject.getName();
                        String dirWithoutExtn = zipIndexName.substring(0, zipIndexName.length() - 4);
                        SearchData.extractZipFiles(dir, LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn);
                        dir = LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn;
                    }
                    LOGGER.log(Level.FINER, "Dir after unzip : {0}", dir);
                }
                if (s > 0 && isCompressedFile(actualIndexDirs[s - 1])) {
                    zipFileLock = IndexExtractor.getInstance().addFileToExtract(actualIndexDirs[s - 1]);
                }
                reader = readerHandler.getIndexSearcher(dir, indexType).getIndexReader();
                if (reader != null) {
                    // No time-per-directory log here; otherwise the same accumulation as the
                    // variant above.
                    facet.doSearch(reader, 100);
                    if (zipFileLock != null) {
                        while (IndexExtractor.getInstance().isOngoing(zipFileLock.getAbsolutePath())) {
                            synchronized (zipFileLock) {
                                try {
                                    LOGGER.log(Level.INFO, "Going to wait for extracting {0}", zipFileLock.getAbsolutePath());
                                    zipFileLock.wait(2000);
                                } catch (InterruptedException ex) {
                                    LOGGER.log(Level.INFO, "Interrupted by IndexExtractor for {0}", zipFileLock.getAbsolutePath());
                                }
                            }
                        }
                        zipFileLock = null;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        readerHandler.closeSearcher(dir);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        facet.setCompleteGraph(completeGraphData);
        LOGGER.log(Level.INFO, "Faceting calculated for {0} index files", s + 1);
        return facet.getFacetResultObj();
    }

    /**
     * The index type defaults to type 1.
     */
    public static FacetHitsResultStorer getTimeVsTopNVsHits(String queryString, long startTime, long endTime, String fieldName, int topCount) throws Exception {
        return getTimeVsTopNVsHits(queryString, startTime, endTime, fieldName, topCount, LogIndexingAPI.getInstance().getIndexTypeOf(1));
    }

    /**
     * Counts hits per time bucket and per value of fieldName together, since the facet is built
     * with both TIME and fieldName. A getIndexDir failure is rethrown, and a failure in one
     * directory is printed and skipped.
     */
    public static FacetHitsResultStorer getTimeVsTopNVsHits(String queryString, long startTime, long endTime, String fieldName, int topCount, String indexType) throws Exception {
        FacetingImpl facet = new FacetingImpl(queryString, startTime, endTime, "TIME", fieldName);
        facet.setRequiredResultCount(topCount);
        String[] actualIndexDirs = null;
        try {
            //The Function expects time in Seconds
            actualIndexDirs = SearchData.getIndexDir(startTime / 1000, endTime / 1000, indexType);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        //Search the Index
        if (topCount > 500) {
            topCount = 500;
        }
        // Any non-empty directory list adds 5 × topCount, so the first fetch is 6 × topCount, for
        // example 60 for topCount 10. It grows by 2 × topCount after each directory while below
        // 10000.
        int facetCount = topCount;
        if (actualIndexDirs.length > 0) {
            facetCount += topCount * 5;
        }
        IndexReader reader = null;
        IndexReaderHandler readerHandler = IndexReaderHandler.getInstance();
        File zipFileLock = null;
        for (int s = actualIndexDirs.length - 1; s >= 0; s--) {
            // dir is declared per pass, so the finally block closes the path opened in this pass.
            String dir = null;
            try {
                long time = System.currentTimeMillis();
                dir = actualIndexDirs[s];
                LOGGER.log(Level.FINE, "Dir to search : {0}", dir);
                //To Check if the Dir is GZ Compressed and Unzip
                if (dir.endsWith(".gz")) {
                    dir = SearchData.extractGZFiles(LogIndexingAPI.getInstance().getBaseIndexDirName(indexType), actualIndexDirs[s]);
                    LOGGER.log(Level.FINE, "Dir after unzip from gz: {0}", dir);
                } else if (dir.endsWith(".zip")) {
                    String zipFileName = new File(dir).getName();
                    String dirWithoutExtn = zipFileName.substring(0, zipFileName.length() - 4);
                    SearchData.extractZipFiles(dir, LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn);
                    dir = LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn;
                    LOGGER.log(Level.FINE, "Dir after unzip from zip: {0}", dir);
                }
                if (s > 0 && isCompressedFile(actualIndexDirs[s - 1])) {
                    zipFileLock = IndexExtractor.getInstance().addFileToExtract(actualIndexDirs[s - 1]);
                }
                reader = readerHandler.getIndexSearcher(dir, indexType).getIndexReader();
                if (reader != null) {
                    facet.doSearch(reader, facetCount);//This is the no of Results that we need
                    if (facetCount < 10000) {
                        facetCount += topCount * 2;
                    }
                    LOGGER.log(Level.FINER, "{0} mSecs Taken for TimeVsTopNVsHits Results for Search Query {1}", new Object[]{System.currentTimeMillis() - time, queryString});
                    if (zipFileLock != null) {
                        while (IndexExtractor.getInstance().isOngoing(zipFileLock.getAbsolutePath())) {
                            synchronized (zipFileLock) {
                                try {
                                    LOGGER.log(Level.INFO, "Going to wait for extracting {0}", zipFileLock.getAbsolutePath());
                                    zipFileLock.wait(2000);
                                } catch (InterruptedException ex) {
                                    LOGGER.log(Level.INFO, "Interrupted by IndexExtractor for {0}", zipFileLock.getAbsolutePath());
                                }
                            }
                        }
                        zipFileLock = null;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        readerHandler.closeSearcher(dir);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        // Also returned when no directory was searched, in which case it holds no counts.
        return facet.getFacetResultObj();
    }

    /**
     * Turns raw query text into a Lucene query for faceting. Text starting with "-(" loses the
     * minus and the remaining group becomes a MUST_NOT clause beside a MatchAllDocsQuery, because
     * a Boolean query with only prohibited clauses matches nothing in Lucene. So "-(HOST:a)"
     * matches every document without HOST:a. Other text first has its MESSAGE clauses rewritten by
     * getTunedBasicSearchQuery. A ParseException on either path reaches the caller.
     */
    public static Query formSearchQueryForFacetSearch(String queryString, boolean isNDVFieldAvailInIndex) throws Exception {
        // The parser takes the current static defaultSearchFields, so a setDefaultSearchFields
        // call changes where unqualified terms are searched here.
        QueryParser parser = getQueryParserInstance(defaultSearchFields, isNDVFieldAvailInIndex);
        BooleanQuery booQ = null;
        Query sQuery = null;
        Query searchQuery = null;
        if (queryString.startsWith("-(")) {
            queryString = queryString.substring(1);
            sQuery = parser.parse(queryString);
            booQ = new BooleanQuery();
            booQ.add(sQuery, BooleanClause.Occur.MUST_NOT);
            booQ.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
            searchQuery = booQ;
            return searchQuery;
        }
        boolean onlyNOTQuery = false;
        boolean notStrMatch = false;
        if (onlyNOTQuery) {
            try {
                queryString = SearchData.removeNOTStrFromQuery(queryString, notStrMatch);
                sQuery = parser.parse(queryString);
            } catch (ParseException pe) {
                pe.printStackTrace();
                try {
                    throw new LogSearchException("unable to parse the query", pe);
                } catch (LogSearchException ex) {
                    Logger.getLogger(LogSearchAPI.class.getName()).log(Level.SEVERE, null, ex);
                }

            } catch (Exception e) {
                e.printStackTrace();
                try {
                    throw new LogSearchException(e);
                } catch (LogSearchException ex) {
                    Logger.getLogger(LogSearchAPI.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            if (sQuery != null) {
                booQ = new BooleanQuery();
                booQ.add(sQuery, BooleanClause.Occur.MUST_NOT);
                booQ.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
                searchQuery = booQ;
            }

        } else {
            // MESSAGE clauses must be rewritten before parsing, since the parser only sees the
            // expanded MSGFIELD/RAWLOG form.
            queryString = getTunedBasicSearchQuery(queryString);
            searchQuery = parser.parse(queryString);
        }
        LOGGER.log(Level.FINER, "In formSearchQueryForFacetSearch, searchQuery : {0}", searchQuery);
        return searchQuery;
    }

    /**
     * Rewrites each MESSAGE:value clause into (MSGFIELD:value OR RAWLOG:value), where value is a
     * parenthesised group, a quoted phrase, a bracketed range or a bare token. "MESSAGE:error AND
     * HOST:x" becomes "(MSGFIELD:error OR RAWLOG:error) AND HOST:x", and text with no MESSAGE
     * clause is returned unchanged.
     */
    public static String getTunedBasicSearchQuery(String searchQueryStr) {
        Pattern pattern = Pattern.compile("(MESSAGE\\s*:\\s*(\\(+.+?\\)+|\".+?\"|\\[.+?\\]|[^\\s\\)]*))");
        Matcher matcher = pattern.matcher(searchQueryStr);
        if (matcher.find()) {
            try {
                // The earlier find only tests for a match. This loop restarts at 0 and steps
                // through matches in the text as it was passed in, while String.replace
                // substitutes every occurrence in the growing result. So a clause written twice is
                // rewritten on the first pass, and the second pass finds nothing left to replace.
                for (int start = 0; matcher.find(start); start = matcher.end()) {
                    String matchedStr = matcher.group(1);
                    String val = matcher.group(2);
                    searchQueryStr = searchQueryStr.replace(matchedStr, "(MSGFIELD:" + val + " OR RAWLOG:" + val + ")");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return searchQueryStr;
    }

    /**
     * Looks up the UUIDs with an empty field list, so each found document is returned with all its
     * stored fields.
     */
    public static List<Map<String, String>> getDocsForUUID(HashMap<String, ArrayList<String>> indexUUIDMap) {
        return getDocsForUUID(indexUUIDMap, new ArrayList<String>());
    }

    /**
     * Fetches stored documents for UUIDs grouped by index directory name. Each name is looked for
     * in hot, then warm; a cold .zip is first extracted into warm under the same name, and names
     * found nowhere are logged and skipped. Each found document becomes a map of viewFields, or of
     * every stored field when viewFields is empty. UUIDs whose term exists in a segment are
     * removed from the caller's lists. Failures are printed, and whatever was gathered is still
     * returned.
     */
    public static List<Map<String, String>> getDocsForUUID(HashMap<String, ArrayList<String>> indexUUIDMap, ArrayList<String> viewFields) {
        String baseIndexDir = LogIndexingAPI.getInstance().getBaseIndexDirName("basic");
        List<Map<String, String>> docList = new ArrayList<>();//should contain docs for received UUIDs

        // An empty map returns an empty list before any directory is touched.
        if (indexUUIDMap.isEmpty()) {
            return docList;
        }
        try {
            IndexReader reader;
            for (Map.Entry<String, ArrayList<String>> entry : indexUUIDMap.entrySet()) {
                String indexName = entry.getKey();
                File indexFile = new File(baseIndexDir + File.separator + "hot" + File.separator + indexName);
                if (!indexFile.exists()) {
                    indexFile = new File(baseIndexDir + File.separator + "warm" + File.separator + indexName);
                    if (!indexFile.exists()) {
                        File coldIndexFile = new File(baseIndexDir + File.separator + "cold" + File.separator + indexName + ".zip");
                        if (!coldIndexFile.exists()) {
                            LOGGER.log(Level.WARNING, "IndexDir not found : {0}", indexName);
                            continue;
                        } else {
                            // indexFile still names the warm path at this point, so the cold
                            // archive is extracted there and opened from warm.
                            SearchData.extractZipFiles(coldIndexFile.getAbsolutePath(), indexFile.getAbsolutePath());
                        }
                    }
                }
                // Every index is opened as index type 1, although the paths were built from the
                // base directory of the "basic" type.
                reader = IndexReaderHandler.getInstance().getIndexSearcher(indexFile.getAbsolutePath(), LogIndexingAPI.getInstance().getIndexTypeOf(1)).getIndexReader();
                if (reader == null) {
                    continue;
                }

                // UUID terms are looked up segment by segment because termDocsEnum works on a
                // single AtomicReader.
                List<AtomicReaderContext> readerContextList = reader.leaves();
                Iterator<AtomicReaderContext> leavesIterator = readerContextList.iterator();

                AtomicReaderContext arc;
                AtomicReader atomicReader;

                ArrayList<String> uuidList = entry.getValue();
                try {
                while (leavesIterator.hasNext()) {
                    arc = leavesIterator.next();
                    atomicReader = arc.reader();
                    DocsEnum de;
                    // All segments share one list, and UUIDs already resolved were removed, so
                    // later segments only look up the rest.
                    Iterator<String> uuidListIterator = uuidList.iterator();
                    while (uuidListIterator.hasNext()) {
                        String uuidVal = uuidListIterator.next();
                        // A leading # is stripped before the lookup, so "#abc" and "abc" find the
                        // same document.
                        if (uuidVal.startsWith("#")) {
                            uuidVal = uuidVal.substring(1, uuidVal.length());
                        }
                        // The term bytes come from String.getBytes, which uses the platform
                        // default charset.
                        de = atomicReader.termDocsEnum(new Term("UUID", new BytesRef(uuidVal.getBytes())));
                        // No such UUID term in this segment, so it stays in the list for the next
                        // segment.
                        if (de == null) {
                            continue;
                        }
                        // Only the first document carrying the term is read, so several documents
                        // with one UUID yield a single map.
                        int docNum = de.nextDoc();
                        Document doc = atomicReader.document(docNum);
                        String uuidInDoc = doc.get("UUID");

                        // The stored UUID is compared ignoring case before the document is
                        // accepted.
                        if (uuidVal.equalsIgnoreCase(uuidInDoc)) {
                            HashMap<String, String> documentMap = new HashMap<>();
                            if (!viewFields.isEmpty()) {
                                for (String field : viewFields) {
                                    String fieldValue = doc.get(field);
                                    // A field the document does not hold is recorded as "-", so
                                    // every map has every requested key.
                                    fieldValue = (fieldValue != null) ? fieldValue : "-";
                                    documentMap.put(field, fieldValue);
                                }
                            } else {
                                // doc.get returns a field's first value, so a field stored several
                                // times appears once with its first value.
                                List<IndexableField> fields = doc.getFields();
                                for (IndexableField field : fields) {
                                    documentMap.put(field.name(), doc.get(field.name()));
                                }
                            }
                            docList.add(documentMap);
                        }
                        // Removed whether or not the stored UUID matched, so the term is not
                        // looked up again in later segments.
                        uuidListIterator.remove();
                    }
                }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                // Each index opened in this loop is released here, including when reading its
                // segments fails.
                IndexReaderHandler.getInstance().closeSearcher(indexFile.getAbsolutePath());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        LOGGER.log(Level.FINER, "Returning docs for UUIDs : {0}", docList);
        return docList;
    }

    /**
     * True when the directory's parent folder is named cold, as for base/cold/idx_7.zip. The
     * faceting loops use this to decide whether to queue the next directory for extraction.
     */
    public static boolean isCompressedFile(String dirName) {
        String indexName = new File(dirName).getParentFile().getName();
        return "cold".equals(indexName);
    }

    /**
     * Builds an MEQueryParser over the given default fields, with the analyzer chosen by
     * isNDVFieldAvailInIndex and the numeric fields known to LogIndexingAPI.
     */
    public static QueryParser getQueryParserInstance(String[] fields, boolean isNDVFieldAvailInIndex) {
        QueryParser parser = new MEQueryParser(org.apache.lucene.util.Version.LUCENE_46, fields, LogIndexingAPI.getInstance().getAnalyzer(isNDVFieldAvailInIndex), LogIndexingAPI.getInstance().getNumericSearchFields());
        // Leading wildcards let terms like *error parse. Bare terms are joined with AND, so "disk
        // full" needs both words.
        parser.setAllowLeadingWildcard(true);
        parser.setDefaultOperator(QueryParser.Operator.AND);
        return parser;
    }

    /**
     * Shared static default fields for unqualified terms. setDefaultSearchFields swaps the array
     * for every later parser on all threads, and the array is held by reference, so changing its
     * elements afterwards also changes searches.
     */
    static String[] defaultSearchFields = new String[]{"MSGFIELD", "FIELD", "RAWLOG"};

    public static void setDefaultSearchFields(String[] fields) {
        defaultSearchFields = fields;
    }

    /**
     * Picks the one directory used for suggestions, the last entry of SearchData's list for the
     * range, which is the entry the faceting loops open first. Both bounds are divided by 1000
     * before the lookup. Returns null when the list is empty, when that directory sits under cold,
     * or when getIndexDir throws.
     */
    private static String getIndexDirForSuggest(String indexType, long fromInSec, long toInSec) {
        String indexDir = null;
        try {
            String[] indexDirs = SearchData.getIndexDir(fromInSec / 1000, toInSec / 1000, indexType);
            int indexDirCount = indexDirs.length;
            if (indexDirCount < 1) {
                LOGGER.log(Level.INFO, "No index directories to suggest for indexType {0} and timeRange from {1} to {2}", new Object[]{indexType, fromInSec, toInSec});
                return indexDir;
            }
            // Only this directory is consulted, so terms present only in other directories of the
            // range are never suggested.
            indexDir = indexDirs[indexDirCount - 1];
            File indexDir_File = new File(indexDir);
            String parent = indexDir_File.getParentFile().getName();
            if (!parent.equals("cold")) {
                return indexDir;
            } else {
                LOGGER.log(Level.INFO, "Nothing to suggest since {0} is in cold", indexDir);
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return indexDir;
    }

    /**
     * Opens a searcher for indexDir through the shared handler and wraps its reader as a term
     * dictionary for fieldName. The searcher stays open, so the caller must call
     * closeSearcher(indexDir). Returns null on any failure.
     */
    private static LuceneDictionary getDictionary(String indexDir, String indexType, String fieldName) {
        LuceneDictionary dictionary = null;
        LOGGER.log(Level.INFO, "Trying to get dictionary for {0}", fieldName);
        try {
            IndexReader reader = IndexReaderHandler.getInstance().getIndexSearcher(indexDir, indexType).getIndexReader();
            dictionary = new LuceneDictionary(reader, fieldName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dictionary;
    }

    /**
     * Lists the distinct terms of fieldName from the suggestion directory as JSON with the keys
     * indexName, values and hasMore. Terms come in the order the dictionary's iterator yields
     * them. Returns null when there is no directory, no dictionary or an error.
     */
    public static JSONStringer getDistinctFieldValues(String indexType, long fromInSec, long toInSec, String fieldName, int suggestCount) {
        JSONStringer result = null;
        ArrayList<String> distinctValues = new ArrayList<>();
        boolean hasMore = false;
        String indexDir = getIndexDirForSuggest(indexType, fromInSec, toInSec);
        try {
            if (indexDir != null) {
                LuceneDictionary dictionary = getDictionary(indexDir, indexType, fieldName);
                if (dictionary != null) {
                    BytesRefIterator iterator = dictionary.getWordsIterator();
                    BytesRef bytesRef;
                    while ((bytesRef = iterator.next()) != null) {
                        String term = bytesRef.utf8ToString();
                        distinctValues.add(term);
                        // The check runs after adding, so the list ends one longer than
                        // suggestCount when more terms exist. With suggestCount 3 and terms a to
                        // e, values are [a, b, c, d] and hasMore is true.
                        if (distinctValues.size() > suggestCount) {
                            hasMore = true;
                            break;
                        }
                    }
                    // indexName is the second underscore-separated part of the directory name, for
                    // example "7" for idx_7. A name without an underscore throws, the exception is
                    // caught below, and the result stays null.
                    result = (JSONStringer) new JSONStringer().object().key("indexName").value(new File(indexDir).getName().split("_")[1]).key("values").value(new JSONArray(distinctValues)).key("hasMore").value(hasMore).endObject();
                    return result;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs on every path once a directory was chosen, releasing the searcher that
            // getDictionary opened.
            if (indexDir != null) {
                IndexReaderHandler.getInstance().closeSearcher(indexDir);
            }
        }
        return result;
    }

    /**
     * Suggests completions of fieldValue from the terms of fieldName in the suggestion directory
     * and returns them in the same JSON shape as getDistinctFieldValues. The suggester is rebuilt
     * from the whole dictionary on every call, so the cost grows with the number of distinct
     * terms.
     */
    public static JSONStringer getFieldValueSuggestion(String indexType, long fromInSec, long toInSec, String fieldName, String fieldValue, int suggestCount) {
        List<Lookup.LookupResult> suggestionList = new ArrayList<>();
        JSONStringer result = null;
        String indexDir = null;
        boolean hasMore = false;
        try {
            indexDir = getIndexDirForSuggest(indexType, fromInSec, toInSec);
            if (indexDir != null) {
                LuceneDictionary dictionary = getDictionary(indexDir, indexType, fieldName);
                if (dictionary != null) {
                    // Whitespace analysis does no lowercasing, so matching is case-sensitive.
                    AnalyzingSuggester suggester = new AnalyzingSuggester(new WhitespaceAnalyzer(Version.LUCENE_41));
                    suggester.build(dictionary);
                    // Asks for two more than suggestCount. hasMore is set when more than
                    // suggestCount come back, and every returned key is kept, so with suggestCount
                    // 5 and 6 matches the list has 6 entries and hasMore is true.
                    suggestionList = suggester.lookup(fieldValue, false, suggestCount + 2);
                    if (suggestionList.size() > suggestCount) {
                        hasMore = true;
                    }
                    List<String> lookupResults = new ArrayList<>();
                    for (Lookup.LookupResult lookupResult : suggestionList) {
                        lookupResults.add(lookupResult.key.toString());
                    }
                    result = (JSONStringer) new JSONStringer().object().key("indexName").value(new File(indexDir).getName().split("_")[1]).key("values").value(new JSONArray(lookupResults)).key("hasMore").value(hasMore).endObject();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (indexDir != null) {
                IndexReaderHandler.getInstance().closeSearcher(indexDir);
            }
        }
        return result;
    }

    /**
     * Hits over time through NewFacetingImpl, faceting on TIME only.
     */
    public static MEFacetResult getTimeFacetResult(String queryString, long startTime, long endTime, String flagId) {
        return doNewFaceting(queryString, startTime, endTime, new String[]{"TIME"}, flagId);
    }

    /**
     * Value counts for a single field through NewFacetingImpl.
     */
    public static MEFacetResult getUniqueValueFacetResult(String queryString, long startTime, long endTime, String fieldName, String flagId) {
        return doNewFaceting(queryString, startTime, endTime, new String[]{fieldName}, flagId);
    }

    /**
     * Several fields faceted in one pass over the directories.
     */
    public static MEFacetResult getMultipleValueFacetResult(String queryString, long startTime, long endTime, String[] fieldName, String flagId) {
        return doNewFaceting(queryString, startTime, endTime, fieldName, flagId);
    }

    /**
     * Runs NewFacetingImpl over every directory for the range, from the last array entry to the
     * first. Unlike the FacetingImpl scans, archives are always extracted, and a getIndexDir
     * failure returns the empty result instead of throwing. The session flag can still end the
     * scan early. shutdownTask is called once, only after every doSearch has returned and before
     * the result is read.
     */
    private static MEFacetResult doNewFaceting(String queryString, long startTime, long endTime, String[] fields, String flagId) {
        long start = System.currentTimeMillis();
        NewFacetingImpl facet = new NewFacetingImpl(queryString, startTime, endTime, fields);

        String indexType = LogIndexingAPI.getInstance().getIndexTypeOf(1);
        String[] actualIndexDirs = null;
        try {
            actualIndexDirs = SearchData.getIndexDir(startTime / 1000, endTime / 1000, indexType);
        } catch (Exception e) {
            e.printStackTrace();
            // Failure to list directories yields the facet's empty result rather than an
            // exception.
            return facet.getFacetResultObj();
        }
        LOGGER.log(Level.INFO, "{0} Number of Index Dirs for the time range {1} to {2} to get TimeVsHitsValues & the Dir List : {3}", new Object[]{actualIndexDirs.length, startTime, endTime, Arrays.asList(actualIndexDirs)});

        IndexReader reader = null;
        IndexReaderHandler readerHandler = IndexReaderHandler.getInstance();
        String dir = null;
        boolean completeGraphData = true;
        int s = actualIndexDirs.length - 1;
        // The _Graph flag is registered before the loop and removed after it, and isAlive is
        // checked before extraction and before each directory is opened.
        if (flagId != null) {
            SearchSessionChecker.getInstance().addFlag(flagId + "_Graph");
        }
        File zipFileLock = null;
        for (; s >= 0; s--) {
            try {
                long time = System.currentTimeMillis();
                dir = actualIndexDirs[s];
                LOGGER.log(Level.FINER, "Dir to search : {0}", dir);
                //To Check if the Dir is gz compressed and unzip
                if (dir.endsWith(".gz") || dir.endsWith(".zip")) {
                    // Stop once the graph session is no longer alive
                    if (flagId != null && !SearchSessionChecker.getInstance().isAlive(flagId + "_Graph")) {
                        break;
                    }
                    if (dir.endsWith("gz")) {
                        dir = SearchData.extractGZFiles(LogIndexingAPI.getInstance().getBaseIndexDirName(indexType), actualIndexDirs[s]);
                    } else if (dir.endsWith("zip")) {
                        File fileObject = new File(dir);
                        String zipIndexName = fileObject.getName();
                        String dirWithoutExtn = zipIndexName.substring(0, zipIndexName.length() - 4);
                        SearchData.extractZipFiles(dir, LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn);
                        dir = LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn;
                    }
                    LOGGER.log(Level.FINER, "Dir after unzip : {0}", dir);
                }
                // Rechecked after extraction, so an ended session does not open the directory just
                // unzipped.
                if (flagId != null && !SearchSessionChecker.getInstance().isAlive(flagId + "_Graph")) {
                    break;
                }
                // Queues the next directory, when its parent is cold, for extraction during this
                // search, as the other scans do.
                if (s > 0 && isCompressedFile(actualIndexDirs[s - 1])) {
                    zipFileLock = IndexExtractor.getInstance().addFileToExtract(actualIndexDirs[s - 1]);
                }
                reader = readerHandler.getIndexSearcher(dir, indexType).getIndexReader();
                if (reader != null) {
                    // Every directory adds to the same NewFacetingImpl.
                    facet.doSearch(reader);
                    LOGGER.log(Level.FINER, "{0} mSecs Taken for TopN Results for Search Query {1} for dir {2}", new Object[]{System.currentTimeMillis() - time, queryString, dir});
                    if (zipFileLock != null) {
                        while (IndexExtractor.getInstance().isOngoing(zipFileLock.getAbsolutePath())) {
                            synchronized (zipFileLock) {
                                try {
                                    LOGGER.log(Level.INFO, "Going to wait for extracting {0}", zipFileLock.getAbsolutePath());
                                    zipFileLock.wait(2000);
                                } catch (InterruptedException ex) {
                                    LOGGER.log(Level.INFO, "Interrupted by IndexExtractor for {0}", zipFileLock.getAbsolutePath());
                                }
                            }
                        }
                        zipFileLock = null;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        readerHandler.closeSearcher(dir);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        // Always true here, since this method has no extractAll cutoff.
        facet.setCompleteGraph(completeGraphData);
        if (flagId != null) {
            SearchSessionChecker.getInstance().removeFlag(flagId + "_Graph");
        }
        facet.shutdownTask();
        // Logs the size of the directory list, not the number reached before any break.
        LOGGER.log(Level.INFO, "Faceting calculated for {0} index files", actualIndexDirs.length);
        LOGGER.log(Level.INFO, "Time taken for New Faceting : {0}mSec", System.currentTimeMillis() - start);
        return facet.getFacetResultObj();
    }
}
