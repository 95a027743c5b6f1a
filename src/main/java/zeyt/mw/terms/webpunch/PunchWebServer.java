package zeyt.mw.terms.webpunch;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;

/**
 * This is the WEB device driver.
 * This brings up an embedded Jetty web server that serves the punch page.
 */
public class PunchWebServer implements MWDevice 
{
	protected MWDeviceInfo cached_devInfo;
	@Override
	public MWDeviceInfo getDevInfo() {
		// prefer the current copy held by HandPunchMW
		MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(cached_devInfo.getId());
		if(_devInfo==null) {
			// not in HndPunchMW so use cached copy
			_devInfo = cached_devInfo;
		}
		return _devInfo;
	}

	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	protected Server server = null;
	
	public void startServer() throws Exception {
		MWDeviceInfo devInfo = getDevInfo();
		// set up HTTP Jetty Server
		server = new Server(
					 devInfo.getValue("PUNCH_WEB_SERVER_PORT", 8989)
				);
		server.setAttribute("Test", Boolean.FALSE);

		Context root = new Context(server,"/", Context.SESSIONS);
		PunchClockServlet punchClockServlet = new PunchClockServlet(devInfo, hpMW, mwLog, mwPrefs);
		root.addServlet(new ServletHolder(punchClockServlet),"/punch");

		// to capture whatever
		root.addServlet(new ServletHolder(punchClockServlet),"/");
		root.addServlet(new ServletHolder(punchClockServlet),"*.*");
		server.start();
	}
	/**
	 * Initialize this device driver. 
	 * @param _devInfo MWDeviceInfo associated with this MWDevice.
	 * @param _hpMW The master HandPunchMV object to send messages to.
	 * @param _mwLog MWLogger object for logging hand punch information.
	 * @param _mwPrefs MWPreferences object for storing and retrieving information.
	 * @return device initialized ok!
	 */
	@Override
	public boolean init(MWDeviceInfo _devInfo, 
									HandPunchMW _hpMW, 
									MWLogger _mwLog,
									MWPreferences _mwPrefs)
	{
		cached_devInfo = _devInfo;
		hpMW = _hpMW;
		mwLog = _mwLog;
		mwPrefs = _mwPrefs;
		try {
			startServer();
		} catch (Exception e) {
			error("Could not start server", e);
			return false;
		}
		if(server==null) return false;
		if(server.isStarted()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Stop running this device driver. 
	 */
	@Override
	public void stopRunning() {
		try {
			server.stop();
		} catch (Exception e) {
			error("Could not stop server", e);
		}
	}

	
	/**
	 * Method used to send messages to this device driver.
	 * This driver handles no messages and always returns null.
	 * @param messageType - Type of message that driver should process.
	 * @return null
	 */
	@Override
	public Object sendMessage(String messageType, String data) {
		return null;
	}

	/**
	 * Log DEBUG message to the log file with tag of 
	 * <code>"PunchWebServer-"+devInfo.getName</code>
	 */
	public void debug(String msg) {
		if(hpMW.isDebug()) {
			log(msg);
		}
	}
	/**
	 * Log message to the log file with tag of 
	 * <code>"PunchWebServer-"+devInfo.getName</code>
	 */
	public void log(String msg) {
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.log("PunchWebServer-"+devInfo.getName(),msg);
	}
	
	/**
	 * Log ERROR message to the error log file with tag
	 * <code>"PunchWebServer-"+devInfo.getName</code>
	 */
	public void error(String msg) {
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.error("PunchWebServer-"+devInfo.getName(),msg);
	}

	/**
	 * Log ERROR message to the error log file with tag 
	 * <code>"PunchWebServer-"+devInfo.getName</code>
	 * Displays StackTrace of the passed in Exception.
	 */
	public void error(String msg, Exception ex) {
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.error("PunchWebServer-"+devInfo.getName(),msg, ex);
	}
}
