/*
 * Drives one time-clock terminal over the SynelPunch connection from its own thread: init checks
 * the time zone, builds the connection and starts run(), which keeps pulling data records, turns
 * punches into Message objects for hpMW, and on passes that bring no records pushes changed
 * settings, employee badges with schedules, and cost-center codes. The lastSentSettings,
 * lastEmpsUploaded and lastCodesSent fields hold what last went up, so the hasNew* checks can spot
 * a change. bREPROGRAMMING is set while sendMessage runs an upload or a full reprogram, and the
 * loop then idles instead of reading. reprogram needs a fixed order: halt, delete tables, send the
 * table files, run, then settings, employees and codes.
 */
package zeyt.mw.terms.synel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import zeyt.mw.WorkSch;

/**
 * Implements Runnable so that run() is the polling loop on myThread. isFunctionKeySep and
 * getRootDir are protected hooks that a subclass can override.
 */
public class Synel implements Runnable, MWDevice {

  /**
   * Created and started at the end of init. stopRunning interrupts it, and the loop ends once
   * isInterrupted turns true.
   */
  protected Thread myThread;
  /**
   * The record passed to init, kept as a fallback for when hpMW no longer returns a record for
   * this device id.
   */
  protected MWDeviceInfo cached_devInfo;

  /**
   * With false, turning on a function key or disabling in/out swipe forces the keyboard flag to 0
   * in the parameter table built by _uploadSettings.
   */
  protected boolean isFunctionKeySep() {
    return false;
  }

  /**
   * Looks up the record by id on each call, so setting changes made through hpMW take effect on
   * the next read without restarting the thread.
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
   * Replaced in init by the device's time-zone id. Used for time sync, schedule and update-time
   * calendars, and the TZ value of each message.
   */
  protected String myTZ = "ZZZ";

  /**
   * Built in init from the device's IP, port and reader id. Every terminal command in this class
   * goes through it.
   */
  protected SynelPunch synel;

  /**
   * Resolved in reprogram and _uploadSettings as a directory two levels above where the class
   * loader finds HandPunchMW.class. The .RDY table files are read from there.
   */
  protected String getRootDir() {
    return "SynelWaCode";
  }

  public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
    cached_devInfo = _devInfo;
    hpMW = _hpMW;
    mwLog = _mwLog;
    mwPrefs = _mwPrefs;
    myTZ = _devInfo.getTimeZone();
    // TimeZone.getTimeZone returns GMT for an id it does not recognise, so a GMT result for an id
    // other than "GMT" means the configured zone is unknown. For example, "Europe/Pariss" resolves
    // to GMT and init fails, while "GMT" itself is accepted.
    TimeZone tz = TimeZone.getTimeZone(myTZ);
    if (tz == null || ("GMT".equals(tz.getID()) && !"GMT".equals(myTZ))) {
      error("Invalid Time Zone: |" + myTZ + "|");
      return false;
    }
    // Missing values fall back to an empty IP, port 3001 and reader id 0.
    synel = new SynelPunch(_hpMW, _devInfo.getId(), _devInfo.getValue("SYNEL_IP", ""), _devInfo.getValue("SYNEL_PORT", 3001), _devInfo.getValue("SYNEL_READER_ID", 0));
    log("IP: " + _devInfo.getValue("SYNEL_IP", ""));
    log("SYNEL_READER_ID: " + _devInfo.getValue("SYNEL_READER_ID", ""));
    log("PORT: " + _devInfo.getValue("SYNEL_PORT", ""));

