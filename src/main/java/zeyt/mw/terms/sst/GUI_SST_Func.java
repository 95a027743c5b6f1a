/*
 * Shows a modal dialog for one device that finds sensors on the local network, lets the user pick
 * one by IP, and sends it a reboot, an employee upload or new network settings through
 * HandPunchMW.sendMessage. The constructor builds the panels, then opens one DatagramSocket that
 * two threads share: the sender broadcasts a small probe every second, and the listener parses
 * replies, keeps them in a map keyed by MAC address and drops entries silent for 30 seconds. Found
 * IPs reach the combo box only through the Swing thread, and choosing one copies it into the SST
 * IP field. Every command button first checks that field by parsing it and opening a TCP probe to
 * port 23. dispose stops both threads and closes the socket.
 */
package zeyt.mw.terms.sst;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import zeyt.mw.HandPunchMW;
import zeyt.mw.IP;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;

public class GUI_SST_Func extends JDialog 
{
	private static final long serialVersionUID = -1863564944745686628L;

	/**
	 * Device whose name fills the Name field and whose SS_DISCOVERY_IP and SS_PORT values are
	 * read; it is passed to every sendMessage call.
	 */
	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW = null;

	public GUI_SST_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo)
	{
		super(parent,"Specialty Sensor BR",true);

		devInfo = _devInfo;
		hpMW = _hpMW;

		// With a null layout every child is placed by explicit size and location, so the
		// coordinates in createMainPanel must stay inside this 400x540 area.
		mainPanel = new JPanel(null);
		mainPanel.setSize(400, 540);
		getContentPane().add(mainPanel);
				
		// Must run before the next lines, because it creates nameTextBox and the other fields they
		// use.
		createMainPanel();

		addWindowListener(new CloseWindowListener());

		setSize(400, 540);
		
		nameTextBox.setText(devInfo.getName());
		nameTextBox.setEditable(false);
		
		setResizable(false);
		
		// create two threads to find SSTs
		try
		{
			// The same socket sends probes and receives replies, so replies are read only if they
			// come back to the local port this socket bound.
			ds = new DatagramSocket();
			// The listener replaces this with a 2000 ms timeout on every pass.
			ds.setSoTimeout(1000);
		}
		catch (Exception e)
		{
			hpMW.getLog().error("SST Setup", "Could not start Datagram Socket", e);
		}
    	
		// The threads start last, so the socket, combo boxes and log table they touch already
		// exist.
		ddListener = new DeviceDiscoveryListener();
		ddListener.setName("SSTDeviceDiscoveryListener");
		ddSender = new DeviceDiscoverySender();
		ddSender.setName("SSTDeviceDiscoverySender");
		
		ddListener.start();
		ddSender.start();
	}
	
	/**
	 * One discovered device: ip comes from the reply's source address, macAddr from the payload,
	 * and timeAdd is the time of the latest reply, used for the 30-second expiry.
	 */
	class DevInfo
	{
		long timeAdd;
		String macAddr;
		String ip;
	}
	
	/**
	 * Keyed by MAC, so a device that answers from a new IP replaces its own entry instead of
	 * adding a second one; in this class only the listener thread reads or changes it.
	 */
	protected Map<String, DevInfo> networkDevices = Collections.synchronizedMap(new HashMap<String, DevInfo>());
	
	/**
	 * Cleared by dispose; both loops test it on every pass together with their thread's interrupt
	 * flag.
	 */
	protected boolean bDeviceDiscoveryRunning = true;
	
	protected DatagramSocket ds = null;
	protected DeviceDiscoverySender ddSender = null;
	protected DeviceDiscoveryListener ddListener = null;
	protected JPanel mainPanel;
	protected JTextField nameTextBox;
	protected JCheckBox useDHCPChk;
	protected JTextField ipTextBox;
	protected JTextField newIPTextBox;
	protected JTextField subnetMaskTextBox;
	protected JTextField defaultGatewayTextBox;
	protected JTextField portTextBox;
	protected JComboBox serversIPs;
	/**
	 * Item 0 is an empty placeholder added in createMainPanel; discovered IPs are appended after
	 * it.
	 */
	protected JComboBox clientIPs;
	
	protected void removeClientIP(final String ip)
	{
		// The discovery listener calls this from its own thread; the list and the log change on
		// the Swing thread.
		if(!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable() { public void run() { removeClientIP(ip); } });
			return;
		}
		int numItems = clientIPs.getItemCount();
		
		// Walking from the end keeps the remaining indexes valid while items are removed, so every
		// matching entry goes and each removal is logged.
		for(int i=numItems-1;i>=0;i--)
		{
			String oldIp = (String)clientIPs.getItemAt(i);
			
			if(MWUtils.equals(oldIp, ip))
			{
				clientIPs.removeItemAt(i);
				log("Device Removed: " + ip);
			}
		}
	}
	
	protected void addClientIP(final String ip)
	{
		// The discovery listener calls this from its own thread; the list and the log change on
		// the Swing thread.
		if(!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable() { public void run() { addClientIP(ip); } });
			return;
		}
		// ensure uniqueness
		
		int numItems = clientIPs.getItemCount();
		
		// Because each device replies about once a second, this check stops repeat replies from
		// adding or logging the same IP again.
		for(int i=numItems-1;i>=0;i--)
		{
			String oldIp = (String)clientIPs.getItemAt(i);
			
			if(MWUtils.equals(oldIp, ip))
			{
				return;
			}
		}
		
		log("Device Found: " + ip);
		clientIPs.addItem(ip);
	}
	
	protected class DeviceDiscoveryListener extends Thread {
	    public void run() {
	    	DevInfo prevDevInfo;
	    	String[] fields;
	    	
    		while( bDeviceDiscoveryRunning && ! isInterrupted())
    		{
    			try
    			{
    				// wait up to 2 seconds for a discovery reply
    				byte[] buf = new byte[512];
    				// With no reply, receive throws a timeout that the catch below absorbs, so the
    				// expiry sweep still runs about every two seconds when no device answers.
    				ds.setSoTimeout(2000);
		    		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		    		ds.receive(packet);
		    		int packetLen = packet.getLength();
    				int packetOffset = packet.getOffset();
		    		
		    		// A reply counts only if its first eight bytes match this fixed header. The
		    		// dialog's own probe (1 followed by zeros) fails the second-byte test, so it
		    		// is ignored if it loops back.
		    		if(buf[packetOffset] == 1 &&
		    			buf[packetOffset + 1] == 1 &&
		    			buf[packetOffset + 3] == 0 &&
		    			(0xFF & buf[packetOffset + 4]) == 0xDC &&
		    			buf[packetOffset + 5] == 5 &&
		    			buf[packetOffset + 6] == 0 &&
		    			buf[packetOffset + 7] == 0)
		    		{
		    			// The payload length comes from header byte 2 read unsigned, not from
		    			// packet.getLength(); for example 0x30 reads 48 bytes starting at offset
		    			// 8.
		    			packetLen = 0xFF & buf[packetOffset + 2];
		    			packetOffset += 8;
		    			
		    			String data = new String(buf, packetOffset, packetLen);
		    			// Field 1 of the split payload is taken as the MAC key; if the split
		    			// yields fewer than two fields, the array index throws and the catch drops
		    			// the reply.
		    			fields = MWUtils.splitString(data, "\r\n\0");
		    			
		    			DevInfo devInfo = new DevInfo();
		    			devInfo.timeAdd = System.currentTimeMillis();
		    			devInfo.ip = ((InetSocketAddress)packet.getSocketAddress()).getAddress().getHostAddress();
		    			devInfo.macAddr = fields[1];
		    			
		    			// put returns the earlier entry for this MAC; if that entry had another
		    			// IP, the old IP leaves the list before the new one is added.
		    			prevDevInfo = networkDevices.put(devInfo.macAddr, devInfo);
		    			
		    			if(prevDevInfo != null && !MWUtils.equals(prevDevInfo.ip, devInfo.ip))
		    			{
		    				removeClientIP(prevDevInfo.ip);
		    			}
		    			
		    			addClientIP(devInfo.ip);
		    		}
		    		
		    		// An interrupt during this sleep throws and clears the interrupt flag, so the
		    		// loop then ends only through bDeviceDiscoveryRunning, which dispose clears
		    		// first.
		    		sleep(50);
    			}
    			catch(Exception e)
    			{
    			}
    			
    			// remove any devices that have not been updated in the last 30 seconds
    			for(Iterator<DevInfo> itr=networkDevices.values().iterator();itr.hasNext();)
    			{
    				DevInfo di = itr.next();
    				
    				if(System.currentTimeMillis() - di.timeAdd > 30*1000)
    				{
    					removeClientIP(di.ip);
    					itr.remove();
    				}
    			}
    		}
    	}
	}
	
	protected class DeviceDiscoverySender extends Thread {
	    public void run() {
	    	while( bDeviceDiscoveryRunning && ! isInterrupted())
	    	{
	    		try
	    		{
	    			// send a packet every second to see if any devices are here
	    			byte[] msg = new byte[8];
	    			
	    			msg[0] = 1;
	    			
	    			byte[] buf = msg;
	    			DatagramPacket dp = new DatagramPacket(buf, 0, buf.length, InetAddress.getByName(devInfo.getValue("SS_DISCOVERY_IP", "255.255.255.255")), 2000);
	    			ds.send(dp);
	    			
	    			sleep(1000);
	    		}
	        	catch(Exception e)
	        	{
	        		// After dispose closes the socket, send throws; the cleared flag keeps that
	        		// expected error out of the log.
	        		if(bDeviceDiscoveryRunning)
	        		{
	        			hpMW.getLog().error("SST Setup", "Could not find Devices", e);
	        		}
	        	}
	    	}
	    }
	}
	
	/**
	 * Rows are stacked 25 px apart from curTop 16: Name at 16, Found at 41, SST IP at 66, Reboot
	 * at 91, Upload at 116 and the New Settings box at 141. Adding 210 then puts the log box at
	 * 351, and its height of 120 ends at 471, inside the 475 px border box.
	 */
	protected void createMainPanel()
	{
		JPanel settingsBorderBox = new JPanel(null);
		settingsBorderBox.setBorder(new CompoundBorder(new TitledBorder(null, "Functionality", TitledBorder.LEFT, TitledBorder.TOP), new EmptyBorder(5,5,5,5)));
		settingsBorderBox.setSize(360, 475);
		settingsBorderBox.setLocation(10, 10);
		mainPanel.add(settingsBorderBox);
		
		int curTop = 16;
		int labelWidth = 95;
		
		JLabel nameLabel = new JLabel("Name: ");
		nameLabel.setSize(labelWidth, 20);
		nameLabel.setLocation(10, curTop);
		settingsBorderBox.add(nameLabel);
		
		nameTextBox = new JTextField();
		nameTextBox.setSize(240, 20);
		nameTextBox.setLocation(labelWidth+10, curTop);
		settingsBorderBox.add(nameTextBox);
		
		curTop += 25;
		
		JLabel foundLabel = new JLabel("SST IP (Found): ");
		foundLabel.setSize(labelWidth, 20);
		foundLabel.setLocation(10, curTop);
		settingsBorderBox.add(foundLabel);
		
		clientIPs = new JComboBox();
		clientIPs.setSize(240, 20);
		clientIPs.setLocation(labelWidth+10, curTop);
		settingsBorderBox.add(clientIPs);
		// Picking a non-empty IP copies it into the SST IP field and reselects blank item 0, so
		// the same IP can be picked again. The null check matters because addItem("") below
		// selects the first item and fires this listener before ipTextBox exists.
		clientIPs.addItemListener(new ItemListener() {
	        // Item was Selected from the Combo Menu
	        public void itemStateChanged(ItemEvent e)
	        {
	            if(e.getStateChange() == ItemEvent.SELECTED && ipTextBox != null && !MWUtils.equals((String)e.getItem(), ""))
	            {
	        		// copy value over
	        		ipTextBox.setText((String)e.getItem());
	        		clientIPs.setSelectedIndex(0);
	            }
	        }
		});
		clientIPs.addItem("");
		
		curTop += 25;
		
		JLabel ipLabel = new JLabel("SST IP: ");
		ipLabel.setSize(labelWidth, 20);
		ipLabel.setLocation(10, curTop);
		settingsBorderBox.add(ipLabel);
		
		ipTextBox = new JTextField();
		ipTextBox.setSize(240, 20);
		ipTextBox.setLocation(labelWidth+10, curTop);
		settingsBorderBox.add(ipTextBox);
		
		int buttonWidth = 260;
		curTop += 25;
		
		JButton jButtonReboot = new JButton("Reboot");
		// Buttons are centred in the 360 px box: (360 - 260) / 2 = 50.
		jButtonReboot.setBounds((360-buttonWidth)/2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonReboot);
		jButtonReboot.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				// Only the SST IP is checked. The dialog closes after sending, which also stops
				// discovery.
				if(validateReboot())
				{
					hpMW.sendMessage(devInfo, "REBOOT", ipTextBox.getText());
					dispose();
				}
			}
		});
		
		curTop += 25;
		
		JButton jButtonSyncEmpsOnNextUpdate = new JButton("Upload Employees");
		jButtonSyncEmpsOnNextUpdate.setBounds((360-buttonWidth)/2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonSyncEmpsOnNextUpdate);
		jButtonSyncEmpsOnNextUpdate.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				// Uses the same check as Reboot: a valid IP that answers the port 23 probe.
				if(validateReboot())
				{
					hpMW.sendMessage(devInfo, "UPLOAD_EMPS", ipTextBox.getText());
					dispose();
				}
			}
		});
		
		curTop += 25;
		
		JPanel newBorderBox = new JPanel(null);
		newBorderBox.setBorder(new CompoundBorder(new TitledBorder(null, "New Settings", TitledBorder.LEFT, TitledBorder.TOP), new EmptyBorder(5,5,5,5)));
		newBorderBox.setSize(340, 200);
		newBorderBox.setLocation(10, curTop);
		settingsBorderBox.add(newBorderBox);
		
		curTop += 210;
		
		int curNewSettingsTop = 16;
		int newSettingLabelWidth = 105;
		int newSettingTextWidth = 210;
		
		JLabel dhcpLabel = new JLabel("Use DHCP: ");
		dhcpLabel.setSize(newSettingLabelWidth, 20);
		dhcpLabel.setLocation(10, curNewSettingsTop);
		newBorderBox.add(dhcpLabel);
		
		useDHCPChk = new JCheckBox();
		useDHCPChk.setSize(20, 20);
		useDHCPChk.setLocation(newSettingLabelWidth+10, curNewSettingsTop);
		newBorderBox.add(useDHCPChk);
		useDHCPChk.setSelected(false);
		// Checking the box also clears any yellow error marks. setSelected(false) runs before this
		// listener is added, so the fields start editable without an event.
		useDHCPChk.addItemListener(new ItemListener() {
	        // static address fields are editable only when DHCP is off
	        public void itemStateChanged(ItemEvent e)
	        {
	            newIPTextBox.setBackground(Color.WHITE);
	            subnetMaskTextBox.setBackground(Color.WHITE);
	            defaultGatewayTextBox.setBackground(Color.WHITE);
	            
	        	if(e.getStateChange() == ItemEvent.DESELECTED)
	            {
	        		newIPTextBox.setEditable(true);
	        		subnetMaskTextBox.setEditable(true);
	        		defaultGatewayTextBox.setEditable(true);
	        	}
	        	else
	        	{
	        		newIPTextBox.setEditable(false);
	        		subnetMaskTextBox.setEditable(false);
	        		defaultGatewayTextBox.setEditable(false);
	        		
	        		// nameTextBox is read-only, so copying its background makes these fields look
	        		// the same way.
	        		newIPTextBox.setBackground(nameTextBox.getBackground());
	        		subnetMaskTextBox.setBackground(nameTextBox.getBackground());
	        		defaultGatewayTextBox.setBackground(nameTextBox.getBackground());
	        	}
	        }
		});
		
		curNewSettingsTop += 25;
		JLabel newIpLabel = new JLabel("Set IP: ");
		newIpLabel.setSize(newSettingLabelWidth, 20);
		newIpLabel.setLocation(10, curNewSettingsTop);
		newBorderBox.add(newIpLabel);
		
		newIPTextBox = new JTextField();
		newIPTextBox.setSize(newSettingTextWidth, 20);
		newIPTextBox.setLocation(newSettingLabelWidth+10, curNewSettingsTop);
		newBorderBox.add(newIPTextBox);
		
		curNewSettingsTop += 25;
		JLabel newSubNetLabel = new JLabel("Set Subnet Mask: ");
		newSubNetLabel.setSize(newSettingLabelWidth, 20);
		newSubNetLabel.setLocation(10, curNewSettingsTop);
		newBorderBox.add(newSubNetLabel);
		
		subnetMaskTextBox = new JTextField();
		subnetMaskTextBox.setSize(newSettingTextWidth, 20);
		subnetMaskTextBox.setLocation(newSettingLabelWidth+10, curNewSettingsTop);
		newBorderBox.add(subnetMaskTextBox);
		
		curNewSettingsTop += 25;
		JLabel newDefGatewayLabel = new JLabel("Set Def. Gateway: ");
		newDefGatewayLabel.setSize(newSettingLabelWidth, 20);
		newDefGatewayLabel.setLocation(10, curNewSettingsTop);
		newBorderBox.add(newDefGatewayLabel);
		
		defaultGatewayTextBox = new JTextField();
		defaultGatewayTextBox.setSize(newSettingTextWidth, 20);
		defaultGatewayTextBox.setLocation(newSettingLabelWidth+10, curNewSettingsTop);
		newBorderBox.add(defaultGatewayTextBox);
		
		curNewSettingsTop += 25;
		JLabel nportLabel = new JLabel("My Port: ");
		nportLabel.setSize(newSettingLabelWidth, 20);
		nportLabel.setLocation(10, curNewSettingsTop);
		newBorderBox.add(nportLabel);
		
		portTextBox = new JTextField();
		portTextBox.setSize(50, 20);
		portTextBox.setLocation(newSettingLabelWidth+10, curNewSettingsTop);
		newBorderBox.add(portTextBox);
		// Shows 2323 when the device has no SS_PORT value; the port is sent as typed and is never
		// validated.
		portTextBox.setText(""+devInfo.getValue("SS_PORT", 2323));
		
		curNewSettingsTop += 25;
		JLabel serverLabel = new JLabel("MW Server IP: ");
		serverLabel.setSize(newSettingLabelWidth, 20);
		serverLabel.setLocation(10, curNewSettingsTop);
		newBorderBox.add(serverLabel);
		
		serversIPs = new JComboBox();
		serversIPs.setSize(newSettingTextWidth, 20);
		serversIPs.setLocation(newSettingLabelWidth+10, curNewSettingsTop);
		newBorderBox.add(serversIPs);
		// The blank first item lets the user leave the server IP empty; it is then sent as an
		// empty field.
		serversIPs.addItem("");
		
		List<String> networkIPs = MWUtils.getNetworkIPs();
		for (int i = 0; i < networkIPs.size(); i++) {
			String ip = networkIPs.get(i);
			// weed out loopback device
			if (!"127.0.0.1".equals(ip)) {
				serversIPs.addItem(networkIPs.get(i));
			}
		}
		
		curNewSettingsTop += 25;
		
		JButton jButtonUpdateSettings = new JButton("Update Settings");
		// Centred in the 340 px inner box: (340 - 260) / 2 = 40.
		jButtonUpdateSettings.setBounds((340-buttonWidth)/2, curNewSettingsTop, buttonWidth, 20);
		newBorderBox.add(jButtonUpdateSettings);
		jButtonUpdateSettings.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				if(validateUpdateSettings())
				{
					String data = ipTextBox.getText();
					data += "|" + (useDHCPChk.isSelected() ? "1":"0");
					data += "|" + newIPTextBox.getText();
					data += "|" + subnetMaskTextBox.getText();
					data += "|" + defaultGatewayTextBox.getText();
					data += "|" + portTextBox.getText();
					data += "|" + serversIPs.getSelectedItem();
					data += "|";
					
					hpMW.sendMessage(devInfo, "UPDATE_SETTINGS", data);
					dispose();
				}
			}
		});
		
		// curTop is 351 here, below the New Settings box.
		JPanel logBorderBox = createLogPannel();
		logBorderBox.setSize(340, 120);
		logBorderBox.setLocation(10, curTop);
		settingsBorderBox.add(logBorderBox);
	}
	
	protected JPanel createLogPannel()
	{
		JPanel logBorderBox = new JPanel(null);
		logBorderBox.setBorder(new CompoundBorder(new TitledBorder(null, "Log", TitledBorder.LEFT, TitledBorder.TOP), new EmptyBorder(0,0,0,0)));
		
		// The model reads the log list directly, so the row count is log.size() at paint time.
		// getValueAt returns "" for any row or column it cannot fetch, for example a row index
		// that trimming has just removed.
		TableModel dataModel = new AbstractTableModel() {
			private static final long serialVersionUID = 6012721078922494645L;
			String[] colName = {"Time", "Msg"};
		    public int getColumnCount() { return colName.length; }
		    public int getRowCount() { return log.size(); }
		    public Object getValueAt(int row, int col) {
		    	try
		    	{
		    		String[] s = log.get(row);
		    		return s[col];
		    	}
		    	catch(Exception e)
		    	{
		    		return "";
		    	}
		    }
		    public String getColumnName(int column) {return colName[column]; }
		    public Class<? extends String> getColumnClass(int c) {return "".getClass(); }
		    public boolean isCellEditable(int row, int col) { return false; }
		    public void setValueAt(Object aValue, int row, int column) { }
		};
				
		logTable = new JTable(dataModel);
		logTable.setRowHeight(20);
		
		logTableScrollPane = new JScrollPane(logTable);
		logTableScrollPane.getVerticalScrollBar().setUnitIncrement(10);
		logBorderBox.add(logTableScrollPane);
		logTableScrollPane.setLocation(5, 15);
		logTableScrollPane.setSize(320, 100);
	    logTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
	    logTable.getColumnModel().getColumn(0).setPreferredWidth(75);
	    logTable.getColumnModel().getColumn(1).setPreferredWidth(225);
		
		return logBorderBox;
	}
	
	protected JTable logTable;
	protected JScrollPane logTableScrollPane;
	/**
	 * Each row is {time, message}. log() adds and trims rows inside a synchronized block on this
	 * list.
	 */
	protected LinkedList<String[]> log = new LinkedList<String[]>();
	/**
	 * The y of 100000 lies below any real row, so scrollRectToVisible scrolls the table to its
	 * bottom and the newest row stays in view.
	 */
	protected Rectangle MAX_REC = new Rectangle(1,100000,1,1);
	protected SimpleDateFormat logDateFormat = new SimpleDateFormat("HH:mm:ss");
	
	protected void log(String msg)
	{
		String eventTime = logDateFormat.format(new Date());
		
		synchronized(log)
		{
			String[] s = new String[]{eventTime, msg};
			
			// Past 2000 rows the oldest 100 are dropped before the add; for example 2001 rows
			// become 1901, then 1902.
			if(log.size() > 2000)
			{
				for(int i=0;i<100;i++)
				{
					log.removeFirst();
				}
			}
			
			log.add(s);
		}
		
		if(logTable != null)
		{
			// The model fires no change event; invalidate and repaint redraw the table from the
			// list.
			logTable.invalidate();
			logTable.repaint();
			logTable.scrollRectToVisible(MAX_REC);
		}
	}
	
	protected class CloseListener implements ActionListener
	{
		public void actionPerformed(ActionEvent evt)
		{
			dispose();
		}
	}
	
	/**
	 * Closing the window goes through the overridden dispose, so the discovery threads stop as
	 * well.
	 */
	protected class CloseWindowListener extends WindowAdapter
	{
		public void windowClosing(WindowEvent evt)
		{
			dispose();
		}
	}
	
	/**
	 * Clears the flag first so both loops end. The interrupts wake sleeping threads, and closing
	 * the socket makes a pending receive throw instead of waiting out its 2-second timeout. Each
	 * step has its own try, so a null thread or socket does not skip the later steps, and
	 * super.dispose always runs last.
	 */
	public void dispose()
	{
		bDeviceDiscoveryRunning = false;
		
		try
		{
			ddSender.interrupt();
		}
		catch(Exception e)
		{
			
		}
		
		try
		{
			ddListener.interrupt();
		}
		catch(Exception e)
		{
			
		}
		
		try
		{
			ds.close();
		}
		catch(Exception e)
		{
			
		}
		
		super.dispose();
	}
	
	/**
	 * Connects to port 23, sends "PN" with CRLF, and collects text until "resp.timeout:" appears
	 * or the stream ends. Any failure, including a connect or a read that waits over one second,
	 * returns null, which validateClockIP treats as unreachable.
	 */
	protected String getSSTInfo(String IP)
	{
		// These stay null until opened; the finally block closes each one in its own try, so a
		// null one only throws and is ignored.
		Socket sstSocket = null;
		OutputStream sstOut = null;
		InputStream sstIn = null;
		
		try
		{
			sstSocket = new Socket();
			// Validation calls this from button handlers, so the dialog waits for up to one second
			// on the connect and up to one second on each read.
			sstSocket.connect(new InetSocketAddress(IP, 23), 1000);
			sstSocket.setSoTimeout(1000);
			sstOut = sstSocket.getOutputStream();
			sstIn = sstSocket.getInputStream();
			
			sstOut.write("PN".getBytes());
			sstOut.write('\r');
			sstOut.write('\n');
			
			byte[] buf = new byte[2048];
			String fullLine = "";
			
			int numRead = -1;
			
			while((numRead = sstIn.read(buf)) != -1)
			{
				String line = new String(buf, 0, numRead);
				
				// The marker is searched in the accumulated text, so it is found even if it
				// arrives split across two reads; each chunk is decoded with the platform default
				// charset.
				fullLine += line;
				
				if(fullLine.indexOf("resp.timeout:") != -1)
				{
					return fullLine;
				}
			}
			
			// connection closed by the device; return what was read
			return fullLine;
		}
		catch(Exception e)
		{
			hpMW.getLog().error("SST-Func", "", e);
		}
		finally
		{
			// close all
			try
			{
				sstOut.close();
			}
			catch(Exception e)
			{
			}
			
			try
			{
				sstIn.close();
			}
			catch(Exception e)
			{
			}
			
			try
			{
				sstSocket.close();
			}
			catch(Exception e)
			{
			}
		}
		
		return null;
	}
	
	protected boolean validateClockIP()
	{        	
	    // The probe runs only after the text parses as an IP. A failure marks the field yellow and
	    // logs it; success turns the field white again.
	    if(IP.parseIP(ipTextBox.getText()) == null)
	    {
	    	log("Invalid IP: " + ipTextBox.getText());
	    	ipTextBox.setBackground(Color.YELLOW);
	    	return false;
	    }
	    else if(getSSTInfo(ipTextBox.getText()) == null)
	    {
	    	log("Error Connecting To: " + ipTextBox.getText());
	    	ipTextBox.setBackground(Color.YELLOW);
	    	return false;
	    }

	    ipTextBox.setBackground(Color.WHITE);
	    return true;
	}
	
	/**
	 * Returns exactly what validateClockIP returns.
	 */
	protected boolean validateReboot()
	{        	
	    boolean bOK = true;
	    bOK = bOK && validateClockIP();
	    
		return bOK;
	}
	
	protected boolean validateUpdateSettings()
	{        	
	    boolean bOK = true;
	    // bOK is still true here, so validateClockIP always runs. The static fields are checked
	    // only when DHCP is off, and each is checked even after an earlier failure, so one click
	    // marks every bad field yellow and logs it.
	    bOK = bOK && validateClockIP();
	    
	    if(!useDHCPChk.isSelected())
	    {
	    	newIPTextBox.setBackground(Color.WHITE);
	    	if(IP.parseIP(newIPTextBox.getText()) == null)
	    	{
	    		log("Invalid New IP: " + newIPTextBox.getText());
	    		newIPTextBox.setBackground(Color.YELLOW);
		    	bOK = false;
		    }
	
	    	subnetMaskTextBox.setBackground(Color.WHITE);
	    	if(IP.parseIP(subnetMaskTextBox.getText()) == null)
	        {
	    		log("Invalid Subnet Mask: " + subnetMaskTextBox.getText());
	    		subnetMaskTextBox.setBackground(Color.YELLOW);
		    	bOK = false;
		    }
	
	    	defaultGatewayTextBox.setBackground(Color.WHITE);
	    	if(IP.parseIP(defaultGatewayTextBox.getText()) == null)
	        {
	    		log("Invalid Default Gateway: " + defaultGatewayTextBox.getText());
	    		defaultGatewayTextBox.setBackground(Color.YELLOW);
		    	bOK = false;
		    }
	    }
	    
		return bOK;
	}
}
