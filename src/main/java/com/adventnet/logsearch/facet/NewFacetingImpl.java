/*
 * Computes facet counts (document counts per field value, optionally split into time buckets) over
 * a Lucene index for records that match a search string inside a time range. The constructor turns
 * the requested field names into a FacetingType. For the time-based modes it also fetches one term
 * query per bucket from FacetTimeQueryManager. doSearch builds a single filter from the time range
 * and the search query, turns each segment's matches into a bit set, and submits one
 * SubReaderFacetTask per non-empty segment to a four-thread pool. Each task counts into its own
 * MEFacetResult and merges it into the shared final result. The static counting routines choose
 * between reading stored documents, walking the term dictionary or walking matched documents,
 * depending on how many documents match.
 */
package com.adventnet.logsearch.facet;

import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.search.FacetTimeQueryManager;
import com.adventnet.logsearch.search.LogSearchAPI;
import com.adventnet.logsearch.search.SearchData;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.TreeMultimap;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.BinaryDocValues;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.FieldCache;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.OpenBitSet;
import org.apache.lucene.util.OpenBitSetDISI;

/**
 * The executor is created in the constructor, and only shutdownTask (directly, through
 * getFacetResultObj, or from the JVM shutdown hook) releases it.
 */
public class NewFacetingImpl {

    private String searchQueryStr = null;
    /**
     * Matches TIME terms whose bytes fall between the formatted start and end strings, with both
     * ends included.
     */
    private Query timeRangeQuery = null;
    /**
     * Shared target of every SubReaderFacetTask; mergeSubReaderFacetResult may be called from up
     * to MAX_FACET_THREADS pool threads at once.
     */
    private MEFacetResult finalResultObj = null;
    private FacetTimeQueryManager tqManager = null;
    /**
     * Pool size: at most four segments are counted at the same time, and the remaining tasks wait
     * in the executor's queue.
     */
    private static final int MAX_FACET_THREADS = 4;
    /**
     * init overwrites this except in pure TIME_FACETING, where it stays "TIME"; with no field
     * names at all, init sets it to null.
     */
    private String facetField = "TIME";
    /**
     * Filled only when facetMethod is not SINGLE_FIELD_FACETING; otherwise it stays null and is
     * still handed to every task.
     */
    private Query[] timeQueryArr = null;
    private String[] facetFields = null;
    /**
     * Lower-case names compared against facetFieldName.toLowerCase(); these fields never get the
     * multi-token multimap, even in MULTI_TOKEN segments.
     */
    private static final HashSet SINGLE_TOKEN_FIELDS = new HashSet(Arrays.asList(new String[]{"eventid", "facility", "logontype", "jobnumber", "msgid", "sessionid", "entryid", "userid", "port", "docid", "changetype"}));
    private static final Logger LOGGER = Logger.getLogger(NewFacetingImpl.class.getName());
    private ExecutorService subReaderBasedTaskExecutor = null;
    private FacetingType facetMethod = FacetingType.SINGLE_FIELD_FACETING;
    /**
     * Set by the shutdown hook thread, or directly when the hook can't be registered; doSearch
     * checks it before each segment, and shutdownTask then leaves the hook registered.
     */
    private boolean onShuttingDown = false;
    /**
     * Kept so that shutdownTask can unregister the hook once the work finishes normally.
     */
    private Thread shutdownHook = null;

    /**
     * Order matters here: init must run before the MEFacetResult is built, because it sets
     * facetMethod, facetField and tqManager, and all three are used further down.
     */
    public NewFacetingImpl(String searchQueryStr, long startDate, long endDate, String... facetFieldNames) {
        subReaderBasedTaskExecutor = Executors.newFixedThreadPool(MAX_FACET_THREADS);
        this.searchQueryStr = searchQueryStr;
        // Both dates go through SearchData.getFormatedTime, and getBytes() encodes the strings
        // with the platform default charset.
        this.timeRangeQuery = new TermRangeQuery("TIME", new BytesRef(SearchData.getFormatedTime(startDate).getBytes()), new BytesRef(SearchData.getFormatedTime(endDate).getBytes()), true, true);
        init(facetFieldNames);
        // This creation time is copied into every per-segment result in doSearch, so all partial
        // results carry the same stamp.
        finalResultObj = new MEFacetResult(facetMethod, facetField, System.currentTimeMillis());

        //In case its not a range based facet search, but separate counts are needed for every hour / day 
        if (facetMethod != FacetingType.SINGLE_FIELD_FACETING) {
            //Getting Time patterns for time range given
            List timeDetails = tqManager.getStoredTimeDetails(startDate, endDate);
            // The list is read by position: 0 holds the per-bucket queries, 1 the time pattern, 2
            // the time field name and 3 the display pattern.
            timeQueryArr = (Query[]) timeDetails.get(0);
            finalResultObj.setTimePattern((String) timeDetails.get(1));
            finalResultObj.setTimeFieldName((String) timeDetails.get(2));
            finalResultObj.setTimePatternForDisplay((String) timeDetails.get(3));
            for (Query val : timeQueryArr) {
                LOGGER.log(Level.FINER, "timeQueryArr vals = {0}", val.toString());
            }
        }
        // The hook is registered last, after all state it touches exists.
        addShutdownHook();
    }

    /**
     * Runtime.addShutdownHook throws IllegalStateException once the JVM is already shutting down;
     * the flag is then set here so doSearch submits no work.
     */
    private void addShutdownHook() {
        try {
            Runtime.getRuntime().addShutdownHook(shutdownHook = new Thread(new Runnable() {
                @Override
                public void run() {
                    onShuttingDown = true;
                    shutdownTask();
                }
            }));
        } catch (IllegalStateException ex) {
            LOGGER.log(Level.FINER, "Caught an Illegal State exception, ignoring it");
            onShuttingDown = true;
        }
    }

