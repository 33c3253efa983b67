/*
 * Caches one Lucene ReaderManager per index folder path, and lets search code borrow readers and
 * searchers from it and hand them back. Each lookup first checks the path map under a single lock.
 * On a miss, it opens a manager either on a live writer for that folder (near-real-time) or on the
 * folder on disk, upgrading old indexes when needed, and then registers it. Each borrowed reader
 * gets one acquired reference, and close gives that reference back; the manager is dropped once
 * only its own reference is left. Paths marked as merging keep their reader open, and close calls
 * on them are ignored until the merge ends.
 */
package com.adventnet.logsearch.search;

import com.adventnet.logsearch.index.api.ExtendedNumericDocValuesSorter;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.api.MigrateIndex;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexFormatTooOldException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.ReaderManager;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.SimpleFSDirectory;

public class IndexReaderHandler{
    private static final Logger LOGGER = Logger.getLogger(IndexReaderHandler.class.getName());

    /**
     * Lazily created shared instance, guarded by the synchronized getInstance.
     */
    private static IndexReaderHandler readerHandler = null;
    /**
     * Index folder path to its cached manager; read and written only while holding lock.
     */
    private HashMap<String, ReaderManager> pathVsReaderMap = null;
    /**
     * The reader last acquired from each manager, whose reference count shows how many borrowers
     * remain.
     */
    private HashMap<ReaderManager, DirectoryReader> readerManagerVsReaderMap = null;
    /**
     * Guards both maps, so a lookup and the registration that follows it see a consistent state.
     */
    private final ReentrantLock lock = new ReentrantLock();

    private IndexReaderHandler() {
        pathVsReaderMap = new HashMap<String, ReaderManager>();
        readerManagerVsReaderMap = new HashMap<ReaderManager, DirectoryReader>();
    }

    public static synchronized IndexReaderHandler getInstance() {
        if (readerHandler == null) {
            readerHandler = new IndexReaderHandler();
        }
        return readerHandler;
    }
    /**
     * Paths whose reader must stay open during a merge; a synchronized set, so it is read without
     * taking lock.
     */
    private Set mergingNRTWriterLoc = Collections.synchronizedSet(new HashSet());

