/*
 * Exercises batch search, where LogIndexingAPI packs many rows into one Lucene document using the
 * delimiters set in indexBatches: "|" between columns, "~~" between rows and "##" between per-row
 * MSGFIELD values. indexBatches runs once; it registers the column order of each log type and
 * writes three documents around a fixed base time. The tests then query that shared data through
 * LuceneCriteria passed to LogSearchAPI.getBatchResult, and compare the row ids taken from the
 * last word of MESSAGE. Tests cover each kind of criteria, paging both ways with the cursor fields
 * that BatchResult returns, time ranges and filters, per-document term frequency, and how
 * JSONCriteriaHandler turns query strings into batch queries and row matches.
 */
package com.adventnet.logsearch.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.logsearch.TestSetup;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.api.LuceneData;
import com.adventnet.logsearch.index.api.LuceneRecord;
import com.adventnet.logsearch.index.util.LuceneConstants;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Batch search over batch docs written by LogIndexingAPI (own delimiters): an Apache doc a0..a5
 * (indexRecordInBatch, flushed by its last row), a Syslog doc s0..s3 (flushed by updateDocToIndex())
 * and a Syslog doc m0..m1 with per-row messages in MSGFIELD (updateDocToIndex(value, ...)).
 * Newest doc first, last-written row first: m1 m0 s3 s2 s1 s0 a5 .. a0.
 */
public class BatchSearchTest {

    /**
     * Public static rule holding the index folder for the whole class.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * One minute in ms; every row time is base plus whole minutes.
     */
    private static final long MIN = 60000L;
    /**
     * 10:00:00.000 local time on a fixed day, set in indexBatches.
     */
    private static long base;

    @BeforeClass
    public static void indexBatches() throws Exception {
        LogIndexingAPI api = TestSetup.startStandalone(folder.newFolder("idx"));
        // Rows are split in this column order, so in a Syslog row like
        // "ts|db1|error|/var/log/syslog|m0|" the path lands in CATEGORY and "m0" in MESSAGE.
        api.addFieldNameMapValues("Apache", Arrays.asList("TIME", "HOSTNAME", "STATUS", "CATEGORY", "MESSAGE"));
        api.addFieldNameMapValues("Syslog", Arrays.asList("TIME", "HOSTNAME", "SEVERITY", "CATEGORY", "MESSAGE"));
        // LOGTYPE is the field that names a document's log type.
        api.setLogTypeFieldNames(new String[]{"LOGTYPE"});
        api.setBatchDelimiters("|", "~~", "##");
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.MARCH, 5, 10, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        base = c.getTimeInMillis();
        // Apache rows a0..a5 fall at base + 0..5 min: web1 for i < 3, else web2; STATUS is 404 for
        // odd i (a1, a3, a5). Only the last row passes flush=true, which closes the document.
        for (int i = 0; i < 6; i++) {
            index(api, "Apache", base + i * MIN, "/var/log/apache", i == 5,
                    "HOSTNAME", i < 3 ? "web1" : "web2", "STATUS", i % 2 == 1 ? "404" : "200", "MESSAGE", "get page a" + i);
        }
        // Syslog rows s0..s3 fall at base + 10..13 min: web1 with error for even i, db1 with info
        // for odd i; none flushes on its own.
        for (int i = 0; i < 4; i++) {
            index(api, "Syslog", base + (10 + i) * MIN, "/var/log/syslog", false,
                    "HOSTNAME", i % 2 == 0 ? "web1" : "db1", "SEVERITY", i % 2 == 0 ? "error" : "info", "MESSAGE", "kernel event s" + i);
        }
        // The no-argument call writes out the pending Syslog rows as their own document.
        api.updateDocToIndex();
        long m0 = base + 20 * MIN, m1 = base + 21 * MIN;
        // The m document is written whole: the row string, start and end times as ms strings, and
        // stored LOGTYPE and MSGFIELD fields. Splitting MSGFIELD on "##" gives m0 "disk full" and
        // m1 "all good".
        api.updateDocToIndex(m0 + "|db1|error|/var/log/syslog|m0|~~" + m1 + "|db1|info|/var/log/syslog|m1|", m0 + "", m1 + "",
                new Field[]{new TextField("LOGTYPE", "Syslog", Field.Store.YES), new TextField("MSGFIELD", "disk full##all good", Field.Store.YES)});
    }

