/*
 * Counts how many matching Lucene documents carry each value of one or two facet fields, or fall
 * into each time bucket, for a query limited to a time range. The constructor and init fix the
 * mode from the field list: time faceting when any field is "TIME", stacked when there are exactly
 * two fields. doSearch walks each leaf segment, turns the time range plus the parsed query into a
 * bitset of matching docs, and sends it to time, stacked time or single-field term faceting. Term
 * faceting picks a counting strategy by how many docs match and can rebuild whole multi-token
 * values from their tokens. All counts go into one FacetHitsResultStorer, which keeps sorted,
 * size-capped key and count lists that callers read through getFacetResultObj.
 */
package com.adventnet.logsearch.search;

import com.adventnet.logsearch.LogSearchException;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.TreeMultimap;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.OpenBitSetDISI;

/**
 * Each instance holds the state of one search. Construct it, optionally call setCompleteGraph and
 * setRequiredResultCount, run one doSearch overload, then read the storer. Counts from every leaf
 * pile up in the same storer.
 */
public class FacetingImpl {
    
    private String searchQueryStr = null;
    /**
     * Bucket queries from FacetTimeQueryManager, set only in time faceting. Every element is cast
     * to TermQuery when counted, and its term text becomes the bucket key.
     */
    private Query[] timeQueryArr = null;
    /**
     * Inclusive range on the TIME field, built once in the constructor and required by every
     * search filter.
     */
    private Query searchTimeRangeQuery = null;
    private FacetHitsResultStorer resultObj = null;
    private boolean isTimeFaceting = false;
    /**
     * True only when exactly two facet fields are given; the first then picks the buckets and the
     * second is counted inside each bucket.
     */
    private boolean isStackedFaceting = false;
    private String[] facetFields = null;
    private FacetTimeQueryManager tqManager = null;
    /**
     * Lower-cased field names for which no doc-to-term multimap is built, so their terms are
     * counted as indexed and never merged back into full values.
     */
    private static final HashSet SINGLE_TOKEN_FIELDS = 
            new HashSet(Arrays.asList("eventid", "facility", "logontype","jobnumber", "msgid", "sessionid", 
                    "entryid", "userid", "port", "docid", "changetype"));
    private static final Logger LOGGER = Logger.getLogger(FacetingImpl.class.getName());    
    /**
     * Read once at class load from the multiTokenFacet system property; it defaults to true, and
     * false turns off multi-token reconciliation for every field.
     */
    private static final boolean USE_MULTIMAP = Boolean.parseBoolean(System.getProperty("multiTokenFacet", "true"));
    
    /**
     * Chooses which end of the ascending count lists the storer keeps: TOP the largest counts,
     * LEAST the smallest, TOP_AND_LEAST both in separate lists. The storer's add treats any type
     * other than LEAST and TOP_AND_LEAST the TOP way.
     */
    private enum ResultType {
        TOP, LEAST, NUTRAL, TOP_AND_LEAST
    }
    
    /**
     * init must run first, because it sets isTimeFaceting and creates resultObj, and the block
     * below needs both. The time-details list holds the bucket query array at index 0, the key
     * pattern at index 1 and the time field name at index 2.
     */
    public FacetingImpl(String searchQueryStr, long startDate, long endDate,String... facetFieldNames) {
       this.searchQueryStr = searchQueryStr;
       init(facetFieldNames);
       if(isTimeFaceting) {
           List timeDetails = tqManager.getStoredTimeDetails(startDate,endDate);
           timeQueryArr = (Query[])timeDetails.get(0);
           resultObj.setTimePattern(((String)timeDetails.get(1)));
           resultObj.setTimeFieldName(((String)timeDetails.get(2)));
           for(Query val : timeQueryArr){
               LOGGER.log(Level.FINER, "timeQueryArr vals = {0}",val.toString());
           }
       }
       // The bounds are the formatted date strings taken as bytes in the platform default charset,
       // so the range compares those byte strings, not numbers.
       searchTimeRangeQuery = new TermRangeQuery("TIME",new BytesRef(SearchData.getFormatedTime(startDate).getBytes()),new BytesRef(SearchData.getFormatedTime(endDate).getBytes()),true, true);
    }
    
    /**
     * A null field list becomes empty. Example: ("TIME","host") is both stacked and time faceting,
     * so buckets come from the time queries and terms from "host". Time-series storage, sorted by
     * the number in each key, is enabled only for non-stacked time faceting.
     */
    private void init(String...facetFieldNames){
        tqManager = FacetTimeQueryManager.getInstance();
        facetFields = (facetFieldNames == null)? new String[]{} : facetFieldNames;
        // Any length other than one or two makes doSearch return without counting, except in time
        // faceting.
        if(facetFields.length == 2) {
            isStackedFaceting = true;
        }
        for(String facetFldname : facetFields){
            if("TIME".equals(facetFldname)){
                isTimeFaceting = true;
                break;
            }
        }
        // Must come after the flags are set, since isStacked and isTimeSeries allocate the stacked
        // maps and the time sort list only when their flag is true.
        resultObj = new FacetHitsResultStorer();
        resultObj.isStacked(isStackedFaceting);
        resultObj.isTimeSeries(isTimeFaceting && !isStackedFaceting);
    }
    
    public void setCompleteGraph(boolean graphInfo) {
        resultObj.setCompleteGraph(graphInfo);
    }
    
    /**
     * Sets how many entries the storer's getters return (default 10). This is separate from
     * facetListSize, which caps how many entries are stored.
     */
    public void setRequiredResultCount(int count) {
        resultObj.setRequiredResultSize(count);
    }
    
    /**
     * Joins the time range and the parsed query with MUST, so a doc must meet both.
     * isNDVFieldAvail is passed to the query builder unchanged, and any parse failure becomes a
     * LogSearchException.
     */
    private Filter getSearchQueryFilterObj(boolean isNDVFieldAvail) throws LogSearchException {
        BooleanQuery bquery = new BooleanQuery(); 
        bquery.add(searchTimeRangeQuery ,BooleanClause.Occur.MUST);
        if(searchQueryStr != null && !searchQueryStr.trim().isEmpty()) {   //a blank query, like none, keeps every record of the time range.
            Query searchQuery = null;
            try {
            searchQuery = LogSearchAPI.formSearchQueryForFacetSearch(searchQueryStr, isNDVFieldAvail);
            bquery.add(searchQuery,BooleanClause.Occur.MUST);
            } catch(Exception ee) {
                throw new LogSearchException("unable to parse the query", ee);
            }
        }
        Filter searchQueryFilter = new QueryWrapperFilter(bquery);
        LOGGER.log(Level.FINER, "QUERY STRING : {0}", searchQueryFilter.toString());
        return searchQueryFilter;
    }
    
    /**
     * In time faceting the list size equals the number of buckets, so no bucket is trimmed;
     * otherwise up to 48 values are stored.
     */
    public void doSearch(IndexReader reader) {
       int maxSize = (timeQueryArr != null)? timeQueryArr.length : 48; 
       doSearch(reader,maxSize);
    }
    
