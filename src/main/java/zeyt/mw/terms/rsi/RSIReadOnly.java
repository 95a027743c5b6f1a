/*
 * Runs one hand-reader terminal on a background thread. init reads the per-device settings, checks
 * the time zone, builds an RSIPunch connection and starts the thread that executes run(). The poll
 * loop checks the status CRC on each interval. At most every 12 hours it also fetches the extended
 * setup, status and setup, and backs up the user data banks, forwarding each result to the
 * middleware as a Message. sendMessage serves on-demand commands from other threads: it raises
 * bExternalMessage so the loop backs off, and holds readerLock so only one exchange with the
 * reader runs at a time.
 */
package zeyt.mw.terms.rsi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import zeyt.mw.Account;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.Message;

public class RSIReadOnly implements Runnable, MWDevice
{
	/**
	 * Looks the device up again in the middleware by the id given to init, so changed settings are
	 * seen; when that lookup yields null, the copy passed to init is used.
	 */
	public MWDeviceInfo getDevInfo() { 
		MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(cached_devInfo.getId());
		if (_devInfo == null) _devInfo = cached_devInfo;
		return(_devInfo);
	} // getDevInfo
	protected MWDeviceInfo cached_devInfo;
	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;

	protected boolean bUseBadgeInsteadOfEmployeeId = false;
	
	protected RSIPunch hp;

	/**
	 * Replaced in init by the device's time zone ID before that ID is checked.
	 */
	protected String myTZ = "ZZZ";

