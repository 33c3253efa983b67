/*
 * Checks the standalone archive and clean-up jobs against index dirs set up by hand. Each test
 * indexes records dated weeks back, closes the day's writer or copies, moves and backdates dirs
 * and zips to build a hot, warm and cold state, then runs ArchiveIndex or cleanupIndexesByFiles.
 * Results are read from the file system and by unzipping a cold archive and opening it with
 * Lucene. Migration lists are properties files in the batch base dir, read through SearchData and
 * changed through MigrateIndex.
 */
package com.adventnet.logsearch.index.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.logsearch.TestSetup;
import com.adventnet.logsearch.search.SearchData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.FSDirectory;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Standalone archiving (hot to cold, warm clean-up), retention by file names and the migration bookkeeping. */
public class ArchiveTest {

    /**
     * Milliseconds per day.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    /**
     * LogIndexingAPI is a singleton, so one started instance serves every test; only its base dir
     * changes.
     */
    private static LogIndexingAPI api;

    @BeforeClass
    public static void start() throws Exception {
        // This first folder is only the startup base dir; freshBase replaces it before each test.
        api = TestSetup.startStandalone(folder.newFolder());
    }

    @Before
    public void freshBase() throws Exception {
        // A new base dir per test, so dirs and zips left by an earlier test do not enter this
        // test's counts.
        api.setIndexDirPath(folder.newFolder().getAbsolutePath());
    }

    @Test
    public void startupArchiveMergesAndZipsIndexLeftOpenButKeepsTheLiveOne() throws Exception {
        // Twenty days back, beyond the configured archiveTime of 7.
        long time = System.currentTimeMillis() - 20 * DAY_MS;
        String live = null;
        for (int i = 0; i < 3; i++) { // three commits, three segments
            live = index("basic", time + i);
            api.commitLiveIndexers(0);
        }
        File hot = new File(api.getBaseIndexDirName("basic"), "hot");
        // Index dir names are <number>_<day>; lowering the first part by 100 gives a second dir of
        // the same day.
        String leftOpen = (Long.parseLong(live.split("_")[0]) - 100) + "_" + live.split("_")[1];
        copy(new File(hot, live), new File(hot, leftOpen)); // with its write.lock, as a crash leaves it

        // Expected: the live dir stays, the copy is merged, zipped into cold and removed from hot.
        new ArchiveIndex("basic", true).run();

        assertTrue(new File(hot, live).isDirectory());
        assertFalse(new File(hot, leftOpen).exists());
        DirectoryReader reader = unzip(new File(api.getBaseIndexDirName("basic"), "cold/" + leftOpen + ".zip"));
        // Three records in one leaf: the copy's three segments were merged into one before
        // zipping.
        assertEquals(3, reader.numDocs());
        assertEquals(1, reader.leaves().size());
        reader.close();
        // Closes the day's writer that the live dir belongs to.
        close("basic", time);
    }

    @Test
    public void oldWarmCopiesAreDeletedOrArchivedAgainWhenColdPropertiesListsThem() throws Exception {
        long time = System.currentTimeMillis() - 30 * DAY_MS;
        String migrated = index("basic", time);
        close("basic", time);
        File base = new File(api.getBaseIndexDirName("basic"));
        File warm = new File(base, "warm");
        warm.mkdirs();
        // The closed hot dir becomes the warm copy of the migrated day.
        assertTrue(new File(base, "hot/" + migrated).renameTo(new File(warm, migrated)));
        File cold = new File(base, "cold/" + migrated + ".zip");
        cold.getParentFile().mkdirs();
        assertTrue(cold.createNewFile()); // the archive of the old format
        File stale = new File(warm, "1_172800"); // a day cold.properties does not list
        // recent keeps the current modification time, and only it is expected to survive the run.
        File recent = new File(warm, "2_172800");
        stale.mkdir();
        recent.mkdir();
        for (File f : new File[]{new File(warm, migrated), stale}) {
            // Backdates the migrated copy and the stale dir by seven hours.
            f.setLastModified(System.currentTimeMillis() - 7 * 60 * 60 * 1000);
        }
        String day = migrated.split("_")[1];
        // Maps the migrated day to its zip, plus a second day, 86400, so two days are listed in
        // each file.
        store("cold.properties", day, migrated + ".zip", "86400", "5_86400.zip");
        store("cold_ro.properties", day, migrated + ".zip", "86400", "5_86400.zip");
        // [0, 2] here and [1, 2] after the run: one of the two listed days counts as done.
        assertEquals(Arrays.asList(0, 2), SearchData.getMigrationStatus());

        new ArchiveIndex("basic", true).run();

        // The warm copy and the unlisted stale dir are gone; the empty zip was replaced by an
        // archive holding the one record.
        assertFalse(new File(warm, migrated).exists());
        assertFalse(stale.exists());
        assertTrue(recent.exists());
        DirectoryReader reader = unzip(cold);
        assertEquals(1, reader.numDocs());
        reader.close();
        // After the run the zip no longer needs migration.
        assertFalse(SearchData.checkIfMigrate(cold.getPath(), "cold"));
        assertEquals(Arrays.asList(1, 2), SearchData.getMigrationStatus());
    }

