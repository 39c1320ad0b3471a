/*
 * Holds a task's schedule (interval unit and count, run minute, a first-run date for monthly runs,
 * one flag per weekday and one per hour) and turns it into a next run time and a yes/no check for
 * the current minute. getNextExecutionTime builds a first candidate from the task's planned run or
 * from now, picks an enabled hour, then steps forward by the interval until the candidate lies
 * after now on an enabled hour. getNextRunday moves each candidate onto an enabled weekday.
 * validateRun gates a firing on the current hour, weekday and the task's next-run time. Hour flags
 * are read back by reflection on their runNN names, so every hour search depends on that naming.
 */
package components.common.scheduler;

import components.base.mapper.DateAdapter;
import components.base.utils.BeanUtils;
import components.base.utils.DateUtils;
import components.common.objectchanges.ObjectPropertyChange;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
public class TaskIntervalConfig {
	/**
	 * Stored as the IntervalUnitEnum int value and turned back into the enum with
	 * IntervalUnitEnum.get wherever a switch needs it; defaults to Minute.
	 */
	@ObjectPropertyChange public int intervalUnit = IntervalUnitEnum.Minute.getValue();
	/**
	 * Steps the candidate in getNextExecutionTime's loop; the scheduler never schedules a task
	 * whose value is 0 or below.
	 */
	@ObjectPropertyChange public int interval = 1; //  Count of Intervals viz 30 minutes
	/**
	 * Minute within the hour for non-monthly schedules; getNextExecutionTime clamps values above
	 * 59 to 59 and writes the clamp back into this field.
	 */
	@ObjectPropertyChange public int runMinute = 0;
	/**
	 * Only monthly schedules read it, for its day of month. Defaults to the start of the day the
	 * object was built.
	 */
	@XmlJavaTypeAdapter(DateAdapter.class)
	@ObjectPropertyChange public Date firstRun = DateUtils.getDateWithoutTime(new Date());
	
	/**
	 * Weekday flags, looked up by runOnDay from Calendar.DAY_OF_WEEK values; the defaults enable
	 * Monday to Friday.
	 */
	@ObjectPropertyChange public boolean runSunday = false;
	@ObjectPropertyChange public boolean runSaturday = false;
	@ObjectPropertyChange public boolean runMonday = true;
	@ObjectPropertyChange public boolean runTuesday = true;
	@ObjectPropertyChange public boolean runWednesday = true;
	@ObjectPropertyChange public boolean runThursday = true;
	@ObjectPropertyChange public boolean runFriday = true;
	
	/**
	 * One flag per hour, named runNN with two digits; runOnHour builds these names and reads them
	 * reflectively, so renaming one silently disables that hour. All start false, so a config from
	 * the no-argument constructor has no enabled hour until setUnitDefaults or setHour sets one.
	 */
	@ObjectPropertyChange public boolean run00 = false;
	@ObjectPropertyChange public boolean run01 = false;
	@ObjectPropertyChange public boolean run02 = false;
	@ObjectPropertyChange public boolean run03 = false;
	@ObjectPropertyChange public boolean run04 = false;
	@ObjectPropertyChange public boolean run05 = false;
	@ObjectPropertyChange public boolean run06 = false;
	@ObjectPropertyChange public boolean run07 = false;
	@ObjectPropertyChange public boolean run08 = false;
	@ObjectPropertyChange public boolean run09 = false;
	@ObjectPropertyChange public boolean run10 = false;
	@ObjectPropertyChange public boolean run11 = false;
	@ObjectPropertyChange public boolean run12 = false;
	@ObjectPropertyChange public boolean run13 = false;
	@ObjectPropertyChange public boolean run14 = false;
	@ObjectPropertyChange public boolean run15 = false;
	@ObjectPropertyChange public boolean run16 = false;
	@ObjectPropertyChange public boolean run17 = false;
	@ObjectPropertyChange public boolean run18 = false;
	@ObjectPropertyChange public boolean run19 = false;
	@ObjectPropertyChange public boolean run20 = false;
	@ObjectPropertyChange public boolean run21 = false;
	@ObjectPropertyChange public boolean run22 = false;
	@ObjectPropertyChange public boolean run23 = false;
	
