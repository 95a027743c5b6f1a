/*
 * Checks the upload settings panels through the real main window against a running program started
 * once for the class. The edit test opens device 51's settings and checks that the panel shows the
 * SFTP and specific-time values it was started with. It then switches the device to an interval
 * schedule, a local file and a chosen import processor and conversion profile, saves, and checks
 * the keys sent. After the device restarts, a DO_LOAD makes it send a batch import. The add test
 * checks that a missing short name is marked and blocks saving, and that a filled one saves.
 */
package zeyt.mw.terms.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zeyt.mw.MWTestSupport.*;

import java.awt.Color;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zeyt.mw.GUIDeviceSettings;

/**
 * The upload settings panels in the main window's add and edit dialogs, and a batch import with
 * the import processor and conversion profile the server lists.
 */
public class UploadSettingsTest
{
	static File wd = new File("").getAbsoluteFile();

	@BeforeAll
	static void startProgram() throws Exception
	{
		start(data -> {
			// FILE_TYPE 4 is shown as "Avaya" and SCHEDULER_TYPE SPECIFIC selects the "Specific
			// Time" radio button, which the edit test checks before changing them.
			addDevice(data, 51, 12, "Punch", "PUNCHUPLOAD_COMP_SHORT_NAME", "ACME", "PUNCHUPLOAD_UPLOAD_PWD", "up",
					"PUNCHUPLOAD_FILE_TYPE", "4", "PUNCHUPLOAD_SCHEDULER_TYPE", "SPECIFIC", "PUNCHUPLOAD_START_TIME_SPEC", "6:30a",
					"PUNCHUPLOAD_FILE_LOCATION", "SFTP", "PUNCHUPLOAD_SFTP_SERVER", "127.0.0.1", "PUNCHUPLOAD_SFTP_USER", "mwftp",
					"PUNCHUPLOAD_SFTP_PASSWORD", "mwftp-pass", "PUNCHUPLOAD_SFTP_FILE_NAME", "x.csv");
			// The panel's combo boxes list these by ProcName and ProfName, and saving stores the
			// ids 7 and 9 taken from the file names.
			writeProps(new File(data, "importprocs/7.properties"), "ProcName", "Payroll Import");
			writeProps(new File(data, "convprofiles/9.properties"), "ProfName", "Punch CSV");
		});
	}

	/** The text field on the row of the showing label. */
	static JTextField fieldAfter(Container root, String label)
	{
		// Only a showing label counts, because panels that are hidden in the same dialog can carry
		// labels with the same text.
		JLabel l = find(root, JLabel.class, x -> label.equals(x.getText()) && x.isShowing());
		// The field must sit in the label's parent at the same y, so a field on another row is
		// never matched.
		return find(l.getParent(), JTextField.class, x -> x.getY() == l.getY());
	}

	/**
	 * Matches by string form; if nothing matches, the selection is left as it was, and if several
	 * match, the last one is kept.
	 */
	static void select(JComboBox<?> c, String item)
	{
		for (int i = 0; i < c.getItemCount(); i++)
		{
			if (item.equals("" + c.getItemAt(i)))
				c.setSelectedIndex(i);
		}
	}

	static JRadioButton radio(Container root, String text)
	{
		return find(root, JRadioButton.class, x -> text.equals(x.getText()) && x.isShowing());
	}

