/*
 * Runs a paged search across an ordered list of index directories and gathers rows, counts and
 * page pointers into one CombinedResult held by the handler. getCorrelSearchResults chooses the
 * directories, either every entry under the hot folder or those covering the criteria's time span.
 * It then seeds the result from the criteria and calls doSearch, which walks the directories in
 * one direction and searches each one through doSearchOnGivenIndex. The walk stops when the page
 * is full or the session flag is no longer alive. When a downward walk fills the page,
 * findCountForRemainingDirs adds an exact or extrapolated count for the directories not yet
 * searched. The result, the directory list, the first-directory flag and the captured filter are
 * all instance state.
 */
package com.adventnet.logsearch.search;

import com.adventnet.logsearch.LogSearchException;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.util.LuceneConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.search.Filter;

public class BaseSearchHandler {

    /**
     * Accumulates rows, counts and page pointers across every directory searched by this handler;
     * all search methods write into this object, and getCorrelSearchResults returns it.
     */
    protected CombinedResult combResult = null;

    public BaseSearchHandler() {
	combResult = new CombinedResult();
    }
    private static final Logger LOGGER = Logger.getLogger(CombinedSearchHandler.class.getName());
    /**
     * Index type passed to every search and count call; it starts as the type at position 1, and
     * getCorrelSearchResults switches it to the type at position 2 before searching.
     */
    private String indexType = LogIndexingAPI.getInstance().getIndexTypeOf(1);

    /**
     * This method sets initial details into <code>combResult</code> object.
     *
     * @param combinedCrit <code>CombinedCrtieria</code> object.
     */
    protected void setInitialDetailsToResult(CombinedCriteria combinedCrit) {

	// The previous page's pointers are carried over so that a search which finds nothing still
	// reports where the last page was.
	combResult.setPrevStartIndexId(combinedCrit.getPrevStartIndexId());
	combResult.setPrevEndIndexId(combinedCrit.getPrevEndIndexId());

	// When paging forward with an approximate count and a partial-count pointer already set, the
	// partial exact count is reported as it is: partial 120 with basic count 400 gives 120, while
	// the else branch would give 400.
	if ((combinedCrit.isForwardSearch() && combinedCrit.getRequiredCountType() != LuceneConstants.SearchCount.EXACT) && combinedCrit.getBasicPartialCountIndexPtr() > 0) {

	    combResult.setBasicSearchCount(combinedCrit.getBasicPartialExactCount());
	} else {
	    LOGGER.log(Level.FINER, "At Init, setting BasicSearchCount as {0}", combinedCrit.getBasicSearchCount());
	    combResult.setBasicSearchCount(Math.max(combinedCrit.getBasicSearchCount(), combinedCrit.getBasicPartialExactCount()));
	}

	// The partial count and its pointer are copied so that doSearchOnGivenIndex and
	// findCountForRemainingDirs can add to them.
	combResult.setPartialBasicExactCount(combinedCrit.getBasicPartialExactCount());
	combResult.setPrevBasicIndexPtrForCount(combinedCrit.getBasicPartialCountIndexPtr());
    }
    /**
     * Every directory chosen by getCorrelSearchResults is appended here, and
     * findCountForRemainingDirs uses the list's size as the total when it extrapolates the
     * approximate count.
     */
    protected List<String> basicIndexDirList = new ArrayList<String>();
    /**
     * True until the first directory that returns rows; that directory alone sets the page's
     * starting doc id when going forward, or its ending doc id when going backward.
     */
    private boolean firstBasicIndexDir = true;