	public boolean atFixedRate = false; //  false = Fixed Delay, true = at fixed rate
	/**
	 * When set, a task that has never run is started one minute from now instead of on its
	 * computed schedule.
	 */
	public boolean runAtStart = false;
	
	/**
	 * setUnitDefaults runs after the unit is stored so the day and hour flags match it; for
	 * example Day gives Monday to Friday at 09.
	 */
	public TaskIntervalConfig(IntervalUnitEnum intervalUnit, int interval, boolean atFixedRate) {
		this.atFixedRate = atFixedRate;
		this.intervalUnit = intervalUnit.getValue();
		this.interval = interval;
		setUnitDefaults();
	}

	/**
	 * Keeps the field defaults: Minute unit, interval 1, weekdays, no hours. JAXB needs a
	 * no-argument constructor to unmarshal the root element.
	 */
	public TaskIntervalConfig() {
		super();
	}
	
	/**
	 * Overwrites the day and hour flags with a preset for the current unit. Month clears every day
	 * flag, which runOnDay treats as any day allowed, and runs at 09. Week runs Mondays at 09, Day
	 * weekdays at 09, Hour and Minute weekdays through hours 07 to 18.
	 */
	public void setUnitDefaults() {
		switch (IntervalUnitEnum.get(intervalUnit)) {
			case Month: {
				setDays(false);
				setHours(false);
				this.run09 = true;
				// The first day of the current month at 09:00:00 becomes the monthly anchor in
				// firstRun.
				Calendar cal = new GregorianCalendar();
				cal.setTime(new Date());
				cal.set(Calendar.DATE, 1);
				cal.set(Calendar.HOUR_OF_DAY, 9);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				this.firstRun = cal.getTime();
				break;
			}
			case Week: {
				setDays(false);
				setHours(false);
				this.runMonday = true;
				this.run09 = true;
				break;
			}
			case Day: {
				setWorkDays(true);
				setHours(false);
				this.run09 = true;
				break;
			}
			case Hour: {
				setWorkDays(true);
				setWorkHours(true);
				break;
			}
			case Minute: {
				setWorkDays(true);
				setWorkHours(true);
				break;
			}
		}
	}
	
	/**
	 * Sets all seven day flags to the same value.
	 */
	public void setDays(boolean value) {
		this.runSunday = value;
		this.runSaturday = value;
		this.runMonday = value;
		this.runTuesday = value;
		this.runWednesday = value;
		this.runThursday = value;
		this.runFriday = value;
	}
	
	/**
	 * Saturday and Sunday are always cleared whatever value is; only Monday to Friday take value.
	 */
	public void setWorkDays(boolean value) {
		this.runSunday = false;
		this.runSaturday = false;
		this.runMonday = value;
		this.runTuesday = value;
		this.runWednesday = value;
		this.runThursday = value;
		this.runFriday = value;
	}
	
	public void setHours(boolean value) {
		this.run00 = value;
		this.run01 = value;
		this.run02 = value;
		this.run03 = value;
		this.run04 = value;
		this.run05 = value;
		this.run06 = value;
		this.run07 = value;
		this.run08 = value;
		this.run09 = value;
		this.run10 = value;
		this.run11 = value;
		this.run12 = value;
		this.run13 = value;
		this.run14 = value;
		this.run15 = value;
		this.run16 = value;
		this.run17 = value;
		this.run18 = value;
		this.run19 = value;
		this.run20 = value;
		this.run21 = value;
		this.run22 = value;
		this.run23 = value;
	}
	
	/**
	 * Hours 07 through 18 take value; hours 00 to 06 and 19 to 23 are always cleared.
	 */
	public void setWorkHours(boolean value) {
		this.run00 = false;
		this.run01 = false;
		this.run02 = false;
		this.run03 = false;
		this.run04 = false;
		this.run05 = false;
		this.run06 = false;
		this.run07 = value;
		this.run08 = value;
		this.run09 = value;
		this.run10 = value;
		this.run11 = value;
		this.run12 = value;
		this.run13 = value;
		this.run14 = value;
		this.run15 = value;
		this.run16 = value;
		this.run17 = value;
		this.run18 = value;
		this.run19 = false;
		this.run20 = false;
		this.run21 = false;
		this.run22 = false;
		this.run23 = false;
	}
	
