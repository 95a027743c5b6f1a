/*
 * Drives a time clock through a line protocol: _sendMessage writes a command ended by CR to the
 * protected out stream and reads a CR-terminated reply from in, and every other operation is built
 * from these exchanges. Each public operation calls the subclass's connect(), selects the reader
 * by sending "S" plus readerId and checking that exact echo, and most then log in with "P"
 * (expecting "W") and a fixed code (expecting "A"). Configuration and table commands follow, and
 * the session is closed with "A" then "X". The public operations are synchronized on the instance,
 * so one exchange's commands and replies do not interleave with another's on the shared streams.
 */
package zeyt.mw.terms.smartclock;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import zeyt.mw.BellInfo;
import zeyt.mw.CostCenter;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;

/**
 * readerId is the two-digit reader address appended to "S" in every selection command; the
 * constructor always replaces the "00" default.
 */
public abstract class SmartClockPunch { protected String readerId = "00";
  protected String myName = "";
  protected HandPunchMW hpMW;

  public SmartClockPunch(HandPunchMW hp, int rId, String name) {
    // Zero-padded to two characters, so a reader number of 5 becomes "05" and the selection
    // command becomes "S05".
    readerId = MWUtils.leftPad(rId + "", 2, '0');
    hpMW = hp;
    myName = name;
  }

  public void log(String msg) {
    // The "SmartClockPunch-" prefix plus the given name tags each entry so traffic from several
    // clocks can be told apart in one log.
    hpMW.getLog().log("SmartClockPunch-" + myName, msg);
  }

  public void debug(String msg) {
    // Only logs when the middleware's debug flag is on; _sendMessage uses this for the raw text
    // sent and received.
    if (hpMW.isDebug())
      log(msg);
  }

  public abstract String getDevId();

  /**
   * Sends msg and, unless numToRead is 0, collects up to numToRead reply bytes, stopping early at
   * a CR that follows data. A CR before any data is skipped, so a reply of CR 'S' '0' '5' CR read
   * with numToRead 3 returns "S05". End of stream throws EOFException rather than returning a
   * partial reply.
   */
  protected synchronized String _sendMessage(String msg, int numToRead)
      throws Exception { debug("To Clock: " + msg);
    out.write(msg.getBytes(), 0, msg.length());
    // Every command is terminated by a single CR byte; without it the clock would not see the end
    // of the command.
    out.write(0x0D);
    out.flush();

    // Zero marks a command with no reply to read; callers use it for "A", "X", "R" and the time
    // command, and receive null.
    if (numToRead == 0)
      return null;

    // 1024 bytes is enough for the largest numToRead used here, which is 1000.
    byte[] res = new byte[1024];
    byte b;
    int curByte = 0;
    while (curByte < numToRead) {
      int r = in.read();
      if (r == -1)
        throw new EOFException("Connection closed by clock");
      b = (byte) r;

      // a leading CR is skipped, any later CR ends the reply
      if ((b == 0x0D) && (curByte == 0))
        continue;
      else if (b == 0x0D)
        break;

      res[curByte] = b;
      curByte++;
    }

    // Only the bytes actually received are copied, so the String carries no unused zero bytes from
    // the 1024-byte buffer.
    byte[] finalRes = new byte[curByte];
    for (int i = 0; i < curByte; i++)
      finalRes[i] = res[i];

    // new String(byte[]) decodes with the platform default charset.
    String ret = new String(finalRes); debug("From Clock: " + ret);
    return ret;
  }

  // Sends "A" and "X" to leave programming mode, then returns false.
  private boolean endSession() throws Exception {
    _sendMessage("A", 0);
    _sendMessage("X", 0);
    return false;
  }

  public abstract boolean connect();

  public abstract void disconnect();

  /**
   * Both streams are read and written only by _sendMessage, so connect() must set them before any
   * exchange.
   */
  protected InputStream in = null;
  protected OutputStream out = null;