    /**
     * Scans the names once: any "TIME" switches to TIME_FACETING, and the last non-TIME name
     * becomes the candidate facet field.
     */
    private void init(String... facetFieldNames) {
        this.tqManager = FacetTimeQueryManager.getInstance();
        facetFields = facetFieldNames != null ? facetFieldNames : new String[0];
        // Shadows the instance field; it ends up holding the last non-TIME name, or null if there
        // is none.
        String facetField = null;
        for (String facetFldname : this.facetFields) {
            if ("TIME".equals(facetFldname)) {
                //if one of the given facet fields is "TIME" it gives uses the typical time range faceting
                facetMethod = FacetingType.TIME_FACETING;
                continue;
            }
            //Chosen facetfield is bound to change depending on whether "TIME" appears in the given facet fields and also the num of facet fields given
            facetField = facetFldname;
        }

        // Worked cases: {"TIME","host"} gives STACKED_TIME_FACETING on host; {"host","user"} gives
        // MULTIPLE_FIELD_FACETING with facetField "user"; {"host"} gives SINGLE_FIELD_FACETING;
        // {"TIME"} or {"TIME","a","b"} take no branch and stay TIME_FACETING with facetField
        // "TIME".
        if ((facetFields.length == 2) && (facetMethod == FacetingType.TIME_FACETING)) {
            facetMethod = FacetingType.STACKED_TIME_FACETING;
            this.facetField = facetField;
        } else if (facetMethod != FacetingType.TIME_FACETING && facetFields.length >= 2) {
            facetMethod = FacetingType.MULTIPLE_FIELD_FACETING;
            this.facetField = facetField;
        } else if (facetMethod != FacetingType.TIME_FACETING) {
            facetMethod = FacetingType.SINGLE_FIELD_FACETING;
            this.facetField = facetField;
        }
    }

    public void setCompleteGraph(boolean graphInfo) {
        finalResultObj.setCompleteGraph(graphInfo);
    }

    /**
     * The time range is always a MUST clause, and a non-blank search string adds a second MUST
     * clause, so a document must satisfy both. isNDVFieldAvail is passed on so the search query
     * can be formed for segments that carry TIME_SORT numeric doc values.
     */
    private Filter getSearchQueryFilterObj(boolean isNDVFieldAvail) {
        Query searchQuery = null;
        BooleanQuery bquery = new BooleanQuery();
        bquery.add(this.timeRangeQuery, BooleanClause.Occur.MUST);
        if (this.searchQueryStr != null && !this.searchQueryStr.trim().isEmpty()) {   //a blank query, like none, keeps every record of the time range.
            try {
                searchQuery = LogSearchAPI.formSearchQueryForFacetSearch(this.searchQueryStr, isNDVFieldAvail);
                bquery.add(searchQuery, BooleanClause.Occur.MUST);
            } catch (Exception ee) {
                // A parse failure is rethrown with the query text; inside doSearch the outer catch
                // stops the whole search at this point.
                throw new IllegalArgumentException("Unable to form the facet search query " + this.searchQueryStr, ee);
            }
        }
        Filter searchQueryFilter = new QueryWrapperFilter(bquery);
        LOGGER.log(Level.FINER, "QUERY STRING : {0}", searchQueryFilter.toString());
        return searchQueryFilter;
    }

