/*
 * Turns a search criteria into a JSON tree and evaluates log records against it. The tree is
 * either passed in as is or built from a query string. To build it, the string is parsed into a
 * Lucene BooleanQuery and walked recursively. Groups become objects holding "isArr", "logic" and
 * "crit", and single conditions become leaves holding "key", "value" or "value1"/"value2", "condi"
 * and "type". The same walk appends to a shared builder, which yields a second query text kept in
 * batchSearchQuery. The finished tree is matched against a Map or against a column list with
 * values, with short-circuit AND/OR, and is also used to estimate hit counts from an IndexReader.
 */
package com.adventnet.logsearch.search;

import com.adventnet.logsearch.index.api.LogIndexingAPI;

import java.io.IOException;
import java.io.StringReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.TermRangeTermsEnum;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.BytesRef;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds one criteria tree in critObj; highlightFields and batchSearchQuery are
 * filled only when that tree is built from a query string by a constructor.
 */
public class JSONCriteriaHandler {

    /**
     * Codes stored under "logic" in a group object: AND stops at the first false child, OR at the
     * first true child.
     */
    private static final int AND = 111;
    private static final int OR = 100;
    /**
     * Condition codes stored under "condi" in a leaf; each switch in this class picks its
     * comparison by these values.
     */
    private static final int EQUALS = 1;
    private static final int NOT_EQUALS = 2;
    private static final int STARTS = 3;
    private static final int CONTAINS = 4;
    private static final int BETWEEN = 5;
    private static final int PARTIAL_EQUALS = 6;
    private static final int PARTIAL_CONTAINS = 7;
    private static final int NOT_STARTS = 8;
    private static final int NOT_CONTAINS = 9;
    private static final int NOT_BETWEEN = 10;
    private static final int LESS_THAN = 11;
    private static final int GREATER_THAN = 12;
    private static final int MATCHES = 13;
    private static final int NOT_MATCHES = 14;
    private static final int ENDS = 15;
    private static final int NOT_ENDS = 16;
    /**
     * Value type codes stored under "type"; NUM makes equality and range checks try a numeric
     * comparison first, STR keeps them textual.
     */
    private static final int NUM = 101;
    private static final int STR = 102;
    private static final int IP = 103;
    /**
     * Names used in the batch query text for any field outside DEFAULT_INDEX_FIELDS: MSG_FIELD for
     * MESSAGE, COMMON_FIELD for all others.
     */
    private static final String COMMON_FIELD = "FIELD";
    private static final String MSG_FIELD = "MSGFIELD";
    /**
     * Root of the criteria tree. An empty object means a MatchAllDocsQuery or a query string that
     * could not be parsed.
     */
    private JSONObject critObj = null;

    /**
     * Fields that keep their own name in the batch query text, and whose estimated counts are
     * scaled by batchCount in calculateApproxCount.
     */
    private static final List<String> DEFAULT_INDEX_FIELDS = Arrays.asList("HOSTNAME", "HOSTID", "HOSTTYPE", "APPID", "FORMATID");
    /**
     * Index fields tried in this order when a count is estimated for the MESSAGE key; the first
     * positive count wins.
     */
    private static final List<String> DEFAULT_MSG_FIELDS = Arrays.asList(MSG_FIELD, "RAWLOG");
    private static final Logger LOGGER = Logger.getLogger(JSONCriteriaHandler.class.getName());

    /**
     * Text built alongside the tree by getJSONObjForQueryStr; it stays empty when the tree is
     * given directly or parsing fails.
     */
    private String batchSearchQuery = "";

    /**
     * A severity name is replaced by its position in one of these lists before comparison, e.g.
     * "warning" becomes "1" for windows hosts and "4" for any other host type.
     */
    private static final List WIN_SEVERITY = Arrays.asList("error", "warning", "information", "success", "failure");
    private static final List SYS_SEVERITY = Arrays.asList("emergency", "alert", "critical", "error", "warning", "notice", "information", "debug");

    /**
     * The given tree is used without checks; a null tree makes every isCriteriaMatched call return
     * false.
     */
    public JSONCriteriaHandler(JSONObject jsonObj) {
        critObj = jsonObj;
        LOGGER.log(Level.FINER, " critObj is {1} got from constructor parameter", new Object[]{batchSearchQuery, critObj});
    }

    /**
     * Builds the tree with transformation enabled, so MESSAGE terms become CONTAINS and phrases or
     * wildcards become regex MATCHES leaves.
     */
    public JSONCriteriaHandler(String basicSearchQuery) throws IOException {
        critObj = getJSONObjForQueryStr(basicSearchQuery);
        LOGGER.log(Level.INFO, "batchQueryStr is {0} & critObj is {1}", new Object[]{batchSearchQuery, critObj});
    }

    /**
     * With ignoreTransform true, terms stay EQUALS, prefixes stay STARTS, and leading-star
     * wildcards become CONTAINS or ENDS instead of regex leaves.
     */
    public JSONCriteriaHandler(String basicSearchQuery, boolean ignoreTransform) throws IOException {
        critObj = getJSONObjForQueryStr(basicSearchQuery, ignoreTransform);
        LOGGER.log(Level.INFO, "batchQueryStr is {0} & critObj is {1}", new Object[]{batchSearchQuery, critObj});
    }

    public String getJSONString() {
        return critObj != null ? critObj.toString() : null;
    }