	/**
	 * An hour outside 0 to 23 matches no case and changes nothing.
	 */
	public void setHour(int hour, boolean value) {
		switch (hour) {
			case 0: this.run00 = value; break;
			case 1: this.run01 = value; break;
			case 2: this.run02 = value; break;
			case 3: this.run03 = value; break;
			case 4: this.run04 = value; break;
			case 5: this.run05 = value; break;
			case 6: this.run06 = value; break;
			case 7: this.run07 = value; break;
			case 8: this.run08 = value; break;
			case 9: this.run09 = value; break;
			case 10: this.run10 = value; break;
			case 11: this.run11 = value; break;
			case 12: this.run12 = value; break;
			case 13: this.run13 = value; break;
			case 14: this.run14 = value; break;
			case 15: this.run15 = value; break;
			case 16: this.run16 = value; break;
			case 17: this.run17 = value; break;
			case 18: this.run18 = value; break;
			case 19: this.run19 = value; break;
			case 20: this.run20 = value; break;
			case 21: this.run21 = value; break;
			case 22: this.run22 = value; break;
			case 23: this.run23 = value; break;
		}
	}
	
	/**
	 * Formats the hour as two digits, so 7 becomes "run07", and reads that boolean field by
	 * reflection. An hour with no such field, such as 24 or -1, ends in a caught exception and
	 * yields false.
	 */
	public boolean runOnHour(int hour) {
		DecimalFormat df = new DecimalFormat("00");
		String propertyValue = "run" + df.format(hour);
		try {
			return (boolean) BeanUtils.getProperty(this, propertyValue);
		} catch (IllegalAccessException | NoSuchFieldException e) {}
		return false;
	}
	
	/**
	 * The lowest enabled hour, or -1 when none is; XmlTransient keeps this derived value out of
	 * the XML.
	 */
	@XmlTransient
	public int getRunHour() {
		int runHour = -1;
		DecimalFormat df = new DecimalFormat("00");
		for(int hour = 0; hour <= 23; hour++) {
			boolean run = false;
			String propertyValue = "run" + df.format(hour);
			try {
				run = (boolean) BeanUtils.getProperty(this, propertyValue);
				if(run) {
					runHour = hour;
					break;
				}
			} catch (IllegalAccessException | NoSuchFieldException e) {
				// A reflection failure ends the scan and returns -1, since no hour had been found
				// before it.
				break;
			}
		}
		return runHour;
	}
	
	/**
	 * A monthly config with no day flag set accepts every weekday, so getNextRunday never moves a
	 * monthly date. Otherwise the matching flag decides, and a value outside Calendar.SUNDAY to
	 * SATURDAY gives false.
	 */
	public boolean runOnDay(int dayOfWeek) {
		if (intervalUnit == IntervalUnitEnum.Month.getValue() && !runOnAnyDay()) return true;  //  Run cannot be validated on Monthly intervals
		switch (dayOfWeek) {
			case Calendar.SUNDAY: return this.runSunday;
			case Calendar.SATURDAY: return this.runSaturday;
			case Calendar.MONDAY: return this.runMonday;
			case Calendar.TUESDAY: return this.runTuesday;
			case Calendar.WEDNESDAY: return this.runWednesday;
			case Calendar.THURSDAY: return this.runThursday;
			case Calendar.FRIDAY: return this.runFriday;
		}
		return false;
	}
	
	public boolean runOnAnyDay() {
		return (this.runSunday || this.runMonday || this.runTuesday || this.runWednesday || this.runThursday || this.runFriday || this.runSaturday);
	}
	