    /**
     * This method gets correlation search results.
     *
     * @param combinedCrit <code>CombinedCrtieria</code> object.
     * @return combResult.
     */
    public CombinedResult getCorrelSearchResults(CombinedCriteria combinedCrit) throws LogSearchException {
	// A null criteria returns the handler's still-empty result instead of failing.
	if (combinedCrit == null) {
	    return combResult;
	}

	List<String> indexDirList = null;

	try {

	    if (combinedCrit.isFindRecentResults()) {

		// The TreeMap keeps the hot entries sorted by name, so the list and the derived time range
		// follow name order.
		TreeMap<String, String> fileListMap = getIndexDirsInHot(LogIndexingAPI.getInstance().getIndexTypeOf(2));
		indexDirList = new ArrayList<String>(fileListMap.values());
		if (indexDirList.isEmpty()) {
		    return combResult;
		}

		// The time range is read from the directory names themselves, so the search spans from the
		// oldest log day present in hot to the end of the newest one.
		combinedCrit.setTimeRangeInMillis(getRecentTimeRange(fileListMap.keySet()));
		LOGGER.log(Level.FINER, "For getting most recent correlation  results, the time range is {0}", Arrays.toString(combinedCrit.getTimeRangeInMillis()));
	    } else {

		// Criteria times are in milliseconds while getIndexDir takes seconds, hence the division
		// by 1000; for example, 5,000,000 ms becomes 5,000 s.
		String[] dirs = SearchData.getIndexDir(combinedCrit.getStartTimeInMillis() / 1000, combinedCrit.getEndTimeInMillis() / 1000, LogIndexingAPI.getInstance().getIndexTypeOf(2));
		indexDirList = Arrays.asList(dirs);
	    }
	    basicIndexDirList.addAll(indexDirList);

	} catch (Exception ee) {
	    // Any failure during directory lookup, including a name that does not parse as a number,
	    // is rethrown as LogSearchException.
	    throw new LogSearchException(ee);
	}

	if (indexDirList == null || indexDirList.isEmpty()) {
	    return combResult;
	}

	// The type is switched before any search so that doSearchOnGivenIndex and the count methods
	// query the same type of index the directories were listed for.
	setIndexType(LogIndexingAPI.getInstance().getIndexTypeOf(2));

	LOGGER.log(Level.FINER, "In CorrelSearchResults, indexDirs to be searched -> {0} ", indexDirList);
	// Must run before doSearch, which adds to the counts and pointers seeded here.
	setInitialDetailsToResult(combinedCrit);

	// The searching time covers only doSearch, not the directory lookup.
	long searchStart = System.currentTimeMillis();
	doSearch(combinedCrit, indexDirList);
	LOGGER.log(Level.INFO, "Time taken for search : {0}", System.currentTimeMillis() - searchStart);

	combResult.setSearchingTime(System.currentTimeMillis() - searchStart);
	return combResult;
    }

