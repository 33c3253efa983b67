/*
 * Indexes a fixed set of records once, then checks what the facet classes report for ranges over
 * them: counts per time bucket, top and least values, stacked time/value pairs, JSON and export
 * rows. index() builds every record time from two anchors, hot and cold, and runs the archive job,
 * so the ranges below can cover the hot day, the archived day or both. Most tests go through
 * LogSearchAPI, but some feed FacetingImpl or NewFacetingImpl a hand-built reader, and one fills
 * MEFacetResult objects directly without a search. The tests share the indexed data and the
 * grouping dir under the temp root, and the last test clears that dir with
 * MEFacetResult.shutdown().
 */
package com.adventnet.logsearch.facet;

import com.adventnet.logsearch.TestSetup;
import com.adventnet.logsearch.facet.MEFacetResult.FacetResultOrder;
import com.adventnet.logsearch.index.api.ArchiveIndex;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.api.TimeFieldsGenerator;
import com.adventnet.logsearch.index.util.LuceneConstants;
import com.adventnet.logsearch.search.FacetTimeQueryManager;
import com.adventnet.logsearch.search.FacetingImpl;
import com.adventnet.logsearch.search.FacetingImpl.FacetHitsResultStorer;
import com.adventnet.logsearch.search.LogSearchAPI;
import com.adventnet.logsearch.search.SearchData;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.index.FilterAtomicReader;
import org.apache.lucene.index.SlowCompositeReaderWrapper;
import org.apache.lucene.index.StoredFieldVisitor;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import static org.junit.Assert.*;

/**
 * Faceting over basic indexes written by indexRecord: one day in hot (two days ago) and one
 * day archived into cold (ten days ago). Facet results spill to the grouping index above
 * facetMemoryLimit, set to 3 here before MEFacetResult loads.
 */
public class FacetingTest {

    static {
        // A static initializer runs when the test class is initialized, before the @BeforeClass
        // method and before any test body, so the limit is in place for every facet built here.
        System.setProperty("facetMemoryLimit", "3");
    }

    /**
     * One temp folder for the whole class; its root is the index base dir, so univindexes/hot,
     * cold and grouping all lie under it.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Caps every test at 60 s; the unreadable-document test sets its own tighter limit.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /**
     * Milliseconds; DAY is 86,400,000.
     */
    static final long MIN = 60000L, HOUR = 60 * MIN, DAY = 24 * HOUR;
    static long hot;   // 10:00 two days ago
    static long cold;  // 10:00 ten days ago

    @BeforeClass
    public static void index() throws Exception {
        LogIndexingAPI api = TestSetup.startStandalone(tmp.getRoot());
        // The calendar is set to 10:00:00.000 local time so the minute offsets below fall at known
        // points in five-minute buckets: +1 and +3 in the 10:00 bucket, +6 in 10:05, +12 in 10:10
        // and +120 in 12:00.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, -2);
        hot = c.getTimeInMillis();
        // Eight more days back, ten days in all: older than archiveTime_Basic of 7, so the archive
        // run moves this day to cold, while the two-day-old day stays hot.
        c.add(Calendar.DAY_OF_MONTH, -8);
        cold = c.getTimeInMillis();
        // Each row is minutes after hot, USER, HOST: alice at +1, +3 and +12, bob at +6, carol at
        // +120.
        String[][] hotUsers = {{"1", "alice", "h1"}, {"3", "alice", "h2"}, {"6", "bob", "h1"}, {"12", "alice", "h1"}, {"120", "carol", "h2"}};
        for (String[] u : hotUsers) {
            api.indexRecord(TestSetup.record(hot + Long.parseLong(u[0]) * MIN, "USER", u[1], "HOST", u[2]));
        }
        // Three records in the cold day at the same minute: dave twice and alice once, all on host
        // h3.
        for (String u : new String[]{"dave", "dave", "alice"}) {
            api.indexRecord(TestSetup.record(cold + MIN, "USER", u, "HOST", "h3"));
        }
        // Four CODE-only records (no USER) at hot + 5 h with values c1 to c4, one more distinct
        // value than facetMemoryLimit of 3.
        for (int i = 1; i <= 4; i++) {
            api.indexRecord(TestSetup.record(hot + 5 * HOUR, "CODE", "c" + i));
        }
        // One more c1 in the cold day, so c1 totals 2 over both days.
        api.indexRecord(TestSetup.record(cold + 5 * HOUR, "CODE", "c1"));
        // the nightly archive run: closes the writers of past days and zips days older than archiveTime_Basic (7)
        new ArchiveIndex("basic", false).run();
        // The cold dir must hold exactly one entry, the archived ten-day-old day.
        assertEquals(1, new File(tmp.getRoot(), "univindexes/cold").list().length);
    }

