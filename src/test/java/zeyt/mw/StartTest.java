/*
 * Launches the program once for all tests, as main would, with two extra terminal types and
 * devices 5 and 6 in the server data. All tests then share that running instance. They check
 * registration and device start-up, restarts after a settings change or at a listed time, filling
 * of the local caches, messages to and from the server, server settings, and the status page and
 * window. Most checks poll with waitFor or waitForReceived, since the program answers on its own
 * threads.
 */
package zeyt.mw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zeyt.mw.MWTestSupport.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.zip.ZipFile;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The program started as main starts it, against the central-server stand-in: registration, the
 * local caches, store-and-forward, terminal messages, server settings and the status page.
 */
public class StartTest
{
	/** The start of the current minute, listed as the device's RESTART_AT_TIMES. */
	static long restartAt = System.currentTimeMillis() / 60000 * 60000;
	/**
	 * The time is formatted in the default time zone; for 14:05:37, restartAt is 14:05:00 and the
	 * text is "14:05".
	 */
	static String restartAtText = new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date(restartAt));

	@BeforeAll
	static void startProgram() throws Exception
	{
		start(data -> {
			// an AutomaticUpdate device (its class exists) and an EmployeeScheduleUpload device (no class)
			try
			{
				// The types are appended, so those already in the file stay; the leading newline
				// keeps the first added entry on a line of its own.
				Files.write(new File(data, "company.properties").toPath(), ("\nTerminalTypes=16,Sync. Local Clock,LocalClockSynch,funcs;"
						+ "30,Automatic Update,AutomaticUpdate,funcs;34,Employee Schedule Upload,EmployeeScheduleUpload,\n").getBytes(), StandardOpenOption.APPEND);
			}
			catch (java.io.IOException e)
			{
				throw new RuntimeException(e);
			}
			addDevice(data, 5, 30, "Update Check", "RESTART_AT_TIMES", restartAtText);
			addDevice(data, 6, 34, "Employee Schedule Upload");
			writeProps(new File(data, "settings.properties"), "ActiveDevices", "5|6");
		});
		// Returns once device 5 is running; device 6 has no class, so it never runs.
		waitFor("devices to start", 20000, () -> mw.getDevice(mw.getMWDeviceInfo(5)) != null);
	}

	static String page(String query) throws Exception
	{
		// The query goes after the slash, so "" fetches the root page and "?ACTION=HIDE" sends an
		// action.
		try (InputStream in = new URL("http://localhost:" + STATUS_PORT + "/" + query).openStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void startShowsWindowAndStatusPage() throws Exception
	{
		Properties p = new Properties();
		// MW.properties is read from the working folder, where the program records its instance
		// id.
		try (InputStream in = new FileInputStream("MW.properties"))
		{
			p.load(in);
		}
		assertEquals("" + INSTANCE_ID, p.getProperty("InstanceId"));
		waitFor("window", 10000, () -> mw.getGUI() != null && mw.getGUI().isShowing());

		String html = page("");
		assertTrue(html.contains("WebApps Middleware v1.0.0"), html);
		assertTrue(html.contains("Instance Id:"), html);

		// The action is sent once in upper case and once in lower case, and the test expects both
		// spellings to work.
		page("?ACTION=HIDE");
		waitFor("window hidden", 5000, () -> !mw.getGUI().isShowing());
		page("?ACTION=show");
		waitFor("window shown", 5000, () -> mw.getGUI().isShowing());
	}

	@Test
	void registrationStartsListedDevicesByName() throws Exception
	{
		// Null means no connection error is shown.
		assertNull(mw.getWebAppsConnectionStatus());
		assertTrue(mw.getPreferences().getInstallationId() > 0);
		assertEquals("Update Check", mw.getMWDeviceInfo(5).getName());
		assertNotNull(mw.getTerminalTypes().getTerminalType(30));
		// the type without a class is skipped and logged
		assertNull(mw.getDevice(mw.getMWDeviceInfo(6)));
		waitFor("log of the missing class", 5000, () -> logText().contains("zeyt.mw.terms.upload.EmployeeScheduleUpload"));

		// a change of a device's settings restarts the devices
		MWDevice before = mw.getDevice(mw.getMWDeviceInfo(5));
		addDevice(dataDir, 5, 30, "Update Check", "RESTART_AT_TIMES", restartAtText, "SOME_SETTING", "2");
		// settings.properties is written again with the same devices.
		writeProps(new File(dataDir, "settings.properties"), "ActiveDevices", "5|6");
		waitFor("restart after a settings change", 20000, () -> {
			MWDevice d = mw.getDevice(mw.getMWDeviceInfo(5));
			return d != null && d != before;
		});
		// The new instance reads the changed value.
		assertEquals("2", mw.getMWDeviceInfo(5).getValue("SOME_SETTING", ""));
	}

	@Test
	void deviceRestartsAtItsListedTime()
	{
		// the thread first saw the device after the listed minute began; let its last restart lie before
		((HandPunchMW.RestartDevicesThread) mw.myRestartDevicesThread).lastRestartInfo.put("5", restartAt - 1);
		waitFor("restart at the listed time", 15000, () -> logText().contains("Restarting: Update Check"));
	}

	@Test
	void localCachesAreFilledAndMissingAccountsRequested() throws Exception
	{
		// Once started, the program asks for account 1 on its own.
		waitForReceived("SEND_ACCOUNTS Accounts=1", 10000);
		waitFor("account cached", 10000, () -> mw.getAccounts().getAccount(1) != null);
		Account a = mw.getAccounts().getAccount(1);
		assertEquals("1001", a.getBadgeId());
		// Only the stored password matches.
		assertTrue(mw.getAccounts().isValidPassword(a, "secret"));
		assertFalse(mw.getAccounts().isValidPassword(a, "wrong"));
		waitFor("cost centre cached", 10000, () -> mw.getCostCenters().getCostCenter(1) != null);
		// These caches are checked as non-empty folders in the working folder.
		waitFor("pay category cached", 10000, () -> new File("paycategories").list().length > 0);
		waitFor("company exception cached", 10000, () -> new File("companyexceptions").list().length > 0);
		waitFor("company cached", 10000, () -> new File("companies").list().length > 0);
	}

	@Test
	void deviceMessageReachesServer()
	{
		// A warning event goes to the server as a SYSTEM_EVENT carrying the text as Msg.
		mw.addSystemEvent(HandPunchMW.EVENT_TYPE_WARN, "Test", "door open");
		waitForReceived("SYSTEM_EVENT", 10000);
		assertTrue(received().contains("Msg=door open"), received());
	}

	@Test
	void terminalMessageReachesDeviceAndIsAcknowledged()
	{
		// A terminal message for device 5, whose id 77 is the file name.
		writeProps(new File(dataDir, "messages/77.properties"), "TermId", "5", "Type", "DO_CHECKUPDATE", "Data", "");
		waitForReceived("MESSAGE_PROCESSED TerminalMessageId=77", 15000);
		// The device acts on the message by checking its version.
		waitForReceived("CHECK_VERSION", 5000);
		// The server marks the message done once it has been processed.
		assertTrue(new File(dataDir, "messages/77.properties.done").exists());
	}

	@Test
	void serverSettingsAreApplied() throws Exception
	{
		// ActiveDevices is kept so the devices are not stopped.
		writeProps(new File(dataDir, "settings.properties"), "ActiveDevices", "5|6", "IsDebug", "1", "SendLogs", "1", "ReloadEmps", "1");
		waitFor("debug on", 15000, () -> mw.isDebug());
		waitForReceived("RELOAD_ALL_ACCOUNTS", 15000);
		// SendLogs makes the program upload a zip, which the server stores under received/.
		waitFor("log zip", 15000, () -> {
			File[] fs = new File(dataDir, "received").listFiles();
			return fs != null && fs.length > 0;
		});
		File zip = new File(dataDir, "received").listFiles()[0];
		try (ZipFile z = new ZipFile(zip))
		{
			// The first entry of the zip is a log whose name starts with MWPunch.
			assertTrue(z.entries().nextElement().getName().startsWith("MWPunch"));
		}
	}

	@Test
	void mainWindowListsDevicesAndSendsMaintenanceMessages() throws Exception
	{
		GUI gui = mw.getGUI();
		waitFor("device rows", 10000, () -> gui.deviceModel.getRowCount() == 3);
		// Menu items are read and clicked on the Swing event thread, and invokeAndWait blocks
		// until that work is done.
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < gui.getJMenuBar().getMenu(1).getItemCount(); i++)
			{
				String t = gui.getJMenuBar().getMenu(1).getItem(i).getText();
				// Every item whose text starts with Reload or Download is clicked; four server
				// commands are expected below.
				if (t.startsWith("Reload") || t.startsWith("Download"))
					gui.getJMenuBar().getMenu(1).getItem(i).doClick();
			}
		});
		waitForReceived("RELOAD_ALL_COST_CENTERS", 10000);
		waitForReceived("RELOAD_ALL_COMPANY_EXCEPTIONS", 10000);
		waitForReceived("RELOAD_ALL_PAY_CATEGORIES", 10000);
		waitForReceived("SEND_NEW_CODE", 10000);
	}
}