    /**
     * This method does search on specified directories.
     *
     * @param combinedCrit <code>CombinedCriteria</code> object.
     * @param indexDirList Files of type <code>list</code> to be searched.
     */
    protected void doSearch(CombinedCriteria combinedCrit, List<String> indexDirList) throws LogSearchException {
	String flagId = combinedCrit.getFlagId();
	if (flagId != null) {
	    // While a flag id is given, the session is checked after each directory, and the walk
	    // stops once the flag is no longer alive.
	    SearchSessionChecker.getInstance().addFlag(flagId + "_Table");
	}
	// A previous index id inside the list's range resumes from that directory; -1 or any
	// out-of-range value starts from the first directory of the walk.
	int dirIndex = combinedCrit.getPrevIndexId();
	LOGGER.log(Level.FINER, "IndexDir Id for search Start -> {0} & isFWDSearch = {1}", new Object[]{dirIndex, combinedCrit.isForwardSearch()});

	// The walk goes downward from the last directory when exactly one of forward search and
	// ascending doc id order is set, and upward from index 0 otherwise; forward search with
	// descending doc order, for example, walks from size-1 to 0.
	if ((combinedCrit.isForwardSearch() && !combinedCrit.isSearchOnDocIdASC()) || (!combinedCrit.isForwardSearch() && combinedCrit.isSearchOnDocIdASC())) {
	    int startIndex = indexDirList.size() - 1;
	    if (dirIndex > -1 && dirIndex < indexDirList.size()) {
		startIndex = dirIndex;
	    }
	    combResult.setPrevStartIndexId(startIndex); // a page that finds no row starts where the search did
	    File zipFileLock = null;
	    for (int i = startIndex; i >= 0; i--) {
		String dirName = indexDirList.get(i);
		boolean isBatch = isBatchIndexDir(dirName);
		// A subclass may stop the search here; this return skips both the group-by step and the
		// flag removal at the end.
		if (!proceedSearch(isBatch, combinedCrit, dirName)) {
		    return;
		}
		// Need to check whether next is compressed dir
		if (i > 0 && LogSearchAPI.isCompressedFile(indexDirList.get(i - 1))) {
		    // Extraction of the next, compressed directory starts before the current one is
		    // searched, so the two overlap; the returned file is the lock waited on at the end of
		    // this pass.
		    zipFileLock = IndexExtractor.getInstance().addFileToExtract(indexDirList.get(i - 1));
		}
		doSearchOnGivenIndex(combinedCrit, dirName, isBatch, i);
		LOGGER.log(Level.FINER, "combinedCrit.isClearWarmIndexesAfterExport() -> {0}", combinedCrit.getClearWarmIndexSettings());
		// If rows are obtained for pagelength no need to continue query execution in other dir
		if (combResult.getAvailResultCount() >= combinedCrit.getPageLength()) {
		    /**
		     * *Remaining index dirs to be covered for finding Basic
		     * Count.**
		     */
		    findCountForRemainingDirs(indexDirList, i - 1, combinedCrit);
		    // The page ends in this directory, and the next page resumes from it.
		    combResult.setPrevEndIndexId(i);
		    // FORCE drops the warm copy only of the directory that filled the page, while YES in
		    // the else branch drops it for each directory that did not.
		    if (combinedCrit.getClearWarmIndexSettings() == CombinedCriteria.CLEAR_WARM_INDEX.FORCE) {
			clearWarmIndex(dirName);
		    }
		    break;
		} else {
		    if (combinedCrit.getClearWarmIndexSettings() == CombinedCriteria.CLEAR_WARM_INDEX.YES) {
			clearWarmIndex(dirName);
		    }
		}
		// The check comes after the current directory is fully handled, so a cancelled search
		// still returns the rows gathered so far.
		if (flagId != null && !SearchSessionChecker.getInstance().isAlive(flagId + "_Table")) {
		    break;
		}
		if (zipFileLock != null) {
		    // Waits in 2-second slices while the next directory is being extracted and rechecks
		    // isOngoing each time; an interrupt is only logged, and the loop checks again.
		    while (IndexExtractor.getInstance().isOngoing(zipFileLock.getAbsolutePath())) {
			synchronized (zipFileLock) {
			    try {
				LOGGER.log(Level.INFO, "Done search on {0}. Now Going to wait for extracting {1}", new Object[]{dirName, zipFileLock.getAbsolutePath()});
				zipFileLock.wait(2000);
			    } catch (InterruptedException ex) {
				LOGGER.log(Level.INFO, "Interrupted by IndexExtractor for {0}", zipFileLock.getAbsolutePath());
			    }
			}
		    }
		    // Cleared so that a later pass with no compressed neighbour does not wait again.
		    zipFileLock = null;
		}
	    }
	} else {
	    int startIndex = 0;
	    if (dirIndex > -1 && dirIndex < indexDirList.size()) {
		startIndex = dirIndex;
	    }

	    // The upward walk does not prefetch compressed directories, clear warm copies or count the
	    // remaining directories.
	    for (int i = startIndex; i < indexDirList.size(); i++) {
		String dirName = indexDirList.get(i);
		boolean isBatch = isBatchIndexDir(dirName);
		if (!proceedSearch(isBatch, combinedCrit, dirName)) {
		    return;
		}
		doSearchOnGivenIndex(combinedCrit, dirName, isBatch, i);
		// If rows are obtained for pagelength no need to continue query execution in other dir
		if (combResult.getAvailResultCount() >= combinedCrit.getPageLength()) {
		    // Only the start pointer is set here; any end pointer comes from setPageIndexIds.
		    combResult.setPrevStartIndexId(i);
		    break;
		}
		if (flagId != null && !SearchSessionChecker.getInstance().isAlive(flagId + "_Table")) {
		    break;
		}
	    }
	}
	if (combinedCrit.isGroupBy()) {
	    long[] timeRange = combinedCrit.getTimeRangeInMillis();
	    // The second group-by query runs over basic directories covering the range plus 48 hours
	    // past its end: 1000*3600*48 is 172,800,000 ms, so an end of 1,000,000 ms becomes
	    // 173,800,000 ms, which is 173,800 s after division.
	    SearchData.doRelativeSearch(combinedCrit, Arrays.asList(SearchData.getIndexDir(timeRange[0] / 1000, (timeRange[1] + (1000 * 3600 * 48)) / 1000, "basic")), combResult);
	    LOGGER.log(Level.INFO, "Second query's result fetched where secondQuery is -> " + combinedCrit.getGroupByQuery());
	}
	if (flagId != null) {
	    SearchSessionChecker.getInstance().removeFlag(flagId + "_Table");
	}
    }

