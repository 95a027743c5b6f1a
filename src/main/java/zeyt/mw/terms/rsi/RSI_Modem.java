/*
 * Connects middleware to one hand-punch terminal through an RSIPunchModem and keeps the two in
 * step. init must run first: it checks the time zone, builds the modem link from the device
 * settings and starts two threads. One thread checks every 10 seconds whether a scheduled dial
 * time has passed. The other wakes every 30 seconds and runs a full update while the shared
 * volatile bDoUpdate flag is set. A full update reads punch logs and forwards them to the server,
 * pushes employee hand templates, bells and time, and sends status, setup and user backups back as
 * messages.
 */
package zeyt.mw.terms.rsi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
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
import zeyt.mw.StatusConsumer;
import zeyt.util.StringUtils;
import zeyt.util.Util;

public class RSI_Modem implements Runnable, MWDevice {
  protected Thread myThread;
  protected Thread myCheckDialThread;
  protected MWDeviceInfo cached_devInfo;
  /**
   * Prefers the live record held by hpMW and falls back to the copy kept by init, so init must
   * have run or cached_devInfo is null.
   */
  @Override
  public MWDeviceInfo getDevInfo() {
     MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(cached_devInfo.getId());
     if (_devInfo == null) { _devInfo = cached_devInfo; }
     
     return _devInfo;
  }
  protected HandPunchMW hpMW = null;
  protected MWLogger mwLog = null;
  protected MWPreferences mwPrefs = null;
  protected boolean bUseBadgeInsteadOfEmployeeId = false;
  protected RSIPunchModem hp;
  protected String myTZ = "ZZZ";
  @Override
  public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
    cached_devInfo = _devInfo;
    hpMW = _hpMW;
    mwLog = _mwLog;
    mwPrefs = _mwPrefs;
    debug("Starting Device");
    myTZ = _devInfo.getTimeZone();
    // TimeZone.getTimeZone never returns null and yields GMT for an unrecognised ID, so a result
    // of GMT for a name other than "GMT" means the name was rejected (for example "Foo/Bar").
    TimeZone tz = TimeZone.getTimeZone(myTZ);
    if (tz == null || ("GMT".equals(tz.getID()) && !"GMT".equals(myTZ))) {
      error("Invalid Time Zone: |" + myTZ + "|");
      return false;
    }

    bUseBadgeInsteadOfEmployeeId = _devInfo.getValue("RSI_USE_BADGE", false);
    // Reader id defaults to 1 and baud rate to 9600; phone, port and modem init string default to
    // empty.
    hp = new RSIPunchModem(mwLog,
      _devInfo.getId() + "",
      _devInfo.getValue("RSI_READER_ID", 1),
      _devInfo.getValue("RSI_PHONE", ""),
      _devInfo.getValue("RSI_COM", ""),
      _devInfo.getValue("RSI_MODEM_INIT", ""),
      _devInfo.getValue("RSI_BAUD", 9600)
    );