	@Test
	void editShowsSettingsListsBatchChoicesAndSaves() throws Exception
	{
		clickForDevice(51, "Settings");
		GUIDeviceSettings d = window(GUIDeviceSettings.class, 10000);
		GUI_PunchUpload_Settings p = find(d.getContentPane(), GUI_PunchUpload_Settings.class, x -> true);
		// The lists arrive from the server after the dialog opens, so the test waits until each
		// combo box holds more than one item.
		waitFor("server lists", 30000, () -> p.ui_ImportProc.getItemCount() > 1 && p.ui_ConvProfile.getItemCount() > 1);
		SwingUtilities.invokeAndWait(() -> {
			assertEquals("ACME", p.ui_CompUploadShortName.getText());
			assertEquals("Avaya", "" + p.ui_FileType.getSelectedItem());
			assertTrue(radio(p, "Specific Time").isSelected() && radio(p, "SFTP").isSelected());
			assertEquals("6:30a", fieldAfter(p, "Start Time:").getText());
			assertEquals("mwftp", fieldAfter(p, "Username: ").getText());
			assertEquals("x.csv", fieldAfter(p, "File Name: ").getText());

			// Switching to Local shows the local rows, so "File Name: " now finds the local file
			// field instead of the SFTP one read above.
			radio(p, "Interval").doClick();
			radio(p, "Local").doClick();
			fieldAfter(p, "File Name: ").setText(wd + "/batch/b.csv");
			select(p.ui_FileType, "CSV");
			select(p.ui_ImportProc, "Payroll Import");
			select(p.ui_ConvProfile, "Punch CSV");
		});
		click(d.getContentPane(), "Save Settings");
		waitForReceived("UPDATED_DEVICE_INFO", 10000);
		// The interval, start and end times are the panel's own values after the switch; the
		// credentials were never touched and must be saved unchanged.
		String[] saved = { "SCHEDULER_TYPE=INTERVAL", "CHECK_INTERVAL_HRS=1", "START_TIME=12:00a", "END_TIME=11:59p", "FILE_LOCATION=LOCAL",
				"FILE_CHOOSE_TYPE=FILE_NAME", "FILE_NAME=" + wd + "/batch/b.csv", "FILE_TYPE=0", "IMPORT_PROC_ID=7", "CONV_PROFILE_ID=9",
				"COMP_SHORT_NAME=ACME", "UPLOAD_PWD=up" };
		for (String s : saved)
			assertTrue(UploadTest.sent("UPDATED_DEVICE_INFO", "Terminal.ExtraInfo.PUNCHUPLOAD_" + s), s + "\n" + received());

		// the device restarts with these settings; an upload now is a batch import
		waitFor("restart", 30000, () -> mw.getMWDeviceInfo(51) != null && mw.getDevice(mw.getMWDeviceInfo(51)) != null
				&& "7".equals(mw.getMWDeviceInfo(51).getValue("PUNCHUPLOAD_IMPORT_PROC_ID", "")));
		// The batch file exists only from here on, and the DO_LOAD makes the device check at once
		// instead of waiting for its interval.
		new File(wd, "batch").mkdirs();
		Files.write(new File(wd, "batch/b.csv").toPath(), "1001,08:00\n".getBytes());
		mw.getDevice(mw.getMWDeviceInfo(51)).sendMessage("DO_LOAD", "");
		waitForReceived("BATCH_UPLOAD_FILE", 10000);
		// The file is sent under its bare name, without the folder, as both FileName and
		// UploadFileName.
		assertTrue(UploadTest.sent("BATCH_UPLOAD_FILE", "ImportProcId=7", "ConvProfileId=9", "FileName=b.csv", "UploadFileName=b.csv"), received());
		waitFor("kept", 10000, () -> new File(dataDir, "received/uploads/BATCH_UPLOAD_FILE/b.csv").exists());
	}

	@Test
	void addDialogSavesEmployeeUploadSettings() throws Exception
	{
		click(mw.getGUI().getContentPane(), "Add");
		GUIDeviceSettings d = window(GUIDeviceSettings.class, 10000);
		GUI_EmpUpload_Settings[] e = new GUI_EmpUpload_Settings[1];
		SwingUtilities.invokeAndWait(() -> {
			// The device type box is picked as the only combo box with more than 20 items.
			select(find(d.getContentPane(), JComboBox.class, x -> x.getItemCount() > 20), "Employee Upload");
			// The first text field in the dialog takes the device name.
			find(d.getContentPane(), JTextField.class, x -> true).setText("Employees");
			e[0] = find(d.getContentPane(), GUI_EmpUpload_Settings.class, x -> x.isShowing());
			fieldAfter(e[0], "File Name: ").setText("/data/emp.csv");
			e[0].ui_CompUploadPassword.setText("pw2");
		});
		// the short name is missing: marked, nothing saved
		click(d.getContentPane(), "Add Device");
		// A yellow background marks the empty short name; the dialog stays open and nothing is
		// sent.
		waitFor("marked", 5000, () -> Color.YELLOW.equals(e[0].ui_CompUploadShortName.getBackground()));
		assertTrue(d.isShowing());
		SwingUtilities.invokeAndWait(() -> e[0].ui_CompUploadShortName.setText("EMPCO"));
		click(d.getContentPane(), "Add Device");
		waitForReceived("Terminal.ExtraInfo.EMPUPLOAD_COMP_SHORT_NAME=EMPCO", 10000);
		String[] saved = { "UPLOAD_PWD=pw2", "FILE_NAME=/data/emp.csv", "FILE_LOCATION=LOCAL", "SCHEDULER_TYPE=INTERVAL", "FILE_TYPE=0" };
		for (String s : saved)
			assertTrue(UploadTest.sent("UPDATED_DEVICE_INFO", "Terminal.ExtraInfo.EMPUPLOAD_" + s), s);
		// No import processor was chosen in this dialog, so the saved employee upload settings
		// must not carry processor 7.
		assertFalse(received().contains("EMPUPLOAD_IMPORT_PROC_ID=7"));
	}
}
