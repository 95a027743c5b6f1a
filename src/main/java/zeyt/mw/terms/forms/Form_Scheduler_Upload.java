/*
 * Applies the parent scheduler form to settings whose check interval is stored under
 * "_CHECK_INTERVAL_HRS". Its constructors set that key, so the inherited getValues and writeValues
 * read and write it. The static checkSchedule hides the parent's version and applies the same day,
 * interval and time-window tests against the same key.
 */
package zeyt.mw.terms.forms;

import java.util.Calendar;

import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;

public class Form_Scheduler_Upload extends Form_Scheduler {

	/**
	 * Scheduler whose check interval is stored in hours under the _CHECK_INTERVAL_HRS key
	 */
	private static final long serialVersionUID = -8316923983307588038L;

	/**
	 * The key is set after super returns; init does not read it, and getValues and writeValues use
	 * it only later.
	 */
	public Form_Scheduler_Upload(String field, int top, MWDeviceInfo _devInfo) {
		super(field, top, _devInfo);
		checkIntervalKey = "_CHECK_INTERVAL_HRS";
	}
	public Form_Scheduler_Upload(String field, int top, MWDeviceInfo _devInfo, boolean useSpecificTime) {
		super(field, top, _devInfo, useSpecificTime);
		checkIntervalKey = "_CHECK_INTERVAL_HRS";
	}

	/**
	 * Called by class name and not through an instance of the parent; otherwise it follows the
	 * same steps as the parent's checkSchedule.
	 */
	public static boolean checkSchedule(MWDeviceInfo _devInfo, String prefix, long lastRun, boolean isSpecTime) {
		MWDeviceInfo devInfo = _devInfo;
		String postfix = isSpecTime ? "_SPEC" : "";
		
		// Check for correct day
		Calendar c = Calendar.getInstance();
		int day = c.get(Calendar.DAY_OF_WEEK);
		if (day == Calendar.MONDAY && (!devInfo.getValue(prefix + "_MON" + postfix, false)))
			return false;
		if (day == Calendar.TUESDAY && (!devInfo.getValue(prefix + "_TUES" + postfix, false)))
			return false;
		if (day == Calendar.WEDNESDAY && (!devInfo.getValue(prefix + "_WED" + postfix, false)))
			return false;
		if (day == Calendar.THURSDAY && (!devInfo.getValue(prefix + "_THURS" + postfix, false)))
			return false;
		if (day == Calendar.FRIDAY && (!devInfo.getValue(prefix + "_FRI" + postfix, false)))
			return false;
		if (day == Calendar.SATURDAY && (!devInfo.getValue(prefix + "_SAT" + postfix, false)))
			return false;
		if (day == Calendar.SUNDAY && (!devInfo.getValue(prefix + "_SUN" + postfix, false)))
			return false;

		// Check for proper time interval
		long currTime = c.getTimeInMillis();

		if (!isSpecTime) {
			int checkIntValue = MWUtils.parseInt(devInfo.getValue(prefix + "_CHECK_INTERVAL_HRS", ""), 1);
			// The cast comes before the multiplication, so the whole product is computed in long
			// arithmetic.
			long interval = (long) checkIntValue * 60 * 60 * 1000; // Hour to Millisecond conversion
			if (currTime < (lastRun + interval)) return false;
		}

		// Now see whether within start/end time
		// First build midnight time for today
		Calendar beginningOfDay = Calendar.getInstance();
		// Only hour and minute are reset, so the seconds and milliseconds of the current time stay
		// in this base and shift start and end by that much.
		beginningOfDay.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 0, 0);

		long start = MWUtils.parseDayTimeInMS(devInfo.getValue(prefix + "_START_TIME" + postfix, ""), true);
		start += beginningOfDay.getTimeInMillis();

		if (isSpecTime) {
			if (currTime < start) return false;
			if (start <= (lastRun + (60 * 1000))) return false;  // Don't run again if already done within last minute
			return true;
		} else {
			long end = MWUtils.parseDayTimeInMS(devInfo.getValue(prefix + "_END_TIME", ""), true);
			end += beginningOfDay.getTimeInMillis();
			if (currTime >= start && currTime <= end) return true;
			return false;
		}
	}

}