	//  Validate if the Task Should Run or not
	public boolean validateRun(Task task) {
		// A forced execution runs at once and clears the forced flag on both the task and its
		// superTask, so only that one firing skips the checks. Otherwise the current hour must be
		// enabled, the current weekday must be enabled, and now must not be before the task's next
		// run.
		boolean doRun = true;
		if (task.isForcedExecute()) {
			task.setForcedExecute(false); //  Reset for Next Run
			task.superTask.setForcedExecute(false); //  Reset for Next Run
			return doRun;
		}

		Calendar calendar = new GregorianCalendar();
		calendar.setTime(new Date());
		// Seconds and milliseconds are dropped, so now is compared with nextRun at minute
		// precision.
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		doRun = doRun & runOnHour(calendar.get(Calendar.HOUR_OF_DAY));
		doRun = doRun & runOnDay(calendar.get(Calendar.DAY_OF_WEEK));
		
		if(calendar.getTime().compareTo(task.getNextRun()) < 0)	{ //  Never run Task Before NextRun Time
			doRun = doRun & false;
		}
		
		// Logged at FINE only when the task carries a logger.
		if(task.getLog() != null) {
			task.getLog().fine(String.format("Check Task: %s. Task nextRun: %tc, lastRun: %tc, doRun: %b", this.getClass().getSimpleName(), task.getNextRun(), task.getLastRun(), doRun));
		}

		return doRun;
	}

	/**
	 * Same result as getNextExecutionTime.
	 */
	public Date getStartAt(Task task) {
		return getNextExecutionTime(task);
	}
	
