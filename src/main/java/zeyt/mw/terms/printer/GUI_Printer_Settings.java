/*
 * Swing settings panel for a printer device. init builds controls at fixed positions, then fills
 * them from the values stored in devInfo, or from defaults for a new device. doSave checks the
 * check interval and MICR size, and only when both pass writes every control's value back to
 * devInfo. Choosing a printer rebuilds both tray combos from that printer's media trays. Combos
 * are read and written through getSelectedItem and setSelectedItem, which turn null into an empty
 * string and append stored values that are not in the list. init must run before doSave, because
 * it sets hpMW and devInfo and creates every control.
 */
package zeyt.mw.terms.printer;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.attribute.standard.MediaTray;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.json.JSONArray;
import org.json.JSONObject;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWDeviceSettings;
import zeyt.mw.MWUtils;

public class GUI_Printer_Settings extends JPanel implements MWDeviceSettings {
	/**
	 * When true, init skips the stored values and applies defaults instead.
	 */
	private boolean bNew = false;
	private MWDeviceInfo devInfo;
	private JCheckBox chkSplitByDocument;
	private JCheckBox chkPrintChartAsImage;
	private JTextField txtCheckInterval;
	/**
	 * A combo of print service names, headed by an empty entry.
	 */
	private JComboBox txtPrinterName;
	private JTextField txtMICRSize;
	private JComboBox cmbDefaultTray;
	private JComboBox cmbSides;
	private JCheckBox chkAddEmptyPageAfterJob;
	private JComboBox cmbAddEmptyPageAfterJobTray;

	protected HandPunchMW hpMW;

	/**
	 * Rebuilds the printer list from the installed print services and restores the earlier choice;
	 * if that name is no longer installed, setSelectedItem appends it, so a saved printer is kept.
	 */
	private void updatePrinterList() {
		// get selected printer
		String sPrinter = getSelectedItem(txtPrinterName);

		// clear old items
		txtPrinterName.removeAllItems();

		// get printers list
		PrintService[] ps = PrinterJob.lookupPrintServices();

		// add empty just in case
		txtPrinterName.addItem("");
		// The empty first entry lets no printer be chosen and matches the blank that
		// getSelectedItem returns for a null selection.
		for (int i = 0; i < ps.length; i++) {
			String s = ps[i].getName();
			txtPrinterName.addItem(s);
		}

		setSelectedItem(txtPrinterName, sPrinter);
	}

	/**
	 * Refills both tray combos from the selected printer, each headed by an empty entry, and
	 * disables them when the printer reports no trays; plain setSelectedItem does not add a
	 * missing tray the way the helper does.
	 */
	private void updateDefaultTray() {
		String sPrinter = getSelectedItem(txtPrinterName);

		PrintService ps = PrinterUtils.getPrintService(sPrinter);
		MediaTray[] mt = PrinterUtils.getMediaTrays(ps);
		String s = getSelectedItem(cmbDefaultTray);
		cmbDefaultTray.removeAllItems();
		cmbDefaultTray.addItem("");
		for (int i = 0; i < mt.length; i++) {
			cmbDefaultTray.addItem(PrinterUtils.getMediaTrayName(mt[i]));
		}
		cmbDefaultTray.setSelectedItem(s);
		cmbDefaultTray.setEnabled(mt.length > 0);

		s = getSelectedItem(cmbAddEmptyPageAfterJobTray);
		cmbAddEmptyPageAfterJobTray.removeAllItems();
		cmbAddEmptyPageAfterJobTray.addItem("");
		for (int i = 0; i < mt.length; i++) {
			cmbAddEmptyPageAfterJobTray.addItem(PrinterUtils.getMediaTrayName(mt[i]));
		}
		cmbAddEmptyPageAfterJobTray.setSelectedItem(s);
		cmbAddEmptyPageAfterJobTray.setEnabled(mt.length > 0);

	}

