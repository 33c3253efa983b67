/*
 * Routes log records into per-day Lucene indexers held in one concurrent map, keyed as
 * indexType#yyyy-MM-dd and created on demand under a single lock. Single records go straight to a
 * basic or correlation indexer chosen from the record's TIME. Batch records are joined into
 * delimited text per log type and handed to a day's BatchIndexer when the day changes, when a
 * record asks for it, or when updateDocToIndex() is called. In database mode, construction loads
 * index settings, starts daily archive tasks and a periodic commit task, and then reads any saved
 * archive-time deltas from a file under the index directory. A configuration change that moves the
 * index directory first detaches every live indexer from the map and closes them afterwards, and a
 * per-thread flag redirects directory and property lookups to a separate firewall index location.
 */
package com.adventnet.logsearch.index.api;

import com.adventnet.logsearch.LogSearchException;
import com.adventnet.logsearch.index.util.DBUtil;
import com.adventnet.logsearch.index.util.LuceneConstants;
import com.adventnet.logsearch.search.FacetTimeQueryManager;
import com.adventnet.logsearch.search.IndexExtractor;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.BooleanQuery;

/**
 * LogIndexingAPI - central class to provide indexing functionality. It can be used for indexing a single log or a bulk of logs. It also schedules index archiving. <br><br>
 * 1. Basic<br>
 * LogIndexingAPI indexingAPI = LogIndexingAPI.getInstance() --gives the singleton instance of the class.<br>
 * indexingAPI.loadIndexConfigVals() -- loads the indexing configuration related values from the database.<br>
 * indexingAPI.setFieldNames(fields) -- sets the list of possible log fields.
 * indexingAPI.indexRecord(record) -- record is Map type/LuceneRecord type with each log field as key and log field value as value for that field.<br>
 * The "TIME" value is a java.sql.Timestamp, a Long or a String formatted yyyy-MM-dd HH:mm:ss.<br>
 * To close the writers corresponding to an index day and index type - indexingAPI.closeWritersForDay(indexType, day in yyyy-MM-dd).
 * <br>
 * 2. Batch mode<br>
 * LogIndexingAPI indexingAPI = LogIndexingAPI.getInstance() --gives the singleton instance of the class.<br>
 * indexingAPI.setBatchDelimiters(String field, String line, String message) -- this sets the delimiters for field, line, and message repectively.<br>
 * indexingAPI.updateIndexConfigVals(configProperties) -- updates the index configuration properties.
 * indexingAPI.indexRecordInBatch(luceneRecord) -- buffers the data from luceneRecord.
 * indexingAPI.updateDocToIndex() -- indexes all the records buffered by indexRecordInBatch(luceneRecord).
 */
 
public class LogIndexingAPI {
	/**
	 * Keys are built as indexType + "#" + day, and readers such as getNRTWriter and
	 * closeWritersForDay rebuild the same shape, so a day string in another format finds nothing.
	 */
	private ConcurrentHashMap<String, LogIndexer> indexerMap = new ConcurrentHashMap<String, LogIndexer>(); // Map of LogIndexers keyed by indexType#date.
	/**
	 * Replaced wholesale by setFieldNames with a fixed-size list, and fieldIndex and fieldStore
	 * are rebuilt to the same length at that time.
	 */
	private List fieldNameList = new ArrayList(); // List of FieldNames used for indexing.
	private String baseIndexDirName;
	/**
	 * Keyed by index type; getLastArchivedTime falls back to the current time when a type has no
	 * entry.
	 */
	private Map<String, Long> lastArchivedTimeMap = new ConcurrentHashMap<String, Long>(); // map for archive indexing type and the time upto which archived
	private static LogIndexingAPI indexingAPI = null;

	/**
	 * getDefaultMessageFields hands out this array itself, so every caller shares it.
	 */
	private final String[] defaultMessageFields = new String[]{"MESSAGE", "MSGFIELD", "RAWLOG", "FIELD"};// the default message fields
	private static final Logger LOGGER = Logger.getLogger(LogIndexingAPI.class.getName());
	private Properties configProperties = new Properties();
	/**
	 * Cleared only when the isDBUsed system property is exactly "false"; when cleared, the
	 * constructor sets no index directory, loads no configuration and starts no schedulers.
	 */
	private boolean dbUsed = true; /*used for standalone mode*/
	/**
	 * Batch text layout: each field value is followed by FIELD_DELIMITER, and each record except
	 * the last of a flushed batch is followed by LINE_DELIMITER; the message delimiter is only
	 * stored and returned here.
	 */
	private String FIELD_DELIMITER = "\t";
	private String LINE_DELIMITER = "\n";
	private String msgDELIMITER = "##";
        
