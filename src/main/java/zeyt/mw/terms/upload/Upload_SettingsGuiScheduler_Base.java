package zeyt.mw.terms.upload;

import java.awt.Color;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;
import zeyt.mw.Message;
import zeyt.mw.terms.forms.Form_FtpFile;
import zeyt.mw.terms.forms.Form_LocalFile;
import zeyt.mw.terms.forms.Form_Scheduler;
import zeyt.mw.terms.forms.Form_Scheduler_Upload;
import zeyt.mw.terms.forms.Form_SftpFile;
import zeyt.mw.terms.gui.SettingsGuiScheduler_Base;
import zeyt.mw.terms.upload.forms.Form_FtpFile_Upload;
import zeyt.mw.terms.upload.forms.Form_LocalFile_Upload;
import zeyt.mw.terms.upload.forms.Form_SftpFile_Upload;

/**
 * Settings panel for a file upload (Upload_Base): company short name and upload password, the
 * file type, optionally a batch import (import processor and conversion profile, listed by the
 * server), then the schedule and the Local / FTP / SFTP source over the upload forms.
 */
public class Upload_SettingsGuiScheduler_Base extends SettingsGuiScheduler_Base
{
	private static final long serialVersionUID = 6710318226437522614L;

	/**
	 * {stored _FILE_TYPE, label}. "0" is what an Excel file converted to CSV is sent as; "1" and
	 * "2" are the types whose non-CSV files are converted; "4" is never converted (Avaya).
	 */
	public static final String[][] DEFAULT_WITH_XML_FILE_TYPES = {
		{ "0", "CSV" }, { "1", "Excel" }, { "2", "Excel (Alternate)" }, { "3", "XML" } };
	public static final String[][] DEFAULT_WITH_XML_AND_AVAYA_FILE_TYPES = {
		{ "0", "CSV" }, { "1", "Excel" }, { "2", "Excel (Alternate)" }, { "3", "XML" }, { "4", "Avaya" } };

	protected final String[][] fileTypes;
	protected final boolean bBatchImport;

	protected JTextField ui_CompUploadShortName, ui_CompUploadPassword, ui_FilePreprocesserName;
	protected JComboBox<Item> ui_FileType, ui_ImportProc, ui_ConvProfile;

	/** A combo entry: the stored id and the shown name. */
	protected static class Item
	{
		final String id, name;
		Item(String id, String name)
		{
			this.id = id;
			this.name = name;
		}
		public String toString()
		{
			return name;
		}
	}