	/**
	 * Now plus one minute, seconds cut, is returned at once for a runAtStart task that has never
	 * run and for a stale task set to execute on stale. Otherwise, for example with Hour unit,
	 * interval 1, runMinute 15, hours 07 to 18, weekdays, no planned run and now Tuesday 10:37,
	 * the candidate is 10:15. It is not after now, so one hour is added, giving 11:15.
	 */
	public Date getNextExecutionTime(Task task) {
		int hour = -1;
		// This writes the clamped value back into the field, so the config itself changes.
		if(this.runMinute > 59) this.runMinute = 59;
		
     	// Now to the minute: the start hour of the search and the point a result must lie after.
     	Calendar nextRunCalendar = new GregorianCalendar();
	  	nextRunCalendar.setTime(new Date());
     	nextRunCalendar.set(Calendar.SECOND, 0);
     	nextRunCalendar.set(Calendar.MILLISECOND, 0);

     	Calendar calendar;
     	if(this.runAtStart && task.getLastRun() == null) {
     		nextRunCalendar.add(Calendar.MINUTE, 1);
     		return nextRunCalendar.getTime();
     	}
     	
     	if(task.isStaled() && task.isExecuteOnStale()) {
     		nextRunCalendar.add(Calendar.MINUTE, 1);
     		return nextRunCalendar.getTime();
     	}

     	switch (IntervalUnitEnum.get(this.intervalUnit)) {
     		case Month: {
     			// Before any planned run, firstRun's day of month is set in the current month and
     			// year. For example the 5th in March gives 5 March; the loop below moves it on by
     			// interval months if that is already past.
     			if (task.getPlannedRun() == null) {
     				calendar = new GregorianCalendar();
         			calendar.setTime(this.firstRun);
     				calendar.set(Calendar.MONTH, nextRunCalendar.get(Calendar.MONTH));
	     			calendar.set(Calendar.YEAR, nextRunCalendar.get(Calendar.YEAR));
     			} else {
     				// Taking the day from firstRun rather than from the planned run restores it
     				// after a short month. With day 31 and interval 1, 31 January gives 28
     				// February, then 28 March is reset to 31 March.
     				calendar = new GregorianCalendar();
     				Calendar firstRunCal = new GregorianCalendar();
     				firstRunCal.setTime(this.firstRun);
	     			calendar.setTime(task.getPlannedRun());
     				calendar.add(Calendar.MONTH, this.interval);
	     			// firstRun's day, or the month's last day where the month is shorter
	     			calendar.set(Calendar.DATE, Math.min(firstRunCal.get(Calendar.DATE), calendar.getActualMaximum(Calendar.DATE)));
     			}
     			// Monthly runs start on the full hour at the first enabled hour of the day;
     			// runMinute is not used.
     			calendar.set(Calendar.SECOND, 0);
     			calendar.set(Calendar.MILLISECOND, 0);
     			calendar.set(Calendar.MINUTE, 0);
     			
     			for(int testHour=0; testHour <= 23; testHour++) {
     				if(this.runOnHour(testHour)) {
     					hour = testHour;
     					break;
     				}
     			}
     			// With no enabled hour the hour of firstRun or the planned run stays, and hour
     			// remains -1, so the stepping loop is skipped.
     			if(hour != -1) calendar.set(Calendar.HOUR_OF_DAY, hour);
     			break;
     		}
     		default: {
     			// Non-monthly candidates start from now, or from the planned run, at runMinute
     			// with seconds cleared; the hour is chosen below.
     			if (task.getPlannedRun() == null) {
     				calendar = new GregorianCalendar();
         			calendar.setTime(new Date());
         			calendar.set(Calendar.SECOND, 0);
         			calendar.set(Calendar.MILLISECOND, 0);
         			calendar.set(Calendar.MINUTE, this.runMinute);
     			} else {
     				calendar = new GregorianCalendar();
         			calendar.setTime(task.getPlannedRun());
         			calendar.set(Calendar.SECOND, 0);
         			calendar.set(Calendar.MILLISECOND, 0);
         			calendar.set(Calendar.MINUTE, this.runMinute);
     			}
     			
     			//  First run hour from the current hour on, otherwise the first run hour of the next day
     			int currentHour = nextRunCalendar.get(Calendar.HOUR_OF_DAY);
     			// The search begins at the hour of now, not of the planned run. For example now
     			// 20:10 with hours 07 to 18 finds nothing from 20 to 23, so the candidate moves
     			// one day on and takes 07.
     			for(int testHour = currentHour; testHour <= 23; testHour++) {
     				if(this.runOnHour(testHour)) {
     					hour = testHour;
     					break;
     				}
     			}
     			if(hour == -1) {
     				calendar.add(Calendar.DAY_OF_YEAR, 1);
     				for(int testHour = 0; testHour < currentHour; testHour++) {
     					if(this.runOnHour(testHour)) {
     						hour = testHour;
     						break;
     					}
     				}
     			}
     			// Only the hour changes, so a planned-run candidate keeps its own date and may
     			// still lie in the past; the loop below moves it past now.
     			if(hour != -1) calendar.set(Calendar.HOUR_OF_DAY, hour);
     		}
     	}
     	
     	// Steps by interval units until the run-day-adjusted candidate is strictly after now and
     	// the candidate's own hour is enabled. In minute steps a disabled hour is crossed one
     	// minute at a time, so 18:59 plus 1 goes through every minute from 19:00 to 06:59 before
     	// 07:00 is accepted.
     	if(hour != -1) {
	     	while(true) {
	     		Calendar nextRunday = getNextRunday(calendar);
	     		if(nextRunday.compareTo(nextRunCalendar) <= 0 || !this.runOnHour(calendar.get(Calendar.HOUR_OF_DAY))) {
	     			switch (IntervalUnitEnum.get(this.intervalUnit)) {
	     	     		case Month: calendar.add(Calendar.MONTH, this.interval); break;
	     	     		case Week: calendar.add(Calendar.WEEK_OF_YEAR, this.interval); break;
	     	     		case Day: calendar.add(Calendar.DAY_OF_YEAR, this.interval); break;
	     	     		case Hour: calendar.add(Calendar.HOUR_OF_DAY, this.interval); break;
	     	     		case Minute: calendar.add(Calendar.MINUTE, this.interval); break;
	     	     	}
	     		} else break;
	     	}
     	}
     	
     	// The returned date is the run-day-adjusted copy; calendar itself is never moved onto a
     	// run day.
     	return getNextRunday(calendar).getTime();
	}
	
