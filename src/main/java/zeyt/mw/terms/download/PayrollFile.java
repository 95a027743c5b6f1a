/*
 * Downloads payroll export files from the web application server and saves them into a configured
 * directory on disk. A background thread started by init polls the server, either every few
 * minutes or on a saved schedule, and a DO_DOWNLOAD message runs the same check on demand. Each
 * check posts form requests through getConnection to list the pending files, download the first
 * one, stage it as a .tmp file, report its digest back and, once the server answers OK, rename it
 * to its final name. Configuration comes from the device info, and the scheduler keeps its last
 * run time in the preferences.
 */
package zeyt.mw.terms.download;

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
import java.util.Date;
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
import zeyt.mw.terms.forms.Form_Scheduler_Upload;
import zeyt.util.Encoder;

public class PayrollFile implements MWDevice {

	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	/**
	 * Polling thread created and started by init; stopRunning stops it by setting its flag and
	 * interrupting it.
	 */
	protected CheckThread checkThread = null;

	@Override
	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {

		devInfo = _devInfo;
		hpMW = _hpMW;
		mwLog = _mwLog;
		mwPrefs = _mwPrefs;

		// Polling begins as soon as init runs, so devInfo, hpMW, mwLog and mwPrefs are assigned
		// first because the thread reads them.
		checkThread = new CheckThread();
		checkThread.start();

		return true;
	}

	@Override
	public MWDeviceInfo getDevInfo() {
		return devInfo;
	}

	@Override
	public Object sendMessage(String messageType, String data) {
		Object objToRet = null;

		log("Payroll Download Message: " + messageType);

		try {
			if ("DO_DOWNLOAD".equals(messageType)) {
				checkIfHaveFile();
			}
			log("Payroll Download Message SENT: " + messageType);
		}
		catch (Exception e) {
			error("Could not send message: " + messageType, e);
		}

		return objToRet;
	}

	/**
	 * Builds a POST to PayrollFile.jsp whose form body carries the company and export-format
	 * credentials from the device info, the middleware version and any extra parameters; the
	 * returned connection's input stream then holds the server's answer.
	 */
	protected URLConnection getConnection(Map<String, String> extraParams) throws IOException {
		WebAppsConnection wac = hpMW.getWebAppsConnection();
		String url = wac.getServerURL() + "/ta/export/PayrollFile.jsp";

		URL u = new URL(url);
		URLConnection uConn = u.openConnection();

		// The Proxy-Authorization header is added only when a proxy port above zero and a
		// non-blank proxy server are both configured.
		if ((mwPrefs.getProxyPort() > 0) && (!MWUtils.isBlank(mwPrefs.getProxyServer()))) {
			String encoded = new String(Base64.byteArrayToBase64((mwPrefs.getProxyUser() + ":" + mwPrefs.getProxyPassword()).getBytes()));
			uConn.setRequestProperty("Proxy-Authorization", "Basic " + encoded);
		}

		uConn.setDoOutput(true);
		uConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// Writing and closing the body sends the request, so callers only read the response from
		// the returned connection.
		PrintWriter out = new PrintWriter(uConn.getOutputStream());
		out.print("Company_Name="+ Encoder.URL.encode(devInfo.getValue("PAYROLLDOWNLOAD_COMP_SHORT_NAME", "")));
		out.print("&Company_Password="+ Encoder.URL.encode(devInfo.getValue("PAYROLLDOWNLOAD_DOWNLOAD_PWD", "")));
		out.print("&ExportFormat_Name="+ Encoder.URL.encode(devInfo.getValue("PAYROLLDOWNLOAD_FORMAT_NAME", "")));
		out.print("&ExportFormat_Password="+ Encoder.URL.encode(devInfo.getValue("PAYROLLDOWNLOAD_FORMAT_DOWNLOAD_PASSWORD", "")));
		out.print("&Version=" + HandPunchMW.VERSION);
		if (extraParams != null) {
			Iterator<String> itr = extraParams.keySet().iterator();
			while (itr.hasNext()) {
				String prm = itr.next();
				String val = extraParams.get(prm);
				// Only the values are URL-encoded; the keys are written as given.
				out.print("&" + prm + "=" + Encoder.URL.encode(val));
			}
		}
		out.flush();
		out.close();

		return uConn;
	}

	/**
	 * One entry from the server's file list: the file name and the digest sent with it.
	 */
	protected class FileInfo {
		String name;
		String digest;
	}

