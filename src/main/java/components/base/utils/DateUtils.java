package components.base.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	/**
	 * Midnight at the start of the given date's day.
	 */
	public static Date getDateWithoutTime(Date date) {
		// Uses the default time zone, so the day boundary depends on where the JVM runs.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
}
