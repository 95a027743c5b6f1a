/*
 * Runs a TCP listener for card terminals and serves each accepted connection with two threads that
 * share one per-socket lock. The reader thread handles what the terminal sends. Identification or
 * log uploads are turned into punch messages for hpMW, after which the reader pushes display,
 * relay and badge settings, sets the clock and may upload the badge list. "Accept" requests are
 * checked against the device's accounts and answered with LED, relay and display commands. The
 * writer thread wakes each minute and pulses the relay for scheduled bells. sendMessage instead
 * opens its own short connection to the terminal on port 23; init must run before anything else,
 * and stopRunning shuts down every live connection and then the listener.
 */
package zeyt.mw.terms.sst;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import zeyt.mw.Account;
import zeyt.mw.BellInfo;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.Message;

public class SST implements Runnable, MWDevice
{
	
/**
 * The listener thread started by init; run keeps going only while this thread is not interrupted.
 */
protected Thread myThread;

/**
 * Fallback copy of the device info passed to init, used whenever hpMW has no current entry for its
 * id.
 */
protected MWDeviceInfo cached_devInfo;

@Override
public MWDeviceInfo getDevInfo() {
  // Looks the info up again on every call so that changed settings take effect on live
  // connections.
  MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(cached_devInfo.getId());
  if(_devInfo == null){ _devInfo = cached_devInfo; }
  return _devInfo;
  }

protected HandPunchMW hpMW = null;

protected MWLogger mwLog = null;

protected MWPreferences mwPrefs = null;

/**
 * Time zone ID taken from the device info; it holds "ZZZ" only until init runs.
 */
protected String myTZ = "ZZZ";

/**
 * Resolved zone used by hasNewEmpInfo and the bell checks, while other methods resolve myTZ again
 * each time.
 */
protected TimeZone tz;

@Override
public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs){
  cached_devInfo = _devInfo;
  hpMW = _hpMW;
  mwLog = _mwLog;
  mwPrefs = _mwPrefs;

  myTZ = _devInfo.getTimeZone();
  tz = TimeZone.getTimeZone(myTZ);
  // TimeZone.getTimeZone returns GMT for an unknown ID, so any ID that resolves to GMT without GMT
  // being asked for is rejected and no thread is started.
  if((tz == null) || ("GMT".equals(tz.getID()) && !"GMT".equalsIgnoreCase(myTZ))){
    error("", "Invalid Time Zone: |" + myTZ + "|");
    return false;
    }

  // Started only after every field above is set, because run reads them straight away.
  myThread = new Thread(this);
  myThread.setName("SpecialtySensors: " + _devInfo.getId());
  myThread.start();
  return true;
  }

/**
 * Cleared by stopRunning; the listener loop and every reader and writer loop check it.
 */
boolean bRunning = true;

/**
 * Monitor for the listener's 15-second pause between rebinds, which stopRunning notifies so the
 * pause ends early.
 */
protected Object LOCK = new Object();




/**
 * The log source is "SS-" plus the device name plus "-extraId" when extraId is not blank, so
 * device "Lobby" with extraId "7" logs as "SS-Lobby-7".
 */
public void log(String extraId, String msg){
  if(extraId == null){ extraId = ""; }
  if(!MWUtils.isBlank(extraId)){ extraId = "-" + extraId; }

  MWDeviceInfo devInfo = getDevInfo();
  mwLog.log("SS-" + devInfo.getName() + extraId, msg);
  }

public void error(String extraId, String msg){
  if(extraId == null){ extraId = ""; }
  if(!MWUtils.isBlank(extraId)){ extraId = "-" + extraId; }

  MWDeviceInfo devInfo = getDevInfo();
  mwLog.error("SS-" + devInfo.getName() + extraId, msg);
  }

public void error(String extraId, String msg, Exception e){
  if(extraId == null){ extraId = ""; }
  if(!MWUtils.isBlank(extraId)){ extraId = "-" + extraId; }

  MWDeviceInfo devInfo = getDevInfo();
  mwLog.error("SS-" + devInfo.getName() + extraId, msg, e);
  }

protected ServerSocket ss = null;

/**
 * Live per-connection threads: each thread removes itself when its run ends, and stopRunning
 * drains both lists.
 */
protected List<SST.SSReader> allSSTReader = Collections.synchronizedList(new ArrayList<SST.SSReader>());
protected List<SST.SSWriter> allSSTWriters = Collections.synchronizedList(new ArrayList<SST.SSWriter>());

