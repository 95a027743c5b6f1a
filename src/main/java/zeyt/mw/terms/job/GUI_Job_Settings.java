/*
 * Settings panel for a job device: it shows seven text fields and maps each to a devInfo key made
 * of the JOB_ prefix plus a fixed suffix. init must run first, because it creates the fields
 * through createMainPanel and then either loads the stored values or, for a new device, fills
 * blanks and defaults. doSave later copies every field back under the same keys. Nothing is parsed
 * or range-checked here, so numbers such as the port are stored as the raw text typed.
 */
package zeyt.mw.terms.job;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWDeviceSettings;

public class GUI_Job_Settings extends JPanel implements MWDeviceSettings {
	private static final long serialVersionUID = 4898254454988414776L;

	/**
	 * Set by init from bAddNew; it decides whether the fields get defaults or the stored values.
	 */
	protected boolean bNew = false;
	protected MWDeviceInfo devInfo;

	protected JTextField fldCompanyName;

	protected JTextField fldCompanyPassword;

	protected JTextField fldJobType;

	protected JTextField fldJobQueueName;

	protected JTextField fldNumJobs;

	protected JTextField fldNumThreads;

	protected JTextField forceJobPort;

	/**
	 * Same prefix as Job.CONFIG_PREFIX; the keys written here are the ones Job reads, for example
	 * JOB_LOCAL_PORT, which Job.init uses to decide whether to open its listening port.
	 */
	public static final String CONFIG_PREFIX = "JOB_";

