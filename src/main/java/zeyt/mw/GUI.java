/*
 * Builds the middleware's Swing main window and keeps it in step with the running service held in
 * hpMW. The constructor lays out the status labels, a read-only device table with action buttons,
 * the menus and a log pane. It then registers for log lines, refreshes once and starts a
 * three-second timer for the status labels. Calls that can come from other threads go through
 * update, log, showGUI, doHide and showAddSyncClock, each of which hands its work to the event
 * thread. Device actions resolve the selected row through shownDevices, the snapshot that refresh
 * built last, so table rows and that list must stay aligned.
 */
package zeyt.mw;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

/**
 * The main window: the connection status, the device list with its actions, the connection
 * settings, the maintenance actions and the log. It is built before the caches and the server
 * connection exist, so nothing here reads them until the connection is there.
 */
public class GUI extends JFrame implements MWLoggerListener
{
	private static final long serialVersionUID = 2803315946410226151L;

	/**
	 * Caps the log pane; log trims the oldest lines beyond this count.
	 */
	protected static final int MAX_LOG_LINES = 500;

	protected HandPunchMW hpMW;
	protected MWLogger mwLog;
	protected MWPreferences mwPrefs;

	protected JLabel lblStatus = new JLabel();
	protected JLabel lblPending = new JLabel();
	protected JLabel lblVersion = new JLabel();
	protected JLabel lblDescription = new JLabel();
	protected JLabel lblInstallationId = new JLabel();
	protected JLabel lblInstanceId = new JLabel();
	protected DefaultTableModel deviceModel;
	protected JTable deviceTable;
	protected JTextArea logArea = new JTextArea();
	/**
	 * A copy of the device list as last shown, row for row, so a selected row index maps straight
	 * to a device even if the service's own list has changed since.
	 */
	protected List<MWDeviceInfo> shownDevices = new ArrayList<MWDeviceInfo>();

