/*
 * Collects one batch of search output: matched row strings with their row IDs and paths, map rows,
 * caller-built row lists and messages. It also holds the index, doc and row positions, counts and
 * flags that a caller records. Callers fill it through the add and set methods and read it through
 * the getters. The getters return the live internal lists, so changes made through them show up
 * here. getSearchCount and getResults look across the separate row stores.
 */
package com.adventnet.logsearch.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BatchResult {

    private List resultRowStrList = null;
    private List resultRowIDList = null;
    private List resultPathList = null;
    private int docID = 0;
    private int rowID = 0;
    private int indexID = 0;
    private int startDocID = 0;
    private int startRowID = 0;
    private int startIndexID = 0;
    private int storedIndexID = 0;
    private int storedDocID = 0;
    private int totalCount = 0;
    private int approxCount = 0;
    private boolean endOfSearch = false;
    private String[] fieldNames = null;
    private int prevDocMatchCount = 0;
    private int prevIndexMatchCount = 0;
    private long time = 0L;
    private boolean endReached = false;
    /**
     * Starts as an empty map from the constructor. getFieldsValue casts each value it finds to
     * TreeMap.
     */
    private HashMap moreFieldsMap = null;
    private List msgList = null;

    public BatchResult() {
        resultRowStrList = new ArrayList();
        resultRowIDList = new ArrayList();
        resultPathList = new ArrayList();
        moreFieldsMap = new HashMap();
        msgList = new ArrayList();
    }

    public void addMatchedRow(String matchedRow) {
        resultRowStrList.add(matchedRow);
    }

    /**
     * Inserts at a position. ArrayList throws IndexOutOfBoundsException when index is negative or
     * greater than the current size, and the same holds for every other indexed add here.
     */
    public void addMatchedRow(int index, String matchedRow) {
        resultRowStrList.add(index, matchedRow);
    }

    /**
     * IDs are stored as decimal strings, not Integer objects, because the int is appended to an
     * empty string, so 42 becomes "42".
     */
    public void addMatchedID(int id) {
        resultRowIDList.add(id + "");
    }
    
    public void addMatchedID(int index, int id){
        resultRowIDList.add(index, id + "");
    }

    public void addMatchedPath(String path) {
        resultPathList.add(path);
    }

    public void addMatchedPath(int index, String path) {
        resultPathList.add(index, path);
    }

    public void setDocID(int id) {
        this.docID = id;
    }

    public void setRowId(int rowID) {
        this.rowID = rowID;
    }

    public void setIndexID(int indexID) {
        this.indexID = indexID;
    }

    public void setStartIndexID(int indexID) {
        this.startIndexID = indexID;
    }

    public void setStartDocID(int docID) {
        this.startDocID = docID;
    }

    public void setStartRowId(int rowID) {
        this.startRowID = rowID;
    }

    public void setStoredIndexID(int indexID) {
        this.storedIndexID = indexID;
    }

    public void setStoredDocID(int docID) {
        this.storedDocID = docID;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setApproxCount(int approxCount) {
        this.approxCount = approxCount;
    }

    public void setEndOfSearch(boolean end) {
        this.endOfSearch = end;
    }

    public void setSearchTimeInMillis(long time) {
        this.time = time;
    }

    /**
     * Backed by prevDocMatchCount and read back through getRealDocsCount; setRealIndexCount works
     * the same way with prevIndexMatchCount.
     */
    public void setRealDocsCount(int count) {
        this.prevDocMatchCount = count;
    }

    public void setRealIndexCount(int count) {
        this.prevIndexMatchCount = count;
    }

    public void setEndReached(boolean end) {
        this.endReached = end;
    }

    /**
     * Sums the sizes of all three row stores: plain matched strings, wrapped map rows and list
     * rows. For example, 2 strings, 3 map rows and no list rows give 5.
     */
    public int getSearchCount() {
        return resultRowStrList.size() + results.size() + resultsInListofList.size();
    }

    public int getRealDocsCount() {
        return prevDocMatchCount;
    }

    public int getRealIndexCount() {
        return prevIndexMatchCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getApproxCount() {
        return approxCount;
    }

    public List getMatchResults() {
        return resultRowStrList;
    }

    public List getMatchedIDList() {
        return resultRowIDList;
    }

    public List getMatchedPathList() {
        return resultPathList;
    }

    public int getIndexID() {
        return this.indexID;
    }

    public int getDocID() {
        return docID;
    }

    public int getRowID() {
        return rowID;
    }

    public int getStartIndexID() {
        return startIndexID;
    }

    public int getStartDocID() {
        return startDocID;
    }

    public int getStartRowID() {
        return startRowID;
    }

    public int getStoredIndexID() {
        return storedIndexID;
    }

    public int getStoredDocID() {
        return storedDocID;
    }

    public boolean isEndOfSearch() {
        return endOfSearch;
    }

    public long getSearchTime() {
        return time;
    }

    public boolean isEndReached() {
        return endReached;
    }

    public void setMoreFieldsMap(HashMap moreFieldsMap) {
        this.moreFieldsMap = moreFieldsMap;
    }

    public TreeMap getFieldsValue(String fieldName) {
        // Looks the name up twice. A missing or null entry yields a fresh empty TreeMap that is
        // not stored back, so adding to it changes nothing here.
        return moreFieldsMap.get(fieldName) != null ? (TreeMap) moreFieldsMap.get(fieldName) : new TreeMap();
    }

    public HashMap getAllFieldsMap() {
        return moreFieldsMap;
    }

    public void setMessageVal(String msg) {
        // Null messages are dropped, so the message list holds only non-null strings; the indexed
        // overload below does the same.
        if (msg == null) {
            return;
        }
        msgList.add(msg);
    }

    public void setMessageVal(int index, String msg) {
        if (msg == null) {
            return;
        }
        msgList.add(index, msg);
    }

    public List getMessageList() {
        return msgList;
    }

    /**
     * Each entry is a one-element list wrapping a row Map, so it has the same list-of-rows shape
     * as resultsInListofList and either can be returned by getResults.
     */
    private List results = new ArrayList();

    public List getResults() {
        // Only one row store is returned. Map rows win when there is at least one; otherwise the
        // list-of-lists store is returned, even when it is empty.
        if (results.size() > 0) {
            return results;
        } else {
            return resultsInListofList;
        }
    }

    public void addRow(Map row) {
        List l = new ArrayList();
        l.add(row);
        results.add(l);
    }

    public void addRow(int index, Map row) {
        List l = new ArrayList();
        l.add(row);
        results.add(index, l);
    }
    /**
     * Holds caller-built row lists exactly as added. It is set up at declaration, so
     * getSearchCount and getResults work straight after construction.
     */
    private List resultsInListofList = new ArrayList();

    public void addListResultsInList(List row) {
        resultsInListofList.add(row);
    }
    public void addListResultsInList(int index, List row) {
        resultsInListofList.add(index, row);
    }
    private String prevIndexName = null;

    public void setPrevIndexName(String indexName) {
        prevIndexName = indexName;
    }

    public String getPrevIndexName() {
        return prevIndexName;
    }
}
