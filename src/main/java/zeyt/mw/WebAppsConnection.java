/*
 * Runs a background worker that posts messages from the middleware to a web server and applies the
 * key/value replies. The constructor reads preferences, sets or clears the JVM-wide proxy
 * properties, and then starts two threads: the main loop in run and the watchdog in
 * ConnectionCheck. Each round trip goes through sendMessagetToWebApps, which builds a form-encoded
 * POST. getServerResponse parses the reply's "name|value" lines, and on an OK reply
 * processMessages hands the map to the update methods that store companies, accounts, devices,
 * settings and code files. Those updaters set flags and fill load queues that the next pass of run
 * acts on, and notifying LOCK wakes that loop early.
 */
package zeyt.mw;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.zip.ZipInputStream;

import zeyt.util.Encoder;
import zeyt.util.InsertionOrderProperties;
import zeyt.util.StringUtils;
import zeyt.util.Util;

/**
 * Owns both worker threads; run and ConnectionCheck share this object's flags and timestamps, and
 * every server round trip goes through the synchronized sendMessagetToWebApps.
 */
public class WebAppsConnection implements Runnable {
	/**
	 * Alternate server host and port received from the server; compareTo orders by ascending
	 * weight (weights 1 and 3 give -2). getServerURL rotates the list in the order received.
	 */
	protected class PreferredFrontEnd implements Comparable<PreferredFrontEnd> {
		protected String server;
		protected int weight;
		protected int port;

		@Override
		public int compareTo(PreferredFrontEnd o) {
			return weight - o.weight;
		}
	}

	/**
	 * Starting at -1 makes the first check in run true (-1 plus the interval is below the current
	 * time), so a full update is sent on the first pass that gets that far.
	 */
	protected long lastUpdateFromServerReceived = -1;
	protected long lastSimpleUpdateFromServerReceived = -1;
	/**
	 * Local clock minus server clock in milliseconds, set by updateServerTime; it is positive when
	 * the local clock is ahead.
	 */
	protected long adjustTimeBy = 0;

	/**
	 * Result codes of _sendMessagetToWebApps; run's switch picks requeue and wait behaviour from
	 * them, and only PROCESSED removes a queued message.
	 */
	public final static int ERROR_SERVER_SIDE = 1;
	public final static int ERROR_IO = 2;
	public final static int ERROR_GENERAL = 3;
	public final static int PROCESSED = 0;

	protected Thread myThread = null;
	protected Thread myConnectionCheckThread = null;

	protected HandPunchMW hpMW = null;
	protected MWPreferences mwPrefs = null;
	protected MWLogger mwLog = null;
	protected Messages allMessages = null;
	/**
	 * Server error codes that are logged but treated as PROCESSED, so messages that draw them are
	 * not retried.
	 */
	protected Set<String> errorsToIgnore = new HashSet<String>();

	public WebAppsConnection(HandPunchMW handPunchMW, Messages allMessagesToProcess, MWLogger mwLogger,
			MWPreferences mwPreferences) {
		hpMW = handPunchMW;
		// Built once and reused for every periodic update; FULL_UPDATE_MSG's type also decides
		// when a reply is cached to StartupProperties.dat.
		SIMPLE_UPDATE_MSG = new Message(hpMW, "GET_SIMPLE_UPDATE");
		FULL_UPDATE_MSG = new Message(hpMW, "GET_UPDATE");
		mwLog = mwLogger;
		mwPrefs = mwPreferences;
		allMessages = allMessagesToProcess;
		bSecure = mwPrefs.isUseHTTPS();
		// Preferences hold seconds and the fields hold milliseconds, so for example 60 becomes
		// 60000.
		smallUpdateInterval = mwPrefs.getSmallUpdateInterval() * 1000;
		fullUpdateInterval = mwPrefs.getFullUpdateInterval() * 1000;
		port = mwPrefs.getWebappsPort();
		IP = mwPrefs.getWebappsIP();
		processingPage = mwPrefs.getProcessingPage();
		compId = mwPrefs.getCompId();
		password = mwPrefs.getSystemPassword();
		myInstallationId = mwPrefs.getInstallationId();
		myGeneratedId = mwPrefs.getMWId();
		HashSet<String> errorsToIgnoreTmp = new HashSet<String>();

		// Splits the pipe-separated preference and trims each piece, so "A| B" yields {"A","B"};
		// an empty preference yields an empty set.
		StringTokenizer st = new StringTokenizer(mwPrefs.getMessagesToIgnore(), "|");
		while (st.hasMoreElements()) {
			errorsToIgnoreTmp.add(((String) st.nextElement()).trim());
		}

		// Assigned only after the whole set is built, so the field never refers to a half-filled
		// set.
		errorsToIgnore = errorsToIgnoreTmp;

		// Both the "http."-prefixed and the plain proxy properties are process-wide; clearing them
		// first means a proxy from an earlier setting does not stay active when the preferences no
		// longer name one.
		System.getProperties().remove("http.proxySet");
		System.getProperties().remove("http.proxyHost");
		System.getProperties().remove("http.proxyPort");
		System.getProperties().remove("http.proxyUser");
		System.getProperties().remove("http.proxyPassword");

		System.getProperties().remove("proxySet");
		System.getProperties().remove("proxyHost");
		System.getProperties().remove("proxyPort");
		System.getProperties().remove("proxyUser");
		System.getProperties().remove("proxyPassword");

		// A proxy is used only when the port is positive and the server is not blank;
		// _sendMessagetToWebApps applies the same test before it adds the Proxy-Authorization
		// header.
		if (mwPreferences.getProxyPort() > 0 && !MWUtils.isBlank(mwPreferences.getProxyServer())) {
			System.getProperties().put("http.proxySet", "true");
			System.getProperties().put("http.proxyHost", mwPreferences.getProxyServer());
			System.getProperties().put("http.proxyPort", "" + mwPreferences.getProxyPort());
			System.getProperties().put("http.proxyUser", mwPreferences.getProxyUser());
			System.getProperties().put("http.proxyPassword", mwPreferences.getProxyPassword());

			System.getProperties().put("proxySet", "true");
			System.getProperties().put("proxyHost", mwPreferences.getProxyServer());
			System.getProperties().put("proxyPort", "" + mwPreferences.getProxyPort());
			System.getProperties().put("proxyUser", mwPreferences.getProxyUser());
			System.getProperties().put("proxyPassword", mwPreferences.getProxyPassword());
			
			// Logs the server, port and user, but not the password.
			mwLogger.log("Connection", "Proxy: " + mwPreferences.getProxyServer() + ", " +
					mwPreferences.getProxyPort() + ", " + mwPreferences.getProxyUser());
		}

		// The threads start last, so every field assigned above is already set when run and
		// ConnectionCheck first read it.
		myThread = new Thread(this);
		myThread.setName("WebAppsConnection");
		myThread.start();
		myConnectionCheckThread = new Thread(new ConnectionCheck());
		myConnectionCheckThread.setName("WebAppsConnectionCheck");
		myConnectionCheckThread.start();
	}

	/**
	 * Watchdog: every 15 seconds it checks whether the current send has been running for more than
	 * 30 minutes (1,800,000 ms). If so, it calls hpMW.restartSystem and ends. It reads the start
	 * time that sendMessagetToWebApps sets on entry and resets to -1 on exit.
	 */
	protected class ConnectionCheck implements Runnable {