  /**
   * After selection, "?" reads up to 12 characters laid out as two-digit year, month, day, hour
   * and minute. The substrings reorder them into "MM/DD/YY hh:mm"; a reply shorter than 10
   * characters gives "?". Returns null when connect() fails or the selection echo does not match.
   */
  public synchronized String getTime() throws Exception {
    if (connect()) {
      // The clock must echo the selection command exactly, e.g. "S05"; any other reply means the
      // reader did not answer.
      String resp = _sendMessage("S" + readerId, 3);
      if (!MWUtils.equals(resp, "S" + readerId))
        return null;

      String time = _sendMessage("?", 12);
      if (time.length() < 10)
        return "?";

      return (new StringBuilder(time.substring(2, 4))).append("/").
             append(time.substring(4, 6)).append("/").
             append(time.substring(0, 2)).append(" ").
             append(time.substring(6, 8)).append(":").
             append(time.substring(8, 10)).toString();
    }
    else
      return null;
  }

  /**
   * Selects and logs in, then "V" returns up to 15 characters of text. The session is closed
   * afterwards, and the version text is returned unchanged.
   */
  public synchronized String getVersion() throws Exception {
    if (connect()) {
      String resp = _sendMessage("S" + readerId, 3);
      if (!MWUtils.equals(resp, "S" + readerId))
        return null;

      resp = _sendMessage("P", 1);
      if (!MWUtils.equals(resp, "W"))
        return null;

      resp = _sendMessage("1234", 1);
      if (!MWUtils.equals(resp, "A"))
        return null;

      String version = _sendMessage("V", 15);

      // "A" then "X" leave the logged-in mode, the same pair endSession sends.
      _sendMessage("A", 0);
      _sendMessage("X", 0);

      return version;
    }
    else
      return null;
  }


  /**
   * "D" fetches the first transaction record and each "A" the next; every reply longer than five
   * characters counts as one record, and the first shorter reply ends the count. Returns "?"
   * rather than null when connect() fails.
   */
  public synchronized String getNumTransactions() throws Exception {
    if (connect()) {
      String resp = _sendMessage("S" + readerId, 3);
      if (!MWUtils.equals(resp, "S" + readerId))
        return null;

      int numTrans = 0;
      resp = _sendMessage("D", 1000);

      while (resp.length() > 5) {
        numTrans++;
        resp = _sendMessage("A", 1000);
      }

      return numTrans + "";
    }
    else
      return "?";
  }

  /**
   * Walks the records as getNumTransactions does but stops on a reply starting with "E". It
   * returns the records joined with newlines, without removing them from the clock.
   */
  public synchronized String getAllTransactions() throws Exception {
    if (connect()) {
      String resp = _sendMessage("S" + readerId, 3);
      if (!MWUtils.equals(resp, "S" + readerId))
        return null;

      StringBuffer ret = new StringBuffer();
      resp = _sendMessage("D", 1000);

      while ( (resp != null) && !resp.startsWith("E")) {
        ret.append(resp).append('\n');
        resp = _sendMessage("A", 1000);
      }

      return ret.toString();
    }
    else
      return null;
  }

  /**
   * Re-reads every record, builds the same newline-joined text as getAllTransactions and digests
   * it. "R" is sent only when that digest equals the caller's, so records are cleared only if the
   * clock still holds the text the caller digested.
   */
  public synchronized boolean resetTransactionsIfDigestedTo(String digest) throws Exception {
    if (connect()) {
      String resp = _sendMessage("S" + readerId, 3);
      if (!MWUtils.equals(resp, "S" + readerId))
        return false;

      // The text must be built exactly like getAllTransactions' output (record plus '\n'),
      // otherwise a caller digesting that output would never match.
      StringBuffer ret = new StringBuffer();
      resp = _sendMessage("D", 1000);

      while ( (resp != null) && !resp.startsWith("E")) {
        ret.append(resp).append('\n');
        resp = _sendMessage("A", 1000);
      }

      String newDigest = MWUtils.digest(ret.toString());

      if (MWUtils.equals(digest, newDigest)) {
        resp = _sendMessage("R", 0);
        return true;
      }
      else {
        return false;
      }
    }
    else
      return false;
  }

