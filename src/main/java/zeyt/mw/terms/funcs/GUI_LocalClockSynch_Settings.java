/*
 * Edits the local clock synchronisation settings of one device. init builds a fixed-position form,
 * then either fills it from the stored device values or applies defaults. doSave validates the
 * form and writes the values back under the keys that LocalClockSynch reads when it checks the
 * time, so the interval and the drift limit are in minutes there. defaultURL must be set before
 * createMainPanel runs, because the URL combo's only entry is taken from it.
 */
package zeyt.mw.terms.funcs;

import java.awt.Color;
import java.awt.Toolkit;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWDeviceSettings;
import zeyt.mw.MWUtils;

public class GUI_LocalClockSynch_Settings extends JPanel implements MWDeviceSettings
{
	private static final long serialVersionUID = -7706771442389607067L;

	/**
	 * True when the panel edits a new device; stored values are then ignored and defaults fill the
	 * fields.
	 */
	protected boolean bNew = false;
	protected MWDeviceInfo devInfo;

	protected JTextField LocalClockSynch_CheckInterval;
	protected JRadioButton Type_NTP;
	protected JRadioButton Type_URL;
	protected JComboBox LocalClockSynch_NTP;
	protected JComboBox LocalClockSynch_URL;
	protected JTextField LocalClockSynch_MaxDrift;

	protected ButtonGroup Type;
	
