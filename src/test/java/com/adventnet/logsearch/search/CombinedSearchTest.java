/*
 * Builds one set of Lucene indexes per class in a temporary folder, then runs combined
 * basic-plus-batch, correlation, paging, archive and export searches against it and checks the
 * rows that come back. The setup writes several days of records, archives the basic and batch
 * indexes, and writes a back-filled day last. The tests share the static day bounds set here.
 * Paging tests pass each result's tokens back into the same criteria through page(), so a page can
 * only be asked for after the one before it. Some tests unzip archived days into warm/ and delete
 * those copies with clearWarm().
 */
package com.adventnet.logsearch.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.adventnet.logsearch.TestSetup;
import com.adventnet.logsearch.index.api.ArchiveIndex;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.api.LuceneData;
import com.adventnet.logsearch.index.api.LuceneRecord;
import com.adventnet.logsearch.index.util.LuceneConstants.ResultFormat;
import com.adventnet.logsearch.index.util.LuceneConstants.SearchCount;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Query;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Combined (batch + basic) and correlation search over indexes the library wrote itself: yesterday holds
 * basic rows b1..b3, batch rows r1..r3 (one batch doc), correl rows c1..c3 and a login/logout session;
 * the day before holds "old", "rold" and "cold"; a day 20 days back holds basic "tape fault a1" and batch
 * "tape fault ra1" and "reel spin ra2", archived into cold/ by the archiver; a day 4 days back, indexed last,
 * holds "disk error filled" and correl "rule fired filled"; 30 and 29 days back, archived, hold the rows of
 * the day before and of yesterday again with "fan noise" in place of "disk error".
 */
public class CombinedSearchTest {

    /**
     * A class rule, so the folder lasts for the whole class: the index built once in index()
     * serves every test and is removed after the last one.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static long dayStart; // yesterday 00:00, local time
    /**
     * Last millisecond of yesterday: dayStart + 86399999, one less than 24 * 3600 * 1000, so
     * [dayStart, dayEnd] covers exactly one day.
     */
    private static long dayEnd;
    /**
     * Noon 20 days back, 19 days before yesterday's noon; the archived "tape fault" and "reel
     * spin" rows sit around it.
     */
    private static long archivedNoon;
    private static long backFilledDayStart; // four days back, indexed last
    private static long archivedDayStart; // 29 days back, the newer of the two archived "fan noise" days

