/*
 * Holds one terminal's configuration in mutable fields, plus a synchronized map of extra settings
 * that typed getValue overloads read back, falling back to a default. The string setters replace
 * null with "", so those getters never return null. Account and cost-centre lists are parsed from
 * delimited text by parseIds. toStringSimple builds a signature that does not depend on key order.
 */
package zeyt.mw;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A device's configuration as the server lists it (Terminal.&lt;i&gt;.*): id, type, external id, name,
 * time zone, the accounts and cost centres it serves, which badges it uses, and its settings
 * (Terminal.&lt;i&gt;.ExtraInfo.*), which are stored as strings.
 */
public class MWDeviceInfo
{
	/**
	 * Stays -1 unless the five-argument constructor sets it; there is no setter for id.
	 */
	protected long id = -1;
	protected int type = -1;
	protected String externalId = "";
	protected String name = "";
	protected String timeZone = "";
	/**
	 * Null means no ids; parseIds never stores an empty array.
	 */
	protected long[] accounts = null;
	protected long[] costCenters = null;
	protected boolean useBadge1 = true;
	protected boolean useBadge2 = false;
	protected boolean useBadge3 = false;
	/**
	 * Left out of toStringSimple, so updating it never changes the signature.
	 */
	protected long lastTimeConnectedToTerminal = -1;
	/**
	 * Single get, put and remove calls are atomic across threads, but copying still needs the
	 * explicit lock taken in getValues.
	 */
	protected Map<String, String> values = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * A new device, not yet known to the server.
	 */
	public MWDeviceInfo()
	{
	}

	public MWDeviceInfo(long id, int type, String externalId, String name, String timeZone)
	{
		this.id = id;
		this.type = type;
		// Going through the setters turns null text into "", while id and type are stored as
		// given.
		setExternalId(externalId);
		setName(name);
		setTimeZone(timeZone);
	}

	public long getId()
	{
		return id;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public String getExternalId()
	{
		return externalId;
	}

	public void setExternalId(String s)
	{
		externalId = s == null ? "" : s;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String s)
	{
		name = s == null ? "" : s;
	}

	public String getTimeZone()
	{
		return timeZone;
	}

	public void setTimeZone(String s)
	{
		timeZone = s == null ? "" : s;
	}

	/**
	 * @return the account ids, or null when none are set
	 */
	public long[] getAccounts()
	{
		return accounts;
	}

	/**
	 * @param s ids separated by '|' or ','
	 */
	public void setAccounts(String s)
	{
		accounts = parseIds(s);
	}

	public long[] getCostCenters()
	{
		return costCenters;
	}

	public void setCostCenters(String s)
	{
		costCenters = parseIds(s);
	}

	protected static long[] parseIds(String s)
	{
		// Both '|' and ',' split, and empty pieces vanish: "5|,7" gives {5, 7}, while null or ""
		// gives no tokens and so null.
		String[] ids = MWUtils.splitString(s, "|,");
		if (ids.length == 0)
			return null;
		long[] ret = new long[ids.length];
		for (int i = 0; i < ids.length; i++)
			ret[i] = MWUtils.parseLong(ids[i].trim(), -1);
		return ret;
	}

	public boolean hasAccount(Account a)
	{
		if (a == null || accounts == null)
			return false;
		for (int i = 0; i < accounts.length; i++)
		{
			if (accounts[i] == a.getId())
				return true;
		}
		return false;
	}

	public boolean isUseBadge1()
	{
		return useBadge1;
	}

	public void setUseBadge1(boolean b)
	{
		useBadge1 = b;
	}

	public boolean isUseBadge2()
	{
		return useBadge2;
	}

	public void setUseBadge2(boolean b)
	{
		useBadge2 = b;
	}

	public boolean isUseBadge3()
	{
		return useBadge3;
	}

	public void setUseBadge3(boolean b)
	{
		useBadge3 = b;
	}

	/**
	 * @param idx badge index 0 to 2, as Account.getBadgeId(int)
	 */
	public boolean isUseBadge(int idx)
	{
		// Any index outside 0 to 2 falls through to false.
		switch (idx)
		{
			case 0: return useBadge1;
			case 1: return useBadge2;
			case 2: return useBadge3;
		}
		return false;
	}

	public long getLastTimeConnectedToTerminal()
	{
		return lastTimeConnectedToTerminal;
	}

	public void setLastTimeConnectedToTerminal(long t)
	{
		lastTimeConnectedToTerminal = t;
	}

	public Map<String, String> getValues()
	{
		// Iterating a synchronized map during the copy must hold its lock, or a concurrent put
		// could break the copy; callers get a snapshot they can change freely.
		synchronized (values)
		{
			return new HashMap<String, String>(values);
		}
	}

	public String getValue(String key, String def)
	{
		String s = values.get(key);
		return s == null ? def : s;
	}

	public boolean getValue(String key, boolean def)
	{
		// Reads the "1"/"0" written by setValue(String, boolean), and also true/false/yes/no; a
		// missing key gives def.
		return MWUtils.parseBoolean(values.get(key), def);
	}

	public int getValue(String key, int def)
	{
		return MWUtils.parseInt(values.get(key), def);
	}

	public long getValue(String key, long def)
	{
		return MWUtils.parseLong(values.get(key), def);
	}

	public float getValue(String key, float def)
	{
		return MWUtils.parseFloat(values.get(key), def);
	}

	/**
	 * A null value removes the key.
	 */
	public void setValue(String key, String val)
	{
		if (val == null)
			values.remove(key);
		else
			values.put(key, val);
	}

	public void setValue(String key, boolean val)
	{
		values.put(key, val ? "1" : "0");
	}

	public void setValue(String key, int val)
	{
		values.put(key, String.valueOf(val));
	}

	/**
	 * A signature of everything the server sets; a difference between two lists restarts the devices.
	 */
	public String toStringSimple()
	{
		StringBuffer sb = new StringBuffer();
		// With id 7, type 3, "A1", "Front", "EST", badge 1 only, accounts {5,7}, no cost centres
		// and settings {b=1, a=2}, the result is "7,3,A1,Front,EST,truefalsefalse,[5 7
		// ],[],a=2,b=1".
		sb.append(id).append(',').append(type).append(',').append(externalId).append(',').append(name).append(',').append(timeZone);
		sb.append(',').append(useBadge1).append(useBadge2).append(useBadge3);
		appendIds(sb, accounts);
		appendIds(sb, costCenters);
		// The TreeMap sorts keys, so the HashMap's iteration order cannot change the signature.
		Iterator<Map.Entry<String, String>> itr = new TreeMap<String, String>(getValues()).entrySet().iterator();
		while (itr.hasNext())
		{
			Map.Entry<String, String> e = itr.next();
			sb.append(',').append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	protected static void appendIds(StringBuffer sb, long[] ids)
	{
		// Null and empty lists both render as "[]".
		sb.append(",[");
		for (int i = 0; ids != null && i < ids.length; i++)
			sb.append(ids[i]).append(' ');
		sb.append(']');
	}

	@Override
	public String toString()
	{
		return name;
	}
}