    /**
     * Turns a time into the minute key the bucket lists use; hot + 5 min gives a key ending in
     * 1005.
     */
    static String minute(long time) {
        return new SimpleDateFormat("yyyyMMddHHmm").format(time);
    }

    @Test
    public void timeVsHitsCountsMatchingRecordsInFiveMinuteBuckets() throws Exception {
        // USER:alice over the first hour matches +1 and +3 (10:00 bucket) and +12 (10:10 bucket);
        // bob's 10:05 record does not match, so no 10:05 key appears, and the cold alice lies
        // outside the range.
        FacetHitsResultStorer r = LogSearchAPI.getTimeVsHitsValues("USER:alice", hot, hot + HOUR - 1, true);
        FacetHitsResultStorer d = LogSearchAPI.doTimeVsHitsFaceting("USER:alice", hot, hot + HOUR - 1, true).getFacetResultObj();
        // Both API entry points must give the same keys, counts and total.
        for (FacetHitsResultStorer res : new FacetHitsResultStorer[]{r, d}) {
            assertEquals("MI_TIME", res.getTimeFieldName());
            assertEquals(Arrays.asList(minute(hot), minute(hot + 10 * MIN)), res.getStorerKeyList());
            assertEquals(Arrays.asList(2, 1), res.getStorerHitsCountList());
            assertEquals(3, res.getSearchTotal());
        }
    }

    /**
     * Null query, so every record in range counts. 3 hours: the five USER records (+1 to +120 min)
     * under H_TIME. hot − 1 day to hot + 2 days: those five plus the four CODE records at +5 h, 9,
     * under D_TIME. The widest range adds the cold day's 3 USER and 1 CODE records, 13, under
     * MON_TIME.
     */
    @Test
    public void timeVsHitsBucketFieldFollowsTheRange() throws Exception {
        // {range start, range end, expected bucket field, records in range}
        Object[][] cases = {
            {hot, hot + 3 * HOUR, "H_TIME", 5},
            {hot - DAY, hot + 2 * DAY, "D_TIME", 9},
            {cold - 60 * DAY, hot + 40 * DAY, "MON_TIME", 13},
        };
        for (Object[] k : cases) {
            FacetHitsResultStorer r = LogSearchAPI.getTimeVsHitsValues(null, (Long) k[0], (Long) k[1], true);
            assertEquals(k[2], r.getTimeFieldName());
            assertEquals(k[3], r.getSearchTotal());
            // The bucket counts must add up to the total, so no record falls between buckets or is
            // counted in two.
            int sum = 0;
            for (Object n : r.getStorerHitsCountList()) {
                sum += (Integer) n;
            }
            assertEquals("bucket counts for " + k[2] + " " + r.getStorerKeyList(), k[3], sum);
        }
    }

