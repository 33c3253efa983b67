/*
 * Picks, for each kind of faceting, how facet counts are computed against an index reader, how the
 * count maps from each subreader are folded into one result, how that result is ordered, how raw
 * time values are formatted, and which Lucene sort a search should use. Every constant overrides
 * the same five abstract methods. Time and single-field kinds keep a flat map from key to
 * AtomicLong count. Stacked time and multiple-field kinds keep a map from outer key to such an
 * inner map. Subreader maps are merged into a caller-owned main map by adding counts, then sorted.
 */
package com.adventnet.logsearch.facet;

import com.adventnet.logsearch.index.util.MapUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.util.OpenBitSetDISI;

public enum FacetingType {
    TIME_FACETING {
        @Override
        public void doFacting(IndexReader reader, OpenBitSetDISI searchTermBits, Query[] timeQueryArr, MEFacetResult resultObj, String... facetFieldName) {
            // Only the time queries drive this count; facetFieldName is accepted but not passed
            // on.
            NewFacetingImpl.doTimeFaceting(reader, searchTermBits, timeQueryArr, resultObj);
        }

        @Override
        public Object formatData(String val, SimpleDateFormat valPattern, SimpleDateFormat expectedPattern) {
            try {
                // valPattern must match the stored value. With no expectedPattern the result is
                // epoch milliseconds as a Long; otherwise it is a reformatted String.
                Date date = valPattern.parse(val);
                if (expectedPattern != null) {
                    return expectedPattern.format(date);
                }
                return date.getTime();
            } catch (ParseException ex) {
                Logger.getLogger(FacetingType.class.getName()).log(Level.SEVERE, null, ex);
                // A parse failure is logged and the raw string is returned, so callers may receive
                // either a Long or a String from this method.
                return val;
            }
        }

        @Override
        public void mergeSubreaderMap(Map mainMap, Map subreaderMap) {
            mergeMapByKeys(mainMap, subreaderMap);
        }

        @Override
        public Map getSortedResultMap(Map resultMap, int reqResults, boolean topResults) {
            // Key order comes from the TreeMap's natural ordering. reqResults and topResults are
            // ignored, so nothing is trimmed or sorted by count here.
            return new TreeMap(resultMap);
        }

        @Override
        public Sort getSortObjForSearch(boolean topResult) {
            // Ascending TIME only, so hits come back oldest first whatever topResult is.
            return new Sort(new SortField("TIME", SortField.Type.LONG, false));
        }
    },
    STACKED_TIME_FACETING {
        @Override
        public void doFacting(IndexReader reader, OpenBitSetDISI searchTermBits, Query[] timeQueryArr, MEFacetResult resultObj, String... facetFieldName) {
            NewFacetingImpl.doStackedTimeFaceting(reader, searchTermBits, timeQueryArr, resultObj, facetFieldName);
        }

        @Override
        public Object formatData(String val, SimpleDateFormat valPattern, SimpleDateFormat expectedPattern) {
            try {
                Date date = valPattern.parse(val);
                if (expectedPattern != null) {
                    return expectedPattern.format(date);
                }
                return date.getTime();
            } catch (ParseException ex) {
                Logger.getLogger(FacetingType.class.getName()).log(Level.SEVERE, null, ex);
                return val;
            }
        }

        @Override
        public void mergeSubreaderMap(Map mainMap, Map subreaderMap) {
            // A two-level merge. An outer key already in the main map has its inner counts added
            // key by key. A new outer key stores the subreader's own inner map object, so later
            // merges update that same object.
            Iterator<Map.Entry<String, Map<String, AtomicLong>>> subreaderItr = subreaderMap.entrySet().iterator();
            while (subreaderItr.hasNext()) {
                Map.Entry<String, Map<String, AtomicLong>> entry = subreaderItr.next();
                Map<String, AtomicLong> mainMapVal = (Map<String, AtomicLong>) mainMap.get(entry.getKey());
                if (mainMapVal != null) {
                    mergeMapByKeys(mainMapVal, entry.getValue());
                } else {
                    mainMap.put(entry.getKey(), entry.getValue());
                }
            }
        }

        @Override
        public Map getSortedResultMap(Map resultMap, int reqResults, boolean topResults) {
            // Outer keys come out in natural order and each inner map is replaced by a
            // count-sorted copy. reqResults is unused, so inner maps are not truncated.
            TreeMap sortedMap = new TreeMap(resultMap);
            Iterator itr = sortedMap.entrySet().iterator();

            while (itr.hasNext()) {
                Map.Entry entry = (Map.Entry) itr.next();
                String timeKey = (String) entry.getKey();
                Map<String, AtomicLong> facetMap = (Map<String, AtomicLong>) entry.getValue();

                // topResults true orders counts largest first, and false orders them smallest
                // first.
                Map<String, AtomicLong> sortedResults = topResults == true ? MapUtils.sortDescByAtomicLongValues(facetMap) : MapUtils.sortAscByAtomicLongValues(facetMap);

                // Replacing a value for a key already being iterated is not a structural change,
                // so the TreeMap iterator stays valid.
                sortedMap.put(timeKey, sortedResults);
            }
            return sortedMap;
        }

        @Override
        public Sort getSortObjForSearch(boolean topResult) {
            SortField[] sortField = new SortField[2];
            sortField[0] = new SortField("TIME", SortField.Type.LONG, false);
            // TIME ascending is the primary key. Within one time value, count is reversed when
            // topResult is true, giving the highest counts first.
            sortField[1] = new SortField("count", SortField.Type.LONG, topResult);
            return new Sort(sortField);
        }

    },
    SINGLE_FIELD_FACETING {
        @Override
        public void doFacting(IndexReader reader, OpenBitSetDISI searchTermBits, Query[] timeQueryArr, MEFacetResult resultObj, String... facetFieldName) {
            // A null time query array means the term counts are not restricted by time.
            NewFacetingImpl.doAdvTermFaceting(reader, searchTermBits, null, resultObj, facetFieldName);
        }

        @Override
        public Map getSortedResultMap(Map resultMap, int reqResults, boolean topResults) {
            Map<String, AtomicLong> sortedResults = topResults == true ? MapUtils.sortDescByAtomicLongValues(resultMap) : MapUtils.sortAscByAtomicLongValues(resultMap);
            // Sorting comes before MapUtils.getTop, so the entries limited by reqResults are the
            // highest counts when topResults is true and the lowest otherwise.
            return MapUtils.getTop(sortedResults, reqResults);
        }

        @Override
        public Object formatData(String val, SimpleDateFormat valPattern, SimpleDateFormat expectedPattern) {
            // Field values are returned unchanged, so both patterns may be null.
            return val;
        }

        @Override
        public void mergeSubreaderMap(Map mainMap, Map subreaderMap) {
            mergeMapByKeys(mainMap, subreaderMap);
        }

        @Override
        public Sort getSortObjForSearch(boolean topResult) {
            // The reverse flag follows topResult, matching the ordering later applied by
            // getSortedResultMap.
            return new Sort(new SortField("count", SortField.Type.LONG, topResult));
        }
    },
    MULTIPLE_FIELD_FACETING {
        @Override
        public void doFacting(IndexReader reader, OpenBitSetDISI searchTermBits, Query[] timeQueryArr, MEFacetResult resultObj, String... facetFieldName) {
            // This makes the same call as SINGLE_FIELD_FACETING; the nested map shape is what the
            // merge and sort methods below expect.
            NewFacetingImpl.doAdvTermFaceting(reader, searchTermBits, null, resultObj, facetFieldName);
        }

        @Override
        public Map getSortedResultMap(Map resultMap, int reqResults, boolean topResults) {
            TreeMap sortedMap = new TreeMap(resultMap);
            Iterator itr = sortedMap.entrySet().iterator();

            while (itr.hasNext()) {
                Map.Entry entry = (Map.Entry) itr.next();
                // The key is the outer facet key, not a time value. Inner maps are sorted by
                // count, but reqResults does not limit them.
                String timeKey = (String) entry.getKey();
                Map<String, AtomicLong> facetMap = (Map<String, AtomicLong>) entry.getValue();

                Map<String, AtomicLong> sortedResults = topResults == true ? MapUtils.sortDescByAtomicLongValues(facetMap) : MapUtils.sortAscByAtomicLongValues(facetMap);

                sortedMap.put(timeKey, sortedResults);
            }
            return sortedMap;
        }

        @Override
        public Object formatData(String val, SimpleDateFormat valPattern, SimpleDateFormat expectedPattern) {
            return val;
        }

        @Override
        public void mergeSubreaderMap(Map mainMap, Map subreaderMap) {
            // Same nested merge as STACKED_TIME_FACETING, so an inner map taken from a subreader
            // becomes owned by the main map.
            Iterator<Map.Entry<String, Map<String, AtomicLong>>> subreaderItr = subreaderMap.entrySet().iterator();
            while (subreaderItr.hasNext()) {
                Map.Entry<String, Map<String, AtomicLong>> entry = subreaderItr.next();
                Map<String, AtomicLong> mainMapVal = (Map<String, AtomicLong>) mainMap.get(entry.getKey());
                if (mainMapVal != null) {
                    mergeMapByKeys(mainMapVal, entry.getValue());
                } else {
                    mainMap.put(entry.getKey(), entry.getValue());
                }
            }
        }

        @Override
        public Sort getSortObjForSearch(boolean topResult) {
            return new Sort(new SortField("count", SortField.Type.LONG, topResult));
        }

    };