    /**
     * Deletes the warm copy of an index that was searched from a cold or warm folder, found under
     * a "warm" sibling of that folder; a directory with any other parent is left alone.
     */
    private void clearWarmIndex(String dirName) {
	File completeIndexPath = new File(dirName);
	File indexParent = completeIndexPath.getParentFile();
	if ("cold".equals(indexParent.getName()) || "warm".equals(indexParent.getName())) {
	    String indexName = completeIndexPath.getName();
	    String warmPath = indexParent.getParent() + File.separator + "warm";
	    if ("cold".equals(indexParent.getName())) {
		// Cold entries carry a file extension that is cut at the last dot, so "idx1.zip" becomes
		// "idx1", the name looked up under warm.
		indexName = indexName.substring(0, indexName.lastIndexOf("."));
	    }
	    File deleteFile = new File(warmPath, indexName);
	    // An index that a reader still has open is kept.
	    if (IndexReaderHandler.getInstance().isReaderInUse(deleteFile.getAbsolutePath())) {
		return;
	    }
	    LOGGER.log(Level.INFO, "Finally going to delete the index from warm is -> {0} && given dir -> {1}", new Object[]{deleteFile.getAbsolutePath(), dirName});
	    LogIndexingAPI.getInstance().deleteFiles(deleteFile, true);
	}
    }

    /**
     * By default no directory is treated as batch; subclasses may override this.
     */
    protected boolean isBatchIndexDir(String dirName) {
	return false;
    }

    /**
     * By default every directory may be searched; returning false ends doSearch at once.
     */
    protected boolean proceedSearch(boolean isBatchIndex, CombinedCriteria combinedCrit, String dirName) {
	return true;
    }

    /**
     * The base search ignores the batch flag.
     */
    protected void doSearchOnGivenIndex(CombinedCriteria combinedCrit, String dirName, boolean isBatchIndex, int dirIndexInCombinedList) throws LogSearchException {
	doSearchOnGivenIndex(combinedCrit, dirName, dirIndexInCombinedList);
    }
    /**
     * Filter from the first directory searched; once set it is kept and reused by
     * findCountForRemainingDirs, so partial counts apply the same filter.
     */
    protected Filter constructedFilter = null;