    private static void index(LogIndexingAPI api, String logType, long time, String path, boolean flush, String... fields)
            throws Exception {
        // TIME is overwritten with a Timestamp of the wanted moment, replacing the record's zero
        // time.
        Map<String, Object> map = TestSetup.record(0, fields);
        map.put("TIME", new Timestamp(time));
        api.indexRecordInBatch(new LuceneRecord(new LuceneData(map), logType, new ArrayList(), path, new Hashtable<String, String>(), flush));
    }

    /**
     * The two TIME constraints bound the search window from and to, in ms.
     */
    private static Constraint[] time(long from, long to) {
        return new Constraint[]{new Constraint("TIME", from, 1, null), new Constraint("TIME", to, 1, null)};
    }

    private static LuceneCriteria lc(Constraint search) {
        // No resource constraints, and a window of base ± 60 min that covers all three documents;
        // the given search constraint, or null, picks the rows.
        LuceneCriteria lc = new LuceneCriteria(new Constraint[0], time(base - 60 * MIN, base + 60 * MIN), search, false);
        lc.setResultFormat(LuceneConstants.ResultFormat.LIST_OF_MAP);
        return lc;
    }

    private static BatchResult search(LuceneCriteria lc, int page) throws Exception {
        // Zeros and -1 for the cursor fields (index, doc, row, stored index, stored doc, real doc
        // count, total, approx) start from the newest row.
        return LogSearchAPI.getBatchResult(lc, page, 0, 0, 0, -1, -1, 0, 0, 0);
    }

    private static Map row(BatchResult r, int i) {
        // Each result row is a list whose first element is the row's field map.
        return (Map) ((List) r.getResults().get(i)).get(0);
    }

