package com.adventnet.logsearch.search;

import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.util.Version;

/**
 * The query parser of every search ({@link LogSearchAPI#getQueryParserInstance}): a
 * MultiFieldQueryParser over the default search fields.
 * <p>
 * The numeric search fields need no query type of their own: the indexer stores and
 * indexes their values as analyzed strings, like every other field, so they are parsed
 * into the same term, phrase, prefix, wildcard and range queries. The queries stay of the
 * kinds JSONCriteriaHandler translates for the batch search.
 */
public class MEQueryParser extends MultiFieldQueryParser {

    /**
     * @param matchVersion the Lucene version
     * @param fields the default search fields
     * @param analyzer the analyzer the indexes were written with
     * @param numericSearchFields the fields configured as numeric (LogIndexingAPI.setNumericSearchFields)
     */
    public MEQueryParser(Version matchVersion, String[] fields, Analyzer analyzer, Set<String> numericSearchFields) {
        super(matchVersion, fields, analyzer);
    }
}