    public boolean isStillMerging(String indexLocation) {
        return mergingNRTWriterLoc.contains(indexLocation);
    }
    /**
     * Registers an NRT manager on the merging writer and marks the path as merging. While the mark
     * is set, searches share the reader acquired here, and close skips the path.
     */
    public void addWriterForNRTBeforeMerge(String indexLocation, IndexWriter writer){
        ReaderManager rManager = null;
        try {
            // Built outside the lock, since opening a reader on a writer does I/O.
            rManager  = new ReaderManager(writer,false);
            lock.lock();
            try {
                mergingNRTWriterLoc.add(indexLocation);
                // If a manager is already cached for this path, the existing one is kept.
                if (pathVsReaderMap.get(indexLocation) == null) {
                    pathVsReaderMap.put(indexLocation, rManager);
                    DirectoryReader reader = null;
                    try {
                        reader = rManager.acquire();
                    } catch (IOException ex) {
                        Logger.getLogger(IndexReaderHandler.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    // The stored reader carries the one extra reference that
                    // removeNRTReaderAfterMerge later releases through close.
                    readerManagerVsReaderMap.put(rManager, reader);
                    LOGGER.log(Level.FINER, "Created new ReaderManager -> {0} with the acquired reader -> {1} && reader.refCount -> {2}", new Object[]{rManager, reader, reader == null ? null : reader.getRefCount()});
                }
            } finally {
                lock.unlock();
            }
        } catch (IOException ex) {
            Logger.getLogger(IndexReaderHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    /**
     * The mark is removed first; otherwise close would return at once and never release the merge
     * reference.
     */
    public void removeNRTReaderAfterMerge(String indexLocation){
        mergingNRTWriterLoc.remove(indexLocation);
        close(indexLocation);
    }
    /**
     * Returns a reader with an acquired reference, or null if nothing could be opened; the caller
     * pairs it with close. A manager is built outside the lock, and the lock is taken again only
     * to register it.
     */
    private IndexReader getIndexReader(String indexLocation, String indexType){
        ReaderManager rManager = null;
        lock.lock();
        try{
            rManager = pathVsReaderMap.get(indexLocation);
            LOGGER.log(Level.FINER, "indexLocation -> {0} && indexType -> {1} && pathVsReaderMap -> {2} && ReaderManager got from map -> {3}", new Object[]{indexLocation, indexType, pathVsReaderMap, rManager});
        }finally{
            lock.unlock();
        }
        DirectoryReader reader = null;
        // No manager is cached yet, so one is opened from a live writer or from disk.
        if(rManager == null){
            File fileObject = new File(indexLocation);
            IndexWriter writer = null;
            try{
                // The writer key is the second part of the folder name split on "_". For example,
                // "idx_5" gives "5". A name with no "_" throws, which is caught, so the disk path
                // is used instead.
                writer = LogIndexingAPI.getInstance().getNRTWriter(indexType,fileObject.getName().split("_")[1]);
            }catch(ArrayIndexOutOfBoundsException ex){
                ex.printStackTrace();
            }catch(Exception e){
                e.printStackTrace();
            }
            // The writer is used only when its own folder has the same name as the requested
            // folder.
            if(writer != null && (fileObject.getName().equals(((FSDirectory)writer.getDirectory()).getDirectory().getName()))){
                LOGGER.log(Level.FINER, "to get the reader for search, opening NRT Reader for indexLocation {0}", indexLocation);
                try {
                    rManager = new ReaderManager(writer, false);
                } catch (IOException ex) {
                    Logger.getLogger(IndexReaderHandler.class.getName()).log(Level.SEVERE, null, ex);
                }
            }else{
                LOGGER.log(Level.FINER, "Opening a new reader for indexLocation {0}", indexLocation);
                /*
                 * Migrate if older index
                 */
                File indexFile = new File(indexLocation);
                try {
                    String indexParentName = indexFile.getParentFile().getName();
                    
                    // The parent folder "hot" selects the "hot" migration setting, and any other
                    // parent, such as "warm", selects "cold".
                    String migrationPropName = "hot".equals(indexParentName) ? "hot" : "cold";
                    if (SearchData.checkIfMigrate(indexLocation,migrationPropName))
                    {
                    	if(MigrateIndex.upgradeIndexTo36(indexLocation))
                    	{
                    		LOGGER.log(Level.INFO, "Migration successful for Index location : {0}", new Object[] {indexLocation});
                    		rManager = new ReaderManager(new SimpleFSDirectory(indexFile));                    		
                    	}
                    	else
                    	{
                    		LOGGER.log(Level.INFO, "Problem migrating : {0}, continuing ", new Object[] {indexLocation});
                    	}
                    }
                    else
                    {
                    	if("warm".equals(indexParentName) && !SearchData.isZipFileBeingExtract(indexFile.getName()))
                    	{
                    		int i = 1;
                    	}
                    	// A null directory leaves rManager null, so the method returns null.
                    	Directory directory = getDirectoryObject(indexFile);
                        if (directory != null) {
                            try {
                                rManager = new ReaderManager(directory);
                            } catch (IndexFormatTooOldException ex) {
                                LOGGER.log(Level.INFO, "Older index detected! : {0} ", ex.getMessage());
                                LOGGER.log(Level.INFO, "Old index detected while opening new IndexReader, migrating it. Index location : {0}", new Object[] {indexLocation});
                                if(MigrateIndex.upgradeIndexTo36(indexLocation))
                                {
                            		LOGGER.log(Level.INFO, "Migration successful for Index location : {0}", new Object[] {indexLocation});
                            		try{
                            			// Move to fresh index flow.
                            			rManager = new ReaderManager(directory);                            			
                            		}catch(Exception e){
                            			e.printStackTrace();
                            		}
                            	}
                            	else
                            	{
                            		LOGGER.log(Level.INFO, "Problem migrating : {0}, continuing ", new Object[] {indexLocation});
                            	}
                            }
                            
                        }
                        
                    }
                    
                } catch(Exception ee) {
                    // On any failure above, the folder is opened directly without migration, as a
                    // last attempt.
                    ee.printStackTrace();
                    Directory directory = getDirectoryObject(indexFile);
                    if (directory != null) {
                        try {
                            rManager = new ReaderManager(directory);
                        } catch (Exception ex) {
                            Logger.getLogger(IndexReaderHandler.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            }
            if(rManager != null){
                lock.lock();
                try{
                    // Another thread may have registered a manager while this one was built
                    // outside the lock; in that case the registered one is used. Its reader is
                    // then acquired below.
                    if (pathVsReaderMap.get(indexLocation) == null) {
                        pathVsReaderMap.put(indexLocation, rManager);
                        try {
                            reader = rManager.acquire();
                        } catch (IOException ex) {
                            Logger.getLogger(IndexReaderHandler.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        readerManagerVsReaderMap.put(rManager, reader);
                        LOGGER.log(Level.FINER, "Created new ReaderManager -> {0} with the acquired reader -> {1} && reader.refCount -> {2}", new Object[]{rManager, reader, reader == null ? null : reader.getRefCount()});
                    }else{
                        rManager = pathVsReaderMap.get(indexLocation);
                    }
                }finally{
                    lock.unlock();
                }
            }
        } else {
            lock.lock();
            try{
            // A merging path reuses the reader stored by addWriterForNRTBeforeMerge without a new
            // acquire, to match close, which releases nothing while the path is merging.
            if(isStillMerging(indexLocation)) {
                reader = readerManagerVsReaderMap.get(rManager);
            }
            }finally{
                lock.unlock();
            }
        }
        // Covers cached managers outside a merge, and managers that lost the registration race
        // above.
        if(rManager != null && reader == null){
            lock.lock();
            try {
                // Each acquire adds one reference. The map now holds this newest reader, so close
                // releases the most recent one.
                reader = rManager.acquire();
                readerManagerVsReaderMap.put(rManager, reader);
                LOGGER.log(Level.FINER, "Finally acquiring reader -> {0} with refCount -> {1}", new Object[]{reader, reader.getRefCount()});
            } catch (IOException ex) {
                Logger.getLogger(IndexReaderHandler.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                lock.unlock();
            }
        }
        return reader;
    }
    /**
     * Returns null when no reader could be opened; each non-null searcher needs a later
     * closeSearcher on the same path.
     */
    public IndexSearcher getIndexSearcher(String indexLocation, String indexType){
        IndexReader reader = getIndexReader(indexLocation, indexType);
        return reader != null ? new IndexSearcher(reader) : null;
    }
    /**
     * Same as getIndexSearcher, but wraps the reader in an MEIndexSearcher that sorts on
     * "TIME_SORT" and starts from prevDocId in the given direction.
     */
    public IndexSearcher getMEIndexSearcher(String indexLocation, String indexType, int prevDocId,boolean isFwdSearch){
        IndexReader reader = getIndexReader(indexLocation, indexType);
        return reader == null ? null : new MEIndexSearcher(reader, new ExtendedNumericDocValuesSorter("TIME_SORT"), prevDocId, isFwdSearch);
    }
    public boolean closeSearcher(String indexLocation){
        return close(indexLocation);
    }
    public boolean closeMESearcher(String indexLocation){
        return close(indexLocation);
    }
    /**
     * True when some borrower still holds a reference beyond the manager's own.
     */
    public boolean isReaderInUse(String indexLocation){
        boolean status = false;
        lock.lock();
        try{
            ReaderManager rManager = pathVsReaderMap.get(indexLocation);
            if(rManager != null){
                DirectoryReader reader = readerManagerVsReaderMap.get(rManager);
                // The manager keeps one reference of its own, so a count of 2 means one borrow is
                // open.
                if(reader != null && reader.getRefCount() > 1){
                    status = true;
                }
            }
        }finally{
            lock.unlock();
        }
        return status;
    }
    /**
     * Gives back one borrowed reference and returns true if the release succeeded. When only the
     * manager's reference is left, the path is dropped and the manager closed. For example, two
     * lookups raise the count to 3; the first close drops it to 2, and the second drops it to 1,
     * which closes the manager.
     */
    private boolean close(String indexLocation){
        LOGGER.log(Level.FINER, "Close called for indexLocation -> {0}", indexLocation);
        boolean status = false;
        // Ignored while merging; the merge reference is released only through
        // removeNRTReaderAfterMerge.
        if(mergingNRTWriterLoc.contains(indexLocation))
            return status;
        lock.lock();
        try{
            ReaderManager rManager = pathVsReaderMap.get(indexLocation);
            if(rManager != null){
                try {
                    rManager.release(readerManagerVsReaderMap.get(rManager));
                    status = true;
                } catch (IOException ex) {
                    Logger.getLogger(IndexReaderHandler.class.getName()).log(Level.SEVERE, null, ex);
                }finally{
                    // Checked even if release failed, so a manager can still be cleaned up.
                    if(readerManagerVsReaderMap.get(rManager).getRefCount() <= 1){
                        readerManagerVsReaderMap.remove(rManager);
                        pathVsReaderMap.remove(indexLocation);
                        try{
                            rManager.close();
                        }catch(IOException ex){
                            Logger.getLogger(IndexReaderHandler.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            }else{
                LOGGER.log(Level.WARNING, "PathVsReaderMap don''t have the index location key {0}", indexLocation);
            }
        }finally{
            lock.unlock();
        }
        return status;
    }
    /**
     * Opens the folder as a SimpleFSDirectory, upgrading an old-format index and retrying once. It
     * returns null if opening fails.
     */
    private Directory getDirectoryObject(File indexFile){
        Directory directory = null;
        try {
            directory = new SimpleFSDirectory(indexFile);
        } catch (IndexFormatTooOldException ex) {
            String indexLocation = indexFile.getAbsolutePath();
            LOGGER.log(Level.INFO, "Older index detected! : {0} ", ex.getMessage());
            LOGGER.log(Level.INFO, "Old index detected while opening new IndexReader, migrating it. Index location : {0}", new Object[] {indexLocation});
            if(MigrateIndex.upgradeIndexTo36(indexLocation))
            {
        		LOGGER.log(Level.INFO, "Migration successful for Index location : {0}", new Object[] {indexLocation});
        		// Move to fresh index flow.
        		try {
        			directory = new SimpleFSDirectory(indexFile);	
        		}catch(Exception e){
        			e.printStackTrace();
        		}
        	}
        	else
        	{
        		LOGGER.log(Level.INFO, "Problem migrating : {0}, continuing ", new Object[] {indexLocation});
        	}
        }catch(Exception ee) {
            ee.printStackTrace();
        }
        return directory;
    }
}
