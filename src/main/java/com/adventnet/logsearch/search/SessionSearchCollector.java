package com.adventnet.logsearch.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;

/**
 * Collects the matches of a group-by second query whose stored group-by field value is
 * one of the values the first query returned.
 */
public class SessionSearchCollector extends Collector {

    private final String groupByField;
    private final Set<String> fieldSet;
    private final Set<Object> values;
    private final List<Integer> resultList = new ArrayList<Integer>();
    private AtomicReader reader;
    private int docBase = 0;

    /**
     * @param groupByField the stored field to compare
     * @param fieldValues the first query's group-by values; not modified
     */
    public SessionSearchCollector(String groupByField, List fieldValues) {
        this.groupByField = groupByField;
        this.fieldSet = Collections.singleton(groupByField);
        this.values = new HashSet<Object>(fieldValues);
    }

    @Override
    public void setScorer(Scorer scorer) throws IOException {
    }

    @Override
    public void collect(int doc) throws IOException {
        String value = reader.document(doc, fieldSet).get(groupByField);
        if (value != null && values.contains(value)) {
            resultList.add(docBase + doc);
        }
    }

    @Override
    public void setNextReader(AtomicReaderContext context) throws IOException {
        reader = context.reader();
        docBase = context.docBase;
    }

    @Override
    public boolean acceptsDocsOutOfOrder() {
        return false;
    }

    /** The top-level ids of the kept documents, ascending. */
    public List<Integer> getResultList() {
        return resultList;
    }
}
