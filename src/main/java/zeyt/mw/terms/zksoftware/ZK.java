/*
 * Drives one networked time clock through a ZKPunch client: init checks the time zone, builds the
 * client from the device's ZK_IP and port values and starts a worker thread whose run loop polls
 * the clock. Each pass checks the session, then turns stored punches into DATA messages or turns
 * operation logs into account backups. When a pass finds nothing to drain, it pushes changed
 * settings and employee records, syncs the clock's time and takes a nightly status and user
 * backup. sendMessage issues one-off commands on the same ZKPunch object the loop uses. Employee
 * data travels both ways through the Account values ZKFingerPrints, ZKPassword, ZKCardNum and
 * ZKAuthority, and stopRunning ends the loop and waits for run to report that it has stopped.
 */
package zeyt.mw.terms.zksoftware;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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

public class ZK implements Runnable, MWDevice {
    /**
     * Worker thread that executes run; interrupted by stopRunning.
     */
    protected Thread myThread;
    
    /**
     * Configuration passed to init, kept as a fallback when the live registry has no entry for
     * this device id.
     */
    protected MWDeviceInfo cached_devInfo;
    
    /**
     * Prefers the current configuration held by HandPunchMW, so setting changes made after init
     * are picked up on the next call. It falls back to the copy cached in init, which means init
     * must run before any logging or upload method.
     */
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
     * Time zone id used for clock sync, update scheduling and the TZ field of punch messages; the
     * placeholder is replaced in init.
     */
    protected String myTZ = "ZZZ";
    
    /**
     * Client for the clock protocol; every device call in this class goes through this one
     * instance, from the worker thread and from sendMessage callers alike.
     */
    protected ZKPunch zkClock;

