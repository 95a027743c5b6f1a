/*
 * Runs the middleware process. main reads an instance id from a local properties file and builds
 * the single instance, whose constructor loads preferences, the logger, the GUI, the message store
 * and the lookup tables, opens a WebAppsConnection and starts two background threads and an
 * embedded Jetty config server. Devices are created by reflection from their terminal type,
 * wrapped, and kept in currentlyActiveDevices, whose monitor guards starts, stops and restarts.
 * Terminal messages queued by addTerminalMessage are delivered to the matching device by
 * TerminalMessagesThread, and RestartDevicesThread restarts devices at configured times of day.
 * Device-info changes stop every device and null deviceInfos and activeDevices until
 * setAllDeviceInfos and setActiveDevices are called again.
 */
package zeyt.mw;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;
import org.tanukisoftware.wrapper.WrapperManager;

import zeyt.util.StringUtils;

public class HandPunchMW {

	//==========================================================================
	// Threads
 
	
	protected Thread myTerminalMessagesThread;
	/**
	 * Both thread fields are polled by their own run loops for the interrupt flag, and
	 * restartSystem interrupts them.
	 */
	protected Thread myRestartDevicesThread;
	
	
	//==========================================================================
	// Variables
	
	public static String VERSION = null;
	
	/**
	 * Replaced by each resetSystem call; it is null only until the constructor's first
	 * resetSystem, which is why most senders check it and getWebAppsConnectionStatus reports
	 * "Initializing".
	 */
	protected WebAppsConnection webAppsCon;

	/**
	 * Captured once when the class is loaded, not when the instance is built.
	 */
	final static long lSystemStartTime = System.currentTimeMillis();
	static public long getSystemStartTime() {
		return lSystemStartTime;
	}
	public boolean isDebug() {
		return mwPrefs.isDebug();
	}
	
	public String getServerURL() { 
		return webAppsCon.getServerURL();
	}
	
	/**
	 * The constructor can call this before the GUI exists (preferences failure), hence the null
	 * check; the process exits with status 0 even on error.
	 */
	public void fatalError(String err) {
   	 	System.err.println(err);
   	 	if (gUI != null) {
   	 		gUI.doExit();
   	 	}
   	 	System.exit(0);
	}
	/**
	 * Passes null as the default, so callers must handle a missing preference.
	 */
	public String getProperty(String propName) {
		return mwPrefs.getPref(propName, (String)null);
	}

	public MWLogger getLog() {
    	return mwLog;
	}
    public void updateGUI() {
    	if (gUI != null) {
    		gUI.update();
    	}
    }

    protected GUI gUI = null;
    protected MWPreferences mwPrefs = null;
    protected MWLogger mwLog = null;
    protected Messages allMessages = null;
    protected Accounts allAccounts = null;
    protected PayCategories allPayCategories = null;
    protected CostCenters allCostCenters = null;
    protected CompanyExceptions allCompanyExceptions = null;
    protected TranzDevInfos allTranzDevInfos = null;
    protected Companies allCompanies = null;
    protected TerminalTypes allTermTypes = null;
    protected List<MWDeviceInfo> deviceInfos = null;
    protected String activeDevices = "";
    protected ArrayList<MWDevice> currentlyActiveDevices = new ArrayList<MWDevice>();

	public Accounts getAccounts() {
		return allAccounts;
	}

	public CostCenters getCostCenters() {
		return allCostCenters;
	}

	public CompanyExceptions getCompanyExceptions() {
		return allCompanyExceptions;
	}

	public PayCategories getPayCategories() {
		return allPayCategories;
	}

	public TranzDevInfos getTranzDevInfos() {
		return allTranzDevInfos;
	}

	public Companies getCompanies() {
		return allCompanies;
	}

	public TerminalTypes getTerminalTypes() {
		return allTermTypes;
	}

	/**
	 * A null result means connected, with no status text; otherwise the connection's own problem
	 * text is returned.
	 */
	public String getWebAppsConnectionStatus() {
		if (webAppsCon == null) {
			return "Initializing";
		}
		if (!webAppsCon.hasConnection()) {
			return webAppsCon.getCommunicationProblemMsg();
		}
		return null;
	}
	
	public WebAppsConnection getWebAppsConnection() {
		return webAppsCon;
	}

	/**
	 * The list is stored as given; readers such as startAllDevices and getMWDeviceInfo copy it
	 * before iterating.
	 */
	public void setAllDeviceInfos(List<MWDeviceInfo> l) {
		deviceInfos = l;
		updateGUI();
	}
	
	public void setActiveDevices(String s) {
		activeDevices = s;
		updateGUI();
	}

	public String getActiveDevices() {
		return activeDevices;
	}
	