    @Test
    public void topAndLeastValuesOverHotAndArchivedDays() throws Exception {
        // Over all the data alice has 4 (3 hot, 1 cold), dave 2, bob and carol 1 each; CODE
        // records have no USER and add nothing. The top-two lists are asserted in the order dave,
        // alice.
        FacetHitsResultStorer top = LogSearchAPI.getTopNFacetFieldValues(null, cold, hot + DAY, "USER", 2);
        assertEquals(Arrays.asList("dave", "alice"), top.getStorerKeyList());
        assertEquals(Arrays.asList(2, 4), top.getStorerHitsCountList());
        // With false the least values are read instead; bob and carol tie at 1, so they are
        // compared as a set.
        FacetHitsResultStorer least = LogSearchAPI.getTopNFacetFieldValues(null, cold, hot + DAY, "USER", 2, false);
        assertEquals(new HashSet<Object>(Arrays.asList("bob", "carol")), new HashSet<Object>(least.getStorerLeastKeyList()));
        assertEquals(Arrays.asList(1, 1), least.getStorerLeastHitsCountList());
        FacetingImpl facet = LogSearchAPI.doTopNValuesFaceting(null, cold, hot + DAY, "USER", 2, true);
        assertEquals(Arrays.asList(2, 4), facet.getFacetResultObj().getStorerHitsCountList());
        // With both flags true, one call fills the top list (alice, 4) and the least list (a value
        // with 1) together.
        FacetHitsResultStorer both = LogSearchAPI.getTopNFacetFieldValues(null, cold, hot + DAY, "USER", 1, true, true);
        assertEquals(Arrays.asList(4), both.getStorerHitsCountList());
        assertEquals(Arrays.asList(1), both.getStorerLeastHitsCountList());
    }

    @Test(timeout = 20000)
    public void topValuesSkipADocumentThatCannotBeRead() throws Exception {
        // The one index dir left in hot after the archive run in index().
        File hotDir = new File(tmp.getRoot(), "univindexes/hot").listFiles()[0];
        // An array so the anonymous reader can change it; it holds the id of the first document
        // whose stored fields are asked for.
        final int[] unreadable = {-1};
        try (DirectoryReader dr = DirectoryReader.open(FSDirectory.open(hotDir))) {
            // Wraps the hot index as a single atomic reader and overrides stored-field reads: the
            // first docID requested becomes the unreadable one, and every later read of that id
            // throws IOException as well.
            FilterAtomicReader reader = new FilterAtomicReader(SlowCompositeReaderWrapper.wrap(dr)) {
                @Override
                public void document(int docID, StoredFieldVisitor visitor) throws IOException {
                    unreadable[0] = (unreadable[0] < 0) ? docID : unreadable[0];
                    if (docID == unreadable[0]) {
                        throw new IOException("unreadable document");
                    }
                    super.document(docID, visitor);
                }
            };
            // hot to hot + 3 h covers the five USER records and leaves out the CODE records at +5
            // h; doSearch gets the wrapped reader directly, not through LogSearchAPI.
            FacetingImpl facet = new FacetingImpl(null, hot, hot + 3 * HOUR, "USER");
            facet.doSearch(reader, 10);
            assertEquals(4, facet.getFacetResultObj().getSearchTotal()); // the 5 USER records less the unreadable one
        }
    }

    @Test
    public void timeVsTopValuesCountsEachBucketFromARangeStartingBeforeTheData() throws Exception {
        // The range starts 30 minutes before the first record and ends at +29 min, so it takes the
        // records at +1, +3, +6 and +12 and leaves out +120. Each stacked entry is the bucket key
        // joined to the top value by "|#@|", plus its count, and empty buckets before 10:00 add no
        // keys, so there are 3.
        FacetHitsResultStorer r = LogSearchAPI.getTimeVsTopNVsHits(null, hot - 30 * MIN, hot + 29 * MIN, "USER", 2);
        Map<String, List> stacked = r.getStackedResult();
        assertEquals(Arrays.asList(minute(hot) + "|#@|alice", 2), stacked.get(minute(hot)));
        assertEquals(Arrays.asList(minute(hot + 5 * MIN) + "|#@|bob", 1), stacked.get(minute(hot + 5 * MIN)));
        assertEquals(Arrays.asList(minute(hot + 10 * MIN) + "|#@|alice", 1), stacked.get(minute(hot + 10 * MIN)));
        assertEquals(3, stacked.size());
    }

