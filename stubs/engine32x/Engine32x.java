/*
 * Stand-in for Engine32x.dll, the Windows library that drives MacSema master stations and the
 * wands docked in them (called through the xFunction stand-in). It answers as the wands in a folder
 * a person edits: system property engine32x.dir, by default "Engine32x" in the working directory.
 *   masters.properties     count=1, 0.serial=M100, 0.stations=4 (master 0's serial and stations)
 *   wand<m>.<s>/info.txt   the wand's info lines (its "A" file); a station without it holds no wand
 *   wand<m>.<s>/data.txt   the punches stored on the wand (its "C" file); WandClearData empties it
 * Files sent to a wand are copied into its folder, and every call but the wake polls goes to calls.log.
 */
package engine32x;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Properties;

import com.excelsior.xFunction.Pointer;

public class Engine32x
{
	protected static int curMaster = -1;
	protected static int curStation = -1;

	public static File getDir()
	{
		return new File(System.getProperty("engine32x.dir", "Engine32x"));
	}

	public static synchronized Object call(String fn, Object[] a)
	{
		if (!fn.startsWith("Engine_Wake"))
			log(fn + Arrays.toString(a));
		try
		{
			Properties masters = new Properties();
			File mf = new File(getDir(), "masters.properties");
			if (mf.exists())
			{
				try (InputStream in = new FileInputStream(mf))
				{
					masters.load(in);
				}
			}
			int count = Integer.parseInt(masters.getProperty("count", "0"));
			switch (fn)
			{
			case "Engine":
				return 1;
			case "Engine_InitWandComm":
			{
				String p = (String) a[0];
				String[] ms = p.substring(p.indexOf("-N") + 2).trim().split("\\.");
				int m = Integer.parseInt(ms[0]), s = Integer.parseInt(ms[1]);
				if (m >= count || s >= Integer.parseInt(masters.getProperty(m + ".stations", "0")))
					return 0;
				curMaster = m;
				curStation = s;
				return 1;
			}
			case "Engine_CloseWandComm":
				curMaster = curStation = -1;
				return null;
			case "Engine_MasterCount":
				return count;
			case "Engine_MiniCount":
				return Integer.parseInt(masters.getProperty(a[0] + ".stations", "0"));
			case "Engine_GetSerialNumber":
			{
				String serial = masters.getProperty((int) (Character) a[0] + ".serial");
				if (serial == null)
					return 0;
				char[] buf = ((Pointer) a[1]).getBuffer();
				Arrays.fill(buf, (char) 0);
				serial.getChars(0, Math.min(serial.length(), buf.length), buf, 0);
				return 1;
			}
			case "Engine_WakeWand":
				return wakeStatus(wand(curMaster, curStation));
			case "Engine_WakeResult":
				return wakeStatus(wand((Short) a[0], (Short) a[1]));
			case "Engine_WandGetData":
			{
				File w = wand(curMaster, curStation);
				if (!isPresent(w))
					return 0;
				File from = new File(w, "A".equals(a[1]) ? "info.txt" : "data.txt");
				if (from.exists())
					Files.copy(from.toPath(), new File((String) a[0]).toPath(), StandardCopyOption.REPLACE_EXISTING);
				else
					new File((String) a[0]).createNewFile();
				return 1;
			}
			case "Engine_WandClearData":
			{
				File w = wand(curMaster, curStation);
				if (!isPresent(w))
					return 0;
				Files.write(new File(w, "data.txt").toPath(), new byte[0]);
				return 1;
			}
			case "Engine_WandSendDataFile":
			case "Engine_SendApplication":
			{
				File w = wand(curMaster, curStation);
				File f = new File((String) a[0]);
				if (!isPresent(w) || !f.canRead())
					return 0;
				Files.copy(f.toPath(), new File(w, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				return 1;
			}
			case "Engine_WandSetClock":
			case "Engine_ResetToMonitor":
			case "Engine_EndComm":
				return isPresent(wand(curMaster, curStation)) ? 1 : 0;
			case "Engine_UserAbort":
				return null;
			default:
				throw new UnsatisfiedLinkError("No function " + fn + " in Engine32x");
			}
		}
		catch (IOException e)
		{
			log(fn + " failed: " + e);
			return -1;
		}
	}

	protected static File wand(int m, int s)
	{
		return new File(getDir(), "wand" + m + "." + s);
	}

	protected static boolean isPresent(File w)
	{
		return new File(w, "info.txt").exists();
	}

	/**
	 * 0 no wand, 3 awake, 4 awake and holding punches.
	 */
	protected static int wakeStatus(File w)
	{
		if (!isPresent(w))
			return 0;
		File d = new File(w, "data.txt");
		return d.length() > 0 ? 4 : 3;
	}

	protected static void log(String s)
	{
		getDir().mkdirs();
		try (FileWriter fw = new FileWriter(new File(getDir(), "calls.log"), true))
		{
			fw.write(s + "\n");
		}
		catch (IOException e)
		{
		}
	}
}
