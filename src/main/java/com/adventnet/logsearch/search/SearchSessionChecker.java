package com.adventnet.logsearch.search;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of running searches. A search registers its flag when it starts, polls
 * {@link #isAlive(String)} between index dirs and removes the flag when it ends;
 * removing the flag from outside cancels the search at its next check.
 */
public class SearchSessionChecker {

    private static final SearchSessionChecker INSTANCE = new SearchSessionChecker();

    private final Set<String> flags = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private SearchSessionChecker() {
    }

    public static SearchSessionChecker getInstance() {
        return INSTANCE;
    }

    public void addFlag(String flag) {
        flags.add(flag);
    }

    public boolean isAlive(String flag) {
        return flags.contains(flag);
    }

    public void removeFlag(String flag) {
        flags.remove(flag);
    }
}