	/**
	 * Returns the files the server lists as one "name,digest" line each; a line that does not
	 * split into exactly two fields is logged as an error and skipped, and any failure yields
	 * whatever was read before it, possibly an empty list.
	 */
	protected List<FileInfo> getRemoteFiles() {
		List<FileInfo> ret = new ArrayList<FileInfo>();

		try {
			debug("Loading Files List");
			Map<String, String> extraParams = new HashMap<String, String>();
			extraParams.put("Action", "ListFiles");

			URLConnection uConn = getConnection(extraParams);

			BufferedReader reader = new BufferedReader(new InputStreamReader(uConn.getInputStream()));
			try {
				String inputLine = null;
				while((inputLine = reader.readLine()) != null) {
					String [] s = MWUtils.splitString(inputLine, ",");
					if (s.length == 2) {
						FileInfo fi = new FileInfo();
						fi.name = s[0];
						fi.digest = s[1];
						ret.add(fi);
					} else {
						error(inputLine);
					}
				}
			} finally {
				reader.close();
			}

		}
		catch (IOException e) {
			error("Communication error with server", e);
		}
		catch (Exception e) {
			error("Internal exception", e);
		}
		return ret;
	}

	/**
	 * Downloads at most one file per call and returns true only when that file was saved and
	 * confirmed with the server, which makes the polling loops check again after 15 seconds
	 * instead of the full interval; any failure is logged and returns false.
	 */
	protected boolean checkIfHaveFile() throws Exception {
		try {
			List<FileInfo> remoteFiles = getRemoteFiles();
			if (remoteFiles.size() == 0) {
				debug("No Files To Download");
				return false;
			}
			// Only the first listed file is handled here; the others wait for later calls.
			FileInfo fi = remoteFiles.get(0);
			debug("Downloading File: " + fi.name);

			Map<String, String> extraParams = new HashMap<String, String>();
			extraParams.put("Action", "Download");
			extraParams.put("FileName", fi.name);

			URLConnection uConn = getConnection(extraParams);

			InputStream in = uConn.getInputStream();

			File f = File.createTempFile("TmpDownload" + System.currentTimeMillis(), ".tmp");
			int numMoved = MWUtils.move(in, new FileOutputStream(f), 1024);
			in.close();

			debug("Downloaded " + numMoved + " bytes.");

			// If any line of the body starts with "Error: ", "Warning: " or "Info: ", it is taken
			// as a server message rather than payroll data, and the file is discarded.
			boolean bHasAny = processWarningErrorInfo(f);
			if(bHasAny) {
				f.delete();
				return false;
			}

			// The file is staged under its name plus ".tmp" and gets its final name only after the
			// server confirms, so the save directory never shows an unconfirmed file under the
			// real name.
			File finalDestFile = resolveInSaveDirectory(fi.name + ".tmp");
			finalDestFile.getParentFile().mkdirs();
			MWUtils.moveFile(f, finalDestFile);
			f.delete();

			// The digest is computed on the staged copy and sent back so the server can mark that
			// file as downloaded.
			String digest = MWUtils.digest(finalDestFile);
			debug("File Digest (" + fi.name + ")=" + digest);

			extraParams = new HashMap<String, String>();
			extraParams.put("Digest", digest);
			extraParams.put("Action", "MarkAsDownloaded");
			extraParams.put("FileName", fi.name);

			uConn = getConnection(extraParams);

			BufferedReader reader = new BufferedReader(new InputStreamReader(uConn.getInputStream()));
			String inputLine = null;
			boolean bOK = false;
			try {
				while((inputLine = reader.readLine()) != null) {
					// The server confirms only with a line that equals "OK"; any other lines are
					// logged as debug output.
					if (MWUtils.equals("OK", inputLine)) {
						bOK = true;
						break;
					} else {
						debug(inputLine);
					}
				}
			} finally {
				reader.close();
			}

			if (bOK) {
				File finalDestFile2 = resolveInSaveDirectory(fi.name);
				MWUtils.moveFile(finalDestFile, finalDestFile2);
				finalDestFile.delete();
				debug("File Downloaded:" + fi.name + ": " + digest);
				if (remoteFiles.size() > 0) {
					return true;
				} else {
					return false;
				}
			} else {
				error("Could not download file.");
				return false;
			}

		}
		catch (IOException e) {
			error("Communication error with server", e);
			return false;
		}
		catch (Exception e) {
			error("Internal exception", e);
			return false;
		}
	}

	/**
	 * Resolves a name inside the save directory and rejects names that escape it. For example,
	 * with dir "/data/pay" and name "../x", the path becomes "/data/x", which does not start with
	 * "/data/pay/", so an IOException is thrown. The trailing separator keeps a sibling such as
	 * "/data/payroll" from matching.
	 */
	private File resolveInSaveDirectory(String name) throws IOException {
		String dir = devInfo.getValue("PAYROLLDOWNLOAD_SAVE_DIRECTORY", "");
		String basePath = new File(dir, ".").getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		File target = new File(dir, name);
		if (!target.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("File name outside of save directory: " + name);
		}
		return target;
	}

