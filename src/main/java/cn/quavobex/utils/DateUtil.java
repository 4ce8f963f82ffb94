/*
 * Converts the millisecond gap between two dates into whole days, hours, minutes or seconds.
 */
package cn.quavobex.utils;

import java.util.Date;

/**
 * Date helpers.
 */
public class DateUtil {

	/**
	 * Whole units from start to end, cut towards zero. unit is a SimpleDateFormat letter: "d"
	 * days, "H" hours, "m" minutes, "s" seconds; e.g. 09:00 to 17:30 in "H" gives 8.
	 */
	public static long calInterval(Date start, Date end, String unit) {
		// The gap is negative when end is before start, and Java's division then rounds towards
		// zero: -90 minutes in "H" gives -1.
		long millis = end.getTime() - start.getTime();
		if ("d".equals(unit)) {
			return millis / (24L * 60 * 60 * 1000);
		} else if ("H".equals(unit)) {
			return millis / (60L * 60 * 1000);
		} else if ("m".equals(unit)) {
			return millis / (60L * 1000);
		} else if ("s".equals(unit)) {
			return millis / 1000;
		}
		// Any other unit ends here, null included, because every equals check above is false for
		// it.
		throw new IllegalArgumentException("unknown unit: " + unit);
	}
}
