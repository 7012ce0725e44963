package cn.ixdevik.android.client.util;

import java.util.Calendar;

/**
 * Local time ranges {start, end} in milliseconds, end excluded.
 */
public class DateUtils {

	public static final int START = 0;
	public static final int END = 1;

	public static long[] getToday() {
		Calendar c = getStartOfToday();
		long start = c.getTimeInMillis();
		c.add(Calendar.DAY_OF_MONTH, 1);
		return new long[] {start, c.getTimeInMillis()};
	}

	public static long[] getYesterday() {
		Calendar c = getStartOfToday();
		long end = c.getTimeInMillis();
		c.add(Calendar.DAY_OF_MONTH, -1);
		return new long[] {c.getTimeInMillis(), end};
	}

	public static long[] getThisWeek() {
		Calendar c = getStartOfThisWeek();
		long start = c.getTimeInMillis();
		c.add(Calendar.DAY_OF_MONTH, 7);
		return new long[] {start, c.getTimeInMillis()};
	}

	public static long[] getLastWeek() {
		Calendar c = getStartOfThisWeek();
		long end = c.getTimeInMillis();
		c.add(Calendar.DAY_OF_MONTH, -7);
		return new long[] {c.getTimeInMillis(), end};
	}

	public static long[] getThisMonth() {
		Calendar c = getStartOfToday();
		c.set(Calendar.DAY_OF_MONTH, 1);
		long start = c.getTimeInMillis();
		c.add(Calendar.MONTH, 1);
		return new long[] {start, c.getTimeInMillis()};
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
		int days = (c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7;
		c.add(Calendar.DAY_OF_MONTH, -days);
		return c;
	}
}
