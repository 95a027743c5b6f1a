/*
 * Shows a modal dialog listing MacSema stations (wands) grouped by master next to the engine's
 * pending command queue, and lets the user queue rescan, program-load and code-load commands for
 * the checked wands. The constructor builds the panels, then fetches the shared static
 * MacSemaEngine and registers this dialog as its listener. Engine events arrive through event(),
 * which rebuilds the wand list, the command list or a single wand row. Wand selection lives in a
 * map keyed by master and station, so checks survive list rebuilds. dispose() unregisters the
 * listener.
 */
package zeyt.mw.terms.macsema;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import zeyt.mw.DeviceListener;
import zeyt.mw.GUI;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

/**
 * GUI for controlling MacSema-Master-Wands.
 */
public class GUI_MacSema_Func extends JDialog implements DeviceListener {
	private static final long serialVersionUID = -3773638017537046652L;
	
	/**
	 * Passed to every Load Program and Load Codes command the buttons create, and used with hpMW
	 * to fetch the engine.
	 */
	protected MWDeviceInfo devInfo;

	
	protected HandPunchMW hpMW = null;

	/**
	 * MacSemaEngine instance
	 */
	static MacSemaEngine macSemaEngine;

	/**
	 * Main constructor 
	 * @param parent An instance of Frame used as the parent window.
	 * @param hpMwParam The HandPunchMW instance.
	 * @param devInfoParam The device information which will define
	 * 		the mode of operation.
	 */
	public GUI_MacSema_Func(Frame parent, HandPunchMW hpMwParam, MWDeviceInfo devInfoParam) {
		super(parent, "MacSema", true);

		devInfo = devInfoParam;
		
		this.hpMW = hpMwParam;
		// Created with a null layout and then given a BorderLayout on the next line.
		mainPanel = new JPanel(null);
		mainPanel.setLayout(new BorderLayout());
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		addWindowListener(new CloseWindowListener());
		setSize(500, 400);
		setResizable(true);

		
		// Each list is an inner panel wrapped in a left-aligned FlowLayout panel inside a scroll
		// pane; FlowLayout keeps the inner panel at its preferred size instead of stretching it to
		// the viewport.
		wandsPanel = new JPanel();
		wandsPanel2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
		wandsPanel2.add(wandsPanel);
		wandsPanelScroll = new JScrollPane(wandsPanel2);

		cmdQueuePanel = new JPanel();
		cmdQueuePanel2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
		cmdQueuePanel2.add(cmdQueuePanel);
		cmdQueuePanelScroll = new JScrollPane(cmdQueuePanel2);
		
		buttonPanel = new JPanel();

		btnReload = new JButton("Scan");
		btnReload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				scanWands();
			}
		});
		
		btnLoadProgram = new JButton("Load Program");
		btnLoadProgram.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				loadProgram(devInfo);
			}
		});
		
		btnLoadCodes = new JButton("Update Codes");
		btnLoadCodes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				loadCodes(devInfo);
			}
		});
		
		chkSelectAll = new JCheckBox("Select All");
		chkSelectAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setSelectAllWands(chkSelectAll.isSelected());
			}
		});
		
		buttonPanel.add(chkSelectAll);
		
		buttonPanel.add(btnLoadProgram);
		buttonPanel.add(btnLoadCodes);
		buttonPanel.add(btnReload);
		

		// Both rows are one-row, two-column grids, so each header label sits above its list.
		JPanel p1 = new JPanel(new GridLayout(1, 2, 5, 5));
		p1.add(new JLabel("Stations"));
		p1.add(new JLabel("Command Queue"));
		
		JPanel p2 = new JPanel(new GridLayout(1, 2));
		p2.add(wandsPanelScroll);
		p2.add(cmdQueuePanelScroll);

		mainPanel.add(p1, BorderLayout.NORTH);
		mainPanel.add(p2, BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
		
		// The engine is fetched and the listener added only after wandsPanel and cmdQueuePanel
		// exist, because event() and the two loads below read them.
		macSemaEngine = MacSemaEngine.getMacSemaEngine(this.hpMW, devInfo);
		macSemaEngine.addListener(this);
		
		guiLoadWands();
		guiLoadCmds();
		
		
	}
	
	public void scanWands() {
		// Cmd_ReScanAll is an inner class of the engine, so it is created through the engine
		// instance. It ignores the wand selection.
		macSemaEngine.addCmd(macSemaEngine. new Cmd_ReScanAll());
	}

	/**
	 * Add a Load Program command to the queue.
	 * @param info The device information which will define
	 * 		the program to load.
	 */
	public void loadProgram(MWDeviceInfo info) {
		// Every child of wandsPanel is a WandPanel, because guiLoadWands adds nothing else. One
		// command is queued per checked row that holds a wand, so three rows with two checked
		// queue two commands.
		for (int i = 0; i < wandsPanel.getComponentCount(); i++) {
			WandPanel p = (WandPanel) wandsPanel.getComponent(i);
			if (p.chkSelect.isSelected() && p.w != null) {
				macSemaEngine.addCmd(macSemaEngine.new Cmd_LoadProgram(p.w, info));
			}
		}
	}
	/**
	 * Add a Load Codes command to the queue.
	 * @param info The device information which will define
	 * 		the codes to load.
	 */
	public void loadCodes(MWDeviceInfo info) {
		// Same walk as loadProgram, queuing Cmd_LoadCodes instead.
		for (int i = 0; i < wandsPanel.getComponentCount(); i++) {
			WandPanel p = (WandPanel) wandsPanel.getComponent(i);
			if (p.chkSelect.isSelected() && p.w != null) {
				macSemaEngine.addCmd(macSemaEngine.new Cmd_LoadCodes(p.w, info));
			}
		}
	}

	
	
	/**
	 * Display the information of a given wand in a modal dialog.
	 * @param w The wand.
	 */
	public void guiLoadWandInfo(MacSemaEngine.Wand w) {
		JPanel wandInfoPanel2 = new JPanel(new GridLayout(1, 1));
		JScrollPane wandInfoPanelScroll = new JScrollPane(wandInfoPanel2);
		JTextArea textArea = new JTextArea();
		textArea.setEditable(false);
		wandInfoPanel2.add(textArea);
		StringBuffer sb = new StringBuffer();
		// A null or absent wand leaves the text area empty, but the dialog still opens.
		if (w != null && w.isPresent()) {
			List<String> l = w.getInfoStrs();
			// Sorts the returned list in place, so the lines show in alphabetical order.
			Collections.sort(l);
			for (int i = 0; i < l.size(); i++) {
				String s = l.get(i);
				sb.append(s).append("\r\n");
			}
		}
		textArea.setText(sb.toString());
		JDialog infoDialog = new JDialog(this, "Info", true);
		infoDialog.getContentPane().add(wandInfoPanelScroll);
		infoDialog.setSize(400, 500);
		GUI.centerDialog(infoDialog);
		// The dialog is modal, so this call blocks until the info window is closed.
		infoDialog.setVisible(true);
	}

	/**
	 * Update the information of a wand in the list.
	 * @param w The wand.
	 */
	public void guiReLoadWand(MacSemaEngine.Wand w) {
		for (int i = 0; i < wandsPanel.getComponentCount(); i++) {
			WandPanel p = (WandPanel) wandsPanel.getComponent(i);
			// Rows are matched by master and station id, not by object, so a new Wand object for
			// the same station refreshes its existing row. If no row matches, nothing changes.
			if (p.iMaster == w.getMasterId() && p.iStation == w.getStationId()) {
				p.load(w);
			}
		}
	}
	
	/**
	 * Rebuild the list of wands of all masters.
	 */
	public void guiLoadWands() {
		wandsPanel.removeAll();
		List<MacSemaEngine.Master> masters = macSemaEngine.getMasters(false, DoRun.TRUE);
		// The null layout is held while rows are added. A BoxLayout is installed afterwards
		// because it is bound to its target panel.
		wandsPanel.setLayout(null);
		for (int iMaster = 0; iMaster < masters.size(); iMaster++) {
			MacSemaEngine.Master m = masters.get(iMaster);
			int[] wandIndexes = m.getStationIndexes(false, DoRun.TRUE);
			for (int iWand = 0; iWand < wandIndexes.length; iWand++) {
				MacSemaEngine.Wand w = m.getWand(wandIndexes[iWand]);
				WandPanel wp = new WandPanel(w);
				wp.setMinimumSize(new Dimension(300, 16));
				wandsPanel.add(wp);
			}
			
		}
		// Rows stack vertically: each master's stations in turn, in the order the engine returns
		// them.
		wandsPanel.setLayout(new BoxLayout(wandsPanel, BoxLayout.Y_AXIS));
		// Invalidating and revalidating the wrapper makes the scroll pane recompute its size after
		// removeAll.
		wandsPanel.invalidate();
		wandsPanel2.invalidate();
		wandsPanel2.validate();
	}
	
	/**
	 * Update the information in the Command Queue List.
	 */
	public void guiLoadCmds() {
		cmdQueuePanel.removeAll();
		List<MacSemaEngine.MacSemaCmd> cmds = macSemaEngine.getCmdQueue();
		cmdQueuePanel.setLayout(null);
		for (int i = 0; i < cmds.size(); i++) {
			MacSemaEngine.MacSemaCmd cmd = cmds.get(i);
			// The second argument is true for every command except the first in the queue.
			CmdPanel cp = new CmdPanel(cmd, (i > 0));
			cmdQueuePanel.add(cp);
		}
		// Zero rows means any number of rows in a single column.
		cmdQueuePanel.setLayout(new GridLayout(0, 1));
		cmdQueuePanel.invalidate();
		cmdQueuePanel2.invalidate();
		cmdQueuePanel2.validate();
	}
	
	class CmdPanel extends JPanel {
		private static final long serialVersionUID = -6065444724646877536L;
		
		MacSemaEngine.MacSemaCmd cmd;
		boolean edit;
		
		protected JLabel label;
		protected JCheckBox chkSelect;
		
		CmdPanel(final MacSemaEngine.MacSemaCmd command, boolean editable) {
			this.cmd = command;
			this.edit = editable;
			
			// The label text is fixed here; it changes only when guiLoadCmds rebuilds the rows.
			label = new JLabel(cmd.toString());
			
			chkSelect = new JCheckBox();
			// The box starts checked. Unchecking it cancels the command and removes it from the
			// engine queue.
			chkSelect.setSelected(true);
			chkSelect.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					cancelCmd(command);
					// The row is removed at once only when the command is not running. A running
					// command's row stays until the next rebuild.
					if (!command.isRunning()) {
					    Container c = CmdPanel.this.getParent();
					    if (c != null)
					    	c.remove(CmdPanel.this);
					}
				}
			});

			JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 1));
			setLayout(new BorderLayout());
			add(topPanel, BorderLayout.PAGE_START);
			topPanel.add(chkSelect);
			topPanel.add(label);
		}
	}
	
	public void cancelCmd(MacSemaEngine.MacSemaCmd cmd) {
		cmd.cancel();
		macSemaEngine.removeCmd(cmd);
	}
	
	/**
	 * Keys are master and station joined by a dot, so master 1 station 12 gives "1.12". Only TRUE
	 * is stored, and deselecting removes the key.
	 */
	Map<String, Boolean> selectedWands = new HashMap<String, Boolean>();
	/**
	 * When set, load() treats every present wand as selected.
	 */
	boolean selectedAllWands = false;
	protected JPanel cmdQueuePanel;
	protected JPanel cmdQueuePanel2;
	protected JScrollPane cmdQueuePanelScroll;
	
	protected JPanel wandsPanel;
	protected JPanel wandsPanel2;
	protected JScrollPane wandsPanelScroll;
	protected JPanel mainPanel;
	protected JTextField nameTextBox;
	protected JPanel buttonPanel;
	protected JButton btnReload;
	protected JButton btnLoadProgram;
	protected JButton btnLoadCodes;
	protected JCheckBox chkSelectAll;
	
	/**
	 * A row's box is checked only if its wand is present. The map entry, however, follows the
	 * box's enabled state, so an enabled absent wand gets a key while its box stays clear.
	 */
	public void setSelectAllWands(boolean selected) {
		selectedAllWands = selected;
		
		for (int i = 0; i < wandsPanel.getComponentCount(); i++) {
			WandPanel p = (WandPanel) wandsPanel.getComponent(i);
			
			p.chkSelect.setSelected(selected && p.w.isPresent());
			setSelectWand(p.w.getMasterId(), p.w.getStationId(), selected && p.chkSelect.isEnabled());
		}
	}
	
	/**
	 * A missing key and a stored FALSE both give false.
	 */
	public boolean isSelectWand(int iMaster, int iStation) {
		String key = iMaster + "." + iStation;
		Boolean b = selectedWands.get(key);
		if (b != null && b.booleanValue())
			return true;
		return false;
	}
	
	public void setSelectWand(int iMaster, int iStation, boolean selected) {
		String key = iMaster + "." + iStation;
		if (selected) {
			selectedWands.put(key, Boolean.TRUE);
		} else {
			selectedWands.remove(key);
		}
	}
	
	class WandPanel extends JPanel {
		private static final long serialVersionUID = -4561542972791731386L;
		
		MacSemaEngine.Wand w;
		int iMaster, iStation;
		
		protected JLabel label;
		protected JCheckBox chkSelect;
		
		/**
		 * iMaster and iStation are copied once, so the row keeps its identity when load() swaps in
		 * another Wand.
		 */
		WandPanel(MacSemaEngine.Wand wand) {
			this.w = wand;
			iMaster = w.getMasterId();
			iStation = w.getStationId();
			
			// This placeholder is replaced by load() a few lines below.
			label = new JLabel("Loading ...");
			
			chkSelect = new JCheckBox();
			chkSelect.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Unchecking any single row also clears the select-all flag and box, so a
					// later reload does not check that row again.
					setSelectWand(iMaster, iStation, chkSelect.isSelected());
					if (!chkSelect.isSelected()) {
						selectedAllWands = false;
						chkSelectAll.setSelected(false);
					}
				}
			});

			JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 1));
			setLayout(new BorderLayout());
			add(topPanel, BorderLayout.PAGE_START);
			topPanel.add(chkSelect);
			topPanel.add(label);
			
			load(w);
			
			label.addMouseListener(new MouseListener() {
				
				public void mouseReleased(MouseEvent arg0) {
				}
				
				public void mousePressed(MouseEvent arg0) {
				}
				
				public void mouseExited(MouseEvent arg0) {
				}
				
				public void mouseEntered(MouseEvent arg0) {
				}
				
				// Only a double-click opens the info dialog, and it uses the row's current wand,
				// which load() may have replaced.
				public void mouseClicked(MouseEvent arg0) {
					if (arg0.getClickCount() == 2) {
						guiLoadWandInfo(WandPanel.this.w);
					}
				}
			});
		}

		/**
		 * For a present wand the label is the name, then "      Id:" and wandId (or the serial
		 * number when wandId is null or empty), then ", Files:" and the file count. For example,
		 * name S3 with an empty wandId, serial A7 and two files gives "S3      Id:A7, Files:2". An
		 * absent wand gives "S3 - Not Present".
		 */
		void load(MacSemaEngine.Wand wand) {
			this.w = wand;
			String s = wand.getName();
			if (w.isPresent()) {
				s += "      Id:";
				if (w.wandId != null && !w.wandId.equals(""))
					s += w.wandId;
				else
					s += w.wandSerialNum;
			} else {
				s += " - Not Present";
			}
			if (w.isPresent()) {
				File[] files = w.getDataFiles();
				s += ", Files:" + files.length;
			}
			label.setText(s);
			
			// A row is checked if its wand is present and either select-all is on or its key is in
			// the map. The map is then updated to match, so absent wands lose their entries.
			boolean selected = w.isPresent() && (selectedAllWands || isSelectWand(w.getMasterId(), w.getStationId()));
			chkSelect.setSelected(selected);
			setSelectWand(w.getMasterId(), w.getStationId(), selected);
		}
		
		void setEnabled(Container c, boolean enabled) {
			if (c.isEnabled() == enabled) return;
			for (int i = 0; i < c.getComponentCount(); i++) {
				Component cmp = c.getComponent(i);
				boolean isContainer = (cmp instanceof Container);
			}
		}

	}

	
	class CloseWindowListener extends WindowAdapter {
		
		public void windowClosing(WindowEvent evt) {
			// Closing goes through the overridden dispose, so the engine listener is removed too.
			dispose();
		}

	}
	
	public void dispose() {
		super.dispose();
		// The engine is static and shared. Without this call, its events would keep reaching the
		// closed dialog.
		macSemaEngine.removeListener(this);
	}
	
	/**
	 * Refreshing the list of wands, the list of commands, or one
	 * of the wands in response to an event.
	 */
	public void event(String type, Object param) {
		// The three sets are rebuilt on every event.
		Set<String> wandEventTypes = new HashSet<String>();
		wandEventTypes.add("removeWand");
		wandEventTypes.add("addWand");
		wandEventTypes.add("setMasters");
		
		Set<String> cmdEventTypes = new HashSet<String>();
		cmdEventTypes.add("CmdQueue");

		Set<String> oneWandEventTypes = new HashSet<String>();
		oneWandEventTypes.add("setWandPresent");
		oneWandEventTypes.add("setWandNotPresent");
		oneWandEventTypes.add("clearedWandData");
		oneWandEventTypes.add("readWandData");
		oneWandEventTypes.add("setWandSerialNum");
		
		
		// The checks are independent. Each listed type appears in only one set, so one refresh
		// runs per event.
		if (wandEventTypes.contains(type))
			guiLoadWands();
		if (cmdEventTypes.contains(type)) {
			guiLoadCmds();
		}
		if (oneWandEventTypes.contains(type)) {
			// For single-wand events, param must be a Map. Any other type throws
			// ClassCastException, and a map without a "Wand" entry changes nothing.
			Map<?, ?> params = (Map<?, ?>) param;
			MacSemaEngine.Wand wand = (MacSemaEngine.Wand) params.get("Wand");
			if (wand != null) {
				guiReLoadWand(wand);
			}
		}
	}

}