    @Test
    public void timeVsTopValuesKeepsTheTopValueOfEachBucket() throws Exception {
        // The cold minute holds dave twice and alice once; with a top of 1 only dave, with 2, is
        // kept.
        FacetHitsResultStorer r = LogSearchAPI.getTimeVsTopNVsHits(null, cold - 30 * MIN, cold + 29 * MIN, "USER", 1);
        assertEquals(Arrays.asList(minute(cold) + "|#@|dave", 2), r.getStackedResult().get(minute(cold)));
    }

    /**
     * Builds the expected query terms on its own: for every minute of the range it takes the term
     * TimeFieldsGenerator gives a record at that time, at the granularity the manager chose, and
     * keeps each term once in first-seen order. That list must equal the TermQuery texts
     * getStoredTimeDetails returns.
     */
    @Test
    public void timeBucketsCoverTheRangeFromAStartLateInItsSlot() throws Exception {
        Calendar c = Calendar.getInstance();
        c.clear();
        // A fixed date, so the result does not depend on the day the test runs.
        c.set(2025, Calendar.JANUARY, 29, 22, 58, 30); // a Wednesday, late in its day, hour and five minutes
        long s = c.getTimeInMillis();
        // ends early in a later five minutes, hour, day, and (weeks) in the month after next
        long[] ends = {s + 12 * MIN, s + 3 * HOUR + 2 * MIN, s + 3 * DAY + 2 * HOUR, s + 40 * DAY};
        List<String> fields = new ArrayList<>();
        TimeFieldsGenerator g = new TimeFieldsGenerator();
        for (long e : ends) {
            // Element 0 is the array of term queries, element 2 the name of the time field they
            // use.
            List details = FacetTimeQueryManager.getInstance().getStoredTimeDetails(s, e);
            String f = (String) details.get(2);
            fields.add(f);
            List<String> terms = new ArrayList<>(), expected = new ArrayList<>();
            for (Query q : (Query[]) details.get(0)) {
                terms.add(((TermQuery) q).getTerm().text());
            }
            // t < e + MIN with Math.min(t, e) makes the last step land on e itself, so the end's
            // own slot is counted; with e = s + 12 min, t runs s, s + 1 min, …, s + 12 min.
            for (long t = s; t < e + MIN; t += MIN) { // the term indexed for a record at each minute of the range
                g.init(new Date(Math.min(t, e)));
                // Any field other than MI_TIME, H_TIME and D_TIME is taken as WM_TIME, the only
                // other field these four ends produce.
                String term = f.equals("MI_TIME") ? g.getTimeUptoMinutes() : f.equals("H_TIME") ? g.getTimeUptoHours()
                        : f.equals("D_TIME") ? g.getTimeUptoDays() : g.getTimeUptoWeekOfMonth();
                if (!expected.contains(term)) {
                    expected.add(term);
                }
            }
            assertEquals(f, expected, terms);
        }
        // 12 minutes give MI_TIME, about 3 hours H_TIME, about 3 days D_TIME and 40 days WM_TIME,
        // against MON_TIME for the much wider range in the bucket-field test.
        assertEquals(Arrays.asList("MI_TIME", "H_TIME", "D_TIME", "WM_TIME"), fields);
    }

    @Test
    public void newTimeAndUniqueValueFacetsInJson() throws Exception {
        // The first hour holds records at +1, +3, +6 and +12 min; xColumn lists the bucket starts
        // in epoch ms (hot, +5 min, +10 min) and yColumn_count gives 2, 1, 1.
        JSONObject time = LogSearchAPI.getTimeFacetResult(null, hot, hot + HOUR - 1, null).getResultsInJSON(FacetResultOrder.TOP, 10, false);
        assertEquals("[" + hot + "," + (hot + 5 * MIN) + "," + (hot + 10 * MIN) + "]", time.getJSONArray("xColumn").toString());
        assertEquals("[2,1,1]", time.getJSONArray("yColumn_count").toString());
        // Five USER records in 3 hours; alice has 3 of them, so her percent is 3/5 = 60.
        MEFacetResult unique = LogSearchAPI.getUniqueValueFacetResult(null, hot, hot + 3 * HOUR, "USER", null);
        assertEquals(5, unique.getSearchTotal());
        // TOP_AND_LEAST with 1 yields one value in each part: alice on top, and a value with count
        // 1 (bob or carol) as least.
        JSONObject json = unique.getResultsInJSON(FacetResultOrder.TOP_AND_LEAST, 1, true);
        assertEquals("{\"xColumn\":[\"alice\"],\"yColumn_count\":[3],\"yColumn_percent\":[\"60\"]}", json.getJSONObject("Top_Results").toString());
        assertEquals("[1]", json.getJSONObject("Least_Results").getJSONArray("yColumn_count").toString());
    }

