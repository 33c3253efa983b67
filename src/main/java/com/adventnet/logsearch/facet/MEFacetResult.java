/*
 * Counts hits per facet value in memory and moves them to a Lucene index on disk once a map grows
 * past FACET_MEMORY_LIMIT entries (default 5000, set by the system property facetMemoryLimit).
 * Callers feed counts through add, decrementHits and fixTokenizedTerm. Per-sub-reader results are
 * folded into a main result with mergeSubReaderFacetResult, which sums counts either in memory or
 * by searching, deleting and re-adding documents in the index. getResultsInJSON and the paged
 * getResultsListForExport first write leftover memory into the index, then read it in the order
 * chosen by FacetResultOrder and delete it. Each closed writer registers its result in a static
 * list, and a shared timer deletes indexes that have been idle for more than ten minutes.
 */
package com.adventnet.logsearch.facet;

import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.util.LuceneConstants;
import com.adventnet.logsearch.index.util.MapUtils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogByteSizeMergePolicy;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.Version;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps are kept as raw types because one field can hold either value to count or key to inner map,
 * depending on the faceting mode.
 */
@SuppressWarnings("unchecked")
public class MEFacetResult {

    /**
     * Chosen once in the constructor; it decides which in-memory map exists and how keys are
     * sorted, merged and formatted.
     */
    private FacetingType facetImplType = null;

    /**
     * The two flags give three modes: stacked time, multiple field, or neither (a single flat
     * map). At most one is true, since both are set by comparing against the same faceting type.
     */
    private boolean stackedTimeFacet = false;
    private boolean multipleFieldFacet = false;

    /**
     * Becomes true the first time data is written to disk, in writeIntoIndex or
     * mergeSubReaderIndex, and nothing in this class sets it back to false. From then on, reads
     * and exports go through the index.
     */
    private boolean resultIndexAvail = false;
    /**
     * Opened lazily by getResultWriterObj and set back to null by closeWriter. A later write opens
     * a new writer on the same directory, and Lucene's default create-or-append mode keeps the
     * documents already there.
     */
    private IndexWriter resultWriter = null;

    /**
     * Directory path of this result's index. It is also the identity used to delete the index and
     * to find a sub-reader index while merging.
     */
    private String writerName = null;
    
    /**
     * The constructor creates only the map for the active mode, so the other two stay null.
     */
    private Map<String,AtomicLong> inMemoryResultMap = null;
    /**
     * Outer key is a time bucket and inner map is facet value to hit count; inner maps are written
     * to disk separately.
     */
    private Map<String,Map<String,AtomicLong>> inMemoryStackedTimeMap = null;
    /**
     * Outer key is the timeVal argument of the three-argument add, and each inner map counts
     * values for that key.
     */
    private Map<String,Map<String,AtomicLong>> inMemoryStackedFieldMap = null;

    private String timePattern = null;
    private String timeFieldName = null;

    private String keyFieldName = null;
    
    /**
     * Added to by setSearchTotal, lowered by decrementHits and raised by fixTokenizedTerm.
     * Percentages divide by it.
     */
    private long totalResults = 0;

    private boolean completeGraph = true;
    
    private CreateDocument docCreatorObj = null;
    /**
     * Refreshed by reads and exports. The cleanup timer compares it with the current time to
     * decide whether the index is stale.
     */
    private long recentCallTime = System.currentTimeMillis();

    /**
     * The maps are pre-sized to 1.5 times this value. With the default 5000 that is 7500, and at
     * load factor 0.75 about 5625 entries fit before a rehash, so the 5001st entry that triggers a
     * write to disk does not cause a resize.
     */
    private static final int FACET_MEMORY_LIMIT = Integer.parseInt(System.getProperty("facetMemoryLimit", "5000"));

    /**
     * A copy-on-write list, so the timer thread can iterate over a snapshot while other threads
     * add or remove results.
     */
    private static List<MEFacetResult> facetResultsToClean = new CopyOnWriteArrayList();
    private static Timer timer = null;

    /**
     * Last hit of the previous export page, used with searchAfter to continue from where that page
     * ended.
     */
    private ScoreDoc prevScoreDoc = null;

    private long mainResultCreationTime = 0L;

    // for date related facets alone
    private SimpleDateFormat existingTimeSDF = null;
    private SimpleDateFormat expectedTimeSDF = null;

    /**
     * Main result: the directory suffix is the creation time plus "_main_" (for example
     * 1234_main_), and the time is also stored for getMainResultCreationTime.
     */
    public MEFacetResult(FacetingType facetingType, String facetFieldName, long mainResultCreationTime) {
        this(facetingType, facetFieldName, (mainResultCreationTime+"_main_"));
        this.mainResultCreationTime = mainResultCreationTime;
    }

    /**
     * Sub-reader result: the suffix adds the sub-reader count (for example 1234_sub_2), so each
     * sub-result writes to its own directory. mainResultCreationTime is left at 0 here.
     */
    public MEFacetResult(FacetingType facetingType, String facetFieldName, long mainResultCreationTime,
                         int subReaderCount) {
        this(facetingType, facetFieldName, (mainResultCreationTime+"_sub_"+subReaderCount));
    }

    /**
     * The directory is the base index directory, then grouping, then suffix plus the field name.
     * Stacked time results use the literal stackedTime instead of the field name. Only the map for
     * the active mode is created, and the document creator is picked to match the mode.
     */
    private MEFacetResult(FacetingType facetingType, String facetFieldName, String indexsuffix) {
        this.facetImplType = facetingType;
        this.keyFieldName = facetFieldName;
        stackedTimeFacet = (facetingType==FacetingType.STACKED_TIME_FACETING);
        multipleFieldFacet = (facetingType==FacetingType.MULTIPLE_FIELD_FACETING);
        String uniqueWriterName = keyFieldName;
        if(stackedTimeFacet) {
            // A small initial capacity, since this outer map holds time buckets and not facet
            // values.
            inMemoryStackedTimeMap = new LinkedHashMap(48);
            uniqueWriterName = "stackedTime";
            docCreatorObj = CreateDocument.STACKED_TIME;
        }
        else if(multipleFieldFacet) {
            inMemoryStackedFieldMap = new LinkedHashMap((int)(FACET_MEMORY_LIMIT*1.5));
            docCreatorObj = CreateDocument.OTHERS;
        }
        else {
            inMemoryResultMap = new LinkedHashMap((int)(FACET_MEMORY_LIMIT*1.5));
            docCreatorObj = CreateDocument.OTHERS;
        }
        this.writerName = LogIndexingAPI.getInstance().getBaseIndexDirName("basic")+File.separator+
                                "grouping"+File.separator+indexsuffix+uniqueWriterName;
    }

    public long getMainResultCreationTime() {
        return mainResultCreationTime;
    }

