/*
 * Drives one SmartClock terminal over IP from its own background thread. init checks the time
 * zone, builds a SmartClockPunchIP link from device values and starts the thread. run polls the
 * clock's time as a health check, turns its transactions into middleware messages, and when idle
 * pushes settings, employee badges and cost codes, and resends the time every five minutes.
 * sendMessage runs on-demand commands such as time sync, ping, status and uploads. Upload
 * timestamps and the last-sent settings string decide what is new, while the update windows in
 * SMART_CLOCK_UPDATE_TIMES decide when idle uploads may run; stopRunning stops the thread and
 * waits for run to confirm it has ended.
 */
package zeyt.mw.terms.smartclock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import zeyt.mw.Account;
import zeyt.mw.CostCenter;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.Message;

public class SmartClock implements Runnable, MWDevice{

	protected Thread myThread;
	
	protected MWDeviceInfo cached_devInfo;
	/**
	 * Prefers the middleware's current info for the cached id, so later changes to device values
	 * are picked up; falls back to the copy given to init, which must have run first.
	 */
	@Override
	public MWDeviceInfo getDevInfo() {
		MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(cached_devInfo.getId());
		if (_devInfo==null){
			_devInfo = cached_devInfo;
		}
		return _devInfo;
	}

	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	
	/**
	 * Placeholder until init replaces it with the device's zone name.
	 */
	protected String myTZ = "ZZZ";

	protected SmartClockPunch smartClock;
	
	@Override
	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {

		cached_devInfo = _devInfo;
		
		hpMW = _hpMW;
		mwLog = _mwLog;
		mwPrefs = _mwPrefs;
		
		myTZ = _devInfo.getTimeZone();

		// TimeZone.getTimeZone returns GMT for an ID it does not know instead of null, so a GMT
		// result for any name other than "GMT" means the zone was not recognised; init then
		// returns false and never starts the thread.
		TimeZone tz = TimeZone.getTimeZone(myTZ);
		// INVALID timezone check!!!
		if (tz == null || ("GMT".equals(tz.getID()) && !"GMT".equals(myTZ))) {
			error("Invalid Time Zone: |" + myTZ+"|");
			return false;
		}

		// Port defaults to 3001 and reader id to 0 when the device has no value; the link must
		// exist before the thread starts because run uses it at once.
		smartClock = new SmartClockPunchIP( _hpMW, _devInfo.getValue("SMART_CLOCK_IP",""), _devInfo.getValue("SMART_CLOCK_PORT",3001), _devInfo.getValue("SMART_CLOCK_READER_ID",0), _devInfo.getName());
		
		log("IP: " + _devInfo.getValue("SMART_CLOCK_IP",""));
		log("READER ID: " + _devInfo.getValue("SMART_CLOCK_READER_ID",""));
		log("PORT: " + _devInfo.getValue("SMART_CLOCK_PORT",""));

		// Started last, after every field is set, since run reads smartClock and the device info
		// straight away.
		myThread = new Thread(this);
		myThread.setName("SmartClock: " + _devInfo.getId());
		myThread.start();
		
		return true;
	}// END INIT

	/**
	 * Logs only while the middleware's debug flag is on.
	 */
	public void debug(String msg){
		if (hpMW.isDebug()){
			log(msg);
		}
	}
	
	/**
	 * The prefix uses the current device name, so a rename shows in later lines.
	 */
	public void log(String msg){
		mwLog.log("SmartClock-" + getDevInfo().getName(), msg);
	}
	public void error(String msg){
		mwLog.error("SmartClock-" + getDevInfo().getName(), msg);
	}
	public void error(String msg, Exception e){
		mwLog.error("SmartClock-" + getDevInfo().getName(), msg, e);
	}
	
	/**
	 * Settings fingerprint last confirmed as sent; stays null until a settings upload succeeds.
	 */
	String lastSentSettings = null;
	/**
	 * Any difference between the current fingerprint and the last one sent, including a change in
	 * device values, counts as new settings.
	 */
	protected boolean hasNewSettings(){
		if (MWUtils.equals(getDevSettings(), lastSentSettings)){
			return false;
		}
		return true;
	}

