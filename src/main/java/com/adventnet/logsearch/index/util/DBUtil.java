/*
 * Reads and writes index settings as name/value rows in the IndexConfigurations table, and tracks
 * archived index files in IndexFileDetails. Both tables are keyed by file names that carry an
 * index time and a log time after underscores. The cleanup path starts in
 * deleteFromIndexFileDetails: it turns a day count into a cutoff in seconds, deletes the cold
 * archive files whose rows fall below it, and drops those rows. It then calls deleteOldFiles for
 * every index type to sweep its cold folder, and its hot Lucene folders when allowed. Most methods
 * only print failures, while the two config loaders wrap them in LogSearchException.
 */
package com.adventnet.logsearch.index.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.logsearch.LogSearchException;
import com.adventnet.logsearch.index.api.LogIndexer;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.api.MigrateIndex;
import com.adventnet.logsearch.search.BatchSearch;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.util.Version;

public class DBUtil {
  
   private static final Logger LOGGER = Logger.getLogger(DBUtil.class.getName());
  
  public DBUtil () throws LogSearchException  
  {  
    
  }
    /**
     * Only these names are written by addIndexConfigVals and updateIndexConfigVals; any other
     * property passed to them is ignored.
     */
    public static final String INDEX_CONFIG_KEYS[] =  {"maxDocLimit","archiveTime","mergeFactor","maxBuffDocs","indexCleanupLimit","indexPath","maxDocLimit_Basic","archiveTime_Basic","mergeFactor_Basic","maxBuffDocs_Basic","archiveTime_Correl"};
  
    /**
     * Loads every IndexConfigurations row into a new Properties; any failure is printed and
     * rethrown wrapped in LogSearchException.
     */
    public static Properties getIndexConfigVals() throws LogSearchException {
        Properties configProp = new Properties();
        try {
            SelectQuery query = new SelectQueryImpl(new Table("IndexConfigurations"));
            query.addSelectColumn(new Column("IndexConfigurations","*"));
            DataObject obj = DataAccess.get(query);
            Iterator iter = obj.getRows("IndexConfigurations");
            while( iter.hasNext() ) {
                Row row = (Row)iter.next();
                String confName =(String)row.get("CONF_NAME");
                Object confValue = row.get("CONF_VALUE") ;
                // A row with a null value is skipped, so its name is absent from the result rather
                // than mapped to an empty string.
                if(confValue==null) {
                    continue ;
                }
                String val = confValue.toString() ;
                // If two rows share a CONF_NAME, the later row read overwrites the earlier one.
                configProp.setProperty(confName, val);
            }
            return configProp;
        }
        catch(Exception e) {
            e.printStackTrace();
            throw new LogSearchException(e) ;
        }
    }
  
     /**
      * Inserts one row per known key present in the properties, each in its own add call, so a
      * failure part way leaves the earlier rows inserted before the wrapped exception is thrown.
      */
     public static void addIndexConfigVals(Properties  configProperties) throws LogSearchException {
        try {
            for(int i=0;i<INDEX_CONFIG_KEYS.length;i++) {
                if (configProperties.get(INDEX_CONFIG_KEYS[i])!=null) {
                    DataObject dataObj = DataAccess.constructDataObject();
                    Row row = new Row ("IndexConfigurations") ;
                    row.set("CONF_NAME", INDEX_CONFIG_KEYS[i]) ;
                    row.set("CONF_VALUE", configProperties.getProperty(INDEX_CONFIG_KEYS[i])) ;
                    dataObj.addRow(row) ;
                    DataAccess.add(dataObj) ;
                }
            }
        }
        catch(Exception e) {
            throw new LogSearchException(e) ;
      }
    }
  
