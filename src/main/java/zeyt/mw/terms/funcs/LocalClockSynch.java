/*
 * Keeps the host clock close to a reference time, read either from an NTP server or from a
 * timestamp page on the web-apps server. init starts a background CheckThread that calls checkTime
 * every few minutes, and a SYNC message calls it at once. checkTime fetches the reference and
 * drops slow, implausible, tiny or near-midnight cases. It then runs a system time command in a
 * ProcessCmdThread. Settings are re-read through getDevInfo on each check, so saved edits take
 * effect, except the interval, which the thread reads once when it starts.
 */
package zeyt.mw.terms.funcs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;

public class LocalClockSynch implements MWDevice
{ 
	protected MWDeviceInfo cached_devInfo;
	/**
	 * Prefers the live record from HandPunchMW, looked up by id, and falls back to the copy passed
	 * to init when that lookup returns null.
	 */
	public MWDeviceInfo getDevInfo()
	{
		MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(cached_devInfo.getId());
		if (_devInfo == null)
			_devInfo = cached_devInfo;
		return _devInfo;
	}
	
	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	
	public LocalClockSynch()
	{
	}
	
	protected CheckThread checkThread = null;

	/**
	 * The thread is started here, so the first check begins right away on the new thread; the
	 * method always returns true.
	 */
	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog,	MWPreferences _mwPrefs)
	{
		cached_devInfo = _devInfo;
		hpMW = _hpMW;
		mwLog = _mwLog;
		mwPrefs = _mwPrefs;
		checkThread = new CheckThread();
		checkThread.start();
		return true;
	}
	
	/**
	 * Only SYNC triggers work; other types are just logged, and the result is always null.
	 * Exceptions from checkTime are logged here, not thrown.
	 */
	public Object sendMessage(String messageType, String data)
	{
		Object objToRet = null;
		log("Local Clock Synch Message: " + messageType);
		try
		{
			if ("SYNC".equals(messageType))
			{
				checkTime();
			}
			
			log("Local Clock Synch Message SENT: " + messageType);
		}
		catch (Exception e)
		{
			error("Could not send message: " + messageType, e);
		}
		return objToRet;
	}
	
	Calendar parseAsDateTime(String s)
	{
		// Date/time text responses are not supported
		return null;
	}
	
	/**
	 * Accepts only a plain run of digits, read as epoch milliseconds, that lies within one year
	 * (31536000000 ms) of the local clock; the trim strips the newline that readInputStream
	 * appends. Any other text yields null.
	 */
	Calendar parseAsTimeStampMS(String s)
	{
		s = s.trim();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (!Character.isDigit(c))
				return null;
		}
		long t = Long.parseLong(s);
		Calendar localTime = new GregorianCalendar();
		if (t < localTime.getTimeInMillis() - 365*24*3600*1000L)
			return null;
		if (t > localTime.getTimeInMillis() + 365*24*3600*1000L)
			return null;
		localTime.setTimeInMillis(t);
		return localTime;
	}
	
	protected Calendar getNTP(MWDeviceInfo devInfo) throws Exception
	{
		String ntpServer = devInfo.getValue("LOCAL_CLOCK_SYNCH_TIME_SERVER_NTP", "");

		if (MWUtils.isBlank(ntpServer))
		{
			error("missing NTP server");
			return null;
		}

		NTPUDPClient ntpClient = new NTPUDPClient();
		try
		{
			try
			{
				ntpClient.setDefaultTimeout(5000); // 5 sec
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				error("", e);
			}
			InetAddress address = InetAddress.getByName(ntpServer);
			TimeInfo ti = ntpClient.getTime(address);
			
			ti.computeDetails(); // compute offset/delay if not already done
			
			Long offset = ti.getOffset();
			
			if (offset == null)
			{
				error("Failed to calculate offset:" + ntpServer + ":" + ti.getMessage());
				return null;
			}
			
			debug(ntpServer + ":" + ti.getMessage() + ":" + offset);
			
			// The offset is how far the server clock is ahead of the local one when the reply
			// arrives, so adding it to the local return time gives the server time at that moment.
			long serverTimeMS = ti.getReturnTime() + offset;
			Calendar serverTime = new GregorianCalendar();
			serverTime.setTimeInMillis(serverTimeMS);
			return serverTime;
		}
		catch (Throwable e)
		{
			error(ntpServer, e);
		}
		finally
		{
			ntpClient.close();
		}
		return null;
	}

	protected Calendar getURL(MWDeviceInfo devInfo) throws Exception
	{
		// The address is built from the web-apps server URL, the same value the settings panel
		// offers as its URL choice.
		String sUrl = hpMW.getWebAppsConnection().getServerURL() + "/ta/CurrentTime.jsp";
		URL url = new URL(sUrl);
		
		String sTime = null;
		
		try
		{
			URLConnection urlCon = url.openConnection();
			urlCon.setConnectTimeout(5000); // 5 sec
			urlCon.setReadTimeout(5000); // 5 sec
			InputStream is = urlCon.getInputStream();
			sTime = readInputStream(is);
		}
		catch (Exception e)
		{
			error("time server error", e);
			return null;
		}
		
		// parseAsDateTime is only a fallback after the millisecond form fails, and it always
		// returns null, so only numeric replies are usable.
		Calendar serverTime = parseAsTimeStampMS(sTime);
		
		if (serverTime == null)
			serverTime = parseAsDateTime(sTime);

		if (serverTime == null)
		{
			error("invalid time:" + sTime);
			return null;
		}
		
		return serverTime;
	}
	
	protected void checkTime() throws Exception
	{
		MWDeviceInfo devInfo = getDevInfo();

		String type = devInfo.getValue("LOCAL_CLOCK_SYNCH_TYPE", "URL");

		// Taken before the fetch, so the elapsed time covers the whole request.
		long localTime1 = System.currentTimeMillis();
		
		boolean bAddNetworkDelay = false;
		
		Calendar serverTime = null;
		
		if ("NTP".equals(type))
		{
			serverTime = getNTP(devInfo);
		}
		else
		{
			serverTime = getURL(devInfo);
			// Only the URL source gets the delay added; the NTP result already includes its own
			// offset.
			bAddNetworkDelay = true;
		}

		if (serverTime == null)
			return;

		long serverTimeMS = serverTime.getTimeInMillis();

		long networkDelayMS = System.currentTimeMillis() - localTime1;
		
		// A round trip longer than 10 seconds makes the reading too uncertain, so the check is
		// abandoned.
		if (networkDelayMS > 10000)
		{
			error(" long network delay (ms):" + networkDelayMS);
			return;
		}

		if (bAddNetworkDelay)
		{
			// Half the round trip approximates the one-way travel time: after a 400 ms fetch the
			// server time moves forward by 200 ms.
			serverTime.add(Calendar.MILLISECOND, (int)(networkDelayMS/2)); // approx for network delay
			serverTimeMS = serverTime.getTimeInMillis();
		}

		// Stored in minutes: the default 15 becomes 900000 ms. A limit of 0 disables the next
		// check.
		long maxDrift = devInfo.getValue("LOCAL_CLOCK_SYNCH_MAX_DRIFT", 15L) * 60L * 1000L;

		Calendar localTime = new GregorianCalendar();
		long localTimeMS = localTime.getTimeInMillis();

		if (maxDrift > 0 && Math.abs(serverTimeMS - localTimeMS) > maxDrift)
		{
			error(" to much drift:" + (serverTimeMS - localTimeMS));
			return;
		}

		// Differences no larger than the measured delay, or under one second, are left alone as
		// within measurement error.
		if (Math.abs(serverTimeMS - localTimeMS) <= networkDelayMS)
		{
			log(" less then network delay " + networkDelayMS);
			return;
		}
		
		if (Math.abs(serverTimeMS - localTimeMS) < 1000)
		{
			log(" less then 1 sec difference " + (serverTimeMS - localTimeMS));
			return;
		}

		// The command below sets only hours, minutes and seconds, so a correction across a date
		// boundary cannot be applied. The check is therefore skipped when the two clocks differ in
		// day of month or sit next to midnight.
		if (localTime.get(Calendar.DAY_OF_MONTH) != serverTime.get(Calendar.DAY_OF_MONTH)
		 || localTime.get(Calendar.HOUR_OF_DAY) == 0 || localTime.get(Calendar.HOUR_OF_DAY) == 0
		 || serverTime.get(Calendar.HOUR_OF_DAY) == 23 || serverTime.get(Calendar.HOUR_OF_DAY) == 23)
		{
			debug(" skip due to possible date change");
			return;
		}

		// Only one time command runs at a time: a previous one that is still running has its
		// process destroyed first.
		if (lastCmd != null && lastCmd.bRunning)
			lastCmd.stopAll();
		
		// Runs through the Windows command shell, and the fields are not zero-padded, for example
		// 9:5:7.
		String sCmd_Time = "Cmd /c Time " + serverTime.get(Calendar.HOUR_OF_DAY) + ":" + serverTime.get(Calendar.MINUTE) + ":" + serverTime.get(Calendar.SECOND);
		ProcessCmdThread pcmd = new ProcessCmdThread(sCmd_Time);
		lastCmd = pcmd;
		pcmd.start();
		log("Correction:" + (serverTime.getTimeInMillis() - localTimeMS));
	}
	
	ProcessCmdThread lastCmd;
	
	protected class CheckThread extends Thread
	{	
		private final Object SLEEP_LOCK = new Object();
		
		protected boolean bRunning = true;
		public void stopRunning()
		{
			bRunning = false;
		}
		
		public void run()
		{
			MWDeviceInfo devInfo = getDevInfo();

			// Read once, so a changed interval takes effect only when a new thread starts. Minutes
			// become milliseconds, for example 5 becomes 300000.
			long interval = devInfo.getValue("LOCAL_CLOCK_SYNCH_CHECK_INTERVAL", 5) * 60L * 1000L;
			while (bRunning && !this.isInterrupted())
			{
				try
				{
					checkTime();
				}
				catch (Exception e)
				{
					error("", e);
				}
				finally
				{
					try
					{
						// stopRunning on the outer class interrupts this sleep, and the interrupt
						// ends the loop through the break below.
						synchronized (SLEEP_LOCK)
						{
							sleep(interval);
						}
					}
					catch (InterruptedException e)
					{
						break;
					}
				}
			}
		}
	}
	
	public void debug(String msg)
	{
		if (hpMW.isDebug())
			log(msg);
	}
	
	/**
	 * Tags each line with the current device name, which is looked up again on every call.
	 */
	public void log(String msg)
	{
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.log("LocalClockSynch-" + devInfo.getName(), msg);
	}

	public void error(String msg)
	{
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.error("LocalClockSynch-" + devInfo.getName(), msg);
	}

	public void error(String msg, Throwable e)
	{
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.error("LocalClockSynch-" + devInfo.getName(), msg, e);
	}

	public void error(String msg, Exception e)
	{
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.error("LocalClockSynch-" + devInfo.getName(), msg, e);
	}

	public void stopRunning()
	{
		if (checkThread != null)
		{
			checkThread.stopRunning();
			checkThread.interrupt();
		}
	}
	
	public static void main(String[] args) throws Exception
	{
	}

    private String readInputStream(InputStream is) throws IOException
    {
        StringBuffer sb = new StringBuffer();
        readInputStream(sb, is);
        return sb.toString();
    }
    
    /**
     * Reads line by line, adds a newline after each line, and closes the stream even when reading
     * fails.
     */
    void readInputStream(StringBuffer sb, InputStream is) throws IOException
    {
        Reader _reader = new InputStreamReader(is);
        BufferedReader reader = new BufferedReader(_reader);
        String sLine = null;
        try
        {
            while ((sLine = reader.readLine()) != null)
            {
                sb.append(sLine);
                sb.append("\n");
            }
        }
        finally
        {
            is.close();
        }
    }
 
    /**
     * Runs one shell command on its own thread and collects its error output, then its standard
     * output, into result.
     */
    protected class ProcessCmdThread extends Thread
    {
    	String sCmd;
    	Process process;
    	Exception exc;
    	StringBuffer result;
    	
    	ProcessCmdThread(String s)
    	{
    		sCmd = s;
    	}

    	boolean bRunning = false;
        @Override
		public void run() 
        {
        	bRunning = true;
        	debug(" exec " + sCmd);
        	try
        	{
                result = new StringBuffer();
        		process = Runtime.getRuntime().exec(sCmd);
                InputStream prErrIs = process.getErrorStream();
                InputStream prOutIs = process.getInputStream();
                // Error output is read to its end before standard output is read.
                readInputStream(result, prErrIs);
                readInputStream(result, prOutIs);
        	}
        	catch (Exception e)
        	{
        		exc = e;
        		e.printStackTrace();
    			error(" err " + sCmd + " " + result.toString(), e);
        	}
        	finally
        	{
        		try
        		{
        			process.destroy();
        		}
        		catch (Exception e) {}
        	}
        	debug(" done " + sCmd + " " + result.toString());
        	bRunning = false;
        }    	
        
        /**
         * Destroys the process only while run is still active; checkTime calls this before it
         * starts a new command.
         */
        public void stopAll()
        {
        	if (bRunning)
        	{
        		bRunning = false;
        		process.destroy();
        	}
        }
    }
}
