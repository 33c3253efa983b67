package com.adventnet.logsearch.search;

import com.adventnet.logsearch.index.util.LuceneConstants.ResultFormat;
import com.adventnet.logsearch.index.util.LuceneConstants.SearchCount;

import java.util.ArrayList;
import java.util.List;

/**
 * The request of a combined (batch and basic) paged search, see
 * {@link CombinedSearchHandler#getSearchResults(CombinedCriteria)}.
 * <p>
 * To ask for the next page (forward) or the previous one (reverse), set the paging
 * tokens of the last {@link CombinedResult} back:
 * <ul>
 * <li>{@link #setPrevStartIndexId(int)}, {@link #setPrevEndIndexId(int)}: getPrevStartIndexId(), getPrevEndIndexId();</li>
 * <li>{@link #setPrevBasicDocIdArr(String)}: getPrevDocIdArrForBasicSearch() ("start_end");</li>
 * <li>{@link #setBasicPartialCountDetails(String)}: getBasicPartialCountDetails() ("count_ptr"), which carries the basic
 * count on; leave {@link #setBasicSearchCount(long)} alone, since the dirs below the count pointer are counted again;</li>
 * <li>{@link #setDoc_Row_Ids(String)}: getEndDoc_Row_Ids() forward, getStartDoc_Row_Ids() reverse ("doc_row");</li>
 * <li>{@link #setStoredIndex_Doc_Ids(String)}: getStored_Index_Doc_Ids() ("idx_doc");</li>
 * <li>{@link #setPrevDoc_current_approx_total(String)}: getRealDoc_Current_Approx_total() ("a_b_c").</li>
 * </ul>
 * The doc id order, result row number, doc id list, group-by field and result format
 * are those of the {@link LuceneCriteria}, which the basic and batch searches read too.
 */
public class CombinedCriteria {

    /** What to do with an archive unpacked into warm once it has been searched. */
    public static enum CLEAR_WARM_INDEX {
        /** Keep it. */
        NO,
        /** Delete it after every dir searched. */
        YES,
        /** Delete it only in the dir where the page filled. */
        FORCE
    }

    private LuceneCriteria luceneCriteria = new LuceneCriteria();
    private IndexBasedQuery indexSpecificQuery = null;
    private String[] defaultSearchFields = null;
    private List viewFields = new ArrayList();
    private long[] timeRangeInMillis = null;
    private boolean findRecentResults = false;
    private int pageLength = 0;
    private boolean forwardSearch = true;
    private String flagId = null;
    private CLEAR_WARM_INDEX clearWarmIndexSettings = CLEAR_WARM_INDEX.NO;
    private boolean exportRequest = false;
    private List<String>[] prevSearchIndexDirsArr = null;

    private int prevStartIndexId = -1;
    private int prevEndIndexId = -1;
    private int[] prevBasicDocIdArr = new int[0];

    private SearchCount requiredCountType = SearchCount.EXACT;
    private boolean basicCountReq = true;
    private long basicSearchCount = 0;
    private long basicPartialExactCount = 0;
    private int basicPartialCountIndexPtr = Integer.MAX_VALUE;
    private int maxDirsForPartialCount = Integer.MAX_VALUE;

    private String groupByQuery = null;
    private List<String> groupByViewFields = new ArrayList<String>();

    private String batchStartDocRowIds = Integer.MAX_VALUE + "_0";
    private int[] docRowIds = {0, 0};
    private String storedIndexDocIdStr = "-1_-1";
    private int[] storedIndexDocIds = {-1, -1};
    private int batchPrevDocTotal = 0;
    private int batchCurrentTotal = 0;
    private int batchApproxTotal = 0;

    public CombinedCriteria() {
    }

    // ---- search definition ----

    /** The criteria of the batch search; also read by the basic search. Never null. */
    public LuceneCriteria getLuceneCriteria() {
        return luceneCriteria;
    }

    public void setLuceneCriteria(LuceneCriteria luceneCriteria) {
        this.luceneCriteria = luceneCriteria;
    }

    /** The query of the basic search. */
    public IndexBasedQuery getIndexSpecificQuery() {
        return indexSpecificQuery;
    }

    public void setIndexSpecificQuery(IndexBasedQuery indexSpecificQuery) {
        this.indexSpecificQuery = indexSpecificQuery;
    }

    /** The default fields of the basic search; null for SearchData's default. */
    public String[] getDefaultSearchFields() {
        return defaultSearchFields;
    }

    public void setDefaultSearchFields(String[] defaultSearchFields) {
        this.defaultSearchFields = defaultSearchFields;
    }

    /** The fields of a basic result row; empty for the log type's view fields. */
    public List getViewFields() {
        return viewFields;
    }

    public void setViewFields(List viewFields) {
        this.viewFields = viewFields;
    }

    public ResultFormat getResultFormat() {
        return luceneCriteria.getResultFormat();
    }

