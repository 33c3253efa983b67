/*
 * Collects the constraints of one log search (resources, a time range, log types, search terms,
 * field and message criteria) and builds a query text from them in a shared buffer. Constructors
 * write the resource clause first, and setLogTypeCriteria and setSimpleSearchTerm append further
 * clauses in the order they are called; toString then adds the time range to a copy of that
 * buffer. setDirectQuery takes a free-form query and uses regular expressions to split it into a
 * base query, a message part, a generic field part and named field values. Delimiter and
 * view-column lookups use per-instance values first and fall back to the LogIndexingAPI singleton.
 */
package com.adventnet.logsearch.search;

import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.util.LuceneConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Query;

public class LuceneCriteria {

    /**
     * Must be non-null when either constructor with arguments runs, since checkSpecialConditions
     * reads its length; each element's value is cast to String.
     */
    private Constraint[] resCrit = null;
    /**
     * toString reads index 0 as the range start and index 1 as the range end, so it needs at least
     * two entries.
     */
    private Constraint[] timeCrit = null;
    private Constraint searchCrit = null;
    private Constraint[] logTypeCrit = null;
    private Constraint luceneFieldCrit = null;
    private List resourceValueList = new ArrayList();
    private List logTypeList = new ArrayList();
    private String searchString = "";
    /**
     * Only logTypeString is initialised to an empty string here; resourceString stays null until
     * checkSpecialConditions assigns it.
     */
    private String resourceString, logTypeString = new String();
    /**
     * Stays AND unless the search is a simple search, in which case checkSpecialConditions
     * switches it to OR.
     */
    private QueryParser.Operator parserOperator = QueryParser.AND_OPERATOR;
    private boolean isSimpleSearch = false;
    private String simpleSearchTerm;
    /**
     * Grows only by appends from the constructors and setters, so clause order follows call order;
     * toString works on a copy and never adds to it.
     */
    private StringBuffer strBuff = new StringBuffer();
    private String luceneFieldString = new String();
    private boolean approxCountNeeded = true;
    private String lineDelimiter = null;
    private String fieldDelimiter = null;
    private String msgDelimiter = null;
    private boolean msgFieldAvail = false;
    private Constraint msgFieldCrit = null;
    private String msgFieldString = ""; //No I18N
    private TimeFilter[] timeFilters = null;
    private JSONCriteriaHandler jsonCritHandler = null;
    private Map<Long, String> formatIdVsTypeNameMap = null;
    private String origSearchQuery = null;
    private boolean searchOnDocIdASC = false;
    boolean isBatch = false;

    private static final Logger LOGGER = Logger.getLogger(LuceneCriteria.class.getName());

    public LuceneCriteria() {
    }

    /**
     * checkSpecialConditions runs before the original query is appended, so the resource clause
     * comes first in the buffer. With searchCrit null it returns right after the resource part,
     * and searchString is then taken from the batch query text.
     */
    public LuceneCriteria(Constraint[] resCrit, Constraint[] timeCrit, String origSearchQuery, String batchSearchQueryStr, JSONCriteriaHandler jsonCritHandler) {
        this.origSearchQuery = origSearchQuery;
        this.resCrit = resCrit;
        this.timeCrit = timeCrit;
        this.jsonCritHandler = jsonCritHandler;
        checkSpecialConditions();
        strBuff.append(origSearchQuery);
        searchString = batchSearchQueryStr;
    }

    /**
     * The fields are assigned before checkSpecialConditions because that method reads
     * isSimpleSearch and searchCrit.
     */
    public LuceneCriteria(Constraint[] resCrit, Constraint[] timeCrit, Constraint searchCrit, boolean isSimpleSearch) {
        this.resCrit = resCrit;
        this.timeCrit = timeCrit;
        this.searchCrit = searchCrit;
        this.isSimpleSearch = isSimpleSearch;
        checkSpecialConditions();
    }