    @Test
    public void cleanupByFilesDeletesByCreationTimeForEveryTypeAndHotOnlyAboveSevenDays() throws Exception {
        long time = System.currentTimeMillis() - 60 * DAY_MS;
        // Forty days back in epoch seconds; put in place of a name's first part, it makes a dir or
        // zip look 40 days old to the clean-up.
        long oldSec = System.currentTimeMillis() / 1000 - 40 * 24 * 60 * 60;
        String basic = index("basic", time);
        Map<String, Object> record = TestSetup.record(time, "MESSAGE", "correlated");
        api.indexRecordIntoCorrel(record);
        // indexRecordIntoCorrel puts the name of the dir it used into the record map.
        String correl = (String) record.get("INDEX_NAME");
        close("basic", time);
        close("correl", time);
        // For each type: an old-named copy of the hot dir (batch has none), and empty zips under
        // the old and the current name in cold.
        for (String type : api.getIndexTypeList()) {
            File base = new File(api.getBaseIndexDirName(type));
            String name = "basic".equals(type) ? basic : correl;
            String oldName = oldSec + "_" + name.split("_")[1];
            File hot = new File(base, "hot");
            if (!"batch".equals(type)) {
                copy(new File(hot, name), new File(hot, oldName));
            }
            new File(base, "cold").mkdirs();
            assertTrue(new File(base, "cold/" + oldName + ".zip").createNewFile());
            assertTrue(new File(base, "cold/" + name + ".zip").createNewFile());
        }

        // With 7, each cold dir loses only the 40-day-old zip, and hot keeps both dirs; with 30,
        // the 40-day-old hot copy is deleted as well.
        api.cleanupIndexesByFiles(7);
        for (String type : api.getIndexTypeList()) {
            File base = new File(api.getBaseIndexDirName(type));
            assertEquals(type, 1, new File(base, "cold").list().length);
            // count gives null for batch because it has no hot dir.
            assertEquals(type, "batch".equals(type) ? null : 2, count(new File(base, "hot")));
        }
        api.cleanupIndexesByFiles(30);
        for (String type : api.getIndexTypeList()) {
            File base = new File(api.getBaseIndexDirName(type));
            assertEquals(type, 1, new File(base, "cold").list().length);
            assertEquals(type, "batch".equals(type) ? null : 1, count(new File(base, "hot")));
        }
        // The correl dir in use survives both runs.
        assertTrue(new File(api.getBaseIndexDirName("correl"), "hot/" + correl).isDirectory());
    }

    @Test
    public void cleanupByFilesPassesOverANameWithoutTime() throws Exception {
        File cold = new File(api.getBaseIndexDirName("basic"), "cold");
        // A cold entry whose name carries no time must be left in place.
        assertTrue(cold.mkdirs() && new File(cold, "README").createNewFile());
        api.cleanupIndexesByFiles(7);
        assertTrue(new File(cold, "README").exists());
    }