  /**
   * Selects, logs in, then sends the display, money-collection and bell settings in order. Any
   * unexpected reply closes the session and returns false, and settings already accepted stay on
   * the clock.
   */
  public synchronized boolean sendSettings(MWDeviceInfo devInfo) throws Exception {
    if (connect()) {
      String resp = _sendMessage("S" + readerId, 3);
      if (!MWUtils.equals(resp, "S" + readerId))
        return false;

      resp = _sendMessage("P", 1);
      if (!MWUtils.equals(resp, "W"))
        return false;

      resp = _sendMessage("1234", 1);
      if (!MWUtils.equals(resp, "A"))
        return false;

      // ===== Set AM PM

      boolean bAmPm = devInfo.getValue("SMART_CLOCK_TIME_AM_PM", false);
      // The flag comes from SMART_CLOCK_TIME_AM_PM: true sends "DTH=1", false or missing sends
      // "DTH=0".
      resp = _sendMessage(bAmPm ? "DTH=1" : "DTH=0", 1);
      if (!MWUtils.equals(resp, "A"))
        return endSession();

      // ===== Set Collect Money

      boolean bCollectMoney = devInfo.getValue("SMART_CLOCK_COLLECT_MONEY", false);
      resp = _sendMessage(bCollectMoney ? "FF51=1" : "FF51=0", 1);
      if (!MWUtils.equals(resp, "A"))
        return endSession();

      // The extra flag and the two prompts are sent only when money collection is on; the
      // configured prompt is upper-cased before sending.
      if (bCollectMoney) {
        resp = _sendMessage("FF52=1", 1);
        if (!MWUtils.equals(resp, "A"))
          return endSession();

        String moneyPrompt = devInfo.getValue("SMART_CLOCK_COLLECT_MONEY_PROMPT", "Enter Amount");
        resp = _sendMessage("H51=" + moneyPrompt.toUpperCase(), 1);
        if (!MWUtils.equals(resp, "A"))
          return endSession();

        resp = _sendMessage("H54=SWIPE BADGE", 1);
        if (!MWUtils.equals(resp, "A"))
          return endSession();
      }

      // ===== Set Bell Schedules

      String bellInfo = devInfo.getValue("SMART_CLOCK_BELLS", "");
      List<String> bellMessages = new ArrayList<String>();
      // Bells are parsed from the SMART_CLOCK_BELLS text and sorted with BellInfo's own ordering
      // before encoding.
      List<BellInfo> bells = BellInfo.parseBellData(bellInfo);
      Collections.sort(bells);

      for (int i = 0; i < bells.size(); i++) {
        BellInfo bell = bells.get(i);

        // Hour, minute and duration are padded on the left with '0' to two characters, so 7:05
        // with duration 3 gives "07", "05" and "03".
        String hour = MWUtils.leftPad(bell.gethour() + "", 2, '0');
        String min = MWUtils.leftPad(bell.getMinute() + "", 2, '0');
        // The cast keeps the low eight bits; bits 0 to 6 are read as Sunday to Saturday.
        byte dow = (byte) bell.getWeekDays();
        String dur = MWUtils.leftPad(bell.getDuration() + "", 2, '0');

        String bellCode = "TB=" + hour + min;

        boolean bSun = MWUtils.isBitSet(dow, 0);
        boolean bMon = MWUtils.isBitSet(dow, 1);
        boolean bTue = MWUtils.isBitSet(dow, 2);
        boolean bWed = MWUtils.isBitSet(dow, 3);
        boolean bThu = MWUtils.isBitSet(dow, 4);
        boolean bFri = MWUtils.isBitSet(dow, 5);
        boolean bSat = MWUtils.isBitSet(dow, 6);

        // the clock wants the day bits in reverse order, Sunday highest
        int newDow = (bSun ? 0x40 : 0);
        newDow += (bMon ? 0x20 : 0);
        newDow += (bTue ? 0x10 : 0);
        newDow += (bWed ? 0x08 : 0);
        newDow += (bThu ? 0x04 : 0);
        newDow += (bFri ? 0x02 : 0);
        newDow += (bSat ? 0x01 : 0);

        // Example: Sunday and Monday set (dow 0x03) gives newDow 0x40 + 0x20 = 0x60. The bell at
        // 7:05 with duration 3 becomes "TB=0705", the hex text of 0x60, then "03".
        bellCode += MWUtils.getHexString((byte) newDow);
        bellCode += dur;

        bellMessages.add(bellCode);
      }

      // All codes share the "TB=" prefix and fixed-width time, so string order sorts by time, then
      // day mask.
      Collections.sort(bellMessages);

      // Both "A" and "N" are accepted here; any other reply aborts the session.
      resp = _sendMessage("MB=50", 1);
      if (!MWUtils.equals(resp, "A") && !MWUtils.equals(resp, "N"))
        return endSession();

      // "A" is sent without reading a reply, and the reply to "TBR" is read but not checked.
      resp = _sendMessage("A", 0);
      resp = _sendMessage("TBR", 1);

      // Each bell code must be acknowledged with "A"; the first other reply closes the session and
      // returns false, leaving earlier bells in place.
      for (int i = 0; i < bellMessages.size(); i++) {
        String bell = bellMessages.get(i);

        resp = _sendMessage(bell, 1);

        if (!MWUtils.equals(resp, "A")) {
          _sendMessage("A", 0);
          _sendMessage("X", 0);
          return false;
        }
      }

      _sendMessage("A", 0);
      _sendMessage("X", 0);

      return true;
    }
    else
      return false;
  }

