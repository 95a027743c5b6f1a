/*
 * Drives one terminal over a serial link for the middleware: init validates the time zone, opens
 * an RSIPunchSerial link and starts a polling thread (run) plus a thread that sets a flag at
 * configured times of day. Each polling pass takes linkLock, connects, reads one data log entry
 * and forwards punches and user records to the server through hpMW. Passes that found no entry
 * also push settings, time, menus and employee templates. sendMessage takes the same lock, so
 * server commands and polling never use the link at once. The schedule map and zone table are
 * shared between the upload and compare paths.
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

import zeyt.mw.Account;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.Message;
import zeyt.mw.ProcessCmdThread;
import zeyt.mw.StatusConsumer;
import zeyt.mw.WorkSch;
import zeyt.util.StringUtils;
import zeyt.util.Util;

public class RSI_Serial implements Runnable, MWDevice {
    
    protected Thread myThread;
    protected Thread myCheckUpdateThread;
	
    /**
     * Each call asks hpMW again by the cached id, so configuration changes made after init are
     * seen. The init-time copy is used only when hpMW no longer knows the id.
     */
    @Override
    public MWDeviceInfo getDevInfo() {
        // Prefer the latest configuration from the middleware, fall back to the cached one.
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
     * Picks which account id the terminal stores and reports. When true, badge ids are used for
     * lookups, uploads and forwarded punches; otherwise employee ids are used.
     */
    protected boolean bUseBadgeInsteadOfEmployeeId = false;
    protected RSIPunchSerial hp;
    
    //---------------------------------------------------------------------------
    protected MWDeviceInfo cached_devInfo;
    /**
     * Replaced in init by the device's configured zone. It is used for punches, the clock pushed
     * to the terminal and the update schedule.
     */
    protected String myTZ = "ZZZ";
    //---------------------------------------------------------------------------
    
    @Override
    public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
        // These fields must be set before the first debug call, because debug reads hpMW and log
        // reads mwLog and getDevInfo.
        cached_devInfo = _devInfo;
        hpMW = _hpMW;
        mwLog = _mwLog;
        mwPrefs = _mwPrefs;
        
        debug("Starting Device");
        
        myTZ = _devInfo.getTimeZone();
        TimeZone tz = TimeZone.getTimeZone(myTZ);
        // TimeZone.getTimeZone returns GMT for an id it does not recognise. A GMT result for any
        // configured id other than "GMT" therefore means the id was rejected, and init fails
        // before any thread starts.
        if (tz == null || ("GMT".equals(tz.getID()) && !"GMT".equals(myTZ))) {
            error("Invalid Time Zone: |"+myTZ+"|");
            return false;
        }

        bUseBadgeInsteadOfEmployeeId = _devInfo.getValue("RSI_USE_BADGE", false);
        
        hp = new RSIPunchSerial(mwLog, _devInfo.getId()+"", _devInfo.getValue("RSI_READER_ID", 1), _devInfo.getValue("RSI_COM", ""), _devInfo.getValue("RSI_BAUD", 9600));
        
        debug("Settings: "+_devInfo.getValue("RSI_IP", "")+" "+_devInfo.getValue("RSI_PORT", 3001)+" "+_devInfo.getValue("RSI_READER_ID", 0));
        
        // Two threads start here. The polling loop runs this object's run method. The checker
        // calls checkIfShouldUpdate every 10 seconds until bRunning is cleared or it is
        // interrupted.
        myThread = new Thread(this);
        myThread.setName("HandPunchConnection: "+_devInfo.getId());
        myThread.start();
        myCheckUpdateThread = new Thread() {
            @Override
            public void run() {
                while (isRunning() && !isInterrupted()) {
                    checkIfShouldUpdate();
                    try { sleep(10000); } catch (Exception ee) { }
                }
            }
        };
        myCheckUpdateThread.start();
                
        return true;
    }

    /**
     * Opens the link only when it is not already open, and routes the link's status text to debug.
     * The result is read from isConnected after the attempt, so a connect that fails without
     * throwing still returns false.
     */
    public boolean connect() {
        if (!hp.isConnected()) {
            hp.connect(new StatusConsumer() {
                @Override
                public void setStatus(String s) {
                    RSI_Serial.this.debug(s);
                }
            });
        }
        if (!hp.isConnected()) {
            return false;
        }
        return true;
    }

    public MWDeviceInfo getDevInfoForAccounts() {
        MWDeviceInfo devInfo = getDevInfo();
        MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(devInfo.getId());
        if (_devInfo == null) {
            _devInfo = devInfo;
        }
        return _devInfo;
    }

    /**
     * bRunning is cleared only by stopRunning and ends both thread loops. bExternalMessage is true
     * while _sendMessage runs. linkLock serialises all use of the link between the polling thread
     * and sendMessage callers.
     */
    protected boolean bRunning = true;
    protected boolean bExternalMessage = false;
    private final ReentrantLock linkLock = new ReentrantLock();

    public boolean isRunning() {
        return bRunning;
    }


    /**
     * Clearing the flag and interrupting both threads ends their sleeps early, so neither waits
     * out a full check interval or a 15-second reconnect pause.
     */
    @Override
    public void stopRunning() {
        debug("Stopping Device");
        hp.disconnect(null);
        bRunning = false;
        if (myThread != null) {
            myThread.interrupt();
        }
        if (myCheckUpdateThread != null) {
            myCheckUpdateThread.interrupt();
        }
    }
    
    /**
     * Two nulls count as equal and one null does not. Otherwise arrays must match in length and in
     * every byte. updateEmployee uses this to compare the account's template with the one read
     * from the terminal.
     */
    public boolean isEquals(byte[] b1, byte[] b2) {
        if (b1 == null && b2 == null) {
            return true;
        }
        if (b1 == null || b2 == null) {
            return false;
        }
        if (b1.length != b2.length) {
            return false;
        }
        for (int i = 0; i < b2.length; i++) {
            if (b1[i] != b2[i]) {
                return false;
            }
        }
        return true;
    }
    
	/**
	 * The id is normalised with MWUtils.removePrecedingZeros before lookup. updateEmployee applies
	 * the same step to ids read back from the terminal, so both paths compare ids in one form. The
	 * mode flag picks badge or employee lookup.
	 */
	public Account findAccount(String idToUse) {
        idToUse = MWUtils.removePrecedingZeros(idToUse);
        if (bUseBadgeInsteadOfEmployeeId) {
            return hpMW.getAccounts().findAccountByBadgeId(idToUse);
        }
        return hpMW.getAccounts().findAccountByEmployeeId(idToUse);
	}

    public void debug(String msg) {
        if (hpMW.isDebug()) {
            log(msg);
        }
    }
    
    public void log(String msg) {
        MWDeviceInfo devInfo = getDevInfo();
        mwLog.log("RSI-"+devInfo.getName(), msg);
    }
    public void error(String msg) {
        MWDeviceInfo devInfo = getDevInfo();
        mwLog.error("RSI-"+devInfo.getName(), msg);
    }
    public void error(String msg, Exception e) {
        MWDeviceInfo devInfo = getDevInfo();
        mwLog.error("RSI-"+devInfo.getName(), msg, e);
    }
    
    
    
    
    /**
     * Checks whether an account may go to the terminal, without touching the link. The account
     * needs a non-blank id in the active mode and a non-empty template whose byte at index 8 is
     * non-zero. loadEmployeeSchedule reuses this check to return the NEVER zone for accounts that
     * fail it.
     */
    public boolean doUpdateEmployee(Account a) {
        
        // Check if we can figure out what the user id will be (If Account does not have an Id, we will not attempt to send it over to the terminal)
        String idToUse = "";
        if (bUseBadgeInsteadOfEmployeeId) {
            idToUse = a.getBadgeId();
        } else {
            idToUse = a.getEmployeeId();
        }
        if (MWUtils.isBlank(idToUse)) {
            // Account has no id, do not add it
            return false;
        }

        //make sure account has a valid template
        byte [] handTemplate = a.getHandTemplateAsBytes();

        if (handTemplate == null) {
            return false;
        }

        if (handTemplate.length == 0) {
            return false;
        }

        if (handTemplate[8] == 0) {
            // Not completed..
            return false;
        }
        
        return true;
    }
    
    /**
     * Writes one account to the terminal and returns true when the terminal already holds it or
     * the write succeeded. Without bForce, the terminal's current record is read first and
     * compared field by field, so unchanged accounts cost one read and no write. A template equal
     * to the zero hex string removes the id from the terminal instead. Any exception is logged and
     * returns false, which lets uploadEmployees retry.
     */
    public boolean updateEmployee(Account a, boolean bForce) {
    
    
        // Check if we can figure out what the user id will be (If Account does not have an Id, we will not attempt to send it over to the terminal)
        String idToUse = bUseBadgeInsteadOfEmployeeId ? a.getBadgeId() : a.getEmployeeId();
        
        // This check runs before doUpdateEmployee, so a zeroed template still reaches the removal
        // path even though it would fail the completeness check.
        if (a.getHandTemplate() != null && 
                Util.equals(StringUtils.getHexString(a.getHandTemplateAsBytes()), "000000000000000000")) {
            // A zeroed template means the employee is removed from the device
            log("Removing Emplyee From Device (000000000000000000) AccountId#"+a.getId()+", Id="+idToUse);
            removeEmployee(idToUse);
            return true;
        }
        

        if (!doUpdateEmployee(a)) {
            // Shouldnt update.
            return false;
        }
        
        //make sure account has a valid template
        byte [] handTemplate = a.getHandTemplateAsBytes();

        MWDeviceInfo devInfo = getDevInfo();
        boolean bSchEnabled = devInfo.getValue("CHECK_SCHEDULE", false);
        
        try {
            // Only update employees that have changed
            RSIResponse hpRespUD;
            
            //Get Rejection Threshold, Authority Level and Time Zone
            int iRSIAuthority = MWUtils.parseInt(a.getValue("RSIAuthority"), -1);
            // -1 means the account does not set the value. Unset authority or threshold is neither
            // compared below nor written, and the terminal's existing value is kept.
            int iRSIRejectTH = MWUtils.parseInt(a.getValue("RSIRejectTH"), -1);
            Integer schZoneId = getEmployeeSchedule(a);
            
            //first make sure were not sending the same thing twice
            RSIUserRecord ur = null;
            hpRespUD = hp.rsiSendUserRecord(idToUse);
            
            if (!bForce && !hpRespUD.isError() && hpRespUD instanceof RSIResponseUserRecord) {
                ur = ((RSIResponseUserRecord) hpRespUD).getUserRecord();
            
                boolean isSame = true;
                // Stored ids are compared after stripping leading zeros from the terminal's copy.
                // The expected time zone is the schedule zone when CHECK_SCHEDULE is on and 0
                // otherwise, which matches what is written further down.
                if (iRSIAuthority >= 0 && ur.getAuthorityLevel() != iRSIAuthority) {
                    isSame = false;
                }
    
                if (iRSIRejectTH >= 0 && ur.getRejectThreshold() != iRSIRejectTH) {
                    isSame = false;
                }
                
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
                    debug("Previously Stored User Data");
                    debug(ur.toString());
                    return true;
                }
            }
            
            //clear ur if exists but has no employee id
            if (ur != null && MWUtils.isBlank(MWUtils.removePrecedingZeros(ur.getEmployeeId()))) {
                debug("User Does Not Exists: " +idToUse);
                ur = null;
            }
            
            //must update, clean the record
            debug("Checking if update is required: "+idToUse+", " + ur);
            if (ur == null) {
                ur = new RSIUserRecord();
            }
            ur.setTemplate(handTemplate);
            ur.setEmployeeId(idToUse);
            if (iRSIAuthority >= 0) ur.setAuthorityLevel(iRSIAuthority);
            if (iRSIRejectTH >= 0) ur.setRejectThreshold(iRSIRejectTH);
            if (bSchEnabled) {
                ur.setTimeZone(schZoneId);
            } else {
                ur.setTimeZone(0);
            }
            
            // Any field still negative after the account values are applied is sent as 0, so the
            // terminal never receives a negative authority, threshold or zone.
            if (ur.getAuthorityLevel() < 0) {
                ur.setAuthorityLevel(0);
            }
            if (ur.getRejectThreshold() < 0) {
                ur.setRejectThreshold(0);
            }
            if (ur.getTimeZone() < 0) {
                ur.setTimeZone(0);
            }
            
            //update the record
            RSIResponse hpResp = hp.rsiHereIsUserRecord(ur);
            if (hpResp.isError()) {
                error("Could not update user: " + idToUse+" ("+hpResp.toString()+")");
                return false;
            }
            
            // When scheduling is on and the shared zone table is not yet marked updated, the table
            // is sent after the user write. The zone id just stored in the record then refers to
            // an entry the terminal holds.
            if (bSchEnabled && !scheduleTimeZones.isUpdated()) {
                hp.rsiHereAreTimeZones(scheduleTimeZones);
            }

           
            log("Updated Employee Template: "+idToUse);
            
            return true;
        } catch (Exception e) {
            error("Could not update user: " + idToUse, e);
            return false;
        }
    }


    /**
     * Failures are logged and swallowed. Callers such as the REMOVE_ACCOUNT message and the
     * zeroed-template path continue either way.
     */
    public void removeEmployee(String idToUse) {
        try {
            hp.rsiRemoveUserRecord(idToUse);
            log("Removed Employee: " + idToUse);
        } catch (Exception e) {
            error("Could not remove: " + idToUse, e);
        }
    }
    
    
    
    
    /*
     * **************************************** MESSAGES *******************************************
     */
    protected Object getStatus() throws Exception {
        // Only a non-error response of the expected type is cast to RSIReaderInfo. The same data
        // is logged, sent to the server as hex and returned; any other response returns null.
        // getSetupData and getExtSetupData follow the same pattern.
        RSIResponse resp = hp.rsiSendReaderInfo();
        if (!resp.isError() && resp.getType() == 83) {
            RSIReaderInfo rsiReaderInfo = (RSIReaderInfo) resp;
            log(rsiReaderInfo.toString());
            Message m = new Message(hpMW, "RSI_HERE_IS_STATUS");
            m.addValue("RSI_TerminalId", getDevInfo().getId()+"");
            m.addValue("RSI_Status", MWUtils.getHexString(rsiReaderInfo.getParsedData()));
            hpMW.sendMessage(m);
            return rsiReaderInfo;
        }
        return null;
    }
    
    protected Object getSetupData() throws Exception {
        RSIResponse resp = hp.rsiSendSetup();
        if (!resp.isError() && resp.getType() == 57) {
            RSISetupData rsSetupData = (RSISetupData) resp;
            log(rsSetupData.toString());
            Message m = new Message(hpMW, "RSI_HERE_IS_SETUP_DATA");
            m.addValue("RSI_TerminalId", getDevInfo().getId()+"");
            m.addValue("RSI_SetupData", MWUtils.getHexString(rsSetupData.getParsedData()));
            hpMW.sendMessage(m);
            return rsSetupData;
        }
        return null;
    }

    protected Object getExtSetupData() throws Exception {
        RSIResponse resp = hp.rsiSendExtSetup();
        if (!resp.isError() && resp.getType() == 65) {
            RSIExtSetupData rsSetupData = (RSIExtSetupData) resp;
            log(rsSetupData.toString());
            Message m = new Message(hpMW, "RSI_HERE_IS_EXT_SETUP_DATA");
            m.addValue("RSI_TerminalId", getDevInfo().getId()+"");
            m.addValue("RSI_ExtSetupData", MWUtils.getHexString(rsSetupData.getParsedData()));
            hpMW.sendMessage(m);
            return rsSetupData;
        }
        return null;
    }

    /**
     * Mirrors the template check in doUpdateEmployee but for a record read from the terminal. A
     * null template or a zero byte at index 8 stops sendUserToServer from uploading it.
     */
    protected boolean isValidTemplate(RSIUserRecord ur) {
        if (ur.getTemplate() == null) {
            debug("Invalid Template: "+ur.toString());
            return false;
        }
        if (ur.getTemplate()[8] == 0) {
            debug("Incomplete Template: "+ur.toString());
            return false;
        }
        return true;
    }

    /**
     * Records reach the server only when the template passes isValidTemplate and the record's id
     * matches an account hpMW knows. The account's own id, not the terminal id, is sent as the
     * key.
     */
    protected void sendUserToServer(RSIUserRecord ur) {
        if (!isValidTemplate(ur)) {
            return;
        }
        Account a = findAccount(ur.getEmployeeId());
        if (a == null) {
            return;
        }
        debug("Sending Employee To Server");
        debug(ur.toString());
        
        Message m = new Message(hpMW, "RSI_HERE_IS_ACCOUNT_INFO");
        m.addValue("RSI_AccountId", ""+a.getId());
        m.addValue("RSI_HandTemplate", ur.getTemplate());
        m.addValue("RSI_TZ", ur.getTimeZone()+"");
        m.addValue("RSI_Authority", ur.getAuthorityLevel()+"");
        m.addValue("RSI_RejectTH", ur.getRejectThreshold()+"");
        hpMW.sendMessage(m);
    }

    /**
     * Width in characters of one user record in a data bank string. backupUsers slices each bank
     * by it, and subclasses can override it.
     */
    protected int getUserRecordSize() {
        return 32;
    }
    
    /**
     * The terminal is put into idle mode for the whole backup, and the finally block resumes it on
     * every exit, including errors and early null returns. Banks are read in order from 0 until an
     * empty bank appears, up to 1000. Any failed or unexpected bank read abandons the backup.
     */
    protected String backupUsers() throws Exception {
        try {
            RSIResponse resp = hp.rsiEnterIdleMode();
            if (resp.isError()) {
                return null;
            }
            
            // Get All Data Banks
            List<RSIUserDataBank> dataBanks = new ArrayList<RSIUserDataBank>();
            for (int i = 0; i < 1000; i++) {
                resp = hp.rsiSendDataBank(i);
                if (resp.isError() || resp.getType() != 54) {
                    // Problem getting Data Bank.
                    return null;
                }
                RSIUserDataBank rsDB = (RSIUserDataBank) resp;
                log(rsDB.toString());
                if (rsDB.isEmpty()) {
                    // We are done -- Found an empty databank
                    break;
                }
                dataBanks.add(rsDB);
            }
            
            // Get User String List
            StringBuffer sbData = new StringBuffer();
            for (int i = 0; i < dataBanks.size(); i++) {
                RSIUserDataBank rsDB = (RSIUserDataBank) dataBanks.get(i);
                String dataBank = rsDB.getBankAsString();
                // Each bank string is cut into whole 32-character records, one per line. For
                // example, a 96-character bank gives three lines. A trailing part shorter than a
                // record is dropped by the integer division.
                for (int j = 0; j < dataBank.length()/getUserRecordSize(); j++) {
                    sbData.append(dataBank.substring(j*getUserRecordSize(), (j+1)*getUserRecordSize())).append("\n");
                }    
            }
            String dataBank = sbData.toString();
            
            log("DataBank:\n"+dataBank);
            Message m = new Message(hpMW, "RSI_HERE_IS_DATA_BANK");
            m.addValue("RSI_TerminalId", getDevInfo().getId()+"");
            m.addValue("RSI_DataBank", dataBank);
            hpMW.sendMessage(m);
            return dataBank;
        } catch (Exception e) {
            error("", e);
            return null;
        } finally {
            hp.rsiResume();
        }
    }
    
    
    /* ---------------------------------------------------------------------------------- */
    
    
    protected String doCMD(String cmd) {
        StringBuffer outputSB = new StringBuffer();
        try {
            Process p = Runtime.getRuntime().exec(cmd);
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String l = "";
            while ((l = r.readLine()) != null) {
                outputSB.append(l).append("\n");
            }
            r.close();
        } catch (Exception e) {
            error("", e);
        }
        return outputSB.toString();
    }

    
    
    
   
    /**
     * The lock is held for the whole connect–dispatch–disconnect cycle, so the polling loop cannot
     * use the link halfway through a command. Null is returned when no connection could be made.
     * Exceptions from the command itself are caught inside _sendMessage, so the disconnect after
     * it runs.
     */
    @Override
    public Object sendMessage(String messageType, String data) {
        linkLock.lock();
        try {
            if (!connect()) {
                error("Could not connect to handpunch and process: " + messageType);
                return null;
            }
            Object ret = _sendMessage(messageType, data);
            hp.disconnect(null);
            return ret;
        } finally {
            linkLock.unlock();
        }
    }
    
    /**
     * Dispatches a server command by type; unknown types are only logged. data is the terminal id
     * for GET_USER_INFORMATION and REMOVE_ACCOUNT, and the account id for RELOAD_ACCOUNT. Only the
     * reader info, setup, ext setup, backup and user information commands return a value; the rest
     * return null.
     */
    private Object _sendMessage(String messageType, String data) {
        MWDeviceInfo devInfo = getDevInfo();

        // The finally block resets this flag on every exit. It is seen by the polling loop, which
        // backs off while it is set.
        this.bExternalMessage = true;
        try {
            Object valueToReturn = null;
            log("Sending RSI Message: " + messageType);
            try {
                if ("BEEP".equals(messageType)) {
                    // ---------------------------------------------------------------------------------
                    hp.rsiBeep(10, 2);
                    // ---------------------------------------------------------------------------------
                } else if ("CLEAR_USER_DB".equals(messageType)) {
                    // ---------------------------------------------------------------------------------
                    hp.rsiClearUserDataBase();
                    // ---------------------------------------------------------------------------------
                } else if ("UPLOAD_BELLS".equals(messageType)) {
                    // ---------------------------------------------------------------------------------
                    hp.rsiHereIsBellScheduleTable(devInfo.getValue("RSI_BELLS", ""));
                } else if ("GET_READER_INFORMATION".equals(messageType)) {
                    // ---------------------------------------------------------------------------------
                    valueToReturn = getStatus();
                } else if ("GET_SETUP".equals(messageType)) {
                    // ---------------------------------------------------------------------------------
                    valueToReturn = getSetupData();
                } else if ("GET_EXT_SETUP".equals(messageType)) {
                    // ---------------------------------------------------------------------------------
                    valueToReturn = getExtSetupData();
                } else if ("BACKUP_USERS".equals(messageType)) {
                    // ---------------------------------------------------------------------------------
                    valueToReturn = backupUsers();
                    // ---------------------------------------------------------------------------------
                    
                } else if ("GET_USER_INFORMATION".equals(messageType)) {
                    // Need Employee Id
                    // ---------------------------------------------------------------------------------
                    RSIResponse hpRespUD = hp.rsiSendUserRecord(data);
                    
                    if (hpRespUD instanceof RSIResponseUserRecord) {
                        RSIUserRecord ur = ((RSIResponseUserRecord) hpRespUD).getUserRecord();
                        if (ur != null) {
                            log(ur.toString());
                            valueToReturn = ur;
                            sendUserToServer(ur);
                        }
                    }
                } else if ("RELOAD_ALL_ACCOUNTS".equals(messageType)) {
                    // ---------------------------------------------------------------------------------
                    uploadEmployees(true);
                } else if ("RELOAD_ACCOUNT".equals(messageType)) {
                    // ---------------------------------------------------------------------------------
                    if (getDevInfo().getValue("RSI_SYNC_HAND_TEMPLATES", true)) {
                        // A single account is reloaded only when hand template sync is on and the
                        // account is assigned to this device. It is then written with bForce, so
                        // the terminal copy is replaced even if it looks identical.
                        Account a = hpMW.getAccounts().getAccount(data);
                        if (a != null) {
                            long[] aIds = getDevInfo().getAccounts();
                            for (int i = 0; i < aIds.length; i++) {
                                if (aIds[i] == a.getId()) {

                                    updateEmployee(a, true);
                                    break;
                                }
                            }
                        }
                    }
                } else if ("REMOVE_ACCOUNT".equals(messageType)) {
                  // ---------------------------------------------------------------------------------
                    removeEmployee(data);
                } else if ("PING".equals(messageType)) {
                  // ---------------------------------------------------------------------------------
                    String s = "ping "+devInfo.getValue("RSI_IP", "");
                    log(s);
                    log(doCMD(s));
                } else if ("TRACERT".equals(messageType)) {
                  // ---------------------------------------------------------------------------------
                    String s = "tracert "+devInfo.getValue("RSI_IP", "");
                    log(s);
                    log(doCMD(s));
                } else if ("LOAD_MENU".equals(messageType)) {
                    loadMenu();
                 // ---------------------------------------------------------------------------------
                } else if ("CLEAR_MENU".equals(messageType)) {
                    clearMenu();
                 // ---------------------------------------------------------------------------------
                }

                log("RSI Message SENT: " + messageType);
            } catch (Exception e) {
                error("Could not send message: "+messageType, e);
            }
            return valueToReturn;
        } finally {
            this.bExternalMessage = false;
        }
    }
    
    
    
    /**
     * Last setup blocks read from the terminal. Each is cleared after a write, so the next call
     * reads it fresh and compares against the terminal's real state.
     */
    protected RSISetupData lastRsiSetup = null;
    protected RSIExtSetupData lastExRsiSetup = null;
    protected void uploadSettingsIfNew() throws Exception {
        MWDeviceInfo di = getDevInfo();

        if (this.lastRsiSetup == null) {
            this.lastRsiSetup = (RSISetupData) getSetupData();
        }
        if (this.lastRsiSetup != null) {
            boolean bHasChechange = false;
            // Every configured value defaults to the terminal's current value, so an unset option
            // never counts as a change. A configured reject threshold of 0 is also treated as
            // unset and falls back to the terminal's value.
            int rejectThreshNew = di.getValue("RSI_GLOBAL_REJECT", this.lastRsiSetup.getSystemRejectThreshold());
            int timeAmPm = di.getValue("RSI_DISP_AM_PM", this.lastRsiSetup.isAmPm());
            int accountMode = di.getValue("RSI_ACCOUNTING_MODE", this.lastRsiSetup.getAccountingMode());

            //clean up entry
            if (rejectThreshNew == 0) {
                rejectThreshNew = this.lastRsiSetup.getSystemRejectThreshold();
            }
            
            //check for difference
            bHasChechange = rejectThreshNew != this.lastRsiSetup.getSystemRejectThreshold();
            bHasChechange = bHasChechange || timeAmPm != this.lastRsiSetup.isAmPm();
            bHasChechange = bHasChechange || accountMode != this.lastRsiSetup.getAccountingMode();
            
            
            if (bHasChechange) {
                
                this.lastRsiSetup.setSystemRejectThreshold(rejectThreshNew);
                this.lastRsiSetup.setAmPm((byte) timeAmPm);
                // The accounting mode is stored as a boolean: only a configured value of 1 turns
                // it on, and any other value turns it off.
                this.lastRsiSetup.setAccountingMode((accountMode == 1));
                hp.rsiHereIsSetupData(lastRsiSetup);
                this.lastRsiSetup = null; // force refresh on next check for differences
            }
        }
        
        if (this.lastExRsiSetup == null) {
            this.lastExRsiSetup = (RSIExtSetupData) getExtSetupData();
        }
        if (this.lastExRsiSetup != null) {
            boolean bHasChechange = false;
            String devReady = this.lastExRsiSetup.getReadyString();
            String readyString = di.getValue("RSI_READY_STRING", devReady);

            //clean up entry
            if (readyString == null) {
                readyString = "";
            }
            if (devReady == null) {
                devReady = "";
            }
            // One leading and one trailing pipe are removed from the configured ready string; for
            // example, "|READY|" becomes "READY". The comparison then ignores case and surrounding
            // spaces, so "ready " and "READY" count as the same.
            if (readyString.startsWith("|")) {
                readyString = readyString.substring(1);
            }
            if (readyString.endsWith("|")) {
                readyString = readyString.substring(0, readyString.length() - 1);
            }
            
            //check for difference
            bHasChechange = !MWUtils.equals(devReady.trim().toLowerCase(), readyString.trim().toLowerCase());
            if (bHasChechange) {
                
                
                this.lastExRsiSetup.setReadyString(readyString);
                hp.rsiHereIsExtSetupData(lastExRsiSetup);
                this.lastExRsiSetup = null; // force refresh on next check for differences
            }
            
        }
    }
    
    
    
    /**
     * Set by the polling loop when five hours have passed since the last successful load, and
     * cleared after loadMenu succeeds.
     */
    protected boolean bLoadMenu = true;
    /**
     * With money collection off and all three cost center types at 0, the terminal menu is cleared
     * instead. Otherwise a text menu is built, written under bin/Menu<device id> beside the
     * directory holding HandPunchMW.class, and parsed by the external fkparse tool. The binary it
     * produces is then sent to the terminal. Returns false only when an exception occurs.
     */
    protected boolean loadMenu() {
        if (!getDevInfo().getValue("RSI_COLLECT_MONEY", false) &&
            (getDevInfo().getValue("RSI_CC1_TYPE", 0) == 0) &&
            (getDevInfo().getValue("RSI_CC2_TYPE", 0) == 0) &&
            (getDevInfo().getValue("RSI_CC3_TYPE", 0) == 0)
        ) {
            clearMenu();
            return true;
        }
        try {
            URL u = getClass().getClassLoader().getResource("HandPunchMW.class");
            File f = new File(u.toURI());
            File rootDirOrig = new File(f.getParentFile().getParentFile(), "bin");

            File rootDir = new File(f.getParentFile().getParentFile(), "bin");
            rootDir = new File(rootDir, "Menu"+getDevInfo().getId());
            rootDir.mkdirs();

            File fMenuFile = new File(rootDir, "HandPunchMenu.txt");
            StringWriter sw = new StringWriter();
            PrintWriter fWriter = new PrintWriter(sw);
            
            
            // Create Menu Table
            fWriter.println("TABLE");
            // F1 leads to the cost center prompts when any cost center type is set, and F2 leads
            // to the amount prompt when money collection is on. FORCE_F_ON_PUNCH adds an F0 line
            // pointing at the same first prompt for that key.
            if ((getDevInfo().getValue("RSI_CC1_TYPE", 0) > 0) ||
                 (getDevInfo().getValue("RSI_CC2_TYPE", 0) > 0) ||
                 (getDevInfo().getValue("RSI_CC3_TYPE", 0) > 0)
             ) {

                if ("F1".equals(getDevInfo().getValue("FORCE_F_ON_PUNCH", ""))) {
                    fWriter.println("F0 COLLECTF1_1      FIRST");
                }
                fWriter.println("F1 COLLECTF1_1      FIRST");

            }
            if (getDevInfo().getValue("RSI_COLLECT_MONEY", false)) {

                if ("F2".equals(getDevInfo().getValue("FORCE_F_ON_PUNCH", ""))) {
                    fWriter.println("F0 COLLECTF2_1      FIRST");
                }
                fWriter.println("F2 COLLECTF2_1      FIRST");
            }
            fWriter.println("END");
            
            // If F1 has parts with cost centers
            if (getDevInfo().getValue("RSI_CC1_TYPE", 0) > 0) {
                fWriter.println("COLLECT COLLECTF1_1");
                fWriter.println(" PROMPT \""+ getDevInfo().getValue("RSI_CC1_PROMPT", "COST CENTER 1") + "\"");
                fWriter.println(" LENGTH 8");
                fWriter.println(" TYPE NUMBER");
                fWriter.println(" ENTER");
                // The TACODE is the configured type plus 39. For example, RSI_CC1_TYPE 2 writes
                // TACODE 41. Each level adds a NEXT link only when the next level's type is set,
                // so the prompts chain in order.
                fWriter.println(" TACODE "+(getDevInfo().getValue("RSI_CC1_TYPE", 0)+39)+"    ; CC Level 1");
                if (getDevInfo().getValue("RSI_CC2_TYPE", 0) > 0) {
                    fWriter.println(" NEXT COLLECTF1_2");
                }
                fWriter.println("END");
            }
            if (getDevInfo().getValue("RSI_CC2_TYPE", 0) > 0) {
                fWriter.println("COLLECT COLLECTF1_2");
                fWriter.println(" PROMPT \""+ getDevInfo().getValue("RSI_CC2_PROMPT", "COST CENTER 2") + "\"");
                fWriter.println(" LENGTH 8");
                fWriter.println(" TYPE NUMBER");
                fWriter.println(" ENTER");
                fWriter.println(" TACODE "+(getDevInfo().getValue("RSI_CC2_TYPE", 0)+39)+"    ; CC Level 2");
                if (getDevInfo().getValue("RSI_CC3_TYPE", 0) > 0) {
                    fWriter.println(" NEXT COLLECTF1_3");
                }
                fWriter.println("END");
            }
            if (getDevInfo().getValue("RSI_CC3_TYPE", 0) > 0) {
                fWriter.println("COLLECT COLLECTF1_3");
                fWriter.println(" PROMPT \""+ getDevInfo().getValue("RSI_CC3_PROMPT", "COST CENTER 3") + "\"");
                fWriter.println(" LENGTH 8");
                fWriter.println(" TYPE NUMBER");
                fWriter.println(" ENTER");
                fWriter.println(" TACODE "+(getDevInfo().getValue("RSI_CC3_TYPE", 0)+39)+"    ; CC Level 3");
                fWriter.println("END");
            }
            
            //F2 section
            fWriter.println("COLLECT COLLECTF2_1");
            fWriter.println(" PROMPT \""+getDevInfo().getValue("RSI_COLLECT_MONEY_PROMPT", "ENTER AMOUNT")+"\"");
            fWriter.println(" LENGTH 7");
            fWriter.println(" TYPE NUMBER2");
            fWriter.println(" ENTER");
            fWriter.println(" TACODE 34");
            fWriter.println("END");
            
            fWriter.close();
            

            log(sw.toString());

            fWriter = new PrintWriter(new FileWriter(fMenuFile));
            fWriter.write(sw.toString());
            fWriter.close();
            
            
            String sCmd = rootDirOrig.getAbsolutePath()+ "\\fkparse \""+fMenuFile.getAbsolutePath()+"\"";
            
            log("Parsing Menu File: "+sCmd);
            ProcessCmdThread pcmd = new ProcessCmdThread(sCmd);
            pcmd.start();
            // The parser gets five seconds, checked every 200 ms. After that, stopAll is called on
            // each loop pass until the thread reports it is no longer running.
            long t = System.currentTimeMillis();
            while (pcmd.isRunning()) {
                if (System.currentTimeMillis() - t < 5000) {
                    //Wait for Thread too complete.
                    try { Thread.sleep(200); } catch (Exception e) { e.printStackTrace(); }
                } else {
                    pcmd.stopAll();
                }
            }
            log("Parsing Menu Result: "+pcmd.getResult());
            
            // Menu data always goes to the terminal as a 4096-byte block. It is sent only when one
            // read of HandPunchMenu.bin fills the whole buffer; a shorter file is read but not
            // sent.
            byte[] data = new byte[0x1000];
            
            File menuFile = new File(fMenuFile.getParentFile(), "HandPunchMenu.bin");
            log("Sending Menu File: "+menuFile.getAbsolutePath()+", "+(menuFile.exists())+", "+menuFile.length());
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
            error("Could Not Load Menu", e);
            return false;
        }
    }
    
    protected void clearMenu() {
        try {
            // The clear block is 4096 bytes: the first 2048 are set to 0xFF and the rest stay 0.
            byte[] data = new byte[0x1000];
            for (int i=0;i<0x800;i++) {
                data[i] = (byte) 0xFF;
            }
            log("Clearing Menu.");
            RSIResponse resp = hp.rsiHereIsFkeyData(data);
            debug("Clear Menu Result: "+resp.toString());
        } catch (Exception e) {
            error("Could not clear menu", e);
        }
    }
    
    /**
     * Time of the last employee upload, in epoch milliseconds. -1 forces the first check of
     * hasNewEmpInfo to report new data, so every assigned account is pushed once after start.
     */
    protected long lastEmpsUploaded = -1;
    /**
     * Returns true as soon as one assigned account's getLastUpdated is later than the last upload.
     * Accounts hpMW does not hold yet are requested through needAccount on the way and do not
     * count as new.
     */
    protected boolean hasNewEmpInfo() {
        if (lastEmpsUploaded == -1) {
            // Lets at first upload everything.
            return true;
        }

        long[] aIds = getDevInfoForAccounts().getAccounts();
        if (aIds == null) {
            return false;
        }
        
        for (int i = 0; i < aIds.length; i++) {
            Account a = hpMW.getAccounts().getAccount(aIds[i]);
            if (a == null) {
                //missing account. lets add
                hpMW.needAccount(aIds[i]);
            } else if (a.getLastUpdated() > lastEmpsUploaded) {
                //this account was updated since the last upload
                return true;
            }
        }
        return false;
    }
    
    /**
     * The zone table and schedule map are rebuilt first, so the zone ids written to the terminal
     * come from one consistent table. The upload time is recorded before the loop starts, so
     * accounts changed while it runs compare as newer on the next hasNewEmpInfo check. Missing
     * accounts are requested in a first pass and skipped in the second.
     */
    protected void uploadEmployees(boolean bForce) {
        reloadEmployeeSchedules();

        lastEmpsUploaded = System.currentTimeMillis();
        long[] aIds = getDevInfoForAccounts().getAccounts();
        if (aIds == null) {
            return;
        }
    
        
        log("Sending New Employees: # Accounts: "+aIds.length);
        
        //First check to make sure all accounts are in memory
        for (int i = 0; i < aIds.length; i++) {
            Account a = hpMW.getAccounts().getAccount(aIds[i]);
            if (a == null) {
                //missing account. lets add
                hpMW.needAccount(aIds[i]);
            }
        }
        
        //try to upload accounts
        for (int i = 0; i < aIds.length; i++) {
            Account a = hpMW.getAccounts().getAccount(aIds[i]);
            if (a == null) {
                //missing account, skip
                continue;
            }
            byte[] handTemplate = a.getHandTemplateAsBytes();
            if (handTemplate == null || handTemplate.length == 0) {
                //missing template, skip
                continue;
            }
            
            // 3 Attempts max with a sleep of 100ms between each attempt.
            int numTries = 0;
            // Each account gets at most three attempts, with 100 ms between them. An interrupt
            // during the sleep ends the retries for that account only, and the loop moves on to
            // the next account.
            while (numTries < 3) {
                
                boolean bOK = updateEmployee(a, bForce);
                
                if (bOK) {
                    break;
                }
                try {
                    // If Error occurs will keep trying to send employee template for a max of 3 failures, will sleep for 100 ms.
                    Thread.sleep(100);
                    numTries++;
                } catch (Exception e) {
                    error("", e);
                    break;
                }
            }
        }
    }

    protected boolean equals(RSIResponseDataLog dL1, RSIResponseDataLog dL2) {
        byte[] d1 = dL1.getParsedData();
        byte[] d2 = dL2.getParsedData();
        return MWUtils.equals(d1, d2);
    }

    public void _run() {
        
    }
    
    @Override
    public void run() {
        MWDeviceInfo devInfo = getDevInfo();

        // RSI_CHECK_INTERVAL is in seconds; the default of 1 gives a 1000 ms pause between idle
        // passes and after read errors.
        long checkInterval = devInfo.getValue("RSI_CHECK_INTERVAL", 1)*1000;
        
        long lastUpdateOfTime = -1;
        long lastUpdateOfDevInfo = -1;
        
        long menuLoadOn = -1;
        
        debug("Setting Update Interval To: "+devInfo.getValue("RSI_CHECK_INTERVAL", 1));
        
        // Passed to every data log request. It is true on the first poll and after any failed or
        // non-log response, and false once a data log has been received.
        boolean bSendPrev = true;
        while (isRunning() && !myThread.isInterrupted()) {
        
            try {
                linkLock.lock();
                // Variables that keep track of record being processed
                boolean bHadMessage = false;
                /***************************************************************** 
                    Check for a Log
                ******************************************************************/
                
                if (bExternalMessage) {
                    Thread.sleep(100);
                    hp.disconnect(null);
                    continue;
                }
                
                //do not connect until absolutely necessary
                if (!connect()) {
                    error("Could not connect to handpunch.");
                    //try to reconnect every 15 seconds (note: this does not try re-connecting immediately)
                    hp.disconnect(null);
                    // The lock is released before the 15-second pause so server commands can use
                    // the link meanwhile. The finally block unlocks only if the lock is still
                    // held, so it is not released twice.
                    linkLock.unlock();
                    Thread.sleep(15000);
                    continue;
                }
                
                
                debug("CRC Check #1");
                RSIResponse rsiCRCResp = hp.rsiSendStatusCRC();
                debug("CRC Check #2: "+rsiCRCResp);
                if (rsiCRCResp.isError()) {
                    hp.disconnect(null);
                    //try to reconnect every 15 seconds (note: this does not try re-connecting immediately)
                    linkLock.unlock();
                    Thread.sleep(15000);
                    continue;
                }
                if (!rsiCRCResp.isError()) {
                    //get data log
                    debug("CRC Check #3");
                    RSIResponse hpResp = hp.rsiGetDataLogElement(bSendPrev);
                    debug("CRC Check #4");
                    if (!hpResp.isError()) {
                        debug("CRC Check #5");
                        
                        getDevInfo().setLastTimeConnectedToTerminal(System.currentTimeMillis());
                        
                       
                        if (hpResp instanceof RSIResponseDataLog) {
                            RSIResponseDataLog hpDataLog = (RSIResponseDataLog) hpResp;
                            
                            bSendPrev = false;
                            
                            // Format 0 means the terminal had nothing queued. Any other format
                            // sets bHadMessage, which skips all maintenance and the sleep below.
                            // The loop then polls again at once until the queue is drained.
                            if (hpDataLog.getFormat() == 0) {
                                //No Messages, On to updates.    
                            } else {
                                bHadMessage = true;
                                log(hpDataLog.toString());
                                // Formats 7 and 15 are forwarded as punches, tagged with the
                                // terminal's zone and device ids. The id field is named BadgeId or
                                // EmployeeId by mode. CostTreeIndex is RSI_CC_TYPE minus 1, so the
                                // default of 1 sends 0. The terminal's record for that id is then
                                // uploaded too.
                                if ((hpDataLog.getFormat() == 7) || (hpDataLog.getFormat() == 15)) {

                                    // Forward the punch to the server
                                    MessageDataLog m = new MessageDataLog(hpMW, hpDataLog);
                                    m.addValue("TZ", myTZ);
                                    m.addValue("HandPunchId", devInfo.getId()+"");
                                    m.addValue("DevType", devInfo.getType()+"");
                                    m.addValue("TerminalId", devInfo.getId()+"");
                                    if (bUseBadgeInsteadOfEmployeeId) {
                                        m.addValue("BadgeId", hpDataLog.getEmployeeId());
                                    } else {
                                        m.addValue("EmployeeId", hpDataLog.getEmployeeId());
                                    }
                                    int ccTreeIndx = devInfo.getValue("RSI_CC_TYPE", 1)-1;
                                    m.addValue("CostTreeIndex", ccTreeIndx+"");
                                    hpMW.sendMessage(m);
                                    
                                    //send the user record to the server as well
                                    RSIResponse hpRespUD = hp.rsiSendUserRecord(hpDataLog.getEmployeeId());
                                    if (hpRespUD instanceof RSIResponseUserRecord) {
                                        sendUserToServer(((RSIResponseUserRecord) hpRespUD).getUserRecord());
                                    }
                                } else if (hpDataLog.getFormat() == 1) {
                                    //Fetch the user record and send it to the server
                                    RSIResponse hpRespUD = hp.rsiSendUserRecord(hpDataLog.getEmployeeId());
                                    if (hpRespUD instanceof RSIResponseUserRecord) {
                                        sendUserToServer(((RSIResponseUserRecord) hpRespUD).getUserRecord());
                                    }

                                } else if (hpDataLog.getFormat() == 3) {
                                    debug("Unknown Identity: Fetching record");
                                    RSIResponse hpRespUD = hp.rsiSendLastUserRecord(hpDataLog.getEmployeeId());
                                    if (hpRespUD instanceof RSIResponseUserRecord) {
                                        debug("Unknown Identity: Record Fetched");
                                        debug(((RSIResponseUserRecord) hpRespUD).getUserRecord().toString());
                                    }
                                }
                            }
                        } else {
                            bSendPrev = true;
                            // Not a log.
                            error("Invalid Data Log: " + hpResp.toString());
                        }
                    } else {
                        error("Could Not Get Data Log: " + hpResp.toString());
                        bSendPrev = true;
                    }
        
                    
                    
                    // Update if the 'should udpate' flag is set.
                    if (bDoUpdate && isRunning() && !bHadMessage) {
                        log("Updating Extras");
                        setDoUpdate(false);
                        
                        if (System.currentTimeMillis() - lastUpdateOfDevInfo > 12 * 60 * 60 *1000) {
                            // Refresh device data every 12 hours
                            lastUpdateOfDevInfo = System.currentTimeMillis();
                            // Get Extended Set Up
                            getExtSetupData();

                            // System Values,
                            getStatus();
                            
                            getSetupData();
                            
                            if (devInfo.getValue("RSI_BACKUP_HAND_TEMPLATES", true)) {
                                backupUsers();
                            }
                            
                            if (!MWUtils.isBlank(devInfo.getValue("RSI_BELLS", ""))) {
                                hp.rsiHereIsBellScheduleTable(devInfo.getValue("RSI_BELLS", ""));
                            }
                        }
                        
                        if (System.currentTimeMillis() - lastUpdateOfTime > 5 * 60 *1000) {
                            // Update Time. Update every 5 minutes.
                            hp.rsiHereIsTime(myTZ);
                            lastUpdateOfTime = System.currentTimeMillis();
                        }
                    }
                    
                    // The menu is reloaded when five hours have passed since the last successful
                    // load. menuLoadOn starts at -1, so the first idle pass loads it.
                    if (menuLoadOn + 5*60*60*1000 < System.currentTimeMillis()) {
                        bLoadMenu = true;
                    }
    
                    /* ----------------------------------------------------------- */
                    if (isRunning() && !bHadMessage && bLoadMenu && loadMenu()) {
                        bLoadMenu = false;
                        menuLoadOn = System.currentTimeMillis();
                    }
                    
                    /*************************************************************
                     * Check if terminal should have new employees.
                     ************************************************************/
                    if (isRunning() && !bHadMessage && hasNewEmpInfo()) {
                        log("Sending New Employees To Device");
                        if (getDevInfo().getValue("RSI_SYNC_HAND_TEMPLATES", true)) {
                            uploadEmployees(false);
    
                            log("Sending New Employees To Device Done");
                        } else {
                            log("Sending New Employees To Device Done: Sync Not Enabled");
                        }
                    }
                    
                    /*************************************************************
                     * Check if the device settings match the configuration.
                     ************************************************************/
                    if (isRunning() && !bHadMessage) {
                        uploadSettingsIfNew();
                    }
                    
                    // Only an idle pass disconnects, releases the lock and sleeps. A pass that
                    // handled a log entry keeps the lock until the finally block and loops
                    // straight back.
                    if (isRunning() && !bHadMessage) {
                        hp.disconnect(null);
                        linkLock.unlock();
                        Thread.sleep(checkInterval);
                    }
                    
                    
                } else {
                    debug("CRC Check Error: "+rsiCRCResp.rv);
                    //Let it loop and try again..
                }
                
                // A pass that reaches here still holding the lock (one with a log entry) drops the
                // link before the finally block releases the lock.
                if (linkLock.isHeldByCurrentThread()) {
                    hp.disconnect(null);
                }
            } catch (IOException e) {
                bSendPrev = true;
                hp.disconnect(null);
                try {
                    // Only Sleep if running
                    if (isRunning()) {
                        Thread.sleep(checkInterval);
                    }
                } catch (Exception e1) {
                }
            } catch (Exception e) {
                bSendPrev = true;
                hp.disconnect(null);
                error("General HP Read error ", e);
                try {
                    // Only Sleep if running
                    if (isRunning()) {
                        Thread.sleep(checkInterval);
                    }
                } catch (Exception e1) {
                }
            } finally {
                if (linkLock.isHeldByCurrentThread()) {
                    linkLock.unlock();
                }
            }
        }
        try {
            hp.disconnect(null);
        } catch (Exception e) {
            // Ignore
        }
    }

    
    
