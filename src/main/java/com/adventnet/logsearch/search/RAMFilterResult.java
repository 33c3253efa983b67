package com.adventnet.logsearch.search;

import com.adventnet.logsearch.index.api.LogIndexingAPI;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.memory.MemoryIndex;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Query;

/**
 * FilterResult for a direct query (LuceneCriteria.setDirectQuery): a row matches when the direct query finds
 * it in a one-row in-memory index holding the row's columns by name, the row's message as MSGFIELD and the
 * document's other stored fields (LOGTYPE, ...). Free text goes to MSGFIELD, as in the batch query.
 */
public class RAMFilterResult extends FilterResult {

    private final MemoryIndex rowIndex = new MemoryIndex();
    private final Analyzer analyzer = LogIndexingAPI.getInstance().getAnalyzer(false);
    private final Query query;

    /**
     * @throws ParseException when the direct query does not parse
     */
    public RAMFilterResult(BatchResult batchRes, Document doc, LuceneCriteria lc, int pageLength, int indexId, int docId,
            int rowIdentifier, int direction, String logType) throws ParseException {
        super(batchRes, doc, lc, pageLength, indexId, docId, rowIdentifier, direction, logType, null, Collections.<String>emptySet());
        setMsgField(doc.get("MSGFIELD"));
        // setDirectQuery upper-cases every field but the severity one it strips from the base query
        String queryStr = lc.getDirectQuery().replaceAll("(?i)\\bseverity:", "SEVERITY:");
        QueryParser parser = LogSearchAPI.getQueryParserInstance(new String[]{"MSGFIELD"}, false);
        parser.setDefaultOperator(lc.getParserOperator());
        query = parser.parse(queryStr);
    }

    /** False when the document's logType has neither a column nor a document field for some field of the query. */
    public boolean isSearchable() {
        if (names == null) {
            return false;
        }
        for (Object field : lc.getSearchFields()) {
            if (!names.contains(field) && doc.get((String) field) == null) {
                return false;
            }
        }
        return true;
    }

    @Override
    boolean matches(String row, String[] cols, String msg) {
        Map<String, String> fields = new HashMap<String, String>();
        for (IndexableField field : doc.getFields()) {
            fields.put(field.name(), field.stringValue());
        }
        fields.remove("FIELD");
        fields.remove("MSGFIELD");
        if (msg != null) {
            fields.put("MSGFIELD", msg);
        }
        for (int i = 0; i < cols.length && i < names.size(); i++) {
            fields.put((String) names.get(i), cols[i]);
        }
        rowIndex.reset();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            rowIndex.addField(field.getKey(), field.getValue(), analyzer);
        }
        return rowIndex.search(query) > 0.0f;
    }
}