    /**
     * This method does search on the given directory.
     *
     * @param combinedCrit <code>CombinedCriteria</code> object.
     * @param indexDirName Files of type <code>String</code> to be searched
     * @param dirIndexInCombinedList
     * <code>Integer</code> value specifying the index id.
     *
     */
    protected void doSearchOnGivenIndex(CombinedCriteria combinedCrit, String indexDirName, int dirIndexInCombinedList) throws LogSearchException {

	// Rows still needed to fill the page; a page length of 50 with 35 rows already gathered asks
	// this directory for 15.
	int requiredResultCount = combinedCrit.getPageLength() - combResult.getAvailResultCount();

	int[] basicPrevDocIdArr = dirIndexInCombinedList == combinedCrit.getPrevIndexId() ? combinedCrit.getPrevBasicDocIdArr() : new int[0]; // the doc ids hold only in the dir they come from

	try {

	    SearchData sData = new SearchData();
	    sData.setLuceneCriteria(combinedCrit.getLuceneCriteria());
	    // Each call searches one directory, which is passed both as the only array entry and as
	    // the directory name.
	    LuceneResult lResult = sData.getSearchResultsinList(combinedCrit.getIndexSpecificQuery(), combinedCrit.getDefaultSearchFields(), combinedCrit.getTimeRangeInMillis(), new String[]{indexDirName}, indexDirName, basicPrevDocIdArr, combinedCrit.getRequiredCountType(), combinedCrit.getViewFields(), combinedCrit.getResultFormat(), requiredResultCount, combinedCrit.isForwardSearch(), getIndexType());

	    if (constructedFilter == null) {
		constructedFilter = sData.getConstructedFilter();
	    }
	    if (combinedCrit.isGroupBy()) {
		combResult.addGroupbyFieldDataList(lResult.getGroupbyFieldData(), combinedCrit.isForwardSearch());
	    }
	    // Rows are added before setPageIndexIds runs, which relies on the available count already
	    // including this directory's rows.
	    combResult.addResultListToSearchList(lResult.getResultList(), combinedCrit.isForwardSearch());
	    if (combinedCrit.isIndexDocIdsReq()) {
		combResult.addResultIndexDocIdIntoList(dirIndexInCombinedList, lResult.getResultDocIdList(), combinedCrit.isForwardSearch());
	    }
	    int basicResultSize = lResult.getResultSize();

	    // Total matches are added to the basic count only for directories below the criteria's
	    // partial-count pointer.
	    if (combinedCrit.isBasicCountReq() && dirIndexInCombinedList < combinedCrit.getBasicPartialCountIndexPtr()) {
		LOGGER.log(Level.INFO, "During Search on Basic Dirs, combResult.getBasicSearchCount() = {0} & lResult.getTotalMatches() = {1}", new Object[]{combResult.getBasicSearchCount(), lResult.getTotalMatches()});
		long count = combResult.getBasicSearchCount() + lResult.getTotalMatches();

		combResult.setBasicSearchCount(count);
	    }
	    if (basicResultSize > 0) {
		setPageIndexIds(combinedCrit, dirIndexInCombinedList, basicResultSize);

		if (combinedCrit.isForwardSearch()) {
		    // Going forward, the end doc id follows each later directory that gives rows, while
		    // the start doc id stays from the first.
		    combResult.setBasicPrevDocEndId(lResult.getPrevEndDocNo());

		    if (firstBasicIndexDir) {
			combResult.setBasicPrevDocStartId(lResult.getPrevStartDocNo());
			firstBasicIndexDir = false;
		    }

		    // The details are read as "count_ptr", and this directory's matches join the count
		    // only when it lies below the pointer, which then moves to it: "100_5" with directory
		    // 3 and 40 matches gives 140 and pointer 3.
		    String[] partialCountDetails = combResult.getBasicPartialCountDetails().split("_");
		    int ptr = Integer.parseInt(partialCountDetails[1]);
		    if (dirIndexInCombinedList < ptr) {
			int prevPartialCount = Integer.parseInt(partialCountDetails[0]);
			combResult.setPartialBasicExactCount(prevPartialCount + lResult.getTotalMatches());
			combResult.setPrevBasicIndexPtrForCount(dirIndexInCombinedList);
		    }
		} else {

		    // Going backward the roles swap: the start doc id follows each directory, and the end
		    // doc id comes from the first.
		    combResult.setBasicPrevDocStartId(lResult.getPrevStartDocNo());

		    if (firstBasicIndexDir) {
			combResult.setBasicPrevDocEndId(lResult.getPrevEndDocNo());
			firstBasicIndexDir = false;
		    }
		}

		HashMap<String, HashSet<String>> allFieldsForKVPair = lResult.getAllFieldNamesForKVPair();

		if (allFieldsForKVPair != null && !allFieldsForKVPair.isEmpty()) {
		    combResult.addFieldNamesForKVPair(allFieldsForKVPair);
		}

	    }
	    // Reset after every directory, so the previous doc ids are applied at most once.
	    combinedCrit.resetPrevBasicDocIdArr();

	} catch (Exception e) {
	    throw new LogSearchException(e);
	}
    }

