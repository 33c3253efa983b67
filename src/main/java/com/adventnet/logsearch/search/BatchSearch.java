/*
 * Runs paged, time-bounded searches for log records over a list of Lucene index directories and
 * estimates how many records match in all. searchResults builds a query from the LuceneCriteria
 * and turns the time range into a filter. It then walks the directories forward or backward,
 * handing each matched document to FilterResult or RAMFilterResult, which add rows to a shared
 * BatchResult until a page is full. The fields pageLength, realDocsCount, storedIndexID,
 * storedDocID and approxCount are loaded at the start of each searchResults call and updated by
 * the walkers, so they carry state between the steps of one call. The approximate total comes from
 * term-frequency estimates over the indexed terms (getApproxCountOfDoc and its helpers), scaled up
 * for compressed directories that are never opened for counting.
 */
package com.adventnet.logsearch.search;

import com.adventnet.logsearch.LogSearchException;
import com.adventnet.logsearch.index.api.LogIndexingAPI;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.automaton.Automaton;
import org.apache.lucene.util.automaton.CompiledAutomaton;

public class BatchSearch {

	/**
	 * Number of result rows that fills a page; the walkers stop once BatchResult's search count
	 * reaches it.
	 */
	private int pageLength = 0;
	/**
	 * Directory position of the furthest document recorded so far, counted from the end of the
	 * directory array (position 0 is the last element). It is returned to the caller in
	 * BatchResult and passed back on the next call.
	 */
	private int storedIndexID = -1;
	/**
	 * Lucene doc id of the furthest recorded document within storedIndexID, or -1 when none has
	 * been recorded.
	 */
	private int storedDocID = -1;
	/**
	 * realDocsCount is the number of results up to the stored position. approxCount is the running
	 * estimate of all matches, reported through BatchResult.
	 */
	private int realDocsCount,  approxCount;
	/**
	 * Becomes true when the query string is made only of NOT clauses on fields. The query then
	 * matches every document, and the walkers drop each document whose log type appears as
	 * LOGTYPE:<type> in the criteria's field string.
	 */
	private boolean fieldQueryOnlyWithNOT = false;
	private static final Logger LOGGER = Logger.getLogger(BatchSearch.class.getName());
	/**
	 * Index category passed to SearchData.getIndexDir, IndexReaderHandler and LogIndexingAPI so
	 * that all lookups use the batch indexes.
	 */
	private static String indexType = "batch";
	
	/**
	 * Formats epoch seconds as yyyy-MM-dd in the JVM default time zone; for example, 86400 gives
	 * 1970-01-02 under UTC.
	 */
	public static String getDateValue(long seconds)
	{
	
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
		String dateVal= sdf.format(new Date(seconds*1000));
		return dateVal;
	}