	@Override
	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew) {
		hpMW = _hpMW;
		devInfo = _devInfo;
		bNew = bAddNew;

		// With no layout manager, every control is placed by the explicit sizes and locations in
		// createCommonSettingsPanel.
		setLayout(null);

		createCommonSettingsPanel();

		if (!bNew) {
			txtCheckInterval.setText(devInfo.getValue("PRINTER_CHECK_INTERVAL", ""));
			chkAddEmptyPageAfterJob.setSelected(devInfo.getValue("PRINTER_ADD_EMPTY_PAGE_AFTER_JOB", false));
			chkSplitByDocument.setSelected(devInfo.getValue("PRINTER_SPLIT_BY_DOCUMENT", false));
			// The same key is used in doSave, so both places must change together.
			chkPrintChartAsImage.setSelected(devInfo.getValue("PRINTER_CHAR_AS_IMAGE", false));

			String sPrinter = devInfo.getValue("PRINTER_NAME", "");
			// Choosing the printer fires the item listener, which rebuilds the tray lists first;
			// that is why the trays are restored only after this line.
			setSelectedItem(txtPrinterName, sPrinter);
			txtMICRSize.setText(devInfo.getValue("PRINTER_MICR_SIZE", "12.0"));
			String sDefaultTray = devInfo.getValue("PRINTER_MEDIA_TRAY_DEFAULT", "");
			setSelectedItem(cmbDefaultTray, sDefaultTray);
			// Index 0 is One Sided and 1 is Duplex; doSave stores the index as text.
			cmbSides.setSelectedIndex(devInfo.getValue("PRINTER_SIDES", 0));
			String sEmptyPageTray = devInfo.getValue("PRINTER_MEDIA_EMPTY_PAGE_TRAY", "");
			setSelectedItem(cmbAddEmptyPageAfterJobTray, sEmptyPageTray);
		} else {
			// The check interval is left blank, so doSave rejects it until the user enters a
			// value.
			txtMICRSize.setText("12.0");
			cmbSides.setSelectedIndex(0);
		}
	}

	@Override
	public boolean doSave() {
		boolean bOK = true;

		// Unparsable text becomes -1; anything below 1, such as "0" or "abc", is flagged yellow
		// and replaced with "1".
		int checkIntValue = MWUtils.parseInt(txtCheckInterval.getText(), -1);
		if (checkIntValue < 1) {
			bOK = false;
			txtCheckInterval.setBackground(Color.YELLOW);
			txtCheckInterval.setText("1");
		} else {
			txtCheckInterval.setBackground(Color.WHITE);
		}

		boolean bSplitByDocument = chkSplitByDocument.isSelected();
		boolean bAddEmptyPageAfterJob = chkAddEmptyPageAfterJob.isSelected();
		boolean bPrintChartAsImage = chkPrintChartAsImage.isSelected();

		// Unparsable text falls back to 12.0 and passes; a value such as "1.5" is below 2, so it
		// is replaced by 12 and flagged.
		float micrSize = MWUtils.parseFloat(txtMICRSize.getText(), 12.0f);
		if (micrSize < 2) {
			micrSize = 12;
			bOK = false;
			txtMICRSize.setBackground(Color.YELLOW);
		} else {
			txtMICRSize.setBackground(Color.WHITE);
		}
		// Writes the normalized float back, so "14" shows as "14.0" and is saved in that form.
		txtMICRSize.setText(String.valueOf(micrSize));

		// Nothing is stored unless both checks pass; the corrected values stay in the fields, so a
		// second save with them succeeds.
		if (bOK) {
			devInfo.setValue("PRINTER_CHAR_AS_IMAGE", bPrintChartAsImage);
			devInfo.setValue("PRINTER_SPLIT_BY_DOCUMENT", bSplitByDocument);
			devInfo.setValue("PRINTER_ADD_EMPTY_PAGE_AFTER_JOB", bAddEmptyPageAfterJob);
			devInfo.setValue("PRINTER_CHECK_INTERVAL", txtCheckInterval.getText());

			String sPrinter = getSelectedItem(txtPrinterName);
			devInfo.setValue("PRINTER_NAME", sPrinter);
			devInfo.setValue("PRINTER_MICR_SIZE", txtMICRSize.getText());
			String s = getSelectedItem(cmbDefaultTray);
			devInfo.setValue("PRINTER_MEDIA_TRAY_DEFAULT", s);
			devInfo.setValue("PRINTER_SIDES", String.valueOf(cmbSides.getSelectedIndex()));
			s = getSelectedItem(cmbAddEmptyPageAfterJobTray);
			devInfo.setValue("PRINTER_MEDIA_EMPTY_PAGE_TRAY", s);

			// Refreshes the stored list of installed printers on each successful save.
			updatePrinterList_Info();
		} else {
			java.awt.Toolkit.getDefaultToolkit().beep();
		}

		return bOK;
	}

	/**
	 * Rows are 25 px apart starting at y=5; labels sit at x=5 and are 130 wide, and full-width
	 * inputs run from x=130 to 420, so they are 290 wide.
	 */
	protected void createCommonSettingsPanel() {
		int ttlWidth = 420;

		int labelWidth = 130;
		int curTopLocal = 5;

		JLabel printernameLabel = new JLabel("Printer Name: ");
		printernameLabel.setSize(labelWidth, 20);
		printernameLabel.setLocation(5, curTopLocal);
		add(printernameLabel);

		txtPrinterName = new JComboBox();
		// Filled before the listener is attached, so this first fill does not call
		// updateDefaultTray while the tray combos are still unset.
		updatePrinterList();
		txtPrinterName.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				updateDefaultTray();
			}
		});
		txtPrinterName.setSize(ttlWidth - labelWidth, 20);
		txtPrinterName.setLocation(labelWidth, curTopLocal);
		add(txtPrinterName);

		curTopLocal += 25;
		JButton jButtonFindPrinter = new JButton("Find");
		// Right-aligned under the printer combo: 130 + 290 - 70 puts the button at x=350.
		jButtonFindPrinter.setBounds(txtPrinterName.getLocation().x + txtPrinterName.getWidth() - 70, curTopLocal, 70, 20);
		add(jButtonFindPrinter);

		jButtonFindPrinter.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				PrinterJob pjob = PrinterJob.getPrinterJob();
				// Only a confirmed dialog changes the choice; selecting its printer fires the
				// listener, so the trays refresh as well.
				if (pjob.printDialog()) {
					setSelectedItem(txtPrinterName, pjob.getPrintService().getName());

				}
			}
		});

		curTopLocal += 25;
		cmbDefaultTray = new JComboBox();
		cmbDefaultTray.setSize(ttlWidth - labelWidth, 20);
		cmbDefaultTray.setLocation(labelWidth, curTopLocal);
		add(cmbDefaultTray);

		JLabel defaultTrayLabel = new JLabel("Default Tray:");
		defaultTrayLabel.setSize(labelWidth, 20);
		defaultTrayLabel.setLocation(5, curTopLocal);
		add(defaultTrayLabel);

		curTopLocal += 25;

		cmbSides = new JComboBox();
		cmbSides.setSize(ttlWidth - labelWidth, 20);
		cmbSides.setLocation(labelWidth, curTopLocal);
		cmbSides.addItem("One Sided");
		cmbSides.addItem("Duplex");
		add(cmbSides);

		JLabel defaultSidesLabel = new JLabel("Sides:");
		defaultSidesLabel.setSize(labelWidth, 20);
		defaultSidesLabel.setLocation(5, curTopLocal);
		add(defaultSidesLabel);

		curTopLocal += 25;

		JLabel checkIntLabel = new JLabel("Check Interval (Min): ");
		checkIntLabel.setSize(labelWidth, 20);
		checkIntLabel.setLocation(5, curTopLocal);
		add(checkIntLabel);

		txtCheckInterval = new javax.swing.JTextField();
		txtCheckInterval.setSize(30, 20);
		txtCheckInterval.setLocation(labelWidth, curTopLocal);
		add(txtCheckInterval);

		curTopLocal += 25;

		JLabel micrLabel = new JLabel("MICR Size: ");
		micrLabel.setSize(labelWidth, 20);
		micrLabel.setLocation(5, curTopLocal);
		add(micrLabel);

		txtMICRSize = new javax.swing.JTextField();
		txtMICRSize.setSize(35, 20);
		txtMICRSize.setLocation(labelWidth, curTopLocal);
		add(txtMICRSize);

		curTopLocal += 25;

		chkSplitByDocument = new JCheckBox();
		chkSplitByDocument.setSize(30, 20);
		chkSplitByDocument.setLocation(5, curTopLocal);
		add(chkSplitByDocument);

		JLabel splitByDocumentLabel = new JLabel("Create Print Job Per Document");
		splitByDocumentLabel.setSize(200, 20);
		splitByDocumentLabel.setLocation(35, curTopLocal);
		add(splitByDocumentLabel);

		curTopLocal += 25;

		chkPrintChartAsImage = new JCheckBox();
		chkPrintChartAsImage.setSize(30, 20);
		chkPrintChartAsImage.setLocation(5, curTopLocal);
		add(chkPrintChartAsImage);

		JLabel printChartAsImageLabel = new JLabel("Print Chart As Image");
		printChartAsImageLabel.setSize(200, 20);
		printChartAsImageLabel.setLocation(35, curTopLocal);
		add(printChartAsImageLabel);

		curTopLocal += 25;

		chkAddEmptyPageAfterJob = new JCheckBox();
		chkAddEmptyPageAfterJob.setSize(30, 20);
		chkAddEmptyPageAfterJob.setLocation(5, curTopLocal);
		add(chkAddEmptyPageAfterJob);

		JLabel chkAddEmptyPageAfterJobLabel = new JLabel("Add Empty Page After Job");
		chkAddEmptyPageAfterJobLabel.setSize(200, 20);
		chkAddEmptyPageAfterJobLabel.setLocation(35, curTopLocal);
		add(chkAddEmptyPageAfterJobLabel);

		curTopLocal += 25;

		cmbAddEmptyPageAfterJobTray = new JComboBox();
		cmbAddEmptyPageAfterJobTray.setSize(ttlWidth - labelWidth, 20);
		cmbAddEmptyPageAfterJobTray.setLocation(labelWidth, curTopLocal);
		add(cmbAddEmptyPageAfterJobTray);

		JLabel addEmptyPageTrayLabel = new JLabel("Empty Page Tray:");
		addEmptyPageTrayLabel.setSize(labelWidth, 20);
		addEmptyPageTrayLabel.setLocation(5, curTopLocal);
		add(addEmptyPageTrayLabel);
	}

	/**
	 * Selects the entry equal to s, with null treated as ""; if nothing matches, s is appended and
	 * selected, so a stored tray such as "Tray 3" that the printer lacks still shows.
	 */
	private void setSelectedItem(JComboBox c, String s) {
		if (s == null) {
			s = "";
		}
		for (int i = 0; i < c.getItemCount(); i++) {
			Object o = c.getItemAt(i);
			if (s.equals(o)) {
				c.setSelectedIndex(i);
				return;
			}
		}
		c.addItem(s);
		c.setSelectedItem(s);
	}

	/**
	 * Never returns null, so callers can store the result directly.
	 */
	private String getSelectedItem(JComboBox c) {
		Object o = c.getSelectedItem();
		if (o == null) {
			return "";
		}
		return o.toString();
	}

	/**
	 * Builds a JSON array with one object per installed print service, holding its Name and an
	 * empty MediaTrays array, and stores the text under PRINTER_LIST; log entries bracket the
	 * work.
	 */
	public void updatePrinterList_Info() {

		hpMW.getLog().log("Printer Settings", "Getting Info");

		JSONArray o = new JSONArray();
		PrintService[] psList = PrinterJob.lookupPrintServices();

		for (int i = 0; i < psList.length; i++) {

			JSONObject jPrinter = new JSONObject();
			JSONArray jMediaTrays = new JSONArray();

			o.put(jPrinter);
			jPrinter.put("Name", psList[i].getName());
			jPrinter.put("MediaTrays", jMediaTrays);
		}
		String s = o.toString();
		devInfo.setValue("PRINTER_LIST", s);

		hpMW.getLog().log("Printer Settings", "Done Getting Info");

	}
}