    @Test
    public void multipleFieldFacetReadsBackPerField() throws Exception {
        String[] fields = {"USER", "HOST"};
        // USER:alice matches 3 records in 3 hours; each field's percentages are of those 3: USER
        // alice 3/3 = 100, HOST h1 (+1, +12) 2/3 = 66.67 and h2 (+3) 1/3 = 33.33.
        MEFacetResult r = LogSearchAPI.getMultipleValueFacetResult("USER:alice", hot, hot + 3 * HOUR, fields, null);
        JSONObject json = r.getResultsInJSON(FacetResultOrder.TOP, 10, true);
        // percentages of the 3 matching records, per field
        assertEquals("{\"xColumn\":[\"alice\"],\"yColumn_count\":[3],\"yColumn_percent\":[\"100\"]}", json.getJSONObject("USER").toString());
        assertEquals("{\"xColumn\":[\"h1\",\"h2\"],\"yColumn_count\":[2,1],\"yColumn_percent\":[\"66.67\",\"33.33\"]}", json.getJSONObject("HOST").toString());
        // A fresh result is fetched for the export instead of reusing the one already read for
        // JSON.
        r = LogSearchAPI.getMultipleValueFacetResult("USER:alice", hot, hot + 3 * HOUR, fields, null);
        // Export rows are [field, value, count], with HOST rows before USER rows.
        assertEquals("[[HOST, h1, 2], [HOST, h2, 1], [USER, alice, 3]]",
                r.getResultsListForExport(FacetResultOrder.TOP, 10, false, true).toString());
    }

    @Test
    public void stackedTimeFacetCountsEachBucketFromARangeStartingBeforeTheData() throws Exception {
        // Asking for USER together with TIME gives a stacked time result; rows are [bucket time in
        // HH:mm, top value, count], the same buckets as the time-vs-top-values test.
        MEFacetResult r = LogSearchAPI.getMultipleValueFacetResult(null, hot - 30 * MIN, hot + 29 * MIN, new String[]{"USER", "TIME"}, null);
        assertEquals("[[10:00, alice, 2], [10:05, bob, 1], [10:10, alice, 1]]", r.getResultsListForExport(FacetResultOrder.TOP, 10, false, true).toString());
    }

    @Test
    public void stackedTimeFacetTakesTheFieldListedAfterTime() throws Exception {
        // With TIME listed first, USER is still taken as the facet field, and the rows match the
        // test above.
        MEFacetResult r = LogSearchAPI.getMultipleValueFacetResult(null, hot - 30 * MIN, hot + 29 * MIN, new String[]{"TIME", "USER"}, null);
        assertEquals("USER", r.getFacetFieldName());
        assertEquals("[[10:00, alice, 2], [10:05, bob, 1], [10:10, alice, 1]]", r.getResultsListForExport(FacetResultOrder.TOP, 10, false, true).toString());
    }

    @Test
    public void facetOfAQueryThatCannotBeParsedCountsNothing() throws Exception {
        // The unbalanced parenthesis cannot be parsed; the facet reports a total of 0 and no rows
        // instead of throwing.
        MEFacetResult r = LogSearchAPI.getUniqueValueFacetResult("USER:(alice", hot, hot + 3 * HOUR, "USER", null);
        assertEquals(0, r.getSearchTotal());
        assertEquals("[]", r.getResultsListForExport(FacetResultOrder.TOP, 10, false, true).toString());
    }