    /**
     * Runs once, before any test.
     */
    @BeforeClass
    public static void index() throws Exception {
        LogIndexingAPI api = TestSetup.startStandalone(tmp.newFolder("idx"));
        // Gives the "Win" log type, which batchRow's records use, the fields TIME and MESSAGE.
        HashMap<String, List> fieldNames = new HashMap<String, List>();
        fieldNames.put("Win", Arrays.asList("TIME", "MESSAGE"));
        api.setFieldNameMap(fieldNames);
        api.setLogTypeFieldNames(new String[]{"LOGTYPE"});
        // Truncated to local midnight of yesterday; the same calendar is stepped 3 more days back
        // for the back-filled day.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        dayStart = c.getTimeInMillis();
        dayEnd = dayStart + 86399999L;
        // Yesterday's rows sit at most 200000 ms after noon, well inside the day.
        long noon = dayStart + 12 * 3600000L;
        // Subtracting one day from noon puts the "old", "rold" and "cold" rows at noon the day
        // before.
        api.indexRecord(TestSetup.record(noon - 86400000L, "MESSAGE", "disk error old"));
        batchRow(api, noon - 86400000L, "disk error rold");
        api.indexRecordIntoCorrel(TestSetup.record(noon - 86400000L, "MESSAGE", "rule fired cold"));
        // Offsets interleave the kinds: basic at noon + 10000, 30000, 50000; batch at + 20000,
        // 40000, 60000; correl at + 1000 to 3000. The tests still expect every basic row of a day
        // before that day's batch rows.
        for (int i = 1; i <= 3; i++) {
            api.indexRecord(TestSetup.record(noon + i * 20000L - 10000L, "MESSAGE", "disk error b" + i));
            batchRow(api, noon + i * 20000L, "disk error r" + i);
            api.indexRecordIntoCorrel(TestSetup.record(noon + i * 1000L, "MESSAGE", "rule fired c" + i));
        }
        // Both rows share SID s1, which the group-by test joins on.
        api.indexRecord(TestSetup.record(noon + 100000L, "MESSAGE", "user login", "SID", "s1"));
        api.indexRecord(TestSetup.record(noon + 200000L, "MESSAGE", "user logout", "SID", "s1"));
        // Called after each group of days, and before the archiver runs.
        api.updateDocToIndex();
        // Yesterday's noon minus 19 days gives noon 20 days back.
        archivedNoon = noon - 19 * 86400000L;
        api.indexRecord(TestSetup.record(archivedNoon, "MESSAGE", "tape fault a1"));
        batchRow(api, archivedNoon, "tape fault ra1");
        // One second later than ra1, so ra2 is the newer row of that day; batchPreviousPage...
        // expects it first.
        batchRow(api, archivedNoon + 1000L, "reel spin ra2");
        api.updateDocToIndex();
        // The two archived days repeat yesterday's layout: the "b" and "r" rows on
        // archivedDayStart, the "old" rows one day earlier.
        archivedDayStart = dayStart - 29 * 86400000L;
        long archivedDayNoon = archivedDayStart + 12 * 3600000L;
        api.indexRecord(TestSetup.record(archivedDayNoon - 86400000L, "MESSAGE", "fan noise old"));
        batchRow(api, archivedDayNoon - 86400000L, "fan noise rold");
        for (int i = 1; i <= 3; i++) {
            api.indexRecord(TestSetup.record(archivedDayNoon + i * 20000L - 10000L, "MESSAGE", "fan noise b" + i));
            batchRow(api, archivedDayNoon + i * 20000L, "fan noise r" + i);
        }
        api.updateDocToIndex();
        // run() is called directly, so archiving finishes on this thread before the back-filled
        // day is indexed; only basic and batch are archived, not correl.
        new ArchiveIndex("basic", false).run();
        new ArchiveIndex("batch", false).run();
        // logs of an older day come in later: their hot dirs are created a second after the others
        c.add(Calendar.DATE, -3);
        backFilledDayStart = c.getTimeInMillis();
        // More than a second, so the back-filled hot dirs are created later than the others, as
        // the comment above says.
        Thread.sleep(1100);
        api.indexRecord(TestSetup.record(backFilledDayStart + 12 * 3600000L, "MESSAGE", "disk error filled"));
        api.indexRecordIntoCorrel(TestSetup.record(backFilledDayStart + 12 * 3600000L, "MESSAGE", "rule fired filled"));
    }

    /**
     * Wraps TIME as a Timestamp and MESSAGE in a "Win" record and indexes it through the batch
     * path; yesterday's three such rows form one batch doc.
     */
    private static void batchRow(LogIndexingAPI api, long time, String message) throws Exception {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("TIME", new Timestamp(time));
        values.put("MESSAGE", message);
        api.indexRecordInBatch(new LuceneRecord(new LuceneData(values), "Win", null, "ptr", new Hashtable<String, String>(), false));
    }

