/*
 * Uncompresses zip or gz index archives on a two-thread pool and lets searching threads wait for
 * each one to finish. addFileToExtract registers a path, queues a worker and returns a File whose
 * monitor waiters synchronize on. A repeat request for a pending path returns that same object.
 * When a worker ends, whether or not extraction worked, it drops the path from the in-progress set
 * under the IndexExtractor monitor, then removes the File from the map and calls notifyAll on it.
 */
package com.adventnet.logsearch.search;

import com.adventnet.logsearch.LogSearchException;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IndexExtractor {

    private ExecutorService executor = null;
    private static IndexExtractor instance = null;
    /**
     * Paths queued or running. This is a plain HashSet, so it is only touched while holding this
     * object's monitor.
     */
    private HashSet<String> onExtractingZipPaths = null;
    /**
     * Maps each path to the File that waiters block on; an entry lasts from queuing until the
     * worker notifies.
     */
    private Map<String, File> zipPathVsLockToNotify = null;
    private final int maxQueueLimit = 5;

    private IndexExtractor() {
        executor = Executors.newFixedThreadPool(2);
        onExtractingZipPaths = new HashSet<String>();
        zipPathVsLockToNotify = new ConcurrentHashMap<String, File>();
    }

    public static synchronized IndexExtractor getInstance() {
        if (instance == null) {
            instance = new IndexExtractor();
        }
        return instance;
    }

    public void shutdownExecutor() {
        executor.shutdown();
    }

    public synchronized File addFileToExtract(String compressedFilePath) {
        File zipFile = new File(compressedFilePath);
        // A name without a dot has no extension to choose the format from, so it is rejected with
        // null.
        if (!zipFile.getName().contains(".")) {
            LOGGER.log(Level.WARNING, "Given file {0} is not a zip/gz", new Object[] { compressedFilePath });
            return null;
        }
        /* Checking whether the file path and one with its lock is already present.
        If present just return it from here.*/
        File notifyFileObj = zipPathVsLockToNotify.get(compressedFilePath);
        if (notifyFileObj != null) {
            LOGGER.log(Level.INFO, "notifyFileObj in IndexExtractor is already available-> {0}", notifyFileObj);
            return notifyFileObj;
        }
        /*
        Here we are setting size limit for the queue, so that the queue would not keep on 
        growing infinitely. 
         */
        if (onExtractingZipPaths.size() > maxQueueLimit) {
            LOGGER.log(Level.INFO, "Not adding the file {0} into executor as the queue {1} size exceeds the max {2}", new Object[] { compressedFilePath, onExtractingZipPaths, maxQueueLimit });
            return null;
        }
        notifyFileObj = zipFile;
        // The map entry is made before the task is queued, so a worker that finishes quickly still
        // finds the object to notify.
        zipPathVsLockToNotify.put(compressedFilePath, notifyFileObj);
        LOGGER.log(Level.INFO, "Zip/gz file {0} added into uncompressing executor", compressedFilePath);
        onExtractingZipPaths.add(compressedFilePath);
        executor.execute(new IndexExtractorThread(compressedFilePath));
        return notifyFileObj;
    }

    public synchronized boolean isOngoing(String compressedFilePath) {
        return onExtractingZipPaths.contains(compressedFilePath);
    }

    private class IndexExtractorThread implements Runnable {

        private String zipFilename = null;

        private IndexExtractorThread(String zipFilename) {
            this.zipFilename = zipFilename;
        }

        @Override
        public void run() {
            try {
            File zipFile = new File(zipFilename);
            // The index name is the text before the first dot, and the format comes from the text
            // after it. 'idx.zip' is ZIP, while 'idx.tar.gz' reads 'tar' and is treated as gz.
            String[] zipNameArr = zipFile.getName().split("\\.");
            String indexName = zipNameArr[0];
            // The target directory is 'warm' beside the archive's parent directory, so an archive
            // at a/b/idx.zip extracts into a/warm/idx.
            File warmDir = new File(zipFile.getParentFile().getParentFile(), "warm");
            File destFile = new File(warmDir, indexName);
            COMPRESSIONTYPE compressionType;
            if ("zip".equals(zipNameArr[1])) {
                compressionType = COMPRESSIONTYPE.ZIP;
            } else { //any other extension is treated as gz
                compressionType = COMPRESSIONTYPE.GZ;
            }

            // An existing target directory means the index is already extracted, so only the
            // cleanup in finally runs.
            if (!destFile.exists()) {
                if (compressionType == COMPRESSIONTYPE.ZIP) {
                    try {
                        SearchData.extractZipFiles(zipFilename, destFile.getAbsolutePath());
                    } catch (LogSearchException ex) {
                        Logger.getLogger(IndexExtractor.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else if (compressionType == COMPRESSIONTYPE.GZ) {
                    try {
                        SearchData.extractGZFiles(warmDir.getParent(), zipFilename, warmDir.getAbsolutePath());
                    } catch (LogSearchException ex) {
                        Logger.getLogger(IndexExtractor.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }

            }
            } finally { // a failed extraction frees its path and wakes its waiters too
            synchronized (IndexExtractor.this) {
                onExtractingZipPaths.remove(zipFilename);
            }
            notifySearchingThreads();
            }
        }

        private void notifySearchingThreads() {
            File notifyFileObj = zipPathVsLockToNotify.remove(zipFilename);
            if (notifyFileObj != null) {
                // notifyAll needs this object's monitor, the same one waiters must hold while
                // calling wait.
                synchronized (notifyFileObj) {
                    LOGGER.log(Level.INFO, "Going to notifyAll for {0}", zipFilename);
                    notifyFileObj.notifyAll();
                }
            }
        }
    }

    private enum COMPRESSIONTYPE {

        ZIP, GZ
    }

    private static final Logger LOGGER = Logger.getLogger(IndexExtractor.class.getName());
}
