package zeyt.mw.terms.macsema;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static zeyt.mw.MWTestSupport.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * MacSema wands through the xFunction and Engine32x stand-ins: one master with a wand at station 0.
 */
public class MacSemaTest
{
	static final File WAND = new File("Engine32x/wand0.0");

	static String read(File f)
	{
		try
		{
			return new String(Files.readAllBytes(f.toPath()));
		}
		catch (IOException e)
		{
			return "";
		}
	}

	@Test
	void scanReadsSendsAndClearsWandLoadsCodesAndConsoleScans() throws Exception
	{
		start(data -> {
			writeProps(new File(data, "devices/60.properties"), "Type", "14", "Name", "Wands", "TZ", "US/Eastern", "Accounts", "1", "CostCenters", "1");
			writeProps(new File(data, "settings.properties"), "ActiveDevices", "60");
			try
			{
				WAND.mkdirs();
				Files.write(new File("Engine32x/masters.properties").toPath(), "count=1\n0.serial=M100\n0.stations=2\n".getBytes());
				Files.write(new File(WAND, "info.txt").toPath(), "Wand ID String: W1\r\nWand Serial Number: 123\r\nbc3wa Version: 02.19p\r\n".getBytes());
				Files.write(new File(WAND, "data.txt").toPath(), "1\t12/17/2026\t08:00:00\tW1\t1\t100\t01\t1001\r\n".getBytes());
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
		});

		// the first scan reads the punches into a file and clears the wand; the codes are loaded to it
		waitFor("punches read", 30000, () -> dataFiles("MacSema_DataFile") + dataFiles("MacSema_DataFile/done") == 1);
		waitFor("wand cleared", 10000, () -> read(new File(WAND, "data.txt")).isEmpty());
		waitFor("codes on the wand", 30000, () -> new File(WAND, "MacSima123.XRF").exists());
		assertTrue(read(new File(WAND, "MacSima123.FMT")).contains("PROGRAM macsema.hex"));
		assertTrue(read(new File(WAND, "MacSima123.XRF")).contains("000\tNo Job\t1"));

		// GET_CONFIG_FILES sends the code and data files zipped
		writeProps(new File(dataDir, "messages/91.properties"), "TermId", "60", "Type", "GET_CONFIG_FILES", "Data", "");
		waitFor("log zip", 20000, () -> new File(dataDir, "received").list() != null);
		try (ZipFile z = new ZipFile(new File(dataDir, "received").listFiles()[0]))
		{
			String names = Collections.list(z.entries()).toString();
			assertTrue(names.contains("MacSima123.XRF") && names.contains("_DATA_C.txt"), names);
		}

		// the console, opened from the main window's Functions, scans a new punch off the wand; the
		// read sends the waiting files (the first one may have gone already)
		Files.write(new File(WAND, "data.txt").toPath(), "2\t12/17/2026\t09:00:00\tW1\t2\t100\t02\t2002\r\n".getBytes());
		clickForDevice(60, "Functions");
		GUI_MacSema_Func console = window(GUI_MacSema_Func.class, 10000);
		SwingUtilities.invokeAndWait(() -> find(console, AbstractButton.class, b -> "Scan".equals(b.getText())).doClick());
		waitForReceived("BadgeId=2002", 30000);
		waitForReceived("BadgeId=1001", 10000);
		assertTrue(received().matches("(?s).*MACSEMA_DATA_FILE[^\n]* DevSN=123.*"), received());
		waitFor("files moved to done", 10000, () -> new File("MacSema_DataFile/done").list().length == 2);
		SwingUtilities.invokeAndWait(() -> console.dispose());
	}

	static int dataFiles(String dir)
	{
		String[] l = new File(dir).list((d, n) -> n.contains("macsema_sn123_"));
		return l == null ? 0 : l.length;
	}
}