public void run(){

  log("", "Starting Service");
  boolean bFirstTime = true;
  MWDeviceInfo devInfo = getDevInfo();
  // Defaults are port 2323 and a read timeout of 600 seconds.
  int port = devInfo.getValue("SS_PORT", 2323);
  int sTimeout = devInfo.getValue("SS_READ_TIME_OUT", 600) * 1000; //convert to ms
  // The read timeout never goes below ten minutes, so a setting of 30 gives 30000 ms, which is
  // raised to 600000.
  if(sTimeout < 600000){ sTimeout = 600000; }
  while(bRunning && !myThread.isInterrupted()){
    try{
      if(!bFirstTime){
        // Only rebinding attempts wait, so a port that fails to bind is retried every 15 seconds
        // rather than in a tight loop.
        try{ synchronized(LOCK){ LOCK.wait(15000); } }catch(Exception e){}
        }
      bFirstTime = false;
      ss = new ServerSocket(port);
      log("", "Waiting for Connection on port #" + port);
      Socket s = null;
      // accept blocks until a terminal connects, so this loop ends only through an exception, such
      // as the one raised when stopRunning closes ss.
      while((s = ss.accept()) != null){
        try{
          // A terminal that stays silent this long makes its reader's read throw, which ends that
          // connection.
          s.setSoTimeout(sTimeout);

          // A lock for this connection only, shared by its reader and writer so their command
          // lines never interleave on the one output stream.
          Object SOCKET_LOCK = new Object();

          SSReader ssReader = new SSReader(s, SOCKET_LOCK);
          SSWriter ssWriter = new SSWriter(s, SOCKET_LOCK);

          // Both threads are listed before they start so that stopRunning can reach them at once.
          allSSTReader.add(ssReader);
          allSSTWriters.add(ssWriter);
          ssReader.start();
          ssWriter.start();
          }catch(Exception e){
          error("", "Error Starting Thread ", e);
          }
        }
      }catch(SocketTimeoutException e){
      // retry
      }catch(Exception e){
      error("", "Error Initializing SS Threads  ", e);
      }finally{
      try{ if((ss != null) &&(!ss.isClosed())){ ss.close(); }}catch(Exception e){}
      }
    }
  try{ if((ss != null) &&(!ss.isClosed())){ ss.close(); }}catch(Exception e){}
  log("", "Service Stopped");
  }


@Override
public void stopRunning(){
  log("", "Stopping Service");
  bRunning = false;

  // Takes entries from the head until the list is empty; each shutdown sends "NQ" and closes the
  // socket, which ends that reader's blocking read.
  while(allSSTReader.size() > 0){
    try{
      SSReader ssReader = allSSTReader.remove(0);
      if(ssReader != null){ ssReader.shutdown(); }
      }catch(Exception e){
      }
    }

  while(allSSTWriters.size() > 0){
    try{
      SSWriter ssWriter = allSSTWriters.remove(0);
      if(ssWriter != null){ ssWriter.shutdown(); }
      }catch(Exception e){
      }
    }


  // Closing the server socket makes the blocked accept throw, which lets the listener reach its
  // loop check.
  try{ if((ss != null) &&(!ss.isClosed())){ ss.close(); }}catch(Exception e){}

  //wake up our thread
  synchronized(LOCK){ LOCK.notify(); }
  }


/**
 * Ends each command with CR LF and, unlike nbrWrite, neither flushes nor takes a lock; sendMessage
 * and the badge upload use it.
 */
protected void writeToNBROut(OutputStream out, String s) throws IOException
  {
  log("", "To NBR: " + s);

  out.write(s.getBytes());
  out.write('\r');
  out.write('\n');
  }

/**
 * Works in two passes: the first asks hpMW to fetch every account that is not loaded, and the
 * second sends "cd" and then "AN000" plus each usable badge, reading a one-byte reply after each.
 * Accounts still missing in the second pass are skipped, and the returned set holds exactly the
 * badges that were sent.
 */
public Set<String> nbrSendEmployees(String myId, OutputStream useThisOut, java.io.InputStream useThisIn) throws IOException
  {
  Set<String> newEmpsOnDevice = new HashSet<String>();
  MWDeviceInfo devInfo = getDevInfo();
  long aIds[] = devInfo.getAccounts();
  // With no account list nothing is written, not even "cd", and the empty set is returned.
  if(aIds == null){ return newEmpsOnDevice; }
  for(int i=0; i<aIds.length; i++){
    Account a =(hpMW.getAccounts()).getAccount(aIds[i]);
    if(a == null){
      hpMW.needAccount(aIds[i]);
      }
    }

  writeToNBROut(useThisOut, "cd");
  for(int i=0; i<aIds.length; i++){
    Account a =(hpMW.getAccounts()).getAccount(aIds[i]);
    if(a == null){ continue; }
    String badges[] = a.getAllBadgeIds();
    for(int bn=0; bn<badges.length; bn++){
      if(MWUtils.isBlank(badges[bn])){ continue; }
      // isUseBadge is indexed by badge slot, so an account's second badge is sent only when slot 1
      // is enabled for this device.
      if(!devInfo.isUseBadge(bn)){ continue; }
      newEmpsOnDevice.add(badges[bn]);
      writeToNBROut(useThisOut, "AN000" + badges[bn]);
      char resp = (char)useThisIn.read();
      log(myId, "Read: |" + resp + "|");
      log(myId, "Emp Uploaded: AN000" + badges[bn] + "|" + resp);
      }
    }
  log(myId, "Done Employee Upload");
  return newEmpsOnDevice;
  }

