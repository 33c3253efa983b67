/*
 * Exercises search over the per-day basic indexes that the shared LogIndexingAPI writes, started
 * once in start() on a temporary folder. Each test indexes its own records at noon of a day no
 * other test uses, so its hits sit in their own day index and never mix with another test's.
 * Records go in through index(), one second apart. Queries go through search(), a thin wrapper
 * over SearchData.getSearchResultsinList that returns rows as lists of maps, and messages() reads
 * MESSAGE from each row. Paging tests feed one result's previous index dir and doc numbers into
 * the next call. Other tests cover archiving to cold zips and unzipping to warm, per-directory
 * counts, UUID lookup, field value suggestions and searcher reference counting.
 */
package com.adventnet.logsearch.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.logsearch.TestSetup;
import com.adventnet.logsearch.index.api.ArchiveIndex;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.util.LuceneConstants.ResultFormat;
import com.adventnet.logsearch.index.util.LuceneConstants.SearchCount;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermRangeFilter;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Search on basic indexes written by LogIndexingAPI.indexRecord(Map). Each test logs into its own day. */
public class BasicSearchTest {

    /**
     * Class-level rule, so one folder and the indexes under it last for every test in the class.
     */
    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();
    /**
     * Shared by every test; assigned once in start() before any test runs.
     */
    private static LogIndexingAPI api;

    @BeforeClass
    public static void start() throws Exception {
        // The index base lives in the "base" subfolder of the class temporary folder.
        api = TestSetup.startStandalone(TMP.newFolder("base"));
    }

    /** Noon of the local day daysAgo days back, in ms. */
    private static long noon(int daysAgo) {
        // The clock fields are set to noon before the day is subtracted, so the day shift lands on
        // noon; for daysAgo 2 the result is 12:00:00.000 two calendar days back.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return c.getTimeInMillis();
    }

    /** Indexes count records one second apart from t with MESSAGE "word msg&lt;i&gt;"; returns the last record. */
    private static Map<String, Object> index(long t, String word, int count) throws Exception {
        Map<String, Object> rec = null;
        for (int i = 0; i < count; i++) {
            // Record i is stamped t + i*1000, so three records fall at 12:00:00, 12:00:01 and
            // 12:00:02, with MESSAGE "word msg<i>" and HOSTNAME "web<i>".
            rec = TestSetup.record(t + i * 1000L, "MESSAGE", word + " msg" + i, "HOSTNAME", "web" + i);
            api.indexRecord(rec);
        }
        // Callers read INDEX_NAME and UUID from this last record to find its day directory or look
        // it up again.
        return rec;
    }

    /**
     * The range in ms serves both as the query's range and as the filter; prevDir null with an
     * empty id array asks for the first page, and page is the number of rows wanted.
     */
    private static LuceneResult search(String query, long[] range, String prevDir, int[] prevIds, SearchCount count, int page, boolean highlight) throws Exception {
        SearchData sd = new SearchData();
        LuceneCriteria lc = new LuceneCriteria();
        lc.setHighlightResults(highlight);
        sd.setLuceneCriteria(lc);
        return sd.getSearchResultsinList(new IndexBasedQuery(query, range), range, prevDir, prevIds, count,
                new ArrayList(), ResultFormat.LIST_OF_MAP, page, true);
    }

    private static List<String> messages(LuceneResult res) {
        List<String> out = new ArrayList<String>();
        for (Object row : res.getResultList()) {
            // Each result row is a list whose first element is the record's field map.
            out.add((String) ((Map) ((List) row).get(0)).get("MESSAGE"));
        }
        return out;
    }

