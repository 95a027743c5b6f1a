/*
 * Base for devices that poll the web apps server for delivery files and hand each file to a
 * subclass. A background CheckThread started by init calls checkIfHaveJobs in a loop. Each round
 * lists the pending files, downloads each one to a temp file, drops a file whose body holds Error,
 * Warning or Info lines, and passes the rest to the subclass's processDelivery. When the subclass
 * accepts a file, the round confirms it with MarkAsDownloaded and the file's digest. Every request
 * goes through getConnection, which posts the company credentials and ids plus per-action fields.
 * Between rounds the thread waits on SLEEP_LOCK. A CHECK_FOR_JOBS message or stopRunning can wake
 * it early.
 */
package zeyt.mw.terms.delivery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zeyt.mw.Base64;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.WebAppsConnection;
import zeyt.util.Encoder;

public abstract class Delivery_Base implements MWDevice
{
  /**
   * Set by init and used as given, with no live lookup in HandPunchMW.
   */
  protected MWDeviceInfo devInfo;
  protected HandPunchMW hpMW = null;
  protected MWLogger mwLog = null;
  protected MWPreferences mwPrefs = null;

  /**
   * A thread left from an earlier init is told to stop, woken from its wait and joined before a
   * new one starts, so the old loop has ended first. join still waits for any round already in
   * progress. The method always returns true.
   */
  public synchronized boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs)
  {
    devInfo = _devInfo;
    hpMW = _hpMW;
    mwLog = _mwLog;
    mwPrefs = _mwPrefs;

    debug("Initializing");
    if (checkThread != null)
    {
      debug("!!! Thread Was Running: Killing Thread");
      checkThread.stopRunning();
      try
      {
        // notify needs the lock's monitor, and it cuts short the thread's interval wait so that
        // join does not sit out the full interval.
        synchronized (checkThread.SLEEP_LOCK)
        {
          checkThread.SLEEP_LOCK.notify();
        }
        checkThread.join();
      }
      catch (InterruptedException e)
      {
        error("", e);
      }
    }

    checkThread = new CheckThread();
    checkThread.start();

    return true;
  }

  public final MWDeviceInfo getDevInfo()
  {
    return devInfo;
  }

  public final HandPunchMW getHandPunchMW()
  {
    return hpMW;
  }

  /**
   * CHECK_FOR_JOBS wakes the polling thread and returns null; other types go to the subclass. Any
   * exception is printed and logged, and null is returned.
   */
  public final Object sendMessage(String messageType, String data)
  {
    Object objToRet = null;
    log("Message: " + messageType);
    try
    {
      if ("CHECK_FOR_JOBS".equals(messageType))
      {
        checkThread.checkNow();
      }
      else
        objToRet = _sendMessage(messageType, data);
      log("Message SENT: " + messageType);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      error("Could not send message: " + messageType, e);
    }

    return objToRet;
  }

  protected abstract Object _sendMessage(String messageType, String data);

  /**
   * Writes the whole form body before returning, so callers only read the reply. The fixed fields
   * come first, then the extra entries in the HashMap's unspecified order, with their values
   * URL-encoded and their names raw. TerminalId, MiddlewareId and Version are written without
   * encoding.
   */
  private URLConnection getConnection(Map extraParams) throws IOException
  {
    WebAppsConnection wac = hpMW.getWebAppsConnection();
    // The server URL and the job file are joined directly, so any separator has to be part of one
    // of them.
    final String url = wac.getServerURL() + getJobFile();

    URL u = new URL(url);
    URLConnection uConn = u.openConnection();

    // Proxy Authorization
    if (mwPrefs.getProxyPort() > 0 && !MWUtils.isBlank(mwPrefs.getProxyServer()))
    {
      String encoded = new String(Base64.byteArrayToBase64(new String(mwPrefs.getProxyUser() + ":" + mwPrefs.getProxyPassword()).getBytes()));
      uConn.setRequestProperty("Proxy-Authorization", "Basic " + encoded);
    }

    uConn.setDoOutput(true);
    uConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

    PrintWriter out = new PrintWriter(uConn.getOutputStream());
    out.print("Company=" + Encoder.URL.encode(mwPrefs.getCompId()));
    out.print("&Password=" + Encoder.URL.encode(mwPrefs.getSystemPassword()));
    out.print("&TerminalId=" + getDevInfo().getId());
    out.print("&MiddlewareId=" + mwPrefs.getInstallationId());
    out.print("&Version=" + HandPunchMW.VERSION);

    if (extraParams != null)
    {
      Iterator itr = extraParams.keySet().iterator();
      while (itr.hasNext())
      {
        String prm = (String) itr.next();
        String val = (String) extraParams.get(prm);

        out.print("&" + prm + "=" + Encoder.URL.encode(val));
      }
    }

    out.flush();
    out.close();

    return uConn;
  }

  protected abstract String getJobFile();

  /**
   * One entry of the server's file list. toString gives id:name, which is used in the digest log.
   */
  public static class FileInfo
  {
    public final String rdfId;
    public final String fileName;
    public final String fileDescription;

    FileInfo(String _rdfId, String _fileName, String _desc)
    {
      fileName = _fileName;
      rdfId = _rdfId;
      fileDescription = _desc;
    }

    public String toString()
    {
      return rdfId + ":" + fileName;
    }
  }

  /**
   * Watchdog: if done() is not called within 10 minutes of start, it calls hpMW.restartSystem().
   * done clears the flag and interrupts the wait, and the catch-all swallows that interrupt so the
   * restart is skipped.
   */
  private class KillThread extends Thread
  {
    private final Object SLEEP_LOCK = new Object();
    boolean bRestartSystem = true;

    public void done()
    {
      bRestartSystem = false;
      this.interrupt();
    }

    public void run()
    {
      try
      {
        synchronized (SLEEP_LOCK)
        {
          // 10 * 60 * 1000 = 600000 ms, which is 10 minutes.
          SLEEP_LOCK.wait(10 * 60 * 1000L);
        }
      }
      catch (Throwable e)
      {
      }

      if (bRestartSystem)
        restart();
    }

    protected void restart()
    {
      hpMW.restartSystem();
    }
  }

  /**
   * Fetches the pending list with Action=ListFiles under the watchdog, so a listing that takes
   * over 10 minutes restarts the system. A reply line must split on & into exactly three fields: a
   * raw id, then a URL-encoded name and description. For example, 17&a.txt&desc gives FileInfo(17,
   * a.txt, desc). Any other line is logged as an error and skipped. On an exception, the files
   * parsed so far are returned, and the list may be empty.
   */
  private List<FileInfo> getRemoteFiles()
  {
    KillThread killThread = new KillThread();
    killThread.start();

    List<FileInfo> ret = new ArrayList<FileInfo>();
    try
    {
      debug("Loading Files List");
      Map extraParams = new HashMap();
      extraParams.put("Action", "ListFiles");
      URLConnection uConn = getConnection(extraParams);

      BufferedReader reader = new BufferedReader(new InputStreamReader(uConn.getInputStream()));
      String inputLine = null;

      while ((inputLine = reader.readLine()) != null)
      {
        String[] s = MWUtils.splitString(inputLine, "&");
        if (s.length == 3)
        {
          s[1] = Encoder.URL.decode(s[1]);
          s[2] = Encoder.URL.decode(s[2]);

          FileInfo fi = new FileInfo(s[0], s[1], s[2]);
          ret.add(fi);
        }
        else
        {
          error(inputLine);
        }
      }
    }
    catch (IOException e)
    {
      error("Communication error with server", e);
    }
    catch (java.lang.Exception e)
    {
      error("Internal exception", e);
    }
    finally
    {
      // The watchdog is disarmed on every path, including after an exception.
      killThread.done();
    }
    return ret;
  }

  /**
   * Returns true only when the subclass accepts the file and the server confirms MarkAsDownloaded.
   * If the download body contains any Error, Warning or Info line, it is treated as a server
   * message: the file is deleted and false is returned, which ends the current round.
   */
  private boolean processDelivery(FileInfo fi) throws Exception
  {
    debug("Downloading File: " + fi.rdfId);

    Map extraParams = new HashMap();
    extraParams.put("Action", "Download");
    extraParams.put("DeliveryId", fi.rdfId);
    URLConnection uConn = getConnection(extraParams);

    InputStream in = uConn.getInputStream();
    File f = File.createTempFile("DeliveryJob", ".tmp");
    int numMoved = MWUtils.move(in, new FileOutputStream(f), (int) 1024);
    in.close();

    debug("Downloaded " + numMoved + " bytes.");
    boolean bHasAny = processWarningErrorInfo(f);
    if (bHasAny)
    {
      f.delete();
      return false;
    }
    else
    {
      debug("Moving File: " + f.getAbsolutePath());
      // The digest is taken from the downloaded file before the subclass handles it, and it is
      // sent with MarkAsDownloaded.
      String digest = MWUtils.digest(f);
      debug("File Digest (" + fi + ")=" + digest);
      boolean bOK = processDelivery(f, fi);
      if (bOK)
      {
        extraParams = new HashMap();
        extraParams.put("Digest", digest);
        extraParams.put("Action", "MarkAsDownloaded");
        extraParams.put("DeliveryId", fi.rdfId);
        uConn = getConnection(extraParams);

        BufferedReader reader = new BufferedReader(new InputStreamReader(uConn.getInputStream()));
        String inputLine = null;
        // After this reset, success needs a reply line exactly equal to OK or Info: No Files;
        // other lines are only debug-logged. Without such a line, an error is logged, false is
        // returned and the temp file is not deleted.
        bOK = false;
        while ((inputLine = reader.readLine()) != null)
        {
          if (MWUtils.equals("OK", inputLine) || MWUtils.equals("Info: No Files", inputLine))
          {
            bOK = true;
            break;
          }
          else
          {
            debug(inputLine);
          }
        }
        reader.close();
        if (bOK)
        {
          f.delete();
        }
        else
          error("Could not download file.");
      }
      return bOK;
    }
  }

  protected abstract boolean processDelivery(File aFile, FileInfo fi);

  /**
   * Returns true only when files were listed and every one was processed. The first failure ends
   * the round with false and leaves the later files for the next poll. When canAcceptJobs returns
   * false, the server is not contacted at all. Exceptions are printed and logged, and false is
   * returned.
   */
  private boolean checkIfHaveJobs() throws Exception
  {
    try
    {
      if (canAcceptJobs() == false)
        return false;

      List<FileInfo> remoteFiles = getRemoteFiles();
      if (remoteFiles.size() == 0)
      {
        debug("No Files To Download");
        return false;
      }
      else
      {
        for (int i = 0; i < remoteFiles.size(); i++)
        {
          FileInfo fi = (FileInfo) remoteFiles.get(i);
          boolean bOK = processDelivery(fi);
          if (bOK == false)
            return false;
        }
      }
      return true;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      error("Communication error with server", e);
    }
    catch (java.lang.Exception e)
    {
      e.printStackTrace();
      error("Internal exception", e);
    }

    return false;
  }

  protected abstract boolean canAcceptJobs();

  /**
   * Every line is scanned. Lines starting with Error: or Warning: are logged as errors without
   * their prefix, and Info: lines are debug-logged. A single such line makes the whole file count
   * as a message, so a file holding only Info: No Files returns true.
   */
  private boolean processWarningErrorInfo(File f) throws IOException
  {
    BufferedReader reader = new BufferedReader(new FileReader(f));
    String inputLine = null;
    boolean bHasInfo = false;
    while ((inputLine = reader.readLine()) != null)
    {
      if (inputLine.startsWith("Error: "))
      {
        error(inputLine.substring("Error: ".length()));
        bHasInfo = true;
      }
      else if (inputLine.startsWith("Warning: "))
      {
        error(inputLine.substring("Warning: ".length()));
        bHasInfo = true;
      }
      else if (inputLine.startsWith("Info: "))
      {
        debug(inputLine.substring("Info: ".length()));
        bHasInfo = true;
      }
    }
    reader.close();
    return bHasInfo;
  }

  private CheckThread checkThread = null;

  private class CheckThread extends Thread
  {
    /**
     * Shared with init, stopRunning and checkNow, which notify it to end a wait early.
     */
    final Object SLEEP_LOCK = new Object();
    /**
     * Cleared by stopRunning. The loop checks it only after the current round and wait have
     * finished.
     */
    protected boolean bRunning = true;

    public void stopRunning()
    {
      bRunning = false;
    }

    /**
     * notify wakes the thread only if it is waiting. A call made during a round wakes nothing, and
     * the next wait runs in full.
     */
    public void checkNow()
    {
      log("!!! Check Now Called !!!");
      synchronized (SLEEP_LOCK)
      {
        SLEEP_LOCK.notify();
      }
    }

    public void run()
    {
      // The interval is read once when the thread starts, so a new value takes effect only after
      // init starts a fresh thread.
      long interval = getCheckInterval();
      if (canUseScheduler() == false)
      {
        boolean bHasMoreFiles = false;
        while (bRunning)
        {
          try
          {
            bHasMoreFiles = checkIfHaveJobs();
          }
          catch (Throwable e)
          {
            error("", e);
          }
          try
          {
            // The full interval applies after a round returned false. After a round in which every
            // listed file was processed, the thread waits only 5000 ms, then polls again for more
            // files.
            if (bHasMoreFiles == false)
            {
              synchronized (SLEEP_LOCK)
              {
                SLEEP_LOCK.wait(interval);
              }
            }
            else
            {
              synchronized (SLEEP_LOCK)
              {
                SLEEP_LOCK.wait(5000L);
              }
            }
          }
          catch (InterruptedException e)
          {
            // interrupted() clears the interrupt flag, so an interrupt only ends one wait and does
            // not stop the loop.
            interrupted();
          }
          catch (Throwable ee)
          {
            error("", ee);
          }
        }
      }
      else
      {
        runScheduler(interval); // use the scheduler
      }
    }

    /**
     * Same as the plain loop, except that checkScheduler decides whether each round polls at all.
     * bHasMoreFiles is not reset when checkScheduler returns false, so after a successful round
     * the waits stay at 5000 ms until a poll returns false.
     */
    private void runScheduler(long interval)
    {
      boolean bHasMoreFiles = false;
      while (bRunning && !isInterrupted())
      {
        if (bRunning && !isInterrupted())
        {
          try
          {
            if (checkScheduler())
              bHasMoreFiles = checkIfHaveJobs();
          }
          catch (Exception e)
          {
            error("", e);
          }
          finally
          {
            try
            {
              if (bHasMoreFiles == false)
              {
                synchronized (SLEEP_LOCK)
                {
                  SLEEP_LOCK.wait(interval);
                }
              }
              else
              {
                synchronized (SLEEP_LOCK)
                {
                  SLEEP_LOCK.wait(5000L);
                }
              }
            }
            catch (InterruptedException e)
            {
              interrupted();
            }
            catch (Throwable ee)
            {
              error("", ee);
            }
          }
        }
      }
    }
  }

  public final void debug(String msg)
  {
    if (hpMW.isDebug())
      log(msg);
  }

  public final void log(String msg)
  {
    mwLog.log(getLogPrefix() + devInfo.getName(), msg);
  }

  public final void error(String msg)
  {
    mwLog.error(getLogPrefix() + devInfo.getName(), msg);
  }

  public final void error(String msg, Exception e)
  {
    mwLog.error(getLogPrefix() + devInfo.getName(), msg, e);
  }

  public final void error(String msg, Throwable e)
  {
    mwLog.error(getLogPrefix() + devInfo.getName(), msg, e);
  }

  protected abstract String getLogPrefix();

  /**
   * Stops, wakes and joins the thread in the same way as init, blocking until any round in
   * progress ends. Nothing happens if init never ran.
   */
  public final void stopRunning()
  {
    if (checkThread != null)
    {
      debug("Stopping Running");
      checkThread.stopRunning();
      try
      {
        synchronized (checkThread.SLEEP_LOCK)
        {
          checkThread.SLEEP_LOCK.notify();
        }
        checkThread.join();
        debug("Stopped");
      }
      catch (InterruptedException e)
      {
        error("", e);
      }
    }
  }

  /**
   * The value is passed straight to Object.wait in milliseconds, and 0 there means waiting until a
   * notify arrives.
   */
  protected abstract long getCheckInterval();

  /**
   * The default false selects the plain polling loop in run.
   */
  protected boolean canUseScheduler()
  {
    return false;
  }

  protected boolean checkScheduler()
  {
    return false;
  }

  protected boolean isSpecTime()
  {
    return false;
  }

  protected long getLastRun()
  {
    return -1;
  }

}