  /**
   * Selects and logs in, sends "ME" and parses the reply as an int. It returns -1 when connect(),
   * the echo or the login fails, or when the reply does not parse.
   */
  public synchronized int getMaxNumEmployees() throws Exception {
    if (connect()) {
      String resp = _sendMessage("S" + readerId, 3);
      if (!MWUtils.equals(resp, "S" + readerId))
        return -1;

      resp = _sendMessage("P", 1);
      if (!MWUtils.equals(resp, "W"))
        return -1;

      resp = _sendMessage("1234", 1);
      if (!MWUtils.equals(resp, "A"))
        return -1;

      String maxEmployees = _sendMessage("ME", 15);

      _sendMessage("A", 0);
      _sendMessage("X", 0);

      return MWUtils.parseInt(maxEmployees, -1);
    }
    else
      return -1;
  }

  /**
   * Selects and logs in, then "TEC" and repeated "A" commands fetch records until a reply of five
   * characters or fewer. The records are returned newline-joined and the session is closed.
   */
  public synchronized String getAllEmployees() throws Exception {
    if (connect()) {
      String resp = _sendMessage("S" + readerId, 3);
      if (!MWUtils.equals(resp, "S" + readerId))
        return null;

      resp = _sendMessage("P", 1);
      if (!MWUtils.equals(resp, "W"))
        return null;

      resp = _sendMessage("1234", 1);
      if (!MWUtils.equals(resp, "A"))
        return null;

      StringBuffer ret = new StringBuffer();
      resp = _sendMessage("TEC", 1000);

      while ( resp.length() > 5) {
        ret.append(resp).append('\n');
        resp = _sendMessage("A", 1000);
      }

      _sendMessage("A", 0);
      _sendMessage("X", 0);

      return ret.toString();
    }
    else
      return null;
  }

  /**
   * Same exchange as getMaxNumEmployees but with "MB"; -1 marks any failure or an unparsable
   * reply.
   */
  public synchronized int getMaxNumBells() throws Exception {
    if (connect()) {
      String resp = _sendMessage("S" + readerId, 3);
      if (!MWUtils.equals(resp, "S" + readerId))
        return -1;

      resp = _sendMessage("P", 1);
      if (!MWUtils.equals(resp, "W"))
        return -1;

      resp = _sendMessage("1234", 1);
      if (!MWUtils.equals(resp, "A"))
        return -1;

      String maxBells = _sendMessage("MB", 15);

      _sendMessage("A", 0);
      _sendMessage("X", 0);

      return MWUtils.parseInt(maxBells, -1);
    }
    else
      return -1;
  }