		@Override
		public void run() {
			// The loop sleeps instead of waiting on a lock, so it sees a cleared bRunning only at
			// its next check, up to 15 seconds later.
			while (isRunning() && !myConnectionCheckThread.isInterrupted()) {
				try {
					Thread.sleep(15000);
					synchronized (LOCK_CONNECTION_CHECK) {
						if (timeCommunicationWithServerEstablished > 0
								&& System.currentTimeMillis() - timeCommunicationWithServerEstablished > 30 * 60 * 1000) {
							hpMW.restartSystem();
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					mwLog.error("Server", "General Exception", e);
				}
			}
		}
	}

	/**
	 * -1 means no installation id yet; run keeps asking the server for one and sends nothing else
	 * until updateInstallationId stores it.
	 */
	protected long myInstallationId = -1;
	protected String myGeneratedId = null;
	protected boolean bSecure = false;
	protected int port = 80;
	protected String IP = "middleware.example";
	protected String processingPage = "/ta/mw/MW.jsp";
	protected String compId = null;
	protected String password = null;
	/**
	 * -1 until a reply carries a parsable AllowInterval.
	 */
	protected int hasAllowInterval = -1;
	/**
	 * Defaults in milliseconds; the constructor replaces both with the preference values.
	 */
	public int fullUpdateInterval = 60 * 60 * 1000;
	public int smallUpdateInterval = 60 * 1000;

	protected boolean bRunning = true;

	public boolean isRunning() {
		return bRunning;
	}

	/**
	 * Stays "Initializing" until the first send finishes; a successful reply sets it to "" and
	 * failures set a short reason.
	 */
	protected String communicationProblemMsg = "Initializing";
	protected boolean bHasConnection = false;

	public boolean hasConnection() {
		return bHasConnection;
	}

	/**
	 * Status pair read by hasConnection and getCommunicationProblemMsg; run and
	 * _sendMessagetToWebApps update it.
	 */
	protected void updateConnectionStatus(boolean bOK, String msg) {
		bHasConnection = bOK;
		this.communicationProblemMsg = msg;
	}

	public String getCommunicationProblemMsg() {
		return communicationProblemMsg;
	}

	/**
	 * run waits on LOCK with timeouts between passes; messageAdded and stopRunning notify it to
	 * cut a wait short. LOCK_CONNECTION_CHECK guards timeCommunicationWithServerEstablished, which
	 * the watchdog reads.
	 */
	protected Object LOCK = new Object();
	protected Object LOCK_CONNECTION_CHECK = new Object();

	/**
	 * Clears the running flag first and then wakes the waits, so a woken loop sees the flag
	 * already false and exits.
	 */
	public void stopRunning() {
		bRunning = false;
		synchronized (LOCK) {
			LOCK.notify();
		}
		synchronized (LOCK_CONNECTION_CHECK) {
			LOCK_CONNECTION_CHECK.notify();
		}
	}

	/**
	 * Served before the allMessages queue. An urgent message that fails is put back at index 0, so
	 * it is retried before any other urgent message.
	 */
	protected List<Message> urgentMessages = Collections.synchronizedList(new ArrayList<Message>());

	/**
	 * Queues the message and wakes run so it goes out without waiting for the current timeout.
	 */
	public void sendUrgentMessage(Message msg) {
		urgentMessages.add(msg);
		messageAdded();
	}

	/**
	 * Uses notifyAll, so whichever thread is waiting on LOCK, run included, resumes and re-checks
	 * the queues.
	 */
	public void messageAdded() {
		synchronized (LOCK) {
			LOCK.notifyAll();
		}
	}

	/**
	 * Ids are held as strings so that updateAccounts and updateCostCenters can remove them with
	 * the same id + "" form; the set drops duplicate requests.
	 */
	protected Set<String> accountsToLoad = Collections.synchronizedSet(new HashSet<String>());
	protected Set<String> costCentersToLoad = Collections.synchronizedSet(new HashSet<String>());
	protected final Message SIMPLE_UPDATE_MSG;
	protected final Message FULL_UPDATE_MSG;

	/**
	 * For example, id 42 is stored as "42" and leaves the set once a reply carries an Account.42.*
	 * key.
	 */
	public void addAcountToLoad(long aId) {
		accountsToLoad.add(aId + "");
		messageAdded();
	}

	public void addCostCenterToLoad(long aId) {
		costCentersToLoad.add(aId + "");
		messageAdded();
	}

	/**
	 * Requests set while processMessages runs, by updateSettings, updateCode and
	 * updateAvailableDevices; run carries out at most one of the restart, reset, log and reload
	 * actions per pass and clears its flag.
	 */
	boolean bRestartSystem = false;
	boolean bResetSystem = false;
	boolean bResetDevices = false;
	boolean bSendLogs = false;
	boolean bReloadEmps = false;
	boolean bReloadCode = false;
	boolean bReloadCostCenters = false;
	boolean bSendGetMWId = false;

	@Override
	public void run() {
		// Consecutive passes in which requested accounts or cost centers were still missing after
		// a send; each counter resets once its set is emptied.
		int numTriedToLoadAccounts = 0;
		int numTriedToLoadCostCenters = 0;
		while (isRunning() && !myThread.isInterrupted()) {
			try {
				// Without company credentials nothing is sent; the loop only re-checks every 15
				// seconds or when woken.
				if (compId == null || password == null) {
					updateConnectionStatus(false, "Invalid Company Configuration");
					synchronized (LOCK) {
						LOCK.wait(15000);
					}
					continue;
				}
				// Once one GET_NEW_INSTALLATION_ID send returns PROCESSED, bSendGetMWId stays true
				// and no further request is made. The loop then waits in 15-second steps until a
				// reply's InstallationId sets myInstallationId.
				if (myInstallationId == -1) {
					if (!bSendGetMWId) {
						bSendGetMWId = sendMessagetToWebApps(new Message(hpMW, "GET_NEW_INSTALLATION_ID")) == PROCESSED;
					}
					if (myInstallationId == -1) {
						synchronized (LOCK) {
							LOCK.wait(15000);
						}
						continue;
					}
				}
				// With no device list, it asks the server and, if that gives none, replays the
				// reply saved after the last successful full update; without either it waits and
				// retries.
				if (hpMW.getDeviceInfos() == null) {
					sendMessagetToWebApps(new Message(hpMW, "GET_AVAILABLE_DEVICES"));
					if (hpMW.getDeviceInfos() == null) {
						// see if we have the last successful result...
						Map<String, String> m = loadResults("StartupProperties.dat");
						// loadResults returns an empty map when the file is missing or unreadable,
						// so the size check skips replaying nothing.
						if (m != null && m.size() > 0) {
							processMessages(m);
						}
					}

					if (hpMW.getDeviceInfos() == null) {
						synchronized (LOCK) {
							LOCK.wait(15000);
						}
						continue;
					}
				}

				// Unlike the flags below, this one does not end the pass; it only queues
				// SEND_NEW_CODE as urgent, and the message is sent later in the same pass.
				if (bReloadCode) {
					sendUrgentMessage(new Message(hpMW, "SEND_NEW_CODE"));
					bReloadCode = false;
				}

				// Flags are handled in a fixed priority order (restart, system reset, device
				// reset, logs, accounts, cost centers), one per pass, and continue re-enters the
				// loop so the next flag or message is checked afresh.
				if (bRestartSystem) {
					hpMW.restartSystem();
					bRestartSystem = false;
					continue;
				}
				// A system reset also clears bResetDevices, so a device reset requested in the
				// same batch is not run on its own afterwards.
				if (bResetSystem) {
					hpMW.resetSystem();
					bResetSystem = false;
					bResetDevices = false;
					continue;
				}
				if (bResetDevices) {
					hpMW.resetDevices();
					bResetSystem = false;
					bResetDevices = false;
					continue;
				}
				if (bSendLogs) {
					hpMW.sendLogs();
					bSendLogs = false;
					continue;
				}
				if (bReloadEmps) {
					hpMW.reloadAllAccounts();
					bReloadEmps = false;
					continue;
				}
				if (bReloadCostCenters) {
					hpMW.reloadAllCostCenters();
					bReloadCostCenters = false;
					continue;
				}

				// Sends the pending ids as one comma-joined list, e.g. {"7","9"} as "7,9" (set
				// order is not fixed). updateAccounts removes every id it receives, so anything
				// left counts as one failed try, and after the sixth consecutive failure the
				// request is dropped.
				if (accountsToLoad.size() > 0) {
					String aToLoad = MWUtils.joinString(accountsToLoad, ",");
					Message m = new Message(hpMW, "SEND_ACCOUNTS");
					m.addValue("Accounts", aToLoad);
					sendMessagetToWebApps(m);
					if (accountsToLoad.size() > 0) {
						numTriedToLoadAccounts++;
						if (numTriedToLoadAccounts > 5) {
							// we can't load accounts, stop trying...
							mwLog.error("Server", "Could not load some accounts, clearing request");
							numTriedToLoadAccounts = 0;
							accountsToLoad.clear();
						}
						synchronized (LOCK) {
							LOCK.wait(15000);
						}
						continue;
					} else {
						numTriedToLoadAccounts = 0;
					}
				}

				// Same scheme as accounts, but the request is dropped only after 101 consecutive
				// failed passes.
				if (costCentersToLoad.size() > 0) {
					String aToLoad = MWUtils.joinString(costCentersToLoad, ",");
					Message m = new Message(hpMW, "SEND_COST_CENTERS");
					m.addValue("CostCenters", aToLoad);
					sendMessagetToWebApps(m);
					if (costCentersToLoad.size() > 0) {
						numTriedToLoadCostCenters++;
						if (numTriedToLoadCostCenters > 100) {
							// we can't load cost centers, stop trying...
							mwLog.error("Server", "Could not load some cost centers, clearing request");
							numTriedToLoadCostCenters = 0;
							costCentersToLoad.clear();
						}
						synchronized (LOCK) {
							LOCK.wait(15000);
						}
						continue;
					} else {
						numTriedToLoadCostCenters = 0;
					}
				}

				// Urgent messages always go first; allMessages is asked only when the urgent list
				// is empty, and it may return null when nothing is pending.
				Message msgToProcess = null;
				boolean bUrgentMsg = false;
				if (urgentMessages.size() > 0) {
					msgToProcess = urgentMessages.remove(0);
					bUrgentMsg = true;
				} else {
					msgToProcess = allMessages.getMessageToProcess();
				}

				if (msgToProcess != null) {
					msgToProcess.sendingMessage();
					// Starts as ERROR_IO so an exception thrown by the send is handled as a
					// retryable I/O failure.
					int returnVal = ERROR_IO;
					try {
						returnVal = sendMessagetToWebApps(msgToProcess);
					} catch (Exception e) {
						mwLog.error("Server", "General Exception", e);
						returnVal = ERROR_IO;
					}
					// A log-file upload is always counted as processed, whatever the server
					// answered, so it is never requeued.
					if ("HERE_IS_LOG_FILE".equals(msgToProcess.getType())) {
						returnVal = PROCESSED;
					}
					switch (returnVal) {
						case PROCESSED:
							// Urgent messages were never in allMessages, so only queued messages
							// are acknowledged there.
							if (!bUrgentMsg) {
								allMessages.processedMessage(msgToProcess);
							}
							break;
						// Server-side and I/O failures reset the message's try count before it is
						// requeued; ERROR_GENERAL below requeues without resetting it.
						case ERROR_SERVER_SIDE:
						case ERROR_IO:
							msgToProcess.resetTries();
							if (bUrgentMsg) {
								urgentMessages.add(0, msgToProcess);
							} else {
								allMessages.couldNotProcessMessage(msgToProcess);
							}
							try {
								synchronized (LOCK) {
									LOCK.wait(15000);
								}
							} catch (Exception e) {
								// do nothing
							}
							break;
						case ERROR_GENERAL:
							if (bUrgentMsg) {
								urgentMessages.add(0, msgToProcess);
							} else {
								allMessages.couldNotProcessMessage(msgToProcess);
							}
							try {
								synchronized (LOCK) {
									LOCK.wait(15000);
								}
							} catch (Exception e) {
								// do nothing
							}
							break;
					}
				}
				// Periodic updates run only when no action flag is pending. A due full update
				// takes precedence over a simple one in the same pass. Each timestamp is set after
				// the send whatever its result, so with a 3,600,000 ms interval the next full
				// update comes an hour later even if this one failed.
				if (!bResetDevices && !bRestartSystem && !bResetSystem && !bSendLogs && !bReloadEmps && !bReloadCode
						&& !bReloadCostCenters) {
					if (lastUpdateFromServerReceived + fullUpdateInterval < System.currentTimeMillis()) {
						sendMessagetToWebApps(FULL_UPDATE_MSG);
						lastUpdateFromServerReceived = System.currentTimeMillis();
					} else if (lastSimpleUpdateFromServerReceived + smallUpdateInterval < System.currentTimeMillis()) {
						sendMessagetToWebApps(SIMPLE_UPDATE_MSG);
						lastSimpleUpdateFromServerReceived = System.currentTimeMillis();
					}

					// The flags are checked again because the update just sent may have set some
					// through processMessages. The idle wait happens only with no flags and no
					// pending or urgent messages, lasts at most smallUpdateInterval, and
					// messageAdded can end it early.
					if (!bResetDevices && !bRestartSystem && !bResetSystem && !bSendLogs && !bReloadEmps
							&& !bReloadCode && !bReloadCostCenters && allMessages.getNumPendingMessages() == 0
							&& urgentMessages.size() == 0) {
						try {
							synchronized (LOCK) {
								LOCK.wait(smallUpdateInterval);
							}
						} catch (Exception e) {
							// do nothing
						}
					}
				}
			} catch (Exception e) {
				// Any failure in a pass is logged and followed by a 15-second pause, so a
				// repeating error does not spin the loop.
				e.printStackTrace();
				mwLog.error("Server", "General Exception", e);
				try {
					synchronized (LOCK) {
						LOCK.wait(15000);
					}
				} catch (Exception e2) {
					mwLog.error("Server", "General Exception", e2);
				}
			}
		}
	}

	/**
	 * Splits each line at its first '|', so "Response|OK" gives Response=OK and "a|b|c" gives key
	 * "a" with value "b|c". Lines without '|' are dropped, and a repeated key keeps its last
	 * value. The result is "OK" only when Response is exactly "OK", otherwise "ERROR". The stream
	 * is read with the platform default charset.
	 */
	public String getServerResponse(Message msgToProcess, InputStream uConnIn,
			Map<String, String> allServerMessages) throws IOException {
		StringBuffer sb = new StringBuffer();
		BufferedReader in = new BufferedReader(new InputStreamReader(uConnIn));
		String inputLine = null;
		while ((inputLine = in.readLine()) != null) {
			int indx = inputLine.indexOf('|');
			if (indx != -1) {
				String prm = inputLine.substring(0, indx);
				String val = inputLine.substring(indx + 1);
				allServerMessages.put(prm, val);
				if (!prm.startsWith("File.")) {
					sb.append(prm).append('=').append(val).append(" \n");
				}
			}
		}
		try {
			in.close();
		} catch (Exception e) {
		}

		if (hpMW.isDebug()) {
			@SuppressWarnings("unused")
			boolean bSimpleUpdate = MWUtils.equals(msgToProcess.getType(), "GET_SIMPLE_UPDATE");
		}

		String response = "ERROR";
		if ("OK".equals(allServerMessages.get("Response"))) {
			response = "OK";
		}
		return response;
	}

	/**
	 * Returns the parsed value, or def when s is null or not a whole number; e.g. "12" gives 12
	 * and "x" gives def.
	 */
	public int getInt(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * The order matters: accounts and cost centers from the same reply are stored before
	 * updateAvailableDevices checks which ones each device still lacks, and device infos are
	 * replaced before the conversion-profile and import-processor data are attached to them.
	 */
	protected void processMessages(Map<String, String> h) {
		updateTerminalTypes(h);
		updateCompanies(h);
		updateTranzDevInfo(h);
		updateAccounts(h);
		updateCostCenters(h);
		updatePayCategories(h);
		updateCompanyExceptions(h);
		updateAvailableDevices(h);
		updateServerTime(h);
		updateInstallationId(h);
		updateSettings(h);
		updateCode(h);
		processMessagesToTerminals(h);
		updatePreferedFrontEnds(h);
		updateConversionProfiles(h);
		updateImportProcessors(h);
		updateAllowInterval(h);
	}

	private void updateConversionProfiles(Map<String, String> h) {
		updateBatchImportData(h, "ConvProfile." , ".ProfName");
	}
	
	
	private void updateImportProcessors(Map<String, String> h) {
		updateBatchImportData(h, "ImportProc." , ".ProcName");
	}

	
	/**
	 * Collects keys of the form pref + id + postf that split into three parts with a numeric id,
	 * e.g. "ConvProfile.12.ProfName", mapping "12" to the hex-decoded value. The map's toString,
	 * such as "{12=Name}", goes to the first device whose waitForResponse value is true, which is
	 * also marked requestProcessed. Only that one device receives it.
	 */
	private void updateBatchImportData(Map<String, String> h, String pref, String postf) {
		Iterator<String> itr = h.keySet().iterator();
		Map<String, String> result = new HashMap<String, String>();
		while (itr.hasNext()) {
			String key = itr.next();
			if (!key.startsWith(pref) || !key.endsWith(postf)) {
				continue;
			}
			String[] s = MWUtils.splitString(key, ".");
			if (s.length != 3) {
				continue;
			}
			long id = MWUtils.parseLong(s[1], -1);
			if (id == -1) {
				continue;
			}
			String val = h.get(key);
			result.put(s[1] , MWUtils.hexToString(val));
		}
		
		List<MWDeviceInfo> deviceInfos = hpMW.getDeviceInfos();
		if (deviceInfos == null) {
			return;
		}
		
		for (MWDeviceInfo mwDeviceInfo : deviceInfos) {
			boolean waitForResponse = mwDeviceInfo.getValue("waitForResponse", false);
			if (waitForResponse) {
				mwDeviceInfo.setValue("requestProcessed", true);
				if ("ConvProfile.".equals(pref)) {
					mwDeviceInfo.setValue("ConvProfiles", result.toString());
				}
				if ("ImportProc.".equals(pref)) {
					mwDeviceInfo.setValue("ImportProcessors", result.toString());
				}
				return;
			}
		}		
	}

	
	/**
	 * Each "File.<id>.Name" key gives a relative path and "File.<id>.Data" gives hex-encoded zip
	 * bytes. Paths containing ".." are skipped. The target root is two directories above the
	 * location the class loader reports for HandPunchMW.class, which must be a file: URL for
	 * URI.create to build a File.
	 */
	protected void updateCode(Map<String, String> h) {
		Iterator<String> itr = h.keySet().iterator();
		String pref = "File.";
		while (itr.hasNext()) {
			String key = itr.next();
			if (!key.startsWith(pref) || !key.endsWith(".Name")) {
				continue;
			}
			String path = h.get(key);
			if (path.indexOf("..") != -1) {
				continue;
			}
			// 5 is the length of "File.", so "File.3.Name" gives id "3".
			String id = key.substring(5, key.indexOf(".Name"));
			byte[] data = MWUtils.getHexByteArray(h.get("File." + id + ".Data"));

			URL u = getClass().getClassLoader().getResource("HandPunchMW.class");
			File f = new File(".");
			f = new File(URI.create(u.toString()));
			f = new File(f.getAbsolutePath());

			File root = f.getParentFile().getParentFile();
			File newFile = new File(root, path);
			mwLog.log("Server", "Updating File: " + path + " |" + newFile.getAbsolutePath() + "|" + root.getAbsolutePath() + "|");
			try {
				newFile.getParentFile().mkdirs();

				if (newFile.exists() && !newFile.canWrite()) {
					// try resetting read only flag...
					resetReadOnlyFlag(newFile);
				}

				FileOutputStream out = new FileOutputStream(newFile);
				try {
				// Only the first zip entry is unpacked; its content becomes the whole target file.
				ZipInputStream inZip = new ZipInputStream(new ByteArrayInputStream(data));
				inZip.getNextEntry();
				byte[] b = new byte[1024];
				int lenRead = 0;
				while ((lenRead = inZip.read(b)) > 0) {
					out.write(b, 0, lenRead);
				}
				inZip.closeEntry();
				inZip.close();
				} finally {
					out.close();
				}
				// A new Libraries.txt is also merged into conf/wrapper.conf under the same root.
				if (Util.equalsIgnoreCase(newFile.getName(), "Libraries.txt")) {
					updateConfFile(root, newFile);
				}
			} catch (Exception e) {
				mwLog.error("Server", "Could Not Write File: " + path, e);
			}
			// Set for every accepted file key even if writing failed, so any code update leads run
			// to restart the system.
			bRestartSystem = true;
		}
	}

	/**
	 * Renames the config to "<name>_old.tmp" and rewrites it. Lines before the first
	 * "wrapper.java.classpath." line are kept, that line is dropped, and the library file is
	 * copied in its place followed by a newline. Remaining classpath and blank lines are then
	 * skipped until the first other non-blank line, after which every line is copied. If there is
	 * no classpath line, the library is simply appended. When the rename fails, only an error is
	 * logged.
	 */
	private void _updateConfFile(File libraryFile, File configFile) throws Exception {
		String classPathPrefix  = "wrapper.java.classpath.";
		String tmpPath = configFile.getParentFile().getAbsolutePath() + File.separatorChar + configFile.getName()
				+ "_old.tmp";
		boolean success = configFile.renameTo(new File(tmpPath));
		File configFileTemp = new File(tmpPath);
		if (!success) {
			mwLog.error("Server", "Could Not Rename File: wrapper.conf");
		} else {
			BufferedReader br = new BufferedReader(new FileReader(configFileTemp));
			FileOutputStream out = null;
			FileInputStream fin = null;
			try {
			out = new FileOutputStream(configFile);
			String line;
			boolean writingFromOldFile = true;
			while (writingFromOldFile && (line = br.readLine()) != null) {
				if (line.startsWith(classPathPrefix)) {
					writingFromOldFile = false;
				} else {
					out.write((line + "\n").getBytes());
				}
			}

			// now process the new file.
			fin = new FileInputStream(libraryFile);
			byte[] b = new byte[1024];
			int lenRead = 0;
			while ((lenRead = fin.read(b)) > 0) {
				out.write(b, 0, lenRead);
			}
			fin.close();
			out.write("\n".getBytes());
			while ((line = br.readLine()) != null) {
				if (!line.startsWith(classPathPrefix) && !StringUtils.isBlank(line.trim())) {
					writingFromOldFile = true;
				}
				if (writingFromOldFile) {
					out.write((line + "\n").getBytes());
				}
			}

			} finally {
				if (fin != null) {
					fin.close();
				}
				if (out != null) {
					out.close();
				}
				br.close();
			}
			// The digest is recorded and the temporary copy deleted only after the new config has
			// been fully written.
			mwPrefs.setLatestLibraryDigest(MWUtils.digest(libraryFile));
			configFileTemp.delete();
		}
	}

	/**
	 * Used by updateCode with the root it already computed; the public overload below derives the
	 * same root itself.
	 */
	protected void updateConfFile(File rootPath, File libraryFile) throws Exception {
		_updateConfFile(libraryFile, new File(rootPath, "conf" + File.separator + "wrapper.conf"));
	}

	public void updateConfFile(File libraryFile) throws Exception {
		URL u = getClass().getClassLoader().getResource("HandPunchMW.class");
		File f = new File(".");
		f = new File(URI.create(u.toString()));
		f = new File(f.getAbsolutePath());
		File root = f.getParentFile().getParentFile();
		_updateConfFile(libraryFile, new File(root, "conf" + File.separator + "wrapper.conf"));
	}

	/**
	 * Keys have four parts, "VerifonDevInfo.<companyId>.<serial>.<field>", and each field is saved
	 * as soon as it is added. When VerifonDevInfo.Purge is "OLD", every stored info whose file was
	 * not touched by this reply is purged. The local compId shadows the field of the same name.
	 */
	protected void updateTranzDevInfo(Map<String, String> h) {
		TranzDevInfos tranzInfos = hpMW.getTranzDevInfos();
		Iterator<String> itr = h.keySet().iterator();
		String pref = "VerifonDevInfo.";
		Set<String> filesToKeep = new HashSet<String>();

		while (itr.hasNext()) {
			String key = itr.next();
			if (!key.startsWith(pref)) {
				continue;
			}
			String[] s = MWUtils.splitString(key, ".");
			if (s.length != 4) {
				continue;
			}
			long compId = MWUtils.parseLong(s[1], -1);
			if (compId == -1) {
				continue;
			}
			String serialNum = s[2];
			String val = h.get(key);

			TranzDevInfo tranz = tranzInfos.getTranzDevInfo(compId, serialNum);
			if (tranz == null) {
				tranz = tranzInfos.newTranzDevInfo(compId, serialNum);
			}
			tranz.addValue(s[3], MWUtils.getHexByteArray(val));
			tranz.saveToFile();
			filesToKeep.add(tranz.getFileName());
		}
		if ("OLD".equals(h.get("VerifonDevInfo.Purge"))) {
			mwLog.log("Server", "Purge OLD TranzDevInfo -" + filesToKeep.size());
			tranzInfos.purgeOldTranzDevInfos(filesToKeep);
		}
	}

	/**
	 * Passes the raw TerminalTypes value, which is null when the reply has no such key.
	 */
	protected void updateTerminalTypes(Map<String, String> h) {
		TerminalTypes tt = hpMW.getTerminalTypes();
		tt.updateAvailableTerminalTypes(h.get("TerminalTypes"));
	}

	/**
	 * "Company.<id>.<field>" keys create a company if needed, add the hex-decoded field and save
	 * after every field.
	 */
	protected void updateCompanies(Map<String, String> h) {
		Companies companies = hpMW.getCompanies();
		Iterator<String> itr = h.keySet().iterator();
		String pref = "Company.";

		while (itr.hasNext()) {
			String key = itr.next();
			if (!key.startsWith(pref)) {
				continue;
			}
			String[] s = MWUtils.splitString(key, ".");
			if (s.length != 3) {
				continue;
			}
			long id = MWUtils.parseLong(s[1], -1);
			if (id == -1) {
				continue;
			}
			String val = h.get(key);
			Company c = companies.getCompany(id);
			if (c == null) {
				c = companies.newCompany(id);
			}
			c.addValue(s[2], MWUtils.getHexByteArray(val));
			c.saveToFile();
		}
	}

	/**
	 * Each "TerminalMessage.<msgId>.TermId" key produces one message; its Type and Data are looked
	 * up by the same msgId and are null if the reply lacks them.
	 */
	protected void processMessagesToTerminals(Map<String, String> h) {
		String pref = "TerminalMessage.";
		Iterator<String> itr = h.keySet().iterator();

		while (itr.hasNext()) {
			String key = itr.next();
			if (!key.startsWith(pref)) {
				continue;
			}
			String[] s = MWUtils.splitString(key, ".");
			if (s.length != 3 || !s[2].equalsIgnoreCase("TermId")) {
				continue;
			}
			String msgId = s[1];
			String termId = h.get(key);
			String type = h.get("TerminalMessage." + msgId + ".Type");
			String data = h.get("TerminalMessage." + msgId + ".Data");
			TerminalMessage tm = new TerminalMessage(msgId, termId, type, data);
			hpMW.addTerminalMessage(tm);
		}
	}

	/**
	 * Works in two passes so a received account replaces the stored one entirely: first every
	 * stored account whose id appears in the reply is removed. Then the fields are gathered into
	 * one temporary account per id, which is added afterwards. Each received id also leaves
	 * accountsToLoad, which is how run sees a load request as satisfied.
	 */
	protected void updateAccounts(Map<String, String> h) {
		Accounts accounts = hpMW.getAccounts();
		Map<String, Account> accountsToSave = new HashMap<String, Account>();

		Iterator<String> itr = h.keySet().iterator();
		String pref = "Account.";

		// delete all accounts that we are getting...
		while (itr.hasNext()) {
			String key = itr.next();
			if (!key.startsWith(pref)) {
				continue;
			}
			String[] s = MWUtils.splitString(key, ".");
			if (s.length != 3) {
				continue;
			}
			long id = MWUtils.parseLong(s[1], -1);
			if (id == -1) {
				continue;
			}
			Account a = accounts.getAccount(s[1]);
			if (a != null) {
				accounts.removeAccount(a.getId());
			}
		}

		// add all the values of each account
		itr = h.keySet().iterator();
		while (itr.hasNext()) {
			String key = itr.next();
			if (!key.startsWith(pref)) {
				continue;
			}
			String[] s = MWUtils.splitString(key, ".");
			if (s.length != 3) {
				continue;
			}
			long id = MWUtils.parseLong(s[1], -1);
			if (id == -1) {
				continue;
			}
			String val = h.get(key);

			Account a = accountsToSave.get(s[1]);
			if (a == null) {
				a = accounts.newTempAccount(id);
				accountsToSave.put(s[1], a);
			}
			a.addValue(s[2], MWUtils.getHexByteArray(val));
			accountsToLoad.remove(id + "");
		}

		Iterator<Account> itr2 = accountsToSave.values().iterator();
		while (itr2.hasNext()) {
			Account a = itr2.next();
			accounts.addAccount(a);
		}

		if ("OLD".equals(h.get("Accounts.Purge"))) {
			accounts.purgeOldAccounts();
		}
	}

	/**
	 * Cost centers are updated in place and saved per field, unlike accounts, which are removed
	 * and rebuilt; each received id leaves costCentersToLoad.
	 */
	protected void updateCostCenters(Map<String, String> h) {
		CostCenters costCenters = hpMW.getCostCenters();

		Iterator<String> itr = h.keySet().iterator();
		String pref = "CostCenter.";
		while (itr.hasNext()) {
			String key = itr.next();
			if (!key.startsWith(pref)) {
				continue;
			}
			String[] s = MWUtils.splitString(key, ".");
			if (s.length != 3) {
				continue;
			}
			long id = MWUtils.parseLong(s[1], -1);
			if (id == -1) {
				continue;
			}
			String val = h.get(key);

			CostCenter a = costCenters.getCostCenter(id);
			if (a == null) {
				a = costCenters.newCostCenter(id);
			}
			a.addValue(s[2], MWUtils.getHexByteArray(val));
			a.saveToFile();
			costCentersToLoad.remove(id + "");
		}
		if ("OLD".equals(h.get("CostCenters.Purge"))) {
			costCenters.purgeOldCostCenters();
		}
	}

	/**
	 * Builds a fresh exception per id from the "CE.<id>.<field>" keys and adds them all. When
	 * CompanyExceptions.Purge is "OLD", any stored exception whose id did not appear in this reply
	 * is deleted. Thread.yield between steps lets other threads run during large replies.
	 */
	protected void updateCompanyExceptions(Map<String, String> h) {
		CompanyExceptions companyExceptions = hpMW.getCompanyExceptions();
		Map<String, CompanyException> tosToSave = new HashMap<String, CompanyException>();
		Iterator<String> itr = h.keySet().iterator();
		String pref = "CE.";
		while (itr.hasNext()) {
			Thread.yield();
			String key = itr.next();
			if (!key.startsWith(pref)) {
				continue;
			}
			String[] s = MWUtils.splitString(key, ".");
			if (s.length != 3) {
				continue;
			}
			long id = MWUtils.parseLong(s[1], -1);
			if (id == -1) {
				continue;
			}
			String val = h.get(key);
			CompanyException ce = tosToSave.get(s[1]);
			if (ce == null) {
				ce = companyExceptions.newCompanyException(id);
				tosToSave.put(s[1], ce);
			}
			ce.addValue(s[2], StringUtils.getHexByteArray(val));
		}

		Iterator<CompanyException> itr2 = tosToSave.values().iterator();
		while (itr2.hasNext()) {
			CompanyException ce = itr2.next();
			companyExceptions.addCompanyException(ce);
			Thread.yield();
		}

		if ("OLD".equals(h.get("CompanyExceptions.Purge"))) {
			List<CompanyException> cesToCheck = companyExceptions.getCompanyExceptions();
			for (int i = 0; i < cesToCheck.size(); i++) {
				CompanyException a = cesToCheck.get(i);
				if (!tosToSave.containsKey(a.getId() + "")) {
					companyExceptions.deleteCompanyException(a);
					Thread.yield();
				}
			}
		}
	}

	/**
	 * Same in-place update, per-field save and optional purge as updateCostCenters, for
	 * "PayCategory.<id>.<field>" keys.
	 */
	protected void updatePayCategories(Map<String, String> h) {
		PayCategories payCategories = hpMW.getPayCategories();
		Iterator<String> itr = h.keySet().iterator();
		String pref = "PayCategory.";
		while (itr.hasNext()) {
			String key = itr.next();
			if (!key.startsWith(pref)) {
				continue;
			}
			String[] s = MWUtils.splitString(key, ".");
			if (s.length != 3) {
				continue;
			}
			long id = MWUtils.parseLong(s[1], -1);
			if (id == -1) {
				continue;
			}
			String val = h.get(key);
			PayCategory a = payCategories.getPayCategory(id);
			if (a == null) {
				a = payCategories.newPayCategory(id);
			}
			a.addValue(s[2], MWUtils.getHexByteArray(val));
			a.saveToFile();
		}
		if ("OLD".equals(h.get("PayCategories.Purge"))) {
			payCategories.purgeOldPayCategories();
		}
	}

	/**
	 * Without NumAvailableDevices the current list is left alone; with it, the list is rebuilt
	 * from "Terminal.<i>.*" keys for i from 1 to that count, so "0" empties it. Accounts and cost
	 * centers a device names but that are not stored locally are queued for loading.
	 */
	protected void updateAvailableDevices(Map<String, String> h) {
		String numDevicesS = h.get("NumAvailableDevices");
		if (numDevicesS == null) {
			return;
		}
		ArrayList<MWDeviceInfo> availableDevices = new ArrayList<MWDeviceInfo>();
		int numDevices = MWUtils.parseInt(numDevicesS, 0);
		if (numDevices > 0) {
			for (int i = 1; i <= numDevices; i++) {
				long deviceId = MWUtils.parseLong(h.get("Terminal." + i + ".Id"), -1);
				int type = MWUtils.parseInt(h.get("Terminal." + i + ".Type"), -1);
				String externalId = h.get("Terminal." + i + ".ExternalId");
				boolean bUsebadge1 = MWUtils.equals("1", h.get("Terminal." + i + ".UseBadge1"));
				boolean bUsebadge2 = MWUtils.equals("1", h.get("Terminal." + i + ".UseBadge2"));
				boolean bUsebadge3 = MWUtils.equals("1", h.get("Terminal." + i + ".UseBadge3"));
				// fall back to the first badge when none is selected
				if (!bUsebadge1 && !bUsebadge2 && !bUsebadge3) {
					bUsebadge1 = true;
				}
				String name = h.get("Terminal." + i + ".Name");
				String timeZone = h.get("Terminal." + i + ".TZ");
				String allAccounts = h.get("Terminal." + i + ".Accounts");
				String allCostCenters = h.get("Terminal." + i + ".CostCenters");
				MWDeviceInfo devInfo = new MWDeviceInfo(deviceId, type, externalId, name, timeZone);
				availableDevices.add(devInfo);
				devInfo.setAccounts(allAccounts);
				devInfo.setCostCenters(allCostCenters);
				devInfo.setUseBadge1(bUsebadge1);
				devInfo.setUseBadge2(bUsebadge2);
				devInfo.setUseBadge3(bUsebadge3);
				long[] devAccounts = devInfo.getAccounts();
				for (int j = 0; devAccounts != null && j < devAccounts.length; j++) {
					if (hpMW.getAccounts().getAccount(devAccounts[j]) == null) {
						addAcountToLoad(devAccounts[j]);
					}
				}
				long[] devCostCenters = devInfo.getCostCenters();
				for (int j = 0; devCostCenters != null && j < devCostCenters.length; j++) {
					if (hpMW.getCostCenters().getCostCenter(devCostCenters[j]) == null) {
						addCostCenterToLoad(devCostCenters[j]);
					}
				}

				// get the extra info if it exists...
				String pref = "Terminal." + i + ".ExtraInfo.";
				Iterator<String> itr = h.keySet().iterator();
				while (itr.hasNext()) {
					String key = itr.next();
					if (key.startsWith(pref)) {
						// Strips the prefix, so "Terminal.2.ExtraInfo.Mode" is stored on device 2
						// under "Mode"; the dot after the index keeps device 1 from also matching
						// device 10's keys.
						String extraInfoKey = key.substring(pref.length());
						String extraInfoVal = h.get(key);
						devInfo.setValue(extraInfoKey, extraInfoVal);
					}
				}
			}
		}
		// Compares the old and new lists by joining each device's toStringSimple with '|'; any
		// difference flags a device reset. On the first load there is no old list and no reset is
		// flagged, but the new list is stored either way.
		List<MWDeviceInfo> curAvailableDev = hpMW.getDeviceInfos();
		if (curAvailableDev != null) {
			StringBuffer sbCurSign = new StringBuffer();
			Iterator<MWDeviceInfo> itr = curAvailableDev.iterator();
			while (itr.hasNext()) {
				MWDeviceInfo mwinf = itr.next();
				sbCurSign.append(mwinf.toStringSimple()).append('|');
			}
			StringBuffer sbNewSig = new StringBuffer();
			itr = availableDevices.iterator();
			while (itr.hasNext()) {
				MWDeviceInfo mwinf = itr.next();
				sbNewSig.append(mwinf.toStringSimple()).append('|');
			}
			if (!sbNewSig.toString().equals(sbCurSign.toString())) {
				mwLog.log("Server", "ResetDevices: " + sbNewSig + " : " + sbCurSign);
				bResetDevices = true;
			}
		}
		hpMW.setAllDeviceInfos(availableDevices);
	}

	/**
	 * Starts as an empty immutable list; getServerURL checks the size before removing, and
	 * updatePreferedFrontEnds replaces it with a mutable LinkedList.
	 */
	protected List<PreferredFrontEnd> preferedFrontEnds = Collections.emptyList();
	/**
	 * Turned off after more than three consecutive I/O failures, so requests fall back to the
	 * configured IP. Any reply that is read turns it back on.
	 */
	protected boolean bUsedPreferdFrontEnd = true;
	protected int numFailedRequests = 0;
	protected Object PREFERED_FRONT_END_LOCK = new Object();

	/**
	 * Indexes here run from 0, unlike the 1-based terminal keys. A missing count gives 0 and
	 * replaces the list with an empty one. Missing weight and port default to 1 and 80, and a
	 * missing server stays null.
	 */
	protected void updatePreferedFrontEnds(Map<String, String> h) {
		int numPrefs = MWUtils.parseInt(h.get("NumPreferredFrontEnds"), 0);
		List<PreferredFrontEnd> l = new LinkedList<PreferredFrontEnd>();
		for (int i = 0; i < numPrefs; i++) {
			PreferredFrontEnd pfe = new PreferredFrontEnd();
			pfe.server = h.get("PreferredFrontEndServer." + i);
			pfe.weight = MWUtils.parseInt(h.get("PreferredFrontEndWeight." + i), 1);
			pfe.port = MWUtils.parseInt(h.get("PreferredFrontEndPort." + i), 80);
			l.add(pfe);
		}
		synchronized (PREFERED_FRONT_END_LOCK) {
			preferedFrontEnds = l;
		}
	}

	/**
	 * Settings is an '&'/'=' string. Each action is keyed by a version number: the flag is set
	 * only when the number differs from the stored one and the new number is positive. For
	 * example, with stored RestartVersion 4, Restart=5 stores 5 and requests a restart, sending 5
	 * again does nothing, and Restart=0 stores 0 without a restart.
	 */
	protected void updateSettings(Map<String, String> h) {

		String settings = h.get("Settings");

		if (settings == null) {
			return;
		}

		HashMap<String, String> hSettings = new HashMap<String, String>();
		MWUtils.toMap(hSettings, settings, '&', '=', true, false);

		boolean oldDebug = mwPrefs.isDebug();
		boolean newDebug = MWUtils.parseBoolean(hSettings.get("IsDebug"), oldDebug);
		if (oldDebug != newDebug) {
			mwPrefs.setDebug(newDebug);
		}

		int oldRestart = mwPrefs.getPrefInt("RestartVersion", 0);
		int newRestart = MWUtils.parseInt(hSettings.get("Restart"), oldRestart);
		if (oldRestart != newRestart) {
			mwPrefs.setPrefInt("RestartVersion", newRestart);
			if (newRestart > 0) {
				bRestartSystem = true;
			}
		}

		int oldSendLogs = mwPrefs.getPrefInt("SendLogsVersion", 0);
		int newSendLogs = MWUtils.parseInt(hSettings.get("SendLogs"), oldSendLogs);
		if (oldSendLogs != newSendLogs) {
			mwPrefs.setPrefInt("SendLogsVersion", newSendLogs);
			if (newSendLogs > 0) {
				bSendLogs = true;
			}
		}

		int oldReloadEmps = mwPrefs.getPrefInt("ReloadEmpsVersion", 0);
		int newReloadEmps = MWUtils.parseInt(hSettings.get("ReloadEmps"), oldReloadEmps);
		if (oldReloadEmps != newReloadEmps) {
			mwPrefs.setPrefInt("ReloadEmpsVersion", newReloadEmps);
			if (newReloadEmps > 0) {
				bReloadEmps = true;
			}
		}

		int oldReloadCostCenter = mwPrefs.getPrefInt("ReloadCostCentersVersion", 0);
		int newReloadCostCenter = MWUtils.parseInt(hSettings.get("ReloadCostCenter"), oldReloadCostCenter);
		if (oldReloadCostCenter != newReloadCostCenter) {
			mwPrefs.setPrefInt("ReloadCostCentersVersion", newReloadCostCenter);
			if (newReloadCostCenter > 0) {
				bReloadCostCenters = true;
			}
		}

		int oldReloadCode = mwPrefs.getPrefInt("ReloadCodeVersion", 0);
		int newReloadCode = MWUtils.parseInt(hSettings.get("ReloadCode"), oldReloadCode);
		if (oldReloadCode != newReloadCode) {
			mwPrefs.setPrefInt("ReloadCodeVersion", newReloadCode);
			if (newReloadCode > 0) {
				bReloadCode = true;
			}
		}

		int oldNumLogs = mwPrefs.getPrefInt("NumLogsToSend", 1);
		int newNumLogs = MWUtils.parseInt(hSettings.get("NumLogs"), oldNumLogs);
		if (oldNumLogs != newNumLogs) {
			mwPrefs.setPrefInt("NumLogsToSend", newNumLogs);
		}

		// check if the update interval changed
		int oldFullUpdate = mwPrefs.getFullUpdateInterval();
		int newFullUpdate = MWUtils.parseInt(hSettings.get("FullUpd"), oldFullUpdate);
		if (oldFullUpdate != newFullUpdate) {
			mwPrefs.setFullUpdateInterval(newFullUpdate);
			bResetSystem = true;
		}
		int oldSmallUpdate = mwPrefs.getSmallUpdateInterval();
		int newSmallUpdate = MWUtils.parseInt(hSettings.get("SmallUpd"), oldSmallUpdate);
		if (oldSmallUpdate != newSmallUpdate) {
			mwPrefs.setSmallUpdateInterval(newSmallUpdate);
			bResetSystem = true;
		}

		// description
		String encodedDesc = hSettings.get("MWDesc");
		if (encodedDesc != null) {
			mwPrefs.setDescription(Encoder.URL.decode(encodedDesc));
		}

		// check if the active devices have changed
		String oldActiveDevices = hpMW.getActiveDevices();
		String newActiveDevices = hSettings.get("ActiveDevices");
		if (newActiveDevices == null) {
			newActiveDevices = "";
		}

		if (oldActiveDevices == null) {
			hpMW.setActiveDevices(newActiveDevices);
			mwLog.log("Server", "ResetDevices:oldActiveDevices=null");
			bResetDevices = true;
		} else if (!oldActiveDevices.equals(newActiveDevices)) {
			hpMW.setActiveDevices(newActiveDevices);
			mwLog.log("Server", "ResetDevices:oldActiveDevices<>newActiveDevices:" + oldActiveDevices + ":"
					+ newActiveDevices);
			bResetDevices = true;
		}
	}

	/**
	 * For example, a local time of 1,000,500 and ServerTime 1,000,000 give adjustTimeBy 500; a
	 * non-numeric value leaves it unchanged.
	 */
	protected void updateServerTime(Map<String, String> h) {

		String serverTime = h.get("ServerTime");
		if (MWUtils.isBlank(serverTime)) {
			return;
		}
		try {
			long lTime = Long.parseLong(serverTime);
			adjustTimeBy = System.currentTimeMillis() - lTime;
		} catch (Exception e) {
			// do nothing
		}
	}
	
	protected void updateAllowInterval(Map<String, String> h) {
		if (MWUtils.isBlank(h.get("AllowInterval"))) {
			return;
		}
		try {
			int allowInterval = Integer.parseInt(h.get("AllowInterval"));
			hasAllowInterval = allowInterval;
		} catch (Exception e) {
			// do nothing
		}

	}

	/**
	 * A non-numeric id leaves the field as it was because parsing fails before the assignment;
	 * "-1" is kept in the field but not written to preferences.
	 */
	protected void updateInstallationId(Map<String, String> h) {
		String instId = h.get("InstallationId");
		if (MWUtils.isBlank(instId)) {
			return;
		}

		try {
			myInstallationId = Long.parseLong(instId);
			if (myInstallationId != -1) {
				mwPrefs.setInstallationId(myInstallationId);
			}
		} catch (Exception e) {
			// do nothing
		}
	}

	public String getServerURL() {
		String ipToUse = IP;

		int portToUse = port;

		if (!("localhost".equals(ipToUse) || "127.0.0.1".equals(ipToUse)) && bUsedPreferdFrontEnd) {
			PreferredFrontEnd pfe = null;
			synchronized (PREFERED_FRONT_END_LOCK) {
				if (preferedFrontEnds.size() > 0) {
					pfe = preferedFrontEnds.remove(0);
					preferedFrontEnds.add(pfe);
				}
			}
			if (pfe != null) {
				ipToUse = pfe.server;
				portToUse = pfe.port;
			}
		}

		StringBuffer urlSB = new StringBuffer();

		if (!bSecure && portToUse != 443) {
			urlSB.append("http://");
		} else {
			urlSB.append("https://");
			portToUse = 443;
		}
		urlSB.append(ipToUse);
		urlSB.append(':');
		urlSB.append(portToUse);
		return urlSB.toString();
	}

	public String getURL() {
		return getServerURL() + processingPage;
	}

	/**
	 * Start time of the send in progress, or -1 when none; the watchdog restarts the system if it
	 * stays set for more than 30 minutes.
	 */
	protected long timeCommunicationWithServerEstablished = -1;

	/**
	 * Synchronized on this object, so sends from run and from code inside a reply's processing
	 * happen one at a time; the start mark is cleared even when the send fails, because
	 * _sendMessagetToWebApps catches its own exceptions.
	 */
	private synchronized int sendMessagetToWebApps(Message msgToProcess) {
		synchronized (LOCK_CONNECTION_CHECK) {
			timeCommunicationWithServerEstablished = System.currentTimeMillis();
		}
		int res = _sendMessagetToWebApps(msgToProcess);
		if (hpMW.isDebug()) {
			boolean bSimpleUpdate = MWUtils.equals(msgToProcess.getType(), "GET_SIMPLE_UPDATE");
			if (!bSimpleUpdate) {
				mwLog.log("Server",
						"TimeToProcess: " + (System.currentTimeMillis() - timeCommunicationWithServerEstablished));
			}
		}
		synchronized (LOCK_CONNECTION_CHECK) {
			timeCommunicationWithServerEstablished = -1;
		}
		return res;
	}

	String myIP = null;

	/**
	 * Cached after the first lookup, including "" when the lookup fails, so a failed lookup is not
	 * retried.
	 */
	public String getMyIP() {
		if (myIP != null) {
			return myIP;
		}
		try {
			InetAddress ia = InetAddress.getLocalHost();
			myIP = ia.getHostAddress();
		} catch (Exception e) {
			myIP = "";
		}
		return myIP;
	}

	String myTZ = null;

	/**
	 * Read once and cached, so later changes to the JVM's default time zone are not reported.
	 */
	protected String getMyTZ() {
		if (myTZ != null) {
			return myTZ;
		}
		myTZ = TimeZone.getDefault().getID();
		return myTZ;
	}

	/**
	 * Called after each successful full update; the relative file name resolves against the
	 * process's working directory, which is where loadResults reads it in run.
	 */
	public void saveResults(Map<String, String> m, String fileName) {
		try {
			InsertionOrderProperties p = new InsertionOrderProperties();
			p.putAll(m);
			FileOutputStream out = new FileOutputStream(fileName);
			p.store(out, "Last Good Configuration");
			out.close();
		} catch (Exception e) {
			mwLog.error("Server", "StartupProperties", e);
		}
	}

	@SuppressWarnings("unchecked")
	public Map<String, String> loadResults(String fileName) {
		try {
			Properties p = new Properties();
			FileInputStream in = new FileInputStream(fileName);
			p.load(in);
			in.close();
			return (Map) p;
		} catch (Exception e) {
			mwLog.error("Server", "StartupProperties", e);
			return Collections.emptyMap();
		}
	}

	/**
	 * Sends one POST and classifies the result. OK applies the reply and returns PROCESSED, and an
	 * ERROR whose code is in errorsToIgnore also returns PROCESSED. Any other ERROR with a code
	 * returns ERROR_SERVER_SIDE, as does an ERROR without a code after the "Invalid Response" log.
	 * IOException gives ERROR_IO and any other Throwable ERROR_GENERAL.
	 */
	private int _sendMessagetToWebApps(Message msgToProcess) {
		boolean bSimpleUpdate = MWUtils.equals(msgToProcess.getType(), "GET_SIMPLE_UPDATE");
		if (!bSimpleUpdate) {
			mwLog.log("Server", "Message: " + msgToProcess.getType());
		}
		if (hpMW.isDebug() && msgToProcess.getId() != -1) {
			mwLog.log("Server", "Message Info: " + msgToProcess.toExtString());
		}
		String url = getURL();

		try {
			URL u = new URL(url);
			URLConnection uConn = u.openConnection();
			// Adds Basic proxy credentials as Base64 of "user:password", under the same condition
			// the constructor used to set the proxy properties.
			if (mwPrefs.getProxyPort() > 0 && !MWUtils.isBlank(mwPrefs.getProxyServer())) {
				String encoded = new String(Base64.byteArrayToBase64(new String(mwPrefs.getProxyUser() + ":"
						+ mwPrefs.getProxyPassword()).getBytes()));
				uConn.setRequestProperty("Proxy-Authorization", "Basic " + encoded);
			}
			uConn.setDoOutput(true);
			uConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			PrintWriter out = new PrintWriter(uConn.getOutputStream());

			// Fixed fields come first; message data values are hex-encoded and then URL-encoded,
			// and each device with a known last connection time adds "TC.<deviceId>=<time>".
			out.print("Command=" + msgToProcess.getType());
			out.print("&CompName=" + Encoder.URL.encode(compId));
			out.print("&PWD=" + Encoder.URL.encode(password));
			out.print("&Version=" + HandPunchMW.VERSION);
			if (myGeneratedId != null) {
				out.print("&ExternalId=" + myGeneratedId);
			}
			if (myInstallationId != -1) {
				out.print("&InstallationId=" + myInstallationId);
			}
			if (msgToProcess.getId() != -1) {
				out.print("&MessageId=" + msgToProcess.getId());
			}
			out.print("&MyIP=" + Encoder.URL.encode(getMyIP()));
			out.print("&MyTZ=" + Encoder.URL.encode(getMyTZ()));
			out.print("&MyTime=" + System.currentTimeMillis());
			out.print("&MyStartTime=" + HandPunchMW.getSystemStartTime());
			HashMap<String, byte[]> hm = msgToProcess.getData();
			Iterator<String> itr = hm.keySet().iterator();
			while (itr.hasNext()) {
				String key = itr.next();
				byte[] b = hm.get(key);
				out.print("&" + key + "=" + Encoder.URL.encode(MWUtils.getHexString(b)));
			}

			// send device info here....
			List<MWDeviceInfo> devInfos = hpMW.getDeviceInfos();
			for (int i = 0; devInfos != null && i < devInfos.size(); i++) {
				MWDeviceInfo devInfo = devInfos.get(i);
				if (devInfo.getLastTimeConnectedToTerminal() > 0) {
					out.print("&TC." + devInfo.getId() + "=" + devInfo.getLastTimeConnectedToTerminal());
				}
			}

			out.flush();
			out.close();

			Map<String, String> allServerMessages = new LinkedHashMap<String, String>();
			String res = getServerResponse(msgToProcess, uConn.getInputStream(), allServerMessages);
			// Reaching this point means the server answered, so the failure count and front-end
			// choice are reset even if the reply reports ERROR.
			numFailedRequests = 0;
			bUsedPreferdFrontEnd = true;
			if ("OK".equals(res)) {
				updateConnectionStatus(true, "");
				processMessages(allServerMessages);
				// Only full-update replies are cached, so the startup fallback in run always
				// replays the last full snapshot.
				if (MWUtils.equals(msgToProcess.getType(), FULL_UPDATE_MSG.getType())) {
					saveResults(allServerMessages, "StartupProperties.dat");
				}
				return PROCESSED;
			} else if ("ERROR".equals(res)) {
				String errorCode = allServerMessages.get("ErrorCode");
				if ("NO_SUCH_COMPANY".equals(errorCode)) {
					updateConnectionStatus(false, "Invalid Company");
				} else if ("FUNCTIONALITY_NOT_ENABLED".equals(errorCode)) {
					updateConnectionStatus(false, "Functionality Not Enabled");
				} else if ("INVALID_REMOTE_PASSWORD".equals(errorCode)) {
					updateConnectionStatus(false, "Invalid Password");
				} else if ("INVALID_INSTALLATION".equals(errorCode)) {
					updateConnectionStatus(false, "Invalid Installation");
				}
				String whatToDisp = msgToProcess.getType() + ": " + msgToProcess.toString();
				if (errorCode != null) {
					if (errorsToIgnore.contains(errorCode)) {
						// ignored error codes count as processed
						mwLog.error("Server", "Processed w/ Error: " + errorCode + " (" + whatToDisp + ")");
						return PROCESSED;
					} else {
						mwLog.error("Server", "Could not Process: " + errorCode + " (" + whatToDisp + ")");
						return ERROR_SERVER_SIDE;// will try again later..
					}
				}
			}
			mwLog.error("Server", "Invalid Response: " + res + ", " + msgToProcess.toExtString());

		} catch (IOException e) {
			numFailedRequests++;
			if (numFailedRequests > 3) {
				bUsedPreferdFrontEnd = false;
			}
			updateConnectionStatus(false, "Could Not Connect To The Server (" + url + ")");
			mwLog.error("Server",
					"Communication error with server: " + msgToProcess.toExtString(), e);
			return ERROR_IO;
		} catch (Throwable e) {
			updateConnectionStatus(false, "Internal Issue: " + msgToProcess.toExtString());
			mwLog.error("Server",
					"Internal exception", e);
			return ERROR_GENERAL;
		}
		mwLog.error("Server", "Invalid response from server: "
				+ msgToProcess.toExtString());
		return ERROR_SERVER_SIDE;
	}

	public void resetReadOnlyFlag(File newFile) {
		// runs "attrib -R" on the file; the process is stopped if it is still running after two seconds
		ProcessCmdThread pcmd = new ProcessCmdThread("attrib -R \"" + newFile.getAbsolutePath() + "\"");
		pcmd.start();
		long t = System.currentTimeMillis();
		// Polls the command every 200 ms; once two seconds have passed it calls stopAll on each
		// pass until the command reports that it has stopped.
		while (pcmd.bRunning) {
			if (System.currentTimeMillis() - t < 2000) {
				try {
					Thread.sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				pcmd.stopAll();
			}
		}
	}
	
	
	/**
	 * Returns -1 until a reply has carried a parsable AllowInterval.
	 */
	public int getHasAllowInterval() {
		return hasAllowInterval;
	}
}