	/**
	 * Time in ms of the last successful employee upload; -1 means none yet or the last attempt
	 * failed.
	 */
	protected long lastEmpsUploaded = -1;
	/**
	 * Returns on the first assigned account updated after the last upload. Accounts missing
	 * locally are requested through needAccount and do not by themselves count as new.
	 */
	protected boolean hasNewEmpInfo(){
		if (lastEmpsUploaded==-1){
			// HAVEN'T UPLOADED YET, NEW BY SHEER FACT!!!
			return true;
		}
		long[] aIds = getDevInfo().getAccounts();
		if (aIds == null){
			return false;
		}
		for (int i=0; i<aIds.length; i++){
			Account a = hpMW.getAccounts().getAccount(aIds[i]);
			if (a==null){
				hpMW.needAccount(aIds[i]); 
			} else {
				if (a.getLastUpdated()>lastEmpsUploaded){
					return true;
				}
			}
		}// END LOOP THROUGH ALL ACCOUNTS
		return false;
	}//END hasNewEmpInfo
	
	protected long lastCodesUploaded = -1;
	/**
	 * Checks every cost center the middleware holds, not just ones tied to this device; null
	 * entries are skipped.
	 */
	protected boolean hasNewCodes(){
		if (lastCodesUploaded==-1){
			// HAVEN'T UPLOADED YET, NEW BY SHEER FACT!!!
			return true;
		}
		List<CostCenter> allCCs = hpMW.getCostCenters().getAllCostCenters();
		if (allCCs == null){
			return false;
		}
		for (int i=0; i<allCCs.size(); i++){
			CostCenter cc = allCCs.get(i); 
			if (cc != null){
				if (cc.getLastUpdated()>lastCodesUploaded){
					return true;
				}
			}
			
		}// END LOOP THROUGH ALL COST CENTERS
		return false;
	}//END hasNewCodes

	/**
	 * Runs the command, collects standard output line by line with a newline after each, and waits
	 * for exit. An exception is logged and whatever output was read is still returned. The finally
	 * block closes the streams and destroys the process; error output is closed unread.
	 */
	protected String doCMD(String cmd){
		StringBuffer outputSB = new StringBuffer();
		Process p = null;
		BufferedReader r = null;
		try {
			p = Runtime.getRuntime().exec(cmd);
			r = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String l = "";
	    	while ((l=r.readLine())!=null){
	    		outputSB.append(l).append('\n');
	    	}
	    	p.waitFor();
		} catch (Exception e){
			error("", e);
		} finally {
			if (r!=null){
				try {r.close();} catch (IOException e){}
			}
			if (p!=null){
				try {p.getErrorStream().close();} catch (IOException e){}
				try {p.getOutputStream().close();} catch (IOException e){}
				p.destroy();
			}
		}
		return outputSB.toString();
	}
	
	/**
	 * Builds label/value pairs for display. A negative maximum shows as "???". The employee and
	 * bell counts are the number of newline-separated lines in the clock's lists, or "???" when a
	 * list is null. Link exceptions go up to sendMessage.
	 */
	protected List<String[]> getStatus() throws Exception {
		List<String[]> ret = new ArrayList<String[]>();
		ret.add(new String[]{"Time", smartClock.getTime()});
		ret.add(new String[]{"Version", smartClock.getVersion()});
		ret.add(new String[]{"# Transactions", smartClock.getNumTransactions()});
		int numEmps = smartClock.getMaxNumEmployees();
		String numEmpsToDisp = (numEmps<0 ? "???" : numEmps+"");
		ret.add(new String[]{"Maximum # Of Employees", numEmpsToDisp});

		String allEmps = smartClock.getAllEmployees();
		if (allEmps!=null){
			String[] s = MWUtils.splitString(allEmps, "\n");
			ret.add(new String[]{"# Of Employees", s.length+""});
		} else {
			ret.add(new String[]{"# Of Employees", "???"});
		}
		
		
		int numBells = smartClock.getMaxNumBells();
		String numBellsToDisp = (numBells<0 ? "???" : numBells+"");
		ret.add(new String[]{"Maximum # Of Bells", numBellsToDisp});

		String allBells = smartClock.getAllBells();
		if (allBells!=null){
			String[] s = MWUtils.splitString(allBells, "\n");
			ret.add(new String[]{"# Of Bells", s.length+""});
		} else {
			ret.add(new String[]{"# Of Bells", "???"});
		}
		return ret;
	}
	