    @Test
    public void resultIndexKeepsValuesApartByTimeCaseAndField() throws Exception {
        long t = System.currentTimeMillis();
        // each bucket of a stacked time result spills on its fourth value
        MEFacetResult stacked = new MEFacetResult(FacetingType.STACKED_TIME_FACETING, "USER", t);
        // Bucket keys are stored as yyyyMMddHHmm and shown as HH:mm, so 201601011000 exports as
        // 10:00.
        stacked.setTimePattern("yyyyMMddHHmm");
        stacked.setTimePatternForDisplay("HH:mm");
        // Each of the two buckets gets a to d, four values, one over the limit of 3; the export
        // must still list all eight pairs with count 1.
        for (String v : new String[]{"a", "b", "c", "d"}) {
            stacked.add("201601011000", v, 1);
            stacked.add("201601011005", v, 1);
        }
        MEFacetResult users = new MEFacetResult(FacetingType.SINGLE_FIELD_FACETING, "USER", t + 1);
        // Alice appears twice and keeps its capital letter; seven distinct values, more than 3, so
        // this result spills too.
        for (String v : "Alice b c d Alice e f g".split(" ")) {
            users.add(v, 1);
        }
        // a sub-reader result spilled twice (its index keeps deleted docs) merged into the main one of another field
        MEFacetResult codes = new MEFacetResult(FacetingType.SINGLE_FIELD_FACETING, "CODE", t + 2);
        // The fourth argument makes this the sub-reader result; c1 to c3 come twice and c4, c5
        // once, so the merged result must read c1 2, c2 2, c3 2, c4 1, c5 1.
        MEFacetResult sub = new MEFacetResult(FacetingType.SINGLE_FIELD_FACETING, "CODE", t + 2, 1);
        for (String v : "c1 c2 c3 c4 c1 c2 c3 c5".split(" ")) {
            sub.add(v, 1);
        }
        // sub's writer is closed before codes merges it.
        sub.closeWriter();
        codes.mergeSubReaderFacetResult(sub);
        stacked.closeWriter(); // as NewFacetingImpl.getFacetResultObj does
        users.closeWriter();
        assertEquals("[[10:00, a, 1], [10:00, b, 1], [10:00, c, 1], [10:00, d, 1], [10:05, a, 1], [10:05, b, 1], [10:05, c, 1], [10:05, d, 1]]",
                stacked.getResultsListForExport(FacetResultOrder.TOP, 10, false, true).toString());
        assertEquals("[[Alice, 2], [b, 1], [c, 1], [d, 1], [e, 1], [f, 1], [g, 1]]", users.getResultsListForExport(FacetResultOrder.TOP, 10, false, true).toString());
        assertEquals("[[c1, 2], [c2, 2], [c3, 2], [c4, 1], [c5, 1]]", codes.getResultsListForExport(FacetResultOrder.TOP, 10, false, true).toString());
    }

    /** One segment of USER/SEVERITY records in the hot day; the records of deleteUser are deleted. */
    static IndexReader segment(String[] users, String[] severities, String deleteUser) throws Exception {
        // An in-memory index for feeding NewFacetingImpl without the API.
        RAMDirectory dir = new RAMDirectory();
        IndexWriter w = new IndexWriter(dir, new IndexWriterConfig(Version.LUCENE_46, LuceneConstants.KEYWORD_ANALYZER));
        for (int i = 0; i < users.length; i++) {
            Document doc = new Document();
            // Records one second apart from hot, all inside the hot..hot + DAY range that facet()
            // searches.
            String time = SearchData.getFormatedTime(hot + i * 1000L);
            doc.add(new StringField("TIME", time, Field.Store.YES));
            // TIME_SORT holds the formatted time string parsed as a long.
            doc.add(new NumericDocValuesField("TIME_SORT", Long.parseLong(time)));
            doc.add(new StringField("USER", users[i], Field.Store.YES));
            doc.add(new StringField("SEVERITY", severities[i], Field.Store.YES));
            w.addDocument(doc);
        }
        // Merged to one segment before the delete, so the deleted records stay in that segment as
        // deletions instead of being dropped by a merge.
        w.forceMerge(1);
        if (deleteUser != null) {
            w.deleteDocuments(new Term("USER", deleteUser));
        }
        w.close();
        return DirectoryReader.open(dir);
    }

