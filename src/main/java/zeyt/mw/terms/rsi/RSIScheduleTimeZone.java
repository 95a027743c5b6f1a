/*
 * Builds a terminal access schedule of at most four entries. Each entry is a start and end time in
 * 6-minute units (0 to 240 covers one day) plus a bitmask of weekdays and a holiday bit. Adding an
 * entry whose times match an existing one ORs its day bits into that entry instead of using a new
 * slot. Work schedules in absolute minutes are converted into day-relative entries, and a shift
 * that passes midnight becomes a second entry on the following day. Equality compares entries as
 * an unordered set, and toString renders times and day letters.
 */
package zeyt.mw.terms.rsi;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import zeyt.mw.MWUtils;
import zeyt.mw.WorkSch;

public class RSIScheduleTimeZone
{
	/**
	 * Used here only by toString, which prints "??" when it is null.
	 */
	Integer id;
	/**
	 * Grows only through addScheduleTimeZoneDay, which stops appending at MAX_ENTRIES.
	 */
	List<ScheduleTimeZoneDay> list = new ArrayList<ScheduleTimeZoneDay>(MAX_ENTRIES);
	boolean isLoaded;


	// RSI scheduling bit values
	public static final int MAX_ENTRIES = 4;
	public static final int RSI_Holiday = 0x80;          // MW RSI holiday bit
	public static final int RSI_Saturday = 0x40;         // MW RSI saturday bit
	public static final int RSI_Friday = 0x20;           // MW RSI friday bit
	public static final int RSI_Thursday = 0x10;         // MW RSI thursday bit
	public static final int RSI_Wednesday = 0x08;        // MW RSI wednesday bit
	public static final int RSI_Tuesday = 0x04;          // MW RSI tuesday bit
	public static final int RSI_Monday = 0x02;           // MW RSI monday bit
	public static final int RSI_Sunday = 0x01;           // MW RSI sunday bit

	/**
	 * Order is ignored: the sizes must match and every entry here must have an exact twin in sc.
	 */
	public boolean isEquals(RSIScheduleTimeZone sc)
	{
		if (list.size() != sc.list.size())
			return false;

		for (int i = 0;i < list.size();i++)
		{
			ScheduleTimeZoneDay szd = list.get(i);
			if (!sc.has(szd))
				return false;
		}

		return true;
	}

	/**
	 * A match needs equal start, end and weekDays. Day sets that only overlap do not count.
	 */
	public boolean has(ScheduleTimeZoneDay _szd)
	{
		for (int i = 0;i < list.size();i++)
		{
			ScheduleTimeZoneDay szd = list.get(i);
			if (szd.isEquals(_szd))
				return true;
		}
		return false;
	}

	/**
	 * Returns null past the end. A negative index makes ArrayList.get throw.
	 */
	public ScheduleTimeZoneDay getEntry(int i)
	{
		if (i < list.size())
			return list.get(i);
		return null;
	}

	/**
	 * Merges into the first entry with the same times, changing that entry and leaving scd itself
	 * unstored. For example, Monday 80-160 followed by Tuesday 80-160 gives one entry with
	 * weekDays 0x06. Returns false only when nothing matches and all four slots are taken.
	 */
	public boolean addScheduleTimeZoneDay(ScheduleTimeZoneDay scd)
	{
		for (int i = 0;i < list.size();i++)
		{
			ScheduleTimeZoneDay szd = list.get(i);
			if (szd.add(scd))
				return true;
		}
		if (list.size() < MAX_ENTRIES)
		{
			list.add(scd);
			return true;
		}
		return false;
	}

	/**
	 * Returns how many entries were placed: 0, 1 or 2. The in and out times are absolute minutes,
	 * measured from midnight of the in-time's day in tz.
	 */
	public int addScheduleTimeZoneDay(WorkSch ws,TimeZone tz)
	{
		// times are in 6-minute units: [0..240] == [0..24] hours
		Calendar cal = new GregorianCalendar(); cal.setTimeZone(tz);
		cal.setTimeInMillis(ws.getMinInTimeMIN()*60000L);
		cal.set(Calendar.HOUR_OF_DAY,0);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.MILLISECOND,0);
		long dayStartMIN = cal.getTimeInMillis()/60000;
		int javaWeekDay = cal.get(Calendar.DAY_OF_WEEK);

		// Integer division truncates to 6-minute units. An in-time of 22:00 gives 1320/6 = 220,
		// and an out-time of 02:00 the next day gives 1560/6 = 260.
		int startTime = (int)((ws.getMinInTimeMIN()-dayStartMIN)/6);
		int endTime = (int)((ws.getMaxOutTimeMIN()-dayStartMIN)/6);
		int weekDays = javaWeekDayToRSIWeekDay(javaWeekDay);

		ScheduleTimeZoneDay scd = new ScheduleTimeZoneDay(startTime,endTime,weekDays);
		// If the first entry cannot be stored, the overflow part is not attempted.
		if (!this.addScheduleTimeZoneDay(scd))
			return 0;

		// The constructor clamps only its own copy of the value, so endTime here still holds the
		// unclamped value. In the example above, 260 exceeds 240 and leaves 20 units for a 0-20
		// entry on the next weekday.
		if (endTime <= 4*60) // 240
			return 1;
		
		startTime = 0;
		endTime -= 4*60;
		weekDays = nextWeekDay(weekDays);

