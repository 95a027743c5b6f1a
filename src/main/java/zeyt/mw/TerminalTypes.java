package zeyt.mw;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The terminal types the server offers, from the reply key TerminalTypes.
 * <p>
 * Format of the value: entries separated by ';', each <code>id,displayName,MWTypeName,package</code>.
 * The package may be blank, and TerminalType.getMWPackage then derives it from the type name; a
 * type with a blank type name and package is not run by the middleware.
 * Example: <code>16,Local Clock Synch,LocalClockSynch,funcs;3,RSI HandPunch,RSI,</code>.
 * The list keeps the server's order; a reply without the key leaves it unchanged.
 */
public class TerminalTypes
{
	protected MWLogger mwLog;
	protected MWPreferences mwPrefs;
	protected List<TerminalType> allTypes = new ArrayList<TerminalType>();

	public TerminalTypes(MWLogger mwLog, MWPreferences mwPrefs)
	{
		this.mwLog = mwLog;
		this.mwPrefs = mwPrefs;
	}

	/**
	 * @return the type, or null when the server has not listed it
	 */
	public TerminalType getTerminalType(int typeId)
	{
		List<TerminalType> l = allTypes;
		for (int i = 0; i < l.size(); i++)
		{
			if (l.get(i).getTypeId() == typeId)
				return l.get(i);
		}
		return null;
	}

	public List<TerminalType> getAllTerminalTypes()
	{
		return allTypes;
	}

	public void updateAvailableTerminalTypes(String raw)
	{
		if (raw == null)
			return;
		List<TerminalType> l = new ArrayList<TerminalType>();
		String[] entries = MWUtils.splitString(raw, ";");
		for (int i = 0; i < entries.length; i++)
		{
			String[] f = MWUtils.splitStringWithEmpty(entries[i], ",");
			int id = f.length >= 3 ? MWUtils.parseInt(f[0].trim(), -1) : -1;
			if (id == -1)
			{
				mwLog.error("MW", "Invalid Terminal Type: " + entries[i]);
				continue;
			}
			l.add(new TerminalType(id, f[1].trim(), f[2].trim(), f.length > 3 ? f[3].trim() : ""));
		}
		allTypes = Collections.unmodifiableList(l);
	}
}