	/**
	 * activeDevices holds ids separated by '|'. Wrapping it in '|' on both ends makes indexOf
	 * match whole ids only: "1|12" becomes "|1|12|", so id 2 looks for "|2|" and is not found,
	 * while id 12 matches.
	 */
	public void startAllDevices() {
		String aDevices = activeDevices;
		if (aDevices == null) {
			return;
		}
		if (deviceInfos == null) {
			return;
		}
		aDevices = "|" + aDevices + "|";

		boolean bHasSyncClock = false;
		boolean bHasSyncClockActive = false;

		// deviceInfos is checked again under the lock because stopAllDevices callers such as
		// deviceDisabled null it from other threads; the loop runs on a copy.
		synchronized (currentlyActiveDevices) {
			if (deviceInfos == null) {
				return;
			}
			ArrayList<MWDeviceInfo> devInfos = new ArrayList<MWDeviceInfo>(deviceInfos);
			for (int i=0; i<devInfos.size(); i++) {
				MWDeviceInfo devInfo = devInfos.get(i);
				// Any entry of type 16 sets bHasSyncClock whether or not it is active; the active
				// flag below needs the id to be listed too.
				if (devInfo.getType() == 16) {
					bHasSyncClock = true;
				}
				//where activeDevices is system.WebAppsCon.ActiveDevice, 
				//i.e., 1|2| if device id is 1 and device id is 2
				if (aDevices.indexOf("|"+devInfo.getId()+"|") != -1) {
					if (devInfo.getType() == 16) {
						bHasSyncClockActive = true;
					}
					makeActive(devInfo);
				}
			}
		}	
		// Called after the lock is released, with both flags from the scan.
		setHasSyncClock(bHasSyncClock, bHasSyncClockActive);
	}

    boolean bHasSyncClock = false;
	boolean bDispNeedSyncClock = false;
	boolean bNeedSyncClockSet = false;
	/**
	 * With an active type-16 device, only bHasSyncClock is recorded. Otherwise the GUI prompt is
	 * raised at most once per process: bNeedSyncClockSet blocks repeats, and the
	 * SyncClockCheckWasRun preference suppresses it entirely.
	 */
	private void setHasSyncClock(boolean bHasSClock, boolean bActive) {
		if (bActive) {
			bHasSyncClock = bHasSClock;
			return;
		}
		if (mwPrefs.getPref("SyncClockCheckWasRun", false)) {
			return;
		}
		if (bNeedSyncClockSet) {
			return;
		}
		bNeedSyncClockSet = true;
		bDispNeedSyncClock = true;
		gUI.showAddSyncClock();
	}

	/**
	 * Severity codes for addSystemEvent, sent as decimal text.
	 */
	public static final int EVENT_TYPE_INFO = 0;
	public static final int EVENT_TYPE_WARN = 1;
	public static final int EVENT_TYPE_ERROR =2;
	
	

	/**
	 * A device whose terminal type is unknown is skipped without logging. Callers
	 * (startAllDevices, restartDevice) hold the currentlyActiveDevices lock.
	 */
	protected void makeActive(MWDeviceInfo devInfo) {
		TerminalType tt = getTerminalTypes().getTerminalType(devInfo.getType());
		if (tt == null) {
			return;
		}
		try{
			mwLog.log("MW", "Device Activated: "+devInfo.getName()+", "+devInfo.getId());
			// Walks backwards so remove(i) does not skip the entry that shifts into slot i; any
			// earlier device with the same id is stopped before its replacement is made.
			for (int i=currentlyActiveDevices.size()-1; i>=0; i--) {
				MWDevice adev = currentlyActiveDevices.get(i);
				if (adev.getDevInfo().getId() == devInfo.getId()) {
					mwLog.error("MW", "Active Devices Added More Than Once: "+devInfo.getName()+", "+devInfo.getId());
					adev.stopRunning();
					currentlyActiveDevices.remove(i);
				}
			}
			String packName = tt.getMWPackage();
			// The class name is built from the terminal type, e.g. package "x" and type name "Y"
			// give zeyt.mw.terms.x.Y; a class that cannot be loaded ends in the catch blocks
			// below.
			Class<?> c = Class.forName("zeyt.mw.terms."+packName+"." + tt.getMWTypeName());
			if (c == null) {
				mwLog.error("MW", "Invalid Class: "+tt.getMWTypeName());
			}
			// newInstance needs a public no-argument constructor on the device class.
			MWDevice dev = (MWDevice) c.newInstance();
			MWDevice_Wrapper dev_w = new MWDevice_Wrapper(dev, mwLog);
			boolean b = dev_w.init(devInfo, this, mwLog, mwPrefs);
			// Only a device whose wrapper init returns true is kept; a failed init leaves the id
			// inactive.
			if (b) {
				currentlyActiveDevices.add(dev_w);
			}
		}
		catch (Exception e) { mwLog.error("MW", "Invalid Class: "+tt.getMWTypeName(), e); }
		catch (Throwable e) { mwLog.error("MW", "Invalid Class: "+tt.getMWTypeName(), e); }
	}
	
