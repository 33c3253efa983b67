package com.adventnet.logsearch;

import com.adventnet.logsearch.index.api.LogIndexingAPI;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Starts the library as a standalone host does (-DisDBUsed=false, then setIndexDirPath and
 * updateIndexConfigVals). Each test class runs in a JVM of its own, since LogIndexingAPI is a
 * singleton that reads its mode once.
 */
public final class TestSetup {

    private TestSetup() {
    }

    /** The writer and archive settings every index type needs; archive times in days. */
    public static Properties config() {
        Properties props = new Properties();
        props.setProperty("mergeFactor", "10");
        props.setProperty("maxDocLimit", "5");
        props.setProperty("archiveTime", "7");
        props.setProperty("mergeFactor_Basic", "10");
        props.setProperty("maxDocLimit_Basic", "3000");
        props.setProperty("archiveTime_Basic", "7");
        props.setProperty("archiveTime_Correl", "7");
        return props;
    }

    public static LogIndexingAPI startStandalone(File baseDir) {
        // Must precede getInstance, since the singleton reads its mode once.
        System.setProperty("isDBUsed", "false");
        LogIndexingAPI api = LogIndexingAPI.getInstance();
        api.setIndexDirPath(baseDir.getAbsolutePath());
        api.updateIndexConfigVals(config());
        return api;
    }

    /** A mutable record as indexRecord(Map) takes it: TIME in epoch ms, then field/value pairs. */
    public static Map<String, Object> record(long timeMillis, String... fieldsAndValues) {
        // Mutable, because indexRecord writes fields such as INDEX_NAME and UUID back into it.
        Map<String, Object> map = new HashMap<String, Object>();
        // A Long here, whereas the example host passes the formatted time text.
        map.put("TIME", timeMillis);
        // A trailing name without a value is dropped.
        for (int i = 0; i + 1 < fieldsAndValues.length; i += 2) {
            map.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return map;
    }
}