//--------------------------------------------------------------------------------------    
//--------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------
    /*
     * Keep track of Schedules assigned to employees.
     */
    RSITimeZonesRecord scheduleTimeZones = new RSITimeZonesRecord();
    /**
     * Maps account id to the zone id last computed for it. It is filled by reloadEmployeeSchedules
     * and lazily by getEmployeeSchedule. bReloadScheduleZones starts true and is cleared by
     * reloadEmployeeSchedules, so the first lookup rebuilds the whole map.
     */
    Map<Long,Integer> emplToSchZoneIdMap = new HashMap<Long,Integer>();
    boolean bReloadScheduleZones = true;
    
    
    /**
     * With scheduling off, the account's own RSITimeZone value is used when it is 0 or more, and
     * SCH_ZONE_ID_ALWAYS otherwise. Accounts that do not check schedules also get ALWAYS.
     * Otherwise the cached zone is returned, computing and storing it on a miss. After a full
     * reload, an account missing from the map is stored as NEVER.
     */
    public Integer getEmployeeSchedule(Account a) {
        MWDeviceInfo devInfo = getDevInfo();
        
        boolean bSchEnabled = devInfo.getValue("CHECK_SCHEDULE", false);
        if (!bSchEnabled) {
            int i = MWUtils.parseInt(a.getValue("RSITimeZone"), -1);
            if (i > -1) {
                return new Integer(i);
            }
            return RSITimeZonesRecord.SCH_ZONE_ID_ALWAYS;
        }
        
        if (!a.isCheckSchedule()) {
            return RSITimeZonesRecord.SCH_ZONE_ID_ALWAYS;
        }
        
        Long emplId = new Long(a.getId());
        Integer schId = null;
        if (bReloadScheduleZones) {
            // Reload all schedules first
            reloadEmployeeSchedules();
            schId = emplToSchZoneIdMap.get(emplId);
            if (schId == null) {

                // The employee may have no schedules.
                schId = RSITimeZonesRecord.SCH_ZONE_ID_NEVER; // set as never
                emplToSchZoneIdMap.put(emplId, schId);
            }
        } else {
            // Here you can simply grab. Nothing has changed
            schId = emplToSchZoneIdMap.get(emplId);
            if (schId == null) {
                schId = loadEmployeeSchedule(a);
                emplToSchZoneIdMap.put(emplId, schId);
            }
        }
        return schId;
    }
    
    /**
     * The previous zone table is replaced by the result of its push call and the map is cleared
     * before anything else. This happens even when scheduling is off, so later zone ids never
     * refer to stale entries. Accounts hpMW lacks are requested and left out of the map.
     */
    public void reloadEmployeeSchedules() {
        // Clear Schedule Zones Map and Force Time Zones Update
        this.scheduleTimeZones = this.scheduleTimeZones.push();
        emplToSchZoneIdMap.clear();
        bReloadScheduleZones = false;
        
        MWDeviceInfo devInfo = getDevInfo();
        boolean bSchEnabled = devInfo.getValue("CHECK_SCHEDULE", false);
        if (!bSchEnabled) {
            return;
        }
        
        long[] aIds = getDevInfoForAccounts().getAccounts();
        if (aIds == null || aIds.length == 0) {
            return;
        }
        
        //loop through collected ids
        for (int i = 0; i < aIds.length; i++) {
            Account a = hpMW.getAccounts().getAccount(aIds[i]);
            if (a == null) {
                //missing account. lets add
                hpMW.needAccount(aIds[i]);
            } else {
                
                Integer schId = loadEmployeeSchedule(a);
                
                // Save the Result.
                emplToSchZoneIdMap.put(new Long(a.getId()), schId);
            }    
        }
    }
    
    /**
     * Accounts that may not be sent to the terminal get NEVER and accounts that do not check
     * schedules get ALWAYS. Otherwise the account's current schedules become a zone registered in
     * the shared table. The device zone is read fresh here rather than from the field set at init.
     */
    private Integer loadEmployeeSchedule(Account a) {
        if (!this.doUpdateEmployee(a)) {
            return RSITimeZonesRecord.SCH_ZONE_ID_NEVER;
        }
        if (!a.isCheckSchedule()) {
            return RSITimeZonesRecord.SCH_ZONE_ID_ALWAYS;
        }
        MWDeviceInfo devInfo = getDevInfo();
        String myTZ = devInfo.getTimeZone();
        TimeZone tz = TimeZone.getTimeZone(myTZ);
        
        
        // Get Schedule Zone For Employee.
        RSIScheduleTimeZone emplSZ = getSchZoneForEmployee(a, tz);
       
        // If No Schedule, Set as NEVER
        if (emplSZ.list.size() == 0) {
            // An account whose schedules have all ended gets NEVER instead of an empty zone entry.
            return RSITimeZonesRecord.SCH_ZONE_ID_NEVER;
        }
        
        // Register Sch Zone
        Integer schId = this.scheduleTimeZones.add(emplSZ);
        
        
        // Debug
        if (mwLog.getHandPunchMW().isDebug()) {
            mwLog.log("RSI-"+devInfo.getName(), a.getEmployeeId() + " " + emplSZ.toString());
        }
        
        
        // A null id from the table is mapped to NEVER, so callers always receive a zone id.
        if (schId != null) {
            return schId;
        }
        return RSITimeZonesRecord.SCH_ZONE_ID_NEVER;
    }
    
    private RSIScheduleTimeZone getSchZoneForEmployee(Account a, TimeZone tz) {
        // Both sides are in whole minutes since the epoch. Only schedules whose latest out time is
        // still ahead of now are kept, so ended shifts do not widen the zone.
        long nowMIN = System.currentTimeMillis() / 60000;
        List<WorkSch> schList = a.getWorkSchedules(tz);
        RSIScheduleTimeZone schZone = new RSIScheduleTimeZone();
        for (int i = 0; i < schList.size(); i++) {
            WorkSch s = schList.get(i);
            if (s.getMaxOutTimeMIN() > nowMIN) {
                schZone.addScheduleTimeZoneDay(s, tz);
            }
        }
        return schZone;
    }