    /**
     * With two resource values a and b, the buffer receives "( (RESOURCE:a)  OR  (RESOURCE:b) )"
     * and resourceString becomes "(a) OR (b)". An empty array gives "()" and an empty
     * resourceString.
     */
    private void checkSpecialConditions() {
        strBuff.append("(");
        StringBuffer resBuff = new StringBuffer();
        for (int i = 0; i < resCrit.length; i++) {
            String val = (String) resCrit[i].getValue();
            strBuff.append(" (RESOURCE:" + val + ") ");
            resBuff.append("(" + val + ")");
            resourceValueList.add(val);
            if (i < resCrit.length - 1) {
                strBuff.append(" OR ");
                resBuff.append(" OR "); //No I18N
            }
        }
        strBuff.append(")");
        resourceString = resBuff.toString();
        // For a simple search no term clause is added here; the terms are appended later by
        // setSimpleSearchTerm.
        if (isSimpleSearch) {
            parserOperator = QueryParser.OR_OPERATOR;
        } else {
            if (searchCrit == null) {
                return;
            }
            // The key-value text is appended right after the closing parenthesis of the resource
            // clause, with nothing placed between them.
            strBuff.append(searchCrit.getKeyValQueryStr());
            this.searchString = searchCrit.getSearchQueryStr(); // (key1:value1 OR key2:value2)
        }
    }

    /**
     * The term is lowercased and split on runs of whitespace, and each token becomes a FIELD
     * constraint with condition 1. For "Error  Disk" the tokens are "error" and "disk", searchCrit
     * becomes a compound constraint over both, and "( error disk )" is appended. An empty term
     * leaves searchCrit unchanged and appends nothing. A null term throws NullPointerException.
     */
    public void setSimpleSearchTerm(String searchTerm) throws IOException {

        this.simpleSearchTerm = searchTerm.toLowerCase(); //No I18N
        this.searchString = getSimpleSearchTerm();
        if (searchString.length() > 0) {
            String[] splitedStr = searchString.split("\\s+"); //No I18N
            Constraint[] crit = new Constraint[splitedStr.length];
            for (int i = 0; i < splitedStr.length; i++) {
                crit[i] = new Constraint("FIELD", splitedStr[i], 1, null);
            }
            // A single token is used directly as the constraint instead of being wrapped in a
            // compound one.
            if (splitedStr.length == 1) {
                searchCrit = crit[0];
            } else {
                searchCrit = new Constraint(crit, 0);
            }
            strBuff.append("( " + searchString + " )");
        }
    }

    public String getSimpleSearchTerm() {
        return simpleSearchTerm;
    }

    public String getSearchStr() {
        return searchString;
    }

    public String getResourceStr() {
        return resourceString;
    }

    public List getResourceValueList() {
        return resourceValueList;
    }

    public Constraint[] getResourceCriteria() {
        return resCrit;
    }

    public Constraint[] getTimeCriteria() {
        return timeCrit;
    }

    public QueryParser.Operator getParserOperator() {
        return parserOperator;
    }

    public boolean isSimpleSearch() {
        return isSimpleSearch;
    }

    /**
     * With time values 100 and 200 the result ends in " ( TIME:[100 TO 200] )". Because the clause
     * goes on a copy, repeated calls never stack time clauses.
     */
    public String toString() {
        StringBuffer strBuff = new StringBuffer(this.strBuff); //the time clause is added to a copy, each call
        strBuff.append(" ( TIME:["); //No I18N
        strBuff.append(timeCrit[0].getValue());
        strBuff.append(" TO ");
        strBuff.append(timeCrit[1].getValue() + "] )");
        return strBuff.toString();
    }
    private String logTypeKeyValueStr = null;

    /**
     * The search-string pass runs before the key-value string is built. The key-value string wraps
     * every constraint, excluded ones included, in one compound constraint with condition 0.
     */
    public void setLogTypeCriteria(Constraint[] logTypeCrit) {
        this.logTypeCrit = logTypeCrit;
        createLogTypeSearchStr();
        logTypeKeyValueStr = new Constraint(logTypeCrit, 0).getKeyValQueryStr();
    }

    public String getLogTypeKeyValueStr() {
        return logTypeKeyValueStr;
    }