@Override
public Object sendMessage(String messageType, String data)
  {
  log("", "Sending SST Message: " + messageType);
  Socket sstSocket = null;
  OutputStream sstOut = null;
  InputStream sstIn = null;
  try{
    // For these two types data is the terminal's host, the port is fixed at 23 and reads time out
    // after 2 seconds.
    if("UPLOAD_EMPS".equals(messageType) && !MWUtils.isBlank(data)){
      sstSocket = new Socket(data, 23);
      sstSocket.setSoTimeout(2000);
      sstOut = sstSocket.getOutputStream();
      sstIn = sstSocket.getInputStream();
      nbrSendEmployees("", sstOut, sstIn);
      // The upload ends with the same "NRUu" line that the REBOOT branch sends on its own.
      writeToNBROut(sstOut, "NRUu");
      }else if("REBOOT".equals(messageType) && !MWUtils.isBlank(data)){
      sstSocket = new Socket(data, 23);
      sstSocket.setSoTimeout(2000);
      sstOut = sstSocket.getOutputStream();
      sstIn = sstSocket.getInputStream();
      writeToNBROut(sstOut, "NRUu");
      }else if("UPDATE_SETTINGS".equals(messageType) && !MWUtils.isBlank(data)){
      //clockIp|dhcp|newIp|subnet|gateway|port|serverIp
      String s[] = MWUtils.splitStringWithEmpty(data, "|");
      // data holds the fields clockIp|dhcp|newIp|subnet|gateway|port|serverIp, and indexes 0 to 6
      // are read, so data with fewer fields throws and is logged by the catch below.
      String clockIp = s[0];
      // Only "1" selects DHCP, and then the subnet, gateway and new address are not sent.
      boolean bDHCP = "1".equals(s[1]);
      String newIP = s[2];
      String subnet = s[3];
      String gateway = s[4];
      String port = s[5];
      String serverIp = s[6];
      sstSocket = new Socket(clockIp, 23);
      sstOut = sstSocket.getOutputStream();
      sstIn = sstSocket.getInputStream();
      if(bDHCP){
        writeToNBROut(sstOut, "ND1");
        }else{
        writeToNBROut(sstOut, "ND0");
        writeToNBROut(sstOut, "NM" + subnet);
        writeToNBROut(sstOut, "NG" + gateway);
        writeToNBROut(sstOut, "NA" + newIP);
        }
      // The port and server lines are sent only when those fields are not blank, and "NTR15" and
      // "NRUu" always close the sequence.
      if(!MWUtils.isBlank(port)){ writeToNBROut(sstOut, "NT#" + port); }
      if(!MWUtils.isBlank(serverIp)){ writeToNBROut(sstOut, "NS" + serverIp); }
      writeToNBROut(sstOut, "NTR15");
      writeToNBROut(sstOut, "NRUu");
      }
    // Also reached for an unknown type or blank data, in which case nothing was sent.
    log("", "SST Message SENT: " + messageType + " " + (data == null ? "" : data));
    }catch(Exception e){
    error("", "Could not send message: " + messageType + " " + (data == null ? "" : data), e);
    }finally{
    // Streams that were never opened are null here, and the NullPointerException this raises is
    // swallowed.
    try{ sstOut.close(); }catch(Exception e){ }
    try{ sstIn.close(); }catch(Exception e){ }
    try{ sstSocket.close(); }catch(Exception e){ }
    }
  // Every path returns null.
  return null;
  }

public class SSReader extends Thread
{
/**
 * Terminal id taken from its identification line plus the remote address, used to tag log lines;
 * it stays empty until one arrives.
 */
protected String myId = "";
Socket mySocket;
InputStream in;
OutputStream out;

Object SOCKET_LOCK;

/**
 * Opens both streams of the accepted socket; the writer built on the same socket shares
 * SOCKET_LOCK.
 */
SSReader(Socket s, Object lock) throws IOException
  {
  SOCKET_LOCK = lock;
  mySocket = s;
  in = s.getInputStream();
  out = s.getOutputStream();
  log("", "Connected from: " + mySocket.getRemoteSocketAddress().toString());
  }

public void shutdown()
  {
  // "NQ" goes out under the socket lock before the streams and socket are closed, and each step is
  // tried even if the one before it failed.
  try{ nbrWrite("NQ"); }catch(Exception e){ error(myId, "", e); }
  try{ in.close(); }catch(Exception e){ error(myId, "", e); }
  try{ out.close(); }catch(Exception e){ error(myId, "", e); }
  try{ mySocket.close(); }catch(Exception e){ error(myId, "", e); }
  }

protected void nbrSetTime() throws IOException
  {
  // Sends "+" followed by yyMMddHHmmss in the device zone and a weekday digit running from 1 for
  // Monday to 7 for Sunday.
  GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone(myTZ));
  SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
  sdf.setCalendar(cal);
  String vals = sdf.format(new Date());
  // format sets cal to the formatted moment, so the weekday is read for the same instant that was
  // sent.
  int dayOfWeek = (cal.get(Calendar.DAY_OF_WEEK)-1); //convert from: 1-Sunday to 7-Saturday to: 0-Sunday to 6-Saturday
  // Calendar's Sunday is 1, which becomes 0 and then 7, while Monday's 2 becomes 1.
  if(dayOfWeek == 0){ dayOfWeek = 7; } //Sunday becomes 7: 1-Monday to 7-Sunday

  nbrWrite("+" + vals + dayOfWeek);
  // A single byte is read as the terminal's reply to the time command.
  char resp = (char)in.read();
  log(myId, "Read: |" + resp + "|");
  log(myId, "TimeSet: " + resp);
  }