    /** A search for the word over [from, to]: the basic query and the batch criteria on the same range. */
    private static CombinedCriteria criteria(String word, long from, long to, int pageLength) {
        CombinedCriteria cc = new CombinedCriteria();
        // The lower and upper TIME bounds, in that order.
        Constraint[] time = {new Constraint("TIME", from, 1, null), new Constraint("TIME", to, 1, null)};
        // The word is the FIELD constraint of the basic query; no other constraints are set.
        LuceneCriteria lc = new LuceneCriteria(new Constraint[0], time, new Constraint("FIELD", word, 1, null), false);
        lc.setResultFormat(ResultFormat.LIST_OF_MAP);
        cc.setLuceneCriteria(lc);
        // The same range is set three times: in the time constraints, on the combined criteria and
        // in the IndexBasedQuery. The cancel test reads it back from getTimeRangeInMillis() to
        // build its own query.
        cc.setTimeRangeInMillis(new long[]{from, to});
        cc.setIndexSpecificQuery(new IndexBasedQuery(word, new long[]{from, to}));
        // A mutable copy, because the group-by test adds "SID" to it; a plain Arrays.asList list
        // would throw UnsupportedOperationException on add.
        cc.setViewFields(new ArrayList(Arrays.asList("TIME", "MESSAGE")));
        cc.setPageLength(pageLength);
        return cc;
    }

    private static List<String> column(CombinedResult res, String field) {
        return column(res.getSearchResultList(), field);
    }

    /** A field of each row, a row being a list whose first element is the map of its fields. */
    private static List<String> column(List rows, String field) {
        List<String> out = new ArrayList<String>();
        for (Object row : rows) {
            // Relies on the LIST_OF_MAP row shape; a row of another shape fails here with
            // ClassCastException.
            out.add((String) ((Map) ((List) row).get(0)).get(field));
        }
        return out;
    }

    private static List<String> list(String... messages) {
        return Arrays.asList(messages);
    }

    /** Sets a result's paging tokens back on the criteria, as a host asks for the next or previous page. */
    private static CombinedResult page(CombinedCriteria cc, CombinedResult res, boolean forward) throws Exception {
        // Moving forward resumes after the last row shown (end ids); moving back resumes before
        // the first row shown (start ids).
        cc.setForwardSearch(forward);
        cc.setPrevStartIndexId(res.getPrevStartIndexId());
        cc.setPrevEndIndexId(res.getPrevEndIndexId());
        cc.setPrevBasicDocIdArr(res.getPrevDocIdArrForBasicSearch());
        // The basic count reaches later pages only through these details, as the paging test
        // notes.
        cc.setBasicPartialCountDetails(res.getBasicPartialCountDetails());
        cc.setDoc_Row_Ids(forward ? res.getEndDoc_Row_Ids() : res.getStartDoc_Row_Ids());
        cc.setStoredIndex_Doc_Ids(res.getStored_Index_Doc_Ids());
        cc.setPrevDoc_current_approx_total(res.getRealDoc_Current_Approx_total());
        // A new handler each call: all paging state travels in the criteria and the result.
        return new CombinedSearchHandler().getSearchResults(cc);
    }

    @Test
    public void combinedSearchReturnsBasicAndBatchRowsOfTheRangeNewestFirst() throws Exception {
        // Yesterday only: three basic and three batch matches, each kind newest first, basic
        // before batch; the total 6 counts both kinds.
        CombinedResult res = new CombinedSearchHandler().getSearchResults(criteria("error", dayStart, dayEnd, 10));
        assertEquals(list("disk error b3", "disk error b2", "disk error b1", "disk error r3", "disk error r2", "disk error r1"),
                column(res, "MESSAGE"));
        assertEquals(3, res.getBasicSearchCount());
        assertEquals(6, res.getTotalCount());
    }

    @Test
    public void pagingTokensGiveTheNextAndThePreviousPageAndKeepTheBasicCount() throws Exception {
        // Adding the day before gives 8 matches: b1 to b3 and "old", r1 to r3 and "rold", so 4 per
        // kind.
        CombinedCriteria cc = criteria("error", dayStart - 86400000L, dayEnd, 2);
        CombinedResult res = new CombinedSearchHandler().getSearchResults(cc);
        assertEquals(list("disk error b3", "disk error b2"), column(res, "MESSAGE"));
        assertEquals(8, res.getTotalCount());
        res = page(cc, res, true);
        // The second page crosses from basic to batch: b1 ends the basic rows, r3 starts the batch
        // ones.
        assertEquals(list("disk error b1", "disk error r3"), column(res, "MESSAGE"));
        res = page(cc, res, true);
        assertEquals(list("disk error r2", "disk error r1"), column(res, "MESSAGE"));
        // Back from the third page gives the second again, then forward gives the third again.
        res = page(cc, res, false);
        assertEquals(list("disk error b1", "disk error r3"), column(res, "MESSAGE"));
        res = page(cc, res, true);
        assertEquals(list("disk error r2", "disk error r1"), column(res, "MESSAGE"));
        // the count comes back through getBasicPartialCountDetails() alone
        assertEquals(4, res.getBasicSearchCount());
    }