	/**
	 * Copies nextDate and moves it forward one day at a time until it falls on an enabled weekday,
	 * searching from its weekday to Saturday, then from Sunday. If the date moved, the hour is
	 * reset to the first enabled hour and the minutes stay, so Saturday 10:15 with weekdays and
	 * hours 07 to 18 becomes Monday 07:15. With no weekday enabled, the original day of year is
	 * restored and the hour is still reset.
	 */
	private Calendar getNextRunday(Calendar nextDate) {
		Calendar nextRunday = new GregorianCalendar();
		nextRunday.setTime(nextDate.getTime());
		int hour = -1;
		
		int dayOfWeek = -1;
		int testDOW = nextRunday.get(Calendar.DAY_OF_WEEK);
		int dayOfYear = nextRunday.get(Calendar.DAY_OF_YEAR);
		boolean bAdjusted = false;
		
		for (int day = testDOW; day <= Calendar.SATURDAY; day++) {
			if (!this.runOnDay(day)) {
				nextRunday.add(Calendar.DAY_OF_YEAR, 1);
				bAdjusted = true;
				continue;
			} else {
				dayOfWeek = day; 
				break;
			}
		}

		if (dayOfWeek == -1) {
			for (int day = Calendar.SUNDAY; day < testDOW; day++) {
				if (!this.runOnDay(day)) {
					nextRunday.add(Calendar.DAY_OF_YEAR, 1);
					bAdjusted = true;
					continue;
				} else {
					dayOfWeek = day; 
					break;
				}
			}
		}
		
		if(dayOfWeek == -1) {  //  Cannot find a valid day.. then reset dayOfYear
			nextRunday.set(Calendar.DAY_OF_YEAR, dayOfYear);
			bAdjusted = true;
		}
		
		if(bAdjusted) {  //  Use First Hour for Next Runday
			for(int testHour=0; testHour <= 23; testHour++) {
				if(this.runOnHour(testHour)) {
					hour = testHour;
					break;
				}
			}
			if(hour != -1) nextRunday.set(Calendar.HOUR_OF_DAY, hour);			
		}
		return nextRunday;
	}

	/**
	 * Period in milliseconds for the scheduler's fixed-rate mode: 3,600,000 (one hour) for Month,
	 * Week, Day and Hour, and 60,000 (one minute) for Minute. The interval count is not used, so a
	 * 30-minute config still gets a one-minute period.
	 */
	@XmlTransient
	public int getIntervalFactor() {
		int intervalFactor = 0;
	    switch(IntervalUnitEnum.get(this.intervalUnit)) {
	     	case Month: 
	     	case Week:
	     	case Day:
	     	case Hour: {
	    	    intervalFactor = 3600000; break; //  1 Hour
	     	}
	     	case Minute: {
	    	    intervalFactor = 60000; break; //  1 Minute
	     	}
	    }
		return intervalFactor;
	}