    /**
     * Each leaf is one index segment; its matches are computed on this thread, and only the
     * counting runs in the pool.
     */
    public void doSearch(IndexReader reader) {
        List<Future> futureTaskList;
        try {
            List<AtomicReaderContext> readerContextList = reader.leaves();
            LOGGER.log(Level.FINER, "readerContextList...{0}", reader.leaves());
            Iterator<AtomicReaderContext> leavesIterator = readerContextList.iterator();
            futureTaskList = new ArrayList<Future>(readerContextList.size());
            int loopCount = 1;
            boolean isNDVFieldAvail = false;
            Filter searchQueryFilter = null;
            while (leavesIterator.hasNext()) {
                // On shutdown the pending futures are dropped so the wait loop below ends at once;
                // tasks already submitted are not cancelled.
                if (onShuttingDown) {
                    futureTaskList.clear();
                    break;
                }
                AtomicReaderContext arc = leavesIterator.next();
                LOGGER.log(Level.FINER, "leaves.." + arc);
                AtomicReader subreader = arc.reader();
                Integer maxDoc = arc.reader().maxDoc();
                // The filter is built once, from the first segment: whether that segment has
                // TIME_SORT doc values decides the query form used for every segment.
                if (searchQueryFilter == null) {
                    isNDVFieldAvail = subreader.getNumericDocValues("TIME_SORT") != null;
                    searchQueryFilter = getSearchQueryFilterObj(isNDVFieldAvail);
                }
                LOGGER.log(Level.FINER, "arc.reader maxdoc is {0}", maxDoc);
                // Live docs are passed as acceptDocs, so deleted documents never enter
                // searchTermBits.
                Bits bits = subreader.getLiveDocs();
                DocIdSetIterator docIdSetIterator = searchQueryFilter.getDocIdSet(arc, bits).iterator();
                OpenBitSetDISI searchTermBits = null;
                // A null iterator means nothing in this segment matches, so the segment gets no
                // task.
                if (docIdSetIterator == null) {
                    continue;
                }
                // The bit set is sized to the segment's maxDoc because the counting routines index
                // it with segment-local doc ids.
                searchTermBits = new OpenBitSetDISI(docIdSetIterator, maxDoc);
                if (searchTermBits.cardinality() == 0) {
                    continue;
                }
                // loopCount numbers only the segments that have matches, so the sub-results are
                // numbered 1, 2, 3 with no gaps for skipped segments.
                MEFacetResult subReaderResultObj = new MEFacetResult(this.facetMethod, this.facetField, finalResultObj.getMainResultCreationTime(), loopCount++);
                // Each task gets its own bit set and result object; the counting routines clear
                // bits in the bit set, so it must not be shared between tasks.
                futureTaskList.add(subReaderBasedTaskExecutor.submit(new SubReaderFacetTask(subreader, searchTermBits, subReaderResultObj)));
            }
            LOGGER.log(Level.FINER, "futuretask list..{0}", futureTaskList.toString());

            // Polls the futures and drops each one once it is done or cancelled, until none
            // remain. doSearch therefore returns only after every submitted task has finished and
            // merged; get() is never called, so exceptions thrown inside a task are not surfaced
            // here.
            while (!futureTaskList.isEmpty()) {
                Iterator<Future> itr = futureTaskList.iterator();
                while (itr.hasNext()) {
                    Future f = itr.next();
                    if (f.isDone() || f.isCancelled()) {
                        itr.remove();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each bucket query, this builds the bucket's document set in the segment, ANDs it with
     * the matches and records the overlap under the bucket term text. For example, if a bucket
     * holds 12 documents and 5 of them match, it records add(bucketTerm, 5). The reader must be
     * segment-level, because its context is cast to AtomicReaderContext.
     */
    public static void doTimeFaceting(IndexReader reader, OpenBitSetDISI searchTermBits, Query[] timeQueryArr, MEFacetResult resultObj) {
        try {
            long startTime = System.currentTimeMillis();
            Integer maxDoc = reader.maxDoc();
            for (Query timeQuery : timeQueryArr) {
                OpenBitSetDISI timerBits = null;
                if (searchTermBits != null) {
                    Filter timeQueryFilter = new QueryWrapperFilter(timeQuery);
                    AtomicReaderContext arc = (AtomicReaderContext) reader.getContext();
                    // All bits are accepted here; deleted documents drop out through the AND with
                    // searchTermBits, which excluded them already.
                    Bits bits = new Bits.MatchAllBits(maxDoc);
                    DocIdSetIterator timeQueryIterator = timeQueryFilter.getDocIdSet(arc, bits).iterator();
                    if (timeQueryIterator != null) {
                        timerBits = new OpenBitSetDISI(timeQueryIterator, maxDoc);
                    } else {
                        // A bucket with no documents in this segment adds no entry at all, rather
                        // than a zero.
                        continue;
                    }
                    timerBits.and(searchTermBits);
                    LOGGER.log(Level.FINER, "TIME QUERY : {0} & timerBitSet.cardinality Val : {1} ", new Object[]{timeQuery.toString(), timerBits.cardinality()});
                    // Every bucket query must be a TermQuery; otherwise the cast throws, the catch
                    // below stops the loop, and later buckets are skipped.
                    resultObj.add(((TermQuery) timeQuery).getTerm().text(), (int) timerBits.cardinality());
                }
            }
            if (searchTermBits != null) {
                LOGGER.log(Level.FINER, "In doTimeFaceting, searchTermBits.cardinality = {0}", new Object[]{searchTermBits.cardinality()});
                // The search total is the number of matching documents in the segment, not the sum
                // of the bucket counts.
                resultObj.setSearchTotal((int) searchTermBits.cardinality());
            } else {
                resultObj.setSearchTotal(0L);
            }
            LOGGER.log(Level.FINER, "Time Taken for doTimeFaceting :: {0}", System.currentTimeMillis() - startTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Narrows the matches to each time bucket in turn and hands that subset to doAdvTermFaceting,
     * with the bucket term text as the first-level key. The counts therefore end up grouped as
     * (bucket, field value).
     */
    public static void doStackedTimeFaceting(IndexReader reader, OpenBitSetDISI searchTermBits, Query[] timeQueryArr, MEFacetResult resultObj, String... facetField) {
        try {
            AtomicReaderContext arc = (AtomicReaderContext) reader.getContext();
            Bits bits = new Bits.MatchAllBits(arc.docBase);
            for (Query timeQuery : timeQueryArr) {
                QueryWrapperFilter timeFilter = new QueryWrapperFilter(timeQuery);
                DocIdSetIterator disIterator = timeFilter.getDocIdSet(arc, bits).iterator();
                if (disIterator == null) continue;
                OpenBitSetDISI timerBits = new OpenBitSetDISI(disIterator, reader.maxDoc());
                // timerBits now holds only the matching documents that fall inside this bucket.
                timerBits.and(searchTermBits);
                String facetTimeVal = ((TermQuery) timeQuery).getTerm().text();
                LOGGER.log(Level.FINER, "facetTimeVal.." + facetTimeVal);
                doAdvTermFaceting(reader, timerBits, facetTimeVal, resultObj, facetField);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doStackedFieldsFaceting(AtomicReader reader, OpenBitSetDISI searchTermBits) {
    }

    /**
     * For each field, this picks one of three counting strategies by the size of termBits. If
     * every doc slot is set, it uses the term dictionary's docFreq. If 1000 or fewer are set, it
     * reads the stored fields of each document. Otherwise it intersects each term's postings with
     * the bit set.
     */
    public static void doAdvTermFaceting(IndexReader reader, OpenBitSetDISI termBits, String stackedField1Value, MEFacetResult resultObj, String... facetFieldName) {
        for (String reqField : facetFieldName) {
            // With two or more fields, each field's own name replaces the first-level key, so
            // {"host","user"} records host values under "host" and user values under "user". With
            // a single field, the caller's key is kept, which is the bucket text in stacked time
            // faceting.
            if (facetFieldName.length >= 2) {
                stackedField1Value = reqField;
            }
            if (termBits.cardinality() >= reader.maxDoc()) {
                // The returned text is "uniqueTerms#sumOfDocFreq"; element 1 becomes the search
                // total, so "3#120" sets 120.
                String[] tots = findAdvFacetingTermsInIndex(reader, reqField, stackedField1Value, true, resultObj).split("#");
                resultObj.setSearchTotal(Integer.parseInt(tots[1]));
            } else if (termBits.cardinality() <= 1000) {
                //Optimized case for very small number of docs in searchTermBits, if it has lesser value, it searches directly in those docs instead of iterating through terms
                int totalTermFreq = 0;
                Document doc;
                String val;
                int docNo = 0;
                boolean handleSeverity = "severity".equalsIgnoreCase(reqField);
                // The stored fields to load: every requested field, plus HOSTTYPE when severity is
                // being counted.
                HashSet reqFields = new HashSet(Arrays.asList(facetFieldName));
                if (handleSeverity) {
                    //HOSTTYPE is needed to tell windows severities apart
                    reqFields.add("HOSTTYPE");
                }
                int sevInt = -1;
                LOGGER.log(Level.FINER, "reqFields...."+reqFields);
                // nextSetBit returns -1 once no set bit remains at or after docNo, which ends the
                // loop.
                while ((docNo = termBits.nextSetBit(docNo)) != -1) {
                    try {
                        if (docNo > reader.maxDoc()) {
                            break;
                        }
                        doc = reader.document(docNo, reqFields);
                        val = doc.get(reqField);
                        // A missing value and the placeholder "-" are both skipped, so neither
                        // counts toward the total.
                        if ((val != null) && (!"-".equals(val))) {
                            // Values are lower-cased and trimmed, so "Error " and "error" add to
                            // the same count.
                            val = val.toLowerCase().trim();
                            totalTermFreq++;
                            if (handleSeverity) {
                                try {
                                    sevInt = Integer.parseInt(val);
                                    LOGGER.log(Level.FINER, "doAdvTermFaceting... sevInt = {0}", sevInt);
                                    // Example: severity "3" on a host whose HOSTTYPE is "windows"
                                    // takes getWinSeverityStr(3), while on any other host type it
                                    // takes getSysSeverityStr(3). A value that isn't numeric keeps
                                    // its text.
                                    val = (sevInt <= 4 && "windows".equalsIgnoreCase(doc.get("HOSTTYPE"))) ? SearchData.getWinSeverityStr(sevInt) : SearchData.getSysSeverityStr(sevInt);
                                } catch (NumberFormatException nex) {
                                    LOGGER.log(Level.FINER, "NumberFormatException for Severity value -> {0} & Exception -> {1}", new Object[]{val, nex.getMessage()});
                                } catch (Exception ee) {
                                    ee.printStackTrace();
                                }
                            }
                            LOGGER.log(Level.FINER, "stackedField1Value..."+stackedField1Value+"..val.."+val);
                            resultObj.add(stackedField1Value, val, 1);
                        }
                        // Moves past the current document so that nextSetBit doesn't return it
                        // again.
                        docNo++;
                    } catch (CorruptIndexException ee) {
                        ee.printStackTrace();
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        docNo++;
                    }
                }
                // The search total is set only when something was counted, so an empty pass leaves
                // any earlier total untouched.
                if (totalTermFreq > 0) {
                    resultObj.setSearchTotal(totalTermFreq);
                    LOGGER.log(Level.FINER, "totalTermFreq {0}", totalTermFreq);
                }
            } else {
                findAdvFacetingTermsByBitSet(reader, termBits, reqField, stackedField1Value, resultObj);
            }
        }
    }

    //Counts the terms of the facet field among the docs set in searchTermBits.
    //For single tokenized fields the docs already counted for a term are removed from searchTermBits.
    private static void findAdvFacetingTermsByBitSet(IndexReader reader, OpenBitSetDISI searchTermBits, String facetFieldName, String stackedField1Value, MEFacetResult resultObj) {
        TermsEnum te = null;
        DocsEnum td = null;
        int termCount = 0;
        int windowsSeverityCount;
        int sysSevCount;
        TreeMultimap<Integer, Integer> mainMultimap;
        int searchTotal = 0;
        OpenBitSetDISI windowsHostBitSet;
        try {
            // Returns null when the field doesn't exist in this segment; the method then records
            // nothing, not even a search total.
            Terms allTerms = MultiFields.getTerms(reader, facetFieldName);
            if (allTerms == null) {
                return;
            }
            // Segments with a TIME_SORT numeric doc-values field are treated as SINGLE_TOKEN:
            // counted documents are cleared from the match set and no doc-to-term map is kept. All
            // other segments are treated as MULTI_TOKEN.
            FieldTokenType tokenType = ((AtomicReader) reader).getNumericDocValues("TIME_SORT") != null ? FieldTokenType.SINGLE_TOKEN : FieldTokenType.MULTI_TOKEN;
            LOGGER.log(Level.FINER, "FieldTokenType :: {0}", tokenType);
            mainMultimap = null;
            boolean handleSeverity = "severity".equalsIgnoreCase(facetFieldName);
            windowsHostBitSet = null;
            int numDocs = reader.maxDoc();
            // For severity, this builds the set of documents whose HOSTTYPE term is "windows"; it
            // stays null if the segment has none. Because this branch wins, the multimap stays
            // null for severity.
            if (handleSeverity) {
                try {
                    QueryWrapperFilter qwFilter = new QueryWrapperFilter(new TermQuery(new Term("HOSTTYPE", "windows")));
                    Bits bits = new Bits.MatchAllBits(numDocs);
                    DocIdSetIterator disItr = qwFilter.getDocIdSet((AtomicReaderContext) reader.getContext(), bits).iterator();
                    if (disItr != null) {
                        windowsHostBitSet = new OpenBitSetDISI(disItr, numDocs);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (tokenType == FieldTokenType.MULTI_TOKEN && !SINGLE_TOKEN_FIELDS.contains(facetFieldName.toLowerCase())) {
                // The doc-to-term map is created only for MULTI_TOKEN segments and fields outside
                // SINGLE_TOKEN_FIELDS; with a null map, no regrouping happens.
                mainMultimap = tokenType.getNewMultiMap();
            }
            te = allTerms.iterator(null);
            // Terms.size() returns -1 when the codec doesn't store the term count. A positive
            // count takes the unique-term path on a clone, which leaves the caller's bit set
            // unchanged, and then returns.
            long totalUniqueFacetValues = allTerms.size();
            if (totalUniqueFacetValues > 0) {
                searchTotal += findFacetsByUniqueTermBitSet(reader, te, searchTermBits.clone(), windowsHostBitSet, facetFieldName, stackedField1Value, resultObj, tokenType, mainMultimap);
                resultObj.setSearchTotal(searchTotal);
                return;
            }
            // docFreqLimit is 10000 here; it is the size threshold that separates small sets from
            // large ones in the tests below.
            int docFreqLimit = Math.max(10000, (numDocs * 0));
            long searchTermCount = searchTermBits.cardinality();
            int threeQuarterDocs = (numDocs * 3) / 4;
            // Example: with 40000 documents in the segment, the mixed iterator is chosen once at
            // least 30000 match and the field has more than 10000 unique terms.
            if (searchTermCount >= threeQuarterDocs && totalUniqueFacetValues > docFreqLimit) {
                searchTotal += findFacetsByMixedIterator(reader, te, searchTermBits, windowsHostBitSet, facetFieldName, stackedField1Value, resultObj, tokenType, mainMultimap);
                resultObj.setSearchTotal(searchTotal);
                LOGGER.log(Level.FINER, "findFacetsByMixedIterator");
                return;
            }
            BytesRef currTerm = null;
            int termId = 0;
            // Stops when the terms run out, or when no unclaimed match remains, which can happen
            // only for SINGLE_TOKEN because only that type clears counted bits.
            while (((currTerm = te.next()) != null) && searchTermCount > 0) {

                termCount = 0;
                windowsSeverityCount = 0;
                int sevInt = -1;
                try {
                    // A severity term that isn't numeric leaves sevInt at -1, and the term is
                    // still counted.
                    if (handleSeverity) {
                        sevInt = Integer.parseInt(currTerm.utf8ToString());
                        LOGGER.log(Level.FINER, "findAdvFacetingTermsByBitSet... sevInt = {0}", sevInt);
                    }
                } catch (NumberFormatException nex) {
                    LOGGER.log(Level.FINER, "NumberFormatException for Severity value -> {0} & Exception -> {1}", new Object[]{currTerm.utf8ToString(), nex.getMessage()});
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reuses the previous DocsEnum to avoid a new allocation for each term.
                td = te.docs(null, td);
                termId++;

                // Example with 50000 matches: a term with docFreq 20000 passes this test and the
                // next one (20000 is below 25000), so its postings are walked one by one. A term
                // with docFreq 30000 passes here but not below, so its postings become a bit set
                // ANDed with the matches. A term with docFreq 3000 fails this test (3000 is below
                // 10000) and takes the inPlaceAnd branch.
                if ((searchTermCount >= Math.min(docFreqLimit, te.docFreq())) && te.docFreq() >= Math.min(docFreqLimit, searchTermCount)) {
                    if (searchTermCount > docFreqLimit && te.docFreq() < (searchTermCount / 2)) {
                        int matchedDocId = 0;
                        while ((matchedDocId = td.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
                            if (matchedDocId > -1 && searchTermBits.get(matchedDocId)) {
                                termCount++;
                                if (tokenType == FieldTokenType.SINGLE_TOKEN) {
                                    // A single-token document carries one term, so once it is
                                    // counted it can't match a later term; clearing it shrinks the
                                    // remaining work.
                                    searchTermBits.fastClear(matchedDocId);
                                }
                                // nextSetBit(matchedDocId) equals matchedDocId only when that
                                // document's own bit is set, that is, when it is a Windows host.
                                if (handleSeverity && windowsHostBitSet != null && sevInt <= 4 && matchedDocId == windowsHostBitSet.nextSetBit(matchedDocId)) {
                                    windowsSeverityCount++;
                                } else {
                                    tokenType.putDocIdVsTermId(mainMultimap, matchedDocId, termId);
                                }
                            }
                        }
                    } else {
                        OpenBitSetDISI facetTermBitSetDISI = new OpenBitSetDISI(td, numDocs);
                        // After the AND, the set holds only the documents that have this term and
                        // also match the search.
                        facetTermBitSetDISI.and(searchTermBits); //Result of Term AND Searchterm
                        termCount += facetTermBitSetDISI.cardinality();
                        if (handleSeverity && windowsHostBitSet != null && sevInt <= 4) {
                            facetTermBitSetDISI.and(windowsHostBitSet);
                            windowsSeverityCount += facetTermBitSetDISI.cardinality();
                        } else {
                            int prevSetBit = 0;
                            while ((prevSetBit = facetTermBitSetDISI.nextSetBit(prevSetBit)) > -1) {
                                tokenType.putDocIdVsTermId(mainMultimap, prevSetBit, termId);
                                prevSetBit++;
                            }
                        }
                        if (tokenType == FieldTokenType.SINGLE_TOKEN) {
                            searchTermBits.andNot(facetTermBitSetDISI);
                        }
                    }
                } else {
                    OpenBitSetDISI facetBits = new OpenBitSetDISI(td, numDocs);
                    // inPlaceAnd walks the match set's iterator instead of ANDing whole word
                    // arrays.
                    facetBits.inPlaceAnd(searchTermBits.iterator());
                    termCount += facetBits.cardinality();
                    if (handleSeverity && windowsHostBitSet != null && sevInt <= 4) {
                        facetBits.and(windowsHostBitSet);
                        windowsSeverityCount += facetBits.cardinality();
                    } else {
                        if (mainMultimap != null) {
                            int prevSetBit = 0;
                            while ((prevSetBit = facetBits.nextSetBit(prevSetBit)) > -1) {
                                tokenType.putDocIdVsTermId(mainMultimap, prevSetBit, termId);
                                prevSetBit++;
                            }
                        }
                    }
                    if (tokenType == FieldTokenType.SINGLE_TOKEN) {
                        searchTermBits.andNot(facetBits);
                    }
                }
                // The remaining count is recomputed after every term because SINGLE_TOKEN passes
                // clear bits; it drives the loop's exit test.
                searchTermCount = searchTermBits.cardinality();
                if (termCount > 0) {
                    searchTotal += termCount;
                    if (handleSeverity) {
                        // Example: 10 documents with severity 3, of which 4 are Windows hosts,
                        // record 4 under the Windows name and 6 under the syslog name.
                        sysSevCount = termCount - windowsSeverityCount;
                        resultObj.add(stackedField1Value, SearchData.getWinSeverityStr(sevInt), windowsSeverityCount);
                        resultObj.add(stackedField1Value, SearchData.getSysSeverityStr(sevInt), sysSevCount);
                    } else {
                        resultObj.add(stackedField1Value, currTerm.utf8ToString(), termCount);
                    }
                }
            } 
            resultObj.setSearchTotal(searchTotal);
            if (mainMultimap != null) {
                // Runs once, after all terms are counted, because regrouping needs each document's
                // complete set of term ids.
                tokenType.handleMultiTokenValues(reader, stackedField1Value, facetFieldName, mainMultimap, resultObj);
            }           
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drives the count by documents instead of terms. It takes the lowest remaining match, reads
     * its value from FieldCache binary doc values of resultObj's facet field, seeks that term, and
     * counts every match carrying it in one step. For SINGLE_TOKEN it then clears those documents,
     * so the next pick has a new value.
     */
    private static int findFacetsByMixedIterator(IndexReader reader, TermsEnum te, OpenBitSet clonedSearchTermBits, OpenBitSetDISI windowsHostBitSet, String facetFieldName, String stackedField1Value, MEFacetResult resultObj, FieldTokenType tokenType, TreeMultimap<Integer, Integer> mainMultimap) {
        int searchCount = 0;
        int sevInt = -1;
        BinaryDocValues facetDV = null;
        BytesRef facetVal = null;
        DocsEnum docsEnum = null;
        int termId = 0;
        try {
            facetDV = FieldCache.DEFAULT.getTerms((AtomicReader) reader, resultObj.getFacetFieldName(), true);

            // Severity handling is on when a Windows host set exists or the field is named
            // severity, in any letter case.
            boolean handleSeverity = windowsHostBitSet != null || "severity".equals(facetFieldName.toLowerCase());
            while (clonedSearchTermBits.cardinality() > 0) {
                int searchTermDoc = clonedSearchTermBits.nextSetBit(0);
                facetDV.get(searchTermDoc, facetVal);
                if (facetVal == null) {
                    LOGGER.log(Level.WARNING, "NULL value got from facet field BinaryDocValues");
                    continue;
                }
                // Values that aren't in this segment's term dictionary are not counted.
                boolean termStatus = te.seekExact(facetVal);
                if (!termStatus) {
                    continue;
                }
                termId++;
                docsEnum = te.docs(null, docsEnum);
                OpenBitSetDISI facetTermBitSetDISI = new OpenBitSetDISI(docsEnum, reader.maxDoc());
                // The term's postings are intersected with the remaining matches, so documents
                // already counted under earlier values are excluded.
                facetTermBitSetDISI.and(clonedSearchTermBits);
                int termCount = (int) facetTermBitSetDISI.cardinality();
                searchCount += termCount;
                if (handleSeverity) {
                    sevInt = Integer.parseInt(facetVal.utf8ToString());
                    int windowsSeverityCount = 0;
                    int sysSevCount = termCount;
                    // Only severities 0 to 4 are split by host type; higher values go wholly under
                    // the syslog name.
                    if (windowsHostBitSet != null && sevInt <= 4) {
                        facetTermBitSetDISI.and(windowsHostBitSet);
                        windowsSeverityCount = (int) facetTermBitSetDISI.cardinality();
                        sysSevCount -= windowsSeverityCount;
                    }
                    resultObj.add(stackedField1Value, SearchData.getWinSeverityStr(sevInt), windowsSeverityCount);
                    resultObj.add(stackedField1Value, SearchData.getSysSeverityStr(sevInt), sysSevCount);
                } else {
                    resultObj.add(stackedField1Value, facetVal.utf8ToString(), termCount);
                    int prevSetBit = 0;
                    while ((prevSetBit = facetTermBitSetDISI.nextSetBit(prevSetBit)) > -1) {
                        tokenType.putDocIdVsTermId(mainMultimap, prevSetBit, termId);
                        prevSetBit++;
                    }
                }
                if (tokenType == FieldTokenType.SINGLE_TOKEN) {
                    // For SINGLE_TOKEN, the counted documents are removed so that the next
                    // nextSetBit(0) lands on a document with an uncounted value.
                    clonedSearchTermBits.andNot(facetTermBitSetDISI);
                }
            }
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return searchCount;
    }

    /**
     * Walks every term once and intersects its postings with the remaining matches; the count is
     * the size of that intersection.
     */
    private static int findFacetsByUniqueTermBitSet(IndexReader reader, TermsEnum te, OpenBitSet clonedSearchTermBits, OpenBitSetDISI windowsHostBitSet, String facetFieldName, String stackedField1Value, MEFacetResult resultObj, FieldTokenType tokenType, TreeMultimap<Integer, Integer> mainMultimap) {
        int windowsSeverityCount;
        int sysSevCount;
        int searchCount = 0;
        BytesRef currTerm = null;
        DocsEnum docsEnum = null;
        int termCount;
        int sevInt = -1;
        int termId = 0;
        int maxDocsInSubReader = reader.maxDoc();
        boolean handleSeverity = windowsHostBitSet != null || "severity".equals(facetFieldName.toLowerCase());
        try {
            while ((currTerm = te.next()) != null) {
                docsEnum = te.docs(null, docsEnum);
                OpenBitSetDISI facetTermBitSetDISI = new OpenBitSetDISI(docsEnum, maxDocsInSubReader);
                facetTermBitSetDISI.and(clonedSearchTermBits);
                termCount = (int) facetTermBitSetDISI.cardinality();
                searchCount += termCount;
                windowsSeverityCount = 0;
                sysSevCount = termCount;
                // Only all-digit terms get severity names; a term like "unknown" is recorded under
                // its own text, so the parseInt below can't fail.
                if (handleSeverity && currTerm.utf8ToString().matches("\\d+")) {
                    sevInt = Integer.parseInt(currTerm.utf8ToString());
                    if (windowsHostBitSet != null && sevInt <= 4) {
                        facetTermBitSetDISI.and(windowsHostBitSet);
                        windowsSeverityCount = (int) facetTermBitSetDISI.cardinality();
                        sysSevCount -= windowsSeverityCount;
                    }
                    // Both severity names are added even when their count is zero.
                    resultObj.add(stackedField1Value, SearchData.getWinSeverityStr(sevInt), windowsSeverityCount);
                    resultObj.add(stackedField1Value, SearchData.getSysSeverityStr(sevInt), sysSevCount);
                } else {
                    // Unlike the term walk in findAdvFacetingTermsByBitSet, zero counts are also
                    // recorded here.
                    resultObj.add(stackedField1Value, currTerm.utf8ToString(), termCount);
                    if (mainMultimap != null) {
                        int prevSetBit = 0;
                        // termId grows only for terms put into the multimap, so the ids there run
                        // 1, 2, 3 without gaps.
                        termId++;
                        while ((prevSetBit = facetTermBitSetDISI.nextSetBit(prevSetBit)) > -1) {
                            tokenType.putDocIdVsTermId(mainMultimap, prevSetBit, termId);
                            prevSetBit++;
                        }
                    }
                }

                if (tokenType == FieldTokenType.SINGLE_TOKEN) {
                    clonedSearchTermBits.andNot(facetTermBitSetDISI);
                    // Once every match has been claimed, the remaining terms can only give zero,
                    // so the walk stops early.
                    if (clonedSearchTermBits.cardinality() == 0) {
                        break;
                    }
                }
            }

            if (mainMultimap != null) {
                tokenType.handleMultiTokenValues(reader, stackedField1Value, facetFieldName, mainMultimap, resultObj);
            }
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        // This is the sum of the per-term counts; in multi-token segments, a document with several
        // terms is counted once per term.
        return searchCount;
    }

    /**
     * ExecutorService.shutdown lets running and queued tasks finish but refuses new ones. The hook
     * is removed only on a normal finish, because removing hooks during JVM shutdown throws
     * IllegalStateException.
     */
    public void shutdownTask() {
        if (subReaderBasedTaskExecutor != null) {
            subReaderBasedTaskExecutor.shutdown();
        }
        if (shutdownHook != null && !onShuttingDown) {
            try {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            } catch (IllegalStateException ex) {
                LOGGER.log(Level.FINER, "Shutdown in progress, the hook runs anyway");
            }
        }
    }

    /**
     * Counts from the term dictionary alone, with no match set, using each term's docFreq. It
     * returns "uniqueTerms#sumOfDocFreq", so terms "a" (5 docs) and "b" (3 docs) give "2#8". With
     * updateResultObj false, it only computes those two totals.
     */
    private static String findAdvFacetingTermsInIndex(IndexReader reader, String facetFieldName, String stackedField1Value, boolean updateResultObj, MEFacetResult resultObj) {
        TermsEnum te = null;
        int windowsSeverityCount;
        int sysSevCount;
        int totalTerms = 0;
        int termCount = 0;
        try {
            FieldTokenType tokenType = ((AtomicReader) reader).getNumericDocValues("TIME_SORT") != null ? FieldTokenType.SINGLE_TOKEN : FieldTokenType.MULTI_TOKEN;
            Terms allTerms = MultiFields.getTerms(reader, facetFieldName);
            if (allTerms == null) {
                // A field absent from the segment returns "0#0".
                return totalTerms + "#" + termCount;
            }
            boolean handleSeverity = "severity".equalsIgnoreCase(facetFieldName);
            OpenBitSetDISI windowsBitSet = null;
            TreeMultimap<Integer, Integer> multimap = null;
            if (handleSeverity) {
                QueryWrapperFilter qwFilter = new QueryWrapperFilter(new TermQuery(new Term("HOSTTYPE", "windows")));
                Bits bits = new Bits.MatchAllBits(reader.maxDoc());
                DocIdSetIterator disItr = qwFilter.getDocIdSet((AtomicReaderContext) reader.getContext(), bits).iterator();
                if (disItr != null) {
                    windowsBitSet = new OpenBitSetDISI(disItr, reader.maxDoc());//get all windows system docs first
                }
            } else if (tokenType == FieldTokenType.MULTI_TOKEN && !SINGLE_TOKEN_FIELDS.contains(facetFieldName.toLowerCase())) {
                // Intialising the multimap where we will later put the docId vs Token IDs incase of MultipleTokens case
                multimap = tokenType.getNewMultiMap();
            }
            te = allTerms.iterator(null);
            BytesRef currTerm = null;
            int termId = 0;
            while ((currTerm = te.next()) != null) {
                String termStr = currTerm.utf8ToString();
                totalTerms++;
                termCount += te.docFreq();
                // Terms with no documents are still counted as unique terms, but add nothing to
                // the result.
                if (te.docFreq() == 0 || !updateResultObj) {
                    continue;
                }
                int sevInt = -1;
                if (handleSeverity) {
                    try {
                        sevInt = Integer.parseInt(termStr);
                        LOGGER.log(Level.FINER, "findAdvFacetingTermsIndex... sevInt = {0}", sevInt);
                    } catch (NumberFormatException nex) {
                        LOGGER.log(Level.FINER, "NumberFormatException for Severity value -> {0} & Exception -> {1}", new Object[]{termStr, nex.getMessage()});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A severity term that isn't numeric keeps sevInt at -1 and falls through to the
                // plain-text branch.
                if (handleSeverity && sevInt > -1) {
                    sysSevCount = te.docFreq();
                    windowsSeverityCount = 0;
                    // Example: a docFreq of 10 with 4 Windows documents records 4 under the
                    // Windows name and 6 under the syslog name.
                    if (sevInt > -1 && sevInt <= 4) {
                        DocIdSetIterator disItr = te.docs(null, null);
                        OpenBitSetDISI sevTermBitSet = null;
                        if (disItr != null) {
                            sevTermBitSet = new OpenBitSetDISI(disItr, reader.maxDoc());
                            if (windowsBitSet != null) {
                                sevTermBitSet.and(windowsBitSet);
                                windowsSeverityCount = (int) sevTermBitSet.cardinality();
                            }
                        }
                        sysSevCount -= windowsSeverityCount;
                    }
                    resultObj.add(stackedField1Value, SearchData.getWinSeverityStr(sevInt), windowsSeverityCount);
                    resultObj.add(stackedField1Value, SearchData.getSysSeverityStr(sevInt), sysSevCount);
                } else {
                    int termFreq = te.docFreq();
                    // Every document of the term goes into the map, because here all documents
                    // count, not only search matches.
                    if (multimap != null) {
                        termId++;
                        DocsEnum td = te.docs(null, null);
                        int matchedDocId = 0;
                        while ((matchedDocId = td.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS && matchedDocId > -1) {
                            tokenType.putDocIdVsTermId(multimap, matchedDocId, termId);
                        }
                    }
                    resultObj.add(stackedField1Value, termStr, termFreq);
                }
            }
            if (multimap != null) {
                tokenType.handleMultiTokenValues(reader, stackedField1Value, facetFieldName, multimap, resultObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return totalTerms + "#" + termCount;
    }

    /**
     * Call this after doSearch: it shuts the pool, so the object can't run another search, and it
     * calls closeWriter on the final result before returning it.
     */
    public MEFacetResult getFacetResultObj() {
        shutdownTask();
        finalResultObj.closeWriter();
        return finalResultObj;
    }

    /**
     * Runs on a pool thread and reads the outer instance's facetMethod, facetFields, facetField,
     * timeQueryArr and finalResultObj, which are all fixed before doSearch submits it.
     */
    private class SubReaderFacetTask implements Runnable {

        private IndexReader subreader = null;
        private OpenBitSetDISI searchTermBits = null;
        private MEFacetResult subReaderResultObj = null;

        private SubReaderFacetTask(IndexReader subreader, OpenBitSetDISI searchTermBits, MEFacetResult subReaderResultObj) {
            this.subreader = subreader;
            this.searchTermBits = searchTermBits;
            this.subReaderResultObj = subReaderResultObj;
        }

        @Override
        public void run() {
            LOGGER.log(Level.FINER, "facetField.." + Arrays.asList(facetFields) + " timeQueryArr.." + timeQueryArr);
            if (facetMethod == FacetingType.MULTIPLE_FIELD_FACETING) {
                // Multiple-field faceting passes the whole name array, so each field becomes its
                // own key; the other modes pass only the chosen facetField.
                facetMethod.doFacting(subreader, searchTermBits, timeQueryArr, subReaderResultObj, facetFields);
            } else {
                facetMethod.doFacting(subreader, searchTermBits, timeQueryArr, subReaderResultObj, facetField);
            }
            // The per-segment result is closed before it is merged into the shared final result.
            subReaderResultObj.closeWriter();
            finalResultObj.mergeSubReaderFacetResult(subReaderResultObj);
        }
    }

    /**
     * Chooses how doc-to-term links are handled. SINGLE_TOKEN ignores them. MULTI_TOKEN records
     * each matched document's term ids and, after counting, regroups the documents that share the
     * same set of terms.
     */
    enum FieldTokenType {

        SINGLE_TOKEN {
                    @Override
                    public void handleMultiTokenValues(IndexReader reader, String stackedField1Value, String fieldName,
                            TreeMultimap<Integer, Integer> multimap, MEFacetResult resultObj) {
                    }

                    @Override
                    public void putDocIdVsTermId(TreeMultimap<Integer, Integer> multimap, int docId, int termId) {
                        //Do Nothing for Single Tokenized Fields
                    }
        },
        MULTI_TOKEN {
                    @Override
                    public void handleMultiTokenValues(IndexReader reader, String stackedField1Value, String fieldName,
                            TreeMultimap<Integer, Integer> multimap, MEFacetResult resultObj) {
                        long startTime = System.currentTimeMillis();
                        // Doc ids in the map are segment-local; docBaseInParent is added before
                        // the stored document is loaded.
                        int baseDoc = reader.getContext().docBaseInParent;
                        HashMultimap<TreeSet<Integer>, Integer> inversedMap = getMultimapByInversingMap(multimap);
                        LOGGER.log(Level.FINER, "inversedMap.size = {0} &&& multimap.size = {1}", new Object[]{inversedMap.size(), multimap.size()});
                        // The forward map is no longer needed once it has been inverted, so it is
                        // emptied to free its entries.
                        multimap.clear();
                        Iterator<TreeSet<Integer>> inverseItr = inversedMap.keySet().iterator();
                        HashSet fieldsToVisit = new HashSet();
                        fieldsToVisit.add(fieldName);
                        while (inverseItr.hasNext()) {
                            TreeSet<Integer> multiVals = inverseItr.next();
                            Set<Integer> docIds = inversedMap.get(multiVals);
                            // Example: if documents 7 and 9 both have term ids {2,5}, the key
                            // {2,5} maps to {7,9}. Its count is 2, and document 7's stored value
                            // is re-tokenized and passed to fixTokenizedTerm with count 2.
                            int newCompleteTermCount = docIds.size();//Total Number of docs having values from multiVals
                            if (docIds.isEmpty()) {
                                continue;
                            }
                            try {
                                // All documents under one key share the same set of indexed terms,
                                // so one document's stored value stands for the group.
                                int docId = docIds.iterator().next();//Taking Just the first matching doc to get required fields
                                Document doc = reader.document(baseDoc + docId, fieldsToVisit);
                                String newCompleteTerm = doc.get(fieldName);
                                if (newCompleteTerm != null) {
                                    // The stored text is re-analyzed with the indexing analyzer,
                                    // so the tokens match the ones that were counted per term.
                                    TokenStream ts = LogIndexingAPI.getInstance().getAnalyzer().tokenStream(fieldName, new StringReader(newCompleteTerm));
                                    resultObj.fixTokenizedTerm(stackedField1Value, newCompleteTerm, ts, newCompleteTermCount);
                                }
                                // Removes this key from the inverted map through its key-set
                                // iterator; a key whose processing threw stays in the map.
                                inverseItr.remove(); //Decreases the iterator size (size of key set) behind the scenes as well.
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                    }
                        inversedMap.clear();
                        inversedMap = null;
                        LOGGER.log(Level.FINER, "Time taken for complete MultiTokenValues Handling (incl inversemap construction) for the subreader is {0} && for numDocs = {1}", new Object[]{System.currentTimeMillis() - startTime, reader.numDocs()});
                    }

                    @Override
                    public void putDocIdVsTermId(TreeMultimap<Integer, Integer> multimap, int docId, int termId) {
                        // TreeMultimap keeps doc ids sorted and ignores a repeated (docId, termId)
                        // pair.
                        multimap.put(docId, termId);
                    }
        };

        public abstract void handleMultiTokenValues(IndexReader reader, String stackedField1Value, String fieldName, TreeMultimap<Integer, Integer> multimap, MEFacetResult resultObj);

        public abstract void putDocIdVsTermId(TreeMultimap<Integer, Integer> multimap, int docId, int termId);

        private TreeMultimap<Integer, Integer> getNewMultiMap() {
            return TreeMultimap.create();
        }

        /**
         * Keeps only documents with two or more term ids: doc 4 with {1,3} is kept, while doc 6
         * with {2} is dropped, since a single term needs no regrouping.
         */
        private static HashMultimap<TreeSet<Integer>, Integer> getMultimapByInversingMap(TreeMultimap<Integer, Integer> multimap) {

            long startTime = System.currentTimeMillis();
            Iterator<Integer> itr = multimap.keySet().iterator();
            HashMultimap<TreeSet<Integer>, Integer> inversedMap = HashMultimap.create();
            while (itr.hasNext()) {
                int docId = itr.next().intValue();
                Set<Integer> vals = multimap.get(docId);
                if (vals.size() > 1) {
                    // A TreeSet copy serves as the key; set equality makes documents with equal
                    // term sets share one key.
                    inversedMap.put(new TreeSet(vals), docId);
                }
            }
            LOGGER.log(Level.FINER, "Time taken for InverseMap Construction for subreader = {0} & inverseMap.size() = ", new Object[]{System.currentTimeMillis() - startTime, inversedMap.size()});
            return inversedMap;
        }
    }
}
