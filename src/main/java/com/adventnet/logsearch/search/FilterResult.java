package com.adventnet.logsearch.search;

import com.adventnet.logsearch.index.api.LogIndexingAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.Highlighter;

/**
 * Picks the matching rows of one batch document (BatchSearch) and adds them to the BatchResult page.
 * <p>
 * The document's FIELD holds rows joined by the line delimiter, each row the columns of its logType
 * (LogIndexingAPI.getFieldNameMap) joined by the field delimiter; MSGFIELD, when present, holds one
 * message per row joined by the message delimiter.
 * <p>
 * Rows are numbered by position in forward order, which follows the document order of BatchSearch:
 * newest row first (the last one written), or oldest first when the search runs on ascending doc ids.
 * Forward (+1) scans positions rowIdentifier, rowIdentifier+1, ...; reverse (-1) scans
 * rowIdentifier-1 down to 0 (so 1000 means every row of a document of up to 1000 rows).
 * The page's start pointer is the position of its first row in forward order (a reverse search
 * from it continues just before it), and its end pointer is one past its last row (a forward
 * search from it continues just after it).
 */
public class FilterResult {

    private final BatchResult batchRes;
    final Document doc;
    final LuceneCriteria lc;
    /** The column names of the document's logType, null when the logType is unknown. */
    final List names;
    private final int pageLength, indexId, docId, rowIdentifier, direction;
    private final String logType;
    private final Query highlightQuery;
    private final Set<String> highlightFields;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss");
    private String msgField;
    private TimeFilter timeFilter;

    /**
     * @param logType the document's logType, lower-cased by BatchSearch; looked up in the field name map ignoring case
     */
    public FilterResult(BatchResult batchRes, Document doc, LuceneCriteria lc, int pageLength, int indexId, int docId,
            int rowIdentifier, int direction, String logType, Query highlightQuery, Set<String> highlightFields) {
        this.batchRes = batchRes;
        this.doc = doc;
        this.lc = lc;
        this.pageLength = pageLength;
        this.indexId = indexId;
        this.docId = docId;
        this.rowIdentifier = rowIdentifier;
        this.direction = direction;
        Map<String, List> fieldNameMap = LogIndexingAPI.getInstance().getFieldNameMap();
        // Takes the key's case from the map. If no key matches, the name is looked up as it was
        // passed in.
        for (String key : fieldNameMap.keySet()) {
            if (key.equalsIgnoreCase(logType)) {
                logType = key;
                break;
            }
        }
        this.logType = logType;
        this.names = fieldNameMap.get(logType);
        this.highlightQuery = highlightQuery;
        this.highlightFields = highlightFields;
    }

    /** The document's MSGFIELD: the rows' messages joined by the message delimiter. */
    public void setMsgField(String msgField) {
        this.msgField = msgField;
    }

    /** Keeps only the rows whose time column lies in the filter's range. */
    public void setTimeFilter(TimeFilter timeFilter) {
        this.timeFilter = timeFilter;
    }

    /**
     * Scans the document, adds the matching rows to the page until it holds pageLength rows and moves the page pointers.
     * @return the number of rows added from this document
     */
    public int getMatchCount() {
        // An unknown logType adds no rows and leaves the page pointers as they were.
        if (names == null) {
            return 0;
        }
        // Delimiters are quoted because they may hold regex metacharacters. split drops trailing
        // empty rows.
        String[] rows = doc.get("FIELD").split(Pattern.quote(lc.getLineDelimiter()));
        // Without MSGFIELD every row gets a null message.
        String[] msgs = msgField == null ? new String[0] : msgField.split(Pattern.quote(lc.getMsgDelimiter()));
        Pattern fieldSplit = Pattern.compile(Pattern.quote(lc.getFieldDelimiter()));
        Highlighter highlighter = lc.isHighlightResults() ? SearchData.getNewHighlighter(highlightQuery) : null;
        boolean forward = direction > 0;
        int n = rows.length;
        int count = 0;
        // Reverse starts just below rowIdentifier, capped at the row count: n = 4 with
        // rowIdentifier 1000 scans 3, 2, 1, 0. A forward start at or past n scans nothing. The
        // page count includes rows from earlier documents, so the scan stops when the page is
        // full.
        for (int pos = forward ? rowIdentifier : Math.min(rowIdentifier, n) - 1;
                pos >= 0 && pos < n && batchRes.getSearchCount() < pageLength; pos += direction) {
            // In descending order, position 0 is the last row stored: with n = 4, position 0 reads
            // rows[3].
            int idx = lc.isSearchOnDocIdASC() ? pos : n - 1 - pos;
            // Limit -1 keeps trailing empty columns so column indexes stay aligned with names.
            String[] cols = fieldSplit.split(rows[idx], -1);
            String msg = idx < msgs.length ? msgs[idx] : null;
            if (!inTimeRange(cols) || !matches(rows[idx], cols, msg)) {
                continue;
            }
            // Read before addRow raises the page count.
            boolean first = batchRes.getSearchCount() == 0;
            addRow(rows[idx], cols, msg, idx, highlighter);
            count++;
            // Going back, each added row is inserted at the top and becomes the start. Going
            // forward, each row moves the end to one past it. The first row of a page sets both:
            // forward rows at positions 2 and 5 give start 2, end 6.
            if (first || !forward) {
                batchRes.setStartIndexID(indexId);
                batchRes.setStartDocID(docId);
                batchRes.setStartRowId(pos);
            }
            if (first || forward) {
                batchRes.setIndexID(indexId);
                batchRes.setDocID(docId);
                batchRes.setRowId(pos + 1);
            }
        }
        // A full page means more may follow. A page left short keeps endOfSearch as it was.
        if (batchRes.getSearchCount() >= pageLength) {
            batchRes.setEndOfSearch(false);
        }
        return count;
    }