	public GUI(HandPunchMW hpMW, MWLogger mwLog, MWPreferences mwPrefs)
	{
		super("WebApps Middleware");
		this.hpMW = hpMW;
		this.mwLog = mwLog;
		this.mwPrefs = mwPrefs;

		// Closing the window only hides it through doHide, which also records the hidden state in
		// the preferences, instead of disposing the window.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent evt)
			{
				doHide();
			}
		});
		setJMenuBar(createMenuBar());

		JPanel statusPanel = new JPanel(new GridLayout(0, 2));
		statusPanel.setBorder(new TitledBorder("Information"));
		addRow(statusPanel, "Status: ", lblStatus);
		addRow(statusPanel, "# Pending Messages: ", lblPending);
		addRow(statusPanel, "Version: ", lblVersion);
		addRow(statusPanel, "Installation: ", lblDescription);
		addRow(statusPanel, "Installation Id: ", lblInstallationId);
		addRow(statusPanel, "Instance Id: ", lblInstanceId);

		// Cells are read-only; devices are changed through the Settings button instead.
		deviceModel = new DefaultTableModel(new Object[] { "Id", "Name", "Type", "Enabled" }, 0)
		{
			private static final long serialVersionUID = 1L;
			public boolean isCellEditable(int row, int col)
			{
				return false;
			}
		};
		deviceTable = new JTable(deviceModel);
		deviceTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JPanel devicePanel = new JPanel(new BorderLayout());
		devicePanel.setBorder(new TitledBorder("Devices"));
		devicePanel.add(new JScrollPane(deviceTable), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout());
		addButton(buttons, "Add", new ActionListener() { public void actionPerformed(ActionEvent e) { doAddDevice(); } });
		addButton(buttons, "Settings", new ActionListener() { public void actionPerformed(ActionEvent e) { doEditDevice(); } });
		addButton(buttons, "Enable", new ActionListener() { public void actionPerformed(ActionEvent e) { doEnableDevice(true); } });
		addButton(buttons, "Disable", new ActionListener() { public void actionPerformed(ActionEvent e) { doEnableDevice(false); } });
		addButton(buttons, "Functions", new ActionListener() { public void actionPerformed(ActionEvent e) { doFunctions(); } });
		devicePanel.add(buttons, BorderLayout.SOUTH);

		JPanel top = new JPanel(new BorderLayout());
		top.add(statusPanel, BorderLayout.NORTH);
		top.add(devicePanel, BorderLayout.CENTER);

		logArea.setEditable(false);
		JScrollPane logScroll = new JScrollPane(logArea);
		logScroll.setBorder(new TitledBorder("Log"));
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, logScroll);
		// The top panel gets 70% of any extra height when the split pane is resized.
		split.setResizeWeight(0.7);
		getContentPane().add(split);

		// The width is fixed at 600; the height comes from the preferences but is never below 450.
		setSize(600, Math.max(450, mwPrefs.getMainWindowSize()));
		mwLog.addLogListener(this);
		// This can run before any connection exists, in which case refresh stops after the status
		// lines.
		refresh();
		// The connection status changes with each request and tells nobody: the status lines follow it.
		new Timer(3000, new ActionListener() { public void actionPerformed(ActionEvent e) { refreshStatus(); } }).start();
		// The window shows at start only if it was visible when last stored, which doHide and
		// showGUI keep up to date.
		if (mwPrefs.isGUIVisible())
		{
			setVisible(true);
		}
	}

	protected void addRow(JPanel p, String label, Component value)
	{
		p.add(new JLabel(label));
		p.add(value);
	}

	protected void addButton(JPanel p, String text, ActionListener l)
	{
		JButton b = new JButton(text);
		b.addActionListener(l);
		p.add(b);
	}

	protected void addMenuItem(JMenu m, String text, ActionListener l)
	{
		JMenuItem mi = new JMenuItem(text);
		mi.addActionListener(l);
		m.add(mi);
	}

	protected JMenuBar createMenuBar()
	{
		JMenuBar mb = new JMenuBar();
		JMenu settings = new JMenu("Settings");
		// ConnectionSettings makes itself modal and centres itself in its own constructor.
		addMenuItem(settings, "Connection Settings", new ActionListener() { public void actionPerformed(ActionEvent e) { new ConnectionSettings().setVisible(true); } });
		addMenuItem(settings, "Extra Settings", new ActionListener() { public void actionPerformed(ActionEvent e) { showDialog(new GUI_ExtraSettings(GUI.this, "Extra Settings", hpMW)); } });
		mb.add(settings);

		JMenu maint = new JMenu("Maintenance");
		addMenuItem(maint, "Send Logs", new ActionListener() { public void actionPerformed(ActionEvent e) { hpMW.sendLogs(); } });
		// Delete Logs and Restart ask for confirmation first; the other maintenance items act at
		// once.
		addMenuItem(maint, "Delete Logs", new ActionListener() { public void actionPerformed(ActionEvent e) { if (confirm("Delete all log files?")) hpMW.deleteAllLogFiles(); } });
		addMenuItem(maint, "Reload Accounts", new ActionListener() { public void actionPerformed(ActionEvent e) { hpMW.reloadAllAccounts(); } });
		addMenuItem(maint, "Reload Cost Centers", new ActionListener() { public void actionPerformed(ActionEvent e) { hpMW.reloadAllCostCenters(); } });
		addMenuItem(maint, "Reload Company Exceptions", new ActionListener() { public void actionPerformed(ActionEvent e) { hpMW.reloadAllCompanyExceptions(); } });
		addMenuItem(maint, "Reload Pay Categories", new ActionListener() { public void actionPerformed(ActionEvent e) { hpMW.reloadAllPayCategories(); } });
		addMenuItem(maint, "Download New Code", new ActionListener() { public void actionPerformed(ActionEvent e) { hpMW.downloadNewCode(); } });
		addMenuItem(maint, "Reset Devices", new ActionListener() { public void actionPerformed(ActionEvent e) { hpMW.resetDevices(); } });
		addMenuItem(maint, "Restart", new ActionListener() { public void actionPerformed(ActionEvent e) { if (confirm("Restart the middleware?")) hpMW.restartSystem(); } });
		mb.add(maint);

		JMenu help = new JMenu("Help");
		addMenuItem(help, "About", new ActionListener() { public void actionPerformed(ActionEvent e) { showDialog(new GUIAboutBox(GUI.this)); } });
		mb.add(help);
		return mb;
	}

	protected boolean confirm(String msg)
	{
		// Anything but Yes, including closing the box, counts as no.
		return JOptionPane.showConfirmDialog(this, msg, "WebApps Middleware", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	protected void showDialog(JDialog d)
	{
		// The dialog is centred before it is shown; for a modal dialog, setVisible returns only
		// once the dialog closes.
		centerDialog(d);
		d.setVisible(true);
	}

	/**
	 * Called from worker threads; the window is refreshed on the event thread.
	 */
	public void update()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				refresh();
			}
		});
	}

	protected void refresh()
	{
		refreshStatus();
		// The caches and the message queue exist only once the connection does.
		if (hpMW.getWebAppsConnection() == null)
		{
			return;
		}

		List<MWDeviceInfo> l = hpMW.getDeviceInfos();
		// The selection is remembered by device id, not by row, because clearing the model drops
		// it and the order may change; e.g. if device 42 was at row 3 and now sits at row 1, row 1
		// is reselected.
		int sel = deviceTable.getSelectedRow();
		// With no row selected, selId is -1, which matches no device unless a device has id -1.
		long selId = sel >= 0 && sel < shownDevices.size() ? shownDevices.get(sel).getId() : -1;
		// A null list from the service shows as an empty table.
		shownDevices = l == null ? new ArrayList<MWDeviceInfo>() : new ArrayList<MWDeviceInfo>(l);
		deviceModel.setRowCount(0);
		for (int i = 0; i < shownDevices.size(); i++)
		{
			MWDeviceInfo devInfo = shownDevices.get(i);
			TerminalType tt = hpMW.getTerminalTypes().getTerminalType(devInfo.getType());
			// A type that the terminal types do not know shows as its number instead of a name.
			deviceModel.addRow(new Object[] { devInfo.getId(), devInfo.getName(), tt == null ? "" + devInfo.getType() : tt.getName(), hpMW.isDeviceEnabled(devInfo) ? "Yes" : "No" });
			if (devInfo.getId() == selId)
			{
				deviceTable.setRowSelectionInterval(i, i);
			}
		}
	}

	/**
	 * The status lines, as the status page shows them at each request.
	 */
	protected void refreshStatus()
	{
		String status = hpMW.getWebAppsConnectionStatus();
		// A null status is shown as Connected.
		lblStatus.setText(status == null ? "Connected" : status);
		lblVersion.setText("" + HandPunchMW.VERSION);
		lblDescription.setText(mwPrefs.getDescription());
		lblInstallationId.setText("" + mwPrefs.getInstallationId());
		lblInstanceId.setText("" + hpMW.getId());
		// Until a connection exists, the pending label keeps whatever text it last had.
		if (hpMW.getWebAppsConnection() != null)
		{
			lblPending.setText("" + hpMW.getNumPendingMessages());
		}
	}

	protected MWDeviceInfo getSelectedDevice()
	{
		int sel = deviceTable.getSelectedRow();
		// This also covers a row outside shownDevices; the user is told, and callers get null and
		// stop.
		if (sel < 0 || sel >= shownDevices.size())
		{
			JOptionPane.showMessageDialog(this, "Select a device first.");
			return null;
		}
		return shownDevices.get(sel);
	}

	protected void doAddDevice()
	{
		// Without terminal types, the Add button does nothing and shows no message.
		if (hpMW.getTerminalTypes() == null)
		{
			return;
		}
		MWDeviceInfo devInfo = new MWDeviceInfo();
		GUIDeviceSettings d = new GUIDeviceSettings(this, hpMW, devInfo, true);
		showDialog(d);
		// devInfo is handed on only when the dialog reports changes; the extra true argument sets
		// this call apart from the one in doEditDevice.
		if (d.isChangesMade())
		{
			hpMW.updateDeviceInfo(devInfo, true);
		}
	}

	protected void doEditDevice()
	{
		MWDeviceInfo devInfo = getSelectedDevice();
		if (devInfo == null)
		{
			return;
		}
		GUIDeviceSettings d = new GUIDeviceSettings(this, hpMW, devInfo, false);
		showDialog(d);
		if (d.isChangesMade())
		{
			hpMW.updateDeviceInfo(devInfo);
		}
	}

	protected void doEnableDevice(boolean bEnable)
	{
		MWDeviceInfo devInfo = getSelectedDevice();
		if (devInfo == null)
		{
			return;
		}
		if (bEnable)
		{
			hpMW.deviceEnabled(devInfo);
		}
		else
		{
			hpMW.deviceDisabled(devInfo);
		}
		// The table is refreshed at once so the Enabled column shows the new state.
		refresh();
	}

	/**
	 * Opens the type's zeyt.mw.terms.&lt;package&gt;.GUI_&lt;MWTypeName&gt;_Func dialog, where the type has one.
	 */
	protected void doFunctions()
	{
		MWDeviceInfo devInfo = getSelectedDevice();
		if (devInfo == null)
		{
			return;
		}
		TerminalType tt = hpMW.getTerminalTypes().getTerminalType(devInfo.getType());
		try
		{
			// The class name is built from the type, e.g. package abc and type name XYZ give
			// zeyt.mw.terms.abc.GUI_XYZ_Func, which must have a constructor taking a Frame, the
			// HandPunchMW and the device.
			Class<?> c = Class.forName("zeyt.mw.terms." + tt.getMWPackage() + ".GUI_" + tt.getMWTypeName() + "_Func");
			JDialog d = (JDialog) c.getConstructor(Frame.class, HandPunchMW.class, MWDeviceInfo.class).newInstance(this, hpMW, devInfo);
			showDialog(d);
		}
		catch (ClassNotFoundException e)
		{
			// A missing class means the type offers no functions and is only reported to the user;
			// any other failure is logged instead.
			JOptionPane.showMessageDialog(this, "This device type has no functions.");
		}
		catch (Exception e)
		{
			mwLog.error("GUI", "Could not open functions", e);
		}
	}

	public void doExit()
	{
		dispose();
	}

	public void doCleanup()
	{
		dispose();
	}

	public void showGUI()
	{
		// The preference is stored at once so the next start opens the window too, while the
		// display change waits for the event thread.
		mwPrefs.setGUIVisible(true);
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				setVisible(true);
				// This restores a minimised window before bringing it to the front.
				setState(Frame.NORMAL);
				toFront();
			}
		});
	}

	public void doHide()
	{
		// Stored so that the window also stays hidden at the next start.
		mwPrefs.setGUIVisible(false);
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				setVisible(false);
			}
		});
	}

	public void showAddSyncClock()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				showDialog(new GUINeedSyncClock(GUI.this, hpMW));
			}
		});
	}

	public static void centerDialog(JDialog d)
	{
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Clamped at 0 so a dialog larger than the screen keeps its top-left corner visible; e.g.
		// a dialog 1200 wide on a screen 1024 wide gets x 0, not -88.
		d.setLocation(Math.max(0, (screen.width - d.getWidth()) / 2), Math.max(0, (screen.height - d.getHeight()) / 2));
	}

	@Override
	public void log(final String eventTime, final String type, final String system, final String msg)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				logArea.append(eventTime + " " + type + " " + system + ": " + msg + "\n");
				if (logArea.getLineCount() > MAX_LOG_LINES)
				{
					try
					{
						logArea.replaceRange("", 0, logArea.getLineEndOffset(logArea.getLineCount() - MAX_LOG_LINES - 1));
					}
					catch (Exception e) {}
				}
			}
		});
	}

	/**
	 * Company, password, server, port, HTTPS and proxy. A save tells the server and reconnects.
	 */
	protected class ConnectionSettings extends JDialog
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Each field starts from the stored preferences, read when the dialog is created.
		 */
		JTextField txtCompId = new JTextField(mwPrefs.getCompId());
		JPasswordField txtPassword = new JPasswordField(mwPrefs.getSystemPassword());
		JTextField txtServer = new JTextField(mwPrefs.getWebappsIP());
		JTextField txtPort = new JTextField("" + mwPrefs.getWebappsPort());
		JCheckBox chkHTTPS = new JCheckBox("", mwPrefs.isUseHTTPS());
		JTextField txtProxyServer = new JTextField(mwPrefs.getProxyServer());
		/**
		 * A stored proxy port below 0 shows as a blank field.
		 */
		JTextField txtProxyPort = new JTextField(mwPrefs.getProxyPort() < 0 ? "" : "" + mwPrefs.getProxyPort());
		JTextField txtProxyUser = new JTextField(mwPrefs.getProxyUser());
		JPasswordField txtProxyPassword = new JPasswordField(mwPrefs.getProxyPassword());

		ConnectionSettings()
		{
			super(GUI.this, "Connection Settings", true);
			JPanel p = new JPanel(new GridLayout(0, 2));
			addRow(p, "Company: ", txtCompId);
			addRow(p, "System Password: ", txtPassword);
			addRow(p, "Server: ", txtServer);
			addRow(p, "Port (localhost only): ", txtPort);
			addRow(p, "Use HTTPS: ", chkHTTPS);
			addRow(p, "Proxy Server: ", txtProxyServer);
			addRow(p, "Proxy Port: ", txtProxyPort);
			addRow(p, "Proxy User: ", txtProxyUser);
			addRow(p, "Proxy Password: ", txtProxyPassword);
			getContentPane().add(p, BorderLayout.CENTER);
			JPanel buttons = new JPanel(new FlowLayout());
			addButton(buttons, "Save Settings", new ActionListener() { public void actionPerformed(ActionEvent e) { doSave(); } });
			getContentPane().add(buttons, BorderLayout.SOUTH);
			setSize(420, 320);
			centerDialog(this);
		}

		void doSave()
		{
			int port = MWUtils.parseInt(txtPort.getText().trim(), -1);
			// a blank proxy port means no proxy
			int proxyPort = MWUtils.isBlank(txtProxyPort.getText()) ? -1 : MWUtils.parseInt(txtProxyPort.getText().trim(), -2);
			// A port must be above 0, and a proxy port below -1 fails, so a typed -5 is rejected
			// while a blank field, mapped to -1, passes; each parseInt fallback is chosen so that,
			// if it is returned, this check rejects it.
			if (MWUtils.isBlank(txtCompId.getText()) || MWUtils.isBlank(txtServer.getText()) || port <= 0 || proxyPort < -1)
			{
				JOptionPane.showMessageDialog(this, "Company, server and a valid port are required.");
				return;
			}
			mwPrefs.setCompId(txtCompId.getText().trim());
			mwPrefs.setSystemPassword(new String(txtPassword.getPassword()));
			mwPrefs.setWebappsIP(txtServer.getText().trim());
			mwPrefs.setWebappsPort(port);
			mwPrefs.setUseHTTPS(chkHTTPS.isSelected());
			mwPrefs.setProxyServer(txtProxyServer.getText().trim());
			mwPrefs.setProxyPort(proxyPort);
			mwPrefs.setProxyUser(txtProxyUser.getText().trim());
			mwPrefs.setProxyPassword(new String(txtProxyPassword.getPassword()));
			// All settings are stored before the server is told and the system reset, and the
			// window is refreshed last.
			dispose();
			hpMW.sendMessage_CHANGE_MW();
			hpMW.resetSystem();
			refresh();
		}
	}
}