protected void nbrWrite(String s) throws IOException
  {
  nbrWrite(out, s);
  }

protected void nbrWrite(OutputStream useThisOut, String s) throws IOException
  {
  if(s == null){ return; }
  // Holding the per-connection lock keeps a bell command from the writer from landing inside this
  // line; each line is flushed immediately.
  synchronized(SOCKET_LOCK){
    useThisOut.write(s.getBytes());
    useThisOut.write('\r');
    useThisOut.write('\n');
    useThisOut.flush();
    }
  log(myId, "Send: |" + s.trim() + "|");
  }

/**
 * A value of -1 means no upload yet on this connection, and hasNewEmpInfo forces an upload in that
 * case.
 */
protected long lastEmpsUploaded = -1;

protected void nbrSendEmployees() throws IOException
  {
  // This call may open the update window; with SS_UPDATE_TIMES blank it is always open.
  checkIfCanUpdate();
  if(!bDoUpdate){ return; }
  lastEmpsUploaded = System.currentTimeMillis();
  Set<String> newEmpsOnDevice;
  // The lock is held for the whole upload, so no bell command from the writer falls between a
  // badge line and its reply.
  synchronized(SOCKET_LOCK){
    newEmpsOnDevice = SST.this.nbrSendEmployees(myId, out, in);
    }
  // The badges actually sent become the reference that hasNewEmpInfo compares against.
  empOnDevice = newEmpsOnDevice;
  // Closing the window makes the next upload wait for the next configured time.
  setDoUpdate(false);
  }

protected void nbrInitialConnect() throws IOException
  {
  // Sends the setup sequence: fixed display lines, messages DM0 to DM5 with their defaults, relay
  // timing, any extra commands, reader selection and badge track layout.
  nbrWrite("cd");
  nbrWrite("DT12");
  nbrWrite("DT01");

  MWDeviceInfo devInfo = getDevInfo();

  nbrWrite("DM0" + devInfo.getValue("SS_DM0", "Punch OK"));
  nbrWrite("DM1" + devInfo.getValue("SS_DM1", "Off Line"));
  nbrWrite("DM2" + devInfo.getValue("SS_DM2", "Save f/Validation"));
  nbrWrite("DM3" + devInfo.getValue("SS_DM3", "Off Line Invalid"));
  nbrWrite("DM4");
  nbrWrite("DM5" + devInfo.getValue("SS_DM5", "Swipe Card"));

  // The value is padded to two digits, so "7" becomes "07" while "12" stays as it is.
  String relayTimeOpen = String.valueOf(MWUtils.parseInt(devInfo.getValue("SS_RELAY_OPEN_TIME", "5"), 5));
  relayTimeOpen = MWUtils.leftPad(relayTimeOpen, 2, '0');
  if(devInfo.getValue("SS_RELAY_OPEN_ON_SWIPE_OK", true)) {
    nbrWrite("RTE" + relayTimeOpen);
    nbrWrite("\"" + relayTimeOpen);
    }else{
    nbrWrite("RTD");
    nbrWrite("\"00");
    }
  // Sends SS_INIT_COMMAND1, SS_INIT_COMMAND2 and so on in order, stopping at the first missing or
  // blank one, up to number 999.
  for(int i=1; i<1000; i++){
    String cmd = devInfo.getValue("SS_INIT_COMMAND" + i, "");
    if((cmd == null) || (cmd.trim().length() <= 0)){ break; }
    nbrWrite(cmd.trim());
    }

  // Reader type 1 or 2 picks which of M1 and M2 gets "O" and which gets "F"; any other type sends
  // neither.
  if(devInfo.getValue("SS_READER_TYPE", 0) == 1){
    nbrWrite("M1O");
    nbrWrite("M2F");
  }else if(devInfo.getValue("SS_READER_TYPE", 0) == 2){
    nbrWrite("M2O");
    nbrWrite("M1F");
  }
  nbrWrite("TR");
  // When skip and length are both 0 this sends "TD"; otherwise it builds a table line such as type
  // 2, skip 3, length 10 giving "T05" + "04" + "10" = "T050410", followed by "TA".
  if((devInfo.getValue("SS_BADGE_SKIP", 0) == 0) && (devInfo.getValue("SS_BADGE_LENGTH", 0) == 0)){
    nbrWrite("TD");
  }else{
    int from = devInfo.getValue("SS_BADGE_SKIP", 0) + 1;
    int to = devInfo.getValue("SS_BADGE_LENGTH", 0);

    String tbl = "T00";
    if(devInfo.getValue("SS_READER_TYPE", 0) == 1){
      tbl = "T0;";
    }else if(devInfo.getValue("SS_READER_TYPE", 0) == 2){
      tbl = "T05";
    }
    tbl = tbl + MWUtils.padLeft(from, 2, '0') + MWUtils.padLeft(to, 2, '0');
    nbrWrite(tbl);
    nbrWrite("TA");
    }
  }

/**
 * Derives myId from the header, reads until "END" appears, turns each line of at least five fields
 * into a punch message, then has the terminal clear its log and show the time, and finally sets
 * its clock.
 */
