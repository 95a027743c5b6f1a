package zeyt.mw;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a bell schedule, as the server sends it in a device's ExtraInfo value
 * (SST_BELLS, SYNEL_BELLS, SMART_CLOCK_BELLS).
 * <p>
 * Format: entries separated by ';', each <code>HH:MM,weekDays,durationSec</code>, where weekDays
 * is a bit mask (bit 0 = Sunday ... bit 6 = Saturday) and durationSec the ring time in seconds.
 * Example: <code>08:00,62,3;12:30,62,5</code> rings Monday to Friday at 8:00 for 3 s and at
 * 12:30 for 5 s. Entries that do not parse are skipped.
 */
public class BellInfo implements Comparable<BellInfo>
{
	protected int hour;
	protected int minute;
	protected int weekDays;
	protected int duration;
	protected long lastTimeRelayOpen = -1;

	public BellInfo(int hour, int minute, int weekDays, int duration)
	{
		this.hour = hour;
		this.minute = minute;
		this.weekDays = weekDays;
		this.duration = duration;
	}

	public static List<BellInfo> parseBellData(String data)
	{
		List<BellInfo> bells = new ArrayList<BellInfo>();
		String[] entries = MWUtils.splitString(data, ";");
		for (int i = 0; i < entries.length; i++)
		{
			String[] parts = MWUtils.splitStringWithEmpty(entries[i].trim(), ",");
			if (parts.length != 3)
				continue;
			String[] hm = MWUtils.splitStringWithEmpty(parts[0].trim(), ":");
			if (hm.length != 2)
				continue;
			int h = MWUtils.parseInt(hm[0].trim(), -1);
			int m = MWUtils.parseInt(hm[1].trim(), -1);
			int wd = MWUtils.parseInt(parts[1].trim(), -1);
			int dur = MWUtils.parseInt(parts[2].trim(), -1);
			if (h < 0 || h > 23 || m < 0 || m > 59 || wd < 0 || wd > 127 || dur < 0)
				continue;
			bells.add(new BellInfo(h, m, wd, dur));
		}
		return bells;
	}

	public int gethour()
	{
		return hour;
	}

	public int getMinute()
	{
		return minute;
	}

	public int getWeekDays()
	{
		return weekDays;
	}

	public int getDuration()
	{
		return duration;
	}

	public long getLastTimeRelayOpen()
	{
		return lastTimeRelayOpen;
	}

	public void setLastTimeRelayOpen(long t)
	{
		lastTimeRelayOpen = t;
	}

	@Override
	public int compareTo(BellInfo o)
	{
		return Integer.compare(hour * 60 + minute, o.hour * 60 + o.minute);
	}
}