    @Test
    public void pageIsNewestFirstHighlightedAndCounted() throws Exception {
        long t = noon(2);
        index(t, "alpha", 3);
        long[] range = {t, t + 60000};
        // Three matches with a page of 2: only the two newest come back, msg2 before msg1.
        LuceneResult res = search("alpha", range, null, new int[0], SearchCount.EXACT, 2, true);
        // Highlighting wraps the matched term inside MESSAGE in an em tag; the rest of the text is
        // unchanged.
        assertEquals(Arrays.asList("<em class='searchHighLight'>alpha</em> msg2", "<em class='searchHighLight'>alpha</em> msg1"), messages(res));
        Map row = (Map) ((List) res.getResultList().get(0)).get(0);
        assertEquals("web2", row.get("HOSTNAME"));
        // TIME is formatted as day, month name, year and clock time; msg2 at t + 2000 ms reads
        // 12:00:02.
        assertTrue(((String) row.get("TIME")).matches("\\d\\d \\w+ \\d{4}, 12:00:02"));
        assertEquals(3, res.getTotalMatches());
        // The page's doc numbers run from the first row shown (msg2, doc 2) down to the last row
        // shown (msg1, doc 1); the next page resumes from this pair.
        assertEquals(1, res.getPrevEndDocNo());
        assertEquals(2, res.getPrevStartDocNo());
        // Even though the page holds only two rows, the approximate count also gives all three
        // matches.
        assertEquals(3, search("alpha", range, null, new int[0], SearchCount.APPROX, 2, false).getTotalMatches());
        // the time range is a filter: the first record alone
        assertEquals(Arrays.asList("alpha msg0"), messages(search("alpha", new long[]{t, t + 500}, null, new int[0], SearchCount.EXACT, 5, false)));
    }

    @Test
    public void nextPageContinuesAcrossDaysWithoutRepeatOrGap() throws Exception {
        // Two days hold three records each, so one query has to cross a day boundary.
        index(noon(4), "beta old", 3);
        index(noon(3), "beta new", 3);
        // The range runs from the older noon to one minute after the newer noon and covers both
        // days.
        long[] range = {noon(4), noon(3) + 60000};
        // A page of 4 takes the three newer-day records plus the newest older-day one, and the
        // total counts all six.
        LuceneResult p1 = search("beta", range, null, new int[0], SearchCount.EXACT, 4, false);
        assertEquals(6, p1.getTotalMatches());
        // The previous dir and doc pair of page 1 are the cursor; page 2 yields the remaining two
        // older rows, with no repeat or gap.
        LuceneResult p2 = search("beta", range, p1.getPrevIndexDirName(),
                new int[]{p1.getPrevStartDocNo(), p1.getPrevEndDocNo()}, SearchCount.EXACT, 4, false);
        List<String> all = messages(p1);
        assertEquals(4, all.size());
        all.addAll(messages(p2));
        assertEquals(Arrays.asList("beta new msg2", "beta new msg1", "beta new msg0", "beta old msg2", "beta old msg1", "beta old msg0"), all);
    }

    @Test
    public void previousPageAcrossDaysIsNewestFirstAndCanPageBackAgain() throws Exception {
        // Same layout as the next-page test: three older and three newer records, split 4 + 2 over
        // two pages.
        index(noon(14), "iota old", 3);
        Map<String, Object> newer = index(noon(13), "iota new", 3);
        long[] range = {noon(14), noon(13) + 60000};
        // SearchCount.NO skips counting, since this test only pages.
        LuceneResult p1 = search("iota", range, null, new int[0], SearchCount.NO, 4, false);
        LuceneResult p2 = search("iota", range, p1.getPrevIndexDirName(),
                new int[]{p1.getPrevStartDocNo(), p1.getPrevEndDocNo()}, SearchCount.NO, 4, false);
        assertEquals(Arrays.asList("iota old msg1", "iota old msg0"), messages(p2));
        SearchData sd = new SearchData();
        sd.setLuceneCriteria(new LuceneCriteria());
        // Called directly, with false as the last argument instead of the helper's true; from page
        // 2's cursor this returns the page before it, which must equal p1.
        LuceneResult back = sd.getSearchResultsinList(new IndexBasedQuery("iota", range), range, p2.getPrevIndexDirName(),
                new int[]{p2.getPrevStartDocNo(), p2.getPrevEndDocNo()}, SearchCount.NO, new ArrayList(), ResultFormat.LIST_OF_MAP, 4, false);
        assertEquals(messages(p1), messages(back));
        // After paging back, the cursor points at the newer day's hot directory, where p1's first
        // row lives.
        assertEquals(new File(api.getBaseIndexDirName("basic"), "hot/" + newer.get("INDEX_NAME")).getAbsolutePath(), back.getPrevIndexDirName());
    }

