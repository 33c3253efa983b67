package com.adventnet.logsearch.index.api;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.MergePolicy;
import org.apache.lucene.index.SegmentCommitInfo;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.index.sorter.SortingMergePolicy;
import org.apache.lucene.index.sorter.Sorter;

/**
 * Merges like the wrapped policy and sorts the merged segments with the given sorter.
 * It delegates to Lucene's SortingMergePolicy (a final class), which keeps the wrapped policy
 * itself, so changes made to it after wrapping (e.g. setMergeFactor) still apply.
 */
public class ExtendedSortMergePolicy extends MergePolicy {
	private SortingMergePolicy delegate;

	public ExtendedSortMergePolicy(MergePolicy in, Sorter sorter) {
		this.delegate = new SortingMergePolicy(in, sorter);
	}

	/** True if the reader is a segment that a merge sorted with this sorter. */
	public static boolean isSorted(AtomicReader reader, Sorter sorter) {
		return SortingMergePolicy.isSorted(reader, sorter);
	}

	@Override
	public void setIndexWriter(IndexWriter writer) {
		super.setIndexWriter(writer);
		delegate.setIndexWriter(writer);
	}

	@Override
	public MergeSpecification findMerges(MergeTrigger mergeTrigger, SegmentInfos segmentInfos) throws IOException {
		return delegate.findMerges(mergeTrigger, segmentInfos);
	}

	@Override
	public MergeSpecification findForcedMerges(SegmentInfos segmentInfos, int maxSegmentCount, Map<SegmentCommitInfo, Boolean> segmentsToMerge) throws IOException {
		return delegate.findForcedMerges(segmentInfos, maxSegmentCount, segmentsToMerge);
	}

	@Override
	public MergeSpecification findForcedDeletesMerges(SegmentInfos segmentInfos) throws IOException {
		return delegate.findForcedDeletesMerges(segmentInfos);
	}

	@Override
	public boolean useCompoundFile(SegmentInfos segments, SegmentCommitInfo newSegment) throws IOException {
		return delegate.useCompoundFile(segments, newSegment);
	}

	@Override
	public void close() {
		delegate.close();
	}

	/** A clone gets its own copy of the wrapped policy, so it can serve another writer. */
	@Override
	public MergePolicy clone() {
		ExtendedSortMergePolicy clone = (ExtendedSortMergePolicy) super.clone();
		clone.delegate = (SortingMergePolicy) delegate.clone();
		return clone;
	}
}