	protected HandPunchMW hpMW;

	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew)
	{
		hpMW = _hpMW;

		// Set before createMainPanel, which adds this value as the URL combo's single item; the
		// path is the same one LocalClockSynch fetches.
		defaultURL = hpMW.getWebAppsConnection().getServerURL() + "/ta/CurrentTime.jsp";

		devInfo = _devInfo;

		bNew = bAddNew;

		// Absolute layout: createMainPanel places each component by an explicit size and location.
		setLayout(null);

		createMainPanel();
		if (!bNew)
		{
			LocalClockSynch_CheckInterval.setText(devInfo.getValue("LOCAL_CLOCK_SYNCH_CHECK_INTERVAL", ""));
			// A missing type counts as URL, so for a record without the key the URL radio ends up
			// selected and the NTP one does not.
			Type_URL.setSelected("URL".equals(devInfo.getValue("LOCAL_CLOCK_SYNCH_TYPE", "URL")));
			Type_NTP.setSelected("NTP".equals(devInfo.getValue("LOCAL_CLOCK_SYNCH_TYPE", "URL")));
			// Both combos are not editable, so a stored value that is not one of their items
			// leaves the current selection unchanged.
			LocalClockSynch_URL.setSelectedItem(devInfo.getValue("LOCAL_CLOCK_SYNCH_TIME_SERVER_URL", ""));
			LocalClockSynch_NTP.setSelectedItem(devInfo.getValue("LOCAL_CLOCK_SYNCH_TIME_SERVER_NTP", ""));
			LocalClockSynch_MaxDrift.setText(devInfo.getValue("LOCAL_CLOCK_SYNCH_MAX_DRIFT", ""));
		}
		else
		{
			loadDefaultValues();
		}
	}
	
	String defaultURL = "";

	/**
	 * Fills only fields that are still blank: 5 minutes between checks and a 15-minute correction
	 * limit, matching the fallbacks LocalClockSynch uses when the keys are absent.
	 */
	void loadDefaultValues()
	{
		if (MWUtils.isBlank(LocalClockSynch_CheckInterval.getText()))
			LocalClockSynch_CheckInterval.setText("5");
		
		if (MWUtils.isBlank(LocalClockSynch_URL.getSelectedItem()))
			LocalClockSynch_URL.setSelectedItem(defaultURL);

		if (MWUtils.isBlank(LocalClockSynch_NTP.getSelectedItem()))
			LocalClockSynch_URL.setSelectedItem(ntpServers[0]);
		
		if (MWUtils.isBlank(LocalClockSynch_MaxDrift.getText()))
			LocalClockSynch_MaxDrift.setText("15");
	}
	
	/**
	 * Validates every field before saving anything, so one bad field blocks the whole save. Each
	 * bad field turns yellow and each good one is reset to white. When any field fails, nothing is
	 * stored, the method beeps and it returns false.
	 */
	public boolean doSave()
	{
		boolean bOK = true;
		
		int checkIntValue = MWUtils.parseInt(LocalClockSynch_CheckInterval.getText(), -1);
		// Non-numeric text parses to -1, so blank text, letters and zero all fail: the interval
		// must be at least one minute.
		if (checkIntValue <= 0)
		{
			bOK = false;
			LocalClockSynch_CheckInterval.setBackground(Color.YELLOW);
			// Clearing the bad value leaves the yellow field empty for re-entry.
			LocalClockSynch_CheckInterval.setText("");
		}
		else
		{
			LocalClockSynch_CheckInterval.setBackground(Color.WHITE);
		}

		String timeServerURL = (String) LocalClockSynch_URL.getSelectedItem();
		// The URL and NTP choices are checked only for the selected source; the other one may stay
		// blank.
		if (Type_URL.isSelected() && MWUtils.isBlank(timeServerURL))
		{
			bOK = false;
			LocalClockSynch_URL.setBackground(Color.YELLOW);
		}
		else
		{
			LocalClockSynch_URL.setBackground(Color.WHITE);
		}

		String timeServerNTP = (String) LocalClockSynch_NTP.getSelectedItem();
		if (Type_NTP.isSelected() && MWUtils.isBlank(timeServerNTP))
		{
			bOK = false;
			LocalClockSynch_NTP.setBackground(Color.YELLOW);
		}
		else
		{
			LocalClockSynch_NTP.setBackground(Color.WHITE);
		}
		
		int maxDriftValue = MWUtils.parseInt(LocalClockSynch_MaxDrift.getText(), -1);
		// Zero passes here, and LocalClockSynch treats a zero limit as no drift check at all. For
		// example, "0" lets any correction through, while "15" rejects gaps over 900000 ms.
		if (maxDriftValue < 0)
		{
			bOK = false;
			LocalClockSynch_MaxDrift.setBackground(Color.YELLOW);
			LocalClockSynch_MaxDrift.setText("");
		}
		else
		{
			LocalClockSynch_MaxDrift.setBackground(Color.WHITE);
		}
		
		if (bOK)
		{
			devInfo.setValue("LOCAL_CLOCK_SYNCH_CHECK_INTERVAL", LocalClockSynch_CheckInterval.getText());
			// Stored as NTP only if that radio is on, otherwise as URL, including when neither
			// radio is selected.
			devInfo.setValue("LOCAL_CLOCK_SYNCH_TYPE", Type_NTP.isSelected()?"NTP":"URL");
			devInfo.setValue("LOCAL_CLOCK_SYNCH_TIME_SERVER_URL", (String)LocalClockSynch_URL.getSelectedItem());
			devInfo.setValue("LOCAL_CLOCK_SYNCH_TIME_SERVER_NTP", (String)LocalClockSynch_NTP.getSelectedItem());
			devInfo.setValue("LOCAL_CLOCK_SYNCH_MAX_DRIFT", LocalClockSynch_MaxDrift.getText());
		}
		else
			Toolkit.getDefaultToolkit().beep();
		
		return bOK;
	}

	/**
	 * Rows are 25 px apart, starting at top 5: interval, max drift, URL source, NTP source. Each
	 * radio sits at x 5 with its label at x 25.
	 */
	protected void createMainPanel()
	{
		int labelWidth = 140;
		int curTop = 5;
		JLabel LocalClockSynchChkInternalLabel = new JLabel("Check Interval (Min): ");
		LocalClockSynchChkInternalLabel.setSize(labelWidth, 20);
		LocalClockSynchChkInternalLabel.setLocation(5, curTop);
		add(LocalClockSynchChkInternalLabel);

		LocalClockSynch_CheckInterval = new JTextField();
		LocalClockSynch_CheckInterval.setSize(30, 20);
		LocalClockSynch_CheckInterval.setLocation(labelWidth, curTop);
		add(LocalClockSynch_CheckInterval);
		
		curTop += 25;
		JLabel LocalClockSynch_MaxDriftLabel = new JLabel("Max Allowed Correction (Min):");
		LocalClockSynch_MaxDriftLabel.setSize(labelWidth + 50, 20);
		LocalClockSynch_MaxDriftLabel.setLocation(5, curTop);
		add(LocalClockSynch_MaxDriftLabel);

		LocalClockSynch_MaxDrift = new JTextField();
		LocalClockSynch_MaxDrift.setSize(50, 20);
		LocalClockSynch_MaxDrift.setLocation(labelWidth + 50, curTop);
		add(LocalClockSynch_MaxDrift);

		curTop += 25;
		// Both radios join this group, so selecting one clears the other.
		Type = new ButtonGroup();
		Type_URL = new JRadioButton();
		Type_URL.setSize(20, 20);
		Type_URL.setLocation(5, curTop);
		add(Type_URL);

		JLabel LocalClockSynch_URLLabel = new JLabel("Time Server (URL): ");
		LocalClockSynch_URLLabel.setSize(labelWidth, 20);
		LocalClockSynch_URLLabel.setLocation(25, curTop);
		add(LocalClockSynch_URLLabel);

		LocalClockSynch_URL = new JComboBox();
		LocalClockSynch_URL.setEditable(false);
		LocalClockSynch_URL.setSize(280, 20);
		LocalClockSynch_URL.setLocation(labelWidth + 10, curTop);
		LocalClockSynch_URL.addItem(defaultURL);
		add(LocalClockSynch_URL);
		Type.add(Type_URL);
		
		curTop += 25;
		Type_NTP = new JRadioButton();
		Type_NTP.setSize(20, 20);
		Type_NTP.setLocation(5, curTop);
		add(Type_NTP);
		Type.add(Type_NTP);

		JLabel LocalClockSynch_NTPLabel = new JLabel("Time Server (NTP): ");
		LocalClockSynch_NTPLabel.setSize(labelWidth, 20);
		LocalClockSynch_NTPLabel.setLocation(25, curTop);
		add(LocalClockSynch_NTPLabel);

		LocalClockSynch_NTP = new JComboBox();
		LocalClockSynch_NTP.setEditable(false);
		LocalClockSynch_NTP.setSize(280, 20);
		LocalClockSynch_NTP.setLocation(labelWidth + 10, curTop);
		// The NTP combo offers exactly the entries of ntpServers, in order.
		for (int i = 0; i < ntpServers.length; i++)
			LocalClockSynch_NTP.addItem(ntpServers[i]);
		add(LocalClockSynch_NTP);
	}

	final static String[] ntpServers =
	{
	    "time-a.nist.gov",
	    "time-b.nist.gov",
	    "time-a.timefreq.bldrdoc.gov",
	    "time-b.timefreq.bldrdoc.gov",
	    "time-c.timefreq.bldrdoc.gov",
	    "utcnist.colorado.edu",
	    "time.nist.gov",
	    "time-nw.nist.gov",
	    "nist1.symmetricom.com",
	    "nist1-dc.WiTime.net",
	    "nist1-ny.WiTime.net",
	    "nist1-sj.WiTime.net",
	    "nist1.columbiacountyga.gov",
	    "nist.expertsmi.com"
	};

}
