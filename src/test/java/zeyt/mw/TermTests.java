package zeyt.mw;

import static zeyt.mw.MWTestSupport.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

/**
 * Helpers for the terminal driver tests: devices that use badge 1 and the terminal stand-ins' data
 * files. The generic helpers are in MWTestSupport.
 */
public class TermTests
{
	/** Adds an active device that uses badge 1 (ExtraInfo key, value, ...). */
	public static void device(File data, long id, int type, String... extraInfo)
	{
		addDevice(data, id, type, "T" + id, extraInfo);
		File f = new File(data, "devices/" + id + ".properties");
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f))
		{
			p.load(in);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		p.setProperty("UseBadge1", "1");
		String[] kv = new String[p.size() * 2];
		int i = 0;
		for (String k : p.stringPropertyNames())
		{
			kv[i++] = k;
			kv[i++] = p.getProperty(k);
		}
		writeProps(f, kv);
	}

	/** Writes a stand-in's data file in the working folder. */
	public static File file(String name, String... lines)
	{
		try
		{
			return Files.write(new File(name).toPath(), Arrays.asList(lines)).toFile();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
}