     /**
      * Rewrites CONF_VALUE on rows whose CONF_NAME matches each known key present; keys with no
      * existing row get no row inserted. An exception stops the loop for the remaining keys and is
      * only printed.
      */
     public static void updateIndexConfigVals(Properties  configProperties) {
        try {
            for(int i=0;i<INDEX_CONFIG_KEYS.length;i++) {
                if (configProperties.getProperty(INDEX_CONFIG_KEYS[i])!= null) {
                    UpdateQueryImpl query = new UpdateQueryImpl("IndexConfigurations") ;
                    Criteria crt = new Criteria(new Column("IndexConfigurations","CONF_NAME"),INDEX_CONFIG_KEYS[i],0);
                    query.setCriteria(crt);
                    query.setUpdateColumn("CONF_VALUE",configProperties.getProperty(INDEX_CONFIG_KEYS[i]));
                    DataAccess.update(query);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
      }
    }
  
  /**
   * Sets the value of any single configuration name, not only those in INDEX_CONFIG_KEYS; errors
   * are printed, not thrown.
   */
  public static void updateIndexPath(String key,String path) {
      try {
          UpdateQueryImpl query = new UpdateQueryImpl("IndexConfigurations") ;
          Criteria crt = new Criteria(new Column("IndexConfigurations","CONF_NAME"),key,0);
          query.setCriteria(crt);
          query.setUpdateColumn("CONF_VALUE",path);
          DataAccess.update(query);
      }
      catch(Exception e) {
          e.printStackTrace();
      }
  }
  
  /** Points the IndexFileDetails row of an archive at the archive that replaced it. */
  public static void renameIndexFileDetails(String oldFileName, String newFileName) {
      UpdateQueryImpl query = new UpdateQueryImpl("IndexFileDetails") ;
      query.setCriteria(new Criteria(new Column("IndexFileDetails","FILENAME"),oldFileName,0));
      query.setUpdateColumn("FILENAME",newFileName);
      try {
          DataAccess.update(query);
      }
      catch(Exception e) {
          e.printStackTrace();
      }
  }

  /**
   * Expects names of the form indexTime_logTime.gz or .zip, for example "1500_1400.gz" giving
   * INDEX_TIME 1500 and LOG_TIME 1400. The parsing runs outside the try, so a name without "_" or
   * with non-numeric parts throws to the caller.
   */
  public static void addIndexFileDetails(String fileName) {
    
        Long indexedTime = Long.valueOf(fileName.substring(0,fileName.lastIndexOf("_")));
        // Any other extension leaves LOG_TIME at 0.
        Long logTime = 0l;
        if(fileName.endsWith("gz")) {
          logTime = Long.valueOf(fileName.substring(fileName.lastIndexOf("_")+1, fileName.lastIndexOf(".gz")));
        }
        else if(fileName.endsWith("zip")) {
          logTime = Long.valueOf(fileName.substring(fileName.lastIndexOf("_")+1, fileName.lastIndexOf(".zip")));
        }
        try {
            DataObject dataObj = DataAccess.constructDataObject();
            Row row = new Row ("IndexFileDetails") ;
            row.set("FILENAME", fileName) ;
            row.set("INDEX_TIME",indexedTime);
            row.set("LOG_TIME",logTime);
            dataObj.addRow(row) ;
            DataAccess.add(dataObj) ;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
     
    }
  
  /**
   * Deletes entries under base index dir/indexType/subFolderType whose trailing timestamp is below
   * cleanupThreshold; cold entries are archive files, hot entries are Lucene index folders.
   */
  private static void deleteOldFiles(String indexType,String subFolderType, long cleanupThreshold)
  {
        LogIndexingAPI api = LogIndexingAPI.getInstance();
        File index = new File(api.getBaseIndexDirName(indexType)+File.separator+subFolderType);
        if(!index.exists())
        {
            return;
        }
        // The anonymous filter below can only read a final local, hence this copy of the
        // parameter.
        final long cleanupThresholdTime = cleanupThreshold;
        
        // Accept entries whose trailing timestamp (after the last "_") is older than the threshold
        File subDirs[] = index.listFiles(new FileFilter(){
            public boolean accept(File f)
            {
                String fName = f.getName();
                int startIndex = fName.lastIndexOf("_")+1;
                int endIndex = fName.length();
                // lastIndexOf returned -1, meaning the name has no "_", so the entry is never
                // selected.
                if(startIndex == 0)
                {
                    return false;
                }
                // Strips the extension before parsing, for example "1500_1400.gz": start 5, end
                // 12-3=9, giving 1400. A non-numeric tail throws out of listFiles, before the try
                // below.
                if(fName.endsWith(".gz")) {                  
                  endIndex =endIndex -3;
                }
                else if(fName.endsWith(".zip")) {                  
                  endIndex =endIndex -4;
                }
                long logsTime = Long.valueOf(fName.substring(startIndex,endIndex));
                if(logsTime < cleanupThresholdTime)
                {
                    return true;
                }
                return false;
            }
        });
        
        try{
          
          boolean isCold = "cold".equals(subFolderType);
          DataObject dobj=null;
          if(isCold) {
            // For cold cleanup, loads the IndexFileDetails rows whose INDEX_TIME matches the
            // threshold under comparator code 7; they are searched later to drop the row of each
            // deleted file. dobj stays null for hot, where it is never read.
            SelectQuery squery = new SelectQueryImpl(new Table("IndexFileDetails"));
            squery.addSelectColumn(new Column("IndexFileDetails", "*"));
            Criteria crt = new Criteria( new Column("IndexFileDetails","INDEX_TIME"), cleanupThreshold, 7);
            squery.setCriteria(crt);
            dobj = DataAccess.get(squery);
          }          
                 
          for(File f:subDirs)
          {
            // Per-entry try, so one failing file or folder does not stop the rest from being
            // processed.
            try{
              if(f.exists())
              {
                  boolean status=false;
                  if(isCold) {
                      status = f.delete();
                      LOGGER.log(Level.INFO,"Delete status for cold file {0} is {1} ",new Object[]{f,status});
                  }
                  else {
                    SimpleFSDirectory directory = null;
                    String fileName = f.toString();
                    LOGGER.log(Level.INFO,"Hot folder {0} has to be purged",new Object[]{fileName});
                    
                    // The hot folder name ends in a bare timestamp, which is turned into a date to
                    // find the indexer serving that date.
                    LogIndexer indexer = LogIndexingAPI.getInstance().getAvailableIndexersForDate(indexType,BatchSearch.getDateValue(Long.parseLong(fileName.substring(fileName.lastIndexOf("_")+1))));  
                    
                    //First check whether the folder is a current index then skip it 
                    if(indexer != null && indexer.isCurrentIndex(fileName)) {
                       LOGGER.log(Level.INFO,"Looks like {0} is a current index, skipping it",new Object[]{fileName});
                    }
                    else if(IndexWriter.isLocked(directory=new SimpleFSDirectory(f)))
                    {
                      LOGGER.log(Level.FINER," Index {0} at hot is not properly closed. Forcefully closing it, to delete",directory);
                      IndexWriter.unlock(directory);
                      IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(Version.LUCENE_41,api.getAnalyzer()));
                      writer.close(false);
                      writer=null;
                      LOGGER.log(Level.FINER,"Unlocked, now calling folder delete utility for",new Object[]{fileName});
                      LogIndexingAPI.getInstance().deleteFiles(f, true);
                    }
                    else{
                      LOGGER.log(Level.FINER,"Calling folder delete utility for",new Object[]{fileName});
                      LogIndexingAPI.getInstance().deleteFiles(f, true);
                    }                    
                  }
                  // status can only be true on the cold branch, and only after the file was
                  // actually deleted.
                  if(status && isCold) {
                    // The key passed is the text between the first "_" and the following ".", so
                    // "1500_1400.gz" gives "1400".
                    MigrateIndex.updateColdProperties((f.getName().split("_")[1].split("\\.")[0]), f.getName(), api.getBaseIndexDirName("batch"));
                    if(!dobj.isEmpty()) {
                      try{
                        Row r = dobj.getRow("IndexFileDetails", new Criteria(new Column("IndexFileDetails", "FILENAME"), f.getName(), 0));
                          if(r!=null) {
                            DataAccess.delete("IndexFileDetails",r);
                          }
                    } catch(Exception exc) {
                      exc.printStackTrace();
                    }
                  }
                }
              }
            }
            catch(Exception ee)
            {
              ee.printStackTrace();
            }
            }
          }
          catch(Exception ee)
          {
            ee.printStackTrace();
          }
  }
  
  /**
   * The cutoff is in seconds: now/1000 minus cleanupDays*86400, for example 30 days subtracts
   * 2,592,000. The product is int arithmetic and overflows above 24855 days.
   */
  public static void deleteFromIndexFileDetails(int cleanupDays)
  {
        long cleanupTime = (System.currentTimeMillis()/1000)-(cleanupDays*24*60*60);
        LogIndexingAPI indexingApi = LogIndexingAPI.getInstance();
        // Checked once up front; the type-2 cold folder is tried below only if it existed at this
        // point.
        boolean correlationColdExists = new File(indexingApi.getBaseIndexDirName(indexingApi.getIndexTypeOf(2))+File.separator+"cold").exists();
        try {
            SelectQuery squery = new SelectQueryImpl(new Table("IndexFileDetails"));
            squery.addSelectColumn(new Column("IndexFileDetails", "*"));
            // Selects rows whose LOG_TIME matches the cutoff under comparator code 7.
            Criteria crt = new Criteria( new Column("IndexFileDetails","LOG_TIME"), new Long(cleanupTime), 7);
            squery.setCriteria(crt);
            DataObject dobj = DataAccess.get(squery);
            Iterator iter = dobj.getRows("IndexFileDetails");
            List<Row> rowsTobeDeleted = new ArrayList<Row>();
            while( iter.hasNext() ) {
                Row row = (Row)iter.next();
                String gzFileName =(String)row.get("FILENAME");
                // Each listed file is looked for in the cold folder of type 1, then type 2, then
                // type 0; the first path that exists is deleted. The warning below names the last
                // path tried.
                String fname = indexingApi.getBaseIndexDirName(indexingApi.getIndexTypeOf(1))+File.separator+"cold"+File.separator+gzFileName;
                boolean deleted = false;
                if(new File(fname).exists()) {
                   deleted = new File(fname).delete();
                   LOGGER.log(Level.INFO,"Delete status for file {0} is {1}",new Object[]{fname,deleted});
                }
                else {
                    fname = indexingApi.getBaseIndexDirName(indexingApi.getIndexTypeOf(2))+File.separator+"cold"+File.separator+gzFileName;
                    if(correlationColdExists && (new File(fname).exists())){
                      deleted = new File(fname).delete();
                    }
                    else {
                      fname = indexingApi.getBaseIndexDirName(indexingApi.getIndexTypeOf(0))+File.separator+"cold"+File.separator+gzFileName;
                      if(new File(fname).exists()){
                        deleted = new File(fname).delete();
                      }
                    }
                    LOGGER.log(Level.INFO,"Delete status for file {0} is {1}",new Object[]{fname,deleted});
                  }
                // Only a successful delete queues the row, so rows for missing or undeletable
                // files stay in the table.
                if(deleted) {
                   rowsTobeDeleted.add(row);
                   
                   MigrateIndex.updateColdProperties((gzFileName.split("_")[1].split("\\.")[0]), gzFileName, indexingApi.getBaseIndexDirName("batch"));
                }
                else {
                  LOGGER.log(Level.WARNING,"Unable-to-delete/missing index file {0}",fname);
                }
              }
              // Rows are removed after the iteration, one delete each, so a failing row does not
              // block the others.
              for(Row r:rowsTobeDeleted) {
                try {
                  DataAccess.delete("IndexFileDetails",r);
                }
                catch(Exception eee)
                {
                  eee.printStackTrace();
                }
              }
              // Then sweeps every index type's folders against the same seconds cutoff. Hot
              // folders are swept only when cleanupDays is below that type's archive time.
              List<String> indexTypes = indexingApi.getIndexTypeList();
              for(int i=0;i<indexTypes.size();i++)
              {
                String indexType = indexTypes.get(i);
                deleteOldFiles(indexType,"cold",cleanupTime);
                if(cleanupDays < LogIndexingAPI.getInstance().getArchiveTime(indexType)) {
                  deleteOldFiles(indexType,"hot",cleanupTime);
                }
              }
                
          }
          catch(Exception e) {
            e.printStackTrace();
          }
    }
    /**
     * Deletes every SystemConfigurations row whose CONF_NAME equals confName; errors are only
     * printed.
     */
    public static void deleteColumnFromSystemConfigurations(String confName) {
        try{
            Criteria crt = new Criteria(new Column("SystemConfigurations", "CONF_NAME"), confName, 0);
            DeleteUtil.executeDelete("SystemConfigurations", crt);
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }
}