	/**
	 * Compares every hour and day flag, unit, interval, runMinute and firstRun. atFixedRate and
	 * runAtStart are not compared, so configs that differ only in those are equal. obj must be a
	 * TaskIntervalConfig, or the cast throws, and this.firstRun must be non-null.
	 */
	@Override public boolean equals(Object obj) {
		boolean isEqual = true;
		TaskIntervalConfig intervalConfig = (TaskIntervalConfig) obj;
		isEqual = isEqual & this.run00 == intervalConfig.run00; 
		isEqual = isEqual & this.run01 == intervalConfig.run01; 
		isEqual = isEqual & this.run02 == intervalConfig.run02; 
		isEqual = isEqual & this.run03 == intervalConfig.run03; 
		isEqual = isEqual & this.run04 == intervalConfig.run04; 
		isEqual = isEqual & this.run05 == intervalConfig.run05; 
		isEqual = isEqual & this.run06 == intervalConfig.run06; 
		isEqual = isEqual & this.run07 == intervalConfig.run07; 
		isEqual = isEqual & this.run08 == intervalConfig.run08; 
		isEqual = isEqual & this.run09 == intervalConfig.run09; 
		isEqual = isEqual & this.run10 == intervalConfig.run10; 
		isEqual = isEqual & this.run11 == intervalConfig.run11; 
		isEqual = isEqual & this.run12 == intervalConfig.run12; 
		isEqual = isEqual & this.run13 == intervalConfig.run13; 
		isEqual = isEqual & this.run14 == intervalConfig.run14; 
		isEqual = isEqual & this.run15 == intervalConfig.run15; 
		isEqual = isEqual & this.run16 == intervalConfig.run16; 
		isEqual = isEqual & this.run17 == intervalConfig.run17; 
		isEqual = isEqual & this.run18 == intervalConfig.run18; 
		isEqual = isEqual & this.run19 == intervalConfig.run19; 
		isEqual = isEqual & this.run20 == intervalConfig.run20; 
		isEqual = isEqual & this.run21 == intervalConfig.run21; 
		isEqual = isEqual & this.run22 == intervalConfig.run22; 
		isEqual = isEqual & this.run23 == intervalConfig.run23; 
		isEqual = isEqual & this.runSunday == intervalConfig.runSunday; 
		isEqual = isEqual & this.runSaturday == intervalConfig.runSaturday; 
		isEqual = isEqual & this.runMonday == intervalConfig.runMonday; 
		isEqual = isEqual & this.runTuesday == intervalConfig.runTuesday; 
		isEqual = isEqual & this.runWednesday == intervalConfig.runWednesday; 
		isEqual = isEqual & this.runThursday == intervalConfig.runThursday; 
		isEqual = isEqual & this.runFriday == intervalConfig.runFriday; 
		isEqual = isEqual & this.intervalUnit == intervalConfig.intervalUnit; 
		isEqual = isEqual & this.interval == intervalConfig.interval; 
		isEqual = isEqual & this.runMinute == intervalConfig.runMinute; 
		isEqual = isEqual & this.firstRun.equals(intervalConfig.firstRun); 
		return isEqual;
	}

	/**
	 * Unlike equals, includes atFixedRate and runAtStart, as one comma-separated key=value line.
	 */
	@Override public String toString() {
		return new StringBuilder().append("")
			.append("intervalUnit=")
			.append(this.intervalUnit)
			.append(", interval=")
			.append(this.interval)
			.append(", runMinute=")
			.append(this.runMinute)
			.append(", firstRun=")
			.append(this.firstRun)
			.append(", runSunday=")
			.append(this.runSunday)
			.append(", runSaturday=")
			.append(this.runSaturday)
			.append(", runMonday=")
			.append(this.runMonday)
			.append(", runTuesday=")
			.append(this.runTuesday)
			.append(", runWednesday=")
			.append(this.runWednesday)
			.append(", runThursday=")
			.append(this.runThursday)
			.append(", runFriday=")
			.append(this.runFriday)
			.append(", run00=")
			.append(this.run00)
			.append(", run01=")
			.append(this.run01)
			.append(", run02=")
			.append(this.run02)
			.append(", run03=")
			.append(this.run03)
			.append(", run04=")
			.append(this.run04)
			.append(", run05=")
			.append(this.run05)
			.append(", run06=")
			.append(this.run06)
			.append(", run07=")
			.append(this.run07)
			.append(", run08=")
			.append(this.run08)
			.append(", run09=")
			.append(this.run09)
			.append(", run10=")
			.append(this.run10)
			.append(", run11=")
			.append(this.run11)
			.append(", run12=")
			.append(this.run12)
			.append(", run13=")
			.append(this.run13)
			.append(", run14=")
			.append(this.run14)
			.append(", run15=")
			.append(this.run15)
			.append(", run16=")
			.append(this.run16)
			.append(", run17=")
			.append(this.run17)
			.append(", run18=")
			.append(this.run18)
			.append(", run19=")
			.append(this.run19)
			.append(", run20=")
			.append(this.run20)
			.append(", run21=")
			.append(this.run21)
			.append(", run22=")
			.append(this.run22)
			.append(", run23=")
			.append(this.run23)
			.append(", atFixedRate=")
			.append(this.atFixedRate)
			.append(", runAtStart=")
			.append(this.runAtStart)
			.toString();
	}
}
