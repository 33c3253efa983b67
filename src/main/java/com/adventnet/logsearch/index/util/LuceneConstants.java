/*
 * Holds shared Lucene analyzers, time-range codes and field names, FieldType presets, and
 * ResultFormat strategies that read and set a named value in search result rows of different
 * shapes. PER_FIELD_ANALYZER sends the four message fields through ClassicAnalyzer and every other
 * field through a whole-value trimmed lowercase analyzer. It must be declared after the two
 * analyzers it reads, because static fields initialize in textual order.
 */
package com.adventnet.logsearch.index.util;

import java.io.Reader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.StopAnalyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.miscellaneous.TrimFilter;
import org.apache.lucene.analysis.standard.ClassicAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.util.Version;
import org.json.JSONObject;

public class LuceneConstants 
{
    public static final Analyzer CLASSIC_ANALYZER = new ClassicAnalyzer(Version.LUCENE_41);
    /**
     * Keeps the whole input as one token, trimmed and lowercased, so "  Error Log " matches as
     * "error log".
     */
    public static final Analyzer ME_LOWERCASE_ANALYZER = new Analyzer() {

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
            KeywordTokenizer kwTok = new KeywordTokenizer(reader);
            TokenStream tok = new TrimFilter(Version.LUCENE_46, kwTok);
            tok = new LowerCaseFilter(Version.LUCENE_46, tok);
            return new TokenStreamComponents(kwTok, tok);
        }  
    };
    public static final Analyzer PER_FIELD_ANALYZER = getPerFieldAnalyzer();
    public static final Analyzer STANDARD_ANALYZER = new StandardAnalyzer(Version.LUCENE_41);
    public static final Analyzer WHITESPACE_ANALYZER = new WhitespaceAnalyzer(Version.LUCENE_41);
    public static final Analyzer KEYWORD_ANALYZER = new KeywordAnalyzer();
    public static final Analyzer STOP_ANALYZER = new StopAnalyzer(Version.LUCENE_41);
    public static final Analyzer CJK_ANALYZER = new CJKAnalyzer(Version.LUCENE_41);
    static public enum SearchCount {NO,EXACT,APPROX};
    
    public static final int LAST_60_MINS=1, LAST_HOUR=2, LAST_24_HOURS=3, LAST_DAY=4, LAST_7_DAYS=5, LAST_WEEK=6, LAST_30_DAYS=7, LAST_MONTH=8;
    public static final String MI_TIME = "MI_TIME";
    public static final String H_TIME = "H_TIME";
    public static final String D_TIME = "D_TIME";
    public static final String E_TIME = "E_TIME";
    public static final String WM_TIME = "WM_TIME";
    public static final String MON_TIME = "MON_TIME";
    
    //The facet and numericDVfield names which are required for lucene text facet and time sort capability
    public static final String FACET_KEY_DELIMITER = "|#@|";
    public static final String NUMERIC_DV_TIME = "TIME_SORT";
    
    /**
     * Constructor arguments are in the order indexed, analyzed, stored; INDEXED_STORED, for
     * example, is indexed and stored but not tokenized. Any indexed type omits norms and has no
     * term vectors. Each constant holds one FieldType instance that every caller shares.
     */
    public static enum FieldTypes
    {ANALYZED_STORED(true,true,true),INDEXED_STORED(true,false,true),STORED_ONLY(false,false,true),INDEXD_ONLY(true,false,false),ANALYZED_ONLY(true,true,false);
        
        private FieldType fieldType = new FieldType();
        FieldTypes(boolean indexed, boolean analyzed, boolean stored)
        {
            fieldType.setIndexed(indexed);
            fieldType.setStored(stored);
            fieldType.setTokenized(analyzed);
            if(indexed || analyzed)
            {
                fieldType.setOmitNorms(true);
                fieldType.setStoreTermVectors(false);
            }
            
        }
        
        public FieldType getFieldType()
        {
            return fieldType;
        }
    }
    
    /**
     * LIST_OF_MAP rows are Lists whose element 0 is a LinkedHashMap keyed by field. JSON rows are
     * JSONObjects, where a missing key reads as the empty string that optString returns.
     * LIST_OF_LIST and NONE use the default methods, which find the value at the key's position in
     * viewFields.
     */
    public static enum ResultFormat {
        LIST_OF_MAP{
            public void setDataToRow(Object row,List viewFields,String key,String value) {
                ((LinkedHashMap)(((List)row).get(0))).put(key, value);
            }
            
            public String getValueFromRow(Object row,List viewFields,String key)
            {
                return (String)(((LinkedHashMap)(((List)row).get(0))).get(key));
            }
            
        },JSON{
            public void setDataToRow(Object row,List viewFields,String key,String value) {
                try
                {
                    ((JSONObject)row).put(key,value);
                }
                catch(Exception ee)
                {
                    ee.printStackTrace();
                }
            }
            
            public String getValueFromRow(Object row,List viewFields,String key)
            {
                try
                {
                    return ((JSONObject)row).optString(key);
                }
                catch(Exception ee)
                {
                    ee.printStackTrace();
                }
                // Reached only when the cast or lookup throws.
                return "-";
            }
        },
        LIST_OF_LIST,NONE;
        public void setDataToRow(Object row,List viewFields,String key,String value)
        {
            
            // The row list must already be at least as long as viewFields, since List.set cannot
            // grow it.
            int keyPos = viewFields.indexOf(key);
            if(keyPos < 0)
            {
                // Apostrophes are doubled because MessageFormat treats a single quote as an
                // escape.
                LOGGER.log(Level.WARNING,"ViewFields : {0} don''t have the key : {1}. So I can''t set the value : {2}",new Object[]{viewFields,key,value});
                return;
            }
            ((List)row).set(keyPos, value);
        }
        
        public String getValueFromRow(Object row,List viewFields,String key)
        {
            int keyPos = viewFields.indexOf(key);
            if(keyPos < 0)
            {
                LOGGER.log(Level.WARNING,"ViewFields : {0} don''t have the key : {1}",new Object[]{viewFields,key});
                return "-";
            }
            return (String)(((List)row).get(keyPos));
        }
    }
    
    private static final Logger LOGGER = Logger.getLogger(LuceneConstants.class.getName());
    
    /**
     * The four listed message fields use CLASSIC_ANALYZER; every other field falls back to
     * ME_LOWERCASE_ANALYZER.
     */
    private static Analyzer getPerFieldAnalyzer()
    {
        Map<String,Analyzer> analyzerPerField = new HashMap<String,Analyzer>();
        String[] defMsgFields = {"MESSAGE", "MSGFIELD", "RAWLOG", "FIELD"};
        for(String msgField:defMsgFields)
        {
            analyzerPerField.put(msgField,CLASSIC_ANALYZER);
        }
        return new PerFieldAnalyzerWrapper(ME_LOWERCASE_ANALYZER,analyzerPerField);
    }
}