    /**
     * A constraint with condition 2 becomes a NOT clause and is left out of logTypeList and
     * logTypeString; every other constraint becomes an "(OR  key:value)" clause and is recorded.
     */
    private void createLogTypeSearchStr() {
        strBuff.append("(");
        StringBuffer logTypeBuff = new StringBuffer();
        for (int i = 0; i < logTypeCrit.length; i++) {
            if (logTypeCrit[i].getCondition() == 2) {
                strBuff.append(" (NOT " + logTypeCrit[i].getKey() + ":" + logTypeCrit[i].getValue() + ") ");
            } else {
                String val = (String) logTypeCrit[i].getValue();
                strBuff.append(" (OR  " + logTypeCrit[i].getKey() + ":" + val + ") ");
                logTypeBuff.append("(" + val + ")");
                logTypeList.add(val);
                // The separator is added after every included value, and the trailing one is
                // trimmed off below.
                logTypeBuff.append(" OR "); //No I18N
            }
        }
        strBuff.append(")");
        // With x included and y excluded, logTypeBuff is "(x) OR ", lastIndexOf finds the
        // separator at 3, and logTypeString becomes "(x)". If every constraint is excluded the
        // buffer is empty, lastIndexOf returns -1, and the result is an empty string.
        int endIndex = logTypeBuff.length();
        if (logTypeBuff.lastIndexOf(" OR ") > 0) {
            endIndex = logTypeBuff.lastIndexOf(" OR ");
        }
        logTypeString = logTypeBuff.substring(0, endIndex);
    }

    public String getLogTypeStr() {
        return logTypeString;
    }

    public List getLogTypeList() {
        return logTypeList;
    }

    public Constraint[] getLogTypeCrit() {
        return logTypeCrit;
    }

    public int getLogTypeCritLength() {
        return logTypeCrit.length;
    }

    public void setLuceneFieldCriteria(Constraint luceneFieldCrit) {
        this.luceneFieldCrit = luceneFieldCrit;
        this.luceneFieldString = luceneFieldCrit.getKeyValQueryStr();
    }

    public String getluceneFieldStr() {
        return luceneFieldString;
    }

    public Constraint getLuceneFieldCrit() {
        return luceneFieldCrit;
    }

    /**
     * Marks the message field as present; setmsgFieldAvail can later override this flag without
     * clearing the criterion.
     */
    public void setMsgFieldCriteria(Constraint msgFieldCrit) {
        this.msgFieldCrit = msgFieldCrit;
        this.msgFieldAvail = true;
        this.msgFieldString = msgFieldCrit.getKeyValQueryStr();
    }

    public void setmsgFieldAvail(boolean val) {
        this.msgFieldAvail = val;
    }

    public String getMsgFieldStr() {
        return msgFieldString;
    }

    public Constraint getMsgFieldCriteria() {
        return msgFieldCrit;
    }

    public void setApproxCountNeeded(boolean need) {
        approxCountNeeded = need;
    }

    public boolean isApproxCountNeeded() {
        return approxCountNeeded;
    }

    public Constraint getSearchCriteria() {
        return this.searchCrit;
    }

    /**
     * A missing property leaves its delimiter null, so the matching getter falls back to the
     * LogIndexingAPI value.
     */
    public void setBatchDelimitors(Properties delimiters) {
        fieldDelimiter = delimiters.getProperty("FIELD_DELIMITER");
        lineDelimiter = delimiters.getProperty("LINE_DELIMITER");
        msgDelimiter = delimiters.getProperty("MSG_DELIMITER");
    }

    public String getFieldDelimiter() {
        if (fieldDelimiter != null) {
            return this.fieldDelimiter;
        } else {
            return LogIndexingAPI.getInstance().getFieldDelimiter();
        }
    }

    public String getLineDelimiter() {
        if (lineDelimiter != null) {
            return this.lineDelimiter;
        } else {
            return LogIndexingAPI.getInstance().getLineDelimiter();
        }
    }

    public String getMsgDelimiter() {
        if (msgDelimiter != null) {
            return this.msgDelimiter;
        } else {
            return LogIndexingAPI.getInstance().getMsgDelimiter();
        }
    }

    public boolean isMsgFieldAvail() {
        return msgFieldAvail;
    }