  /**
   * Same paging as getAllEmployees, started with "TBC" instead of "TEC".
   */
  public synchronized String getAllBells() throws Exception {
    if (connect()) {
      String resp = _sendMessage("S" + readerId, 3);
      if (!MWUtils.equals(resp, "S" + readerId))
        return null;

      resp = _sendMessage("P", 1);
      if (!MWUtils.equals(resp, "W"))
        return null;

      resp = _sendMessage("1234", 1);
      if (!MWUtils.equals(resp, "A"))
        return null;

      StringBuffer ret = new StringBuffer();
      resp = _sendMessage("TBC", 1000);

      while ( resp.length() > 5) {
        ret.append(resp).append('\n');
        resp = _sendMessage("A", 1000);
      }

      _sendMessage("A", 0);
      _sendMessage("X", 0);

      return ret.toString();
    }
    else
      return null;
  }

  /**
   * Builds "T7" followed by two-digit year, month, day, hour, minute and second in the given zone,
   * then selects the reader and sends it. No acknowledgement is read, so true only means selection
   * succeeded.
   */
  public synchronized boolean hereIsTime(String timeZone) throws Exception {
    Date curDate = new Date();
    // TimeZone.getTimeZone returns GMT for an id it does not recognise, so an unknown zone
    // silently sends GMT time.
    Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone(timeZone));

    log("hereIsTime:currentTimeMillis = "+System.currentTimeMillis());
    // Despite the label, this logs the calendar's DST_OFFSET in milliseconds, taken before any
    // "EST" substitution.
    log("hereIsTime:TimezoneOffset = "+calendar.get(Calendar.DST_OFFSET));
    // Java's "EST" id is a fixed offset with no daylight saving; swapping to "America/New_York"
    // makes the calendar follow daylight-saving changes.
    if (timeZone.equals("EST")) {
      timeZone = "America/New_York";
      calendar.setTimeZone(TimeZone.getTimeZone(timeZone));
    }

    log("hereIsTime:TZ = "+timeZone);

    curDate.setTime(System.currentTimeMillis());
    calendar.setTime(curDate);

    String msg = "T7";
    // Subtracting 2000 yields two digits only for years 2000 to 2099.
    int year  = calendar.get(Calendar.YEAR) - 2000;
    int month = calendar.get(Calendar.MONTH) + 1;
    int day   = calendar.get(Calendar.DATE);
    int hr    = calendar.get(Calendar.HOUR_OF_DAY);
    int min   = calendar.get(Calendar.MINUTE);
    int sec   = calendar.get(Calendar.SECOND);

    // Each field is padded to two characters, so the full command is "T7" plus 12 digits.
    msg += MWUtils.leftPad(Integer.toString(year), 2, '0');
    msg += MWUtils.leftPad(Integer.toString(month), 2, '0');
    msg += MWUtils.leftPad(Integer.toString(day), 2, '0');
    msg += MWUtils.leftPad(Integer.toString(hr), 2, '0');
    msg += MWUtils.leftPad(Integer.toString(min), 2, '0');
    msg += MWUtils.leftPad(Integer.toString(sec), 2, '0');