    /**
     * Maps the two flags to a result type: (true,true) gives TOP_AND_LEAST, (false,true) gives
     * LEAST, and (true,false) or (false,false) gives TOP. It must be set before counting, since it
     * also creates the least lists.
     */
    public void doSearch(IndexReader reader,int facetSizeVal,boolean topResults, boolean leastResults) {
        ResultType requiredType = ResultType.TOP;
        if(topResults){
            if(leastResults){
                requiredType = ResultType.TOP_AND_LEAST;
            } else {
                requiredType = ResultType.TOP;
            }
        } else if(leastResults){
            requiredType = ResultType.LEAST;
        }
        resultObj.setRequiredResultType(requiredType);
        doSearch(reader,facetSizeVal);
    }
    
    /**
     * Leaf doc ids run from 0 to maxDoc-1 within each leaf, and every faceting method works on
     * those local ids. Any exception is printed and ends the walk, so leaves after it are not
     * counted.
     */
    public void doSearch(IndexReader reader, int facetSizeVal ) {
        resultObj.setFacetListSize(facetSizeVal);
        try {            
            List<AtomicReaderContext> readerContextList = reader.leaves();
            Iterator<AtomicReaderContext> leavesIterator = readerContextList.iterator();
            Filter searchQueryFilter = null;
            AtomicReaderContext arc;
            while(leavesIterator.hasNext()) {                 
                arc = leavesIterator.next();
                Integer maxDoc = arc.reader().maxDoc();
                LOGGER.log(Level.FINER, "arc.reader maxdoc is {0}", maxDoc);
                // The filter is built once from the first leaf; whether that leaf has TIME_SORT
                // numeric doc values decides how the query is parsed for all leaves.
                if(searchQueryFilter == null) {
                    AtomicReader subreader =arc.reader();
                    boolean isNDVFieldAvail = subreader.getNumericDocValues("TIME_SORT")!= null;
                    searchQueryFilter = getSearchQueryFilterObj(isNDVFieldAvail);
                }
                // MatchAllBits accepts every doc id, so this argument removes no docs from the
                // filter result.
                Bits bits = new Bits.MatchAllBits(maxDoc);
                DocIdSetIterator docIdSetIterator = searchQueryFilter.getDocIdSet(arc, bits).iterator();
                OpenBitSetDISI searchTermBits = null;
                // A null iterator means no doc in this leaf matches, so the leaf is skipped.
                if(docIdSetIterator == null) {                
                    continue;
                }else{
                    searchTermBits = new OpenBitSetDISI(docIdSetIterator, maxDoc);
                }
                if(searchTermBits.cardinality()==0){                
                    continue;
                }
                if(isTimeFaceting){
                   if(isStackedFaceting) {
                       doStackedTimeFaceting(arc.reader(),searchTermBits);
                   } else {
                       doTimeFaceting(arc.reader(),searchTermBits);
                   }
                } else {
                    if(isStackedFaceting){
                       doStackedFieldsFaceting(arc.reader(),searchTermBits);
                    } else {
                        // return ends the whole search, not just this leaf, when there is not
                        // exactly one field.
                        if(facetFields.length != 1) {
                            return;
                        } else {                        
                            LOGGER.log(Level.FINER, "It's TOP N Search");
                            long startTime = System.currentTimeMillis();
                            // A null stacked value makes the storer use the term text alone as the
                            // key.
                            doAdvTermFaceting(arc.reader(), searchTermBits, facetFields[0], null);
                            LOGGER.log(Level.FINER, "Time taken for Faceting for the subreader is {0} &&& SubReaders maxDoc = {1}", new Object[]{System.currentTimeMillis() - startTime, arc.reader().maxDoc()});
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * For each bucket, the bucket's docs are ANDed with the search bits and the overlap count is
     * added under the bucket term text. Example: a bucket with 500 docs of which 120 are in the
     * search set adds (bucketTerm, 120). The leaf's full match count is then added to the search
     * total.
     */
    private void doTimeFaceting(IndexReader reader,OpenBitSetDISI searchTermBits){
        try {
            long startTime = System.currentTimeMillis();
            DocIdSetIterator disIterator;
            OpenBitSetDISI timerBits;
            Filter timeQueryFilter;
            AtomicReaderContext arc;
            Bits bits;
            Integer maxDoc = reader.maxDoc();
            for(Query timeQuery : timeQueryArr){
                if( searchTermBits != null) {
                    timeQueryFilter = new QueryWrapperFilter(timeQuery);
                    // The reader passed in is a leaf reader, so its context is an
                    // AtomicReaderContext.
                    arc = (AtomicReaderContext)reader.getContext();
                    bits = new Bits.MatchAllBits(maxDoc);
                    disIterator = timeQueryFilter.getDocIdSet(arc, bits).iterator();  
                    if(disIterator != null){
                        timerBits = new OpenBitSetDISI(disIterator,maxDoc);
                        timerBits.and(searchTermBits);
                        LOGGER.log(Level.FINER, "TIME QUERY : {0} & timerBitSet.cardinality Val : {1} ", new Object[]{timeQuery.toString(), timerBits.cardinality()});
                        // The storer's add ignores counts of zero or less, so buckets with no
                        // overlap don't appear.
                        resultObj.add(((TermQuery) timeQuery).getTerm().text(), (int)timerBits.cardinality());
                    }
                }
            }      
            if(searchTermBits != null) {
               LOGGER.log(Level.FINER, "In doTimeFaceting, searchTermBits.cardinality = {0}", searchTermBits.cardinality());      
               resultObj.setSearchTotal((int)searchTermBits.cardinality());
            } else {
                resultObj.setSearchTotal(0);
            }
        LOGGER.log(Level.FINER, "Time Taken for doTimeFaceting :: {0}", (System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * For each bucket, narrows the search bits to the bucket's docs, points the storer at that
     * bucket's lists, and counts the second facet field over only those docs. Search totals come
     * from doAdvTermFaceting.
     */
    private void doStackedTimeFaceting(IndexReader reader,OpenBitSetDISI searchTermBits){
        try {
            AtomicReaderContext arc = (AtomicReaderContext)reader.getContext();
            Bits bits = new Bits.MatchAllBits(arc.docBase);
            DocIdSetIterator disIterator;
            OpenBitSetDISI timerBits;
            for(Query timeQuery : timeQueryArr){
                QueryWrapperFilter timeFilter = new QueryWrapperFilter(timeQuery);
                disIterator = timeFilter.getDocIdSet(arc, bits).iterator();
                if(disIterator == null) continue;
                timerBits = new OpenBitSetDISI(disIterator,reader.maxDoc());
                timerBits.and(searchTermBits);
                String facetTimeVal = ((TermQuery) timeQuery).getTerm().text();
                // Must run before doAdvTermFaceting, because add writes to whatever lists this
                // call makes current.
                resultObj.initStackedFacetStorage(facetTimeVal);
                doAdvTermFaceting(reader,timerBits,facetFields[1],facetTimeVal);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void doStackedFieldsFaceting(AtomicReader reader,OpenBitSetDISI searchTermBits){
        
    }
    
    /**
     * Picks one of three strategies. When almost every live doc matches it reads index term
     * statistics; with at most 1000 matches it reads stored fields; otherwise it intersects
     * postings with the bitset. A non-null stackedField1Value prefixes every key.
     */
    private void doAdvTermFaceting(IndexReader reader,OpenBitSetDISI termBits,String facetFieldName,String stackedField1Value) {
        
        // Example: numDocs 5000 and 4999 matches gives the whole-index path; its counts ignore the
        // bitset. The returned string is "uniqueTerms#sumOfDocFreqs", and the second part is added
        // to the search total.
        if(termBits.cardinality() >= reader.numDocs()-1){ 
            String tots[] = findAdvFacetingTermsInIndex(reader,facetFieldName,stackedField1Value,true).split("#");            
            resultObj.setSearchTotal(Integer.parseInt(tots[1]));        
        } else {
            // Example: 300 matches means 300 stored-field reads, which is cheaper than enumerating
            // every term of the field.
            if(termBits.cardinality() <= 1000){
                int totalTermFreq = 0;
                HashMap<String, SimpleResultMap> tempMap = new HashMap<String, SimpleResultMap>();
                int docNo = 0;
                String val;
                boolean handleSeverity = "severity".equalsIgnoreCase(facetFieldName);
                // Only the facet field and HOSTTYPE are loaded; HOSTTYPE is needed for the
                // severity split.
                HashSet reqFields = new HashSet(Arrays.asList(facetFieldName, "HOSTTYPE"));
                Document doc = null;
                // nextSetBit returns -1 when no set bit remains. docNo is incremented on every
                // path through the body, otherwise the same bit would be returned again.
                while((docNo = termBits.nextSetBit(docNo))!= -1){
                    try {
                        if(docNo > reader.maxDoc())
                            break;
                        doc = reader.document(docNo,reqFields);
                        val = doc.get(facetFieldName);
                        // Docs with no value or the value "-" are skipped and left out of the
                        // total.
                        if(val == null || "-".equals(val)){ docNo++;
                        continue;
                        }
                        totalTermFreq++;
                        // A numeric severity of 4 or less on a HOSTTYPE "windows" doc becomes the
                        // Windows label, any other number the syslog label. A value that won't
                        // parse is kept as its raw text.
                        if(handleSeverity){
                            try{
                                int sevInt =  Integer.parseInt(val);
                                LOGGER.log(Level.FINER, "doAdvTermFaceting... sevInt = {0}", sevInt);
                                if(sevInt <= 4 && "windows".equalsIgnoreCase(doc.get("HOSTTYPE"))){
                                    val = SearchData.getWinSeverityStr(sevInt);
                                }else{
                                    val = SearchData.getSysSeverityStr(sevInt);
                                }
                            } catch(NumberFormatException nex) {
                                LOGGER.log(Level.FINER, "NumberFormatException for Severity value -> {0} & Exception -> {1}", new Object[]{val, nex.getMessage()});
                            } catch(Exception ee) {
                                ee.printStackTrace();
                            }
                        }
                        // Grouping is by the final string, so different raw values that map to the
                        // same label are merged.
                        SimpleResultMap srm = tempMap.get(val);
                        if(srm==null){
                            srm = new SimpleResultMap(val);
                            tempMap.put(val, srm);                            
                        }
                        srm.incrementHits();
                        docNo++;
                    } catch (CorruptIndexException ee) {
                        ee.printStackTrace();
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        docNo++;
                    }
                }
                // The total is the number of docs that had a usable value.
                if(totalTermFreq > 0){ 
                    resultObj.setSearchTotal(totalTermFreq);
                    List<SimpleResultMap> l = new ArrayList<SimpleResultMap>(tempMap.values());
                    Comparator c = null;
                    // LEAST sorts ascending, every other type descending. For TOP_AND_LEAST this
                    // means only the largest counts reach the storer.
                    if(resultObj.requiredResultType == ResultType.LEAST){
                        c = new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                SimpleResultMap m1 = (SimpleResultMap)o1;
                                SimpleResultMap m2 = (SimpleResultMap)o2;
                                return new Integer(m1.getCount()).compareTo(new Integer(m2.getCount()));
                            }
                        };
                    } else {
                        c = new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                SimpleResultMap m1 = (SimpleResultMap)o1;
                                SimpleResultMap m2 = (SimpleResultMap)o2;
                                return new Integer(m2.getCount()).compareTo(new Integer(m1.getCount()));
                            }
                        };
                    }
                    Collections.sort(l, c);
                    // Example: with facetListSize 48 and 120 distinct values, only the first 48 in
                    // sort order are sent to the storer.
                    int end = Math.min(resultObj.getResultStorerSize(), l.size());
                    SimpleResultMap srm;
                    if(stackedField1Value != null){
                        for(int i=0;i<end;i++){
                            srm = l.get(i);
                            resultObj.add(stackedField1Value, srm.getFieldValue(), srm.getCount());
                        }
                    }else{
                        for(int i=0;i<end;i++){
                            srm = l.get(i);  
                            resultObj.add(srm.getFieldValue(), srm.getCount());
                        }
                    }                    
                }
            }else{
                findAdvFacetingTermsByBitSet(reader, termBits, facetFieldName, stackedField1Value);
            }
        }
        
    }
    
    /**
     * Enumerates every term of the field in this leaf and counts how many search docs hold it,
     * choosing an intersection strategy per term. It splits severity counts by host type, and can
     * collect doc-to-term pairs for multi-token reconciliation. The search total added is the sum
     * of the term counts.
     */
    private void findAdvFacetingTermsByBitSet(IndexReader reader,OpenBitSetDISI searchTermBits,String facetFieldName,String stackedField1Value){
       
       TermsEnum te = null;       
       DocsEnum td = null;       
       int searchTotal = 0;
       try{
           // The second argument is always zero, so the limit is 10000 for any reader.
           int docFreqLimit = Math.max(10000,reader.numDocs()*0);
           Terms allTerms = MultiFields.getTerms(reader , facetFieldName);           
           // If the field is absent from the leaf, nothing is added, not even to the search total.
           if(allTerms == null) return;           
           int termCount,windowsSeverityCount;
           TreeMultimap<Integer, Integer> multimap = null;           
           BytesRef currTerm = null;
           boolean handleSeverity = "severity".equalsIgnoreCase(facetFieldName);
           OpenBitSetDISI windowsHostBitSet = null;
           // Builds the set of HOSTTYPE "windows" docs once, so every severity term can be split
           // without another query.
           if(handleSeverity){
              try{
                QueryWrapperFilter qwFilter = new QueryWrapperFilter(new TermQuery(new Term("HOSTTYPE","windows")));
                Bits bits = new Bits.MatchAllBits(reader.maxDoc());
                DocIdSetIterator disItr = qwFilter.getDocIdSet((AtomicReaderContext)reader.getContext(), bits).iterator();
                if(disItr != null){
                    windowsHostBitSet = new OpenBitSetDISI(disItr, reader.maxDoc());
                }
              }catch(Exception e){e.printStackTrace();}
           } else if(USE_MULTIMAP && !SINGLE_TOKEN_FIELDS.contains(facetFieldName.toLowerCase())){
               multimap = TreeMultimap.create();
           }
           te = allTerms.iterator(null);
           DocIdSetIterator disItr;
           long searchTermCount = searchTermBits.cardinality();
           // Terms.size() returns -1 when the codec does not record it, which makes every "more
           // than 1000 unique values" test below false.
           long totalUniqueFacetValues = allTerms.size();
           // termId is incremented once per term only while the multimap is in use, so each term
           // gets its own id in enumeration order. Later grouping compares these ids and never
           // maps them back to text.
           int termDocNo,searchTermDocNo,matchedDocId,termId=0,sevInt,sysSevCount;
           while( (currTerm = te.next()) != null){                      
               termCount = 0;
               windowsSeverityCount = 0;               
               sevInt = -1;
               try{
                    // sevInt stays -1 when the term doesn't parse or there is no windows set; such
                    // terms are later added as plain text.
                    if(handleSeverity && windowsHostBitSet!=null){
                       sevInt =  Integer.parseInt(currTerm.utf8ToString());
                       LOGGER.log(Level.FINER, "findAdvFacetingTermsByBitSet... sevInt = {0}", sevInt);
                    }
               }catch(NumberFormatException nex){
                    LOGGER.log(Level.FINER, "NumberFormatException for Severity value -> {0} & Exception -> {1}", new Object[]{currTerm.utf8ToString(), nex.getMessage()});
               }catch(Exception e){e.printStackTrace();}
               // Pairs are collected per term first and merged only if the storer can still keep
               // that term.
               TreeMultimap<Integer, Integer> tempmultimap = null;
               if(multimap != null){
                   tempmultimap = TreeMultimap.create();
                   termId++;                   
               }               
               
               // Leapfrog path, used when the search set is smaller than the term's postings.
               // Postings jump to the next search doc and the search bits jump to the next
               // posting. Example: search {3,7,20}, postings {1,7,9,20}: advance(3) gives 7, the
               // bits give 7, a match; the next search doc is 20 and advance(20) gives 20, a
               // match, so the count is 2.
               if(searchTermCount < te.docFreq() && (totalUniqueFacetValues > 1000 || searchTermCount < 10000 )){
                   td = te.docs(null, null);
                   searchTermDocNo = searchTermBits.nextSetBit(0);
                   termDocNo = 0;                   
                   while((termDocNo=td.advance(searchTermDocNo)) != Integer.MAX_VALUE && searchTermDocNo > -1){
                       if(termDocNo > searchTermDocNo)
                           searchTermDocNo = searchTermBits.nextSetBit(termDocNo);
                       if(searchTermDocNo == termDocNo){
                           termCount++;
                           // nextSetBit(d)==d tests whether doc d is in the windows set.
                           if(handleSeverity && windowsHostBitSet!= null && sevInt<=4 && termDocNo == windowsHostBitSet.nextSetBit(termDocNo)){
                               windowsSeverityCount++;
                           }else if(tempmultimap != null){
                               tempmultimap.put(termDocNo, termId);
                           }
                           searchTermDocNo = searchTermBits.nextSetBit(searchTermDocNo+1);
                       }
                   }
               }else{
                   // Used when the field has many unique values and both the term's postings and
                   // the search set hold at most 10000 docs: each posting is checked against the
                   // search bits.
                   if(totalUniqueFacetValues > 1000 && te.docFreq() <= docFreqLimit && searchTermCount <= docFreqLimit){
			td = te.docs(null, null);
			matchedDocId = 0;
			while((matchedDocId = td.nextDoc()) != Integer.MAX_VALUE){ //loop objets qui ont ce terme (ouverture scanner de sa liste d'objets)
				if(matchedDocId > -1 && searchTermBits.get(matchedDocId)){
                                    termCount++;
                                    if(handleSeverity && windowsHostBitSet!= null && sevInt<=4 && matchedDocId == windowsHostBitSet.nextSetBit(matchedDocId)){
                                        windowsSeverityCount++;
                                    }else if(tempmultimap != null){
                                      tempmultimap.put(matchedDocId, termId);
                                    }                                   
				}
			}
                   }else{                    
                       // Fallback: the term's full doc set is built as a bitset and ANDed with the
                       // search bits, and its cardinality is the count.
                       QueryWrapperFilter qwFilter = new QueryWrapperFilter(new TermQuery(new Term(facetFieldName,currTerm.utf8ToString())));
                       Bits bits = new Bits.MatchAllBits(reader.maxDoc());
                       AtomicReaderContext arc = ((AtomicReader)reader).getContext();
                       disItr = qwFilter.getDocIdSet(arc, bits).iterator();
                       if(disItr != null){
                            OpenBitSetDISI facetTermBitSetDISI = new OpenBitSetDISI(disItr, reader.maxDoc());
                            facetTermBitSetDISI.and(searchTermBits);
                            termCount += facetTermBitSetDISI.cardinality();
                            if(handleSeverity && windowsHostBitSet!= null && sevInt<=4){
                                // Narrows the same bitset again in place, so this cardinality
                                // counts only windows docs among the matches.
                                facetTermBitSetDISI.and(windowsHostBitSet);
                                windowsSeverityCount += facetTermBitSetDISI.cardinality();
                            }else if(tempmultimap != null){                                
                                int docNo = -1;
                                // docNo starts at -1 and is bumped before each nextSetBit; the >=
                                // 0 test stops the loop if the bump overflows, and nextSetBit ends
                                // it with -1.
                                while((docNo += 1) >= 0 && (docNo = facetTermBitSetDISI.nextSetBit(docNo)) >=0){
                                    tempmultimap.put(docNo, termId);                                 
                                }                                
                            }
                        }                       
                   }
               }
               
                // Example for severity: term "3" with 50 matches, 20 of them on windows docs, adds
                // the Windows label with 20 and the syslog label with 30. For values above 4 the
                // windows count stays 0, and add drops that zero entry.
                if(termCount > 0){
                    searchTotal += termCount;
                    if(handleSeverity && windowsHostBitSet!=null && sevInt > -1){
                        sysSevCount = termCount-windowsSeverityCount;
                        if(stackedField1Value != null){
                            resultObj.add(stackedField1Value, SearchData.getWinSeverityStr(sevInt), windowsSeverityCount);
                            resultObj.add(stackedField1Value, SearchData.getSysSeverityStr(sevInt), sysSevCount); 
                        }else{
                            resultObj.add(SearchData.getWinSeverityStr(sevInt), windowsSeverityCount);
                            resultObj.add(SearchData.getSysSeverityStr(sevInt), sysSevCount); 
                        }
                    }else{
                        if(stackedField1Value != null){
                            resultObj.add(stackedField1Value, currTerm.utf8ToString(), termCount);                            
                        } else {
                            resultObj.add(currTerm.utf8ToString(), termCount);                            
                        }
                        // Merges the term's doc pairs only while the storer would keep a term with
                        // this count, which limits the multimap to terms that can appear in the
                        // result.
                        if(tempmultimap != null && resultObj.isAddable(termCount)){                            
                            multimap.putAll(tempmultimap);                            
                        }
                    }
                }
           }
           if(multimap != null){
               handleMultiTokenValues(reader, stackedField1Value, facetFieldName, multimap);
           }
           // A doc holding several terms is counted once per term here.
           resultObj.setSearchTotal(searchTotal);
       }catch(Exception e){e.printStackTrace();}
   }
    
   /**
    * Rebuilds full values of tokenized fields. Docs are grouped by the exact set of terms they
    * hold, the stored value of one doc per group is re-tokenized, and the storer moves the group's
    * count from each token to the full value. Example: 30 docs hold "disk full" with "disk" at 50
    * and "full" at 30; afterwards "disk" has 20, "full" is gone and "disk full" has 30.
    */
   private void handleMultiTokenValues(IndexReader reader,String stackedField1Value,String fieldName,TreeMultimap<Integer, Integer> multimap){
       long startTime = System.currentTimeMillis();       
       // Docs are fetched at this base plus the leaf-local id held in the map.
       int baseDoc = reader.getContext().docBaseInParent;
       HashMultimap<TreeSet<Integer>, Integer> inversedMap = getMultimapByInversingMap(multimap);
       // Clears the caller's multimap to free it once it has been inverted; the caller does not
       // read it again.
       multimap.clear();
       multimap = null;
       Iterator<TreeSet<Integer>> inverseItr = inversedMap.keySet().iterator();
       Set<Integer> docIds;
       int docId,newCompleteTermCount;
       Document doc;
       TreeSet<Integer> multiVals ;
       String newCompleteTerm;
       TokenStream ts;
       while (inverseItr.hasNext()) {
            multiVals = inverseItr.next();
            docIds = inversedMap.get(multiVals);
            newCompleteTermCount = docIds.size();
            if(docIds.isEmpty()){
                continue;
            }
            try{
                // Only the first doc's stored value is read, and it labels the whole group's
                // count.
                docId = docIds.iterator().next();
                doc = reader.document(baseDoc+docId);
                newCompleteTerm = doc.get(fieldName);
                if(newCompleteTerm != null){
                    ts = LogIndexingAPI.getInstance().getAnalyzer().tokenStream(fieldName, new StringReader(newCompleteTerm));
                    resultObj.fixTokenizedTerm(stackedField1Value, newCompleteTerm, ts, newCompleteTermCount);
                }
                // Removing through the key-set iterator drops the group from the multimap; a group
                // whose handling threw stays until the final clear.
                inverseItr.remove();
            }catch(Exception ee){
                ee.printStackTrace();
            }
       }
       inversedMap.clear();
       inversedMap = null;
       LOGGER.log(Level.FINER, "Time taken for complete MultiTokenValues Handling (incl inversemap construction) for the subreader is {0} && for numDocs = {1}", new Object[]{System.currentTimeMillis() - startTime,reader.numDocs()});
   }   
   
   /**
    * Inverts doc to term-id set into term-id set to docs, keeping only docs with more than one
    * term, since a one-term doc needs no rebuilding. Example: doc5 {4,9}, doc8 {4,9}, doc11 {4}
    * give {{4,9} to [5,8]}. The set is copied because get returns a live view, which the later
    * clear would empty, and a copied TreeSet hashes by its contents.
    */
   private HashMultimap<TreeSet<Integer>,Integer> getMultimapByInversingMap(TreeMultimap<Integer, Integer> multimap){
       long startTime = System.currentTimeMillis();
       Integer docId=-1;
       Iterator<Integer> itr = multimap.keySet().iterator();
       Set<Integer> vals;
       HashMultimap<TreeSet<Integer>, Integer> inversedMap = HashMultimap.create();
       while(itr.hasNext()){
           docId = itr.next();
           vals = multimap.get(docId);
           if(vals.size() > 1){
               inversedMap.put(new TreeSet<Integer>(vals), docId);
           }
       }
       LOGGER.log(Level.FINER, "Time taken for InverseMap Construction for subreader = {0} & inverseMap.size() = {1}", new Object[]{(System.currentTimeMillis() - startTime),inversedMap.size()});
       return inversedMap;
   }
   
   /**
    * Counts each term by its document frequency in the whole leaf, with no search bitset. It
    * returns "uniqueTerms#sumOfDocFreqs"; counts go to the storer only when updateResultObj is
    * true and a term's frequency is non-zero.
    */
   private String findAdvFacetingTermsInIndex(IndexReader reader,String facetFieldName,String stackedField1Value,boolean updateResultObj){
       TermsEnum te = null;
       int totalTerms = 0; 
       int termCount = 0;
       try{
           Terms allTerms = MultiFields.getTerms(reader , facetFieldName);
           BytesRef currTerm ;
           if(allTerms != null){
               boolean handleSeverity = "severity".equalsIgnoreCase(facetFieldName);
               OpenBitSetDISI windowsBitSet = null;
               TreeMultimap<Integer, Integer> multimap = null;
               if(handleSeverity){
                  QueryWrapperFilter qwFilter = new QueryWrapperFilter(new TermQuery(new Term("HOSTTYPE","windows")));
                  Bits bits = new Bits.MatchAllBits(reader.maxDoc());
                  DocIdSetIterator disItr = qwFilter.getDocIdSet((AtomicReaderContext)reader.getContext(), bits).iterator();
                  if(disItr != null){
                      windowsBitSet = new OpenBitSetDISI(disItr, reader.maxDoc());
                  }
               } else if(USE_MULTIMAP && !SINGLE_TOKEN_FIELDS.contains(facetFieldName.toLowerCase())){
                    multimap = TreeMultimap.create();
               }
               te = allTerms.iterator(null);
               int termFreq,termId = 0;
               currTerm = null;
               String termStr;
               while((currTerm = te.next()) != null){
                   termStr = currTerm.utf8ToString();
                   // Both totals grow for every term, including those not sent to the storer.
                   ++totalTerms;
                   termCount += te.docFreq();
                   if(te.docFreq() != 0 && updateResultObj){
                       int sevInt = -1;
                       if(handleSeverity){
                            try{
                                 sevInt =  Integer.parseInt(termStr);
                                 LOGGER.log(Level.FINER, "findAdvFacetingTermsIndex... sevInt = {0}", sevInt);
                            }catch(NumberFormatException nex){
                                 LOGGER.log(Level.FINER, "NumberFormatException for Severity value -> {0} & Exception -> {1}", new Object[]{termStr, nex.getMessage()});
                            } catch(Exception e){
                                e.printStackTrace();
                            }
                       }
                       // A severity term that doesn't parse falls through to the plain-term branch
                       // below.
                       if(handleSeverity && sevInt > -1){
                            int sysSevCount = te.docFreq();
                            int windowsSeverityCount = 0;
                            // Only severities up to 4 are split. With no windows set, the whole
                            // frequency goes to the syslog label.
                            if(sevInt > -1 && sevInt<=4){
                                DocIdSetIterator disItr = te.docs(null, null);
                                OpenBitSetDISI sevTermBitSet = null;
                                if(disItr != null){
                                    sevTermBitSet = new OpenBitSetDISI(disItr, reader.maxDoc());
                                    if(windowsBitSet != null){
                                        sevTermBitSet.and(windowsBitSet);
                                        windowsSeverityCount = (int)sevTermBitSet.cardinality();
                                    }
                                }
                                sysSevCount-=windowsSeverityCount;
                            }
                            if(stackedField1Value != null){
                                resultObj.add(stackedField1Value, SearchData.getWinSeverityStr(sevInt), windowsSeverityCount);
                                resultObj.add(stackedField1Value, SearchData.getSysSeverityStr(sevInt), sysSevCount); 
                            }else{
                                resultObj.add(SearchData.getWinSeverityStr(sevInt), windowsSeverityCount);
                                resultObj.add(SearchData.getSysSeverityStr(sevInt), sysSevCount); 
                            }           
                       } else {
                           termFreq = te.docFreq();
                           // Postings are collected, and the term gets an id, only if the storer
                           // would keep a term with this frequency.
                           if(multimap != null && resultObj.isAddable(termFreq)){
                               ++termId;
                               DocsEnum td = te.docs(null, null);
                               int matchedDocId = 0;
                               while((matchedDocId = td.nextDoc()) != Integer.MAX_VALUE && matchedDocId > -1){
                                   multimap.put(matchedDocId, termId);
                               }
                           }
                           // The three-argument add uses the term alone when stackedField1Value is
                           // null.
                           resultObj.add(stackedField1Value, termStr, termFreq);
                       }
                   }                
               }
               if(multimap != null){
                   handleMultiTokenValues(reader, stackedField1Value, facetFieldName, multimap);
               }
            }   
       }catch(Exception e){e.printStackTrace();}
       // The caller splits on "#" and reads index 1 as the search total.
       return totalTerms+"#"+termCount;
   }
    
   public FacetHitsResultStorer getFacetResultObj(){
        return resultObj;
    }
    
    /**
     * Keeps facet results in parallel lists sorted ascending by count, or by the number in the key
     * in time-series mode, so the largest values sit at the end. Top lists drop their smallest
     * entry and least lists their largest once they pass facetListSize. In stacked mode keys and
     * counts point at the current first-field value's lists, registered in the two maps.
     */
    public static final class FacetHitsResultStorer{
        /**
         * Maps each first-field value to its key list and, in the next map, its count list, in the
         * order values were first seen.
         */
        private LinkedHashMap<String,List> facetVsKeysMap = null;
        private LinkedHashMap<String,List> facetVsCountsMap = null;
        /**
         * The lists add writes to; in stacked mode they are swapped by initStackedFacetStorage.
         */
        private List<String> keys = null;
        private List<Integer> counts = null;
        /**
         * Grows through setSearchTotal and is adjusted by fixTokenizedTerm.
         */
        private int totalResults = 0;
        private boolean stacked = false;
        private int requiredResultSize = 10;
        /**
         * Most entries any one list may hold; the outer class sets it from doSearch.
         */
        private int facetListSize = 48;
        
        /**
         * Present only in time-series mode, a third parallel list holding the number parsed from
         * each key and used for sorting.
         */
        private List<Long> sortingTimeList = null;
        /**
         * Matches the first run of digits in a key.
         */
        private Pattern numberPattern = Pattern.compile("(\\d+)");
        private String timePattern = null;
        private String timeFieldName = null;
        
        private boolean completeGraph = true;
        
        /**
         * Values pushed out of a least list. Later adds of these values are dropped from the least
         * lists, so a value evicted for being too large isn't re-added with a partial count.
         * Capped at 20000 entries and cleared when counts are read.
         */
        private HashSet removedTokensForLeast = null;

        private FacetHitsResultStorer() {
            initStorageLists();
        }
        
        private void setRequiredResultSize(int count){
            requiredResultSize = count;
        }
        
        private void setTimeFieldName(String timeFieldName) {
            this.timeFieldName = timeFieldName;
        }

        public String getTimeFieldName() {
            return timeFieldName;
        }
        
        public String getTimePattern() {
            return timePattern;
        }

        public void setTimePattern(String timePattern) {
            this.timePattern = timePattern;
        }
        
        private boolean timeSeries = false;
        /**
         * The sort list is allocated only when true; code that uses it checks timeSeries first.
         */
        private void isTimeSeries(boolean timeSeries){
            this.timeSeries = timeSeries;
            if(timeSeries){
                sortingTimeList = new ArrayList<Long>();
            }
        }
        
        /**
         * The maps exist only when true; initStackedFacetStorage and getStackedResult need them.
         */
        private void isStacked(boolean stacked){
            this.stacked = stacked;
            if(this.stacked){
                facetVsKeysMap = new LinkedHashMap<String,List>();
                facetVsCountsMap = new LinkedHashMap<String,List>();
            }
        }
        
        private ResultType requiredResultType = ResultType.TOP;
        private List<String> leastKeys = null;
        private List<Integer> leastCounts = null;
        
        /**
         * Least lists are created once and only for LEAST or TOP_AND_LEAST; code that uses them
         * runs only in those modes.
         */
        private void setRequiredResultType(ResultType type){
            requiredResultType = type;
            if(leastCounts == null && (type == ResultType.TOP_AND_LEAST || type == ResultType.LEAST)){
                leastKeys = new ArrayList<String>();
                leastCounts = new ArrayList<Integer>();
            }
        }
        
        private void setFacetListSize(int listSize){
            facetListSize = listSize;
        }
        
        /**
         * Also resets the removed-token set, including on each new stacked value.
         */
        private void initStorageLists() {
            keys = new ArrayList<String>();
            counts = new ArrayList<Integer>();
            removedTokensForLeast = new HashSet();
        }
        
        /**
         * The first visit to a first-field value creates and registers fresh lists; later visits
         * resume the stored ones. Least lists are not split per value.
         */
        private void initStackedFacetStorage(String facet1Val) {
            if( facetVsKeysMap.get(facet1Val) == null ){
                initStorageLists();
                facetVsKeysMap.put(facet1Val, keys);
                facetVsCountsMap.put(facet1Val, counts);
            } else {
                keys = facetVsKeysMap.get(facet1Val);
                counts = facetVsCountsMap.get(facet1Val);
            }
        }
        
        public int getResultStorerSize(){
            return facetListSize;
        }
        
        /**
         * For each token of the full value, after the stacked prefix, finds the token's entry
         * without regard to case, subtracts the group count and re-inserts it in sorted order, or
         * drops it at zero or less. It then adds the full value with the group count. totalResults
         * follows the top lists, or the least lists in LEAST mode.
         */
        private void fixTokenizedTerm(String field1Val, String completeTerm, TokenStream tokenStream, int completeTermCount) {
            String existingTokenPrefix = "";
            if(field1Val != null){
                existingTokenPrefix = field1Val + "|#@|";
            }
            boolean leastOnly = (requiredResultType == ResultType.LEAST);
            boolean leastHandling = (leastOnly || requiredResultType == ResultType.TOP_AND_LEAST);
            int prevCount;
            String str;
            int insertPosition,newCount;
            // The attribute is registered before reset so each incrementToken fills it.
            CharTermAttribute charTermAttribute = tokenStream.addAttribute(CharTermAttribute.class);
            try {
                tokenStream.reset();            
                while (tokenStream.incrementToken()) {
                    str = existingTokenPrefix + charTermAttribute.toString();
                    if(leastHandling){
                        insertPosition = getIndexPos(leastKeys, str);
                        if(insertPosition >= 0){
                            prevCount = leastCounts.remove(insertPosition);
                            leastKeys.remove(insertPosition);
                            newCount = prevCount - completeTermCount;
                            if(leastOnly) totalResults -= prevCount;
                            if(newCount > 0){
                                if(leastOnly) totalResults += newCount;
                                insertPosition = Collections.binarySearch(leastCounts, newCount);
                                // binarySearch returns -(insertionPoint)-1 for an absent key, so
                                // -r-1 recovers the insertion point. Example: counts [2,5,9] and 6
                                // give -3, hence position 2.
                                insertPosition = (insertPosition < 0)? insertPosition*-1 -1 : insertPosition;
                                leastKeys.add(insertPosition,str);
                                leastCounts.add(insertPosition,newCount);
                            }
                        }
                    }
                    if(!leastOnly){
                        insertPosition = getIndexPos(keys, str);
                        if(insertPosition >= 0){
                            prevCount = counts.remove(insertPosition);
                            keys.remove(insertPosition);
                            newCount = prevCount - completeTermCount;
                            totalResults -= prevCount;
                            if(newCount > 0){
                                totalResults += newCount;
                                insertPosition = Collections.binarySearch(counts, newCount);
                                insertPosition = (insertPosition < 0)? insertPosition*-1 -1 : insertPosition;
                                keys.add(insertPosition,str);
                                counts.add(insertPosition,newCount);
                            }
                        }
                    }
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            } finally {
                // Closing the stream after use is required before the analyzer can hand out
                // another for this field.
                if(tokenStream != null){
                    try {
                        tokenStream.close();
                    } catch (IOException ex) {
                        LOGGER.log(Level.SEVERE, null, ex);
                    }
                }
            }
            // Example: tokens "disk" and "full" both found with a group of 30 lower totalResults
            // by 30 each, and this step adds 30 back.
            add(existingTokenPrefix + completeTerm, completeTermCount);
            totalResults += completeTermCount;
        }
        
        /**
         * Adds the value to both list pairs. The least lists take it unless it was evicted before,
         * and drop their largest entry when over the cap. The top lists drop their smallest.
         */
        private synchronized void addForTopAndLeast(String fieldVal, int hits){
            if(!removedTokensForLeast.contains(fieldVal)){
                addFacetTokenAndCountIntoLists(fieldVal, hits,leastKeys,leastCounts);
                if(leastKeys.size() > facetListSize){
                    int endIndex = leastKeys.size()-1;
                    String removedValue = leastKeys.remove(endIndex);
		    leastCounts.remove(endIndex);
                    if(removedTokensForLeast.size() < 20000){
                        removedTokensForLeast.add(removedValue);
                    }
                }
            }
            addFacetTokenAndCountIntoLists(fieldVal, hits,keys,counts);
            if(keys.size() > facetListSize){
                keys.remove(0);
                counts.remove(0);
                if(timeSeries){
                    sortingTimeList.remove(0);
                }
            }
        }
        
        /**
         * A stacked key is "first|#@|second"; with no first value the second is used alone.
         */
        private synchronized void add(String field1Val, String field2Val, int hits){
            String combinedField = field2Val;
            if(field1Val != null){
               combinedField = field1Val + "|#@|" + field2Val;
            } 
            add(combinedField,hits);
        }
        
        /**
         * Example: with a cap of 3 and top counts [4,7,9], adding 5 gives [4,5,7,9] and then
         * removes the 4.
         */
        private synchronized void add(String fieldVal, int hits){
            if(hits <= 0){
                return;
            }
            String removedValue;
            int endIndex ;
            if(requiredResultType == ResultType.TOP_AND_LEAST){
                addForTopAndLeast(fieldVal,hits);
                return;
            } else if(requiredResultType == ResultType.LEAST){
                if(removedTokensForLeast.contains(fieldVal)){
                    return;
                }
                addFacetTokenAndCountIntoLists(fieldVal, hits,leastKeys,leastCounts);
                if(leastKeys.size() > facetListSize){
                    endIndex = leastKeys.size()-1;
                    removedValue = leastKeys.remove(endIndex);
		    leastCounts.remove(endIndex);
                    if(removedTokensForLeast.size() < 20000){
                        removedTokensForLeast.add(removedValue);
                    }
                    if(timeSeries){
                        sortingTimeList.remove(endIndex);
                    }
                }
            } else {
                addFacetTokenAndCountIntoLists(fieldVal, hits,keys,counts);
                if(keys.size() > facetListSize){
                    keys.remove(0);
                    counts.remove(0);
                    if(timeSeries){
                        sortingTimeList.remove(0);
                    }                    
                }
            }
        }
        
        /**
         * Linear, case-insensitive lookup that returns the first match or -1, so keys that differ
         * only in case share one entry.
         */
        private int getIndexPos(List<String> keyList,String value){
            value = value.toLowerCase();
            int pos = -1;
            String lowerCaseVal;
                for(int i=0;i<keyList.size();i++){
                    lowerCaseVal = keyList.get(i).toLowerCase();
                    if(lowerCaseVal.equals(value)){
                        pos = i;
                        break;
                    }
                }
            return pos;
        }
        
        /**
         * An existing entry is removed and its count added to hits, so repeated adds of a value
         * merge. The new position comes from a binary search on counts, or on the time numbers in
         * time-series mode. On a full list, a TOP value landing at position 0, meaning not above
         * the smallest kept count, is dropped.
         */
        private void addFacetTokenAndCountIntoLists(String fieldVal,int hits,List<String> keyList,List<Integer> countList){            
            int insertPosition = getIndexPos(keyList, fieldVal);
            int prevCount;
            if(insertPosition >= 0){
                prevCount = countList.remove(insertPosition);
                keyList.remove(insertPosition);
                hits += prevCount;
                if(timeSeries){
                    sortingTimeList.remove(insertPosition);
                }
                insertPosition = -1;
            }
            List sortingKeyList = countList;
            Object sortingVal = null;
            if(insertPosition < 0 || !timeSeries){
                if(timeSeries){
                    sortingKeyList = sortingTimeList;
                    Matcher timeMatcher = numberPattern.matcher(fieldVal);
                    if(timeMatcher.find()){
                        sortingVal = Long.parseLong(timeMatcher.group(1));  
                    }               
                }else{
                    sortingVal = hits;
                }
                insertPosition = Collections.binarySearch(sortingKeyList, sortingVal);
                insertPosition = (insertPosition < 0)? insertPosition*-1 -1 : insertPosition;
                //While adding, 1st check if it's addable.
                if(keyList.size() == facetListSize && (
                        (requiredResultType == ResultType.LEAST  && insertPosition > keyList.size()) ||
                        requiredResultType == ResultType.TOP && insertPosition <= 0)){
                    return;
                }
            }
            // All parallel lists are inserted at the same index to stay aligned.
            countList.add(insertPosition, hits);
            keyList.add(insertPosition, fieldVal);
            if(timeSeries && sortingVal != null){
                sortingTimeList.add(insertPosition, (Long)sortingVal);
            }
            LOGGER.log(Level.FINER, "keys --> {0} && counts --> {1} && sortingTimeList --> {2}", new Object[]{keys, counts, sortingTimeList});
        }
        
        /**
         * Says whether a term with this count would be kept. It is always true in time-series mode
         * or while the top list has room. In least modes, a position inside the first
         * facetListSize ascending least counts is enough. Otherwise it needs a position above 0 in
         * the top counts. Example: full counts [3,8,12], termFreq 2 gives false and 9 gives true.
         */
        private boolean isAddable(int termFreq){
            if(timeSeries || counts.size() <= facetListSize){
                return true;
            }
            boolean status = false;
            int insertPos;
            if(requiredResultType == ResultType.LEAST || requiredResultType == ResultType.TOP_AND_LEAST){
                insertPos = Collections.binarySearch(leastCounts, termFreq);
                insertPos = (insertPos < 0)? insertPos*-1 -1 : insertPos;
                status = insertPos < facetListSize;
                if(requiredResultType == ResultType.LEAST){
                    return status;
                }
            }
            if(!status){
                insertPos = Collections.binarySearch(counts, termFreq);
                insertPos = (insertPos < 0)? insertPos*-1 -1 : insertPos;
                status = insertPos > 0;
            }
            return status;
        }
        
        public List getStorerKeyList(){
            return getStorerKeyList(keys);
        }
        
        public List getStorerHitsCountList(){
            return getStorerHitsCountList(counts);
        }
        
        public List getStorerLeastKeyList(){
            return getStorerKeyList(leastKeys);
        }
        
        public List getStorerLeastHitsCountList(){
            return getStorerHitsCountList(leastCounts);
        }
        
        /**
         * Stacked mode returns an empty list. Top lists return their last requiredResultSize
         * entries (the largest, ascending); least lists, or any list in LEAST mode, their first.
         * Example: 48 keys and a size of 10 give indices 38 to 47. The result is a subList view of
         * the stored list.
         */
        private List getStorerKeyList(List<String> keyList){
            if(stacked){
                LOGGER.log(Level.SEVERE, "Use getStackedResult() method to get LinkedHashMap<String,List> for stacked Faceting");
                return new ArrayList();
            }
            if(keyList.size() > requiredResultSize){
                int startLimit = 0;
                int endLimit = Math.min(keyList.size(), requiredResultSize);
                if(requiredResultType != ResultType.LEAST && keyList != leastKeys){
                    startLimit = Math.max(0, keyList.size() - requiredResultSize);
                    endLimit = keyList.size();                     
                }
                return keyList.subList(startLimit, endLimit);
            }
            return keyList;
        }
        
        private List getStorerHitsCountList(List<Integer> countList){
            // Every call clears the removed-token set, even in stacked mode.
            removedTokensForLeast.clear();
            if(stacked){
                LOGGER.log(Level.SEVERE, "Use getStackedResult() method to get LinkedHashMap<String,List> for stacked Faceting");
                return new ArrayList();
            }
            if(countList.size() > requiredResultSize){
                int startLimit = 0;
                int endLimit = Math.min(countList.size(), requiredResultSize);
                if(requiredResultType != ResultType.LEAST && countList != leastCounts){
                    startLimit = Math.max(0, countList.size() - requiredResultSize);
                    endLimit = countList.size();
                }
                return countList.subList(startLimit, endLimit); 
            }
            return countList;
        }
        
        /**
         * Counts the top keys that would be returned, which is 0 in stacked mode.
         */
        public int getResultsCount(){
            return getStorerKeyList().size();
        }
        
        /**
         * For each first-field value in first-seen order, builds a flat list alternating key and
         * count for its largest requiredResultSize entries. Example: counts [1,4,6,9] with a size
         * of 2 give [key2, 6, key3, 9].
         */
        public LinkedHashMap<String,List> getStackedResult(){
            LinkedHashMap<String,List> result = new LinkedHashMap<String,List>();
            Iterator<Map.Entry<String, List>> itr = facetVsCountsMap.entrySet().iterator();
            while(itr.hasNext()){
                Map.Entry<String, List> entry = itr.next();
                String xVal = entry.getKey();
                List fieldValueVsHits = new ArrayList();
                List countValues = entry.getValue();
                List fieldValueList = facetVsKeysMap.get(xVal);
                int start = Math.max(0, countValues.size() - requiredResultSize);
                for(int i=start;i<countValues.size();i++){
                    fieldValueVsHits.add(fieldValueList.get(i));
                    fieldValueVsHits.add(countValues.get(i));
                }
                result.put(xVal, fieldValueVsHits);
            }
            return result;
        }
        
        /**
         * Adds rather than replaces, so totals from every leaf and counting branch add up.
         */
        private synchronized void setSearchTotal(int totalResults){
            this.totalResults += totalResults;
        }
        
        public int getSearchTotal(){
            return totalResults;
        }

        private void setCompleteGraph(boolean isComplete) {
            this.completeGraph = isComplete;
        }

        public boolean isCompleteGraph() {
            return completeGraph;
        }

    }
    
    /**
     * Mutable hit counter for one value, used only by the stored-field counting path.
     */
    private class SimpleResultMap {
        
        private String fieldValue = null;
        private int count = 0;
        
        SimpleResultMap(String fieldValue){
            this.fieldValue = fieldValue;
        }
        
        void incrementHits(){
            count++;
        }
        
        int getCount(){
            return count;
        }
        
        String getFieldValue(){
            return fieldValue;
        }
    }
}