    /**
     * Returns false without starting a thread when the time zone is not recognised. Otherwise it
     * returns true once the polling thread has started.
     */
    public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
        cached_devInfo = _devInfo;
        hpMW = _hpMW;
        mwLog = _mwLog;
        mwPrefs = _mwPrefs;
        myTZ = _devInfo.getTimeZone();
        // TimeZone.getTimeZone answers an unknown id with GMT instead of null. An id that resolves
        // to GMT but does not itself begin with "GMT" is therefore treated as unknown: "GMT+5"
        // passes, while a misspelt region id is rejected.
        TimeZone tz = TimeZone.getTimeZone(myTZ);
        if (tz == null || ("GMT".equals(tz.getID()) && !myTZ.startsWith("GMT"))) {
            error("Invalid Time Zone: |" + myTZ + "|");
            return false;
        }
        // Remote and local UDP-style ports default to 4370 and 4371 when the device configuration
        // has no value for them.
        zkClock = new ZKPunch(_hpMW, _devInfo.getValue("ZK_IP", ""), _devInfo.getValue("ZK_PORT_REMOTE", 4370), _devInfo.getValue("ZK_PORT_LOCAL", 4371));
        log("IP: " + _devInfo.getValue("ZK_IP", ""));
        log("PORT_REMOTE: " + _devInfo.getValue("ZK_PORT_REMOTE", ""));
        log("PORT_LOCAL: " + _devInfo.getValue("ZK_PORT_LOCAL", ""));
        // The thread is started last, so run sees every field set above.
        myThread = new Thread(this);
        myThread.setName("ZK: " + _devInfo.getId());
        myThread.start();
        return true;
    }

    /**
     * Writes only while HandPunchMW is in debug mode; run and the upload paths use this for their
     * chatty progress lines.
     */
    public void debug(String msg) {
        if (hpMW.isDebug()) {
            log(msg);
        }
    }
    
    /**
     * Messages are tagged with "ZK-" plus the device's current name, read through getDevInfo on
     * every call.
     */
    public void log(String msg) {
        mwLog.log("ZK-" + getDevInfo().getName(), msg);
    }
    
    public void error(String msg) {
        mwLog.error("ZK-" + getDevInfo().getName(), msg);
    }
    
    public void error(String msg, Exception e) {
        mwLog.error("ZK-" + getDevInfo().getName(), msg, e);
    }

    /**
     * Fingerprint of the last settings the clock accepted; null means nothing has been confirmed
     * yet.
     */
    String lastSentSettings = null;
    /**
     * Compares the current getDevSettings string with the one last accepted, so a config change or
     * a failed upload makes this true.
     */
    protected boolean hasNewSettings() {
        if (MWUtils.equals(getDevSettings(), lastSentSettings)) {
            return false;
        }
        return true;
    }
    
    /**
     * Time in ms of the last fully successful employee upload; -1 means none has succeeded yet,
     * which forces the next upload.
     */
    protected long lastEmpsUploaded = -1;
    /**
     * True when no upload has succeeded yet, or when any configured account was updated after the
     * last upload. Accounts not yet loaded are requested from HandPunchMW and skipped for this
     * check. A device with no account list returns false.
     */
    protected boolean hasNewEmpInfo() {
        if (lastEmpsUploaded == -1L) {
            return true;
        }
        long[] aIds = getDevInfo().getAccounts();
        if (aIds == null) {
            return false;
        }
        for (int i = 0; i < aIds.length; i++) {
            Account a = hpMW.getAccounts().getAccount(aIds[i]);
            if (a == null) {
                hpMW.needAccount(aIds[i]);
                continue;
            }
            if (a.getLastUpdated() > lastEmpsUploaded) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Runs an operating-system command and collects its standard output line by line, each line
     * ending in a newline. Failures are logged and whatever was read so far is returned, possibly
     * an empty string.
     */
    protected String doCMD(String cmd) {
        StringBuffer outputSB = new StringBuffer();
        try {
            Process p = Runtime.getRuntime().exec(cmd);
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String l = "";
            while ((l = r.readLine()) != null) {
                outputSB.append(l).append('\n');
            }
            r.close();
        } catch (Exception e) {
            error("", e);
        }
        return outputSB.toString();
    }

    /**
     * Removes every user the clock reports, one deleteUser call per badge; nothing is done if the
     * user query returns null.
     */
    protected void deleteUsers() throws Exception {
        List<UserRecord> allUsers = zkClock.queryUsers();
        if (allUsers == null) {
            return;
        }
        for (int i = 0; i < allUsers.size(); i++) {
            UserRecord ur = allUsers.get(i);
            zkClock.deleteUser(ur.getBadgeId());
        }
    }
    
    /**
     * Gathers label/value pairs for the status screen, logs them as one block and returns them in
     * display order.
     */
    protected List<String[]> getStatus() throws Exception {
        List<String[]> ret = new ArrayList<String[]>();
        ret.add(new String[] {"Version", zkClock.getVersion()});
        ret.add(new String[] {"Device Time", zkClock.getTime()});
        ret.add(new String[] {"Serial #", zkClock.getOption("~SerialNumber")});
        ret.add(new String[] {"Voice Enabled", zkClock.getOption("VoiceOn")});
        ret.add(new String[] {"Prompt In/Out Enabled", zkClock.getOption("~MustChoiceInOut")});
        ret.add(new String[] {"Change CC Enabled", zkClock.getOption("WorkCode")});
        // An idle setting of 0, or one that cannot be parsed, is shown as "Never"; 15 is shown as
        // "15".
        int idleTime = MWUtils.parseInt(zkClock.getOption("IdleMinute"), 0);
        ret.add(new String[] {"Idle In", idleTime == 0 ? "Never" : (idleTime + "")});
        // Counter rows are added only when the clock answers the counter request; the values are
        // picked out by the ZKPunch index constants.
        int[] counters = zkClock.getDeviceCounters();
        if (counters != null) {
            ret.add(new String[] {"# Of Punches", counters[ZKPunch.DEVICE_COUNTER_PUNCHES] + ""});
            ret.add(new String[] {"# Of Employees", counters[ZKPunch.DEVICE_COUNTER_USERS] + ""});
            if (doesSupportFingerPrints()) {
                ret.add(new String[] {"# Of Finger Prints", counters[ZKPunch.DEVICE_COUNTER_NUM_FINGER_PRINTS] + ""});
            }
            ret.add(new String[] {"# Of Attention Logs", counters[ZKPunch.DEVICE_COUNTER_NUM_SUPER_LOG] + ""});
            ret.add(new String[] {"Max # Of Employees", counters[ZKPunch.DEVICE_COUNTER_CAPACITY_USER] + ""});
            ret.add(new String[] {"Max # Of Punches", counters[ZKPunch.DEVICE_COUNTER_CAPACITY_LOG] + ""});
            if (doesSupportFingerPrints()) {
                ret.add(new String[] {"Max # Of Finger Prints", counters[ZKPunch.DEVICE_COUNTER_CAPACITY_FINGER_PRINT] + ""});
            }
            
        }
        StringBuffer sb = new StringBuffer(200);
        sb.append("\nZK Status (" + getDevInfo().getName() + ")\n");
        for (int i = 0; i < ret.size(); i++) {
            String[] s = ret.get(i);
            sb.append(s[0]).append(": ").append(s[1]).append('\n');
        }
        log(sb.toString());
        return ret;
    }

    protected boolean bREPROGRAMMING = false;
    /**
     * Dispatches an operator command by name after refreshing the session. Only QUERY_USERS and
     * GET_STATUS return a value; every other type, an unknown type or any exception yields null,
     * and exceptions are logged instead of thrown.
     */
    public Object sendMessage(String messageType, String data) {
        MWDeviceInfo devInfo = getDevInfo();
        Object objToRet = null;
        log("Sending ZK Message: " + messageType);
        try {
            zkClock.getSession();
            if ("SYNC_TIME".equals(messageType)) {
                zkClock.hereIsTime(myTZ);
            } else if ("PING".equals(messageType)) {
                String s = "ping " + devInfo.getValue("ZK_IP", "");
                log(s);
                log(doCMD(s));
            } else if ("TRACERT".equals(messageType)) {
                String s = "tracert " + devInfo.getValue("ZK_IP", "");
                log(s);
                log(doCMD(s));
            } else if ("QUERY_USERS".equals(messageType)) {
                objToRet = zkClock.queryUsers();
            } else if ("BACKUP_USERS".equals(messageType)) {
                backupAllUsers();
            } else if ("QUERY_OPS".equals(messageType)) {
                zkClock.queryOps();
            } else if ("DELETE_USER".equals(messageType)) {
            	// A badge that is not a number is parsed as -1 and passed on as is.
            	zkClock.deleteUser(MWUtils.parseInt(data, -1));
            } else if ("CLEAR_ALL_USERS".equals(messageType)) {
                deleteUsers();
            } else if ("QUERY_PUNCHES".equals(messageType)) {
                zkClock.queryAttentionLogs(true);
            } else if ("GET_STATUS".equals(messageType)) {
                objToRet = getStatus();
            } else if ("RESTART".equals(messageType)) {
                zkClock.restartDevice();
            } else if ("CANCEL_CAPTURE".equals(messageType)) {
                zkClock.cancelCapture();
            } else if ("REFRESH_DATA".equals(messageType)) {
                zkClock.refreshOptions();
                zkClock.refreshData();
            } else if ("UPLOAD_EMPLOYEES".equals(messageType)) {
                // bREPROGRAMMING is raised only for the span of the upload commands and lowered
                // again when they return normally.
                bREPROGRAMMING = true;
                uploadEmployees();
                bREPROGRAMMING = false;
            } else if ("UPLOAD_EMPLOYEE".equals(messageType)) {
                bREPROGRAMMING = true;
                uploadEmployee(data);
                bREPROGRAMMING = false;
            } else if ("UPLOAD_SETTINGS".equals(messageType)) {
                bREPROGRAMMING = true;
                uploadSettings();
                bREPROGRAMMING = false;
            } else if ("REMOVE_FINGERS".equals(messageType)) {
                // Deleting the device user removes the fingerprints together with the rest of that
                // user's record. Clearing ZKFingerPrints on the local account stops later employee
                // uploads from sending the prints back.
                int badgeId = MWUtils.parseInt(data, -1);
                zkClock.deleteUser(badgeId);
                Account a = hpMW.getAccounts().findAccountByBadgeId(data);
                if (a != null) {
                    a.addValue("ZKFingerPrints", "");
                    a.saveToFile();
                    log("Removed Fingers From MW: " + a.getValue("ZKFingerPrints"));
                }
            }
            
            log("ZK Message SENT: " + messageType);
        } catch (Exception e) {
            error("Could not send message: " + messageType, e);
        }
        return objToRet;
    }

    /**
     * Builds the change fingerprint that hasNewSettings compares, such as "VoiceOn=1&DateFmt=4"
     * with voice enabled; it is never sent to the clock itself.
     */
    protected String getDevSettings() {
        MWDeviceInfo devInfo = getDevInfo();
        StringBuffer sb = new StringBuffer();
        sb.append("VoiceOn=").append(devInfo.getValue("ZK_VOICE_ON", true) ? 1 : 0);
        sb.append("&DateFmt=4");
        return sb.toString();
    }

    /**
     * The recorded settings are cleared before the attempt and set again only on success, so a
     * failed upload is detected as pending on the next pass.
     */
    protected boolean uploadSettings() throws Exception {
        lastSentSettings = null;
        boolean bUpOK = _uploadSettings();
        if (bUpOK) {
            lastSentSettings = getDevSettings();
        }
        return bUpOK;
    }

    /**
     * Resolves the folder holding HandPunchMW.class through the class loader, steps up to its
     * parent and returns ZKLanguage.txt inside the sibling "resources" folder.
     */
    public File getLanguage() {
        URL u = getClass().getClassLoader().getResource("HandPunchMW.class");
        File f = new File(URI.create(u.toString()));
        File rootDir = new File(f.getParentFile().getParentFile(), "resources");
        return new File(rootDir, "ZKLanguage.txt");
    }
    
    protected String lastLanguageDigest = "";
    
    /**
     * Reads each clock option and writes it only when the value differs, keeping unchanged clocks
     * free of writes. Every failed write returns false at once except ~WCFO, whose result is
     * ignored. The final refreshData and refreshOptions calls must both succeed for a true result.
     */
    protected boolean _uploadSettings() throws Exception {
        MWDeviceInfo devInfo = getDevInfo();
        String oldOp = zkClock.getOption("VoiceOn");
        String newOp = (devInfo.getValue("ZK_VOICE_ON", true) ? 1 : 0) + "";
        if (!MWUtils.equals(oldOp, newOp)) {
            if (!zkClock.setOption("VoiceOn=" + newOp)) {return false;}
        }
        
        oldOp = zkClock.getOption("~ShowState");
        // ZK_PROMPT_IN_OUT drives three clock options: ~ShowState, ShowCheckIn and
        // ~MustChoiceInOut each get 1 when it is on and 0 when it is off.
        newOp = (devInfo.getValue("ZK_PROMPT_IN_OUT", false) ? 1 : 0) + "";
        if (!MWUtils.equals(oldOp, newOp)) {
            if (!zkClock.setOption("~ShowState=" + newOp)) {return false;}
        }

        oldOp = zkClock.getOption("ShowCheckIn");
        newOp = (devInfo.getValue("ZK_PROMPT_IN_OUT", false) ? 1 : 0) + "";
        if (!MWUtils.equals(oldOp, newOp)) {
            if (!zkClock.setOption("ShowCheckIn=" + newOp)) {return false;}
        }
        
        oldOp = zkClock.getOption("~MustChoiceInOut");
        newOp = (devInfo.getValue("ZK_PROMPT_IN_OUT", false) ? 1 : 0) + "";
        if (!MWUtils.equals(oldOp, newOp)) {
            if (!zkClock.setOption("~MustChoiceInOut=" + newOp)) {return false;}
        }
        
        oldOp = zkClock.getOption("WorkCode");
        newOp = (devInfo.getValue("ZK_CC_ENABLED", false) ? 1 : 0) + "";
        if (!MWUtils.equals(oldOp, newOp)) {
            if (!zkClock.setOption("WorkCode=" + newOp)) {return false;}
        }

        oldOp = zkClock.getOption("~WCFO");
        newOp = (devInfo.getValue("ZK_CC_ENABLED", false) ? 1 : 0) + "";
        if (!MWUtils.equals(oldOp, newOp)) {
            zkClock.setOption("~WCFO=" + newOp);
        }

        // ~ExtendFmt, DtFmt and AttState are always forced to 1, 4 and 0 regardless of the device
        // configuration.
        oldOp = zkClock.getOption("~ExtendFmt");
        newOp = "1";
        if (!MWUtils.equals(oldOp, newOp)) {
            if (!zkClock.setOption("~ExtendFmt=1")) {return false;}
        }
        
        oldOp = zkClock.getOption("DtFmt");
        newOp = "4";
        if (!MWUtils.equals(oldOp, newOp)) {
            if (!zkClock.setOption("DtFmt=4")) {return false;}
        }
        
        oldOp = zkClock.getOption("AttState");
        newOp = 0 + "";
        if (!MWUtils.equals(oldOp, newOp)) {
            if (!zkClock.setOption("AttState=" + newOp)) {return false;}
        }
        
        if (!zkClock.refreshData()) {return false;}
        if (!zkClock.refreshOptions()) {return false;}
		return true;
    }

    /**
     * Same pattern as uploadSettings: the timestamp is reset to -1 first so a failed upload makes
     * hasNewEmpInfo true next time.
     */
    protected boolean uploadEmployees() throws Exception {
        lastEmpsUploaded = -1L;
        boolean bUpOK = _uploadEmployees();
        if (bUpOK) {
            lastEmpsUploaded = System.currentTimeMillis();
        }
        return bUpOK;
    }
    
    /**
     * Uploads one employee by badge text. It passes no device user list, so the user record is
     * always sent instead of being skipped as unchanged. It returns false when no account owns the
     * badge.
     */
    protected boolean uploadEmployee(String badgeId) throws Exception {
        Account a = hpMW.getAccounts().findAccountByBadgeId(badgeId);
        if (a != null) {
            return uploadEmployee(null, a, badgeId, hpMW.isDebug());
        }
        return false;
    }
    
    /**
     * Brings one badge on the clock in line with an account. The ZKFingerPrints value holds
     * "finger=hexTemplate" entries joined by '&', the format backupUser writes. allUsers, when
     * given, is the device's current user list and lets an identical record be skipped.
     */
    protected boolean uploadEmployee(List<UserRecord> allUsers, Account a, String badge, boolean bDebug) throws Exception {
        String[] fps = MWUtils.splitString(a.getValue("ZKFingerPrints"), "&");
        int password = MWUtils.parseInt(a.getValue("ZKPassword"), -1);
        long cardNum = MWUtils.parseLong(a.getValue("ZKCardNum"), -1);
        // An account with no fingerprints, no positive password and no positive card number has no
        // way to punch. Its badge is removed from the clock, and that counts as success.
        if (fps.length == 0 && password <= 0 && cardNum <= 0) {
            zkClock.deleteUser(MWUtils.parseInt(badge, 0));
            return true;
        }

        String empName = a.getLastName();
        if (MWUtils.isBlank(empName)) {
            empName = "";
        }
        // Device names are exactly eight characters: "Montgomery" becomes "Montgome" and "Li"
        // becomes "Li" followed by six spaces.
        empName = MWUtils.removeInvalidChars(empName.trim());
        if (empName.length() > 8) {
            empName = empName.substring(0, 8);
        } else if (empName.length() < 8) {
            empName = MWUtils.rightPad(empName, 8, ' ');
        }

        UserRecord ur = new UserRecord();
        // A badge that is not a number becomes 0; the update still goes out, and only the log line
        // below reports it.
        ur.setBadgeId(MWUtils.parseInt(badge, 0));
        ur.setName(empName);
        ur.setCardNum(cardNum);
        ur.setPassword(a.getValue("ZKPassword"));
        // Authority is set only when ZKAuthority parses; otherwise the record keeps UserRecord's
        // own default.
        int securityLevel = MWUtils.parseInt(a.getValue("ZKAuthority"), -1);
        if (securityLevel != -1) {
            ur.setSecurityLevel(securityLevel);
        }

        // Any device record with the same information makes the user update unnecessary; the
        // fingerprint pass below still runs.
        boolean bFoundSameUser = false;
        if (allUsers != null) {
            for (int i = 0; i < allUsers.size(); i++) {
                UserRecord oldUR = allUsers.get(i);
                if (oldUR.isSameInfo(ur)) {
                    bFoundSameUser = true;
                    break;
                }
            }
        }
        if (!bFoundSameUser) {
            if (bDebug) {
                log("Sending User: " + ur.toString());
            }
            boolean bOK = zkClock.updateUser(ur);
            if (!bOK) {
                if (bDebug) {
                    log("Failed to updateUser: " + a.getId());
                }
                return false;
            } else {
                if (ur.getBadgeId() == 0) {
                    log("Failed to updateUser Badge=0): " + a.getId());
                } else {
                    if (bDebug) {
                        log("Done updateUser: " + a.getId());
                    }
                }
            }
        }
        boolean bOK = true;
        if (doesSupportFingerPrints()) {
            List<FingerPrint> fPrints = zkClock.getUserFingerPrints(ur.getBadgeId());
            // For each stored finger, the clock's template for the same finger number is compared
            // as a hex string. A match skips the upload. A missing or different template is
            // deleted and replaced.
            for (int i = 0; i < fps.length; i++) {
                String[] fp = MWUtils.splitString(fps[i], "=");
                int fingerNum = MWUtils.parseInt(fp[0], 0);
                String template = fp[1];
                boolean bUpload = true;
                for (int j = 0; (fPrints != null) && (j < fPrints.size());) {
                    FingerPrint print = fPrints.get(j);
                    if (print.getFinger() == fingerNum) {
                        String devTemplate = MWUtils.getHexString(print.getTemplate());
                        if (devTemplate.equals(template)) {
                            bUpload = false;
                        }
                        break;
                    }
                    j++;
                }
                if (bUpload) {
                    zkClock.deleteUserTemplate(ur.getBadgeId(), fingerNum);
                    bOK = zkClock.uploadUserFingerPrint(ur.getBadgeId(), fingerNum, MWUtils.getHexByteArray(template));
                    // The first failed fingerprint upload returns false at once, so the later
                    // fingers of this account are not attempted in this call.
                    if (!bOK) {
                        if (bDebug) {
                            log("Failed to uploadUserFingerPrint: " + a.getId() + ", fingerNum " + fingerNum + ", template " + template);
                        }
                        return false;
                    } else {
                        if (bDebug) {
                            log("Done uploadUserFingerPrint: " + a.getId() + ", fingerNum " + fingerNum + ", template " + template);
                        }
                    }
                }
            }
            return bOK;
        }
        return bOK;
    }

    /**
     * Always true here, so every fingerprint-related branch in this class runs.
     */
    public boolean doesSupportFingerPrints() {
        return true;
    }
    
    /**
     * Two phases. First, clock users matching no usable badge of the configured accounts are
     * deleted. Then the user list is re-read and each account's badges are pushed with
     * uploadEmployee. It returns true even when single users fail, so only an exception from the
     * clock makes uploadEmployees report failure.
     */
    protected boolean _uploadEmployees() throws Exception {
        MWDeviceInfo devInfo = getDevInfo();
        long[] aIds = getDevInfo().getAccounts();
        // A device with no account list reports success, so uploadEmployees records the time and
        // the upload is not retried until an account changes.
        if (aIds == null) {
            log("MW has no accounts configured to upload.");
            return true;
        }
        debug("Quering Users");
        List<UserRecord> allUsersOnZK = zkClock.queryUsers();
        List<UserRecord> usersToDeleteFromClock = new ArrayList<UserRecord>();
        if (allUsersOnZK != null) {
            debug("Device Has: " + allUsersOnZK.size() + " Users");
            for (int i = 0; i < allUsersOnZK.size(); i++) {
                UserRecord ur = allUsersOnZK.get(i);
                boolean bHasAccount = false;
                for (int j = 0; j < aIds.length; j++) {
                    Account a = hpMW.getAccounts().getAccount(aIds[j]);
                    if (a == null) {
                        // While an account is not loaded its badges are unknown, so no device
                        // user is deleted.
                        hpMW.needAccount(aIds[j]);
                        bHasAccount = true;
                        break;
                    }
                    // A badge counts only if this device uses that badge slot, it is an integer
                    // and it is below 0x10000 (65536); the upload phase applies the same filter,
                    // so both phases agree on which badges exist.
                    for (int iBadge = 0; iBadge < a.getBadgeCount(); iBadge++) {
                        if (!devInfo.isUseBadge(iBadge)) {
                            continue;
                        }
                        String sBadge = a.getBadgeId(iBadge);
                        if (sBadge == null || !MWUtils.isInteger(sBadge)) {
                            continue;
                        }
                        int badgeId = MWUtils.parseInt(sBadge, -1);
                        if (badgeId >= 0x10000) {
                            continue;
                        }
                        if (ur.getBadgeId() == badgeId) {
                            bHasAccount = true;
                            break;
                        }
                    }
                    if (bHasAccount) {
                        break;
                    }
                }
                if (!bHasAccount) {
                    usersToDeleteFromClock.add(ur);
                }
            }
        } else {
            debug("Device Has: 0 Users");
        }
        // Deletion results are only logged; a user that fails to delete stays on the clock until
        // the next full upload.
        for (int i = 0; i < usersToDeleteFromClock.size(); i++) {
            UserRecord ur = usersToDeleteFromClock.get(i);
            debug("Deleting User: " + ur.getBadgeId());
            if (zkClock.deleteUser(ur.getBadgeId())) {
                debug("Deleting User: " + ur.getBadgeId() + " OK");
            } else {
                debug("Deleting User: " + ur.getBadgeId() + " Retry");
            }
        }
        boolean bDebug = hpMW.isDebug();
        // Re-queried after the deletions so the unchanged-record check compares against the
        // clock's current state.
        List<UserRecord> allUsers = zkClock.queryUsers();
        for (int i = 0; i < aIds.length; i++) {
            Account a = hpMW.getAccounts().getAccount(aIds[i]);
            if (a == null) {
                hpMW.needAccount(aIds[i]);
                if (bDebug) {
                    log("Missing account: " + aIds[i]);
                }
                continue;
            }
            for (int iBadge = 0; iBadge < a.getBadgeCount(); iBadge++) {
                if (!devInfo.isUseBadge(iBadge)) {
                    continue;
                }
                String sBadge = a.getBadgeId(iBadge);
                if (sBadge == null || !MWUtils.isInteger(sBadge)) {
                    continue;
                }
                int badgeId = MWUtils.parseInt(sBadge, -1);
                if (badgeId >= 0x10000) {
                    continue;
                }
                debug("Uploading User: " + sBadge);
                // An account is pushed under its first usable badge that uploads successfully; a
                // failure moves on to the next badge, and success breaks out after a 500 ms pause
                // before the next account.
                if (uploadEmployee(allUsers, a, sBadge, bDebug)) {
                    debug("Uploading User: " + sBadge + " OK");
                    try {Thread.sleep(500);} catch (Exception e) {}
                    break;
                } else {
                    debug("Uploading User: " + sBadge + " Retry");
                }
            }
        }
        // Asks the clock to refresh its data after the batch of user changes.
        zkClock.refreshData();
        return true;
    }

    /**
     * Runs the settings and employee sync only when the schedule allows it. Afterwards bDoUpdate
     * stays true only if some part failed, so a failure is retried on the next loop pass while
     * success waits for the next scheduled time.
     */
    protected void doExtraUpload() throws Exception {
        checkIfCanUpdate();
        if (bDoUpdate) {
            boolean bSetDoUpdateTO = _doExtraUpload();
            setDoUpdate(bSetDoUpdateTO);
        }
    }
    
    /**
     * Settings and then employees are each tried up to three times; the result is true when either
     * still failed after its three attempts.
     */
    protected boolean _doExtraUpload() throws Exception {
        boolean bSetDoUpdateTO = false;
        if (hasNewSettings()) {
            log("Sending Settings To Device");
            boolean bOK = false;
            for (int i = 0; i < 3; i++) {
                if (uploadSettings()) {
                    log("Sending Settings To Device: OK");
                    bOK = true;
                    break;
                } else {
                    log("Sending Settings To Device: Try Again");
                }
            }
            if (!bOK) {
                bSetDoUpdateTO = true;
            }
        }
        
        if (hasNewEmpInfo()) {
            boolean bOK = false;
            for (int i = 0; i < 3; i++) {
                long[] aIds = getDevInfo().getAccounts();
                log("Sending New Employees To Device: " + (aIds == null ? 0 : aIds.length));
                if (uploadEmployees()) {
                    log("Sending New Employees To Device: OK");
                    bOK = true;
                    break;
                } else {
                    log("Sending New Employees To Device: Try Again");
                }
            }
            if (!bOK) {
                bSetDoUpdateTO = true;
            }
        }
        return bSetDoUpdateTO;
    }
    
    /**
     * Linear search by badge; returns null for a null list or when no record matches.
     */
    protected UserRecord getUserRecord(int badgeId, List<UserRecord> allUsers) {
        if (allUsers == null) {
            return null;
        }
        for(int i = 0; i < allUsers.size(); i++) {
            UserRecord ur = allUsers.get(i);
            if (ur.getBadgeId() == badgeId) {
                return ur;
            }
        }
        return null;
    }

    /**
     * Logs a table of all clock users with passwords masked as "*****", badge and card zero-padded
     * to 10 digits. It then backs up each user with operation 0, pausing 500 ms between users.
     */
    public void backupAllUsers() {
        List<UserRecord> allUsers = zkClock.queryUsers();
        if (allUsers == null) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("Users: \n");
        for (int i = 0; i < allUsers.size(); i++) {
            UserRecord ur = allUsers.get(i);
            sb.append(MWUtils.padLeft("" + ur.getBadgeId(), 10, '0'));
            sb.append('|').append(MWUtils.rightPad(ur.getName(), 10, ' '));
            sb.append('|').append("*****");
            sb.append('|').append(ur.getSecurityLevel());
            sb.append('|').append(MWUtils.padLeft("" + ur.getCardNum(), 10, '0'));
            sb.append('\n');
        }
        debug(sb.toString());
        for (int i = 0; i < allUsers.size(); i++) {
            UserRecord ur = allUsers.get(i);
            backupUser(allUsers, ur.getBadgeId(), 0);
            try {Thread.sleep(500);}catch(Exception e){}
        }
    }
    /**
     * Copies one clock user back to the server and the local account. The message carries badge,
     * authority, password, operation code, card number and, when present, the fingerprints in the
     * "finger=hex&finger=hex" form that uploadEmployee reads. A matching local account gets
     * ZKCardNum, ZKPassword and ZKAuthority overwritten and is saved.
     */
    public void backupUser(List<UserRecord> allUsers, int badgeId, int operation) {
        if (allUsers == null) {
            return;
        }
        UserRecord ur = getUserRecord(badgeId, allUsers);
        if (ur != null) {
            Message m = new Message(hpMW, "ZK_HERE_IS_ACCOUNT_INFO");
            m.addValue("BadgeId", "" + badgeId);
            m.addValue("Authority", "" + ur.getSecurityLevel());
            m.addValue("Password", ur.getPassword());
            m.addValue("Op", "" + operation);
            m.addValue("CardNum", "" + ur.getCardNum());
            Account a = hpMW.getAccounts().findAccountByBadgeId(badgeId + "");
            if (a != null) {
                a.addValue("ZKCardNum", ur.getCardNum() + "");
                a.addValue("ZKPassword", ur.getPassword() + "");
                a.addValue("ZKAuthority", ur.getSecurityLevel() + "");
                a.saveToFile();
            }
            if (doesSupportFingerPrints()) {
                List<FingerPrint> fp = zkClock.getUserFingerPrints(badgeId);
                StringBuffer sb = new StringBuffer();
                for (int j= 0; (fp != null) && (j < fp.size()); j++) {
                    FingerPrint print = fp.get(j);
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    sb.append(print.getFinger()).append('=');
                    sb.append(MWUtils.getHexString(print.getTemplate()));
                }
                if (sb.length() > 0) {
                    m.addValue("FingerPrints", sb.toString());
                }
            }
            // The log line masks the password; the message itself still carries it.
            log("Backup User: BadgeId=" + m.getValue("BadgeId")
                    + ", Authority=" + m.getValue("Authority")
                    + ", Password=***"
                    + ", Op=" + m.getValue("Op")
                    + ", CardNum=" + m.getValue("CardNum"));
            hpMW.sendMessage(m);
        }
    }
    
    /**
     * Scans the clock's operation log and backs up the user named in U1 for operation codes 6, 7
     * and 30, querying the user list once, lazily, on the first such entry. It returns the count
     * of all entries, so run clears the whole batch whenever it was non-empty.
     */
    public int processSuperLogs(List<OpRecord> allOps) {
        if (allOps == null) {
            return 0;
        }
        List<UserRecord> allUsers = null;
        int numOps = allOps.size();
        for (int i = 0; i < numOps; i++) {
            OpRecord op = allOps.get(i);
            int iOp = op.getOp();
            if ((iOp == 6) || (iOp == 6) || (iOp == 7) || (iOp == 30)) {
                if (allUsers == null) {
                    allUsers = zkClock.queryUsers();
                }
                backupUser(allUsers, op.getU1(), op.getOp());
            }
        }
        return numOps;
    }
    
    /**
     * Turns each clock punch into a DATA message and returns how many punches were sent, which run
     * uses to decide whether to clear them from the clock.
     */
    public int processTransactions(List<Punch> allPunches) {
        if (allPunches == null) {
            return 0;
        }
        MWDeviceInfo devInfo = getDevInfo();
        int numRecords = allPunches.size();
        for (int i = 0; i < numRecords; i++) {
            Punch punch = allPunches.get(i);
            String badgeId = punch.getBadgeId() + "";
            String timeStamp = punch.getTime();
            String msgType = "DATA";
            Message m = new Message(hpMW, msgType);
            // InOutType is "0" unless prompting is on, where device state 0 maps to "1" and 1 to
            // "2". An enabled work code above 0 overrides both with "3" and adds a Code field:
            // with ZK_CC_TYPE 1 and work code 42 the message carries Code1=42.
            String inOutType = "0";
            if (devInfo.getValue("ZK_PROMPT_IN_OUT", false)) {
                if (punch.getInOut() == 0) {
                    inOutType = "1";
                } else if (punch.getInOut() == 1) {
                    inOutType = "2";
                }
            }
            if (devInfo.getValue("ZK_CC_ENABLED", false) && punch.getWorkCode() > 0) {
                inOutType = "3";
                m.addValue("Code" + devInfo.getValue("ZK_CC_TYPE", 1), punch.getWorkCode() + "");
            }
            m.addValue("TZ", myTZ);
            m.addValue("DevID", zkClock.ip);
            m.addValue("DevType", devInfo.getType() + "");
            m.addValue("TerminalId", devInfo.getId() + "");
            m.addValue("PunchTime", timeStamp);
            m.addValue("BadgeId", badgeId);
            m.addValue("InOutType", inOutType);
            hpMW.sendMessage(m);
        }
        return numRecords;
    }

    
    
    
    
    protected SimpleDateFormat punchInFrmtr = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    
    /** Checks For Transactions, Updates Info */
    public void run() {
        log("Starting Service");
        MWDeviceInfo devInfo = getDevInfo();
        // ZK_CHECK_INTERVAL is in seconds: the default 1 gives a 1000 ms pause between idle
        // passes.
        long checkInterval = 1000 * devInfo.getValue("ZK_CHECK_INTERVAL", 1);
        long lastUpdateOfTime = -1;
        long lastUpdateOfDevInfo = -1;
        try {Thread.sleep(1000);} catch(Exception e) {error("", e);}
        debug("Setting Update Interval To: " + devInfo.getValue("ZK_CHECK_INTERVAL", 1));
        int numBadSessions = 0;
        while (isRunning() && !myThread.isInterrupted()) {
            try {
                boolean bHadMessage = false;
                // The time read before the session check serves as a request to the clock; its
                // result is discarded.
                zkClock.getTime();
                boolean bSessionOk = zkClock.getSession();
                
                debug("SessionOK: " + ((bSessionOk) ? "Yes":"No"));
                if (bSessionOk) {
                    numBadSessions = 0;
                } else {
                    numBadSessions++;
                    // After six session failures in a row the connection is rebuilt and the count
                    // starts over.
                    if (numBadSessions > 5) {
                        debug("Restarting Connection");
                        zkClock.connect();
                        numBadSessions = 0;
                    }
                }
                
                if (bSessionOk) {
                    
                    int[] counters = zkClock.getDeviceCounters();
                    if (counters != null) {
                        debug("# Of Punches: " + counters[ZKPunch.DEVICE_COUNTER_PUNCHES]  + ""); 
                        debug("# Of Employees: " + counters[ZKPunch.DEVICE_COUNTER_USERS] + "");
                        if (doesSupportFingerPrints()) {
                            debug("# Of Finger Prints: " + counters[ZKPunch.DEVICE_COUNTER_NUM_FINGER_PRINTS] + "");
                        }
                        debug("# Of Attention Logs: " + counters[ZKPunch.DEVICE_COUNTER_NUM_SUPER_LOG] + "");
                        debug("Max # Of Employees: " + counters[ZKPunch.DEVICE_COUNTER_CAPACITY_USER] + "");
                        debug("Max # Of Punches: " + counters[ZKPunch.DEVICE_COUNTER_CAPACITY_LOG] + "");
                    }
                    
                    getDevInfo().setLastTimeConnectedToTerminal(System.currentTimeMillis());
        
                    // Punches take priority over the operation log; logs are read only on a pass
                    // with no punches. Each batch is cleared from the clock only after processing
                    // returned a count above 0.
                    if ((counters != null) && (counters[ZKPunch.DEVICE_COUNTER_PUNCHES] > 0)) {
                        List<Punch> allPunches = zkClock.queryAttentionLogs(false, true);
                        int numTrans = processTransactions(allPunches);
                        if (numTrans > 0) {
                            zkClock.clearAttentionLogs(allPunches);
                        }
                        bHadMessage = numTrans > 0;
                    } else if ((counters != null) && (counters[ZKPunch.DEVICE_COUNTER_NUM_SUPER_LOG] > 0)) {
                        List<OpRecord> allSuperLogs = zkClock.queryOps(false);
                        int numSuperLogs = processSuperLogs(allSuperLogs);
                        if (numSuperLogs > 0) {
                            zkClock.clearOps(allSuperLogs);
                        }
                        bHadMessage = numSuperLogs > 0;
                    }
                    // A pass that handled punches or logs skips uploads, time sync, backups and
                    // the sleep, so the next pass starts at once and keeps draining the clock.
                    if ((isRunning()) && (!bHadMessage)) {
                        debug("Do Extra Upload");
                        doExtraUpload();
                    }
                    
                    // Clock time is pushed at most once every 5 minutes (300,000 ms);
                    // lastUpdateOfTime starts at -1 so the first idle pass syncs straight away.
                    if ((isRunning()) && (!bHadMessage) && ((System.currentTimeMillis() - lastUpdateOfTime) > (5 * 60 * 1000))) {
                        zkClock.hereIsTime(myTZ);
                        lastUpdateOfTime = System.currentTimeMillis();
                    }
                    if ((isRunning()) && (!bHadMessage)) {
                        TimeZone tz = TimeZone.getTimeZone(myTZ);
                        Calendar c = Calendar.getInstance(tz);
                        // Between 00:00 and 04:59 in the device's time zone a status log and full
                        // user backup run. The 20-hour gap (72,000,000 ms) limits this to once per
                        // night.
                        if ((c.get(Calendar.HOUR_OF_DAY) >= 0) && (c.get(Calendar.HOUR_OF_DAY) <= 4)) {
                            if ((System.currentTimeMillis() - lastUpdateOfDevInfo) > (20 * 60 * 1000 * 60)) {
                                lastUpdateOfDevInfo = System.currentTimeMillis();
                                getStatus();
                                backupAllUsers();
                            }
                        }
                    }
                    if ((isRunning()) && (!bHadMessage)) {
                        debug("Sleeping: " + checkInterval);
                        Thread.sleep(checkInterval);
                    }
                } else {
                    // With no session the clock is asked to enable itself and the loop waits 15
                    // seconds before trying again.
                    zkClock.enableDevice();
                    Thread.sleep(1000 * 15);
                }
            } catch (IOException e) {
                error("Could not read ZK ", e);
                try {
                    if (isRunning()) {
                        debug("Sleeping: " + checkInterval);
                        Thread.sleep(checkInterval);
                    }
                } catch (Exception ex) {}
            } catch (Exception e) {
                error("General ZK Read error ", e);
                try {
                    if (isRunning()) {
                        debug("Sleeping: " + checkInterval);
                        Thread.sleep(checkInterval);
                    }
                } catch (Exception ex) {}
            }
        }
        log("Service Stopped");
        zkClock.disconnect();
        bServiceStoped = true;
    }

    /**
     * Cleared by stopRunning; volatile because run reads it on the worker thread.
     */
    protected volatile boolean bRunning = true;
    /**
     * Set by run as its last step; stopRunning polls it to know the worker has finished.
     */
    protected volatile boolean bServiceStoped = false;
    public boolean isRunning() {
        return bRunning;
    }
    protected Object LOCK = new Object();
    
    /**
     * Clears the run flag, disconnects and interrupts the worker to break any sleep or blocking
     * read. It then polls every 100 ms for up to 1000 rounds, about 100 seconds, for run to
     * finish, and logs an error if it never does.
     */
    public void stopRunning() {
        log("Stopping Service");
        bRunning = false;
        zkClock.disconnect();
        if (myThread != null) {
            myThread.interrupt();
        }
        int realityCheck = 0;
        do {
            if (bServiceStoped) {
                zkClock.disconnect();
                return;
            }
            // Wakes any thread waiting on LOCK on each round of the wait.
            synchronized (LOCK) {
                LOCK.notify();
            }
            if (!bServiceStoped) {
                realityCheck++;
                try {
                    Thread.sleep(100);
                } catch (Exception e) {error("", e);}
            
            }
        } while(realityCheck != 1000);
        error("Could not stop");
    }
    
    
    //Beging Dialing Info
    // "ZK_UPDATE_TIMES" holds HH:MM times of day separated by , ; | or space
    protected boolean bDoUpdate = false; 
    /**
     * Synchronized so the flag written by checkIfCanUpdate and doExtraUpload is updated under the
     * instance lock.
     */
    protected synchronized void setDoUpdate(boolean b) {
        bDoUpdate = b; 
    }
    
    /**
     * Time up to which scheduled update slots have been consumed; it starts at construction, so
     * slots earlier that day do not fire.
     */
    protected long checkIfCanUpdate_lastTime = System.currentTimeMillis();
    /**
     * With no ZK_UPDATE_TIMES configured, updates are always allowed. Otherwise a slot fires when
     * today's HH:MM for it falls after the last consumed time and no later than now, rounded down
     * to the minute. With the last time at 00:59 and now at 01:01:40, slot "01:00" fires and
     * becomes the new last time, so it does not fire again that day.
     */
    public void checkIfCanUpdate() {
        MWDeviceInfo devInfo = getDevInfo();
        String dt = devInfo.getValue("ZK_UPDATE_TIMES", "");
        if (MWUtils.isBlank(dt)) {
            setDoUpdate(true);
            return;
        }
        // check time
        TimeZone tz = TimeZone.getTimeZone(myTZ);
        java.util.Calendar c = java.util.Calendar.getInstance(tz);
        long now = c.getTimeInMillis();
        now = now - (now % (60*1000));
        
        // While an update is still pending (a retry after failure), the consumed time keeps
        // advancing, so slots passed during the retry are not queued again.
        if (bDoUpdate) {
            checkIfCanUpdate_lastTime = now;
            return;
        }
        
        String[] dialTimes = MWUtils.splitString(dt, ",;| ");
        if (dialTimes.length == 0) {
            // A value made only of separators yields no times and falls back to a single slot at
            // 01:01.
            dialTimes = new String[]{"01:01"};
        }
        for (int i = 0; i < dialTimes.length; i++) {
            // The parsed value is treated as milliseconds since midnight and split into hour and
            // minute on today's date in the device's time zone.
            int timeOfDayMS = MWUtils.parseDayTimeInMS(dialTimes[i], true);
            c.set(Calendar.HOUR_OF_DAY, (timeOfDayMS / (60 * 60 * 1000)));
            c.set(Calendar.MINUTE, ((timeOfDayMS % (60 * 60 * 1000)) / (60 * 1000)));
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            if ((c.getTimeInMillis() > checkIfCanUpdate_lastTime) && (c.getTimeInMillis() <= now)) {
                checkIfCanUpdate_lastTime = c.getTimeInMillis();
                setDoUpdate(true);
                return;
            }
        }
    }
    //End Dialing Info
}
