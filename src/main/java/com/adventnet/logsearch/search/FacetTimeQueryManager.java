/*
 * Builds and caches, per search time range, an array of Lucene term queries that split the range
 * into month, week, day, hour or five-minute buckets, together with the index date pattern, the
 * field name and a display pattern. getStoredTimeDetails keys the cache by the start and end
 * millis joined with '#'. getMatchedStorer then either refreshes a cached entry's last-use time or
 * builds a new entry through getTimeQueryInfo and constructTimeQueryArr. Lookups, inserts, purges
 * and timer changes hold one ReentrantLock. A Timer started when an entry enters an empty map
 * drops entries idle longer than the cleanup time, and a size cap evicts the least recently used.
 */
package com.adventnet.logsearch.search;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class FacetTimeQueryManager{
private static final Logger LOGGER = Logger.getLogger(FacetTimeQueryManager.class.getName());
    /**
     * Cache keyed by the 'start#end' string; each value holds the bucket queries and patterns for
     * that range and the time it was last used.
     */
    private ConcurrentHashMap<Object,TimeQueryStorer> timeQueryStorerMap = null;
    private static FacetTimeQueryManager myInstance = null;
    /**
     * Minutes an entry may stay unused before CleanupTask drops it; also the period of the cleanup
     * timer.
     */
    private int cleanupTime = 15;
    private Timer timer = null;
    /**
     * Cap on cached entries; purgeTQStorerMap trims the map down to this many.
     */
    private int maxMemoryValue = 25;
    /**
     * Because the lock is reentrant, purgeTQStorerMap can take it again while getMatchedStorer
     * already holds it.
     */
    private ReentrantLock tqsLck = null;   
    
    private FacetTimeQueryManager() {
        timeQueryStorerMap = new ConcurrentHashMap<>();
        tqsLck = new ReentrantLock();
    }

    public static synchronized FacetTimeQueryManager getInstance() {
        if (myInstance == null) {
            myInstance = new FacetTimeQueryManager();
        }
        return myInstance;
    }

    /**
     * Lowering the limit below the current size trims the least recently used entries at once;
     * raising it leaves every entry in place.
     */
    public void setMaxStorageLimit(int maxVal) {
        maxMemoryValue = maxVal;
        if (timeQueryStorerMap.size() > maxMemoryValue) {
            purgeTQStorerMap();
        }
    }

    public void setMemoryCleanupTime(int timeInMins) {
        // Only values from 6 to 60 are accepted; anything else is ignored without notice. Idle
        // checks read the new value at once, but the timer period changes only when a new timer is
        // scheduled.
        if (timeInMins > 5 && timeInMins <= 60) {
            cleanupTime = timeInMins;
        }
    }

    /**
     * Returns a four-item list: the Query array, the index date pattern, the field name and the
     * display pattern. The array is the one held in the cache, so all callers asking for the same
     * range share it.
     */
    public List getStoredTimeDetails(long startTime, long endTime) {
        List<Object> timeDetails = new ArrayList<>();
        TimeQueryStorer tqStorerObj = getMatchedStorer(startTime+"#"+endTime,true);
        timeDetails.add(tqStorerObj.getTimeQueryArr());
        timeDetails.add(tqStorerObj.getTimePattern());
        timeDetails.add(tqStorerObj.getTimeFieldName());
        timeDetails.add(tqStorerObj.getTimePatternForDisplay());
        return timeDetails;
    }

    private TimeQueryStorer getMatchedStorer(Object searchTime,boolean isRangeOfTime) {
        tqsLck.lock();
        TimeQueryStorer tqStorerObj = null;
        try {
            tqStorerObj = timeQueryStorerMap.get(searchTime);
            if (tqStorerObj != null) {
                tqStorerObj.touchRecentQueryTime();
            }
        } finally {
            tqsLck.unlock();
        }

        // On a miss the queries are built outside the lock, so building them does not block
        // lookups of other ranges.
        if (tqStorerObj == null) {
            List formedResult = getTimeQueryInfo(((String) searchTime).split("#"));
            tqStorerObj = new TimeQueryStorer(System.currentTimeMillis(), formedResult,isRangeOfTime);
            tqsLck.lock();
            try {
            // CleanupTask cancels itself once it finds the map empty, so a fresh Timer is made
            // whenever an entry enters an empty map. It first runs after cleanupTime+1 minutes and
            // then every cleanupTime minutes; with 15, the first run comes at 16 minutes.
            if (timeQueryStorerMap.isEmpty()) {
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
                timer = new Timer("FacetTQManager_CleanUP");
                timer.schedule(new CleanupTask(), (cleanupTime + 1) * 60 * 1000, cleanupTime * 60 * 1000);
            } else if (timeQueryStorerMap.size() > maxMemoryValue) {
                purgeTQStorerMap();
            }
            timeQueryStorerMap.put(searchTime, tqStorerObj);
            } finally {
                tqsLck.unlock();
            }
        }
        return tqStorerObj;
    }

    /**
     * Sorts a snapshot of the values by last use, oldest first, and removes the first size minus
     * maxMemoryValue of them through the live values view. With 30 entries and a cap of 25, the
     * five oldest go; when the size is within the cap, the loop removes nothing.
     */
    private void purgeTQStorerMap() {
        tqsLck.lock();
        try {
            Collection<TimeQueryStorer> coll = timeQueryStorerMap.values();
            List<TimeQueryStorer> list = new ArrayList<>(coll);
            Collections.sort(list);
            for (int i = 0; i < (list.size()-maxMemoryValue); i++) {
                coll.remove(list.get(i));
            }
        } finally {
            tqsLck.unlock();
        }
    }

    public void clearManagerMemory() {
        timeQueryStorerMap.clear();
    }

    /**
     * After the cache is emptied, the next lookup finds an empty map and starts a new timer.
     */
    public void shutdownTimer() {
        tqsLck.lock();
        try {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        } finally {
            tqsLck.unlock();
        }
        clearManagerMemory();
    }

    /**
     * Takes the start and end millis as strings and picks a bucket size from the length of the
     * range. Returns the query array, index pattern, field name and display pattern in that order.
     */
    private List getTimeQueryInfo(String[] timeRanges) {
        String timePattern = null;
        String timeFieldName = null;
        String timePatternToDisplay = null;
        long startDate = Long.parseLong(timeRanges[0]);
        long endDate = Long.parseLong(timeRanges[1]);
        Query[] timeQueryArr = null;
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(startDate);
        // The long division truncates before the value becomes a double, so the interval is in
        // whole minutes. The thresholds below are minute counts, such as 129601 for about three
        // months.
        double interval = (endDate - startDate) / (60000);  //getting duration in minutes.
        LOGGER.log(Level.FINER, "FacetTime duration is {0} minutes", interval);
        // Counts the minutes from the start of the start's minute to the end, by adding the
        // start's seconds and millis to the span. A start of 10:07:30 and an end of 10:09:10 give
        // (100000 + 30000) / 60000 = 2.
        int minutesFromStartMinute = (int) ((endDate - startDate + calendar.get(Calendar.SECOND) * 1000 + calendar.get(Calendar.MILLISECOND)) / 60000);
        if (interval > 3 * 30 * 24 * 60 + 1) {  //getting more than 3 months of time.  Format yyyyMM.
            LOGGER.log(Level.FINER, "Search Time is More than 3 MONTHS");
            int startMonthNumber=calendar.get(Calendar.MONTH);
            int startYearVal = calendar.get(Calendar.YEAR);
            // Moving forward by the interval reads the end's month and year. The next step moves
            // back, so the calendar again points at the start for constructTimeQueryArr.
            calendar.add(Calendar.MINUTE, (int)interval);
            int endMonthNumber=calendar.get(Calendar.MONTH);
            int endYearVal = calendar.get(Calendar.YEAR);
            calendar.add(Calendar.MINUTE, (int)-interval);
            // This reduces to 12 * yearDiff + endMonth - startMonth + 1, the number of months from
            // the start's month to the end's month inclusive; month indexes 2 and 6 of the same
            // year give 5.
            int totalMonths=((endYearVal-startYearVal)*12)+((12-(startMonthNumber-1))+(endMonthNumber-12));
            timeQueryArr = new Query[totalMonths];
            timeFieldName = "MON_TIME";
            timePattern = "yyyyMM";
            timePatternToDisplay = "MMM yy";
            constructTimeQueryArr(timeQueryArr, calendar, timePattern, timeFieldName,
                    Calendar.MONTH, 1);
        } else if (interval > 30 * 24 * 60 + 1) {      //getting more than 30 days  of time. Format yyyyMMW.
            LOGGER.log(Level.FINER, "Search Time is More than 30 DAYS & Less than 3 MONTHS");
            int totalWeeks = 1;   //the start's week, and one more for each week or month that begins by the end.
            // Counting walks a midnight copy of the start date, so the start calendar itself is
            // not moved. Each week start or month start reached at or before the end adds one
            // bucket, matching the steps constructTimeQueryArr takes.
            Calendar weekCal = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            while (nextWeekOfMonth(weekCal) <= endDate) {
                totalWeeks++;
            }
            timeQueryArr = new Query[totalWeeks];
            timeFieldName = "WM_TIME";
            timePattern = "yyyyMMW";
            timePatternToDisplay = "MMM d";
            constructTimeQueryArr(timeQueryArr, calendar, timePattern, timeFieldName,
                    Calendar.WEEK_OF_MONTH, 1);
        } else if (interval > 2 * 24 * 60 + 1) {       //getting more than 2 days of time. Format yyyyMMdd.
            LOGGER.log(Level.FINER, "Search Time is More than 2 days & Less than 30 DAYS :::::");
            // The difference between the end's and the start's zone offsets, in minutes, keeps a
            // daylight-saving change from shifting which day the end falls on.
            int dstShift = (calendar.getTimeZone().getOffset(endDate) - calendar.getTimeZone().getOffset(startDate)) / 60000;
            // Takes the minutes from the start day's midnight to the end, counts whole days and
            // adds one for the start day. A start at 22:00 on day 1 and an end at 01:00 on day 4
            // give (3060 + 1320) / 1440 + 1 = 4 buckets.
            int totalDays = (minutesFromStartMinute + dstShift + calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)) / (24 * 60) + 1;
            timeQueryArr = new Query[totalDays];
            timeFieldName = "D_TIME";
            timePattern = "yyyyMMdd";
            timePatternToDisplay = "MMM d";
            constructTimeQueryArr(timeQueryArr, calendar, timePattern, timeFieldName,
                    Calendar.DAY_OF_MONTH, 1);
        } else if (interval > 60 + 1) {   //getting more than 1 hour of time. Format yyyyMMddHH.
            LOGGER.log(Level.FINER, "Search Time is with in 24 HOURS & more than 1 HOUR");
            // Takes the minutes from the top of the start hour to the end, counts whole hours and
            // adds one. A start of 10:50 and an end of 12:10 give (80 + 50) / 60 + 1 = 3 buckets,
            // for hours 10, 11 and 12.
            int totalHours = (minutesFromStartMinute + calendar.get(Calendar.MINUTE)) / 60 + 1;
            timeQueryArr = new Query[totalHours];
            timeFieldName = "H_TIME";
            timePattern = "yyyyMMddHH";
            timePatternToDisplay = "HH";
            constructTimeQueryArr(timeQueryArr, calendar, timePattern, timeFieldName,
                    Calendar.HOUR_OF_DAY, 1);
        } else {                                //getting time <= 1 hour. Format yyyyMMddHHmm. 
            LOGGER.log(Level.FINER, "Search Time is with in 1 HOUR");
            // Adding the start minute modulo 5 measures from the five-minute mark at or before the
            // start, matching the rounding in constructTimeQueryArr. A start of 10:07 and an end
            // of 10:21 give (14 + 2) / 5 + 1 = 4 buckets, from 10:05 to 10:20.
            int totalMinutes = ((minutesFromStartMinute + calendar.get(Calendar.MINUTE) % 5) / 5) + 1;   //Arranging Minutes addition in fraction of Fives.
            timeQueryArr = new Query[totalMinutes];
            timeFieldName = "MI_TIME";
            timePattern = "yyyyMMddHHmm";
            timePatternToDisplay = "HH:mm";
            constructTimeQueryArr(timeQueryArr, calendar, timePattern, timeFieldName,
                    Calendar.MINUTE, 5);
        }
        List combinedData = new ArrayList();
        combinedData.add(timeQueryArr);
        combinedData.add(timePattern);
        combinedData.add(timeFieldName);
        combinedData.add(timePatternToDisplay);
        return combinedData;
    }

    /**
     * Fills the array in order, each slot a term on the given field holding the calendar formatted
     * with the pattern, then steps the calendar. The caller's calendar is moved, so it ends one
     * step past the last bucket.
     */
    private void constructTimeQueryArr(Query[] timeQueryArr, Calendar calendar, String dateFormat,
            String timeFieldName, int calendarIncrementField, int incrementVal) {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        // For steps larger than one, the start is rounded down to a multiple of the step; minute 7
        // becomes 5 when stepping by 5.
        if(incrementVal>1){
            int val=calendar.get(calendarIncrementField);
            if(val%incrementVal!=0){
                calendar.add(calendarIncrementField, -(val%incrementVal));
            }
        }
        for (int i = 0; i < timeQueryArr.length; i++) {
            String ceiledTime = sdf.format(calendar.getTime());
            timeQueryArr[i] = new TermQuery(new Term(timeFieldName, ceiledTime));
            // Week buckets step with nextWeekOfMonth, so a week split by a month boundary gives a
            // separate bucket for each part.
            if (calendarIncrementField == Calendar.WEEK_OF_MONTH) {
                nextWeekOfMonth(calendar);
            } else {
                calendar.add(calendarIncrementField, incrementVal);
            }
        }
        calendar = null;
    }

    /* Moves to the first day of the next week, or of the next month if that comes first; returns the new time. */
    private long nextWeekOfMonth(Calendar calendar) {
        int month = calendar.get(Calendar.MONTH);
        // The modulo gives how many days the current day is past the first day of the week, and
        // the rest of the week is added. With Sunday first, a Wednesday gets 4 days added and a
        // Sunday gets 7.
        calendar.add(Calendar.DAY_OF_MONTH, 7 - (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7);
        if (calendar.get(Calendar.MONTH) != month) {
            // If the jump crossed into a new month, the first day of that month is used instead;
            // that day lies between the old date and the week start.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar.getTimeInMillis();
    }


    /* Inner Class of FacetTimeQueryManager. */
    private class TimeQueryStorer implements Comparable{

        private Query [] timeQueryArr = null;
        private long recentQueryTime;
        private long searchStartTime;
        private long searchEndTime;
        private String timeFieldName = null;
        private String timePattern = null;
        private String timePatternForDisplay = null;
        
        /**
         * Items 0 to 3 of inputList follow the order built by getTimeQueryInfo.
         */
        private TimeQueryStorer(long recentQueryTime, List inputList,boolean isRangeOfTime) {
            this.recentQueryTime = recentQueryTime;
            this.timeQueryArr = (Query[])inputList.get(0);
            this.timePattern = (String)inputList.get(1);
            this.timeFieldName = (String)inputList.get(2);
            this.timePatternForDisplay = (String)inputList.get(3);
            if(!isRangeOfTime){
                this.searchStartTime = (Long)inputList.get(4);
                this.searchEndTime = (Long)inputList.get(5);
            }
        }

        public String getTimeFieldName() {
            return this.timeFieldName;
        }

        public String getTimePattern() {
            return this.timePattern;
        }

        public String getTimePatternForDisplay() {
            return this.timePatternForDisplay;
        }       
        
        private Query[] getTimeQueryArr() {
            return this.timeQueryArr;
        }
    
        private long getSearchStartTime() {
            return this.searchStartTime;
        }
    
        private long getSearchEndTime() {
            return this.searchEndTime;
        }
        
        private void touchRecentQueryTime() {
            this.recentQueryTime = System.currentTimeMillis();
        }

        private boolean isNeedTobeCleared() {
            // Entries qualify once the whole minutes since last use exceed the current
            // cleanupTime. With 15, an entry idle for 16 minutes qualifies, but one idle for 15
            // minutes 59 seconds does not.
            return ((((System.currentTimeMillis() - this.recentQueryTime) / 60000)) > FacetTimeQueryManager.this.cleanupTime);
        }

        @Override
        public int compareTo(Object other) {
            long otherTime = ((TimeQueryStorer) other).recentQueryTime;
            if(this.recentQueryTime > otherTime) {
                return 1;
            }else if(this.recentQueryTime < otherTime) {
                return -1;
            }
            return 0;
        }

    }

    /* Inner Class for cleaning up memory which is present in Manager.  */
    private class CleanupTask extends TimerTask {

        @Override
        public void run() {
            tqsLck.lock();
            try {
                // Cancelling on an empty map stops later runs of this task, while the loop below
                // simply finds nothing. The next insert into the empty map schedules a new timer.
                if (timeQueryStorerMap.size() == 0) {
                    super.cancel();
                }
                Iterator<TimeQueryStorer> itr = timeQueryStorerMap.values().iterator();
                while (itr.hasNext()) {
                    // Removing through the iterator drops idle entries from the live map while the
                    // held lock keeps inserts and purges out.
                    if (itr.next().isNeedTobeCleared()) {
                        itr.remove();
                    }
                }
            } finally {
                tqsLck.unlock();
            }
        }
    }
    
}
