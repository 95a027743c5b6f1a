package zeyt.mw.terms.funcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zeyt.mw.MWTestSupport.*;

import java.awt.Button;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import zeyt.mw.GUIDeviceSettings;
import zeyt.mw.GUINeedSyncClock;
import zeyt.mw.MWDeviceInfo;

/**
 * Clock synchronisation (added from the sync-clock prompt, by URL and by NTP on 127.0.0.1) and the
 * weekly update check. The program's time zone is set so that it is Saturday 05:30 now: the update
 * check is due, and no correction is skipped for a date change.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class LocalClockSynchTest
{
	@BeforeAll
	static void startProgram() throws Exception
	{
		long now = System.currentTimeMillis();
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(now);
		c.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
		c.set(Calendar.HOUR_OF_DAY, 5);
		c.set(Calendar.MINUTE, 30);
		TimeZone.setDefault(new SimpleTimeZone((int) (c.getTimeInMillis() - now), "Saturday"));

		// no sync-clock device: the prompt offers one
		startServer(data -> {
			new File(data, "devices/1.properties").delete();
			addDevice(data, 5, 30, "Update Check");
			writeProps(new File(data, "settings.properties"), "ActiveDevices", "5", "IsDebug", "1");
		});
		seedPreferences(true);
		launch();
	}

	static int count(String s, String what)
	{
		return s.split(what, -1).length - 1;
	}

	static MWDeviceInfo clockDevice()
	{
		for (MWDeviceInfo d : mw.getDeviceInfos() == null ? java.util.List.<MWDeviceInfo>of() : mw.getDeviceInfos())
		{
			if (d.getType() == 16 && mw.getDevice(d) != null)
				return d;
		}
		return null;
	}

	/** Sets the stand-in's clock ahead, asks for a check and waits for the decision logged. */
	static void sync(long serverOffsetMS, String decision)
	{
		int before = count(logText(), decision);
		writeProps(new File(dataDir, "clock.properties"), "OffsetMS", "" + serverOffsetMS);
		mw.getDevice(clockDevice()).sendMessage("SYNC", "");
		waitFor(decision, 10000, () -> count(logText(), decision) > before);
	}

	@Test
	@Order(1)
	void updateCheckRunsWeeklyAndOnRequest() throws Exception
	{
		waitForReceived("CHECK_VERSION", 20000);
		assertTrue(mw.getPreferences().getPrefLong("AUTOMATICUPDATE_5_LAST_RUN", 0) > 0);
		mw.getDevice(mw.getMWDeviceInfo(5)).sendMessage("DO_CHECKUPDATE", "");
		waitFor("second check", 10000, () -> count(received(), " CHECK_VERSION") == 2);
		mw.getDevice(mw.getMWDeviceInfo(5)).sendMessage("DO_LOAD", "");
		Thread.sleep(1500);
		assertEquals(2, count(received(), " CHECK_VERSION"));
	}

	@Test
	@Order(2)
	void promptAddsSyncDeviceThatChecksByUrl() throws Exception
	{
		GUINeedSyncClock d = window(GUINeedSyncClock.class, 30000);
		Button add = find(d.getContentPane(), Button.class, b -> b.getLabel().equals(" Add Terminal "));
		SwingUtilities.invokeLater(() -> {
			for (ActionListener l : add.getActionListeners())
				l.actionPerformed(new ActionEvent(add, ActionEvent.ACTION_PERFORMED, ""));
		});
		waitForReceived("Terminal.Type=16", 10000);
		assertTrue(received().contains("Terminal.ExtraInfo.LOCAL_CLOCK_SYNCH_TYPE=URL"), received());
		waitFor("sync device running", 30000, () -> clockDevice() != null);
		// the first check runs at once: the stand-in's clock is this one
		waitForLog("less then", 10000);
		assertTrue(mw.getPreferences().getPref("SyncClockCheckWasRun", false));
	}

	@Test
	@Order(3)
	void urlDriftIsCorrectedOrRefused()
	{
		// setting the time runs the Windows command, which fails here and is logged
		sync(5000, "Correction:");
		waitForLog(" err Cmd /c Time 5:3", 10000);
		int corrections = count(logText(), "Correction:");
		sync(20 * 60 * 1000, " to much drift:");
		assertEquals(corrections, count(logText(), "Correction:"));
		// a time more than a year off is not taken
		sync(2 * 365 * 24 * 3600 * 1000L, "invalid time:");
	}

	@Test
	@Order(4)
	void settingsPanelOpensFromMainWindowAndSaves() throws Exception
	{
		MWDeviceInfo dev = clockDevice();
		clickForDevice(dev.getId(), "Settings");
		GUIDeviceSettings d = window(GUIDeviceSettings.class, 10000);
		GUI_LocalClockSynch_Settings p = find(d.getContentPane(), GUI_LocalClockSynch_Settings.class, x -> true);
		assertTrue(p.Type_URL.isSelected());
		SwingUtilities.invokeAndWait(() -> p.LocalClockSynch_MaxDrift.setText("30"));
		click(d.getContentPane(), "Save Settings");
		waitForReceived("Terminal.ExtraInfo.LOCAL_CLOCK_SYNCH_MAX_DRIFT=30", 10000);
		waitFor("restart with the saved setting", 30000, () -> clockDevice() != null && clockDevice().getValue("LOCAL_CLOCK_SYNCH_MAX_DRIFT", 0) == 30);
		// 20 minutes are within the new limit
		sync(20 * 60 * 1000, "Correction:");
		assertTrue(logText().matches("(?s).*Correction:1(199|200)\\d{3}\\s.*"));
	}

	@Test
	void serverTimeMustBeDigitsWithinAYear()
	{
		LocalClockSynch l = new LocalClockSynch();
		long now = System.currentTimeMillis();
		assertEquals(now, l.parseAsTimeStampMS(" " + now + "\n").getTimeInMillis());
		assertNull(l.parseAsTimeStampMS(now + "ms"));
		assertNull(l.parseAsTimeStampMS("" + (now - 400L * 24 * 3600 * 1000)));
		assertNull(l.parseAsTimeStampMS("" + (now + 400L * 24 * 3600 * 1000)));
	}

	@Test
	@Order(5)
	void ntpServerOnLoopbackIsAsked() throws Exception
	{
		// the NTP server is chosen on the server side: the panel offers public servers only
		MWDeviceInfo dev = clockDevice();
		int before = count(logText(), "less then");
		addDevice(dataDir, dev.getId(), 16, dev.getName(), "LOCAL_CLOCK_SYNCH_TYPE", "NTP", "LOCAL_CLOCK_SYNCH_TIME_SERVER_NTP", "127.0.0.1");
		writeProps(new File(dataDir, "settings.properties"), "ActiveDevices", "5|" + dev.getId(), "IsDebug", "1");
		// the restarted device checks at once; the NTP server serves this machine's clock
		waitForLog("127.0.0.1:", 30000);
		waitFor("decision", 10000, () -> count(logText(), "less then") > before);
		assertFalse(logText().contains("Failed to calculate offset"));
	}
}
