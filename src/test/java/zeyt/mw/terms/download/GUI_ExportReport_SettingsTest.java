/*
 * Opens the settings dialog of export device 75 from the main window and works it. The report list
 * is fetched twice, first with the company's WebServices value set to 0 and then to 1, and then
 * the chosen report, format and file name are saved. startProgram writes three saved reports with
 * two different owners and waits until the main window shows the device row. The dialog helper
 * polls the open windows for a dialog holding a given component type, closing message boxes and
 * returning their text, so each click is followed by a call that both waits and dismisses. After
 * saving, the test reads the device's properties file to check the stored values.
 */
package zeyt.mw.terms.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static zeyt.mw.MWTestSupport.*;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The export report's settings panel, opened from the main window's "Settings" button:
 * "Get Available Reports" against the stand-in's SOAP endpoint, then saving.
 */
public class GUI_ExportReport_SettingsTest
{
	@BeforeAll
	static void startProgram() throws Exception
	{
		start(data -> {
			writeProps(new File(data, "reports/101.properties"), "Category", "Payroll", "Name", "Hours", "SavedName", "Weekly Hours", "Owner", "ann");
			writeProps(new File(data, "reports/102.properties"), "Category", "Time Off", "Name", "Balances", "SavedName", "PTO Balances", "Owner", "ann");
			writeProps(new File(data, "reports/103.properties"), "Category", "Audit", "Name", "Changes", "SavedName", "Bob's Audit", "Owner", "bob",
					"OwnerFullName", "Bob Jones");
			addDevice(data, 75, 21, "Hours", "EXPORTREPORT_COMP_ID", "DEMO", "EXPORTREPORT_USER_LOGIN", "ann", "EXPORTREPORT_USER_PASSWORD", "secret",
					"EXPORTREPORT_REPORT_ID", "101", "EXPORTREPORT_REPORT_NAME", "Weekly Hours", "EXPORTREPORT_OUTPUT_SAVE_NAME", "hours.csv",
					"EXPORTREPORT_SCHEDULER_TYPE", "INTERVAL", "EXPORTREPORT_SAVE_DIRECTORY", new File("out").getAbsolutePath());
		});
		// The device row must exist before clickForDevice can find its Settings button.
		waitFor("window", 20000, () -> mw.getGUI() != null && mw.getGUI().isShowing() && deviceRow(75) >= 0);
	}

	/**
	 * Waits for a shown dialog holding c's type (or a message box), closes a message box and
	 * returns its message, or returns the dialog.
	 */
	static Object dialog(Class<? extends Component> c) throws Exception
	{
		// Holds the match found inside the polling lambda, which cannot assign to a local
		// variable.
		AtomicReference<JDialog> d = new AtomicReference<JDialog>();
		waitFor("dialog with " + c.getSimpleName(), 15000, () -> {
			for (Window w : Window.getWindows())
			{
				// Every showing dialog is checked on each pass; if several hold the type, the last
				// one listed is kept.
				if (w instanceof JDialog && w.isShowing() && find((JDialog) w, c, x -> true) != null)
					d.set((JDialog) w);
			}
			return d.get() != null;
		});
		// For other types the dialog is returned still open, so the caller can work inside it.
		if (c != JOptionPane.class)
			return d.get();
		Object msg = find(d.get(), JOptionPane.class, x -> true).getMessage();
		// Disposed on the event thread, and waited for, so the next click does not meet a message
		// box that is still open.
		SwingUtilities.invokeAndWait(() -> d.get().dispose());
		return msg;
	}

	static Properties load(File f) throws Exception
	{
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(f))
		{
			p.load(in);
		}
		return p;
	}

	static void setWebServices(String v) throws Exception
	{
		// Rewrites the company file in place. Other keys survive because the whole file is loaded
		// and stored back, though its comments and key order are not kept.
		File f = new File(dataDir, "company.properties");
		Properties p = load(f);
		p.setProperty("WebServices", v);
		try (FileOutputStream out = new FileOutputStream(f))
		{
			p.store(out, null);
		}
	}

	@Test
	void availableReportsAreListedAndSettingsSaved() throws Exception
	{
		clickForDevice(75, "Settings");
		JDialog settings = (JDialog) dialog(GUI_ExportReport_Settings.class);
		GUI_ExportReport_Settings panel = find(settings, GUI_ExportReport_Settings.class, x -> true);
		AbstractButton getReports = find(panel, AbstractButton.class, b -> "Get Available Reports".equals(b.getText()));

		setWebServices("0");
		// invokeLater lets the test thread go on into dialog() while the click handler shows its
		// message box; waiting for the click instead could block until that box is closed.
		SwingUtilities.invokeLater(() -> getReports.doClick());
		assertEquals("SOAP Premium Feature Is Not Enabled.", dialog(JOptionPane.class));

		setWebServices("1");
		SwingUtilities.invokeLater(() -> getReports.doClick());
		assertEquals("Report List Downloaded Successfully", dialog(JOptionPane.class));
		// only ann's own reports, sorted by category
		assertEquals(2, panel.cmbReportsAvailable.getItemCount());
		assertEquals("Weekly Hours", panel.cmbReportsAvailable.getItemAt(0).toString());
		// Items are report descriptors, and their id, not their displayed text, is what the save
		// writes as EXPORTREPORT_REPORT_ID.
		assertEquals("102", ((GUI_ExportReport_Settings.ReportDescriptor) panel.cmbReportsAvailable.getItemAt(1)).getId());

		// All three edits and the click run in one event-thread task, so the save sees the new
		// selection.
		SwingUtilities.invokeAndWait(() -> {
			panel.cmbReportsAvailable.setSelectedIndex(1);
			panel.cmbOutputFormat.setSelectedItem("XML");
			panel.txtOutputSaveName.setText("balances.xml");
			find(settings, AbstractButton.class, b -> "Save Settings".equals(b.getText())).doClick();
		});
		// The device file is read only after the server has received the new report id.
		waitFor("device saved on the server", 15000, () -> received().contains("EXPORTREPORT_REPORT_ID=102"));
		Properties p = load(new File(dataDir, "devices/75.properties"));
		assertEquals("PTO Balances", p.getProperty("ExtraInfo.EXPORTREPORT_REPORT_NAME"));
		assertEquals("XML", p.getProperty("ExtraInfo.EXPORTREPORT_OUTPUT_FORMAT"));
		assertEquals("balances.xml", p.getProperty("ExtraInfo.EXPORTREPORT_OUTPUT_SAVE_NAME"));
		// The scheduler type was left alone and keeps its value, and LOCAL is stored even though
		// the device was set up without a file location.
		assertEquals("INTERVAL", p.getProperty("ExtraInfo.EXPORTREPORT_SCHEDULER_TYPE"));
		assertEquals("LOCAL", p.getProperty("ExtraInfo.EXPORTREPORT_FILE_LOCATION"));
	}
}