    /**
     * The array holds start and end pairs: {10, 20, 30, 40} gives two filters, (10, 20) and (30,
     * 40), both using the same timeIndex. An odd length throws ArrayIndexOutOfBoundsException on
     * the last element.
     */
    public void setTimeFilters(long[] longTimeFilters, int timeIndex) {
        timeFilters = new TimeFilter[longTimeFilters.length / 2];
        for (int i = 0; i < longTimeFilters.length; i += 2) {
            timeFilters[i / 2] = new TimeFilter(longTimeFilters[i], longTimeFilters[i + 1], timeIndex);
        }
    }

    public TimeFilter[] getTimeFilters() {
        return timeFilters;
    }
    private boolean isDirectQuery = false;
    private Map viewColumns = Collections.EMPTY_MAP;
    private List searchFields = new ArrayList();
    private boolean hasSeverity = false;
    private String fieldPart = null;
    private String msgPart = null;
    HashMap otherFields = new HashMap();
    private String directQuery;
    private String baseQuery;

    /**
     * The lists, map and field part filled here are never reset, so a second call on the same
     * instance adds to the results of the first.
     */
    public void setDirectQuery(String query) {
        directQuery = query;
        isDirectQuery = true;
        baseQuery = new String(query);

        // Flattens the field-name lists of all log types into one list; the lookup further down
        // compares uppercased names against it.
        List allFields = new ArrayList();
        Iterator iter = LogIndexingAPI.getInstance().getFieldNameMap().values().iterator();
        while (iter.hasNext()) {
            List fields = (List) iter.next();
            allFields.addAll(fields);
        }

        // Removes each severity clause from the base query without regard to case, along with a
        // leading or trailing and/or. In "error and severity:(high or low)" the match is "and
        // severity:(high or low)", which leaves "error ". directQuery keeps the clause.
        Pattern p = Pattern.compile("(?i)((and|or)?\\s*severity:(?:\\w+|\\([^\\)]+\\))\\s*(and|or)?)");
        Matcher m = p.matcher(directQuery);
        StringBuffer sb = new StringBuffer();
        String emptyString = "";
        while (m.find()) {
            m.appendReplacement(sb, emptyString);
            this.hasSeverity = true;
            LOGGER.log(Level.FINER, "has severity:{0}", Boolean.valueOf(hasSeverity));
        }
        m.appendTail(sb);
        baseQuery = sb.toString();
        LOGGER.log(Level.FINER, "INIT BASE QUERY: {0}", baseQuery);

        // Get only the fields
        p = Pattern.compile("(\\w+):");
        m = p.matcher(baseQuery);
        while (m.find()) {
            String field = m.group(1);
            if (allFields.contains(field.toUpperCase())) {
                baseQuery = baseQuery.replaceAll("\\b" + field + ":", "FIELD:");
            } else {
                baseQuery = baseQuery.replaceAll("\\b" + field + ":", field.toUpperCase() + ":");
            }
            directQuery = directQuery.replaceAll("\\b" + field + ":", field.toUpperCase() + ":");
            searchFields.add(field.toUpperCase());
        }
        // TIME is always listed as a searched field; SEVERITY is listed only when a severity
        // clause was removed above.
        searchFields.add("TIME");
        if (hasSeverity) {
            searchFields.add("SEVERITY");
        }
        // Only when the uppercase text "NOT" appears somewhere is the base query stripped of NOT
        // terms and of terms after a "-" followed by whitespace. Each term is a word, a quoted
        // phrase or a parenthesised group.
        if (baseQuery.indexOf("NOT") >= 0) // No i18N
        {
            baseQuery = baseQuery.replaceAll("NOT\\s+(\\w+|(\"[^\"]+\")|(\\([^\\)]+\\)))", "");
            baseQuery = baseQuery.replaceAll("-\\s+(\\w+|(\"[^\"]+\")|(\\([^\\)]+\\)))", "");
        }
        LOGGER.log(Level.FINER, "Original query : {0}", directQuery);
        LOGGER.log(Level.FINER, "Base query : {0}", baseQuery);

        // Deletes every field:value clause, together with any surrounding parenthesis and trailing
        // AND/OR, so only free text remains. MSGFIELD clauses are replaced by their value.
        // "FIELD:web1 AND disk full" leaves " disk full".
        p = Pattern.compile("\\(?([\\w]+):((\"[^\"]+\"|\\([^\\)]+\\)|\\[[^\\]]+\\]|[^\\s\\)]+)\\)?\\s*(?:AND|OR)?)"); // No I18N
        m = p.matcher(baseQuery);
        sb = new StringBuffer();
        while (m.find()) {
            String field = m.group(1);
            if ("MSGFIELD".equals(field)) {
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group(2)));
            } else {
                m.appendReplacement(sb, emptyString);
            }
        }
        m.appendTail(sb);
        msgPart = sb.toString();
        LOGGER.log(Level.FINER, "MESSAGE: {0}", msgPart);

        // Extract field query        
        p = Pattern.compile("([\\w]+):((\"[^\"]+\")|\\([^\\)]+\\)|\\[[^\\]]+\\]|[^\\s\\)]+)");
        m = p.matcher(baseQuery);
        while (m.find()) {
            if ("FIELD".equals(m.group(1))) {
                LOGGER.log(Level.FINER, "field:{0}", m.group(2));
                this.fieldPart = (this.fieldPart == null ? "" : this.fieldPart) + m.group(2) + " ";
            } else if (!"MSGFIELD".equals(m.group(1))) {
                LOGGER.log(Level.FINER, "others:{0}", m.group(2));
                otherFields.put(m.group(1), otherFields.containsKey(m.group(1)) ? otherFields.get(m.group(1)) + " " + m.group(2) : m.group(2));
            }
        }
        LOGGER.log(Level.FINER, "FIELD: {0}", this.fieldPart);
        LOGGER.log(Level.FINER, "OTHERS: {0}", otherFields);
        
    }

    public boolean isDirectQuery() {
        return isDirectQuery;
    }

    public boolean hasSeverity() {
        return hasSeverity;
    }

    public String getMessagePart() {
        return msgPart;
    }

    public String getFieldPart() {
        return fieldPart;
    }

    public HashMap getOtherFields() {
        return otherFields;
    }

    public String getBaseQuery() {
        return baseQuery;
    }

    public String getDirectQuery() {
        return directQuery;
    }

    public List getSearchFields() {
        return searchFields;
    }

    public void setViewColumns(Map viewColumns) {
        this.viewColumns = viewColumns;
    }

    public boolean isViewColumnsConfigured() {
        return viewColumns != null && !viewColumns.isEmpty();
    }

    /**
     * Returns a new map on each call: the global type-to-view-fields map, with this instance's
     * columns replacing the entries for matching types.
     */
    public Map getViewColumns() {
        Map typeVsViewColsMap = new HashMap(LogIndexingAPI.getInstance().getTypeVsViewFieldsMap());
        if (!this.viewColumns.isEmpty()) {
            typeVsViewColsMap.putAll(viewColumns);
        }
        return typeVsViewColsMap;
    }
    /**
     * While this list is empty, getViewFieldPosForLogType uses the configured view columns for the
     * log type.
     */
    private List selectedFields = Collections.EMPTY_LIST;

    public void setSelectedFields(List selectedFields) {
        this.selectedFields = selectedFields;
    }

    public List getSelectedFields() {
        return this.selectedFields;
    }

    public JSONCriteriaHandler getJsonCritHandler() {
        return jsonCritHandler;
    }
    private LuceneConstants.ResultFormat resultFormat = LuceneConstants.ResultFormat.LIST_OF_LIST;

    public void setResultFormat(LuceneConstants.ResultFormat resultFormat) {
        this.resultFormat = resultFormat;
    }

    public LuceneConstants.ResultFormat getResultFormat() {
        return this.resultFormat;
    }

    /**
     * Caches, per log type, the positions of the view fields within that type's indexed field
     * list.
     */
    private HashMap<String, int[]> logTypeVsViewFieldMap = new HashMap<String, int[]>();

    /**
     * For view fields [A, C] and indexed fields [A, B, C] the result is [0, 2], and a field that
     * is not indexed gets -1. If the type has no indexed list, the loop stops at once and the
     * array stays all zeros. The result is cached on first use, so later changes to the selected
     * fields or view columns do not affect log types already looked up.
     */
    public int[] getViewFieldPosForLogType(String logTypeVal) {
        if (!logTypeVsViewFieldMap.containsKey(logTypeVal)) {
            List viewFields = this.selectedFields;
            if (viewFields.isEmpty()) {
                List l = (List) this.getViewColumns().get(logTypeVal);
                if (l != null) {
                    viewFields = l;
                }
            }
            List indexedFields = (List) LogIndexingAPI.getInstance().getFieldNameMap().get(logTypeVal);
            int[] viewFieldIndexes = new int[viewFields.size()];
            for (int i = 0; i < viewFields.size(); i++) {
                if (indexedFields == null) {
                    break;
                }
                String field = (String) viewFields.get(i);
                viewFieldIndexes[i] = indexedFields.indexOf(field);
            }
            logTypeVsViewFieldMap.put(logTypeVal, viewFieldIndexes);
        }
        return logTypeVsViewFieldMap.get(logTypeVal);
    }
    private Query searchQuery = null;

    void setSearchQuery(Query searchQuery) {
        this.searchQuery = searchQuery;
    }

    Query getSearchQuery() {
        return this.searchQuery;
    }
    private Filter searchFilter = null;

    Filter getSearchFilter() {
        return searchFilter;
    }

    void setSearchFilter(Filter searchFilter) {
        this.searchFilter = searchFilter;
    }
    private boolean highlightResults = false;

    boolean isHighlightResults() {
        return highlightResults;
    }

    public void setHighlightResults(boolean highlightResults) {
        this.highlightResults = highlightResults;
    }
    private Set<String> excludeFields = Collections.emptySet();

    public void setExcludeFields(HashSet<String> excludeFields) {
        this.excludeFields = excludeFields;
    }

    public Set<String> getExcludeFields() {
        return excludeFields;
    }

    /**
     * Holds -1 until setResultRowNumberForAllFieldData is called.
     */
    private int resultRowNumber = -1;

    public void setResultRowNumberForAllFieldData(int resultRowNumber) {
        this.resultRowNumber = resultRowNumber;
    }

    public int getResultRowNumber() {
        return resultRowNumber;
    }

    public void setFormatIdVsTypeNameMap(Map<Long, String> formatIdVsTypeNameMap) {
        this.formatIdVsTypeNameMap = formatIdVsTypeNameMap;
    }

    public Map<Long, String> getFormatIdVsTypeNameMap() {
        return formatIdVsTypeNameMap;
    }

    public String getOrigSearchQuery() {
        return origSearchQuery;
    }

    public void searchOnDocIdASC(boolean docIdAsc) {
        this.searchOnDocIdASC = docIdAsc;
    }

    public boolean isSearchOnDocIdASC() {
        return this.searchOnDocIdASC;
    }
    private boolean indexDocIdsReq = false;

    public void setIndexDocIdsReq(boolean req) {
        this.indexDocIdsReq = req;
    }

    public boolean isIndexDocIdsReq() {
        return this.indexDocIdsReq;
    }

    private boolean isGroupBy = false;
    private String groupByField;
    private boolean isCalculate = false;
    List<String> calculateFieldList;

    public boolean isGroupBy() {

        return isGroupBy;

    }

    /**
     * Sets the group-by flag to true; no member shown here sets it back to false.
     */
    public void setGroupBy(String groupByField) {

        this.isGroupBy = true;
        this.groupByField = groupByField;

    }

    public String getGroupByField() {

        return groupByField;

    }

    /**
     * Sets the calculate flag to true together with the list; no member shown here clears it.
     */
    public void setCalculateField(List<String> calculateFieldList) {

        this.isCalculate = true;
        this.calculateFieldList = calculateFieldList;

    }

    public List<String> getCalculateField() {
        return calculateFieldList;
    }

    public boolean isCalculate() {
        return isCalculate;
    }

}