//--------------------------------------------------------------------------------------    
//--------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------    
    protected boolean bDoUpdate = false;
    /**
     * Written by the update-checker thread and by the polling loop when it consumes the flag.
     */
    protected synchronized void setDoUpdate(boolean b) {
        bDoUpdate = b;
    }
    
    
    
    
    // Time Checker for Updates
    protected long checkIfShouldUpdate_lastTime = System.currentTimeMillis();
    
    /**
     * Triggers at most once per configured time of day. Times come from RSI_UPDATE_AT_TIMES, split
     * on commas, semicolons, pipes or spaces, and default to 01:01. For each time, the calendar is
     * set to that time today in the terminal zone. It fires if that moment is later than the last
     * trigger and not after now. Example: last trigger 00:59 and now 01:01 gives 01:01 as due; on
     * the next call, 01:01 is not later than the stored time, so it does not fire again.
     */
    public void checkIfShouldUpdate() {
        MWDeviceInfo devInfo = getDevInfo();
        String dt = devInfo.getValue("RSI_UPDATE_AT_TIMES", "");
        TimeZone tz = TimeZone.getTimeZone(myTZ);
        Calendar c = Calendar.getInstance(tz);
        long now = c.getTimeInMillis();
        // Now is truncated to the whole minute, so a check inside the trigger minute sees the
        // configured time as not after now.
        now -= (now % 60000);
        // While an update is still pending, the last time moves to now, so times passing before
        // the loop consumes the flag do not queue another run.
        if (bDoUpdate) {
            // Reset last time. Lets wait till the next update period.
            checkIfShouldUpdate_lastTime = now;
            return;
        }
        // Check if it's time to run update.
        String[] dialTimes = MWUtils.splitString(dt, ",;| ");
        if (dialTimes.length == 0) {
            // default update time
            dialTimes = new String[] { "01:01" };
        }
        for (int i = 0; i < dialTimes.length; i++) {
            int timeOfDayMS = MWUtils.parseDayTimeInMS(dialTimes[i], true);
            // The parsed value is split as milliseconds since midnight. For example, 48,600,000 ms
            // gives hour 13 and minute 30.
            c.set(Calendar.HOUR_OF_DAY, timeOfDayMS / (60 * 60 * 1000));
            c.set(Calendar.MINUTE, (timeOfDayMS % (60 * 60 * 1000)) / (60 * 1000));
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            if ((c.getTimeInMillis() > checkIfShouldUpdate_lastTime) && (c.getTimeInMillis() <= now)) {
                checkIfShouldUpdate_lastTime = c.getTimeInMillis();
                setDoUpdate(true);
                return;
            }
        }
    }
}