    /**
     * Adds each subreader count into the main map in place. Example: main {a:3} and subreader
     * {a:2, b:5} become main {a:5, b:5}. A new key gets a fresh AtomicLong, so the main map does
     * not share that subreader's counter. Sums beyond Long.MAX_VALUE wrap around, because
     * addAndGet does not check for overflow.
     */
    private static void mergeMapByKeys(Map<String, AtomicLong> mainMap, Map<String, AtomicLong> subreaderMap) {
        Iterator<Map.Entry<String, AtomicLong>> itr = subreaderMap.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, AtomicLong> entry = itr.next();
            AtomicLong mainHits = mainMap.get(entry.getKey());
            if (mainHits != null) {
                mainHits.addAndGet(entry.getValue().get());
            } else {
                mainHits = new AtomicLong(entry.getValue().get());
                mainMap.put(entry.getKey(), mainHits);
            }
        }
    }

    /**
     * topResult chooses descending count order where a constant sorts by count.
     */
    public abstract Sort getSortObjForSearch(boolean topResult);

    /**
     * resultMap is the merged map built by mergeSubreaderMap, and its shape depends on the
     * constant.
     */
    public abstract Map getSortedResultMap(Map resultMap, int reqResults, boolean topResults);

    public abstract Object formatData(String val, SimpleDateFormat valPattern, SimpleDateFormat expectedPattern);

    /**
     * Results are written into resultObj; nothing is returned.
     */
    public abstract void doFacting(IndexReader reader, OpenBitSetDISI searchTermBits, Query[] timeQueryArr, MEFacetResult resultObj, String... facetFieldName);

    /**
     * mainMap is changed in place and subreaderMap is only read, though nested kinds may store its
     * inner maps.
     */
    public abstract void mergeSubreaderMap(Map mainMap, Map subreaderMap);
}
