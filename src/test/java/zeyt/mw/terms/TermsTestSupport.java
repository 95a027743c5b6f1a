package zeyt.mw.terms;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import zeyt.mw.GUI;
import zeyt.mw.MWTestSupport;

/**
 * Drives the main window and its dialogs as a user does, and reads the program's log.
 */
public class TermsTestSupport
{
	/** The log files of the working folder, joined. */
	public static String logText()
	{
		StringBuilder sb = new StringBuilder();
		for (File f : new File("").getAbsoluteFile().listFiles())
		{
			try
			{
				if (f.getName().startsWith("MWPunch"))
					sb.append(new String(Files.readAllBytes(f.toPath())));
			}
			catch (Exception e) {}
		}
		return sb.toString();
	}

	public static void waitForLog(String text, long ms)
	{
		MWTestSupport.waitFor("log: " + text, ms, () -> logText().contains(text));
	}

	@SuppressWarnings("unchecked")
	public static <T extends Component> T find(Container root, Class<T> c, Predicate<T> p)
	{
		for (Component comp : root.getComponents())
		{
			if (c.isInstance(comp) && p.test((T) comp))
				return (T) comp;
			if (comp instanceof Container)
			{
				T t = find((Container) comp, c, p);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/** Waits for a showing window of the class. */
	@SuppressWarnings("unchecked")
	public static <T extends Window> T window(Class<T> c, long ms)
	{
		Window[] w = new Window[1];
		MWTestSupport.waitFor("window " + c.getSimpleName(), ms, () -> {
			for (Window x : Window.getWindows())
			{
				if (c.isInstance(x) && x.isShowing())
					w[0] = x;
			}
			return w[0] != null;
		});
		return (T) w[0];
	}

	/** Clicks the button with that text later on the event thread (it may open a modal dialog). */
	public static void click(Container root, String text)
	{
		AbstractButton b = find(root, AbstractButton.class, x -> text.equals(x.getText()));
		SwingUtilities.invokeLater(() -> b.doClick());
	}

	/** Selects the device's row in the main window, then clicks the button. */
	public static void clickForDevice(GUI gui, long devId, String buttonText) throws Exception
	{
		JTable t = find(gui.getContentPane(), JTable.class, x -> true);
		MWTestSupport.waitFor("device row " + devId, 20000, () -> row(t, devId) >= 0);
		SwingUtilities.invokeAndWait(() -> t.setRowSelectionInterval(row(t, devId), row(t, devId)));
		click(gui.getContentPane(), buttonText);
	}

	static int row(JTable t, long devId)
	{
		for (int i = 0; i < t.getRowCount(); i++)
		{
			if (("" + devId).equals("" + t.getValueAt(i, 0)))
				return i;
		}
		return -1;
	}
}
