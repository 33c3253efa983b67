package com.adventnet.logsearch.index.api;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Builds the values of the time facet fields (MI_TIME, H_TIME, D_TIME, MON_TIME, WM_TIME, E_TIME)
 * of one document, in the default time zone and locale, as FacetTimeQueryManager queries them.
 * Not thread-safe: LogIndexer keeps one per thread and calls {@link #init(Date)} per document.
 */
public class TimeFieldsGenerator {
	private final SimpleDateFormat minuteFormat = new SimpleDateFormat("yyyyMMddHHmm"); //NO I18N
	private final SimpleDateFormat hourFormat = new SimpleDateFormat("yyyyMMddHH"); //NO I18N
	private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd"); //NO I18N
	private final SimpleDateFormat monthFormat = new SimpleDateFormat("yyyyMM"); //NO I18N
	private final SimpleDateFormat weekOfMonthFormat = new SimpleDateFormat("yyyyMMW"); //NO I18N
	private final SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("yyyyMMWu"); //NO I18N
	private final Calendar calendar = Calendar.getInstance();

	private String timeUptoMinutes;
	private String timeUptoHours;
	private String timeUptoDays;
	private String timeUptoMonths;
	private String timeUptoWeekOfMonth;
	private String timeUptoDayOfWeek;

	public void init(Date date) {
		timeUptoHours = hourFormat.format(date);
		timeUptoDays = dayFormat.format(date);
		timeUptoMonths = monthFormat.format(date);
		timeUptoWeekOfMonth = weekOfMonthFormat.format(date);
		timeUptoDayOfWeek = dayOfWeekFormat.format(date);
		// minute buckets are 5 minutes wide, as the facet queries step by 5 from a floored start
		calendar.setTime(date);
		calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) / 5 * 5);
		timeUptoMinutes = minuteFormat.format(calendar.getTime());
	}

	/** yyyyMMddHHmm with the minutes floored to a multiple of 5. */
	public String getTimeUptoMinutes() {
		return timeUptoMinutes;
	}

	/** yyyyMMddHH */
	public String getTimeUptoHours() {
		return timeUptoHours;
	}

	/** yyyyMMdd */
	public String getTimeUptoDays() {
		return timeUptoDays;
	}

	/** yyyyMM */
	public String getTimeUptoMonths() {
		return timeUptoMonths;
	}

	/** yyyyMMW (W is the week of the month) */
	public String getTimeUptoWeekOfMonth() {
		return timeUptoWeekOfMonth;
	}

	/** yyyyMMW followed by the day of the week (1 = Monday ... 7 = Sunday) */
	public String getTimeUptoDayOfWeek() {
		return timeUptoDayOfWeek;
	}
}
