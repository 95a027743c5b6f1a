/*
 * Drives one RSI hand-punch terminal from a background polling thread and reports what it reads to
 * HandPunchMW as Message objects. init reads the device settings, picks the RSIPunch variant, and
 * starts run(). run() pulls data-log records one at a time through rsiGetDataLogElement. It turns
 * punches into a pending MessageDataLog, which it also persists to a terminal file. When no record
 * arrives it does housekeeping: status and setup reads, template backup, time sync, menu loading,
 * employee template upload and settings upload. sendMessage runs operator commands on the caller's
 * thread and raises bExternalMessage so the polling loop pauses meanwhile.
 */
package zeyt.mw.terms.rsi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import zeyt.mw.Account;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.Message;
import zeyt.mw.ProcessCmdThread;
import zeyt.mw.WorkSch;
import zeyt.util.StringUtils;
import zeyt.util.Util;

/**
 * Implements Runnable so init can start run() on its own thread, and MWDevice for the
 * middleware-facing lifecycle and command entry points.
 */
public class RSI
implements Runnable, MWDevice {
	/**
	 * Polling thread created and started by init; stopRunning interrupts it to cut short any sleep
	 * in run().
	 */
	protected Thread myThread;
	/**
	 * Device settings passed to init, used when HandPunchMW no longer returns an entry for this
	 * device id.
	 */
	protected MWDeviceInfo cached_devInfo;

	/**
	 * Prefers the current entry held by HandPunchMW so setting changes take effect without
	 * restarting the device. It falls back to the init snapshot, so it must not be called before
	 * init has set cached_devInfo.
	 */
	@Override
	public MWDeviceInfo getDevInfo() {
		MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(cached_devInfo.getId());
		if (_devInfo == null) {
			_devInfo = cached_devInfo;
		}
		return _devInfo;
	}

	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	/**
	 * When true, accounts are matched and uploaded by badge id rather than employee id, and
	 * punches are reported with a BadgeId value.
	 */
	protected boolean bUseBadgeInsteadOfEmployeeId = false;
	protected RSIPunch hp;
	/**
	 * Time zone id from the device settings; init validates it, and it is sent with every time
	 * sync and punch message.
	 */
	protected String myTZ = "ZZZ";

	/**
	 * Must run before any other method, since logging and getDevInfo depend on the fields set
	 * here. It returns false without starting the thread when the time zone is unrecognized.
	 */
	@Override
	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
		cached_devInfo = _devInfo;
		hpMW = _hpMW;
		mwLog = _mwLog;
		mwPrefs = _mwPrefs;
		debug("Starting Device");

		myTZ = _devInfo.getTimeZone();
		// TimeZone.getTimeZone returns GMT for unknown ids. A result of GMT for an id that does
		// not itself start with "GMT" therefore means the setting was not recognized, e.g.
		// "Foo/Bar" is rejected while "GMT+2" passes.
		TimeZone tz = TimeZone.getTimeZone(myTZ);
		if ("GMT".equals(tz.getID()) && !myTZ.startsWith("GMT")) {
			error("Invalid Time Zone: |" + myTZ + "|");
			return false;
		}

		this.bUseBadgeInsteadOfEmployeeId = _devInfo.getValue("RSI_USE_BADGE",false);

		// RSI_KEEP_CONNECTION_OPEN selects the RSIPunch_KeepConnection subclass; both variants get
		// the same IP, port (default 3001), reader id (default 0) and disconnect delay.
		boolean bKeepConnectionOpen = _devInfo.getValue("RSI_KEEP_CONNECTION_OPEN", false);
		int vDelayOnDisconnectMS = _devInfo.getValue("RSI_DELAY_ON_DISCONNECT_MS", 0);
		if (bKeepConnectionOpen) {
			hp = new RSIPunch_KeepConnection(mwLog, _devInfo.getId() + "",
					_devInfo.getValue("RSI_IP",""), 
					_devInfo.getValue("RSI_PORT",3001), 
					_devInfo.getValue("RSI_READER_ID",0),
					vDelayOnDisconnectMS
			);
		} else {
			hp = new RSIPunch(mwLog, _devInfo.getId() + "",
					_devInfo.getValue("RSI_IP",""), 
					_devInfo.getValue("RSI_PORT",3001), 
					_devInfo.getValue("RSI_READER_ID",0),
					vDelayOnDisconnectMS
			);
		}

		debug("Settings: " + _devInfo.getValue("RSI_IP","") + " " + _devInfo.getValue("RSI_PORT",3001) + " " + _devInfo.getValue("RSI_READER_ID",0));

		// The thread starts only after hp is assigned, because run() uses it on its first
		// iteration.
		myThread = new Thread(this);
		myThread.setName("HandPunchConnection: " + _devInfo.getId());
		myThread.start();
		return true;
	}
	/**
	 * Resolves the device info a second time through HandPunchMW and falls back to getDevInfo's
	 * result; used wherever the list of assigned account ids is read.
	 */
	public MWDeviceInfo getDevInfoForAccounts() {
		MWDeviceInfo devInfo = this.getDevInfo();
		MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(devInfo.getId());
		if (_devInfo == null) {
			_devInfo = devInfo;
		}
		return _devInfo;
	}

	/**
	 * Cleared by stopRunning; every loop in run, uploadEmployees and the retry loop checks it so
	 * long operations end early on shutdown.
	 */
	protected boolean bRunning = true;
	/**
	 * Set for the duration of sendMessage; while it is true, run() sleeps in 100 ms steps instead
	 * of talking to the terminal, so command traffic and polling do not interleave.
	 */
	protected boolean bExternalMessage = false;
	public boolean isRunning() {
		return bRunning;
	}
	/**
	 * Clears the running flag before interrupting, so run() sees the stop when the interrupted
	 * sleep throws. It then asks the RSIPunch to disconnect and logs any failure instead of
	 * propagating it.
	 */
	@Override
	public void stopRunning() {
		debug("Stopping Device");
		bRunning = false;
		if (myThread != null) {
			myThread.interrupt();
		}
		try {
			hp.rsiSendMessage_disconnect(true);
		} catch (Exception e) {
			error("",e);
		}
	}

	/**
	 * Two nulls compare equal and one null does not; otherwise arrays must match in length and in
	 * every byte.
	 */
	public boolean isEquals(byte[] b1, byte[] b2) {
		if (b1 == null && b2 == null) {
			return true;
		}
		if ((b1 == null && b2 != null) || (b1 != null && b2 == null)) {
			return false;
		}
		if (b1.length != b2.length) {
			return false;
		}
		for (int i=0; i<b2.length; i++) {
			if (b1[i] != b2[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Leading zeros are stripped first because ids read from the terminal may be zero-padded, e.g.
	 * "000123" is looked up as "123".
	 */
	public Account findAccount(String idToUse) {
		idToUse = MWUtils.removePrecedingZeros(idToUse);

		if (bUseBadgeInsteadOfEmployeeId) {
			return hpMW.getAccounts().findAccountByBadgeId(idToUse);
		} else {
			return hpMW.getAccounts().findAccountByEmployeeIdNoZeros(idToUse);
		}
	}

	public void debug(String msg) {
		if (hpMW.isDebug()) {
			log(msg);
		}
	}

	public void log(String msg) {
		MWDeviceInfo devInfo = this.getDevInfo();
		mwLog.log("RSI-" + devInfo.getName(), msg);
	}

	public void error(String msg) {
		MWDeviceInfo devInfo = this.getDevInfo();
		mwLog.error("RSI-" + devInfo.getName(), msg);
	}
	public void error(String msg, Exception e) {
		MWDeviceInfo devInfo = this.getDevInfo();
		mwLog.error("RSI-" + devInfo.getName(), msg, e);
	}

	/**
	 * Decides whether an account can be uploaded: it needs a non-blank id and a non-empty template
	 * whose byte at index 8 is non-zero. In badge mode the id falls back from badge 1 to badge 2
	 * to badge 3.
	 */
	public boolean doUpdateEmployee(Account a) {
		String idToUse = "";
		if (bUseBadgeInsteadOfEmployeeId) {
			idToUse = a.getBadgeId();
			if (MWUtils.isBlank(idToUse)) {
				idToUse = a.getBadgeId2();
			}
			if (MWUtils.isBlank(idToUse)) {
				idToUse = a.getBadgeId3();
			}
		} else {
			idToUse = a.getEmployeeId();
		}
		if (MWUtils.isBlank(idToUse)) {
			return false;
		}	

		byte[] handTemplate = a.getHandTemplateAsBytes();
		if (handTemplate == null) {
			return false;
		}
		if (handTemplate.length == 0) {
			return false;
		}
		if (handTemplate[8] == 0) {
			// invalid template
			return false;
		}
		return true;
	}
	/**
	 * Pushes one account to the terminal and returns false only when the upload was attempted and
	 * failed, which lets uploadEmployees retry. Two all-same-digit template hex values act as
	 * sentinels. The all-zero one removes the user from the device, and the all-one one is left
	 * alone until the device re-enrolls. Unless bForce is set, the device's current record is
	 * fetched and the upload is skipped when nothing differs.
	 */
	public boolean updateEmployee(Account a, boolean bForce) {
		
		String idToUse = "";
		// Only the primary badge is used here, so the sentinel log lines and the removal below use
		// badge 1 even when badge 2 or 3 would be chosen later.
		if (bUseBadgeInsteadOfEmployeeId) {
			idToUse = a.getBadgeId();
		} else {
			idToUse = a.getEmployeeId();
		}		
		
		if (a.getHandTemplate() != null && Util.equals(StringUtils.getHexString(a.getHandTemplateAsBytes()), "000000000000000000")) {
			log("Removing Emplyee From Device (000000000000000000) AccountId#" + a.getId() + ", Id=" + idToUse);
			this.removeEmployee(idToUse);
			return true;
		}

		
		if (a.getHandTemplate() != null && Util.equals(StringUtils.getHexString(a.getHandTemplateAsBytes()), "111111111111111111")) {
			log("Template (111111111111111111) will not be used, waiting for device to re-enrollAccountId#" + a.getId() + ", Id=" + idToUse);
			return true;
		}
		
		if (!this.doUpdateEmployee(a)) {
			return false;
		}
		
		// The badge 2 and 3 fallback is repeated here to pick the id that is actually written to
		// the device, mirroring doUpdateEmployee.
		if (bUseBadgeInsteadOfEmployeeId && MWUtils.isBlank(idToUse)) {
			idToUse = a.getBadgeId2();
		}
		if (bUseBadgeInsteadOfEmployeeId && MWUtils.isBlank(idToUse)) {
			idToUse = a.getBadgeId3();
		}
		if (MWUtils.isBlank(idToUse)) {
			log("Missing Badge/Employee Id: AccountId#" + a.getId());
			return true;
		}
		
		byte[] handTemplate = a.getHandTemplateAsBytes();
		
		MWDeviceInfo devInfo = this.getDevInfo();
		boolean bSchEnabled = devInfo.getValue("CHECK_SCHEDULE",false);

		try {
			RSIUserRecord ur = null; 
			// Optional per-account overrides; -1 means the account sets no value and the device's
			// existing value is kept.
			int iRSIAuthority = MWUtils.parseInt(a.getValue("RSIAuthority"), -1);
			int iRSIRejectTH = MWUtils.parseInt(a.getValue("RSIRejectTH"), -1);

			// Computed before the device call; with CHECK_SCHEDULE on this is the schedule zone
			// index written to the record, otherwise the record gets zone 0.
			Integer schZoneId = getEmployeeSchedule(a);

			// The existing record is fetched even when bForce is set, but it is only used for the
			// comparison below and for keeping device values.
			RSIResponse hpRespUD = hp.rsiSendUserRecord(idToUse);
			if (!bForce) {
				// this block verifies if this record is required to be updated, 
				// if, it is already updated skip it 
				// (if bForce then skip this block and do it)
				if (!hpRespUD.isError() && hpRespUD instanceof RSIResponseUserRecord) {
					ur = ((RSIResponseUserRecord)hpRespUD).getUserRecord();
					boolean isSame = true;

					if (iRSIAuthority >= 0 && ur.getAuthorityLevel() != iRSIAuthority) { 
						isSame = false;
					}
					if (iRSIRejectTH >= 0 && ur.getRejectThreshold() != iRSIRejectTH) {
						isSame = false; 
					}

					// A record counts as current only if employee id, template, schedule zone and
					// any overridden authority or reject threshold all match. For example, a
					// device record with authority 2 against an RSIAuthority of 3 forces an
					// upload.
					if (!MWUtils.equals(MWUtils.removePrecedingZeros(ur.getEmployeeId()), idToUse)) {
						isSame = false;
					}
					if (!isEquals(handTemplate, ur.getTemplate())) {
						isSame = false;
					}
					if (ur.getTimeZone() != (bSchEnabled ? schZoneId.intValue() : 0)) {
						isSame = false; 
					}
					if (isSame) {
						return true;
					}
				}
			}
			// A fetched record with a blank employee id holds no user, so a fresh RSIUserRecord is
			// built instead of editing it.
			if (ur != null) {
				if (MWUtils.isBlank(MWUtils.removePrecedingZeros(ur.getEmployeeId()))) {
					// means no user found on terminal 
					ur = null;
				}
			}
			if (ur == null) {
				ur = new RSIUserRecord();
			}

			// Values not overridden by the account keep whatever the reused device record already
			// held.
			ur.setTemplate(handTemplate);
			ur.setEmployeeId(idToUse);
			if (iRSIAuthority >= 0) {
				ur.setAuthorityLevel(iRSIAuthority);
			}
			if (iRSIRejectTH >= 0) {
				ur.setRejectThreshold(iRSIRejectTH);
			}

			if (bSchEnabled) {
				ur.setTimeZone(schZoneId);
			} else {
				ur.setTimeZone(0);
			}

			// A fresh RSIUserRecord or device record may carry negative fields; each is clamped to
			// 0 before sending.
			if (ur.getAuthorityLevel() < 0) {
				// means loaded from the server but no value present, set it to default then
				ur.setAuthorityLevel(0);
			}
			if (ur.getRejectThreshold() < 0) {
				// means loaded from the server but no value present, set it to default then
				ur.setRejectThreshold(0);
			}
			if (ur.getTimeZone() < 0) {
				// means loaded from the server but no value present, set it to default then
				ur.setTimeZone(0);
			}	

			RSIResponse hpResp = hp.rsiHereIsUserRecord(ur);
			if (hpResp.isError()) {
				error("Could not update user: " + idToUse + " (" + hpResp.toString() + ")");
				return false;			
			}
			
			// After a user upload with scheduling on, the shared schedule zone table is sent too,
			// unless its isUpdated reports it current.
			if (bSchEnabled && !this.scheduleTimeZones.isUpdated()) {
				hp.rsiHereAreTimeZones(this.scheduleTimeZones);
			}
			
		} catch (Exception e) {
			error("Could not update user: " + idToUse, e);
			return false;
		}
		return true;
	}
	/**
	 * Failures are only logged, so callers cannot tell a successful removal from a failed one.
	 */
	public void removeEmployee(String idToUse) {
		try {
			hp.rsiRemoveUserRecord(idToUse);
			log("Removed Employee: " + idToUse);
		} catch (Exception e) {
			error("Could not remove: " + idToUse, e);
		}
	}
	/**
	 * Requests reader info and forwards it to the server as hex of the parsed data. It returns the
	 * response only when it has no error and carries the expected type code, else null.
	 */
	protected Object getStatus() 
	throws Exception {
		RSIResponse resp = hp.rsiSendReaderInfo();
		if (!resp.isError() && resp.getType() == 83) {
			RSIReaderInfo rsiReaderInfo = (RSIReaderInfo)resp;
			log(rsiReaderInfo.toString());
			Message m = new Message(hpMW, "RSI_HERE_IS_STATUS");
			m.addValue("RSI_TerminalId",this.getDevInfo().getId() + "");
			m.addValue("RSI_Status",MWUtils.getHexString(rsiReaderInfo.getParsedData()));
			hpMW.sendMessage(m);
			return rsiReaderInfo;
		}
		return null;
	}
	/**
	 * Same pattern as getStatus for the setup block; uploadSettingsIfNew relies on the returned
	 * object as its cached copy.
	 */
	protected Object getSetupData() 
	throws Exception {
		RSIResponse resp = hp.rsiSendSetup();
		if (!resp.isError() && resp.getType() == 57) {
			RSISetupData rsSetupData = (RSISetupData)resp;
			log(rsSetupData.toString());
			Message m = new Message(hpMW, "RSI_HERE_IS_SETUP_DATA");
			m.addValue("RSI_TerminalId",this.getDevInfo().getId() + "");
			m.addValue("RSI_SetupData",MWUtils.getHexString(rsSetupData.getParsedData()));
			hpMW.sendMessage(m);
			return rsSetupData;
		}
		return null;
	}
	/**
	 * Same pattern for the extended setup block, whose ready string uploadSettingsIfNew compares.
	 */
	protected Object getExtSetupData() 
	throws Exception {
		RSIResponse resp = hp.rsiSendExtSetup();
		if (!resp.isError() && resp.getType() == 65) {
			RSIExtSetupData rsSetupData = (RSIExtSetupData)resp;
			log(rsSetupData.toString());
			Message m = new Message(hpMW, "RSI_HERE_IS_EXT_SETUP_DATA");
			m.addValue("RSI_TerminalId",this.getDevInfo().getId() + "");
			m.addValue("RSI_ExtSetupData",MWUtils.getHexString(rsSetupData.getParsedData()));
			hpMW.sendMessage(m);
			return rsSetupData;
		}
		return null;
	}
	/**
	 * Rejects records with no template or a zero at template index 8, the same test
	 * doUpdateEmployee applies to stored accounts.
	 */
	protected boolean isValidTemplate(RSIUserRecord ur) {
		if (ur.getTemplate()==null) {
			debug("Invalid Template: " + ur.toString());
			return false;
		}
		if (ur.getTemplate()[8] == 0) {
			// invalid template
			debug("Incomplete Template: " + ur.toString());
			return false;
		}
		return true;
	}
	/**
	 * Besides notifying the server, stores the device template in the local account file when an
	 * account matches the id, so later uploads compare against the device's own copy.
	 */
	protected void sendUserToServer(RSIUserRecord ur) {
		if (!this.isValidTemplate(ur)) {
			return;
		}

		Message m = new Message(hpMW, "RSI_HERE_IS_ACCOUNT_INFO");
		m.addValue("RSI_TerminalId",this.getDevInfo().getId() + "");
		m.addValue("RSI_IdUsed",ur.getEmployeeId() + "");
		m.addValue("RSI_HandTemplate", ur.getTemplate());
		m.addValue("RSI_TZ",ur.getTimeZone() + "");
		m.addValue("RSI_Authority",ur.getAuthorityLevel() + "");
		m.addValue("RSI_RejectTH",ur.getRejectThreshold() + "");

		Account a = findAccount(ur.getEmployeeId());
		if (a != null) {			
			log("Saving To Account File: " + ur.getEmployeeId() + ", " + MWUtils.getHexString(ur.getTemplate()));
			a.addValue("HandTemplate", ur.getTemplate());
			a.saveToFile();
		} else {
			log("No Account: " + ur.getEmployeeId() + ", " + MWUtils.getHexString(ur.getTemplate()));
		}
		hpMW.sendMessage(m);
	}
	/**
	 * Length in characters of one user record in a data-bank string; backupUsers splits banks on
	 * this width, and subclasses can override it.
	 */
	protected int getUserRecordSize() {
		return 32;
	}
	/**
	 * Puts the terminal in idle mode, reads data banks from index 0 upward until the first empty
	 * one or 1000 banks, and sends the joined records to the server. Any error or unexpected
	 * response type returns null.
	 */
	protected String backupUsers() throws Exception {
		try {

			RSIResponse resp = hp.rsiEnterIdleMode();
			if (resp.isError()) {
				return null;
			}

			List<RSIUserDataBank> dataBanks = new ArrayList<RSIUserDataBank>();
			for (int i=0; i<1000; i++) {
				RSIResponse respHL = hp.rsiSendDataBank(i);
				if (respHL.isError() || respHL.getType() != 54) {
					return null;
				}
				RSIUserDataBank rsDB = (RSIUserDataBank)respHL;
				log(rsDB.toString());
				if (rsDB.isEmpty()) {
					break;
				}
				dataBanks.add(rsDB);
			}

			StringBuffer sbData = new StringBuffer();
			for (int i=0; i<dataBanks.size(); i++) {
				RSIUserDataBank rsDB = dataBanks.get(i);

				String dataBank = rsDB.getBankAsString();
				// Each bank is cut into fixed-width lines, e.g. a 256-character bank gives 8
				// records of 32; a trailing piece shorter than one record is dropped.
				for (int j=0; j < dataBank.length() / this.getUserRecordSize(); j++) {
					sbData.append(dataBank.substring(j * this.getUserRecordSize(), (j+1) * this.getUserRecordSize())).append("\n");
				}
			}

			String dataBank = sbData.toString();
			log("DataBank:\n" + dataBank);

			Message m = new Message(hpMW, "RSI_HERE_IS_DATA_BANK");
			m.addValue("RSI_TerminalId",this.getDevInfo().getId() + "");
			m.addValue("RSI_DataBank",dataBank);

			hpMW.sendMessage(m);

			return dataBank;

		} catch (Exception e) {
			error("", e);
			return null;
		} finally {
			// Runs on every exit, including the early null returns, so the terminal leaves idle
			// mode even when the backup fails.
			hp.rsiResume();
		}
	}
	/**
	 * Runs an external command and returns its standard output, one line per line read. On failure
	 * the error is logged and whatever output was collected is returned.
	 */
	protected String doCMD(String cmd) {
		StringBuffer outputSB = new StringBuffer();
		Process p;
		BufferedReader r;
		try {
			p = Runtime.getRuntime().exec(cmd);
			r = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String l = "";
			while ((l = r.readLine()) != null) {
				outputSB.append(l).append("\n");
			}
			r.close();
		} catch (Exception e) {
			error("",e);
		}
		return outputSB.toString();
	}
	/**
	 * Dispatches an operator command by type and returns a result only for the read commands
	 * (status, setup, backups, user records). Unknown types do nothing but are still logged as
	 * sent. Exceptions are logged and yield null.
	 */
	@Override
	public Object sendMessage(String messageType, String data) {
		final MWDeviceInfo devInfo = this.getDevInfo();
		// Cleared in the finally block, so the polling loop resumes even if a command throws.
		this.bExternalMessage = true;
		try {
			Object valueToReturn = null;

			this.log("Sending RSI Message: " + messageType);
			try {

				if ("BEEP".equals(messageType)) {
					hp.rsiBeep(10,2);
				} else if ("CLEAR_USER_DB".equals(messageType)) {
					hp.rsiClearUserDataBase();
				} else if ("UPLOAD_BELLS".equals(messageType)) {
					hp.rsiHereIsBellScheduleTable(devInfo.getValue("RSI_BELLS",""));
				} else if ("GET_READER_INFORMATION".equals(messageType)) {
					valueToReturn = getStatus(); 
				} else if ("GET_SETUP".equals(messageType)) {
					valueToReturn = getSetupData(); 
				} else if ("GET_EXT_SETUP".equals(messageType)) {
					valueToReturn = getExtSetupData(); 
				} else if ("BACKUP_USERS".equals(messageType)) {
					valueToReturn = backupUsers();
				} else if ("GET_USER_INFORMATION".equals(messageType)) {
					// Reads a user record by the id in data and forwards it to the server; the
					// _LOCAL variant below only returns it.
					RSIResponse hpRespUD = hp.rsiSendUserRecord(data);
					if (hpRespUD instanceof RSIResponseUserRecord) {
						RSIUserRecord ur = ((RSIResponseUserRecord)hpRespUD).getUserRecord();
						if (ur != null) {
							this.log(ur.toString());
							valueToReturn = ur;
							this.sendUserToServer(ur);
						}
					}
				} else if ("GET_USER_INFORMATION_LOCAL".equals(messageType)) {
					RSIResponse hpRespUD = hp.rsiSendUserRecord(data);
					if (hpRespUD instanceof RSIResponseUserRecord) {
						RSIUserRecord ur = ((RSIResponseUserRecord)hpRespUD).getUserRecord();
						if (ur != null) {
							this.log(ur.toString());
							valueToReturn = ur;
						}
					}   			
				} else if ("RELOAD_ALL_ACCOUNTS".equals(messageType)) {
					this.uploadEmployees(true);
				} else if ("RELOAD_ACCOUNT".equals(messageType)) {
					// Forced upload of a single account, done only when template sync is enabled
					// and the account id is among those assigned to this device.
					if (getDevInfo().getValue("RSI_SYNC_HAND_TEMPLATES",true) == false) {
						// do nothing
					} else {
						Account a = this.hpMW.getAccounts().getAccount(data);
						if (a != null) {
							long[] aIds = this.getDevInfo().getAccounts();
							for (int i=0; i<aIds.length; i++) {
								if (aIds[i] == a.getId()) {
									this.updateEmployee(a, true);
									break;
								}
							}
						}

					}
				} else if ("REMOVE_ACCOUNT".equals(messageType)) {
					this.removeEmployee(data);
				} else if ("PING".equals(messageType)) {
					// Runs ping or tracert against the terminal's IP and writes the command output
					// to the log.
					String s = "ping " + devInfo.getValue("RSI_IP","");
					this.log(s);
					this.log(doCMD(s));
				} else if ("TRACERT".equals(messageType)) {
					String s = "tracert " + devInfo.getValue("RSI_IP","");
					this.log(s);
					this.log(doCMD(s));
				} else if ("LOAD_MENU".equals(messageType)) {
					loadMenu();
				} else if ("CLEAR_MENU".equals(messageType)) {
					clearMenu();
				}
				this.log("RSI Message SENT: " + messageType);
			} catch (Exception e) {
				this.error("Could not send message: " + messageType, e);
			}
			return valueToReturn;
		} finally {
			this.bExternalMessage = false;
		}
	}

	/**
	 * Builds a function-key menu script from the device settings, compiles it with an external
	 * fkparse tool and uploads the resulting binary. When no collection is configured it clears
	 * the menu instead. It returns true on upload or clear and false on any exception.
	 */
	protected boolean loadMenu() {
		MWDeviceInfo devInfo = this.getDevInfo();

		if (devInfo.getValue("RSI_COLLECT_MONEY",false) == false &&
				devInfo.getValue("RSI_CC1_TYPE",0) == 0 &&
				devInfo.getValue("RSI_CC2_TYPE",0) == 0 &&
				devInfo.getValue("RSI_CC3_TYPE",0) == 0 &&
				MWUtils.isBlank(devInfo.getValue("RSI_F1_CE1_ID","")) &&
				MWUtils.isBlank(devInfo.getValue("RSI_F1_CE2_ID","")) && 
				MWUtils.isBlank(devInfo.getValue("RSI_F1_CE3_ID","")) &&
				MWUtils.isBlank(devInfo.getValue("RSI_F2_CE1_ID","")) &&
				MWUtils.isBlank(devInfo.getValue("RSI_F2_CE2_ID","")) && 
				MWUtils.isBlank(devInfo.getValue("RSI_F2_CE3_ID",""))) {
			// nothing to collect, load clear menu 
			clearMenu();
			return true;
		}
		
		try {    	  
			// The working folders are placed relative to where HandPunchMW.class was loaded from:
			// the tool is expected in bin, and each device writes into its own bin/Menu<id>
			// folder.
			URL u = getClass().getClassLoader().getResource("HandPunchMW.class");
			File f = new File(u.toURI());
			File rootDirOrig = new File(f.getParentFile().getParentFile(), "bin"); 

			File rootDir = new File(f.getParentFile().getParentFile(), "bin");
			rootDir = new File(rootDir, "Menu" + devInfo.getId());
			rootDir.mkdirs();

			File fMenuFile = new File(rootDir, "HandPunchMenu.txt");

			StringWriter sw = new StringWriter();
			PrintWriter fWriter = new PrintWriter(sw);

			// Blocks are written in reverse order of use, each with NEXT pointing to the
			// previously written block, so the last name written is the first step. For example,
			// with CE3, CE1 and CC1 configured, F1 runs COLLECTF1_1, then COLLECTF1_E1, then
			// COLLECTF1_E3.
			String f1LastFunction = "";
			if (!MWUtils.isBlank(devInfo.getValue("RSI_F1_CE3_ID",""))) {
				fWriter.println("COLLECT COLLECTF1_E3");
				fWriter.println(" PROMPT \"" + devInfo.getValue("RSI_F1_CE3_PROMPT","EXCEPTION 3") + "\"");
				fWriter.println(" LENGTH 1");
				fWriter.println(" TYPE NUMBER");
				fWriter.println(" ENTER");
				fWriter.println(" TACODE 22    ; Exception 3");
				if (!MWUtils.isBlank(f1LastFunction)) {
					fWriter.println(" NEXT " + f1LastFunction);
				}
				fWriter.println("END");
				f1LastFunction =  "COLLECTF1_E3";
			}
			if (!MWUtils.isBlank(devInfo.getValue("RSI_F1_CE2_ID",""))) {
				fWriter.println("COLLECT COLLECTF1_E2");
				fWriter.println(" PROMPT \"" + devInfo.getValue("RSI_F1_CE2_PROMPT","EXCEPTION 2") + "\"");
				fWriter.println(" LENGTH 1");
				fWriter.println(" TYPE NUMBER");
				fWriter.println(" ENTER");
				fWriter.println(" TACODE 21    ; Exception 2");
				if (!MWUtils.isBlank(f1LastFunction)) {
					fWriter.println(" NEXT " + f1LastFunction);
				}
				fWriter.println("END");
				f1LastFunction =  "COLLECTF1_E2";
			}
			if (!MWUtils.isBlank(devInfo.getValue("RSI_F1_CE1_ID",""))) {
				fWriter.println("COLLECT COLLECTF1_E1");
				fWriter.println(" PROMPT \"" + devInfo.getValue("RSI_F1_CE1_PROMPT","EXCEPTION 1") + "\"");
				fWriter.println(" LENGTH 1");
				fWriter.println(" TYPE NUMBER");
				fWriter.println(" ENTER");
				fWriter.println(" TACODE 20    ; Exception 1");
				if (!MWUtils.isBlank(f1LastFunction)) {
					fWriter.println(" NEXT " + f1LastFunction);
				}
				fWriter.println("END");
				f1LastFunction =  "COLLECTF1_E1";
			}
			if (devInfo.getValue("RSI_CC3_TYPE",0) > 0) {
				fWriter.println("COLLECT COLLECTF1_3");
				fWriter.println(" PROMPT \"" + devInfo.getValue("RSI_CC3_PROMPT","COST CENTER 3") + "\"");
				fWriter.println(" LENGTH 8");
				fWriter.println(" TYPE NUMBER");
				fWriter.println(" ENTER");
				// The TACODE for a cost-center step is 39 plus the configured type, e.g.
				// RSI_CC3_TYPE of 2 gives TACODE 41.
				fWriter.println(" TACODE " + (39 + devInfo.getValue("RSI_CC3_TYPE",0)) + "    ; CC Level 3");
				if (!MWUtils.isBlank(f1LastFunction)) {
					fWriter.println(" NEXT " + f1LastFunction);
				}
				fWriter.println("END");
				f1LastFunction =  "COLLECTF1_3";
			}
			if (devInfo.getValue("RSI_CC2_TYPE",0) > 0) {
				fWriter.println("COLLECT COLLECTF1_2");
				fWriter.println(" PROMPT \"" + devInfo.getValue("RSI_CC2_PROMPT","COST CENTER 2") + "\"");
				fWriter.println(" LENGTH 8");
				fWriter.println(" TYPE NUMBER");
				fWriter.println(" ENTER");
				fWriter.println(" TACODE " + (39 + devInfo.getValue("RSI_CC2_TYPE",0)) + "    ; CC Level 2");
				if (!MWUtils.isBlank(f1LastFunction)) {
					fWriter.println(" NEXT " + f1LastFunction);
				}
				fWriter.println("END");
				f1LastFunction =  "COLLECTF1_2";
			}
			if (devInfo.getValue("RSI_CC1_TYPE",0) > 0) {
				fWriter.println("COLLECT COLLECTF1_1");
				fWriter.println(" PROMPT \"" + devInfo.getValue("RSI_CC1_PROMPT","COST CENTER 1") + "\"");
				fWriter.println(" LENGTH 8");
				fWriter.println(" TYPE NUMBER");
				fWriter.println(" ENTER");
				fWriter.println(" TACODE " + (39 + devInfo.getValue("RSI_CC1_TYPE",0)) + "    ; CC Level 1");
				if (!MWUtils.isBlank(f1LastFunction)) {
					fWriter.println(" NEXT " + f1LastFunction);
				}
				fWriter.println("END");
				f1LastFunction =  "COLLECTF1_1";
			}

			// The F2 chain follows the same reverse-linking scheme, with the money entry, when
			// enabled, becoming its first step.
			String f2LastFunction = "";
			if (!MWUtils.isBlank(devInfo.getValue("RSI_F2_CE3_ID",""))) {
				fWriter.println("COLLECT COLLECTF2_E3");
				fWriter.println(" PROMPT \"" + devInfo.getValue("RSI_F2_CE3_PROMPT","EXCEPTION 3") + "\"");
				fWriter.println(" LENGTH 1");
				fWriter.println(" TYPE NUMBER");
				fWriter.println(" ENTER");
				fWriter.println(" TACODE 25    ; Exception 3");
				if (!MWUtils.isBlank(f2LastFunction)) {
					fWriter.println(" NEXT " + f2LastFunction);
				}
				fWriter.println("END");
				f2LastFunction =  "COLLECTF2_E3";
			}
			if (!MWUtils.isBlank(devInfo.getValue("RSI_F2_CE2_ID",""))) {
				fWriter.println("COLLECT COLLECTF2_E2");
				fWriter.println(" PROMPT \"" + devInfo.getValue("RSI_F2_CE2_PROMPT","EXCEPTION 2") + "\"");
				fWriter.println(" LENGTH 1");
				fWriter.println(" TYPE NUMBER");
				fWriter.println(" ENTER");
				fWriter.println(" TACODE 24    ; Exception 2");
				if (!MWUtils.isBlank(f2LastFunction)) {
					fWriter.println(" NEXT " + f2LastFunction);
				}
				fWriter.println("END");
				f2LastFunction =  "COLLECTF2_E2";
			}
			if (!MWUtils.isBlank(devInfo.getValue("RSI_F2_CE1_ID",""))) {
				fWriter.println("COLLECT COLLECTF2_E1");
				fWriter.println(" PROMPT \"" + devInfo.getValue("RSI_F2_CE1_PROMPT","EXCEPTION 1") + "\"");
				fWriter.println(" LENGTH 1");
				fWriter.println(" TYPE NUMBER");
				fWriter.println(" ENTER");
				fWriter.println(" TACODE 23    ; Exception 1");
				if (!MWUtils.isBlank(f2LastFunction)) {
					fWriter.println(" NEXT " + f2LastFunction);
				}
				fWriter.println("END");
				f2LastFunction =  "COLLECTF2_E1";
			}

			if (devInfo.getValue("RSI_COLLECT_MONEY",false) == true) {
				fWriter.println("COLLECT COLLECTF2_1");
				fWriter.println(" PROMPT \"" + devInfo.getValue("RSI_COLLECT_MONEY_PROMPT", "ENTER AMOUNT") + "\"");
				fWriter.println(" LENGTH 7");
				fWriter.println(" TYPE NUMBER2");
				fWriter.println(" ENTER");
				fWriter.println(" TACODE 34");
				if (!MWUtils.isBlank(f2LastFunction)) {
					fWriter.println(" NEXT " + f2LastFunction);
				}
				fWriter.println("END");
				f2LastFunction =  "COLLECTF2_1";
			}

			// The TABLE binds F1 and F2 to the first step of their chains. When FORCE_F_ON_PUNCH
			// names one of them, F0 is bound to the same chain as well.
			fWriter.println("TABLE");
			if (!MWUtils.isBlank(f1LastFunction)) {
				if ("F1".equals(devInfo.getValue("FORCE_F_ON_PUNCH",""))) {	
					fWriter.println("F0 " + f1LastFunction + "      FIRST");
				}
				fWriter.println("F1 " + f1LastFunction + "      FIRST");
			}
			if (!MWUtils.isBlank(f2LastFunction)) {
				if ("F2".equals(devInfo.getValue("FORCE_F_ON_PUNCH",""))) {
					fWriter.println("F0 " + f2LastFunction + "      FIRST");
				}
				fWriter.println("F2 " + f2LastFunction + "      FIRST");
			}
			fWriter.println("END");
			fWriter.close();

			log(sw.toString());
			// The script is built in memory first so it can be logged, then written to
			// HandPunchMenu.txt for the parser.
			fWriter = new PrintWriter(new FileWriter(fMenuFile));
			fWriter.write(sw.toString());
			fWriter.close();

			String sCmd = rootDirOrig.getAbsolutePath() + "\\fkparse \"" + fMenuFile.getAbsolutePath() + "\"";
			log("Parsing Menu File: " + sCmd);

			// Polls the parser every 200 ms; after 5 seconds it calls stopAll and keeps looping
			// until the thread reports it has stopped.
			ProcessCmdThread pcmd = new ProcessCmdThread(sCmd);
			pcmd.start();
			long t = System.currentTimeMillis();
			while (pcmd.isRunning()) {
				if (System.currentTimeMillis() - t < 5000) {
					try {
						Thread.sleep(200);
					} catch (Exception e) {e.printStackTrace();}
				} else {
					pcmd.stopAll();
				}
			}
			log("Parsing Menu Result: " + pcmd.getResult());

			// The menu is sent only when a single read fills the full 0x1000-byte buffer; a
			// shorter or missing binary sends nothing, yet the method still returns true.
			byte[] data = new byte[0x1000];

			File menuFile = new File(fMenuFile.getParentFile(), "HandPunchMenu.bin");
			log("Sending Menu File: " + menuFile.getAbsolutePath() + ", " + menuFile.exists() + ", " + menuFile.length());

			FileInputStream fin = new FileInputStream(menuFile);
			try {
				int numRead = fin.read(data);
				if (numRead >= 0x1000) {

					RSIResponse resp = hp.rsiHereIsFkeyData(data);
					debug(resp.toString());
				}
			} finally {
				fin.close();
			}
			return true;
		} catch (Exception e) {
			error("Could Not Load Menu",e);
		}
		return false;
	}
	/**
	 * Uploads a 0x1000-byte function-key block whose first half is 0xff and second half zero;
	 * errors are logged, not thrown.
	 */
	protected void clearMenu() {
		try {
			byte[] data = new byte[0x1000];
			for (int i=0; i<0x800; i++) {
				data[i] = (byte)0xff;
			}
			this.log("Clearing Menu.");
			RSIResponse resp = hp.rsiHereIsFkeyData(data);
			debug("Clear Menu Result: " + resp.toString());
		} catch (Exception e) {
			this.error("Could not clear menu", e);
		}
	}
	/**
	 * Time of the last employee upload pass in ms, -1 before the first; hasNewEmpInfo compares
	 * account update times against it.
	 */
	protected long lastEmpsUploaded = -1;
	/**
	 * Returns true before the first upload, or when any assigned account was updated after the
	 * last pass. Assigned accounts not yet loaded are requested from HandPunchMW and skipped.
	 */
	protected boolean hasNewEmpInfo() {
		if (lastEmpsUploaded == -1) {
			// first time, upload always
			return true;
		}
		long[] aIds = this.getDevInfoForAccounts().getAccounts();
		if (aIds == null) {
			return false;
		}
		for (int i=0; i<aIds.length; i++) {
			Account a = this.hpMW.getAccounts().getAccount(aIds[i]);
			if (a == null) {
				// request the missing account
				this.hpMW.needAccount(aIds[i]);
			} else {
				if (a.getLastUpdated() > lastEmpsUploaded) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Cached device setup blocks; they are set to null after an upload so the next call re-reads
	 * what the terminal actually holds.
	 */
	protected RSISetupData lastRsiSetup = null;
	protected RSIExtSetupData lastExRsiSetup = null;
	/**
	 * Compares configured setup values with the terminal's and uploads only when one differs. Each
	 * setting defaults to the device's own value, so an unset setting never counts as a change.
	 */
	protected void uploadSettingsIfNew() 
	throws Exception {
		MWDeviceInfo di = this.getDevInfo();

		if (lastRsiSetup == null) {
			lastRsiSetup = (RSISetupData)getSetupData();	
		}

		if (lastRsiSetup != null) {
			// RSI_DISP_AM_PM	RSI_ACCOUNTING_MODE	RSI_GLOBAL_REJECT
			int rejectThreshNew = di.getValue("RSI_GLOBAL_REJECT", (int)lastRsiSetup.getSystemRejectThreshold());
			int timeAmPm = di.getValue("RSI_DISP_AM_PM", (int)lastRsiSetup.isAmPm());
			int accountMode = di.getValue("RSI_ACCOUNTING_MODE", (int)lastRsiSetup.getAccountingMode());

			// A configured global reject of 0 is treated as unset and replaced by the device
			// value.
			if (rejectThreshNew == 0) {
				rejectThreshNew = (int)lastRsiSetup.getSystemRejectThreshold();
			}

			boolean bHasChechange = false;
			bHasChechange = bHasChechange || rejectThreshNew != (int)lastRsiSetup.getSystemRejectThreshold();
			bHasChechange = bHasChechange || timeAmPm != (int)lastRsiSetup.isAmPm();
			bHasChechange = bHasChechange || accountMode != (int)lastRsiSetup.getAccountingMode();

			if (bHasChechange) {
				lastRsiSetup.setSystemRejectThreshold(rejectThreshNew);
				lastRsiSetup.setAmPm((byte)timeAmPm);
				// Accounting mode is sent as a flag: a configured value of 1 means true and any
				// other value means false.
				lastRsiSetup.setAccountingMode(accountMode == 1 ? true : false);

				hp.rsiHereIsSetupData(lastRsiSetup);
				lastRsiSetup = null;
			}
		}

		if (lastExRsiSetup == null) {
			lastExRsiSetup = (RSIExtSetupData)getExtSetupData();
		}

		if (lastExRsiSetup != null) {
			String devReady = lastExRsiSetup.getReadyString();
			String readyString = di.getValue("RSI_READY_STRING", devReady);   

			if (readyString == null) {
				readyString = "";
			}
			if (devReady == null) {
				devReady = "";
			}

			// One leading and one trailing "|" are stripped before comparing, e.g. "|READY|"
			// becomes "READY". The comparison ignores case and surrounding spaces.
			if (readyString.startsWith("|")) {
				readyString = readyString.substring(1);
			}

			if (readyString.endsWith("|")) {
				readyString = readyString.substring(0, readyString.length()-1);
			}

			boolean bHasChechange = false;
			bHasChechange = !MWUtils.equals(devReady.trim().toLowerCase(), readyString.trim().toLowerCase());

			if (bHasChechange) {
				lastExRsiSetup.setReadyString(readyString);
				hp.rsiHereIsExtSetupData(lastExRsiSetup);
				lastExRsiSetup = null;
			}
		}
	}

	/**
	 * Rebuilds the schedule zones, then uploads every assigned account that has a template, with
	 * up to 3 attempts each. bForce is passed to updateEmployee to bypass its unchanged-record
	 * check.
	 */
	protected void uploadEmployees(boolean bForce) {
		reloadEmployeeSchedules();
		// Stamped before uploading, so accounts that change while the pass runs have a later
		// update time and trigger another pass.
		lastEmpsUploaded = System.currentTimeMillis();

		long[] aIds = this.getDevInfoForAccounts().getAccounts();
		if (aIds == null) {
			return;
		}

		// The first loop only requests accounts not yet loaded, giving HandPunchMW a chance to
		// fetch them before the second loop needs them.
		log("Sending New Employees: # Accounts: " + aIds.length);
		// a bit of prefetching
		for (int i=0; i<aIds.length && this.isRunning(); i++) {
			Account a = this.hpMW.getAccounts().getAccount(aIds[i]);
			if (a == null) {
				// request the missing account
				this.hpMW.needAccount(aIds[i]);
			}
		}
		for (int i=0; i<aIds.length && this.isRunning(); i++) {
			Account a = this.hpMW.getAccounts().getAccount(aIds[i]);

			if (a != null) {
				byte[] handTemplate = a.getHandTemplateAsBytes();
				if (handTemplate == null || handTemplate.length == 0) {
					continue;
				}

				// A failed attempt waits 1 s before retrying; an exception from the sleep, such as
				// an interrupt on shutdown, ends the retries for this account.
				int numTries = 0;
				while (numTries < 3 && this.isRunning()) {
					boolean bOK = this.updateEmployee(a, bForce);
					if (bOK) {
						break;
					}

					try {
						Thread.sleep(1000);
						numTries++;
					} catch (Exception e) { 
						error("",e);
						// if something goes wrong, let's stop this loop
						break;
					}
				}
			}
		}
	}
	/**
	 * Two data-log responses are equal when their parsed byte contents are equal.
	 */
	protected boolean equals(RSIResponseDataLog dL1, RSIResponseDataLog dL2) {
		byte[] d1 = dL1.getParsedData();
		byte[] d2 = dL2.getParsedData();
		return MWUtils.equals(d1, d2);
	}

	/**
	 * Forces a menu load on the next idle iteration of run(); it is cleared after a successful
	 * loadMenu.
	 */
	protected boolean bLoadMenu = true;
	/**
	 * Punch waiting to go to the server. Later data-log records add amount, cost-center and
	 * exception values to it, and it is mirrored to a terminal file so a restart does not lose it.
	 */
	protected MessageDataLog CURRENT_MESSAGE_TO_SEND;
	/**
	 * When the pending message was created or reloaded, in ms; a message older than 2 minutes is
	 * sent once the log runs empty.
	 */
	protected long CURRENT_MESSAGE_LOADED_AT_TIME;

	/**
	 * Sends the pending message, deletes its terminal file and clears it; does nothing when none
	 * is pending.
	 */
	protected void deliverCurrentMessage() {
		if (CURRENT_MESSAGE_TO_SEND != null) {
			hpMW.sendMessage(CURRENT_MESSAGE_TO_SEND);
			CURRENT_MESSAGE_TO_SEND.deleteTerminalFile(this.getDevInfo().getId());
			CURRENT_MESSAGE_TO_SEND = null;
			CURRENT_MESSAGE_LOADED_AT_TIME = -1;
		}		
	}

	/**
	 * Outcome of one data-log poll: bHadMessage tells run() whether to skip idle work, and
	 * bSendPrev is passed to the next rsiGetDataLogElement call.
	 */
	protected class ProcessRes {
		protected boolean bHadMessage = true;
		protected boolean bSendPrev = true;
	}

	/**
	 * Schedule zone table shared by all accounts on this device; loadEmployeeSchedule adds zones
	 * to it and updateEmployee uploads it.
	 */
	RSITimeZonesRecord scheduleTimeZones = new RSITimeZonesRecord();
	/**
	 * Account id to schedule zone index, filled by reloadEmployeeSchedules and on cache misses.
	 */
	Map<Long,Integer> emplToSchZoneIdMap = new HashMap<Long,Integer>();
	/**
	 * True until the first reloadEmployeeSchedules, so the first lookup rebuilds every account's
	 * zone.
	 */
	boolean bReloadScheduleZones = true;

	/**
	 * With CHECK_SCHEDULE off, returns the account's RSITimeZone value when it is 0 or more, else
	 * the always zone. With it on, accounts that do not check schedules get the always zone and
	 * others get their cached or newly computed zone.
	 */
	public Integer getEmployeeSchedule(Account a) {

		MWDeviceInfo devInfo = this.getDevInfo();
		boolean bSchEnabled = devInfo.getValue("CHECK_SCHEDULE",false);
		if (bSchEnabled == false) {
			int i = MWUtils.parseInt(a.getValue("RSITimeZone"),-1);			
			if (i > -1) {
				return new Integer(i);
			}
			return RSITimeZonesRecord.SCH_ZONE_ID_ALWAYS;
		}
		if (a.isCheckSchedule() == false) {
			return RSITimeZonesRecord.SCH_ZONE_ID_ALWAYS;
		}

		Long emplId = new Long(a.getId());
		Integer schId = null;
		// On the first call the whole table is rebuilt; an account still missing afterwards is
		// recorded with the never zone.
		if (bReloadScheduleZones) {
			reloadEmployeeSchedules();
			schId = emplToSchZoneIdMap.get(emplId);
			if (schId == null) {
				schId = RSITimeZonesRecord.SCH_ZONE_ID_NEVER;
				emplToSchZoneIdMap.put(emplId, schId);
			}
		} else {
			schId = emplToSchZoneIdMap.get(emplId);
			if (schId == null) {
				schId = loadEmployeeSchedule(a);
				emplToSchZoneIdMap.put(emplId, schId);
			}

		}	
		return schId;
	}
	/**
	 * Starts a new zone table from push() and clears the per-account cache, then recomputes zones
	 * for all loaded assigned accounts. The reload flag is cleared even when scheduling is
	 * disabled.
	 */
	public void reloadEmployeeSchedules() {
		scheduleTimeZones = scheduleTimeZones.push();

		emplToSchZoneIdMap.clear();
		bReloadScheduleZones = false;

		MWDeviceInfo devInfo = this.getDevInfo();
		boolean bSchEnabled = devInfo.getValue("CHECK_SCHEDULE",false);
		if (bSchEnabled == false) {
			return;
		}

		long[] aIds = this.getDevInfoForAccounts().getAccounts();					
		if (aIds == null || aIds.length ==0) {
			return;
		}
		for (int i=0; i<aIds.length; i++) {
			Account a = this.hpMW.getAccounts().getAccount(aIds[i]);
			if (a == null) {
				// request the missing account
				this.hpMW.needAccount(aIds[i]);
			} else {
				Integer schId = loadEmployeeSchedule(a);
				emplToSchZoneIdMap.put(new Long(a.getId()), schId);
			}
		}
	}
	/**
	 * Returns the never zone for accounts that doUpdateEmployee rejects or that have no upcoming
	 * schedules, and the always zone for accounts not checking schedules. Otherwise it returns the
	 * index that scheduleTimeZones.add assigns, or never when add returns null.
	 */
	private Integer loadEmployeeSchedule(Account a) {

		if (!this.doUpdateEmployee(a)) {
			return RSITimeZonesRecord.SCH_ZONE_ID_NEVER;
		}

		if (a.isCheckSchedule() == false) {
			return RSITimeZonesRecord.SCH_ZONE_ID_ALWAYS;
		}

		MWDeviceInfo devInfo = this.getDevInfo();
		String myTZ = devInfo.getTimeZone();
		TimeZone tz = TimeZone.getTimeZone(myTZ);
		RSIScheduleTimeZone emplSZ = this.getSchZoneForEmployee(a, tz);		
		if (emplSZ.list.size() == 0) {
			return RSITimeZonesRecord.SCH_ZONE_ID_NEVER;
		} else {
			Integer schId = scheduleTimeZones.add(emplSZ);
			if (this.mwLog.getHandPunchMW().isDebug()) {
				this.mwLog.log("RSI-" + devInfo.getName(),a.getEmployeeId() + " " + emplSZ.toString());
			}
			if (schId != null) {
				return schId;
			} else {
				return RSITimeZonesRecord.SCH_ZONE_ID_NEVER;
			}
		}
	}
	/**
	 * Collects the account's work schedules in the device time zone into one zone object, leaving
	 * out any schedule whose latest out time, in minutes since the epoch, is at or before now.
	 */
	private RSIScheduleTimeZone getSchZoneForEmployee(Account a, TimeZone tz) {
		long nowMIN = System.currentTimeMillis() / 60000L;
		List<WorkSch> schList = a.getWorkSchedules(tz);			
		RSIScheduleTimeZone schZone = new RSIScheduleTimeZone();

		for (int i=0; i<schList.size(); i++)  {
			WorkSch s = schList.get(i);
			if (s.getMaxOutTimeMIN() <= nowMIN) {
				// this schedule has passed => no reason to add it
			} else {
				schZone.addScheduleTimeZoneDay(s, tz);
			}
		}
		return schZone;
	}
	/**
	 * Polling loop: each iteration checks the link with a status CRC, reads one data-log element,
	 * and runs the housekeeping steps only when no record was read. Errors pause the loop for 15
	 * seconds and make the next read pass bSendPrev as true.
	 */
	@Override
	public void run() {	
		MWDeviceInfo devInfo = this.getDevInfo();
		// RSI_CHECK_INTERVAL is in seconds and read once when the thread starts, e.g. 3 gives a
		// 3000 ms idle sleep.
		long checkInterval = devInfo.getValue("RSI_CHECK_INTERVAL",1) * 1000;

		long lastUpdateOfTime = -1;
		long lastUpdateOfDevInfo = -1;
		long menuLoadOn = -1;
		debug("Setting Update Interval To: " + devInfo.getValue("RSI_CHECK_INTERVAL",1));

		// Reloads a punch persisted before a restart; it gets a fresh load time, so it waits the
		// full 2 minutes before an idle delivery.
		CURRENT_MESSAGE_TO_SEND = MessageDataLog.loadFromTerminalFile(hpMW, getDevInfo().getId());
		if (CURRENT_MESSAGE_TO_SEND != null) {
			CURRENT_MESSAGE_LOADED_AT_TIME = System.currentTimeMillis();
		}

		boolean bSendPrev = true;
		while (this.isRunning() && !myThread.isInterrupted()) {
			try {
				boolean bHadMessage = false;

				if (bExternalMessage) {
					Thread.sleep(100);
					continue;
				}

				// A CRC error skips the whole iteration after 2 seconds, without reading the log
				// or doing housekeeping.
				RSIResponse rsiCRCResp = hp.rsiSendStatusCRC();
				if (rsiCRCResp.isError()) {
					this.debug("CRC Check Error: " + rsiCRCResp.rv);
					Thread.sleep(2000);
					continue;
				}

				ProcessRes res = rsiGetDataLogElement(devInfo, bSendPrev);
				bHadMessage = res.bHadMessage;
				bSendPrev = res.bSendPrev;

				if (this.isRunning() && !bHadMessage) {
					// lastUpdateOfDevInfo starts at -1, so the 12-hourly reads, backup and bell
					// upload run on the first idle iteration; the time sync below likewise runs
					// first, then every 5 minutes.
					if (System.currentTimeMillis() - lastUpdateOfDevInfo > 1000l * 60 * 60 * 12) {
						lastUpdateOfDevInfo = System.currentTimeMillis();
						// read terminal info here
						getExtSetupData();
						getStatus();
						getSetupData();

						if (devInfo.getValue("RSI_BACKUP_HAND_TEMPLATES",true)) {
							backupUsers();
						}

						if (!MWUtils.isBlank(devInfo.getValue("RSI_BELLS",""))) {
							hp.rsiHereIsBellScheduleTable(devInfo.getValue("RSI_BELLS",""));
						}
					}

					// sync time every 5 mins
					if (System.currentTimeMillis() - lastUpdateOfTime > 1000l * 60 * 5) {
						hp.rsiHereIsTime(myTZ);
						lastUpdateOfTime = System.currentTimeMillis();
					}
				}

				// menuLoadOn starts at -1, so the menu is loaded on the first idle iteration and
				// then again once 5 hours have passed since the last successful load.
				if (menuLoadOn + 1000l * 60 * 60 * 5 < System.currentTimeMillis()) {
					bLoadMenu = true;
				}
				if (this.isRunning() && !bHadMessage && bLoadMenu) {
					if (loadMenu()) {
						bLoadMenu = false;
						menuLoadOn = System.currentTimeMillis();
					}
				}

				// With template sync disabled the upload is skipped but the timestamp is still
				// advanced, so the same changes are not reported again.
				if (this.isRunning() && !bHadMessage && hasNewEmpInfo()) {
					if (getDevInfo().getValue("RSI_SYNC_HAND_TEMPLATES",true) == false) {
						//no need to upload employees
						lastEmpsUploaded = System.currentTimeMillis();
						log("Sending New Employees To Device Done: Sync Not Enabled");
					} else {
						uploadEmployees(false);
					}
				}
				if (this.isRunning() && !bHadMessage) {
					uploadSettingsIfNew();
				}

				// While a punch is pending, the sleep is capped at 5 s so follow-up records and
				// the 2-minute delivery are not delayed by a longer interval.
				if (this.isRunning() && !bHadMessage) {			
					if (CURRENT_MESSAGE_TO_SEND == null) {
						Thread.sleep(checkInterval);
					} else {
						Thread.sleep(5000);
					}
				}

			} catch (IOException e) {
				bSendPrev = true;
				error("General HP Read#1 error ",e);
				try {
					if (this.isRunning()) {Thread.sleep(1000 * 15);}
				} catch(Exception ex) {}

			} catch (Exception e) {
				bSendPrev = true;
				error("General HP Read#2 error ",e);
				try {
					if (this.isRunning()) {Thread.sleep(1000 * 15);}
				} catch(Exception ex) {}
			}
		}
	}
	/**
	 * Reads one data-log element and updates the pending punch message from it. Errors and non-log
	 * responses ask for bSendPrev on the next read. Parsed records report bHadMessage as true,
	 * except an empty log, which reports false so run() performs its idle work.
	 */
	protected ProcessRes rsiGetDataLogElement(MWDeviceInfo devInfo, boolean bSendPrev) throws Exception {

		RSIResponse hpResp = hp.rsiGetDataLogElement(bSendPrev);

		ProcessRes res = new ProcessRes();
		if (hpResp.isError()) {
			log(hpResp.toString());
			res.bSendPrev = true;
			res.bHadMessage = true;
			return res;
		}
		if (!(hpResp instanceof RSIResponseDataLog)) {
			log(hpResp.toString());
			res.bSendPrev = true;
			res.bHadMessage = true;
			return res;
		}			

		// Only reached with a data-log response, so the connection time reflects a successful
		// read.
		this.getDevInfo().setLastTimeConnectedToTerminal(System.currentTimeMillis()); // update time connected

		RSIResponseDataLog hpDataLog = (RSIResponseDataLog)hpResp;
		// A negative format is logged and treated as a handled record, so idle work is skipped
		// without asking for bSendPrev.
		if (hpDataLog.getFormat() < 0) {
			log(hpResp.toString());
			res.bSendPrev = false;
			res.bHadMessage = true;
			return res;
		}
		if (hpDataLog.getFormat() == 0) {	
			// there were no records 
			if (this.CURRENT_MESSAGE_TO_SEND != null && (System.currentTimeMillis() - this.CURRENT_MESSAGE_LOADED_AT_TIME > 2 * 60 * 1000)) {								
				// if message is older then 2mins
				this.deliverCurrentMessage();
			}
			res.bHadMessage = false;				
			res.bSendPrev = false;
			return res;
		}

		log(hpResp.toString());
		if (hpDataLog.getFormat() == 3) {
			// the last record in the data log has been reached
			this.deliverCurrentMessage();
			res.bHadMessage = true;
			res.bSendPrev = false;
			return res;
		} else if (hpDataLog.getFormat() == 1) {
			// inside enroll
			this.deliverCurrentMessage();
			// An enrollment record delivers any pending punch first, then fetches the enrolled
			// user's record and forwards the new template through sendUserToServer.
			RSIResponse hpRespUD = hp.rsiSendUserRecord(hpDataLog.getEmployeeId());
			log("InsideEnroll: " + hpResp.toString());

			if (hpRespUD instanceof RSIResponseUserRecord) {
				this.sendUserToServer(((RSIResponseUserRecord)hpRespUD).getUserRecord());
			} else {
				error("Invalid Response from rsiSendUserRecord: " + hpRespUD.getClass().getName());
			} 
			res.bHadMessage = true;
			res.bSendPrev = false;
			return res;
		} else if (hpDataLog.getFormat() == 7 || hpDataLog.getFormat() == 15) {
			// TA types up to 7 start a new punch; any earlier pending punch is sent first because
			// it can no longer receive follow-up values.
			if (hpDataLog.getTAType() <= 7) {

				this.deliverCurrentMessage();

				CURRENT_MESSAGE_TO_SEND = new MessageDataLog(hpMW, hpDataLog);
				CURRENT_MESSAGE_LOADED_AT_TIME = System.currentTimeMillis();

				CURRENT_MESSAGE_TO_SEND.addValue("TZ", this.myTZ);
				CURRENT_MESSAGE_TO_SEND.addValue("HandPunchId",devInfo.getId() + "");
				CURRENT_MESSAGE_TO_SEND.addValue("DevID",hp.ip);
				CURRENT_MESSAGE_TO_SEND.addValue("DevType",devInfo.getType()+"");

				CURRENT_MESSAGE_TO_SEND.addValue("TerminalId",devInfo.getId() + "");
				if (bUseBadgeInsteadOfEmployeeId) {
					CURRENT_MESSAGE_TO_SEND.addValue("BadgeId",hpDataLog.getEmployeeId());
				} else {
					CURRENT_MESSAGE_TO_SEND.addValue("EmployeeId",hpDataLog.getEmployeeId());
				}
				// RSI_CC_TYPE is 1-based in the settings and sent 0-based, e.g. the default 1
				// gives CostTreeIndex 0.
				int ccTreeIndx = devInfo.getValue("RSI_CC_TYPE",1) - 1;
				CURRENT_MESSAGE_TO_SEND.addValue("CostTreeIndex",ccTreeIndx + "");

				if (hpDataLog.getTAType() == 1) { //in
					CURRENT_MESSAGE_TO_SEND.addValue("InOutType","1");
				} else if (hpDataLog.getTAType() == 3) { //out
					CURRENT_MESSAGE_TO_SEND.addValue("InOutType","2");
				} else if (hpDataLog.getTAType() == 2) { //break out
					CURRENT_MESSAGE_TO_SEND.addValue("InOutType","10");
				} else if (hpDataLog.getTAType() == 5) { //break in
					CURRENT_MESSAGE_TO_SEND.addValue("InOutType","11");
				} else if (hpDataLog.getTAType() == 7) { //in/out
					CURRENT_MESSAGE_TO_SEND.addValue("InOutType","9");
				}

				// Persisted after each change so the punch and its collected values survive a
				// restart until deliverCurrentMessage deletes the file.
				CURRENT_MESSAGE_TO_SEND.saveToTerminalFile(this.getDevInfo().getId());

				RSIResponse hpRespUD = hp.rsiSendUserRecord(hpDataLog.getEmployeeId());
				if (hpRespUD instanceof RSIResponseUserRecord) {
					this.sendUserToServer(((RSIResponseUserRecord)hpRespUD).getUserRecord());
				}

			} else if (hpDataLog.getTAType() == 52) {
				// amount here 
				if (CURRENT_MESSAGE_TO_SEND == null) {
					error("Received amount value without message loaded previously: " + hpDataLog.toString());
				} else {
					CURRENT_MESSAGE_TO_SEND.addValue("Amount1",hpDataLog.getTACode());
					CURRENT_MESSAGE_TO_SEND.addValue("InOutType","8");

					CURRENT_MESSAGE_TO_SEND.saveToTerminalFile(this.getDevInfo().getId());
				}
			} else if (hpDataLog.getTAType() >= 64 && hpDataLog.getTAType() < 69) {
				// cc here
				if (CURRENT_MESSAGE_TO_SEND == null) {
					error("Received cc value without message loaded previously: " + hpDataLog.toString());
				} else {
					// TA types 64 to 68 map to CCCollected1 to CCCollected5, e.g. 66 stores
					// CCCollected3.
					CURRENT_MESSAGE_TO_SEND.addValue("CCCollected" + (hpDataLog.getTAType() - 64 + 1), hpDataLog.getTACode());
					CURRENT_MESSAGE_TO_SEND.saveToTerminalFile(this.getDevInfo().getId());
				}

			} else if (hpDataLog.getTAType() >= 32 && hpDataLog.getTAType() <= 37) {
				// exception code
				if (CURRENT_MESSAGE_TO_SEND == null) {
					error("Received Exception value without message loaded previously: " + hpDataLog.toString());
				} else {		
					// TA types 32 to 37 map to exceptions 0 to 5, F1 slots first and then F2, e.g.
					// 34 selects RSI_F1_CE3_ID. A slot with no configured id is ignored.
					int expNum = hpDataLog.getTAType() - 32;
					String ceId = null;
					switch (expNum) {
					case 0:
						ceId = devInfo.getValue("RSI_F1_CE1_ID","");
						break;
					case 1:
						ceId = devInfo.getValue("RSI_F1_CE2_ID","");
						break;
					case 2:
						ceId = devInfo.getValue("RSI_F1_CE3_ID","");
						break;
					case 3:
						ceId = devInfo.getValue("RSI_F2_CE1_ID","");
						break;
					case 4:
						ceId = devInfo.getValue("RSI_F2_CE2_ID","");
						break;
					case 5:
						ceId = devInfo.getValue("RSI_F2_CE3_ID","");
						break;
					}
					if (!MWUtils.isBlank(ceId)) {
						// we found exception id
						CURRENT_MESSAGE_TO_SEND.addValue("ExceptionCollected" + expNum, ceId);
						CURRENT_MESSAGE_TO_SEND.addValue("ExceptionCollectedVal" + expNum, hpDataLog.getTACode());
						CURRENT_MESSAGE_TO_SEND.saveToTerminalFile(this.getDevInfo().getId());
					}
				}
			}

			res.bSendPrev = false;
			res.bHadMessage = true;
			return res;
		}
		// Any other format is treated as a handled record that has no effect on the pending
		// message.
		res.bSendPrev = false;
		res.bHadMessage = true;
		return res;
	}

}