    /**
     * Runs NewFacetingImpl over the whole hot day of the given reader, calls shutdownTask before
     * reading the result, and returns the export rows as a string.
     */
    static String facet(IndexReader reader, String query, String field) {
        NewFacetingImpl facet = new NewFacetingImpl(query, hot, hot + DAY, field);
        facet.doSearch(reader);
        facet.shutdownTask();
        return facet.getFacetResultObj().getResultsListForExport(FacetResultOrder.TOP, 10, false, true).toString();
    }

    @Test
    public void segmentFacetsCountOnlyLiveMatchingRecords() throws Exception {
        // 100 deleted records of bob first, then 1099 of alice (every tenth with severity "-") and one of carol
        String[] users = new String[1200], severities = new String[1200];
        // i 0–99 are bob (deleted), 100–1198 alice (1099), 1199 carol. Severity is "-" for i ≥ 100
        // with i % 10 == 0, that is 100, 110, …, 1190, 110 records; the other 990 live records
        // have "3".
        for (int i = 0; i < 1200; i++) {
            users[i] = i < 100 ? "bob" : (i < 1199 ? "alice" : "carol");
            severities[i] = i >= 100 && i % 10 == 0 ? "-" : "3";
        }
        IndexReader reader = segment(users, severities, "bob");
        assertEquals("[[alice, 1099], [carol, 1]]", facet(reader, null, "USER"));
        // The stored severity "3" appears as error in the export rows.
        assertEquals("[[error, 990], [-, 110]]", facet(reader, null, "SEVERITY"));
        reader.close();
        // a query leaving out one record of a segment without deletions
        reader = segment(new String[]{"alice", "bob", "carol"}, new String[]{"3", "3", "3"}, null);
        // The query excludes carol, so only alice and bob are counted.
        assertEquals("[[alice, 1], [bob, 1]]", facet(reader, "-(USER:carol)", "USER"));
        reader.close();
    }

    @Test
    public void facetSpilledToTheGroupingIndexKeepsAllCounts() throws Exception {
        // hot holds c1..c4 (more than the limit of 3, spilled), cold adds c1 again afterwards
        MEFacetResult r = LogSearchAPI.getUniqueValueFacetResult(null, cold, hot + DAY, "CODE", null);
        // CODE over both days: hot holds c1 to c4, four values over the limit of 3, so the result
        // has a result index; c1 reaches 2 with the cold record.
        assertTrue(r.isResultIndexAvailable());
        JSONObject json = r.getResultsInJSON(FacetResultOrder.TOP, 10, false);
        // Only the first value is checked, since the three values with count 1 have no fixed order
        // among themselves.
        assertEquals("[\"c1\"", json.getJSONArray("xColumn").toString().substring(0, 5));
        assertEquals("[2,1,1,1]", json.getJSONArray("yColumn_count").toString());

        // A new result for paging: two export calls of 2 rows each, where the second continues
        // after the first (c1 with 2, then the three values with 1); counts come back as Long
        // here.
        r = LogSearchAPI.getUniqueValueFacetResult(null, cold, hot + DAY, "CODE", null);
        List<List> page1 = r.getResultsListForExport(FacetResultOrder.TOP, 2, false, false);
        List<List> page2 = r.getResultsListForExport(FacetResultOrder.TOP, 2, false, false);
        assertEquals(Arrays.asList("c1", 2L), page1.get(0));
        assertEquals(Arrays.asList(1L, 1L, 1L), Arrays.asList(page1.get(1).get(1), page2.get(0).get(1), page2.get(1).get(1)));
        // The grouping dir holds files while results exist, and MEFacetResult.shutdown() empties
        // it.
        File grouping = new File(tmp.getRoot(), "univindexes/grouping");
        assertTrue(grouping.list().length > 0);
        MEFacetResult.shutdown();
        assertEquals(0, grouping.list().length);
    }
}
