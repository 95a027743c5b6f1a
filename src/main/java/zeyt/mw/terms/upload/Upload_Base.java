/*
 * Polls a configured source for upload files on a background thread, zips each usable file and
 * sends it as a middleware message. init stores the device info, handler, logger and preferences,
 * then starts CheckThread. That thread either waits a fixed interval of at least 60 minutes
 * between checks or asks Form_Scheduler_Upload every one or ten minutes whether a run is due.
 * checkIfHaveFile gathers candidates from a named local file, a filtered folder tree, or a file
 * fetched over FTP or SFTP into a temp directory. It then locks, zips, digests and sends each file
 * and renames the original with a millisecond prefix. Every setting key is fieldName plus a
 * suffix, and the method is synchronized, so a DO_LOAD message and the thread never process files
 * at the same time.
 */
package zeyt.mw.terms.upload;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.Message;
import zeyt.mw.terms.forms.Form_Scheduler_Upload;
import zeyt.mw.terms.upload.filters.DirectoryFilterBase;
import zeyt.mw.terms.upload.filters.FileFilterBase;
import zeyt.net.NetUtils;
import zeyt.net.SftpUtils;
import zeyt.util.StringUtils;
import zeyt.util.csv.ExcelToCSV;

/**
 * Subclasses supply names through the constructor and can adjust outgoing messages through
 * onNewMessage_GetFileType and processMessage.
 */
public class Upload_Base implements MWDevice
{
	/**
	 * Copy captured in init; loadFileFromSFTP, sendMessage and the log helpers read this field,
	 * while checkIfHaveFile works from the fresher copy returned by getDevInfo.
	 */
	protected MWDeviceInfo		devInfo;
	protected HandPunchMW		hpMW				= null;
	protected MWLogger			mwLog				= null;
	protected MWPreferences 	mwPrefs				= null;

	/**
	 * Set when an FTP/SFTP temp file was already present and cleared on download, rename or
	 * zip-read failure; when still true at the end of checkIfHaveFile, another pass runs at once.
	 */
	protected boolean			runAgain			= false;
	protected CheckThread		checkThread			= null;

	protected String			messageFullName;
	protected String			fieldName;
	protected String			filenamePrefix;
	protected String			logPrefix;
	protected String			threadName;

	protected String mwMessageType;
	protected String defaultFileType;

	/**
	 * Digest of the last file sent in a single-file pass; a new file with the same digest is
	 * renamed but not sent.
	 */
	protected String 	PREV_DIGEST			= "";
	/**
	 * Millisecond time of the last send; starting at -1 means the first check always clears
	 * PREV_DIGEST, because -1 + 86400000 is far below the current time.
	 */
	protected long		lastUpload			= -1;

	/**
	 * shortName serves as zip prefix, log tag and thread name, and prefix starts every setting
	 * key. messageType is the message name for non-batch uploads, and _defaultFileType is used
	 * when _FILE_TYPE is unset.
	 */
	public Upload_Base(String fullName, String shortName, String prefix, String messageType, String _defaultFileType)
	{
		messageFullName = fullName;
		fieldName = prefix;
		filenamePrefix = shortName;
		logPrefix = shortName;
		threadName = shortName;
		mwMessageType = messageType;
		defaultFileType = _defaultFileType;
	}
	protected class CheckThread extends Thread
	{
		private final Object SLEEP_LOCK = new Object();

		/**
		 * stopRunning on the outer class also interrupts, so a thread asleep between checks leaves
		 * through the InterruptedException branch and does not wait for the next loop test.
		 */
		protected boolean bRunning = true;
		public void stopRunning()
		{
			bRunning = false;
		}

		public void run()
		{
			// Only the literal "OLD" (also the default) selects the fixed-interval loop; any other
			// value selects the scheduler loop.
			String schedulerType = devInfo.getValue((fieldName) + "_SCHEDULER_TYPE", "OLD");
			if ("OLD".equals(schedulerType)) {
				runIntervalMinutes();
			} else {
				runScheduler();
			} 
		}