    /** The row's TIME column, when present, must lie in the search's time range and in the time filter, if any. */
    private boolean inTimeRange(String[] cols) {
        // TIME is epoch ms text. A missing column or the text "null" passes this check.
        int timeIdx = names.indexOf("TIME");
        if (timeIdx >= 0 && timeIdx < cols.length && !"null".equals(cols[timeIdx])) {
            long time = Long.parseLong(cols[timeIdx]);
            Constraint[] timeCrit = lc.getTimeCriteria();
            // Both bounds are inclusive, and the first two time criteria must hold Long values.
            if (time < (Long) timeCrit[0].getValue() || time > (Long) timeCrit[1].getValue()) {
                return false;
            }
        }
        // A filter column missing from the row, or holding "null", passes.
        if (timeFilter == null || timeFilter.timeIndex >= cols.length || "null".equals(cols[timeFilter.timeIndex])) {
            return true;
        }
        long time = Long.parseLong(cols[timeFilter.timeIndex]);
        return time >= timeFilter.start && time <= timeFilter.end;
    }

    /** Whether the row matches the criteria: the resources, then the JSON criteria or else the search and message Constraints. */
    boolean matches(String row, String[] cols, String msg) {
        Constraint[] resCrit = lc.getResourceCriteria();
        // Resource criteria are ORed, so one matching resource suffices.
        if (resCrit.length > 0 && !matches(new Constraint(resCrit, 0), names, cols, row)) {
            return false;
        }
        JSONCriteriaHandler jsonCrit = lc.getJsonCritHandler();
        // When JSON criteria are set they alone decide; the search and message constraints are not
        // consulted.
        if (jsonCrit != null) {
            jsonCrit.setMessageVal(msg);
            try {
                return jsonCrit.isCriteriaMatched(names, cols, doc);
            } finally {
                // Runs even when matching throws, so the handler shared through lc does not keep
                // this row's message.
                jsonCrit.resetMessageVal();
            }
        }
        Constraint searchCrit = lc.getSearchCriteria();
        // Message leaves get no column names and so test the whole message. A missing message is
        // matched as "".
        Constraint msgCrit = lc.isMsgFieldAvail() ? lc.getMsgFieldCriteria() : null;
        return (searchCrit == null || matches(searchCrit, names, cols, row))
                && (msgCrit == null || matches(msgCrit, Collections.emptyList(), cols, msg == null ? "" : msg));
    }