    /**
     * Pages forward until a page comes short, then back to the first page: the pages together hold the rows in
     * order, each once, each page back is the page that was shown there, and one page on from it is the page shown
     * after it.
     */
    private static void pageForwardAndBack(String word, long from, long to, int pageLength,
            CombinedCriteria.CLEAR_WARM_INDEX clearWarm, List<String> rows) throws Exception {
        // Label for assertion messages, so a failure names the page length and warm setting.
        String what = pageLength + " a page, " + clearWarm;
        CombinedCriteria cc = criteria(word, from, to, pageLength);
        cc.setClearWarmIndexSettings(clearWarm);
        CombinedResult res = new CombinedSearchHandler().getSearchResults(cc);
        List<List<String>> shown = new ArrayList<List<String>>();
        shown.add(column(res, "MESSAGE"));
        // Stops at the first short page; when the row count is a multiple of pageLength the last
        // page is empty, e.g. 8 rows at 4 a page give 4, 4, 0.
        while (shown.get(shown.size() - 1).size() == pageLength) {
            res = page(cc, res, true);
            shown.add(column(res, "MESSAGE"));
        }
        List<String> all = new ArrayList<String>();
        for (List<String> shownPage : shown) {
            all.addAll(shownPage);
        }
        assertEquals(what, rows, all);
        // Starts from the second-to-last page. Each back step must give page i, and one step
        // forward from it must give page i + 1. That forward result is not kept, so res stays on
        // page i for the next back step.
        for (int i = shown.size() - 2; i >= 0; i--) {
            res = page(cc, res, false);
            assertEquals(what + ", back to page " + (i + 1), shown.get(i), column(res, "MESSAGE"));
            assertEquals(what + ", on from page " + (i + 1), shown.get(i + 1), column(page(cc, res, true), "MESSAGE"));
        }
    }

    @Test
    public void pagingBackAcrossTheDaysAndKindsGivesThePagesShownForward() throws Exception {
        // Lengths 1 to 7 against 8 rows put a page boundary at each position, including between
        // basic and batch and between the two days.
        for (int pageLength = 1; pageLength <= 7; pageLength++) {
            pageForwardAndBack("error", dayStart - 86400000L, dayEnd, pageLength, CombinedCriteria.CLEAR_WARM_INDEX.NO,
                    list("disk error b3", "disk error b2", "disk error b1", "disk error r3", "disk error r2", "disk error r1",
                            "disk error old", "disk error rold"));
        }
    }

    @Test
    public void archivedDaysPageInOneOrderWhicheverAreInWarmAndTheApproxBatchCountNeedsNoHotDir() throws Exception {
        // Each CLEAR_WARM_INDEX value, with warm/ emptied after every run so the next one starts
        // from the zips again.
        for (CombinedCriteria.CLEAR_WARM_INDEX clearWarm : CombinedCriteria.CLEAR_WARM_INDEX.values()) {
            for (int pageLength = 1; pageLength <= 5; pageLength++) {
                pageForwardAndBack("noise", archivedDayStart - 86400000L, archivedDayStart + 86399999L, pageLength, clearWarm,
                        list("fan noise b3", "fan noise b2", "fan noise b1", "fan noise r3", "fan noise r2", "fan noise r1",
                                "fan noise old", "fan noise rold"));
                clearWarm("basic");
                clearWarm("batch");
            }
        }
        // a page that fills above every batch dir, with both still zips: no dir was counted to scale from
        String[] zips = SearchData.getIndexDir((archivedDayStart - 86400000L) / 1000, archivedDayStart / 1000, "batch");
        LuceneCriteria lc = criteria("noise", archivedDayStart - 86400000L, archivedDayStart + 86399999L, 2).getLuceneCriteria();
        // The test pins the result at 200 for dirs that are all still zips.
        assertEquals(200, new BatchSearch().getBatchApproxCountForDirs(zips, lc, 3, 0));
    }