	/**
	 * Stops devices and the old connection before nulling state, then builds a fresh connection;
	 * device infos stay null until the new connection supplies them through the setters.
	 */
	synchronized public void resetSystem() {
		stopAllDevices();
		if (webAppsCon != null) {
			webAppsCon.stopRunning();
		}

		webAppsCon = null;

		deviceInfos = null;
		activeDevices = null;
		
		webAppsCon = new WebAppsConnection(this, allMessages, mwLog, mwPrefs);

		updateGUI();
	}

	/**
	 * Each cleanup step has its own try so one failure does not skip the rest; the process restart
	 * goes through the Tanuki WrapperManager, with System.exit(-1) as the fallback when that call
	 * throws.
	 */
	public void restartSystem() {
		stopAllDevices();
		if (webAppsCon != null) {
			webAppsCon.stopRunning();
		}

		try{
			gUI.doCleanup();
		}catch (Throwable e){}
		try{
			myTerminalMessagesThread.interrupt();
		}catch (Throwable e){}
		try{
			myRestartDevicesThread.interrupt();
		}catch (Throwable e){}
		
		try{
			WrapperManager.restart();
		}catch(Exception e){
			System.exit(-1);
		}
	
	}
	

	protected void addActiveDevice(MWDevice d){
		synchronized(currentlyActiveDevices){
			currentlyActiveDevices.add(d);
		}
	}
	/**
	 * Matches by device id and removes only the first match; it takes no lock, relying on
	 * restartDevice holding currentlyActiveDevices.
	 */
	protected void removeActiveDevice(MWDevice devToRemove){
		for (int i=0; i<currentlyActiveDevices.size(); i++) {
			MWDevice dev = currentlyActiveDevices.get(i);
			if (dev.getDevInfo().getId() == devToRemove.getDevInfo().getId()) {
				currentlyActiveDevices.remove(i);
				return;
			}
		}
	}
	
	protected void stopAllDevices(){
		synchronized(currentlyActiveDevices){
			// The head entry is removed even when stopRunning throws, so the loop always ends.
			while (currentlyActiveDevices.size() > 0) {
				MWDevice dev = currentlyActiveDevices.get(0);
				try {
					dev.stopRunning();
				} catch (Exception e) {
					mwLog.error("MW", "Could Not Stop Device", e);
				}
				currentlyActiveDevices.remove(0);
			}
		}

	}

