/*
 * Indexes "batch" records: each record becomes a Lucene document holding the text in FIELD, the
 * start and end times in STARTTIME and ENDTIME, and any extra fields from the caller. The base
 * class picks the writer from the record's formatted start time. Both field types are built once,
 * in the constructor.
 */
package com.adventnet.logsearch.index.api;

import com.adventnet.logsearch.LogSearchException;

import java.util.Date;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.IndexWriter;

public class BatchIndexer extends LogIndexer {


	private static final String INDEXTYPE="batch";
	private static final Logger LOG=Logger.getLogger(BatchIndexer.class.getName());
	private String indexerDate=null;
	FieldType logFieldType;
	FieldType timeFieldType;

	public BatchIndexer(String indexerDate) {
		super(indexerDate);
		mergeFactorKey="mergeFactor";
		this.indexerDate=indexerDate;
		// Log text keeps norms, while the two time fields omit them.
		logFieldType=getFieldType(false);
		timeFieldType=getFieldType(true);
	}

	public void indexRecord(String value, String startTime, String endTime, Field[] moreFields)
			throws LogSearchException {

		// Start and end are swapped when start is later, so "200","100" becomes "100","200". A
		// non-numeric time throws NumberFormatException before the try block, so it is not
		// wrapped.
		long time=Long.parseLong(startTime);

		if(time>Long.parseLong(endTime))
		{
			startTime=endTime;
			endTime=time+"";
		}

		// The possibly swapped start, in milliseconds, is formatted with the thread's "dateTime"
		// pattern; that string selects the writer.
		String tsVal = LogIndexingAPI.getInstance().getThreadLocalPatternMap().get("dateTime").format(new Date(Long.parseLong(startTime)));
		try {
			IndexWriter writer=getAppropriateWriter(tsVal);

			// When no writer is found, the record is dropped without an error.
			if(writer!=null)
			{
				updateIndex(writer, value, startTime, endTime, moreFields);
			}
			return;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new LogSearchException(e);
		}

	}



	@Override
	protected String getIndexerDate() {
		return indexerDate;
	}

	@Override
	protected int getMaxFieldLength() {

		return 15000;
	}

	private FieldType getFieldType(boolean omitNorms) {
		FieldType fieldType=new FieldType();
		fieldType.setIndexed(true);
		fieldType.setTokenized(true);
		fieldType.setStored(true);
		fieldType.setOmitNorms(omitNorms);
		return fieldType;
	}

	private void updateIndex(IndexWriter writer,String value,String startTime,String endTime,Field[] moreFields)
			throws LogSearchException {

		Document doc=new Document();
		doc.add(new Field("FIELD",value,logFieldType));
		doc.add(new Field("STARTTIME",getFormatedTime(Long.parseLong(startTime)),timeFieldType));
		doc.add(new Field("ENDTIME",getFormatedTime(Long.parseLong(endTime)),timeFieldType));
		// moreFields must not be null; pass an empty array when there are no extra fields.
		for(int i=0;i<moreFields.length;i++)
		{
			doc.add(moreFields[i]);
		}
		try {
			writer.addDocument(doc);
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new LogSearchException(e);
		}
	}
	protected long getMaxDocLimit(){
		// maxDocLimit is given in thousands, so a value of 50 allows 50,000 documents.
		return Long.parseLong(LogIndexingAPI.getInstance().getProperties().getProperty("maxDocLimit")) *1000;
	}

	@Override
	protected String getIndexType() {
		return INDEXTYPE;
	}

}