    @Test
    public void findRecentSearchesEveryHotIndexOverTheirDaysWhateverOrderTheyWereCreatedIn() throws Exception {
        // setFindRecentResults searches every hot index. The results are sorted because only the
        // set of rows is checked, not their order.
        CombinedCriteria cc = criteria("error", 0L, Long.MAX_VALUE / 2, 20);
        cc.setFindRecentResults(true);
        List<String> found = column(new CombinedSearchHandler().getSearchResults(cc), "MESSAGE");
        Collections.sort(found);
        // The back-filled "filled" row is found beside yesterday's and the day before's; none of
        // the archived rows contain "error".
        assertEquals(list("disk error b1", "disk error b2", "disk error b3", "disk error filled", "disk error old",
                "disk error r1", "disk error r2", "disk error r3", "disk error rold"), found);
        // The criteria's range is rewritten to start at the back-filled day and end at dayEnd -
        // 999, yesterday 23:59:59.000, the end cut to a whole second.
        assertArrayEquals(new long[]{backFilledDayStart, dayEnd - 999L}, cc.getTimeRangeInMillis());
    }

    @Test
    public void groupBySecondQueryAddsItsFieldsToTheMatchingRows() throws Exception {
        // Finds the login row. SID is grouped on, and the second query "logout" supplies the
        // MESSAGE of the row with the same SID, shown under the alias "Session End".
        CombinedCriteria cc = criteria("login", dayStart, dayEnd, 10);
        cc.getViewFields().add("SID");
        cc.getLuceneCriteria().setGroupBy("SID");
        cc.setGroupByQuery("logout");
        cc.setGroupByViewFields(list("MESSAGE AS Session End"));
        CombinedResult res = new CombinedSearchHandler().getSearchResults(cc);
        assertEquals(list("user login"), column(res, "MESSAGE"));
        assertEquals(list("user logout"), column(res, "Session End"));
    }

    @Test
    public void removingTheTableFlagStopsTheSearchAfterTheCurrentDir() throws Exception {
        final CombinedCriteria cc = criteria("error", dayStart, dayEnd, 10);
        cc.setFlagId("cancelMe");
        // The host cancels while the first (basic) dir is searched.
        cc.setIndexSpecificQuery(new IndexBasedQuery("error", cc.getTimeRangeInMillis()) {
            @Override
            public Query getQueryObjForIndex(IndexReader reader) {
                SearchSessionChecker.getInstance().removeFlag("cancelMe_Table");
                return super.getQueryObjForIndex(reader);
            }
        });
        CombinedResult res = new CombinedSearchHandler().getSearchResults(cc);
        // Only the basic rows come back; the batch dir is never searched.
        assertEquals(list("disk error b3", "disk error b2", "disk error b1"), column(res, "MESSAGE"));
        assertFalse(SearchSessionChecker.getInstance().isAlive("cancelMe_Table"));
    }