    public String getBatchSearchQuery() {
        // Each call rewrites the stored text, unwrapping a negated field clause from its braces,
        // e.g. "( -HOSTNAME:web1 )" becomes "-HOSTNAME:web1". The lazy group stops at the first
        // closing brace that follows.
        if (batchSearchQuery.length() > 0) {
            //This Pattern group is used to clear the unncessary Braces around the field name along with negate
            Pattern p = Pattern.compile("\\(\\s*(-\\w+:.+?)\\s*\\)");
            Matcher m = p.matcher(batchSearchQuery);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String replacement = m.group(1);
                m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
            }
            m.appendTail(sb);
            batchSearchQuery = sb.toString();
        }
        return batchSearchQuery;
    }

    /**
     * Field names, in their original case, of every leaf query met while the tree was built from a
     * query string.
     */
    private HashSet<String> highlightFields = new HashSet<String>();

    public HashSet<String> getHighlightingFieldSet() {
        return highlightFields;
    }

    /**
     * Matches the criteria against parallel column names and values; a null or empty column list
     * gives false.
     */
    public boolean isCriteriaMatched(List columnList, String[] colValues, Document luceneDoc) {
        if (critObj == null) {
            return false;
        }
        return checkMatching(columnList, colValues, critObj, luceneDoc);
    }
    
    /**
     * Looks up the column list for the log type from the indexing field name map; a null or
     * unknown log type leaves the list null, so the result is false.
     */
    public boolean isCriteriaMatched(String[] colValues, String logType, Document luceneDoc) {
        if (critObj == null) {
            return false;
        }
        List columnList=null;
        if (logType!=null){
            columnList = (List) LogIndexingAPI.getInstance().getFieldNameMap().get(logType);
        }
        return checkMatching(columnList, colValues, critObj, luceneDoc);
    }
    
    /**
     * When set, it is used as the MESSAGE value in column-based matching instead of the RAWLOG
     * column; resetMessageVal clears it before the next record.
     */
    private String msgVal = null;

    public void setMessageVal(String msg) {
        msgVal = msg;
    }

    public void resetMessageVal() {
        msgVal = null;
    }

    /**
     * Matches the criteria against a record held as field name to value; a missing tree or record
     * gives false.
     */
    public boolean isCriteriaMatched(Map data) {
        if (critObj == null || data == null) {
            return false;
        }
        return checkMatching(data, critObj);
    }

    /**
     * Recursive evaluation over a Map record. A "matchAll" flag or an empty "crit" array yields
     * true, because isMatched starts as true. A group's result is the result of the last child
     * evaluated. If an exception occurs, it is logged and the value reached so far is returned, so
     * a leaf with no "key" gives true.
     */
    private boolean checkMatching(Map data, JSONObject inputCritObj) {
        boolean isMatched = true;
        if (inputCritObj.optBoolean("matchAll")) {
            return isMatched;
        }
        try {
            boolean hasCritArr = inputCritObj.optBoolean("isArr");
            if (hasCritArr) {
                int logicOperator = inputCritObj.getInt("logic");
                JSONArray innerCrit = inputCritObj.getJSONArray("crit");
                for (int i = 0; i < innerCrit.length(); i++) {
                    JSONObject innerObj = innerCrit.getJSONObject(i);
                    isMatched = checkMatching(data, innerObj);
                    // Short-circuit, e.g. OR over children false, true, false stops at the second
                    // child with true; AND over true, false stops with false.
                    if ((isMatched && (logicOperator == OR)) || (!isMatched && (logicOperator == AND))) {
                        break; //No need to continue the loop further.
                    }
                }
            } else {
                String key = inputCritObj.getString("key");
                // LOGTYPE and TYPE are compared against the first present value of several record
                // fields instead of one field.
                if ("LOGTYPE".equals(key)) {
                    return handleMultiKeyBasedConstraint(inputCritObj, data, MULTIKEYS_FOR_LOGTYPE);
                } else if ("TYPE".equals(key)) {
                    return handleMultiKeyBasedConstraint(inputCritObj, data, MULTIKEYS_FOR_TYPE);
                } else {
                    Object mapValue = data.get(key);
                    // A missing MESSAGE falls back to RAWLOG. Any other missing value becomes the
                    // text "null", so conditions are tested against that literal word.
                    if (mapValue == null) {
                        if ("MESSAGE".equals(key)) {
                            mapValue = data.get("RAWLOG");
                        }
                        mapValue = (mapValue == null) ? "null" : mapValue;
                    }
                    // The host type chooses the severity table in isCriteriaMatched; a record
                    // without HOSTTYPE is treated as "application" and so uses SYS_SEVERITY.
                    String hostTypeStr = (String) data.get("HOSTTYPE");
                    if (hostTypeStr == null) {
                        hostTypeStr = "application";
                    }
                    isMatched = isCriteriaMatched(inputCritObj, mapValue.toString(), hostTypeStr.toLowerCase());
                    LOGGER.log(Level.FINER, "In JSONCritHanler, key = {0} && isMatched = {1}, logs value = {2}", new Object[]{key, isMatched, mapValue});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.log(Level.WARNING, "Got Exception during checkMatching for JSONCritObj{0}", inputCritObj);
            e.printStackTrace();
        }
        return isMatched;
    }

    /**
     * Recursive evaluation over column names and values, optionally backed by a stored Lucene
     * document. An empty criteria object matches. "isArr" is read with getBoolean, so a leaf
     * without it raises an exception that is caught, leaving the result true.
     */
    private boolean checkMatching(List columnList, String[] colValues, JSONObject inputCritObj, Document luceneDoc) {
        if ((columnList == null) || (columnList.isEmpty())) {
            return false;
        }
        boolean isMatched = true;
        try {
            if (inputCritObj.length() == 0) {
                return true;
            }
            boolean hasCritArr = inputCritObj.getBoolean("isArr");
            if (hasCritArr) {
                int logicOperator = inputCritObj.getInt("logic");
                JSONArray innerCrit = inputCritObj.getJSONArray("crit");
                for (int i = 0; i < innerCrit.length(); i++) {
                    JSONObject innerObj = innerCrit.getJSONObject(i);
                    isMatched = checkMatching(columnList, colValues, innerObj, luceneDoc);
                    if ((isMatched && (logicOperator == OR)) || (!isMatched && (logicOperator == AND))) {
                        break; //No need to continue the loop further.
                    }
                }
            } else {
                String key = inputCritObj.getString("key");
                // The value is resolved in order. A column present in the list uses its value. A
                // MESSAGE key uses msgVal, then the RAWLOG column. Any other key uses the stored
                // document field. If none of these applies, the value is "null". All resolved
                // values are lowercased.
                int index = columnList.indexOf(key);
                String mapValue;
                if (index < 0) {
                    if ("MESSAGE".equals(key)) {
                        if (msgVal != null) {
                            mapValue = msgVal.toLowerCase();
                        } else {
                            if ((index = columnList.indexOf("RAWLOG")) > -1) {
                                mapValue = colValues[index].toLowerCase();
                            } else {
                                mapValue = "null";
                            }
                        }
                    } else if (luceneDoc != null && luceneDoc.get(key) != null) {
                        mapValue = luceneDoc.get(key).toLowerCase();
                    } else {
                        mapValue = "null";
                    }
                } else if (index >= colValues.length) {
                    if ("MESSAGE".equals(key)) {
                        if (msgVal != null) {
                            mapValue = msgVal.toLowerCase();
                        } else {
                            if ((index = columnList.indexOf("RAWLOG")) > -1) {
                                mapValue = colValues[index].toLowerCase();
                            } else {
                                mapValue = "null";
                            }
                        }
                    } else {
                        mapValue = "null";
                    }
                } else {
                    mapValue = colValues[index].toLowerCase();
                }
                // No host type is passed here, so severity names are not converted to numbers for
                // column-based records.
                isMatched = isCriteriaMatched(inputCritObj, mapValue);
                LOGGER.log(Level.FINER, "In JSONCritHanler, key = {0} && isMatched = {1}, Log\'s Value = {2}", new Object[]{key, isMatched, mapValue});
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Got Exception during checkMatching for JSONCritObj {0}", inputCritObj);
            e.printStackTrace();
        }
        return isMatched;
    }

    /**
     * Record fields tried in order for a LOGTYPE constraint; the first non-null value is the one
     * compared.
     */
    private static final String[] MULTIKEYS_FOR_LOGTYPE = new String[]{"FORMATID", "HOSTTYPE"};

    private static final String[] MULTIKEYS_FOR_TYPE = new String[]{"TYPE", "FACILITY"};

    /**
     * The criteria value is split on commas followed by optional spaces. The first present record
     * value must equal one entry, ignoring case. For example, "Windows, Linux" against HOSTTYPE
     * "linux" gives true, and NOT_EQUALS inverts it to false. "any" matches only under EQUALS. A
     * record holding none of the keys, or any exception, gives false under either condition.
     */
    private boolean handleMultiKeyBasedConstraint(JSONObject inputCritObj, Map data, String[] multiKeys) {
        boolean status = false;
        int condition = EQUALS;
        try {
            String value = inputCritObj.getString("value").toLowerCase();
            condition = inputCritObj.getInt("condi");
            if ("any".equals(value)) {
                status = (condition == EQUALS);
            } else {
                List criteriaArr = Arrays.asList(value.split(",\\s*"));
                Object logVal = null;
                for (String key : multiKeys) {
                    logVal = data.get(key);
                    if (logVal != null) {
                        break;
                    }
                }
                if (logVal != null) {
                    status = criteriaArr.contains((logVal + "").toLowerCase());
                    status = (condition == NOT_EQUALS) ? !status : status;
                }
                LOGGER.log(Level.FINER, "In handleLogTypeConstraint, given multikey(logtype/type/severity) criteria = {0} and log data = {1} and matching status = {2}",
                        new Object[]{criteriaArr, data, status});
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return status;
    }

    /**
     * Delegates with no host type, which skips the severity name conversion.
     */
    private boolean isCriteriaMatched(JSONObject inputCritObj, String mapValue) {
        return isCriteriaMatched(inputCritObj, mapValue, null);
    }

    /**
     * Evaluates one leaf. The record value and the criteria values are both lowercased, so
     * comparisons ignore case. The value is split on plain commas, and only some conditions trim
     * each part. For example, "a, b" gives "a" and " b": EQUALS and STARTS match "b" after
     * trimming, but CONTAINS and ENDS search for " b" with its space. Any exception leaves
     * isMatched at its last assigned value, which starts as false.
     */
    private boolean isCriteriaMatched(JSONObject inputCritObj, String mapValue, String hostType) {
        mapValue = mapValue.toLowerCase();
        boolean isMatched = false;
        try {
            int condition = inputCritObj.getInt("condi");
            String value = null;
            String value2 = null;
            if ((condition == BETWEEN) || (condition == NOT_BETWEEN)) {
                value = inputCritObj.getString("value1").toLowerCase();
                value2 = inputCritObj.getString("value2").toLowerCase();
            } else {
                value = inputCritObj.getString("value").toLowerCase();
            }
            int type = inputCritObj.getInt("type");
            LOGGER.log(Level.FINER, "In JSONCritHanler, condition value = {0} && condition = {1} && type = {2} && input value = {3}", new Object[]{value, condition, type, mapValue});
            /** Handling Multi Value Constraints **/
            String keyInLower = inputCritObj.getString("key").toLowerCase();
            // "any" on a severity, type or logtype key matches every record, whatever the
            // condition.
            List multiValueKeys = Arrays.asList("severity", "type", "logtype");
            if ("any".equals(value) && multiValueKeys.contains(keyInLower)) {
                return true;
            }
            List<String> valueArr = Arrays.asList(value.trim().split(","));
            //Converting severity words to their index numbers based on the host type
            if ("severity".equals(keyInLower) && hostType != null) {
                // Converts each severity name to its table position. Names not found are kept
                // unchanged, e.g. "error,critical" on a windows host becomes "0" and "critical".
                List sevCritVal = new ArrayList();
                for (String sev : valueArr) {
                    int sevIndex = -1;
                    if ("windows".equals(hostType)) {
                        sevIndex = WIN_SEVERITY.indexOf(sev.trim());
                    } else {
                        sevIndex = SYS_SEVERITY.indexOf(sev.trim());
                    }
                    if (sevIndex < 0) {
                        sevCritVal.add(sev);
                    } else {
                        sevCritVal.add(sevIndex + "");
                    }
                }
                valueArr = sevCritVal;
                LOGGER.log(Level.FINER, "Given Severity Criteria Values : {0}", valueArr);
            }
            /** Comparing the LogValue with Criteria given value based on condition **/
            try {
                switch (condition) {
                    case EQUALS:
                    case NOT_EQUALS:
                        // EQUALS is true when any value equals the record value. NOT_EQUALS is
                        // true only when all values differ, and stops at the first equal one. For
                        // non-STR types "007" equals "7" numerically; if either side does not
                        // parse, the comparison falls back to text.
                        for (String v : valueArr) {
                            if (type == STR) {
                                isMatched = mapValue.equals(v.trim());
                            } else {
                                try {
                                    isMatched = (Long.parseLong(mapValue) == Long.parseLong(v.trim()));
                                } catch (Exception e) {
                                    isMatched = mapValue.equals(v.trim()); //Doing the Matching as String as there could be Criteria Type as Number & Log Value as String.
                                }
                            }
                            if (condition == NOT_EQUALS) {
                                isMatched = !isMatched;
                                if (!isMatched) {
                                    break;
                                }
                            } else if (isMatched) {
                                break;
                            }
                        }
                        break;
                    case GREATER_THAN:
                        // Only NUM leaves can match, and the whole unsplit value is parsed, so a
                        // list such as "10,20" fails to parse and gives false.
                        if (type == NUM) {
                            try {
                                isMatched = Long.parseLong(mapValue) > Long.parseLong(value);
                            } catch (Exception ex) {
                                isMatched = false;
                            }
                        } else {
                            isMatched = false;
                        }
                        break;
                    case LESS_THAN:
                        if (type == NUM) {
                            try {
                                isMatched = Long.parseLong(mapValue) < Long.parseLong(value);
                            } catch (Exception ex) {
                                isMatched = false;
                            }
                        } else {
                            isMatched = false;
                        }
                        break;
                    case PARTIAL_CONTAINS:
                    case PARTIAL_EQUALS:
                        /**
                         * Handling Multi Value Constraints
                         */
                        for (String v : valueArr) {
                            // Substring test on the untrimmed parts; the first part found inside
                            // the record value ends the loop with true.
                            isMatched = mapValue.indexOf(v) > -1;
                            if (isMatched) {
                                break; //Stopping the Iteration when we get match
                            }
                        }
                        break;
                    case NOT_CONTAINS:
                        /**
                         * Handling Multi Value Constraints
                         */
                        isMatched = valueArr.size() > 0;
                        // Starts true and turns false as soon as any part is found inside the
                        // record value, so every part must be absent.
                        for (String v : valueArr) {
                            boolean tempMatch = mapValue.indexOf(v) > -1;
                            if (tempMatch) {
                                isMatched = false;
                                break; //Stopping the Iteration when we get match
                            }
                        }
                        break;
                    case CONTAINS:
                        /**
                         * Handling Multi Value Constraints
                         */
                        for (String v : valueArr) {
                            isMatched = mapValue.indexOf(v) > -1;
                            if (isMatched) {
                                break; //Stopping the Iteration when we get match
                            }
                        }
                        break;
                    case STARTS:
                    case NOT_STARTS:
                        /**
                         * Handling Multi Value Constraints
                         */
                        for (String v : valueArr) {
                            // STARTS and NOT_STARTS trim each part, while ENDS below does not;
                            // NOT_STARTS is true only when the record value starts with none of
                            // the parts.
                            isMatched = mapValue.startsWith(v.trim());
                            if (condition == NOT_STARTS) {
                                isMatched = !isMatched;
                                if (!isMatched) {
                                    break;
                                }
                            } else if (isMatched) {
                                break; //Stopping the Iteration when we get match
                            }
                        }
                        break;
                    case ENDS:
                    case NOT_ENDS:
                        /**
                         * Handling Multi Value Constraints
                         */
                        for (String v : valueArr) {
                            isMatched = mapValue.endsWith(v);
                            if (condition == NOT_ENDS) {
                                isMatched = !isMatched;
                                if (!isMatched) {
                                    break;
                                }
                            } else if (isMatched) {
                                break; //Stopping the Iteration when we get match
                            }
                        }
                        break;
                    case BETWEEN:
                    case NOT_BETWEEN:
                        // Both bounds are inclusive. NUM leaves compare as longs and fall back to
                        // text if parsing fails. Other types compare lexicographically, so with
                        // STR bounds "10" to "20" the value "3" is outside, because "3" sorts
                        // after "20".
                        String[] values = {value, value2};
                        if (type == NUM) {
                            if (values.length == 2) {
                                try {
                                    long mapValNum = Long.parseLong(mapValue);
                                    isMatched = (mapValNum >= Long.parseLong(values[0])) && (mapValNum <= Long.parseLong(values[1]));
                                } catch (Exception ee) {
                                    isMatched = (mapValue.compareTo(values[0]) >= 0) && (mapValue.compareTo(values[1]) <= 0);
                                }
                            }
                        } else {
                            //IP also got value as String[with lower case in Both Criteria and Log Value]
                            isMatched = (mapValue.compareTo(values[0]) >= 0) && (mapValue.compareTo(values[1]) <= 0);
                        }
                        if (condition == NOT_BETWEEN) {
                            isMatched = !isMatched;
                        }
                        break;
                    case MATCHES:
                    case NOT_MATCHES:
                        //REGEX
                        String fieldName = inputCritObj.getString("key");
                        // Each part is a regular expression. MESSAGE matches when the pattern is
                        // found anywhere, e.g. "disk.*full" in "the disk is full". Other keys must
                        // match the whole value. An invalid pattern throws into the inner catch.
                        for (String v : valueArr) {
                            /**
                             * Handling Multi Value Constraints
                             */
                            if ("MESSAGE".equals(fieldName)) {
                                Pattern p = Pattern.compile(v);
                                isMatched = p.matcher(mapValue).find();
                            } else {
                                isMatched = mapValue.matches(v);
                            }
                            if (condition == NOT_MATCHES) {
                                isMatched = !isMatched;
                                if (!isMatched) {
                                    break;
                                }
                            } else if (isMatched) {
                                break; //Stopping the Iteration when we get match
                            }
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return isMatched;
    }

    /**
     * docNo selects one document in the reader, or -1 for the whole index; batchCount is the count
     * returned when there is no criteria and the cap used for OR sums and ranges.
     */
    public int getApproxCount(IndexReader reader, int docNo, int batchCount) {
        int approxCount = getApproxCountFromJSONObj(critObj, reader, docNo, batchCount);
        LOGGER.log(Level.FINER, " Final approxCount = {0} for critObj = {1} & Doc : {3}", new Object[]{approxCount, critObj, docNo});
        return approxCount;
    }

    /**
     * Combines child estimates: AND takes the minimum and OR takes the sum capped at batchCount.
     * For example, counts 30 and 40 with batchCount 50 give 30 under AND and 50 under OR. If an
     * exception occurs, the value reached so far is kept, and the result is returned as an
     * absolute value.
     */
    private int getApproxCountFromJSONObj(JSONObject inputCritObj, IndexReader reader, int docNo, int batchCount) {
        if ((inputCritObj == null) || (inputCritObj.length() == 0)) {
            return batchCount; //returning batchSize as total count in case of no Criteria 
        }
        int approxCount = 0;
        try {
            boolean hasCritArr = inputCritObj.getBoolean("isArr");
            if (hasCritArr) {
                int logicOperator = inputCritObj.getInt("logic");
                JSONArray innerCrit = inputCritObj.getJSONArray("crit");
                for (int i = 0; i < innerCrit.length(); i++) {
                    JSONObject innerObj = innerCrit.getJSONObject(i);
                    int count = getApproxCountFromJSONObj(innerObj, reader, docNo, batchCount);
                    if (i == 0) {
                        approxCount = count;
                    } else if (logicOperator == AND) {
                        approxCount = Math.min(count, approxCount);
                    } else {
                        approxCount = ((approxCount + count) < batchCount) ? (approxCount + count) : batchCount;
                    }
                    // An AND group stops as soon as its running minimum reaches zero, since later
                    // children cannot raise it.
                    if ((logicOperator == AND) && (approxCount == 0)) {
                        return approxCount; //Returning the zero as we know final result is already found in AND Condtion with any one inner object count as zero.
                    }
                }
            } else {
                String key = inputCritObj.getString("key");
                int condition = inputCritObj.getInt("condi");
                String value1 = null;
                String value2 = null;
                if ((condition == BETWEEN) || (condition == NOT_BETWEEN)) {
                    value1 = inputCritObj.getString("value1").toLowerCase();
                    value2 = inputCritObj.getString("value2").toLowerCase();
                } else {
                    // For regex leaves, "origvalue" holds the wildcard text with * and ?, which
                    // the count helpers below work with; the regex kept in "value" is used only
                    // when origvalue is absent or empty.
                    if ((condition == MATCHES) || (condition == NOT_MATCHES)) {//Used "origvalue" instead of "value"
                        value1 = inputCritObj.optString("origvalue", "").toLowerCase();
                        if (value1.length() == 0) {
                            value1 = inputCritObj.optString("value", "").toLowerCase();
                        }
                    } else {
                        value1 = inputCritObj.getString("value").toLowerCase();
                    }
                }
                approxCount = calculateApproxCount(reader, key, value1, value2, condition, docNo, batchCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (approxCount < 0) ? approxCount * -1 : approxCount;
    }

    /**
     * Estimates the hit count of one leaf in the index. MESSAGE is tried against each message
     * field in turn. Other names outside both default lists are counted under COMMON_FIELD.
     * Conditions without a case here, such as ENDS, PARTIAL_* or GREATER_THAN, count as zero
     * before the scaling and negation steps.
     */
    private int calculateApproxCount(IndexReader reader, String fieldName, String fieldValue, String fieldValue2, int condition, int docNo, int batchCount) {
        int approxCount = 0;
        if ("MESSAGE".equals(fieldName)) {
            for (String msgField : DEFAULT_MSG_FIELDS) {
                approxCount = calculateApproxCount(reader, msgField, fieldValue, fieldValue2, condition, docNo, batchCount);
                if (approxCount > 0) {
                    break;
                }
            }
            return approxCount;
        }
        fieldName = ((DEFAULT_INDEX_FIELDS.contains(fieldName)) || (DEFAULT_MSG_FIELDS.contains(fieldName))) ? fieldName : COMMON_FIELD;
        try {
            switch (condition) {
                case EQUALS:
                case NOT_EQUALS:            
                    // The value is analyzed into tokens with BatchSearch, and the count returned
                    // by BatchSearch for those tokens is used as the estimate.
                    String[] analyzedVals = BatchSearch.getAnalyzedStrArr(fieldName, fieldValue);
                    approxCount = BatchSearch.getFreqofSearchStr(fieldName, analyzedVals, docNo, reader);
                    break;
                case BETWEEN:
                case NOT_BETWEEN:
                    String[] values = {fieldValue, fieldValue2};
                    if (values[1] != null) {
                        approxCount = getTermFreqForRange(reader, fieldName, values, docNo, batchCount);
                    } else {
                        LOGGER.log(Level.WARNING, "upper range is null for the Condition BETWEEN/NOT_BETWEEN");
                    }
                    break;
                case NOT_STARTS:
                case STARTS:
                case CONTAINS:
                case NOT_CONTAINS:
                case MATCHES:
                case NOT_MATCHES:
                    // The wildcard characters are replaced by placeholder letters so they travel
                    // through analysis inside a token, then restored before the wildcard frequency
                    // lookup.
                    fieldValue = fieldValue.replaceAll("\\*", "z9x8q7y").replaceAll("\\?", "w9u8s7v");
                    analyzedVals = BatchSearch.getAnalyzedStrArr(fieldName, fieldValue);
                    for (int i = 0; i < analyzedVals.length; i++) {
                        int freq = 0;
                        if (analyzedVals[i].contains("z9x8q7y") || analyzedVals[i].contains("w9u8s7v")) {
                            String aVal = analyzedVals[i].replaceAll("z9x8q7y", "*");
                            aVal = aVal.replaceAll("w9u8s7v", "?");
                            freq = BatchSearch.getWildCardTermFreq(fieldName, reader, aVal, docNo);
                        } else {
                            freq = BatchSearch.getFreqofSearchStr(fieldName, new String[]{analyzedVals[i]}, docNo, reader);
                        }
                        // Keeps the smallest positive frequency and ignores zeros, e.g. token
                        // frequencies 5, 0, 3 give 5, then 5, then 3.
                        approxCount = ((freq > 0) && (approxCount > 0)) ? Math.min(freq, approxCount) : Math.max(freq, approxCount);
                    }
                    break;
            }
            // For default index fields the count is multiplied by batchCount, e.g. 2 with
            // batchCount 50 gives 100.
            if (DEFAULT_INDEX_FIELDS.contains(fieldName)) {
                approxCount = approxCount * batchCount;
            }
            // A negated condition counts what remains: the total is batchCount for one document,
            // or maxDoc times batchCount for the whole index. For example, docNo 3, batchCount 50
            // and 20 matches give 30, and the result never drops below zero.
            if ((condition == NOT_CONTAINS) || (condition == NOT_STARTS) || (condition == NOT_EQUALS) || (condition == NOT_BETWEEN) || (condition == NOT_MATCHES)) {
                int tot = (docNo > -1) ? (batchCount) : (reader.maxDoc() * batchCount);
                approxCount = (tot > approxCount) ? (tot - approxCount) : 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return approxCount;
    }

    /**
     * Walks the index terms from terms[0] to terms[1], both included, comparing the bytes of the
     * strings. With docNo -1 it adds each term's document frequency. Otherwise it counts the terms
     * whose postings reach docNo, since advance returns the first live document at or after the
     * target. The result is capped at batchCount.
     */
    private int getTermFreqForRange(IndexReader reader, String fieldName, String[] terms, int docNo, int batchCount) throws Exception {
        int termFreq = 0;
        Terms fieldTerms = MultiFields.getTerms(reader, fieldName);
        TermsEnum termsEnum = fieldTerms.iterator(null);
        TermRangeTermsEnum termRangeTermsEnum = new TermRangeTermsEnum(termsEnum,
                new BytesRef(terms[0].getBytes()), new BytesRef(terms[1].getBytes()), true, true);

        if (docNo == -1) {
            while ((termRangeTermsEnum.next()) != null) {
                termFreq += termRangeTermsEnum.docFreq();
            }
        } else while ((termRangeTermsEnum.next()) != null) { //each term of the range held by the doc
            DocsEnum docsEnum = termRangeTermsEnum.docs(MultiFields.getLiveDocs(reader), null); //Reusable Obj passing as null
            if (docNo == (docsEnum.advance(docNo))) {
                termFreq++;
            }
        }
        return Math.min(batchCount, termFreq);
    }

    /**
     * Shared output buffer for the recursive tree walk; it exists only while getJSONObjForQueryStr
     * runs and is cleared after the text is copied to batchSearchQuery.
     */
    private StringBuilder batchQuery = null;

    /**
     * Parses the query string with both time bounds set to the current time, then walks the
     * resulting query. If the first clause has no query, or parsing throws, an empty tree is
     * returned and batchSearchQuery is not updated.
     */
    private JSONObject getJSONObjForQueryStr(String queryStr, boolean ignoreTransformation) throws IOException {
        batchQuery = new StringBuilder();
        QueryParser parser = LogSearchAPI.getQueryParserInstance(LogSearchAPI.defaultSearchFields, LogIndexingAPI.getInstance().checkNDVFieldForAnalyzer());
        Query query;
        try {
            long time = System.currentTimeMillis();
            query = SearchData.getConstructedBooleanQuery(queryStr, new long[]{time, time}, parser);
            if (((BooleanQuery) query).clauses().get(0).getQuery() == null) { //the parser refused the query
                throw new IllegalArgumentException("Unable to parse the query " + queryStr);
            }
            LOGGER.log(Level.INFO, "QUERY is {0}", query);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
        JSONObject result = constructJSONObjForQueryStr(query, false, ignoreTransformation);
        batchSearchQuery = batchQuery.toString();
        batchQuery = null;
        return result;
    }

    private JSONObject getJSONObjForQueryStr(String queryStr) throws IOException {
        return getJSONObjForQueryStr(queryStr, false);
    }
    /**
     * Holds Character objects, so contains on an autoboxed char finds '*' and '?'.
     */
    private static List wildcards = new ArrayList();

    static {
        wildcards.add('*');
        wildcards.add('?');
    }

    private final List msgAliasNames = Arrays.asList("MESSAGE", "MSGFIELD", "RAWLOG");

    /**
     * Dispatches on the query class and returns the leaf or group object for it, appending its
     * text form to batchQuery. A MatchAllDocsQuery, or an unhandled class, yields an empty object,
     * which adds no criteria.
     */
    private JSONObject constructJSONObjForQueryStr(Query query, boolean isProhibited, boolean ignoreTransformation) throws IOException {
        JSONObject result = new JSONObject();
        if (query instanceof MatchAllDocsQuery) {
            return result;
        } else if (query instanceof BooleanQuery) {
            // Wraps the group's text in braces. The first empty pair found is then deleted
            // together with the character after it, so a group that wrote nothing leaves no trace.
            BooleanClause[] innerArr = ((BooleanQuery) query).getClauses();
            batchQuery.append("(");
            result = constructJSONObjForQueryStr(innerArr, isProhibited, ignoreTransformation);
            batchQuery.append(")");
            int emptyBraceIndex = batchQuery.indexOf("()");
            if (emptyBraceIndex > -1) {
                batchQuery.delete(emptyBraceIndex, emptyBraceIndex + 3);
            }
        } else if (query instanceof TermQuery) {
            Term term = ((TermQuery) query).getTerm();
            LOGGER.log(Level.FINER, " TERM QUERY Field is {0} & Val is {1} & TermQuery = {2}", new Object[]{term.field(), term.text(), query});
            String fieldName = term.field().toUpperCase();
            highlightFields.add(term.field());
            // A prohibited term becomes NOT_EQUALS. Otherwise MESSAGE becomes CONTAINS unless
            // transformation is ignored, and any other key becomes EQUALS. The type is NUM when
            // the text parses as a long.
            result = prepareJSONObject(term.field(), term.text(), isProhibited ? NOT_EQUALS : ((ignoreTransformation || !"MESSAGE".equals(fieldName))?EQUALS:CONTAINS), getCriteriaType(term.text()));
            // Default fields are written under their own name, with "-" when prohibited, e.g. "
            // -HOSTNAME:web1". Other fields are written only when not prohibited, under FIELD or
            // MSGFIELD.
            if (DEFAULT_INDEX_FIELDS.contains(fieldName)) {
                String fName = (isProhibited) ? ("-" + fieldName) : fieldName;
                batchQuery.append(" ").append(fName).append(":").append(term.text());
            } else if (!isProhibited) {
                batchQuery.append(" ").append(!"MESSAGE".equals(fieldName) ? COMMON_FIELD : MSG_FIELD).append(":").append(term.text());
            }
        } else if (query instanceof PhraseQuery) {
            // The term texts are joined with spaces. Unless transformation is ignored, the spaces
            // become ".*" to form a regex, so "disk full" becomes a MATCHES leaf "disk.*full". The
            // field is taken from the first term.
            Term[] terms = ((PhraseQuery) query).getTerms();//Assuming all terms are for one field only.
            String fieldName = terms[0].field();
            highlightFields.add(fieldName);
            StringBuilder val = null;
            for (Term t : terms) {
                val = (val == null) ? new StringBuilder(t.text()) : val.append(" ").append(t.text());
            }
            String fieldValue = val.toString();
            if (ignoreTransformation) {
                result = prepareJSONObject(fieldName, fieldValue, isProhibited ? NOT_EQUALS : EQUALS, STR);
            } else {
                result = prepareJSONObject(fieldName, fieldValue.replaceAll(" ", ".*"), isProhibited ? NOT_MATCHES : MATCHES, STR);
            }
            if (DEFAULT_INDEX_FIELDS.contains(fieldName.toUpperCase())) {
                batchQuery.append(" ").append(fieldName.toUpperCase()).append(":").append("\"").append(fieldValue).append("\"");
            } else if (!isProhibited) {
                batchQuery.append(" ").append(!"MESSAGE".equals(fieldName.toUpperCase()) ? COMMON_FIELD : MSG_FIELD).append(":").append("\"").append(fieldValue).append("\"");
            }
            LOGGER.log(Level.FINER, "PhraseQuery = {0}", query);
        } else if (query instanceof TermRangeQuery) {
            TermRangeQuery rangeQuery = (TermRangeQuery) query;
            // Range leaves are built as STR, so the bounds are later compared as text; the bounds
            // are trimmed before they are stored.
            int type = STR;
            LOGGER.log(Level.FINER, "RANGE QUERY Field is {0} & Val is {1} TO {2} & INCL LOWER is {3} && INCL UP is {4}", new Object[]{rangeQuery.getField(), rangeQuery.getLowerTerm().toString(), rangeQuery.getLowerTerm().toString(), rangeQuery.includesLower(), rangeQuery.includesUpper()});
            String fieldName = rangeQuery.getField().toUpperCase();
            highlightFields.add(rangeQuery.getField());
            String lower = rangeQuery.getLowerTerm().utf8ToString().trim();
            String upper = rangeQuery.getUpperTerm().utf8ToString().trim();
            if ((type == NUM) && (lower.length() != upper.length())) {
                if (lower.length() > upper.length()) {
                    result = prepareJSONObject(rangeQuery.getField(), lower, getFormattedNumber(upper, lower.length()) + "", isProhibited ? NOT_BETWEEN : BETWEEN, type);
                } else {
                    result = prepareJSONObject(rangeQuery.getField(), getFormattedNumber(lower, upper.length()) + "", upper, isProhibited ? NOT_BETWEEN : BETWEEN, type);
                }
            } else {
                result = prepareJSONObject(rangeQuery.getField(), lower, upper, isProhibited ? NOT_BETWEEN : BETWEEN, type);
            }
            // The batch text keeps the untrimmed bounds, e.g. " HOSTID:[100 TO 200]".
            if (DEFAULT_INDEX_FIELDS.contains(fieldName)) {
                batchQuery.append(" ").append(fieldName).append(":").append("[").append(rangeQuery.getLowerTerm().utf8ToString()).append(" TO ").append(rangeQuery.getUpperTerm().utf8ToString()).append("]");
            } else if (!isProhibited) {
                batchQuery.append(" ").append(!"MESSAGE".equals(fieldName) ? COMMON_FIELD : MSG_FIELD).append(":").append("[").append(rangeQuery.getLowerTerm().utf8ToString()).append(" TO ").append(rangeQuery.getUpperTerm().utf8ToString()).append("]");
            }
        } else if (query instanceof PrefixQuery) {
            PrefixQuery pQuery = (PrefixQuery) query;
            Term term = pQuery.getPrefix();
            LOGGER.log(Level.FINER, "PREFIX Query Field is {0} & Val is {1}", new Object[]{term.field(), term.text()});
            String fieldName = term.field().toUpperCase();
            highlightFields.add(term.field());
            // Prefix terms on MESSAGE become CONTAINS or NOT_CONTAINS unless transformation is
            // ignored; all other cases become STARTS or NOT_STARTS.
            result = prepareJSONObject(term.field(), term.text(), isProhibited ? (ignoreTransformation || !"MESSAGE".equals(fieldName)?NOT_STARTS: NOT_CONTAINS) : (ignoreTransformation || !"MESSAGE".equals(fieldName)?STARTS:CONTAINS), getCriteriaType(term.text()));

            // The prefix is analyzed into tokens, which are joined with AND under one field name.
            // The trailing " AND " is removed and a star is added to the last token, e.g. "
            // (MSGFIELD:disk AND MSGFIELD:err*)".
            if (DEFAULT_INDEX_FIELDS.contains(fieldName) || !isProhibited) //Prohibited Prefix Query on other than default fields ignored
            {
                String[] analyzedTokens = BatchSearch.getAnalyzedStrArr(fieldName, term.text());
                String critFieldName = (DEFAULT_INDEX_FIELDS.contains(fieldName)) ? fieldName : ("MESSAGE".equals(fieldName) ? MSG_FIELD : COMMON_FIELD);
                batchQuery.append(" (");
                for (String tokenStr : analyzedTokens) {
                    batchQuery.append(critFieldName).append(":").append(tokenStr).append(" AND ");
                }
                batchQuery.delete(batchQuery.length() - 5, batchQuery.length());
                batchQuery.append("*)");
            }
        } else if (query instanceof WildcardQuery) {
            WildcardQuery wQuery = (WildcardQuery) query;
            Term term = wQuery.getTerm();
            // Turns wildcard syntax into a regex: "?" becomes "." and "*" becomes ".*", e.g.
            // "err*x?" becomes "err.*x.".
            String replacedVal = term.text().replaceAll("\\?", ".").replaceAll("\\*", ".*");
            LOGGER.log(Level.FINER, "WildCard Query Field is {0} & Val is {1}", new Object[]{term.field(), term.text()});
            String fieldName = term.field().toUpperCase();
            highlightFields.add(term.field());
            // With transformation ignored, a leading star becomes a plain substring or suffix
            // test. For example, "*fail*" gives CONTAINS "fail" and "*fail" gives ENDS "fail".
            if (ignoreTransformation && (term.text().indexOf("*") == 0)) {
                if (term.text().endsWith("*")) {
                    result = prepareJSONObject(term.field(), term.text().substring(1, term.text().length() - 1), isProhibited ? NOT_CONTAINS : CONTAINS, STR);
                } else {
                    result = prepareJSONObject(term.field(), term.text().substring(1), isProhibited ? NOT_ENDS : ENDS, STR);
                }
            } else {
                result = prepareJSONObject(term.field(), replacedVal, isProhibited ? NOT_MATCHES : MATCHES, STR);
                try {
                    // The raw wildcard text is kept so getApproxCountFromJSONObj can count with it
                    // instead of the regex.
                    result.put("origvalue", term.text());
                } catch (JSONException ex) {
                    Logger.getLogger(JSONCriteriaHandler.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            if (DEFAULT_INDEX_FIELDS.contains(fieldName) || !isProhibited) { //Prohibited WildCard Query on other than default fields ignored
                String critFieldName = (DEFAULT_INDEX_FIELDS.contains(fieldName)) ? fieldName : ("MESSAGE".equals(fieldName) ? MSG_FIELD : COMMON_FIELD);
                batchQuery.append(" ");
                String expandedQueryStr = formTokenBasedWildCardSearchStr(critFieldName, term.text(), false);
                batchQuery.append(expandedQueryStr);
            }
        } else {
            LOGGER.log(Level.WARNING, "UNHANDLED CLASS FOR QUERY is {0}", query.getClass());
        }
        return result;
    }

    /**
     * Rewrites a wildcard value as field-qualified tokens. Each analyzed token is located in the
     * original text after the previous one. A wildcard character in the gap is copied and joins
     * the next token without a field name; any other gap character becomes a space, and the next
     * token gets the field name. For example, if the analyzer yields "err" and "code", then
     * "err*code" gives "(FIELD:err*code)". Wildcards after the last token are appended; text
     * before the first token is not.
     */
    public static String formTokenBasedWildCardSearchStr(String fieldName, String value, boolean isBatch) throws IOException {
        int start = 0;
        boolean appendFieldName = true;
        TokenStream ts = LogIndexingAPI.getInstance().getAnalyzer(!isBatch).tokenStream(fieldName, new StringReader(value));
        OffsetAttribute offsetAttribute = ts.addAttribute(OffsetAttribute.class);
        CharTermAttribute charTermAttribute = ts.addAttribute(CharTermAttribute.class);
        StringBuilder sbf = new StringBuilder("(");
        try {
            ts.reset();
            while (ts.incrementToken()) {
                String tokenStr = charTermAttribute.toString();
                int nextTokenStart = value.indexOf(tokenStr, start);
                if (start > 0) {
                    int limit = nextTokenStart - start;
                    for (int i = 0; i < limit; i++) {
                        char c = value.charAt(start + i);
                        if (wildcards.contains(c)) {
                            sbf.append(c);
                            appendFieldName = false;
                        } else {
                            sbf.append(" ");
                            appendFieldName = true;
                        }
                    }
                }
                if (appendFieldName) {
                    sbf.append(fieldName).append(":");
                }
                sbf.append(tokenStr);
                start = nextTokenStart + tokenStr.length();
            }
            if (start < value.length()) {//Its due to Last char of Query is wildcard
                int limit = value.length() - start;
                for (int i = 0; i < limit; i++) {
                    char c = value.charAt(start + i);
                    if (wildcards.contains(c)) {
                        sbf.append(c);
                    }
                }
            }
            sbf.append(")");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ts != null) {
                try {
                    ts.close();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
        return sbf.toString();
    }

    /**
     * Pads a long with leading zeros to the given digit count, without grouping separators, e.g.
     * "5" with 3 digits gives "005".
     */
    private String getFormattedNumber(String num, int digits) {
        NumberFormat numFormat = NumberFormat.getNumberInstance();
        numFormat.setGroupingUsed(false);
        numFormat.setMinimumIntegerDigits(digits);
        return numFormat.format(Long.parseLong(num));
    }

    /**
     * Builds the group object for a clause array; a single clause returns that clause's object
     * directly. When a clause's required flag differs from the previous clause's, a new nested
     * group is added with logic from that clause, and later results go inside it. For example, "+a
     * +b c" gives OR[a, b, OR[c]].
     */
    private JSONObject constructJSONObjForQueryStr(BooleanClause[] clauseArr, boolean inputProhibited, boolean ignoreTransformation) throws IOException {
        JSONObject inputJsonObj = new JSONObject();
        JSONArray finalJsonArr = null;
        if (clauseArr.length > 1) {
            try {
                finalJsonArr = new JSONArray();
                inputJsonObj.put("isArr", true);
                //The logic of the main JSONObj is OR only when the last clause is neither required nor prohibited
                inputJsonObj.put("logic", (clauseArr[clauseArr.length - 1].isRequired() || clauseArr[clauseArr.length - 1].isProhibited()) ? AND : OR);
                inputJsonObj.put("crit", finalJsonArr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String prevUsedCondition = "";
        boolean prevConditionisAND = false;
        JSONArray inputJsonArr = finalJsonArr; //Its here to construct based on OR Query or AND Query...if there this should be set as JSONArray... if not it has to be JSONObject
        for (int i = 0; i < clauseArr.length; i++) {
            BooleanClause booleanClause = clauseArr[i];
            boolean isProhibited = booleanClause.isProhibited();
            Query innerQuery = booleanClause.getQuery();
            int batchQueryLen = batchQuery.length();
            JSONObject result = constructJSONObjForQueryStr(innerQuery, inputProhibited || isProhibited, ignoreTransformation);
            // A separator is appended only when the clause wrote text. A prohibited clause repeats
            // the previous separator, which is empty at first. The separator from the last clause
            // is stripped after the loop.
            if (batchQuery.length() > batchQueryLen) { //a prohibited clause keeps the operator used before it
                prevUsedCondition = isProhibited ? prevUsedCondition : (booleanClause.isRequired()) ? " AND " : " OR  ";
                batchQuery.append(prevUsedCondition);
            }
            boolean operatorChanged = false;
            if (i == 0) {
                prevConditionisAND = booleanClause.isRequired();
            } else if (prevConditionisAND != booleanClause.isRequired()) {
                prevConditionisAND = booleanClause.isRequired();
                operatorChanged = true;
            }
            if ((result != null) && (result.length() > 0)) {
                if (inputJsonArr != null) {
                    if (operatorChanged) {
                        inputJsonArr = new JSONArray();
                        JSONObject tmpJsonObj = new JSONObject();
                        try {
                            tmpJsonObj.put("isArr", true);
                            tmpJsonObj.put("logic", (booleanClause.isRequired()) ? AND : OR);
                            tmpJsonObj.put("crit", inputJsonArr);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        finalJsonArr.put(tmpJsonObj);
                        finalJsonArr = inputJsonArr;
                    }
                    // Nested groups are marked with "sameGroup" when added to a parent array;
                    // nothing in this class reads the mark.
                    if (result.optBoolean("isArr")) {
                        try {
                            result.put("sameGroup", true);
                        } catch (JSONException ex) {
                            Logger.getLogger(JSONCriteriaHandler.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                    inputJsonArr.put(result);
                } else {
                    inputJsonObj = result;
                }
            }
        }
        //removing basic single Criteria JSONObject/JSONArray with its Parent Object  
        JSONArray arr = inputJsonObj.optJSONArray("crit");
        // A group left with exactly one child is replaced by that child.
        if ((arr != null) && (arr.length() == 1)) {
            try {
                inputJsonObj = arr.getJSONObject(0);
            } catch (JSONException ex) {
                Logger.getLogger(JSONCriteriaHandler.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        if (prevUsedCondition.length() > 0) {
            batchQuery.replace(batchQuery.length() - prevUsedCondition.length(), batchQuery.length(), "");
        }
        return inputJsonObj;
    }

    /**
     * Builds a single-value leaf; "isArr" false marks it as a leaf for the matching and counting
     * methods.
     */
    private JSONObject prepareJSONObject(String key, String val, int condition, int critType) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("isArr", false);
            obj.put("key", key).put("value", val).put("condi", condition).put("type", critType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Builds a two-bound leaf; BETWEEN and NOT_BETWEEN read "value1" and "value2" instead of
     * "value".
     */
    private JSONObject prepareJSONObject(String key, String firstVal, String lastVal, int condition, int critType) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("isArr", false);
            obj.put("key", key).put("value1", firstVal).put("value2", lastVal).put("condi", condition).put("type", critType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Returns NUM when the text parses as a long, e.g. "404" or "-7"; "4.5" and values beyond the
     * long range give STR.
     */
    private int getCriteriaType(String val) {
        try {
            Long.parseLong(val);
            return NUM;
        } catch (NumberFormatException nfe) {
            return STR;
        }
    }

    /**
     * Shows both outputs of the parse: the criteria tree and the batch query text.
     */
    @Override
    public String toString() {
        return "Criteria JSON = " + critObj + " & batchSearchQuery = " + batchSearchQuery;
    }
}