    /**
     * A dir that gave rows to the page: the page starts in the dir of its first row and ends in the dir of its last.
     * Forward, the first dir searched that gives rows holds the first row and each later one the last so far; reverse, the other way round.
     */
    protected void setPageIndexIds(CombinedCriteria combinedCrit, int dirIndexInCombinedList, int rowsFromDir) {
	// The result already includes this directory's rows, so equal counts mean no earlier directory
	// gave any. With page 50, directory 7 giving 20 rows sets start and end to 7. Directory 6 then
	// giving 30 rows (50 ≠ 30) moves the end to 6 going forward, or the start to 6 going backward.
	boolean firstRowsOfSearch = combResult.getAvailResultCount() == rowsFromDir;
	if (firstRowsOfSearch || !combinedCrit.isForwardSearch()) {
	    combResult.setPrevStartIndexId(dirIndexInCombinedList);
	}
	if (firstRowsOfSearch || combinedCrit.isForwardSearch()) {
	    combResult.setPrevEndIndexId(dirIndexInCombinedList);
	}
    }

    /**
     * Called when a downward walk fills the page; dirStartIndex is the directory just below the
     * one that filled it, and only directories at or below the criteria's partial-count pointer
     * are counted, from high index to low.
     */
    protected void findCountForRemainingDirs(List<String> indexDirList, int dirStartIndex, CombinedCriteria combinedCrit) {
	List<String> remainingBasicDirs = new ArrayList<String>();
	int prevBasicEndIndexPtr = combinedCrit.getBasicPartialCountIndexPtr();
	for (int i = dirStartIndex; i >= 0; i--) {
	    if (i <= prevBasicEndIndexPtr) {
		String dir = indexDirList.get(i);
		remainingBasicDirs.add(dir);
	    }
	}

	if (combinedCrit.getRequiredCountType() != LuceneConstants.SearchCount.EXACT) {

	    LOGGER.log(Level.FINER, "Partial Exact count to be calculated for below Basic Index Dirs - {0}", remainingBasicDirs);

	    // With nothing left to count, the larger of the criteria's two counts stands; if both are
	    // 0, the count gathered during this search becomes the partial exact count, and the
	    // pointer is set just below dirStartIndex.
	    if (remainingBasicDirs.isEmpty()) {

		long  count = Math.max(combinedCrit.getBasicSearchCount(), combinedCrit.getBasicPartialExactCount());
		if(count==0) {
		    count = combResult.getBasicSearchCount();
		    combResult.setPartialBasicExactCount(count);
		    combResult.setPrevBasicIndexPtrForCount(dirStartIndex-1);
		}
		combResult.setBasicSearchCount(count);
		return;
	    }

	    // Counting is capped by the criteria's directory limit, and it stops early at a .gz or
	    // .zip directory or when getCountForDir returns -1, leaving i at the directory that
	    // stopped it.
	    int maxDirsToBeTaken = Math.min(remainingBasicDirs.size(), combinedCrit.getMaxDirsForPartialCount());

	    long partialExactCount = 0;
	    String dirName = null;
	    int i;

	    for (i = 0; i < maxDirsToBeTaken; i++) {
		dirName = remainingBasicDirs.get(i);
		if (dirName.endsWith(".gz") || dirName.endsWith(".zip")) {
		    break;
		}
		long count = SearchData.getCountForDir(dirName, combinedCrit.getIndexSpecificQuery(), constructedFilter, getIndexType());

		LOGGER.log(Level.FINER, "During Partial Exact Count calculation, {0} matches in Dir : {1}", new Object[]{count, dirName});

		if (count == -1) {
		    break;
		}

		partialExactCount += count;
	    }

	    LOGGER.log(Level.FINER, "Newly calculated Patial Count : {0} for {1} basic Dirs", new Object[]{partialExactCount, (i + 1)});

	    // The earlier partial count and the matches found during this search are added to the
	    // newly counted ones.
	    partialExactCount = combinedCrit.getBasicPartialExactCount() + combResult.getBasicSearchCount() + partialExactCount;

	    combResult.setPartialBasicExactCount(partialExactCount);
	    // The pointer lands on the highest directory not yet counted: the one that stopped the
	    // loop, or the one just below the last counted directory when the cap was reached.
	    int basicPartialCountIndexPtr = indexDirList.indexOf(dirName);

	    if (i == maxDirsToBeTaken) {
		basicPartialCountIndexPtr--;
	    }
	    combResult.setPrevBasicIndexPtrForCount(basicPartialCountIndexPtr);

	    LOGGER.log(Level.INFO, "Final Partial Exact count is {0}", partialExactCount);

	    int finalRemainingDirs = remainingBasicDirs.size() - i;

	    LOGGER.log(Level.FINER, "FinalRemainingDirs count = {0} & Total basicIndexDirs = {1} & Exact count Calculated Dirs = {2}", new Object[]{finalRemainingDirs, basicIndexDirList.size(), (basicIndexDirList.size() - finalRemainingDirs)});

	    // Directories left uncounted are given the average of the counted ones. With 300 matches,
	    // 10 directories listed and 2 left, this gives 300 + 300*2/8 = 375, using integer
	    // division.
	    long approxCount = partialExactCount + (int) ((partialExactCount * finalRemainingDirs) / (basicIndexDirList.size() - finalRemainingDirs));

	    combResult.setBasicSearchCount(approxCount);
	    LOGGER.log(Level.INFO, "Approx count for the search on Basic Indexes is {0}", approxCount);
	} else {

	    LOGGER.log(Level.FINER, "Exact count to be calculated for below Basic Index Dirs - {0}", remainingBasicDirs);

	    // With EXACT counting, every remaining directory is counted in full and added to the count
	    // gathered during the search.
	    long remainingDirsExactCount = SearchData.getExactCountForDirs(remainingBasicDirs.toArray(new String[remainingBasicDirs.size()]), combinedCrit.getIndexSpecificQuery(), combinedCrit.getTimeRangeInMillis(), getIndexType());
	    combResult.setBasicSearchCount(combResult.getBasicSearchCount() + remainingDirsExactCount);
	    LOGGER.log(Level.FINER, "Exact count for the search on Basic Indexes is {0}", combResult.getBasicSearchCount());
	}
    }