    @Test
    public void upgradeClearsHotPropertiesSoTheIndexIsArchivedAndFailsWithoutThrowing() throws Exception {
        long time = System.currentTimeMillis() - 20 * DAY_MS;
        String name = index("basic", time);
        close("basic", time);
        File dir = new File(api.getBaseIndexDirName("basic"), "hot/" + name);
        // Lists the dir in hot.properties with value 3.0, so checkIfMigrate is true and the
        // archive run leaves the dir in hot.
        store("hot.properties", name, "3.0");
        assertTrue(SearchData.checkIfMigrate(dir.getPath(), "hot"));
        new ArchiveIndex("basic", true).run();
        assertTrue("a listed hot index is not archived", dir.isDirectory());

        // A path that does not exist returns false; the real dir returns true, and its listing is
        // cleared, so the next run archives it.
        assertFalse(MigrateIndex.upgradeIndexTo36(new File(dir.getParentFile(), "missing").getPath()));
        assertTrue(MigrateIndex.upgradeIndexTo36(dir.getPath()));
        assertFalse(SearchData.checkIfMigrate(dir.getPath(), "hot"));
        new ArchiveIndex("basic", true).run();
        File zip = new File(api.getBaseIndexDirName("basic"), "cold/" + name + ".zip");
        assertTrue(zip.isFile());
        // A zip path cannot be upgraded and returns false.
        assertFalse(MigrateIndex.upgradeIndexTo36(zip.getPath()));

        String day = name.split("_")[1];
        // The cold list holds two zips of the day, comma-separated; each updateColdProperties call
        // removes one, and once both are gone the day key itself is removed.
        store("cold.properties", day, "1_" + day + ".zip," + name + ".zip");
        String batchBase = api.getBaseIndexDirName("batch");
        MigrateIndex.updateColdProperties(day, name + ".zip", batchBase);
        assertFalse(SearchData.checkIfMigrate(zip.getPath(), "cold"));
        assertTrue(SearchData.checkIfMigrate("1_" + day + ".zip", "cold"));
        MigrateIndex.updateColdProperties(day, "1_" + day + ".zip", batchBase);
        assertNull(SearchData.getMigrationProperties("cold").getProperty(day));
    }

    @Test
    public void archiveZipsAgainOverAPartialZipAndPassesOverHotNamesWithoutATime() throws Exception {
        long time = System.currentTimeMillis() - 20 * DAY_MS;
        String name = index("basic", time);
        close("basic", time);
        File hot = new File(api.getBaseIndexDirName("basic"), "hot");
        File zip = new File(api.getBaseIndexDirName("basic"), "cold/" + name + ".zip");
        zip.getParentFile().mkdirs();
        Files.write(zip.toPath(), new byte[]{'P', 'K', 3, 4, 20, 0, 8, 0}); // what a zip run that failed midway leaves
        // A hot entry whose name has no time; the run must pass over it and still archive the real
        // dir.
        assertTrue(new File(hot, "readme").createNewFile());

        new ArchiveIndex("basic", true).run();

        // The hot dir was archived over the partial zip, which now opens with the one record.
        assertFalse(new File(hot, name).exists());
        DirectoryReader reader = unzip(zip);
        assertEquals(1, reader.numDocs());
        reader.close();
    }

    /** Indexes one record of the type at the given time; returns its hot dir name. */
    private static String index(String type, long time) throws Exception {
        Map<String, Object> record = TestSetup.record(time, "MESSAGE", "disk full");
        api.indexRecord(record);
        return (String) record.get("INDEX_NAME");
    }

    /** Closes the type's writer of the day and waits until it is merged and closed. */
    private static void close(String type, long time) throws InterruptedException {
        // Writers are closed by type and a yyyy-MM-dd day string.
        api.closeWritersForDay(type, new SimpleDateFormat("yyyy-MM-dd").format(new Date(time)));
        // Sleeps before the first check, so a close just queued is seen, then polls every 100 ms
        // until the LogIndexer executor queue is empty.
        do {
            Thread.sleep(100);
        } while (!LogIndexer.isEmptyExecutorQueue());
    }

    /**
     * null when the dir is missing, to tell a type without that dir from an empty one.
     */
    private static Integer count(File dir) {
        return dir.exists() ? dir.list().length : null;
    }

    /**
     * Copies the files of one flat index dir, write.lock included.
     */
    private static void copy(File from, File to) throws Exception {
        to.mkdirs();
        for (File f : from.listFiles()) {
            Files.copy(f.toPath(), new File(to, f.getName()).toPath());
        }
    }

    /** Writes key/value pairs to a migration list in the batch base dir. */
    private static void store(String fileName, String... keysAndValues) throws Exception {
        Properties props = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            props.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        try (FileOutputStream out = new FileOutputStream(new File(api.getBaseIndexDirName("batch"), fileName))) {
            props.store(out, null);
        }
    }

    private static DirectoryReader unzip(File zip) throws Exception {
        File dir = folder.newFolder();
        // Zip entries are written as plain files into a new folder, which is then opened as an
        // index.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                Files.copy(in, new File(dir, e.getName()).toPath());
            }
        }
        return DirectoryReader.open(FSDirectory.open(dir));
    }
}