		ScheduleTimeZoneDay scd2 = new ScheduleTimeZoneDay(startTime,endTime,weekDays);
		if (!this.addScheduleTimeZoneDay(scd2))
			return 1;

		return 2;
	}

	/**
	 * Times are clamped into 0 to 240 when an entry is built, so an entry never extends past one
	 * day.
	 */
	public class ScheduleTimeZoneDay
	{
		public int startTime;
		public int endTime;
		public int weekDays;

		public ScheduleTimeZoneDay(int _startTime,int _endTime,int _weekDays)
		{
			if (_startTime < 0) _startTime = 0;
			if (_startTime > 4*60) _startTime = 4*60;
			if (_endTime < 0) _endTime = 0;
			if (_endTime > 4*60) _endTime = 4*60;
			// times are in 6-minute units: [0..240] == [0..24] hours
			startTime = _startTime;
			endTime = _endTime;
			weekDays = _weekDays;
		}

		/**
		 * Mutates this entry by ORing in d's days, and only when the time ranges are identical.
		 */
		public boolean add(ScheduleTimeZoneDay d)
		{
			if (startTime == d.startTime &&
				endTime == d.endTime)
			{
				weekDays |= d.weekDays;
				return true;
			}
			return false;
		}

		public boolean isEquals(ScheduleTimeZoneDay d)
		{
			if (d.startTime == startTime &&
				d.endTime == endTime &&
				d.weekDays == weekDays)
			  return true;
			return false;
		}
	}
	
	/**
	 * Any value that is not a Calendar weekday maps to the holiday bit.
	 */
	public static int javaWeekDayToRSIWeekDay(int wd)
	{
		switch (wd)
		{
			case Calendar.MONDAY:
				return RSIScheduleTimeZone.RSI_Monday;
			case Calendar.TUESDAY:
				return RSIScheduleTimeZone.RSI_Tuesday;
			case Calendar.WEDNESDAY:
				return RSIScheduleTimeZone.RSI_Wednesday;
			case Calendar.THURSDAY:
				return RSIScheduleTimeZone.RSI_Thursday;
			case Calendar.FRIDAY:
				return RSIScheduleTimeZone.RSI_Friday;
			case Calendar.SATURDAY:
				return RSIScheduleTimeZone.RSI_Saturday;
			case Calendar.SUNDAY:
				return RSIScheduleTimeZone.RSI_Sunday;
			default: 
				return RSIScheduleTimeZone.RSI_Holiday;
		}
	}

	/**
	 * Only a single day bit advances, with Saturday wrapping to Sunday. A combined mask or the
	 * holiday bit yields RSI_Holiday.
	 */
	public static int nextWeekDay(int wd)
	{
		switch (wd)
		{
			case RSIScheduleTimeZone.RSI_Monday:
				return RSIScheduleTimeZone.RSI_Tuesday;
			case RSIScheduleTimeZone.RSI_Tuesday:
				return RSIScheduleTimeZone.RSI_Wednesday;
			case RSIScheduleTimeZone.RSI_Wednesday:
				return RSIScheduleTimeZone.RSI_Thursday;
			case RSIScheduleTimeZone.RSI_Thursday:
				return RSIScheduleTimeZone.RSI_Friday;
			case RSIScheduleTimeZone.RSI_Friday:
				return RSIScheduleTimeZone.RSI_Saturday;
			case RSIScheduleTimeZone.RSI_Saturday:
				return RSIScheduleTimeZone.RSI_Sunday;
			case RSIScheduleTimeZone.RSI_Sunday:
				return RSIScheduleTimeZone.RSI_Monday;
			default: 
				return RSIScheduleTimeZone.RSI_Holiday;
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(id==null?"??":""+id);
		for (int i = 0;i < list.size();i++)
		{
			ScheduleTimeZoneDay szd = list.get(i);
			sb.append(" ");
			// Ten units make one hour, so 85 prints as "8:30". Minutes are not zero-padded, so 80
			// prints as "8:0".
			sb.append((szd.startTime/10)+":"+((szd.startTime%10)*6));
			sb.append("-");
			sb.append((szd.endTime/10)+":"+((szd.endTime%10)*6));
			sb.append(" ");
			// Writes one character per bit from the holiday bit down to Sunday, with "_" for a
			// clear bit. A Monday to Friday mask therefore prints as "__FTWTM_".
			for (int iDay = 7;iDay >= 0;iDay--)
			{
				if (MWUtils.isBitSet(szd.weekDays, iDay))
				{
					switch (MWUtils.setBit(0,iDay,true))
					{
						case RSIScheduleTimeZone.RSI_Holiday:
							sb.append("H");
							break;
						case RSIScheduleTimeZone.RSI_Saturday:
							sb.append("S");
							break;
						case RSIScheduleTimeZone.RSI_Friday:
							sb.append("F");
							break;
						case RSIScheduleTimeZone.RSI_Thursday:
							sb.append("T");
							break;
						case RSIScheduleTimeZone.RSI_Wednesday:
							sb.append("W");
							break;
						case RSIScheduleTimeZone.RSI_Tuesday:
							sb.append("T");
							break;
						case RSIScheduleTimeZone.RSI_Monday:
							sb.append("M");
							break;
						case RSIScheduleTimeZone.RSI_Sunday:
							sb.append("S");
							break;
					}
				}
				else
					sb.append("_");
			}
		}
		return sb.toString();
	}
}