	/**
	 * Set while a manual upload started by sendMessage is running.
	 */
	protected boolean bREPROGRAMMING = false;
	/**
	 * Only GET_STATUS returns an object; unknown types do nothing but are still logged as sent.
	 * Exceptions are logged and null is returned.
	 */
	@Override
	public Object sendMessage(String messageType, String data) {
		MWDeviceInfo devInfo = getDevInfo();
		
		Object objToRet = null;
		log("Sending SmartClock Message: " + messageType);
		try {
			if ("SYNC_TIME".equals(messageType)){
				smartClock.hereIsTime(myTZ);
			} else if ("PING".equals(messageType)){
				// PING and TRACERT run the host's own command against the clock's IP and log its
				// output; doCMD blocks until the command exits.
				String s = "ping "+ devInfo.getValue("SMART_CLOCK_IP","");
				log(s);
				log(doCMD(s));
			} else if ("TRACERT".equals(messageType)){
				String s = "tracert "+ devInfo.getValue("SMART_CLOCK_IP","");
				log(s);
				log(doCMD(s));
			} else if ("GET_STATUS".equals(messageType)){
				objToRet = getStatus();
			} else if ("UPLOAD_EMPLOYEES".equals(messageType)){
				bREPROGRAMMING = true;				
				uploadEmployees();
				bREPROGRAMMING = false;
			} else if ("UPLOAD_CODES".equals(messageType)){
				bREPROGRAMMING = true;				
				uploadCodes();
				bREPROGRAMMING = false;
			} else if ("UPLOAD_SETTINGS".equals(messageType)){
				bREPROGRAMMING = true;				
				uploadSettings();
				bREPROGRAMMING = false;
			}
			
			log("SmartClock Message SENT: " + messageType);
		} catch (Exception e){
			error("Could not send message: "+messageType, e);
		}
		return objToRet;
	}
	
	/**
	 * Builds a string of four-digit flags from device values, used only as a fingerprint to
	 * compare with the last one sent. Card type 1 or 2 adds 0040, type 3 adds 0070, and collecting
	 * money adds both 0050 and 0080; for example, CC enabled plus card type 3 gives "00100070".
	 */
	@Deprecated
	protected String getDevSettings(){
		MWDeviceInfo devInfo = getDevInfo();

		ArrayList<String> allSettings = new ArrayList<String>();
		
		if (devInfo.getValue("SMART_CLOCK_CC_ENABLED", false)){
			allSettings.add("0010");
		}
		if (devInfo.getValue("SMART_CLOCK_KEY_ENABLED", false)){
			allSettings.add("0020");
		}
		if (!devInfo.getValue("SMART_CLOCK_VALIDATE_EMP", true)){
			allSettings.add("0030");
		}
		if (devInfo.getValue("SMART_CLOCK_CARD_TYPE", 0)==1 || devInfo.getValue("SMART_CLOCK_CARD_TYPE", 0)==2){
			allSettings.add("0040");
		}
		if (devInfo.getValue("SMART_CLOCK_CARD_TYPE", 0)==3){
			allSettings.add("0070");
		}
		if (!devInfo.getValue("SMART_CLOCK_BEEP", true)){
			allSettings.add("0060");
		}
		if (devInfo.getValue("SMART_CLOCK_PROMPT_IN_OUT", false) || 
			devInfo.getValue("SMART_CLOCK_COLLECT_MONEY", false)){
			allSettings.add("0050");
		}
		if (devInfo.getValue("SMART_CLOCK_COLLECT_MONEY", false)){
			allSettings.add("0080");
		}
		// Sorting fixes the order, so 0070 added before 0060 still ends up as "00600070".
		Collections.sort(allSettings);
		
		StringBuffer settingsData = new StringBuffer();
		for (int i=0; i<allSettings.size(); i++){
			settingsData.append(allSettings.get(i));
		}

		return settingsData.toString();
	}
	
	/**
	 * Clearing first means a failure or exception leaves settings marked as new, so idle passes
	 * retry; the fingerprint is recorded only after success.
	 */
	protected boolean uploadSettings() throws Exception {
		lastSentSettings = null;

		boolean bUpOK = _uploadSettings();
				
		if (bUpOK){
			lastSentSettings = getDevSettings();
		}
		return bUpOK;
	}
	
	/**
	 * The link receives the full device info; the fingerprint string itself is never sent.
	 */
	protected boolean _uploadSettings() throws Exception {
		MWDeviceInfo devInfo = getDevInfo();

		return smartClock.sendSettings(devInfo);
	}

