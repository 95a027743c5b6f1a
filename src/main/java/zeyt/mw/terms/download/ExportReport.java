package zeyt.mw.terms.download;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Date;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import zeyt.datasource.DataSource;
import zeyt.datasource.FileDataSource;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.WebAppsConnection;
import zeyt.mw.terms.forms.Form_Scheduler;
import zeyt.net.NetUtils;
import zeyt.net.SOAPUtils;
import zeyt.net.SftpUtils;

/**
 * ExportReport Downloads a Scheduled Report specified by the Report ID and Exports
 * it to the specified File Location
 */
public class ExportReport implements MWDevice {
	/** Devices Information */
	protected MWDeviceInfo devInfo;
	
	/** reference to main MW Task */
	protected HandPunchMW hpMW = null;

	/** reference to main MW Logger */
	protected MWLogger mwLog = null;

	/** reference to main MW Prefs */
	protected MWPreferences mwPrefs = null;
	
	protected boolean runAgain = false;
	
	/** CheckThread for ExportReport */
	protected CheckThread checkThread = null;
	
	/** Full Name of Message for Messages to ExportReport */
	protected String messageFullName = "Export Report";
	
	/** Prefix Used for Settings and Last Run Variable */
	protected String prefix;
	
	protected String logPrefix = "ExportReport";
	protected String threadName = "ExportReport";
	
	public ExportReport() {
		// Every setting key is this prefix plus an underscore and a suffix, so the report id is
		// read from EXPORTREPORT_REPORT_ID.
		prefix = "EXPORTREPORT";
	}

