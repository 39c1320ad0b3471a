/*
 * Checks TaskIntervalConfig's scheduling arithmetic: the next execution time for each interval
 * unit, runs at start and on stale tasks, validateRun's checks on time, hour, day and forced runs,
 * and unit defaults, flags and equals. Expected dates come from the current clock cut to whole
 * minutes, matching the whole-minute results of getNextExecutionTime.
 */
package components.common.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class TaskIntervalConfigTest {

	/**
	 * Supplies runTask so that a Task can be created; its result is never used here.
	 */
	public static class PlainTask extends Task {
		public PlainTask(String id) {
			super(id);
		}

		@Override
		public boolean runTask() {
			return true;
		}
	}

	private static Calendar now() {
		Calendar now = new GregorianCalendar();
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		return now;
	}

	private static TaskIntervalConfig everyHourAndDay(IntervalUnitEnum unit, int interval) {
		// Allowing every weekday and every hour leaves only the unit and interval to decide the
		// next time.
		TaskIntervalConfig config = new TaskIntervalConfig(unit, interval, false);
		config.setDays(true);
		config.setHours(true);
		return config;
	}

	private static Date next(TaskIntervalConfig config) {
		Task task = new PlainTask("t");
		// The config is attached before asking, because the next time also depends on the task's
		// own lastRun, nextRun and stale state.
		task.setTaskIntervalConfig(config);
		return config.getNextExecutionTime(task);
	}

	/**
	 * The first time of day hour:minute on an allowed weekday strictly after now.
	 */
	private static Date firstAfterNow(int hour, int minute, int dayOfWeek) {
		Calendar c = now();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		// A dayOfWeek of 0 accepts any day. Example: 9:15 on Monday, asked on a Monday at 10:00,
		// steps a day at a time past Tuesday to Sunday and stops on the following Monday.
		while (!c.after(now()) || (dayOfWeek > 0 && c.get(Calendar.DAY_OF_WEEK) != dayOfWeek))
			c.add(Calendar.DAY_OF_YEAR, 1);
		return c.getTime();
	}

	@Test
	void nextExecutionForEachUnit() {
		Date minutes = next(everyHourAndDay(IntervalUnitEnum.Minute, 5));
		Calendar c = new GregorianCalendar();
		c.setTime(minutes);
		// Minute runs land on a multiple of the interval. At 10:42 with interval 5 the next run is
		// 10:45, never more than five minutes ahead.
		assertEquals(0, c.get(Calendar.MINUTE) % 5);
		assertTrue(minutes.after(now().getTime()));
		assertTrue(minutes.getTime() - now().getTimeInMillis() <= 5 * 60000);

		TaskIntervalConfig hourly = everyHourAndDay(IntervalUnitEnum.Hour, 1);
		// 75 is out of range, and getNextExecutionTime clamps runMinute to 59 inside the config
		// itself.
		hourly.runMinute = 75;
		Date hour = next(hourly);
		assertEquals(59, hourly.runMinute);
		c.setTime(hour);
		assertEquals(59, c.get(Calendar.MINUTE));
		assertTrue(hour.after(now().getTime()) && hour.getTime() - now().getTimeInMillis() <= 3600000);

		// A Day config without setHours runs at 9:00, so the expected value is the first 9:00 on
		// any day strictly after now.
		TaskIntervalConfig daily = new TaskIntervalConfig(IntervalUnitEnum.Day, 1, false);
		daily.setDays(true);
		assertEquals(firstAfterNow(9, 0, 0), next(daily));

		// A Week config without setDays runs only on Monday, here at 9:15.
		TaskIntervalConfig weekly = new TaskIntervalConfig(IntervalUnitEnum.Week, 1, false);
		weekly.runMinute = 15;
		assertEquals(firstAfterNow(9, 15, Calendar.MONDAY), next(weekly));

		TaskIntervalConfig monthly = new TaskIntervalConfig(IntervalUnitEnum.Month, 1, false);
		// The Month default is day 1 at 9:00. If that has already passed this month, the next is
		// the first of next month.
		Calendar first = now();
		first.set(Calendar.DATE, 1);
		first.set(Calendar.HOUR_OF_DAY, 9);
		first.set(Calendar.MINUTE, 0);
		if (!first.after(now()))
			first.add(Calendar.MONTH, 1);
		assertEquals(first.getTime(), next(monthly));

		// a planned run moves on by the interval in months, on firstRun's day
		Task planned = new PlainTask("m");
		monthly.interval = 2;
		planned.setTaskIntervalConfig(monthly);
		Calendar plan = now();
		plan.add(Calendar.MONTH, 1);
		plan.set(Calendar.DATE, 20);
		plan.set(Calendar.HOUR_OF_DAY, 9);
		plan.set(Calendar.MINUTE, 0);
		planned.setNextRun(plan.getTime());
		// Example: asked in April, the planned run is May 20. Moving on by two months and using
		// firstRun's day 1 gives July 1.
		plan.set(Calendar.DATE, 1);
		plan.add(Calendar.MONTH, 2);
		assertEquals(plan.getTime(), monthly.getNextExecutionTime(planned));

		// after a run on a short month's last day, the next is on firstRun's day 31 again
		int year = now().get(Calendar.YEAR) + 1;
		monthly.interval = 1;
		monthly.setDays(true);
		monthly.firstRun = new GregorianCalendar(year, Calendar.JANUARY, 31, 9, 0).getTime();
		planned.setNextRun(new GregorianCalendar(year, Calendar.FEBRUARY, 28, 9, 0).getTime());
		assertEquals(new GregorianCalendar(year, Calendar.MARCH, 31, 9, 0).getTime(), monthly.getNextExecutionTime(planned));
	}

	@Test
	void startAndStaleRunsComeNextMinute() {
		TaskIntervalConfig daily = new TaskIntervalConfig(IntervalUnitEnum.Day, 1, false);
		Task task = new PlainTask("s");
		task.setTaskIntervalConfig(daily);
		Calendar nextMinute = now();
		nextMinute.add(Calendar.MINUTE, 1);

		// runAtStart plans a task that has never run for the next minute. Once lastRun is set, it
		// falls back to the normal schedule.
		daily.runAtStart = true;
		assertEquals(nextMinute.getTime(), daily.getNextExecutionTime(task));
		task.setLastRun(new Date());
		assertNotEquals(nextMinute.getTime(), daily.getNextExecutionTime(task));

		// A stale task is pulled forward to the next minute only when executeOnStale is also set.
		task.setStaled(true);
		assertNotEquals(nextMinute.getTime(), daily.getNextExecutionTime(task));
		task.setExecuteOnStale(true);
		assertEquals(nextMinute.getTime(), daily.getNextExecutionTime(task));
	}

	@Test
	void validateRunChecksTimeHourDayAndForcedRuns() throws Exception {
		TaskIntervalConfig config = everyHourAndDay(IntervalUnitEnum.Minute, 1);
		Task task = new PlainTask("v");
		task.setTaskIntervalConfig(config);
		// validateRun is asked about the copy that build() makes, the object a scheduler runs.
		Task copy = task.build();

		Calendar past = now();
		past.add(Calendar.MINUTE, -1);
		// A nextRun that has already passed allows the run, and one two minutes ahead refuses it.
		copy.setNextRun(past.getTime());
		assertTrue(config.validateRun(copy));
		copy.setNextRun(new Date(System.currentTimeMillis() + 120000));
		assertFalse(config.validateRun(copy));

		// A forced run passes regardless of time. validateRun then clears the flag on both the
		// copy and the task it was built from, so the next call is refused again.
		copy.setForcedExecute(true);
		task.setForcedExecute(true);
		assertTrue(config.validateRun(copy));
		assertFalse(copy.isForcedExecute());
		assertFalse(task.isForcedExecute());
		assertFalse(config.validateRun(copy));

		copy.setNextRun(past.getTime());
		// Disallowing the current hour refuses even a due run, and so does allowing all hours with
		// no days.
		config.setHour(now().get(Calendar.HOUR_OF_DAY), false);
		assertFalse(config.validateRun(copy));
		config.setHours(true);
		config.setDays(false);
		assertFalse(config.validateRun(copy));
	}

	@Test
	void unitDefaultsAndFlags() {
		TaskIntervalConfig month = new TaskIntervalConfig(IntervalUnitEnum.Month, 1, false);
		// For Month, runOnAnyDay is false while runOnDay still accepts Sunday. The factor is one
		// hour in milliseconds.
		assertFalse(month.runOnAnyDay());
		assertTrue(month.runOnDay(Calendar.SUNDAY));
		assertEquals(9, month.getRunHour());
		Calendar first = new GregorianCalendar();
		first.setTime(month.firstRun);
		assertEquals(1, first.get(Calendar.DATE));
		assertEquals(3600000, month.getIntervalFactor());

		TaskIntervalConfig week = new TaskIntervalConfig(IntervalUnitEnum.Week, 1, false);
		assertTrue(week.runOnDay(Calendar.MONDAY));
		assertFalse(week.runOnDay(Calendar.TUESDAY));
		assertFalse(week.runOnDay(0));

		TaskIntervalConfig day = new TaskIntervalConfig(IntervalUnitEnum.Day, 1, false);
		assertTrue(day.runOnDay(Calendar.FRIDAY));
		assertFalse(day.runOnDay(Calendar.SATURDAY));
		assertEquals(9, day.getRunHour());

		// With true as the third argument, the Minute unit runs from hour 7, and hour 18 is
		// allowed but 19 is not. Hours outside 0 to 23 are never allowed.
		TaskIntervalConfig minute = new TaskIntervalConfig(IntervalUnitEnum.Minute, 1, true);
		assertEquals(7, minute.getRunHour());
		assertTrue(minute.runOnHour(18));
		assertFalse(minute.runOnHour(19));
		assertFalse(minute.runOnHour(24));
		assertFalse(minute.runOnHour(-1));
		assertEquals(60000, minute.getIntervalFactor());
		// The earliest allowed hour becomes the run hour, and with no hours allowed getRunHour
		// gives -1.
		minute.setHour(3, true);
		assertEquals(3, minute.getRunHour());
		minute.setHours(false);
		assertEquals(-1, minute.getRunHour());

		TaskIntervalConfig a = new TaskIntervalConfig(IntervalUnitEnum.Hour, 2, false);
		TaskIntervalConfig b = new TaskIntervalConfig(IntervalUnitEnum.Hour, 2, true);
		// equals holds despite the different third argument and runAtStart, but it compares
		// allowed hours and day flags. Turning hour 22 off again leaves runSaturday as the only
		// difference.
		b.firstRun = a.firstRun;
		b.runAtStart = true;
		assertTrue(a.equals(b));
		b.setHour(22, true);
		assertFalse(a.equals(b));
		b.setHour(22, false);
		b.runSaturday = true;
		assertFalse(a.equals(b));
	}
}
