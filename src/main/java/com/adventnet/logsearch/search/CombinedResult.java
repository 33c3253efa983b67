/*
 * Gathers the results of a log search across batches and exposes the positions and counts needed
 * to continue it. Batches are appended to searchResultList, or prepended for backward searches.
 * addResultIndexDocIdIntoList fills two index and doc ID lists that mergeCombinedResult reads at
 * the same position as each result. mergeCombinedResult interleaves another CombinedResult's rows
 * with this one's by descending TIME, up to a hit limit. It then updates this object's
 * previous-position fields and fills mergedResultArr with the other side's positions and counts.
 * Most position data is handed back as underscore-joined strings.
 */
package com.adventnet.logsearch.search;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Bean Class which holds the Search Result Objects and its basic
 * approxTotal/currentTotal details of the Complete Log Search Result.
 *
 */
public class CombinedResult {

    private List searchResultList = null;

    public CombinedResult() {
        searchResultList = new ArrayList();
    }

    /**
     * To get the search result list.
     *
     * @return List
     */
    public List getSearchResultList() {
        return searchResultList;
    }

    /**
     * This will return the latest prev doc/index startId of the basic search when combined results merged
     *
     * @return startIndxDocId[0]
     */
    public int getPrevStartIndexId() {
        return prevStartIndexId;
    }

    /**
     * This will return the latest prev doc/index endId of the basic search when combined results merged
     *
     * @return endIndxDocId[1]
     */
    public int getPrevEndIndexId() {
        return prevEndIndexId;
    }

    /**
     * This will return the prev doc startId and End Id of the basic search.
     *
     * @return startDocId + _ + endDocId
     */
    public String getPrevDocIdArrForBasicSearch() {
        // With neither setter called this gives -1, an underscore and Integer.MAX_VALUE.
        // mergeCombinedResult copies this format into slot 2 of mergedResultArr.
        return basicPrevDocStartId + "_" + basicPrevDocEndId;
    }

    /*
     * Returns the sum of basic search count and approx total.
     */
    public long getTotalCount() {
        return basicSearchCount + batchApproxTotal;
    }

    /*
     * Returns the doc and row ids for STARTING of the previous batch search.
     */
    public String getStartDoc_Row_Ids() {
        return start_doc_row_ids;
    }

    /*
     * Returns the doc and row ids for END of the previous batch search.
     */
    public String getEndDoc_Row_Ids() {
        return end_doc_row_ids;
    }

    /*
     * Returns the last index and doc ids of the records which matched the stored queries
     */
    public String getStored_Index_Doc_Ids() {
        return stored_index_doc_ids;
    }

    /**
     * Returns the real documents count and total counts
     *
     * @return prevDocTotal_currentTotal_approxTotal
     */
    public String getRealDoc_Current_Approx_total() {
        return batchPrevDocTotal + "_" + batchCurrentTotal + "_" + batchApproxTotal;
    }
    private long searchingTime = 0L;

    public long getSearchTime() {
        return searchingTime;
    }

    /**
     * for incremental single added search result
     *
     * @param resultData
     */
    public void addResultToSearchList(Object resultData) {
        searchResultList.add(resultData);
    }

    /**
     * for incremental batch results list added search result
     *
     * @param results
     * @param isForwardSearch
     */
    public void addResultListToSearchList(List results, boolean isForwardSearch) {
        // An empty batch is skipped. A backward batch goes in as one block at the front and keeps
        // its own order, so batches [a,b] then [c,d] searched backward give [c,d,a,b].
        if (results.size() > 0) {
            if (isForwardSearch) {
                searchResultList.addAll(results);
            } else {
                searchResultList.addAll(0, results);
            }
        }
    }
    /**
     * The -1 default equals the value mergeCombinedResult writes here when none of this object's
     * rows is taken.
     */
    private int prevStartIndexId = -1;

    /**
     * sets only one document's actual real start index id.
     *
     * @param indexId
     */
    public void setPrevStartIndexId(int indexId) {
        this.prevStartIndexId = indexId;
    }
    private int prevEndIndexId = -1;

    /**
     * sets only one document's actual real end index id.
     *
     * @param indexId
     */
    public void setPrevEndIndexId(int indexId) {
        this.prevEndIndexId = indexId;
    }