    /**
     * Cancels the shared timer under cleanerLock, so it cannot race with addToCleanupTask starting
     * a new timer or the timer task clearing the field.
     */
    public static void shutdown() {
        // closing a result writer adds the result to the cleanup task, so remove the indexes before the timer goes
        removeAllResultIndexes();
        cleanerLock.lock();
        try {
        if(timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
        }finally {
            cleanerLock.unlock();
        }
    }

    /**
     * With nothing on disk, the JSON is built straight from memory. Otherwise leftover counts are
     * written to the index, the writer is closed, the ordered JSON is read from the index, and the
     * index is then deleted. A second call after that finds no directory and returns an empty
     * object.
     */
    public JSONObject getResultsInJSON(FacetResultOrder facetOrder, int requiredCount, boolean hitsPercentReq) {
        LOGGER.log(Level.INFO, "New Facet Search Total Count = {0}", getSearchTotal());
        // ALL has no JSON form (its JSON methods return null), so TOP is used in its place.
        if(facetOrder==FacetResultOrder.ALL) {
            LOGGER.log(Level.WARNING, "Don't use FacetResultOrder.ALL to get results in JSON. "+
                                             "This type is only for LIST_OF_LIST results during export");
            facetOrder = FacetResultOrder.TOP;
        }
        if(!resultIndexAvail) {
            // In stacked time mode with no index, this stays null and null is returned.
            JSONObject resultJson = null;
            if(stackedTimeFacet) {
                LOGGER.log(Level.SEVERE, "JSON result formation for StackedTimeFacet will be handled later");
            }
            else if(multipleFieldFacet) {
                resultJson = new JSONObject();
                // Each outer key becomes its own JSON member. The total is split evenly across
                // them, so a total of 300 over 3 keys gives 100 as each key's divisor.
                for(Entry<String,Map<String,AtomicLong>> entry : inMemoryStackedFieldMap.entrySet()) {
                    //the search total was added once per field
                    resultJson.put(entry.getKey(), facetOrder.getFacetResultInJSON(entry.getValue(), requiredCount, totalResults / inMemoryStackedFieldMap.size(),
                                                             FacetingType.SINGLE_FIELD_FACETING, existingTimeSDF, hitsPercentReq));
                }
            }
            else {
                LOGGER.log(Level.FINER, "inMemoryResultMap.size = {0} and inMemoryResultMap = {1}", 
                                         new Object[]{inMemoryResultMap.size(), inMemoryResultMap});
                resultJson = facetOrder.getFacetResultInJSON(inMemoryResultMap, requiredCount, totalResults,
                                                             facetImplType, existingTimeSDF, hitsPercentReq);
            }
            return resultJson;
        }
        touchUsageTime();
        JSONObject resultJson = new JSONObject();
        // Leftover counts must reach the index before the reader opens, or they would be missing
        // from the result. Closing the writer commits them to disk for DirectoryReader.
        Map memMap = getInMemoryResultMap();
        if(!memMap.isEmpty()) {
            writeIntoIndex(memMap);
            closeWriter();
        }
        // The directory can be gone if an earlier read, export or the cleanup timer already
        // deleted it.
        File dir = new File(writerName);
        if(!dir.exists()) {
            return resultJson;
        }
        IndexReader reader = null;
        try {
                reader = DirectoryReader.open(FSDirectory.open(dir));
                resultJson = facetOrder.getFacetResultInJSON(reader, keyFieldName, requiredCount, totalResults, 
                                                                facetImplType, existingTimeSDF, hitsPercentReq);
        }catch (Exception ee) {
                ee.printStackTrace();
        }
        finally {
            if(reader != null) {
                try {
                    reader.close();
                }
                catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            }
            // Runs even if the search failed. The index is deleted after a single JSON read, and
            // the result is taken off the cleanup list.
            removeResultIndex();
            facetResultsToClean.remove(this);
        }
        return resultJson;
    }

    /**
     * Returns up to requiredCount rows per call. With nothing on disk and either fewer entries
     * than requiredCount or finalCall set, everything is sorted and returned from memory in one
     * call. Otherwise memory is written to the index and pages are served from there. For example,
     * with requiredCount 100, 40 entries in memory are returned at once, while 150 entries go to
     * disk and come back as 100 rows, then 50 on the next call using prevScoreDoc.
     */
    public synchronized List<List> getResultsListForExport(FacetResultOrder facetOrder, int requiredCount, 
                                                           boolean percentageReq, boolean finalCall) {
        List<List> finalResultList = new ArrayList(requiredCount*2);
        if(!resultIndexAvail) {
            // For nested modes this counts inner entries, not outer keys.
            long s = getMemoryMapCumulativeSize();
            if(s < requiredCount || finalCall) {
                Map m = getInMemoryResultMap();
                Map sortedMap = facetOrder.getSortedMap(m, facetImplType, requiredCount);
                Iterator<Entry<String, Object>> itr = sortedMap.entrySet().iterator();
                while(itr.hasNext()) {
                    // In multiple field mode each value is an inner map, so the STACKED_TIME row
                    // filler is used to emit one row per inner entry instead of OTHERS, which
                    // expects a single counter.
                    Entry<String, Object> entry = itr.next();
                    (multipleFieldFacet ? CreateDocument.STACKED_TIME : docCreatorObj).fillDataToListOfList(entry.getKey(), entry.getValue(), finalResultList, 
                                                                 totalResults, facetImplType, existingTimeSDF,
                                                                 expectedTimeSDF, percentageReq);
                }
                // Clearing the map makes the in-memory page the last one; a later call finds
                // nothing.
                m.clear();
                return finalResultList;
            }
            writeIntoIndex(getInMemoryResultMap());
            closeWriter();
        }
        else if(!getInMemoryResultMap().isEmpty()) {
            writeIntoIndex(getInMemoryResultMap());
            closeWriter();
        }
        touchUsageTime();
        File dir = new File(writerName);
        if(!dir.exists()) {
            return Collections.EMPTY_LIST;
        }
        IndexReader reader = null;
        try {
                reader = DirectoryReader.open(FSDirectory.open(dir));
                // prevScoreDoc is null on the first page, which gives a plain search; later pages
                // continue after it.
                TopDocs td = facetOrder.getTopDocsForExport(reader, facetImplType, requiredCount, prevScoreDoc);
                if(td != null) {
                    ScoreDoc[] sdArr = td.scoreDocs;
                    for(ScoreDoc sd : sdArr){
                        Document doc = reader.document(sd.doc);
                        List rowList = new ArrayList();
                        docCreatorObj.fillDataToListFromDoc(doc, rowList, facetImplType, existingTimeSDF, 
                                                            expectedTimeSDF, totalResults, percentageReq, keyFieldName);
                        finalResultList.add(rowList);
                    }
                    if(sdArr.length > 0) {
                        // Stored only when the page had hits, so an empty page does not reset the
                        // position.
                        prevScoreDoc = sdArr[sdArr.length-1];
                    }
                }
        }catch (Exception ee) {
                ee.printStackTrace();
        }
        finally {
            if(reader != null) {
                try {
                    reader.close();
                }
                catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            }
        }
        touchUsageTime();
        // A page shorter than requiredCount means the index is exhausted, so it is deleted along
        // with the last page.
        if(finalCall || (finalResultList.size()<requiredCount)) {
            removeResultIndex();
        }
        return finalResultList;
    }
    
    public long getSearchTotal() {
        return totalResults;
    }

    public String getTimePattern() {
        return timePattern;
    }

    /**
     * Builds the formatter that is passed to formatData and to the JSON and row builders for time
     * keys.
     */
    public void setTimePattern(String timePattern) {
        this.timePattern = timePattern;
        existingTimeSDF = new SimpleDateFormat(timePattern);
    }

    public void setTimeFieldName(String timeFieldName) {
        this.timeFieldName = timeFieldName;
    }

    /**
     * Used only when building export rows.
     */
    public void setTimePatternForDisplay(String timePatternForDisplay) {
        expectedTimeSDF = new SimpleDateFormat(timePatternForDisplay);
    }

    public String getTimeFieldName() {
        return timeFieldName;
    }

    public void setCompleteGraph(boolean graphInfo) {
        this.completeGraph = graphInfo;
    }

    public boolean isCompleteGraph() {
        return completeGraph;
    }

    public String getFacetFieldName() {
        return keyFieldName;
    }

    /**
     * Adds to the total instead of replacing it, so totals from several sub-readers add up: 100
     * and then 50 gives 150.
     */
    public synchronized void setSearchTotal(long totalResults) {
        this.totalResults += totalResults;
    }

    /**
     * Returns whichever of the three maps the constructor created.
     */
    public Map getInMemoryResultMap() {
        return (stackedTimeFacet ? inMemoryStackedTimeMap: (multipleFieldFacet?inMemoryStackedFieldMap:inMemoryResultMap));
    }

    public boolean isResultIndexAvailable() {
        return resultIndexAvail;
    }

    /**
     * Adds the sub-result's total and merges its in-memory map through the faceting type. If the
     * sub-result had spilled to disk, this result's memory is written first so all its counts are
     * in its own index, then every sub-index document is summed in. Otherwise memory is written
     * only if it now exceeds the limit. The sub-result's index is deleted at the end in every
     * case.
     */
    public synchronized void mergeSubReaderFacetResult(MEFacetResult subreaderFacetResult) {
        setSearchTotal(subreaderFacetResult.getSearchTotal());
        Map subReaderResultMap = subreaderFacetResult.getInMemoryResultMap();
        Map thisMap = getInMemoryResultMap();
        if(!subReaderResultMap.isEmpty()) {
            facetImplType.mergeSubreaderMap(thisMap, subReaderResultMap);
        }
        if(subreaderFacetResult.isResultIndexAvailable()) {
            if(!thisMap.isEmpty()) {
                writeIntoIndex(thisMap);
            }
            // mergeSubReaderIndex closes the writer when it finishes, which commits and registers
            // this result for cleanup.
            mergeSubReaderIndex(subreaderFacetResult.writerName);
        }
        else if(getMemoryMapCumulativeSize() > FACET_MEMORY_LIMIT) {
            writeIntoIndex(thisMap);
        }
        subreaderFacetResult.removeResultIndex();
    }

    /**
     * Zero hits are ignored here. A null timeVal goes to the flat-map add. Otherwise the count is
     * added to the inner map for timeVal, and that inner map is written to disk on its own once it
     * passes the limit.
     */
    public synchronized void add(String timeVal, String fieldVal, int hits) {
        if(hits==0) {
            return; 
        }
        if(timeVal == null) {
            add(fieldVal, hits);
            return;
        }
        LOGGER.log(Level.FINER, "timeval.."+timeVal);
        if(timeVal != null) {
            // for stacked facet 
            if(multipleFieldFacet) {
                if(inMemoryStackedFieldMap != null) {
                    // A new map is allocated on every call but kept only when timeVal has no inner
                    // map yet.
                    Map<String,AtomicLong> valMap=new LinkedHashMap((int)(FACET_MEMORY_LIMIT*1.5));
                    if(inMemoryStackedFieldMap.get(timeVal) == null){
                        inMemoryStackedFieldMap.put(timeVal, valMap);
                    }else{
                        valMap = inMemoryStackedFieldMap.get(timeVal);
                    }
                    add(valMap, fieldVal, hits);
                    if(valMap.size() > FACET_MEMORY_LIMIT) {
                        // timeVal is passed as the stacked value. The OTHERS document creator used
                        // in this mode does not use it in getNewDocument.
                        writeIntoIndex(valMap, timeVal);
                    }
                }
                else{
                    Map<String,AtomicLong> valMap=new LinkedHashMap((int)(FACET_MEMORY_LIMIT*1.5));
                    inMemoryStackedFieldMap.put(timeVal, valMap);
                    add(valMap, fieldVal, hits);
                    if(valMap.size() > FACET_MEMORY_LIMIT) {
                        writeIntoIndex(valMap, timeVal);
                    }
                }
            }else{
                // Stacked time mode: inner maps are created on first sight of a time bucket, with
                // default capacity.
                Map<String,AtomicLong> valMap = inMemoryStackedTimeMap.get(timeVal);
                LOGGER.log(Level.FINER, "inMemoryStackedTimeMap1.."+inMemoryStackedTimeMap);
                if(valMap == null) {
                    valMap = new LinkedHashMap();
                    inMemoryStackedTimeMap.put(timeVal, valMap);
                }
                add(valMap, fieldVal, hits);
                if(valMap.size() > FACET_MEMORY_LIMIT) {
                    writeIntoIndex(valMap, timeVal);
                }
            }
        }
    }

    /**
     * Zero-hit values are still recorded for TIME_FACETING. add stores a new counter of 0, so an
     * empty time bucket appears as a key with count 0. In the stacked modes inMemoryResultMap is
     * null and the call does nothing.
     */
    public synchronized void add(String fieldVal, int hits) {
        if(hits==0 && facetImplType!=FacetingType.TIME_FACETING) {
            return; 
        }
        if(inMemoryResultMap != null) {
            add(inMemoryResultMap, fieldVal, hits);
            // The whole flat map is written and cleared once it passes the limit, for example when
            // the 5001st distinct value arrives with the default limit.
            if(inMemoryResultMap.size() > FACET_MEMORY_LIMIT) {
                writeIntoIndex(inMemoryResultMap, null);
            }
        }
    }

    /**
     * Lowers a value's count. In memory, the entry is removed when its count reaches 0 or below.
     * If the value is not in memory but an index exists, a document with the negative amount goes
     * through UPDATE, which adds it to the stored count: 10 stored and a decrement of 3 gives 7.
     * The total is lowered in every case.
     */
    public synchronized void decrementHits(String timeVal, String fieldVal, int decrement) {
        // Only stacked time mode uses timeVal to choose an inner map; the other modes read the
        // flat map.
        Map<String, AtomicLong> facetValMap = (stackedTimeFacet ? inMemoryStackedTimeMap.get(timeVal) : inMemoryResultMap);
        AtomicLong existingHits = null;
        if(facetValMap != null) {
            existingHits = facetValMap.get(fieldVal);
        }
        if(existingHits != null) {
            long newVal = existingHits.longValue()-decrement;
            if(newVal <= 0) {
                facetValMap.remove(fieldVal);
            }
            else {
                existingHits.set(newVal);
            }
        }
        else if(resultIndexAvail) { 
            // the hits are already stored in index
            WriterOperation writerOpr = WriterOperation.UPDATE;
            Document doc = docCreatorObj.getNewDocument(fieldVal, decrement*-1L, timeVal, keyFieldName);
            writerOpr.writeIntoMainResultIndex(resultWriter, doc, docCreatorObj, keyFieldName);
        }
        totalResults -= decrement;
    }

    /**
     * The cleanup registration sits in finally, so the result is added to the timer list even if
     * close throws. Setting the field to null makes the next write open a fresh writer.
     */
    public void closeWriter() {
        if(resultWriter != null) {
            try {
                LOGGER.log(Level.FINER, "Going to close writer which has {0} docs", resultWriter.numDocs());
                resultWriter.close();
                resultWriter = null;
            }
            catch (IOException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
            finally {
                addToCleanupTask(this);
            }
        }
    }

    /**
     * Creates a zero counter for a new key, then adds hits to it. A null map is ignored.
     */
    private void add(Map<String,AtomicLong> valMap, String fieldVal, int hits) {
        AtomicLong prevCount = new AtomicLong(0);
        if(valMap != null) {
            if(valMap.get(fieldVal) == null) {
                valMap.put(fieldVal, prevCount);
            }
            else {
                prevCount = valMap.get(fieldVal);
            }
            prevCount.addAndGet(hits);
        }
    }

    private void touchUsageTime() {
        recentCallTime = System.currentTimeMillis();
    }

    /**
     * Used only when the index is empty, so no lookup for an existing document is needed. The map
     * is cleared even if adding a document fails, so those counts are dropped, not retried.
     */
    private void addMapDataIntoNewWriter(Map<String,AtomicLong> valMap, String stackedTimeVal) {
        try {
            for(String k:valMap.keySet()) {
                resultWriter.addDocument(docCreatorObj.getNewDocument(k, valMap.get(k).longValue(), stackedTimeVal, keyFieldName));
            }
        }catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        valMap.clear();
    }

    /**
     * Nested maps are written one inner map at a time, with the outer key passed as the stacked
     * value. The flat map is written with no stacked value.
     */
    private void writeIntoIndex(Map map) {
        if(stackedTimeFacet) {
            Iterator<Entry> itr = map.entrySet().iterator();
            while(itr.hasNext()) {
                Entry entry = itr.next();
                String time = (String)entry.getKey();
                Map<String,AtomicLong> valMap = (Map)entry.getValue();
                writeIntoIndex(valMap, time);
            }
        }
        else if(multipleFieldFacet) {
                Iterator<Entry> itr = map.entrySet().iterator();
            while(itr.hasNext()) {
                Entry entry = itr.next();
                String field = (String)entry.getKey();
                Map<String,AtomicLong> valMap = (Map)entry.getValue();
                writeIntoIndex(valMap, field);
            }
        }
        else {
            writeIntoIndex(map, null);
        }
    }
    
    /**
     * Returns null without creating anything when the directory is missing and creation was not
     * asked for. Any exception while opening also leaves it null.
     */
    private IndexWriter getResultWriterObj(String writerPath, boolean createIfNotExists) {
        IndexWriter writer = null;
        File f = new File(writerPath);
        if(!f.exists()) {
            if(!createIfNotExists) {
                return writer;
            }
            f.mkdir();
        }
        try {
                // Keyword analysis keeps each facet value as one term, which the exact-match
                // TermQuery lookups rely on. The RAM buffer is limited to 10 MB.
                IndexWriterConfig wconfig = new IndexWriterConfig(Version.LUCENE_46, LuceneConstants.KEYWORD_ANALYZER);
                wconfig.setRAMBufferSizeMB(10);
                LogByteSizeMergePolicy policy = new LogByteSizeMergePolicy();
                policy.setMinMergeMB(100);
                writer = new IndexWriter(FSDirectory.open(f), wconfig);
        }catch (Exception ee) {
                ee.printStackTrace();
        }
        return writer;
    }

    /**
     * Opens the writer on first use and marks that an index exists. For a non-empty index, a
     * near-real-time reader opened from the writer (with deletes applied) also sees documents
     * written earlier in this session. Each key is looked up, and on a match its stored count is
     * summed in before delete and re-add. For example, a stored count of 12 plus 5 in memory is
     * replaced by a document with 17.
     */
    private void writeIntoIndex(Map<String,AtomicLong> valMap, String stackedTimeVal) {
        if(resultWriter == null) {
            resultWriter = getResultWriterObj(writerName, true);
            resultIndexAvail = true;
        }
        if(resultWriter.maxDoc()==0) {
            addMapDataIntoNewWriter(valMap, stackedTimeVal);
        }
        else {
            IndexReader reader = null;
            try {
                    // The reader is opened once before the loop. That is enough because keys
                    // within one map are distinct, so no key needs to see a document added earlier
                    // in the same loop.
                    reader = DirectoryReader.open(resultWriter, true);
                    IndexSearcher searcher = new IndexSearcher(reader);
                    for(String key : valMap.keySet()){
                        Document doc = docCreatorObj.getNewDocument(key, valMap.get(key).longValue(), stackedTimeVal, keyFieldName);
                        BooleanQuery boo = docCreatorObj.getQueryToMergeExistingDoc(doc, keyFieldName);
                        ScoreDoc[] sdArr = searcher.search(boo, 1).scoreDocs;
                        if(sdArr.length > 0) {
                            // STORED_COUNT is the stored string copy of the count used for reading
                            // back; the count doc-values field is used for sorting.
                            long oldCount = Long.parseLong(reader.document(sdArr[0].doc).get("STORED_COUNT"));//get the oldcount for the doc
                            resultWriter.deleteDocuments(boo);
                            doc = docCreatorObj.getNewMergedDocument(doc, oldCount + valMap.get(key).longValue(), keyFieldName);
                        }
                        resultWriter.addDocument(doc);
                    }
            }catch (Exception ee) {
                    ee.printStackTrace();
            }
            finally {
                // Clearing in finally empties the map even if the loop stopped early with an
                // exception.
                valMap.clear();
                if(reader != null) {
                    try {
                        reader.close();
                    }
                    catch (IOException ex) {
                        LOGGER.log(Level.SEVERE, null, ex);
                    }
                }
            }
        }
    }

    /**
     * Copies every live document of a sub-reader index into this result's index through UPDATE,
     * which sums counts for keys that already exist. A missing sub-index directory is skipped. The
     * writer is closed at the end, which commits and registers this result for cleanup.
     */
    private void mergeSubReaderIndex(String subReaderIndexPath) {
        File subReaderFile = new File(subReaderIndexPath);
        if(!subReaderFile.exists()) {
            return;
        }
        if(resultWriter == null) {
            resultWriter = getResultWriterObj(writerName, true);
            resultIndexAvail = true;
        }
        IndexReader reader = null;
        try {
                reader = DirectoryReader.open(FSDirectory.open(subReaderFile));
                WriterOperation writerOpr = WriterOperation.UPDATE;
                if(reader.maxDoc() <= 0) {
                    writerOpr = WriterOperation.ADD;
                }
                // Null live docs means the index has no deletions, so every document id up to
                // maxDoc is read.
                Bits liveDocs = MultiFields.getLiveDocs(reader);
                for(int i=0;i < reader.maxDoc();i++){
                    if(liveDocs != null && !liveDocs.get(i)) {
                        continue;
                    }
                    Document docTobeMerged = reader.document(i);
                    writerOpr.writeIntoMainResultIndex(resultWriter, docTobeMerged, docCreatorObj, keyFieldName);
                }
        }catch (Exception ee) {
                ee.printStackTrace();
        }
        finally {
            if(reader != null) {
                try {
                    reader.close();
                }
                catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            }
            closeWriter();
        }
    }

    /**
     * Flat mode returns the map size. Nested modes add up the inner map sizes, so two buckets with
     * 3 and 4 values give 7.
     */
    private long getMemoryMapCumulativeSize() {
        if(!stackedTimeFacet && !multipleFieldFacet) {
            return inMemoryResultMap.size();
        }
        long s = 0;
        Iterator<Entry<String,Map<String,AtomicLong>>> itr = getInMemoryResultMap().entrySet().iterator();
        while(itr.hasNext()) {
            Entry<String,Map<String,AtomicLong>> entry = itr.next();
            s += entry.getValue().size();
        }
        return s;
    }

    /**
     * Integer division truncates to whole minutes, so 10 minutes 59 seconds counts as 10 and is
     * kept; an index goes only after at least 11 minutes idle.
     */
    private boolean removeOlderResultIndex() {
        if(((System.currentTimeMillis()-recentCallTime)/(1000*60)) > 10) {
            removeResultIndex();
            return true;
        }
        return false;
    }

    /**
     * closeWriter registers this result for cleanup if a writer was open, so the list removal has
     * to come afterwards to undo that.
     */
    private void removeResultIndex() {
        closeWriter();
        File f = new File(writerName);
        if(f.exists()) {
            LogIndexingAPI.getInstance().deleteFiles(f);
        }
        facetResultsToClean.remove(this);
    }

    /**
     * Replaces token counts with a whole-term count. Each token of the term loses
     * completeTermCount, then the full term gains it. For a two-token term with count 4, each
     * token drops by 4 and the total falls by 8, then the term adds 4 and the total rises by 4, a
     * net change of minus 4.
     */
    public void fixTokenizedTerm(String field1Val, String completeTerm, TokenStream tokenStream, 
                                  int completeTermCount) {
        CharTermAttribute charTermAttribute = tokenStream.addAttribute(CharTermAttribute.class);
        try {
            // The TokenStream contract requires reset before the first incrementToken.
            tokenStream.reset();
            while (tokenStream.incrementToken()) {
                String str = charTermAttribute.toString();
                decrementHits(field1Val, str, completeTermCount);
            }
        }
        catch (Exception ee) {
            ee.printStackTrace();
        }
        finally {
            if(tokenStream != null){
                try{
                    tokenStream.close();
                }catch(Exception ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            }
        }
        // With a null field1Val this goes to the flat-map add.
        add(field1Val, completeTerm, completeTermCount);
        totalResults += completeTermCount;
    }

    /**
     * Each order defines four things: JSON built from an index, JSON built from a map, sorting a
     * map for export, and fetching one export page from an index.
     */
    public enum FacetResultOrder {
        TOP {
            JSONObject getFacetResultInJSON(IndexReader reader, String fieldName, int reqResults, 
                                            long searchCount, FacetingType facetingType,
                                            SimpleDateFormat existingTimeSDF, boolean hitsPercentReq) {
                IndexSearcher s = new IndexSearcher(reader);
                // TOP passes true and LEAST passes false to the faceting type's sort; the same
                // flag is used for the map sort.
                Sort sort = facetingType.getSortObjForSearch(true);
                TopFieldDocs resdocs = null;
                try {
                    resdocs = s.search(new MatchAllDocsQuery(), reqResults, sort);
                    return getJsonForScoreDocs(reader, resdocs, facetingType, existingTimeSDF, 
                                               fieldName, searchCount, hitsPercentReq);
                } catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
                return null;
            }

            JSONObject getFacetResultInJSON(Map<String,AtomicLong> resultMap, 
                                            int reqResults, long searchCount, FacetingType facetingType,
                                            SimpleDateFormat existingTimeSDF, boolean hitsPercentReq) {
                Map<String,AtomicLong> finalMap = facetingType.getSortedResultMap(resultMap, reqResults, true);
                return getJsonForSortedMap(finalMap, searchCount, hitsPercentReq, facetingType, existingTimeSDF);
            }

            Map getSortedMap(Map origResultMap, FacetingType facetingType, int reqCount) {
                return facetingType.getSortedResultMap(origResultMap, reqCount, true);
            }

            TopDocs getTopDocsForExport(IndexReader reader, FacetingType facetingType, int reqResults, 
                                        ScoreDoc prevScoreDoc) {
                IndexSearcher s = new IndexSearcher(reader);
                Sort sort = facetingType.getSortObjForSearch(true);
                TopDocs resdocs = null;
                try {
                    // searchAfter with the same sort continues from the last hit of the previous
                    // page.
                    resdocs = (prevScoreDoc!=null ? s.searchAfter(prevScoreDoc, new MatchAllDocsQuery(), reqResults, sort)
                                              : s.search(new MatchAllDocsQuery(), reqResults, sort));
                }catch(Exception ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
                return resdocs;
            }
        },
        LEAST {
            JSONObject getFacetResultInJSON(IndexReader reader, String fieldName, int reqResults,
                                            long searchCount, FacetingType facetingType,
                                            SimpleDateFormat existingTimeSDF, boolean hitsPercentReq) {
                IndexSearcher s = new IndexSearcher(reader);
                Sort sort = facetingType.getSortObjForSearch(false);
                TopFieldDocs resdocs = null;
                try {
                    resdocs = s.search(new MatchAllDocsQuery(), reqResults, sort);
                    return getJsonForScoreDocs(reader, resdocs, facetingType, existingTimeSDF, 
                                               fieldName, searchCount, hitsPercentReq);
                } catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
                return null;
            }

            JSONObject getFacetResultInJSON(Map<String,AtomicLong> resultMap, 
                                            int reqResults, long searchCount, FacetingType facetingType,
                                            SimpleDateFormat existingTimeSDF, boolean hitsPercentReq) {
                Map<String,AtomicLong> finalMap = facetingType.getSortedResultMap(resultMap, reqResults, false);
                return getJsonForSortedMap(finalMap, searchCount, hitsPercentReq, facetingType, existingTimeSDF);
            }

            Map getSortedMap(Map origResultMap, FacetingType facetingType, int reqCount) {
                return facetingType.getSortedResultMap(origResultMap, reqCount, false);
            }

            TopDocs getTopDocsForExport(IndexReader reader, FacetingType facetingType, int reqResults,
                                        ScoreDoc prevScoreDoc) {
                IndexSearcher s = new IndexSearcher(reader);
                Sort sort = facetingType.getSortObjForSearch(false);
                TopDocs resdocs = null;
                try {
                    resdocs = (prevScoreDoc!=null ? s.searchAfter(prevScoreDoc, new MatchAllDocsQuery(), reqResults, sort)
                                              : s.search(new MatchAllDocsQuery(), reqResults, sort));
                }catch(Exception ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
                return resdocs;
            }
        },
        /**
         * No JSON form, and the map is returned unsorted. Export pages use no sort, so every
         * document scores the same under MatchAllDocsQuery and hits come back in index order.
         */
        ALL {
            JSONObject getFacetResultInJSON(IndexReader reader, String fieldName, int reqResults, 
                                            long searchCount, FacetingType facetingType,
                                            SimpleDateFormat existingTimeSDF, boolean hitsPercentReq) {
                return null;
            }

            JSONObject getFacetResultInJSON(Map<String,AtomicLong> resultMap, 
                                            int reqResults, long searchCount, FacetingType facetingType,
                                            SimpleDateFormat existingTimeSDF, boolean hitsPercentReq) {
                return null;
            }

            Map getSortedMap(Map origResultMap, FacetingType facetingType, int reqCount) {
                return origResultMap;
            }

            TopDocs getTopDocsForExport(IndexReader reader, FacetingType facetingType, int reqResults,
                                        ScoreDoc prevScoreDoc) {
                IndexSearcher s = new IndexSearcher(reader);
                TopDocs resdocs = null;
                try {
                    resdocs = (prevScoreDoc!=null ? s.searchAfter(prevScoreDoc, new MatchAllDocsQuery(), reqResults)
                                              : s.search(new MatchAllDocsQuery(), reqResults));
                }catch(Exception ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
                return resdocs;
            }
        },
        /**
         * The JSON holds two sections, Top_Results and Least_Results, each up to reqResults
         * entries. Export behaves like ALL.
         */
        TOP_AND_LEAST {
            JSONObject getFacetResultInJSON(IndexReader reader, String fieldName, int reqResults, 
                                            long searchCount, FacetingType facetingType,
                                            SimpleDateFormat existingTimeSDF, boolean hitsPercentReq) {
                IndexSearcher s = new IndexSearcher(reader);
                TopFieldDocs resdocs = null;
                JSONObject json = new JSONObject();
                try {
                    // Sorts on the count doc-values field; reverse true gives highest first, and
                    // the second search uses false for lowest first.
                    Sort sort = new Sort(new SortField("count", SortField.Type.LONG, true));
                    resdocs = s.search(new MatchAllDocsQuery(), reqResults, sort);
                    JSONObject top = getJsonForScoreDocs(reader, resdocs, facetingType, existingTimeSDF, 
                                               fieldName, searchCount, hitsPercentReq);
                    sort = new Sort(new SortField("count", SortField.Type.LONG, false));
                    resdocs = s.search(new MatchAllDocsQuery(), reqResults, sort);
                    JSONObject least = getJsonForScoreDocs(reader, resdocs, facetingType, existingTimeSDF, 
                                               fieldName, searchCount, hitsPercentReq);
                    try {
                        json.put("Top_Results",top);
                        json.put("Least_Results",least);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
                return json;
            }

            JSONObject getFacetResultInJSON(Map<String,AtomicLong> resultMap, 
                                            int reqResults, long searchCount, FacetingType facetingType,
                                            SimpleDateFormat existingTimeSDF, boolean hitsPercentReq) {
                // MapUtils returns the top map at index 0 and the least map at index 1.
                List<Map<String,AtomicLong>> topLeastResultList = MapUtils.getTopAndLeastMapsInList(resultMap, reqResults);
                JSONObject topJson = getJsonForSortedMap(
                                                              topLeastResultList.get(0), searchCount, hitsPercentReq, 
                                                              facetingType, existingTimeSDF);
                JSONObject leastJson = getJsonForSortedMap(
                                                              topLeastResultList.get(1), searchCount, hitsPercentReq, 
                                                              facetingType, existingTimeSDF);
                JSONObject json = new JSONObject();
                try {
                    json.put("Top_Results",topJson);
                    json.put("Least_Results",leastJson);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return json;
            }

            Map getSortedMap(Map origResultMap, FacetingType facetingType, int reqCount) {
                return origResultMap;
            }

            TopDocs getTopDocsForExport(IndexReader reader, FacetingType facetingType, int reqResults, 
                                        ScoreDoc prevScoreDoc) {
                IndexSearcher s = new IndexSearcher(reader);
                TopDocs resdocs = null;
                try {
                    resdocs = (prevScoreDoc!=null ? s.searchAfter(prevScoreDoc, new MatchAllDocsQuery(), reqResults)
                                              : s.search(new MatchAllDocsQuery(), reqResults));
                }catch(Exception ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
                return resdocs;
            }
        };

        /**
         * Shared by both JSON builders and shows at most two decimals: 1 out of 3 gives 33.33.
         */
        private static DecimalFormat df = new DecimalFormat("###.##");

        abstract TopDocs getTopDocsForExport(IndexReader reader, FacetingType facetingType, 
                                             int reqResults, ScoreDoc prevScoreDoc);
        
        abstract Map getSortedMap(Map origResultMap, FacetingType facetingType, int reqCount);

        abstract JSONObject getFacetResultInJSON(IndexReader reader, String fieldName, int reqResults, long searchCount, 
                                                 FacetingType facetingType, SimpleDateFormat existingTimeSDF, 
                                                 boolean hitsPercentReq);

        abstract JSONObject getFacetResultInJSON(Map<String,AtomicLong> resultMap,
                                                 int reqResults, long searchCount, FacetingType facetingType, 
                                                 SimpleDateFormat existingTimeSDF, boolean hitsPercentReq);
        
        /**
         * Builds parallel arrays: xColumn holds formatted keys, yColumn_count the counts and, if
         * requested, yColumn_percent the percentages, one element per hit in hit order. The
         * percentage uses float arithmetic, so 25 of 200 gives 12.5, and a zero total gives a
         * non-finite value instead of an exception. An exception partway through returns the
         * arrays filled so far.
         */
        private static JSONObject getJsonForScoreDocs(IndexReader reader, TopFieldDocs resdocs, 
                                                      FacetingType facetingType, SimpleDateFormat existingTimeSDF,
                                                      String fieldName, long searchCount, boolean hitsPercentReq) {
            JSONObject json = new JSONObject();
            JSONArray keyJson = new JSONArray();
            JSONArray countJson = new JSONArray();
            JSONArray percentJson = null;
            try {
                json.put("xColumn", keyJson);
                json.put("yColumn_count",countJson);
                if(hitsPercentReq) {
                    percentJson = new JSONArray();
                    json.put("yColumn_percent",percentJson);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            Document doc = null;
            try {
                for (ScoreDoc scoreDoc : resdocs.scoreDocs) {
                    doc = reader.document(scoreDoc.doc);
                    keyJson.put(facetingType.formatData(doc.get(fieldName), existingTimeSDF, null));
                    long count = Long.parseLong(doc.get("STORED_COUNT"));
                    countJson.put(count);
                    if(hitsPercentReq) {
                        double perc = (count*100F)/searchCount;
                        percentJson.put(df.format(perc));
                    }
                }
            }
            catch (Exception ee) {
                ee.printStackTrace();
            }
            return json;
        }

        /**
         * Same layout as the index version, in the map's iteration order, which keeps the order
         * produced by the sort.
         */
        private static JSONObject getJsonForSortedMap(Map<String,AtomicLong> finalMap, long searchCount,
                                                      boolean hitsPercentReq, FacetingType facetingType,
                                                      SimpleDateFormat existingTimeSDF) {
            JSONObject json = new JSONObject();
            Iterator<Entry<String,AtomicLong>> itr = finalMap.entrySet().iterator();
            JSONArray keyJson = new JSONArray();
            JSONArray countJson = new JSONArray();
            JSONArray percentJson = null;
            try {
                json.put("xColumn", keyJson);
                json.put("yColumn_count",countJson);
                if(hitsPercentReq) {
                    percentJson = new JSONArray();
                    json.put("yColumn_percent",percentJson);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            while(itr.hasNext()) {
                Entry<String,AtomicLong> entry = itr.next();
                keyJson.put(facetingType.formatData(entry.getKey(), existingTimeSDF, null));
                long val = entry.getValue().longValue();
                countJson.put(val);
                if(hitsPercentReq) {
                    double perc = (val*100F)/searchCount;
                    percentJson.put(df.format(perc));
                }
            }
            return json;
        }
    }

    /**
     * ADD appends a copy of the document. UPDATE looks for a matching document through a fresh
     * near-real-time reader; if found, it sums both STORED_COUNT values and then deletes and
     * re-adds, otherwise it adds a copy.
     */
    private static enum WriterOperation {

        ADD {
            public void writeIntoMainResultIndex(IndexWriter mainWriter, Document tobeMergedDoc, 
                                                 CreateDocument docCreationObj, String fieldName) {
                try {
                    mainWriter.addDocument(docCreationObj.getNewMergedDocument(tobeMergedDoc, fieldName));
                }
                catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            }
        },
        UPDATE {
            public void writeIntoMainResultIndex(IndexWriter mainWriter, Document tobeMergedDoc, 
                                                 CreateDocument docCreationObj, String fieldName) {
                BooleanQuery boo = docCreationObj.getQueryToMergeExistingDoc(tobeMergedDoc, fieldName);
                IndexReader mainResultReader = null;
                try {
                    // A reader is opened per document so that documents added earlier through this
                    // writer are visible to the lookup.
                    mainResultReader = DirectoryReader.open(mainWriter, true);
                    IndexSearcher searcher = new IndexSearcher(mainResultReader);
                    TopDocs td = searcher.search(boo,1);
                    ScoreDoc[] sdArr = td.scoreDocs;
                    if(sdArr.length>0){
                        Document matchedDoc = mainResultReader.document(sdArr[0].doc);
                        long maincount = Long.parseLong(matchedDoc.get("STORED_COUNT"));
                        long subReadercount = Long.parseLong(tobeMergedDoc.get("STORED_COUNT"));
                        mainWriter.deleteDocuments(boo);
                        mainWriter.addDocument(docCreationObj.getNewMergedDocument(tobeMergedDoc, (maincount+subReadercount), fieldName));
                    }else{
                        try {
                            mainWriter.addDocument(docCreationObj.getNewMergedDocument(tobeMergedDoc, fieldName));
                        }
                        catch (IOException ex) {
                            LOGGER.log(Level.SEVERE, null, ex);
                        }
                    }
                }
                catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
                finally {
                    if(mainResultReader != null) {
                        try {
                            mainResultReader.close();
                        }
                        catch (IOException ex) {
                            LOGGER.log(Level.SEVERE, null, ex);
                        }
                    }
                }
            }
        };

        abstract public void writeIntoMainResultIndex(IndexWriter mainWriter, Document tobeMergedDoc,
                                                      CreateDocument docCreationObj, String fieldName);
    }

    /**
     * OTHERS documents hold the key field plus its count. STACKED_TIME documents also hold a
     * stored STACKED_TIME field, and their merge query and row fillers match on it as well.
     */
    private static enum CreateDocument {

        STACKED_TIME {

            Document getNewDocument(String key, Long count, String stackedTimeVal, String fieldName) {
                Document doc = new Document();
                doc.add(new StringField("STACKED_TIME", stackedTimeVal, Field.Store.YES ));
                addDataIntoDoc(doc, fieldName, key, count);
                return doc;
            }
        
            Document getNewMergedDocument(Document subResultDoc, String fieldName) {
                Document doc = new Document();
                doc.add(new StringField("STACKED_TIME", subResultDoc.get("STACKED_TIME"), Field.Store.YES));
                addDataIntoDoc(doc, fieldName, subResultDoc.get(fieldName), 
                                    Long.parseLong(subResultDoc.get("STORED_COUNT")));
                return doc;
            }

            Document getNewMergedDocument(Document subResultDoc, long count, String fieldName) {
                Document doc = new Document();
                doc.add(new StringField("STACKED_TIME", subResultDoc.get("STACKED_TIME"), Field.Store.YES));
                addDataIntoDoc(doc, fieldName, subResultDoc.get(fieldName), count);
                return doc;
            }

            BooleanQuery getQueryToMergeExistingDoc(Document docTobeMerged, String fieldName) {
                TermQuery tq1 = new TermQuery(new Term(fieldName, docTobeMerged.get(fieldName)));
                // The time part of the match uses the lower-cased time value as the term.
                TermQuery tq2 = new TermQuery( new Term("STACKED_TIME", docTobeMerged.get("STACKED_TIME").toLowerCase()));
                BooleanQuery boo = new BooleanQuery();
                boo.add(new BooleanClause(tq1,Occur.MUST));
                boo.add(new BooleanClause(tq2,Occur.MUST));
                return boo;
            }
            
            // countOrMap is an inner map here, and one row is produced per inner entry: formatted
            // outer key, inner key, count and, if asked, percentage.
            @Override
            public void fillDataToListOfList(String field1Val, Object countOrMap, List<List> resultList, 
                                              long totalResults, FacetingType facetImplType, 
                                              SimpleDateFormat existingTimeSDF, SimpleDateFormat expectedTimeSDF,
                                              boolean percReq) {
                Map<String,AtomicLong> m = (Map)countOrMap;
                Iterator<Entry<String,AtomicLong>> itr = m.entrySet().iterator();
                while(itr.hasNext()) {
                    List row = new ArrayList();
                    row.add(facetImplType.formatData(field1Val, existingTimeSDF, expectedTimeSDF));
                    Entry<String,AtomicLong> entry = itr.next();
                    row.add(entry.getKey());
                    long count = entry.getValue().longValue();
                    row.add(count);
                    if(percReq) {
                        double perc = (count*100F)/totalResults;
                        row.add(df.format(perc));
                    }
                    resultList.add(row);
                }
            }

            // Builds the row from an index document in the same column order as the in-memory
            // rows.
            @Override
            public void fillDataToListFromDoc(Document doc, List row, FacetingType facetImplType, 
                                         SimpleDateFormat existingTimeSDF, SimpleDateFormat expectedTimeSDF, 
                                         long totalResults, boolean percReq, String fieldName) {
                row.add(facetImplType.formatData(doc.get("STACKED_TIME"), existingTimeSDF, expectedTimeSDF));
                row.add(doc.get(fieldName));
                long count = Long.parseLong(doc.get("STORED_COUNT"));
                row.add(count);
                if(percReq) {
                    double perc = (count*100F)/totalResults;
                    row.add(df.format(perc));
                }
            }
            
        },
        /**
         * Uses the default bodies below: documents and rows hold only the key and its count.
         */
        OTHERS;

        private static DecimalFormat df = new DecimalFormat("###.##");

        /**
         * countOrMap is a single counter; the row is formatted key, count and an optional
         * percentage.
         */
        public void fillDataToListOfList(String field1Val, Object countOrMap, List<List> resultList,
                                          long totalResults, FacetingType facetImplType,
                                          SimpleDateFormat existingTimeSDF, SimpleDateFormat expectedTimeSDF, 
                                          boolean percReq) {
            List row = new ArrayList();
            AtomicLong count = (AtomicLong)countOrMap;
            row.add(facetImplType.formatData(field1Val, existingTimeSDF, expectedTimeSDF));
            row.add(count.longValue());
            if(percReq) {
                double perc = (count.longValue()*100F)/totalResults;
                row.add(df.format(perc));
            }
            resultList.add(row);
        }

        public void fillDataToListFromDoc(Document doc, List row, FacetingType facetImplType, 
                                             SimpleDateFormat existingTimeSDF, SimpleDateFormat expectedTimeSDF, 
                                             long totalResults, boolean percReq, String fieldName) {
            row.add(facetImplType.formatData(doc.get(fieldName), existingTimeSDF, expectedTimeSDF));
            long count = Long.parseLong(doc.get("STORED_COUNT"));
            row.add(count);
            if(percReq) {
                double perc = (count*100F)/totalResults;
                row.add(df.format(perc));
            }
        }

        /**
         * stackedTimeVal is not used by this variant.
         */
        Document getNewDocument(String key, Long count, String stackedTimeVal, String fieldName) {
            Document doc = new Document();
            addDataIntoDoc(doc, fieldName, key, count);
            return doc;
        }
        
        /**
         * The count is stored twice: as a stored string for reading back and as numeric doc values
         * for sorting on count.
         */
        private static void addDataIntoDoc(Document doc, String fieldName, String fieldVal, long count) {
            doc.add(new StringField(fieldName, fieldVal ,Field.Store.YES));
            doc.add(new StringField("STORED_COUNT", count+"", Field.Store.YES));
            doc.add(new NumericDocValuesField("count", count));
        }

        Document getNewMergedDocument(Document subResultDoc, String fieldName) {
            Document doc = new Document();
            addDataIntoDoc(doc, fieldName, subResultDoc.get(fieldName),
                                Long.parseLong(subResultDoc.get("STORED_COUNT")));
            return doc;
        }

        /**
         * Keeps the key of the source document but takes the count passed in, which is how summed
         * counts are written.
         */
        Document getNewMergedDocument(Document subResultDoc, long count, String fieldName) {
            Document doc = new Document();
            addDataIntoDoc(doc, fieldName, subResultDoc.get(fieldName), count);
            return doc;
        }

        /**
         * Matches on the key field alone; the STACKED_TIME variant adds a time clause.
         */
        BooleanQuery getQueryToMergeExistingDoc(Document docTobeMerged, String fieldName) {
            TermQuery tq = new TermQuery(new Term(fieldName, docTobeMerged.get(fieldName)));
            BooleanQuery boo = new BooleanQuery();
            boo.add(new BooleanClause(tq,Occur.MUST));
            return boo;
        }
    }

    /**
     * Guards the static timer field across addToCleanupTask, the timer task and shutdown, because
     * the instance-level synchronized does not cover static state.
     */
    private static ReentrantLock cleanerLock = new ReentrantLock();

    /**
     * Adds the result to the cleanup list and starts the shared timer if none is running. The
     * timer first runs after 600000 ms (10 minutes) and then every 10 minutes. Each run deletes
     * stale indexes, and once the list is empty it cancels itself and clears the field, so the
     * next registration starts a new timer.
     */
    private synchronized void addToCleanupTask(MEFacetResult result) {
        cleanerLock.lock();
        try {
            facetResultsToClean.add(result);

        if(timer == null) {
            timer = new Timer("FacetResultIndex_Cleaner");
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Stale results are found outside the lock; the copy-on-write list iterates
                    // over a snapshot, so concurrent changes do not disturb the loop.
                    List<MEFacetResult> clearedResults = new ArrayList();
                    for(MEFacetResult fs : facetResultsToClean) {
                        boolean deleted = fs.removeOlderResultIndex();
                        if(deleted) {
                            clearedResults.add(fs);
                        }
                    }
                    cleanerLock.lock();
                    try {
                        if(!clearedResults.isEmpty()) {
                            facetResultsToClean.removeAll(clearedResults);
                        }
                        if(facetResultsToClean.isEmpty()) {
                            cancel();
                            timer.cancel();
                            timer = null;
                        }
                    }catch(Exception ee) {
                        ee.printStackTrace();
                    }
                    finally {
                        cleanerLock.unlock();
                    }
                }
            }, 600000, 600000);
        }
        }finally {
            cleanerLock.unlock();
        }
    }

    /**
     * Each removeResultIndex takes its own result off the list, so the loop shrinks the list by
     * one each time until it is empty.
     */
    private static void removeAllResultIndexes() {
        while(!facetResultsToClean.isEmpty()) {
            facetResultsToClean.get(0).removeResultIndex();
        }
        facetResultsToClean.clear();
    }

    /**
     * Shared by the class and its nested enums for errors, warnings and finer-level tracing.
     */
    private static final Logger LOGGER = Logger.getLogger(MEFacetResult.class.getName());
}