    @Test
    public void correlSearchCoversARangeAndTheRecentHotIndexes() throws Exception {
        // The correl rows of yesterday, newest first, c3 to c1.
        CombinedCriteria cc = criteria("fired", dayStart, dayEnd, 10);
        CombinedResult res = new BaseSearchHandler().getCorrelSearchResults(cc);
        assertEquals(list("rule fired c3", "rule fired c2", "rule fired c1"), column(res, "MESSAGE"));
        assertEquals(3, res.getTotalCount());

        // A range of 0 to 0, but the recent flag still finds "cold" and "filled", and the range is
        // rewritten as in the combined recent search.
        cc = criteria("fired", 0L, 0L, 10);
        cc.setFindRecentResults(true);
        res = new BaseSearchHandler().getCorrelSearchResults(cc);
        List<String> found = column(res, "MESSAGE");
        Collections.sort(found);
        assertEquals(list("rule fired c1", "rule fired c2", "rule fired c3", "rule fired cold", "rule fired filled"), found);
        assertArrayEquals(new long[]{backFilledDayStart, dayEnd - 999L}, cc.getTimeRangeInMillis());
    }

    /** The index dirs unzipped into warm/ of an index type. */
    private static int warmCopies(String type) {
        // list() returns null when warm/ does not exist, counted here as 0.
        String[] names = new File(LogIndexingAPI.getInstance().getBaseIndexDirName(type), "warm").list();
        return names == null ? 0 : names.length;
    }

    @Test
    public void archivedDayIsUnzippedIntoWarmAndClearWarmIndexDecidesWhatStays() throws Exception {
        // One hour either side of archivedNoon covers a1, ra1 and ra2, but "fault" matches only a1
        // and ra1.
        CombinedCriteria cc = criteria("fault", archivedNoon - 3600000L, archivedNoon + 3600000L, 10);
        // YES: each dir that did not fill the page is removed from warm once searched
        cc.setClearWarmIndexSettings(CombinedCriteria.CLEAR_WARM_INDEX.YES);
        assertEquals(list("tape fault a1", "tape fault ra1"), column(new CombinedSearchHandler().getSearchResults(cc), "MESSAGE"));
        assertEquals(0, warmCopies("basic") + warmCopies("batch"));
        // NO: the warm copies stay
        cc = criteria("fault", archivedNoon - 3600000L, archivedNoon + 3600000L, 10);
        assertEquals(list("tape fault a1", "tape fault ra1"), column(new CombinedSearchHandler().getSearchResults(cc), "MESSAGE"));
        assertEquals(1, warmCopies("basic"));
        assertEquals(1, warmCopies("batch"));
        // FORCE: the dir that filled the page goes too; the batch dir is not reached
        cc = criteria("fault", archivedNoon - 3600000L, archivedNoon + 3600000L, 1);
        cc.setClearWarmIndexSettings(CombinedCriteria.CLEAR_WARM_INDEX.FORCE);
        assertEquals(list("tape fault a1"), column(new CombinedSearchHandler().getSearchResults(cc), "MESSAGE"));
        assertEquals(0, warmCopies("basic"));
        assertEquals(1, warmCopies("batch"));
    }

    @Test
    public void batchPreviousPageReachesADayThatIsOnlyAZipInCold() throws Exception {
        // From an hour before archivedNoon to just before yesterday: the day before and the
        // 20-days-back day, but not yesterday. The null word constraint takes every batch row in
        // that range.
        Constraint[] time = {new Constraint("TIME", archivedNoon - 3600000L, 1, null), new Constraint("TIME", dayStart - 1, 1, null)};
        LuceneCriteria lc = new LuceneCriteria(new Constraint[0], time, null, false);
        lc.setResultFormat(ResultFormat.LIST_OF_MAP);
        // The first page passes zero and -1 tokens; the second passes the first page's tokens.
        BatchResult p1 = LogSearchAPI.getBatchResult(lc, 2, 0, 0, 0, -1, -1, 0, 0, 0);
        BatchResult p2 = LogSearchAPI.getBatchResult(lc, 2, p1.getIndexID(), p1.getDocID(), p1.getRowID(), p1.getStoredIndexID(),
                p1.getStoredDocID(), p1.getRealDocsCount(), p1.getTotalCount(), p1.getApproxCount());
        // Newest first across days: "rold" from the day before, then "reel spin ra2" from the
        // archived day.
        assertEquals(list("disk error rold", "reel spin ra2"), column(p1.getResults(), "MESSAGE"));
        assertEquals(list("tape fault ra1"), column(p2.getResults(), "MESSAGE"));
        // Emptied so that the previous-page search below has only the zip in cold/ to read.
        clearWarm("batch");
        // Back from the second page's start tokens, with the trailing true, must give the first
        // page again.
        BatchResult back = LogSearchAPI.getBatchResult(lc, 2, p2.getStartIndexID(), p2.getStartDocID(), p2.getStartRowID(), -1, -1, 0, 0, 0, true);
        assertEquals(column(p1.getResults(), "MESSAGE"), column(back.getResults(), "MESSAGE"));
        clearWarm("batch");
    }