	/**
	 * Logs each prefixed line without its prefix, errors and warnings at error level and info at
	 * debug level, and returns true if at least one such line was found.
	 */
	protected boolean processWarningErrorInfo(File f) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(f));
		String inputLine = null;
		boolean bHasInfo = false;

		while ((inputLine = reader.readLine()) != null) {
			if (inputLine.startsWith("Error: ")) {
				error(inputLine.substring("Error: ".length()));
				bHasInfo = true;
			}
			else if (inputLine.startsWith("Warning: ")) {
				error(inputLine.substring("Warning: ".length()));
				bHasInfo = true;
			}
			else if (inputLine.startsWith("Info: ")) {
				debug(inputLine.substring("Info: ".length()));
				bHasInfo = true;
			}
		}
		reader.close();

		return bHasInfo;
	}

	protected class CheckThread extends Thread {

		private final Object SLEEP_LOCK = new Object();
		private final String prefix = "PAYROLLDOWNLOAD";
		protected boolean bRunning = true;

		public void stopRunning() {
			bRunning = false;
		}

		@Override
		public void run() {
			// A missing scheduler type counts as "OLD", which selects fixed-interval polling; any
			// other value uses the saved schedule.
			String schedulerType = devInfo.getValue(prefix + "_SCHEDULER_TYPE", "OLD");
			if ("OLD".equals(schedulerType)) {
				runIntervalMinutes();
			} else {
				runScheduler();
			}
		}

		private void runIntervalMinutes() {
			// The interval setting is in minutes, so the default of 5 becomes 5 * 60 * 1000 =
			// 300000 ms; the long factors keep the product in long arithmetic.
			long interval = devInfo.getValue(prefix + "_CHECK_INTERVAL", 5) * 60L * 1000L;

			boolean bHasMoreFiles = false;

			while (bRunning && !isInterrupted()) {
				try {

					bHasMoreFiles = checkIfHaveFile();

				} catch (Exception e) {
					error("", e);
				} finally {

					try {
						// After a confirmed download the next check comes in 15 seconds to drain
						// the queue quickly; otherwise it waits the full interval.
						if (!bHasMoreFiles) {
							synchronized(SLEEP_LOCK) {
								sleep(interval);
							}
						} else {
							synchronized(SLEEP_LOCK) {
								sleep(15000);  // 15 seconds
							}
						}
					} catch (InterruptedException ie) {
						// An interrupt from stopRunning ends the loop here, even in the middle of
						// a long sleep.
						break;
					}

				}
			}
		}

		/**
		 * Polls every 10 minutes for the interval scheduler, or every minute when the type is
		 * "SPECIFIC", and lets Form_Scheduler_Upload.checkSchedule decide from the last run time
		 * whether a download is due.
		 */
		private void runScheduler() {

			long interval = 600000;  // 10 minute default
			long oneMinInterval = 60000;
			boolean isSpecTime = "SPECIFIC".equals(devInfo.getValue(prefix + "_SCHEDULER_TYPE", "INTERVAL"));
			// The last run time is stored per device id so that it survives restarts; 0 means no
			// run has been recorded.
			long lastRun = mwPrefs.getPrefLong(prefix + "_" + devInfo.getId() + "_LAST_RUN", 0);

			if (isSpecTime) {
				interval = oneMinInterval;  // 1 minute default
			}

			boolean bHasMoreFiles = false;
			while (bRunning && !isInterrupted()) {
				if (!bRunning || isInterrupted()) continue;

				try {

					if (Form_Scheduler_Upload.checkSchedule(devInfo, prefix, lastRun, isSpecTime)) {

						bHasMoreFiles = checkIfHaveFile();

						// Only remember the run once no more files are pending
						if (!bHasMoreFiles) {
							lastRun = (new Date()).getTime();
							mwPrefs.setPrefLong(prefix + "_" + devInfo.getId() + "_LAST_RUN", lastRun);
						}

					} // End Scheduler

				} catch (Exception e) {
					error("", e);

				} finally {

					try {
						if (!bHasMoreFiles) {
							synchronized(SLEEP_LOCK) {
								sleep(interval);
							}
						} else {
							synchronized(SLEEP_LOCK) {
								sleep(15000);  // 15 seconds
							}
						}
					} catch (InterruptedException ie) {
						break;
					}

				} // End finally
			} // End while
		} // End Run Scheduler
	} // End CheckThread

	/**
	 * Writes the message only when the middleware is in debug mode.
	 */
	public void debug(String msg) {
		if (hpMW.isDebug()) {
			log(msg);
		}
	}
	public void log(String msg) {
		// Every log entry is tagged with "PayrollDown-" and the device name so that several
		// devices can be told apart.
		mwLog.log("PayrollDown-" + devInfo.getName(), msg);
	}

	public void error(String msg) {
		mwLog.error("PayrollDown-" + devInfo.getName(), msg);
	}

	public void error(String msg, Exception e) {
		mwLog.error("PayrollDown-" + devInfo.getName(), msg, e);
	}

	/**
	 * Both the flag and the interrupt are needed: the flag stops the loop between checks, and the
	 * interrupt wakes a thread that is sleeping.
	 */
	@Override
	public void stopRunning() {
		if (checkThread != null) {
			checkThread.stopRunning();
			checkThread.interrupt();
		}
	}

	public static void main(String[] args) throws Exception {

	}
}
