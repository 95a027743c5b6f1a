/*
 * Runs an embedded Jetty server for one device entry and routes every request whose path ends in
 * .jsp to an ATSProxyServlet, which relays it to the web apps server. init stores the
 * collaborators, then starts the server, and reports success only when Jetty says it has started.
 * stopRunning stops the server, and sendMessage always returns null.
 */
package zeyt.mw.terms.ats;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;

public class ATSProxy implements MWDevice {
	protected MWDeviceInfo cached_devInfo;

	/**
	 * Looks up the current record by the cached id and falls back to the cached record when the
	 * lookup gives null, so init must set cached_devInfo before any call.
	 */
	public MWDeviceInfo getDevInfo() {
		MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(cached_devInfo.getId());
		if (_devInfo == null)
			_devInfo = cached_devInfo;

		return _devInfo;
	}

	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;

	protected Server server = null;

	public void startServer() throws Exception {
		MWDeviceInfo devInfo = getDevInfo();

		// The port comes from the PORT_TO_WAIT_ON value, with 7878 passed as the default.
		server = new Server(devInfo.getValue("PORT_TO_WAIT_ON", 7878));
		server.setAttribute("Test", Boolean.FALSE);

		Context root = new Context(server, "/", Context.SESSIONS);
		ATSProxyServlet atsProxyServlet = new ATSProxyServlet(devInfo, hpMW, mwLog, mwPrefs);
		// Only paths ending in .jsp are mapped to the servlet.
		root.addServlet(new ServletHolder(atsProxyServlet), "*.jsp");

		server.start();
	}

	/**
	 * Returns false after logging when startServer throws, and also when the server did not report
	 * itself started.
	 */
	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
		cached_devInfo = _devInfo;
		hpMW = _hpMW;
		mwLog = _mwLog;
		mwPrefs = _mwPrefs;

		try {
			startServer();
		} catch (Exception ex) {
			error("Could not start server", ex);
			return false;
		}

		if (server != null && server.isStarted())
			return true;

		return false;
	}

	public void stopRunning() {
		try {
			server.stop();
		} catch (Exception ex) {
			error("Could not stop server", ex);
		}
	}

	public Object sendMessage(String messageType, String data) {
		return null;
	}

	public void debug(String msg) {
		if (hpMW.isDebug())
			log(msg);
	}

	/**
	 * Log entries are tagged ATSProxy- plus the current device name.
	 */
	public void log(String msg) {
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.log("ATSProxy-" + devInfo.getName(), msg);
	}

	public void error(String msg) {
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.error("ATSProxy-" + devInfo.getName(), msg);
	}

	public void error(String msg, Exception e) {
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.error("ATSProxy-" + devInfo.getName(), msg, e);
	}
}