    myThread = new Thread(this);
    myThread.setName("HandPunchConnection: " + _devInfo.getId());
    myThread.start();
    // Sets bDoUpdate when a dial time has passed; the updater thread then performs the call.
    myCheckDialThread = new Thread() {
      @Override
      public void run() {
        while(isRunning() && !isInterrupted()) {
          checkIfShouldDial();
          try{sleep(10000); } catch(Exception ee) {}
        }
      }
    }; myCheckDialThread.start();
    return true;
  }

  protected boolean bRunning = true;

  protected boolean bExternalMessage = false;

  public boolean isRunning() { return bRunning; }
  @Override
  public void stopRunning() {
    debug("Stopping Device");
    bRunning = false;
    if (myThread != null) { myThread.interrupt(); }
    if (myCheckDialThread != null) { myCheckDialThread.interrupt(); }
  }


  /**
   * Two nulls count as equal and one null as unequal; otherwise lengths and then bytes are
   * compared in order.
   */
  public boolean isEquals(byte[] b1, byte[] b2) {
    if (b1 == null && b2 == null) { return true; }
    if (b1 == null || b2 == null) { return false; }
    if (b1.length != b2.length) { return false; }

    for (int i = 0; i < b2.length; i++) {
      if (b1[i] != b2[i]) { return false; }
    }

    return true;
  }


  /**
   * Leading zeros are stripped first, because terminal ids may be zero padded; the lookup is by
   * badge or employee id according to RSI_USE_BADGE.
   */
  public Account findAccount(String idToUse) {
    idToUse = MWUtils.removePrecedingZeros(idToUse);
    if (bUseBadgeInsteadOfEmployeeId) {
      return hpMW.getAccounts().findAccountByBadgeId(idToUse);
    } else {
      return hpMW.getAccounts().findAccountByEmployeeId(idToUse);
    }
  }

  /**
   * Writes only when the middleware is in debug mode.
   */
  public void debug(String msg) {
    if (hpMW.isDebug()) { log(msg); }
  }

  public void log(String msg) {
    MWDeviceInfo devInfo = getDevInfo();
    mwLog.log("RSI-" + devInfo.getName(), msg);
  }

  public void error(String msg) {
    MWDeviceInfo devInfo = getDevInfo();
    mwLog.error("RSI-" + devInfo.getName(), msg);
  }

  public void error(String msg, Exception e) {
    MWDeviceInfo devInfo = getDevInfo();
    mwLog.error("RSI-" + devInfo.getName(), msg, e);
  }


  /**
   * Returns true when the terminal already holds the template, when the template is an all-zero
   * marker (the employee is then removed), or when the template is unusable. Returns false only
   * for a blank id, a missing template, a terminal error or an exception, and uploadEmployees
   * retries only those false cases.
   */
  public boolean updateEmployee(Account a, boolean bForce) {
    String idToUse = a.getEmployeeId();
    if (bUseBadgeInsteadOfEmployeeId) { idToUse = a.getBadgeId(); }
    if (MWUtils.isBlank(idToUse)) { return false; }
    // An all-zero hex template is treated as a request to delete the employee from the terminal.
    if (a.getHandTemplate() != null
      && Util.equals(StringUtils.getHexString(a.getHandTemplateAsBytes()), "000000000000000000")) {
      log("Removing Emplyee From Device (000000000000000000) AccountId#" + a.getId() + ", Id=" + idToUse);
      removeEmployee(idToUse); return true; // same as removing the employee
    }

    try {
      byte[] handTemplate = a.getHandTemplateAsBytes();
      if (handTemplate == null || handTemplate.length == 0) { return false; }


      RSIUserRecord ur = null; // maybe it is on the HandPunch?
      // test to see if we have it already on the terminal?
      RSIResponse hpRespUD = hp.rsiSendUserRecord(idToUse);
      // With bForce set the record read from the terminal is ignored and the upload always
      // happens.
      if (!bForce && hpRespUD instanceof RSIResponseUserRecord) {
        ur = ((RSIResponseUserRecord)hpRespUD).getUserRecord();
        // A stored record counts only if authority, time zone and threshold are all non-negative
        // and its zero-stripped id matches the one asked for.
        if (ur.getAuthorityLevel() >= 0 && ur.getTimeZone() >= 0 && ur.getRejectThreshold() >= 0) {
          if (MWUtils.equals(MWUtils.removePrecedingZeros(ur.getEmployeeId()), idToUse)) {
            debug("Previously Stored User Data");
            debug(ur.toString());

            if (isEquals(handTemplate, ur.getTemplate())) {
              return true; // the template is equal, so we should be OK already
            }
          } else { ur = null; } // we queried a different employeeId from the one we are looking for
        }
      }
      // we could not find the user in the previous checks
      if (ur != null && MWUtils.isBlank(MWUtils.removePrecedingZeros(ur.getEmployeeId()))) {
        debug("User Does Not Exists: " + idToUse);
        ur = null; // not a valid id, so lets wipe it out
      }
      debug("Checking if update is required: " + idToUse + ", " + ur);
      if (ur == null) { ur = new RSIUserRecord(); }
      ur.setTemplate(handTemplate);
      ur.setEmployeeId(idToUse);
      // Byte 8 being zero marks an incomplete template, as isValidTemplate also logs; a template
      // shorter than nine bytes throws here and ends in the catch with false.
      if (handTemplate[8] == 0) {
        return true;// because there was no error, but the template is not good
      }

      // Account values override the terminal's settings only when they parse to zero or more; for
      // example RSIAuthority "2" sets 2, while a missing value parses to -1 and keeps the current
      // level.
      if (MWUtils.parseInt(a.getValue("RSIAuthority"), -1) >= 0) {
        ur.setAuthorityLevel(MWUtils.parseInt(a.getValue("RSIAuthority"), 0));
      }
      if (MWUtils.parseInt(a.getValue("RSIRejectTH"), -1) >= 0) {
        ur.setRejectThreshold(MWUtils.parseInt(a.getValue("RSIRejectTH"), 0));
      }
      if (MWUtils.parseInt(a.getValue("RSITimeZone"), -1) >= 0) {
        ur.setTimeZone(MWUtils.parseInt(a.getValue("RSITimeZone"), 0));
      }
      // Any field still negative, such as on a fresh record, falls back to 0 before sending.
      if (ur.getAuthorityLevel() < 0) { ur.setAuthorityLevel(0); }
      if (ur.getRejectThreshold() < 0) { ur.setRejectThreshold(0); }
      if (ur.getTimeZone() < 0) { ur.setTimeZone(0); }


      if (ur.getTemplate() == null) {
        debug("Invalid Template: " + ur.toString());
        return true;// because there was no error, but the template is not good
      }
      if (ur.getTemplate()[8] == 0) {
        debug("Incomplete Template: " + ur.toString());
        return true;// because there was no error, but the template is not good
      }


      RSIResponse hpResp = hp.rsiHereIsUserRecord(ur);
      if (hpResp.isError()) {
        error("Could not update user: " + idToUse + " (" + hpResp.toString() + ")");
        return false;
      }
      log("Updated Employee Template: " + idToUse);
      return true;
    } catch (Exception e) {
      error("Could not update user: " + idToUse, e);
    }
    return false;
  }

  /**
   * Errors are logged and swallowed, so callers cannot tell whether the removal succeeded.
   */
  public void removeEmployee(String idToUse) {
    // now lets remove the user (if the user exists)
    try {
      hp.rsiRemoveUserRecord(idToUse);
      log("Removed Employee: " + idToUse);
      return;
    } catch (Exception e) {
      error("Could not remove: " + idToUse, e);
    }
  }
  /**
   * Returns null on an error or a response type other than the reader-info one; otherwise logs it
   * and sends its parsed bytes as hex to the server, tagged with the terminal id.
   */
  protected RSIReaderInfo getStatus() throws Exception {
    RSIResponse hpResp = hp.rsiSendReaderInfo();
    if (hpResp.isError()) { return null; }
    if (hpResp.getType() != 83) { return null; }

    RSIReaderInfo rsiReaderInfo = (RSIReaderInfo)hpResp; // we read the reader intelligence

    log(rsiReaderInfo.toString());

    Message m = new Message(hpMW, "RSI_HERE_IS_STATUS");
    m.addValue("RSI_TerminalId", getDevInfo().getId() + "");
    m.addValue("RSI_Status", MWUtils.getHexString(rsiReaderInfo.getParsedData()));
    hpMW.sendMessage(m);

    return rsiReaderInfo;
  }

  /**
   * Same pattern as getStatus, for the setup data response.
   */
  protected RSISetupData getSetupData() throws Exception {
    RSIResponse hpResp = hp.rsiSendSetup();
    if (hpResp.isError()) { return null; }
    if (hpResp.getType() != 57) { return null; }

    RSISetupData rsSetupData = (RSISetupData)hpResp;
    log(rsSetupData.toString());

    Message m = new Message(hpMW, "RSI_HERE_IS_SETUP_DATA");
    m.addValue("RSI_TerminalId", getDevInfo().getId() + "");
    m.addValue("RSI_SetupData", MWUtils.getHexString(rsSetupData.getParsedData()));
    hpMW.sendMessage(m);

    return rsSetupData;
  }

  /**
   * Same pattern as getStatus, for the extended setup response.
   */
  protected RSIExtSetupData getExtSetupData() throws Exception {
    RSIResponse hpResp = hp.rsiSendExtSetup();
    if (hpResp.isError()) { return null; }
    if (hpResp.getType() != 65) { return null; }

    RSIExtSetupData rsSetupData = (RSIExtSetupData)hpResp;
    log(rsSetupData.toString());

    Message m = new Message(hpMW, "RSI_HERE_IS_EXT_SETUP_DATA");
    m.addValue("RSI_TerminalId", getDevInfo().getId() + "");
    m.addValue("RSI_ExtSetupData", MWUtils.getHexString(rsSetupData.getParsedData()));
    hpMW.sendMessage(m);

    return rsSetupData;
  }

  protected boolean isValidTemplate(RSIUserRecord ur) {
    if (ur.getTemplate() == null) {
      debug("Invalid Template: " + ur.toString());
      return false;
    }
    if (ur.getTemplate()[8] == 0) {
      debug("Incomplete Template: " + ur.toString());
      return false;
    }

    return true;
  }

  /**
   * Forwards a terminal's template and settings to the server only when the template is complete
   * and the id maps to a known account.
   */
  protected void sendUserToServer(RSIUserRecord ur) {
    if (!isValidTemplate(ur)) { return; }
    Account a = findAccount(ur.getEmployeeId());
    if (a == null) { return; }
    debug("Sending Employee To Server");
    debug(ur.toString());

    Message m = new Message(hpMW, "RSI_HERE_IS_ACCOUNT_INFO");
    m.addValue("RSI_AccountId", a.getId() + "");
    m.addValue("RSI_HandTemplate", ur.getTemplate());
    m.addValue("RSI_TZ", ur.getTimeZone() + "");

    m.addValue("RSI_Authority", ur.getAuthorityLevel() + "");
    m.addValue("RSI_RejectTH", ur.getRejectThreshold() + "");

    hpMW.sendMessage(m);
  }

  /**
   * Width in characters of one user record inside a data bank string; backupUsers slices banks by
   * it.
   */
  protected int getUserRecordSize() {
    return 32;
  }

  /**
   * Puts the terminal in idle mode and reads up to 1000 banks, stopping at the first empty one;
   * any error or wrong response type returns null. The finally block resumes the terminal on every
   * path.
   */
  protected String backupUsers() throws Exception {
    try {
      RSIResponse hpResp = hp.rsiEnterIdleMode();
      if (hpResp.isError()) { return null; }

      List<RSIUserDataBank> dataBanks = new ArrayList<RSIUserDataBank>();
      for (int i = 0; i < 1000; i++) {
        hpResp = hp.rsiSendDataBank(i);
        if (hpResp.isError()) { return null; }
        if (hpResp.getType() != 54) { return null; }

        RSIUserDataBank rsDB = (RSIUserDataBank)hpResp;
        log(rsDB.toString());
        if (rsDB.isEmpty()) { break; }

        dataBanks.add(rsDB);
      }
      StringBuffer sbData = new StringBuffer();
      for (int i = 0; i < dataBanks.size(); i++) {
        RSIUserDataBank rsDB = dataBanks.get(i);
        String dataBank = rsDB.getBankAsString();
        // split the data bank into one line per user record
        for (int j = 0; j < dataBank.length()/getUserRecordSize(); j++) {
          sbData.append(dataBank.substring(j*getUserRecordSize(), (j+1)*getUserRecordSize())).append("\n");
        }
      }

      String dataBank = sbData.toString();
      log("DataBank:\n" + dataBank);

      Message m = new Message(hpMW, "RSI_HERE_IS_DATA_BANK");
      m.addValue("RSI_TerminalId", getDevInfo().getId() + "");
      m.addValue("RSI_DataBank", dataBank);
      hpMW.sendMessage(m);


      return dataBank;
    } catch (Exception e) {
      error("", e);
    } finally {
      hp.rsiResume();
    }
    return null;
  }

  /**
   * Standard output is read to its end before waitFor, so the call returns only after the process
   * closes its output; on failure whatever was read so far is returned.
   */
  protected String doCMD(String cmd) {
    StringBuffer outputSB = new StringBuffer();
    Process p = null;
    BufferedReader r = null;
    try {
      p = Runtime.getRuntime().exec(cmd);

      r = new BufferedReader(new InputStreamReader(p.getInputStream()));
      String l = "";
      while((l = r.readLine()) != null) {
        outputSB.append(l).append("\n");
      }
      p.waitFor();
    } catch (Exception e) { error("", e); }
    finally {
      if (r != null) { try { r.close(); } catch (Exception e) { } }
      if (p != null) {
        try { p.getErrorStream().close(); } catch (Exception e) { }
        try { p.getOutputStream().close(); } catch (Exception e) { }
        p.destroy();
      }
    }

    return outputSB.toString();
  }
  public RSIUserRecord getUserRecord(String id) throws Exception {
    RSIResponse hpRespUD = hp.rsiSendUserRecord(id);
    if (hpRespUD instanceof RSIResponseUserRecord) {
      RSIUserRecord ur = ((RSIResponseUserRecord)hpRespUD).getUserRecord();
      if (ur != null) { log(ur.toString()); sendUserToServer(ur); }
      return ur;
    }

    return null;
  }
  @Override
  public Object sendMessage(String messageType, String data) {
    bExternalMessage = true;
    MWDeviceInfo devInfo = getDevInfo();
    try {

      Object valueToReturn = null;

      log("Sending RSI Message: " +  messageType + "");
      try {
        if ("FULL_UPDATE".equals(messageType)) {
          // Only raises the flag; the updater thread performs the update on its next 30-second
          // wake-up.
          setDoUpdate(true);
        } else if ("PING".equals(messageType)) {
          // The command is the tool name followed by the RSI_IP setting, and its output goes to
          // the device log.
          String s = "ping " + devInfo.getValue("RSI_IP",  "");
          log(s);
          log(doCMD(s));
        } else if ("TRACERT".equals(messageType)) {
          String s = "tracert " + devInfo.getValue("RSI_IP", "");
          log(s);
          log(doCMD(s));
        }

        log("RSI Message SENT: " +  messageType + "");
      } catch (Exception e) {
        error("Could not send message: " + messageType, e);
      }

      return valueToReturn;
    } finally {
      bExternalMessage = false;
    }

  }

  protected long lastEmpsUploaded = -1;
  /**
   * -1 means nothing has been uploaded yet, so the answer is true. Missing accounts are requested
   * from the middleware and skipped, so they cannot trigger an upload until they arrive.
   */
  protected boolean hasNewEmpInfo() {
    if (lastEmpsUploaded == -1) { return true; }
    MWDeviceInfo devInfo = getDevInfo();
    long[] aIds = devInfo.getAccounts();
    if (aIds == null) { return false; }

    for (int i = 0; i < aIds.length; i++) {
      Account a = hpMW.getAccounts().getAccount(aIds[i]);
      if (a == null) { hpMW.needAccount(aIds[i]); } // lets get the account
      else if (a.getLastUpdated() > lastEmpsUploaded) { return true; }
    }

    return false;
  }

  protected void uploadEmployees() {
    // The time is stamped before uploading, so accounts changed during the upload will look new on
    // the next check.
    lastEmpsUploaded = System.currentTimeMillis();
    MWDeviceInfo devInfo = getDevInfo();

    long[] aIds = devInfo.getAccounts();
    if (aIds == null) { return; }
    log("Sending New Employees: # Accounts: " + aIds.length);
    // A first pass requests all missing accounts; the second pass then uploads only those already
    // loaded.
    for (int i = 0; i < aIds.length; i++) {
      Account a = hpMW.getAccounts().getAccount(aIds[i]);
      if (a == null) { hpMW.needAccount(aIds[i]); } // lets get the account
    }
    for (int i = 0; i < aIds.length; i++) {
      Account a = hpMW.getAccounts().getAccount(aIds[i]);
      if (a == null) { continue; }
      byte[] handTemplate = a.getHandTemplateAsBytes();
      if (handTemplate == null || handTemplate.length == 0) { continue; }
      int numTries = 0;
      // Each account gets at most five attempts 300 ms apart; an interrupted sleep logs and gives
      // up on that account.
      while (numTries < 5) {
        boolean bOK = updateEmployee(a, false);
        if (bOK) {
          break; // did work. go to the next employee;
        } else { // did not work
          try { Thread.sleep(300); numTries++; } catch (Exception e) { error("", e); break; } // wait a little before retrying

        }
      }
    }
  }

  protected boolean equals(RSIResponseDataLog dL1, RSIResponseDataLog dL2) {
    byte[] d1 = dL1.getParsedData();
    byte[] d2 = dL2.getParsedData();
    return MWUtils.equals(d1, d2);
  }




  protected void setStatus(StatusConsumer sc, String s) {
    if (sc != null) { sc.setStatus(s); }
  }

  /**
   * Wrapper for the updater thread: exceptions are dropped and the modem is always disconnected,
   * whether or not the update finished.
   */
  protected void _doFullUpdate() {
    try {
      doFullUpdate(null);
    } catch (Exception e) {
    } finally {
      hp.disconnect(null);
    }

  }
  /**
   * bDoUpdate is cleared only when every step succeeds; a failed connect or any exception leaves
   * it set, so run counts the attempt as failed.
   */
  protected void doFullUpdate(StatusConsumer sc) {
    MWDeviceInfo devInfo = getDevInfo();

    try {
      boolean bConnected = hp.connect(sc);
      if (!bConnected) { error("Could not connect"); return; }

      setStatus(sc, "Reading Punches");

      boolean bSendPrev = true;
      int numProblemTries = 0;
      int numEmptyRecords = 0;
      // The loop ends after five problems in total (CRC errors, log errors or wrong responses), or
      // after two format-0 records in a row.
      while(numProblemTries < 5) {
        RSIResponse rsiCRCResp = hp.rsiSendStatusCRC();
        if (rsiCRCResp.isError()) {
          debug("CRC Check Error: " + rsiCRCResp.rv);
          numProblemTries++;
          continue;
        }


        // bSendPrev is true for the first request and after any failed or unexpected response, and
        // false once a good data log arrives.
        RSIResponse hpResp = hp.rsiGetDataLogElement(bSendPrev);
        if (hpResp.isError()) {
          error("Could Not Get Data Log: " + hpResp.toString());
          bSendPrev = true;
          numProblemTries++;
          continue;
        } else {
          // we successfully fetched a data log
          getDevInfo().setLastTimeConnectedToTerminal(System.currentTimeMillis());
        }
        if (!(hpResp instanceof RSIResponseDataLog)) {
          bSendPrev = true;
          error("Invalid Data Log: " + hpResp.toString());
          numProblemTries++;
          continue;
        }
        bSendPrev = false;

        RSIResponseDataLog hpDataLog = (RSIResponseDataLog)hpResp;
        // A single format-0 record is tolerated and the next element is read; a second one in a
        // row ends reading, and any other format resets the count.
        if (hpDataLog.getFormat() == 0) { // record 0 means we have read all the records data
          numEmptyRecords++;
          if (numEmptyRecords > 1) { break; } // lets avoid infite loops!

          continue;
        } else { numEmptyRecords = 0; }
        log(hpDataLog.toString());


        // Formats 7 and 15 become punch messages for the server; the terminal's user record for
        // that id is then fetched and forwarded as well.
        if (hpDataLog.getFormat() == 7 ||
            hpDataLog.getFormat() == 15) {
          MessageDataLog m = new MessageDataLog(hpMW, hpDataLog);
          m.addValue("TZ", myTZ);
          m.addValue("HandPunchId", devInfo.getId() + "");
          m.addValue("DevID", hp.phone);
          m.addValue("DevType",	devInfo.getType() + "");
          m.addValue("TerminalId", devInfo.getId() + "");
          if (bUseBadgeInsteadOfEmployeeId) {
            m.addValue("BadgeId", hpDataLog.getEmployeeId());
          } else {
            m.addValue("EmployeeId", hpDataLog.getEmployeeId());
          }
          // RSI_CC_TYPE is one-based while the message carries a zero-based index: the default 1
          // is sent as 0.
          int ccTreeIndx = devInfo.getValue("RSI_CC_TYPE", 1); ccTreeIndx--;
          m.addValue("CostTreeIndex", ccTreeIndx + "");
          hpMW.sendMessage(m);

          RSIResponse hpRespUD = hp.rsiSendUserRecord(hpDataLog.getEmployeeId());
          if (hpRespUD instanceof RSIResponseUserRecord) {
            sendUserToServer(((RSIResponseUserRecord)hpRespUD).getUserRecord());
          }
        } else if (hpDataLog.getFormat() == 1) {
          RSIResponse hpRespUD = hp.rsiSendUserRecord(hpDataLog.getEmployeeId());
          if (hpRespUD instanceof RSIResponseUserRecord) {
            sendUserToServer(((RSIResponseUserRecord)hpRespUD).getUserRecord());
          }
        } else if (hpDataLog.getFormat() == 3) {
          debug("Unknown Identity: Fetching record");
          RSIResponse hpRespUD = hp.rsiSendLastUserRecord(hpDataLog.getEmployeeId());
          if (hpRespUD instanceof RSIResponseUserRecord) {
            debug("Unknown Identity: Record Fetched");
            debug(((RSIResponseUserRecord)hpRespUD).getUserRecord().toString());
          }
        }
      } // while loop


      setStatus(sc, "Uploading Employees");
      // Template sync and user backup both default to on when the setting is absent.
      if (getDevInfo().getValue("RSI_SYNC_HAND_TEMPLATES", true)) { // default true!!!
        uploadEmployees();
      } else { setStatus(sc, "Uploading Employees: Sync Not Enabled"); }
      if (!MWUtils.isBlank(devInfo.getValue("RSI_BELLS", ""))) {
        setStatus(sc, "Uploading Bells");
        hp.rsiHereIsBellScheduleTable(devInfo.getValue("RSI_BELLS", ""));
      }
      setStatus(sc, "Updating Time");
      hp.rsiHereIsTime(myTZ);

      setStatus(sc, "Saving Status");
      getStatus();

      setStatus(sc, "Saving Setup Information");
      getSetupData();

      if (devInfo.getValue("RSI_BACKUP_HAND_TEMPLATES", true)) { // default true!
        setStatus(sc, "Saving Users");
        backupUsers();
      }

      setStatus(sc, "Saving Extended Setup Information");
      getExtSetupData();

      log("Resuming #1: " + hp.rsiResume());
      log("Resuming #2: " + hp.rsiResume());
      log("Resuming #3: " + hp.rsiResume());
      setStatus(sc, "Full Update Completed");
      setDoUpdate(false);

    } catch (Exception e) {
      error("Problem communicating with HP", e);
      hp.disconnect(sc);
    }
  }

  public boolean connect(StatusConsumer sc) {
    return hp.connect(sc);
  }

  public boolean disconnect(StatusConsumer sc) {
    return hp.disconnect(sc);

  }
  /**
   * Needs a non-null StatusConsumer. Returns true whenever no exception occurs, even if the backup
   * failed; the status text tells the two apart.
   */
  public boolean backupUsers(StatusConsumer sc) {
    if (!isConnected()) { sc.setStatus("Not Connected"); return false; }
    try {
      String rsRes = backupUsers();
      if (MWUtils.isBlank(rsRes)) { sc.setStatus("Could Not Backup Users"); }
      else { sc.setStatus("Users Backup Successfull"); }
      return true;
    } catch (Exception e) { }
    return false;
  }
  /**
   * Returns true even when the terminal refuses the beep; only a missing connection or an
   * exception gives false.
   */
  public boolean beep(StatusConsumer sc) {
    if (!isConnected()) { sc.setStatus("Not Connected"); return false; }
    try {
      RSIResponse rsRes = hp.rsiBeep(10, 2);
      if (rsRes == null || rsRes.isError()) { sc.setStatus("Could Not Beep"); }
      else { sc.setStatus("Beep OK"); }
      return true;
    } catch (Exception e) { }
    return false;
  }

  /**
   * As with beep, true only means the request was made without an exception.
   */
  public boolean clearUserDB(StatusConsumer sc) {
    if (!isConnected()) { sc.setStatus("Not Connected"); return false; }
    try {
      RSIResponse rsRes = hp.rsiClearUserDataBase();
      if (rsRes == null || rsRes.isError()) { sc.setStatus("Could Not Clear Users"); }
      else { sc.setStatus("Users Cleared"); }
      return true;
    } catch (Exception e) { }
    return false;
  }

  public boolean isConnected() {
    return hp.isConnected();
  }

  /**
   * Set by the dial checker, by FULL_UPDATE messages and by run, and cleared when a full update
   * completes; volatile so the updater thread sees changes.
   */
  protected volatile boolean bDoUpdate = false;
  protected synchronized void setDoUpdate(boolean b) { bDoUpdate = b; }

  protected long checkIfShouldDial_lastTime = System.currentTimeMillis();
  /**
   * Fires at most once for each listed time of day that falls after the last trigger and not after
   * the current minute. With the default "01:01", a last trigger at 00:59 and now 01:01 gives
   * today's 01:01, which lies in that range. Ten seconds later 01:01 is no longer after the last
   * trigger, so nothing fires.
   */
  public void checkIfShouldDial() {
    MWDeviceInfo devInfo = getDevInfo();

    String dt = devInfo.getValue("RSI_DIAL_AT_TIMES", "");

    TimeZone tz = TimeZone.getTimeZone(myTZ);
    Calendar c = Calendar.getInstance(tz);
    long now = c.getTimeInMillis();
    now -= now % 60000; // remove the seconds part
    // While an update is pending the marker moves to now, so dial times passed during that wait do
    // not queue a second update.
    if (bDoUpdate) {
      checkIfShouldDial_lastTime = now;
      return;
    }
    String dialTimes[] = MWUtils.splitString(dt, ",;| ");
    // With no times configured the terminal is dialled once a day at 01:01 in its own time zone.
    if (dialTimes.length == 0) { dialTimes = new String[] { "01:01" }; }
    for (int i = 0; i < dialTimes.length; i++) {
      int timeOfDayMS = MWUtils.parseDayTimeInMS(dialTimes[i], true);

      // The same calendar keeps today's date in the device time zone and has only its time of day
      // replaced for each entry.
      c.set(Calendar.HOUR_OF_DAY, timeOfDayMS/3600000);
      c.set(Calendar.MINUTE, (timeOfDayMS%3600000)/60000);
      c.set(Calendar.SECOND, 0);
      c.set(Calendar.MILLISECOND, 0);

      if (c.getTimeInMillis() > checkIfShouldDial_lastTime &&
          c.getTimeInMillis() <= now) {
        checkIfShouldDial_lastTime = c.getTimeInMillis();
        setDoUpdate(true);
        return;
      }
    }

  }
  @Override
  public void run() {
    long checkInterval = 30000;
    int numTriedToUpdate = 0;
    while(isRunning() && !myThread.isInterrupted()) {
      try {Thread.sleep(checkInterval); }catch(Exception ee) { }
      // Conditions are checked again after the sleep, since stopRunning may have been called
      // meanwhile.
      if (bDoUpdate && isRunning() && !myThread.isInterrupted()) {
        try {
          _doFullUpdate();
        } catch (Exception e) {
          error("", e);
        }
        // A flag still set after the attempt means the update did not finish; on the fourth such
        // failure in a row the request is dropped and the count reset, and the next scheduled time
        // starts again.
        if (bDoUpdate) { numTriedToUpdate++; } // not updated
        else { numTriedToUpdate = 0; } // updated OK
        if (numTriedToUpdate > 3) {
          error("Could not call " + numTriedToUpdate + " in a row");
          setDoUpdate(false); // not called, so something is messed up (to prevent calling again and again)
          numTriedToUpdate = 0;
        }
      }
    }
  } // overall updater
}