        /**
         * Replaced by setAnalyzer; getAnalyzer(boolean) may bypass it for indexes without the NDV
         * field.
         */
        private Analyzer analyzer = LuceneConstants.CLASSIC_ANALYZER;
        /**
         * Maps a log type to the list of field names written per batch record, in that order;
         * indexRecordInBatch skips any log type missing here.
         */
        private HashMap typeVsIndexedFieldsMap = new HashMap();
	/**
	 * Maps a log type to the BucketBuffer holding that type's pending batch text plus its start
	 * and end times, which are epoch milliseconds kept as strings.
	 */
	private HashMap bufferMap = new HashMap();
	private Field.Index[] fieldIndex          = null;
        private Field.Store[] fieldStore          = null;
        /**
         * SimpleDateFormat is not thread-safe, so each thread gets its own three formats: "date"
         * for same-day checks, "dateExt" for indexer keys and "dateTime" for parsing string TIME
         * values.
         */
        private static ThreadLocal<HashMap<String, SimpleDateFormat>> dateTime_Patterns = new ThreadLocal<HashMap<String, SimpleDateFormat>>() {
            @Override
                protected synchronized HashMap<String, SimpleDateFormat> initialValue() {
                HashMap<String,SimpleDateFormat> map=new HashMap<String,SimpleDateFormat>();
                    map.put("date", new SimpleDateFormat("yyyyMMdd"));
                    map.put("dateExt", new SimpleDateFormat("yyyy-MM-dd"));
                    map.put("dateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
                return map;
            }
        };

        /**
         * Uses the JBoss server home directory when that property is set, otherwise server.dir
         * followed by server/default; the default index directory is this path plus "indexes".
         */
        private static final String INDEX_PARENT_PATH = (System.getProperty("jboss.server.home.dir") != null)
                                                ? System.getProperty("jboss.server.home.dir") :System.getProperty("server.dir") + File.separator + "server" + File.separator+"default";

	/**
	 * Maps an index type to an epoch-millisecond value recorded when its archive time grows; it is
	 * loaded from and saved to deltaPeriod.txt in the base index directory, and stays null until
	 * one of those happens.
	 */
	private Properties indexTypeVsDeltaPeriod = null;

	/**
	 * Positions matter: position 2 is used for correlation records, and indexNames and the archive
	 * keys in checkArchiveTimeChanges line up with these positions.
	 */
	private final List<String> indexTypes = Arrays.asList("batch", "basic", "correl");

	/**
	 * Holds the subdirectory for the index type at the same position; the empty name keeps batch
	 * indexes directly in the base directory.
	 */
	private final List<String> indexNames = Arrays.asList("", "univindexes", "correl");
	private ScheduledThreadPoolExecutor scheduledThreadPool = null;
        
        private ScheduledThreadPoolExecutor commitScheduler = null;
        
	/**
	 * Set once PER_FIELD_ANALYZER is chosen; nothing in this class clears it again.
	 */
	private boolean checkNDVFieldForAnalyzer = false;
    /**
     * Per-thread switch for firewall index searches, false for every new thread; it changes what
     * getProperties and getBaseIndexDirName return on that thread only.
     */
    private final ThreadLocal<Boolean> isFirewallSearch = new ThreadLocal() {
        @Override
                protected synchronized Boolean initialValue() {
            return false;
        }
    };

	/***
	 * Gets the Index type at the given position
	 * @param id position in the list of index types
	 * */
	public String getIndexTypeOf(int id) {
		// Position 0 is batch, 1 basic and 2 correl; any other position throws
		// IndexOutOfBoundsException.
		return indexTypes.get(id);
	}

	public final void init() {
		ArchiveIndex archive = new ArchiveIndex();
	}


	public final void initArchive() {
		// Two threads serve all six archive tasks: the first loop runs one immediate pass per
		// index type, and the second repeats each type every 24 hours starting at the next 00:30.
		scheduledThreadPool = new ScheduledThreadPoolExecutor(2);
		for (int i = 0; i < indexTypes.size(); i++) {
			scheduledThreadPool.execute(new ArchiveIndex(this.indexTypes.get(i), true));
		}
		for (int i = 0; i < indexTypes.size(); i++) {
			scheduledThreadPool.scheduleAtFixedRate(new ArchiveIndex(indexTypes.get(i), false), getInitialDelay(), 24 * 60 * 60 * 1000, TimeUnit.MILLISECONDS);
		}
	}

	private long getInitialDelay() {
		// Builds 00:30 of the current day in the default time zone and then moves it one day
		// ahead, so the delay is always to tomorrow's 00:30; at 23:00 it is about 1.5 hours, at
		// 00:10 about 24 hours 20 minutes.
		GregorianCalendar gregCalen = new GregorianCalendar();
		gregCalen.set(Calendar.HOUR_OF_DAY, 0);
		gregCalen.set(Calendar.MINUTE, 30);
		gregCalen.set(Calendar.SECOND, 0);
		gregCalen.add(Calendar.DAY_OF_MONTH, 1);
		return gregCalen.getTimeInMillis() - System.currentTimeMillis();
	}

	public void handleShutDown() {
		// Stops the facet timer, both local schedulers and the extractor executor; under the
		// executor's default policy, shutdown also ends further runs of the periodic archive and
		// commit tasks.
		FacetTimeQueryManager.getInstance().shutdownTimer();

		if (this.scheduledThreadPool != null) {
			this.scheduledThreadPool.shutdown();
		}
                if(this.commitScheduler != null){
                    this.commitScheduler.shutdown();
                }
		IndexExtractor.getInstance().shutdownExecutor();
	}

	private void checkDBUsedProp() {
		// Only the exact string "false" switches to standalone mode; a missing property or any
		// other value keeps database mode.
		if ("false".equals(System.getProperty("isDBUsed"))) {
			dbUsed = false;
		}
	}

	public final boolean isDBUsed() {
		return dbUsed;
	}

	public static synchronized LogIndexingAPI getInstance() {
		// The method is synchronized, so concurrent first calls still build a single instance and
		// the constructor's scheduler startup runs once.
		if (indexingAPI == null) {
			indexingAPI = new LogIndexingAPI();
		}
		return indexingAPI;
	}

        public void setAnalyzer(Analyzer analyzer)
        {
               this.analyzer = analyzer;
               // Compared by reference against the shared constant, so only that exact instance
               // turns on the NDV check.
               if (analyzer == LuceneConstants.PER_FIELD_ANALYZER) {
                       this.checkNDVFieldForAnalyzer = true;
                       LOGGER.log(Level.INFO, "PER_FIELD_ANALYZER used.");
               }
        }

        public Analyzer getAnalyzer()
        {
            return this.analyzer;
        }
        
        public Analyzer getAnalyzer(boolean isNDVFieldAvailInIndex)
        {
            // With the per-field analyzer active, indexes lacking the NDV field are read with the
            // classic analyzer; in every other case the configured analyzer is returned.
            if(!isNDVFieldAvailInIndex && this.checkNDVFieldForAnalyzer) {
				return LuceneConstants.CLASSIC_ANALYZER;
			}
            return this.analyzer;
        }
		
	public boolean checkNDVFieldForAnalyzer() {
            return this.checkNDVFieldForAnalyzer;
        }

	public List<String> getIndexTypeList() {
		// Returns a read-only view, so callers cannot change the positions the rest of the class
		// relies on.
		return Collections.unmodifiableList(indexTypes);
	}

	private LogIndexingAPI() {
		// Order matters: the DB flag decides whether baseIndexDirName is set, and
		// loadIndexConfigVals may then overwrite it from the stored indexPath before the delta
		// file is read from it at the end.
		checkDBUsedProp();
		if (isDBUsed()) {
                        this.baseIndexDirName = INDEX_PARENT_PATH + File.separator+"indexes";
			try {
				loadIndexConfigVals();
			} catch (Exception e) {
				// A failed configuration load aborts construction, so getInstance propagates this
				// unchecked exception and leaves the singleton unset.
				throw new IllegalStateException(e);
			}
			initArchive();
                        // Single-thread scheduler that commits every live indexer after 15 minutes
                        // and then every 120 minutes (24 * 5).
                        commitScheduler = new ScheduledThreadPoolExecutor(1);
                        commitScheduler.scheduleAtFixedRate(
				new Runnable() {
					public void run() {
                                                    // Iterates a live key view of the concurrent map; a
                                                    // key removed in the meantime yields null from get
                                                    // and is skipped.
                                                    Set<String> indexerKeyList = indexerMap.keySet();
                                                    LOGGER.log(Level.INFO, "Scheduled auto commit thread spawned, total number of live indexers now is {0}",new Object[]{indexerKeyList.size()});
                                                    for(String indexerKey: indexerKeyList) {
                                                        LogIndexer indexer = indexerMap.get(indexerKey);
                                                        if(indexer != null) {
                                                            indexer.doScheduledCommit();
                                                        }
                                                    }
                                                }
                                       },15, 24 * 5, TimeUnit.MINUTES);
		}
		// Runs in both modes; without database mode baseIndexDirName is still null, and
		// java.io.File then resolves deltaPeriod.txt against the working directory.
		loadIndexTypeVsDeltaPeriod();
	}

	public void setBatchDelimiters(String field, String line) {
		// Leaves the message delimiter unchanged.
		this.FIELD_DELIMITER = field;
		this.LINE_DELIMITER = line;
	}

	public void setBatchDelimiters(String field, String line, String message) {
		this.FIELD_DELIMITER = field;
		this.LINE_DELIMITER = line;
		this.msgDELIMITER = message;
	}

	public String getFieldDelimiter() {
		return FIELD_DELIMITER;
	}

	public String getLineDelimiter() {
		return LINE_DELIMITER;
	}

	public String getMsgDelimiter() {
		return msgDELIMITER;
	}


	/***
	 * @return HashMap of the thread's SimpleDateFormat instances keyed by pattern name
	 * */
	public HashMap<String, SimpleDateFormat> getThreadLocalPatternMap() {
		// Returns this thread's own map, whose formats must not be handed to other threads.
		return dateTime_Patterns.get();
	}
	/**
	 * Returns a logIndexer instance
	 * If one exists for the given time, returns existing object.
	 * Else, creates a new logIndexer instance for the given time, adds to indexerMap and returns object.
	 */
	public LogIndexer getLogIndexer(String time) {
		return this.getLogIndexer("basic", time); //No i18n
	}
	    
	private final ReentrantLock newLogIndexerLock = new ReentrantLock();
	/**
	 * time must start with yyyy-MM-dd, because its first 10 characters pick the day, so all
	 * records of one day and type share one indexer.
	 */
	private LogIndexer getLogIndexer(String indexType, String time){
		String date = getDayComponent(time);
		String key = indexType + "#"+date; //No i18n
		LogIndexer indexer = indexerMap.get(key);
		// Double-checked lookup: the fast path reads the concurrent map without locking, and the
		// second lookup under the lock stops two threads from each building an indexer for the
		// same key.
		if (indexer == null) {
			newLogIndexerLock.lock();
			try {
				if((indexer = indexerMap.get(key)) == null) {
					indexer = new LogIndexer(indexType,date);
					this.indexerMap.put(key, indexer);
				}
			} finally{
				newLogIndexerLock.unlock();
			}
		}
		return indexer;
	}    
        
	public BatchIndexer getBatchIndexer(String key)
	{		
		// key is already the day string; it gets the batch prefix here so batch indexers share
		// indexerMap with the other types.
		String origKey =  "batch" + "#" +key; //No i18n	
		// In this class only this method stores entries under batch keys, so the cast matches;
		// because a BatchIndexer is stored in a LogIndexer map, it is a LogIndexer subtype.
		BatchIndexer indexer = (BatchIndexer) indexerMap.get(origKey);
		if (indexer == null) {
			newLogIndexerLock.lock();
			try {
				// Shares newLogIndexerLock with getLogIndexer, so all indexer creation goes
				// through one lock.
				if((indexer = (BatchIndexer) indexerMap.get(origKey)) == null) {
					LOGGER.log(Level.FINER, "new BatchIndexer instance created for the log dated {0}", key);
					indexer = new BatchIndexer(key);
					this.indexerMap.put(origKey, indexer);					
				}
			} finally{
				newLogIndexerLock.unlock();
			}
		}	
		return indexer;
	}
	
	/**
	 * Returns NRT Writer of a LogIndexer for the Indexer if it exists
	 * @param time - time in seconds since the epoch
	 * @return generally null or the NRT Writer if an Indexer for this time exists.
	 */
	public IndexWriter getNRTWriter(String indexType, String time) {
		// time is epoch seconds scaled by 1000 to milliseconds: "60" becomes 60000 ms and is
		// formatted as a yyyy-MM-dd day in the default time zone, while a non-numeric time throws
		// NumberFormatException.
		String key = dateTime_Patterns.get().get("dateExt").format(new Date(Long.parseLong(time) * 1000));  //No i18n
		String prefix = indexType + "#"; //No i18n
		String originalKey = prefix+key;
		
		// Only looks the indexer up; unlike getLogIndexer it never creates one, so null means
		// there is no live indexer for that day.
		LogIndexer logIndexer = indexerMap.get(originalKey); //No i18n
		LOGGER.log(Level.FINER, "Getting logIndexer object for date {0}", key);
		if (logIndexer == null) {
			LOGGER.log(Level.FINER, "LogIndexer object is null for {0}", key);
			return null;
		}
		return logIndexer.getNRTWriter();
	}

	/**
	 * Returns Map of LogIndexer instances
	 * Key is indexType#date with the date in yyyy-MM-dd format
	 * Value is LogIndexer instance for that date
	 */
	public Map getIndexerMap(){
		// Returns the live map itself, so callers can see and change the entries used by indexing.
		return indexerMap;
	}

	void removeFromIndexerMap(String indexType, String dateStr){
		indexerMap.remove(indexType + "#" + dateStr);
	}

	/**
	 * Gets LogIndexer instance for a particular date
	 * Returns existing instance if present in indexerMap, else null
	 */
	public LogIndexer getAvailableIndexersForDate(String indexType, String dateStr){
		return indexerMap.get(indexType + "#" + dateStr);
	}

	/**
	 * Gets date component yyyy-MM-dd from Timestamp yyyy-MM-dd HH:mm:ss
	 */
	public String getDayComponent(String time){
                // For a "yyyy-MM-dd HH:mm:ss" or Timestamp string, the first 10 characters are the
                // date; a string shorter than 10 characters throws
                // StringIndexOutOfBoundsException.
                return time.substring(0, 10);
	}

	/**
	 * Indexes given record data into CORRELATION index
	 */
	public void indexRecordIntoCorrel(Map inputMap) throws LogSearchException {
		Object timeFromRecord = inputMap.get("TIME");
		// A missing TIME falls back to the current time, so the record still lands in today's
		// correlation indexer.
		if (timeFromRecord == null) {
			LOGGER.log(Level.INFO, "In LogIndexingAPI.indexRecord, time is NULL. So we'r taking current time");
			timeFromRecord = new Timestamp(System.currentTimeMillis());
		}
		// Use the correlation indexer
		String timeStr = getTimeStr(timeFromRecord);
		// Position 2 of indexTypes is "correl".
		LogIndexer indexer = getLogIndexer(indexTypes.get(2), timeStr);
		try{
			indexer.indexRecord(inputMap, timeStr);
		}catch(Exception ee){ee.printStackTrace(); throw new LogSearchException(ee);}
	}

	/**
	 * Pass object type can either be LuceneRecord or Map
	 */
	public void indexRecord(Object record) throws LogSearchException {
		long in = System.currentTimeMillis();
		try{
			Object timeFromRecord = null;
			// A LuceneRecord keeps TIME in its relational data, while a plain Map holds it at the
			// top level.
			if(record instanceof LuceneRecord ){
                            LuceneData info = ((LuceneRecord)record).getRelationalData();
                            timeFromRecord = info.get("TIME");
			}else if(record instanceof Map){
				timeFromRecord = ((Map)record).get("TIME");
			}else{
				// An unsupported type is only logged; it falls through with no time, gets the
				// current time and is still passed to the indexer.
				LOGGER.log(Level.SEVERE, "In LogIndexingAPI.indexRecord() record object is neither Map nor LuceneRecord");
			}

			if (timeFromRecord == null) {
				LOGGER.log(Level.INFO, "In LogIndexingAPI.indexRecord, time is NULL. So we'r taking current time");
				timeFromRecord = new Timestamp(System.currentTimeMillis());
			}
			String timeStr = getTimeStr(timeFromRecord);
			LogIndexer indexer = getLogIndexer(timeStr);
			indexer.indexRecord(record, timeStr);
		}catch(Exception e){
			e.printStackTrace();
			throw new LogSearchException(e);
		}
		long out = System.currentTimeMillis();
		long timeToIndex = (out-in);
		// Integer division reports whole seconds, so 1500 ms logs as 1.
		LOGGER.log(Level.FINER, "Time taken for indexing is ------------ {0} seconds", timeToIndex/1000);
	}

	/**
	 * Get time string from timeFromRecord
	 * @param timeFromRecord	contains either Timestamp, Long or String time
	 * @return Time as a String
	 */
	public String getTimeStr(Object timeFromRecord){
		String time = "";
		// Timestamp.toString gives the date, the time and a fraction, and its first 10 characters
		// are the day that getDayComponent needs.
		if(timeFromRecord instanceof java.sql.Timestamp){
			time = ((java.sql.Timestamp)timeFromRecord).toString();
		} else if(timeFromRecord instanceof Long){
			long timeVal = ((Long)timeFromRecord).longValue();
			time = new java.sql.Timestamp(timeVal).toString();
		}else {
			// Any other value must be a String, or the cast throws ClassCastException; null passes
			// through as null.
			time = (String)timeFromRecord;
		}
		return time;
	}


	/*************
	batch indexing API.
	*************/

	public void indexRecordInBatch(LuceneRecord record) throws LogSearchException
	{
			 try{

				String logType = record.getLogType();
				// Field list and order come from typeVsIndexedFieldsMap; without one, the record
				// is dropped with only an info log.
				List fieldNames = this.getFieldNameMap().get(logType);
				if(fieldNames == null)
				{
					LOGGER.log(Level.INFO, "FieldNameList for logType {0} is NULL", logType);
					return;
				}
				// One bucket per log type is created on first use and reused until it is flushed.
				if(bufferMap.get(logType) == null)
				{
					bufferMap.put(logType,new BucketBuffer());
				}
				BucketBuffer bucket = (BucketBuffer)bufferMap.get(logType);
				StringBuffer buffer	= bucket.getBuffer();
				StringBuilder localStrBuilder = new StringBuilder();
				LuceneData logRecord = record.getRelationalData();
				long recordTime	= 0;
				Object timeVal = logRecord.get("TIME");
				String bucketStartTime = bucket.getStartTime();
				if(timeVal != null)
				{
                                        // Timestamps are cut to whole seconds, so 1234567 ms
                                        // becomes 1234000 ms; any other value must be a String in
                                        // yyyy-MM-dd HH:mm:ss, which carries no milliseconds.
                                        if(timeVal instanceof java.sql.Timestamp){
                                          recordTime = (((java.sql.Timestamp)timeVal).getTime()/1000)*1000; //msec is set to 0 for further 
                                        }else{                                                                                                // comparison with format yyyyMMdd.		
                                          recordTime = dateTime_Patterns.get().get("dateTime").parse((String)timeVal).getTime();      //No i18n
								}
					SimpleDateFormat dateFormat = dateTime_Patterns.get().get("date"); //No i18n
                                                        // A new bucket, or a record on the same yyyyMMdd day
                                                        // as the bucket start, stays in the bucket; a record
                                                        // on another day first flushes the old bucket, so
                                                        // each flushed bucket covers one calendar day.
                                                        boolean isExistingDatedLog = (bucketStartTime == null) || (dateFormat.format(new Date(recordTime)).equals( dateFormat.format(new Date(Long.parseLong(bucketStartTime)))));
						
                                        if(bucketStartTime != null)
					{
                                            if(!isExistingDatedLog)
                                            {
						LOGGER.log(Level.FINER, "recordTime = {0} && bucketStartTime = {1}",new Object[]{recordTime,bucketStartTime});
						// The old bucket's text is indexed under its own start day and then
						// replaced by an empty bucket, whose null start time lets this record open
						// the new range.
						this.updateDocToIndex(buffer.toString(),bucket.getStartTime(),bucket.getEndTime(),new Field[]{new Field("LOGTYPE",record.getLogType(),LuceneConstants.FieldTypes.ANALYZED_STORED.getFieldType())});
						bufferMap.remove(logType);
						
						bucket = new BucketBuffer();
						bufferMap.put(logType,bucket);
						buffer = bucket.getBuffer();
						bucketStartTime = bucket.getStartTime();
                                            }
					}
					String recordTimeStr = recordTime+ ""; //No i18n
					// Keeps the bucket range as the earliest and latest record times seen: a first
					// record sets both ends, an earlier one moves the start and a later one moves
					// the end.
					if(bucketStartTime == null)
					{
							bucket.setStartTime(recordTimeStr);
							bucket.setEndTime(recordTimeStr);
					}
					else if(recordTime < Long.parseLong(bucketStartTime))
					{
							bucket.setStartTime(recordTimeStr);
					}
					else if(recordTime > Long.parseLong(bucket.getEndTime()))
					{
							bucket.setEndTime(recordTimeStr);
					}
				}
				// Fields absent from the relational data fall back to this non-DB table, then to
				// the literal text "null".
				Hashtable nonDBvalues = record.getNonDBHash();
				for(int i=0;i<fieldNames.size();i++)
				{
                                    String value = "";
                                    String fieldName = (String)fieldNames.get(i);
                                    Object val = logRecord.get(fieldName);
                                    // CATEGORY takes the raw log pointer in place of its
                                    // relational value; if the pointer is null, it falls back like
                                    // any missing field.
                                    if("CATEGORY".equals(fieldName)){ //No i18n
                                        val = record.getRawLogPointer();
                                    }
                                    if(val == null)
                                    {
							val = (String) nonDBvalues.get(fieldName);
							 value = val==null? "null": val.toString();
                                    }
                                    else if("TIME".equals(fieldName)){ //No i18n
                                            value = recordTime + ""; //No i18n
                                    }
                                    else
                                    {
							value = val.toString();
                                    }
								
                                    // Every value, the last one included, is followed by the field
                                    // delimiter, so a record with three fields ends up with three
                                    // delimiters.
                                    localStrBuilder.append(value).append(FIELD_DELIMITER);//No i18n
				}
						buffer.append(localStrBuilder.toString());
						localStrBuilder = null;
                                // updateBatch asks for an immediate flush, so the bucket is
                                // indexed and dropped and this last record gets no line delimiter;
                                // otherwise the line delimiter closes the record and the bucket
                                // keeps growing.
                                if (record.updateBatch()) {
                                    // A bucket without a start time has never seen a TIME value;
                                    // its text stays buffered and nothing is indexed.
                                    if (bucket.getStartTime() == null) {
                                        LOGGER.log(Level.FINER, "Could not Update to Index.StartTime may have null Value");
                                        return;
                                    }
                                    this.updateDocToIndex(buffer.toString(), bucket.getStartTime(), bucket.getEndTime(), new Field[]{new Field("LOGTYPE", record.getLogType(), LuceneConstants.FieldTypes.ANALYZED_STORED.getFieldType())});
                                    this.bufferMap.remove(logType);
                                } else {
                                    buffer.append(LINE_DELIMITER);
                                }
			}catch(Exception e){
				e.printStackTrace();
				throw new LogSearchException(e);
			}
	}

	public void updateDocToIndex() throws LogSearchException
	{
		// Keys are copied first because each bucket is removed from bufferMap inside the loop.
		List keyList = new ArrayList();
		Iterator bucketIter = bufferMap.entrySet().iterator();
		while(bucketIter.hasNext())
		{
			Map.Entry entry = (Map.Entry)bucketIter.next();
			String logType = (String)entry.getKey();
			keyList.add(logType);
		}
		for(int i=0;i<keyList.size();i++)
                {
                        BucketBuffer bucketBuff = (BucketBuffer)bufferMap.remove(keyList.get(i));
                        // Buckets without a time range are removed and their text is discarded.
                        if(bucketBuff == null || bucketBuff.getStartTime() == null || bucketBuff.getEndTime() == null)
			{
				LOGGER.log(Level.FINER, "Could not Update to Index.No logs kept in memory");
				continue;
			}
			this.updateDocToIndex(bucketBuff.getBuffer().toString(),bucketBuff.getStartTime(),bucketBuff.getEndTime(),new Field[]{new Field("LOGTYPE",(String)keyList.get(i),LuceneConstants.FieldTypes.ANALYZED_STORED.getFieldType())});
                }
	}

	public void updateDocToIndex(String value,String startTime,String endTime) throws LogSearchException
	{
	      updateDocToIndex(value,startTime,endTime,new Field[]{});
	}

	public void updateDocToIndex(String value,String startTime,String endTime,Field[] luceneFields) throws LogSearchException
	{
		// startTime is epoch milliseconds as a string; its yyyy-MM-dd day selects the
		// BatchIndexer, so the whole text block goes to the start day's index.
		String startDate = dateTime_Patterns.get().get("dateExt").format(new Date(Long.parseLong(startTime))); //No i18n
		BatchIndexer indexer = this.getBatchIndexer(startDate);
		indexer.indexRecord(value,startTime,endTime,luceneFields);
	}

	public void flush() {
	}
	
	public void fflush()
	{
		try
		{
			// Flushes every pending batch bucket; failures are only printed, never rethrown.
			updateDocToIndex();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if (indexerMap.isEmpty()) {
			return;
		}
	}
	
        private long lastCommitTime = 0;
	public void commitLiveIndexers(){
            // Reads the interval in seconds from the indexCommitIntervalInSec system property,
            // defaulting to 3600.
            commitLiveIndexers(Long.parseLong(System.getProperty("indexCommitIntervalInSec", "3600")));  //No i18n 
	}
	
	public synchronized void commitLiveIndexers(long indexCommitIntervalInSec){
            //commit the writers only if the commit interval has elapsed since the last commit
            if(((System.currentTimeMillis() - lastCommitTime))/1000 < indexCommitIntervalInSec){
                 LOGGER.log(Level.INFO, "Writer just got committed before an hour, returning");
                 return;
            }
            LOGGER.log(Level.INFO, "commitLiveIndexers called, looks like a separate JVM has been spanned"); //No i18n
            // Commits a snapshot of the indexers, so map changes during the commits do not affect
            // this pass.
            List<LogIndexer> tempIndexersList = new ArrayList<LogIndexer>();
            tempIndexersList.addAll(indexerMap.values());

            for (LogIndexer indexer : tempIndexersList) {
                if (indexer == null) {
                    continue;
                }
                indexer.commitLiveIndex();
            }
			// Set after the loop, so the interval counts from the end of the last full pass.
			lastCommitTime = System.currentTimeMillis();
	}

	/**
	 * Sets the names of the fields to be indexed
	 */
	public void setFieldNames(String[] fieldNames){
		// Arrays.asList wraps the caller's array, so the list cannot change size and reflects
		// later writes to that array.
		fieldNameList = Arrays.asList(fieldNames);
		setFieldArgs();
	}

	private void setFieldArgs()
	{
		// The arrays run parallel to fieldNameList by position, and every field is stored and
		// analyzed without norms.
		fieldIndex = new Field.Index[fieldNameList.size()];		
                fieldStore = new Field.Store[fieldNameList.size()];	
		for(int i=0;i<fieldNameList.size();i++)
		{
                        fieldStore[i] = Field.Store.YES;
                        fieldIndex[i] = Field.Index.ANALYZED_NO_NORMS;
		}
	}
	/**
	 * Returns the names of the log fields to be indexed.
	 *
	 * @return List     list of names of the log fields to be indexed
	 */
	public List getFieldNameList(){
		return fieldNameList;
	}

	/***
	 * @return the store option of each field set by setFieldNames
	 * */
	public Field.Store[] getFieldStoreArr()
	{
		return fieldStore;
	}

	/***
	 * @return the index option of each field set by setFieldNames
	 * */
	public Field.Index[] getFieldIndexArr()
	{
		return fieldIndex;
	}


	public final void loadIndexConfigVals() throws LogSearchException {
		try {
			// An empty result means no stored configuration, in which case the defaults are
			// written back to the database.
			configProperties = DBUtil.getIndexConfigVals();
			if (configProperties.isEmpty()) {
				LOGGER.log(Level.INFO, "Default Index Config Values Taken");
				String[] keys = DBUtil.INDEX_CONFIG_KEYS;
				// Paired with DBUtil.INDEX_CONFIG_KEYS by position, with the current base index
				// directory as the sixth value; the loop runs over the keys, so this array needs
				// at least as many entries.
				String[] vals = new String[]{"5", "7", "10", "50", "0", baseIndexDirName, "3000", "32", "20", "5000","62"};
				for (int i = 0; i < keys.length; i++) {
					configProperties.setProperty(keys[i], vals[i]);
				}
				DBUtil.addIndexConfigVals(configProperties);
			} else {
				// The relative value "indexes" is expanded to the absolute path, which the
				// constructor already put in baseIndexDirName; any other value becomes the base
				// directory.
				if ("indexes".equals(configProperties.getProperty("indexPath"))) {
						configProperties.setProperty("indexPath", INDEX_PARENT_PATH + File.separator+"indexes");
				} else {
					baseIndexDirName = configProperties.getProperty("indexPath");
				}
				// A stored configuration lacking the basic keys gets basic defaults plus
				// archiveTime_Correl, and only these new keys are added to the database; one
				// lacking just archiveTime_Correl gets that key alone.
				if (configProperties.get("maxDocLimit_Basic") == null) {
					Properties basicIndexProps = new Properties();
					String[] keys = new String[]{"maxDocLimit_Basic", "archiveTime_Basic", "mergeFactor_Basic", "maxBuffDocs_Basic","archiveTime_Correl"};
					// Paired by position: maxDocLimit_Basic 3000, archiveTime_Basic 32,
					// mergeFactor_Basic 20, maxBuffDocs_Basic 5000 and archiveTime_Correl 62.
					String[] vals = new String[]{"3000", "32", "20", "5000","62"};
					for (int i = 0; i < keys.length; i++) {
						configProperties.setProperty(keys[i], vals[i]);
						basicIndexProps.setProperty(keys[i], vals[i]);
					}
					DBUtil.addIndexConfigVals(basicIndexProps);
				}else if(configProperties.get("archiveTime_Correl") == null){
					Properties correlIndexProps = new Properties();
					correlIndexProps.setProperty("archiveTime_Correl", "62");
					configProperties.setProperty("archiveTime_Correl", "62");
					DBUtil.addIndexConfigVals(correlIndexProps);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new LogSearchException(e);
		}
	}

	private long getEndOfDayAfter(int days) {
		// Returns local midnight at the start of the day that lies days ahead, with milliseconds
		// kept from the current time; days of 3 gives midnight three days from today.
		GregorianCalendar gregCalen = new GregorianCalendar();
		gregCalen.set(Calendar.HOUR_OF_DAY, 0);
		gregCalen.set(Calendar.MINUTE, 0);
		gregCalen.set(Calendar.SECOND, 0);
		gregCalen.add(Calendar.DAY_OF_MONTH, days);
		return gregCalen.getTimeInMillis();
	}

	private void checkArchiveTimeChanges(Properties propToUpdate) {
		// Keys line up with indexTypes by position: archiveTime for batch, archiveTime_Basic for
		// basic and archiveTime_Correl for correl.
		String archiveKeys[] = new String[]{"archiveTime", "archiveTime_Basic", "archiveTime_Correl"};
		if(indexTypeVsDeltaPeriod == null){
			indexTypeVsDeltaPeriod = new Properties();
		}
		boolean deltaModified = false;
		for (int i = 0; i < archiveKeys.length; i++) {
			String key = archiveKeys[i];
			String newVal = propToUpdate.getProperty(key);
			String prevVal = configProperties.getProperty(key);
			try {
				// Only growth is recorded, and only when both old and new values exist: going from
				// 32 to 40 stores midnight eight days ahead for that type, while a decrease or
				// equal value changes nothing and leaves any earlier delta in place.
				if (newVal != null && prevVal != null) {
					if(Integer.parseInt(newVal) > Integer.parseInt(prevVal)){
						deltaModified = true;
						long deltaVal = getEndOfDayAfter(Integer.parseInt(newVal) - Integer.parseInt(prevVal));
						indexTypeVsDeltaPeriod.setProperty(indexTypes.get(i),deltaVal+"");
						
					}
				}
			} catch (Exception e) {
				// A non-numeric value skips only that key.
				e.printStackTrace();
			}
		}
		// The file is rewritten only when some key grew.
		if(deltaModified){storeDeltaPropToFile(); }
	}

	public void updateIndexConfigVals(Properties configProperties) {
		// Must run before the field is replaced, because it compares the incoming values with the
		// current ones.
		checkArchiveTimeChanges(configProperties);
		this.configProperties = configProperties;
		List tempIndexerList = new ArrayList();
		// The supplied object is stored as is and receives the default indexCleanupLimit of "0"
		// when it has none.
		if (configProperties.getProperty("indexCleanupLimit") == null) {
			this.configProperties.setProperty("indexCleanupLimit", "0");
		}
		String indexPath = configProperties.getProperty("indexPath");
		// A new index path detaches every live indexer, after flushing batch buffers, before the
		// base directory changes; the indexers are closed only after the database update.
		if ((indexPath != null) && (!indexPath.equals(baseIndexDirName))) {
			tempIndexerList = getIndexerListAndClearMap(null);
			baseIndexDirName = indexPath;
		}
		if(isDBUsed()){
			DBUtil.updateIndexConfigVals(configProperties);
		}
		if (tempIndexerList.size() > 0) {
			closeAllTempIndexers(tempIndexerList);
		}
	}

	public Properties getProperties() {
		// Threads flagged for firewall search get the separate firewall properties, which hold at
		// most archiveTime_Basic.
		return (!shdSearchInFWAIndex()) ? configProperties: fwaConfigProperties;
	}

	public void setIndexDirPath(String path) {
		this.baseIndexDirName = path;
	}

	public String getIndexDirPath() {
		return this.baseIndexDirName;
	}

	public void updateIndexDirName(String indexDirName) throws LogSearchException {
		// The same path means no indexers are closed and nothing is written.
		if (indexDirName.equals(baseIndexDirName)) {
			return;//no change
		}
		List tempIndexerList = getIndexerListAndClearMap(null);
		configProperties.setProperty("indexPath", indexDirName);
		baseIndexDirName = indexDirName;
		// Creates the new directory together with any missing parents.
		new File(indexDirName).mkdirs();
		if(isDBUsed()){
			DBUtil.updateIndexPath("indexPath", indexDirName); // No I18N
		}
		closeAllTempIndexers(tempIndexerList);
	}

	/**
	 *
	 * @param indexType
	 * @param excludedDay in the format yyyy-MM-dd
	 */
	public void optimizeCloseOldIndexers(String indexType, String excludedDay) {
		// Only the indexer under this exact key stays in the map; indexers of every other day and
		// every other type are removed and closed.
		String excludedKey = indexType +"#"+ excludedDay;
		closeAllTempIndexers(getIndexerListAndClearMap(excludedKey));
	}

	private List getIndexerListAndClearMap(String excludedDay) {
		// With no live indexers, the batch buffers are not flushed either.
		if (indexerMap.isEmpty()) {
			return new ArrayList();
		}
		try{
			// Pending batch text is flushed into its indexers first, so it is included when they
			// are closed.
			updateDocToIndex();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		List tempLogIndexerList = new ArrayList();
		Iterator indexerIterator = indexerMap.entrySet().iterator();
		while (indexerIterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) indexerIterator.next();
                    String key = (String) entry.getKey();
                    // Matches by suffix: the full key passed by optimizeCloseOldIndexers matches
                    // only itself, while null removes every entry.
                    if (excludedDay != null && key.endsWith(excludedDay)) {
                        continue;
                    }
                    LogIndexer ind = (LogIndexer) entry.getValue();
                    tempLogIndexerList.add(ind);
                    // Removing through the iterator is supported by ConcurrentHashMap and takes
                    // the indexer out of service before the caller closes it.
                    indexerIterator.remove();
		}
		return tempLogIndexerList;
	}

	/**
	 * Synchronized, so two close passes do not overlap.
	 */
	public synchronized void closeAllTempIndexers(List tempLogIndexerList) {
		for (int i = 0; i < tempLogIndexerList.size(); i++) {
			((LogIndexer) tempLogIndexerList.get(i)).closeAllWriters();
		}
	}
        public String getBaseIndexDirName(){
                return this.baseIndexDirName;
        }
        
	public String getBaseIndexDirName(String indexType) {
		if (shdSearchInFWAIndex()) {
			return getFWABaseIndexDirName(indexType);
		} else {
			// Unknown types fall back to position 0: batch and unknown types use the base
			// directory, basic uses base/univindexes and correl uses base/correl.
			int ptr = indexTypes.indexOf(indexType);
			ptr = (ptr < 0) ? 0 : ptr;
			String subdir = indexNames.get(ptr);
			String finalDir = baseIndexDirName;
			if (subdir.length() > 0) {
				finalDir = baseIndexDirName + File.separator + subdir;
			}
			return finalDir;
		}
	}

	public void setLastArchivedTime(String indexType, long lastArchivedTime) {
		lastArchivedTimeMap.put(indexType, lastArchivedTime);
	}

	public long getLastArchivedTime(String indexType) {
		Object time = lastArchivedTimeMap.get(indexType);
		// Without a recorded time, the current time is returned.
		if (time == null) { //default value will be current time
			return System.currentTimeMillis();
		} else {
			return ((Long) time).longValue();
		}
	}

	/**
	 * Cleanup indexes older than cleanupDays through the index file details in the DB.
	 */
	public void cleanupIndexesByDB(int cleanupDays) {
		DBUtil.deleteFromIndexFileDetails(cleanupDays);
	}

	public void cleanupIndexesByFiles(int cleanupDays) {
		// cleanupTime is in epoch seconds, so 30 days gives now minus 2,592,000 seconds.
		long cleanupTime = System.currentTimeMillis() / 1000 - (cleanupDays) * 24 * 60 * 60;
		for (int i = 0; i < indexTypes.size(); i++) {
			String indexType = indexTypes.get(i);
			String indexDirName = getBaseIndexDirName(indexType);
			if (!(new File(indexDirName).exists())) {
				continue;
			}
			File coldDir = new File(indexDirName + File.separator + "cold");
			// The cold directory is cleaned for any value of cleanupDays.
			if (coldDir.exists()) {
				deleteFiles(coldDir, cleanupTime);
			}
			if (cleanupDays > 7) { //the hot directory is cleaned only when cleanupDays exceeds 7.
				File hotDir = new File(indexDirName + File.separator + "hot");
				if (hotDir.exists()) {
					deleteFiles(hotDir, cleanupTime);
				}
			}
		}
	}

	public int getArchiveTime(String indexType) {
		if ("basic".equals(indexType)) {
			// A missing property makes Integer.parseInt throw NumberFormatException; unknown types
			// read the batch key archiveTime.
			return Integer.parseInt(configProperties.getProperty("archiveTime_Basic"));
		} else if ("correl".equals(indexType)) {
			return Integer.parseInt(configProperties.getProperty("archiveTime_Correl"));
		} else {
			return Integer.parseInt(configProperties.getProperty("archiveTime"));
		}
	}

	/**
	 * Deletes the files whose name prefix before the first "_" is a time not after the cleanup time.
	 *
	 * @param indexDir		The directory which has the files to be deleted
	 * @param cleanupTime   The indexes whose time prefix is up to this time (in seconds) are deleted
	 */
	private void deleteFiles(File indexDir, long cleanupTime) {
		final long cleanupDate = cleanupTime;
		File[] filesToBeDeleted = indexDir.listFiles(new FileFilter() {
			public boolean accept(File f) {
				// Only names with a non-empty prefix before the first underscore are considered;
				// the prefix is read as epoch seconds, so 100_x is deleted for any cleanupTime of
				// 100 or more, and a non-numeric prefix throws NumberFormatException out of
				// listFiles.
				if (f.getName().indexOf("_") > 0 && Long.parseLong(f.getName().substring(0, f.getName().indexOf("_"))) <= cleanupDate) {
					return true;
				}
				return false;
			}
		});
		for (int i = 0; i < filesToBeDeleted.length; i++) {
			deleteFiles(filesToBeDeleted[i]);
		}
	}
	 /*
     Deletes the given file, or the directory with all its contents
     */

	public void deleteFiles(File fileName) {
                    deleteFiles(fileName, Boolean.valueOf(false));
	  }

		 public void deleteFiles(File fileName, Boolean printSubFileNames) {
				 // Contents are deleted depth-first before the entry itself, because File.delete
				 // cannot remove a directory that still has children.
				 if (fileName.isDirectory()) {
						 File[] subFiles = fileName.listFiles();
						 // Logging covers only this level, because the recursive calls use the
						 // non-logging variant.
						 if (printSubFileNames) {
								 for(int i=0;i<subFiles.length;i++) {
										 deleteFiles(subFiles[i]);
										 LOGGER.log(Level.INFO, " File {0} at {1} is deleted", new Object[] {subFiles[i], fileName}); 
								 }
						 }else{
								 for(int i=0;i<subFiles.length;i++) {
										deleteFiles(subFiles[i]);
								 }
						 }
				 }
				 // Failures are not reported; File.delete just returns false.
				 fileName.delete();
		 }

	    /**
	     * Adds the keyVal for fieldsMap.
	     * FieldsMap is logType vs Fields for that logType.
	     *
	     *@param key keyName
	     *@param fields List of fields
	     */

	    public void addFieldNameMapValues(String key, List fields)
	    {
	          // Changes the underlying map, so read-only views from getFieldNameMap see the new
	          // entry.
	          this.typeVsIndexedFieldsMap.put(key,fields);
	    }

	    public void setFieldNameMap(HashMap<String, List> fieldNameMap)
	    {
	          // Replaces the map reference, so views obtained earlier keep showing the previous
	          // map.
	          this.typeVsIndexedFieldsMap = fieldNameMap;
	    }

        public Map<String, List> getFieldNameMap()
        {
              return Collections.unmodifiableMap(this.typeVsIndexedFieldsMap);
        }

	private HashMap<String, List<String>> typeVsViewFieldsMap=new HashMap<String, List<String>>();
	public void addViewFieldsForType(String type,List<String> viewFields)
	{
		// Overwrites any earlier list for the same type.
		typeVsViewFieldsMap.put(type, viewFields);
	}
	
	public Map<String, List<String>> getTypeVsViewFieldsMap()
	{
		return Collections.unmodifiableMap(typeVsViewFieldsMap);
	}	 
	 private String[] logTypeFieldNames = new String[0];

	    public void setLogTypeFieldNames(String[] fNames)
	    {
	           this.logTypeFieldNames = fNames;
	    }

	    public String[] getLogTypeFieldNames()
	    {
	          return this.logTypeFieldNames;
	    }


		public void setMaxClauseCount(int val){
			// Changes a static Lucene limit, so it applies to every BooleanQuery in the JVM.
			BooleanQuery.setMaxClauseCount(val);
		}

		public void closeWritersForDay(String indexType, String date){
			// Removing before closing means later lookups for this day build a fresh indexer
			// instead of receiving the one being closed.
			LogIndexer indexer = indexerMap.remove(indexType + "#" + date);
			if(indexer != null){
				indexer.closeAllWriters();
			}
		}
		private HashMap<String,List<String>> aliasFieldNamesMap=new HashMap<String,List<String>>();
		public HashMap<String,List<String>> getAliasFieldNamesMap()
		{
			// Returns the live map, not a copy.
			return aliasFieldNamesMap;
		}
		
		
		public void setAliasFieldNamesMap(HashMap<String,List<String>> map)
		{
			this.aliasFieldNamesMap = map;
		}
    private String uniqueIdStaticStr = "";
    public String getUniqueIdStaticStr()
    {
        return this.uniqueIdStaticStr;
    }
    public void setUniqueIdStaticStr(String uniqueIdStaticStr)
    {
        this.uniqueIdStaticStr = uniqueIdStaticStr;
    }

    public long getDeltaPeriod(String indexType) {
        // Returns the stored epoch-millisecond value for the type, or 0 when there is none or it
        // cannot be parsed.
        long deltaPeriod = 0;
        //check if there have been archive time increase.
        if (indexTypeVsDeltaPeriod != null) {
            String val = indexTypeVsDeltaPeriod.getProperty(indexType);
            if (val != null) {
                try {
                    deltaPeriod = Long.parseLong(val);
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
        return deltaPeriod;
    }

    public void resetDeltaPeriod(String indexType) {
        //check if there have been archive time increase.
        if (indexTypeVsDeltaPeriod != null) {
            indexTypeVsDeltaPeriod.remove(indexType);
            File deltaFile = new File(baseIndexDirName,deltaFileName);
            // An empty table deletes the file; otherwise the remaining entries are written back.
            if (indexTypeVsDeltaPeriod.size() == 0) {
                deltaFile.delete();
            } else {
                storeDeltaPropToFile();
            }
        }
    }

    private void storeDeltaPropToFile() {
        // Locks this instance so concurrent writes of deltaPeriod.txt do not interleave; each
        // write replaces the file with the whole table.
        synchronized (this) {
            FileOutputStream fos = null;
            try {
             fos = new FileOutputStream(new File(baseIndexDirName,deltaFileName));
                indexTypeVsDeltaPeriod.store(fos, "modified on " + System.currentTimeMillis()); //No I18N
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.flush();fos.close();
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
    }
    /**
     * Field initializers run before the constructor body, so this name is already set when the
     * constructor loads the file.
     */
    private String deltaFileName = "deltaPeriod.txt";
    private synchronized void loadIndexTypeVsDeltaPeriod() {
        File deltaFile = new File(baseIndexDirName,deltaFileName);
        if (deltaFile.exists()){
            Properties temp = new Properties();
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(deltaFile);
                temp.load(fis);
                // The table is replaced only after a full load; on a read failure the previous
                // value, normally null, stays.
                indexTypeVsDeltaPeriod = temp;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException ex) {
                    java.util.logging.Logger.getLogger(LogIndexingAPI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
                }
            }
        }
    }
	
	public boolean shdSearchInFWAIndex(){
                // Reads this thread's value only; other threads keep their own.
                return isFirewallSearch.get();
	}

	public void searchInFWAIndex(boolean status){
                isFirewallSearch.set(status);
	}

    private final Properties fwaConfigProperties = new Properties();
    /**
     * Static, so the firewall location is shared by all threads and instances; it starts as the
     * current directory.
     */
    private static String fwaIndexDir = "."+File.separator; // No Upak

    public void initFWAConfigProperties(String archiveTimeBasic, String fwaIndexLocation){
       if (archiveTimeBasic != null) {
          fwaConfigProperties.put("archiveTime_Basic", archiveTimeBasic);
       }
       fwaIndexDir = fwaIndexLocation;
    }

    public static String getFWABaseIndexDirName(String type) {
       // Batch indexes sit directly in the firewall directory; every other type uses its
       // univindexes subdirectory.
       return (!"batch".equals(type)) ? fwaIndexDir + File.separator +"univindexes" : fwaIndexDir;
    }

    public static String getFWABasedIndexDir(){
       return fwaIndexDir;
    }

	private Set<String> numericSearchFields = new HashSet();

	public Set<String> getNumericSearchFields() {
		return Collections.unmodifiableSet(numericSearchFields);
	}

	public void setNumericSearchFields(Collection coll) {
		// Adds to the existing set rather than replacing it; a null collection throws
		// NullPointerException.
		this.numericSearchFields.addAll(coll);
	}
        public String[] getDefaultMessageFields() {
            // Returns the shared array itself.
            return defaultMessageFields;
        }
}