    public boolean isIndexDocIdsReq() {
        return luceneCriteria.isIndexDocIdsReq();
    }

    /** Row number (counted from the end of the page) of the single row wanted; -1 for all. */
    public int getResultRowNumber() {
        return luceneCriteria.getResultRowNumber();
    }

    /** Must be set unless {@link #isFindRecentResults()}. */
    public void setTimeRangeInMillis(long[] timeRangeInMillis) {
        this.timeRangeInMillis = timeRangeInMillis;
    }

    /** {from, to} in epoch ms. */
    public long[] getTimeRangeInMillis() {
        return timeRangeInMillis;
    }

    public long getStartTimeInMillis() {
        return timeRangeInMillis[0];
    }

    public long getEndTimeInMillis() {
        return timeRangeInMillis[1];
    }

    /** True to search the hot dirs only; the time range is then set from their days. */
    public boolean isFindRecentResults() {
        return findRecentResults;
    }

    public void setFindRecentResults(boolean findRecentResults) {
        this.findRecentResults = findRecentResults;
    }

    public int getPageLength() {
        return pageLength;
    }

    public void setPageLength(int pageLength) {
        this.pageLength = pageLength;
    }

    /** True for the next (older) page, false for the previous (newer) one. */
    public boolean isForwardSearch() {
        return forwardSearch;
    }

    public void setForwardSearch(boolean forwardSearch) {
        this.forwardSearch = forwardSearch;
    }

    public boolean isSearchOnDocIdASC() {
        return luceneCriteria.isSearchOnDocIdASC();
    }

    /** The session flag that lets the search be cancelled through SearchSessionChecker; may be null. */
    public String getFlagId() {
        return flagId;
    }

    public void setFlagId(String flagId) {
        this.flagId = flagId;
    }

    public CLEAR_WARM_INDEX getClearWarmIndexSettings() {
        return clearWarmIndexSettings;
    }

    public void setClearWarmIndexSettings(CLEAR_WARM_INDEX clearWarmIndexSettings) {
        this.clearWarmIndexSettings = clearWarmIndexSettings;
    }

    public boolean isExportRequest() {
        return exportRequest;
    }

    public void setExportRequest(boolean exportRequest) {
        this.exportRequest = exportRequest;
    }

    /** The dir lists of an earlier search: [0] combined, [1] batch, [2] basic; null to look them up. */
    public List<String>[] getPrevSearchIndexDirsArr() {
        return prevSearchIndexDirsArr;
    }

    public void setPrevSearchIndexDirsArr(List<String>[] prevSearchIndexDirsArr) {
        this.prevSearchIndexDirsArr = prevSearchIndexDirsArr;
    }

    // ---- paging over the dirs and the basic docs ----

    public int getPrevStartIndexId() {
        return prevStartIndexId;
    }

    public void setPrevStartIndexId(int prevStartIndexId) {
        this.prevStartIndexId = prevStartIndexId;
    }

    public int getPrevEndIndexId() {
        return prevEndIndexId;
    }

    public void setPrevEndIndexId(int prevEndIndexId) {
        this.prevEndIndexId = prevEndIndexId;
    }

    /**
     * The dir to resume in. BaseSearchHandler.doSearch walks the dirs from the newest when
     * forward search and doc id order differ, and records where it stopped in prevEndIndexId;
     * otherwise it walks from the oldest and records prevStartIndexId.
     */
    public int getPrevIndexId() {
        return isForwardSearch() != isSearchOnDocIdASC() ? prevEndIndexId : prevStartIndexId;
    }

    /** {start, end} doc ids of the previous basic page, or an empty array for a fresh search; they hold only in the dir of {@link #getPrevIndexId()}. */
    public int[] getPrevBasicDocIdArr() {
        return prevBasicDocIdArr;
    }

    /** @param startEnd CombinedResult.getPrevDocIdArrForBasicSearch(), "start_end" */
    public void setPrevBasicDocIdArr(String startEnd) {
        this.prevBasicDocIdArr = parseIds(startEnd);
    }

    /** Called after the first basic dir: the next dirs are searched from their end. */
    public void resetPrevBasicDocIdArr() {
        this.prevBasicDocIdArr = new int[0];
    }

    // ---- counts ----

    public SearchCount getRequiredCountType() {
        return requiredCountType;
    }

    public void setRequiredCountType(SearchCount requiredCountType) {
        this.requiredCountType = requiredCountType;
    }

    /** True to add up the basic match counts. */
    public boolean isBasicCountReq() {
        return basicCountReq;
    }

    public void setBasicCountReq(boolean basicCountReq) {
        this.basicCountReq = basicCountReq;
    }

    public long getBasicSearchCount() {
        return basicSearchCount;
    }

    public void setBasicSearchCount(long basicSearchCount) {
        this.basicSearchCount = basicSearchCount;
    }

    public long getBasicPartialExactCount() {
        return basicPartialExactCount;
    }