    /**
     * This method returns the number of results currently held in the search
     * result list
     *
     * @return searchResultList size
     */
    public int getAvailResultCount() {
        return searchResultList.size();
    }
    private long basicSearchCount = 0;

    public long getBasicSearchCount() {
        return basicSearchCount;
    }

    public void setBasicSearchCount(long basicSearchCount) {
        this.basicSearchCount = basicSearchCount;
    }
    private long partialBasicExactCount = 0;
    /**
     * Stays Integer.MAX_VALUE until set. getBasicPartialCountDetails reports it after the exact
     * count, joined by an underscore.
     */
    private int prevBasicIndexPtrForCount = Integer.MAX_VALUE;

    public void setPartialBasicExactCount(long basicPartialCount) {
        this.partialBasicExactCount = basicPartialCount;
    }

    public void setPrevBasicIndexPtrForCount(int prevIndexPtrForCount) {
        this.prevBasicIndexPtrForCount = prevIndexPtrForCount;
    }

    /*
     * Basic Search matched exact Count in partial search.
     */
    public String getBasicPartialCountDetails() {
        return partialBasicExactCount + "_" + prevBasicIndexPtrForCount;
    }
    private long batchApproxTotal = 0;

    public void setBatchApproxTotal(long approxCount) {
        batchApproxTotal = approxCount;
    }

    public long getBatchApproxTotal() {
        return batchApproxTotal;
    }
    private int basicPrevDocStartId = -1;
    private int basicPrevDocEndId = Integer.MAX_VALUE;

    public void setBasicPrevDocStartId(int start) {
        this.basicPrevDocStartId = start;
    }

    public void setBasicPrevDocEndId(int end) {
        this.basicPrevDocEndId = end;
    }
    /**
     * Both default to Integer.MAX_VALUE followed by _0 until a batch sets them.
     */
    private String start_doc_row_ids = Integer.MAX_VALUE + "_0";
    private String end_doc_row_ids = Integer.MAX_VALUE + "_0";
    private String stored_index_doc_ids = "-1_-1";

    public void setBatchStartDoc_Row_Ids(String start_doc_row_ids) {
        this.start_doc_row_ids = start_doc_row_ids;
    }

    public void setBatchEndDoc_Row_Ids(String end_doc_row_ids) {
        this.end_doc_row_ids = end_doc_row_ids;
    }
    private int batchPrevDocTotal = 0;
    private int batchCurrentTotal = 0;

    public void setBatchCurrentTotal(int currentTotal) {
        this.batchCurrentTotal = currentTotal;
    }

    public void setBatchPrevDocTotal(int prevDocTotal) {
        this.batchPrevDocTotal = prevDocTotal;
    }

    public void setBatchStored_Index_Doc_Ids(String stored_index_doc_ids) {
        this.stored_index_doc_ids = stored_index_doc_ids;
    }

    public void setSearchingTime(long searchTime) {
        this.searchingTime = searchTime;
    }
    private HashMap<String, HashSet<String>> allFieldNamesForKVP = null;

    public HashMap<String, HashSet<String>> getAllFieldNamesForKVPair() {
        return allFieldNamesForKVP;
    }

    public void addFieldNamesForKVPair(HashMap<String, HashSet<String>> fieldNames) {
        // Created lazily, so getAllFieldNamesForKVPair returns null until the first call. putAll
        // replaces, rather than unions, the set for a field name already present.
        if (allFieldNamesForKVP == null) {
            allFieldNamesForKVP = new HashMap();
        }
        allFieldNamesForKVP.putAll(fieldNames);
    }

    
    /**
     * mergeCombinedResult reads these lists at the same position as each searchResultList entry,
     * so both must line up with it entry for entry.
     */
    List<Integer> resultDocIdList = new ArrayList();
    List<Integer> resultIndexIdList = new ArrayList();

