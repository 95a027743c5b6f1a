package zeyt.mw.terms.gui;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWDeviceSettings;
import zeyt.mw.terms.forms.Form_FtpFile;
import zeyt.mw.terms.forms.Form_LocalFile;
import zeyt.mw.terms.forms.Form_Scheduler;
import zeyt.mw.terms.forms.Form_SftpFile;

/**
 * Settings panel base for a scheduled device: the subclass's common fields on top, then the
 * schedule choice (_SCHEDULER_TYPE INTERVAL or SPECIFIC) and the file location choice
 * (_FILE_LOCATION LOCAL, FTP or SFTP) over the forms panels. Every key starts with prefix.
 */
public abstract class SettingsGuiScheduler_Base extends JPanel implements MWDeviceSettings
{
	private static final long serialVersionUID = -4410538846203558131L;

	protected String prefix;
	protected HandPunchMW hpMW;
	protected MWDeviceInfo devInfo;
	protected boolean bNew = false;
	protected int curTop = 5;

	protected JRadioButton intervalButton, specificButton;
	protected Form_Scheduler intervalScheduler, specificScheduler;
	protected JRadioButton localFileButton, ftpFileButton, sftpFileButton;
	protected Form_LocalFile localFilePanel;
	protected Form_FtpFile ftpFilePanel;
	protected Form_SftpFile sftpFilePanel;

	public SettingsGuiScheduler_Base(String prefix)
	{
		this.prefix = prefix;
	}

	/**
	 * createCommonSettingsPanel runs first and leaves curTop at its next free row; the schedule
	 * and location rows follow, each with its sub-panels sharing one top, only one visible.
	 */
	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew)
	{
		hpMW = _hpMW;
		devInfo = _devInfo;
		bNew = bAddNew;
		setLayout(null);

		createCommonSettingsPanel();

		intervalButton = addChoice("Schedule: ", "Interval", "Specific Time", null);
		specificButton = lastButton;
		intervalScheduler = createScheduler(curTop, false);
		specificScheduler = createScheduler(curTop, true);
		add(intervalScheduler.getPanel());
		add(specificScheduler.getPanel());
		intervalScheduler.getValues();
		specificScheduler.getValues();
		curTop += 105;
		boolean spec = "SPECIFIC".equals(devInfo.getValue(prefix + "_SCHEDULER_TYPE", "INTERVAL"));
		(spec ? specificButton : intervalButton).setSelected(true);
		showPanels();

		localFileButton = addChoice("File Location: ", "Local", "FTP", "SFTP");
		ftpFileButton = middleButton;
		sftpFileButton = lastButton;
		localFilePanel = createLocalFile(curTop);
		ftpFilePanel = createFtpFile(curTop);
		sftpFilePanel = createSftpFile(curTop);
		add(localFilePanel.getPanel());
		add(ftpFilePanel.getPanel());
		add(sftpFilePanel.getPanel());
		localFilePanel.getValues();
		ftpFilePanel.getValues();
		sftpFilePanel.getValues();
		String location = devInfo.getValue(prefix + "_FILE_LOCATION", "LOCAL");
		("FTP".equals(location) ? ftpFileButton : "SFTP".equals(location) ? sftpFileButton : localFileButton).setSelected(true);
		showPanels();
		curTop += 300;
		setPreferredSize(new Dimension(440, curTop));
	}

	private JRadioButton middleButton, lastButton;

	/**
	 * One row at curTop: a label and two or three radio buttons in one group, each showing the
	 * matching sub-panel. Returns the first button; the others are left in middleButton/lastButton.
	 */
	private JRadioButton addChoice(String label, String... names)
	{
		JLabel l = new JLabel(label);
		l.setSize(120, 20);
		l.setLocation(5, curTop);
		add(l);
		ButtonGroup group = new ButtonGroup();
		JRadioButton[] buttons = new JRadioButton[3];
		int curLeft = 125;
		for (int i = 0; i < names.length && names[i] != null; i++)
		{
			buttons[i] = new JRadioButton(names[i]);
			buttons[i].setSize(110, 20);
			buttons[i].setLocation(curLeft, curTop);
			buttons[i].addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					showPanels();
				}
			});
			group.add(buttons[i]);
			add(buttons[i]);
			curLeft += 110;
		}
		middleButton = buttons[1];
		lastButton = buttons[names[2] == null ? 1 : 2];
		curTop += 25;
		return buttons[0];
	}

	protected void showPanels()
	{
		intervalScheduler.setVisibility(intervalButton.isSelected());
		specificScheduler.setVisibility(specificButton.isSelected());
		if (localFileButton == null || localFilePanel == null)
			return;
		localFilePanel.setVisibility(localFileButton.isSelected());
		ftpFilePanel.setVisibility(ftpFileButton.isSelected());
		sftpFilePanel.setVisibility(sftpFileButton.isSelected());
	}

	protected Form_Scheduler createScheduler(int top, boolean useSpecificTime)
	{
		return new Form_Scheduler(prefix, top, devInfo, useSpecificTime);
	}
	protected Form_LocalFile createLocalFile(int top)
	{
		return new Form_LocalFile(prefix, top, devInfo);
	}
	protected Form_FtpFile createFtpFile(int top)
	{
		return new Form_FtpFile(prefix, top, devInfo);
	}
	protected Form_SftpFile createSftpFile(int top)
	{
		return new Form_SftpFile(prefix, top, devInfo);
	}

	/**
	 * Writes nothing unless every check passes; then the selected schedule and location forms
	 * write their keys along with _SCHEDULER_TYPE and _FILE_LOCATION. A failure beeps.
	 */
	public boolean doSave()
	{
		boolean bOK = validateUploadSettings();
		if (bOK)
		{
			devInfo.setValue(prefix + "_SCHEDULER_TYPE", specificButton.isSelected() ? "SPECIFIC" : "INTERVAL");
			(specificButton.isSelected() ? specificScheduler : intervalScheduler).writeValues();
			if (ftpFileButton.isSelected())
			{
				devInfo.setValue(prefix + "_FILE_LOCATION", "FTP");
				ftpFilePanel.writeValues();
			}
			else if (sftpFileButton.isSelected())
			{
				devInfo.setValue(prefix + "_FILE_LOCATION", "SFTP");
				sftpFilePanel.writeValues();
			}
			else
			{
				devInfo.setValue(prefix + "_FILE_LOCATION", "LOCAL");
				localFilePanel.writeValues();
			}
		}
		else
			Toolkit.getDefaultToolkit().beep();
		return bOK;
	}

	/**
	 * Checks the selected schedule form and the selected location form only.
	 */
	protected boolean validateUploadSettings()
	{
		boolean bOK = (specificButton.isSelected() ? specificScheduler : intervalScheduler).checkValues();
		if (ftpFileButton.isSelected())
			bOK &= ftpFilePanel.checkValues();
		else if (sftpFileButton.isSelected())
			bOK &= sftpFilePanel.checkValues();
		else
			bOK &= localFilePanel.checkValues();
		return bOK;
	}

	/**
	 * The subclass adds its own fields from the top and sets curTop to the next free row.
	 */
	protected abstract void createCommonSettingsPanel();
}
