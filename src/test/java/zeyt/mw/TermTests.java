package zeyt.mw;

import static zeyt.mw.MWTestSupport.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Helpers for the terminal driver tests: devices that use badge 1, the stand-ins' data files and
 * the main window's Functions dialogs.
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

	/** A line the central-server stand-in received that holds all the parts. */
	public static boolean receivedLine(String... parts)
	{
		for (String l : received().split("\n"))
		{
			if (Arrays.stream(parts).allMatch(l::contains))
				return true;
		}
		return false;
	}

	public static void waitForLine(String... parts)
	{
		waitFor("server to receive " + Arrays.toString(parts), 90000, () -> receivedLine(parts));
	}

	/** Presses Functions in the main window for the device and returns the dialog it opens. */
	public static <T extends Window> T openFunctions(long devId, Class<T> dialog) throws Exception
	{
		GUI gui = mw.getGUI();
		waitFor("device row", 20000, () -> gui.shownDevices.stream().anyMatch(d -> d.getId() == devId));
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < gui.shownDevices.size(); i++)
				if (gui.shownDevices.get(i).getId() == devId)
					gui.deviceTable.setRowSelectionInterval(i, i);
		});
		SwingUtilities.invokeLater(gui::doFunctions);
		return showing(dialog);
	}

	/** Clicks a button of the window later on the event thread, as a modal dialog may open. */
	public static void click(Container c, String text)
	{
		AbstractButton b = find(c, AbstractButton.class, text);
		SwingUtilities.invokeLater(b::doClick);
	}

	@SuppressWarnings("unchecked")
	public static <T extends Window> T showing(Class<T> type)
	{
		Window[] w = new Window[1];
		waitFor(type.getSimpleName() + " shown", 60000, () -> {
			for (Window x : Window.getWindows())
				if (type.isInstance(x) && x.isShowing())
					w[0] = x;
			return w[0] != null;
		});
		return (T) w[0];
	}

	/** The texts of the window's labels, one a line. */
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

	public static <T extends Component> T find(Container c, Class<T> type, String text)
	{
		for (Component x : c.getComponents())
		{
			if (type.isInstance(x) && (text == null || (x instanceof AbstractButton && text.equals(((AbstractButton) x).getText()))))
				return type.cast(x);
			if (x instanceof Container)
			{
				T t = find((Container) x, type, text);
				if (t != null)
					return t;
			}
		}
		return null;
	}
}
