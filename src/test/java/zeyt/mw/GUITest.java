package zeyt.mw;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zeyt.mw.MWTestSupport.*;

import java.awt.Button;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The main window's device list and dialogs, driven as a person would.
 */
public class GUITest
{
	static GUI gui;

	@BeforeAll
	static void startProgram() throws Exception
	{
		startServer(data -> {
			// Each addDevice rewrites settings.properties with only its own id, so after device 7
			// the list holds just 7 until the next write sets it to 5.
			addDevice(data, 5, 30, "Update Check");
			addDevice(data, 7, 15, "Punch Page");
			// the clock (device 1) is listed but not active: the sync-clock prompt shows
			writeProps(new File(data, "settings.properties"), "ActiveDevices", "5");
			// the clock's zone is one the settings dialog names outside its US list
			try
			{
				Path clock = new File(data, "devices/1.properties").toPath();
				// This changed zone must come back in the UPDATED_DEVICE_INFO that is sent when
				// the clock's settings are saved.
				Files.writeString(clock, Files.readString(clock).replace("TZ=US/Eastern", "TZ=Africa/Johannesburg"));
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
		});
		seedPreferences(true);
		launch();
		gui = mw.getGUI();
		// Three rows means device 1 from the sample data plus devices 5 and 7.
		waitFor("device rows", 20000, () -> gui.deviceModel.getRowCount() == 3);
	}

	@Test
	void syncClockPromptEnablesTheClock() throws Exception
	{
		GUINeedSyncClock d = window(GUINeedSyncClock.class, 10000);
		// The first Button found depth first in the prompt is taken as its add button.
		Button add = find(d, Button.class, x -> true);
		// AWT Button has no doClick, so its first action listener is called directly on the event
		// thread.
		SwingUtilities.invokeAndWait(() -> add.getActionListeners()[0].actionPerformed(new ActionEvent(add, 0, "")));
		waitForLine(10000, "ENABLE_DEVICE", "Terminal.Id=1");
		// Pipes on both ends make "|1|" match id 1 alone: "5|15" becomes "|5|15|", which holds no
		// "|1|".
		waitFor("clock active", 15000, () -> mw.getActiveDevices() != null && ("|" + mw.getActiveDevices() + "|").contains("|1|"));
	}

	@Test
	void deviceIsDisabledFromTheList() throws Exception
	{
		waitFor("device 5 active", 15000, () -> mw.getMWDeviceInfo(5) != null && mw.isDeviceEnabled(mw.getMWDeviceInfo(5)));
		selectDevice(5);
		SwingUtilities.invokeAndWait(() -> gui.doEnableDevice(false));
		waitForLine(10000, "DISABLE_DEVICE", "Terminal.Id=5");
	}

	@Test
	void deviceIsEditedWithItsTypePanelAndAdded() throws Exception
	{
		waitFor("device 1 listed", 15000, () -> mw.getMWDeviceInfo(1) != null);
		selectDevice(1);
		// invokeLater keeps the test thread free while the dialog is open, and window() then waits
		// for the dialog to show.
		SwingUtilities.invokeLater(() -> gui.doEditDevice());
		GUIDeviceSettings d = window(GUIDeviceSettings.class, 10000);
		assertNotNull(find(d, zeyt.mw.terms.funcs.GUI_LocalClockSynch_Settings.class, x -> true));
		SwingUtilities.invokeAndWait(() -> d.doSave());
		waitForLine(10000, "UPDATED_DEVICE_INFO", "Terminal.Id=1", "Terminal.TZ=Africa/Johannesburg");

		waitFor("device list back", 15000, () -> mw.getDeviceInfos() != null);
		SwingUtilities.invokeLater(() -> gui.doAddDevice());
		GUIDeviceSettings a = window(GUIDeviceSettings.class, 10000);
		SwingUtilities.invokeAndWait(() -> {
			a.nameTextBox.setText("Second Clock");
			a.setSelectedType(16);
			a.doSave();
		});
		// Terminal.Id=-1 in the logged command marks the device added here, as opposed to the
		// earlier edit of device 1.
		waitForLine(10000, "UPDATED_DEVICE_INFO", "Terminal.Id=-1", "Enable=1", "Terminal.Type=16");
	}

	@Test
	void functionsOpenTheTypesDialog() throws Exception
	{
		waitFor("device 7 listed", 15000, () -> mw.getMWDeviceInfo(7) != null);
		selectDevice(7);
		SwingUtilities.invokeLater(() -> gui.doFunctions());
		// Disposing the dialog closes it so that it does not stay open over the later tests.
		window(zeyt.mw.terms.webpunch.GUI_PunchWebServer_Func.class, 10000).dispose();
	}

	@Test
	void menuDialogsAndLogView() throws Exception
	{
		// Menus and items are found by position, so reordering the menu bar changes which dialogs
		// open here.
		SwingUtilities.invokeLater(() -> gui.getJMenuBar().getMenu(0).getItem(1).doClick());
		window(GUI_ExtraSettings.class, 10000).dispose();
		SwingUtilities.invokeLater(() -> gui.getJMenuBar().getMenu(2).getItem(0).doClick());
		window(GUIAboutBox.class, 10000).dispose();
		// The log area must show the activation of device 5, which is named "Update Check" in the
		// setup.
		waitFor("log view", 10000, () -> gui.logArea.getText().contains("Device Activated: Update Check"));
	}
}
