/*
 * Runs LogIndexingAPI in database mode, where its configuration lives in table rows and each cold
 * archive gets an IndexFileDetails row. start() clears isDBUsed and points jboss.server.home.dir
 * at a temporary folder before getting the instance, snapshots the configuration rows, and waits
 * for the start-up archive passes. Every test shares that one instance and its tables. The archive
 * tests index records dated whole days back through index(), run ArchiveIndex directly, and then
 * check the hot, warm and cold dirs against the rows that fileRow() reads back.
 */
package com.adventnet.logsearch.index.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.logsearch.TestSetup;
import com.adventnet.logsearch.index.util.DBUtil;
import com.adventnet.logsearch.search.SearchData;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Database mode (isDBUsed not "false"): configuration rows, archiving with IndexFileDetails rows, cleanup by rows. */
public class DatabaseModeTest {

    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000 = 86,400,000), used by index() to date records
     * a whole number of days back.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /**
     * Static so one folder lasts for the whole class; as a class rule it exists before start()
     * runs.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static LogIndexingAPI api;
    /**
     * Snapshot taken before any test writes to the table, so the default-value checks do not
     * depend on the order in which tests run.
     */
    private static Properties rowsAtStart;
    /**
     * Stays true only if every index type's start-up archive pass was seen within the polling
     * limit.
     */
    private static boolean startupArchiveRan;

    @BeforeClass
    public static void start() throws Exception {
        // Both properties are set before getInstance is first called here; the first test expects
        // indexPath to default to <home>/indexes.
        System.clearProperty("isDBUsed");
        System.setProperty("jboss.server.home.dir", folder.getRoot().getAbsolutePath());
        api = LogIndexingAPI.getInstance();
        rowsAtStart = DBUtil.getIndexConfigVals();
        // the start-up archive runs (one per type) stamp their time first, then find no base dir and return
        startupArchiveRan = true;
        // Polls each type: it reads the clock, sleeps 20 ms, and stops once the type's last
        // archived time is below that reading. After 250 tries (at least 5 s) it stops waiting.
        for (String type : api.getIndexTypeList()) {
            long now;
            int tries = 0;
            do {
                now = System.currentTimeMillis();
                Thread.sleep(20);
            } while (api.getLastArchivedTime(type) >= now && ++tries < 250);
            // A timeout is recorded instead of thrown, so the first test reports it with a
            // message; &= keeps false once any type has failed.
            startupArchiveRan &= tries < 250;
        }
    }

    @AfterClass
    public static void stop() {
        api.handleShutDown();
    }

    @Test
    public void startStoresDefaultConfigAndUpdatesGoBackToTheTable() throws Exception {
        assertTrue(api.isDBUsed());
        assertTrue("archive scheduler ran its start-up pass for every type", startupArchiveRan);
        // One row per key in INDEX_CONFIG_KEYS, with none missing and none extra.
        assertEquals(DBUtil.INDEX_CONFIG_KEYS.length, rowsAtStart.size());
        assertEquals("5", rowsAtStart.getProperty("maxDocLimit"));
        assertEquals("32", rowsAtStart.getProperty("archiveTime_Basic"));
        assertEquals("62", rowsAtStart.getProperty("archiveTime_Correl"));
        assertEquals(new File(folder.getRoot(), "indexes").getPath(), rowsAtStart.getProperty("indexPath"));

        // Copies the current values so that the update changes only archiveTime and writes every
        // other key back unchanged.
        Properties props = new Properties();
        props.putAll(api.getProperties());
        props.setProperty("archiveTime", "5");
        api.updateIndexConfigVals(props);
        String moved = folder.newFolder("moved").getAbsolutePath();
        // Writes the indexPath row; the per-type base dir then becomes this path plus univindexes,
        // as the assertion below shows for basic.
        api.updateIndexDirName(moved);
        Properties rows = DBUtil.getIndexConfigVals();
        assertEquals("5", rows.getProperty("archiveTime"));
        assertEquals(moved, rows.getProperty("indexPath"));
        assertEquals(DBUtil.INDEX_CONFIG_KEYS.length, rows.size());
        assertEquals(moved + File.separator + "univindexes", api.getBaseIndexDirName("basic"));
        // a reload from the now filled table keeps the stored path as base
        api.loadIndexConfigVals();
        assertEquals("5", api.getProperties().getProperty("archiveTime"));
        assertEquals(moved, api.getBaseIndexDirName());
    }

    @Test
    public void archiveZipsOldHotIndexIntoColdAndAddsItsRow() throws Exception {
        // Forty days back, so the record's day is an old day by the time ArchiveIndex runs.
        String name = index(40);
        File hot = new File(api.getBaseIndexDirName("basic"), "hot" + File.separator + name);
        assertTrue(hot.isDirectory());

        new ArchiveIndex("basic", false).run(); // nightly run: closes the old day's writer, then archives

        assertFalse(hot.exists());
        assertTrue(new File(api.getBaseIndexDirName("basic"), "cold" + File.separator + name + ".zip").length() > 0);
        Row row = fileRow(name + ".zip");
        assertNotNull(row);
        // A hot dir name has the form <indexTime>_<logTime>, and the row stores the two parts as
        // INDEX_TIME and LOG_TIME.
        assertEquals(Long.valueOf(name.split("_")[0]), row.get("INDEX_TIME"));
        assertEquals(Long.valueOf(name.split("_")[1]), row.get("LOG_TIME"));
    }

    @Test
    public void cleanupByDBDeletesArchivesWhoseRowsAreOlderThanTheLimit() throws Exception {
        // With the limit of 60 days below, the 70-day archive is past it and the 45-day one is
        // within it; both are archived first so both have rows.
        String old = index(70);
        String kept = index(45);
        new ArchiveIndex("basic", false).run();
        File cold = new File(api.getBaseIndexDirName("basic"), "cold");
        assertNotNull(fileRow(old + ".zip"));

        api.cleanupIndexesByDB(60);

        assertFalse(new File(cold, old + ".zip").exists());
        assertNull(fileRow(old + ".zip"));
        assertTrue(new File(cold, kept + ".zip").exists());
        assertNotNull(fileRow(kept + ".zip"));
    }

    @Test
    public void cleanupByDBPassesOverNamesWithoutATime() throws Exception {
        // Start of a day 40 days back, in seconds, which puts the rowless name below past the
        // 30-day limit.
        String day = String.valueOf(System.currentTimeMillis() / 1000 - 40 * 24 * 60 * 60);
        File cold = new File(api.getBaseIndexDirName("basic"), "cold");
        assertTrue(cold.isDirectory() || cold.mkdirs());
        File note = new File(cold, "readme");
        // "readme" has no <time>_ part, while this name parses to an old time.
        File rowless = new File(cold, "1_" + day + ".zip"); // an old archive without an IndexFileDetails row
        assertTrue(note.createNewFile() && rowless.createNewFile());

        api.cleanupIndexesByDB(30);

        assertTrue(note.exists());
        assertFalse(rowless.exists());
        // Removes the leftover file so later tests that list cold do not meet it.
        assertTrue(note.delete());
    }

    @Test
    public void migratedGzArchiveIsReplacedByTheZipAndItsRowNamesTheZip() throws Exception {
        String name = index(50);
        new ArchiveIndex("basic", false).run();
        File cold = new File(api.getBaseIndexDirName("basic"), "cold");
        File warm = new File(api.getBaseIndexDirName("basic"), "warm" + File.separator + name);
        // the state an old .gz archive is in once it was unpacked and upgraded in warm
        SearchData.extractZipFiles(new File(cold, name + ".zip").getPath(), warm.getPath());
        // Swaps the archive file and its IndexFileDetails row from .zip to .gz, so that the table
        // names the .gz.
        assertTrue(new File(cold, name + ".zip").renameTo(new File(cold, name + ".gz")));
        DataAccess.delete("IndexFileDetails", fileRow(name + ".zip"));
        DBUtil.addIndexFileDetails(name + ".gz");
        // Maps the log time to the .gz name in cold.properties under the batch base dir.
        try (FileOutputStream out = new FileOutputStream(new File(api.getBaseIndexDirName("batch"), "cold.properties"))) {
            out.write((name.split("_")[1] + "=" + name + ".gz\n").getBytes());
        }
        // Backdates the warm dir by seven hours, so the run below sees it as old rather than just
        // written.
        warm.setLastModified(System.currentTimeMillis() - 7 * 60 * 60 * 1000);

        new ArchiveIndex("basic", false).run();

        assertFalse(warm.exists());
        assertFalse(new File(cold, name + ".gz").exists());
        assertTrue(new File(cold, name + ".zip").length() > 0);
        assertNull(fileRow(name + ".gz"));
        assertNotNull(fileRow(name + ".zip"));
    }

    @Test
    public void movingWarmFilesToHotHappensOnceAndDeletesItsConfigurationRow() throws Exception {
        // Index time and log time are both the current second, so the dir belongs to today.
        String name = System.currentTimeMillis() / 1000 + "_" + System.currentTimeMillis() / 1000;
        File warm = new File(api.getBaseIndexDirName("batch"), "warm" + File.separator + name);
        assertTrue(warm.mkdirs() && new File(warm, "segments.gen").createNewFile());
        // Makes sure the hot target exists for the move.
        new File(api.getBaseIndexDirName("batch"), "hot").mkdir();
        // The mvWarmFiles flag is set both as a SystemConfigurations row and as a system property;
        // the run must clear both.
        Row flag = new Row("SystemConfigurations");
        flag.set("CONF_NAME", "mvWarmFiles");
        flag.set("CONF_VALUE", "true");
        DataObject add = DataAccess.constructDataObject();
        add.addRow(flag);
        DataAccess.add(add);
        System.setProperty("mvWarmFiles", "true");

        new ArchiveIndex("batch", false).run();

        assertFalse(warm.exists());
        assertTrue(new File(api.getBaseIndexDirName("batch"), "hot" + File.separator + name + File.separator + "segments.gen").exists());
        assertEquals("false", System.getProperty("mvWarmFiles"));
        // The table must end up empty, so this also assumes that no other test leaves
        // SystemConfigurations rows behind.
        assertFalse(DataAccess.get(new SelectQueryImpl(new Table("SystemConfigurations"))).getRows("SystemConfigurations").hasNext());
    }

    /** Indexes a basic record logged the given number of days ago; returns its hot dir name. */
    private static String index(int daysAgo) throws Exception {
        // indexRecord puts the name of the target hot dir into the map under INDEX_NAME, and that
        // is what is returned.
        Map<String, Object> record = TestSetup.record(System.currentTimeMillis() - daysAgo * DAY_MS, "MESSAGE", "disk full");
        api.indexRecord(record);
        return (String) record.get("INDEX_NAME");
    }

    private static Row fileRow(String fileName) {
        SelectQueryImpl query = new SelectQueryImpl(new Table("IndexFileDetails"));
        query.setCriteria(new Criteria(new Column("IndexFileDetails", "FILENAME"), fileName, 0));
        Iterator rows = DataAccess.get(query).getRows("IndexFileDetails");
        // Returns null when there is no row, which the cleanup and migration tests use to prove
        // that a row was deleted.
        return rows.hasNext() ? (Row) rows.next() : null;
    }
}
