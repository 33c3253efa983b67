import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.util.LuceneConstants.ResultFormat;
import com.adventnet.logsearch.index.util.LuceneConstants.SearchCount;
import com.adventnet.logsearch.search.FacetingImpl.FacetHitsResultStorer;
import com.adventnet.logsearch.search.IndexBasedQuery;
import com.adventnet.logsearch.search.LogSearchAPI;
import com.adventnet.logsearch.search.LuceneCriteria;
import com.adventnet.logsearch.search.LuceneResult;
import com.adventnet.logsearch.search.SearchData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.queryparser.classic.ParseException;

/**
 * Does a host program's part: starts the library in database mode (the stand-in of stubs/ is the
 * database) on a base directory, indexes a log file, commits, then runs a paged search and a top-N
 * SEVERITY facet for a query over the time range of the records it read.
 *
 * Usage: IndexAndSearch <baseDir> <logFile> <query>
 * Log file: one record a line, tab-separated: "yyyy-MM-dd HH:mm:ss", then FIELD=value pairs.
 */
public class IndexAndSearch {
    static final int PAGE = 3;

    /**
     * Exit codes: 2 for wrong usage, 1 for an exception or a refused query, 0 otherwise.
     */
    public static void main(String[] args) {
        if (args.length != 3) {
            System.err.println("usage: IndexAndSearch <baseDir> <logFile> <query>");
            System.exit(2);
        }
        // DB mode reads its base once, from jboss.server.home.dir: the indexes go to <baseDir>/indexes.
        System.setProperty("jboss.server.home.dir", new File(args[0]).getAbsolutePath());
        Logger.getLogger("").setLevel(Level.WARNING); // the library logs every step at INFO
        LogIndexingAPI api = LogIndexingAPI.getInstance();
        int rc;
        // Inside try so that handleShutDown in finally runs before System.exit, after an exception
        // too.
        try {
            rc = run(api, args[1], args[2]);
        } catch (Exception e) {
            e.printStackTrace();
            rc = 1;
        } finally {
            api.handleShutDown(); // stops the archive, commit and facet threads of DB mode
        }
        System.exit(rc);
    }

    static int run(LogIndexingAPI api, String logFile, String query) throws Exception {
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Both start inverted so the first record sets both bounds. With no records they stay
        // inverted and count is 0.
        long from = Long.MAX_VALUE, to = Long.MIN_VALUE;
        int count = 0;
        for (String line : Files.readAllLines(Paths.get(logFile))) {
            // Blank lines are neither indexed nor counted.
            if (line.trim().isEmpty()) continue;
            // cols[0] is the time text. A line without a tab gives a record holding only TIME.
            String[] cols = line.split("\t");
            Map<String, Object> record = new HashMap<>(); // mutable: INDEX_NAME and UUID are put back
            record.put("TIME", cols[0]);
            for (int i = 1; i < cols.length; i++) {
                int eq = cols[i].indexOf('=');
                // eq > 0 drops pairs with no '=' or an empty name. The value keeps any later '='.
                if (eq > 0) record.put(cols[i].substring(0, eq), cols[i].substring(eq + 1));
            }
            // A malformed time throws here, before this record is indexed, and main turns it into
            // exit code 1.
            long time = timeFormat.parse(cols[0]).getTime();
            from = Math.min(from, time);
            to = Math.max(to, time);
            api.indexRecord(record);
            count++;
        }
        // Commit before searching so the records just indexed can be found.
        api.commitLiveIndexers(0);
        System.out.printf("indexed %d records, %s .. %s%n", count, timeFormat.format(from), timeFormat.format(to));

        // The search calls print a parse error and go on (no rows; an empty facet),
        // so parse the query with the search's own parser first.
        if (query.isEmpty()) query = "*:*"; // as IndexBasedQuery does
        try {
            LogSearchAPI.getQueryParserInstance(api.getDefaultMessageFields(), false).parse(query);
        } catch (ParseException e) {
            System.err.println("query refused: " + e.getMessage());
            return 1;
        }

        // Both bounds are the times of the oldest and newest records read.
        long[] range = {from, to};
        IndexBasedQuery indexQuery = new IndexBasedQuery(query, range);
        String prevDir = null;
        // A null directory and no doc ids make the first page start from the top.
        int[] prevDocIds = new int[0];
        for (int page = 1; ; page++) {
            SearchData search = new SearchData();
            search.setLuceneCriteria(new LuceneCriteria());
            LuceneResult result = search.getSearchResultsinList(indexQuery, range, prevDir, prevDocIds,
                    SearchCount.EXACT, new ArrayList<String>(), ResultFormat.LIST_OF_MAP, PAGE, true);
            if (page == 1) System.out.printf("%d matches for '%s', newest first:%n", result.getTotalMatches(), query);
            for (Object row : result.getResultList()) {
                // Each LIST_OF_MAP row is a list whose first element is the field map.
                Map<?, ?> fields = (Map<?, ?>) ((List<?>) row).get(0);
                System.out.printf("  page %d  %s  %-7s %-6s %s%n", page, fields.get("TIME"),
                        fields.get("SEVERITY"), fields.get("HOST"), fields.get("MESSAGE"));
            }
            // A short page is the last one. With 6 matches, pages 1 and 2 hold 3 rows each and an
            // empty page 3 ends the loop.
            if (result.getResultSize() < PAGE) break;
            prevDir = result.getPrevIndexDirName(); // the next page continues where this one ended
            prevDocIds = new int[]{result.getPrevStartDocNo(), result.getPrevEndDocNo()};
        }

        // Facets parse with MSGFIELD, FIELD, RAWLOG by default; use the fields the search uses.
        LogSearchAPI.setDefaultSearchFields(api.getDefaultMessageFields());
        FacetHitsResultStorer top = LogSearchAPI.getTopNFacetFieldValues(query, from, to, "SEVERITY", 5);
        System.out.println("top SEVERITY values:");
        // Both lists run from the lowest count up, so this loop prints the highest first.
        List<?> values = top.getStorerKeyList(), hits = top.getStorerHitsCountList(); // ascending
        for (int i = values.size() - 1; i >= 0; i--) {
            System.out.printf("  %-8s %s%n", values.get(i), hits.get(i));
        }
        return 0;
    }
}