    /** The rows' ids: the last word of MESSAGE. */
    private static List<String> ids(BatchResult r) {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < r.getResults().size(); i++) {
            // Everything after the last space: "get page a3" gives "a3", and "m0", with no space,
            // gives index -1 + 1 = 0, the whole string.
            String msg = (String) row(r, i).get("MESSAGE");
            ids.add(msg.substring(msg.lastIndexOf(' ') + 1));
        }
        return ids;
    }

    private static List<String> ids(LuceneCriteria lc) throws Exception {
        // A page of 50 holds all 12 rows at once.
        return ids(search(lc, 50));
    }

    @Test
    public void searchReturnsTheRowsOfBothLogTypesWithViewFieldsAndCounts() throws Exception {
        LuceneCriteria lc = lc(null);
        // View columns are set for Apache only; Syslog rows keep every column.
        lc.setViewColumns(Collections.singletonMap("Apache", Arrays.asList("STATUS", "MESSAGE")));
        BatchResult r = search(lc, 50);

        assertEquals(Arrays.asList("m1", "m0", "s3", "s2", "s1", "s0", "a5", "a4", "a3", "a2", "a1", "a0"), ids(r));
        Map s3 = row(r, 2);
        // s3 sits at base + 13 min, formatted like a basic search's TIME.
        assertEquals(new SimpleDateFormat("dd MMM yyyy, HH:mm:ss").format(new Date(base + 13 * MIN)), s3.get("TIME"));
        assertEquals("db1", s3.get("HOSTNAME"));
        assertEquals("info", s3.get("SEVERITY"));
        assertEquals("Batch", s3.get("Search Type"));
        Map a5 = row(r, 6);
        // An Apache row holds just the view columns, in their given order, followed by the added
        // "Search Type" key.
        assertEquals(Arrays.asList("STATUS", "MESSAGE", "Search Type"), new ArrayList(a5.keySet()));
        assertEquals("404", a5.get("STATUS"));
        // With everything on one page, total and approximate counts agree at 12 and the end is
        // reached.
        assertEquals(12, r.getTotalCount());
        assertEquals(12, r.getApproxCount());
        assertTrue(r.isEndReached());

        // getIndexDir takes seconds, so ± 3600 gives the same one-hour window.
        String[] dirs = SearchData.getIndexDir(base / 1000 - 3600, base / 1000 + 3600, "batch");
        // Only a1, a3 and a5 carry STATUS 404, giving an approximate count of 3.
        assertEquals(3, new BatchSearch().getBatchApproxCountForDirs(dirs, lc(new Constraint("STATUS", "404", 1, null)), 0, 0));
    }

    @Test
    public void pagesForwardThenBackWithoutRepeatingOrSkippingRows() throws Exception {
        LuceneCriteria lc = lc(null);
        List<BatchResult> pages = new ArrayList<BatchResult>();
        BatchResult r = search(lc, 5);
        pages.add(r);
        // On the first page of 5 the total counts fewer rows than the approximate count; it
        // reaches 12 once the last page is read.
        assertTrue(r.getApproxCount() > r.getTotalCount());
        // Each call resumes from the previous result's cursor. With 12 rows the pages run 5, 5, 2,
        // and the loop stops at the short page.
        while (r.getSearchCount() == 5) {
            r = LogSearchAPI.getBatchResult(lc, 5, r.getIndexID(), r.getDocID(), r.getRowID(), r.getStoredIndexID(), r.getStoredDocID(),
                    r.getRealDocsCount(), r.getTotalCount(), r.getApproxCount());
            pages.add(r);
        }
        assertEquals(Arrays.asList("m1", "m0", "s3", "s2", "s1"), ids(pages.get(0)));
        assertEquals(Arrays.asList("s0", "a5", "a4", "a3", "a2"), ids(pages.get(1)));
        assertEquals(Arrays.asList("a1", "a0"), ids(pages.get(2)));
        assertEquals(3, pages.size());
        assertEquals(12, r.getTotalCount());

        for (int i = 1; i >= 0; i--) {
            BatchResult next = pages.get(i + 1);
            // The start cursor of page i + 1 with a trailing true returns the page before it,
            // which must equal page i.
            BatchResult prev = LogSearchAPI.getBatchResult(lc, 5, next.getStartIndexID(), next.getStartDocID(), next.getStartRowID(),
                    -1, -1, 0, 0, 0, true);
            assertEquals(ids(pages.get(i)), ids(prev));
        }
    }

    @Test
    public void criteriaSelectTheRows() throws Exception {
        LuceneCriteria simple = new LuceneCriteria(new Constraint[0], time(base - 60 * MIN, base + 60 * MIN), null, true);
        simple.setResultFormat(LuceneConstants.ResultFormat.LIST_OF_MAP);
        // Capital "Kernel" still finds the "kernel event" rows, and only those four.
        simple.setSimpleSearchTerm("Kernel");
        assertEquals(Arrays.asList("s3", "s2", "s1", "s0"), ids(simple));

        // A resource constraint on HOSTNAME web2 keeps just a3..a5.
        LuceneCriteria resource = new LuceneCriteria(new Constraint[]{new Constraint("HOSTNAME", "web2", 1, null)},
                time(base - 60 * MIN, base + 60 * MIN), null, false);
        resource.setResultFormat(LuceneConstants.ResultFormat.LIST_OF_MAP);
        assertEquals(Arrays.asList("a5", "a4", "a3"), ids(resource));

        // the log type's name is searched in the row text (here the CATEGORY path), next to a resource
        LuceneCriteria logType = new LuceneCriteria(new Constraint[]{new Constraint("HOSTNAME", "web1", 1, null)},
                time(base - 60 * MIN, base + 60 * MIN), null, false);
        logType.setResultFormat(LuceneConstants.ResultFormat.LIST_OF_MAP);
        // web1 rows are a0..a2, s0 and s2; the syslog log type leaves s2 and s0, and the m rows
        // (db1) stay out.
        logType.setLogTypeCriteria(new Constraint[]{new Constraint("LOGTYPE", "syslog", 1, null)});
        assertEquals(Arrays.asList("s2", "s0"), ids(logType));

        LuceneCriteria logTypeOnly = lc(null);
        // With no resource, the log type alone keeps every Syslog row, m rows included.
        logTypeOnly.setLogTypeCriteria(new Constraint[]{new Constraint("LOGTYPE", "syslog", 1, null)});
        assertEquals(Arrays.asList("m1", "m0", "s3", "s2", "s1", "s0"), ids(logTypeOnly));

        LuceneCriteria field = lc(new Constraint("SEVERITY", "error", 1, null));
        // SEVERITY error within the syslog log type gives m0, s2 and s0.
        field.setLuceneFieldCriteria(new Constraint("LOGTYPE", "syslog", 1, null));
        assertEquals(Arrays.asList("m0", "s2", "s0"), ids(field));

        LuceneCriteria msg = lc(null);
        // MSGFIELD is matched per row, so "disk" picks m0 and not its document neighbour m1.
        msg.setMsgFieldCriteria(new Constraint("MSGFIELD", "disk", 1, null));
        assertEquals(Arrays.asList("m0"), ids(msg));

        LuceneCriteria direct = lc(null);
        // Both terms must hold: only a5 and a3 are web2 rows with STATUS 404.
        direct.setDirectQuery("status:404 AND hostname:web2");
        assertEquals(Arrays.asList("a5", "a3"), ids(direct));

        // a not-contains value with a space is negated as a whole, next to an equals
        LuceneCriteria notPhrase = lc(new Constraint(new Constraint[]{new Constraint("HOSTNAME", "web1", 1, null),
            new Constraint("MESSAGE", "kernel event", 7, null)}, 1));
        // web1 rows are a0..a2, s0 and s2; dropping those whose MESSAGE holds "kernel event"
        // leaves a2, a1 and a0.
        assertEquals(Arrays.asList("a2", "a1", "a0"), ids(notPhrase));
    }

    @Test
    public void criteriaStringsKeepEveryTermAndValue() throws Exception {
        LuceneCriteria lc = lc(new Constraint("STATUS", "404", 1, null));
        // Two calls on the same criteria must give the same text.
        assertEquals(lc.toString(), lc.toString());

        LuceneCriteria direct = lc(null);
        direct.setDirectQuery("status:404 AND hostname:web2 AND name:x AND name:y");
        // Values of known columns go to the field part, each followed by a space; NAME is not a
        // column, so its values are joined as "x y" under the upper-cased key.
        assertEquals("404 web2 ", direct.getFieldPart());
        assertEquals("x y", direct.getOtherFields().get("NAME"));
        LuceneCriteria nameFirst = lc(null);
        nameFirst.setDirectQuery("name:x AND hostname:web2");
        // Field names are upper-cased. In the base query the known column HOSTNAME becomes FIELD,
        // while NAME stays.
        assertEquals("NAME:x AND HOSTNAME:web2", nameFirst.getDirectQuery());
        assertEquals("NAME:x AND FIELD:web2", nameFirst.getBaseQuery());
        LuceneCriteria dollar = lc(null);
        dollar.setDirectQuery("MSGFIELD:cost$9");
        // The message part keeps the "$" in the value.
        assertEquals("cost$9", dollar.getMessagePart());
    }

    @Test
    public void perDocumentFrequencyCountsADocumentThatHoldsTheTerm() throws Exception {
        String dir = SearchData.getIndexDir(base / 1000 - 3600, base / 1000 + 3600, "batch")[0];
        // The searcher takes a reference that closeSearcher releases at the end of the test.
        IndexSearcher searcher = IndexReaderHandler.getInstance().getIndexSearcher(dir, "batch");
        IndexReader reader = searcher.getIndexReader();
        // FIELD holds the row text, so "kernel" finds the Syslog document and "apache", from the
        // CATEGORY path, finds the Apache one.
        int syslogDoc = searcher.search(new TermQuery(new Term("FIELD", "kernel")), 1).scoreDocs[0].doc;
        int apacheDoc = searcher.search(new TermQuery(new Term("FIELD", "apache")), 1).scoreDocs[0].doc;
        // Four Syslog rows hold "kernel", yet the frequency is 1: it counts the document, not the
        // rows; the Apache document scores 0.
        assertEquals(1, BatchSearch.getFreqofSearchStr("FIELD", new String[]{"kernel"}, syslogDoc, reader));
        assertEquals(1, BatchSearch.getWildCardTermFreq("FIELD", reader, "kern*", syslogDoc));
        assertEquals(0, BatchSearch.getFreqofSearchStr("FIELD", new String[]{"kernel"}, apacheDoc, reader));
        // Range criteria on STATUS from 400 to 410, built from a JSON object.
        JSONCriteriaHandler range = new JSONCriteriaHandler(new JSONObject()
                .put("isArr", false).put("key", "STATUS").put("value1", "400").put("value2", "410").put("condi", 5).put("type", 102));
        // The Apache document holds 404 values within the range and counts 1; the Syslog document
        // counts 0.
        assertEquals(1, range.getApproxCount(reader, apacheDoc, 250));
        assertEquals(0, range.getApproxCount(reader, syslogDoc, 250));
        IndexReaderHandler.getInstance().closeSearcher(dir);
    }

    @Test
    public void rowsOutsideTheTimeRangeOrTimeFilterAreDropped() throws Exception {
        // Both ends are inclusive: a1 at base + 1 min and s1 at base + 11 min are kept, while a0
        // and s2, s3 and the m rows fall outside.
        LuceneCriteria range = new LuceneCriteria(new Constraint[0], time(base + MIN, base + 11 * MIN), null, false);
        range.setResultFormat(LuceneConstants.ResultFormat.LIST_OF_MAP);
        assertEquals(Arrays.asList("s1", "s0", "a5", "a4", "a3", "a2", "a1"), ids(range));

        LuceneCriteria filtered = lc(null);
        // Two from–to pairs: base + 1..2 min keeps a1 and a2, and base + 20..30 min keeps m0 and
        // m1.
        filtered.setTimeFilters(new long[]{base + MIN, base + 2 * MIN, base + 20 * MIN, base + 30 * MIN}, 0);
        assertEquals(Arrays.asList("m1", "m0", "a2", "a1"), ids(filtered));
    }

    @Test
    public void rowsWithoutATimeColumnAreKept() throws Exception {
        // a log type whose TIME is its last column: one row lacks it, one holds the null marker; 5 hours after the other docs
        LogIndexingAPI api = LogIndexingAPI.getInstance();
        // TIME is the last column here, so a row can end before it.
        api.addFieldNameMapValues("Fw", Arrays.asList("HOSTNAME", "MESSAGE", "TIME"));
        // t = base + 300 min, five hours after the other documents, so none of them falls in this
        // window.
        long t = base + 300 * MIN;
        // z0 is at t - 5 min, z1 holds the literal null, z2 has no TIME column and z3 is at t.
        api.updateDocToIndex("fw1|z0|" + (t - 5 * MIN) + "~~fw1|z1|null~~fw1|z2~~fw1|z3|" + t, (t - 5 * MIN) + "", t + "",
                new Field[]{new TextField("LOGTYPE", "Fw", Field.Store.YES)});
        LuceneCriteria lc = new LuceneCriteria(new Constraint[0], time(t - 10 * MIN, t + 10 * MIN), null, false);
        lc.setResultFormat(LuceneConstants.ResultFormat.LIST_OF_MAP);
        // The window of t ± 10 min keeps all four, including both rows with no usable time.
        assertEquals(Arrays.asList("z3", "z2", "z1", "z0"), ids(lc));
        // The filter t ± 1 min drops z0, five minutes early; z1 and z2, having no time, are kept.
        lc.setTimeFilters(new long[]{t - MIN, t + MIN}, 2);
        assertEquals(Arrays.asList("z3", "z2", "z1"), ids(lc));
    }

    @Test
    public void jsonCriteriaMatchRecordsRowsAndBatchSearch() throws Exception {
        // The query string is parsed into a key and a value; its batch query searches the value in
        // FIELD, the row text.
        JSONCriteriaHandler status = new JSONCriteriaHandler("STATUS:404");
        JSONObject crit = new JSONObject(status.getJSONString());
        assertEquals("STATUS", crit.getString("key"));
        assertEquals("404", crit.getString("value"));
        assertEquals("( FIELD:404)", status.getBatchSearchQuery());
        assertTrue(status.isCriteriaMatched(TestSetup.record(base, "STATUS", "404")));
        assertFalse(status.isCriteriaMatched(TestSetup.record(base, "STATUS", "200")));
        // A raw row is matched by the column order of its log type: index 2 is STATUS for Apache
        // (404 matches) but SEVERITY for Syslog, so the same row fails there.
        assertTrue(status.isCriteriaMatched(new String[]{"0", "web1", "404", "p", "m"}, "Apache", null));
        assertFalse(status.isCriteriaMatched(new String[]{"0", "web1", "404", "p", "m"}, "Syslog", null));
        // a query the parser refuses gives an empty criteria
        assertEquals("{}", new JSONCriteriaHandler("ACTION:(deny").getJSONString());

        // Both the query string and its batch query are given, together with the handler used to
        // check each row.
        LuceneCriteria byQuery = new LuceneCriteria(new Constraint[0], time(base - 60 * MIN, base + 60 * MIN), "STATUS:404",
                status.getBatchSearchQuery(), status);
        byQuery.setResultFormat(LuceneConstants.ResultFormat.LIST_OF_MAP);
        byQuery.setHighlightResults(true);
        BatchResult r = search(byQuery, 50);
        assertEquals(Arrays.asList("a5", "a3", "a1"), ids(r));
        // Highlighting marks the matched value in the STATUS column.
        assertEquals("<em class='searchHighLight'>404</em>", row(r, 0).get("STATUS"));

        JSONCriteriaHandler severity = new JSONCriteriaHandler(new JSONObject()
                .put("isArr", false).put("key", "SEVERITY").put("value", "info").put("condi", 1).put("type", 102));
        // With an empty batch query, the handler alone selects the info rows: m1, s3 and s1.
        LuceneCriteria byObject = new LuceneCriteria(new Constraint[0], time(base - 60 * MIN, base + 60 * MIN), "SEVERITY:info", "", severity);
        byObject.setResultFormat(LuceneConstants.ResultFormat.LIST_OF_MAP);
        assertEquals(Arrays.asList("m1", "s3", "s1"), ids(byObject));
    }

    @Test
    public void jsonCriteriaOfRangesPhrasesAndNegations() throws Exception {
        JSONCriteriaHandler range = new JSONCriteriaHandler("STATUS:[400 TO 410]");
        // A range value keeps its brackets and moves to FIELD like a plain value.
        assertEquals("( FIELD:[400 TO 410])", range.getBatchSearchQuery());
        LuceneCriteria byRange = new LuceneCriteria(new Constraint[0], time(base - 60 * MIN, base + 60 * MIN), "STATUS:[400 TO 410]",
                range.getBatchSearchQuery(), range);
        byRange.setResultFormat(LuceneConstants.ResultFormat.LIST_OF_MAP);
        assertEquals(Arrays.asList("a5", "a3", "a1"), ids(byRange));

        // Positive terms move to FIELD, while a negated term keeps its own field name.
        assertEquals("(( FIELD:404 AND  -HOSTNAME:web1))", new JSONCriteriaHandler("STATUS:404 AND -HOSTNAME:web1").getBatchSearchQuery());
        assertEquals("(( FIELD:404 OR   -HOSTNAME:web1 OR   FIELD:500))",
                new JSONCriteriaHandler("STATUS:404 OR -HOSTNAME:web1 OR STATUS:500").getBatchSearchQuery());
        // no query string: no batch query
        assertEquals("", new JSONCriteriaHandler(new JSONObject().put("isArr", false)).getBatchSearchQuery());
        // The refused query yields no batch query, just as it yields empty criteria.
        assertEquals("", new JSONCriteriaHandler("ACTION:(deny").getBatchSearchQuery());

        JSONCriteriaHandler notMatches = new JSONCriteriaHandler(new JSONObject()
                .put("isArr", false).put("key", "STATUS").put("value", "404,500").put("condi", 14).put("type", 102));
        // With this condition and the list "404,500", STATUS 404 fails and 200 passes.
        assertFalse(notMatches.isCriteriaMatched(TestSetup.record(base, "STATUS", "404")));
        assertTrue(notMatches.isCriteriaMatched(TestSetup.record(base, "STATUS", "200")));
    }
}