    // Send the time to the clock
    if (connect()) {
      String resp = _sendMessage("S" + readerId, 3);
      if (!MWUtils.equals(resp, "S" + readerId))
        return false;

      _sendMessage(msg, 0);
      return true;
    }
    else
      return false;
  }

  /**
   * Selects and logs in without calling connect(); uploadEmployees uses it for the first login and
   * again after each retry pause. Callers hold the instance lock.
   */
  protected boolean uploadEmployees_Login() throws Exception {
    String resp = _sendMessage("S" + readerId, 3);
    if (!MWUtils.equals(resp, "S" + readerId))
      return false;

    resp = _sendMessage("P", 1);
    if (!MWUtils.equals(resp, "W"))
      return false;

    resp = _sendMessage("1234", 1);
    if (!MWUtils.equals(resp, "A"))
      return false;

    return true;
  }

  public synchronized boolean uploadEmployees(List<String> badges) throws Exception {
    if (connect()) {
      if (!uploadEmployees_Login())
        return false;

      // "A" or "N" are both accepted; any other reply ends the session.
      String resp = _sendMessage("ME=1500", 1);
      if (!MWUtils.equals(resp, "A") && !MWUtils.equals(resp, "N"))
        return endSession();

      // "A" is sent without reading a reply, and the reply to "TER" is not checked.
      resp = _sendMessage("A", 0);
      resp = _sendMessage("TER", 1);

      // The five retries are shared by the whole upload, not given per badge, so the sixth "N"
      // across all badges ends it.
      int numTries = 5;

      for (int i = 0; i < badges.size(); i++) {
        String badge = badges.get(i);

        // Each badge is sent as "TE=" plus the badge plus a fixed suffix, and must be answered
        // with "A" or "N".
        resp = _sendMessage("TE=" + badge + "000023590000000000000000000000000000000", 1);

        // On "N" the session is closed, the thread pauses, logs in again and repeats the same
        // badge.
        if (MWUtils.equals(resp, "N")) {
          if (numTries > 0) {
            numTries--;
            _sendMessage("A", 0);
            _sendMessage("X", 0);


            synchronized (this) {
              log("Waiting 500ms...");
              // wait releases this object's monitor, so another synchronized call on this instance
              // can run its own exchange during the pause.
              wait(500);
            }

            if (!uploadEmployees_Login())
              return false;
            // Cancels the loop's increment so the rejected badge is sent again.
            i--;
          }
          else {
            _sendMessage("A", 0);
            _sendMessage("X", 0);
            return false;
          }
        }
        else if (!MWUtils.equals(resp, "A")) {
          _sendMessage("A", 0);
          _sendMessage("X", 0);
          return false;
        }
      }

      _sendMessage("A", 0);
      _sendMessage("X", 0);

      return true;
    }
    else
      return false;
  }

  /**
   * Selects and logs in, then sends three table commands, each followed by its "TTnR" command. It
   * then configures a prompt and validation flag for each enabled cost-center level, sets the
   * level count, and uploads the allowed codes for each validated level.
   */
  public synchronized boolean uploadCodes(MWDeviceInfo devInfo) throws Exception {
    if (connect()) {
      String resp = _sendMessage("S" + readerId, 3);
      if (!MWUtils.equals(resp, "S" + readerId))
        return false;

      resp = _sendMessage("P", 1);
      if (!MWUtils.equals(resp, "W"))
        return false;

      resp = _sendMessage("1234", 1);
      if (!MWUtils.equals(resp, "A"))
        return false;


      // Each table command accepts "A" or "N"; the following "A" and "TTnR" replies are not
      // checked.
      resp = _sendMessage("MT1=2000", 1);
      if (!MWUtils.equals(resp, "A") && !MWUtils.equals(resp, "N"))
        return endSession();

      resp = _sendMessage("A", 0);
      resp = _sendMessage("TT1R", 1);

      resp = _sendMessage("MT2=2000", 1);
      if (!MWUtils.equals(resp, "A") && !MWUtils.equals(resp, "N"))
        return endSession();

      resp = _sendMessage("A", 0);
      resp = _sendMessage("TT2R", 1);
      resp = _sendMessage("MT3=2000", 1);

      if (!MWUtils.equals(resp, "A") && !MWUtils.equals(resp, "N"))
        return endSession();

      resp = _sendMessage("A", 0);
      resp = _sendMessage("TT3R", 1);


      // A level value of 0 disables that level; a nonzero value n selects cost centers whose tree
      // index is n - 1.
      int level1CC = devInfo.getValue("SMART_CLOCK_CC1_TYPE", 0);
      int level2CC = devInfo.getValue("SMART_CLOCK_CC2_TYPE", 0);
      int level3CC = devInfo.getValue("SMART_CLOCK_CC3_TYPE", 0);

      int numLevels = 0;

      if (level1CC != 0) {
        numLevels++;

        // Replies to the prompt and validation-flag commands are read but not checked.
        resp = _sendMessage("H41=" + devInfo.getValue("SMART_CLOCK_CC1_PROMPT", "COST CENTER 1"), 1);

        if(devInfo.getValue("SMART_CLOCK_CC1_DO_VALIDATE", false)){
          resp = _sendMessage("FC41=1", 1);
        }else{
          resp = _sendMessage("FC41=0", 1);
        }
      }

      if (level2CC != 0) {
        numLevels++;

        resp = _sendMessage("H42=" + devInfo.getValue("SMART_CLOCK_CC2_PROMPT", "COST CENTER 2"), 1);

        if(devInfo.getValue("SMART_CLOCK_CC2_DO_VALIDATE", false)){
          resp = _sendMessage("FC42=1", 1);
        }else{
          resp = _sendMessage("FC42=0", 1);
        }
      }

      if (level3CC != 0) {
        numLevels++;

        resp = _sendMessage("H43=" + devInfo.getValue("SMART_CLOCK_CC3_PROMPT", "COST CENTER 3"), 1);

        if(devInfo.getValue("SMART_CLOCK_CC3_DO_VALIDATE", false)){
          resp = _sendMessage("FC43=1", 1);
        }else{
          resp = _sendMessage("FC43=0", 1);
        }
      }

      // With no enabled level only "FF41=0" is sent; otherwise "FF41=1", the count of enabled
      // levels (1 to 3) and a swipe prompt.
      if (numLevels == 0) {
        resp = _sendMessage("FF41=0", 1);
      }
      else {
        resp = _sendMessage("FF41=1", 1);
        resp = _sendMessage("FF42=" + numLevels, 1);
        resp = _sendMessage("H44=SWIPE BADGE", 1);
      }

      // Cost centers come from the middleware and are filtered per level below; a null list skips
      // every upload loop.
      List<CostCenter> allCCs = hpMW.getCostCenters().getAllCostCenters();

      if(level1CC != 0 && devInfo.getValue("SMART_CLOCK_CC1_DO_VALIDATE", false) && allCCs != null){
        for (int i = 0; i < allCCs.size(); i++) {
          CostCenter cc = allCCs.get(i);
          // Example: SMART_CLOCK_CC1_TYPE of 2 uploads the cost centers whose tree index is 1.
          if(cc.getTreeIndex() == level1CC - 1){
            // An external id that does not parse as an int, or parses to -1, is skipped. Others
            // are padded on the left with '0' to nine characters.
            int extId = MWUtils.parseInt(cc.getExternalId(), -1);
            if(extId != -1){
              String sId = MWUtils.padLeft(extId+"", 9, '0');
              resp = _sendMessage("TT1="+sId, 1);
              // The first code not answered with "A" closes the session and returns false; codes
              // already sent stay on the clock.
              if (!MWUtils.equals(resp, "A")) {
                _sendMessage("A", 0);
                _sendMessage("X", 0);
                return false;
              }
            }
          }
        }
      }

      if(level2CC != 0 && devInfo.getValue("SMART_CLOCK_CC2_DO_VALIDATE", false) && allCCs != null){
        for (int i = 0; i < allCCs.size(); i++) {
          CostCenter cc = allCCs.get(i);
          if(cc.getTreeIndex() == level2CC - 1){
            int extId = MWUtils.parseInt(cc.getExternalId(), -1);
            if(extId != -1){
              String sId = MWUtils.padLeft(extId+"", 9, '0');
              resp = _sendMessage("TT2="+sId, 1);
              if (!MWUtils.equals(resp, "A")) {
                _sendMessage("A", 0);
                _sendMessage("X", 0);
                return false;
              }
            }
          }
        }
      }

      if(level3CC != 0 && devInfo.getValue("SMART_CLOCK_CC3_DO_VALIDATE", false) && allCCs != null){
        for (int i = 0; i < allCCs.size(); i++) {
          CostCenter cc = allCCs.get(i);
          if(cc.getTreeIndex() == level3CC - 1){
            int extId = MWUtils.parseInt(cc.getExternalId(), -1);
            if(extId != -1){
              String sId = MWUtils.padLeft(extId+"", 9, '0');
              resp = _sendMessage("TT3="+sId, 1);
              if (!MWUtils.equals(resp, "A")) {
                _sendMessage("A", 0);
                _sendMessage("X", 0);
                return false;
              }
            }
          }
        }
      }


      // Closing with "A" and "X" after the last level ends the session before reporting success.
      _sendMessage("A", 0);
      _sendMessage("X", 0);

      return true;
    }
    else
      return false;
  }

}
