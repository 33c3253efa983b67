package com.adventnet.logsearch.index.api;

import java.io.EOFException;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexFormatTooOldException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.sorter.Sorter;
import org.apache.lucene.store.SimpleFSDirectory;

/**
 * Merges the unsorted segments of an index and closes its writer.
 */
public class IndexMergeTask implements Runnable {
	private IndexWriter writer = null;
	private MergeCallBack callBack = null;
	/**
	 * This constructor opens its own writer with the mergeFactor_Basic settings. Either way the
	 * task owns the writer and closes it in startMerge, so one task serves only one merge.
	 */
	public IndexMergeTask(SimpleFSDirectory directory, MergeCallBack callBack) throws IndexFormatTooOldException, EOFException, CorruptIndexException, IOException, Exception{
		this.writer = new IndexWriter( directory, LogIndexer.getIndexWriterConfig(true, "mergeFactor_Basic") );
		this.callBack = callBack;
	}
	public IndexMergeTask(IndexWriter writer, MergeCallBack callBack){
		this.writer = writer;
		this.callBack = callBack;
	}
	@Override
	public void run() {
		startMerge();
	}
	
	/**
	 * Counts the sub readers that are not sorted by TIME_SORT and, if more than one is unsorted,
	 * force merges the index. The writer is closed and the callback notified afterwards.
	 */
	public void startMerge() {
		
		DirectoryReader reader = null;
		try {
			// Near-real-time reader on the writer, opened without applying deletes.
			reader = DirectoryReader.open(writer, false);
			List<AtomicReaderContext> atomicCtxtList = reader.leaves();
			// Only the first segment is checked for TIME_SORT values.
			if(atomicCtxtList.isEmpty() || atomicCtxtList.get(0).reader().getNumericDocValues("TIME_SORT") == null){
				return; // no segments or no TIME_SORT values, so nothing to merge
			}
			Sorter sorter = new ExtendedNumericDocValuesSorter("TIME_SORT");
			int unSortedSubReaders = 0;
			for (AtomicReaderContext ctxt : atomicCtxtList) {
				AtomicReader atomicReader = ctxt.reader();
				if (ExtendedSortMergePolicy.isSorted(atomicReader, sorter)) {
					continue;
				}
				unSortedSubReaders++;
			}
			// A merge happens only when two or more segments are unsorted. The target is the
			// number of sorted segments, at least 1. For example, 5 segments with 3 unsorted give
			// forceMerge(2), and 4 of 4 unsorted give 1.
			if (unSortedSubReaders > 1) {
				if(atomicCtxtList.size() >= unSortedSubReaders)
				{
					//number of sorted subreaders
					int sortedReaders = atomicCtxtList.size() - unSortedSubReaders;
					if(sortedReaders == 0){
						sortedReaders = 1;
					}
					writer.forceMerge(sortedReaders);
				}
			}

		} catch (IOException ex) {
			Logger.getLogger(LogIndexer.class.getName()).log(Level.SEVERE, null, ex);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
					Logger.getLogger(LogIndexer.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
			try {
				// The writer is closed even after the early return or an error. The callback runs
				// only after that close.
				writer.close();
			} catch (IOException ex) {
				Logger.getLogger(IndexMergeTask.class.getName()).log(Level.SEVERE, null, ex);
			}
			if(callBack != null){
				callBack.complete();
			}
		}
	}

}