    @Test
    public void syslogPriorityShowsTheSeverityItCarries() throws Exception {
        long t = noon(15);
        // The severity is the low three bits of a syslog PRI: 134 mod 8 = 6 maps to "information",
        // and 3 mod 8 = 3 maps to "error".
        api.indexRecord(TestSetup.record(t, "MESSAGE", "kappa local0", "PRI", "134"));
        api.indexRecord(TestSetup.record(t + 1000, "MESSAGE", "kappa kern", "PRI", "3"));
        LuceneResult res = search("kappa", new long[]{t, t + 60000}, null, new int[0], SearchCount.EXACT, 5, false);
        // Newest first: the kern record, one second later, comes before local0.
        assertEquals(Arrays.asList("kappa kern", "kappa local0"), messages(res));
        assertEquals("error", ((Map) ((List) res.getResultList().get(0)).get(0)).get("PRI"));
        assertEquals("information", ((Map) ((List) res.getResultList().get(1)).get(0)).get("PRI"));
    }

    @Test
    public void otherFilesInTheIndexFolderAreSkipped() throws Exception {
        long t = noon(16);
        index(t, "lambda", 2);
        // The hot folder holds the day index directories; stray entries are added beside them.
        File hot = new File(api.getBaseIndexDirName("basic"), "hot");
        File[] others = {new File(hot, "notes.txt"), new File(hot, "index_copy")};
        try {
            // Both stray entries are files; the finally block removes them so later tests see the
            // folder unchanged.
            for (File f : others) assertTrue(f.createNewFile());
            LuceneResult res = search("lambda", new long[]{t, t + 60000}, null, new int[0], SearchCount.EXACT, 5, false);
            assertEquals(Arrays.asList("lambda msg1", "lambda msg0"), messages(res));
        } finally {
            for (File f : others) f.delete();
        }
    }

    @Test
    public void malformedQueryFindsNothing() throws Exception {
        long t = noon(5);
        index(t, "gamma", 2);
        // The unbalanced parenthesis fails to parse; the search returns no rows and zero counts
        // instead of throwing.
        LuceneResult res = search("gamma AND (", new long[]{t, t + 60000}, null, new int[0], SearchCount.EXACT, 5, false);
        assertEquals(0, res.getResultSize());
        assertEquals(0, res.getTotalMatches());
    }

    @Test
    public void archivedDayIsUnzippedIntoWarmAndSearched() throws Exception {
        long t = noon(20);
        Map<String, Object> rec = index(t, "delta", 2);
        String basic = api.getBaseIndexDirName("basic");
        String name = (String) rec.get("INDEX_NAME");
        // After this run the day exists only as cold/<INDEX_NAME>.zip; its hot directory is gone.
        new ArchiveIndex("basic", false).run();
        File zip = new File(basic, "cold/" + name + ".zip");
        assertTrue(zip.isFile());
        assertFalse(new File(basic, "hot/" + name).exists());
        long[] range = {t, t + 60000};
        // getIndexDir takes seconds, hence t/1000; for this window it yields only the archived zip
        // path.
        assertEquals(Arrays.asList(zip.getAbsolutePath()), Arrays.asList(SearchData.getIndexDir(t / 1000, t / 1000 + 60, "basic")));

        // Searching the archived day unzips it into warm/<INDEX_NAME>, and the search runs there.
        LuceneResult res = search("delta", range, null, new int[0], SearchCount.EXACT, 5, false);
        assertEquals(Arrays.asList("delta msg1", "delta msg0"), messages(res));
        File warm = new File(basic, "warm/" + name);
        assertTrue(warm.isDirectory());
        // a warm copy replaces the zip in the lookup
        assertEquals(Arrays.asList(warm.getAbsolutePath()), Arrays.asList(SearchData.getIndexDir(t / 1000, t / 1000 + 60, "basic")));

        // IndexExtractor prefetch: unzips in the background and notifies
        api.deleteFiles(warm);
        // addFileToExtract returns the object that is notified when extraction ends. isOngoing is
        // checked under its lock so that a job already finished is not waited on for the full 10
        // seconds.
        File lock = IndexExtractor.getInstance().addFileToExtract(zip.getAbsolutePath());
        synchronized (lock) {
            if (IndexExtractor.getInstance().isOngoing(zip.getAbsolutePath())) lock.wait(10000);
        }
        // The re-extracted warm copy again counts the two delta records.
        assertEquals(2, SearchData.getExactCountForDirs(new String[]{warm.getAbsolutePath()}, new IndexBasedQuery("delta", range), range));
    }