	public Upload_SettingsGuiScheduler_Base(String prefix, String[][] fileTypes, boolean bBatchImport)
	{
		super(prefix);
		this.fileTypes = fileTypes;
		this.bBatchImport = bBatchImport;
	}

	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew)
	{
		super.init(_hpMW, _devInfo, bAddNew);
		// The lists come with the next server reply into a device info that waits for them, so only
		// a device the program already holds can get them.
		if (bBatchImport && !bNew && hpMW.getWebAppsConnection() != null)
			requestBatchImportData();
	}

	protected void createCommonSettingsPanel()
	{
		ui_CompUploadShortName = addField("Company Short Name: ", new JTextField(devInfo.getValue(prefix + "_COMP_SHORT_NAME", "")));
		ui_CompUploadPassword = addField("Information Import Password: ", new JTextField(devInfo.getValue(prefix + "_UPLOAD_PWD", "")));
		ui_FileType = addField("File Type: ", new JComboBox<Item>());
		String fileType = devInfo.getValue(prefix + "_FILE_TYPE", fileTypes[0][0]);
		for (int i = 0; i < fileTypes.length; i++)
		{
			ui_FileType.addItem(new Item(fileTypes[i][0], fileTypes[i][1]));
			if (fileTypes[i][0].equals(fileType))
				ui_FileType.setSelectedIndex(i);
		}
		ui_FilePreprocesserName = addField("External Integration: ", new JTextField(devInfo.getValue(prefix + "_FILE_PREPROCESSER_NAME", "")));
		if (bBatchImport)
		{
			ui_ImportProc = addField("Import Processor: ", new JComboBox<Item>());
			ui_ConvProfile = addField("Conversion Profile: ", new JComboBox<Item>());
			fillList(ui_ImportProc, "", prefix + "_IMPORT_PROC_ID");
			fillList(ui_ConvProfile, "", prefix + "_CONV_PROFILE_ID");
		}
	}

	private <T extends java.awt.Component> T addField(String label, T field)
	{
		JLabel l = new JLabel(label);
		l.setSize(200, 20);
		l.setLocation(5, curTop);
		add(l);
		field.setSize(200, 20);
		field.setLocation(200, curTop);
		add(field);
		curTop += 25;
		return field;
	}

	/**
	 * Sets waitForResponse on the device info the program holds and asks the server for an update;
	 * WebAppsConnection.updateBatchImportData then stores the lists there and sets
	 * requestProcessed. A full update replaces the program's device infos, so a replaced one is
	 * armed again. The lists are filled when they came, or after a minute.
	 */
	protected void requestBatchImportData()
	{
		Thread t = new Thread("BatchImportData-" + devInfo.getId())
		{
			public void run()
			{
				MWDeviceInfo live = null;
				long end = System.currentTimeMillis() + 60000L;
				while (System.currentTimeMillis() < end)
				{
					MWDeviceInfo cur = hpMW.getMWDeviceInfo(devInfo.getId());
					if (cur != null && cur != live)
					{
						live = cur;
						live.setValue("requestProcessed", false);
						live.setValue("waitForResponse", true);
						hpMW.getWebAppsConnection().sendUrgentMessage(new Message(hpMW, "GET_SIMPLE_UPDATE"));
					}
					if (live != null && live.getValue("requestProcessed", false))
						break;
					try
					{
						sleep(200);
					}
					catch (InterruptedException e)
					{
						break;
					}
				}
				if (live == null)
					return;
				final MWDeviceInfo lists = live;
				lists.setValue("waitForResponse", false);
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						fillList(ui_ImportProc, lists.getValue("ImportProcessors", ""), prefix + "_IMPORT_PROC_ID");
						fillList(ui_ConvProfile, lists.getValue("ConvProfiles", ""), prefix + "_CONV_PROFILE_ID");
					}
				});
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/**
	 * list is a Map's text, "{id=name, id=name}". The blank entry means no batch import. The
	 * current choice (or else the stored id) stays selected, and is kept even when not listed.
	 */
	protected void fillList(JComboBox<Item> combo, String list, String key)
	{
		Item sel = (Item) combo.getSelectedItem();
		String id = sel != null ? sel.id : devInfo.getValue(key, "");
		combo.removeAllItems();
		combo.addItem(new Item("", ""));
		String s = list.trim();
		if (s.startsWith("{") && s.endsWith("}"))
			s = s.substring(1, s.length() - 1);
		boolean bFound = MWUtils.isBlank(id);
		for (String entry : s.split(", "))
		{
			int eq = entry.indexOf('=');
			if (eq > 0)
			{
				combo.addItem(new Item(entry.substring(0, eq), entry.substring(eq + 1)));
				bFound |= entry.substring(0, eq).equals(id);
			}
		}
		if (!bFound)
			combo.addItem(new Item(id, id));
		for (int i = 0; i < combo.getItemCount(); i++)
		{
			if (combo.getItemAt(i).id.equals(id))
				combo.setSelectedIndex(i);
		}
	}

	protected boolean validateUploadSettings()
	{
		boolean bOK = super.validateUploadSettings();
		JTextField[] required = { ui_CompUploadShortName, ui_CompUploadPassword };
		for (JTextField f : required)
		{
			boolean blank = MWUtils.isBlank(f.getText());
			f.setBackground(blank ? Color.YELLOW : Color.WHITE);
			bOK &= !blank;
		}
		return bOK;
	}

	public boolean doSave()
	{
		boolean bOK = super.doSave();
		if (bOK)
		{
			devInfo.setValue(prefix + "_COMP_SHORT_NAME", ui_CompUploadShortName.getText());
			devInfo.setValue(prefix + "_UPLOAD_PWD", ui_CompUploadPassword.getText());
			devInfo.setValue(prefix + "_FILE_TYPE", ((Item) ui_FileType.getSelectedItem()).id);
			devInfo.setValue(prefix + "_FILE_PREPROCESSER_NAME", ui_FilePreprocesserName.getText());
			if (bBatchImport)
			{
				devInfo.setValue(prefix + "_IMPORT_PROC_ID", ((Item) ui_ImportProc.getSelectedItem()).id);
				devInfo.setValue(prefix + "_CONV_PROFILE_ID", ((Item) ui_ConvProfile.getSelectedItem()).id);
			}
		}
		return bOK;
	}

	protected Form_Scheduler createScheduler(int top, boolean useSpecificTime)
	{
		return new Form_Scheduler_Upload(prefix, top, devInfo, useSpecificTime);
	}
	protected Form_LocalFile createLocalFile(int top)
	{
		return new Form_LocalFile_Upload(prefix, top, devInfo);
	}
	protected Form_FtpFile createFtpFile(int top)
	{
		return new Form_FtpFile_Upload(prefix, top, devInfo);
	}
	protected Form_SftpFile createSftpFile(int top)
	{
		return new Form_SftpFile_Upload(prefix, top, devInfo);
	}
}