	@Override
	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew) {
		devInfo = _devInfo;
		bNew = bAddNew;

		// Null layout: the rows placed by createMainPanel use absolute positions inside a
		// preferred area of 320x470.
		setLayout(null);
		setPreferredSize(new Dimension(320, 470));

		createMainPanel();

		// Existing device: each field falls back to an empty string when its key is absent.
		if (!bNew) {
			fldCompanyName.setText(devInfo.getValue(CONFIG_PREFIX + "COMPANY_NAME", ""));
			fldCompanyPassword.setText(devInfo.getValue(CONFIG_PREFIX + "COMPANY_PASSWORD", ""));
			fldJobType.setText(devInfo.getValue(CONFIG_PREFIX + "JOB_TYPE", ""));
			fldJobQueueName.setText(devInfo.getValue(CONFIG_PREFIX + "JOB_QUEUE_NAME", ""));
			fldNumJobs.setText(devInfo.getValue(CONFIG_PREFIX + "NUM_JOBS", ""));
			fldNumThreads.setText(devInfo.getValue(CONFIG_PREFIX + "NUM_THREADS", ""));
			forceJobPort.setText(devInfo.getValue(CONFIG_PREFIX + "LOCAL_PORT", ""));
		} else {
			fldCompanyName.setText("");
			fldCompanyPassword.setText("");
			fldJobType.setText("");
			fldJobQueueName.setText("");
			// New-device defaults are one job, one thread and port 7575; a positive LOCAL_PORT is
			// what makes Job.init start its listener.
			fldNumJobs.setText("1");
			fldNumThreads.setText("1");
			forceJobPort.setText("7575");
		}
	}

	@Override
	public boolean doSave() {
		boolean bOK = true;

		if (bOK) {
			devInfo.setValue(CONFIG_PREFIX + "COMPANY_NAME", fldCompanyName.getText());
			devInfo.setValue(CONFIG_PREFIX + "COMPANY_PASSWORD", fldCompanyPassword.getText());
			devInfo.setValue(CONFIG_PREFIX + "JOB_TYPE", fldJobType.getText());
			devInfo.setValue(CONFIG_PREFIX + "JOB_QUEUE_NAME", fldJobQueueName.getText());
			devInfo.setValue(CONFIG_PREFIX + "NUM_JOBS", fldNumJobs.getText());
			devInfo.setValue(CONFIG_PREFIX + "NUM_THREADS", fldNumThreads.getText());
			devInfo.setValue(CONFIG_PREFIX + "LOCAL_PORT", forceJobPort.getText());
		} else {
			Toolkit.getDefaultToolkit().beep();
		}

		return bOK;
	}

	/**
	 * Lays out one row per field, 25 pixels apart starting at y = 5, with the label at x = 5 and
	 * the field at x = 120, so the seventh row sits at y = 155.
	 */
	protected void createMainPanel() {
		final int labelWidth = 120;
		final int fieldWidth = 120;
		final int fieldHeight = 20;
		int curTop = 5;

		{
			JLabel lblCompanyName = new JLabel("Company Name");
			lblCompanyName.setSize(labelWidth, fieldHeight);
			lblCompanyName.setLocation(5, curTop);
			add(lblCompanyName);

			fldCompanyName = new JTextField();
			fldCompanyName.setSize(fieldWidth, fieldHeight);
			fldCompanyName.setLocation(labelWidth, curTop);
			add(fldCompanyName);

			curTop += 25;
		}
		{
			JLabel lblCompanyPassword = new JLabel("Company Password");
			lblCompanyPassword.setSize(labelWidth, fieldHeight);
			lblCompanyPassword.setLocation(5, curTop);
			add(lblCompanyPassword);

			fldCompanyPassword = new JTextField();
			fldCompanyPassword.setSize(fieldWidth, fieldHeight);
			fldCompanyPassword.setLocation(labelWidth, curTop);
			add(fldCompanyPassword);

			curTop += 25;
		}
		{
			JLabel lblJobType = new JLabel("Job Type");
			lblJobType.setSize(labelWidth, fieldHeight);
			lblJobType.setLocation(5, curTop);
			add(lblJobType);

			fldJobType = new JTextField();
			fldJobType.setSize(fieldWidth, fieldHeight);
			fldJobType.setLocation(labelWidth, curTop);
			add(fldJobType);

			curTop += 25;
		}
		{
			JLabel lblJobQueueName = new JLabel("Job Queue Name");
			lblJobQueueName.setSize(labelWidth, fieldHeight);
			lblJobQueueName.setLocation(5, curTop);
			add(lblJobQueueName);

			fldJobQueueName = new JTextField();
			fldJobQueueName.setSize(fieldWidth, fieldHeight);
			fldJobQueueName.setLocation(labelWidth, curTop);
			add(fldJobQueueName);

			curTop += 25;
		}
		{
			JLabel lblNumJobs = new JLabel("# Jobs To Get");
			lblNumJobs.setSize(labelWidth, fieldHeight);
			lblNumJobs.setLocation(5, curTop);
			add(lblNumJobs);

			fldNumJobs = new JTextField();
			// The two count fields get narrower, right-aligned boxes.
			fldNumJobs.setSize(30, fieldHeight);
			fldNumJobs.setHorizontalAlignment(JTextField.RIGHT);
			fldNumJobs.setLocation(labelWidth, curTop);
			add(fldNumJobs);

			curTop += 25;
		}
		{
			JLabel lblNumThreads = new JLabel("# Threads");
			lblNumThreads.setSize(labelWidth, fieldHeight);
			lblNumThreads.setLocation(5, curTop);
			add(lblNumThreads);

			fldNumThreads = new JTextField();
			fldNumThreads.setSize(30, fieldHeight);
			fldNumThreads.setHorizontalAlignment(JTextField.RIGHT);
			fldNumThreads.setLocation(labelWidth, curTop);
			add(fldNumThreads);

			curTop += 25;
		}
		{
			JLabel ssPortLabel = new JLabel("Port To Wait On: ");
			ssPortLabel.setSize(labelWidth, 20);
			ssPortLabel.setLocation(5, curTop);
			add(ssPortLabel);

			forceJobPort = new JTextField();
			forceJobPort.setSize(50, 20);
			forceJobPort.setLocation(labelWidth, curTop);
			add(forceJobPort);

			curTop += 25;
		}
	}
}
