package com.adventnet.logsearch.index.api;

import java.io.IOException;

import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.sorter.NumericDocValuesSorter;

/**
 * A NumericDocValuesSorter that leaves readers without the doc values field in their order,
 * instead of failing: segments written with -DsortedIndex=false have no TIME_SORT values.
 */
public class ExtendedNumericDocValuesSorter extends NumericDocValuesSorter {
	private final String fieldName;

	/** Sorts ascending. */
	public ExtendedNumericDocValuesSorter(String fieldName) {
		this(fieldName, true);
	}

	public ExtendedNumericDocValuesSorter(String fieldName, boolean ascending) {
		super(fieldName, ascending);
		this.fieldName = fieldName;
	}

	/** Returns null (already sorted) when the reader has no values for the field. */
	@Override
	public DocMap sort(AtomicReader reader) throws IOException {
		if (reader.getNumericDocValues(fieldName) == null) {
			return null;
		}
		return super.sort(reader);
	}
}
