package com.ralvivel.stockwatcher;

import java.util.Date;

/**
 * Tells how long ago a date was, in the largest whole unit: "5 minutes ago", "1 day ago". A date
 * in the future reads as "just now".
 */
public class RelativeDateFormat {

	private static final long SECOND = 1000;
	private static final long MINUTE = 60 * SECOND;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	public static String format(Date date) {
		long delta = new Date().getTime() - date.getTime();
		if (delta < SECOND) {
			return "just now";
		} else if (delta < MINUTE) {
			return ago(delta / SECOND, "second");
		} else if (delta < HOUR) {
			return ago(delta / MINUTE, "minute");
		} else if (delta < DAY) {
			return ago(delta / HOUR, "hour");
		}
		return ago(delta / DAY, "day");
	}

	private static String ago(long count, String unit) {
		return count + " " + unit + (count == 1 ? "" : "s") + " ago";
	}
}