    /**
     * This method gets all indexDirs under 'hot' folder in a <code>treeMap Of
     * (dirName, absPathOfDir)</code>.
     *
     * @param indexType The specified indextype.
     * @return hotIndexFiles Map of Files under 'hot' folder.
     */
    protected TreeMap<String, String> getIndexDirsInHot(String indexType) {
	// Keys are entry names, so iteration follows name order; a missing hot folder gives an empty
	// map.
	TreeMap<String, String> hotIndexFiles = new TreeMap<String, String>();
	File indexDir = new File(LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "hot");
	LOGGER.log(Level.FINER, "IndexDir got at most recent {0} search is {1}", new Object[]{indexType, indexDir});

	if (indexDir.exists()) {
	    File[] files = indexDir.listFiles();
	    for (int i = 0; i < files.length; i++) {
		hotIndexFiles.put(files[i].getName(), files[i].getAbsolutePath());
	    }
	}
	LOGGER.log(Level.INFO, "Number of MostRecentHotIndexDirs for type {0} is {1}", new Object[]{indexType, hotIndexFiles.size()});
	return hotIndexFiles;
    }

    /**
     * This method gets all indexDirs under 'hot' folder in a <code>treeMap Of
     * (dirName, absPathOfDir)</code>.
     *
     * @param combinedDirsMap Map of Files under combined 'hot' folder in
     * specified <code>TreeMap</code>.
     * @param typeSpecificMap Map of Files under the 'hot' folder of the
     * specified indextype.
     * @param indexType The specified indextype.
     *
     */
    protected void getIndexDirsInHot(TreeMap<String, String> combinedDirsMap, TreeMap<String, String> typeSpecificMap, String indexType) {
	// Fills both maps instead of returning one; combined keys take a "_type" suffix so that
	// same-named entries from different types do not overwrite each other, and a null listing
	// leaves both maps unchanged.
	String indexDir = LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "hot";
	File[] files = (new File(indexDir)).listFiles();
	for (int i = 0; files != null && i < files.length; i++) {
	    File fileObject = files[i];
	    combinedDirsMap.put(fileObject.getName() + "_" + indexType, fileObject.getAbsolutePath());
	    typeSpecificMap.put(fileObject.getName(), fileObject.getAbsolutePath());
	}
	LOGGER.log(Level.FINER, "List of MostRecentHotIndexDirs for type{0} is {1}", new Object[]{indexType, files});
    }

