/*
 * A Swing settings panel, laid out with absolute positions, edits document-upload options held in
 * an MWDeviceInfo under keys built from a prefix. init builds the common fields, then the
 * local/FTP radio row, then both source sub-panels at one shared offset. When editing an existing
 * entry it loads the stored values, and it always shows the sub-panel that matches the stored
 * location. doSave checks the fields, marks blanks yellow, and writes back only if every check
 * passes; otherwise it beeps. The shared curTop carries the next free y offset from
 * createCommonSettingsPanel to createFileSourceOption to the sub-panels, so init must call them in
 * that order.
 */
package zeyt.mw.terms.upload;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWDeviceSettings;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.terms.forms.Form_FtpFile;

public abstract class GUI_CompanyDocumentUpload_Settings_Base
	extends JPanel implements MWDeviceSettings
{
	private static final long serialVersionUID = 3897751044124379467L;

	protected boolean bNew = false;
	protected MWDeviceInfo devInfo;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;

	// Settings
	protected JTextField
		ui_CompUploadShortName,
		ui_CompUploadPassword;
	protected JComboBox
		ui_Type;
	/**
	 * These are parallel arrays: combo index i shows _Types[i] and stores _TypesMessageValues[i].
	 * Choosing "Tax Document" (index 2) stores TAX_DOCUMENT, while the blank index 0 is rejected
	 * by doSave.
	 */
	private final String[]
	     _Types = { "", "Company Document", "Tax Document" },
	     _TypesMessageValues = { "", "HR_DOCUMENT", "TAX_DOCUMENT" };
	protected JTextField
		ui_DocumentCategory,
		ui_DocumentType,
		ui_FileNameInputPattern,
		ui_DocumentNameOutputPattern;

	// file location and upload option.
	protected String fileLocation;
	protected JRadioButton localFileButton;
	protected JRadioButton ftpFileButton;
	protected ButtonGroup saveLocation;
	protected Form_Local localDirectoryPanel;
	protected Form_FtpFile ftpDirectoryPanel;

	/**
	 * Sub-panel that edits one local directory, stored under fieldName + "_LOCAL_DIRECTORY".
	 * getPanel must run before the other methods, because it creates localDirectoryName and
	 * localFilePanel.
	 */
	private class Form_Local extends JPanel
	{
		protected MWDeviceInfo devInfo;
		protected String fieldName;
		protected JFileChooser fileChooser;
		protected JTextField localDirectoryName;
		protected JPanel localFilePanel;
		protected int curTop;

		public Form_Local(String field, int top, MWDeviceInfo _devInfo)
		{
			init(field, top, _devInfo);
		}
		protected void init(String field, int top, MWDeviceInfo _devInfo)
		{
			fieldName = field;
			curTop = top;
			devInfo = _devInfo;
		}
		public JPanel getPanel()
		{
			int
				labelWidth = 200,
				curTopLocal = 5;

			localFilePanel = new JPanel();
			// The panel is placed at the curTop passed at construction, so it sits just below the
			// source radio row.
			localFilePanel.setSize(400, 250);
			localFilePanel.setLocation(0, curTop);
			// add field directory for file upload.
			JLabel fileNameLabel = new JLabel("Directory Name: ");
			fileNameLabel.setSize(labelWidth, 20);
			fileNameLabel.setLocation(5, curTopLocal);
			localFilePanel.add(fileNameLabel);
			localDirectoryName = new JTextField();
			localDirectoryName.setSize(200, 20);
			localDirectoryName.setLocation(labelWidth, curTopLocal);
			localFilePanel.add(localDirectoryName);

			curTopLocal += 25;
			// browser button.
			fileChooser = new JFileChooser();
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			JButton browseButton = new JButton("Browse");
			browseButton.setSize(80, 20);
			browseButton.setLocation(labelWidth, curTopLocal);
			browseButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					String previousFilename = localDirectoryName.getText();
					// Browsing starts from the previous entry. If that entry is not a directory,
					// its parent is used instead. getParentFile can return null for a bare name,
					// so the null check keeps the chooser's default folder in that case.
					if (!MWUtils.isBlank(previousFilename))
					{
						File file = new File(previousFilename);
						if (!file.isDirectory())
							file = file.getParentFile();
						if (file != null)
							fileChooser.setCurrentDirectory(file);
					}
					int returnVal = fileChooser.showOpenDialog(Form_Local.this);
					if (returnVal == JFileChooser.APPROVE_OPTION)
					{
						String filename = fileChooser.getSelectedFile().getAbsolutePath();
						localDirectoryName.setText(filename);
					}
				}
			});
			localFilePanel.add(browseButton);

			curTopLocal += 25;
			// A null layout keeps the absolute sizes and locations set above; a layout manager
			// would override them.
			localFilePanel.setLayout(null);
			return localFilePanel;
		}
		public void getValues()
		{
			localDirectoryName.setText(devInfo.getValue(fieldName + "_LOCAL_DIRECTORY", ""));
		}
		/**
		 * A blank directory fails and turns yellow; a filled one is reset to white, so an earlier
		 * highlight clears after a correction.
		 */
		public boolean checkValues()
		{
			boolean ok = true;
			if (MWUtils.isBlank(localDirectoryName.getText()))
			{
				ok = false;
				localDirectoryName.setBackground(Color.YELLOW);
			}
			else
				localDirectoryName.setBackground(Color.WHITE);
			return ok;
		}
		public void writeValues()
		{
			devInfo.setValue(fieldName + "_LOCAL_DIRECTORY", localDirectoryName.getText());
		}
		public void setVisibility(boolean visible)
		{
			localFilePanel.setVisible(visible);
		}
	}

	/**
	 * Shared y offset. Each layout step reads it to place its rows and then advances it for the
	 * next step.
	 */
	protected int curTop = 5;
	HandPunchMW hpMW;

	// Prefix of the keys stored in the device info
	private final String prefix;
	private final boolean isAdmin;

	/**
	 * prefix and isAdmin must be set here before init, because createCommonSettingsPanel and
	 * doSave branch on isAdmin and every stored key starts with prefix.
	 */
	public GUI_CompanyDocumentUpload_Settings_Base(String prefix, String logPrefix, boolean isAdmin)
	{
		this.prefix = prefix;
		this.isAdmin = isAdmin;
	}

	/**
	 * Call this once, before the panel is shown or doSave runs. It creates every field that doSave
	 * and showFileUploadPanel use.
	 */
	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew)
	{
		hpMW = _hpMW;
		devInfo = _devInfo;
		bNew = bAddNew;

		this.setLayout(null);
		mwLog = hpMW.getLog();
		mwPrefs = hpMW.getPreferences();
		this.setPreferredSize(new Dimension(320, 200));

		createCommonSettingsPanel();
		createFileSourceOption();

		// local file source panel.
		localDirectoryPanel = new Form_Local(prefix, curTop, devInfo);
		// The local and FTP panels are both placed at the same curTop and overlap. Only one is
		// made visible at a time below.
		add(localDirectoryPanel.getPanel());
		// ftp file source panel.
		ftpDirectoryPanel = new Form_FtpFile(prefix, curTop, devInfo);
		add(ftpDirectoryPanel.getPanel());
		// The null layout does not size this panel, so the preferred size is grown to cover
		// every child.
		Dimension prefSize = new Dimension(getPreferredSize());
		// For example, a child at x=200 with width 200 raises the width from 320 to 400.
		for (Component c : getComponents())
		{
			prefSize.width = Math.max(prefSize.width, c.getX() + c.getWidth());
			prefSize.height = Math.max(prefSize.height, c.getY() + c.getHeight());
		}
		this.setPreferredSize(prefSize);

		// For a new entry the fields stay empty. The file location is still read below and falls
		// back to LOCAL.
		if (!bNew)
		{
			// Short name and password are only edited when not admin
			if (!isAdmin)
			{
				ui_CompUploadShortName.setText(devInfo.getValue(prefix + "_COMP_SHORT_NAME", ""));
				ui_CompUploadPassword.setText(devInfo.getValue(prefix + "_UPLOAD_PWD", ""));
			}
			// Reverse lookup from the stored message value to a combo index. A missing or unknown
			// value leaves index 0, the blank entry, which doSave then rejects.
			int index = 0;
			String temp = devInfo.getValue(prefix + "_TYPE", "");
			for (int i=0; i<_TypesMessageValues.length; i++)
			{
				if (temp.equals(_TypesMessageValues[i]))
				{
					index = i;
					break;
				}
			}
			ui_Type.setSelectedIndex(index);
			ui_DocumentCategory.setText(devInfo.getValue(prefix + "_DOCUMENT_CATEGORY", ""));
			ui_DocumentType.setText(devInfo.getValue(prefix + "_DOCUMENT_TYPE", ""));
			// If admin, we allow direct editing of file pattern matching.
			if (isAdmin)
			{
				ui_FileNameInputPattern.setText(devInfo.getValue(prefix + "_FILE_NAME_INPUT_PATTERN", ""));
				ui_DocumentNameOutputPattern.setText(devInfo.getValue(prefix + "_DOCUMENT_NAME_OUTPUT_PATTERN", ""));
			}

			// get local and ftp data.
			localDirectoryPanel.getValues();
			ftpDirectoryPanel.getValues();
		}

		// display the file source panel.
		fileLocation = devInfo.getValue(prefix + "_FILE_LOCATION", "LOCAL");
		// Any stored value other than "LOCAL", such as "FTP", selects the FTP panel.
		if (fileLocation.equals("LOCAL"))
		{
			localFileButton.setSelected(true);
			ftpDirectoryPanel.setVisibility(false);
			localDirectoryPanel.setVisibility(true);
		}
		else
		{
			localDirectoryPanel.setVisibility(false);
			ftpDirectoryPanel.setVisibility(true);
			localFileButton.setSelected(false);
			ftpFileButton.setSelected(true);
		}
	}

	/**
	 * Every check runs without stopping at the first failure, so all invalid fields are
	 * highlighted in one pass.
	 */
	public boolean doSave()
	{
		// Check Save Fields
		boolean bOK = true;

		if (!isAdmin)
		{
			if (MWUtils.isBlank(ui_CompUploadShortName.getText()))
			{
				bOK = false;
				ui_CompUploadShortName.setBackground(Color.YELLOW);
			}
			else
				ui_CompUploadShortName.setBackground(Color.WHITE);
			if (MWUtils.isBlank(ui_CompUploadPassword.getText()))
			{
				bOK = false;
				ui_CompUploadPassword.setBackground(Color.YELLOW);
			}
			else
				ui_CompUploadPassword.setBackground(Color.WHITE);
		}
		// getSelectedIndex returns -1 when nothing is selected, so that case is tested before the
		// array is indexed.
		if (ui_Type.getSelectedIndex() == -1 || MWUtils.isBlank(_TypesMessageValues[ui_Type.getSelectedIndex()]))
		{
			bOK = false;
			ui_Type.setBackground(Color.YELLOW);
		}
		else
			ui_Type.setBackground(Color.WHITE);

		if (isAdmin)
		{
			if (MWUtils.isBlank(ui_FileNameInputPattern.getText()))
			{
				bOK = false;
				ui_FileNameInputPattern.setBackground(Color.YELLOW);
			}
			else
				ui_FileNameInputPattern.setBackground(Color.WHITE);
		}

		// file source validation.
		if (localFileButton.isSelected())
		{
			// Only the source that is currently selected is validated. The hidden panel's fields
			// may be blank.
			if (!localDirectoryPanel.checkValues())
				bOK = false;
		}
		else
		{
			if (!ftpDirectoryPanel.checkValues())
				bOK = false;
		}

		if (bOK)
		{
			if (!isAdmin)
			{
				devInfo.setValue(prefix + "_COMP_SHORT_NAME", ui_CompUploadShortName.getText());
				devInfo.setValue(prefix + "_UPLOAD_PWD", ui_CompUploadPassword.getText());
			}
			devInfo.setValue(prefix + "_TYPE", _TypesMessageValues[ui_Type.getSelectedIndex()]);
			devInfo.setValue(prefix + "_DOCUMENT_CATEGORY", ui_DocumentCategory.getText());
			devInfo.setValue(prefix + "_DOCUMENT_TYPE", ui_DocumentType.getText());

			if (isAdmin)
			{
				devInfo.setValue(prefix + "_FILE_NAME_INPUT_PATTERN", ui_FileNameInputPattern.getText());
				devInfo.setValue(prefix + "_DOCUMENT_NAME_OUTPUT_PATTERN", ui_DocumentNameOutputPattern.getText());
			}
			// Both sub-panels write their values whatever the selection, so the inactive source's
			// settings are kept for later switching.
			localDirectoryPanel.writeValues();
			ftpDirectoryPanel.writeValues();
			if (localFileButton.isSelected())
				devInfo.setValue(prefix + "_FILE_LOCATION", "LOCAL");
			else
				devInfo.setValue(prefix + "_FILE_LOCATION", "FTP");
		}
		else
			Toolkit.getDefaultToolkit().beep();

		return bOK;
	}

	/**
	 * Adds rows 25 pixels apart, with labels at x=5 and fields at x=200. For non-admin: short name
	 * at 5, password at 30, type at 55, category at 80, document type at 105. For admin: type at
	 * 5, category at 30, document type at 55, input pattern at 80, output pattern at 105. In both
	 * cases curTop ends at 130.
	 */
	protected void createCommonSettingsPanel()
	{
		int
			labelWidth = 200,
			curTopLocal = 5;

		// Short Name and Password
		if (!isAdmin)
		{
			JLabel uiUpdCompShortNameLabel = new JLabel("Company Short Name: ");
			uiUpdCompShortNameLabel.setSize(labelWidth, 20);
			uiUpdCompShortNameLabel.setLocation(5, curTopLocal);
			add(uiUpdCompShortNameLabel);
			ui_CompUploadShortName = new JTextField();
			ui_CompUploadShortName.setSize(100, 20);
			ui_CompUploadShortName.setLocation(labelWidth, curTopLocal);
			add(ui_CompUploadShortName);

			curTopLocal += 25;
			JLabel uiUpdCompPasswordLabel = new JLabel("Information Import Password: ");
			uiUpdCompPasswordLabel.setSize(labelWidth, 20);
			uiUpdCompPasswordLabel.setLocation(5, curTopLocal);
			add(uiUpdCompPasswordLabel);
			ui_CompUploadPassword = new JTextField();
			ui_CompUploadPassword.setSize(100, 20);
			ui_CompUploadPassword.setLocation(labelWidth, curTopLocal);
			add(ui_CompUploadPassword);

			curTopLocal += 25;
		}

		// Upload type and document fields
		JLabel uiTypeLabel = new JLabel("Type of Upload: ");
		uiTypeLabel.setSize(labelWidth, 20);
		uiTypeLabel.setLocation(5, curTopLocal);
		add(uiTypeLabel);
		ui_Type = new JComboBox<String>(_Types);
		ui_Type.setSize(150, 20);
		ui_Type.setLocation(labelWidth, curTopLocal);
		add(ui_Type);

		curTopLocal += 25;
		JLabel uiDocCategoryLabel = new JLabel("Document Category: ");
		uiDocCategoryLabel.setSize(labelWidth, 20);
		uiDocCategoryLabel.setLocation(5, curTopLocal);
		add(uiDocCategoryLabel);
		ui_DocumentCategory = new JTextField();
		ui_DocumentCategory.setSize(150, 20);
		ui_DocumentCategory.setLocation(labelWidth, curTopLocal);
		add(ui_DocumentCategory);

		curTopLocal += 25;
		JLabel uiDocTypeLabel = new JLabel("Document Type: ");
		uiDocTypeLabel.setSize(labelWidth, 20);
		uiDocTypeLabel.setLocation(5, curTopLocal);
		add(uiDocTypeLabel);
		ui_DocumentType = new JTextField();
		ui_DocumentType.setSize(150, 20);
		ui_DocumentType.setLocation(labelWidth, curTopLocal);
		add(ui_DocumentType);

		curTopLocal += 25;
		if (isAdmin)
		{
			JLabel uiLabel = new JLabel("File Name Input Pattern: ");
			uiLabel.setSize(labelWidth, 20);
			uiLabel.setLocation(5, curTopLocal);
			add(uiLabel);
			ui_FileNameInputPattern = new JTextField();
			ui_FileNameInputPattern.setSize(200, 20);
			ui_FileNameInputPattern.setLocation(labelWidth, curTopLocal);
			add(ui_FileNameInputPattern);

			curTopLocal += 25;
			uiLabel = new JLabel("Document Name Output Pattern: ");
			uiLabel.setSize(labelWidth, 20);
			uiLabel.setLocation(5, curTopLocal);
			add(uiLabel);
			ui_DocumentNameOutputPattern = new JTextField();
			ui_DocumentNameOutputPattern.setSize(200, 20);
			ui_DocumentNameOutputPattern.setLocation(labelWidth, curTopLocal);
			add(ui_DocumentNameOutputPattern);

			curTopLocal += 25;
		}

		// Passes the next free row to createFileSourceOption.
		curTop = curTopLocal;
	}

	/**
	 * Lays out one horizontal row at curTop, moving curLeft across it. The location label is at 5,
	 * the local label at 165, the local radio at 265, the FTP label at 290 and the FTP radio at
	 * 390. After the 25 pixel step, the sub-panels start at 155.
	 */
	protected void createFileSourceOption()
	{
		// file source option.
		int
			labelWidth = 100,
			curLeft = 5;

		JLabel fileLocationLabel = new JLabel("Upload Directory Location: ");
		fileLocationLabel.setSize(170, 20);
		fileLocationLabel.setLocation(curLeft, curTop);
		add(fileLocationLabel);
		curLeft += 160;

		JLabel localFileLabel = new JLabel("Local Directory: ");
		localFileLabel.setSize(labelWidth, 20);
		localFileLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		localFileLabel.setLocation(curLeft, curTop);
		add(localFileLabel);
		curLeft += 100;

		localFileButton = new JRadioButton("localFile");
		localFileButton.setSize(20, 20);
		localFileButton.setLocation(curLeft, curTop);
		localFileButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				showFileUploadPanel("local");
			}
		});
		curLeft += 25;

		JLabel ftpFileLabel = new JLabel("FTP server: ");
		ftpFileLabel.setSize(labelWidth, 20);
		ftpFileLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		ftpFileLabel.setLocation(curLeft, curTop);
		add(ftpFileLabel);
		curLeft += 100;

		ftpFileButton = new JRadioButton("ftpFile");
		ftpFileButton.setSize(20, 20);
		ftpFileButton.setLocation(curLeft, curTop);
		ftpFileButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				showFileUploadPanel("ftp");
			}
		});

		saveLocation = new ButtonGroup();
		saveLocation.add(ftpFileButton);
		saveLocation.add(localFileButton);
		ButtonGroup fileLocationGroup = new ButtonGroup();
		fileLocationGroup.add(localFileButton);
		fileLocationGroup.add(ftpFileButton);

		add(localFileLabel);
		add(localFileButton);
		add(ftpFileLabel);
		add(ftpFileButton);

		curTop += 25;
	}

	/**
	 * Only "local" and "ftp" change visibility; any other string leaves both panels as they are.
	 */
	protected void showFileUploadPanel(String location)
	{
		if (location.equals("local"))
		{
			ftpDirectoryPanel.setVisibility(false);
			localDirectoryPanel.setVisibility(true);
		}
		else if (location.equals("ftp"))
		{
			localDirectoryPanel.setVisibility(false);
			ftpDirectoryPanel.setVisibility(true);
		}
	}
}