protected void nbrProcessIncommingLog(String lineRead) throws IOException
  {
  try{

     // For "NBR 12 xyz" the text after the prefix trims to "12 xyz" and is cut at the space to
     // "12", after which the remote address is appended.
     if(lineRead.startsWith("NBR") || lineRead.startsWith("NPR") || lineRead.startsWith("NMR")){
       myId = lineRead.substring(3);
       myId = myId.trim();
       }else if(lineRead.startsWith("BR")){
       myId = lineRead.substring(2);
       myId = myId.trim();
       }

     // Strips "END" when the whole upload came in the first read, so "BR7END" gives "7".
     if(myId.endsWith("END")){ myId = myId.substring(0, myId.length()-3); myId = myId.trim(); }
     if(myId.indexOf(' ') != -1){ myId = myId.substring(0, myId.indexOf(' ')); myId = myId.trim(); }
     if(myId == null){ myId = ""; }
     myId += " " + mySocket.getInetAddress();
     }catch(Exception e){
     error(myId, "", e);
     }

  GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone(myTZ));
  SimpleDateFormat punchFrmtr = new SimpleDateFormat("MMddyyHHmmss");
  SimpleDateFormat punchInFrmtr = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
  punchFrmtr.setCalendar(c);
  punchInFrmtr.setCalendar(c);

  byte buf[] = new byte[2048];
  String fullLine = lineRead;
  int numRead = 0;
  // Appends 2048-byte reads until "END" appears anywhere in the text or the stream ends; a read
  // timeout throws out to _run.
  while((fullLine.indexOf("END") == -1) &&((numRead = in.read(buf)) != -1)){
    String line = new String(buf, 0, numRead);
    log(myId, "Read: |" + line + "|");
    fullLine += line;
    }// while we need more stuff

  MWDeviceInfo devInfo = getDevInfo();
  String msgType = "DATA";
  if(devInfo.getValue("SS_ACCESS_CONTROL_ONLY", false)){ msgType = "ACCESS"; }

  // Splits on CR and LF, and StringTokenizer skips the empty pieces between them.
  StringTokenizer st = new StringTokenizer(fullLine, "\n\r");
  while(st.hasMoreElements()){
    String punch =(String)st.nextElement();
    log(myId, "Processing: " + punch);
    // Field 1 is the date, field 2 the time, field 3 the validation result and field 4 the badge;
    // shorter lines are only logged.
    String splitPunch[] = MWUtils.splitString(punch, " ");
    if(splitPunch.length >= 5){
      try{
        Message msg = new Message(hpMW, msgType);
        msg.addValue("BadgeId", splitPunch[4]);
        msg.addValue("DevID", myId + "|" + mySocket.getRemoteSocketAddress().toString());
        // Both formatters use the device zone, so the yyyy/MM/dd HH:mm:ss clock value is kept and
        // only rearranged to MMddyyHHmmss; a parse failure skips just this line.
        msg.addValue("PunchTime", punchFrmtr.format(punchInFrmtr.parse(splitPunch[1] + " " + splitPunch[2])));
        msg.addValue("TZ", myTZ);
        msg.addValue("DevType", String.valueOf(devInfo.getType()));
        msg.addValue("TerminalId", String.valueOf(devInfo.getId()));
        //#Time Data Idx1-Validation Idx2-Mode Idx3-Terminal Msg Idx4-BadgeId
        msg.addValue("AccessOK", MWUtils.equals(splitPunch[3], "Granted") ? "1" : "0");
        // AccessOK is "1" only when field 3 is exactly "Granted".
        hpMW.sendMessage(msg);
        }catch(Exception e){
        error(myId, "Could not parse punch: " + punch, e);
        }
      }else{
      log(myId, "Processing: Not A Punch");
      }
    }

  nbrWrite("cl"); //clear logs
  nbrWrite("&10"); //display date/time
  // The clock is set last, and nbrSetTime waits for its one-byte reply.
  nbrSetTime();
  }

/**
 * Answers a live badge request: the message is sent whatever the outcome, and the terminal then
 * gets either the valid or the invalid display sequence.
 */