	/**
	 * Restarts from the current deviceInfos and activeDevices; if either was nulled, nothing is
	 * started again.
	 */
	public void resetDevices() {
		stopAllDevices();
		startAllDevices();
		updateGUI();
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<MWDeviceInfo> getDeviceInfos() {
		return deviceInfos;
	}
	
	/**
	 * Stops all devices, clears the device infos and tells webApps to disable the given device
	 */
	public void deviceDisabled(MWDeviceInfo devInfo) {
		stopAllDevices();
		deviceInfos = null;
		activeDevices = null;
		if (webAppsCon != null) {
			// Device state is nulled before the message goes out, so startAllDevices and
			// isDeviceEnabled treat every device as inactive until new infos arrive.
			Message m = new MessageDeviceInfo(this, "DISABLE_DEVICE", devInfo);
			webAppsCon.sendUrgentMessage(m);
		}
	}
	
	/**
	 * Stops all devices, clears the device infos and tells webApps to enable the given device
	 */
	public void deviceEnabled(MWDeviceInfo devInfo) {
		stopAllDevices();
		deviceInfos = null;
		activeDevices = null;
		if (webAppsCon != null) {
			Message m = new MessageDeviceInfo(this, "ENABLE_DEVICE", devInfo);
			webAppsCon.sendUrgentMessage(m);
		}
	}

	/**
	 * Passes the terminal message on to the active device it is meant for
	 */
	public void sendMessage(TerminalMessage tm) {
		// Holding the lock keeps devices from being stopped or replaced while a message is
		// delivered; the device's return value is discarded.
		synchronized(currentlyActiveDevices){
			for (int i=0; i<currentlyActiveDevices.size(); i++) {
				MWDevice dev = currentlyActiveDevices.get(i);
				if (dev.getDevInfo().getId() == tm.getTerminalId()) {
					dev.sendMessage(tm.getType(), tm.getData());
				}
			}
		}
		
	}

	/**
	 * Queued through sendMessage(Message) into allMessages, not sent urgently; source is optional.
	 */
	public void addSystemEvent(int severity, String source, String msg) {
		Message m = new Message(this, "SYSTEM_EVENT");
		m.addValue("Severity", ""+severity);
		m.addValue("Msg", msg);
		if (source != null) {
			m.addValue("Surce", source);
		}
		sendMessage(m);
	}
	
	/**
	 * Searches a copy of the list; returns null when there are no infos or no id matches.
	 */
	public MWDeviceInfo getMWDeviceInfo(long id) {
		if (deviceInfos == null) { return null; }
		ArrayList<MWDeviceInfo> devInfos = new ArrayList<MWDeviceInfo>(deviceInfos);
		for (int i=0; i<devInfos.size(); i++) {
			MWDeviceInfo devInfo = devInfos.get(i);
			if (devInfo.getId() == id) {
				return devInfo;
			}
		}
		return null;
	}

	/**
	 * Returns the wrapped device of the active device with the same id as devInfo
	 */
	public MWDevice getDevice(MWDeviceInfo devInfo) {
		// Entries added by makeActive are MWDevice_Wrapper instances, so this unwraps to the
		// device object created by reflection. No lock is taken.
		for (int i=0; i<currentlyActiveDevices.size(); i++) {
			MWDevice_Wrapper dev = (MWDevice_Wrapper) currentlyActiveDevices.get(i);
			if (dev.getDevInfo().getId() == devInfo.getId()) {
				return dev.getDevice(); 
			}
		}
		return null;
	}
	
	/**
	 * This function should only be called on sendMessages not get methods as they might take a long time
	 */
	public Object sendMessage(MWDeviceInfo devInfo, String msg, String data) {
		// Returns the first matching device's reply, or null when the device is not active; unlike
		// the TerminalMessage overload this takes no lock.
		for (int i=0; i<currentlyActiveDevices.size(); i++) {
			MWDevice dev = currentlyActiveDevices.get(i);
			if (dev.getDevInfo().getId() == devInfo.getId()) {
				return dev.sendMessage(msg, data);
			}
		}
		return null;
	}
	
	
	/*
	 * Queue of terminal messages waiting to be processed
	 */
	protected List<TerminalMessage> terminalMessagesToProcess = new ArrayList<TerminalMessage>();
	/* the ids of the queued messages, kept in a HashSet for quicker lookup */
	protected Set<String> terminalMessagesToProcessHS = new HashSet<String>();
	/**
	 * Messages are deduplicated by id while queued: the unlocked check is a quick exit, and the
	 * list and id set are updated together under the lock. Once the worker takes a message, the
	 * same id can be queued again.
	 */
	public void addTerminalMessage(TerminalMessage tm) {
		if (terminalMessagesToProcessHS.contains(tm.getMessageId())) {
			return;
		}
		// checked again under the lock, as the message may have been added while waiting for it
		synchronized (TerminalMessagesThreadLOCK) {
			if (terminalMessagesToProcessHS.contains(tm.getMessageId())) {
				return;
			}
			terminalMessagesToProcess.add(tm);
			terminalMessagesToProcessHS.add(tm.getMessageId());
		}
	}

	/*
	 * This class processes the queued terminal messages
	 * It will also send an urgent message back to Web Apps letting it know that the message was processed
	 */
	protected class TerminalMessagesThread extends Thread {
		/**
		 * Takes one message at a time under the lock and delivers it outside it, then acknowledges
		 * with an urgent MESSAGE_PROCESSED carrying the id. With an empty queue it sleeps 10 s, so
		 * a new message can wait up to that long; an interrupt during sleep ends the thread, other
		 * exceptions are logged and the loop continues.
		 */
		public void run() {
			while (!myTerminalMessagesThread.isInterrupted()) {
				try {
					TerminalMessage tm = null;
					synchronized (TerminalMessagesThreadLOCK) {
						if (terminalMessagesToProcess.size()>0) {
							tm = terminalMessagesToProcess.remove(0);
							terminalMessagesToProcessHS.remove(tm.getMessageId());
						}
					}
					if (tm != null) {
						sendMessage(tm);
						Message m = new Message(HandPunchMW.this, "MESSAGE_PROCESSED");
						m.addValue("TerminalMessageId", tm.getMessageId());
						webAppsCon.sendUrgentMessage(m);
					}
					else {
						Thread.sleep(10000);
					}
				}
				catch (InterruptedException e) { break; }
				catch (Exception e) { mwLog.error("MW", "Problem with terminal message", e); }
			}
		}
	}

	/**
	 * Guards both terminalMessagesToProcess and terminalMessagesToProcessHS, which must change
	 * together.
	 */
	protected Object TerminalMessagesThreadLOCK = new Object();

	
	/*
	 * updateDeviceInfo stops all devices, clears the device infos and sends the given devInfo to webApps
	 */
	public void updateDeviceInfo(MWDeviceInfo devInfo) {
		updateDeviceInfo(devInfo, false);
	}
	/**
	 * The Enable value is added only when bEnable is true.
	 */
	public void updateDeviceInfo(MWDeviceInfo devInfo, boolean bEnable) {
		stopAllDevices();
		deviceInfos = null;
		activeDevices = null;
		if (webAppsCon != null) {
			Message m = new MessageDeviceInfo(this, "UPDATED_DEVICE_INFO", devInfo);		
			if (bEnable) {
				m.addValue("Enable", "1");
			}
			webAppsCon.sendUrgentMessage(m);
		}
	}
	/**
	 * Unlike updateDeviceInfo, this leaves running devices and stored device state untouched.
	 */
	public void updateDeviceInfoSimple(MWDeviceInfo devInfo) {
		if (webAppsCon != null) {
			Message m = new MessageDeviceInfo(this, "UPDATED_DEVICE_INFO", devInfo);		
			webAppsCon.sendUrgentMessage(m);
		}
	}


	public void deleteAllLogFiles() {
		mwLog.deleteAllLogs();
	}
	
	/*
	 * sends log files to webApps
	 */
	public void sendLogs() {
		// The zip holds NumLogsToSend logs, default 1. The limit compares whole KiB: 5,120,000
		// bytes is 5000 KiB and passes, 5,200,000 bytes is 5078 KiB and is refused. The zip file
		// is deleted on both the oversize path and after reading.
		int numLogs = mwPrefs.getPrefInt("NumLogsToSend", 1);
		File f = mwLog.createZip(numLogs);
		if (f == null) {
			return;
		}
		if (f.length()/1024 > 5000) {
    		mwLog.error("MW", "Log File Size To Large ("+f.length()+")");
			Message m = new Message(this, "LOG_FILE_TO_LARGE");
			webAppsCon.sendUrgentMessage(m);
			f.delete();
			return;
		}
		byte[] data = MWUtils.getBytes(f);
		f.delete();
		if (data == null) {
    		mwLog.error("MW", "Could Not Get Hex");
			Message m = new Message(this, "LOG_FILE_CURRUPTED");
			webAppsCon.sendUrgentMessage(m);
			return;
		}
		Message m = new Message(this, "HERE_IS_LOG_FILE");
		m.addValue("LogFile", data);
		webAppsCon.sendUrgentMessage(m);
	}
	


	/*
	 * Sends the RELOAD_ALL_ACCOUNTS message to webApps
	 */
	public void reloadAllAccounts() {
		if (webAppsCon != null) {
			Message m = new Message(this, "RELOAD_ALL_ACCOUNTS");		
			webAppsCon.sendUrgentMessage(m);
		}
	}
	/*
	 * Sends the RELOAD_ALL_COST_CENTERS message to webApps
	 */
	public void reloadAllCostCenters() {
		if (webAppsCon != null) {
			Message m = new Message(this, "RELOAD_ALL_COST_CENTERS");		
			webAppsCon.sendUrgentMessage(m);
		}
	}

	/*
	 * Sends the RELOAD_ALL_COMPANY_EXCEPTIONS message to webApps
	 */
	public void reloadAllCompanyExceptions() {
		if (webAppsCon != null) {
			Message m = new Message(this, "RELOAD_ALL_COMPANY_EXCEPTIONS");		
			webAppsCon.sendUrgentMessage(m);
		}
	}
	/*
	 * Sends the RELOAD_ALL_PAY_CATEGORIES message to webApps
	 */
	public void reloadAllPayCategories() {
		if (webAppsCon != null) {
			Message m = new Message(this, "RELOAD_ALL_PAY_CATEGORIES");		
			webAppsCon.sendUrgentMessage(m);
		}
	}
	

	/**
	 * This function sends the SEND_NEW_CODE message
	 */
	public void downloadNewCode() {
		if (webAppsCon != null) {
			Message m = new Message(this, "SEND_NEW_CODE");		
			webAppsCon.sendUrgentMessage(m);
		}
	}
	

	/**
	 * This function returns true if the given devInfo is enabled
	 * using the system.WebAppsCon.ActiveDevice info
	 */
	public boolean isDeviceEnabled(MWDeviceInfo devInfo) {
		// Same '|' framing as startAllDevices; a null activeDevices, as after resetSystem or
		// deviceDisabled, means every device reports false.
		String aDev = activeDevices;
		if (aDev == null) return false;
		aDev = "|" + aDev + "|";
		//where activeDevices is system.WebAppsCon.ActiveDevice, 
		//i.e., 1|2| if device id is 1 and device id is 2
		if (aDev.indexOf("|"+devInfo.getId()+"|") != -1) {
			return true;
		}
		return false;
	}


	/*
	 * Asks webAppsCon to load the account with the given id
	 */
	public void needAccount(long id) {
		// Before the connection exists the request is dropped.
		if (webAppsCon != null) {
			webAppsCon.addAcountToLoad(id);
		}
	}

	public int getId() {
		return myId;
	}
	
	
	/* This function will stop the given device and restart it 
	 * @param dev  MWDevice that needs restarting
	 */
	public void restartDevice(MWDevice dev) {
		// Stop, remove by id and recreate from the same devInfo all happen under the lock, so no
		// other start or stop interleaves. If makeActive fails, the device stays out of the list.
		MWDeviceInfo mwDevInfo = dev.getDevInfo();
		mwLog.log("MW", "Restarting: "+mwDevInfo.getName());
		synchronized(currentlyActiveDevices){
			try {
				dev.stopRunning();
			} catch (Exception e) {
				mwLog.error("MW", "Could Not Stop Device", e);
			}

			removeActiveDevice(dev);
	
			makeActive(mwDevInfo);
		}
	}

	
	/*
	 * RestartDevicesThread checks all the currently active devices to see if they need to be restarted 
	 * (the RESTART_AT_TIMES value of the device lists the times of day to restart at)
	 * At most one device is restarted per pass, checked every 5 seconds
	 */
	protected class RestartDevicesThread extends Thread {
		
		/**
		 * Keyed by device id as text; holds the last restart time, or the time the device was
		 * first checked.
		 */
		protected Map<String, Long> lastRestartInfo = new HashMap<String, Long>();
		
		/**
		 * The first check stores now as the baseline, so times already past that day do not fire.
		 * A time fires when it is after the baseline and not after now, truncated to the minute.
		 * Example: "02:00,14:30", first seen at 10:00; at 14:30 the 14:30 slot fires and becomes
		 * the baseline, and next day 02:00 is after it and fires.
		 */
		public boolean checkIfRestart(MWDevice dev) {

			String dt = dev.getDevInfo().getValue("RESTART_AT_TIMES", (String)null);
			if (MWUtils.isBlank(dt)) {
				return false; //default
			}
			long checkIfCanUpdate_lastTime = -1;
			Long l = lastRestartInfo.get(""+dev.getDevInfo().getId());
			
			if (l != null) {
				checkIfCanUpdate_lastTime = l.longValue();
			} else {
				checkIfCanUpdate_lastTime = System.currentTimeMillis();
				lastRestartInfo.put(""+dev.getDevInfo().getId(), new Long(System.currentTimeMillis()));
			}
			Calendar c = Calendar.getInstance();
			long now = c.getTimeInMillis();
			now -= (now%60000);
			// The list is split with the delimiter string ",;| "; an empty list falls back to
			// "01:01".
			String[] dialTimes = MWUtils.splitString(dt, ",;| ");
			if (dialTimes.length == 0) {
				dialTimes = new String[]{"01:01"};
			}
			for (int i=0; i<dialTimes.length; i++) {
				// Treated as milliseconds since midnight: 14:30 gives 52,200,000, so hour
				// 52,200,000/3,600,000 = 14 and minute 1,800,000/60,000 = 30, set on today's date.
				int timeOfDayMS =MWUtils.parseDayTimeInMS(dialTimes[i], true);
				c.set(Calendar.HOUR_OF_DAY, timeOfDayMS/3600000);
				c.set(Calendar.MINUTE, (timeOfDayMS%3600000)/60000);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				if (c.getTimeInMillis() > checkIfCanUpdate_lastTime && c.getTimeInMillis() <= now) {
					lastRestartInfo.put(""+dev.getDevInfo().getId(), new Long(c.getTimeInMillis()));
					return true;
				}
				
			}
			return false;
		}
		
		/**
		 * Scans an unlocked copy of the list and restarts at most one device per 5 s pass; the
		 * replacement keeps the same id, so its lastRestartInfo entry carries over.
		 */
		public void run() {
			while (!myRestartDevicesThread.isInterrupted()) {
				try {
					List<MWDevice> l = new ArrayList<MWDevice>(currentlyActiveDevices);
					for (int i=0; i<l.size(); i++) {
						MWDevice dev = l.get(i);
						if (checkIfRestart(dev)) {
							restartDevice(dev);
							break;
						}
					}
					Thread.sleep(5000);
				}
				catch (InterruptedException e) { break; }
				catch (Exception e) { mwLog.error("MW", "Problem with RestartDevicesThread", e); }
			}
		}
	}
	
	/**
	 * Also offsets the config server port.
	 */
	protected int myId;
	
	/*
	 * The constructor creates the following objects
	 *  - The preferences and the logger
	 *  - The GUI
	 *  - The messages that are needed to be sent to WebApps
	 *  - The Accounts, CostCenters, CompanyExceptions, PayCategories, Companies, TerminalTypes and TranzDevInfos objects
	 *  - The system.WebAppsCon
	 *  - The TerminalMessagesThread
	 *  - The RestartDevicesThread
	 *  - A local config web server on port 7777 plus the instance id
	 */
	
	private static HandPunchMW instance;

	/**
	 * Order matters: preferences come first and their failure is fatal before the GUI exists; the
	 * logger is initialised from them; the GUI is built on the Swing event thread with
	 * invokeAndWait, and its failure is only logged.
	 */
	public HandPunchMW(int id) {
		myId = id;
		try {
			mwPrefs = new MWPreferences(id);
		} catch (Exception e1) {
			fatalError("Could Not Initialize Preferences");
			return;
		}
		// Two fixed stored host names are replaced with DEFAULT_SERVER_URL.
		if ("legacy.example".equalsIgnoreCase(mwPrefs.getWebappsIP())) {
			mwPrefs.setWebappsIP(DEFAULT_SERVER_URL);
		}
		if ("vendor.example".equalsIgnoreCase(mwPrefs.getWebappsIP())) {
			mwPrefs.setWebappsIP(DEFAULT_SERVER_URL);
		}
		
		mwLog = new MWLogger(this);
		
		mwLog.init(mwPrefs);

		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
			    	gUI = new GUI(HandPunchMW.this, mwLog, mwPrefs);
				}
			});
		} catch (InterruptedException e1) { mwLog.error("GUI", "Could not initialize GUI", e1);
		} catch (InvocationTargetException e1) { mwLog.error("GUI", "Could not initialize GUI", e1.getCause());
		}

		SimpleDateFormat logDateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
		mwLog.log("MW", ""); mwLog.log("MW", "");
		mwLog.log("MW", "--------------------------------------------------------------------------");
		mwLog.log("MW", "HandPunch Middle Ware Starting: "+logDateFormat.format(new Date()));
			
		//first print the system properties

		Enumeration<?> names = System.getProperties().propertyNames();
		while ( names.hasMoreElements() ) {
			String pName = (String)names.nextElement();
			String pValue = (String)System.getProperty( pName );
			mwLog.log("MW", pName+"="+pValue);
		}
		mwLog.log("MW", "--------------------------------------------------------------------------");
		
		// allMessages must exist before the SYSTEM_INFO message below is queued; with no
		// connection yet it simply waits in the store.
		try{
			allMessages = new Messages(this);
		}catch(Exception e1){
			mwLog.error("MW", "Could Not Initialize Messages", e1);
			fatalError("Could Not Initialize Messages");
			return;
		}

		Message mSystemInfo = new Message(this, "SYSTEM_INFO");
		mSystemInfo.addValue("JVM", System.getProperty("java.vm.version"));
		mSystemInfo.addValue("OS", System.getProperty("os.name"));
		try {
			// The host name is optional; a lookup failure just omits it.
			String computerName = InetAddress.getLocalHost().getHostName();
			mSystemInfo.addValue("HostName", computerName);
		} catch (Exception e1) { }
		sendMessage(mSystemInfo);
		
		// Each lookup table is fatal on failure, and later steps assume all of them exist.
		try{
			allAccounts = new Accounts(mwLog, mwPrefs);
		}catch(Exception e1){
			mwLog.error("MW", "Could Not Initialize Accounts", e1);
			fatalError("Could Not Initialize Accounts");
			return;
		}
		
		try{
			allCostCenters = new CostCenters(mwLog, mwPrefs);
		}catch(Exception e1){
			mwLog.error("MW", "Could Not Initialize CostCenters", e1);
			fatalError("Could Not Initialize CostCenters");
			return;
		}
		
		try{
			allCompanyExceptions = new CompanyExceptions(mwLog, mwPrefs);
		}catch(Exception e1){
			mwLog.error("MW", "Could Not Initialize CompanyExceptions", e1);
			fatalError("Could Not Initialize CompanyExceptions");
			return;
		}
		
		
		try{
			allPayCategories = new PayCategories(mwLog, mwPrefs);
		}catch(Exception e1){
			mwLog.error("MW", "Could Not Initialize PayCategories", e1);
			fatalError("Could Not Initialize Accounts");
			return;
		}
		
		try{
			allCompanies = new Companies(mwLog, mwPrefs);
		}catch(Exception e1){
			mwLog.error("MW", "Could Not Initialize Companies", e1);
			fatalError("Could Not Initialize Companies");
			return;
		}
		
		try{
			allTermTypes = new TerminalTypes(mwLog, mwPrefs);
		}catch(Exception e1){
			mwLog.error("MW", "Could Not Initialize Terminal Types", e1);
			fatalError("Could Not Initialize Terminal Types");
			return;
		}
		
		try{
			allTranzDevInfos = new TranzDevInfos(mwLog, mwPrefs);
		}catch(Exception e1){
			mwLog.error("MW", "Could Not Initialize TranzDevInfos", e1);
			fatalError("Could Not Initialize TranzDevInfos");
			return;
		}
		
		// Creates the WebAppsConnection that updateConfFile below needs.
		resetSystem();

		// Libraries.txt is looked up through GUI's class loader, then the system loader; when its
		// digest differs from the stored latest digest, the connection is asked to update the
		// config file, and failure there is fatal.
		URL libraryFileURL = GUI.class.getClassLoader().getResource("Libraries.txt");
		if (libraryFileURL==null) libraryFileURL = ClassLoader.getSystemResource("Libraries.txt");
		if (!StringUtils.isBlank(libraryFileURL.getFile())) {
			File libraryFile = new File(URI.create(libraryFileURL.toString()));
			if (!MWUtils.digest(libraryFile).equals(mwPrefs.getLatestLibraryDigest())) {
				try {
					webAppsCon.updateConfFile(libraryFile);
				} catch (Exception e1) {
					fatalError("Could Not Update Config File");
					return;
				}
			}
		}
				
		//start the terminal messages thread
		myTerminalMessagesThread = new TerminalMessagesThread();
		// Threads start only after the connection and all tables exist, since both loops use them.
		myTerminalMessagesThread.setName("TerminalMessagesThread");
		myTerminalMessagesThread.start();

		//start the restartDevicesThread
		myRestartDevicesThread = new RestartDevicesThread();
		myRestartDevicesThread.setName("RestartDevicesThread");
		myRestartDevicesThread.start();
		
		//Now start the local Server
		Thread localServerStarter = new Thread() {
			public void run() {
				try {
					// Port is 7777 plus the instance id, e.g. instance 2 listens on 7779; one
					// ConfigServlet instance serves both mappings.
					Server server = new Server(7777+myId);
					server.setAttribute("Test", Boolean.FALSE);
					Context root = new Context(server,"/",Context.SESSIONS);
					ConfigServlet configServlet = new ConfigServlet(HandPunchMW.this, mwLog, mwPrefs);
					root.addServlet(new ServletHolder(configServlet), "/");
					root.addServlet(new ServletHolder(configServlet), "*.*");
					server.start();
				}
				catch (Throwable e) { mwLog.error("MW", "Could Not Start Config Server", e); }
			}
			
		};
		// Started on its own thread so the constructor returns without waiting; a start failure is
		// only logged.
		localServerStarter.start();


	}

	public void showGUI() {
		gUI.showGUI();
	}
	
	public GUI getGUI() {
		return gUI;
	}
	
	/*
	 * Adds the message to the allMessages object and tells the webAppsCon that a message was added
	 * @param m The message to send
	 */
	public void sendMessage(Message m) {
		// Messages are stored first and the connection only notified, so anything sent before
		// resetSystem, like SYSTEM_INFO, is kept for later delivery.
		allMessages.addMessage(m);
		if (webAppsCon != null) {
			webAppsCon.messageAdded();
		}
	}

	/*
	 * sendMessage_CHANGE_MW will send a CHANGE_MW message in respect to what is in the mwPrefs 
	 */
	public void sendMessage_CHANGE_MW() {
		// Ports are sent as decimal text; the message is queued, not urgent.
		Message m = new Message(this, "CHANGE_MW");
		m.addValue("Desc", mwPrefs.getDescription());
		m.addValue("WebappsIP", mwPrefs.getWebappsIP());
		m.addValue("WebappsPort", ""+mwPrefs.getWebappsPort());
		m.addValue("ProxyServer", mwPrefs.getProxyServer());
		m.addValue("ProxyPort", ""+mwPrefs.getProxyPort());
		sendMessage(m);
	}
	
	/**
	 * This method will send an urgent message to webApps through the webAppsCon, if there is one
	 * @param m Message to send
	 */
	public void sendUrgentMessage(Message m) {
		if (webAppsCon != null) {
			webAppsCon.sendUrgentMessage(m);
		}
	}
	
	/**
	 * Get the id of the next message from the allMessages object
	 */
	public long getNextMessageId() {
		return allMessages.getNextMessageId();
	}
	
	public int getNumPendingMessages() {
		return allMessages.getNumPendingMessages();
	}
	

	public static final String DEFAULT_SERVER_URL = "middleware.vendor.example";
	/**
	 * VERSION is the first line of Version.txt and stays null if it cannot be read. The instance
	 * id comes from MW.properties when it exists; otherwise the first argument (fallback 0) is
	 * used and written there. A first run with "3" stores InstanceId=3, and a later run with "5"
	 * still uses 3.
	 */
	public static void main(String[] args) {
		
		URL versionFile = GUI.class.getClassLoader().getResource("Version.txt");
		if (versionFile==null) versionFile = ClassLoader.getSystemResource("Version.txt");
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(versionFile.openStream()));
			VERSION = br.readLine();
			br.close();
		}
		catch (Exception e) {
		}
		
		int id=0;
		Properties props = new Properties();

		File localConfigFile = new File("MW.properties");
		
		if (!localConfigFile.exists()) {
			try {
	    		if (args.length>0) id = MWUtils.parseInt(args[0], 0);
		    	FileOutputStream out = new FileOutputStream(localConfigFile);
		        props.put("InstanceId", ""+id);
		        props.store(out, "Middleware Local Configuration File");
		        out.close();
			}
	        catch (Exception e){
	        }
		}
		else {
			try {
				FileInputStream in = new FileInputStream(localConfigFile);
				props.load(in);
				in.close();
		        if (props.get("InstanceId")!=null) {
		        	id = MWUtils.parseInt((String)props.get("InstanceId"), id);
		        }
			}
	    	catch (Exception e2) { }
		}
        // instance is assigned only after the constructor returns, so getInstance gives null
        // during construction.
        instance = new HandPunchMW(id);
	}

	public static HandPunchMW getInstance() {
		return instance;
	}
	
	public MWPreferences getPreferences() {
		return mwPrefs;
	}	
	public long getMaxSizeOfLogsInMB() {
		return mwPrefs.getMaxSizeOfLogsInMB();
	}

}