	/**
	 * Estimates matches across searchDirs by opening at most the first two directories and
	 * extrapolating to the rest. Example with no compressed files: 5 dirs, a sampled sum of 100,
	 * prevCount 0 and exactCountCalculatedDirs 0 give 100 + 100*3/2 = 250. If one of the two
	 * sampled entries is a .gz and the other gives 100, the result is 100 + 100*2/2 = 200, then
	 * 200 + 200*1/(3*4) = 216.
	 */
	public long getBatchApproxCountForDirs(String[] searchDirs, LuceneCriteria lCriteria, long prevCount, int exactCountCalculatedDirs){
		long apprCount = 0;
		IndexSearcher searcher = null;
		IndexReader reader = null;
		IndexReaderHandler readerHandler = IndexReaderHandler.getInstance();
		int gzFileCount = 0;
		int totalDirs = searchDirs.length;
		int dirLimit = Math.min(2, totalDirs);
		JSONCriteriaHandler jsonHandler = lCriteria.getJsonCritHandler();
		for (int i = 0; i < dirLimit; i++) {
			String dirName = searchDirs[i];
			LOGGER.log(Level.FINE, "Dir to find approx count : {0}", dirName);
			// Compressed directories are only counted here, never opened; their share is added by
			// the scaling after the loop.
			if (dirName.endsWith(".gz") || dirName.endsWith(".zip")) {
				gzFileCount++;
			} else {
				searcher = readerHandler.getIndexSearcher(dirName, indexType);
				reader = searcher.getIndexReader();
				if (reader != null) {
					try {
						if(jsonHandler != null)
						{
							// With a JSON criteria handler, the estimate comes from that handler.
							// It is passed -1 as the doc number, the value getApproxCountOfDoc
							// treats as the whole index, and 250 as the cap.
							apprCount = apprCount + jsonHandler.getApproxCount(reader, -1, 250);
						}
						else
						{
							// Caps the index estimate at 400 per document slot in the index
							// (maxDoc * 400).
							apprCount = apprCount + getApproxCountOfIndex(reader, lCriteria, (reader.maxDoc() * 400));
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Releases the searcher through the handler even when estimating throws,
						// so every directory opened here is released before the next one.
						readerHandler.closeSearcher(dirName);
					}
				}
			}
		}
		
		// prevCount holds estimates already made for earlier directories and joins the sample
		// before scaling.
		apprCount = apprCount + prevCount;
		// Scales the sample by (unsampled, uncompressed dirs) / (dirs measured so far). A further
		// third per compressed file is then added, relative to the directories that gave counts.
		if (apprCount > 0 && (exactCountCalculatedDirs + dirLimit) > 0 && totalDirs + exactCountCalculatedDirs > gzFileCount) {
			apprCount = (int) (apprCount + (apprCount * (totalDirs - dirLimit - gzFileCount)) / (exactCountCalculatedDirs + dirLimit));
			if (gzFileCount > 0) {
				int foundForDirs = totalDirs + (exactCountCalculatedDirs) - gzFileCount;
				apprCount = (int) (apprCount + (apprCount * (gzFileCount)) / (3 * foundForDirs));
			}
		} else if (exactCountCalculatedDirs == 0 && gzFileCount > 0) {
			apprCount = (300 * ( gzFileCount)) / 3;
		}
		LOGGER.log(Level.FINER, "ApproxCount = {0} for Dirs", new Object[]{apprCount, Arrays.asList(searchDirs)});
		return apprCount;
	}

	/**
	 * Turns the criteria into a Lucene Query. A direct query is parsed as given against MSGFIELD;
	 * otherwise getLuceneQuery assembles a string that is parsed against FIELD. On a parse error
	 * the stack trace is printed and the method returns whatever query was set before the error,
	 * which is null if parsing itself failed.
	 */
	public Query getBatchQueryFromLCriteria(LuceneCriteria lCriteria) {
		String[] fields = null;
		String queryStr =null;
		if (lCriteria.isDirectQuery()){
			fields = new String[]{"MSGFIELD"};
			queryStr = lCriteria.getBaseQuery();
		} 
		else {
			fields = new String[]{"FIELD"};
			queryStr = getLuceneQuery(lCriteria).trim();
		}

		
		QueryParser parser = LogSearchAPI.getQueryParserInstance(fields, false);
		parser.setDefaultOperator(lCriteria.getParserOperator()); // we can also use MultiFieldQueryParser for multi fied query (OR/AND)
		// Rewrites a bare "(*)" group into the match-all syntax "(*:*)" so the parser accepts it.
		queryStr = queryStr.replace("(*)", "(*:*)");

		LOGGER.log(Level.FINER, "Lucene Query String is :: {0}", queryStr);

		Query query = null;
		try {
			if (queryStr.length() > 0) {
				// The pattern accepts only optional parentheses around clauses of the form "NOT
				// term" whose term does not start with a colon, such as "(NOT LOGTYPE:s)". Such a
				// query matches all documents here, and the exclusion is applied per document in
				// the walkers.
				if(queryStr.matches("(\\(\\s*)*(NOT\\s[^\\:]\\S+\\s*)*(\\)\\s*)*")) {
					query = new MatchAllDocsQuery(); // On NOT Query returning all docs and filter it based on facet result. 
					fieldQueryOnlyWithNOT = true;

				} else {
					query = parser.parse(queryStr);
				}

				Pattern pattern = LogSearchAPI.NOT_SYMBOL_PATTERN;
				Matcher m = pattern.matcher(queryStr);
				// When the NOT symbol pattern occurs, a new query requires match-all and adds
				// every top-level clause of the parsed query as MUST_NOT, whatever its original
				// occur. The parsed query must therefore be a BooleanQuery.
				if (m.find()) {
					BooleanQuery boo=new BooleanQuery();
					boo.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);  // MatchAllDocs Query for NOT Query
					BooleanClause[] clauses = ((BooleanQuery)query).getClauses();
					for(BooleanClause c : clauses)
					{
						boo.add(c.getQuery(),BooleanClause.Occur.MUST_NOT);

					} 
					query = boo;  
				}
			} else {
				query = new MatchAllDocsQuery();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return query;
	}

	/**
	 * Builds a filter for documents whose time span overlaps [startTime, endTime]: STARTTIME <=
	 * endTime and ENDTIME >= startTime, both inclusive. TermRangeQuery compares bytes, so
	 * SearchData.getFormatedTime must give strings that sort like the times they encode.
	 */
	public Filter getQueryFilter(long startTime, long endTime) {
	
		TermRangeQuery rangeQry1 = new TermRangeQuery("STARTTIME", null, new BytesRef(SearchData.getFormatedTime(endTime).getBytes()),
				true, true);
		TermRangeQuery rangeQry2 = new TermRangeQuery("ENDTIME", new BytesRef(SearchData.getFormatedTime(startTime).getBytes()), null,
				true, true);

		BooleanQuery booQry = new BooleanQuery();
		booQry.add(rangeQry1, BooleanClause.Occur.MUST);
		booQry.add(rangeQry2, BooleanClause.Occur.MUST);

		Filter filter = new QueryWrapperFilter(booQry);
		LOGGER.log(Level.FINER, "Time Query is {0}", booQry);
		return filter;
	}

	/**
	 * Forward-search form; searchPrev defaults to false.
	 */
	public BatchResult searchResults(LuceneCriteria lCriteria, int pageLength, int indexID, int docID, int rowIdentifier, int storedIndexIDVal, int storedDocIDVal,
			int prevDocTotal, int currentTotal, int approxTot) throws LogSearchException
	{
		return searchResults(lCriteria,pageLength,indexID,docID,rowIdentifier,storedIndexIDVal,storedDocIDVal,prevDocTotal,currentTotal,approxTot,false);
	}


	public BatchResult searchResults(LuceneCriteria lCriteria, int pageLengthVal, int indexID, int docID, int rowIdentifier, int storedIndexIDVal, int storedDocIDVal,
			int prevDocTotal, int currentTotal, int approxTot, boolean searchPrev) throws LogSearchException
	{
		// No extra per-result fields are collected in this form.
		return searchResults(lCriteria,pageLengthVal,indexID,docID,rowIdentifier,storedIndexIDVal,storedDocIDVal,prevDocTotal,currentTotal,approxTot,searchPrev,new String[0]);
	}
	public BatchResult searchResults(LuceneCriteria lCriteria, int pageLengthVal, int indexID, int docID, int rowIdentifier, int storedIndexIDVal, int storedDocIDVal,
			int prevDocTotal, int currentTotal,int approxTot, boolean searchPrev, String[] moreFields) throws LogSearchException
	{
		// Time criteria element 0 is the start and element 1 the end, both Long milliseconds; they
		// are turned into seconds to pick directories.
		Constraint[] timeCrit = lCriteria.getTimeCriteria();
		long startTimeinSec = ((Long) timeCrit[0].getValue())/1000;
		long endTimeinSec = ((Long) timeCrit[1].getValue())/1000;
		
	        String[] dirToSearch  = SearchData.getIndexDir(startTimeinSec, endTimeinSec,indexType);
		return searchResults(dirToSearch,lCriteria,pageLengthVal,indexID,docID,rowIdentifier,storedIndexIDVal,storedDocIDVal,prevDocTotal,currentTotal,approxTot,searchPrev,moreFields);
	}

	/**
	 * Method which returns the search results depending on the pagelength and indexID, rowIdentifier, docID
	 * @param lCriteria
	 * @param pageLengthVal
	 * @param indexID
	 * @param docID
	 * @param rowIdentifier
	 * @param storedIndexIDVal
	 * @param storedDocIDVal
	 * @param prevDocTotal
	 * @param currentTotal
	 * @param approxTot
	 * @return BatchResult
	 * @throws LogSearchException
	 */
	public BatchResult searchResults(String[] dirToSearch, LuceneCriteria lCriteria, int pageLengthVal, int indexID, int docID, int rowIdentifier, int storedIndexIDVal, int storedDocIDVal,
			int prevDocTotal, int currentTotal, int approxTot, boolean searchPrev, String[] moreFields) throws LogSearchException {

		long searchStartTime = System.currentTimeMillis();
		// Loads the caller's paging state into the instance fields, which forwardSearch and
		// reverseSearch read and update.
		pageLength = pageLengthVal;
		realDocsCount = prevDocTotal;
		storedIndexID = storedIndexIDVal;
		storedDocID = storedDocIDVal;
		approxCount = approxTot;
		Constraint[] timeCrit = lCriteria.getTimeCriteria();

		long startTime = (Long) timeCrit[0].getValue();
		long endTime = (Long) timeCrit[1].getValue();
		
		// With no directory in the time range, an empty BatchResult is returned and none of the
		// count logic below runs.
		if (dirToSearch.length <= 0) {
			LOGGER.log(Level.FINER, "No Search Directory exist in this time range");
			return new BatchResult();
		}
		LOGGER.log(Level.FINER, "Dirs to Search is {0}" , (Arrays.asList(dirToSearch)) );

		Query query = getBatchQueryFromLCriteria(lCriteria);

		LOGGER.log(Level.FINER, "Search Query is {0}", query);

		Filter filter = getQueryFilter(startTime, endTime);

		LOGGER.log(Level.FINER, "Filter Query is {0}", filter);
		// The JSON handler is given the query and filter only once; a criteria that already holds
		// a search query keeps it.
		if(lCriteria.getJsonCritHandler() != null && lCriteria.getSearchQuery() == null)
		{
			lCriteria.setSearchQuery(query);
			lCriteria.setSearchFilter(filter);
		}

		// An all-zero position marks a first forward page. docID becomes Integer.MAX_VALUE, the
		// value forwardSearch also uses for each directory after the first.
		if(indexID == 0 && rowIdentifier == 0 && docID == 0 && !searchPrev) {
			docID = Integer.MAX_VALUE;
		}

		BatchResult batchRes = new BatchResult();

		if(searchPrev)
		{
			reverseSearch(lCriteria, dirToSearch, query, filter, batchRes, indexID, docID, rowIdentifier, currentTotal,  moreFields);
		}
		else
		{
			// forwardSearch stops on a full page only while isEndOfSearch reads false, so the flag
			// starts true here before the walk.
			batchRes.setEndOfSearch(true); 
			forwardSearch(lCriteria, dirToSearch, query, filter, batchRes, indexID, docID, rowIdentifier, currentTotal,  moreFields);
		}

		batchRes.setStoredDocID(storedDocID);
		batchRes.setStoredIndexID(storedIndexID);
		long totalSearchTime = System.currentTimeMillis() - searchStartTime;
		batchRes.setSearchTimeInMillis(totalSearchTime);
		// With no results, the start position echoes the requested one, so the next request
		// resumes from the same point.
		if(batchRes.getSearchCount() == 0)
		{
			batchRes.setStartIndexID(indexID);
			batchRes.setStartDocID(docID);
			batchRes.setStartRowId(rowIdentifier);
		}
		// When no approximate count is wanted, all three counts are returned as zero.
		if(!lCriteria.isApproxCountNeeded()) {
			batchRes.setRealDocsCount(0);
			batchRes.setTotalCount(0);
			batchRes.setApproxCount(0);
			return batchRes;
		}

		// The estimate is never below the exact total, and it is replaced by the total once the
		// search has ended.
		if (batchRes.isEndOfSearch() || (approxCount < batchRes.getTotalCount()) ) {
			approxCount = batchRes.getTotalCount();
		}
		// While more results may exist, the estimate is kept one above the total; for example,
		// total 50 and estimate 50 with the search not ended gives 51.
		if (batchRes.getTotalCount() == approxCount && !batchRes.isEndOfSearch()) {
			approxCount += 1;
		}

		batchRes.setApproxCount(approxCount);
		batchRes.setRealDocsCount(realDocsCount);

		// The end is reported once the count up to the stored position equals the estimate.
		if(batchRes.getRealDocsCount() == batchRes.getApproxCount()){
			batchRes.setEndReached(true);

		}
		return batchRes;
	}

	/**
	 * If more than this many matched documents are still unread in the directory where a page
	 * filled, the rest of that directory is estimated as a whole rather than document by document.
	 */
	private final int docBasedApproxLimit = 100;

	/**
	 *  Performing forward search which is called from searchResults Method
	 * @param lCriteria
	 * @param dirToSearch
	 * @param query
	 * @param filter
	 * @param batchRes - BatchResult Object for getting result and mathing count details
	 * @param indexIndex
	 * @param docNo
	 * @param rowIdentifier
	 * @param currentTotal
	 * @param moreFields
	 * @throws LogSearchException
	 */
	private void forwardSearch(LuceneCriteria lCriteria, String[] dirToSearch, Query query, Filter filter, BatchResult batchRes, int indexIndex, int docNo, int rowIdentifier, int currentTotal, String[] moreFields) throws LogSearchException {
		IndexReader reader = null;
		IndexSearcher searcher = null;
		int rowsLength = 0;
		int currentIndex = 0;
		// Starts at storedDocID so the position checks after the loop still work when no document
		// was read.
		int matchedDocNo     = storedDocID;
		int tempApproxCount = 0;
		boolean breakLuceneLoop = false;
		String lineDelimiter = lCriteria.getLineDelimiter();
		HashMap moreFieldsMap = new HashMap();
		Query rewrittenQuery = null;
		Set<String> highlightFields = Collections.EMPTY_SET;
		// With highlighting, the original search text is parsed against FIELD and passed to
		// FilterResult along with the JSON handler's highlight fields. A parse error leaves
		// rewrittenQuery null.
		if(lCriteria != null && lCriteria.isHighlightResults()){
			String basicQuery = lCriteria.getOrigSearchQuery();
			QueryParser parser = LogSearchAPI.getQueryParserInstance(new String[]{"FIELD"}, false);
			try {
				rewrittenQuery=parser.parse(basicQuery);
			}
			catch(Exception e){
				e.printStackTrace();
			}
			if(lCriteria.getJsonCritHandler()!=null){
				highlightFields=lCriteria.getJsonCritHandler().getHighlightingFieldSet();
			}
		}
		else {
			rewrittenQuery = query;
		}

		int cumulativeCount = 0;
		TimeFilter[] timeFilters=lCriteria.getTimeFilters();
		boolean isTimeFiltered=(timeFilters!=null)?true:false;
		IndexReaderHandler readerHandler=IndexReaderHandler.getInstance();
		// indexIndex counts from the end of the array. With 5 directories and indexIndex 0, the
		// walk starts at array index 4, which is reported as position 5 - 4 - 1 = 0.
		int startSearchDir=dirToSearch.length-indexIndex;

		for(currentIndex=startSearchDir-1;currentIndex>=0;currentIndex--){
			String dir = null;
			try {
				dir = dirToSearch[currentIndex];
				LOGGER.log(Level.FINE, "Dir to search : {0}", dir);
				// A .gz entry is extracted under the base index directory, and the extracted
				// directory is searched in its place.
				if(dir.endsWith(".gz")) {
					dir = SearchData.extractGZFiles(LogIndexingAPI.getInstance().getBaseIndexDirName(indexType), dirToSearch[currentIndex]);
					LOGGER.log(Level.FINE, "Dir after unzip : {0}", dir);
				}
				else if(dir.endsWith(".zip"))
				{
					try
					{
                                            LOGGER.log(Level.INFO, "Found a zip instead of a .gz, trying to extract : {0}", dir);
                                            File fileObject = new File(dir);
                                            String zipIndexName = fileObject.getName();
                                            // Strips ".zip" and extracts into base/warm/<name>;
                                            // for example, "a.zip" goes to base/warm/a. A failure
                                            // is logged and rethrown, and the catch below wraps
                                            // it.
                                            String dirNameWithoutExtn = zipIndexName.substring(0,(zipIndexName.length()-4) );
                                            String warmNameWithoutExtn = LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator+"warm"+File.separator+ dirNameWithoutExtn;
                                            SearchData.extractZipFiles(dir, warmNameWithoutExtn);
                                            dir = warmNameWithoutExtn;
					}
					catch(LogSearchException ex)
					{
						Logger.getLogger(BatchSearch.class.getName()).log(Level.SEVERE, null, ex);
						throw ex;
					}
                                        LOGGER.log(Level.FINE, "Dir after unzip : {0}", dir);
				}

				if(dir==null) {
					LOGGER.warning("Some problem while .gz extraction, dir is nulll");
					continue;
				}

				searcher = readerHandler.getIndexSearcher(dir, indexType);
				reader = searcher.getIndexReader();
				if(reader==null){
					LOGGER.warning("This index might be corrupted or 0b in size");
					continue;
				}

				int hitsLength = 0;
				// docNo is the resume position within this directory and is Integer.MAX_VALUE for
				// every directory after the first. The last argument asks for descending order
				// unless the criteria wants ascending doc ids.
				SearchCollector sCol = new SearchCollector(docNo,reader.numDocs(),!lCriteria.isSearchOnDocIdASC());
				searcher.search(query, filter, sCol);
				hitsLength = sCol.getCurrentlyMatchedDocCount();
				Object[] docIdArrInAscending = sCol.getDocIdArr();

				LOGGER.log(Level.FINER, "{0} docs matched in {1}", new Object[]{hitsLength, dir});
				LOGGER.log(Level.FINER, "Matched DocIds are -- {0}", Arrays.asList(docIdArrInAscending));

				// A directory with no hits is skipped; the finally block still releases it.
				if(hitsLength==0){
					continue;
				}

				//Sorting of docIDs
				if(lCriteria.isSearchOnDocIdASC())
				{
					// The comparator puts larger ids first. Because the loop below reads from the
					// end of the array, the smallest ids are processed first; for example, [3,9,5]
					// becomes [9,5,3] and is read as 3, 5, 9.
					Arrays.sort(docIdArrInAscending, new Comparator(){
						@Override
						public int compare(Object o1, Object o2) {
							int val1 = ((Integer)o1).intValue();
							int val2 = ((Integer)o2).intValue();
							int returnVal = 0;
							if(val2 < val1)
							{
								returnVal = -1;
							}
							else if(val2 > val1)
							{
								returnVal = 1;
							}
							return returnVal;
						}

					});
				}

				docLoop: for (int currentDocId = hitsLength - 1; currentDocId >= 0 ; currentDocId--) {
					// Array elements are Objects, so the id is read back through its string form.
					matchedDocNo = Integer.parseInt(docIdArrInAscending[currentDocId]+"");
					Document doc= null;
					try
					{ 
						doc= searcher.doc(matchedDocNo);   
					}catch(Exception e)
					{ 
						e.printStackTrace();
						continue;
					}
					
					TimeFilter timeFilter=null;
					// A document is kept if its span overlaps any time filter, and the first
					// overlapping filter decides. If the document lies only partly inside that
					// filter, the filter goes to FilterResult. Example: filter 100–200 and
					// document 150–250 overlap, but the document is not inside, so the filter is
					// attached.
					if(isTimeFiltered){
						long docStart=Long.parseLong(doc.get("STARTTIME"));
						long docEnd=Long.parseLong(doc.get("ENDTIME"));
						boolean filterDoc=true;
						for(int ix=0;ix<timeFilters.length;ix++){
							if(docEnd < timeFilters[ix].start || docStart > timeFilters[ix].end) {
								continue;
							}
							if(docStart < timeFilters[ix].start || docEnd > timeFilters[ix].end){
								timeFilter=timeFilters[ix];
							}
							filterDoc=false; break;
						}
						if(filterDoc) {
							continue; //Filter the document from time Range Filter
						}
					}
					
					String msg = doc.get("FIELD");

					// FIELD holds the document's rows, split with lineDelimiter as a regex. Only
					// the row count is used here, later serving as the per-document cap for the
					// index estimate.
					String[] rows = msg.split(lineDelimiter);
					msg = null;
					rowsLength = rows.length;
					String[] logTypeFieldNames = LogIndexingAPI.getInstance().getLogTypeFieldNames();
					LOGGER.log(Level.FINER, "logTypeFieldNames --> {0}", logTypeFieldNames);

					String logType = null;
					// Takes the first non-null value among the configured log type fields,
					// lowercased; "s" is used when none is set.
					for(String typeVal : logTypeFieldNames)
					{
						logType = doc.get(typeVal);

						if(logType != null)
						{
							logType = logType.toLowerCase();
						}

						if(logType != null)
						{
							break;
						}
					}
					LOGGER.log(Level.FINER, "FINAL LOGTYPE GOT : {0}", logType);
					if(logType==null){ logType="s"; }
					// NOT-only queries match every document, so documents of an excluded log type
					// are dropped here.
					if(fieldQueryOnlyWithNOT && lCriteria.getluceneFieldStr().indexOf("LOGTYPE:" + logType) >=0 ) {
						continue;
					}
					int count = 0;
					// The filter result objects add matching rows to batchRes and report how many
					// matched. The 1 marks forward direction, and the position argument uses the
					// same end-based numbering as storedIndexID.
					if(lCriteria.isDirectQuery()){
						RAMFilterResult fResult = new RAMFilterResult(batchRes,doc, lCriteria, pageLength, (dirToSearch.length - currentIndex - 1), matchedDocNo, rowIdentifier, 1, logType);
						if(!fResult.isSearchable()) {
							continue;
						}
						count = fResult.getMatchCount();

					}else{
						FilterResult fResult = new FilterResult(batchRes,doc, lCriteria, pageLength, (dirToSearch.length - currentIndex - 1), matchedDocNo, rowIdentifier, 1,logType,rewrittenQuery,highlightFields);
						if(lCriteria.isMsgFieldAvail()){
							fResult.setMsgField(doc.get("MSGFIELD"));
						}
						if(timeFilter!=null){
							fResult.setTimeFilter(timeFilter);
						}
						count = fResult.getMatchCount();
					}
					
					rows = null;

					LOGGER.log(Level.FINER, "{0} searches found in Document Number={1} (DocArrIndex = {2})", new Object[]{count, matchedDocNo,currentDocId});
					// Extra field values are keyed by the running match count after this document,
					// so each TreeMap orders values by result position. For example, a doc with 3
					// matches and then a doc with 2 are keyed 3 and 5.
					cumulativeCount += count;		
					if ( count > 0 ) {
					        for (int fields = 0; fields < moreFields.length; fields++ ){
						   TreeMap fieldsList = getFieldsMap( moreFieldsMap, moreFields[fields]);
						   fieldsList.put(new Integer(cumulativeCount), doc.get(moreFields[fields]));
						}
					}
					// The page is full. If it ended at or before the stored furthest position, or
					// no count is wanted, the walk stops without estimating, since the earlier
					// estimate still holds.
					if(!batchRes.isEndOfSearch() && batchRes.getSearchCount() >= pageLength) {
						breakLuceneLoop = true;
						batchRes.setPrevIndexName(dir);
						if ((storedIndexID > (dirToSearch.length - currentIndex -1)) 
								|| ( (storedDocID > -1 && matchedDocNo >= storedDocID) 
								&& (storedIndexID >= (dirToSearch.length - currentIndex -1)) )
							|| (!lCriteria.isApproxCountNeeded())) {
							break;
						}

						int totalDocsMatchedInThisIndex = sCol.getAbsoluteCount();
						int docsToBeProcessed = currentDocId;
						LOGGER.log(Level.FINER, "hitsLength ={0} && totalDocsMatchedInThisIndex = {1} && last result got from {2}th Doc", new Object[]{hitsLength, totalDocsMatchedInThisIndex, currentDocId});
						// The estimate starts from the results before the stored position plus
						// this document's matches.
						tempApproxCount = realDocsCount + count;

						// Too many unread documents remain, so they are credited at the index-wide
						// rate. For example, 200 remaining, an index estimate of 1000 and 500 docs
						// matched in total add 200 * 2 = 400.
						if(docsToBeProcessed > docBasedApproxLimit)
						{	
							int currentIndexApproxCount = getApproxCountOfIndex(reader, lCriteria, (reader.maxDoc() * rowsLength));
							tempApproxCount  = (int) (tempApproxCount + (docsToBeProcessed) * ((float) currentIndexApproxCount / totalDocsMatchedInThisIndex));
							sCol=null;
							break;
						}
						// Otherwise each unread document is estimated on its own, capped at 250
						// rows or 500 for log types "t" and "u".
						rowsLength = 250;

						if("t".equals(logType) || "u".equals(logType)) {
							rowsLength = 500;
						}
						// Replaces this document's real count with its estimate, so
						// tempApproxCount becomes realDocsCount plus that estimate.
						tempApproxCount = tempApproxCount + (getApproxCountOfDoc(reader, lCriteria, matchedDocNo, rowsLength) - count);

						{

							Integer id  = -1;
							try{
								// Indices below currentDocId are the documents not yet read,
								// because the loop above runs downward.
								for(int k = 0 ; k < docsToBeProcessed;k++)
								{
									id = Integer.parseInt(docIdArrInAscending[k]+"");
									if(id == null)
									{
										LOGGER.log(Level.WARNING, "ERROR during Doc based Approximation");
										break;
									}
									int tempMatchedDocNo = id.intValue();
									tempApproxCount = tempApproxCount + getApproxCountOfDoc(reader, lCriteria, tempMatchedDocNo, rowsLength);
								}
							}
							catch(Exception exp)
							{
								LOGGER.log(Level.SEVERE, "During Exception.. DocId : {0} ", id);
								exp.printStackTrace();
							}

						}
						break;

					}
					// Only the first document resumes from the given row; later documents start
					// from row 0.
					rowIdentifier = 0;
					// The stored position advances only for a document past the one already
					// recorded. It is skipped at an earlier position, or at the same position with
					// a doc id at or above storedDocID.
					if( ((dirToSearch.length - currentIndex -1) < storedIndexID)
							|| ( ((dirToSearch.length - currentIndex -1) <= storedIndexID) && ( (storedDocID != -1 && matchedDocNo >= storedDocID) || (dirToSearch.length - currentIndex -1) < storedIndexID ) )
						) {
							continue;
						}

					storedDocID = matchedDocNo ;
					// The count up to the new stored position is the earlier pages' total plus the
					// rows on this page.
					realDocsCount = currentTotal + batchRes.getSearchCount();
					storedIndexID = dirToSearch.length - currentIndex - 1 ;	
				}
			}catch(IOException | LogSearchException e){
				throw new LogSearchException(e);
			}catch(Exception e){
				e.printStackTrace();
			}finally {
				try{
					// Handles are released through the handler under this directory name and
					// nulled, so a later failed iteration does not release them again.
					if(searcher != null)
					{
						readerHandler.closeSearcher(dir);
						searcher = null;
					}
					if(reader != null)
					{
						readerHandler.closeSearcher(dir);
						reader = null;
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				 
			}

			if (breakLuceneLoop) { break; }
			// Every directory after the first is read from Integer.MAX_VALUE.
			docNo = Integer.MAX_VALUE;
		}

		batchRes.setMoreFieldsMap(moreFieldsMap);
		if(!lCriteria.isApproxCountNeeded()) { return; }

		// The exact total so far is the earlier pages' total plus this page.
		batchRes.setTotalCount(currentTotal + batchRes.getSearchCount());
		if (batchRes.getSearchCount() == 0){
			approxCount = batchRes.getTotalCount();
			return;
		}

		// A partial page means the walk ran out of results, so the estimate equals the total.
		if (batchRes.getSearchCount() < pageLength) {
			approxCount = batchRes.getTotalCount();
		}
		// Returns when the page ended at or before the stored position; currentIndex is the
		// directory where the walk stopped, or -1 if all directories were read.
		if((storedIndexID > (dirToSearch.length - currentIndex -1))) { return; }

		if(((storedDocID > -1 && matchedDocNo >= storedDocID) && (storedIndexID >= (dirToSearch.length - currentIndex -1)))) { return; }
		
		approxCount = tempApproxCount;
		
		{
			String dir = null;
			int gzFileCount = 0;
			// Steps past the directory where the page filled, since the estimate above already
			// covers it.
			currentIndex--;
			for (; currentIndex >= 0; currentIndex--) {
				try{
					dir = dirToSearch[currentIndex];
					// Compressed directories are counted but not opened; each adds a third of the
					// estimate after the loop.
					if (dir.endsWith(".gz") || dir.endsWith(".zip"))
					{ 
						gzFileCount++; 
						continue; 
					}
					searcher = readerHandler.getIndexSearcher(dir, indexType);
					reader = searcher.getIndexReader();
					if(searcher == null){
						continue;
					}
					CountCollector coll = new CountCollector();
					// An index gets an estimate, capped at 800 per document slot, only if the
					// query matches something in it.
					searcher.search(query, filter, coll);
					int matchingHits=coll.getCount(); 

					if (matchingHits != 0) {
						if(reader != null){
							LOGGER.log(Level.FINE, "Approx count for all index dirs except .gz files : {0}", approxCount);
							approxCount = approxCount + getApproxCountOfIndex(reader, lCriteria, (reader.maxDoc() * 800));
							LOGGER.log(Level.FINE, "Approx count for all index dirs including .gz files : {0}", approxCount);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					 try{
					 if(searcher != null)
					 {
						 readerHandler.closeSearcher(dir);
						 searcher = null;
					 }
					 if(reader != null)
					 {
						 readerHandler.closeSearcher(dir);
						 reader = null;
					 }
					 }
					 catch(Exception e)
					 {
						 e.printStackTrace();
					 }
			         
				}
			}
			if (gzFileCount > 0) {
				// Example: an estimate of 300 with 2 compressed directories becomes 300 + 600/3 =
				// 500.
				approxCount = approxCount + ((approxCount * (gzFileCount)) / 3);
			}
		}
	}
	
	
	/**
	 * Reverse Method which is called from the searchResults Method to search in previous Result
	 * @param lCriteria
	 * @param dirToSearch
	 * @param query
	 * @param filter
	 * @param batchRes
	 * @param indexIndex
	 * @param docNo
	 * @param rowIdentifier
	 * @param currentTotal
	 * @param moreFields
	 * @throws LogSearchException
	 */
	private void reverseSearch(LuceneCriteria lCriteria,String[] dirToSearch, Query query, Filter filter, BatchResult batchRes,int indexIndex, int docNo, int rowIdentifier, int currentTotal, String[] moreFields) throws LogSearchException {
		boolean breakLuceneLoop = false;
		IndexReader reader = null;
		IndexSearcher searcher = null;
		// Row id used to enter every document after the first one read.
		int defaultRowId = 1000;
		String lineDelimiter = lCriteria.getLineDelimiter();
		int startSearchDir=dirToSearch.length-indexIndex;
		int cumulativeCount = 0;
		TimeFilter[] timeFilters=lCriteria.getTimeFilters();
		boolean isTimeFiltered=(timeFilters!=null)?true:false;
		Query rewrittenQuery = null;
		Set<String> highlightFields=Collections.EMPTY_SET;

		if(lCriteria != null && lCriteria.isHighlightResults()){
			String basicQuery = lCriteria.getOrigSearchQuery();
			QueryParser parser = LogSearchAPI.getQueryParserInstance(new String[]{"FIELD"}, false);
			try {
				rewrittenQuery=parser.parse(basicQuery);
			}
			catch(Exception e){
				e.printStackTrace();
			}
			if(lCriteria.getJsonCritHandler()!=null){
				highlightFields=lCriteria.getJsonCritHandler().getHighlightingFieldSet();
			}
		}
		else {
			rewrittenQuery = query;
		}
		HashMap moreFieldsMap = new HashMap();
		IndexReaderHandler readerHandler=IndexReaderHandler.getInstance();
		for(int i=startSearchDir-1;i<dirToSearch.length;i++){
			String dir = null;
			try {

				dir = dirToSearch[i];
				LOGGER.log(Level.FINE, "Dir to search : {0}", dir);
				if(dir.endsWith(".gz")) {
					dir = SearchData.extractGZFiles(LogIndexingAPI.getInstance().getBaseIndexDirName(indexType), dir);
					LOGGER.log(Level.FINE, "Dir after unzip : {0}", dir);
				}
				else if(dir.endsWith(".zip")) {
					String zipIndexName = new File(dir).getName();
					String warmNameWithoutExtn = LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator+"warm"+File.separator+ zipIndexName.substring(0, zipIndexName.length()-4);
					SearchData.extractZipFiles(dir, warmNameWithoutExtn);
					dir = warmNameWithoutExtn;
				}

				searcher = readerHandler.getIndexSearcher(dir, indexType);
				reader = searcher.getIndexReader();
	
				if(searcher == null || reader==null){
					continue;
				}
				int hitsLength = 0;
				// The order flag is passed as is, the reverse of forwardSearch.
				SearchCollector sCol = new SearchCollector(docNo,reader.numDocs(),lCriteria.isSearchOnDocIdASC());
				searcher.search(query, filter, sCol);
				hitsLength = sCol.getCurrentlyMatchedDocCount();
				Object[] docIdArrInAscending = sCol.getDocIdArr();

				LOGGER.log(Level.FINER, "{0} documents Matching in {1}", new Object[]{hitsLength,dir});
				LOGGER.log(Level.FINER, "Matched DocIds are {0}", Arrays.asList(docIdArrInAscending));

				// After an empty directory, the next one is read from doc 0 and row 1000.
				if(hitsLength==0){ 
					docNo=0; 
					rowIdentifier=defaultRowId; 
					continue; 
				}
				//Sorting of docIDs
				if(lCriteria.isSearchOnDocIdASC())
				{
					// Same descending order as in forwardSearch, but here the array is read from
					// index 0, so the largest ids come first.
					Arrays.sort(docIdArrInAscending, new Comparator(){
						@Override
						public int compare(Object o1, Object o2) {
							int val1 = ((Integer)o1).intValue();
							int val2 = ((Integer)o2).intValue();
							int returnVal = 0;
							if(val2 < val1)
							{
								returnVal = -1;
							}
							else if(val2 > val1)
							{
								returnVal = 1;
							}
							return returnVal;
						}

					});
				}

				for(int j =0 ; j < hitsLength;j++){
					int matchedDocNo=((Integer)docIdArrInAscending[j]).intValue();
					Document doc= null;
					try{
						doc= searcher.doc(matchedDocNo);
					}
					catch(Exception e){
						e.printStackTrace();
						continue;
					}
					
					TimeFilter timeFilter=null;
					if(isTimeFiltered){
						long docStart=Long.parseLong(doc.get("STARTTIME"));
						long docEnd=Long.parseLong(doc.get("ENDTIME"));
						boolean filterDoc=true;
						for(int ix=0;ix<timeFilters.length;ix++){
							if(docEnd < timeFilters[ix].start || docStart > timeFilters[ix].end) {
								continue;
							}
							if(docStart < timeFilters[ix].start || docEnd > timeFilters[ix].end){
								timeFilter=timeFilters[ix];
							}
							filterDoc=false; 
							break;
						}
						if(filterDoc) {
							continue;
						}
					}
					
					String msg = doc.get("FIELD");
					String[] rows = msg.split(lineDelimiter);
					msg = null;
					String[] logTypeFieldNames = LogIndexingAPI.getInstance().getLogTypeFieldNames();
					String logType = null;
					for(String typeVal : logTypeFieldNames)
					{
						logType = doc.get(typeVal); 
	
						if(logType != null)
						{
							logType = logType.toLowerCase();
						}	
						if(logType != null)
						{
							break;
						}
					}
					if(logType==null){ 
						logType="s";
					}
	
					if(fieldQueryOnlyWithNOT && lCriteria.getluceneFieldStr().indexOf("LOGTYPE:" + logType) >=0 ) {
						continue;
					}
					int count=0;
					if(lCriteria.isDirectQuery()){
						// The -1 marks backward direction for the filter result.
						RAMFilterResult fResult = new RAMFilterResult(batchRes,doc,lCriteria,pageLength,(dirToSearch.length-i-1),matchedDocNo,rowIdentifier,-1,logType);
						if(!fResult.isSearchable()){ 
							continue; 
						}
						count = fResult.getMatchCount();
					}
					else{
						FilterResult fResult = new FilterResult(batchRes,doc,lCriteria,pageLength,(dirToSearch.length-i-1),matchedDocNo,rowIdentifier,-1,logType,rewrittenQuery,highlightFields);
						if(lCriteria.isMsgFieldAvail()){
							fResult.setMsgField(doc.get("MSGFIELD"));
						}
						if(timeFilter!=null){
							fResult.setTimeFilter(timeFilter);
						}
						count = fResult.getMatchCount();
					}
					
					rows = null;
					cumulativeCount += count;
					if ( count > 0 ) {
					        for (int fields = 0; fields < moreFields.length; fields++ ){
						   TreeMap fieldsList = getFieldsMap( moreFieldsMap, moreFields[fields]);
						   fieldsList.put(new Integer(cumulativeCount), doc.get(moreFields[fields]));
						}
					}
					// Backward paging stops as soon as the page is full and does not estimate.
					if(batchRes.getSearchCount() >= pageLength){
						breakLuceneLoop = true;
						batchRes.setPrevIndexName(dir);
						break;
					}
					// Later documents are entered at the default row id instead of the given one.
					rowIdentifier = defaultRowId;
				}
			}catch(IOException | LogSearchException e){
				throw new LogSearchException(e);
			}catch(Exception e){
				e.printStackTrace();
			}finally {
				try
				{
				if(searcher != null)
				{
					readerHandler.closeSearcher(dir);
					searcher = null;
				}
				if(reader != null)
				{
					readerHandler.closeSearcher(dir);
					reader = null;
				}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			if(breakLuceneLoop) { break; }
			// Directories after the first are read from doc 0.
			docNo = 0;
		}
		batchRes.setMoreFieldsMap(moreFieldsMap);
		if(!lCriteria.isApproxCountNeeded()) { return; }

		// Sets the total to the count before the page being shown. For example, with pageLength
		// 25, a currentTotal of 50 gives 25 and 60 gives 50.
		if(currentTotal%pageLength==0) {
			batchRes.setTotalCount(currentTotal - pageLength);
		}else {
			batchRes.setTotalCount(currentTotal - (currentTotal % pageLength));
		}
		return;
	}

 	/**
 	 * Returns the TreeMap for a field, creating and storing an empty one on first use.
 	 */
 	private TreeMap getFieldsMap( HashMap moreFieldsMap, String fieldName){
	    if (moreFieldsMap.get(fieldName) == null) {
               moreFieldsMap.put(fieldName, new TreeMap());
            }
            return (TreeMap)moreFieldsMap.get(fieldName);
	}

	/**
	 * Method which generates the search query string from the LuceneCriteria
	 * @param lCriteria
	 * @return
	 */
	private String getLuceneQuery(LuceneCriteria lCriteria) {
		StringBuilder buff = new StringBuilder();
		String resourceStr = lCriteria.getResourceStr();
		String searchStr = lCriteria.getSearchStr();
		String logTypeStr = lCriteria.getLogTypeStr();
		String luceneFieldStr = lCriteria.getluceneFieldStr();
		String msgFieldStr = lCriteria.getMsgFieldStr();
		LOGGER.log(Level.FINER, "resourceStr is {0}", resourceStr);
		LOGGER.log(Level.FINER, "searchStr is {0}", searchStr);
		LOGGER.log(Level.FINER, "logTypeStr is {0}", logTypeStr);
		LOGGER.log(Level.FINER, "luceneFieldStr is {0}", luceneFieldStr);
		LOGGER.log(Level.FINER, "msgFieldStr is {0}", msgFieldStr);

		// With every part empty, an empty string is returned, and the caller then uses match-all.
		if(resourceStr.length() == 0 && searchStr.length() == 0 && logTypeStr.length() == 0 && luceneFieldStr.length() == 0 && msgFieldStr.length() == 0) {
			return buff.toString();
		}
		if(resourceStr.length() > 0) {
			buff.append("(");
			buff.append(resourceStr);
			buff.append(")");
			buff.append(" ");
			buff.append(" AND ");
		}

		if(searchStr.length() > 0) {
			buff.append("(");
			buff.append(searchStr);
			buff.append(")");
			buff.append(" ");
			buff.append(" AND ");
		}

		if(logTypeStr.length() > 0) {
			// With more than one log type criterion, the previous " AND " becomes " OR "; for
			// example, "(r)  AND " turns into "(r)  OR (lt)  AND ".
			if(lCriteria.getLogTypeCritLength() > 1)
			{
				if(buff.length() > 5)
				{
					buff.replace(buff.length()-5, buff.length(), " OR ");
				}
			}
			buff.append("(");
			buff.append(logTypeStr);
			buff.append(")");
			buff.append(" ");
			buff.append(" AND ");
		}

		if(luceneFieldStr.length() > 0) {
			// A NOT-only field string loses its parentheses and the " AND " before it. For
			// example, "(r)  AND " plus "(NOT LOGTYPE:s)" gives "(r) NOT LOGTYPE:s".
			if(luceneFieldStr.matches("(\\(\\s*)*(NOT\\s[^\\:]\\S+\\s*)*(\\)\\s*)*")){
				luceneFieldStr=luceneFieldStr.replaceAll("\\(","").replaceAll("\\)","").trim();
				if( buff.length() > 5){
					buff.delete(buff.length()-5,buff.length());
				}
			}
			buff.append(luceneFieldStr);
			buff.append(" ");
			buff.append(" AND ");
		}
		if(msgFieldStr.length() > 0) {
			// A message part starting with NOT likewise takes the place of the preceding " AND ".
			if(msgFieldStr.startsWith("NOT") && buff.length() > 5) {
				buff.delete(buff.length()-5,buff.length());
			}
			buff.append(msgFieldStr);
			buff.append(" ");
			buff.append(" AND ");
		}

		// At least one part was appended when this line is reached, so the buffer holds at least
		// five characters to cut.
		return buff.substring(0, buff.length() - 5);
	}

	/**
	 * Method which returns the approximate number of records matched for this criteria in particular index
	 * @param reader
	 * @param lCriteria
	 * @param batchCount
	 * @return
	 * @throws LogSearchException
	 */
	private int getApproxCountOfIndex(IndexReader reader,LuceneCriteria lCriteria,int batchCount) throws LogSearchException {
		LOGGER.log(Level.FINER, "Approx by Index Called");
		return getApproxCountOfDoc(reader, lCriteria, -1, batchCount);
	}

	/**
	 * Method which returns the approx count of records matching this search
	 * @param reader
	 * @param lCriteria
	 * @param docNo
	 * @param batchCount
	 * @return
	 * @throws LogSearchException
	 */
	private int getApproxCountOfDoc(IndexReader reader, LuceneCriteria lCriteria, int docNo,int batchCount) throws LogSearchException {

		if(lCriteria.getJsonCritHandler() != null)
		{
			// A JSON handler computes the whole estimate on its own.
			return lCriteria.getJsonCritHandler().getApproxCount(reader, docNo,batchCount);
		}
		int currApproxCount = 0;

		try {

			List resourceValueList = lCriteria.getResourceValueList();
			List logTypeList = lCriteria.getLogTypeList();

			// For Resource apprCount
			int resourceFreq = -1;
			if (resourceValueList.size() > 0) {
				resourceFreq = 0;
				Collections.sort(resourceValueList);
				// The 0 makes getFreqofList sum the frequencies of the listed values.
				resourceFreq = getFreqofList("FIELD", resourceValueList, 0 /* OR operator for each individual criteria */, docNo, reader);
			}
			resourceValueList = null;

			// For LogType apprCount
			int logTypeTermFreq = -1;
			if(logTypeList.size() > 0)
			{
				logTypeTermFreq = getFreqofList("FIELD", logTypeList, 0 /* OR operator for individual criteria and AND operator for combination */, docNo, reader);
			}
			logTypeList = null;

			currApproxCount = ((resourceFreq > -1 && logTypeTermFreq > -1) ? Math.min(resourceFreq, logTypeTermFreq) :  Math.max(resourceFreq, logTypeTermFreq));

			// For searchCriteria apprCount
			int searchFreq = -1;
			Constraint searchCrit = lCriteria.getSearchCriteria();

			if(searchCrit != null)
			{
				searchFreq = getFreqofSearchCrit(searchCrit, reader, docNo, batchCount);
			}

			// From here on, a running estimate of 0 counts as absent, so a new frequency replaces
			// it instead of holding it at 0.
			currApproxCount = ((searchFreq > -1 && currApproxCount > 0) ? Math.min(searchFreq, currApproxCount) : Math.max(searchFreq, currApproxCount));
			searchCrit = null; 

			if(lCriteria.isMsgFieldAvail()){
				int msgFreq = -1;
				Constraint msgCrit = lCriteria.getMsgFieldCriteria();
                if (msgCrit != null) {
                    msgFreq = getFreqofSearchCrit("MSGFIELD", msgCrit, reader, docNo, batchCount);
                }
                msgCrit = null;
				currApproxCount = (msgFreq > -1 && currApproxCount > 0) ? Math.min(msgFreq,currApproxCount) : Math.max(msgFreq,currApproxCount);
				
			}

			if(lCriteria.isDirectQuery()) {   	

				String field = lCriteria.getFieldPart();

				if(!isEmpty(field)) {
					int freq = -1;    	
					String[] analyzedField = getAnalyzedStrArr("FIELD", field);
					Constraint[] cons = new Constraint[analyzedField.length];

					for(int k = 0 ; k < analyzedField.length; k++) {
						// Each analyzed token becomes a condition-4 constraint, which
						// getFreqofSearchConstraint matches as "*token*". Search condition 0 on
						// the group sums them.
						cons[k] = new Constraint("",analyzedField[k],4,null);
					}
					Constraint fieldCrit = new Constraint(cons,0);
					freq = getFreqofSearchCrit("FIELD", fieldCrit, reader, docNo, batchCount);
					fieldCrit = null;
					LOGGER.log(Level.FINER, "Field frequency : {0}", freq);
					currApproxCount = (freq > -1 && currApproxCount > 0) ? Math.min(freq,currApproxCount) : Math.max(freq,currApproxCount);
				}

				String msg = lCriteria.getMessagePart();

				if(!isEmpty(msg)){
					int msgFreq = -1;
					String[] analyzedMsg = getAnalyzedStrArr("MSGFIELD", msg);
					Constraint[] cons = new Constraint[analyzedMsg.length];

					for(int k = 0 ; k < analyzedMsg.length; k++) {
						cons[k] = new Constraint("",analyzedMsg[k],4,null);
					}
					Constraint msgCrit = new Constraint(cons,0);
					msgFreq = getFreqofSearchCrit("MSGFIELD", msgCrit, reader, docNo, batchCount);
					LOGGER.log(Level.FINER, "Message frequency : {0}", msgFreq);
					msgCrit = null;
					currApproxCount = (msgFreq > -1 && currApproxCount > 0) ? Math.min(msgFreq,currApproxCount) : Math.max(msgFreq,currApproxCount);
				}

				HashMap otherFields = lCriteria.getOtherFields();
				if(!otherFields.isEmpty()){
					int otherFreq = -1;
					ArrayList consList = new ArrayList();
					Iterator iter = otherFields.entrySet().iterator();
					while(iter.hasNext())
					{
						Map.Entry e = (Map.Entry)iter.next();
						String[] analyzedField = getAnalyzedStrArr((String)e.getKey(),(String) e.getValue());
						for(int k = 0 ; k < analyzedField.length; k++) {
							consList.add(new Constraint((String) e.getKey(), analyzedField[k], 4, null));
						}
					}
					Constraint cons[] = new Constraint[consList.size()];
					cons = (Constraint[]) consList.toArray(cons);

					Constraint fieldConstraint = new Constraint(cons, 0);

					// A null field name makes each leaf use its own key as the field; the result
					// is scaled by 250 before combining.
					otherFreq = getFreqofSearchCrit(null, fieldConstraint, reader, docNo, batchCount) * 250;
					LOGGER.log(Level.FINER, "Other frequency : {0}", otherFreq);
					cons = null;
					currApproxCount = (otherFreq > -1 && currApproxCount > 0) ? Math.min(otherFreq,currApproxCount) : Math.max(otherFreq,currApproxCount);
				}
			}

			if(lCriteria.getLuceneFieldCrit() != null) {

				Constraint separateFieldCons = lCriteria.getLuceneFieldCrit();
				int separateFieldFreq = -1;
				separateFieldFreq = getFreqofSearchCrit(null, separateFieldCons, reader, docNo, batchCount);
				// The separate field frequency is scaled by 500 before it is combined.
				currApproxCount = (separateFieldFreq > -1 && currApproxCount > 0) ? Math.min(separateFieldFreq*500, currApproxCount) : Math.max(separateFieldFreq*500,currApproxCount);
			}
			// Clamps the result to the range 0..batchCount.
			if(currApproxCount < 0) {
				currApproxCount = 0;
			}else if(currApproxCount > batchCount){
				currApproxCount = batchCount;
			}
		}catch(Exception e){
			e.printStackTrace();
			throw new LogSearchException(e);
		}
		return currApproxCount;
	}

	/**
	 * Method which returns the freq of search criteria
	 * @param cons
	 * @param reader
	 * @param batchCount
	 * @return
	 */
	private int getFreqofSearchCrit(Constraint cons, IndexReader reader, int docNo, int batchCount) {
		try {
			return getFreqofSearchCrit("FIELD", cons, reader, docNo, batchCount);
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}


	/**
	 * Method which returns the freq of search criteria
	 * @param fieldName
	 * @param consAbstract
	 * @param reader
	 * @param docNo
	 * @param batchCount
	 * @return
	 * @throws IOException
	 */
	private int getFreqofSearchCrit(String fieldName, Constraint consAbstract, IndexReader reader, int docNo, int batchCount) throws IOException {
		int termFreq = 0;
		
			int searchCondition = consAbstract.getSearchCondition();
                        


			if(searchCondition != -1 ) {
				Constraint[] consArr = consAbstract.getSearchConstraintArr();

				for (int i = 0; i < consArr.length; i++) {
					int tempFreq = getFreqofSearchCrit(fieldName, consArr[i], reader, docNo, batchCount);
					
					if (i == 0) {
						termFreq = tempFreq;
					} else {
						
						if (searchCondition == 0 ) {
							termFreq += tempFreq;
						} else {							
							termFreq = Math.min(termFreq, tempFreq);
						}
						
					}
				}
			} else {
				// A null field name means the leaf's own key names the field.
				if(fieldName == null){
					fieldName = consAbstract.getKey();
				}
				termFreq = getFreqofSearchConstraint(fieldName, consAbstract, reader, docNo, batchCount);
			}
		
		
		if(termFreq>batchCount){
			termFreq=batchCount;
		}
		
		LOGGER.log(Level.FINER, "Total Freq of Search Criteria is :: {0}", termFreq);

		return termFreq;
	}



	/**
	 * Method which returns the freq of single search criteria
	 * @param fieldName
	 * @param cons
	 * @param reader
	 * @param docNo
	 * @param batchCount
	 * @return
	 * @throws IOException
	 */
	private int getFreqofSearchConstraint(String fieldName, Constraint cons, IndexReader reader, int docNo,int batchCount) throws IOException {
		int termFreq = 0;
		int condition = cons.getCondition();
		String[] analyzedVal = getAnalyzedStrArr(fieldName, (String) cons.getValue());
		
		// A value that yields no tokens is treated as matching up to the cap.
		if(analyzedVal.length < 1){
			return batchCount;
		}	

		if(condition == 3 || condition == 4) {
			if(analyzedVal.length == 1){
				String val = (String) cons.getValue();			
				// A single token matches the raw value as a prefix for condition 3, or as a
				// substring for condition 4; for example, "err" with condition 4 becomes "*err*".
				if(condition == 4 && !val.startsWith("*")){
					val = "*"+val;
				}
				if(!val.endsWith("*")){
					val = val+"*";
				}
				termFreq = getWildCardTermFreq(fieldName, reader, val, docNo); 			

               			return termFreq;
			}
			
			int wildTermFreq = 0;
			// With several tokens, every token but the last must match exactly, and the minimum is
			// taken; the last token is matched as a prefix.
			for(int i = 0; i < analyzedVal.length-1; i++){
				int freq =  getFreqofSearchStr(fieldName, new String[] {analyzedVal[i]}, docNo, reader);
				if(i == 0){
					wildTermFreq = freq;
				}else{
					wildTermFreq = Math.min(wildTermFreq, freq);
				}
			}

			//wildcard query
			String aVal = analyzedVal[analyzedVal.length-1]+"*";
			
			if(!aVal.endsWith("*")){
				aVal = aVal+"*";
			}
			
			termFreq = getWildCardTermFreq(fieldName, reader, aVal, docNo);
			// The exact-token minimum limits the prefix count only when it is positive.
			termFreq = (wildTermFreq > 0) ? Math.min(wildTermFreq, termFreq) : termFreq;     		
		} 
		else {
			termFreq = getFreqofSearchStr(fieldName, analyzedVal, docNo , reader);

			// Conditions 2 and 7 count the complement. For example, a batchCount of 250 and a
			// frequency of 40 give 210.
			if((condition == 2 || condition == 7 ) && termFreq < batchCount){
				termFreq =  batchCount - termFreq;
			}

       		}
		
		LOGGER.log(Level.FINER, "Freq of {0} ::: {1}", new Object[]{cons.getValue(), termFreq});
		return termFreq;
	}

	/**
	 * Method which returns the freq of multiple search criterias
	 * @param fieldName
	 * @param list
	 * @param condition
	 * @param docNo
	 * @param reader
	 * @return
	 */
	private int getFreqofList(String fieldName, List list, int condition, int docNo, IndexReader reader) {
		int searchFreq = 0;

		try {

			for (int i = 0; i < list.size(); i++) {
				String termValue = (String) list.get(i);
				int freq = getFreqofSearchStr(fieldName, getAnalyzedStrArr(fieldName, termValue), docNo, reader);

				if (condition == 0) {
					searchFreq += freq;
				} else {
					if (i == 0) {
						searchFreq = freq;
					} else {
						searchFreq = Math.min(searchFreq, freq);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}  
		return searchFreq;
	}

	/**
	 * Method used for calculating freq of analyzed string 
	 * @param fieldName
	 * @param analyzedStrArr
	 * @param docNo
	 * @param reader
	 * @return
	 */
	public static int getFreqofSearchStr(String fieldName, String[] analyzedStrArr, int docNo, IndexReader reader) throws IOException{
		int phraseFreq = 0;
		Terms fieldTerms = MultiFields.getTerms(reader, fieldName);
		
		if(fieldTerms == null) {
			return 0;
		}
		TermsEnum termsEnum = fieldTerms.iterator(null);
		for(int i = 0; i < analyzedStrArr.length; i++){
			int tempFreq = 0;
			String value = analyzedStrArr[i];
       			
			TermsEnum.SeekStatus stat = termsEnum.seekCeil(new BytesRef(value .getBytes()));

			if(docNo == -1) {
   				if(stat ==  TermsEnum.SeekStatus.FOUND) {
       					long t = termsEnum.totalTermFreq();
       					// A negative total frequency is used as its absolute value.
       					t = (t < 0) ? (t*-1) : t;
       					tempFreq += t;
   				}
			}else if(stat ==  TermsEnum.SeekStatus.FOUND) {
   				DocsEnum docEnum = termsEnum.docs(MultiFields.getLiveDocs(reader), null);
   				if(docNo == docEnum.advance(docNo)){
					tempFreq++;
   				}
			}
			if(i == 0) {
				phraseFreq = tempFreq;
			}
			phraseFreq = Math.min(phraseFreq, tempFreq);
		}

		return phraseFreq;
	}


	/**
	 * Analyze the specific searchTerm and return the analyzed array
	 * even the search String had been analyzed during indexing, so we should analyze the
	 * search string before querying
	 * @param searchStr
	 * @return
	 * @throws IOException
	 */
	public static String[] getAnalyzedStrArr(String fieldName, String searchStr) throws IOException
	{	    	
		List analyzedList = new ArrayList();
		TokenStream ts = LogIndexingAPI.getInstance().getAnalyzer(false).tokenStream(fieldName, new java.io.StringReader(searchStr));
		CharTermAttribute charTermAttribute = ts.addAttribute(CharTermAttribute.class);
		// TokenStream requires reset before incrementToken; the stream is closed in finally.
		ts.reset();
		try
		{
			while (ts.incrementToken())
			{				
				analyzedList.add(charTermAttribute.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(ts!=null)
			{
				try {
					ts.close();
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}
		}
		String arr[] = new String[analyzedList.size()];
		return (String[]) analyzedList.toArray(arr);
	}

	/**
	 * Enumerates the indexed terms of the field that match the wildcard pattern. With docNo -1 it
	 * sums their total frequencies. Otherwise it counts how many matching terms the document
	 * contains, so one document can add more than 1. A field with no terms gives 0.
	 */
	public static int getWildCardTermFreq(String fieldName, IndexReader reader, String value , int docNo) throws IOException {
		int termFreq = 0;
		//Using WildcardQuery
		Automaton automaton = WildcardQuery.toAutomaton(new Term(fieldName, value));
		CompiledAutomaton compiled = new CompiledAutomaton(automaton);
		if(MultiFields.getTerms(reader, fieldName) == null) { return termFreq; }
		TermsEnum termsEnum= compiled.getTermsEnum(MultiFields.getTerms(reader.getContext().reader(), fieldName));
		while(termsEnum.next() != null )
		{
   			if(docNo == -1) {
       				termFreq += termsEnum.totalTermFreq();
   			}else {
       				DocsEnum docEnum = termsEnum.docs(MultiFields.getLiveDocs(reader), null);
       				if(docNo == docEnum.advance(docNo)) {
           				termFreq++;
       				}
   			}
		}
		return termFreq;
	}


	/**
	 * Treats null, empty and whitespace-only strings as empty.
	 */
	private boolean isEmpty(String msg) {
		if(msg == null || msg.length() == 0){
			return true;
		}else{
			for(int i=0 ; i<msg.length() ; i++){
				if(Character.isWhitespace(msg.charAt(i)) == false){
					return false;
				}
			}
		}
		return true;
	}
}
