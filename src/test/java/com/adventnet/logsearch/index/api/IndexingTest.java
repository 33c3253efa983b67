/*
 * Drives the indexing paths of LogIndexingAPI in standalone mode against a base dir in a temporary
 * folder, then opens the resulting Lucene dirs directly to check docs, stored fields, terms and
 * segment counts. start() builds one api that every test shares. Each test that indexes uses its
 * own calendar days, so that hotDir() finds exactly one dir by the day's start-second suffix.
 * Tests that change the config, the batch delimiters or the base dir restore them in finally
 * blocks, because later tests reuse the instance. The date helpers parse and format in the default
 * time zone.
 */
package com.adventnet.logsearch.index.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.logsearch.LogSearchException;
import com.adventnet.logsearch.TestSetup;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.MultiDocValues;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The indexing jobs of LogIndexingAPI in standalone mode, read back from the hot dirs with Lucene. */
public class IndexingTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static File base;
    private static LogIndexingAPI api;

    @BeforeClass
    public static void start() throws Exception {
        // Standalone base dir; the per-type subdirs used below, univindexes, correl and hot, are
        // all resolved against it.
        base = folder.newFolder("idx");
        api = TestSetup.startStandalone(base);
    }

    @Test
    public void indexRecordMapWritesFieldsTimeFieldsAndUuid() throws Exception {
        long t = time("2024-03-14 10:37:12");
        // The "-" value of SEV is expected not to be stored; the assertion below finds SEV null.
        Map<String, Object> asLong = TestSetup.record(t + 345, "MSG", "disk full", "SEV", "-");
        // The same day's TIME is supplied three ways: as epoch ms, as a Timestamp and as a string.
        // All three must end up in the same dir.
        Map<String, Object> asTimestamp = TestSetup.record(0, "MSG", "two");
        asTimestamp.put("TIME", new Timestamp(t + 1000));
        Map<String, Object> asString = TestSetup.record(0, "MSG", "three");
        asString.put("TIME", "2024-03-14 10:37:14");
        for (Map<String, Object> m : Arrays.asList(asLong, asTimestamp, asString)) {
            api.indexRecord(m);
        }
        // An interval of 0 forces a commit, so that a fresh reader sees the three docs.
        api.commitLiveIndexers(0);

        String name = (String) asLong.get("INDEX_NAME");
        assertEquals(name, asString.get("INDEX_NAME"));
        // The suffix is the start of the record's day in epoch seconds, 2024-03-14 00:00 local
        // time here.
        assertTrue(name.endsWith("_" + daySec("2024-03-14")));
        DirectoryReader r = open(new File(base, "univindexes/hot/" + name));
        assertEquals(3, r.numDocs());
        Document d = r.document(docId(r, "UUID", (String) asLong.get("UUID")));
        assertEquals("disk full", d.get("MSG"));
        assertNull(d.get("SEV"));
        // TIME is stored zero-padded to 13 digits, so that string order matches numeric order.
        assertEquals(String.format("%013d", t + 345), d.get("TIME"));
        assertEquals(String.format("%013d", t + 1000), r.document(docId(r, "UUID", (String) asTimestamp.get("UUID"))).get("TIME"));
        int stringDoc = docId(r, "UUID", (String) asString.get("UUID"));
        // The string TIME has second precision, so it becomes exactly t + 2000.
        assertEquals(String.format("%013d", t + 2000), r.document(stringDoc).get("TIME"));
        // TIME_SORT keeps the raw milliseconds as numeric doc values, used for sorting.
        assertEquals(t + 2000, MultiDocValues.getNumericValues(r, "TIME_SORT").get(stringDoc));
        // all three fall in the 10:35 five-minute bucket
        String[][] timeFields = {{"MI_TIME", "202403141035"}, {"H_TIME", "2024031410"}, {"D_TIME", "20240314"},
                {"MON_TIME", "202403"}, {"WM_TIME", format("yyyyMMW", t)}, {"E_TIME", format("yyyyMMWu", t)}};
        // Each bucket term must match all three docs, 10:37:12 to 10:37:14. WM_TIME is year, month
        // and week of month; E_TIME adds the day of the week.
        for (String[] f : timeFields) {
            assertEquals(f[0], 3, hits(r, f[0], f[1]));
        }
        r.close();
    }

    @Test
    public void indexRecordLuceneRecordWritesColumnsPathIdNonDbFieldsAndLogTypes() throws Exception {
        Map<String, Object> cols = new LinkedHashMap<String, Object>();
        cols.put("TIME", new Timestamp(time("2024-03-15 08:00:00")));
        cols.put("HOST", "h1");
        cols.put("RECEIVED", new Timestamp(time("2024-03-15 08:00:05") + 789));
        Hashtable<String, String> nonDb = new Hashtable<String, String>();
        nonDb.put("USER", "bob");
        // Arguments: the columns, a null single log type, the list of log types, the path id, the
        // non-DB fields, and update false.
        api.indexRecord(new LuceneRecord(new LuceneData(cols), null, Arrays.asList("syslog", "win"), "file1:42", nonDb, false));
        api.commitLiveIndexers(0);

        DirectoryReader r = open(hotDir("univindexes", "2024-03-15"));
        assertEquals(1, r.numDocs());
        Document d = r.document(0);
        assertEquals("h1", d.get("HOST"));
        // A column Timestamp other than TIME is stored as unpadded ms with its 789 ms cut off,
        // i.e. at second precision.
        assertEquals(Long.toString(time("2024-03-15 08:00:05")), d.get("RECEIVED"));
        assertEquals("file1:42", d.get("PATH_ID"));
        assertEquals("bob", d.get("USER"));
        // LOGTYPE is stored once per log type, in list order.
        assertEquals(Arrays.asList("syslog", "win"), Arrays.asList(d.getValues("LOGTYPE")));
        assertEquals(String.format("%013d", time("2024-03-15 08:00:00")), d.get("TIME"));
        assertEquals(1, hits(r, "D_TIME", "20240315"));
        r.close();
    }

    @Test
    public void indexRecordIntoCorrelWritesIntoCorrelHot() throws Exception {
        // Read before indexing, so the lower bound holds even if the dir is named a second later.
        long nowSec = System.currentTimeMillis() / 1000;
        api.indexRecordIntoCorrel(TestSetup.record(time("2024-03-16 09:00:00"), "RULE", "brute force"));
        api.commitLiveIndexers(0);

        File dir = hotDir("correl", "2024-03-16");
        assertTrue(Long.parseLong(dir.getName().split("_")[0]) >= nowSec + 11); // correl dirs are named 11 s ahead
        DirectoryReader r = open(dir);
        assertEquals(1, r.numDocs());
        assertEquals("brute force", r.document(0).get("RULE"));
        assertEquals(1, hits(r, "H_TIME", "2024031609"));
        r.close();
    }

    @Test
    public void batchBuffersRowsPerLogTypeAndDayAndFlushesOneDocPerBucket() throws Exception {
        // Field names per log type, in order. A log type with no entry, like NONE below, has
        // nothing to map its row to.
        HashMap<String, List> fieldMap = new HashMap<String, List>();
        fieldMap.put("FW", Arrays.asList("TIME", "CATEGORY", "SRC"));
        api.setFieldNameMap(fieldMap);
        api.addFieldNameMapValues("IDS", Arrays.asList("TIME", "SIG"));
        // "|" ends each field and "~" ends each buffered row in the FIELD value checked below.
        api.setBatchDelimiters("|", "~");
        try {
            long d1a = time("2024-03-17 10:00:00"), d1b = time("2024-03-17 09:00:00"), d2 = time("2024-03-18 01:00:00");
            api.indexRecordInBatch(batchRecord("FW", "2024-03-17 10:00:00", "SRC", "a", false));
            api.indexRecordInBatch(batchRecord("FW", "2024-03-17 09:00:00", "SRC", "b", false));
            api.indexRecordInBatch(batchRecord("IDS", "2024-03-17 11:00:00", "SIG", "x", false));
            api.indexRecordInBatch(batchRecord("NONE", "2024-03-17 11:00:00", "SIG", "y", true)); // no field names: dropped
            // a new day flushes the FW day-1 bucket; updateBatch flushes the new bucket at once
            api.indexRecordInBatch(batchRecord("FW", "2024-03-18 01:00:00", "SRC", "c", true));
            api.commitLiveIndexers(0);
            // Only the FW buckets for both days are on disk; the IDS bucket is still buffered.
            assertEquals(2, batchDocs().size());
            // fflush writes out the buckets that are still buffered, here the IDS one.
            api.fflush();
            api.commitLiveIndexers(0);

            Map<String, Document> docs = batchDocs();
            assertEquals(3, docs.size());
            // Docs are keyed by LOGTYPE + STARTTIME. STARTTIME is the earliest row (09:00) even
            // though the 10:00 row arrived first, and ENDTIME is the latest.
            Document fw1 = docs.get("FW" + String.format("%013d", d1b));
            assertEquals(d1a + "|ptr|a|~" + d1b + "|ptr|b|~", fw1.get("FIELD"));
            assertEquals(String.format("%013d", d1a), fw1.get("ENDTIME"));
            assertEquals(d2 + "|ptr|c|", docs.get("FW" + String.format("%013d", d2)).get("FIELD"));
            Document ids = docs.get("IDS" + String.format("%013d", time("2024-03-17 11:00:00")));
            assertEquals(time("2024-03-17 11:00:00") + "|x|~", ids.get("FIELD"));
        } finally {
            // Puts back tab and newline delimiters so that later tests do not inherit | and ~.
            api.setBatchDelimiters("\t", "\n");
        }
    }

    @Test
    public void batchDocTheWriterFailsToAddIsReportedToTheCaller() throws Exception {
        // The override hands back a writer that is already closed, so adding the doc must fail
        // inside indexRecord.
        BatchIndexer indexer = new BatchIndexer("2024-03-22") {
            @Override
            protected IndexWriter getAppropriateWriter(String time) {
                IndexWriter writer = super.getAppropriateWriter(time);
                try {
                    writer.close(); // closed under the doc, as a close from another thread can
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
                return writer;
            }
        };
        String t = Long.toString(time("2024-03-22 10:00:00"));
        try {
            // Name, start and end times, and no fields; the call must throw instead of returning
            // as if the doc were indexed.
            indexer.indexRecord("lost", t, t, new Field[0]);
            fail("the doc the writer failed to add was reported as indexed");
        } catch (LogSearchException expected) {
        }
    }

    @Test
    public void commitLiveIndexersSkipsWithinIntervalAndScheduledCommitCommits() throws Exception {
        api.indexRecord(TestSetup.record(time("2024-03-19 08:00:00"), "MSG", "a"));
        api.commitLiveIndexers(0);
        api.indexRecord(TestSetup.record(time("2024-03-19 08:00:01"), "MSG", "b"));
        api.commitLiveIndexers(3600); // committed just now: skipped
        File dir = hotDir("univindexes", "2024-03-19");
        assertEquals(1, numDocs(dir));
        // doScheduledCommit commits whatever the interval, so the second doc becomes visible.
        api.getAvailableIndexersForDate("basic", "2024-03-19").doScheduledCommit();
        assertEquals(2, numDocs(dir));
    }

    @Test
    public void commitThatFailsDoesNotStopTheLaterCommits() throws Exception {
        api.indexRecord(TestSetup.record(time("2024-03-23 08:00:00"), "MSG", "first"));
        File dir = hotDir("univindexes", "2024-03-23");
        File aside = new File(dir.getPath() + ".aside");
        assertTrue(dir.renameTo(aside) && dir.createNewFile()); // a file in its place: the commit fails
        // The commit for this day fails because its dir path is now a plain file; the test only
        // needs the call to return.
        api.commitLiveIndexers(0);
        // Restores the real dir, so the next commit has somewhere to write.
        assertTrue(dir.delete() && aside.renameTo(dir));
        api.indexRecord(TestSetup.record(time("2024-03-23 08:00:01"), "MSG", "second"));
        api.commitLiveIndexers(0);
        DirectoryReader r = open(dir);
        // Finding "second" proves that the failed commit did not stop later ones for the same
        // indexer.
        assertEquals(1, hits(r, "MSG", "second"));
        r.close();
    }

    @Test
    public void closeWritersForDayMergesTheDayIntoOneTimeSortedSegment() throws Exception {
        String day = "2024-03-20";
        long t = time(day + " 12:00:00");
        // Indexed out of time order, with a commit after each, which gives three segments.
        for (int sec : new int[]{3, 1, 2}) {
            api.indexRecord(TestSetup.record(t + sec * 1000L, "MSG", "m" + sec));
            api.commitLiveIndexers(0); // one segment per commit
        }
        File dir = hotDir("univindexes", day);
        assertEquals(3, segments(dir));
        // Closing removes the day's indexer at once, as the null below shows. The merge is waited
        // for by polling, up to 200 × 100 ms = 20 s.
        api.closeWritersForDay("basic", day);
        assertNull(api.getAvailableIndexersForDate("basic", day));
        for (int i = 0; i < 200 && segments(dir) != 1; i++) {
            Thread.sleep(100);
        }
        DirectoryReader r = open(dir);
        assertEquals(1, r.leaves().size());
        NumericDocValues sort = r.leaves().get(0).reader().getNumericDocValues("TIME_SORT");
        // After the merge, doc i holds time t + (i + 1) s and message m(i + 1): the 3, 1, 2 input
        // comes back sorted by TIME_SORT.
        for (int doc = 0; doc < 3; doc++) {
            assertEquals(t + (doc + 1) * 1000L, sort.get(doc));
            assertEquals("m" + (doc + 1), r.document(doc).get("MSG"));
        }
        r.close();
    }

    @Test
    public void isCurrentIndexAnswersOnceTheWritersAreClosed() throws Exception {
        Map<String, Object> record = TestSetup.record(time("2024-03-24 08:00:00"), "MSG", "a");
        api.indexRecord(record);
        LogIndexer indexer = api.getAvailableIndexersForDate("basic", "2024-03-24");
        String dir = new File(base, "univindexes/hot/" + record.get("INDEX_NAME")).getAbsolutePath();
        // True while a writer for the dir is open, false once closeAllWriters has run.
        assertTrue(indexer.isCurrentIndex(dir));
        indexer.closeAllWriters();
        assertFalse(indexer.isCurrentIndex(dir));
    }

    @Test
    public void writerRollsOverToNewHotDirPastMaxDocLimit() throws Exception {
        Properties props = TestSetup.config();
        // A limit of 0 makes the second record roll over into a new hot dir.
        props.setProperty("maxDocLimit_Basic", "0");
        api.updateIndexConfigVals(props);
        try {
            Map<String, Object> first = TestSetup.record(time("2024-03-21 08:00:00"), "MSG", "first");
            api.indexRecord(first);
            Thread.sleep(1100); // dir names are in seconds
            Map<String, Object> second = TestSetup.record(time("2024-03-21 08:00:01"), "MSG", "second");
            api.indexRecord(second);
            api.commitLiveIndexers(0);

            assertFalse(first.get("INDEX_NAME").equals(second.get("INDEX_NAME")));
            // The new dir keeps the same day suffix; only the index-time prefix, in seconds,
            // changes, which is why the sleep above is needed.
            assertTrue(((String) second.get("INDEX_NAME")).endsWith("_" + daySec("2024-03-21")));
            assertTrue(new File(base, "univindexes/hot/" + first.get("INDEX_NAME")).isDirectory());
            DirectoryReader r = open(new File(base, "univindexes/hot/" + second.get("INDEX_NAME")));
            assertEquals(1, r.numDocs());
            assertEquals("second", r.document(0).get("MSG"));
            r.close();
        } finally {
            // Restores the default config for later tests, even if an assertion fails.
            api.updateIndexConfigVals(TestSetup.config());
        }
    }

    @Test
    public void indexPathOfTheConfigSetsTheBaseDirWhenNoneWasSet() throws Exception {
        Properties props = TestSetup.config();
        props.setProperty("indexPath", base.getAbsolutePath());
        api.setIndexDirPath(null); // a standalone host that names its base dir in the config only
        try {
            // With no base dir set, the indexPath from the config becomes the base dir.
            api.updateIndexConfigVals(props);
            assertEquals(base.getAbsolutePath(), api.getIndexDirPath());
            api.setIndexDirPath(null);
            // updateIndexDirName also sets the base dir when none is set.
            api.updateIndexDirName(base.getAbsolutePath());
            assertEquals(base.getAbsolutePath(), api.getIndexDirPath());
        } finally {
            api.setIndexDirPath(base.getAbsolutePath());
            api.updateIndexConfigVals(TestSetup.config());
        }
    }

    /**
     * Builds a batch LuceneRecord with a single log type, no log-type list, path id "ptr", empty
     * non-DB fields and the given update flag.
     */
    private static LuceneRecord batchRecord(String logType, String time, String field, String value, boolean update) {
        Map<String, Object> cols = new HashMap<String, Object>();
        cols.put("TIME", time);
        cols.put(field, value);
        return new LuceneRecord(new LuceneData(cols), logType, new ArrayList(), "ptr", new Hashtable<String, String>(), update);
    }

    /** Committed batch docs under base/hot keyed by LOGTYPE + STARTTIME. */
    private static Map<String, Document> batchDocs() throws Exception {
        Map<String, Document> docs = new HashMap<String, Document>();
        // Batch indexes are written directly under base/hot, not under a type dir.
        for (File dir : new File(base, "hot").listFiles()) {
            // Skips dirs that hold no committed index yet.
            if (DirectoryReader.indexExists(FSDirectory.open(dir))) {
                DirectoryReader r = open(dir);
                for (int i = 0; i < r.maxDoc(); i++) {
                    // A later doc with the same LOGTYPE + STARTTIME key replaces an earlier one in
                    // the map.
                    docs.put(r.document(i).get("LOGTYPE") + r.document(i).get("STARTTIME"), r.document(i));
                }
                r.close();
            }
        }
        return docs;
    }

    private static File hotDir(String type, String day) throws Exception {
        List<File> found = new ArrayList<File>();
        // Matches on the "_<daySec>" suffix and requires exactly one dir, so a rollover within the
        // day would fail the lookup.
        for (File f : new File(base, type + "/hot").listFiles()) {
            if (f.getName().endsWith("_" + daySec(day))) {
                found.add(f);
            }
        }
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static DirectoryReader open(File dir) throws Exception {
        return DirectoryReader.open(FSDirectory.open(dir));
    }

    private static int numDocs(File dir) throws Exception {
        DirectoryReader r = open(dir);
        int n = r.numDocs();
        r.close();
        return n;
    }

    private static int segments(File dir) throws Exception {
        DirectoryReader r = open(dir);
        int n = r.leaves().size();
        r.close();
        return n;
    }

    private static int hits(DirectoryReader r, String field, String value) throws Exception {
        // Asks for the top 10 docs, but totalHits counts every match, so counts above 10 are still
        // exact.
        return new IndexSearcher(r).search(new TermQuery(new Term(field, value)), 10).totalHits;
    }

    private static int docId(DirectoryReader r, String field, String value) throws Exception {
        TopDocs top = new IndexSearcher(r).search(new TermQuery(new Term(field, value)), 10);
        // Requires exactly one match, because UUID terms are expected to be unique.
        assertEquals(1, top.totalHits);
        return top.scoreDocs[0].doc;
    }

    private static long time(String s) throws Exception {
        // Parses in the default time zone, like daySec and format, so day suffixes and bucket
        // terms agree.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime();
    }

    private static long daySec(String day) throws Exception {
        // Local midnight of the day in epoch seconds, the suffix of that day's hot dir names.
        return new SimpleDateFormat("yyyy-MM-dd").parse(day).getTime() / 1000;
    }

    private static String format(String pattern, long ms) {
        return new SimpleDateFormat(pattern).format(ms);
    }
}