protected void nbrProcessAccept(String acceptMsg) throws IOException
  {
  GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone(myTZ));
  SimpleDateFormat punchFrmtr = new SimpleDateFormat("MMddyyHHmmss");
  punchFrmtr.setCalendar(c);
  //Accept 1 0001 22?
  String badgeId = acceptMsg.substring(acceptMsg.lastIndexOf(' ', acceptMsg.indexOf('?')) + 1, acceptMsg.indexOf('?'));


  String msgType = "DATA";
  MWDeviceInfo devInfo = getDevInfo();
  if(devInfo.getValue("SS_ACCESS_CONTROL_ONLY", false)){ msgType = "ACCESS"; }

  // A badge is valid only when an account holds it and that account is assigned to this device.
  boolean bValidEmp = isValidEmp(badgeId.trim());
  Message msg = new Message(hpMW, msgType);
  msg.addValue("BadgeId", badgeId);
  // The punch time is the server's current time in the device zone, not a time reported by the
  // terminal.
  String punchTime = punchFrmtr.format(new Date());
  msg.addValue("PunchTime", punchTime);
  msg.addValue("TZ", myTZ);
  msg.addValue("DevID", myId + "|" + mySocket.getRemoteSocketAddress().toString());
  msg.addValue("DevType", String.valueOf(devInfo.getType()));
  msg.addValue("TerminalId", String.valueOf(devInfo.getId()));
  msg.addValue("AccessOK", bValidEmp ? "1" : "0");

  log(myId, "PUNCH: " + badgeId + ", " + punchTime);
   hpMW.sendMessage(msg);
  // How long the display lines stay up, padded to two digits with 5 as the default.
  String msgTimeShown = String.valueOf(MWUtils.parseInt(devInfo.getValue("SS_MSG_DISPLAYED_TIME", "5"), 5));
  msgTimeShown = MWUtils.leftPad(msgTimeShown, 2, '0');
  String relayTimeOpen = String.valueOf(MWUtils.parseInt(devInfo.getValue("SS_RELAY_OPEN_TIME", "5"), 5));
  relayTimeOpen = MWUtils.leftPad(relayTimeOpen, 2, '0');
  if(bValidEmp){
    nbrWrite("Ng"); //Turn Green Led On
    if(devInfo.getValue("SS_RELAY_OPEN_ON_SWIPE_OK", true)
     ){ nbrWrite("!" + relayTimeOpen); } //Turn Relay On
    nbrWrite("<" + msgTimeShown); //Turn off Relay Message
    nbrWrite("&10"); //display date/time
    nbrWrite("D0" + msgTimeShown + devInfo.getValue("SS_D0_VALID", ""));
    nbrWrite("D1" + msgTimeShown + devInfo.getValue("SS_D1_VALID", "Punch OK"));
  }else{
    nbrWrite("Ng"); //Turn Green Led On
    nbrWrite(")05"); //Turn On Red Led 5 Times
    nbrWrite("D0" + msgTimeShown + devInfo.getValue("SS_D0_INVALID", ""));
    nbrWrite("D1" + msgTimeShown + devInfo.getValue("SS_D1_INVALID", "Invalid Badge Id"));
    }
  }

/**
 * Returns false when no account has the badge, otherwise whether this device's account list
 * includes it.
 */
public boolean isValidEmp(String badgeId)
  {
  Account a =(hpMW.getAccounts()).findAccountByBadgeId(badgeId);
  if(a == null){ return false; }
  MWDeviceInfo devInfo = getDevInfo();
  return devInfo.hasAccount(a);
  }

/**
 * Badges last uploaded on this connection; the set is empty until the first upload.
 */
protected Set<String> empOnDevice = new HashSet<String>();

/**
 * When SS_SEND_EMPS_ON_CHANGE is off, answers only from 03:00 to 05:59 device time. It then
 * returns true if nothing has been uploaded or the last upload is over 12 hours old, and otherwise
 * checks whether any assigned account's badge is missing from the device.
 */
protected boolean hasNewEmpInfo()
  {
  MWDeviceInfo devInfo = getDevInfo();
  if(!devInfo.getValue("SS_SEND_EMPS_ON_CHANGE", true)){
    Calendar c = Calendar.getInstance(tz);
    if((c.get(Calendar.HOUR_OF_DAY) < 3) || (c.get(Calendar.HOUR_OF_DAY) > 5)){ return false; }
    }

  // Twelve hours is 12 * 60 * 60 * 1000 = 43,200,000 ms.
  if(
    (lastEmpsUploaded == -1)                        ||
    ((lastEmpsUploaded + (12 * 60 * 60 * 1000)) < System.currentTimeMillis())
  ){
    return true;
    }

  // Only each account's getBadgeId is compared here, while the upload sends every enabled slot;
  // accounts that are not loaded are requested and skipped.
  long aIds[] = devInfo.getAccounts();
  if(aIds == null){ return false; }
  for(int i=0; i<aIds.length; i++){
    Account a =(hpMW.getAccounts()).getAccount(aIds[i]);
    if(a == null){
      hpMW.needAccount(aIds[i]);
      continue;
      }
    if(MWUtils.isBlank(a.getBadgeId())){ continue; }
    if(!empOnDevice.contains(a.getBadgeId())){
      log(myId, "Not On Device: " + a.getBadgeId());
      return true;
      }
    }

  return false;
  }

/**
 * Exceptions from _run are swallowed, and the thread always drops itself from the reader list
 * afterwards.
 */
public void run()
  {
  try{ _run(); }catch(Exception e){ }
  try{ allSSTReader.remove(this); }catch(Exception e){ }
  }