    private static void clearWarm(String type) {
        // Deletes each entry of warm/ for the type.
        for (File copy : new File(LogIndexingAPI.getInstance().getBaseIndexDirName(type), "warm").listFiles()) {
            LogIndexingAPI.getInstance().deleteFiles(copy);
        }
    }

    @Test
    public void exportPagesSearchTheDirsOfThePreviousSearchNotThoseOfTheRange() throws Exception {
        // Only yesterday's dirs, although the search range below also covers the day before.
        List<String> batch = Arrays.asList(SearchData.getIndexDir(dayStart / 1000, dayEnd / 1000, "batch"));
        List<String> basic = Arrays.asList(SearchData.getIndexDir(dayStart / 1000, dayEnd / 1000, "basic"));
        List<String> combined = new ArrayList<String>(batch);
        combined.addAll(basic);
        // the range also covers the day before, whose dirs the given lists leave out
        CombinedCriteria cc = criteria("error", dayStart - 86400000L, dayEnd, 4);
        cc.setExportRequest(true);
        // The combined list puts yesterday's batch dirs before its basic dirs.
        cc.setPrevSearchIndexDirsArr(new List[]{combined, batch, basic});
        CombinedResult res = new CombinedSearchHandler().getSearchResults(cc);
        // Page 1 of 4 rows; the rest of yesterday's rows follow on page 2. "old" and "rold" never
        // appear, because only the given dirs are searched.
        assertEquals(list("disk error b3", "disk error b2", "disk error b1", "disk error r3"), column(res, "MESSAGE"));
        assertEquals(list("disk error r2", "disk error r1"), column(page(cc, res, true), "MESSAGE"));
    }

    @Test
    public void approximateCountOfAPageFilledAboveAnArchivedBasicDayHasNoCountedDirToScaleFrom() throws Exception {
        // the dirs of a previous search: an archived basic day, still a zip, then the batch dirs of the day before and of yesterday
        String zip = new File(LogIndexingAPI.getInstance().getBaseIndexDirName("basic"), "cold").listFiles()[0].getAbsolutePath();
        List<String> batch = Arrays.asList(SearchData.getIndexDir((dayStart - 86400000L) / 1000, dayEnd / 1000, "batch"));
        List<String> combined = new ArrayList<String>(Arrays.asList(zip));
        combined.addAll(batch);
        // The range spans from the archived day to yesterday. With APPROX counting, the page of 2
        // fills from the batch dirs.
        CombinedCriteria cc = criteria("error", archivedNoon - 3600000L, dayEnd, 2);
        cc.setRequiredCountType(SearchCount.APPROX);
        cc.setExportRequest(true);
        cc.setPrevSearchIndexDirsArr(new List[]{combined, batch, Arrays.asList(zip)});
        CombinedResult res = new CombinedSearchHandler().getSearchResults(cc);
        // The two newest batch matches from yesterday.
        assertEquals(list("disk error r3", "disk error r2"), column(res, "MESSAGE"));
        // 0 because the zip holds no "error" row and no basic dir was counted.
        assertEquals(0, res.getBasicSearchCount());
    }
}