    @Test
    public void prefetchOfAnArchiveThatFailsToUnzipEndsItsExtraction() throws Exception {
        // an archive whose entry names are not UTF-8: unzipping it throws IllegalArgumentException
        File zip = new File(TMP.newFolder("badArchive", "cold"), "1_2.zip");
        // Entry names are encoded as ISO-8859-1, so the é becomes a single byte.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip), Charset.forName("ISO-8859-1"));
        out.putNextEntry(new ZipEntry("caf\u00e9"));
        out.close();
        File lock = IndexExtractor.getInstance().addFileToExtract(zip.getAbsolutePath());
        synchronized (lock) {
            if (IndexExtractor.getInstance().isOngoing(zip.getAbsolutePath())) lock.wait(5000);
        }
        // After the failure the path is no longer reported as ongoing, so a later request can
        // start again.
        assertFalse(IndexExtractor.getInstance().isOngoing(zip.getAbsolutePath()));
    }

    @Test
    public void countsForDirsAndForOneDir() throws Exception {
        long t = noon(6);
        Map<String, Object> rec = index(t, "epsilon", 3);
        // A fourth record, ten seconds later, does not match epsilon but is in range.
        index(t + 10000, "other", 1);
        long[] range = {t, t + 60000};
        String[] dirs = SearchData.getIndexDir(t / 1000, t / 1000 + 60, "basic");
        assertEquals(3, SearchData.getExactCountForDirs(dirs, new IndexBasedQuery("epsilon", range), range));
        // An empty query matches every record in the range: three epsilon records plus the other
        // one, giving 4.
        assertEquals(4, SearchData.getExactCountForDirs(dirs, new IndexBasedQuery("", range), range));
        String dir = api.getBaseIndexDirName("basic") + "/hot/" + rec.get("INDEX_NAME");
        // String range over formatted TIME, inclusive at both ends: t and t + 1000 take msg0 and
        // msg1, so the count is 2.
        TermRangeFilter upTo1s = TermRangeFilter.newStringRange("TIME", SearchData.getFormatedTime(t), SearchData.getFormatedTime(t + 1000), true, true);
        assertEquals(2, SearchData.getCountForDir(dir, new IndexBasedQuery("epsilon", range), upTo1s, "basic"));
        // The same directory named with a .zip suffix gives -1 instead of a count.
        assertEquals(-1, SearchData.getCountForDir(dir + ".zip", new IndexBasedQuery("epsilon", range), upTo1s, "basic"));
    }

    @Test
    public void docsForUUIDReturnStoredRecords() throws Exception {
        Map<String, Object> rec = index(noon(7), "zeta", 2);
        HashMap<String, ArrayList<String>> req = new HashMap<String, ArrayList<String>>();
        // The request maps each index name to the UUIDs to fetch from it.
        req.put((String) rec.get("INDEX_NAME"), new ArrayList<String>(Arrays.asList((String) rec.get("UUID"))));
        // An index name no day uses, with an unknown UUID, adds nothing, so one document comes
        // back.
        req.put("1_2", new ArrayList<String>(Arrays.asList("x")));
        List<Map<String, String>> docs = LogSearchAPI.getDocsForUUID(req);
        assertEquals(1, docs.size());
        assertEquals("zeta msg1", docs.get(0).get("MESSAGE"));
        assertEquals("web1", docs.get(0).get("HOSTNAME"));
        assertEquals(SearchData.getFormatedTime(noon(7) + 1000), docs.get(0).get("TIME"));

        req.remove("1_2");
        // the lookup consumes the UUIDs it found
        req.put((String) rec.get("INDEX_NAME"), new ArrayList<String>(Arrays.asList((String) rec.get("UUID"))));
        // Only the listed fields are returned; NOPE, absent from the record, comes back as "-".
        List<Map<String, String>> view = LogSearchAPI.getDocsForUUID(req, new ArrayList<String>(Arrays.asList("MESSAGE", "NOPE")));
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("MESSAGE", "zeta msg1");
        expected.put("NOPE", "-");
        assertEquals(Arrays.asList(expected), view);
        // a UUID given as "#"+uuid
        req.put((String) rec.get("INDEX_NAME"), new ArrayList<String>(Arrays.asList("#" + rec.get("UUID"))));
        assertEquals("zeta msg1", LogSearchAPI.getDocsForUUID(req).get(0).get("MESSAGE"));
    }

