/*
 * Runs one page of a log search over two kinds of index directory, batch and basic, merged into
 * one ordered list. getSearchResults picks the dirs in one of three ways: from the criteria's time
 * range, from hot storage for recent results, or reused from an earlier search for exports. It
 * files each dir in batchIndexDirList or basicIndexDirList and passes the merged list to the
 * inherited doSearch. The overridden hooks below give per-dir behaviour. Batch paging tokens,
 * totals and cursor ids pass between dirs through both the criteria and the shared combResult. The
 * type lists and firstBatchIndexDir are instance state, and the lists must be filled before the
 * merged list is sorted or searched.
 */
package com.adventnet.logsearch.search;

import com.adventnet.logsearch.LogSearchException;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.util.LuceneConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CombinedSearchHandler extends BaseSearchHandler {
	
    private static final Logger LOGGER   = Logger.getLogger(CombinedSearchHandler.class.getName());
    
    /**
     * Position i in these arrays matches indexDirListArr[i], so batch must stay ahead of basic;
     * the FWA array holds only basic, which is why its dirs go to indexDirListArr[i+1].
     */
    private static String[] elaIndexTypes = {"batch", "basic"};
    private static String[] fwIndexTypes = {"basic"};
	
	public CombinedSearchHandler() {
	    // getIndexType() later returns this value, and the partial count passes it to
	    // SearchData.getCountForDir.
	    setIndexType(LogIndexingAPI.getInstance().getIndexTypeOf(1));
	}
	
	/**
	 * Takes the time range in seconds; each type's dirs are collected into that type's list, while
	 * all dirs also land in combinedDirsMap, whose keys must be comparable to the Long from
	 * SearchData.getTimeForDate.
	 */
	private List getCombinedIndexDirsToSearchList(long fromInSec, long toInSec) {
		String[] indexTypes = LogIndexingAPI.getInstance().shdSearchInFWAIndex() ? fwIndexTypes : elaIndexTypes;		
		long timeForTheDay = SearchData.getTimeForDate(fromInSec);
		
		TreeMap combinedDirsMap = new TreeMap();
		
		for(int i=0; i < indexTypes.length; i++) {
			String indexTypeVal = indexTypes[i];
			TreeMap typeSpecificMap = new TreeMap();
			SearchData.findIndexDirsToSearch(combinedDirsMap, typeSpecificMap, fromInSec, toInSec, indexTypeVal);
			// The type list gets the whole typeSpecificMap, not a tail of it, and it is filled
			// before the merged sort because dayDirOrder ranks dirs by membership in
			// batchIndexDirList.
			getDirsToSearchListFromTreeMap(LogIndexingAPI.getInstance().shdSearchInFWAIndex() ? indexDirListArr[i+1] : indexDirListArr[i], typeSpecificMap);
		}
		
		List combinedDirList = new ArrayList();
		// tailMap is inclusive, so an entry keyed exactly at timeForTheDay is kept.
		SortedMap tailMap = combinedDirsMap.tailMap(timeForTheDay);
		getDirsToSearchListFromTreeMap(combinedDirList, tailMap);
		
		return combinedDirList;
	}
	/**
	 * Always walks both batch and basic, regardless of the FWA flag; the merged list follows the
	 * map's key order with no dayDirOrder sort.
	 */
	private List<String> getCombinedIndexDirsForRecentData(){
		
		TreeMap<String, String> combinedDirsMap = new TreeMap<String, String>();
		
		for(int i=0; i<elaIndexTypes.length; i++)
		{
			TreeMap<String,String> typeSpecificMap = new TreeMap<String,String>();
			getIndexDirsInHot(combinedDirsMap, typeSpecificMap, elaIndexTypes[i]);
			indexDirListArr[i].addAll(typeSpecificMap.values());
		}
		
		return new ArrayList<String>(combinedDirsMap.values());
	}
	
	/**
	 * Entries are read in ascending key order; each value must be a Collection of paths, else the
	 * cast fails, and each entry's dirs are sorted before being appended.
	 */
	private void getDirsToSearchListFromTreeMap(List dirsToSearch, SortedMap tailMap) {
		Iterator tailMapIterator = tailMap.entrySet().iterator();
		while (tailMapIterator.hasNext()) {
			Map.Entry entry = (Map.Entry) tailMapIterator.next();
			List<String> dayDirs = new ArrayList<String>((Collection) entry.getValue());
			Collections.sort(dayDirs, dayDirOrder);
			dirsToSearch.addAll(dayDirs);
		}
	}
	
	// One order for a day's dirs, whether its archives are in cold or in warm: batch dirs, then basic, each by name.
	private final Comparator<String> dayDirOrder = new Comparator<String>() {
		public int compare(String dir1, String dir2) {
			return sortKey(dir1).compareTo(sortKey(dir2));
		}
		// Example: batch dir "x/idx_2.gz" gives "0idx_2" and basic dir "y/idx_1" gives "1idx_1",
		// so the batch dir sorts first despite its name; compressed and plain copies of one name
		// compare equal.
		private String sortKey(String dir) {
			return (batchIndexDirList.contains(dir) ? "0" : "1") + new File(dir).getName().replaceFirst("\\.(zip|gz)$", "");
		}
	};
	
	@Override
    protected void setInitialDetailsToResult(CombinedCriteria combinedCrit) {
        super.setInitialDetailsToResult(combinedCrit);
        
        combResult.setBatchStartDoc_Row_Ids(combinedCrit.getBatch_Start_Doc_row_ids());
        
        combResult.setBatchStored_Index_Doc_Ids(combinedCrit.getStored_Index_DocIdStr());
        
    	int[] prevDocCurrentApprox = combinedCrit.getPrevDoc_current_approx_total();
    	// Totals arrive as {prev, current, approx}; {40, 25, 900} sets 40, 25 and 900, any other
    	// length resets all three to zero.
    	if(prevDocCurrentApprox.length == 3){
    		combResult.setBatchPrevDocTotal(prevDocCurrentApprox[0]);
    		combResult.setBatchCurrentTotal(prevDocCurrentApprox[1]);
    		combResult.setBatchApproxTotal(prevDocCurrentApprox[2]);
    		
    	}else{
    		combResult.setBatchPrevDocTotal(0);
    		combResult.setBatchCurrentTotal(0);
    		combResult.setBatchApproxTotal(0);
    	}
    	
    }
    
    /**
     * The code here only appends to these lists or replaces them, so an instance keeps the dirs of
     * earlier calls.
     */
    private List<String> batchIndexDirList = new ArrayList<String>(); 
	
	/**
	 * Holds the list objects present at construction (0 batch, 1 basic), so it tracks the fields
	 * only while they are not reassigned.
	 */
	private List[] indexDirListArr = {batchIndexDirList, basicIndexDirList};    
	
	/**
	 * True until a batch dir returns rows; decides which page tokens a dir may set.
	 */
	private boolean firstBatchIndexDir = true;   
    
    public CombinedResult getSearchResults(CombinedCriteria combinedCrit) throws LogSearchException {        
    	
        if (combinedCrit == null) {
            return combResult;
        }
        
        List<String> combinedDirsToSearchList = null;
        // An export replays the earlier search: element 0 is the merged list, 1 the batch list, 2
        // the basic list, and the size check is skipped.
        if(combinedCrit.isExportRequest() && combinedCrit.getPrevSearchIndexDirsArr() != null){
        	List<String>[] prevSearchIndexDirDetails = combinedCrit.getPrevSearchIndexDirsArr();
        	combinedDirsToSearchList = prevSearchIndexDirDetails[0];
        	batchIndexDirList = prevSearchIndexDirDetails[1];
        	basicIndexDirList = prevSearchIndexDirDetails[2];
        }
        else{
        	if(!combinedCrit.isFindRecentResults()){
            // Criteria times are milliseconds and the lookup takes seconds; 1500999 ms becomes
            // 1500 s, integer division dropping the rest.
            combinedDirsToSearchList = getCombinedIndexDirsToSearchList(
                combinedCrit.getStartTimeInMillis() / 1000L, combinedCrit.getEndTimeInMillis() / 1000L);
        	}else{
        		combinedDirsToSearchList = getCombinedIndexDirsForRecentData();
        	}
        
	        LOGGER.log(Level.FINER, "List of Basic Index Dirs to be Searched :: {0}, && List of Batch Index Dirs to be Searched :: {1}",new Object[]{basicIndexDirList,batchIndexDirList});

	        // Every merged dir should sit in exactly one type list; a mismatch is only logged and
	        // the search goes on.
	        if (basicIndexDirList.size()+batchIndexDirList.size() != combinedDirsToSearchList.size()) {
	            LOGGER.log(
	            				Level.WARNING, 
	            				"Combined DirsToSearch size differs from index type based Dirs List Size. Basic Index Dirs Size is {0}, Batch Index Dir Size is {1}, Combined Index Dirs Size is {2}",   //NO I18N
	            				new Object[]{basicIndexDirList.size(),(batchIndexDirList.size()), combinedDirsToSearchList.size()});
	        }
	
	        LOGGER.log(Level.FINER, "combinedDirsToSearchList -> {0} ", combinedDirsToSearchList);
        }
        
        // Null here only when an export carried a null merged list; combResult then returns
        // unseeded.
        if (combinedDirsToSearchList == null) {
            return combResult;
        }
        
        // Seeding must precede the search, since the batch branch overwrites these values when a
        // dir yields rows.
        setInitialDetailsToResult(combinedCrit);
        
        long searchStart = System.currentTimeMillis();
                
        if(combinedCrit.isFindRecentResults()){
        	// The range is derived from the chosen dirs and must be set before doSearch reads it.
        	combinedCrit.setTimeRangeInMillis(getRecentTimeRange(combinedDirsToSearchList));
        }
        
        doSearch(combinedCrit, combinedDirsToSearchList);
        
        LOGGER.log(Level.INFO, "Time taken for search : {0}", System.currentTimeMillis()-searchStart);
        
        combResult.setSearchingTime(System.currentTimeMillis() - searchStart);
                
        return combResult;
    }
    
    @Override
    protected boolean isBatchIndexDir(String dirName){
    	return batchIndexDirList.contains(dirName);
    }
    
    @Override
    protected boolean proceedSearch(boolean isBatchIndex,CombinedCriteria combinedCrit, String dirName){
    	boolean status = true;
    	if(isBatchIndex){
        	if(combinedCrit.getResultRowNumber()>-1){
        		status = false;
        	}
        }else{
        	if(!basicIndexDirList.contains(dirName)){
        		status = false;
        	}
        }
    	return status;
    }
    
    @Override
    protected void doSearchOnGivenIndex(CombinedCriteria combinedCrit, String dirName, boolean isBatchIndex, int dirIndexInCombinedList) throws LogSearchException{
        
    	// Only the rows still missing are asked for: page length 50 with 30 already gathered asks
    	// this dir for 20.
    	int requiredResultCount = combinedCrit.getPageLength() - combResult.getAvailResultCount();
        
				if(isBatchIndex){
					    
		        if(dirIndexInCombinedList != combinedCrit.getPrevIndexId()){
		        	combinedCrit.resetDoc_Row_Ids(); // the tokens hold only in the dir they come from
		        }
		        int[] doc_rowIdArr = combinedCrit.getDoc_Row_Ids();
		        int[] storedIndex_DocArr = combinedCrit.getStoredIndex_Doc_Ids();
		        
		        
		        try{
					// The flag after the three totals is true for a reverse search; the doc/row
					// and stored ids resume paging inside this dir, and the totals carry counts
					// from earlier batch dirs.
					BatchResult bResult = new BatchSearch().searchResults(
				        			new String[]{dirName}, combinedCrit.getLuceneCriteria(), 
				        			requiredResultCount, 0, doc_rowIdArr[0], doc_rowIdArr[1],storedIndex_DocArr[0], storedIndex_DocArr[1],
				        			combinedCrit.getBatchPrevDocTotal(), combinedCrit.getBatchCurrentTotal(), combinedCrit.getBatchApproxTotal(), 
				        			 !combinedCrit.isForwardSearch(), new String[] {});
            
		               List resultList = bResult.getResults();
				            
		               combResult.addResultListToSearchList(resultList, combinedCrit.isForwardSearch());
		            
				            int resultSize = resultList.size();
				            if(resultSize > 0){
				            	// forward, the first batch dir with rows holds the page's first batch row and the last one its last; reverse, the other way round
				            	if(firstBatchIndexDir || !combinedCrit.isForwardSearch()){
					            	combResult.setBatchStartDoc_Row_Ids(bResult.getStartDocID()+"_"+bResult.getStartRowID());
				            	}
				            	if(firstBatchIndexDir || combinedCrit.isForwardSearch()){
					            	combResult.setBatchEndDoc_Row_Ids(bResult.getDocID()+"_"+bResult.getRowID());
				            	}
				            	firstBatchIndexDir = false;
					            // Totals go to both objects: the criteria copy feeds the next
					            // batch dir in this search, the result copy goes back to the
					            // caller.
					            setPageIndexIds(combinedCrit, dirIndexInCombinedList, resultSize);
					            combinedCrit.setBatchPrevDocTotal(bResult.getRealDocsCount());
					            combResult.setBatchPrevDocTotal(bResult.getRealDocsCount());
					            
					            combinedCrit.setBatchCurrentTotal(bResult.getTotalCount());
					            combResult.setBatchCurrentTotal(bResult.getTotalCount());
					            
					            combinedCrit.setBatchApproxTotal(bResult.getApproxCount());
					            combResult.setBatchApproxTotal(bResult.getApproxCount());
					            
					            combResult.setBatchStored_Index_Doc_Ids(bResult.getStoredIndexID()+"_"+bResult.getStoredDocID());
					            
					            // Once a batch dir yields rows, the basic cursor moves to the
					            // extreme for the direction: Integer.MAX_VALUE forward, -1 in
					            // reverse.
					            if(combinedCrit.isForwardSearch()){
						            combResult.setBasicPrevDocEndId(Integer.MAX_VALUE);
					            }
								else{
									combResult.setBasicPrevDocStartId(-1);
								}
				            }
				            
				            // Reset whether or not rows came back, so the next dir does not reuse
				            // this dir's tokens.
				            combinedCrit.resetDoc_Row_Ids();
				            combinedCrit.resetStoredIndex_Doc_Ids();	            
				            
					        }
					        catch(Exception e){
					        	// Every exception, a LogSearchException included, is wrapped in a
					        	// new LogSearchException.
					        	throw new LogSearchException(e);
					        }
				        }
				        else{
				        	// Basic dirs go to the inherited three-argument overload.
				        	doSearchOnGivenIndex(combinedCrit, dirName, dirIndexInCombinedList);
				        }       
        
        
    }	
    
    @Override
	protected void findCountForRemainingDirs(
			List<String> combinedDirsToSearchList, int dirStartIndex,
			CombinedCriteria combinedCrit) {
    	
        boolean batchCountFound = !combinedCrit.getLuceneCriteria().isApproxCountNeeded();
        
        LuceneCriteria lCriteria = combinedCrit.getLuceneCriteria();
        
        List<String> remainingBatchDirs = new ArrayList<String>();
        
        List<String> remainingBasicDirs = new ArrayList<String>();
                
        String dir;
        boolean checkBasic = true; // This is to make sure that unwanted dirs are not included.
        
        int prevBasicEndIndexPtr = combinedCrit.getBasicPartialCountIndexPtr();
        for(int i= dirStartIndex; i>=0; i--) {
        	dir = combinedDirsToSearchList.get(i);
            if(basicIndexDirList.contains(dir)){
            	if(checkBasic && i <= prevBasicEndIndexPtr){
            		remainingBasicDirs.add(dir);
            	}
            }else{
            	if(!batchCountFound){
            		remainingBatchDirs.add(dir);
            	}
            }
        }
        
        if(!batchCountFound){
      		LOGGER.log(Level.FINER,  "Approx count to be calculated for below Batch Index Dirs - {0}",remainingBatchDirs);

        	// Counted dirs are those not remaining: 10 batch dirs with 4 remaining gives 6.
        	int countCalculatedDirs = batchIndexDirList.size()-remainingBatchDirs.size();
        	long approxCount = new BatchSearch().getBatchApproxCountForDirs(
        							remainingBatchDirs.toArray(new String[remainingBatchDirs.size()]),
        							lCriteria, combResult.getBatchApproxTotal(), countCalculatedDirs);
        	
        	combResult.setBatchApproxTotal(approxCount);
        	
        	LOGGER.log(Level.FINER, "Approx Count for the search on Batch Indexes is {0}",combResult.getBatchApproxTotal());
        }
        
        // Any count type other than EXACT takes this partial path and returns from it.
        if(combinedCrit.getRequiredCountType()!=LuceneConstants.SearchCount.EXACT) {
    		LOGGER.log(Level.FINER, "Partial Exact count to be calculated for below Basic Index Dirs - {0}", remainingBasicDirs);

        	// With nothing left, the larger of the criteria's two counts is kept; if both are 0,
        	// the result's count is used and recorded as the partial count, with the pointer just
        	// before dirStartIndex.
        	if(remainingBasicDirs.isEmpty()){
            	long count = Math.max(combinedCrit.getBasicSearchCount(), combinedCrit.getBasicPartialExactCount());
            	if(count == 0) {
            		count = combResult.getBasicSearchCount();
            		combResult.setPartialBasicExactCount(count);
            		combResult.setPrevBasicIndexPtrForCount(dirStartIndex-1);
            	}
                combResult.setBasicSearchCount(count);
                return;
        	}
        	
        	// At most getMaxDirsForPartialCount dirs are counted per call; a compressed dir or a
        	// count of -1 stops the loop, leaving i on the uncounted dir.
        	int maxDirsToBeTaken = Math.min(remainingBasicDirs.size(), combinedCrit.getMaxDirsForPartialCount());
        	long partialExactCount = 0;
        	String dirName = null;
        	int i;
        	for(i=0;i<maxDirsToBeTaken;i++){
        		dirName = remainingBasicDirs.get(i);
    			if(dirName.endsWith(".gz") || dirName.endsWith(".zip")){
    				break;
    			}
        		long count = SearchData.getCountForDir(dirName, combinedCrit.getIndexSpecificQuery(), constructedFilter, getIndexType());
                LOGGER.log(Level.FINER, "During Partial Exact Count calculation, {0} matches in Dir : {1}", new Object[]{count, dirName});
    			if(count==-1){
        			break;
        		}
    			partialExactCount = partialExactCount+count;
        	}
            LOGGER.log(Level.FINER, "Newly calculated Patial Count : {0} for {1} basic Dirs", new Object[]{partialExactCount, i + 1});
    		
    		// The earlier partial count is the text before the first underscore: "120_7" adds 120;
    		// a non-int part makes parseInt throw.
    		String[] partialCountDetails = combResult.getBasicPartialCountDetails().split("_");
    		partialExactCount = Integer.parseInt(partialCountDetails[0])+partialExactCount;
    		combResult.setPartialBasicExactCount(partialExactCount);
    		// Used to set the Basic partial count index pointer
    		int basicPartialCountIndexPtr = combinedDirsToSearchList.indexOf(dirName);
    		// If every taken dir was counted, the pointer goes one index below the last one so the
    		// next call starts past it; after an early stop it stays on the uncounted dir so that
    		// dir is tried again.
    		if(i==maxDirsToBeTaken){
    			basicPartialCountIndexPtr = basicPartialCountIndexPtr-1;
    		}
    		combResult.setPrevBasicIndexPtrForCount(basicPartialCountIndexPtr);
                LOGGER.log(Level.INFO, "Final Partial Exact count is {0}", partialExactCount);
    		int finalRemainingDirs = (remainingBasicDirs.size() - i);
    	      LOGGER.log(Level.FINER, "FinalRemainingDirs count = {0} & Total basicIndexDirs = {1} & Exact count Calculated Dirs = {2}", new Object[]{finalRemainingDirs, basicIndexDirList.size(),( basicIndexDirList.size()-finalRemainingDirs)});
    		// Scales by uncounted over counted dirs: 10 basic dirs, 4 uncounted, partial 300 gives
    		// 300 + 300*4/6 = 500, the product taken as long before the int cast.
    		long approxCount = partialExactCount+(basicIndexDirList.size() > finalRemainingDirs ? (int)((partialExactCount*finalRemainingDirs)/(basicIndexDirList.size() - finalRemainingDirs)) : 0); // no dir counted: none to scale from
    		combResult.setBasicSearchCount(approxCount);
                LOGGER.log(Level.INFO, "Approx count for the search on Basic Indexes is {0}", approxCount);
                return;
        }
        LOGGER.log(Level.FINER, "Exact count to be calculated for below Basic Index Dirs - {0}", remainingBasicDirs);

        // EXACT counts all remaining basic dirs within the criteria's time range and adds the sum
        // to combResult's existing count.
        long remainingDirsExactCount = 
        	SearchData.getExactCountForDirs(remainingBasicDirs.toArray(new String[remainingBasicDirs.size()]), 
        								combinedCrit.getIndexSpecificQuery(), combinedCrit.getTimeRangeInMillis());    	

        combResult.setBasicSearchCount(combResult.getBasicSearchCount()+remainingDirsExactCount);
        LOGGER.log(Level.FINER, "Exact count for the search on Basic Indexes is {0}", combResult.getBasicSearchCount());
        
	}
}