    public void addResultIndexDocIdIntoList(int indexId, List<Integer> docIdList, boolean isForwardSearch) {
        // Forward appends the doc IDs and one copy of indexId per doc. Backward prepends the doc
        // IDs as a block and the same number of indexId copies, so both lists keep equal length
        // and stay aligned.
        if (isForwardSearch) {
            resultDocIdList.addAll(docIdList);
            for (int i = 0; i < docIdList.size(); i++) {
                resultIndexIdList.add(indexId);
            }
        } else {
            resultDocIdList.addAll(0, docIdList);
            for (int i = 0; i < docIdList.size(); i++) {
                resultIndexIdList.add(0, indexId);
            }
        }
    }
    /**
     * After a merge, slots 0 and 1 hold the other side's last and first index IDs and slot 2 its
     * doc IDs as last_first. Slot 3 holds its basic search count and slot 4 its partial count
     * details. Slots 5 and 6 hold how many rows came from this side and from the other.
     */
    private String[] mergedResultArr = new String[7];

    public void mergeCombinedResult(CombinedResult anotherCombinedResult, int requiredHits) {
        // Each result is a list of row maps, and only the first map's TIME value decides the
        // order.
        List<List<Map>> anotherObjResults = (List<List<Map>>) anotherCombinedResult.getSearchResultList();
        // With nothing to merge, this object and mergedResultArr are left as they were, which on a
        // fresh object means all seven slots are still null.
        if (anotherObjResults.isEmpty()) {
            LOGGER.log(Level.WARNING, "CombinedResult.mergeCombinedResult() FWA's CombinedResults is empty, hence returning ELA's");
            return;
        } else {
            mergedResultArr[3] = anotherCombinedResult.getBasicSearchCount() + "";
            mergedResultArr[4] = anotherCombinedResult.getBasicPartialCountDetails();
        }
        // When this side is empty, the other's list is adopted whole, without the requiredHits
        // cap. Its stored previous positions fill slots 0 to 2, slot 5 is zero and slot 6 repeats
        // the other's basic search count.
        if (searchResultList.isEmpty()) {
            LOGGER.log(Level.INFO, "this CombinedResult's searchResultList is Empty. Settingup the passed CombinedResult's searchResultList to this object");
            searchResultList = anotherObjResults;
            mergedResultArr[0] = anotherCombinedResult.getPrevStartIndexId() + "";
            mergedResultArr[1] = anotherCombinedResult.getPrevEndIndexId() + "";
            mergedResultArr[2] = anotherCombinedResult.getPrevDocIdArrForBasicSearch();
            mergedResultArr[5] = "0";
            mergedResultArr[6] = mergedResultArr[3];
            return;
        }
        List<List<Map>> thisResults = this.searchResultList;
        int thisResultSize = thisResults.size();
        int anotherObjResultSize = anotherObjResults.size();
        int ptr1 = 0,  ptr2 = 0;
        int currentResultSetCount = 0, anotherResultSetCount = 0;
        // Reading the first entries needs each side to hold at least one result, and each result
        // at least one row map.
        long time1 = getTimeFromFormattedStr((String) thisResults.get(ptr1).get(0).get("TIME"));
        long time2 = getTimeFromFormattedStr((String) anotherObjResults.get(ptr2).get(0).get("TIME"));
        List<List<Map>> mergedResults = new ArrayList();
        int addedResults = 0;
        //indexId,indexId,docId,docId - last used ptrs
        int[] thisObjIndexDocIDPtr = new int[]{-1, -1, -1, Integer.MAX_VALUE};
        // Slots 1 and 3 record the first row taken from a side and slots 0 and 2 the latest one.
        // The start values equal this class's defaults for the previous-position fields, so a side
        // that contributes nothing reports those defaults.
        int[] anotherObjIndexDocIDPtr = new int[]{-1, -1, -1, Integer.MAX_VALUE};
        // Example: this side at 10:05 and 10:01, the other at 10:03, requiredHits 2. Pass one
        // takes this side's 10:05 and advances time1 to 10:01. Since 10:01 is not newer than
        // 10:03, it also takes the other's 10:03. That makes two hits, so the 10:01 row is left
        // out.
        while (addedResults < requiredHits && (ptr1 < thisResultSize || ptr2 < anotherObjResultSize)) {
            // Ties go to this side first. The other side can still add a row in the same pass.
            if ((time1 >= time2) && ptr1 < thisResultSize) { //desc timestamp order
                mergedResults.add(thisResults.get(ptr1));
                if (ptr1 == 0) {
                    thisObjIndexDocIDPtr[1] = this.resultIndexIdList.get(ptr1);
                    thisObjIndexDocIDPtr[3] = this.resultDocIdList.get(ptr1);
                }
                thisObjIndexDocIDPtr[0] = this.resultIndexIdList.get(ptr1);
                thisObjIndexDocIDPtr[2] = this.resultDocIdList.get(ptr1);
                if (++ptr1 < thisResultSize) {
                    time1 = getTimeFromFormattedStr((String) thisResults.get(ptr1).get(0).get("TIME"));
                } else {
                    // An exhausted side gets time 0, so for any time after the epoch the remaining
                    // side wins every later comparison.
                    time1 = 0L;
                }
                addedResults++;
                currentResultSetCount++;
            }
            // Compared against the freshly advanced time1, so after a row from this side the other
            // side joins only if its row is at least as recent as this side's next one.
            if (time1 <= time2) {
                if (addedResults < requiredHits && ptr2 < anotherObjResultSize) {
                    mergedResults.add(anotherObjResults.get(ptr2));
                    if (ptr2 == 0) {
                        anotherObjIndexDocIDPtr[1] = anotherCombinedResult.resultIndexIdList.get(ptr2);
                        anotherObjIndexDocIDPtr[3] = anotherCombinedResult.resultDocIdList.get(ptr2);
                    }
                    anotherObjIndexDocIDPtr[0] = anotherCombinedResult.resultIndexIdList.get(ptr2);
                    anotherObjIndexDocIDPtr[2] = anotherCombinedResult.resultDocIdList.get(ptr2);
                    if (++ptr2 < anotherObjResultSize) {
                        time2 = getTimeFromFormattedStr((String) anotherObjResults.get(ptr2).get(0).get("TIME"));
                    } else {
                        time2 = 0L;
                    }
                    addedResults++;
                    anotherResultSetCount++;
                }
            }
        }
        // This object's previous-position fields now cover only its own rows that made it into the
        // merge, while the other side's positions go into mergedResultArr.
        setPrevStartIndexId(thisObjIndexDocIDPtr[0]);
        setPrevEndIndexId(thisObjIndexDocIDPtr[1]);
        setBasicPrevDocStartId(thisObjIndexDocIDPtr[2]);
        setBasicPrevDocEndId(thisObjIndexDocIDPtr[3]);
        mergedResultArr[0] = anotherObjIndexDocIDPtr[0] + "";
        mergedResultArr[1] = anotherObjIndexDocIDPtr[1] + "";
        mergedResultArr[2] = anotherObjIndexDocIDPtr[2] + "_" + anotherObjIndexDocIDPtr[3];
        mergedResultArr[5] = currentResultSetCount + "";
        mergedResultArr[6] = anotherResultSetCount + "";
        // Rows past requiredHits from either side are no longer in this object's list.
        this.searchResultList = mergedResults;
    }

    public String[] getMergedIndexDocIdPtr() {
        return mergedResultArr;
    }
    private SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss");

    /**
     * Null input or an unparseable string yields the current time, which sorts that row as newest
     * in the descending merge. Parse failures are also logged.
     */
    private long getTimeFromFormattedStr(String timeStr) {
        try {
            if (timeStr != null) {
                return sdf.parse(timeStr).getTime();
            }
        } catch (ParseException ex) {
            Logger.getLogger(CombinedResult.class.getName()).log(Level.SEVERE, null, ex);
        }
        return System.currentTimeMillis();
    }
    private List<String> groupbyFieldData = new ArrayList();

    /**
     * Same append or prepend rule as addResultListToSearchList; an empty list simply adds nothing.
     */
    public void addGroupbyFieldDataList(List<String> values, boolean isForwardSearch) {
        if (isForwardSearch) {
            groupbyFieldData.addAll(values);
        } else {
            groupbyFieldData.addAll(0, values);
        }
    }

    public List getGroupbyFieldData() {
        return groupbyFieldData;
    }
    private static final Logger LOGGER = Logger.getLogger(CombinedResult.class.getName());
}