	/**
	 * Must run before the other methods, since logging and lookups use the fields it stores. It
	 * reads the RSI_ settings with their defaults (port 3001, reader 0, no disconnect delay) and
	 * builds the connection. It returns false without starting any thread when the time zone is
	 * rejected.
	 */
	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) 
	{
		cached_devInfo = _devInfo;
		hpMW = _hpMW;
		mwLog = _mwLog;
		mwPrefs = _mwPrefs;
		debug("Starting Device");

		myTZ = _devInfo.getTimeZone();
	
		TimeZone tz = TimeZone.getTimeZone(myTZ);
		// TimeZone.getTimeZone falls back to GMT for an ID it does not know, so a GMT result is
		// rejected unless the configured ID itself starts with GMT; an unknown "Mars/Base"
		// resolves to GMT and fails, while "GMT" passes.
		if (tz == null || ("GMT".equals(tz.getID()) && !myTZ.startsWith("GMT"))) {
			error("Invalid Time Zone: |"+myTZ+"|");
			return(false);
		}

		bUseBadgeInsteadOfEmployeeId = _devInfo.getValue("RSI_USE_BADGE", false);
		int vDelayOnDisconnectMS = _devInfo.getValue("RSI_DELAY_ON_DISCONNECT_MS", 0);
		
		hp = new RSIPunch(mwLog, ""+_devInfo.getId(), 
									    	_devInfo.getValue("RSI_IP", ""),
									    	_devInfo.getValue("RSI_PORT", 3001), 
									    	_devInfo.getValue("RSI_READER_ID", 0),vDelayOnDisconnectMS );
		debug("Settings: "+
									    	_devInfo.getValue("RSI_IP", "")+" "+
									    	_devInfo.getValue("RSI_PORT", 3001)+" "+
									    	_devInfo.getValue("RSI_READER_ID", 0));
		// The thread executes run() on this object, so hp and the fields above must be set before
		// it starts.
		myThread = new Thread( this );
		myThread.setName( "HandPunchConnection: "+_devInfo.getId() );
		myThread.start();
		return( true );
	} // init

	/**
	 * Repeats the middleware lookup by the current device id and falls back to getDevInfo's result
	 * when it returns null.
	 */
	public MWDeviceInfo getDevInfoForAccounts() { 
		MWDeviceInfo devInfo = getDevInfo();
		MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(devInfo.getId());
		if (_devInfo == null) _devInfo = devInfo;
		return(_devInfo);
	} // getDevInfoForAccounts

	protected Thread myThread;
	protected boolean bRunning = true;
	/**
	 * Set by sendMessage for the length of an external command so run() sleeps instead of queueing
	 * on readerLock; volatile so the polling thread sees each change.
	 */
	protected volatile boolean bExternalMessage = false;
	/**
	 * Held for each exchange with the reader so that the poll loop and sendMessage never overlap.
	 */
	private final Object readerLock = new Object();
	public boolean isRunning() { return(bRunning); }
	/**
	 * Interrupting wakes the thread from any sleep, and the loop then ends at its next isRunning()
	 * check.
	 */
	public void stopRunning() 
	{ 
		debug("Stopping Device");
		bRunning = false; 
		if (myThread != null)
			myThread.interrupt();
	} // stopRunning

	/**
	 * Two nulls are equal, one null is not, arrays of different length differ, and otherwise every
	 * element must match.
	 */
	public boolean isEquals(byte b1[], byte b2[]) 
	{
		if (b1 == null && b2 == null)
			return( true );
		if (b1 == null || b2 == null)
		    return( false );
		if (b1.length != b2.length) {
			return(false);
		}
        for (int i=0; i<b2.length; i++) {
			if (b1[i] == b2[i]) {
			} else {
				return(false);
			}
		} // for - i
		return(true);
	} // isEquals
	
	/**
	 * Normalizes the id with MWUtils.removePrecedingZeros. It then searches the accounts by badge
	 * id when RSI_USE_BADGE was set at init, or by employee id otherwise.
	 */
	public Account findAccount(String idToUse) 
	{
		idToUse = MWUtils.removePrecedingZeros(idToUse);
		if (bUseBadgeInsteadOfEmployeeId) {
			return(hpMW.getAccounts().findAccountByBadgeId(idToUse));
		} else {
			return(hpMW.getAccounts().findAccountByEmployeeId(idToUse));
		}
	} // findAccount

	public void debug(String msg) 
	{
		// Messages are written only while the middleware reports debug mode.
		if (hpMW.isDebug())
			log(msg);
	} // debug

	public void log(String msg) 
	{
		MWDeviceInfo devInfo = getDevInfo();
		// Each line is tagged with "RSI-" plus the current device name, as in both error methods.
		mwLog.log("RSI-"+devInfo.getName(),msg);
	} // log

	public void error(String msg) 
	{
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.error("RSI-"+devInfo.getName(),msg);
	} // error
	
	public void error(String msg, Exception e) 
	{
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.error("RSI-"+devInfo.getName(),msg,e);
	} // error

	// returns RSIReaderInfo
	protected Object getStatus() throws Exception {
		RSIResponse resp = hp.rsiSendReaderInfo();
		if (resp.isError() || resp.getType() != 83) return(null);
		RSIReaderInfo rsiReaderInfo = (RSIReaderInfo)resp;
		log(rsiReaderInfo.toString());
		Message m = new Message(hpMW, "RSI_HERE_IS_STATUS");
		m.addValue("RSI_TerminalId", ""+getDevInfo().getId());
		m.addValue("RSI_Status", MWUtils.getHexString(rsiReaderInfo.getParsedData()));
		hpMW.sendMessage(m);
		return(rsiReaderInfo);
	} // getStatus

	// return RSISetupData
	protected Object getSetupData() throws Exception {
		RSIResponse resp = hp.rsiSendSetup();
		if (resp.isError() || resp.getType() != 57) return(null);
		RSISetupData rsSetupData = (RSISetupData)resp;
		log(rsSetupData.toString());

		Message m = new Message(hpMW, "RSI_HERE_IS_SETUP_DATA");
		m.addValue("RSI_TerminalId", ""+getDevInfo().getId());
		m.addValue("RSI_SetupData", MWUtils.getHexString(rsSetupData.getParsedData()));
		hpMW.sendMessage(m);
		return(rsSetupData);
	} // getSetupData
	
	// return RSIExtSetupData
	protected Object getExtSetupData() throws Exception {
		RSIResponse resp = hp.rsiSendExtSetup();
		if (resp.isError() || resp.getType() != 65) return(null);
		RSIExtSetupData rsSetupData = (RSIExtSetupData)resp;
		log(rsSetupData.toString());

		Message m = new Message(hpMW, "RSI_HERE_IS_EXT_SETUP_DATA");
		m.addValue("RSI_TerminalId", ""+getDevInfo().getId());
		m.addValue("RSI_ExtSetupData", MWUtils.getHexString(rsSetupData.getParsedData()));
		hpMW.sendMessage(m);
		return(rsSetupData);
	} // getExtSetupData
	
	/**
	 * Returns true if template is valid.
	 */
	protected boolean isValidTemplate(RSIUserRecord ur) 
	{
		if (ur.getTemplate() == null) {
			debug("Invalid Template: "+ur.toString());
			return( false );
		}
		if (ur.getTemplate()[8] == 0) {
			debug("Incomplete Template: "+ur.toString());
			return( false );
		}
		return( true );
	} // isValidTemplate

	/**
	 * Sends nothing when the template fails isValidTemplate; otherwise the template and the user's
	 * settings go out in one RSI_HERE_IS_ACCOUNT_INFO message.
	 */
	protected void sendUserToServer(RSIUserRecord ur) 
	{
		if (!isValidTemplate(ur))
			return;
		debug("Sending Employee To Server");
		debug(ur.toString());

		Message m = new Message(hpMW, "RSI_HERE_IS_ACCOUNT_INFO");
		m.addValue("RSI_TerminalId", ""+getDevInfo().getId());
		m.addValue("RSI_IdUsed", ""+ur.getEmployeeId());
		m.addValue("RSI_HandTemplate", ur.getTemplate());
		m.addValue("RSI_TZ", ""+ur.getTimeZone());
		m.addValue("RSI_Authority", ""+ur.getAuthorityLevel());
		m.addValue("RSI_RejectTH", ""+ur.getRejectThreshold());
		hpMW.sendMessage(m);
		return;
	} // sendUserToServer

	/**
	 * Characters per user record in a data bank string: 154 when RSI_IS_HP4000 is set, otherwise
	 * 32. backupUsers cuts the banks by this width.
	 */
	protected int getUserRecordSize() {
		if (getDevInfo().getValue("RSI_IS_HP4000", false)) {
			return(154);
		} else {
			return(32);
		}
	} // getUserRecordSize
	
	// returns String
	protected String backupUsers() throws Exception {
		try {
			if (hp.rsiEnterIdleMode().isError()) return(null);
			List<RSIUserDataBank> dataBanks = new ArrayList<RSIUserDataBank>();
			for (int i=0; i<1000; i++) {
				RSIResponse resp = hp.rsiSendDataBank(i);
				if (resp.isError() || resp.getType() != 54) return(null);
				RSIUserDataBank rsDB = (RSIUserDataBank)resp;
				log(rsDB.toString());
				if (!rsDB.isEmpty()) {
					dataBanks.add(rsDB);
				} else {
					break;
				}
			} // for

			StringBuffer sbData = new StringBuffer();
			for (int i=0; i<dataBanks.size(); i++) {
				RSIUserDataBank rsDB = dataBanks.get(i);
				String dataBank = rsDB.getBankAsString();
				// Only whole records are kept: a 100-character bank with 32-character records
				// gives three lines starting at 0, 32 and 64, and the last four characters are
				// dropped.
				for (int j=0; j<dataBank.length()/getUserRecordSize(); j++)
					sbData.append(dataBank.substring(j*getUserRecordSize(), (j+1)*getUserRecordSize())).append("\n");
			}
			String dataBank = sbData.toString();
			log("DataBank:\n"+dataBank);
			
			// Now send to the server!!!
			Message m = new Message(hpMW, "RSI_HERE_IS_DATA_BANK");
			m.addValue("RSI_TerminalId", ""+getDevInfo().getId());
			m.addValue("RSI_DataBank", dataBank);
			hpMW.sendMessage(m);
			return(dataBank);
		} catch (Exception e) {
			error("", e);
			return(null);
		} finally {
			hp.rsiResume();
		}
	} // backupUsers

	/**
	 * Returns the command's standard output with a newline after each line; on failure it logs the
	 * exception and returns whatever was read so far.
	 */
	protected String doCMD(String cmd) {
		StringBuffer outputSB = new StringBuffer();
		Process p = null;
		try {
			p = Runtime.getRuntime().exec(cmd);
			BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String l ="";
			while ((l = r.readLine()) != null) {
				outputSB.append(l).append("\n");
			}
			r.close();
		} catch (Exception e) {
			error("", e);
		} finally {
			// On every path the streams are closed and the process is destroyed and awaited; an
			// interrupt during waitFor is set again on the thread.
			if (p != null) {
				try { p.getOutputStream().close(); } catch (IOException e) {}
				try { p.getInputStream().close(); } catch (IOException e) {}
				try { p.getErrorStream().close(); } catch (IOException e) {}
				p.destroy();
				try { p.waitFor(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
			}
		}
		return(outputSB.toString());
	} // doCMD
	
	/**
	 * Returns the matching result. It gives null for BEEP, PING, TRACERT, an unknown type, or any
	 * failure; a failure is logged rather than thrown.
	 */
	public Object sendMessage( String messageType, String data) 
	{
		MWDeviceInfo devInfo = getDevInfo();
		// stop any reading by hand punch
		bExternalMessage = true;
		try {
			Object valueToReturn = null;
			log("Sending RSI Message: "+messageType);
			// The flag is raised before taking the lock, so the poll loop's next pass sleeps in
			// 100 ms steps rather than waiting on readerLock; a poll already holding the lock
			// finishes first.
			synchronized (readerLock) {
			try {
				if ("BEEP".equals(messageType)) {
					hp.rsiBeep(10,2);
				} else if ("GET_READER_INFORMATION".equals(messageType)) {
					valueToReturn = getStatus();
				} else if ("GET_SETUP".equals(messageType)) {
					valueToReturn = getSetupData();
				} else if ("GET_EXT_SETUP".equals(messageType)) {
					valueToReturn = getExtSetupData();
				} else if ("BACKUP_USERS".equals(messageType)) {
					valueToReturn = backupUsers();
				} else if ("GET_USER_INFORMATION".equals(messageType)) {
					// Here data is passed to the reader as the user to fetch. A reply that is not
					// a user record leaves the result null, and only a record with a valid
					// template is forwarded.
					RSIResponse hpRespUD = hp.rsiSendUserRecord(data);
					if (hpRespUD instanceof RSIResponseUserRecord) {
						RSIUserRecord ur = ((RSIResponseUserRecord)hpRespUD).getUserRecord();
						if (ur != null) log(ur.toString());
						valueToReturn = ur;
						if (ur != null) sendUserToServer(ur);
					}
				} else if ("PING".equals(messageType)) { // Windows Ping
					// The configured RSI_IP is appended to the command, and the output is only
					// logged.
					String s = "ping "+devInfo.getValue("RSI_IP", "");
					log(s);
					log(doCMD(s));
				} else if ("TRACERT".equals(messageType)) { // Windows TraceRoute
					String s = "tracert "+devInfo.getValue("RSI_IP", "");
					log(s);
					log(doCMD(s));
				}
				log("RSI Message SENT: "+messageType);
			} catch (Exception e) {
				error("Could not send message: "+messageType, e);
			}
			}
			return(valueToReturn);
		} finally {
			// Cleared in finally, so an exception cannot leave the poll loop paused.
			bExternalMessage = false;
		}
	} // sendMessage
	
	/**
	 * Compares the two responses only by their parsed bytes, through MWUtils.equals.
	 */
	protected boolean equals(RSIResponseDataLog dL1, RSIResponseDataLog dL2) {
		byte d1[] = dL1.getParsedData();
		byte d2[] = dL2.getParsedData();
		return(MWUtils.equals(d1, d2));
	} // equals
	
	/**
	 * Checks the status CRC under readerLock, runs the periodic refresh, then sleeps
	 * RSI_CHECK_INTERVAL seconds (default 60, so 60,000 ms). A CRC error only logs and skips the
	 * sleep, so the next check follows at once. Exceptions are logged and, while still running,
	 * followed by a 15-second pause.
	 */
	public void run() {
		MWDeviceInfo devInfo = getDevInfo();
		long checkInterval = devInfo.getValue("RSI_CHECK_INTERVAL", 60)*1000;
		// Starting at -1 makes the first successful check run the refresh at once, since the
		// current time minus -1 exceeds 43,200,000 ms.
		long lastUpdateOfDevInfo = -1;
		debug("Setting Update Interval To: "+devInfo.getValue("RSI_CHECK_INTERVAL", 60));
		while (isRunning() && !myThread.isInterrupted()) {
			try {
				boolean bHadMessage = false;
				// if external message is going on, wait
				if (bExternalMessage) {
					Thread.sleep( 100 );
					continue;
				}
				RSIResponse rsiCRCResp;
				synchronized (readerLock) {
					rsiCRCResp = hp.rsiSendStatusCRC();
				}
				if (!rsiCRCResp.isError()) {
					if (isRunning() && !bHadMessage) {
						// refresh device info every 12 hours
						if (System.currentTimeMillis() - lastUpdateOfDevInfo > 12*3600*1000) {
							lastUpdateOfDevInfo = System.currentTimeMillis();
							// All four requests share one hold of readerLock, and each has its own
							// catch so one failure does not skip the rest.
							synchronized (readerLock) {
								try { getExtSetupData(); } catch (Exception e) { error("Refresh error ", e); }
								try { getStatus(); } catch (Exception e) { error("Refresh error ", e); }
								try { getSetupData(); } catch (Exception e) { error("Refresh error ", e); }
								try { backupUsers(); } catch (Exception e) { error("Refresh error ", e); }
							}
						}
					} // if - isRunning
					if (isRunning() && !bHadMessage) {
						long sleepStart = System.currentTimeMillis();
						log("Going To Sleep: "+sleepStart);
						Thread.sleep(checkInterval);
						long sleepEnd = System.currentTimeMillis();
						log("Done Sleeping: "+(sleepEnd-sleepStart));
					}
				} else {
					debug("CRC Check Error: "+rsiCRCResp.rv);
				}
			} catch (IOException e) {
				error("General HP Read#1 error ", e);
				try{if (isRunning())Thread.sleep( 15000 );}catch(Exception e2){}
			} catch (Exception e) {
				error("General HP Read#2 error ", e);
				try{if (isRunning())Thread.sleep( 15000 );}catch(Exception e2){}
			} 
		} // while - running
	} // run

}