    /**
     * Matches a Constraint tree, ignoring case. A leaf whose key is a column tests that column, any other
     * leaf the whole text. A '*' in the value matches any run of non-blank characters.
     */
    private static boolean matches(Constraint crit, List names, String[] cols, String text) {
        int searchCondition = crit.getSearchCondition();
        if (searchCondition != -1) {
            // OR returns true at the first match and AND returns false at the first miss. An empty
            // OR group is false and an empty AND group is true.
            boolean or = searchCondition == 0;
            for (Constraint child : crit.getSearchConstraintArr()) {
                if (matches(child, names, cols, text) == or) {
                    return or;
                }
            }
            return !or;
        }
        // A key that is not a column, or a column beyond this row's length, tests the whole text.
        int col = names.indexOf(crit.getKey());
        boolean isColumn = col >= 0 && col < cols.length;
        // Lower-cased and quoted, with each '*' closing the quote around \S*: "ab*c" gives
        // \Qab\E\S*\Qc\E. The text is lower-cased too, so matching ignores case.
        String value = Pattern.quote(String.valueOf(crit.getValue()).toLowerCase()).replace("*", "\\E\\S*\\Q");
        int condition = crit.getCondition();
        String regex;
        // Contains matches anywhere. Starts-with (3) only needs no word character before the value
        // and has no end anchor, so "err" matches "error" in a column as well.
        if (condition == 4 || condition == 7) {         // contains, not contains
            regex = value;
        } else if (condition == 3) {                    // a word starts with the value
            regex = "(?<!\\w)" + value;
        } else if (isColumn) {                          // equals, not equals: the whole column
            // The whole column must equal the value, wildcards aside.
            regex = "^" + value + "$";
        } else {                                        // equals, not equals: a whole word of the text
            // A whole word: "err" does not match "error".
            regex = "(?<!\\w)" + value + "(?!\\w)";
        }
        boolean found = Pattern.compile(regex).matcher((isColumn ? cols[col] : text).toLowerCase()).find();
        // Not-equals and not-contains invert the match, so they hold when the value is absent.
        return (condition == 2 || condition == 7) ? !found : found;
    }

    /** Adds the row to the page in the criteria's result format: appended going forward, inserted at the top going back. */
    private void addRow(String row, String[] cols, String msg, int rowIndex, Highlighter highlighter) {
        boolean forward = direction > 0;
        // Without view positions, every column is shown in its stored order.
        int[] viewPos = lc.getViewFieldPosForLogType(logType);
        if (viewPos.length == 0) {
            viewPos = new int[names.size()];
            for (int i = 0; i < viewPos.length; i++) {
                viewPos[i] = i;
            }
        }
        switch (lc.getResultFormat()) {
            case LIST_OF_MAP:
                Map<String, String> map = new LinkedHashMap<String, String>();
                for (int p : viewPos) {
                    // The map leaves out negative positions, while LIST_OF_LIST shows them as "-"
                    // so that the list keeps its column slots.
                    if (p >= 0) {
                        map.put((String) names.get(p), value(p, cols, highlighter));
                    }
                }
                map.put("Search Type", "Batch");
                if (forward) {
                    batchRes.addRow(map);
                } else {
                    // Inserted at the top so the page stays in forward order while scanning back.
                    batchRes.addRow(0, map);
                }
                break;
            case LIST_OF_LIST:
                List<String> list = new ArrayList<String>();
                for (int p : viewPos) {
                    list.add(value(p, cols, highlighter));
                }
                if (forward) {
                    batchRes.addListResultsInList(list);
                } else {
                    batchRes.addListResultsInList(0, list);
                }
                break;
            default: // the raw row, its index in the document, its raw log pointer (CATEGORY column) and its message
                int category = names.indexOf("CATEGORY");
                String path = category >= 0 && category < cols.length ? cols[category] : null;
                if (forward) {
                    batchRes.addMatchedRow(row);
                    batchRes.addMatchedID(rowIndex);
                    batchRes.addMatchedPath(path);
                    batchRes.setMessageVal(msg);
                } else {
                    batchRes.addMatchedRow(0, row);
                    batchRes.addMatchedID(0, rowIndex);
                    batchRes.addMatchedPath(0, path);
                    batchRes.setMessageVal(0, msg);
                }
        }
    }

    /** The shown value of column p: "-" when absent, TIME as a date, others highlighted when asked. */
    private String value(int p, String[] cols, Highlighter highlighter) {
        // Missing columns and the text "null" show as "-".
        if (p < 0 || p >= cols.length || "null".equals(cols[p])) {
            return "-";
        }
        String name = (String) names.get(p);
        if ("TIME".equals(name)) {
            return timeFormat.format(new Date(Long.parseLong(cols[p])));
        }
        if (highlighter == null) {
            return cols[p];
        }
        // A column not among the highlight fields is highlighted as FIELD, which holds every
        // column value.
        return SearchData.getHighLightedStr(highlighter, highlightQuery, highlightFields.contains(name) ? name : "FIELD", cols[p], true);
    }
}