    @Test
    public void suggestionsComeFromTheNewestIndexOfTheRange() throws Exception {
        long t = noon(8);
        // One older record, three days before the eta day, holds a host name that must not appear
        // in the suggestions.
        api.indexRecord(TestSetup.record(noon(11), "HOSTNAME", "oldhost"));
        Map<String, Object> rec = index(t, "eta", 3);
        // The reported indexName is the part of INDEX_NAME after its first underscore.
        String day = ((String) rec.get("INDEX_NAME")).split("_")[1];
        // The range spans both days, yet the values come only from the newest day (web0..web2). A
        // limit of 5 is above 3, so hasMore is false.
        JSONObject all = new JSONObject(LogSearchAPI.getDistinctFieldValues("basic", noon(11), t + 60000, "HOSTNAME", 5).toString());
        assertEquals(day, all.getString("indexName"));
        assertEquals("[\"web0\",\"web1\",\"web2\"]", all.getJSONArray("values").toString());
        assertFalse(all.getBoolean("hasMore"));
        // A limit of 2 is below the three distinct hosts, so hasMore is true.
        assertTrue(new JSONObject(LogSearchAPI.getDistinctFieldValues("basic", t, t + 60000, "HOSTNAME", 2).toString()).getBoolean("hasMore"));

        // With prefix "web" and limit 2, the array still holds all three matches while hasMore is
        // true; with limit 3, hasMore turns false.
        JSONObject sug = new JSONObject(LogSearchAPI.getFieldValueSuggestion("basic", t, t + 60000, "HOSTNAME", "web", 2).toString());
        assertEquals(3, sug.getJSONArray("values").length());
        assertTrue(sug.getBoolean("hasMore"));
        assertFalse(new JSONObject(LogSearchAPI.getFieldValueSuggestion("basic", t, t + 60000, "HOSTNAME", "web", 3).toString()).getBoolean("hasMore"));
    }

    @Test
    public void searchersSeeLiveWriterAndAreReleased() throws Exception {
        long t = noon(9);
        Map<String, Object> rec = index(t, "theta", 2);
        String dir = api.getBaseIndexDirName("basic") + "/hot/" + rec.get("INDEX_NAME");
        IndexReaderHandler h = IndexReaderHandler.getInstance();
        // Both searchers share the one reader, and each get takes its own reference on the
        // directory.
        IndexSearcher s1 = h.getIndexSearcher(dir, "basic");
        IndexSearcher s2 = h.getMEIndexSearcher(dir, "basic", Integer.MAX_VALUE, true);
        IndexReader reader = s1.getIndexReader();
        // The two records are visible although nothing here commits the writer.
        assertEquals(2, reader.numDocs());
        assertTrue(s2.getIndexReader() == reader);
        assertTrue(h.isReaderInUse(dir));
        // One close per get: two closes release both references, after which the reader's count is
        // 0 and the directory is no longer in use.
        assertTrue(h.closeSearcher(dir));
        assertTrue(h.closeSearcher(dir));
        assertEquals(0, reader.getRefCount());
        assertFalse(h.isReaderInUse(dir));

        index(t + 5000, "theta", 1);
        // A fresh get after one more record sees all three documents.
        IndexSearcher s3 = h.getIndexSearcher(dir, "basic");
        assertEquals(3, s3.getIndexReader().numDocs());
        h.closeSearcher(dir);
    }
}