    // The thread starts last, so run() never sees a null synel.
    myThread = new Thread(this);
    myThread.setName("Synel: " + _devInfo.getId());
    myThread.start();
    return true;
  }

  public void debug(String msg) {
    // Logs only while hpMW reports debug mode. All response dumps in this class go through here.
    if (hpMW.isDebug()) {
      log(msg);
    }
  }

  public void log(String msg) {
    // The tag is rebuilt from the current device name on every call, so a rename shows up in later
    // lines.
    mwLog.log("Synel-" + getDevInfo().getName(), msg);
  }

  public void error(String msg) {
    mwLog.error("Synel-" + getDevInfo().getName(), msg);
  }

  public void error(String msg, Exception e) {
    mwLog.error("Synel-" + getDevInfo().getName(), msg, e);
  }

  /**
   * Settings code string from the last successful settings upload. uploadSettings resets it to
   * null before each attempt.
   */
  String lastSentSettings = null;

  protected boolean hasNewSettings() {
    // The fingerprint is the same string that _uploadSettings sends as table 300, so any option
    // that changes getDevSettings output triggers a resend.
    if (MWUtils.equals(getDevSettings(), lastSentSettings)) {
      return false;
    }
    return true;
  }

  /**
   * Wall-clock time in ms of the last successful employee upload; -1 means none yet, or that the
   * last attempt failed.
   */
  protected long lastEmpsUploaded = -1;

  protected boolean hasNewEmpInfo() {
    // No successful upload yet, so an upload is reported as needed without looking at the
    // accounts.
    if (lastEmpsUploaded == -1) {
      return true;
    }
    long[] aIds = getDevInfo().getAccounts();
    if (aIds == null) {
      return false;
    }
    for (int i = 0; i < aIds.length; i++) {
      Account a = hpMW.getAccounts().getAccount(aIds[i]);
      // A missing account is requested from hpMW but does not count as a change itself. The loop
      // returns at the first newer account, so accounts after it are not checked or requested in
      // this pass.
      if (a == null) {
        hpMW.needAccount(aIds[i]);
      } else {
        if (a.getLastUpdated() > lastEmpsUploaded) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Sorted code list from the last successful code upload. It starts empty, so a device with no
   * matching cost centers never triggers a code upload.
   */
  protected List<String> lastCodesSent = Collections.emptyList();

  protected List<String> getValidCodes() {
    MWDeviceInfo devInfo = getDevInfo();
    // SYNEL_CC_TYPE is 1-based and tree indexes are 0-based: the default 1 selects tree index 0.
    int ccTreeIndx = devInfo.getValue("SYNEL_CC_TYPE", 1) - 1;
    List<CostCenter> allSystemCCs = hpMW.getCostCenters().getAllCostCenters();
    List<String> list = new ArrayList<String>(allSystemCCs.size());
    for (int i = 0; i < allSystemCCs.size(); i++) {
      CostCenter cc = allSystemCCs.get(i);
      if (cc == null) {
        continue;
      }
      if (cc.getTreeIndex() == ccTreeIndx) {
        String c = cc.getExternalId();
        if (c == null) {
          continue;
        }
        // Only external ids of 1 to 10 characters are kept, since _uploadCodes pads each to 10
        // characters.
        if (c.length() > 10 || c.length() == 0) {
          continue;
        } else {
          list.add(c);
        }
      }
    }
    // Sorting makes the comparison in hasNewCodes independent of the order in which cost centers
    // are returned.
    Collections.sort(list);
    return list;
  }

  protected boolean hasNewCodes() {
    List<String> vCode = getValidCodes();
    // List.equals compares element by element, so adding, removing or renaming one code counts as
    // a change.
    if (vCode.equals(lastCodesSent)) {
      return false;
    }
    return true;
  }

  /**
   * Runs an external command and returns its standard output, one '\n' per line read. On an
   * exception it logs the error and returns whatever was read before the failure. Used for the
   * PING and TRACERT messages.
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
   * Parses the status reply as fixed-width fields read from increasing offsets: 1 byte each at 0
   * and 1, 5 at 2, 10 at 7, 1 at 17, four 3-byte counters from 18, 5 at 30, 1 each at 35 and 36, 4
   * at 37, 1 at 41 and 2 at 42. The reply must hold at least 44 bytes, or the String constructor
   * throws IndexOutOfBoundsException. Returns null when the reply type is not 's'.
   */
  protected List<String[]> getStatus() throws Exception {
    SynelResponse hpResp = synel.sendGetStatus();
    debug(hpResp.toString());
    if (hpResp.getType() == 's') {
      List<String[]> ret = new ArrayList<String[]>();
      byte[] terminalStatus = hpResp.getData();
      StringBuffer sb = new StringBuffer();
      int i = 0;
      ret.add(new String[] {"Model #", (char) terminalStatus[i++] + ""});
      ret.add(new String[] {"Version #", (char) terminalStatus[i++] + ""});
      ret.add(new String[] {"Terminal Id", new String(terminalStatus, i, 5)});
      i += 5;
      // Joins five 2-character fields as a/b/c d:e. The bytes are read with the platform default
      // charset.
      String data = new String(terminalStatus, i + 0, 2) + "/"
          + new String(terminalStatus, i + 2, 2) + "/"
          + new String(terminalStatus, i + 4, 2) + " "
          + new String(terminalStatus, i + 6, 2) + ":"
          + new String(terminalStatus, i + 8, 2);
      ret.add(new String[] {"Version Date", data});
      i += 10;
      ret.add(new String[] {"Active Function", (char) terminalStatus[i++] + ""});
      // Counters are turned into numbers with SynelPunch.getSN. The other fields are shown as raw
      // text.
      ret.add(new String[] {"# Of Full Buffers", SynelPunch.getSN(new String(terminalStatus, i, 3)) + ""});
      i += 3;
      ret.add(new String[] {"# Of Faulty Buffers", SynelPunch.getSN(new String(terminalStatus, i, 3)) + ""});
      i += 3;
      ret.add(new String[] {"# Of Full Buffers Transmitted And Not Cleared", SynelPunch.getSN(new String(terminalStatus, i, 3)) + ""});
      i += 3;
      ret.add(new String[] {"# Of Empty Buffers", SynelPunch.getSN(new String(terminalStatus, i, 3)) + ""});
      i += 3;
      ret.add(new String[] {"Memory Used For Tables", new String(terminalStatus, i, 5)});
      i += 5;
      ret.add(new String[] {"Station Type", (char) terminalStatus[i++] + ""});
      ret.add(new String[] {"Power Status", (char) terminalStatus[i++] + ""});
      ret.add(new String[] {"User Defined", new String(terminalStatus, i, 4)});
      i += 4;
      ret.add(new String[] {"Network Protocol", (char) terminalStatus[i++] + ""});
      ret.add(new String[] {"Network Polling Interval", new String(terminalStatus, i, 2)});

      sb.append("\nSynel Status (" + getDevInfo().getName() + ")\n");
      for (i = 0; i < ret.size(); i++) {
        String[] s = ret.get(i);
        sb.append(s[0]).append(": ").append(s[1]).append('\n');
      }
      log(sb.toString());
      return ret;
    }
    return null;
  }

  /**
   * Builds the 23-character table sent as type 'e': "0000", then "PP" or "AA" for the in/out swipe
   * option, then one A (enabled) or P (disabled) each for F1, F2 and F3, then a fixed 14-character
   * tail. For example, in/out disabled with only F1 on gives "0000PPAPP" plus the tail. The 23
   * passed to sendTable equals 4 + 2 + 3 + 14.
   */
  protected boolean uploadFTS() throws Exception {
    String ftsInfo = "0000";

    boolean bDisableInOutSwipe = getDevInfo().getValue("DISABLE_IN_OUT_SWIPE", false);
    if (bDisableInOutSwipe) {
      ftsInfo += "PP";
    } else {
      ftsInfo += "AA";
    }

    boolean bEnaledF1 = getDevInfo().getValue("SYNEL_COLLECT_EXTRA_PAY", false);
    if (bEnaledF1) {
      ftsInfo += "A";
    } else {
      ftsInfo += "P";
    }

    boolean bEnaledF2 = getDevInfo().getValue("SYNEL_F2_ENABLED", false);
    if (bEnaledF2) {
      ftsInfo += "A";
    } else {
      ftsInfo += "P";
    }

    boolean bEnaledF3 = getDevInfo().getValue("SYNEL_F3_ENABLED", false);
    if (bEnaledF3) {
      ftsInfo += "A";
    } else {
      ftsInfo += "P";
    }

    ftsInfo += "PPPDPPPPPP00K0";

    SynelResponse synelResp = synel.sendTable('e', 1, 23, 4, 2, ftsInfo);
    // A null reply and an error reply are both treated as failure, so the caller sees false.
    if (synelResp == null) {
      error("REPROGRAMMING Not Finished");
      return false;
    }
    debug("Upload Info: FTS001.RDY: " + synelResp.toString());
    if (synelResp.isError()) {
      error("REPROGRAMMING Not Finished");
      return false;
    }
    return true;
  }

  /**
   * While true, run() sleeps 15 s per pass and skips reads. This keeps uploads started by
   * sendMessage from mixing with data polling.
   */
  protected boolean bREPROGRAMMING = false;

  /**
   * Halts the terminal, deletes all tables, sends six table files in order and sets the terminal
   * running again. It then uploads settings, employees and codes, ignoring their results. Any
   * failure returns early or is logged, but the finally block always issues run() and clears
   * bREPROGRAMMING.
   */
  protected void reprogram() {
    bREPROGRAMMING = true;
    try {
      synel.run();

      SynelResponse synelResp = synel.halt();
      // If the halt is refused, nothing is deleted or sent. The finally block still restarts the
      // terminal.
      if (synelResp.isError()) {
        return;
      }

      synel.deleteAllTables();

      java.net.URL u = getClass().getClassLoader().getResource("HandPunchMW.class");
      // new File(URI) accepts only file: URIs, so a class loaded from another kind of location
      // throws here. The catch below logs it.
      File f = new File(u.toURI());
      File rootDir = new File(f.getParentFile().getParentFile(), getRootDir());

      synelResp = synel.sendTableFile(new File(rootDir, "FNT00110.RDY"), 'g', 1, false);
      debug("Upload Info: FNT00110.RDY: " + synelResp.toString());
      if (synelResp.isError()) {
        error("REPROGRAMMING Not Finished");
        return;
      }

      synelResp = synel.sendTableFile(new File(rootDir, "JPL001.RDY"), 'j', 1, false);
      debug("Upload Info: JPL001.RDY: " + synelResp.toString());
      if (synelResp.isError()) {
        error("REPROGRAMMING Not Finished");
        return;
      }

      synelResp = synel.sendTableFile(new File(rootDir, "JPR001.RDY"), 'v', 1, false);
      debug("Upload Info: JPR001.RDY: " + synelResp.toString());
      if (synelResp.isError()) {
        error("REPROGRAMMING Not Finished");
        return;
      }

      synelResp = synel.sendTableFile(new File(rootDir, "MPL00110.RDY"), 'd', 1, false);
      debug("Upload Info: MPL00110.RDY: " + synelResp.toString());
      if (synelResp.isError()) {
        error("REPROGRAMMING Not Finished");
        return;
      }

      synelResp = synel.sendTableFile(new File(rootDir, "SYS001.RDY"), 'p', 1, false);
      debug("Upload Info: SYS001.RDY: " + synelResp.toString());
      if (synelResp.isError()) {
        error("REPROGRAMMING Not Finished");
        return;
      }
      // Only this last file is sent with the flag set to true. All the others pass false.
      synelResp = synel.sendTableFile(new File(rootDir, "FTS001.RDY"), 'e', 1, true);
      debug("Upload Info: FTS001.RDY: " + synelResp.toString());
      if (synelResp.isError()) {
        error("REPROGRAMMING Not Finished");
        return;
      }

      // The terminal is set running before the settings uploads, because _uploadSettings issues
      // run() itself and sends tables to a running terminal.
      synel.run();

      log("REPROGRAMMING Done");

      uploadSettings();

      log("REPROGRAMMING Settings Done");

      uploadEmployees();

      log("REPROGRAMMING Employee Done");

      uploadCodes();

      log("REPROGRAMMING Code Done");
    } catch (Exception e) {
      error("REPROGRAMMING", e);
    } finally {
      try {
        log("REPROGRAMMING Synel Run");
        synel.run();
      } catch (Exception ee) {
        error("REPROGRAMMING Synel Run", ee);
      }
      bREPROGRAMMING = false;
    }
  }

  /**
   * Dispatches on messageType. Only GET_STATUS returns a value; every other type returns null. An
   * unknown type sends nothing but is still logged as sent. Exceptions are logged and also give
   * null.
   */
  public Object sendMessage(String messageType, String data) {
    MWDeviceInfo devInfo = getDevInfo();
    Object objToRet = null;
    log("Sending Synel Message: " + messageType);
    try {
      if ("SYNC_TIME".equals(messageType)) {
        SynelResponse hpResp = synel.hereIsTime(myTZ);
        debug(hpResp.toString());
      } else if ("PING".equals(messageType)) {
        // Pings the configured IP through doCMD and logs the command and its output.
        String s = "ping " + devInfo.getValue("SYNEL_IP", "");
        log(s);
        log(doCMD(s));
      } else if ("TRACERT".equals(messageType)) {
        String s = "tracert " + devInfo.getValue("SYNEL_IP", "");
        log(s);
        log(doCMD(s));
      } else if ("CLEAR_BUFFER".equals(messageType)) {
        SynelResponse hpResp = synel.sendClearBufferDate(0);
        debug(hpResp.toString());
      } else if ("GET_STATUS".equals(messageType)) {
        objToRet = getStatus();
      } else if ("UPLOAD_EMPLOYEES".equals(messageType)) {
        // The three upload commands raise bREPROGRAMMING for the length of the call, and the
        // finally block lowers it even when the upload throws.
        bREPROGRAMMING = true;
        try {
          uploadEmployees();
        } finally {
          bREPROGRAMMING = false;
        }
      } else if ("UPLOAD_CODES".equals(messageType)) {
        bREPROGRAMMING = true;
        try {
          uploadCodes();
        } finally {
          bREPROGRAMMING = false;
        }
      } else if ("UPLOAD_SETTINGS".equals(messageType)) {
        bREPROGRAMMING = true;
        try {
          uploadSettings();
        } finally {
          bREPROGRAMMING = false;
        }
      } else if ("REPROGRAM".equals(messageType)) {
        reprogram();
      } else if ("RESET_MEMORY".equals(messageType)) {
        synel.crashMemory();
      } else if ("RESET_BUFFER".equals(messageType)) {
        SynelResponse hpResp = synel.sendResetBuffer();
        debug(hpResp.toString());
      }
      log("Synel Message SENT: " + messageType);
    } catch (Exception e) {
      error("Could not send message: " + messageType, e);
    }
    return objToRet;
  }

  /*

    0010 : Take Cost Center
    0020 : Take Extra Keyboard Data
    0030 : Skip Access Control files and check
    0040 : Prompt for and recognize Internal Proxy
    0070 : Prompt for and recognize Internal Prox
    0060 : Beep After The Card Has Read
    0050 : Enable IN And OUT Function
    0080 : Prompt for Money
    0090 : Prompt For Extra Paycheck

      * */
  @Deprecated
  protected String getDevSettings() {
    // Collects one 4-digit code per enabled option, sorts them and concatenates them. For example,
    // cost center on, card type 3 and collect money gives 0010, 0070, 0050 and 0080, which sort to
    // "0010005000700080". The result is both the payload of table 300 and the change fingerprint
    // stored in lastSentSettings.
    MWDeviceInfo devInfo = getDevInfo();
    ArrayList<String> allSettings = new ArrayList<String>();
    if (devInfo.getValue("SYNEL_CC_ENABLED", false)) {
      allSettings.add("0010");
    }
    if (devInfo.getValue("SYNEL_KEY_ENABLED", false)) {
      allSettings.add("0020");
    }
    // This code and 0060 below are added when their setting is off, not on.
    if (!devInfo.getValue("SYNEL_VALIDATE_EMP", true)) {
      allSettings.add("0030");
    }
    // Card types 1 and 2 map to the same code. Type 3 has its own, and any other value adds
    // neither.
    if (devInfo.getValue("SYNEL_CARD_TYPE", 0) == 1 || devInfo.getValue("SYNEL_CARD_TYPE", 0) == 2) {
      allSettings.add("0040");
    }
    if (devInfo.getValue("SYNEL_CARD_TYPE", 0) == 3) {
      allSettings.add("0070");
    }
    if (!devInfo.getValue("SYNEL_BEEP", true)) {
      allSettings.add("0060");
    }
    // Collecting money also turns on 0050, even when the in/out prompt is off.
    if (devInfo.getValue("SYNEL_PROMPT_IN_OUT", false) || devInfo.getValue("SYNEL_COLLECT_MONEY", false)) {
      allSettings.add("0050");
    }
    if (devInfo.getValue("SYNEL_COLLECT_MONEY", false)) {
      allSettings.add("0080");
    }

    if (devInfo.getValue("SYNEL_COLLECT_EXTRA_PAY", false)) {
      allSettings.add("0090");
    }

    Collections.sort(allSettings);
    StringBuffer settingsData = new StringBuffer();
    for (int i = 0; i < allSettings.size(); i++) {
      settingsData.append(allSettings.get(i));
    }

    return settingsData.toString();
  }

  protected boolean uploadSettings() throws Exception {
    // Cleared first so that a failed or thrown upload leaves hasNewSettings reporting a change on
    // the next idle pass.
    lastSentSettings = null;
    boolean bUpOK = _uploadSettings();
    if (bUpOK) {
      lastSentSettings = getDevSettings();
    }
    return bUpOK;
  }

  /**
   * Sends four pieces with pauses between them: the settings code table, the FTS table, the
   * parameter table 900 and the edited prompt table. It ends by setting the terminal running. Any
   * refused table before the prompt table returns false.
   */
  protected boolean _uploadSettings() throws Exception {
    MWDeviceInfo devInfo = getDevInfo();
    synel.run();

    String settings = getDevSettings();

    SynelResponse synelResp = synel.sendTable('V', 300, 4, 3, 2, settings);
    if (synelResp == null || synelResp.isError()) {
      debug("Settings Upload NOT Finished");
      return false;
    }

    // The 2 s pauses separate the table sends to the terminal.
    Thread.sleep(2000);

    if (!uploadFTS()) {
      return false;
    }

    Thread.sleep(2000);

    // The parameter string is: a 4-digit badge length, a 4-digit offset, seven single-digit flags
    // (cost center, keyboard, validate, schedule, in/out prompt, beep, money), a 6-character card
    // block and an optional relay digit. That is 21 or 22 characters.
    String synelPrms = "";
    // In this method the maximum defaults to 20 when SYNEL_KEY_LEN is unset.
    int maxBadgeLen = devInfo.getValue("SYNEL_KEY_LEN", 20);

    int badgeLen = devInfo.getValue("SYNEL_BADGE_LENGTH", 0);
    int badgeOffset = devInfo.getValue("SYNEL_BADGE_OFFSET", 0);
    // A zero length, or a window that runs past the maximum, is replaced by the whole key. With
    // max 10: length 6 at offset 4 is kept, while length 6 at offset 6 ends at 12 and becomes
    // offset 0, length 10.
    if (badgeLen == 0) {
      badgeOffset = 0;
      badgeLen = maxBadgeLen;
    } else {
      if (badgeOffset + badgeLen > maxBadgeLen) {
        badgeOffset = 0;
        badgeLen = maxBadgeLen;
      }
    }
    // leftPad pads to four digits, so a length of 6 is written as "0006".
    synelPrms += MWUtils.leftPad(Integer.toString(badgeLen), 4, '0');
    synelPrms += MWUtils.leftPad(Integer.toString(badgeOffset), 4, '0');

    synelPrms += (devInfo.getValue("SYNEL_CC_ENABLED", false) ? "1" : "0");

    boolean bKeyboardEnabled = devInfo.getValue("SYNEL_KEY_ENABLED", false);
    boolean bDisableInOutSwipe = getDevInfo().getValue("DISABLE_IN_OUT_SWIPE", false);
    boolean bEnaledF1 = getDevInfo().getValue("SYNEL_COLLECT_EXTRA_PAY", false);
    boolean bEnaledF2 = getDevInfo().getValue("SYNEL_F2_ENABLED", false);
    boolean bEnaledF3 = getDevInfo().getValue("SYNEL_F3_ENABLED", false);
    if (!isFunctionKeySep() && (bDisableInOutSwipe || bEnaledF1 || bEnaledF2 || bEnaledF3)) {
      bKeyboardEnabled = false;
    }
    synelPrms += bKeyboardEnabled ? "1" : "0";

    // Checking schedules needs employee validation, so either setting turns the flag on. Disabling
    // in/out swipe turns it off.
    boolean bValidateEmp = devInfo.getValue("SYNEL_VALIDATE_EMP", true) || devInfo.getValue("CHECK_SCHEDULE", false);
    if (bDisableInOutSwipe) {
      bValidateEmp = false;
    }
    synelPrms += (bValidateEmp ? "1" : "0");

    synelPrms += (devInfo.getValue("CHECK_SCHEDULE", false) ? "1" : "0");

    boolean bPromptInOut = devInfo.getValue("SYNEL_PROMPT_IN_OUT", false) || devInfo.getValue("SYNEL_COLLECT_MONEY", false);
    if (bDisableInOutSwipe) {
      bPromptInOut = false;
    }
    if (bPromptInOut) {
      synelPrms += "1";
    } else {
      synelPrms += "0";
    }
    synelPrms += (devInfo.getValue("SYNEL_BEEP", true) ? "1" : "0");
    synelPrms += (devInfo.getValue("SYNEL_COLLECT_MONEY", false) ? "1" : "0");

    if (devInfo.getValue("SYNEL_CARD_TYPE", 0) == 1 || devInfo.getValue("SYNEL_CARD_TYPE", 0) == 2) {
      synelPrms += "M00M01";
    } else if (devInfo.getValue("SYNEL_CARD_TYPE", 0) == 3) {
      synelPrms += "F00F01";
    } else {
      synelPrms += "H00H01";
    }

    // SYNEL_CODE_VERSION is learned from punch records in processNewRecordType. Until a version of
    // 3 or more is stored, the relay digit is left out and the string is one character shorter.
    if (devInfo.getValue("SYNEL_CODE_VERSION", -1) >= 3) {
      synelPrms += (devInfo.getValue("RELAY_OPEN_ON_SWIPE_OK", true) ? "1" : "0");
    }

    // The record length passed is the string's own length, so it follows whether the relay digit
    // was added.
    synelResp = synel.sendTable('V', 900, synelPrms.length(), 0, 2, synelPrms);
    if (synelResp == null || synelResp.isError()) {
      debug("Settings Upload NOT Finished (Badge Length)");
      return false;
    }

    debug("Settings Badge Length Uploaded: " + synelPrms);

    Thread.sleep(2000);

    java.net.URL u = getClass().getClassLoader().getResource("HandPunchMW.class");
    File baseFile = new File(u.toURI());
    File rootDir = new File(baseFile.getParentFile().getParentFile(), getRootDir());

    File f = new File(rootDir, "MPL00110.RDY");

    // read the prompt table, skipping comment lines (those starting with char 1) and line breaks
    FileReader fReader = new FileReader(f);
    // A byte of value 1 starts a comment that lasts until the next line break. Line breaks
    // themselves are dropped, so the remaining table text comes out as one continuous string.
    // FileReader uses the platform default charset.
    boolean bReadingComment = false;
    int c = 0;
    StringBuffer sb = new StringBuffer();
    while ((c = fReader.read()) != -1) {
      if (c == 1) {
        bReadingComment = true;
        continue;
      }
      if (c == '\r' || c == '\n') {
        bReadingComment = false;
        continue;
      }
      if (bReadingComment) {
        continue;
      }
      sb.append((char)c);
    }
    fReader.close();
    String msg = sb.toString();
    // Any value above 0 replaces every "@H" in the table with "@h".
    if (devInfo.getValue("SYNEL_TIME_AM_PM", 0) > 0) {
      msg = MWUtils.replaceString(msg, "@H", "@h");
    }

    // Appending 20 spaces and taking 16 characters pads or truncates the text to exactly 16. With
    // "@#" in front, the replacement is as long as the default "@#Enter Department", which keeps
    // the table layout fixed. For example, "Dept" becomes "@#Dept" followed by 12 spaces.
    String enterDepPrompt = devInfo.getValue("SYNEL_ENTER_CC_PROMPT", "");
    enterDepPrompt = enterDepPrompt + "                    ";
    enterDepPrompt = "@#" + enterDepPrompt.substring(0, 16);
    msg = MWUtils.replaceString(msg, "@#Enter Department", enterDepPrompt);

    String tipsPrompt = devInfo.getValue("SYNEL_COLLECT_MONEY_PROMPT", "");
    tipsPrompt = tipsPrompt + "                    ";
    // The trailing ">" is kept, so the replacement matches the 19-character default "@#Enter Tips
    // >".
    tipsPrompt = "@#" + tipsPrompt.substring(0, 16) + ">";
    msg = MWUtils.replaceString(msg, "@#Enter Tips      >", tipsPrompt);

    String epBadgePrompt = devInfo.getValue("SYNEL_COLLECT_EXTRA_PAY_PROMPT_2", "");
    epBadgePrompt = epBadgePrompt + "                    ";
    epBadgePrompt = "@#" + epBadgePrompt.substring(0, 16);
    msg = MWUtils.replaceString(msg, "@#Function (F1)   ", epBadgePrompt);

    String epAmountPrompt = devInfo.getValue("SYNEL_COLLECT_EXTRA_PAY_PROMPT", "");
    epAmountPrompt = epAmountPrompt + "                    ";
    epAmountPrompt = "@#" + epAmountPrompt.substring(0, 16) + ">";
    msg = MWUtils.replaceString(msg, "@#Enter Extra Pay >", epAmountPrompt);

    String f2BadgePrompt = devInfo.getValue("SYNEL_F2_PROMPT_1", "");
    f2BadgePrompt = f2BadgePrompt + "                    ";
    f2BadgePrompt = "@#" + f2BadgePrompt.substring(0, 16);
    msg = MWUtils.replaceString(msg, "@#Function (F2)   ", f2BadgePrompt);

    // The same fitting, but to 32 characters with a closing "@", to match the default
    // not-scheduled text.
    String notSchMsg = devInfo.getValue("NOT_SCHEDULED_MSG", "Not Scheduled");
    notSchMsg = notSchMsg + "                                        ";
    notSchMsg = "@#" + notSchMsg.substring(0, 32) + "@";
    msg = MWUtils.replaceString(msg, "@#Not Scheduled                   @", notSchMsg);

    // With in/out swipe disabled, the idle prompt and the punch-accepted text are swapped for
    // these fixed texts.
    if (bDisableInOutSwipe) {
      msg = MWUtils.replaceString(msg, "#Swipe Badge     @X", "#Choose Options  @X");

      msg = MWUtils.replaceString(msg, "@#      > Punch OK      @", "@#      > Not Enabled   @");
    }

    String f3BadgePrompt1 = devInfo.getValue("SYNEL_F3_PROMPT_1", "");
    f3BadgePrompt1 = f3BadgePrompt1 + "                    ";
    f3BadgePrompt1 = "@#" + f3BadgePrompt1.substring(0, 16);
    msg = MWUtils.replaceString(msg, "@#Function (F3)   ", f3BadgePrompt1);

    String f3BadgePrompt2 = devInfo.getValue("SYNEL_F3_PROMPT_2", "");
    f3BadgePrompt2 = f3BadgePrompt2 + "                    ";
    f3BadgePrompt2 = "@#" + f3BadgePrompt2.substring(0, 16) + ">";
    msg = MWUtils.replaceString(msg, "@#F3 Enter Dep    >", f3BadgePrompt2);

    Thread.sleep(2000);
    // Sends the edited text itself rather than a file, as table type 'd', the same type reprogram
    // uses for MPL00110.RDY.
    synel.sendTableFile(msg, 'd', 1, false);

    Thread.sleep(4000);

    synel.run();

    // synelResp here still holds the reply to table 900.
    debug("Done Settings Upload: " + synelResp.toString());

    // This is set only after the prompt table has gone up.
    lastSentSettings = settings;

    return true;
  }

  protected boolean uploadCodes() throws Exception {
    // The list is captured before the upload, so cost centers that change during the upload differ
    // from lastCodesSent and go up on the next idle pass.
    List<String> codes = getValidCodes();
    lastCodesSent = Collections.emptyList();
    boolean bUpOK = _uploadCodes(codes);
    if (bUpOK) {
      lastCodesSent = codes;
    }
    return bUpOK;

  }

  /**
   * The code table is needed when cost-center entry is on or F3 is on.
   */
  protected boolean isCCEnabled() {
    MWDeviceInfo devInfo = getDevInfo();
    if (devInfo.getValue("SYNEL_CC_ENABLED", false)) {
      return true;
    }
    if (devInfo.getValue("SYNEL_F3_ENABLED", false)) {
      return true;
    }
    return false;
  }

  /**
   * When isCCEnabled is false, nothing is sent and true is returned, so uploadCodes records the
   * list as sent. Each code is trimmed, zero-padded to 10 characters and given a trailing "0". For
   * example, "42" becomes "00000000420". The all-zero row is added, and sorting puts it first.
   * Each record is 11 characters with a 10-character key.
   */
  protected boolean _uploadCodes(List<String> codes) throws Exception {
    boolean bEnableCC = isCCEnabled();
    if (!bEnableCC) {
      return true;
    }

    List<String> allCodes = new ArrayList<String>(codes.size());
    for (int i = 0; i < codes.size(); i++) {
      String c = codes.get(i);
      allCodes.add(MWUtils.leftPad(c.trim(), 10, '0') + "0");
    }

    allCodes.add("00000000000");
    Collections.sort(allCodes);
    StringBuffer codesData = new StringBuffer();
    for (int i = 0; i < allCodes.size(); i++) {
      codesData.append(allCodes.get(i));
    }

    debug("Codes Data To Synel: " + codesData.toString());

    SynelResponse synelResp = synel.sendTable('V', 201, 11, 10, 2, codesData.toString());
    if (synelResp == null || synelResp.isError()) {
      debug("Code Upload NOT Finished");
      return false;
    }

    debug("Done Code Upload: " + synelResp.toString());
    return true;
  }

  protected boolean uploadEmployees() throws Exception {
    // Reset before the attempt so that a failure makes hasNewEmpInfo report a change again. The
    // timestamp is taken only after a successful upload.
    lastEmpsUploaded = -1;
    boolean bUpOK = _uploadEmployees();
    if (bUpOK) {
      lastEmpsUploaded = System.currentTimeMillis();
    }
    return bUpOK;
  }

  /**
   * Five schedule slots per employee, and 3-digit schedule ids from 000 to 999. 000 and 001 are
   * reserved, so assigned ids start at 002.
   */
  static final int MAX_SCH_PER_EMPLOYEE = 5;
  static final int MAX_SCH_ID = 999;
  static final int FIRST_SCH_ID = 2;
  static final String SCH_ID_ALL_DAY = "000";
  static final String SCH_ID_NO_WRK = "001";

  /**
   * One day's window for one employee. weekDay is a Calendar.DAY_OF_WEEK value (1 is Sunday). time
   * is the start and end as HHMMHHMM. schId is the 3-digit id assigned by populateSchMaps.
   */
  class SynelWorkSch {
    String schId;
    int weekDay;
    String time;
  }

  /**
   * Gives identical time windows across all accounts one shared id. idMap maps id to window and
   * timeToIdMap maps window to id, so two employees who both work "08001700" share id 002. When
   * the id after 999 would be needed, it returns at once: the current account keeps null ids on
   * its later windows, and neither it nor any later account gets an entry in emplMap.
   */
  protected void populateSchMaps(Map<String, String> idMap,
                                 Map<Long, List<SynelWorkSch>> emplMap,
                                 long[] accountIds) {
    int iNextSchId = FIRST_SCH_ID;

    // 000 = all day, 001 = no work
    Map<String, String> timeToIdMap = new HashMap<String, String>();

    timeToIdMap.put("00002400", SCH_ID_ALL_DAY);
    timeToIdMap.put("99999999", SCH_ID_NO_WRK);

    // reserve 0, 1
    idMap.put(SCH_ID_ALL_DAY, "00002400");
    idMap.put(SCH_ID_NO_WRK, "99999999");
    for (int i = 0; i < accountIds.length; i++) {
      Account a = hpMW.getAccounts().getAccount(accountIds[i]);

      if (a == null) {
        continue;
      }

      // At most five day windows per account, matching MAX_SCH_PER_EMPLOYEE.
      List<SynelWorkSch> schedules = getWorkSchAsString(a, 5);
      for (int iSch = 0; iSch < schedules.size(); iSch++) {
        SynelWorkSch sch = schedules.get(iSch);
        String timeAsString = sch.time;
        String schId = timeToIdMap.get(timeAsString);
        if (schId == null) {
          // Ids are zero-padded to three digits, so 2 becomes "002".
          schId = MWUtils.padLeft(iNextSchId, 3, '0');

          idMap.put(schId, timeAsString);
          timeToIdMap.put(timeAsString, schId);
          iNextSchId++;
          if (iNextSchId > MAX_SCH_ID) {
            return;
          }
        }
        sch.schId = schId;
      }

      emplMap.put(new Long(a.getId()), schedules);
    }
  }

  /**
   * Walks ids upward from 000 and stops at the first one missing. Because populateSchMaps hands
   * out ids one after another, this covers every assigned id. Each entry is a 3-digit id plus an
   * 8-digit window: 11 characters with a 3-character key.
   */
  protected boolean uploadSch(Map<String, String> idMap) throws Exception {
    StringBuffer data = new StringBuffer();
    for (int i = 0; i <= MAX_SCH_ID; i++) {
      String schId = MWUtils.padLeft(i, 3, '0');
      String sch = idMap.get(schId);
      if (sch == null) {
        break;
      }
      data.append(schId);
      data.append(sch);
    }
    debug("Sch Data To Synel: " + data.toString());

    SynelResponse synelResp = synel.sendTable('V', 800, 11, 3, 2, data.toString());
    // Only a null reply is treated as failure here. lastEmpsUploaded is reset so the employee
    // upload is retried.
    if (synelResp == null) {
      lastEmpsUploaded = -1;
      debug("Emp Sch Upload NOT Finished");
      return false;
    }

    debug("Done Sch Emp Upload: " + synelResp.toString());
    Thread.sleep(1000);
    return true;
  }

  /**
   * When neither employee validation nor schedule checking is on, no badge table is needed, and
   * true is returned without sending anything. Accounts not yet loaded are requested from hpMW but
   * are left out of this upload.
   */
  protected boolean _uploadEmployees() throws Exception {
    MWDeviceInfo devInfo = getDevInfo();
    {
      if (!devInfo.getValue("SYNEL_VALIDATE_EMP", true)
          && !devInfo.getValue("CHECK_SCHEDULE", false)) {
        return true;
      }
    }

    long[] aIds = getDevInfo().getAccounts();
    if (aIds == null) {
      return true;
    }

    for (int i = 0; i < aIds.length; i++) {
      Account a = hpMW.getAccounts().getAccount(aIds[i]);
      if (a == null) {
        hpMW.needAccount(aIds[i]);
      }
    }

    boolean bSchEnabled = devInfo.getValue("CHECK_SCHEDULE", false);
    Map<Long, List<SynelWorkSch>> schEmplMap = null;
    if (bSchEnabled) {
      Map<String, String> schIdMap = new HashMap<String, String>();
      schEmplMap = new HashMap<Long, List<SynelWorkSch>>();

      // The schedule table must go up before the badge table, because each badge record refers to
      // schedule ids.
      populateSchMaps(schIdMap, schEmplMap, aIds);

      if (!uploadSch(schIdMap)) {
        return false;
      }
    }

    // Defaults to 10 here. processNewRecordType keeps SYNEL_KEY_LEN in step with the badge width
    // seen in punch records.
    int keyLen = devInfo.getValue("SYNEL_KEY_LEN", 10);
    String badgePrepend = devInfo.getValue("SYNEL_BADGE_PREPEND", "");
    debug("keyLen=" + keyLen);

    ArrayList<String> allBadges = new ArrayList<String>();

    // Each badge record is keyLen badge digits, a 10-character name and, with schedules, 20
    // characters: five slots of a 1-digit weekday plus a 3-digit id.
    int lnLen = 10;
    int schLen = 0;
    if (bSchEnabled) {
      schLen = 20;
    }
    for (int i = 0; i < aIds.length; i++) {
      Account a = hpMW.getAccounts().getAccount(aIds[i]);
      if (a == null) {
        continue;
      }

      String empName = a.getLastName();
      if (MWUtils.isBlank(empName)) {
        empName = "";
      }

      // The last name is trimmed, stripped of characters rejected by MWUtils.removeInvalidChars,
      // and cut or space-padded to exactly 10 characters.
      empName = MWUtils.removeInvalidChars(empName.trim());

      if (empName.length() > 10) {
        empName = empName.substring(0, 10);
      } else if (empName.length() < 10) {
        empName = MWUtils.rightPad(empName, 10, ' ');
      }

      {
        String badgeInfoAppend = empName;
        if (bSchEnabled) {
          List<SynelWorkSch> emplSch = schEmplMap.get(new Long(a.getId()));
          if (emplSch == null) {
            emplSch = new ArrayList<SynelWorkSch>();
          }
          for (int iSch = 0; iSch < emplSch.size() && iSch < MAX_SCH_PER_EMPLOYEE; iSch++) {
            SynelWorkSch sws = emplSch.get(iSch);
            // weekDay - 1 maps Sunday through Saturday to 0 through 6. Unused slots are filled
            // with "7001", where 001 is the no-work id. For example, one Monday 08:00-17:00 window
            // with id 002 gives "1002" followed by four "7001".
            badgeInfoAppend += (sws.weekDay - 1);
            badgeInfoAppend += sws.schId;
          }
          for (int iSch = emplSch.size(); iSch < MAX_SCH_PER_EMPLOYEE; iSch++) {
            badgeInfoAppend += ("7" + SCH_ID_NO_WRK);
          }
        }

        // Only numeric badges are admitted, so a non-numeric badge 1 is skipped while badges 2
        // and 3 of the same account are still added.
        if (a.getBadgeId() != null && devInfo.isUseBadge1() && MWUtils.isInteger(a.getBadgeId())) {
          String badge = a.getBadgeId();
          if (!MWUtils.isBlank(badgePrepend)) {
            badge = badgePrepend + badge;
          }

          // The prepend goes in front before zero-padding. With prepend "9", badge "1234" and
          // keyLen 10, the key is "0000091234". An identical record is not added twice, even when
          // it comes from a different account or badge slot.
          String paddedBadge = MWUtils.leftPad(badge, keyLen, '0') + badgeInfoAppend;
          if (!allBadges.contains(paddedBadge)) {
            allBadges.add(paddedBadge);
          }
        }
        if (a.getBadgeId2() != null && devInfo.isUseBadge2() && MWUtils.isInteger(a.getBadgeId2())) {
          String badge = a.getBadgeId2();
          if (!MWUtils.isBlank(badgePrepend)) {
            badge = badgePrepend + badge;
          }

          String paddedBadge = MWUtils.leftPad(badge, keyLen, '0') + badgeInfoAppend;
          if (!allBadges.contains(paddedBadge)) {
            allBadges.add(paddedBadge);
          }
        }
        if (a.getBadgeId3() != null && devInfo.isUseBadge3()) {
          String badge = a.getBadgeId3();
          if (!MWUtils.isInteger(badge)) {
            continue;
          }
          if (!MWUtils.isBlank(badgePrepend)) {
            badge = badgePrepend + badge;
          }

          String paddedBadge = MWUtils.leftPad(badge, keyLen, '0') + badgeInfoAppend;
          if (!allBadges.contains(paddedBadge)) {
            allBadges.add(paddedBadge);
          }
        }
      }
    }
    // The badge key is the start of each fixed-width record, so sorting orders the table by key.
    Collections.sort(allBadges);

    int extraDataLen = lnLen + schLen;

    StringBuffer accountsData = new StringBuffer();
    for (int i = 0; i < allBadges.size(); i++) {
      String badge = allBadges.get(i);
      // Records whose length is not keyLen plus the extra data length are dropped, so a badge
      // longer than the key never reaches the terminal.
      if (badge.length() != (extraDataLen + keyLen)) {
        continue;
      }
      accountsData.append(allBadges.get(i));
    }

    debug("Emp Data To Synel: " + accountsData.toString());

    // Table 200 uses the full record length and a key of keyLen characters.
    SynelResponse synelResp = synel
        .sendTable('V', 200, extraDataLen + keyLen, keyLen, 2, accountsData.toString());
    if (synelResp == null || synelResp.isError()) {
      lastEmpsUploaded = -1;
      debug("Emp Upload NOT Finished");
      return false;
    }

    debug("Done Emp Upload: " + synelResp.toString());

    return true;
  }

  protected String[] getRecords(String data) {
    return MWUtils.splitString(data, "ABCDEFGHI");
  }

  /**
   * Handles data containing '|'. The text before the first '|' is a header whose characters from
   * index 6 hold the date, and each '|'-separated record is a punch. Returns true when there is no
   * '|', and false only when the split yields null. Messages go to hpMW immediately, not through
   * the batch used by run().
   */
  protected boolean processNewRecordType(String data) {
    MWDeviceInfo devInfo = getDevInfo();

    int indexOfSlash = data.indexOf("|");
    if (indexOfSlash == -1) {
      return true;
    }
    String header = data.substring(0, indexOfSlash);
    // A2|20120704 053426
    // A2|120227 133412
    data = data.substring(indexOfSlash).trim();

    String date = header.substring(6, indexOfSlash);
    // An 8-digit date is reduced to characters 6-7, 4-5 and 2-3. "20120704" becomes "040712", and
    // the timestamp built below reorders that to "070412" before the 6-digit time is appended,
    // giving "070412080653" for time "080653".
    if (date.length() == 8) {
      date = date.substring(6, 8) + date.substring(4, 6) + date.substring(2, 4);
    }
    String[] dataRecords = MWUtils.splitString(data, "|");
    if (dataRecords == null) {
      return false;
    }
    int numRecords = dataRecords.length;
    // deviceCodeVersion is declared outside the loop, so a record without that field keeps the
    // value from an earlier record in the same read. The amount is reset for each record.
    int amount = 0;
    int deviceCodeVersion = 0;
    for (int i = 0; i < numRecords; i++) {
      String punch = dataRecords[i];
      amount = 0;
      String badgeId = "";
      String ccId = "";
      String timeStamp = "";

      String transactionType = "0";
      // Records without '$' are fixed-width: badge at 5-15, cost center at 15-25 (leading zeros
      // removed) and time at 25-31.
      if (punch.indexOf('$') == -1) {
        // A2|2 0000350750 0000000670 080653 0 A
        // A6|2 0000270572 0000000509 104221 1
        badgeId = punch.substring(5, 15);
        ccId = MWUtils.removePrecedingZeros(punch.substring(15, 25));
        String time = punch.substring(25, 31);
        timeStamp = date.substring(2, 4) + date.substring(0, 2) + date.substring(4, 6);
        timeStamp += time.substring(0, 2) + time.substring(2, 4)
            + time.substring(4, 6);
      } else {
        // A6|2$08030026$00$092500$783$3
        // A6|2$08030611$01$101400$1194$2
        // 0 1 2 3 4 5
        // 5$21000061$01$110600$1300$1

        String[] p = MWUtils.splitString(punch, "$");
        // In '$' records, field 0 holds the badge after index 5 and field 1 the cost center. Field
        // 2 is the type when there are 4 or more fields. Field 3 is the time when there are 5 or
        // more, otherwise the last field. Field 4 is the amount and field 5 the code version.
        badgeId = p[0].substring(5);
        ccId = p[1];
        if (p.length >= 5) {
          amount = MWUtils.parseInt(p[4], 0);
        }
        if (p.length >= 6) {
          deviceCodeVersion = MWUtils.parseInt(p[5], 0);
        }
        if (p.length >= 4) {
          transactionType = p[2];
        }
        String time = "";
        if (p.length >= 5) {
          time = p[3];
        } else {
          time = p[p.length - 1];
        }

        timeStamp = date.substring(2, 4) + date.substring(0, 2) + date.substring(4, 6);
        timeStamp += time.substring(0, 2) + time.substring(2, 4)
            + time.substring(4, 6);
      }

      // The badge width before zeros are stripped is taken as the key length the terminal uses. It
      // is stored below so the next employee upload pads to the same width.
      int badgeLenOnDev = -1;
      {
        if (badgeId != null) {
          badgeLenOnDev = badgeId.length();
        }
      }
      badgeId = MWUtils.removePrecedingZeros(badgeId);

      {
        // Undoes the prepend added by _uploadEmployees. With prepend "09" (compared as "9"), badge
        // "91234" is reported as "1234". A badge that does not start with the prepend is left as
        // it is.
        String badgePrepend = devInfo.getValue("SYNEL_BADGE_PREPEND", "");
        if (!MWUtils.isBlank(badgePrepend)) {
          badgePrepend = MWUtils.removePrecedingZeros(badgePrepend);
          String badgeIdNoZero = MWUtils.removePrecedingZeros(badgeId);
          if (badgeIdNoZero.startsWith(badgePrepend)) {
            badgeIdNoZero = badgeIdNoZero.substring(badgePrepend.length());
            badgeId = badgeIdNoZero;
          }
        }
      }

      {
        boolean bAccessOK = false;
        String msgType = "DATA";
        // In access-only mode every record becomes an ACCESS message, granted only when the record
        // starts with "2". Type 4 is always an ACCESS message and always granted.
        if (devInfo.getValue("ACCESS_CONTROL_ONLY", false)) {
          msgType = "ACCESS";
          bAccessOK = punch.startsWith("2");
        }

        if (MWUtils.parseInt(transactionType, -1) == 4) {
          msgType = "ACCESS";
          bAccessOK = true;
        }

        boolean bDisableInOutSwipe = getDevInfo().getValue("DISABLE_IN_OUT_SWIPE", false);
        // With in/out swipe disabled, records of type 0, or with a type that does not parse, are
        // dropped without a message.
        if (!bDisableInOutSwipe || MWUtils.parseInt(transactionType, 0) != 0) {
          Message m = new Message(hpMW, msgType);

          m.addValue("TZ", myTZ);
          m.addValue("DevID", synel.ip);
          m.addValue("DevType", devInfo.getType() + "");
          m.addValue("TerminalId", devInfo.getId() + "");
          m.addValue("PunchTime", timeStamp);
          m.addValue("BadgeId", badgeId);
          m.addValue("InOutType", transactionType);
          m.addValue("DeviceCodeVersion", deviceCodeVersion + "");
          m.addValue("Amount1", amount + "");

          if (!MWUtils.isBlank(ccId)) {
            int ccTreeIndx = devInfo.getValue("SYNEL_CC_TYPE", 1) - 1;
            m.addValue("Code1", ccId);
            m.addValue("CostTreeIndex", ccTreeIndx + "");
          }

          m.addValue("AccessOK", bAccessOK ? "1" : "0");

          hpMW.sendMessage(m);
          {
            boolean bUpdateDev = false;
            // Device info is saved only when the learned key length or code version differs from
            // the stored value.
            if (badgeLenOnDev != devInfo.getValue("SYNEL_KEY_LEN", 10)) {
              devInfo.setValue("SYNEL_KEY_LEN", badgeLenOnDev);
              bUpdateDev = true;
            }
            if (deviceCodeVersion != devInfo.getValue("SYNEL_CODE_VERSION", 0)) {
              devInfo.setValue("SYNEL_CODE_VERSION", deviceCodeVersion);
              bUpdateDev = true;
            }

            if (bUpdateDev) {
              hpMW.updateDeviceInfoSimple(devInfo);
            }
          }
        }
      }
    }
    return true;
  }

  protected void doExtraUpload() throws Exception {
    // checkIfCanUpdate opens the update window when no update times are configured, or when a
    // configured time has passed since the last check.
    checkIfCanUpdate();
    if (bDoUpdate) {
      boolean bSetDoUpdateTO = _doExtraUpload();
      // _doExtraUpload returns true when any upload failed three times. That keeps the window
      // open, so the next idle pass retries right away instead of waiting for the next update
      // time.
      setDoUpdate(bSetDoUpdateTO);
    }
  }

  /**
   * Settings, employees and codes are each checked for changes and tried up to three times. An
   * exception from an upload leaves the method and skips the remaining parts until the next idle
   * pass.
   */
  protected boolean _doExtraUpload() throws Exception {
    boolean bSetDoUpdateTO = false;
    if (hasNewSettings()) {
      log("Sending Settings To Device");
      int i = 0;
      boolean bOK = false;
      for (i = 0; i < 3; i++) {
        if (uploadSettings()) {
          bOK = true;
          break;
        }
      }
      if (!bOK) {
        bSetDoUpdateTO = true;
      }
    }
    if (hasNewEmpInfo()) {
      log("Sending New Employees To Device");
      int i = 0;
      boolean bOK = false;
      for (i = 0; i < 3; i++) {
        if (uploadEmployees()) {
          bOK = true;
          break;
        }
      }
      if (!bOK) {
        bSetDoUpdateTO = true;
      }
    }
    if (hasNewCodes()) {
      log("Sending New Codes To Device");
      int i = 0;
      boolean bOK = false;
      for (i = 0; i < 3; i++) {
        if (uploadCodes()) {
          bOK = true;
          break;
        }
      }
      if (!bOK) {
        bSetDoUpdateTO = true;
      }
    }
    return bSetDoUpdateTO;
  }

  protected SimpleDateFormat punchInFrmtr = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

  /**
   * Waits 15 s, sets the terminal running unless a reprogram is in progress, then loops until
   * stopped. Each pass reads one data block. Records are parsed in one of two formats. On passes
   * that bring no records, the loop flushes batched messages, runs pending uploads and syncs the
   * clock. Network errors lead to pauses and the loop carries on.
   */
  public void run() {
    Object MY_WAIT_LOCK = new Object();

    log("Starting Service");
    MWDeviceInfo devInfo = getDevInfo();
    // The setting is in seconds, so the default 1 gives a 1000 ms pause between idle passes.
    long checkInterval = devInfo.getValue("SYNEL_CHECK_INTERVAL", 1) * 1000;

    long lastUpdateOfTime = -1;
    try {
      Thread.sleep(15000);
    } catch (Exception e) {
      error("", e);
    }

    try {
      if (!bREPROGRAMMING) {
        synel.run();
      }
    } catch (Exception e) {
      error("", e);
    }

    debug("Setting Update Interval To: " + devInfo.getValue("SYNEL_CHECK_INTERVAL", 1));

    String data = null;
    ArrayList<Message> msgsToSend = new ArrayList<Message>();

    // Each read is given the previous read's data, which is null on the first pass and after a
    // failed read.
    String lastReadData = null;
    while (isRunning() && !myThread.isInterrupted()) {
      try {
        if (bREPROGRAMMING) {
          Thread.sleep(15000);
          continue;
        }

        boolean bHadMessage = false;
        boolean bNewFormat = false;

        data = synel.sendGetDataRecordWithACK(lastReadData);
        log("Data: " + data);
        lastReadData = data;

        if (data != null) {
          // Any non-null reply counts as contact with the terminal, even when it holds no records.
          getDevInfo().setLastTimeConnectedToTerminal(System.currentTimeMillis());
          try {
            if (data.length() > 0) {
              // Old format: a 14-character header with the date at 6-14, then records with the
              // badge at 3-13 and the time at 13-19. A record longer than 19 characters instead
              // has a 4-character code at 17-21 and the time at 21-27. Date "20120704" gives
              // "070412" as the start of the timestamp, the same result the new format gives.
              if (data.indexOf('|') == -1) {
                // old format: 14 character header, date at 6..14
                String header = data.substring(0, 14);
                String date = header.substring(6, 14);
                data = data.substring(14).trim();
                String[] dataRecords = getRecords(data);
                if (dataRecords == null) {
                  // continue skips the wait, uploads, time sync and flush of this pass, and goes
                  // straight to the next read.
                  continue;
                }

                int numRecords = dataRecords.length;
                for (int i = 0; i < numRecords; i++) {
                  String punch = dataRecords[i];
                  String badgeId = punch.substring(3, 13);
                  String time = punch.substring(13, 19);

                  {
                    if (badgeId != null) {
                      int badgeLenOnDev = badgeId.length();
                      if (badgeLenOnDev != devInfo.getValue("SYNEL_KEY_LEN", 10)) {
                        // Unlike the new format, this saves device info for each record whose
                        // badge width differs, using updateDeviceInfo.
                        devInfo.setValue("SYNEL_KEY_LEN", badgeLenOnDev);
                        hpMW.updateDeviceInfo(devInfo);
                      }
                    }
                  }

                  String code1 = null;
                  if (punch.length() > 19) {
                    code1 = punch.substring(17, 21);
                    time = punch.substring(21, 27);
                  }
                  String timeStamp = date.substring(4, 6) + date.substring(6, 8)
                      + date.substring(2, 4);
                  timeStamp += time.substring(0, 2) + time.substring(2, 4)
                      + time.substring(4, 6);

                  Message m = new Message(hpMW, "DATA");

                  m.addValue("TZ", myTZ);
                  m.addValue("DevID", synel.ip);
                  m.addValue("DevType", devInfo.getType() + "");
                  m.addValue("TerminalId", devInfo.getId() + "");
                  m.addValue("PunchTime", timeStamp);
                  m.addValue("BadgeId", badgeId);
                  if (code1 != null) {
                    int ccTreeIndx = devInfo.getValue("SYNEL_CC_TYPE", 1) - 1;
                    m.addValue("Code1", code1);
                    m.addValue("CostTreeIndex", ccTreeIndx + "");
                  }

                  // Old-format messages get an id, are saved to a file and are held in msgsToSend.
                  // They are sent only on a later pass that brings no records, or when the loop
                  // ends.
                  msgsToSend.add(m);
                  m.setId(hpMW.getNextMessageId());
                  m.saveToFile();
                }
                // Set even when the block split into zero records, so this pass skips uploads and
                // flushing.
                bHadMessage = true;
              } else {
                bNewFormat = true;
                try {
                  bHadMessage = processNewRecordType(data);
                } catch (Exception e) {
                  error("Could Not PROCESS RECORD: (" + data + ")", e);
                  bHadMessage = true;
                }
              }

              // Nothing else can reach this local object, so the wait always lasts the full 3 s
              // unless the thread is interrupted.
              synchronized (MY_WAIT_LOCK) {
                MY_WAIT_LOCK.wait(3000);
              }
            }
          } catch (Exception e) {
            error("Could Not Parse Data: " + data, e);
          }

          // Uploads run only on passes that brought no records, so they never delay reading
          // pending punches.
          if (isRunning() && !bHadMessage) {
            doExtraUpload();
          }

          // At most once every 5 minutes (300,000 ms) on a pass without records, the clock is
          // synced. lastUpdateOfTime starts at -1, so the first such pass always syncs. After a
          // successful sync the buffer is cleared and the status is logged.
          if (isRunning() & !bHadMessage
              && System.currentTimeMillis() - lastUpdateOfTime > 5 * 60 * 1000) {

            SynelResponse res = synel.hereIsTime(myTZ);
            if (res != null && !res.isError()) {
              lastUpdateOfTime = System.currentTimeMillis();
              synel.sendClearBufferDate(0);
              getStatus();
            }
          }

          // join the messages in case they are duplicate ONLY under the same badge and the same time
          int i = 0;
          // Only neighbouring messages are compared. For [A at t1, A at t1, B at t1], the first A
          // is removed and its file deleted, leaving [A, B]. Two equal messages with another
          // message between them both stay.
          while (i < msgsToSend.size()) {
            Message m = msgsToSend.get(i);
            if (i < msgsToSend.size() - 1) {
              Message m2 = msgsToSend.get(i + 1);
              if (MWUtils.equals(m.getValue("BadgeId"), m2.getValue("BadgeId"))
                  && MWUtils.equals(m.getValue("PunchTime"), m2.getValue("PunchTime"))) {
                Message msgNotNeeded = msgsToSend.remove(i);
                msgNotNeeded.deleteFile();
                continue;
              }
            }
            i++;
          }

          // Batched messages are sent only on a pass without new records. After an old-format
          // block the loop instead pauses 15 s before reading again.
          if (!bHadMessage) {
            for (i = 0; i < msgsToSend.size(); i++) {
              Message m = msgsToSend.get(i);
              hpMW.sendMessage(m);
            }
            msgsToSend.clear();
          } else {
            if (!bNewFormat) {
              Thread.sleep(15000);
            }
          }

          if (isRunning() && !bHadMessage) {
            Thread.sleep(checkInterval);
          }
        } else {
          // A null reply counts as a failed read: the terminal is told to run again and the loop
          // pauses 15 s.
          error("Could Not Get Data Log: " + data);
          SynelResponse res = synel.run();
          debug("Run: " + res.toString());
          Thread.sleep(15000);
        }
      } catch (java.net.BindException e) {
        error("All Ports Used, Waiting 2 Minutes", e);
        try {
          Thread.sleep(60 * 2000);
        } catch (Exception ee) {
        }
      } catch (IOException e) {
        error("Could not read Synel BR ", e);
        try {
          if (!bREPROGRAMMING) {
            // Sends 'L' before and after the pause unless a reprogram is in progress. Failures
            // here are ignored so the loop continues.
            synel.sendMessage('L', null, 0);
          }
          if (isRunning()) {
            Thread.sleep(checkInterval);
          }
          if (!bREPROGRAMMING) {
            synel.sendMessage('L', null, 0);
          }
        } catch (Exception ee) {
        }
      } catch (Exception e) {
        e.printStackTrace();
        error("General Synel Read error ", e);
        try {
          if (isRunning()) {
            Thread.sleep(checkInterval);
          }
        } catch (Exception ee) {
        }
      }
    }
    // Messages still batched when the loop ends are sent before the thread marks itself stopped.
    for (int i = 0; i < msgsToSend.size(); i++) {
      Message m = msgsToSend.get(i);
      hpMW.sendMessage(m);
    }
    msgsToSend.clear();

    log("Service Stopped");

    // stopRunning polls this flag to learn that run() has returned.
    bServiceStoped = true;
  }

  /**
   * Cleared only by stopRunning. Both the loop condition and the pauses inside a pass check it.
   */
  protected boolean bRunning = true;
  protected boolean bServiceStoped = false;

  public boolean isRunning() {
    return bRunning;
  }

  protected Object LOCK = new Object();

  /**
   * Clears bRunning, interrupts the thread, then checks bServiceStoped every 100 ms. After 1000
   * checks, about 100 s, it logs "Could not stop" and returns anyway.
   */
  public void stopRunning() {
    log("Stopping Service");
    bRunning = false;
    if (myThread != null) {
      myThread.interrupt();
    }
    int realityCheck = 0;
    while (true) {
      if (bServiceStoped) {
        return;
      }
      synchronized (LOCK) {
        LOCK.notify();
      }
      if (!bServiceStoped) {
        realityCheck++;
        try {
          Thread.sleep(100);
        } catch (Exception e) {
          error("", e);
        }
      }
      if (realityCheck == 1000) {
        error("Could not stop");
        break;
      }
    }
  }

  /**
   * Returns at most maxNum future day windows for the account. Accounts without schedule checking
   * get one window from today's local midnight lasting maxNum days. With maxNum 5, the splitter
   * turns this into five "00002400" windows plus a "00000000" sixth, which is trimmed away, so all
   * five slots map to the reserved all-day id 000.
   */
  List<SynelWorkSch> getWorkSchAsString(Account a, int maxNum) {
    MWDeviceInfo devInfo = getDevInfo();
    String myTZ = devInfo.getTimeZone();
    TimeZone tz = TimeZone.getTimeZone(myTZ);

    Calendar now = new GregorianCalendar(tz);

    List<WorkSch> schList = null;
    if (a.isCheckSchedule()) {
      schList = a.getWorkSchedules(tz);
    } else {
      schList = new ArrayList<WorkSch>(1);
      Calendar d = new GregorianCalendar(tz);
      d.set(Calendar.HOUR_OF_DAY, 0);
      d.set(Calendar.MINUTE, 0);
      d.set(Calendar.SECOND, 0);
      d.set(Calendar.MILLISECOND, 0);
      int fr = (int)(d.getTimeInMillis() / 60000);
      int to = fr + maxNum * 24 * 60;
      schList.add(new WorkSch(fr, to, 0, 0, tz));
    }

    List<SynelWorkSch> result = new ArrayList<SynelWorkSch>(schList.size() * 2);
    for (int i = 0; i < schList.size(); i++) {
      WorkSch s = schList.get(i);
      // A window whose latest out time is at or before the current minute is skipped.
      if (s.getMaxOutTimeMIN() <= (now.getTimeInMillis() / 60000)) {
        // ignore past schedules
        continue;
      }
      getWorkSchAsString(result, s);
      if (result.size() >= maxNum) {
        // One window can add several days, so the list is cut back to maxNum from the end.
        for (int j = result.size() - 1; j >= maxNum; j--) {
          result.remove(j);
        }
        return result;
      }
    }
    return result;
  }

  /**
   * Appends one SynelWorkSch per calendar day that the window touches. A window from Monday 22:00
   * to Tuesday 06:00 gives Monday "22002400" and Tuesday "00000600". Days are told apart by
   * DAY_OF_MONTH in the device's time zone.
   */
  void getWorkSchAsString(List<SynelWorkSch> result, WorkSch s) {
    MWDeviceInfo devInfo = getDevInfo();
    String myTZ = devInfo.getTimeZone();
    TimeZone tz = TimeZone.getTimeZone(myTZ);

    Calendar minIn = new GregorianCalendar(tz);
    Calendar maxOut = new GregorianCalendar(tz);
    // The long literal keeps the minutes-to-ms product in long arithmetic.
    minIn.setTimeInMillis(s.getMinInTimeMIN() * 60000L);
    maxOut.setTimeInMillis(s.getMaxOutTimeMIN() * 60000L);

    SynelWorkSch sws = new SynelWorkSch();
    sws.weekDay = minIn.get(Calendar.DAY_OF_WEEK);
    int inTimeHR = minIn.get(Calendar.HOUR_OF_DAY);
    int inTimeMN = minIn.get(Calendar.MINUTE);
    sws.time = MWUtils.padLeft(inTimeHR, 2, '0') + MWUtils.padLeft(inTimeMN, 2, '0');

    // split schedules spanning midnight into one entry per day
    while (minIn.get(Calendar.DAY_OF_MONTH) != maxOut.get(Calendar.DAY_OF_MONTH)) {
      String out = "2400";
      sws.time += out;

      result.add(sws);

      minIn.set(Calendar.HOUR_OF_DAY, 0);
      minIn.set(Calendar.MINUTE, 0);
      minIn.add(Calendar.DAY_OF_MONTH, 1);

      sws = new SynelWorkSch();
      sws.weekDay = minIn.get(Calendar.DAY_OF_WEEK);
      sws.time = "0000";
    }
    int outTimeHR = maxOut.get(Calendar.HOUR_OF_DAY);
    int outTimeMIN = maxOut.get(Calendar.MINUTE);
    String out = MWUtils.padLeft(outTimeHR, 2, '0') + MWUtils.padLeft(outTimeMIN, 2, '0');

    sws.time += out;

    result.add(sws);
  }

  /**
   * Opened by checkIfCanUpdate and set by doExtraUpload from the upload result. The setter is
   * synchronized.
   */
  protected boolean bDoUpdate = false;

  protected synchronized void setDoUpdate(boolean b) {
    bDoUpdate = b;
  }

  /**
   * Starts at construction time, so update times that passed before this object was created do not
   * fire.
   */
  protected long checkIfCanUpdate_lastTime = System.currentTimeMillis();

  /**
   * With no update times configured, the window is always open. Otherwise the current time is cut
   * to the whole minute, and today's date at each listed time is tested. A time fires when it is
   * after the last fired time and not after now. Example: last fired 05:30, list "06:00,18:00",
   * now 06:01; 06:00 lies in (05:30, 06:01], so it fires and becomes the new last time, and 18:00
   * waits.
   */
  public void checkIfCanUpdate() {
    MWDeviceInfo devInfo = getDevInfo();
    String dt = devInfo.getValue("SYNEL_UPDATE_TIMES", "");

    if (MWUtils.isBlank(dt)) {
      setDoUpdate(true);
      return;
    }

    TimeZone tz = TimeZone.getTimeZone(myTZ);

    Calendar c = Calendar.getInstance(tz);
    long now = c.getTimeInMillis();
    now -= now % (60 * 1000);

    // While the window is open, the last time moves along with each check, so a listed time that
    // passes during a retry does not fire again afterwards.
    if (bDoUpdate) {
      checkIfCanUpdate_lastTime = now;
      return;
    }

    String[] dialTimes = MWUtils.splitString(dt, ",;| ");
    if (dialTimes.length == 0) {
      dialTimes = new String[] {"01:01"};
    }
    for (int i = 0; i < dialTimes.length; i++) {
      int timeOfDayMS = MWUtils.parseDayTimeInMS(dialTimes[i], true);
      // The time of day in ms is split into hours and minutes. 66,600,000 ms gives hour 18 and
      // minute 30.
      c.set(Calendar.HOUR_OF_DAY, timeOfDayMS / (3600 * 1000));
      c.set(Calendar.MINUTE, (timeOfDayMS % (3600 * 1000)) / (60 * 1000));
      c.set(Calendar.SECOND, 0);
      c.set(Calendar.MILLISECOND, 0);

      if (c.getTimeInMillis() > checkIfCanUpdate_lastTime && c.getTimeInMillis() <= now) {
        checkIfCanUpdate_lastTime = c.getTimeInMillis();
        setDoUpdate(true);
        break;
      }
    }
  }

  public static void main(String[] s) {
  }
}
