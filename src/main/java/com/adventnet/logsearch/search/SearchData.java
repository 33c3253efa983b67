/*
 * Finds the Lucene index folders that cover a time range across the hot, warm and cold tiers,
 * unpacks compressed indexes (gzip-wrapped zips or bare zips) into the warm folder, and runs paged
 * searches, counts and group-by lookups over them. Folder discovery (findIndexDirsToSearch,
 * getIndexDirsInMap) yields paths ordered oldest first. getSearchResultsinList narrows that list
 * around the previous page and hands it to doForwardSearch, which walks newest to oldest, or to
 * doReverseSearch, which walks oldest to newest; both turn each hit into a row through
 * addDataToResultObj and the format helpers. Extraction is serialised per index name through two
 * static maps of lock objects shared by all threads. An instance carries per-search state
 * (criteria, index type, view-field cache, rewrite flag, key-value field names), so
 * setLuceneCriteria must be called before searching.
 */
package com.adventnet.logsearch.search;

import com.adventnet.logsearch.LogSearchException;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.util.LuceneConstants.ResultFormat;
import com.adventnet.logsearch.index.util.LuceneConstants.SearchCount;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.sql.Timestamp;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermRangeFilter;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.TotalHitCountCollector;
import org.apache.lucene.search.highlight.Fragmenter;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.NullFragmenter;
import org.apache.lucene.search.highlight.QueryTermExtractor;
import org.apache.lucene.search.highlight.QueryTermScorer;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.apache.lucene.search.highlight.WeightedTerm;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchData {

    private static final Logger LOGGER = Logger.getLogger(SearchData.class.getName());
    /**
     * Default search field list, used when a caller passes none; the String[] overloads pass it
     * explicitly.
     */
    private static String [] defFieldNames = {"MESSAGE"};
    /**
     * Log type field names read instead of the API's list when the FWA index is in use.
     */
    private static final String [] FWA_LOG_TYPES = { "LOGTYPE" };
    /**
     * Fields whose values are never wrapped in highlight tags, even when the query names them,
     * because their text is read later: PRI and SEVERITY by the severity formatter, FORMATID as a
     * number, HOSTTYPE compared with 'windows'. The set is public and mutable, so an addition
     * anywhere changes highlighting for every search.
     */
    public static final HashSet EXCL_HIGHLIGHT_FIELDS = new HashSet();
    static{
        EXCL_HIGHLIGHT_FIELDS.add("PRI");
        EXCL_HIGHLIGHT_FIELDS.add("SEVERITY");
        EXCL_HIGHLIGHT_FIELDS.add("HOSTTYPE");
        EXCL_HIGHLIGHT_FIELDS.add("FORMATID");
    }
    /**
     * Lock objects for .gz extraction, keyed by the index name in the form the callers cut out
     * (with a leading separator). An entry exists only while an extraction for that name is under
     * way, and its holder removes it when done.
     */
    private static Map<String, File> gzFileLockMap = new ConcurrentHashMap<String, File>();
    /**
     * Lock objects for .zip extraction, keyed by the last name component of the destination
     * folder, with the same lifetime as the .gz map.
     */
    private static Map<String, File> zipFileLockMap = new ConcurrentHashMap<String,File>();

    /**
     * Returns every index path for the range as one flat array, oldest first. Keys in the TreeMap
     * ascend by the time in the folder name, and each key's TreeSet yields its paths in string
     * order. Returns an empty array when nothing matches.
     */
    public static String[] getIndexDir(long fromInSec, long toInSec, String indexType) throws LogSearchException {
        TreeMap searchDirsMap = getIndexDirsToSearch(fromInSec, toInSec, indexType);
        long daytime = getTimeForDate(fromInSec);

        // tailMap keeps only keys at or after local midnight of the start day.
        SortedMap tailMap = searchDirsMap.tailMap(daytime);
        if (tailMap.isEmpty()) {
            return new String[0];
        }

        List dirToSearch = new ArrayList();
        for (Iterator tailMapIterator = tailMap.entrySet().iterator(); tailMapIterator.hasNext(); ) {
            Map.Entry entry = (Map.Entry) tailMapIterator.next();
            dirToSearch.addAll((Collection)entry.getValue());
        }

        String[] dirToSearchArr = new String[dirToSearch.size()];
        for (int i = 0; i < dirToSearch.size(); i++) {
            dirToSearchArr[i] = (String) dirToSearch.get(i);
        }
        return dirToSearchArr;
    }

    //Maps each logs time to the set of index dir paths for it
    private static TreeMap getIndexDirsToSearch(final long fromInSec, final long toInSec, String indexType) throws LogSearchException {
        TreeMap map = new TreeMap();
        findIndexDirsToSearch(map, null, fromInSec, toInSec, indexType);
        return map;
    }

    /**
     * Collects the index dirs for the time range into map,
     * and also into indexTypeBasedMap when it is not null.
     */
    public static void findIndexDirsToSearch(final TreeMap map, final TreeMap indexTypeBasedMap, final long fromInSec, final long toInSec, String indexType) {
        final LogIndexingAPI api=  LogIndexingAPI.getInstance();
        boolean isFWAIndex = api.shdSearchInFWAIndex();
        long startTimeFromAPI = api.getLastArchivedTime(indexType);
        // Batch indexes read archiveTime and every other type reads archiveTime_Basic; the value
        // is a number of days.
        final String  archiveTimePropKey = "batch".equals(indexType) ? "archiveTime" : "archiveTime_Basic";
        // Days are converted to millis: with archiveTime=30 this is 30*24*60*60*1000 =
        // 2,592,000,000 ms. Long.parseLong throws NumberFormatException if the property is missing
        // or not numeric.
        final long configCompressTime = Long.parseLong(api.getProperties().getProperty(archiveTimePropKey))*24*60*60*1000;
        // checkTime is in seconds: the last archive time minus the configured period. It is the
        // boundary below which the older tiers are consulted.
        long checkTime = (startTimeFromAPI - configCompressTime)/1000;
        // A non-positive last archived time leaves both maps untouched.
        if(startTimeFromAPI <= 0) return;
        String baseIndexDir = !isFWAIndex ? api.getBaseIndexDirName(indexType) : LogIndexingAPI.getFWABaseIndexDirName(indexType);
        // A positive delta period is a deadline in millis and is reset through the API once it has
        // passed. The local copy keeps the old value for the rest of this call.
        long deltaPeriod = api.getDeltaPeriod(indexType);
        if(deltaPeriod > 0 && deltaPeriod < System.currentTimeMillis()) {
            api.resetDeltaPeriod(indexType);
        }
        // The older tiers are scanned when the range starts before checkTime and no delta period
        // is set, or while a delta period still lies in the future.
        boolean shouldCheckCold= (fromInSec < checkTime && deltaPeriod <= 0) || deltaPeriod > System.currentTimeMillis();
        // Only the hot tier is scanned when the range starts after checkTime and no older-tier
        // scan is required. A fromInSec exactly equal to checkTime falls through to the full scan.
        if(fromInSec > checkTime && !shouldCheckCold) {
            getIndexDirsInMap(map, indexTypeBasedMap, baseIndexDir, "hot", fromInSec, toInSec);
            return;
        }

        // Cold and warm are scanned only when their folders exist, and hot always. Scan order
        // affects only the optional list map, whose values keep insertion order; the TreeSets in
        // map sort their paths anyway.
        if(new File(baseIndexDir+File.separator+"cold").exists()){
            getIndexDirsInMap(map,indexTypeBasedMap, baseIndexDir, "cold", fromInSec, toInSec);
        }
        if(new File(baseIndexDir+File.separator+"warm").exists()){
            getIndexDirsInMap(map,indexTypeBasedMap, baseIndexDir, "warm", fromInSec, toInSec);
        }
        getIndexDirsInMap(map,indexTypeBasedMap, baseIndexDir, "hot", fromInSec, toInSec);

    }

    /**
     * Adds each entry of baseIndexDir/subIndexDir whose name ends in _<time>, optionally followed
     * by .gz or .zip, into map keyed by that time. The time is in seconds and must lie between
     * midnight of the start day and toValInSec.
     */
    private static void getIndexDirsInMap(TreeMap map, TreeMap additionalMap, String baseIndexDir, String subIndexDir, long fromValInSec, long toValInSec) {
        File indexDir = new File(baseIndexDir, subIndexDir);
        if(!indexDir.exists()) {
            LOGGER.log(Level.FINER, "Index Directory {0}is not present", indexDir.toString());
            return;
        }

        // Starting at midnight of the first day lets a daily index named after its day start be
        // found even when the range begins mid-day. Example: a range starting at 10:30 uses 00:00
        // of that day as its lower bound.
        long dayBeginTime = getTimeForDate(fromValInSec);
        final long beginSearchTime = dayBeginTime;
        final long endSearchTime = toValInSec;
        final boolean isWarm = "warm".equals(subIndexDir);

        File [] subDirs = indexDir.listFiles( new FileFilter() {

            public boolean accept(File f) {
                String fName = f.getName();
                // The time is the text after the last underscore. A name without one gives
                // startIndex 0 and is rejected.
                int startIndex = fName.lastIndexOf("_") + 1;
                int endIndex = fName.length();

                if(startIndex == 0)
                    return false;

                // The extension is trimmed before parsing, so 'idx_1700.gz' yields '1700'. Zip
                // files inside warm are rejected because warm is the extraction target, where
                // extractGZFiles writes a .zip only as an intermediate file and deletes it
                // afterwards.
                if(fName.endsWith(".gz"))
                    endIndex = endIndex - 3;
                else if(fName.endsWith(".zip"))
                    if(isWarm)
                        return false;
                    else
                        endIndex = endIndex - 4;

                long logsTime;
                try {
                    // A non-numeric suffix fails to parse, and the entry is skipped instead of the
                    // listing being aborted.
                    logsTime = Long.valueOf(fName.substring(startIndex, endIndex));
                } catch (NumberFormatException e) {
                    return false;
                }
                // Both bounds are inclusive, and toValInSec is not rounded to a day.
                if(logsTime >= beginSearchTime && logsTime <= endSearchTime) {
                    return true;
                }
                return false;
            }
        } );

        int len = subDirs.length;
        if(len == 0)
            return;

        // Compressed entries are skipped when a folder of the same name already exists under warm.
        String warmFolderPath = baseIndexDir+File.separator+"warm";

        if(!new File(warmFolderPath).exists())
            warmFolderPath = null;

        boolean isCold = baseIndexDir.equals("cold");

        for (int i = 0; i < len; i++) {
            String indexFileName = subDirs[i].getName();
            if (indexFileName.endsWith(".gz")) {
                indexFileName = indexFileName.substring(0,indexFileName.length()-3);
                if (warmFolderPath != null && new File(warmFolderPath, indexFileName).exists())
                    continue;
            }
            else if(indexFileName.endsWith(".zip")) {
                indexFileName = indexFileName.substring(0,indexFileName.length()-4);
                if((warmFolderPath != null && new File(warmFolderPath, indexFileName).exists()))
                    continue;
            }
            // The time key is parsed again from the name without its extension; a failure is
            // logged and the entry is skipped.
            long logsTimeVal = -1;
            try {
                int startIndex = indexFileName.lastIndexOf("_");
                if(startIndex < 0) {
                    continue;
                }
                logsTimeVal = Long.valueOf(indexFileName.substring(startIndex + 1));
            }
            catch (Exception e) {
                LOGGER.log(Level.WARNING, "{0} Dir do not have the expected Index Dir Structure", subDirs[i]);
                continue;
            }
            // map values are TreeSets of absolute paths. Entries with the same time, such as the
            // same day in cold and hot, are kept together and sorted by path, and a repeated path
            // is stored once.
            TreeSet mapValueList = (TreeSet)map.get(logsTimeVal);
            if( mapValueList == null) {
                mapValueList = new TreeSet();
            }

            mapValueList.add(subDirs[i].getAbsolutePath());
            map.put(logsTimeVal, mapValueList);

            // additionalMap keeps a List per time instead, so its paths stay in scan order.
            if(additionalMap != null){
                List addiMapValueList = (List)additionalMap.get(logsTimeVal);
                if( addiMapValueList == null) {
                    addiMapValueList = new ArrayList();
                }

                addiMapValueList.add(subDirs[i].getAbsolutePath());
                additionalMap.put(logsTimeVal, addiMapValueList);
            }
        }
    }

    /**
     * Truncates an epoch-seconds value to local midnight of its day by formatting it as yyyy-MM-dd
     * and parsing that text back in the default time zone. Example: a time 37,800 s (10:30) after
     * midnight returns that midnight in seconds. On a parse failure the input is returned
     * unchanged.
     */
    public static long getTimeForDate(long seconds) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateVal = sdf.format(new Date(seconds*1000));
        try {
            Date d =  sdf.parse(dateVal);
            return d.getTime()/1000;
        }
        catch (Exception e) {
            e.printStackTrace();
            return seconds;
        }
    }

    /**
     * Formats epoch seconds as a yyyy-MM-dd string in the default time zone.
     */
    private static String getDateValue(long seconds) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(new Date(seconds*1000));
    }

    /**
     * Extracts each .gz path in list order into baseIndexDir/warm. The returned paths are
     * discarded, and the first failure stops the loop by throwing its exception.
     */
    public static void extractGZFiles(String baseIndexDir, List gzFilesList) throws LogSearchException {
        for (int i = 0; i < gzFilesList.size(); i++) {
            String gzFile =  (String)gzFilesList.get(i);
            extractGZFiles(baseIndexDir, gzFile);
        }
    }

    /**
     * Returns the lock object registered for indexName, creating and registering one from
     * gzFileName if none exists. The method is synchronized on the class, so two threads asking at
     * the same moment get the same object. The File serves only as a monitor.
     */
    private static synchronized File getGZFileLock(String indexName,String gzFileName)
    {
        File lock=gzFileLockMap.get(indexName);
        if(lock==null)
        {
            lock=new File(gzFileName);
            gzFileLockMap.put(indexName,lock);
        }
        return lock;
    }
    /**
     * Unregisters the lock so that later callers create a fresh one. Threads still blocked on the
     * old object notice the change by comparing identities.
     */
    private static void removeGZFileLock(String warmFolderName)
    {
        gzFileLockMap.remove(warmFolderName);
    }
    /**
     * Same get-or-create for zip extraction, synchronized on the class so that there is one lock
     * object per destination folder name.
     */
    private static synchronized File getZipFileLock(String indexFileName,String zipFileName)
    {
        File lock=zipFileLockMap.get(indexFileName);
        if(lock==null)
        {
            lock=new File(zipFileName);
            zipFileLockMap.put(indexFileName,lock);
        }
        return lock;
    }
    private static void removeZipFileLock(String indexName)
    {
        zipFileLockMap.remove(indexName);
    }

    /**
     * Blocks until any thread holding the zip lock for that name releases it, then returns false.
     * With no registered lock it returns false at once.
     */
    public static boolean isZipFileBeingExtract(String warmIndexFileName){
    	File lock = zipFileLockMap.get(warmIndexFileName); 
    	if(lock == null) return false;
    	synchronized(lock) {
    	}
    	return false; 
    }
    
    /**
     * Unpacks gzFile (a gzip-wrapped zip) into baseIndexDir/warm/<name> and returns that folder's
     * path, or returns null when gzFile does not end in .gz. Concurrent calls for the same name
     * are serialised, so one thread extracts and the others reuse the result.
     */
    public static String extractGZFiles(String baseIndexDir, String gzFile) throws LogSearchException {
        if (gzFile.endsWith(".gz")) {
            String extractDir = baseIndexDir + File.separator+"warm";
            // mkdir creates only the last level, so baseIndexDir must already exist.
            new File (extractDir).mkdir();
            int startIndex = gzFile.lastIndexOf(File.separator);
            if(startIndex < 0) {
                LOGGER.log(Level.SEVERE, "IndexOf File.separator is -1 during extractGZFiles for {0}", gzFile );
            }
            
            
            // The substring starts at the separator itself, so the name keeps a leading separator:
            // '/x/cold/idx_1700.gz' gives '/idx_1700'. The paths built below therefore contain a
            // doubled separator, which File accepts, and the lock key has the same form.
            String subDirWithoutExtn = gzFile.substring(startIndex, gzFile.length()-3);
            File f = new File(extractDir+File.separator+subDirWithoutExtn);
            File lock=getGZFileLock(subDirWithoutExtn,gzFile);
            // A second caller for the same name waits here until the first has finished extracting
            // and removed the map entry.
            synchronized (lock){
                if (lock != gzFileLockMap.get(subDirWithoutExtn)) { //its holder let it go while this thread waited: take the current lock
                    return extractGZFiles(baseIndexDir, gzFile);
                }

                // An existing directory is the 'already done' marker: when an earlier extraction
                // produced it, nothing is unpacked again.
                if (!(f.isDirectory())) {
                    // The gzip layer is written to a temporary .zip beside the target, unzipped
                    // into the target folder, and the .zip is deleted. extractZipFiles takes its
                    // own per-name lock while this one is held.
                    String zipName = extractDir+File.separator + subDirWithoutExtn + ".zip";
                    loadGUNZipContent(gzFile, zipName);
                    extractZipFiles(zipName, extractDir+File.separator + subDirWithoutExtn);
                    File zipFile = new File(extractDir+File.separator + subDirWithoutExtn + ".zip");
                    zipFile.delete();
                }
                // The entry is removed inside the synchronized block, so the next waiter sees a
                // changed map, retries with a fresh lock and then finds the folder already
                // present.
                removeGZFileLock(subDirWithoutExtn);
            }

                return extractDir+ File.separator + subDirWithoutExtn;

        }
        LOGGER.log(Level.INFO, "Returning null while trying to extract file {0}", gzFile );
         return null;
    }
     /**
      * Works like the two-argument form but extracts into the caller's extractDir instead of
      * baseIndexDir/warm; baseIndexDir is only passed along on retry. Both forms share the lock
      * map, so they serialise on the same name.
      */
     public static String extractGZFiles(String baseIndexDir, String gzFile,String extractDir) throws LogSearchException {
        if (gzFile.endsWith(".gz")) {
            new File (extractDir).mkdir();
            int startIndex = gzFile.lastIndexOf(File.separator);
            if(startIndex < 0) {
                LOGGER.log(Level.SEVERE, "IndexOf File.separator is -1 during extractGZFiles for {0}", gzFile );
            }

            String subDirWithoutExtn = gzFile.substring(startIndex, gzFile.length()-3);
            File f = new File(extractDir+File.separator+subDirWithoutExtn);
            File lock=getGZFileLock(subDirWithoutExtn,gzFile);
            synchronized (lock){
                if (lock != gzFileLockMap.get(subDirWithoutExtn)) { //its holder let it go while this thread waited: take the current lock
                    return extractGZFiles(baseIndexDir, gzFile, extractDir);
                }

                if (!(f.isDirectory())) {
                    String zipName = extractDir+File.separator + subDirWithoutExtn + ".zip";
                    loadGUNZipContent(gzFile, zipName);
                    extractZipFiles(zipName, extractDir+File.separator + subDirWithoutExtn);
                    File zipFile = new File(extractDir+File.separator + subDirWithoutExtn + ".zip");
                    zipFile.delete();
                }
                removeGZFileLock(subDirWithoutExtn);
            }

            return extractDir+ File.separator + subDirWithoutExtn;

        }
        LOGGER.log(Level.INFO, "Returning null while trying to extract file {0}", gzFile );
         return null;
    }

    /**
     * Unpacks zipFilename into destinationName, serialised per destination folder name; if the
     * folder already exists nothing is read. On an IOException the partly written folder is
     * deleted and the error is wrapped in LogSearchException.
     */
    public static void extractZipFiles(String zipFilename, String destinationName) throws LogSearchException {
        LOGGER.log(Level.INFO, "Going to extract the zip file -> {0}", zipFilename);
        FileOutputStream out = null;
        ZipInputStream zipIPStream =null;
        try {
            // The lock key is only the last path component, so two destinations with the same
            // folder name under different parents share one lock.
            String indexFileName = new File(destinationName).getName();
            File lock=getZipFileLock(indexFileName,zipFilename);
            synchronized(lock){
                if (lock != zipFileLockMap.get(indexFileName)) { //its holder let it go while this thread waited: take the current lock
                    extractZipFiles(zipFilename, destinationName);
                    return;
                }
                // An existing destination folder counts as fully extracted. The lock is released
                // before returning so that later callers do not wait on a stale entry.
                if(new File(destinationName).isDirectory()) {
                    LOGGER.log(Level.INFO, "zip file -> {0} <- already extracted", zipFilename);
                    removeZipFileLock(indexFileName);
                    return;
                }

                
                byte buf[] = new byte[8192];


                zipIPStream = new ZipInputStream(new FileInputStream(zipFilename));
                ZipEntry zipEntry = null;
                // Entries are written in archive order, each to destinationName/<entry name>;
                // directory entries only create folders.
                while ((zipEntry = zipIPStream.getNextEntry()) != null) {
                    String entryName = zipEntry.getName();
                    // An entry name can contain '..' or be absolute. Any entry whose canonical
                    // path falls outside the destination is logged and skipped instead of written.
                    if (!isWithinDir(new File(destinationName), new File(destinationName, entryName))) {
                        LOGGER.log(Level.WARNING, "Skipping zip entry {0} which points outside {1}", new Object[]{entryName, destinationName});
                        zipIPStream.closeEntry();
                        continue;
                    }
                    if (zipEntry.isDirectory()) {
                        new File(destinationName, entryName).mkdirs();
                        continue;
                    }
                    // Only the destination root is created here. If a file entry's parent folders
                    // were not created by earlier directory entries, FileOutputStream throws and
                    // the whole extraction is aborted through the catch below.
                    File fileToCreate = new File(destinationName, entryName);
                    File destDir = new File(destinationName);
                    if (!destDir.exists()) {
                         destDir.mkdirs();
                    }
                    out = new FileOutputStream(fileToCreate);
                    int n = 0;
                    // read returns -1 at the end of the current entry, not of the whole archive,
                    // so this loop copies exactly one entry through an 8192-byte buffer.
                    while ((n = zipIPStream.read(buf, 0, 8192)) > -1) {
                        out.write(buf, 0, n);
                    }
                    zipIPStream.closeEntry();
                    out.close();
                }
                removeZipFileLock(indexFileName);
            }
        }
        catch(IOException e) {
            // The open output stream is closed quietly, so the original IOException is the one
            // that gets reported.
            IOUtils.closeWhileHandlingException(out);
            LogIndexingAPI.getInstance().deleteFiles(new File(destinationName));
            throw new LogSearchException("Could not extract " + zipFilename, e);
        }
        finally {
            // Closes whatever is still open on every path; closing a FileOutputStream that is
            // already closed has no effect.
            try {
                if (out != null) {
                    out.close();
                }
                if (zipIPStream != null) {
                    zipIPStream.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    } 

    /**
     * Compares canonical paths, which resolve '..' and symbolic links. The directory prefix gets a
     * trailing separator so that a sibling like '/data/warm/idx2' is not taken as inside
     * '/data/warm/idx'. The directory itself counts as inside.
     */
    private static boolean isWithinDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(prefix);
    }

    /**
     * Decompresses the gzip file gzFileName into zipFileName byte for byte, overwriting any
     * existing file. I/O failures become LogSearchException, and both streams are closed in
     * finally.
     */
    public static void loadGUNZipContent(String gzFileName, String zipFileName) throws LogSearchException {
        File inputGZFile = new File(gzFileName);
        File tempZipFile = new File(zipFileName);
        GZIPInputStream in = null;
        OutputStream out = null;
        try {
            // Open the compressed file

            int len = 0;
            in = new GZIPInputStream(new FileInputStream(inputGZFile));

            // Open the output file
            out = new FileOutputStream(tempZipFile);

            // Transfer bytes from the compressed file to the output file
            byte[] buf = new byte[8192];
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

           
        } catch (IOException e) {
            throw new LogSearchException("Could not uncompress " + gzFileName, e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tells whether an index folder is listed in the migration properties for subDir. For cold,
     * the key is the text between the first '_' and the '.' after it, and the folder name must
     * occur inside that key's value: 'idx_1700.gz' looks up key '1700'. For hot, the folder name
     * itself must be a key. Any other subDir gets empty properties and returns false.
     */
    public static boolean checkIfMigrate(String dir, String subDir) {

        boolean toMigrate = false;
        Properties migrationProperties=getMigrationProperties(subDir);
        String indexFileName = new File(dir).getName();

        boolean isColdIndex = false;
        if(subDir.equalsIgnoreCase("cold"))
        {
        	isColdIndex = true;
        }
        
        if (!migrationProperties.isEmpty()) {
            String value = null;
            String key = null;
            if(isColdIndex) {
	            // A name without '_' makes split return a single element, and [1] throws
	            // ArrayIndexOutOfBoundsException.
	            key = indexFileName.split("_")[1].split("\\.")[0];
	            value = migrationProperties.getProperty(key);
	            if (value != null && value.contains(indexFileName)) {
	                LOGGER.log(Level.INFO, "Cold/Warm index Directory {0} is present in the properties file", dir);
	                toMigrate = true;
	            }
            }
            else if(migrationProperties.containsKey(indexFileName)) {
	                LOGGER.log(Level.INFO, "Hot index Directory {0} is present in the properties file", dir);
	                toMigrate = true;
	            }
        }
       
        return toMigrate;
    }

    /**
     * Loads cold.properties or hot.properties from the batch base index folder, whatever index
     * type is being searched. Any other subDir, a missing file or a read error yields an empty
     * Properties.
     */
    public static Properties getMigrationProperties(final String subDir) {
        final Properties migrationProperties = new Properties();

        String baseIndexDir= LogIndexingAPI.getInstance().getBaseIndexDirName("batch");
        File propertiesFile = null;
        if(subDir.equals("cold"))
           propertiesFile = new File(baseIndexDir+File.separator+"cold.properties");
        else if(subDir.equals("hot"))
           propertiesFile = new File(baseIndexDir+File.separator+"hot.properties");
        if (propertiesFile!=null && propertiesFile.exists()) {
            try {
                migrationProperties.load(new FileInputStream(propertiesFile));
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return migrationProperties;
    }
    
    /**
     * Reports cold migration progress as [done, total]. total is the size of the
     * cold_ro.properties snapshot, and done is how many of its entries are gone from
     * cold.properties. Example: 10 entries in the snapshot and 4 left gives [6, 10]. Missing files
     * or read errors give [0, 0].
     */
    public static List<Integer> getMigrationStatus(){
    	 
        String baseIndexDir= LogIndexingAPI.getInstance().getBaseIndexDirName("batch");
        File propertiesFile = new File(baseIndexDir+File.separator+"cold.properties");
        File propertiesBackupFile = new File(baseIndexDir+File.separator+"cold_ro.properties");
        
        if (propertiesBackupFile.exists() && propertiesFile.exists()) {
            Properties properties = new Properties();
            Properties backUpProperties = new Properties();
            try {
                properties.load(new FileInputStream(propertiesFile));
                backUpProperties.load(new FileInputStream(propertiesBackupFile));
                
                return Arrays.asList(backUpProperties.size() - properties.size(),backUpProperties.size()) ; 
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return  Arrays.asList(0,0);
        }
        
        return Arrays.asList(0,0);
    }

    /**
     * Returns 'first,last' as yyyy-MM-dd strings built from the smallest and largest property
     * keys, or null for empty properties. Keys are compared as strings, so their numeric prefixes
     * order by value only when they have the same number of digits. The part before the first '.'
     * is read as epoch seconds; if it does not parse, the raw text is kept.
     */
    public static String getMaxAndMinDates(final Properties coldProperties) {
        String first = null;
        String last = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        if(!coldProperties.isEmpty()) {
            Set<Object> propKeys = coldProperties.keySet();
            TreeSet<Object> propKeysTreeSet = new TreeSet<Object>();
            propKeysTreeSet.addAll(propKeys);
            first = propKeysTreeSet.first().toString().split("\\.")[0];
            try {
                date = new Date(Long.parseLong(first) * 1000);
                first = sdf.format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
            last = propKeysTreeSet.last().toString().split("\\.")[0];
            try {
                date = new Date(Long.parseLong(last) * 1000);
                last = date.toString();
                last = sdf.format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return (first+","+last);
        }
        else
            return null;
    }

    /**
     * Counts the hits of the query within the TIME filter for one uncompressed index folder.
     * Returns -1 for a .gz or .zip path without extracting it, 0 when no searcher is available,
     * and otherwise the exact hit count. The searcher is released in finally.
     */
    public static long getCountForDir(String dirName, IndexBasedQuery indexSpecificQuery, Filter filter, String indexType) {
        if (dirName.endsWith(".gz")||dirName.endsWith(".zip")) {
            LOGGER.log(Level.FINER, "Returning as Dir : {0} is gzip/zip file", dirName);
            return -1;
        }
        IndexReaderHandler readerHandler = IndexReaderHandler.getInstance();
        long exactCount = 0;
        LOGGER.log(Level.FINE, "Dir to find Exact count : {0}", dirName);
        IndexSearcher searcher = null;
        try {
            searcher = readerHandler.getIndexSearcher(dirName, indexType);

            if (searcher == null){
                LOGGER.log(Level.WARNING, "Searcher is null for {0}", dirName);
                return 0;
            }
            Query booQuery = indexSpecificQuery.getQueryObjForIndex(searcher.getIndexReader());
            exactCount = exactCount + getExactCountForSearcher(searcher, booQuery, filter);
        } finally {
            if (searcher != null)
                readerHandler.closeSearcher(dirName);
        }

        return exactCount;

    }

    /**
     * Convenience form that counts with the basic index type.
     */
    public static long getExactCountForDirs( String[] searchDirs, IndexBasedQuery indexSpecificQuery, long[] timeRangeinMillis) {
        return getExactCountForDirs(searchDirs,indexSpecificQuery,timeRangeinMillis,"basic");
    }

    /**
     * Sums exact hit counts over the given folders, unpacking .gz and .zip entries into the warm
     * folder first. A failed extraction is logged and the original path is still tried, and a
     * folder without a searcher adds nothing.
     */
    public static long getExactCountForDirs(String[] searchDirs, IndexBasedQuery indexSpecificQuery, long[] timeRangeinMillis, String indexType) {
        // TIME terms are compared as 13-digit zero-padded millis (see getFormatedTime), so the
        // range is built the same way for lexical order to match numeric order. Both ends are
        // inclusive.
        Filter filter = new TermRangeFilter("TIME", new BytesRef(getFormatedTime(timeRangeinMillis[0]).getBytes()),
                                                new BytesRef(getFormatedTime(timeRangeinMillis[1]).getBytes()), true, true);

        IndexReaderHandler readerHandler = IndexReaderHandler.getInstance();
        long exactCount = 0;
        for (int i = 0; i < searchDirs.length; i++) {
            String dirName = searchDirs[i];
            LOGGER.log(Level.FINE, "Dir to find Exact count : {0}", dirName);
            if (dirName.endsWith(".gz")) {
                try {
                    dirName = SearchData.extractGZFiles(LogIndexingAPI.getInstance().getBaseIndexDirName(indexType), dirName);
                }
                catch (LogSearchException ex) {
                    Logger.getLogger(BatchSearch.class.getName()).log(Level.SEVERE, null, ex);
                }
                LOGGER.log(Level.FINE, "Dir after unzip : {0}", dirName);
            }
            else if(dirName.endsWith(".zip")) {
                try {
                    LOGGER.log(Level.INFO, "Found a zip instead of a .gz, trying to extract : {0}", dirName );
                    File fileObject = new File(dirName);
                    String zipIndexName = fileObject.getName();
                    // Strips '.zip' from the file name: 'idx_1700.zip' becomes 'idx_1700', the
                    // folder name used inside warm.
                    String dirNameWithoutExtn=zipIndexName.substring(0, zipIndexName.length()-4);
                    SearchData.extractZipFiles(dirName, LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator+"warm"+ File.separator+dirNameWithoutExtn );
                    dirName=LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirNameWithoutExtn;
                }catch (LogSearchException ex) {
                    Logger.getLogger(BatchSearch.class.getName()).log(Level.SEVERE, null, ex);
                }
                LOGGER.log(Level.FINE, "Dir after unzip : {0}", dirName);
            }

            IndexSearcher searcher = null;
            try {
                searcher = readerHandler.getIndexSearcher(dirName, indexType);

                if (searcher == null) {
                    LOGGER.log(Level.FINE, "Searcher null for dir : {0}", dirName);
                    continue;
                }
                Query booQuery = indexSpecificQuery.getQueryObjForIndex(searcher.getIndexReader());
                    exactCount = exactCount + getExactCountForSearcher(searcher, booQuery, filter);
            } finally {
                if (searcher != null)
                    readerHandler.closeSearcher(dirName);
            }
        }
        return exactCount;
    }

    /**
     * Builds the query for a query string. A string starting with '-(' is parsed without its '-'
     * and added as MUST_NOT beside a MatchAllDocsQuery MUST, because a Lucene BooleanQuery with
     * only prohibited clauses matches nothing. An empty string becomes an inclusive TIME range
     * over the given millis.
     */
    public static BooleanQuery getConstructedBooleanQuery(String queryLine, long[] timeRangeinMillis, QueryParser parser) {


        BooleanQuery booQuery = new BooleanQuery();

        if(queryLine.startsWith("-(")){
            try{
                queryLine=queryLine.substring(1);
                Query sQuery= parser.parse(queryLine);
                booQuery.add(sQuery,BooleanClause.Occur.MUST_NOT);
                booQuery.add(new MatchAllDocsQuery(),BooleanClause.Occur.MUST);
                return booQuery;
            }catch (Exception e){
                // A parse error in the negated form is printed, and control falls through to the
                // general path with queryLine already missing its leading '-'.
                e.printStackTrace();
            }
        }

        BooleanClause.Occur occur = BooleanClause.Occur.MUST;
        Query query = null;
        try {
            // A parse error leaves query null.
            query = queryLine.length()>0?parser.parse(queryLine) : new TermRangeQuery("TIME", new BytesRef(getFormatedTime(timeRangeinMillis[0]).getBytes()),
                    new BytesRef(getFormatedTime(timeRangeinMillis[1]).getBytes()), true, true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        booQuery.add(query, occur);
        return booQuery;
    }

    /**
     * Picks either the 'NOT' word pattern or the '-' symbol pattern from LogSearchAPI, drops the
     * first character and the last five characters of its source text to get the inner pattern,
     * and rewrites the query with it.
     */
    public static String removeNOTStrFromQuery(String queryLine, boolean notStrMatch){
        if(notStrMatch) {
            String s = LogSearchAPI.NOT_STR_PATTERN.pattern();
            Pattern onlyNOTPattern = Pattern.compile(s.substring(1,s.length()-5));
            queryLine = removeNOTSymbolFromNOTOnlyQuery(queryLine, onlyNOTPattern, "NOT");
        }
        else {
            String s = LogSearchAPI.NOT_SYMBOL_PATTERN.pattern();
            Pattern onlyNOTPattern = Pattern.compile(s.substring(1,s.length()-5));
            queryLine = removeNOTSymbolFromNOTOnlyQuery(queryLine, onlyNOTPattern, "-");
        }
        return queryLine;
    }

    /**
     * When the pattern occurs, returns group 1 of every match, each followed by a space: groups
     * 'a' and 'b' give 'a b '. With no match the query is returned unchanged.
     */
    private static String removeNOTSymbolFromNOTOnlyQuery( String queryStr, Pattern onlyNOTPattern, String strToRemove) {
        Matcher matcher = onlyNOTPattern.matcher(queryStr);
        String newQueryStr = "";
        if (matcher.find()) {


            // find(int) resets the matcher and searches from start, so the loop revisits the match
            // already found by the test above and then moves past each match's end.
            for (int start = 0; matcher.find(start); start = matcher.end()) {
                String matchedStr = matcher.group(1);
                newQueryStr = newQueryStr + matchedStr + " ";
            }
        }
        return newQueryStr.length()>0 ? newQueryStr : queryStr;
    }


    /**
     * Parses both range ends as 'yyyy-MM-dd HH:mm:ss' in the default time zone and delegates to
     * the millis form, which looks up the folders itself.
     */
    public LuceneResult getSearchResultsinList(IndexBasedQuery indexSpecificQuery, String[] timeRange, String prevIndexName, int[] prevDocIdArr,
                                    SearchCount requiredCountType, List viewFields, ResultFormat resultFormatType, int pageLength, boolean isForwardSearch) throws LogSearchException {
        String timeFormat = "yyyy-MM-dd HH:mm:ss";
        long startTimeinMillis = getTimeInMillis(timeRange[0],timeFormat);
        long endTimeinMillis = getTimeInMillis(timeRange[1],timeFormat);
        return getSearchResultsinList(indexSpecificQuery, new long[]{startTimeinMillis, endTimeinMillis}, prevIndexName,
                                            prevDocIdArr, requiredCountType, viewFields, resultFormatType, pageLength, isForwardSearch);
    }

    /**
     * Parses the range the same way, but searches the caller's folder list with the default
     * MESSAGE search field.
     */
    public LuceneResult getSearchResultsinList(IndexBasedQuery indexSpecificQuery, String[] timeRange, String[] actualDirToSearch,
            String prevIndexName, int[] prevDocIdArr, SearchCount requiredCountType, List viewFields, ResultFormat resultFormatType,
            int pageLength, boolean isForwardSearch) throws LogSearchException {
        String timeFormat = "yyyy-MM-dd HH:mm:ss";
        long startTimeinMillis = getTimeInMillis(timeRange[0],timeFormat);
        long endTimeinMillis = getTimeInMillis(timeRange[1],timeFormat);

        return getSearchResultsinList(indexSpecificQuery, defFieldNames, new long[]{startTimeinMillis, endTimeinMillis}, actualDirToSearch,
                prevIndexName, prevDocIdArr, requiredCountType, viewFields, resultFormatType, pageLength, isForwardSearch);
    }

    /**
     * Looks up the folders for the basic index type from the range in seconds, not for the
     * instance's indexType.
     */
    public LuceneResult getSearchResultsinList(IndexBasedQuery indexSpecificQuery, long[] timeRangeinMillis, String prevIndexName, int[] prevDocIdArr,
                                    SearchCount requiredCountType, List viewFields, ResultFormat resultFormatType, int pageLength, boolean isForwardSearch) throws LogSearchException {
        long startTimeinSec = timeRangeinMillis[0] / 1000;
        long endTimeinSec = timeRangeinMillis[1] / 1000;
        String [] actualDirToSearch = getIndexDir(startTimeinSec,endTimeinSec, "basic");
        return getSearchResultsinList(indexSpecificQuery, defFieldNames, timeRangeinMillis, actualDirToSearch,
                                            prevIndexName, prevDocIdArr, requiredCountType, viewFields, resultFormatType, pageLength, isForwardSearch);
    }

    /**
     * Criteria for the current search. The search paths use it without null checks in several
     * places, so it must be set before any getSearchResultsinList call.
     */
    private LuceneCriteria lCriteria = null;
    public void setLuceneCriteria(LuceneCriteria lCriteria) {
        this.lCriteria = lCriteria;
    }

    private QueryParser.Operator parserOperator = QueryParser.AND_OPERATOR;
    public void setParserOperator(QueryParser.Operator parserOperator) {
        this.parserOperator = parserOperator;
    }

    /**
     * TIME filter built by the most recent getSearchResultsinList call on this instance; null
     * before the first call.
     */
    private  Filter constructedFilter = null;

    public Filter getConstructedFilter() {
        return constructedFilter;
    }

    /**
     * Index type used for folder lookup and extraction. The overload that takes indexType sets it,
     * and the value is kept for later calls on this instance.
     */
    private String indexType = "basic";
    public LuceneResult getSearchResultsinList(IndexBasedQuery indexSpecificQuery,String[] defaultSearchFields, long[] timeRangeinMillis,
                                               String[] actualDirToSearch, String prevIndexName, int[] prevDocIdArr,
                                               SearchCount requiredCountType, List viewFields, ResultFormat resultFormatType,
                                               int pageLength, boolean isForwardSearch, String indexType) throws LogSearchException {

        this.indexType = indexType;
        return getSearchResultsinList(indexSpecificQuery, defaultSearchFields, timeRangeinMillis, actualDirToSearch,
                prevIndexName, prevDocIdArr, requiredCountType, viewFields, resultFormatType,
                pageLength, isForwardSearch);
    }

    /**
     * Main search entry: resolves the folders, narrows them around the previous page, builds the
     * TIME filter and runs a forward or a reverse page. An empty folder list returns an empty
     * LuceneResult. The elapsed time and any key-value field names gathered while building rows
     * are attached to the result.
     */
    public LuceneResult getSearchResultsinList(IndexBasedQuery indexSpecificQuery,String[] defaultSearchFields, long[] timeRangeinMillis,
                                               String[] actualDirToSearch, String prevIndexName, int[] prevDocIdArr,
                                               SearchCount requiredCountType, List viewFields, ResultFormat resultFormatType,
                                               int pageLength, boolean isForwardSearch) throws LogSearchException {

        long searchStartTime = System.currentTimeMillis();
        if (defaultSearchFields == null || defaultSearchFields.length==0) {
            defaultSearchFields = defFieldNames;
        }

        // A null folder list triggers a lookup with the instance's indexType; an empty array is
        // taken as given.
        if(actualDirToSearch==null){
            long startTimeinSec = timeRangeinMillis[0] / 1000;
            long endTimeinSec = timeRangeinMillis[1] / 1000;
            actualDirToSearch = getIndexDir(startTimeinSec,endTimeinSec, indexType);
        }

        if(actualDirToSearch.length==0) {
            LOGGER.log(Level.INFO, "Index Directory is not exist for the time range {0} to {1}", timeRangeinMillis);

            return new LuceneResult();
        }
        LOGGER.log(Level.FINER, "Complete List of Dirs to Search is {0}", Arrays.asList(actualDirToSearch));


        String[] dirToSearch = actualDirToSearch;

        // Paging continues from the folder that ended the previous page. Folders are ordered
        // oldest first and a forward page walks from the end toward index 0, so it keeps indexes
        // 0..indexPos; a reverse page keeps indexPos..end. Example: [A,B,C,D] with previous C
        // (index 2) gives [A,B,C] forward and [C,D] reverse. An unknown name or a single folder
        // leaves the list whole.
        if (prevIndexName != null) {
            int indexPos = Arrays.asList(actualDirToSearch).indexOf(prevIndexName);
            LOGGER.log(Level.FINER, "Prev Search Index Dir Name is {0} && it's Position in DirToSearch is {1}", new Object[]{prevIndexName, indexPos});
            if (indexPos > -1 && actualDirToSearch.length > 1) {
                if (isForwardSearch) {
                    dirToSearch = new String[indexPos+1];
                    System.arraycopy(actualDirToSearch, 0, dirToSearch, 0, dirToSearch.length);
                }
                else {
                    dirToSearch = new String[actualDirToSearch.length-indexPos];
                    System.arraycopy(actualDirToSearch, indexPos, dirToSearch, 0, dirToSearch.length);
                }
                LOGGER.log(Level.FINER, "Focused List of Dirs to Search is {0}", Arrays.asList(dirToSearch));
            }
        }
        LOGGER.log(Level.INFO, "DIRS TO SEARCH :: {0}", Arrays.asList(dirToSearch));
        Filter filter = new TermRangeFilter("TIME", new BytesRef(getFormatedTime(timeRangeinMillis[0]).getBytes()),
                new BytesRef(getFormatedTime(timeRangeinMillis[1]).getBytes()), true, true);
        constructedFilter = filter;
        // With no previous page, -1 and Integer.MAX_VALUE serve as open bounds for the reverse and
        // forward start document numbers.
        if(prevDocIdArr.length== 0) {
            prevDocIdArr = new int[]{-1,Integer.MAX_VALUE};
        }
        LOGGER.log(Level.FINER, "View Fields for ResultList ->{0}", viewFields);
        LOGGER.log(Level.INFO, "Searching for: {0}", indexSpecificQuery+" && Time Crit : "+filter.toString());
        LuceneResult luceneRes = null;
        // A forward page continues from the previous page's end doc number, and a reverse page
        // from its start doc number.
        if(isForwardSearch) {
            luceneRes = doForwardSearch(dirToSearch, indexSpecificQuery, filter, prevDocIdArr[1], requiredCountType, viewFields, resultFormatType, pageLength);
        }else{
            luceneRes = doReverseSearch(dirToSearch, indexSpecificQuery, filter, prevDocIdArr[0], viewFields, resultFormatType, pageLength);
        }
        long totalSearchTime = System.currentTimeMillis() - searchStartTime;
        luceneRes.setSearchTimeInMillis(totalSearchTime);

        // allFieldNamesForKVP is filled while rows are built and persists across searches on the
        // same instance.
        if(allFieldNamesForKVP != null) {
            luceneRes.setAllFieldNamesForKVPair(allFieldNamesForKVP);
        }
        return luceneRes;
    }

    /**
     * Per-instance cache of view fields by log type, filled lazily by getViewFieldsForLogType and
     * never cleared. Each entry therefore reflects the highlight fields of the first row seen for
     * that type.
     */
    private Map<String, List<String>> searchTimeLogTypeVsViewFields = null;

    /**
     * Resolves the columns for a log type: the cached value first; otherwise the criteria's view
     * columns for that type. Configured columns are used as is; unconfigured ones are extended
     * with those highlight fields the index API lists for the type, keeping order and dropping
     * duplicates through LinkedHashSet. Types without criteria columns get an empty list, which is
     * not cached.
     */
    private List getViewFieldsForLogType(String logType, Set<String> highlightFields) {

        List viewFields = null;
        if (searchTimeLogTypeVsViewFields != null)
            if ( (viewFields = searchTimeLogTypeVsViewFields.get(logType)) != null )
                return viewFields;

        List l = null;
        if (lCriteria != null && ! lCriteria.getViewColumns().isEmpty() && (l = (List) lCriteria.getViewColumns().get(logType)) != null) {
            if (lCriteria.isViewColumnsConfigured()) {
                viewFields = l;
            } else {
                if (! highlightFields.isEmpty()) {
                    List<String> indexedFields = (List) LogIndexingAPI.getInstance().getFieldNameMap().get(logType);
                    LinkedHashSet set = new LinkedHashSet<String>(l);
                    // When every highlight field is indexed for the type, they are all appended at
                    // once; otherwise only the indexed ones are.
                    if (indexedFields.containsAll(highlightFields)) {
                        set.addAll(highlightFields);
                    } else {
                        for (String criteriaField: highlightFields) {
                            if (indexedFields.contains(criteriaField))
                                set.add(criteriaField);
                        }
                    }

                    viewFields = new ArrayList<String>(set);
                } else {
                    viewFields = l;
                }
            }
            if (searchTimeLogTypeVsViewFields == null) {
                searchTimeLogTypeVsViewFields = new HashMap<String, List<String>>();
            }
            searchTimeLogTypeVsViewFields.put(logType, viewFields);
        }

        return viewFields !=null? viewFields : Collections.EMPTY_LIST;
    }

    /**
     * Counts all hits of the query within the filter using TotalHitCountCollector. Any exception
     * is printed and yields 0.
     */
    private static int getExactCountForSearcher(IndexSearcher searcher, Query booQuery, Filter filter) {
        int totalMatchedDocs = 0;
        try {
            TotalHitCountCollector collector = new TotalHitCountCollector();
            searcher.search(booQuery, filter, collector);
            totalMatchedDocs = collector.getTotalHits();
        } catch (Exception e) {
            e.printStackTrace();
        }
        LOGGER.log(Level.FINER, "Exact Count got : {0}", totalMatchedDocs);
        return totalMatchedDocs;
    }

    /**
     * Fills one page by walking the folders from the last (newest) to the first. Only the first
     * folder searched is bounded by prevEndDocNo; later folders start unbounded. Matches become
     * rows until pageLength is used up. Totals follow requiredCountType: EXACT counts every
     * folder, APPROX counts the remaining folders once the page is full, and NO keeps no total.
     */
    private LuceneResult doForwardSearch(String[] dirToSearch, IndexBasedQuery indexSpecificQuery, Filter filter, int prevEndDocNo,
                                            SearchCount requiredCountType, List viewFields, ResultFormat resultFormatType, int pageLength) throws LogSearchException {

        IndexSearcher searcher = null;
        LuceneResult luceneRes = new LuceneResult();
        IndexReaderHandler readerHandler = IndexReaderHandler.getInstance();
        int docLength = 0;
        long totalMatchedDocs = 0;
        // i is declared outside the loop because after the loop it marks the folders not yet
        // visited.
        int i = dirToSearch.length - 1;
        Highlighter highlighter = null;
        Set highlightFields = Collections.EMPTY_SET;
        Query booQuery = null;
        for (; i >= 0; i--) {
            String dir = null;
            try {
                dir = dirToSearch[i];
                LOGGER.log(Level.FINE, "Dir to search : {0}", dir);

                // Compressed folders are unpacked into warm and searched there. The warm path then
                // names the folder in the result and is used when the searcher is released.
                if (dir.endsWith(".gz")) {
                    dir = SearchData.extractGZFiles(LogIndexingAPI.getInstance().getBaseIndexDirName(indexType), dirToSearch[i]);
                    LOGGER.log(Level.FINE, "Dir after unzip : {0}", dir);
                }
                else if(dir.endsWith(".zip")) {
                    LOGGER.log(Level.FINE, "Have detected a zip instead of a .gz, processing : {0}", dir);
                    File fileObject = new File(dir);
                    String zipIndexName = fileObject.getName();
                    String dirWithoutExtn=zipIndexName.substring(0, zipIndexName.length()-4);
                    SearchData.extractZipFiles(dir, LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator+ "warm" +File.separator+dirWithoutExtn );
                    dir=LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" +File.separator+dirWithoutExtn;
                }
                // Descending order is requested unless the criteria ask for ascending doc ids;
                // lCriteria must be non-null here.
                searcher = readerHandler.getMEIndexSearcher(dir, indexType, prevEndDocNo, !lCriteria.isSearchOnDocIdASC());

                if (searcher == null) {
                    continue;
                }
                booQuery = indexSpecificQuery.getQueryObjForIndex(searcher.getIndexReader());

                // A page length already at zero, whether asked for or used up by earlier folders,
                // means this folder contributes no rows. EXACT still counts its hits and moves on;
                // the other count types end the walk.
                if (pageLength <= 0) {
                    if (requiredCountType == SearchCount.EXACT) {
                        int count = getExactCountForSearcher(searcher, booQuery, filter);
                        totalMatchedDocs += count;
                        LOGGER.log(Level.FINER, "{0} Matches in {1}", new Object[]{count, dir});
                        readerHandler.closeSearcher(dir);
                        searcher = null;
                        continue;
                    }
                    else
                        break;
                }

                // The collector receives one less than the previous end doc number, the remaining
                // page length and the same order flag. prevEndDocNo is then opened up so that
                // later folders are searched from their start.
                MEFastSearchCollector sCol = new MEFastSearchCollector(prevEndDocNo-1, pageLength, !lCriteria.isSearchOnDocIdASC());
                searcher.search(booQuery, filter, sCol);
                prevEndDocNo = Integer.MAX_VALUE;
                // hitsLength, the number of docs collected for this page, reduces the page length,
                // while getAbsoluteCount is what gets added to the total.
                int hitsLength = sCol.getCurrentlyMatchedDocCount();

                LOGGER.log(Level.FINER, "{0} results got in {1} for the query {2}", new Object[]{hitsLength, dir, booQuery});
                if (hitsLength == 0) {
                    continue;
                }

                totalMatchedDocs += sCol.getAbsoluteCount();
                LOGGER.log(Level.INFO, "{0} Matches in {1}", new Object[]{sCol.getAbsoluteCount(), dir});
                pageLength = pageLength - hitsLength;

                Object []  docIdArrInAscending = sCol.getDocIdArr();


                // For ascending searches the ids are sorted largest first. The loop below reads
                // the array from its end, so rows come out in ascending id order: [9,5,2] is read
                // as 2, 5, 9.
                if(lCriteria.isSearchOnDocIdASC()) {
                    Arrays.sort(docIdArrInAscending,new Comparator<Object>() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            int val1=(Integer)o1;
                            int val2=(Integer)o2;
                            int returnVal = 0;
                            if(val2<val1) {
                                returnVal = -1;
                            }
                            else if(val2>val1) {
                                returnVal=1;
                            }
                            return returnVal;
                        }
                    });
                }
                // The paging pointers and folder name are overwritten by every folder that has
                // hits, so they describe the last folder that contributed rows.
                luceneRes.setPrevEndDocNo(sCol.getFirstDocPointer());
                luceneRes.setPrevStartDocNo(sCol.getLastDocPointer());

                luceneRes.setPrevIndexDirName(dir);

                docLength += hitsLength;

                // A fresh highlighter is built per folder from that folder's query. The field set
                // is computed only once per search, while highlightFields still refers to the
                // EMPTY_SET constant.
                if(lCriteria != null && lCriteria.isHighlightResults()){
                    highlighter = getNewHighlighter(booQuery);
                    if(highlightFields == Collections.EMPTY_SET){
                        highlightFields = getHighlightingFieldSet(booQuery);
                    }
                }

                Query rewrittenQuery = booQuery;
                // getHighlightingFieldSet sets hasQueryToBeRewritten when extractTerms is
                // unsupported. The query is then rewritten against this folder's index so its
                // terms can be read, and the field set is taken from the rewritten form. The flag
                // is an instance field and stays set for later folders and later searches.
                if(hasQueryToBeRewritten){
                    try{
                    rewrittenQuery = searcher.rewrite(booQuery);
                    }catch (Exception e){e.printStackTrace();}
                    highlightFields = getHighlightingFieldSet(rewrittenQuery);
                }

                LOGGER.log(Level.INFO, "rewrittenQuery = {0}", rewrittenQuery);

                for (int k = hitsLength -1; k >= 0; k--) {

                    int resultDocId = (Integer)docIdArrInAscending[k];
                    // With a result row number set, only one row is added: k == hitsLength -
                    // rowNumber picks the rowNumber-th row visited. Example: 10 hits and row
                    // number 3 give k = 7, the third row after k = 9 and 8.
                    if(lCriteria != null && lCriteria.getResultRowNumber() > -1){
                        if ( k == hitsLength - lCriteria.getResultRowNumber()) {
                            addDataToResultObj(luceneRes, viewFields, resultFormatType, searcher.doc(resultDocId), highlighter, rewrittenQuery,highlightFields);
                            if (lCriteria.isIndexDocIdsReq()) {
                                luceneRes.addResultDocIdIntoList(resultDocId);
                            }
                            break;
                        }
                    }else{
                        try {
                            addDataToResultObj(luceneRes, viewFields, resultFormatType, searcher.doc(resultDocId), highlighter, rewrittenQuery,highlightFields);
                            if (lCriteria.isIndexDocIdsReq()) {
                                luceneRes.addResultDocIdIntoList(resultDocId);

                            }
                        }catch (Exception e){e.printStackTrace();}
                    }
                }

            }
            catch (IOException | LogSearchException e) {
                // I/O and search errors abort the page as LogSearchException. Other exceptions are
                // printed, and the walk goes on to the next folder.
                throw new LogSearchException(e);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                try {
                    if (searcher != null) {
                        readerHandler.closeSearcher(dir);
                        searcher = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Once the page is full, non-EXACT searches stop. The extra i-- performs the decrement
            // that break skips, so i now indexes the newest folder not yet visited, and folders
            // 0..i are the ones left for counting.
            if (requiredCountType != SearchCount.EXACT && pageLength <= 0) {
                i--;
                break;
            }
        }

        // APPROX adds counts for the unvisited folders 0..i, using the query object built against
        // the last searched folder's reader.
        if (requiredCountType == SearchCount.APPROX && i >= 0) {
            LOGGER.log(Level.INFO, "TotalMatches Before Approx. count :: {0}  & remaining dirs ::{1}", new Object[]{totalMatchedDocs, i+1});
            String[] remainingDirArr = new String[i + 1];
            System.arraycopy(dirToSearch, 0, remainingDirArr, 0, remainingDirArr.length);
            try {
                totalMatchedDocs = getApproxMatches(remainingDirArr, booQuery, filter, totalMatchedDocs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // With SearchCount.NO the total is never set on the result.
        if (requiredCountType != SearchCount.NO) {
            LOGGER.log(Level.INFO, " Total Matching Docs Got :: {0}", totalMatchedDocs);
            luceneRes.setTotalMatches(totalMatchedDocs);
        }

        return luceneRes;
    }
    /**
     * Set once a query refuses extractTerms, and never reset on this instance.
     */
    private boolean hasQueryToBeRewritten = false;

    /**
     * Collects the field names of the query's terms, which decide which fields get highlighted.
     * Lucene's extractTerms throws UnsupportedOperationException for queries that must be
     * rewritten first, such as wildcard or range queries. In that case the set is empty and the
     * rewrite flag is raised.
     */
    private HashSet getHighlightingFieldSet(Query booQuery){
        HashSet highlightFields= new HashSet();
        Set<Term> terms = new HashSet<Term>();
        try
        {
            booQuery.extractTerms(terms);
        } catch (UnsupportedOperationException ee){
            hasQueryToBeRewritten=true;
            LOGGER.log(Level.FINER, "Got UnsupportedOperation while doing booleanQuery.extractTerms");
        }
        LOGGER.log( Level.FINER, "terms got from Query.extractTerms : {0}",terms);
        for(Term t: terms){
            highlightFields.add(t.field());
        }
        terms = null;
        return highlightFields;
    }

    /**
     * Per log type, the field names seen in key-value documents. They are merged over every row
     * built by this instance and handed to each result.
     */
    private HashMap<String, HashSet<String>> allFieldNamesForKVP = null;

    /**
     * Turns one document into a row in the requested format and appends it to luceneRes. For
     * LIST_OF_MAP with no view fields, the doc's log type picks them, and if there are still none
     * every stored field is copied. Values are HTML-escaped before highlighting, so only the
     * highlight tags remain as markup. When the criteria have no selected fields yet, the view
     * fields passed in are stored there on the first row.
     */
    private void addDataToResultObj(LuceneResult luceneRes, List viewFields, ResultFormat resultFormatType, Document doc, Highlighter highlighter, Query query, Set<String> highlightFields) {
        LOGGER.log(Level.FINER, "Fields to be highlighted = {0}", new Object[]{highlightFields});

        HashMap<String, List<String>> aliasFieldNameMap = LogIndexingAPI.getInstance().getAliasFieldNamesMap();
        LOGGER.log(Level.FINER, "aliasFieldNameMap = {0}", aliasFieldNameMap);
        if(lCriteria.getSelectedFields().isEmpty()){
            lCriteria.setSelectedFields(viewFields);
        }
        List<String> msgAliasFields = aliasFieldNameMap.get("MESSAGE");
        if (resultFormatType == ResultFormat.LIST_OF_MAP) {
            boolean noSelectFields = viewFields.isEmpty() ;
            LinkedHashMap<String, String> fieldValueMap = new LinkedHashMap<String, String>();
            if (viewFields.isEmpty()) {//View fields not specified, take the view fields of the doc's log type
                String logType = null;
                // The first log type field present in the doc wins, and its value is lowercased
                // before the view field lookup.
                String[] logTypeFieldNames = !LogIndexingAPI.getInstance().shdSearchInFWAIndex() ? LogIndexingAPI.getInstance().getLogTypeFieldNames() : FWA_LOG_TYPES;
                LOGGER.log(Level.FINER, "logTypeFieldNames --> {0}", logTypeFieldNames);
                for (String typeVal : logTypeFieldNames) {
                    if ((logType = doc.get(typeVal)) != null) {
                        logType = logType.toLowerCase();
                        break;
                    }
                }

                viewFields = getViewFieldsForLogType(logType, highlightFields);
                LOGGER.log(Level.FINER, "FINAL LOGTYPE GOT : {0} & the View Fields : {1}", new Object[]{logType, viewFields});
            }
            Set excludeFields = lCriteria.getExcludeFields();
            String logType = null;
            String message = null;
            if (viewFields.isEmpty()) {
                boolean isKVPair = false;
                List<IndexableField> fieldObjList = doc.getFields();
                for (IndexableField fld : fieldObjList) {
                    String fieldName = fld.name();
                    if (excludeFields.contains(fieldName)) {
                        continue;
                    }
                    // The KVPAIR marker is not shown as a value; it makes this row's field names
                    // be recorded per log type below.
                    if("KVPAIR".equals(fieldName)){
                        isKVPair = true;
                        continue;
                    }
                    String val = fld.stringValue();
                    // Both a missing value and the literal text 'null' are left out of the row.
                    if(!"null".equals(val)&& val != null ) {
                        val = val.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
                        if (!EXCL_HIGHLIGHT_FIELDS.contains(fieldName) && highlightFields.contains(fieldName)) {
                            val = getHighLightedStr(highlighter, query, fieldName, val, false);
                        }
                        fieldValueMap.put(fieldName, val);
                    }
                }
                // The key-value field list is taken before the alias fields are filled in, and
                // then every alias name is added, so it lists the doc's own fields plus all alias
                // columns.
                HashSet kvpFields = null;
                if(isKVPair) {
                    if (allFieldNamesForKVP == null) {
                        allFieldNamesForKVP = new HashMap<String, HashSet<String>>();
                    }
                    kvpFields = new HashSet<String>();
                    kvpFields.addAll(fieldValueMap.keySet());
                }
                putAliasFieldDetailsIntoMap(fieldValueMap, doc, highlighter, query, highlightFields);
                if(isKVPair) {
                    kvpFields.addAll(aliasFieldNameMap.keySet());
                    // Fields are grouped under LOGTYPE unless it is absent or '-', and then under
                    // HOSTTYPE; with neither, nothing is recorded. Names seen earlier for the type
                    // are merged in, and FORMATID is left out.
                    String logTypeName = fieldValueMap.containsKey("LOGTYPE")&& !"-".equals(fieldValueMap.get("LOGTYPE")) ? fieldValueMap.get("LOGTYPE"):fieldValueMap.get("HOSTTYPE");
                    if (logTypeName != null) {
                        if (allFieldNamesForKVP.containsKey(logTypeName))
                            kvpFields.addAll(allFieldNamesForKVP.get(logTypeName));
                        kvpFields.remove("FORMATID");
                        allFieldNamesForKVP.put(logTypeName, kvpFields);

                    }
                    LOGGER.log(Level.FINER, "KVPAIR FIELDS for FormatName :: {0} is :: {1} & the allFieldNamesForKVP MAP --> {2}", new Object[]{logTypeName,kvpFields,allFieldNamesForKVP});
                }
                // Rows built from all stored fields are tagged as a basic search.
                fieldValueMap.put("Search Type","Basic");
            } else {
                for (int i = 0; i < viewFields.size(); i++) {
                    String fieldName = (String) viewFields.get(i);

                    if (excludeFields.contains(fieldName)) {
                        continue;
                    }
                    // An alias column takes the value of its first present source field. LOGTYPE's
                    // raw value and MESSAGE's stored, possibly highlighted, value are kept for
                    // formatMsg.
                    if (aliasFieldNameMap.containsKey(fieldName)) {//Load the mapping aliase field contents into it
                        String value=putAliasFieldDetailsIntoMap(fieldValueMap, fieldName, aliasFieldNameMap.get(fieldName), doc, highlighter, query, highlightFields);
                        logType = "LOGTYPE".equals(fieldName) ? value : logType;
                        message = "MESSAGE".equals(fieldName) ? fieldValueMap.get("MESSAGE") : message;
                    } else {
                        String val = doc.get(fieldName);

                        // A missing field shows as '-'.
                        if (val == null) {
                            val = "-";
                            fieldValueMap.put(fieldName, val);
                        }else{
                            val = val.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
                            if (!EXCL_HIGHLIGHT_FIELDS.contains(fieldName) && highlightFields.contains(fieldName)) {
                                val = getHighLightedStr(highlighter, query, fieldName, val, false);
                            }
                            fieldValueMap.put(fieldName, val);
                        }
                    }
                }
                // Key-value documents that have view fields record their field names through
                // addKVPairFields, which groups them by the FORMATID type name.
                if ("1".equals(doc.get("KVPAIR"))) {
                    addKVPairFields(doc, aliasFieldNameMap);
                }
            }
            // Post-processing runs in this order: TIME and STARTTIME are formatted, severity
            // numbers become names, then Windows messages are flattened.
            formatTime(fieldValueMap);
            formatSeverity(doc, fieldValueMap, viewFields, highlighter, query);
            formatMsg(fieldValueMap, message, logType);
            // 'Search Type' ends as Basic when no view fields were passed or it was already set,
            // and Batch overrides it when the criteria say batch.
            if(noSelectFields || fieldValueMap.get("Search Type") != null) {
                fieldValueMap.put("Search Type", "Basic");
            }
            if(lCriteria.isBatch ) {
                fieldValueMap.put("Search Type","Batch");
            }
            luceneRes.addMapDataToList(fieldValueMap);
            // Group-by values are collected only when the row actually contains the field.
            if(lCriteria.isGroupBy() && fieldValueMap.containsKey(lCriteria.getGroupByField())){
                luceneRes.addGroupbyFieldData(fieldValueMap.get(lCriteria.getGroupByField()));
            }
            LOGGER.log(Level.FINER, "Final Search Result Map = {0}", fieldValueMap);
        } else if (resultFormatType == ResultFormat.LIST_OF_LIST) {
            List<String> valueList = new ArrayList<String>();
            // The group-by position is looked up in the view field list; it is -1 when not
            // grouping or when the field is not shown.
            int indexOfGroupByField = lCriteria.isGroupBy() ? viewFields.indexOf(lCriteria.getGroupByField()) : -1;

            if (viewFields.size() > 0) {
                for (int i = 0; i < viewFields.size(); i++) {
                    String fieldName = (String) viewFields.get(i);
                    String val = doc.get(fieldName);
                    // A missing field falls back to its first alias source and then to the second,
                    // so the alias list must hold at least two entries whenever the first is
                    // absent.
                    if (val == null && aliasFieldNameMap.containsKey(fieldName)) {
                        List<String> aliasFields = aliasFieldNameMap.get(fieldName);
                        val = doc.get(aliasFields.get(0));
                        if (val == null) {
                            val = doc.get(aliasFields.get(1));
                        }
                    }
                    if (val == null) {
                        val = "-";
                    }
                    valueList.add(val);
                }
            }

            // Fills a '-' MESSAGE column from its aliases, then formats TIME and severity in
            // place.
            setMessageValue(doc, valueList, msgAliasFields, viewFields);
            formatTime(valueList, viewFields);
            formatSeverity(doc, valueList, viewFields);
            luceneRes.addListDataToList(valueList);
            if(indexOfGroupByField != -1){
                luceneRes.addGroupbyFieldData(valueList.get(indexOfGroupByField));
            }
        }else if(resultFormatType==ResultFormat.JSON){
            JSONObject result = new JSONObject();

            // Uses the same value lookup as the list form, keyed by field name in a JSONObject.
            // TIME is then formatted and SEVERITY turned into a name; PRI is not handled here.
            if (viewFields.size() > 0) {
                for (int i = 0; i < viewFields.size(); i++) {
                    String fieldName = (String) viewFields.get(i);

                    String val = doc.get(fieldName);
                    if (val == null && aliasFieldNameMap.containsKey(fieldName)) {
                        List<String> aliasFields = aliasFieldNameMap.get(fieldName);
                        val = doc.get(aliasFields.get(0));
                        if (val == null) {
                            val = doc.get(aliasFields.get(1));
                        }
                    }
                    if (val == null) {
                        val = "-";
                    }

                    try {
                        result.put(fieldName,val);
                    }catch (Exception e){e.printStackTrace();}
                }
            }
            
            if(viewFields.contains("TIME"))
                try {
                    // If TIME is '-' or otherwise not numeric, the parse fails and is only logged,
                    // and the raw value stays.
                    String timeValue= timeFormat.get().format(new Date(Long.parseLong(result.getString("TIME"))));
                    result.put("TIME",timeValue);
            }
            catch (Exception ex) {
                        Logger.getLogger(SearchData.class.getName()).log(Level.SEVERE, null, ex);
            }
            
            if(viewFields.contains("SEVERITY"))
                try {
                    
                    String sevValue;
                    sevValue = getformatedSeverity(doc, result.getString("SEVERITY"), false);
                    result.put("SEVERITY",sevValue);
                } catch (JSONException ex) {
                    Logger.getLogger(SearchData.class.getName()).log(Level.SEVERE, null, ex);
                }
            
            luceneRes.addJSONDataToList(result);
            if(lCriteria.isGroupBy()){
               luceneRes.addGroupbyFieldData(result.optString(lCriteria.getGroupByField()));
            }
        } else {
            // Any other format keeps the whole Lucene Document.
            luceneRes.addDocument(doc);

        }
    }

    /**
     * Records the field names of a key-value document under the type name its FORMATID maps to in
     * the criteria, merged with names seen before. Excluded fields, FORMATID and KVPAIR are
     * dropped and all alias columns added. A missing FORMATID or an unmapped id records nothing,
     * and a non-numeric FORMATID throws NumberFormatException.
     */
    private void addKVPairFields(Document doc, HashMap<String, List<String>> aliasFieldNameMap) {
        if (allFieldNamesForKVP == null) {
            allFieldNamesForKVP = new HashMap<String, HashSet<String>>();
        }
        HashSet kvpFields = new HashSet<String>();
        List<IndexableField> fieldObjList = doc.getFields();
        for (IndexableField fld : fieldObjList) {
            kvpFields.add(fld.name());
        }

        Set excludeFields = lCriteria.getExcludeFields();
        kvpFields.removeAll(excludeFields);

        kvpFields.addAll(aliasFieldNameMap.keySet());
        String logTypeName = doc.get("FORMATID") != null ? (String) lCriteria.getFormatIdVsTypeNameMap().get(Long.parseLong(doc.get("FORMATID"))) : null;
        if (logTypeName != null) {
            if (allFieldNamesForKVP.containsKey(logTypeName))
                kvpFields.addAll(allFieldNamesForKVP.get(logTypeName));
            kvpFields.remove("FORMATID");
            kvpFields.remove("KVPAIR");
            allFieldNamesForKVP.put(logTypeName, kvpFields);
        }
        LOGGER.log(Level.FINER, "KVPAIR FIELDS for FormatName :: {0} is :: {1} & the allFieldNamesForKVP MAP --> {2}", new Object[]{logTypeName,kvpFields,allFieldNamesForKVP});
    }

    /**
     * Fills every alias column the index API defines, for this doc.
     */
    private void putAliasFieldDetailsIntoMap(HashMap fieldValueMap, Document doc, Highlighter highlighter, Query query, Set highlightFields) {
        HashMap<String, List<String>> aliasFieldNameMap = LogIndexingAPI.getInstance().getAliasFieldNamesMap();
        List<String> keys = new ArrayList<String>(aliasFieldNameMap.keySet());
        for ( int i = 0; i < keys.size(); i++) {
            String reqFieldName = keys.get(i);
            List aliasFields = aliasFieldNameMap.get(reqFieldName);
            putAliasFieldDetailsIntoMap(fieldValueMap, reqFieldName, aliasFields, doc, highlighter, query, highlightFields);
        }
    }

    /**
     * Sets reqFieldName to the first present source among aliasFields, or '-' when none is
     * present. FORMATID is mapped to its type name through the criteria: the raw value is used if
     * it does not parse, and '-' stays if the id is unmapped. The loop then keeps checking later
     * sources, which can overwrite that value. Returns the unhighlighted value used, or null when
     * only FORMATID or nothing matched.
     */
    private String putAliasFieldDetailsIntoMap(HashMap fieldValueMap, String reqFieldName, List<String> aliasFields, Document doc, Highlighter highlighter, Query query, Set highlightFields) {
        Map<Long, String> formatIdVsTypeName = null;
        if (lCriteria != null)
            formatIdVsTypeName = lCriteria.getFormatIdVsTypeNameMap();
        fieldValueMap.put(reqFieldName,"-");
        for (int i = 0; i < aliasFields.size(); i++) {
            String fieldName = (String) aliasFields.get(i);
            String val = doc.get(fieldName);
            if (val != null) {
                if("FORMATID".equals(fieldName) && formatIdVsTypeName != null) {
                    try {
                        String typeName = formatIdVsTypeName.get(Long.parseLong(val));
                        if (typeName != null)
                            fieldValueMap.put(reqFieldName,typeName);
                    } catch (Exception e) {
                        fieldValueMap.put(reqFieldName,val);
                        e.printStackTrace();
                    }
                    continue;
                }
                // MESSAGE is escaped only when something is to be highlighted; otherwise its raw
                // text is stored.
                if(!highlightFields.isEmpty() && "MESSAGE".equals(reqFieldName)){
                    val = val.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
                }
                if (highlightFields.contains(fieldName)) {
                    fieldValueMap.put(reqFieldName, getHighLightedStr(highlighter,query,fieldName,val,false));
                } else {
                    fieldValueMap.put(reqFieldName, val);
                }
                return val;
            }
        }
        return null;
    }

    /**
     * Replaces a '-' MESSAGE entry in the list with the first present MESSAGE alias, when MESSAGE
     * is a view column and aliases exist.
     */
    private void setMessageValue(Document doc, List valueList, List<String> msgAliasFields, List viewFields) {
        int msgIndex = viewFields.indexOf("MESSAGE");
        if (msgIndex > -1 && msgAliasFields != null) {
            String msg = (String) valueList.get(msgIndex);
            if (viewFields.isEmpty() || (viewFields.contains("MESSAGE") && msg.length()==1 && msg.charAt(0)=='-') ) {
                msg = retrieveMessageFieldFromDoc(doc, msgAliasFields);
                valueList.set(msgIndex, msg);
            }
        }
    }

    private String retrieveMessageFieldFromDoc(Document doc,  List<String> msgAliasFields) {
        return retrieveMessageFieldFromDoc(doc, msgAliasFields, null, null);
    }

    /**
     * Returns the first present alias field, highlighted when both highlighter and query are
     * given, or '-' if none is present.
     */
    private String retrieveMessageFieldFromDoc(Document doc,  List<String> msgAliasFields, Highlighter highlighter,Query query) {
        String msg = null;
        for (String msgAlias : msgAliasFields) {
            msg = doc.get(msgAlias);
            if (msg != null) {
                if(highlighter != null && query != null ){
                    msg = getHighLightedStr(highlighter, query, msgAlias, msg,false);
                }
                break;
            }
        }
        return msg != null ? msg : "-";
    }

    /**
     * Fills a page by walking the folders from the first (oldest) to the last. Only the first
     * folder searched is bounded by prevStartDocNo. Rows from each newer folder are moved in front
     * of those already taken. Totals are counted locally and are not put on the result.
     */
    private LuceneResult doReverseSearch(String[] dirToSearch, IndexBasedQuery indexSpecificQuery, Filter filter, int prevStartDocNo, List viewFields, ResultFormat resultFormatType, int pageLength) throws LogSearchException {
        IndexSearcher searcher = null;
        LuceneResult luceneRes = new LuceneResult();
        IndexReaderHandler readerHandler = IndexReaderHandler.getInstance();
        int docLength = 0;
        int totalMatchedDocs = 0;
        Highlighter highlighter = null;
        Set highlightFields = Collections.EMPTY_SET;
        Query booQuery = null;
        for (int i = 0; i < dirToSearch.length; i++) {
            String dir = null;
            try {
                dir = dirToSearch[i];
                LOGGER.log(Level.FINE, "Dir to search : {0}", dir);

                if (dir.endsWith(".gz")) {
                    dir = SearchData.extractGZFiles(LogIndexingAPI.getInstance().getBaseIndexDirName(indexType), dirToSearch[i]);
                    LOGGER.log(Level.FINE, "Dir after unzip : {0}", dir);
                }
                else if(dir.endsWith(".zip")) {
                    LOGGER.log(Level.FINE, "Have detected a zip instead of a .gz, processing : {0}", dir);
                    File fileObject = new File(dir);
                    String zipIndexName = fileObject.getName();
                    String dirWithoutExtn=zipIndexName.substring(0, zipIndexName.length()-4); //chop off .zip
                    SearchData.extractZipFiles(dir, LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator +"warm"+File.separator+dirWithoutExtn );
                    dir=LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn;
                }
                // The sort order here is the criteria's ascending flag as is, the opposite of the
                // forward walk.
                searcher = readerHandler.getMEIndexSearcher(dir, indexType, prevStartDocNo, lCriteria.isSearchOnDocIdASC());
                if (searcher == null) {
                    LOGGER.log(Level.FINER, "searcher from indexReaderHandler is null, continuing");
                    continue;
                }
                booQuery = indexSpecificQuery.getQueryObjForIndex(searcher.getIndexReader());

                // The collector starts one above the previous start doc number. prevStartDocNo is
                // then reset to -1 so that later folders are searched whole.
                MEFastSearchCollector sCol = new MEFastSearchCollector(prevStartDocNo + 1, pageLength, lCriteria.isSearchOnDocIdASC());
                searcher.search(booQuery, filter, sCol);
                prevStartDocNo = -1;
                int hitsLength = sCol.getCurrentlyMatchedDocCount();
                LOGGER.log(Level.INFO, "{0} Matching in {1}", new Object[]{hitsLength, dir});
                if (hitsLength == 0) {
                    continue;
                }
                totalMatchedDocs += hitsLength;
                Object [] docIdArrInAscending = sCol.getDocIdArr();

                pageLength = pageLength - hitsLength;

                if(lCriteria.isSearchOnDocIdASC()) {
                    Arrays.sort(docIdArrInAscending,new Comparator<Object>() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            int val1=(Integer)o1;
                            int val2=(Integer)o2;
                            int returnVal = 0;
                            if(val2<val1) {
                                returnVal = -1;
                            }
                            else if(val2>val1) {
                                returnVal=1;
                            }
                            return returnVal;
                        }
                    });
                }

                 luceneRes.setPrevEndDocNo(sCol.getFirstDocPointer());
                 luceneRes.setPrevStartDocNo(sCol.getLastDocPointer());
                 luceneRes.setPrevIndexDirName(dir);
                 // The sizes before this folder's rows are recorded so that the rotation below
                 // moves exactly the new entries.
                 int rowsBefore = luceneRes.getResultSize(), docIdsBefore = luceneRes.getResultDocIdList().size(), groupsBefore = luceneRes.getGroupbyFieldData().size();

                if(lCriteria != null && lCriteria.isHighlightResults()){
                    highlighter = getNewHighlighter(booQuery);
                    if(highlightFields == Collections.EMPTY_SET){
                        highlightFields = getHighlightingFieldSet(booQuery);
                    }
                }

                Query rewrittenQuery = booQuery;
                if(hasQueryToBeRewritten){
                    try{
                        rewrittenQuery = searcher.rewrite(booQuery);
                    }catch (Exception e){e.printStackTrace();}
                    highlightFields = getHighlightingFieldSet(rewrittenQuery);
                }
                LOGGER.log(Level.INFO, "rewrittenQuery = {0}", rewrittenQuery);
                // The same row-number rule as the forward walk: only the rowNumber-th row visited
                // is added when a row number is set.
                for (int k = hitsLength -1; k >= 0; k--) {
                    try {
                        int resultDocId = (Integer)docIdArrInAscending[k];
                        if (lCriteria.getResultRowNumber() > -1) {
                            if (k == hitsLength - lCriteria.getResultRowNumber()) {
                                addDataToResultObj(luceneRes, viewFields, resultFormatType, searcher.doc(resultDocId), highlighter, rewrittenQuery, highlightFields);
                                if (lCriteria.isIndexDocIdsReq()) {
                                    luceneRes.addResultDocIdIntoList(resultDocId);
                                }
                                break;
                            }
                        } else {
                            addDataToResultObj(luceneRes, viewFields, resultFormatType, searcher.doc(resultDocId), highlighter, rewrittenQuery, highlightFields);
                            if (lCriteria.isIndexDocIdsReq()) {
                                luceneRes.addResultDocIdIntoList(resultDocId);
                            }

                            docLength++;
                        }
                    }catch (Exception e){e.printStackTrace();}
                }
                //the dirs run from older to newer: a newer dir's rows go in front of those already taken
                Collections.rotate(luceneRes.getResultList(), luceneRes.getResultSize() - rowsBefore);
                // Rotating by the number of new entries moves them from the tail to the head:
                // [a,b] plus [c,d] gives [a,b,c,d], and rotating by 2 gives [c,d,a,b]. Doc ids and
                // group-by values are rotated the same way so they stay aligned with the rows.
                Collections.rotate(luceneRes.getResultDocIdList(), luceneRes.getResultDocIdList().size() - docIdsBefore);
                Collections.rotate(luceneRes.getGroupbyFieldData(), luceneRes.getGroupbyFieldData().size() - groupsBefore);
            }
            catch (IOException | LogSearchException e) {
                throw new LogSearchException(e);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                try {
                    if (searcher != null) {
                        readerHandler.closeSearcher(dir);
                        searcher = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The walk stops once the page is filled; unlike the forward walk, it does no further
            // counting.
            if (pageLength <= 0) {
                break;
            }
        }
        return luceneRes;
    }

    /**
     * Adds the exact hit counts of the given folders, newest first, to totalMatch, unpacking
     * compressed ones into warm. An error on one folder is printed and that folder is skipped.
     */
    private long getApproxMatches(String[] fileArray, Query booQuery, Filter filter, long totalMatch) throws LogSearchException {
        int i = fileArray.length - 1;
        int endLimit = Math.min(i, 7);
        int remaining = i - endLimit; //No.of dirs remaining for approx.
        IndexSearcher searcher = null;
        IndexReaderHandler readerHandler = IndexReaderHandler.getInstance();

        for (; i >= 0; i--) {
            String dir = null;
            try {
                dir = fileArray[i];
                LOGGER.log(Level.FINE, "Dir to search : {0}", dir);

                if (dir.endsWith(".gz")) {
                    dir = SearchData.extractGZFiles(LogIndexingAPI.getInstance().getBaseIndexDirName(indexType), dir);
                    LOGGER.log(Level.FINE, "Dir after unzip : {0}", dir);
                }
                else if(dir.endsWith(".zip")) {
                    LOGGER.log(Level.FINE, "Have detected a zip instead of a .gz, processing : {0}", dir);
                    File fileObject = new File(dir);
                    String zipIndexName = fileObject.getName();
                    String dirWithoutExtn=zipIndexName.substring(0, zipIndexName.length()-4);
                    SearchData.extractZipFiles(dir, LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator+"warm"+ File.separator+dirWithoutExtn );
                    dir = LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator+"warm"+File.separator+dirWithoutExtn;
                }

                searcher = readerHandler.getIndexSearcher(dir, indexType);
                if (searcher == null) {
                    LOGGER.log(Level.FINER, "searcher is null, continuing");
                    continue;
                }
                int count = getExactCountForSearcher(searcher, booQuery, filter);
                totalMatch += count;
                LOGGER.log(Level.FINER, "{0} Exact Matches in {1}", new Object[]{count, dir});

                readerHandler.closeSearcher(dir);
                searcher = null;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                try {
                    if (searcher != null) {
                        readerHandler.closeSearcher(dir);
                        searcher = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (remaining > 0) {
                totalMatch += (totalMatch * 0 * remaining) / endLimit;
            }
        }
        return totalMatch;
    }

    /**
     * Reads one line starting at byte offset pos (a decimal string) of the file.
     * RandomAccessFile.readLine maps each byte to one char, so multi-byte text is not decoded.
     * Returns null at end of file or on an I/O error; a non-numeric pos throws
     * NumberFormatException.
     */
    public static String readFromFile(String fileName, String pos) throws LogSearchException{
        String strGot=null;
        try {
            File f = new File(fileName);
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            long toFetch = Long.parseLong(pos);
            raf.seek(toFetch);
            strGot = raf.readLine();
            raf.close();
        }catch (IOException e){
            e.printStackTrace();
        }
        return strGot;
    }

    /**
     * Starts from now, or from gregoDate days before now (hours when the format is 'yyyy-MM-dd
     * HH:mm'), subtracts agoValue units of calenType and formats the result.
     */
    private static String getDateValueAgo(int calenType, int agoValue, String format, int gregoDate) throws LogSearchException {
        GregorianCalendar  gcal = new GregorianCalendar();
        if (gregoDate > 0) {
            int calenField=Calendar.DAY_OF_MONTH;
            if("yyyy-MM-dd HH:mm".equals(format)) {
             calenField=Calendar.HOUR;
            }
            Calendar calen = GregorianCalendar.getInstance();
            calen.add(calenField, -gregoDate);
            gcal = (GregorianCalendar) calen;
        }
        return getDateValueAgo(gcal, calenType, agoValue, format);
    }

    /**
     * Moves gcal back by agoValue units; the caller's calendar is changed.
     */
    private static String getDateValueAgo(GregorianCalendar gcal,int calenType, int agoValue, String format) throws LogSearchException {
        gcal.add(calenType,-agoValue);
        return formatDate(gcal.getTime(), format);
    }

    private static String getNextDateValue(GregorianCalendar gcal, int calenType, int nextValue, String format) throws LogSearchException {
        gcal.add(calenType,nextValue);
        return formatDate(gcal.getTime(), format);
    }

    private static String getCurrentDate(String format) {
        GregorianCalendar gcal = new GregorianCalendar();
        return formatDate(gcal.getTime(), format);
    }

    /**
     * Formats with a new SimpleDateFormat on each call; a null date gives an empty string.
     */
    private static String formatDate(Date d, String format) {
        if (d != null) {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            FieldPosition pos = new FieldPosition(0);
            StringBuffer buf = new StringBuffer();
            buf = sdf.format(d, buf, pos);
            return buf.toString();
        }
        return "";
    }

    /**
     * Turns text like 'daysago:3' into [now minus 3 days, now], both as 'yyyy-MM-dd HH:mm:ss'.
     * Accepted names are monthsago, daysago, hoursago and minutesago, case-insensitive. The text
     * must contain ':' followed by a numeric count. An unknown name leaves calendarType at -1,
     * which GregorianCalendar.add rejects with IllegalArgumentException.
     */
    public static String[] getStartAndEndTimeVal(String agoQueryStr) throws LogSearchException {
        String [] startandEndTime = new String[2];
        String agoFieldName = agoQueryStr.substring(0, agoQueryStr.indexOf(":"));
        String agoFieldValue = agoQueryStr.substring(agoQueryStr.indexOf(":")+1);
        String timeFormat = "yyyy-MM-dd HH:mm:ss";
        int calendarType = -1;

        if ("monthsago".equalsIgnoreCase(agoFieldName)) {
            calendarType = Calendar.MONTH;
        }
        else if ("daysago".equalsIgnoreCase(agoFieldName)) {
            calendarType = Calendar.DAY_OF_MONTH;
        }
        else if ("hoursago".equalsIgnoreCase(agoFieldName)) {
            calendarType = Calendar.HOUR;
        }
        else if ("minutesago".equalsIgnoreCase(agoFieldName)) {
            calendarType = Calendar.MINUTE;
        }

        String startTimeVal = getDateValueAgo(calendarType, Integer.parseInt(agoFieldValue), timeFormat, 0);
        String endTimeVal = getCurrentDate(timeFormat);
        startandEndTime[0] = startTimeVal;
        startandEndTime[1] = endTimeVal;
        return startandEndTime;
    }

    /**
     * Parses in the default time zone and returns epoch millis; any parse error becomes
     * LogSearchException.
     */
    private static long getTimeInMillis(String timeStr, String format) throws LogSearchException{
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getDefault());
        Timestamp ts1 = null;
        try {
            ts1 = new Timestamp( sdf.parse(timeStr).getTime());
        }
        catch (Exception ex) {
            throw new LogSearchException("Could not parse time " + timeStr + " as " + format, ex);
        }
        return ts1.getTime();
    }

    /**
     * Turns a TIME search value into query text after removing wildcards and quotes. A full
     * 'yyyy-MM-dd HH:mm:ss' value gives TIME:<millis>. A shorter value is matched by length to
     * yyyy, yyyy-MM, yyyy-MM-dd, yyyy-MM-dd HH or yyyy-MM-dd HH:mm and becomes an inclusive range
     * from its start to the start of the next unit; a year value covers that year's first
     * millisecond up to the next year's first.
     */
    public static String handleTimeFieldAndGetqueryStr(String timeStr) throws LogSearchException {
        timeStr = timeStr.replaceAll("\\*", "").replaceAll("\"", "").trim();
        String format = "yyyy-MM-dd HH:mm:ss"; //DEFAULT Format
        if(timeStr.length() < format.length()){
            String[] formatArr = new String[]{"yyyy", "yyyy-MM", "yyyy-MM-dd", "yyyy-MM-dd HH", "yyyy-MM-dd HH:mm"};
            int[] calenType = new int[]{Calendar.YEAR,Calendar.MONTH,Calendar.DAY_OF_MONTH,Calendar.HOUR_OF_DAY,Calendar.MINUTE};
            int i =0;
            // A length that matches none of the formats leaves i at 5, past the arrays, and the
            // next line throws ArrayIndexOutOfBoundsException.
            for(; i < formatArr.length; i++){
                if(formatArr[i].length() == timeStr.length()){
                    break;
                }
            }
            String beginTimeVal = String.valueOf(getTimeInMillis(timeStr, formatArr[i]));
            Calendar calen = new GregorianCalendar();
            String end = "";
            String endTimeValue = "";
            try {
                calen.setTime(new Date(Long.parseLong(beginTimeVal)));
                // Adds one unit of the matched field and parses the formatted text back, so the
                // end is exactly the start of the next unit.
                end = getNextDateValue((GregorianCalendar)calen, calenType[i], 1, formatArr[i]);
                endTimeValue = String.valueOf(getTimeInMillis(end, formatArr[i]));
            }catch (Exception e ){e.printStackTrace();}
            TermRangeQuery query = new TermRangeQuery("TIME", new BytesRef(beginTimeVal.getBytes()),
                                                            new BytesRef(endTimeValue.getBytes()), true, true);
            return query.toString();
        }
        else{
            return "TIME:"+String.valueOf(getTimeInMillis(timeStr, format));
        }
    }

    /**
     * Pads millis to at least 13 digits without grouping, e.g. 1234 gives '0000000001234', so TIME
     * terms sort lexically like numbers of the same length. Uses the default locale's number
     * format.
     */
    public static String getFormatedTime(long time) {
        NumberFormat numFormat = NumberFormat.getNumberInstance();
        numFormat.setGroupingUsed(false);
        numFormat.setMinimumIntegerDigits(13);
        return numFormat.format(time);
    }
    /**
     * Matches the first run of digits in a severity value.
     */
    private static Pattern sevPattern = Pattern.compile("(\\d+)");
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own display formatter.
     */
    private static final ThreadLocal<SimpleDateFormat> timeFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd MMM yyyy, HH:mm:ss"));

    /**
     * Names indexed by Windows severity number (0..4) and by syslog severity number (0..7).
     */
    private static String [] winSeverity = new String []{"error", "warning", "information", "success", "failure"};
    private static String [] sysSeverity = new String []{"emergency", "alert", "critical", "error", "warning", "notice", "information", "debug"};
    /**
     * Out-of-range numbers come back as their decimal text.
     */
    public static String getWinSeverityStr(int sevNo){
        if(sevNo >= 0 && sevNo < winSeverity.length){
           return winSeverity[sevNo];
         }
        else{
            return sevNo + "";
        }
    }
    public static String getSysSeverityStr(int sevNo){
         if(sevNo >= 0 && sevNo < sysSeverity.length){
            return sysSeverity[sevNo];
         }
            else{
            return sevNo +"";
        }
    }

    /**
     * Replaces the millis in TIME with display text. When STARTTIME and DURATION are both present,
     * STARTTIME becomes TIME minus DURATION seconds: TIME 10,000,000 and DURATION 60 give
     * 9,940,000 ms. A non-numeric TIME throws NumberFormatException from here.
     */
    public static void formatTime(Map map) {
        String time = null;
        if ((time = (String) map.get("TIME")) != null) {
            map.put( "TIME", timeFormat.get().format(new Date(Long.parseLong(time))));
            if(map.containsKey("STARTTIME") && map.containsKey("DURATION")){
                try{
                map.put("STARTTIME",timeFormat.get().format(new Date(Long.parseLong(time)-(Long.parseLong((String)map.get("DURATION")))*1000 )));
                }
                catch (Exception e){e.printStackTrace();}
            }
        }
    }

    /**
     * List form: the TIME column is replaced in place by display text, and STARTTIME is computed
     * as in the map form when both STARTTIME and DURATION columns exist. Parse errors are printed.
     */
    public static void formatTime(List<String> resultList, List viewFields) {
        int timeIndex = viewFields.indexOf("TIME");
        if(timeIndex > -1){
            String time = resultList.remove(timeIndex);
            try{
                resultList.add(timeIndex,timeFormat.get().format(new Date (Long.parseLong(time))));
            }catch (Exception e){e.printStackTrace();}
            int startTimeIndex = viewFields.indexOf("STARTTIME");
            int durationIndex = viewFields.indexOf("DURATION");
            if(startTimeIndex > -1 && durationIndex > -1){
                try{
                resultList.set(startTimeIndex,timeFormat.get().format(new Date(Long.parseLong(time)-(Long.parseLong(resultList.get(durationIndex)))*1000 )));
                }catch (Exception e){e.printStackTrace();}
            }
        }
    }


    public static void formatSeverity(Document doc, HashMap resultMap, List viewFields){
        formatSeverity(doc,resultMap,viewFields,null,null);
    }

    /**
     * Formats the SEVERITY entry, or the PRI entry when SEVERITY is absent, into a name and
     * highlights it. PRI is read as a syslog priority, so its severity is the remainder mod 8: PRI
     * 13 gives 5, 'notice'. Maps with neither key are left alone.
     */
    public static void formatSeverity(Document doc, HashMap resultMap, List viewFields,Highlighter highlighter,Query query){
        String sevKey = "SEVERITY";
        String sev = (String) resultMap.get(sevKey);
        boolean isPriAvail = false;
        if(sev == null && resultMap.containsKey("PRI") ){
            sevKey = "PRI";
            sev = (String) resultMap.get(sevKey);
            isPriAvail = true;
            String sevValue = getformatedSeverity(doc, sev, isPriAvail);
            sevValue = getHighLightedStr(highlighter, query, sevKey, sevValue,false);
            resultMap.put(sevKey,sevValue);
            return;
        }
        if(sev == null){
            return;
        }
        resultMap.put("SEVERITY", getHighLightedStr(highlighter,query,sevKey,getformatedSeverity(doc,sev,isPriAvail),false));
    }


    /**
     * Acts only when TIME is one of the view fields; the SEVERITY column, or failing that the PRI
     * column, is then replaced by its name.
     */
    public static void formatSeverity(Document doc, List<String> resultList, List viewFields){
        if(viewFields.contains("TIME")){
            boolean isPriAvail = false;
            int sevIndex = viewFields.indexOf("SEVERITY");
            if(sevIndex < 0){
                sevIndex = viewFields.indexOf("PRI");
                isPriAvail = true;
            }
            if(sevIndex > -1){
                String sev =  resultList.remove(sevIndex);
                resultList.add(sevIndex,getformatedSeverity(doc, sev,isPriAvail)) ;
            }
        }
    }
    /**
     * For Windows log types only, flattens the message. Runs of characters from the bracket class
     * (tab, '|', carriage return, '?', newline) become one space, then every whitespace run does,
     * and the trimmed text replaces MESSAGE. Other types and a null message change nothing.
     */
    public static void formatMsg(Map map, String msg, String logType){
            if(msg!=null){
                if(logType != null && "windows".equalsIgnoreCase(logType)){
                    msg=msg.replaceAll("[\\t|\\r?\\n]+"," ");
                    msg=msg.replaceAll("\\s+"," ");
                    map.put("MESSAGE", msg.trim());
                }
                return;
            }

    }


    /**
     * Values without digits are returned as they are. With PRI, the whole value becomes a syslog
     * name. Otherwise the digits in the text are replaced by the Windows name when HOSTTYPE is
     * windows, and by the syslog name for any other host type: '3' becomes 'error' under syslog.
     */
    private static String getformatedSeverity(Document doc, String sev, boolean isPriAvail) {
        LOGGER.log(Level.FINER, "Formatting Severity for {0}, whose HostType value is {1}", new Object[]{sev, doc.get("HOSTTYPE")});
        Matcher m = sevPattern.matcher(sev);
        boolean numVal = m.find();
        if(!numVal) return sev;
        String sevNumberString=m.group(1);
        int sevNumber=Integer.parseInt(m.group(1));
        if(isPriAvail){
            return sysSeverity[sevNumber % 8];
        }
        if("windows".equalsIgnoreCase(doc.get("HOSTTYPE"))){
               return sev.replaceAll(sevNumberString,winSeverity[sevNumber]);
        }
        else{
            return sev.replaceAll(sevNumberString,sysSeverity[sevNumber]);
        }
    }

    /**
     * Markup placed around highlighted terms; the element carries the searchHighLight CSS class.
     */
    private static String preHighlightTag = "<em class=\'searchHighLight\'>";
    private static String postHighlightTag = "</em>";
    /**
     * Highlights text for one field. The scorer is rebuilt from the query's terms on that field
     * and set on the shared highlighter, then the best fragment is taken with the analyzer chosen
     * by isBatch; with NullFragmenter that fragment is the whole text. A null highlighter, an
     * empty fragment (no term hit) or an error returns the text unchanged.
     */
    static String getHighLightedStr(Highlighter highlighter, Query query,String field, String text, boolean isBatch){
        if(highlighter == null) {
            LOGGER.log(Level.FINER, "Highlighter obj is null");
            return text;
        }
        try
        {
            WeightedTerm[] term = QueryTermExtractor.getTerms(query, false, field);
        QueryTermScorer scorer = new QueryTermScorer(term);
        highlighter.setFragmentScorer(scorer);
        String str = highlighter.getBestFragment(LogIndexingAPI.getInstance().getAnalyzer(!isBatch), field, text);
        if(str != null && str.length() > 0){
            return str;
        }
        }catch (Exception e){e.printStackTrace();}
        return text;
    }
    /**
     * Builds a highlighter with the em tags, an initial scorer from the query's MESSAGE terms, and
     * NullFragmenter so each value is highlighted as one fragment. A null query gives null.
     */
    static Highlighter getNewHighlighter(Query query){
        if(query == null) return null;
        SimpleHTMLFormatter formatter = new SimpleHTMLFormatter(  preHighlightTag, postHighlightTag );
        WeightedTerm[] term = QueryTermExtractor.getTerms( query,   false, "MESSAGE");
        QueryTermScorer scorer = new QueryTermScorer(term);
        Highlighter highlighter = new Highlighter(formatter, scorer);
        Fragmenter fragmenter = new NullFragmenter();
        highlighter.setTextFragmenter(fragmenter);
        return highlighter;
    }

    /**
     * Runs the group-by second query of a combined search over the given folders, writing into
     * rows of combinedRes. An empty folder list does nothing.
     */
    public static void doRelativeSearch(CombinedCriteria combCrit, List<String> actualDirToSearch,CombinedResult combinedRes ){
	    long searchStartTime = System.currentTimeMillis();
        String queryStr = combCrit.getGroupByQuery();
        long[] timeRangeinMillis = combCrit.getTimeRangeInMillis();
        
        if (actualDirToSearch.isEmpty()) {
            LOGGER.log(Level.INFO, "Index Directory is not exist for the time range {0} to {1}", timeRangeinMillis);
            return ;
        }
        LOGGER.log(Level.INFO, "DIRS TO SEARCH :: {0}", actualDirToSearch);
        Filter filter = new TermRangeFilter("TIME", new BytesRef(getFormatedTime(timeRangeinMillis[0]).getBytes()),
                new BytesRef(getFormatedTime(timeRangeinMillis[1]).getBytes()), true, true);
        LOGGER.log(Level.INFO, "Searching for: {0}", queryStr+" && Time Crit : "+filter.toString());
        doSearch(combCrit, actualDirToSearch, queryStr, filter, combinedRes);

        LOGGER.log(Level.INFO, "Time taken for Groupby 2nd Query : {0} on Field : {1} is ", new Object[]{queryStr, combCrit.getGroupByField(), (System.currentTimeMillis() - searchStartTime)});
    }
    /**
     * Runs the query in each folder with a SessionSearchCollector built from the group-by field
     * and list. For each returned doc, it finds the row at the index of the doc's group-by value
     * in that list and writes each view field into it. View fields are given as 'source AS
     * target'. The group-by list is cleared at the end.
     */
    private static void doSearch(CombinedCriteria combCrit, List<String> dirToSearch, String groupbyQueryStr, Filter filter, CombinedResult combinedRes) {

        IndexSearcher searcher = null;
        IndexReaderHandler readerHandler = IndexReaderHandler.getInstance();
        List fieldList = combinedRes.getGroupbyFieldData();
        List<String[]> viewFieldValues = new ArrayList<String[]>();
        List<String> viewFields = combCrit.getgroupByViewFields();
        for(String str : viewFields){
           viewFieldValues.add(str.split(" AS "));
        }
        List<ArrayList> resultList = combinedRes.getSearchResultList();
        // The basic index type is used for every folder, whatever the search's own type.
        String indexTypeVal="basic";
        Query booQuery = null;
        ResultFormat resultFormatType =combCrit.getResultFormat();
        String groupByField = combCrit.getGroupByField();
        LuceneCriteria lCrit = combCrit.getLuceneCriteria();
        IndexBasedQuery indexSpecificQuery = new IndexBasedQuery(groupbyQueryStr, combCrit.getTimeRangeInMillis());
        
        for(String dir: dirToSearch){
        	try{
                LOGGER.log(Level.FINE, "Dir to search : {0}", dir);

                if (dir.endsWith(".gz")) {
                    dir = SearchData.extractGZFiles(LogIndexingAPI.getInstance().getBaseIndexDirName(indexTypeVal), dir);
                    LOGGER.log(Level.FINE, "Dir after unzip : {0}", dir);
                }
                else if(dir.endsWith(".zip")) {
                    LOGGER.log(Level.FINE, "Have detected a zip instead of a .gz, processing : {0}", dir);
                    File fileObject = new File(dir);
                    String zipIndexName = fileObject.getName();
                    String dirWithoutExtn=zipIndexName.substring(0, zipIndexName.length()-4);
                    SearchData.extractZipFiles(dir, LogIndexingAPI.getInstance().getBaseIndexDirName(indexTypeVal) + File.separator+"warm"+ File.separator+dirWithoutExtn );
                    dir=LogIndexingAPI.getInstance().getBaseIndexDirName(indexTypeVal) + File.separator + "warm" + File.separator + dirWithoutExtn;
                }
        		searcher = readerHandler.getIndexSearcher(dir, indexTypeVal);
                if (searcher == null) {
                    continue;
                }

                SessionSearchCollector sCol = new SessionSearchCollector(groupByField,fieldList);
                 booQuery = indexSpecificQuery.getQueryObjForIndex(searcher.getIndexReader());
                searcher.search(booQuery, filter, sCol);

                List<Integer> docList = sCol.getResultList();
                LOGGER.log(Level.FINER, "docList is  : {0}", docList);
                for (int docId : docList) {
                    Document docum= searcher.doc(docId);
                    String logId =  docum.get(groupByField);
                    
                    int index = fieldList.indexOf(logId);
                    for(String[] val : viewFieldValues){
                        String docVal = docum.get(val[0]);
                        Object row = resultList.get(index);
                        resultFormatType.setDataToRow(row, lCrit.getSelectedFields(), val[1], formatSecondQuery(val[0],docVal));
                        // With calculation on, Duration is this doc's source value minus the row's
                        // TIME parsed back from display text, so the source field must hold epoch
                        // millis.
                        if(lCrit.isCalculate()){
                            long startTimeinMillis = 0;
                            String timeStr = (String) resultFormatType.getValueFromRow(row,lCrit.getSelectedFields(), "TIME");
                            try{
                            startTimeinMillis = timeFormat.get().parse(timeStr).getTime();
                            }catch (Exception ee){ee.printStackTrace();startTimeinMillis=getTimeInMillis(timeStr,"dd MMM yyyy, HH:mm:ss");}
                            long duration = Long.parseLong(docVal) - startTimeinMillis;
                            resultFormatType.setDataToRow(row,lCrit.getSelectedFields(),"Duration",formatDuration(duration));
                        }
                    }
                }

        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        	finally {
        		try {
        			if (searcher != null) {
        				readerHandler.closeSearcher(dir);
        				searcher = null;
        			}
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        	}
        }
        // This clears the list held inside combinedRes, not a copy.
        fieldList.clear();
    }

    private static String formatSecondQuery(String field, String fieldvalue) {
        if("TIME".equals(field)){
            return timeFormat.get().format(new Date(Long.parseLong(fieldvalue)));
        }
        return fieldvalue;
    }
    /**
     * Splits millis into days, hours, minutes and seconds: 90,061,000 gives '01 days 01 hour 01
     * min 01 sec'.
     */
    private static String formatDuration(Long millis) {
        long second = (millis / 1000) % 60;
        long minute = (millis / (1000 * 60)) % 60;
        long hour = (millis / (1000 * 60 * 60)) % 24;
        long day = (millis / (1000 * 60 * 60 * 24));
        return String.format("%02d days %02d hour %02d min %02d sec", day, hour, minute, second);
    }

}
