package zeyt.mw;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import centralserver.CentralServer;

/**
 * Starts the program as its main does, against the central-server stand-in on a free loopback
 * port. Each test class runs in a JVM and a working folder of its own (see the surefire settings
 * in pom.xml), so one program instance serves the whole class.
 */
public class MWTestSupport
{
	public static final int INSTANCE_ID = Integer.getInteger("mw.instance", 3);
	public static final int STATUS_PORT = 7777 + INSTANCE_ID;

	public static CentralServer server;
	/** The stand-in's data folder, a copy of stubs/centralserver/data. */
	public static File dataDir;
	public static HandPunchMW mw;

	/**
	 * @param prepareData changes the stand-in's data before anything starts (may be null)
	 */
	public static HandPunchMW start(Consumer<File> prepareData) throws Exception
	{
		startServer(prepareData);
		seedPreferences(true).setPref("SyncClockCheckWasRun", true);
		return launch();
	}

	/**
	 * Runs the default package's HandPunchMW.main, as `java HandPunchMW &lt;id&gt;` does.
	 */
	public static HandPunchMW launch() throws Exception
	{
		Class.forName("HandPunchMW").getMethod("main", String[].class).invoke(null, (Object) new String[] { "" + INSTANCE_ID });
		mw = HandPunchMW.getInstance();
		return mw;
	}

	/**
	 * Empties the working folder and the preferences, copies the sample data and starts the stand-in.
	 */
	public static void startServer(Consumer<File> prepareData) throws IOException
	{
		File wd = new File("").getAbsoluteFile();
		deleteContents(wd.toPath());
		File prefs = new File(System.getProperty("java.util.prefs.systemRoot"));
		deleteContents(prefs.toPath());
		new File(prefs, ".systemPrefs").mkdirs();
		dataDir = new File(wd, "serverdata");
		copy(new File(System.getProperty("project.basedir"), "stubs/centralserver/data").toPath(), dataDir.toPath());
		if (prepareData != null)
			prepareData.accept(dataDir);
		server = new CentralServer(dataDir);
		server.start(0);
	}

	/**
	 * What the connection dialog would set, and short update intervals.
	 */
	public static MWPreferences seedPreferences(boolean bWithCompany)
	{
		MWPreferences p = new MWPreferences(INSTANCE_ID);
		if (bWithCompany)
		{
			p.setCompId("DEMO");
			p.setSystemPassword("demo");
		}
		p.setWebappsIP("localhost");
		p.setWebappsPort(server.getPort());
		p.setSmallUpdateInterval(1);
		p.setFullUpdateInterval(3);
		return p;
	}

