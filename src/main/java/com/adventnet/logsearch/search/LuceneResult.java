package com.adventnet.logsearch.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.json.JSONObject;

/**
 * The result of one search on the basic indexes ({@link SearchData#getSearchResultsinList}):
 * the rows in page order, the doc id bounds to resume from and the match count.
 */
public class LuceneResult {

    private final List resultList = new ArrayList();
    private final List<Integer> resultDocIdList = new ArrayList<Integer>();
    private final List<String> groupbyFieldData = new ArrayList<String>();
    private int prevEndDocNo = Integer.MAX_VALUE;
    private int prevStartDocNo = -1;
    private String prevIndexDirName = null;
    private long totalMatches = 0;
    private long searchTimeInMillis = 0;
    private HashMap<String, HashSet<String>> allFieldNamesForKVPair = null;

    public LuceneResult() {
    }

    /**
     * Adds a LIST_OF_MAP row. Like BatchResult.addRow, the row is a one-element list
     * holding the map.
     */
    public void addMapDataToList(Map<String, String> fieldValueMap) {
        List row = new ArrayList(1);
        row.add(fieldValueMap);
        resultList.add(row);
    }

    /** Adds a LIST_OF_LIST row. */
    public void addListDataToList(List<String> valueList) {
        resultList.add(valueList);
    }

    /** Adds a JSON row. */
    public void addJSONDataToList(JSONObject row) {
        resultList.add(row);
    }

    /** Adds a row of format NONE: the document itself. */
    public void addDocument(Document doc) {
        resultList.add(doc);
    }

    /** The rows, in page order. */
    public List getResultList() {
        return resultList;
    }

    public int getResultSize() {
        return resultList.size();
    }

    /** Sets the smallest doc id of the page; the next forward page continues below it. */
    public void setPrevEndDocNo(int docNo) {
        this.prevEndDocNo = docNo;
    }

    public int getPrevEndDocNo() {
        return prevEndDocNo;
    }

    /** Sets the largest doc id of the page; a reverse search continues above it. */
    public void setPrevStartDocNo(int docNo) {
        this.prevStartDocNo = docNo;
    }

    public int getPrevStartDocNo() {
        return prevStartDocNo;
    }

    public void setPrevIndexDirName(String dirName) {
        this.prevIndexDirName = dirName;
    }

    public String getPrevIndexDirName() {
        return prevIndexDirName;
    }

    public void setTotalMatches(long totalMatches) {
        this.totalMatches = totalMatches;
    }

    /** The number of matches; 0 when the search asked for no count. */
    public long getTotalMatches() {
        return totalMatches;
    }

    public void setSearchTimeInMillis(long searchTimeInMillis) {
        this.searchTimeInMillis = searchTimeInMillis;
    }

    public long getSearchTimeInMillis() {
        return searchTimeInMillis;
    }

    /** Adds the doc id of the row just added. */
    public void addResultDocIdIntoList(int docId) {
        resultDocIdList.add(docId);
    }

    public List<Integer> getResultDocIdList() {
        return resultDocIdList;
    }

    /** Adds the group-by field value of the row just added. */
    public void addGroupbyFieldData(String value) {
        groupbyFieldData.add(value);
    }

    public List<String> getGroupbyFieldData() {
        return groupbyFieldData;
    }

    public void setAllFieldNamesForKVPair(HashMap<String, HashSet<String>> allFieldNamesForKVPair) {
        this.allFieldNamesForKVPair = allFieldNamesForKVPair;
    }

    /** Log type name to the field names of its key-value documents; null if none was seen. */
    public HashMap<String, HashSet<String>> getAllFieldNamesForKVPair() {
        return allFieldNamesForKVPair;
    }
}