protected void _run()
  {
try{
  log("", "Connection Established: " + mySocket.getInetAddress());
  byte buf[] = new byte[2048];
  int numRead = 0;
  MWDeviceInfo devInfo = getDevInfo();
  // An optional extra prefix that is handled exactly like an identification line.
  String initialCommand = devInfo.getValue("SS_INITIAL_COMMAND", null);
  // Each read is handled as one message and sent on by its prefix, and anything unmatched is only
  // logged; the loop ends at end of stream or when a read fails, including on timeout.
  while(bRunning &&((numRead = in.read(buf)) != -1)){

    StringBuffer hex = new StringBuffer();
    for(int i=0; i<numRead; i++){ MWUtils.byteToHex(hex, buf[i]); }

    String line = new String(buf, 0, numRead);

    log(myId, "Read: |" + line + "|" + hex.toString() + "|");
    // Every chunk received counts as contact with the terminal.
    getDevInfo().setLastTimeConnectedToTerminal(System.currentTimeMillis());

    if((initialCommand != null) && line.startsWith(initialCommand)){
      nbrProcessIncommingLog(line);
      nbrInitialConnect();
      // Uploading on connect happens only with SS_SEND_EMPS_ON_CHANGE on; otherwise it waits for a
      // "Time" line inside the early-morning window.
      if(devInfo.getValue("SS_SEND_EMPS_ON_CHANGE", true)){ nbrSendEmployees(); }
      }else if(line.startsWith("NBR") || line.startsWith("NPR") || line.startsWith("NMR")){
      nbrProcessIncommingLog(line);
      nbrInitialConnect();
      if(devInfo.getValue("SS_SEND_EMPS_ON_CHANGE", true)){ nbrSendEmployees(); }
      }else if(line.startsWith("BR")){
      nbrProcessIncommingLog(line);
      nbrInitialConnect();
      if(devInfo.getValue("SS_SEND_EMPS_ON_CHANGE", true)){ nbrSendEmployees(); }
      }else if(line.startsWith("Accept")){
      // With no '?' in the line the substring call throws, and since that is not an IOException it
      // escapes _run and ends the connection.
      nbrProcessAccept(line);
      }else if(line.startsWith("Time")){
      // A "Time" request gets the clock set first and is then checked for a pending badge upload.
      nbrSetTime();
      if(hasNewEmpInfo()){ nbrSendEmployees(); }
      }
    }// while we read data
  }catch(IOException e) {
  error(myId, "", e);
  }finally{
  try{ mySocket.close(); }catch(Exception e){ }
  }
  }

}

/**
 * Per-connection thread that rings scheduled bells through the terminal's relay, writing under the
 * same lock as the reader.
 */
public class SSWriter extends Thread
{
protected String myId = "";
Socket mySocket;
InputStream in;
OutputStream out;

Object SOCKET_LOCK;

/**
 * Bells are loaded once here, so a later change to SST_BELLS reaches only new connections.
 */
SSWriter(Socket s, Object lock) throws IOException
  {
  SOCKET_LOCK = lock;
  mySocket = s;
  in = s.getInputStream();
  out = s.getOutputStream();
  log("", "Connected from: " + mySocket.getRemoteSocketAddress().toString());
  loadBells();
  }

protected List<BellInfo> allBells = new ArrayList<BellInfo>();

/**
 * Each bell is sorted in order and starts with a last ring time of -1, so it can ring at its first
 * matching minute.
 */
protected void loadBells(){
  MWDeviceInfo devInfo = getDevInfo();
  String bellInfo = devInfo.getValue("SST_BELLS", "");
  List<BellInfo> bells = BellInfo.parseBellData(bellInfo);
  Collections.sort(bells);
  for(int i=0; i<bells.size(); i++){
    BellInfo bell = bells.get(i);
    bell.setLastTimeRelayOpen(-1);
    allBells.add(bell);
    }
  }

//Bell week day bits are 0-6
//JAVA is 1-7
int weekDayMap[] = new int[]{ 1,2,3,4,5,6,7 };

/**
 * Considers only bells not rung in the last 22 hours and fires the first one whose time today lies
 * 0 to 2 minutes before timeMS on a matching weekday, so at most one bell rings per call. For
 * example, a bell at 08:30 checked at 08:31:00 is 60,000 ms late, which is within 120,000, so it
 * rings.
 */
protected void checkAndRingBells(long timeMS) throws IOException
  {
  BellInfo bi = null;
  Calendar c = Calendar.getInstance(tz);
  c.setTimeInMillis(timeMS);
  long MAX_LATE_MS = 2 * 60 * 1000L; //two min
  for(int i=0; i<allBells.size(); i++){
    BellInfo tmp = allBells.get(i);
    if((timeMS - tmp.getLastTimeRelayOpen()) >=((22 * 60 * 60 * 1000L))){ //22 Hrs
      // t starts from the current time, so the bell is placed on today's date in the device zone.
      Calendar t = Calendar.getInstance(tz);
      t.set(t.HOUR_OF_DAY, tmp.gethour());
      t.set(t.MINUTE, tmp.getMinute());
      t.set(t.SECOND, 0);
      t.set(t.MILLISECOND, 0);
      if(
        (timeMS               >= t.getTimeInMillis())   &&
        ((timeMS - t.getTimeInMillis()) <= MAX_LATE_MS)
      ){
        // Calendar weekday, where 1 is Sunday and 7 is Saturday.
        int wd = t.get(Calendar.DAY_OF_WEEK);
        if(isWeekDayMatch(wd, (byte)tmp.getWeekDays())){
          bi = tmp;
          break;
          }
        }
      }
    }

  if(bi != null){
    // Marks the bell so the 22-hour gap blocks it from ringing again at the next minute.
    bi.setLastTimeRelayOpen(timeMS);
    int dur = bi.getDuration();
    // The duration is held to the range 0 to 15, so 20 sends "!15" and -3 sends "!00".
    if(dur > 15) { dur = 15; }
    else if(dur < 0) { dur = 0; }
    nbrWrite("!" + MWUtils.leftPad(String.valueOf(dur), 2, '0')); //Turn Relay On
    }
  }

/**
 * Bit iWD of dow stands for Calendar day weekDayMap[iWD], so bit 0 is Sunday and bit 6 is
 * Saturday; for example dow 62 sets bits 1 to 5, Monday to Friday.
 */
protected boolean isWeekDayMatch(int wd, byte dow){
  for(int iWD = 0; iWD < weekDayMap.length; iWD++){
    if(MWUtils.isBitSet(dow, iWD) && (weekDayMap[iWD] == wd)){ return true; }
    }
  return false;
  }


/**
 * Same CR LF framing and per-connection lock as the reader's nbrWrite.
 */
protected void nbrWrite(String s) throws IOException
  {
  if(s == null){ return; }
  synchronized(SOCKET_LOCK){
    out.write(s.getBytes());
    out.write('\r');
    out.write('\n');
    out.flush();
    }
  log(myId, "Send: |" + s.trim() + "|");
  }

/**
 * Monitor for the minute wait, notified by shutdown so the thread wakes at once.
 */
Object WAIT_LOCK = new Object();

public void run()
  {
  try{ _run(); }catch(Exception e){ }
  try{ allSSTWriters.remove(this); }catch(Exception e){ }
  }

protected void _run()
  {
try{
  // Stops when the service stops or the socket closes, for example after the reader has ended the
  // connection.
  while(bRunning && !mySocket.isClosed()){
    long systemTimeMS = System.currentTimeMillis();
    // Rounds down to the minute, so 08:30:42.500 becomes 08:30:00.000.
    systemTimeMS = systemTimeMS - systemTimeMS % (60 * 1000); // adjust to  minute time

    checkAndRingBells(systemTimeMS);

    long nextTimeMS = systemTimeMS +(60 * 1000);
    // Waits until the next minute boundary; if the check ran past it, the loop goes round again at
    // once.
    long waitTimeMS = nextTimeMS - System.currentTimeMillis();
    if(waitTimeMS > 0){
      synchronized(WAIT_LOCK){ WAIT_LOCK.wait(waitTimeMS); }
      }
    }
  }catch(Exception e){
  error(myId, "", e);
  }finally{
  try{ mySocket.close(); }catch(Exception e){ }
  }
  }

public void shutdown()
  {
  // Wakes the minute wait first, then closes the streams and the socket.
  synchronized(WAIT_LOCK){ WAIT_LOCK.notify(); }
  try{ in.close(); }catch(Exception e){ error(myId, "", e); }
  try{ out.close(); }catch(Exception e){ error(myId, "", e); }
  try{ mySocket.close(); }catch(Exception e){ error(myId, "", e); }
  }

}