	@Override
	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW,
			MWLogger _mwLog, MWPreferences _mwPrefs) {
		devInfo = _devInfo;
		hpMW = _hpMW;
		mwLog = _mwLog;
		mwPrefs = _mwPrefs;
		
		// make and start a check thread too, so we can check if new data is available.
		checkThread = new CheckThread();
		// One check thread is started per device, named after its id.
		checkThread.setName("CheckThread-" + threadName + ": " + devInfo.getId());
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
		
		log(messageFullName + " Message received: " + messageType);
			
		try {
			// Only DO_DOWNLOAD starts a run. Other types are just logged, the run's result is
			// ignored, and null is always returned.
			if ("DO_DOWNLOAD".equals(messageType)) {
				runReportSOAP();
			}
			log(messageFullName + " Message SENT: " + messageType);
		} catch (Exception e) {
			error("Could not send message: " + messageType, e);
		}
		
		
		return objToRet;
	}
	
	/**
	 * Builds and Formats a SOAP Request
	 * @return SOAP Request
	 */
	protected String constructSOAPReq() {
		String reportID 	= devInfo.getValue(prefix + "_REPORT_ID", "");
		String username 	= devInfo.getValue(prefix + "_USER_LOGIN", "");
		String password 	= devInfo.getValue(prefix + "_USER_PASSWORD", "");
		String outputFormat = devInfo.getValue(prefix + "_OUTPUT_FORMAT", "CSV");
				
		StringBuilder sb = new StringBuilder(2000);
		sb.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ta=\"http://saashr.com/ta\">\n");
		sb.append("  <soapenv:Header>\n");
		sb.append("    <Username>"+escapeXml(username)+"</Username>\n");
		sb.append("    <Password>"+escapeXml(password)+"</Password>\n");
		sb.append("  </soapenv:Header>\n");
		sb.append("  <soapenv:Body>\n");
		sb.append("    <ta:runReport_BySettingId>\n");
		sb.append("      <ta:version>1</ta:version>\n");
		sb.append("      <ta:settingId>"+escapeXml(reportID)+"</ta:settingId>\n");
		sb.append("      <!--Optional:-->\n");
		sb.append("      <ta:outputType>"+escapeXml(outputFormat)+"</ta:outputType>\n");
		sb.append("    </ta:runReport_BySettingId>\n");
		sb.append("  </soapenv:Body>\n");
		sb.append("</soapenv:Envelope>\n");
			
		return sb.toString();
	}
	
	/**
	 * Escapes XML special characters of a value placed into the SOAP request
	 * 
	 * @param value - the raw value
	 * @return the escaped value
	 */
	private static String escapeXml(String value) {
		// Null input gives null, which string concatenation would write into the request as the
		// text null.
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&apos;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	/**
	 * Class that parses the SAXUMS XML Response and writes the report data to a file
	 */
	class SaxReportParser extends DefaultHandler {
		private final Stack<StringBuilder> stack = new Stack<StringBuilder>(); 

		private boolean isFileReady;
		private boolean isError;
		
		private File parsedOutput;
		private final BufferedWriter bw;
		private final ExportReport task;
		
		public SaxReportParser(ExportReport task) throws IOException {
			// File.createTempFile throws IllegalArgumentException when the save name is shorter
			// than three characters.
			parsedOutput = File.createTempFile(devInfo.getValue(prefix + "_OUTPUT_SAVE_NAME", "report"), ".tmp");
			// FileWriter writes with the platform default charset.
			bw = new BufferedWriter(new FileWriter(parsedOutput));
			this.task = task;
			isFileReady = false;
			isError = false;
		}
		
		public void setDocumentLocator(Locator locator) {	}
		
		public File getOutputFile() {
			return this.parsedOutput;
		}
		
		/**
		 * The Beginning Handler for a new Element tag
		 */
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attribs) {
			// Once an errorMessage has been seen, no later element changes the parser state.
			if (isError) return;
			
			// Any element start stops writing, so only text that is a direct child of reportData
			// and comes before its first child element is written.
			isFileReady = false;
			if (localName.equals("errorMessage")) {
				stack.push(new StringBuilder());
				isError = true;
				//clear output
				try {
					bw.close();
				} catch (IOException e) {
					debug(e.getMessage());
				}
				parsedOutput.delete();
				// A null output file makes parseSOAPResponse return null, so the run fails and
				// nothing is saved.
				parsedOutput = null;
			} else if (localName.equals("reportData")) {
				isFileReady = true;
			}
		}

		/**
		 * The Handler For The End of an Element Tag
		 */
		@Override
		public void endElement(String uri, String localName, String qName) {
			StringBuilder tmp = null;
			isFileReady = false;
			if (!stack.isEmpty()) {
				tmp = stack.pop();
			}
				
			if (localName.equals("reportData")) {
				try {
					// The report file is complete only after this close flushes the buffered
					// writer.
					bw.close();
				} catch (IOException e) {
					debug(e.getMessage());
				}
			} else if (localName.equals("errorMessage")) {
				String errorMessage = null;
				if (tmp != null) {
					errorMessage = tmp.toString();
				}
				task.error(errorMessage);
			} else if (tmp != null) {
				// Ends of elements nested inside errorMessage put the builder back, so their text
				// keeps collecting until errorMessage itself closes.
				stack.push(tmp);
			}
		}

		/**
		 * The Handler For the Characters between the Element tags
		 */
		@Override
		public void characters(char[] data, int start, int length) {
			if (isFileReady) {
				try {
					// Widens the written range backwards over CR characters that lie in the buffer
					// directly before the reported text, so they also reach the output file.
					int crAmount = getAmountOfPrevCR(data, start);
					start -= crAmount;
					length += crAmount;
					bw.write(data, start, length);
				} catch (IOException e) {
					debug(e.getMessage());
				}
			} else if (isError && !stack.isEmpty()) {
				stack.peek().append(data, start, length);
			}
		}
		
		/**
		 * Gets the Amount Of Loose Carriage Returns
		 * 
		 * @param data - char array that contains characters to check
		 * @param start - the current index you are at
		 * @return the number of CR before start in data
		 */
		private int getAmountOfPrevCR(final char[] data, final int start) {
			int iterator; //iterator used to navigate through data and count Carriage Returns
			
			// Walks back over consecutive '\r' characters just before start, stopping at index 0
			// so data[-1] is never read. With data "x\r\rab" and start 3, two CRs are found and 2
			// is returned.
			for (iterator = start; iterator >= 1 && data[iterator-1] == '\r'; iterator--) {  }
			
			return (start - iterator);
		}
	}
	
	/**
	 * Parses SOAPUMS response through SaxReportParser
	 * 
	 * @param soapOutput - contains the report data along with
	 * additional SOAP response text
	 * @return File Object that stores the XML Report Data
	 */
	protected File parseSOAPResponse(File soapOutput) {
		// Null is returned on any read or parse failure, and also when the response held an
		// errorMessage.
		File objToRet = null;
		FileInputStream in = null;
		SaxReportParser saxUms = null;
		
		try {
			// parse the result
			in = new FileInputStream(soapOutput);
			InputSource src = new InputSource(in);
			saxUms = new SaxReportParser(this);
			// If this Xerces class cannot be loaded, createXMLReader throws SAXException, which is
			// logged below and gives a null result.
			XMLReader rdr = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
			// SOAP responses carry no DTD, so refuse one to keep external entities out
			rdr.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			rdr.setContentHandler(saxUms);
			rdr.parse(src);
				
			objToRet = saxUms.getOutputFile();
		} catch (IOException e) {
			objToRet = null;
			error("", e);
		} catch (SAXException e) {
			objToRet = null;
			error("", e);
		} finally {
			if (in != null) {
				try { in.close(); } catch (IOException e) { debug(e.getMessage()); }
			}
			if (saxUms != null) {
				try { saxUms.bw.close(); } catch (IOException e) { debug(e.getMessage()); }
			}
		}
		
		return objToRet;
	}
	
	/**
	 * Takes the XML Report Data File Object and moves it to the final destination specified
	 *  (local directory, FTP or SFTP server)
	 * @param reportOutput - The File Object containing the report Data
	 * @return Whether or not storing the Report was successful
	 */
	protected boolean saveToFinalLocation(File reportOutput) {
		boolean success = false;
		
		// An unset location counts as LOCAL. The FTP and SFTP branches are reached only when the
		// setting is present and not LOCAL, so their defaults never decide. Any other value saves
		// nothing and returns false.
		boolean isLocal = ("LOCAL".equals(devInfo.getValue(prefix + "_FILE_LOCATION", "LOCAL")));
		// Falls back to the temp file's own name when no save name is set.
		String outputFileName = devInfo.getValue(prefix + "_OUTPUT_SAVE_NAME", reportOutput.getName());
		
		// Searches for the file location type to place Report Output 
		if (isLocal) {
			try {
				File finalDestFile = new File(devInfo.getValue(prefix + "_SAVE_DIRECTORY", ""), outputFileName);
				finalDestFile.getParentFile().mkdirs();
				MWUtils.moveFile(reportOutput, finalDestFile);
				reportOutput.delete();
				
				log("Report saved to: " + finalDestFile.getAbsolutePath());
				success = true;
			} catch (IOException e) {
				error("Error moving file to final location", e);
				success = false;
			}
		} else if ("FTP".equals(devInfo.getValue(prefix + "_FILE_LOCATION", "FTP"))) {
			String ip 		= devInfo.getValue(prefix + "_FTP_SERVER", "");
			String user 	= devInfo.getValue(prefix + "_FTP_USER", ""); 
			String password = devInfo.getValue(prefix + "_FTP_PASSWORD", "");
			// FTP uses the save-name setting directly, without the temp-name fallback used by the
			// other branches.
			String ftpFile 	= devInfo.getValue(prefix + "_OUTPUT_SAVE_NAME", "");
			String ftpDir 	= devInfo.getValue(prefix + "_FTP_DIRECTORY", "");
			int ftpPort 	= devInfo.getValue(prefix + "_FTP_PORT", 21);
			
			success = NetUtils.storeFtpFile(mwLog, devInfo.getName(), ip, ftpPort, user, password, ftpDir, ftpFile, reportOutput, false, false);
			if (success) {
				log("Report uploaded to ftp server: " + ip);
				if (ftpDir.equals("")) {
					log("Report saved as: " + ftpFile);
				} else {
					log("Report saved as: " + ftpDir + "/" + ftpFile);
				}
			} else {
				error("Error uploading to FTP server");
			}	
		} else if ("SFTP".equals(devInfo.getValue(prefix + "_FILE_LOCATION", "SFTP"))) {
			String sftpUrl 		= devInfo.getValue(prefix + "_SFTP_SERVER", "");
			String sftpPort 	= devInfo.getValue(prefix + "_SFTP_PORT", "");
			String sftpUser 	= devInfo.getValue(prefix + "_SFTP_USER", ""); 
			String sftpPassword = devInfo.getValue(prefix + "_SFTP_PASSWORD", "");
			String sftpDirectory = devInfo.getValue(prefix + "_SFTP_DIRECTORY", "");
			String sftpPublicKeyFileName	= devInfo.getValue(prefix + "_SFTP_PUBLIC_KEY_FILE_NAME", "");
			String sftpPassPhrase	= devInfo.getValue(prefix + "_SFTP_PASSPHRASE", "");
			
			DataSource[] dataSources = new DataSource[] { new FileDataSource(reportOutput, outputFileName) };
			
			try {
				// With no password only key authentication is tried. If the key file is missing,
				// nothing is uploaded and success stays false.
				if (MWUtils.isBlank(sftpPassword)) {
					// this means no password, skip it
					File sshPublicKeyFile = new File(sftpPublicKeyFileName);
					if (sshPublicKeyFile.exists()) {
						success = SftpUtils.storeSftpFiles(mwLog, devInfo.getName(), sftpUrl, MWUtils.parseInt(sftpPort, 22), sftpUser, sshPublicKeyFile, sftpPassPhrase, sftpDirectory, dataSources);
					}
				} else {
					// With a password, the key file is added when it exists, otherwise password
					// alone is used.
					File sshPublicKeyFile = new File(sftpPublicKeyFileName);
					if (sshPublicKeyFile.exists()) {
						success = SftpUtils.storeSftpFiles(mwLog, devInfo.getName(), sftpUrl, MWUtils.parseInt(sftpPort, 22), sftpUser, sftpPassword, sshPublicKeyFile, sftpPassPhrase, sftpDirectory, dataSources);
					} else {
						success = SftpUtils.storeSftpFiles(mwLog, devInfo.getName(), sftpUrl, MWUtils.parseInt(sftpPort, 22), sftpUser, sftpPassword, sftpDirectory, dataSources);
					}
				}
			} catch (IOException e) {
				error("Error connecting to SFTP server",e);
				success = false;
			}
			
			if (success) {
				log("Report uploaded to SFTP server: " + sftpUrl);
				if (sftpDirectory.equals("")) {
					log("Report saved as: " + outputFileName);
				} else {
					log("Report saved as: " + sftpDirectory + "/" + outputFileName);
				}
			} else {
				error("Error uploading to SFTP server");
			}	
		}
		
		return success;
	}

	
	/**
	 * Sends a SOAP Request to the server and saves the
	 * report to the specified location and file name in the settings 
	 * 
	 * @return whether or not creating and exporting the report was completed successfully
	 */
	protected boolean runReportSOAP() throws Exception {
		/* Format SOAP request */
		String request = constructSOAPReq();
		
		WebAppsConnection wac = hpMW.getWebAppsConnection();
		// The endpoint is the server URL followed by /ta/, the company id and .soap.
		String url 		= wac.getServerURL() + "/ta/" + devInfo.getValue(prefix + "_COMP_ID","") + ".soap";
		URLConnection conn;
				
		/* Open connection with server */
		try {
			conn = SOAPUtils.getConnection(url, mwPrefs);
		} catch (IOException e) {
			error("Error Opening Connection", e);
			return false;
		}
		
		/* Send SOAP Request */	
		try {
			SOAPUtils.sendSOAPReq(conn, request);
		} catch (IOException e) {
			error("Error Sending SOAP Request", e);
			return false;
		}
		
		/* Receive SOAP Response */
		File soapOutputTemp; 
		try {
			soapOutputTemp = SOAPUtils.getSOAPResponse(conn);
			// A null response is treated as a failed login.
			if (soapOutputTemp == null) {
				error("Empty Response Received, Check Login Information");
				return false;
			}
		} catch (IOException e) {
			error("Error Receiving SOAP Response", e);
			return false;
		}
		// The report name is looked up in two steps: a REPORT_SEL of 3 reads the setting
		// EXPORTREPORT_REPORT_3.
		log("Report Run: " + devInfo.getValue(prefix + "_REPORT_" + devInfo.getValue(prefix + "_REPORT_SEL", ""), "") );
		
		/* Parse Response */
		File reportOutput = parseSOAPResponse(soapOutputTemp);
		soapOutputTemp.delete();
		
		if (reportOutput == null) {
			return false;
		}
		
		if (!saveToFinalLocation(reportOutput)) {
			return false;
		}
			
		reportOutput.delete(); //delete output from system tmp directory
		
		return true;	
	}

	/** The Thread That Runs the ExportReport */
	protected class CheckThread extends Thread {
		private final Object SLEEP_LOCK = new Object();
		
		protected boolean bRunning = true;
		
		public void stopRunning() { 
			bRunning = false; 
		}
		
		@Override
		public void run() {
			// The value OLD runs on a fixed minute interval. Any other value uses the schedule.
			String schedulerType = devInfo.getValue(prefix + "_SCHEDULER_TYPE", "OLD");
			if("OLD".equals(schedulerType)) {
				runIntervalMinutes();
			}
			else {
				runScheduler();
			}
		}
		
		/**
		 * Runs the report every configured number of minutes
		 */
		private void runIntervalMinutes() {
			long interval;
			interval = devInfo.getValue(prefix + "_CHECK_INTERVAL", 5);
			// Minutes are turned into milliseconds: the default of 5 gives 300000.
			interval *= 60L * 1000L;
		
			while (bRunning && !isInterrupted()) {
				// and sleep until next check time, unless interrupted
				try { 
					try {
						if (runReportSOAP()) {
							long lastRun = (new Date()).getTime();
							// The last run is recorded only on success, so a failed run is retried
							// after a full interval.
							mwPrefs.setPrefLong(prefix + "_" + devInfo.getId() + "_LAST_RUN", lastRun);
						}
					} catch (Exception e) {
						error("", e);
					} finally {
						// Sleeping in finally means an exception still waits out the interval
						// instead of looping at once. An interrupt during the sleep ends the loop.
						synchronized (SLEEP_LOCK) { sleep(interval); }
					}
				} catch (InterruptedException e) { break; }
			}
		}
		
		/**
		 * Runs the report according to the configured schedule
		 */
		private void runScheduler() {
			long interval = 10*60*1000;
			long oneMinInterval = 1*60*1000;
			// SPECIFIC times are checked every minute, other schedules every ten minutes.
			boolean isSpecTime = "SPECIFIC".equals(devInfo.getValue(prefix + "_SCHEDULER_TYPE", "INTERVAL"));
			// Loaded once when the thread starts and then kept in memory, so Form_Scheduler always
			// sees the latest successful run.
			long lastRun =  mwPrefs.getPrefLong(prefix + "_" + devInfo.getId() + "_LAST_RUN", 0l);
			if (isSpecTime) {
				interval = oneMinInterval;
			}
						
			while (bRunning && !isInterrupted()) {
				if (!bRunning || isInterrupted()) {
					continue;
				}
				
				// and sleep until next check time, unless interrupted
				try { 
					try {
						if (Form_Scheduler.checkSchedule(devInfo, prefix, lastRun, isSpecTime)) {
							if (runReportSOAP()) {
								lastRun = (new Date()).getTime();
								mwPrefs.setPrefLong(prefix + "_" + devInfo.getId() + "_LAST_RUN", lastRun);
							}
						}
					} catch (Exception e) {
						error("", e);
					} finally {
						synchronized (SLEEP_LOCK) { sleep(interval); }
					}
				} catch (InterruptedException e) { break; }
			}
		}
	}

	/**
	 * Debugging logger
	 * 
	 * @param msg - message to log
	 */
	public void debug(String msg) {
		if (hpMW.isDebug()) log(msg);
	}
	
	/**
	 * Logger
	 * @param msg - message to log
	 */
	public void log(String msg) {
		mwLog.log(logPrefix + "-" + devInfo.getName(), msg);
	}

	/**
	 * Error Logger
	 * @param msg - error message to log
	 */
	public void error(String msg) {
		mwLog.error(logPrefix + "-" + devInfo.getName(), msg);
	}
	
	/**
	 * Error Logger with an Exception Object too
	 * @param msg - error message
	 * @param e - exception Object
	 */
	public void error(String msg, Exception e) {
		mwLog.error(logPrefix + "-" + devInfo.getName(), msg, e);
	}

	@Override
	public void stopRunning() {
		// The flag ends the loop after a run in progress. The interrupt cuts a sleep short, so
		// stopping need not wait out the interval.
		if (checkThread != null) {
			checkThread.stopRunning();
			checkThread.interrupt();
		}
		
	}
}
