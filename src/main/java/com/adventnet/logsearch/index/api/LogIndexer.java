/*
 * Buffers log records into Lucene indexes for one index type and date, with one live writer at a
 * time under the type's base directory plus hot. When a writer's document count grows too large,
 * indexing rolls over to a fresh directory. Records arrive as a LuceneRecord or a Map and become
 * Documents built from per-thread reusable Field objects plus derived time fields. Each record
 * goes through getAppropriateWriter, which creates or replaces currentWriter under newWriterLock.
 * Commits, closes and merges of a writer are coordinated through its IndexWriterOperation entry,
 * guarded by scheduledCommitLock, so a writer is not closed mid-commit and is merged once before
 * closing; a shutdown hook stops indexing and closes the live writer.
 */
package com.adventnet.logsearch.index.api;

import com.adventnet.logsearch.LogSearchException;
import com.adventnet.logsearch.index.util.LuceneConstants;
import com.adventnet.logsearch.search.IndexReaderHandler;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.codecs.lucene46.MEFast46Codec;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogDocMergePolicy;
import org.apache.lucene.index.sorter.Sorter;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.util.Version;

/**
 * Implements Runnable so that the instance itself can be registered as a JVM shutdown hook in
 * addShutdownHook.
 */
public class LogIndexer implements Runnable {

    /**
     * Decides whether documents get the TIME_SORT doc-values field. It is set from the sortedIndex
     * system property (default true) each time getIndexWriterConfig() builds a config, so it stays
     * false until the first writer is opened.
     */
    private boolean useSMP = false;
    private String indexType = "basic";
    /**
     * Property key read for the merge factor; protected so a subclass can point at another key.
     */
    protected String mergeFactorKey = "mergeFactor_Basic";
    private static final Logger LOGGER = Logger.getLogger(LogIndexer.class.getName());
    private String indexerDate = null;
    /**
     * Set by the shutdown hook, or in addShutdownHook when the JVM is already shutting down; once
     * true, indexRecord(Object, String) drops every record. Volatile so indexing threads see a
     * change made on the hook thread.
     */
    private volatile Boolean duringShutDown = false;
    /**
     * Serialises creating and swapping currentWriter in getAppropriateWriter so two threads cannot
     * open two writers at once.
     */
    private final ReentrantLock newWriterLock = new ReentrantLock();

    /**
     * Per-thread formatter because NumberFormat is not thread-safe; initNumberFormatObj sets the
     * fixed-width format.
     */
    private static ThreadLocal<NumberFormat> threadlocalNumberFormat = new ThreadLocal() {

        @Override
        protected synchronized NumberFormat initialValue() {
            return initNumberFormatObj();
        }
    };

    /**
     * Per-thread scratch map for Map records; indexRecord(Object, String) fills it and clears it
     * in its finally block, so the next call on the same thread starts empty.
     */
    private static ThreadLocal<Map> localMap = new ThreadLocal<>();

    /**
     * Per-thread cache of reusable Field objects keyed by lookup name. Reuse works because each
     * Field gets a fresh value just before being added, and the document reaches addDocument
     * before the next record on that thread is built.
     */
    private ThreadLocal<HashMap<String, Field>> threadLocalFieldMap = new ThreadLocal<HashMap<String, Field>>() {
        @Override
        protected synchronized HashMap<String, Field> initialValue() {
            return LogIndexer.initializeMultiTimeFields();
        }
    };

    /**
     * The writer new documents go to. Volatile because callers copy it without a lock while
     * getNewWriter and closeAllWriters replace it.
     */
    private volatile IndexWriter currentWriter = null;
    /**
     * Per-thread TimeFieldsGenerator, reinitialised with each record's date in setMultiTimeFields.
     */
    private static ThreadLocal<TimeFieldsGenerator> threadlocalTimeGenerator = new ThreadLocal() {

        @Override
        protected synchronized TimeFieldsGenerator initialValue() {
            return new TimeFieldsGenerator();
        }
    };
    private final long indexDataTimeVal; //To append with Index Directory name
    /**
     * Commit, close and merge status of each writer, created lazily by getWriterOperation and
     * removed once the writer has been closed; all access goes through writerOperationLock.
     */
    private HashMap<IndexWriter, IndexWriterOperation> writerOperationMap = null;
    /**
     * Single-threaded executor for the merge-then-close task queued by doScheduledCommit, so such
     * merges for this indexer run one at a time.
     */
    private ExecutorService mergeExecutor = null;