    /** Dirs with a lower index are still to be counted; Integer.MAX_VALUE when none is counted yet. */
    public int getBasicPartialCountIndexPtr() {
        return basicPartialCountIndexPtr;
    }

    /** @param countPtr CombinedResult.getBasicPartialCountDetails(), "count_ptr" */
    public void setBasicPartialCountDetails(String countPtr) {
        String[] parts = countPtr.split("_");
        this.basicPartialExactCount = Long.parseLong(parts[0]);
        this.basicPartialCountIndexPtr = Integer.parseInt(parts[1]);
    }

    /** How many more basic dirs a partial (non-exact) count counts exactly; no limit by default. */
    public int getMaxDirsForPartialCount() {
        return maxDirsForPartialCount;
    }

    public void setMaxDirsForPartialCount(int maxDirsForPartialCount) {
        this.maxDirsForPartialCount = maxDirsForPartialCount;
    }

    // ---- group by ----

    /** True when the LuceneCriteria has a group-by field. */
    public boolean isGroupBy() {
        return luceneCriteria.isGroupBy();
    }

    public String getGroupByField() {
        return luceneCriteria.getGroupByField();
    }

    /** The second query, run on the docs whose group-by field matches the page's values. */
    public String getGroupByQuery() {
        return groupByQuery;
    }

    public void setGroupByQuery(String groupByQuery) {
        this.groupByQuery = groupByQuery;
    }

    /** The second query's fields copied into the rows, as "FIELD AS Alias". */
    public List<String> getgroupByViewFields() {
        return groupByViewFields;
    }

    public void setGroupByViewFields(List<String> groupByViewFields) {
        this.groupByViewFields = groupByViewFields;
    }

    // ---- batch paging ----

    /** The "doc_row" token set by {@link #setDoc_Row_Ids(String)}; it stays the page start when no batch row comes. */
    public String getBatch_Start_Doc_row_ids() {
        return batchStartDocRowIds;
    }

    /** {docID, rowId} to resume the batch dir of {@link #getPrevIndexId()} from; {0, 0} for a fresh search. */
    public int[] getDoc_Row_Ids() {
        return docRowIds;
    }

    /** @param docRow CombinedResult.getEndDoc_Row_Ids() forward, getStartDoc_Row_Ids() reverse: "doc_row" */
    public void setDoc_Row_Ids(String docRow) {
        this.batchStartDocRowIds = docRow;
        this.docRowIds = parseIds(docRow);
    }

    /** The next batch dir is searched from its own end: {0, 0} forward, every row of its first doc reverse. */
    public void resetDoc_Row_Ids() {
        this.docRowIds = new int[]{0, forwardSearch ? 0 : Integer.MAX_VALUE};
    }

    public String getStored_Index_DocIdStr() {
        return storedIndexDocIdStr;
    }

    /** {storedIndexID, storedDocID}; {-1, -1} for a fresh search. */
    public int[] getStoredIndex_Doc_Ids() {
        return storedIndexDocIds;
    }

    /** @param idxDoc CombinedResult.getStored_Index_Doc_Ids(), "idx_doc" */
    public void setStoredIndex_Doc_Ids(String idxDoc) {
        this.storedIndexDocIdStr = idxDoc;
        this.storedIndexDocIds = parseIds(idxDoc);
    }

    public void resetStoredIndex_Doc_Ids() {
        this.storedIndexDocIds = new int[]{-1, -1};
    }

    /** {prevDocTotal, currentTotal, approxTotal}. */
    public int[] getPrevDoc_current_approx_total() {
        return new int[]{batchPrevDocTotal, batchCurrentTotal, batchApproxTotal};
    }

    /** @param totals CombinedResult.getRealDoc_Current_Approx_total(), "a_b_c" */
    public void setPrevDoc_current_approx_total(String totals) {
        int[] vals = parseIds(totals);
        this.batchPrevDocTotal = vals[0];
        this.batchCurrentTotal = vals[1];
        this.batchApproxTotal = vals[2];
    }

    public int getBatchPrevDocTotal() {
        return batchPrevDocTotal;
    }

    public void setBatchPrevDocTotal(int batchPrevDocTotal) {
        this.batchPrevDocTotal = batchPrevDocTotal;
    }

    public int getBatchCurrentTotal() {
        return batchCurrentTotal;
    }

    public void setBatchCurrentTotal(int batchCurrentTotal) {
        this.batchCurrentTotal = batchCurrentTotal;
    }

    public int getBatchApproxTotal() {
        return batchApproxTotal;
    }

    public void setBatchApproxTotal(int batchApproxTotal) {
        this.batchApproxTotal = batchApproxTotal;
    }

    private static int[] parseIds(String token) {
        String[] parts = token.split("_");
        int[] ids = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            ids[i] = Integer.parseInt(parts[i].trim());
        }
        return ids;
    }
}