    /**
     *
     * This method gets end time of the day.
     *
     * @param timeInMillis Time to be set to Gregorian calendar.
     * @return <code>gregCalen.getTimeInMillis()</code>.
     */
    protected long getEndOfTheDay(long timeInMillis) {

	// Uses the default time zone and keeps the given milliseconds, so 10:15:30.250 becomes
	// 23:59:59.250 of the same day.
	GregorianCalendar gregCalen = new GregorianCalendar();
	gregCalen.setTimeInMillis(timeInMillis);

	gregCalen.set(Calendar.HOUR_OF_DAY, 23);
	gregCalen.set(Calendar.MINUTE, 59);
	gregCalen.set(Calendar.SECOND, 59);
	return gregCalen.getTimeInMillis();
    }

    /**
     * The find-recent time range: from the oldest log day of the dirs to the end of the newest, whatever order
     * the dirs (named &lt;createdSec&gt;_&lt;daySec&gt;) were created in.
     */
    protected long[] getRecentTimeRange(Iterable<String> dirs) {
	long oldestIndexTime = Long.MAX_VALUE, newestIndexTime = 0;
	for (String dir : dirs) {
	    // The second part after "_" is read as seconds: names "9_86400" and "5_172800" give oldest
	    // 86400 and newest 172800, so the range starts at 86,400,000 ms whichever directory was
	    // created first.
	    long dayTime = Long.parseLong(new File(dir).getName().split("_")[1]);
	    oldestIndexTime = Math.min(oldestIndexTime, dayTime);
	    newestIndexTime = Math.max(newestIndexTime, dayTime);
	}
	return new long[]{oldestIndexTime * 1000, getEndOfTheDay(newestIndexTime * 1000)};
    }

    /**
     * Returns the type set by getCorrelSearchResults, or the type at position 1 before that method
     * runs.
     */
    protected String getIndexType() {
	return indexType;
    }

    protected void setIndexType(String indexType) {
	this.indexType = indexType;
    }
}
