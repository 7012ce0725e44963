/*
 * Gives half-open ranges in local time for today, yesterday, this week, last week and this month.
 * Each one starts from a Calendar set to the start of a day, week or month and moves it with
 * range, which orders the two ends.
 */
package cn.ixdevik.android.client.util;

import java.util.Calendar;

/**
 * Local time ranges {start, end} in milliseconds, end excluded.
 */
public class DateUtils {

	public static final int START = 0;
	public static final int END = 1;

	public static long[] getToday() {
		return range(getStartOfToday(), Calendar.DAY_OF_MONTH, 1);
	}

	public static long[] getYesterday() {
		return range(getStartOfToday(), Calendar.DAY_OF_MONTH, -1);
	}

	public static long[] getThisWeek() {
		return range(getStartOfThisWeek(), Calendar.DAY_OF_MONTH, 7);
	}

	public static long[] getLastWeek() {
		return range(getStartOfThisWeek(), Calendar.DAY_OF_MONTH, -7);
	}

	public static long[] getThisMonth() {
		Calendar c = getStartOfToday();
		// Day 1 of the month at 00:00; adding one month then gives the start of the next month as
		// the end.
		c.set(Calendar.DAY_OF_MONTH, 1);
		return range(c, Calendar.MONTH, 1);
	}

	/** The range between the calendar's time and that time moved by amount of field. */
	private static long[] range(Calendar c, int field, int amount) {
		long from = c.getTimeInMillis();
		c.add(field, amount);
		long to = c.getTimeInMillis();
		// For a negative amount the moved time is earlier, so the ends swap: yesterday becomes
		// [today 00:00 minus one day, today 00:00).
		return amount > 0 ? new long[] {from, to} : new long[] {to, from};
	}

	private static Calendar getStartOfToday() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	private static Calendar getStartOfThisWeek() {
		Calendar c = getStartOfToday();
		// Counts the days since the locale's first weekday: Wednesday with Sunday first gives (4 -
		// 1 + 7) % 7 = 3.
		int days = (c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7;
		c.add(Calendar.DAY_OF_MONTH, -days);
		return c;
	}
}
