package zeyt.mw.terms.funcs;

import java.util.Calendar;
import java.util.Date;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.Message;

/**
 * This class provides the Automatic Update Check
 */
public class AutomaticUpdate implements MWDevice {

  protected MWDeviceInfo devInfo;
  protected HandPunchMW hpMW = null;
  protected MWLogger mwLog = null;
  protected MWPreferences mwPrefs = null;
  protected boolean runAgain = false;
  protected CheckThread checkThread = null;
  protected String messageFullName = "Automatic Update";

  protected String prefix;
  protected String logPrefix = "AutomaticUpdate";

  protected String threadName = "AutomaticUpdate";


  public AutomaticUpdate()
  {
    // Preference keys read "AUTOMATICUPDATE_<device id>_LAST_RUN".
    prefix = "AUTOMATICUPDATE";
  }

  /**
   * Send Message
   * @param messageType The type of message
   * @param data The information
   * @return always null
   */
  public Object sendMessage(String messageType, String data)
  {
    // Stays null for every message type.
    Object objToRet = null;
    log(messageFullName + " Message received: " + messageType);

    try {
      // Only DO_CHECKUPDATE sends anything. Other types are still logged as sent.
      if("DO_CHECKUPDATE".equals(messageType))
	  {
		Message m = new Message(hpMW, "CHECK_VERSION");
		hpMW.getWebAppsConnection().sendUrgentMessage(m);
      }

      log(messageFullName + " Message SENT: " + messageType);
    } catch (Exception e) {
      error("Could not send message: " + messageType, e);
    }

    return objToRet;
  }

  /**
   *
   * @return MWDeviceInfo the devInfo
   */
  public MWDeviceInfo getDevInfo() {
    return devInfo;
  }

  /**
   * Initialize the Automatic Update device with the parameters
   * @param _devInfo The device information
   * @param _hpMW Main Class
   * @param _mwLog The log
   * @param _mwPrefs The preferences
   */
  public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs)
  {
    devInfo = _devInfo;
    hpMW = _hpMW;
    mwLog = _mwLog;
    mwPrefs = _mwPrefs;

    //Make sure the thread is started!
    checkThread = new CheckThread();
    checkThread.setName("CheckThread-"+threadName+": "+this.devInfo.getId());
    checkThread.start();

    return true;
  }

  /**
   * Manages the thread that checks for the automatic update.
   * It sends a version check message once each Saturday at 5:00 a.m.
   */
  protected class CheckThread extends Thread {
    private Object SLEEP_LOCK = new Object();
    protected boolean bRunning = true;

    public void stopRunning() {
      bRunning = false;
    }

    /**
     * Run the Job thread
     */
    public void run() {
      // A 10 minute wake-up lands about six times inside the 5:00 hour. The last-run day check
      // keeps all but the first from sending.
      long interval = 1000*60*10; //10 minutes
      // Defaults to 0 when nothing is stored, so the first Saturday 5:00 check always sends.
      long lastRun = mwPrefs.getPrefLong(
		prefix+"_"+devInfo.getId()+"_LAST_RUN", 0);

      while (bRunning && !isInterrupted()) {

        if (bRunning && !isInterrupted()) {
          try {
            //We run at 5 in the morning on Saturday, once per day
            Calendar currentTime = Calendar.getInstance();
            currentTime.setTime(new Date());
            Calendar lastDayRun = Calendar.getInstance();
            lastDayRun.setTimeInMillis(lastRun);
            if (currentTime.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY && 
				(currentTime.get(Calendar.DAY_OF_YEAR) != lastDayRun.get(Calendar.DAY_OF_YEAR) || 
				 currentTime.get(Calendar.YEAR) != lastDayRun.get(Calendar.YEAR))
				&& currentTime.get(Calendar.HOUR_OF_DAY) == 5)
			{
			  //Put the last run date in place
			  lastRun = new Date().getTime();
			  mwPrefs.setPrefLong(
				prefix+"_"+devInfo.getId()+"_LAST_RUN", 
				lastRun);

			  //Send the Message
			  Message m = new Message(hpMW, "CHECK_VERSION");
			  hpMW.getWebAppsConnection().sendUrgentMessage(m);
            }
          } catch (Exception e) {
            // Any failure is logged and the loop sleeps and keeps going.
            error("", e);
          } finally {
            //Sleep for so long
            try {
              synchronized(SLEEP_LOCK) {
                sleep(interval);
              }
            } catch (InterruptedException ie) {
              // An interrupt while sleeping ends the thread.
              return;
            }
          }
        }
      }
    }
  }

  /**
   * Writes the debug message to the log if the debug option is set
   * @param msg String The message to print
   */
  public void debug(String msg)
  {
    if (hpMW.isDebug()) log(msg);
  }

  /**
   * Prints the message to the log
   * @param msg String The message to print
   */
  public void log(String msg)
  {
    mwLog.log(logPrefix+"-"+devInfo.getName(), msg);
  }

  /**
   * Prints the message to the log
   * @param msg String The message to print
   */
  public void error(String msg)
  {
    mwLog.error(logPrefix+"-"+devInfo.getName(), msg);
  }

  /**
   * Prints the message to the log
   * @param msg String The message to print
   */
  public void error(String msg, Exception e)
  {
    mwLog.error(logPrefix+"-"+devInfo.getName(), msg, e);
  }

  /**
   * Stops the thread by setting its interrupt
   */
  public void stopRunning() {
    if (checkThread!=null) {
      // The flag stops the loop after the current pass, and the interrupt cuts the sleep short.
      checkThread.stopRunning();
      checkThread.interrupt();
    }
  }
}