	/**
	 * Only success moves the timestamp, so after a failure hasNewCodes keeps reporting changes.
	 */
	protected boolean uploadCodes() throws Exception {
		boolean bUpOK = _uploadCodes();
		if (bUpOK){
			lastCodesUploaded = System.currentTimeMillis();
		}
		return bUpOK;
	}
	
	protected boolean _uploadCodes() throws Exception {
		MWDeviceInfo devInfo = getDevInfo();
		
		boolean bOK = smartClock.uploadCodes(devInfo); 
		if (bOK){
			debug("Done Code Upload");
		} else {
			debug("Code Upload NOT Finished");
		}
		return bOK;
	}
	
	
	/**
	 * Reset before the attempt so that an exception, which skips the lines below, still leaves
	 * employees flagged as new.
	 */
	protected boolean uploadEmployees() throws Exception {
		lastEmpsUploaded = -1;
		boolean bUpOK = _uploadEmployees();
		
		if (bUpOK){
			lastEmpsUploaded = System.currentTimeMillis();
		} else {
			lastEmpsUploaded = -1;
		}
		return bUpOK;
	}
	
	/**
	 * Turning SMART_CLOCK_VALIDATE_EMPS off, or having no accounts, counts as success without
	 * contacting the clock.
	 */
	protected boolean _uploadEmployees() throws Exception {

		MWDeviceInfo devInfo = getDevInfo();

		if (!devInfo.getValue("SMART_CLOCK_VALIDATE_EMPS", true)){
			return true;
		}
		
		long[] aIds = devInfo.getAccounts();
		if (aIds == null){
			return true;
		}
		// The first pass requests every account missing locally so the middleware can load it;
		// such accounts are left out of this upload.
		for (int i=0; i<aIds.length; i++){
			Account a = hpMW.getAccounts().getAccount(aIds[i]);
			if (a==null){
				hpMW.needAccount(aIds[i]);
			}
		}// END LOOP THROUGH ALL ACCOUNTS
		
		
		// Gathers each enabled badge that parses as an integer, left-padded with zeros to nine
		// characters and without duplicates, e.g. "1234" becomes "000001234". A non-integer badge
		// moves on to the next account, so that account's later badges are not checked.
		ArrayList<String> allBadges = new ArrayList<String>();
		for (int i=0; i<aIds.length; i++){
			Account a = hpMW.getAccounts().getAccount(aIds[i]);
			if (a!=null){
				if (a.getBadgeId()!=null && devInfo.isUseBadge1()){
					String badge = a.getBadgeId(); 
					
					if (!MWUtils.isInteger(badge)){
						continue;
					}
					
					String paddedBadge = MWUtils.leftPad(badge, 9, '0');
					if (!allBadges.contains(paddedBadge)){
						allBadges.add(paddedBadge);
					}
				}// END BADGE ID CHECK			
				if (a.getBadgeId2()!=null && devInfo.isUseBadge2()){
					String badge = a.getBadgeId2(); 

					if (!MWUtils.isInteger(badge)){
						continue;
					}

					String paddedBadge = MWUtils.leftPad(badge, 9, '0');
					if (!allBadges.contains(paddedBadge)){
						allBadges.add(paddedBadge);
					}
				}// END BADGE ID 2 CHECK
				if (a.getBadgeId3()!=null && devInfo.isUseBadge3()){
					String badge = a.getBadgeId3(); 

					if (!MWUtils.isInteger(badge)){
						continue;
					}
					
					String paddedBadge = MWUtils.leftPad(badge, 9, '0');
					if (!allBadges.contains(paddedBadge)){
						allBadges.add(paddedBadge);
					}
				}// END BADGE ID 3 CHECK
			}// NULL ACCOUNT CHECK
		}// END LOOP THROUGH ACCOUNT IDs
		

		// After sorting, the list is walked from the end so removing entries that are not exactly
		// nine characters leaves lower indexes valid. accountsData is in descending order and only
		// feeds the debug line; the list sent stays ascending.
		Collections.sort(allBadges);
		StringBuffer accountsData = new StringBuffer();
		for (int i=allBadges.size()-1; i>=0; i--){
			String badge = allBadges.get(i);
			if (badge.length()!=9){
				allBadges.remove(i);
			} else {
				accountsData.append(allBadges.get(i));
			}
		}
		
		debug("Emp Data To SmartClock: "+ accountsData.toString());
		
		boolean bOK = smartClock.uploadEmployees(allBadges);
		if (bOK){
			debug("Done Emp Upload");
		} else {
			debug("Emp Upload NOT Finished");
		}
		return bOK;
	}// END UPLOAD EMPLOYEES