	/**
	 * Waits until cond holds; a wait may take twice the time given, so that a loaded machine
	 * fails no test (it only makes a failing test slower).
	 */
	public static void waitFor(String what, long ms, BooleanSupplier cond)
	{
		long end = System.currentTimeMillis() + 2 * ms;
		while (!cond.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting for: " + what);
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * What the stand-in logged: one line per command, values hex-decoded.
	 */
	public static String received()
	{
		try
		{
			File f = new File(dataDir, "received.log");
			return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static void waitForReceived(final String text, long ms)
	{
		waitFor("server to receive " + text, ms, () -> received().contains(text));
	}

	/**
	 * A logged command (a line with its values' line breaks) that holds each of the parts
	 * ("Command", "Key=value", a part of a value) as a substring.
	 */
	public static boolean receivedLine(String... parts)
	{
		for (String l : received().split("\n(?=\\d{4}-\\d\\d-\\d\\d )"))
		{
			if (Arrays.stream(parts).allMatch(l::contains))
				return true;
		}
		return false;
	}

	public static void waitForLine(long ms, final String... parts)
	{
		waitFor("server to receive " + Arrays.toString(parts), ms, () -> receivedLine(parts));
	}

	/** The program's log files (MWPunch*) in the working folder, joined. */
	public static String logText()
	{
		StringBuilder sb = new StringBuilder();
		for (File f : new File("").getAbsoluteFile().listFiles())
		{
			try
			{
				if (f.getName().startsWith("MWPunch"))
					sb.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			}
			catch (Exception e)
			{
			}
		}
		return sb.toString();
	}

	public static void waitForLog(String text, long ms)
	{
		waitFor("log: " + text, ms, () -> logText().contains(text));
	}

	/** Waits for a showing window of the class. */
	public static <T extends Window> T window(Class<T> type, long ms)
	{
		Window[] w = new Window[1];
		waitFor(type.getSimpleName() + " shown", ms, () -> {
			for (Window x : Window.getWindows())
			{
				if (type.isInstance(x) && x.isShowing())
					w[0] = x;
			}
			return w[0] != null;
		});
		return type.cast(w[0]);
	}

	/** The first component of the type in the container (depth first) that the test accepts. */
	@SuppressWarnings("unchecked")
	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test)
	{
		for (Component x : root.getComponents())
		{
			if (type.isInstance(x) && test.test((T) x))
				return (T) x;
			if (x instanceof Container)
			{
				T t = find((Container) x, type, test);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/** Clicks the button with that text later on the event thread (it may open a modal dialog). */
	public static void click(Container root, String text)
	{
		AbstractButton b = find(root, AbstractButton.class, x -> text.equals(x.getText()));
		SwingUtilities.invokeLater(b::doClick);
	}

	/** The texts of the container's labels, one a line. */
	public static String labels(Container c)
	{
		StringBuilder sb = new StringBuilder();
		for (Component x : c.getComponents())
		{
			if (x instanceof JLabel)
				sb.append(((JLabel) x).getText()).append('\n');
			if (x instanceof Container)
				sb.append(labels((Container) x));
		}
		return sb.toString();
	}

	/** The device's row in the main window's list, or -1. */
	public static int deviceRow(long devId)
	{
		GUI gui = mw.getGUI();
		for (int i = 0; gui != null && i < gui.deviceModel.getRowCount(); i++)
		{
			if (("" + devId).equals("" + gui.deviceModel.getValueAt(i, 0)))
				return i;
		}
		return -1;
	}

	/** Waits for the device's row in the main window and selects it. */
	public static void selectDevice(long devId) throws Exception
	{
		waitFor("device row " + devId, 20000, () -> deviceRow(devId) >= 0);
		SwingUtilities.invokeAndWait(() -> {
			int i = deviceRow(devId);
			if (i >= 0)
				mw.getGUI().deviceTable.setRowSelectionInterval(i, i);
		});
	}

	/** Selects the device's row in the main window, then clicks the button ("Functions", "Settings"...). */
	public static void clickForDevice(long devId, String buttonText) throws Exception
	{
		selectDevice(devId);
		click(mw.getGUI().getContentPane(), buttonText);
	}

	/**
	 * Writes a properties file of the stand-in's data: key, value, key, value...
	 */
	public static void writeProps(File f, String... kv)
	{
		Properties p = new Properties();
		for (int i = 0; i + 1 < kv.length; i += 2)
			p.setProperty(kv[i], kv[i + 1]);
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f))
		{
			p.store(out, null);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Adds a device of the given type to the stand-in and makes it active.
	 */
	public static void addDevice(File data, long id, int type, String name, String... extraInfo)
	{
		String[] kv = new String[8 + extraInfo.length];
		kv[0] = "Type"; kv[1] = "" + type; kv[2] = "Name"; kv[3] = name; kv[4] = "TZ"; kv[5] = "US/Eastern"; kv[6] = "Accounts"; kv[7] = "1";
		for (int i = 0; i < extraInfo.length; i += 2)
		{
			kv[8 + i] = "ExtraInfo." + extraInfo[i];
			kv[9 + i] = extraInfo[i + 1];
		}
		writeProps(new File(data, "devices/" + id + ".properties"), kv);
		writeProps(new File(data, "settings.properties"), "ActiveDevices", "" + id);
	}

	static void deleteContents(Path dir) throws IOException
	{
		if (!Files.exists(dir))
		{
			Files.createDirectories(dir);
			return;
		}
		try (Stream<Path> s = Files.walk(dir))
		{
			s.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(dir)).forEach(p -> p.toFile().delete());
		}
	}

	static void copy(Path from, Path to) throws IOException
	{
		try (Stream<Path> s = Files.walk(from))
		{
			for (Path p : (Iterable<Path>) s::iterator)
			{
				Path t = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(t);
				else
					Files.copy(p, t);
			}
		}
	}
}