/**
 * Gate for badge uploads, opened by checkIfCanUpdate and closed after each upload.
 */
protected boolean bDoUpdate = false;
protected synchronized void setDoUpdate(boolean b){
  bDoUpdate = b;
  }

/**
 * The most recent update slot already used; it starts when the object is built, so earlier slots
 * today never fire.
 */
protected long checkIfCanUpdate_lastTime = System.currentTimeMillis();
/**
 * A blank SS_UPDATE_TIMES always opens the gate. Otherwise, while the gate is open, only the
 * marker moves to now; while it is closed, the first listed time today that falls after the marker
 * and no later than now opens it. With "06:00,18:00" and the marker at 05:00, a call at 06:03 uses
 * the 06:00 slot, while a call at 07:00 finds none.
 */
public void checkIfCanUpdate(){
  MWDeviceInfo devInfo = getDevInfo();
  String dt = devInfo.getValue("SS_UPDATE_TIMES", "");
  if(MWUtils.isBlank(dt)){
    setDoUpdate(true);
    return;
    }
  TimeZone tz = TimeZone.getTimeZone(myTZ);
  Calendar c = Calendar.getInstance(tz);
  long now = c.getTimeInMillis();
  now = now - now % (60 * 1000); // adjust to  minute time
  if(bDoUpdate){
    checkIfCanUpdate_lastTime = now;
    return;
    }

  // Times may be separated by commas, semicolons, pipes or spaces.
  String dialTimes[] = MWUtils.splitString(dt, ",;| ");
  // The fallback time applies only when the non-blank setting splits into no pieces.
  if(dialTimes.length == 0){ dialTimes = new String[] { "01:01" }; }
  for(int i=0; i<dialTimes.length; i++){
    int timeOfDayMS = MWUtils.parseDayTimeInMS(dialTimes[i], true);
    // A value of 23,400,000 ms gives hour 6 and, from the 1,800,000 ms left over, minute 30.
    c.set(c.HOUR_OF_DAY, timeOfDayMS / 3600000);
    c.set(c.MINUTE, (timeOfDayMS % 3600000) / (60 * 1000));
    c.set(c.SECOND, 0);
    c.set(c.MILLISECOND, 0);
    // c is the update time on today's date
    if((c.getTimeInMillis() > checkIfCanUpdate_lastTime) && (c.getTimeInMillis() <= now)){
      //Update
      checkIfCanUpdate_lastTime = c.getTimeInMillis();
      setDoUpdate(true);
      return;
      }
    }
  }

}
