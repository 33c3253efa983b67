package com.adventnet.logsearch.index.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Ordering helpers for facet count maps (value to count). None of them changes its input;
 * each returns a new LinkedHashMap in the stated order. Equal counts keep the input order.
 */
public class MapUtils
{
    private static final Comparator<Map.Entry<String, AtomicLong>> ASC_BY_COUNT = new Comparator<Map.Entry<String, AtomicLong>>() {
        @Override
        public int compare(Map.Entry<String, AtomicLong> e1, Map.Entry<String, AtomicLong> e2) {
            return Long.compare(e1.getValue().get(), e2.getValue().get());
        }
    };

    private static final Comparator<Map.Entry<String, AtomicLong>> DESC_BY_COUNT = Collections.reverseOrder(ASC_BY_COUNT);

    private MapUtils() {
    }

    /** Returns the entries ordered by count, highest first. */
    public static Map<String, AtomicLong> sortDescByAtomicLongValues(Map<String, AtomicLong> map) {
        return sortedCopy(map, DESC_BY_COUNT);
    }

    /** Returns the entries ordered by count, lowest first. */
    public static Map<String, AtomicLong> sortAscByAtomicLongValues(Map<String, AtomicLong> map) {
        return sortedCopy(map, ASC_BY_COUNT);
    }

    /** Returns the first n entries of the map in its iteration order (all of them if n >= size). */
    public static Map<String, AtomicLong> getTop(Map<String, AtomicLong> sortedMap, int n) {
        Map<String, AtomicLong> top = new LinkedHashMap<String, AtomicLong>();
        Iterator<Map.Entry<String, AtomicLong>> itr = sortedMap.entrySet().iterator();
        while (top.size() < n && itr.hasNext()) {
            Map.Entry<String, AtomicLong> entry = itr.next();
            top.put(entry.getKey(), entry.getValue());
        }
        return top;
    }

    /** Returns two maps: [0] the n highest counts, highest first; [1] the n lowest counts, lowest first. */
    public static List<Map<String, AtomicLong>> getTopAndLeastMapsInList(Map<String, AtomicLong> map, int n) {
        List<Map<String, AtomicLong>> result = new ArrayList<Map<String, AtomicLong>>(2);
        result.add(getTop(sortDescByAtomicLongValues(map), n));
        result.add(getTop(sortAscByAtomicLongValues(map), n));
        return result;
    }

    private static Map<String, AtomicLong> sortedCopy(Map<String, AtomicLong> map, Comparator<Map.Entry<String, AtomicLong>> order) {
        List<Map.Entry<String, AtomicLong>> entries = new ArrayList<Map.Entry<String, AtomicLong>>(map.entrySet());
        Collections.sort(entries, order);
        Map<String, AtomicLong> sorted = new LinkedHashMap<String, AtomicLong>();
        for (Map.Entry<String, AtomicLong> entry : entries) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted;
    }
}