	/**
	 * checkIfCanUpdate may open a window by setting bDoUpdate. Afterwards the flag stays true only
	 * if some upload failed all its attempts, so the next idle pass retries; otherwise it is
	 * cleared until the next window.
	 */
	protected void doExtraUpload() throws Exception {
		
		checkIfCanUpdate();
		if (!bDoUpdate){
			return;
		}
		
		boolean bSetDoUpdateTO = _doExtraUpload();
		setDoUpdate(bSetDoUpdateTO);
	}// END doExtraUpload

	/**
	 * Settings, employees and codes are each checked and sent separately with up to three
	 * attempts. An exception skips the rest and reaches run.
	 */
	protected boolean _doExtraUpload() throws Exception {
		
		boolean bSetDoUpdateTO = false;
		if (hasNewSettings()){
			log("Sending Settings To Device");
			boolean bOK = false; 
			for (int i=0; i<3; i++){
				if (uploadSettings()){
					bOK = true;
					break;
				}
			}// END RETRIES LOOP
			if (!bOK){
				bSetDoUpdateTO = true;
			}
		}
		if (hasNewEmpInfo()){
			log("Sending New Employees To Device");
			boolean bOK = false; 
			for (int i=0; i<3; i++){
				if (uploadEmployees()){
					bOK = true;
					break;
				}
			}// END RETRIES LOOP
			if (!bOK){
				bSetDoUpdateTO = true;
			}
		}
		if (hasNewCodes()){
			log("Sending New Codes To Device");
			boolean bOK = false; 
			for (int i=0; i<3; i++){
				if (uploadCodes()){
					bOK = true;
					break;
				}
			}// END RETRIES LOOP
			if (!bOK){
				bSetDoUpdateTO = true;
			}
		}
		return bSetDoUpdateTO;
	}// END _doExtraUpload
	
	/**
	 * Splits on newlines. Records shorter than 20 characters are reported as system events and
	 * skipped, but every split record is counted in the return value. Characters 12 to 19 hold the
	 * badge, character 21 the type and the rest is extra data. For a record starting "ABCDEFGHIJ"
	 * the time becomes "CDEFABGHIJ00". Type '5' gives InOutType 8 with Amount1 parsed from the
	 * rest (0 if that fails), type '4' gives 3 with cost codes, and anything else gives 0.
	 */
	public int processTransactions(String _allTransactions){
		MWDeviceInfo devInfo = getDevInfo();
		
		String[] dataRecords = MWUtils.splitString(_allTransactions, "\n");
		int numRecords = dataRecords.length;
		for (int i=0; i<numRecords; i++){
			int amount = 0;
			String punch = dataRecords[i];
			if (punch.length()<20){
				//no good
				debug("Badly formated punch: "+punch);
				hpMW.addSystemEvent(2, "SmartClock", "Badly Formated Punch: "+ punch);
				continue;
			}
			
			String badgeId = punch.substring(12,20);
			String timeStamp = ""+punch.substring(2,6)+punch.substring(0,2)+punch.substring(6,10)+"00";
			String inOutType = "0";
			char trans = '-';
			String restOfData = "";
			if (punch.length()>=22){
				trans = punch.charAt(21);
			}
			if (punch.length()>=23){
				restOfData = punch.substring(22);
			}

			if (trans=='5'){
				amount = MWUtils.parseInt(restOfData, 0); 
				inOutType = "8";
			} else if (trans=='4'){
				inOutType = "3";
			}
			
			badgeId = MWUtils.removePrecedingZeros(badgeId);
			
			boolean bAccessOK = false;
			String msgType = "DATA";
			
			// In access-only mode messages go out as ACCESS, and AccessOK is set when the record
			// starts with "2".
			if (devInfo.getValue("ACCESS_CONTROL_ONLY", false)){
				// in "access control only setting"
				msgType = "ACCESS";
				bAccessOK = punch.startsWith("2");
			}
			
			Message m = new Message(hpMW, msgType);
			m.addValue("TZ", myTZ);
			m.addValue("DevID", smartClock.getDevId());
			m.addValue("DevType", devInfo.getType()+"");
			m.addValue("TerminalId", devInfo.getId()+"");
			m.addValue("PunchTime", timeStamp);
			m.addValue("BadgeId", badgeId);
			m.addValue("InOutType", inOutType);
			m.addValue("Amount1", amount + "");

			
			// The rest is cut into codes: the first nine characters, up to nine more, then
			// everything left. With 23 characters that is 0–8, 9–17 and 18–22. Each code is sent
			// as "Code" plus its configured SMART_CLOCK_CCn_TYPE level, and level 0 drops it.
			if (trans=='4' && restOfData.length()>=9){

				String cc1 = restOfData.substring(0,9);
				String cc2 = "";
				String cc3 = "";
				if (restOfData.length()>9){
					restOfData  = restOfData.substring(9);
					cc2 = restOfData.substring(0,Math.min(9, restOfData.length()));
					
					if (restOfData.length()>9){
						cc3 = restOfData.substring(9);
					}
				}// END check for more than one code
				
				int level1CC = devInfo.getValue("SMART_CLOCK_CC1_TYPE",0);
				int level2CC = devInfo.getValue("SMART_CLOCK_CC2_TYPE",0);
				int level3CC = devInfo.getValue("SMART_CLOCK_CC3_TYPE",0);
				
				if (level1CC>0){
					m.addValue("Code"+level1CC, cc1);
				}
				if (level2CC>0){
					m.addValue("Code"+level2CC, cc2);
				}
				if (level3CC>0){
					m.addValue("Code"+level3CC, cc3);
				}
			}// END IF TYPE 4 (GOT COST CODES)
			
			m.addValue("AccessOK", (bAccessOK?"1":"0"));
			
			hpMW.sendMessage(m);
		}// END TRANSACTIONS LOOP
		
		return numRecords;
	}// END processTransactions
	