		private void runIntervalMinutes()
		{
			// A setting below 60 is raised to 60; for example 30 gives 60 minutes = 3,600,000 ms,
			// and 120 gives 7,200,000 ms. Multiplying by 60L makes the arithmetic long.
			int minutes = Math.max(60, devInfo.getValue((fieldName) + "_CHECK_INTERVAL", 60));
			long interval = minutes * 60L * 1000L;
			// The check runs before the first sleep, so a file is looked for as soon as the thread
			// starts; a failed check is logged and the loop goes on.
			while (bRunning && !isInterrupted()) {
				try {
					checkIfHaveFile();
				} catch (Exception e) {
					error("", e);
				} finally {
					try {
						synchronized (SLEEP_LOCK) {
							sleep(interval);
						}
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}

		private void runScheduler() {
			long interval = 600000L;
			long oneMinInterval = 60000L;

			// SPECIFIC times are tested every minute so a set clock time is not missed; other
			// scheduler types are tested every ten minutes.
			boolean isSpecTime = "SPECIFIC".equals(devInfo.getValue((fieldName) + "_SCHEDULER_TYPE", "INTERVAL"));
			// The last run time is stored per fieldName and device id and passed to checkSchedule
			// to decide whether a run is due.
			long lastRun = mwPrefs.getPrefLong((fieldName) + "_" + devInfo.getId() + "_LAST_RUN", 0L);
			if (isSpecTime) {
				interval = oneMinInterval;
			}
			while (bRunning && !isInterrupted()) {
				if (bRunning && !isInterrupted()) {
					try {
						boolean start = Form_Scheduler_Upload.checkSchedule(devInfo, fieldName, lastRun, isSpecTime);
						if (start) {
							checkIfHaveFile();
							// lastRun is updated only when checkIfHaveFile returns normally; if it
							// throws, the schedule may fire again on the next tick.
							lastRun = new Date().getTime();
							mwPrefs.setPrefLong((fieldName) + "_" + devInfo.getId() + "_LAST_RUN", lastRun);
						}
					} catch (Exception e) {
						error("", e);
					} finally {
						try {
							synchronized (SLEEP_LOCK) {
								sleep(interval);
							}
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}
		}
	}
	/**
	 * Always returns true. Each call starts a new CheckThread, and only the latest one is kept for
	 * stopRunning.
	 */
	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs)
	{
		devInfo = _devInfo;
		hpMW = _hpMW;
		mwLog = _mwLog;
		mwPrefs = _mwPrefs;

		checkThread = new CheckThread();
		checkThread.setName("CheckThread-" + threadName + ": " + devInfo.getId());
		checkThread.start();
		return true;
	}

	/**
	 * Prefers the handler's current device entry so setting changes are seen; falls back to the
	 * init copy when the handler returns null.
	 */
	public MWDeviceInfo getDevInfo()
	{
		MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(devInfo.getId());
		if (_devInfo == null)
			_devInfo = devInfo;
		return _devInfo;
	}

	/**
	 * The data argument is not read; only DO_LOAD triggers work, any other type is just logged,
	 * and exceptions are logged instead of thrown.
	 */
	public Object sendMessage(String messageType, String data)
	{
		Object objToRet = null;

		log(messageFullName+" Message: " + messageType);
		try
		{
			if ("DO_LOAD".equals(messageType)) {
				// Runs on the caller's thread and waits for any check in progress on
				// CheckThread; the return value is always null.
				checkIfHaveFile();
			}

			log(messageFullName+" Message SENT: " + messageType);
		}
		catch (Exception e)
		{
			error("Could not send message: " + messageType, e);
		}
		return objToRet;
	}

	protected synchronized void checkIfHaveFile() throws Exception
	{
		// Zips are written to the relative "uploads" directory, resolved against the process
		// working directory.
		File rootDir = new File("uploads");
		rootDir.mkdirs();

		MWDeviceInfo devInfo = getDevInfo();

		List<File> uploadFileList = new ArrayList <File> ();

		// A missing location setting counts as LOCAL. Within LOCAL, any choose type other than
		// FILE_NAME takes the filtered-folder path.
		if (devInfo.getValue((fieldName) + "_FILE_LOCATION", "LOCAL").equals("LOCAL")) {
			if (devInfo.getValue((fieldName) + "_FILE_CHOOSE_TYPE", "FILE_NAME").equals("FILE_NAME")) {
				// A blank name gives a file that does not exist, so it is dropped by the check
				// loop below.
				File uploadFile = new File(devInfo.getValue((fieldName) + "_FILE_NAME", ""));
				uploadFileList.add(uploadFile);
			} else {
				String folderName = devInfo.getValue((fieldName) + "_FILTERED_FOLDER_NAME", "");
				String folderNameFilter = devInfo.getValue((fieldName) + "_FILTERED_FOLDER_NAME_FILTER", "1");

				String fileName = devInfo.getValue((fieldName) + "_FILTERED_FILE_NAME", "");
				String fileNameFilter = devInfo.getValue((fieldName) + "_FILTERED_FILE_NAME_FILTER", "1");

				String fileExtension = devInfo.getValue((fieldName) + "_FILTERED_FILE_EXTENSION", "");
				String fileExtensionFilter = devInfo.getValue((fieldName) + "_FILTERED_FILE_EXTENSION_FILTER", "1");

				uploadFileList.addAll(getFilteredFiles(folderName, folderNameFilter, fileName, fileNameFilter, fileExtension, fileExtensionFilter));
			}
		} else if (devInfo.getValue((fieldName) + "_FILE_LOCATION", "FTP").equals("FTP")) {
			String localTempDir = devInfo.getValue((fieldName) + "_FTP_TEMP", "c:\\TEMP");
			// Temp path is joined with a backslash, e.g. "c:\TEMP" and "in.csv" give
			// "c:\TEMP\in.csv".
			String localFile = localTempDir + "\\" + devInfo.getValue((fieldName) + "_FTP_FILE_NAME", "");
			File uploadFile = new File(localFile);

			// A freshly downloaded FTP file is not added to the list, so this pass ends early and
			// the next check, finding the file present, processes it.
			if (!uploadFile.exists()) {
				String ftpUrl = devInfo.getValue((fieldName) + "_FTP_SERVER", "");
				String ftpUser = devInfo.getValue((fieldName) + "_FTP_USER", "");
				String ftpPassword = devInfo.getValue((fieldName) + "_FTP_PASSWORD", "");
				String ftpDirectory = devInfo.getValue((fieldName) + "_FTP_DIRECTORY", "");
				String ftpFile = devInfo.getValue((fieldName) + "_FTP_FILE_NAME", "");
				boolean ftpPassive = devInfo.getValue((fieldName) + "_FTP_PASSIVE", true);

				boolean ftpConnection = NetUtils.retrieveFtpFile(mwLog, devInfo.getName(), ftpUrl, ftpUser, ftpPassword, ftpDirectory, ftpFile, uploadFile, true, ftpPassive, devInfo.getValue((fieldName) + "_FTP_PORT", 21));
				if (!ftpConnection) {
					log("Could not download file from FTP server.");
					return;
				}
				runAgain = false;
			} else {
				uploadFileList.add(uploadFile);
				// The existing temp file is sent now, and runAgain makes a follow-up pass which,
				// with this file renamed away, downloads the next one.
				runAgain = true;
			}
		} else {
			String localTempDir = devInfo.getValue((fieldName) + "_SFTP_TEMP", "c:\\TEMP");
			String localFile = localTempDir + "\\" + devInfo.getValue((fieldName) + "_SFTP_FILE_NAME", "");
			File uploadFile = new File(localFile);
			if (!uploadFile.exists()) {
				try {
					boolean sftpConnection = loadFileFromSFTP(uploadFile);

					if (!sftpConnection) {
						log("Could not download file from SFTP server.");
						return;
					}
				} catch (IOException e) {
					error("Could not download file from SFTP server.", e);
					return;
				}
				runAgain = false;
			} else {
				runAgain = true;
			}
			uploadFileList.add(uploadFile);
		}

		// Removing an entry shifts later entries left, so i is decremented to revisit the same
		// index.
		for (int i = 0; i < uploadFileList.size(); i++) {
			File uploadFile = uploadFileList.get(i);
			boolean canUseFile = true;
			debug("Checking File: " + uploadFile.getAbsolutePath());

			// Missing files are dropped. For diagnosis, the walk climbs parent directories until
			// one is readable or the root is reached, logging each inaccessible level at debug.
			if (!uploadFile.exists()) {
				canUseFile = false;
				File uploadDir = uploadFile.getAbsoluteFile().getParentFile();
				if (uploadDir == null) {
					debug("Directory not accesible for " + uploadFile);
				} else {
					if (!uploadDir.exists() || !uploadDir.canRead()) {
						while (!uploadDir.exists() || !uploadDir.canRead()) {
							debug("Directory not accesible: " + uploadDir.getAbsolutePath());
							File parentDir = uploadDir.getParentFile();
							if (parentDir == null || parentDir.equals(uploadDir))
								break;
							uploadDir = parentDir;
						}
					} else {
						debug("File does not exist: " + uploadFile.getAbsolutePath());
					}
				}
			} else if (!uploadFile.canRead()) {
				log("Could not read file");
				canUseFile = false;
			}

			if (!canUseFile) {
				uploadFileList.remove(i);
				i--;
			}
		}
		if (uploadFileList.isEmpty()) {
			return;
		}

		String _fileType = devInfo.getValue((fieldName) + "_FILE_TYPE", this.defaultFileType);

		for (int i = 0; i < uploadFileList.size(); i++) {
			String fileType = _fileType;
			File uploadFile = uploadFileList.get(i);
			try {
				String importProcId = devInfo.getValue((fieldName) + "_IMPORT_PROC_ID", "");
				String convProfileId = devInfo.getValue((fieldName) + "_CONV_PROFILE_ID", "");

				// Batch import needs both ids; it turns off Excel conversion in getFileType and
				// switches the message type in sendMessage.
				boolean isBatchImport = !StringUtils.isBlank(importProcId) && !StringUtils.isBlank(convProfileId);

				// The conversion check for non-.xls names is enabled only for several local files
				// chosen with exactly "FILTERED_FILE".
				Map<String,Object> fileTypeProcessResult = getFileType(uploadFile, fileType,
						((uploadFileList.size() > 1) && (devInfo.getValue((fieldName) + "_FILE_LOCATION", "LOCAL").equals("LOCAL") && devInfo.getValue((fieldName) + "_FILE_CHOOSE_TYPE", "FILE_NAME").equals("FILTERED_FILE"))), isBatchImport);
				fileType = (String)fileTypeProcessResult.get("FileType");
				uploadFile = (File)fileTypeProcessResult.get("UploadFile");
			} catch (Throwable t) {
				error("", t);
			}

			// Opening in "rw" mode needs write access; a failure here, or in lock below, throws
			// out of the method and skips the remaining files.
			RandomAccessFile uFile = new RandomAccessFile(uploadFile, "rw");
			FileChannel uChannel = uFile.getChannel();
			FileLock fLock;
			try {
				fLock = uChannel.lock();
			} catch (Exception e) {
				try {
					uFile.close();
				} catch (Exception e2) {
				}
				throw e;
			}
			if (fLock == null) {
				try {
					uChannel.close();
				} catch (Exception e) {
				}
				try {
					uFile.close();
				} catch (Exception e) {
				}
				log("Could not lock file");
			} else {
				boolean bDoRename = false;

				try {
					InputStream headIn = null;
					// The header file is optional: a blank name is silent, while a named but
					// unreadable file logs an error and the zip is built without a header.
					File headerFile = new File(devInfo.getValue((fieldName) + "_HEADER_FILE_NAME", ""));
					if (headerFile.exists() && headerFile.canRead()) {
						headIn = new FileInputStream(headerFile);
					} else if (!MWUtils.isBlank(devInfo.getValue((fieldName) + "_HEADER_FILE_NAME", ""))) {
						error("Could Not Find Header File: " + devInfo.getValue((fieldName) + "_HEADER_FILE_NAME", ""));
					}

					// Content is read through the locked channel itself, so it comes from the same
					// handle that holds the lock.
					InputStream in = Channels.newInputStream(uChannel);
					// Zip name is filenamePrefix, current milliseconds and five random characters,
					// so repeated uploads never reuse a name.
					File zipFile = new File(rootDir, filenamePrefix + "_" + System.currentTimeMillis() + "_" + MWUtils.generateRandomString(5) + ".zip");
					MWUtils.createZip(zipFile, headIn, in, uploadFile.getName());

					try {
						in.close();
					} catch (Exception e) {
					}
					try {
						if (headIn != null)
							headIn.close();
					} catch (Exception e) {
					}

					// The continue still runs the finally block, which releases the lock; the file
					// is not renamed, so it stays in place.
					byte[] data = MWUtils.getBytes(zipFile);
					if (data == null) {
						error("Could Not Get Hex");
						runAgain = false;
						continue;
					}
					// Forget the previous digest after a day so an identical file gets uploaded again
					if (lastUpload + 86400000L < System.currentTimeMillis())
						PREV_DIGEST = "";
					// The digest is taken from the upload file itself, after any CSV conversion,
					// not from the zip.
					String newDigest = MWUtils.digest(MWUtils.getBytes(uploadFile));
					debug("New Digest: " + newDigest);
					// A duplicate is renamed as if sent and recorded as a system event, but
					// lastUpload is not advanced, so the daily reset still applies.
					if (MWUtils.equals(newDigest, PREV_DIGEST)) {
						bDoRename = true;
						String msg = "New upload file is same as previous file: Digest=" + newDigest + " (" + uploadFile.getName() + ")";

						hpMW.addSystemEvent(2, logPrefix + "-" + devInfo.getName(), msg);
						debug(msg);
						continue;
					}
					// With several files the stored digest is left alone, so batch files are
					// compared only against the last single-file upload.
					if (uploadFileList.size() == 1)
						PREV_DIGEST = newDigest;
					sendMessage(fileType, uploadFile, data);
					bDoRename = true;
					lastUpload = System.currentTimeMillis();
				} finally {
					// The lock is released and the handles are closed before renaming the file.
					try {
						fLock.release();
					} catch (Exception e) {
					}
					try {
						uChannel.close();
					} catch (Exception e) {
					}
					try {
						uFile.close();
					} catch (Exception e) {
					}
					if (bDoRename) {
						try {
							// Prefixing the current milliseconds, e.g. "in.csv" becomes
							// "1234_in.csv", keeps a fixed FILE_NAME or FTP temp path from
							// matching the same file again.
							String fileName = System.currentTimeMillis() + "_" + uploadFile.getName();
							if (uploadFile.renameTo(new File(uploadFile.getParent(), fileName))) {
								debug("File renamed: " + fileName);
							} else {
								debug("Could Not Rename: " + fileName);
								runAgain = false;
							}
						} catch (Exception e) {
							error("", e);
							runAgain = false;
						}
					}
					debug("Cleanup Files: " + uploadFile.getParentFile() + "|" + uploadFile.getName());
					MWUtils.cleanupFiles(uploadFile.getParentFile(), uploadFile.getName());
				}

				// Waits ten seconds between files of a multi-file pass but not after the last one.
				if (uploadFileList.size() > 1 && i < uploadFileList.size() - 1) {
					Thread.sleep(10000L);
				}
			}
		}
		// Recursion ends once a check finds no local file; a file that keeps its name also
		// stops the repetition.
		if (runAgain) {
			checkIfHaveFile();
		}
	}

	/**
	 * Four cases: password with an existing key file, password only, key file only, or neither.
	 * The last returns false without connecting, and an unparsable port becomes 22.
	 */
	private boolean loadFileFromSFTP(File uploadFile) throws IOException {
		String sftpUrl = devInfo.getValue((fieldName) + "_SFTP_SERVER", "");
		String sftpPort = devInfo.getValue((fieldName) + "_SFTP_PORT", "");
		String sftpUser = devInfo.getValue((fieldName) + "_SFTP_USER", "");
		String sftpPassword = devInfo.getValue((fieldName) + "_SFTP_PASSWORD", "");
		String sftpDirectory = devInfo.getValue((fieldName) + "_SFTP_DIRECTORY", "");
		String sftpFile = devInfo.getValue((fieldName) + "_SFTP_FILE_NAME", "");
		String sftpPublicKeyFileName = devInfo.getValue((fieldName) + "_SFTP_PUBLIC_KEY_FILE_NAME", "");
		String sftpPassPhrase = devInfo.getValue((fieldName) + "_SFTP_PASSPHRASE", "");
		boolean sftpConnection = false;
		if (!MWUtils.isBlank(sftpPassword)) {
			File sshPublicKeyFile = new File(sftpPublicKeyFileName);
			if (sshPublicKeyFile.exists()) {
				sftpConnection = SftpUtils.retrieveSftpFile(mwLog, devInfo.getName(), sftpUrl, MWUtils.parseInt(sftpPort, 22), sftpUser, sftpPassword, sshPublicKeyFile, sftpPassPhrase, sftpDirectory, sftpFile, uploadFile);
			} else {
				sftpConnection = SftpUtils.retrieveSftpFile(mwLog, devInfo.getName(), sftpUrl, MWUtils.parseInt(sftpPort, 22), sftpUser, sftpPassword, sftpDirectory, sftpFile, uploadFile);
			}
		} else {
			File sshPublicKeyFile = new File(sftpPublicKeyFileName);
			if (sshPublicKeyFile.exists()) {
				sftpConnection = SftpUtils.retrieveSftpFile(mwLog, devInfo.getName(), sftpUrl, MWUtils.parseInt(sftpPort, 22), sftpUser, sshPublicKeyFile, sftpPassPhrase, sftpDirectory, sftpFile, uploadFile);
			}
		}
		return sftpConnection;
	}

	/**
	 * The base folder is every segment of folderName except the last, e.g. "C:\data\in" gives
	 * "C:\data\". A name without a separator yields an empty path that does not exist, so no files
	 * are returned.
	 */
	private List<File> getFilteredFiles(String folderName, String folderNameFilter, String fileName, String fileNameFilter, String fileExtension, String fileExtensionFilter) {
		List<File> uploadFileList = new ArrayList<File> ();

		String[] splits = folderName.split("\\" + File.separatorChar);

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < splits.length - 1; i++) {
			sb.append(splits[i]);
			sb.append(File.separatorChar);
		}

		File folder = new File(sb.toString());
		List<File> directoryList = new ArrayList<File>();

		if (folder.exists() && folder.isDirectory()) {
			FileFilter filter = DirectoryFilterBase.createFileFilter(folderNameFilter, folderName);
			directoryList.addAll(filterFolders(filter, folder));
		}

		FileFilter filter = FileFilterBase.createFileFilter(fileNameFilter, fileName, fileExtensionFilter, fileExtension);

		for (File directory : directoryList) {
			uploadFileList.addAll(filterFiles(filter, directory));
		}

		return uploadFileList;
	}

	/**
	 * The root is included if accepted, and recursion enters only accepted subdirectories. A
	 * directory that cannot be listed returns just itself (when accepted).
	 */
	private List<File> filterFolders(FileFilter filter, File rootDir) {
		List<File> directoryList = new ArrayList<File>();
		File[] directories = rootDir.listFiles();
		if (filter.accept(rootDir)) {
			directoryList.add(rootDir);
		}

		if (directories != null) {
			for (File directory : directories) {
				if (directory.isDirectory() && filter.accept(directory)) {
					directoryList.addAll(filterFolders(filter, directory));
				}
			}
		} else {
			return directoryList;
		}

		return directoryList;
	}

	/**
	 * Only the immediate entries of one directory are tested, with no recursion; subdirectory
	 * entries are passed to the filter like files.
	 */
	private List<File> filterFiles(FileFilter filter, File directory) {
		List<File> fileList = new ArrayList<File>();
		File[] files = directory.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (filter.accept(file)) {
					fileList.add(file);
				}
			}
		} else {
			return fileList;
		}

		return fileList;
	}

	/**
	 * Hook called after the base values are added and before UploadFileType is set; by default the
	 * type is unchanged.
	 */
	protected String onNewMessage_GetFileType(Message m, String fileType)
	{
		return fileType;
	}

	/**
	 * Both ids present makes a BATCH_UPLOAD_FILE message with import fields; otherwise the
	 * configured message type is used. The PGP flag is "1" only for names ending in lowercase
	 * ".pgp".
	 */
	protected void sendMessage(String fileType, File uploadFile, byte[] data) {

		Message m = null;

		String importProcId = devInfo.getValue((fieldName) + "_IMPORT_PROC_ID", "");
		String convProfileId = devInfo.getValue((fieldName) + "_CONV_PROFILE_ID", "");

		if (!StringUtils.isBlank(convProfileId) && !StringUtils.isBlank(importProcId)){
			m = new Message(hpMW, "BATCH_UPLOAD_FILE");
			m.addValue("ImportProcId", importProcId);
			m.addValue("ConvProfileId", convProfileId);
			m.addValue("FileName", uploadFile.getName());
		} else {
			m = new Message(hpMW, mwMessageType);
		}

		m.addValue("File", data);
		m.addValue("CompShortName", devInfo.getValue((fieldName) + "_COMP_SHORT_NAME", ""));
		m.addValue("CompUploadPassword", devInfo.getValue((fieldName) + "_UPLOAD_PWD", ""));

		fileType = onNewMessage_GetFileType(m, fileType);

		m.addValue("UploadFileType", fileType);
		m.addValue("PGP", uploadFile.getName().endsWith(".pgp") ? "1" : "");
		m.addValue("UploadFileName", uploadFile.getName());
		m.addValue("TerminalId", devInfo.getId() + "");
		if (!StringUtils.isBlank(devInfo.getValue((fieldName) + "_FILE_PREPROCESSER_NAME", ""))) {
			m.addValue("ExternalIntegrationName", devInfo.getValue((fieldName) + "_FILE_PREPROCESSER_NAME", ""));
		}

		processMessage(m, fileType, uploadFile);

		hpMW.sendMessage(m);
	}

	/**
	 * Hook run on the finished message just before it is sent; the default does nothing.
	 */
	protected void processMessage(Message m, String fileType, File uploadFile)
	{
	}

	/**
	 * Example: "Report.XLS" matches ".xls" after lowercasing, converts to "Report.XLS.csv",
	 * deletes the original and returns type "0". An empty CSV is deleted and the original and type
	 * are kept. Batch imports never convert.
	 */
	protected Map<String, Object> getFileType(File uploadFile, String fileType, boolean checkSelectedFileTypeForFilesWithPossiblyInvalidExtension, boolean isBatchImport)
			throws IOException
	{
		Map<String, Object> result = new HashMap<String, Object>();
		String uploadFileName = uploadFile.getName().toLowerCase();
		boolean process = uploadFileName.endsWith(".xls");
		if(!isBatchImport){
			if (!process && checkSelectedFileTypeForFilesWithPossiblyInvalidExtension && ("1".equals(fileType) || "2".equals(fileType))) {
				process = !uploadFileName.endsWith(".csv");
			}
			if (process) {
				File uploadFileCSV = new File(uploadFile.getParentFile(), uploadFile.getName() + ".csv");
				ExcelToCSV.excelToCSV(uploadFile, uploadFileCSV);
				if (uploadFileCSV.length() > 0L) {
					uploadFile.delete();
					uploadFile = uploadFileCSV;
					fileType = "0";
				} else {
					uploadFileCSV.delete();
				}
			}
		}
		result.put("FileType", fileType);
		result.put("UploadFile", uploadFile);
		return result;
	}


	public static void main(String[] args)
	{
	}

	/**
	 * Debug lines are written only when the handler reports debug mode.
	 */
	public void debug(String msg)
	{
		if (hpMW.isDebug())
			log(msg);
	}

	/**
	 * Log entries are tagged with logPrefix and the device name from the init-time device info.
	 */
	public void log(String msg)
	{
		mwLog.log(logPrefix+"-" + devInfo.getName(), msg);
	}

	public void error(String msg)
	{
		mwLog.error(logPrefix+"-" + devInfo.getName(), msg);
	}

	public void error(String msg, Exception e)
	{
		mwLog.error(logPrefix+"-" + devInfo.getName(), msg, e);
	}

	public void error(String msg, Throwable e)
	{
		mwLog.error(logPrefix+"-" + devInfo.getName(), msg, e);
	}

	/**
	 * Does nothing before init; otherwise it clears the loop flag and interrupts so a sleeping
	 * thread exits at once.
	 */
	public void stopRunning()
	{
		if (checkThread != null) {
			checkThread.stopRunning();
			checkThread.interrupt();
		}
	}

}