    /**
     * Parses indexerDate with the thread's dateExt pattern; any failure is rethrown as
     * IllegalArgumentException. The result in seconds becomes the second half of every directory
     * name this indexer creates.
     */
    public LogIndexer(String indexType, String indexerDate) {
        this.indexType = indexType;
        this.indexerDate = indexerDate;
        Timestamp tst = null;
        try {
            tst = new Timestamp(LogIndexingAPI.getInstance().getThreadLocalPatternMap().get("dateExt").parse(indexerDate).getTime());
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        // Milliseconds to seconds: 1699920000000 becomes 1699920000.
        this.indexDataTimeVal = tst.getTime() / 1000;
        writerOperationMap = new HashMap<IndexWriter, IndexWriterOperation>(4);
        mergeExecutor = Executors.newFixedThreadPool(1);
        // Registered last, so the hook's run() can close whatever writer this indexer later opens.
        addShutdownHook();
    }

    public LogIndexer(String indexerDate) {
        this("basic", indexerDate);
    }

    /**
     * Formats times as plain numbers with no separators, left-padded with zeros to 13 digits: 5000
     * becomes 0000000005000, while a current millisecond time is already 13 digits. The fixed
     * width keeps TIME strings in numeric order when compared as text.
     */
    private static NumberFormat initNumberFormatObj() {
        NumberFormat numFormat = NumberFormat.getNumberInstance();
        numFormat.setGroupingUsed(false);
        numFormat.setMinimumIntegerDigits(13);
        return numFormat;
    }

    /**
     * If the JVM is already shutting down, addShutdownHook throws IllegalStateException; the
     * indexer then marks itself as shutting down, so no records are indexed.
     */
    private void addShutdownHook() {
        try {
            Runtime.getRuntime().addShutdownHook(new Thread(this));
        } catch (IllegalStateException ex) {
            LOGGER.log(Level.FINER, "Caught an Illegal State exception, ignoring it");
            //Ignore this exception, since this is caused because ShutdownHooks cannot be added as the JVM is under ShuttingDown Process
            duringShutDown = true;
        }
    }

    //Shutdown Hook is used to keep a track on product shutdown as to avoid writing in unexpected cases
    @Override
    public void run() {
        // Runs on the hook thread. The flag is set first so new records are refused, then the
        // indexer leaves the API's registry and the live writer is closed without waiting for
        // merges.
        LOGGER.log(Level.INFO, "LogIndexer's shutdown hook called");
        duringShutDown = true;
        LogIndexingAPI.getInstance().removeFromIndexerMap(getIndexType(), indexerDate);
        try {
            if (currentWriter != null) {
                currentWriter.close(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // executor is static, so this stops close tasks for every indexer; closeWriter returns
        // early from then on.
        executor.shutdown();
    }

    /**
     * A directory counts as live if the reader handler still reports it as merging, or if it is
     * the current writer's directory by absolute path. currentWriter is read once, so a concurrent
     * swap cannot null it between the check and the use.
     */
    public boolean isCurrentIndex(String fileName) {
        IndexWriter writer = currentWriter;
        if (IndexReaderHandler.getInstance().isStillMerging(fileName) || (writer != null && fileName.equals(((FSDirectory) writer.getDirectory()).getDirectory().getAbsolutePath()))) { // NO I18N
            return true;
        } else {
            return false;
        }
    }

    /**
     * May return null before the first record or after closeAllWriters.
     */
    public IndexWriter getNRTWriter() {
        return this.currentWriter;
    }

    /**
     * Also refreshes useSMP, so the sort field added to documents matches the merge policy of the
     * writer just configured.
     */
    private IndexWriterConfig getIndexWriterConfig() {
        useSMP = "true".equals(System.getProperty("sortedIndex", "true")); //NO I18N
        return getIndexWriterConfig(useSMP, mergeFactorKey);
    }

    /**
     * Builds a create-or-append config with a 64 MB RAM buffer and a LogDocMergePolicy whose merge
     * factor comes from the named property. Sorted mode wraps that policy in a merge policy that
     * orders by TIME_SORT and doubles the factor, so 10 becomes 20. A missing or non-numeric
     * property makes parseInt throw.
     */
    public static IndexWriterConfig getIndexWriterConfig(boolean useSortedMergePolicy, String mergeFactorKey) {
        IndexWriterConfig indexWriterConfig = new IndexWriterConfig(Version.LUCENE_CURRENT, LogIndexingAPI.getInstance().getAnalyzer());
        indexWriterConfig.setCodec(new MEFast46Codec());
        indexWriterConfig.setTermIndexInterval(1000);
        indexWriterConfig.setRAMBufferSizeMB(64.0);
        LogDocMergePolicy policy = new LogDocMergePolicy();
        int mergeFactor = Integer.parseInt(LogIndexingAPI.getInstance().getProperties().getProperty(mergeFactorKey));
        if (useSortedMergePolicy) {
            Sorter sorter = new ExtendedNumericDocValuesSorter("TIME_SORT", true);
            indexWriterConfig.setMergePolicy(new ExtendedSortMergePolicy(policy, sorter));
            //when sorted index is enabled the default merge factor value needs to be doubled
            mergeFactor = mergeFactor * 2;
        } else {
            indexWriterConfig.setMergePolicy(policy);
        }
        policy.setMergeFactor(mergeFactor);
        indexWriterConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        return indexWriterConfig;
    }

    protected String getIndexerDate() {
        return indexerDate;
    }

    protected int getMaxFieldLength() {
        return 10000;
    }

    /**
     * Any failure is rethrown as LogSearchException, including the IllegalStateException thrown
     * when no writer could be opened. Unlike the Object overload, this one does not check
     * duringShutDown.
     */
    public void indexRecord(LuceneRecord record, String tsVal) throws LogSearchException {
        try {
            IndexWriter writer = getAppropriateWriter(tsVal);
            if (writer != null) {
                indexRow(record, writer, tsVal);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new LogSearchException(e);
        }
    }

    /**
     * Names the directory after the current seconds and indexDataTimeVal, e.g.
     * 1700000500_1699920000; correl indexes add 11 seconds to the first part. If opening fails,
     * the error is only printed and currentWriter becomes null, which getAppropriateWriter turns
     * into an exception. Its only caller holds newWriterLock.
     */
    private IndexWriter getNewWriter() {
        String myIndexType = getIndexType();
        long currTime = System.currentTimeMillis();
        currTime = currTime / 1000;
        //correlation index directories are named 11 secs ahead
        if (myIndexType.equals("correl")) {
            currTime = currTime + 11;
        }
        String fileName = currTime + "_" + indexDataTimeVal; //NO I18N
        String baseDir = LogIndexingAPI.getInstance().getBaseIndexDirName(myIndexType);
        File destDir = new File(baseDir + File.separator + "hot"); //NO I18N
        File subDir = new File(destDir, fileName);
        if (!subDir.exists()) {
            subDir.mkdirs();
        }
        IndexWriter writer = null;
        try {
            writer = new IndexWriter(new SimpleFSDirectory(subDir), getIndexWriterConfig());
        } catch (Exception e) {
            e.printStackTrace();
        }
        currentWriter = writer;
        return currentWriter;
    }

    /**
     * Returns the live writer, opening the first one or rolling over to a new one. Both paths
     * re-read currentWriter after taking newWriterLock, because another thread may already have
     * opened or swapped it. Rollover is only considered once maxDoc exceeds getMaxDocLimit().
     */
    protected IndexWriter getAppropriateWriter(String currentLRTime) {
        IndexWriter writer = currentWriter;
        if (writer == null) {
            newWriterLock.lock();
            try {
                writer = currentWriter;
                if (writer == null) {
                    writer = getNewWriter();
                }
            } finally {
                newWriterLock.unlock();
            }
        } else {
            if (writer.maxDoc() > getMaxDocLimit()) {
                newWriterLock.lock(); //Because we should not change the current Writer when an Writer is already in an unfinished operation (Like Committing, Merging etc)
                try {
                    writer = currentWriter;
                    int writerMaxDoc = writer.maxDoc();
                    if (writerMaxDoc > getMaxDocLimit()) { //Even before this could change use the writerMaxDoc (this is used in set Computed also)
                        boolean isClosing = false;
                        // Creates the entry if absent, so opr is never null below.
                        IndexWriterOperation opr = getWriterOperation(currentWriter, true);
                        synchronized (scheduledCommitLock) {
                            isClosing = (opr != null && (opr.isClosing() || opr.isTobeClosed()));
                        }
                        // A writer already closing, or already marked to be closed, is left in
                        // place; documents still go to it until it is replaced.
                        if (!isClosing) {
                            // The cap is computed once per writer by scaling the count to what
                            // would fill about 1 GiB. For example, 2,000,000 documents in
                            // 524,288,000 bytes give 1,073,741,824 × 2,000,000 / 524,288,000 =
                            // 4,096,000. A size of 0 or at least 1 GiB keeps the current count, so
                            // rollover is immediate. The cap never exceeds 12,000,000.
                            if (opr.getComputedMaxDoc() == 0) {
                                long currentSizeInBytes = getIndexSizeInBytes(currentWriter);//this may not be accurate 
                                long computedMaxDoc = writerMaxDoc; //We dont have index Size, set maxDocCount size as this
                                if (currentSizeInBytes > 0 && currentSizeInBytes < (1024 * 1024 * 1024) && currentSizeInBytes > 0) {
                                    computedMaxDoc = (1024L * 1024 * 1024 * computedMaxDoc) / currentSizeInBytes;
                                }
                                opr.setComputedMaxDoc(Math.min(computedMaxDoc, 12000000l));//Math.min is to avoid accumulating more Docs in a success case
                            }
                            // Rollover: mark the old writer to be closed, schedule its
                            // close-with-merge 60 seconds later, and open the replacement, which
                            // getNewWriter stores in currentWriter.
                            if (writerMaxDoc >= opr.getComputedMaxDoc()) {
                                writer = currentWriter;
                                synchronized (scheduledCommitLock) {
                                    opr = getWriterOperation(currentWriter, true); //We get again, because it can be null in above case
                                    opr.setToBeClosed(true);
                                }
                                closeWriter(writer, 60, true);
                                getNewWriter();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Hands back whatever is current after the locked work, which is the new
                    // writer after a rollover.
                    writer = currentWriter;
                    newWriterLock.unlock();
                }
            }
        }
        // Reached when getNewWriter could not open an index.
        if (writer == null) {
            throw new IllegalStateException("No index writer could be opened for " + getIndexType()); //NO I18N
        }
        return writer;
    }

    /**
     * The property is in thousands of documents: a value of 5000 gives a limit of 5,000,000.
     */
    protected long getMaxDocLimit() {
        return Long.parseLong(LogIndexingAPI.getInstance().getProperties().getProperty("maxDocLimit_Basic")) * 1000;
    }

    protected String getIndexType() {
        return indexType;
    }

    //this is used for log type api - only parsed log type
    private void indexRow(LuceneRecord record, IndexWriter writer, String tsVal) throws LogSearchException {
        // Builds one Document from the record's columns, its time, raw-log pointer, non-DB values
        // and log types, then adds it to the given writer.
        LogIndexingAPI backEnd = LogIndexingAPI.getInstance();
        Document doc = new Document();
        LuceneData logRecord = record.getRelationalData();
        List fieldNames = logRecord.getFieldNames();
        for (int i = 0; i < fieldNames.size(); i++) {
            String colName = (String) fieldNames.get(i);
            // Skipped because TIME is added below in the 13-digit form, derived from tsVal rather
            // than from the column.
            if ("TIME".equals(colName)) {
                continue;
            }
            Object val = logRecord.get(colName);
            // Null values are indexed as the literal text null, so the field is still present.
            if (val == null) {
                val = "null";
            }
            if (val instanceof Timestamp) {
                // Truncated to whole seconds but kept in milliseconds: 1700000000123 becomes
                // 1700000000000.
                long value = (((Timestamp) val).getTime() / 1000) * 1000;
                String valStr = Long.toString(value);
                Field fieldObject = getFieldObject(colName);
                fieldObject.setStringValue(valStr);
                doc.add(fieldObject);
            } else {
                String value = val.toString();
                Field fieldObject = getFieldObject(colName);
                fieldObject.setStringValue(value);
                doc.add(fieldObject);
            }
        }
        // append TIME field
        Date dateObj = null;
        // An unparseable or null tsVal falls back to the current time rather than failing the
        // record.
        try {
            dateObj = backEnd.getThreadLocalPatternMap().get("dateTime").parse(tsVal);
        } catch (Exception exp) {
            dateObj = new Date();
        }
        Field timeFieldObject = getFieldObject("TIME", -1, LuceneConstants.FieldTypes.INDEXED_STORED);
        String timeInStr = getFormatedTime(dateObj.getTime());
        timeFieldObject.setStringValue(timeInStr);
        doc.add(timeFieldObject);
        // The numeric TIME_SORT value is what the sorted merge policy orders by; it is added only
        // when the writer config enabled sorting.
        if (useSMP) {
            doc.add(new NumericDocValuesField("TIME_SORT", Long.valueOf(timeInStr)));
        }
        setMultiTimeFields(doc, dateObj);

        Object rawLogPointerVal = record.getRawLogPointer();
        // Stored only, not indexed; carries the record's raw-log pointer.
        Field fieldObject = getFieldObject("PATH_ID", -1, LuceneConstants.FieldTypes.STORED_ONLY);
        fieldObject.setStringValue(rawLogPointerVal.toString());
        doc.add(fieldObject);
        // Take Virtual columns from non db values if any
        Hashtable nonDBvalues = record.getNonDBHash();
        Iterator nonDBItr = nonDBvalues.entrySet().iterator();
        while (nonDBItr.hasNext()) {
            Map.Entry e = (Map.Entry) nonDBItr.next();
            String fieldName = e.getKey().toString();
            String value = e.getValue().toString();
            fieldObject = getFieldObject(fieldName);
            fieldObject.setStringValue(value);
            doc.add(fieldObject);
        }
        List logTypes = record.getLogFormat();
        int count = 0;
        for (Object lType : logTypes) {
            // Each log type needs its own cached Field, or one reused instance would hold only the
            // last value. The counter gives lookup keys LOGTYPE0, LOGTYPE1 and so on, while every
            // Field is still named LOGTYPE, so two log types give two LOGTYPE values.
            fieldObject = getFieldObject("LOGTYPE", count++, LuceneConstants.FieldTypes.INDEXED_STORED);
            fieldObject.setStringValue(lType.toString());
            doc.add(fieldObject);
        }
        try {
            writer.addDocument(doc);
        } catch (Exception e) {
            e.printStackTrace();
            throw new LogSearchException(e);
        }

    }

    /**
     * Drops records once shutdown has begun, passes a LuceneRecord to the typed overload and
     * indexes a Map directly here; any other type produces no document.
     */
    public void indexRecord(Object record, String logTimeInString) throws LogSearchException {
        if (duringShutDown) {
            LOGGER.log(Level.FINER, "Product shutting down, this log is not indexed");
            return; //No point in indexing, since the product is shutting down
        }

        //Records may also arrive as a Map, this block is for that scenario
        if (record instanceof LuceneRecord) {
            indexRecord((LuceneRecord) record, logTimeInString);
        } else if (record instanceof Map) {
            // The caller's map is copied so TIME can be overridden and removed without changing
            // the original.
            Map origMap = (Map) record;
            Map map = localMap.get();
            if (map == null) {
                map = new HashMap();
                localMap.set(map);
            }
            map.putAll(origMap);
            // An explicit time argument wins over any TIME entry in the map.
            if (logTimeInString != null) {
                map.put("TIME", logTimeInString);
            }
            LOGGER.log(Level.FINER, "Given Map data is {0}", map);
            // Removing TIME keeps it out of the generic field loop; it is indexed once below in
            // the 13-digit form.
            String tsVal = (String) map.remove("TIME");
            Date dateObj = null;
            try {
                // Tried first as JDBC timestamp text (yyyy-mm-dd hh:mm:ss with an optional
                // fraction), then with the thread's dateTime pattern, then falls back to now, so a
                // bad time never stops indexing.
                Timestamp ts = Timestamp.valueOf(tsVal);
                dateObj = new Date(ts.getTime());
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    dateObj = LogIndexingAPI.getInstance().getThreadLocalPatternMap().get("dateTime").parse(tsVal);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    dateObj = new Date(System.currentTimeMillis());
                }
            }
            try {
                IndexWriter writer = getAppropriateWriter(tsVal);
                if (writer != null) {
                    // INDEX_NAME and UUID go into the caller's map, not the copy, so the caller
                    // can see the target directory name, e.g. 1700000500_1699920000, and the id;
                    // only UUID is indexed, below.
                    String uuidVal = UniqueIdGenerator.getInstance().getNextId();
                    origMap.put("INDEX_NAME", ((FSDirectory) writer.getDirectory()).getDirectory().getName());
                    origMap.put("UUID", uuidVal);
                    Document doc = new Document();
                    Field timeFieldObject = getFieldObject("TIME", -1, LuceneConstants.FieldTypes.INDEXED_STORED);
                    String timeInStr = getFormatedTime(dateObj.getTime());
                    timeFieldObject.setStringValue(timeInStr);
                    doc.add(timeFieldObject);
                    if (useSMP) {
                        //  Sorted index
                        doc.add(new NumericDocValuesField("TIME_SORT", Long.valueOf(timeInStr)));
                    }
                    setMultiTimeFields(doc, dateObj);
                    Iterator itr = map.entrySet().iterator();
                    while (itr.hasNext()) {
                        Map.Entry entry = (Map.Entry) itr.next();
                        String key = entry.getKey().toString();
                        String value = entry.getValue().toString().trim();
                        // Blank values and a lone dash are skipped, so those keys get no field.
                        if (value.isEmpty() || (value.length() == 1 && value.charAt(0) == '-')) {
                            continue;
                        }
                        Field fieldObject = getFieldObject(key);
                        fieldObject.setStringValue(value);
                        doc.add(fieldObject);
                    }
                    Field uuidFieldObject = getFieldObject("UUID", -1, LuceneConstants.FieldTypes.INDEXED_STORED);
                    uuidFieldObject.setStringValue(uuidVal);
                    doc.add(uuidFieldObject);
                    writer.addDocument(doc);
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new LogSearchException(e);
            } finally {
                // Runs even on failure, so stale entries cannot leak into the next Map record on
                // this thread.
                map.clear();
            }
        }
    }

    /**
     * Adds six coarser time keys from the thread's generator, which is reinitialised with dateObj
     * first. These names are pre-seeded in the field cache, so they use the INDEXD_ONLY type.
     */
    private void setMultiTimeFields(Document doc, Date dateObj) {
        TimeFieldsGenerator timeGr = threadlocalTimeGenerator.get();
        timeGr.init(dateObj);
        Field minuteField = getFieldObject("MI_TIME");
        Field hourField = getFieldObject("H_TIME");
        Field dateField = getFieldObject("D_TIME");
        Field monthField = getFieldObject("MON_TIME");
        Field dowField = getFieldObject("E_TIME");
        Field womField = getFieldObject("WM_TIME");
        minuteField.setStringValue(timeGr.getTimeUptoMinutes());
        hourField.setStringValue(timeGr.getTimeUptoHours());
        dateField.setStringValue(timeGr.getTimeUptoDays());
        monthField.setStringValue(timeGr.getTimeUptoMonths());
        dowField.setStringValue(timeGr.getTimeUptoDayOfWeek());
        womField.setStringValue(timeGr.getTimeUptoWeekOfMonth());
        doc.add(minuteField);
        doc.add(hourField);
        doc.add(dateField);
        doc.add(monthField);
        doc.add(dowField);
        doc.add(womField);
    }

    protected String getFormatedTime(long time) {
        return threadlocalNumberFormat.get().format(time);
    }
    /**
     * Monitor for the status flags in IndexWriterOperation; every check-and-set happens inside it,
     * so two threads cannot both start a commit or close on one writer.
     */
    private final Object scheduledCommitLock = new Object();
    /**
     * Guards writerOperationMap, a plain HashMap. The lock order is scheduledCommitLock before
     * writerOperationLock, never the reverse.
     */
    private final ReentrantLock writerOperationLock = new ReentrantLock();

    /**
     * With createIfNotExist this adds an empty entry and never returns null; without it, null
     * means the writer was already closed and its entry removed.
     */
    private IndexWriterOperation getWriterOperation(IndexWriter writer, boolean createIfNotExist) {
        IndexWriterOperation opr = null;
        writerOperationLock.lock();
        try {
            opr = writerOperationMap.get(writer);
            if (opr == null && createIfNotExist) {
                opr = new IndexWriterOperation();
                writerOperationMap.put(writer, opr);
            }
        } finally {
            writerOperationLock.unlock();
        }
        return opr;
    }

    private void removeWriterOperation(IndexWriter writer) {
        writerOperationLock.lock();
        try {
            writerOperationMap.remove(writer);
        } finally {
            writerOperationLock.unlock();
        }
    }

    /**
     * On-demand commit, skipped while the writer is committing, closing or about to be merged. The
     * busy flag is set under the monitor but the commit runs outside it, so other threads are not
     * blocked during disk I/O. A writer marked to be closed meanwhile is closed here without
     * merging, and its entry is removed, so the scheduled IndexWriterCloser later finds nothing to
     * do.
     */
    public void commitLiveIndex() {
        try {
            if (currentWriter == null) {
                return;
            }
            IndexWriter writer = currentWriter;
            synchronized (scheduledCommitLock) {
                IndexWriterOperation opr = getWriterOperation(writer, true);
                if (opr.isCommiting() || opr.isClosing() || opr.isTobeMerged()) {
                    return;
                }
                opr.setCommitingStatus(true);
            }
            try {
                writer.commit();
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
            synchronized (scheduledCommitLock) {
                // Looked up without creating, since a closer may already have removed the entry.
                IndexWriterOperation opr = getWriterOperation(writer, false);
                if (opr != null) {
                    opr.setCommitingStatus(false);
                    if (opr.isTobeClosed() && !opr.isClosing()) {
                        opr.setClosingStatus(true);
                        opr.setToBeClosed(false); //Since this is already closing, no point it being tobeclosed
                        writer.close();
                        removeWriterOperation(writer);
                    }
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(LogIndexer.class.getName()).log(Level.SEVERE, null, ex);

        }
    }

    /**
     * Periodic commit using the same busy-flag protocol as commitLiveIndex. A writer marked to be
     * closed is instead flagged closing and merging and handed to mergeExecutor, whose callback
     * resets and removes its entry when done.
     */
    public void doScheduledCommit() {
        //A commit is skipped while the writer is committing, closing or about to be merged
        IndexWriter writer = currentWriter;
        if (writer == null) {
            return;
        }
        synchronized (scheduledCommitLock) {
            IndexWriterOperation opr = getWriterOperation(writer, true);
            if (opr.isCommiting() || opr.isClosing() || opr.isTobeMerged()) {
                return;
            }
            opr.setCommitingStatus(true);
        }
        try {
            long startTime = System.currentTimeMillis();
            writer.commit();
            long commitTime = System.currentTimeMillis() - startTime;
            LOGGER.log(Level.INFO, "Successful scheduled commit of writer for dir {0}, time taken is {1} ms ", new Object[]{writer.getDirectory(), commitTime});
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception during schedule commiting writer for {0}", new Object[]{writer.getDirectory().toString(), ex.getMessage()});
        }
        // Because closing and merging are set here, an IndexWriterCloser that runs later for this
        // writer backs off instead of merging it a second time.
        boolean tobeClosed = false;
        synchronized (scheduledCommitLock) {
            IndexWriterOperation opr = getWriterOperation(writer, false);
            if (opr == null) {
                return;
            }
            opr.setCommitingStatus(false);
            tobeClosed = opr.isTobeClosed();
            if (tobeClosed) {
                opr.setToBeClosed(false);
                opr.setClosingStatus(true);
                //merge and then close
                opr.setMergingStatus(true);
                final IndexWriterOperation finalOpr = opr;
                final IndexWriter finalWriter = writer;
                mergeExecutor.execute(new IndexMergeTask(writer, (new MergeCallBack() {
                    @Override
                    public void complete() {
                        finalOpr.reset();
                        removeWriterOperation(finalWriter);
                    }
                })));
            }
        }
    }

    /**
     * Detaches the live writer first, so the next record opens a new one. The old writer is marked
     * to be closed, and its close is scheduled one second later without reader registration.
     */
    public void closeAllWriters() {
        IndexWriter writer = currentWriter;
        if (currentWriter != null) {
            currentWriter = null;
            synchronized (scheduledCommitLock) {
                IndexWriterOperation opr = getWriterOperation(writer, true);
                opr.setToBeClosed(true);
            }
            closeWriter(writer);
            LOGGER.log(Level.FINER, "After closing all writers");
        }
    }

    /**
     * Shared by all indexers: two threads run the delayed IndexWriterCloser tasks. The first
     * shutdown hook to run shuts it down.
     */
    private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2);

    private void closeWriter(IndexWriter writer) {
        closeWriter(writer, 1, false);
    }

    /**
     * Schedules a close-with-merge of the writer after delayInSec seconds; nothing is scheduled
     * once executor is shut down. With closeNRTReader, the writer is first registered with the
     * reader handler under its directory path, and the closer later calls
     * removeNRTReaderAfterMerge for that path.
     */
    private void closeWriter(IndexWriter writer, long delayInSec, boolean closeNRTReader) {
        if (executor.isShutdown()) {
            return;
        }
        String writerDirName = ((FSDirectory) writer.getDirectory()).getDirectory().getAbsolutePath();
        if (closeNRTReader) {
            IndexReaderHandler.getInstance().addWriterForNRTBeforeMerge(writerDirName, writer);
        }
        synchronized (writerDirName) {
            LOGGER.log(Level.FINER, "Optimizing {0} in thread", writerDirName);
            try {
                executor.schedule(new IndexWriterCloser(writerDirName, writer, closeNRTReader), delayInSec, TimeUnit.SECONDS);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * True only when no close task is queued or running.
     */
    public static boolean isEmptyExecutorQueue() {
        return executor.getQueue().size() == 0 && executor.getActiveCount() == 0;
    }

    /**
     * Delayed task that merges one writer and then drops its status entry.
     */
    private class IndexWriterCloser implements Runnable {

        private IndexWriter myWriter = null;
        private String writerDirName = null;
        private boolean closeNRTReaderAfterMerge = false;

        IndexWriterCloser(String writerDirName, IndexWriter writer) {
            this.myWriter = writer;
            this.writerDirName = writerDirName;
        }

        IndexWriterCloser(String writerDirName, IndexWriter writer, boolean closeNRTReader) {
            this.myWriter = writer;
            this.writerDirName = writerDirName;
            this.closeNRTReaderAfterMerge = closeNRTReader;
        }

        @Override
        public void run() {
            try {
                long startTime = System.currentTimeMillis();
                LOGGER.log(Level.INFO, "INDEXWRITER CLOSING THREAD STARTED for {0}, startTime is {1}", new Object[]{writerDirName, startTime});
                IndexWriterOperation opr = null;
                // Claims the writer under the monitor. It stops if the entry is gone or a close or
                // merge is already under way; otherwise it sets closing and merging, so commit
                // paths back off.
                synchronized (scheduledCommitLock) {
                    opr = getWriterOperation(myWriter, false);
                    LOGGER.log(Level.INFO, "WriterOperation for myWriter -> {0} is -> {1}", new Object[]{((FSDirectory) myWriter.getDirectory()).getDirectory(), opr});
                    if (opr == null || opr.isClosing() || opr.isMerging()) {
                        return;
                    }
                    opr.setClosingStatus(true);
                    opr.setToBeClosed(false);
                    opr.setMergingStatus(true);
                }
                if (closeNRTReaderAfterMerge) {
                    IndexReaderHandler.getInstance().removeNRTReaderAfterMerge(writerDirName);
                }
                // The merge runs on this thread with no callback, so the entry cleanup below waits
                // until startMerge returns.
                IndexMergeTask mergeTask = new IndexMergeTask(myWriter, null);
                mergeTask.startMerge();
                synchronized (scheduledCommitLock) {
                    // Re-read because another thread may have removed the entry during the merge.
                    opr = getWriterOperation(myWriter, false);
                    if (opr != null) {
                        opr.setClosingStatus(false);
                        opr.reset();
                        removeWriterOperation(myWriter);
                    }
                }
                LOGGER.log(Level.FINER, "INDEXWRITER CLOSING THREAD FINISHED for {0} and totalTimeInMillis is {1}", new Object[]{writerDirName, System.currentTimeMillis() - startTime});
                LOGGER.log(Level.FINER, "At the end of writer close of --> {0} , WriterOperation = {1} &&& writerOperationMap = {2}", new Object[]{writerDirName, opr, writerOperationMap});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Seeds each thread's field cache with the six time fields, using the INDEXD_ONLY type, so
     * getFieldObject returns these rather than creating ANALYZED_STORED fields for the same names.
     */
    private static HashMap<String, Field> initializeMultiTimeFields() {
        HashMap<String, Field> fieldMap = new HashMap<String, Field>();
        FieldType fieldType = LuceneConstants.FieldTypes.INDEXD_ONLY.getFieldType();
        Field minuteField = new Field("MI_TIME", "", fieldType);
        Field hourField = new Field("H_TIME", "", fieldType);
        Field dateField = new Field("D_TIME", "", fieldType);
        Field monthField = new Field("MON_TIME", "", fieldType);
        Field dowField = new Field("E_TIME", "", fieldType);
        Field womField = new Field("WM_TIME", "", fieldType);
        fieldMap.put("MI_TIME", minuteField);
        fieldMap.put("H_TIME", hourField);
        fieldMap.put("D_TIME", dateField);
        fieldMap.put("MON_TIME", monthField);
        fieldMap.put("E_TIME", dowField);
        fieldMap.put("WM_TIME", womField);
        return fieldMap;
    }

    private Field getFieldObject(String fieldName) {
        return getFieldObject(fieldName, -1);
    }

    /**
     * Creates the Field with ANALYZED_STORED on first use. A count of 0 or more changes only the
     * lookup key: LOGTYPE with 2 gives key LOGTYPE2 for a Field still named LOGTYPE.
     */
    private Field getFieldObject(String fieldName, int count) {
        HashMap<String, Field> map = threadLocalFieldMap.get();
        String lookupName = count < 0 ? fieldName : fieldName + count;
        if (!map.containsKey(lookupName)) {
            Field field = new Field(fieldName, "", LuceneConstants.FieldTypes.ANALYZED_STORED.getFieldType());
            map.put(lookupName, field);
        }
        return map.get(lookupName);
    }

    /**
     * Like the overload above, but with the type used on first creation. Once a key is cached, its
     * Field keeps its first type, and later type arguments for that key have no effect.
     */
    private Field getFieldObject(String fieldName, int count, LuceneConstants.FieldTypes fieldTypes) {
        HashMap<String, Field> map = threadLocalFieldMap.get();
        String lookupName = count < 0 ? fieldName : fieldName + count;
        if (!map.containsKey(lookupName)) {
            Field field = new Field(fieldName, "", fieldTypes.getFieldType());
            map.put(lookupName, field);
        }
        return map.get(lookupName);
    }

    /**
     * Sums the lengths of all files in the writer's directory, which getNewWriter always opens as
     * a SimpleFSDirectory. On an error the partial sum, possibly 0, is returned;
     * getAppropriateWriter treats 0 as an unknown size.
     */
    private long getIndexSizeInBytes(IndexWriter writer) {
        long size = 0;
        try {
            SimpleFSDirectory directory = (SimpleFSDirectory) writer.getDirectory();
            String[] files = directory.listAll();
            for (int i = 0; i < files.length; i++) {
                size += directory.fileLength(files[i]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        LOGGER.log(Level.FINER, "Size of index {0} is {1}", new Object[]{writer.getDirectory(), size});
        return size;
    }
}