	protected SimpleDateFormat punchInFrmtr = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	
	@Override
	public void run() {
		
		log("Starting Service");
		
		MWDeviceInfo devInfo = getDevInfo();
		long checkInterval = devInfo.getValue("SMART_CLOCK_CHECK_INTERVAL", 1)*1000;
		long lastUpdateOfTime = -1; 

		// SLEEP FOR ONE S BEFORE STARTING
		try {Thread.sleep(1000);}catch(Exception e){error("", e);}
		
		debug("Setting Update Interval To: " +devInfo.getValue("SMART_CLOCK_CHECK_INTERVAL", 1));
		while (isRunning() && !myThread.isInterrupted()){
			
			try {
				boolean bHadMessage = false;
				String time = smartClock.getTime();
				debug("CRC Time: "+ (time==null ? "???" : time));
				if (time!=null && time.length()==14){
					getDevInfo().setLastTimeConnectedToTerminal(System.currentTimeMillis());
					
					String allTransactions = smartClock.getAllTransactions();
					int numTrans = processTransactions(allTransactions);
					if (numTrans>0){
						// The digest of exactly the text just processed is handed to
						// resetTransactionsIfDigestedTo, tying the reset to that data.
						smartClock.resetTransactionsIfDigestedTo(MWUtils.digest(allTransactions));
					}
					// When transactions arrived, uploads, time sync and sleep are skipped, so
					// polling repeats at once until the clock has none left.
					bHadMessage = numTrans>0;
				} else {
					error("Could Not Get CRC: "+ (time==null ? "???" : time));
					// LET USER KNOWS THAT BAD COMMUNICATION HAS HAPPENED!!
					// WAIT 15s BEFORE TRYING AGAIN
					Thread.sleep(15*1000);
					continue;
				}
				
				if (isRunning() && !bHadMessage){
					// IF NO MESSAGES, DO EXTRA UPDATES!!!
					doExtraUpload();
				}
				
				
				// Sends the time at most once per 300,000 ms; because lastUpdateOfTime starts at
				// -1, the first idle pass always sends it.
				if (isRunning() && !bHadMessage && (System.currentTimeMillis()-lastUpdateOfTime)>(5*60*1000L)){
				    // 5 MINUTES
				    smartClock.hereIsTime(myTZ);
				    
				    lastUpdateOfTime = System.currentTimeMillis();
				}

				if (isRunning() && !bHadMessage){
					// DON'T SLEEP IF THINK SHOULD GET MORE MESSAGES!!!
					Thread.sleep(checkInterval);
				}
				
			} catch (IOException e){
				error("Could not read SmartClock ", e);
				try {if (isRunning()){Thread.sleep(checkInterval);}} catch (Exception ex){}
			} catch (Exception e){
				error("General SmartClock Read error ", e);
				try {if (isRunning()){Thread.sleep(checkInterval);}} catch (Exception ex){}
			}
			
		}// END WHILE RUNNING
		
		// After the loop the link is disconnected and bServiceStoped is set, which stopRunning
		// polls for.
		log("Service Stopped");
		
		smartClock.disconnect();
		bServiceStoped = true;
	}// END RUN

	
	
	/**
	 * Cleared by stopRunning; bServiceStoped is set only by run when it exits.
	 */
	protected boolean bRunning = true;
	protected boolean bServiceStoped = false;
	public boolean isRunning(){
		return bRunning;
	}
	protected Object LOCK = new Object();
	
	@Override
	public void stopRunning() {
		log("Stopping Service");
		bRunning = false;
		smartClock.disconnect();
		
		if (myThread!=null){
			myThread.interrupt();
		}
		
		int realityCheck = 0;
		while (true){
			if (bServiceStoped){
				smartClock.disconnect();
				return;
			}
			
			synchronized (LOCK) {
				LOCK.notify();
			}
			
			if (!bServiceStoped){
				realityCheck += 1;
				try {Thread.sleep(100);} catch (Exception e){error("", e);}
			}
			
			
			if (realityCheck==(10*100)){//10S
				error("Could not stop");
				return;
			}
		}
		
		
	}

	
	/////////////////////////////////////////////////////////////
	//     EXTRA STUFF
	////////////////////////////////////////////////////
	protected boolean bDoUpdate = false;
	/**
	 * Synchronized because both the run thread and checkIfCanUpdate set the flag.
	 */
	protected synchronized void setDoUpdate(boolean b){
		bDoUpdate = b;
	}
	
	/**
	 * Start of the last update window already used; it starts at construction time, so windows
	 * earlier than startup do not fire.
	 */
	protected long checkIfCanUpdate_lastTime = System.currentTimeMillis();
	/**
	 * A blank setting allows updates on every idle pass. Otherwise now is rounded down to the
	 * minute. While an update is still pending, the marker moves to now, so windows that pass
	 * meanwhile are not used again.
	 */
	public void checkIfCanUpdate(){
		MWDeviceInfo devInfo = getDevInfo();
		
		// SMART_CLOCK_UPDATE_TIMES
		String dt = devInfo.getValue("SMART_CLOCK_UPDATE_TIMES", "");
		if (MWUtils.isBlank(dt)){
			setDoUpdate(true);
			return;
		}
		
		TimeZone tz = TimeZone.getTimeZone(myTZ);
		Calendar c = Calendar.getInstance(tz);
		
		long now = c.getTimeInMillis();
		now -= (now%60000);
		
		if (bDoUpdate){
			// ALREADY UPDATING
			// SET THE LAST TIME TO THE FIRST TIME WHEN YOU HAD 
			// A VALID AND THEN IT HAD UPDATE SET TO TRUE!!!!
			checkIfCanUpdate_lastTime = now;
			return;
		}
		
		// Times are separated by commas, semicolons, pipes or spaces; if the split yields nothing,
		// "01:01" is used.
		String[] dialTimes = MWUtils.splitString(dt, ",;| ");
		if (dialTimes.length==0){
			dialTimes = new String[]{"01:01"};
		}
		
		for (int i=0; i<dialTimes.length; i++){
			// The parsed value is split into hours and minutes on today's date in the clock's
			// zone, e.g. 52,200,000 gives 14:30.
			int timeOfDayMS = MWUtils.parseDayTimeInMS(dialTimes[i], true);
			c.set(Calendar.HOUR_OF_DAY, timeOfDayMS / 3600000);
			c.set(Calendar.MINUTE, (timeOfDayMS % 3600000) / 60000);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			
			// A window fires when it is later than the marker and not after now. With
			// "02:00,14:00", the marker at 01:30 and now 02:05, 02:00 qualifies and becomes the
			// marker, so at 02:06 it no longer fires.
			if (c.getTimeInMillis()>checkIfCanUpdate_lastTime && c.getTimeInMillis()<=now){
				checkIfCanUpdate_lastTime = c.getTimeInMillis();
				setDoUpdate(true);
				return;
			}
		}
	}	//END checkIfCanUpdate
	////////////////////////////////////
	// END EXTRA STUFF
	/////////////////////////////////////////////////////////////////////////////////////////
}// END SmartClock CLASS
