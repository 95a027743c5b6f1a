/*
 * Polls a configured local directory or FTP location for documents, sends each one as a middleware
 * message, then moves or deletes it. init stores the device info, middleware, logger and
 * preferences and starts a CheckThread that calls process every ten minutes, and a DO_UPLOAD
 * message runs process at once. Every device setting is read as fieldName plus a suffix, so the
 * constructor's strings let one class serve several document uploads. process is synchronized, so
 * the polling thread and a message cannot upload at the same time.
 */
package zeyt.mw.terms.upload;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.Message;
import zeyt.net.NetUtils;

public class CompanyDocumentUpload_Base implements MWDevice{
	protected MWDeviceInfo devInfo;

	protected HandPunchMW hpMW = null;

	protected MWLogger mwLog = null;

	protected MWPreferences mwPrefs = null;

	protected CheckThread checkThread =  null;

	private final String messageFullName;
	private final String fieldName;
	private final String logPrefix;
	private final String threadName;
	private final String mwMessageType;
	/**
	 * When true, the message leaves out the company short name and upload password and carries the
	 * file-name input and document-name output patterns instead.
	 */
	private final boolean isAdmin;

	public CompanyDocumentUpload_Base(String messageFullName, String fieldName, String logPrefix, String threadName, String mwMessageType, boolean isAdmin){
		this.messageFullName = messageFullName;
		this.fieldName = fieldName;
		this.logPrefix = logPrefix;
		this.threadName = threadName;
		this.mwMessageType = mwMessageType;
		this.isAdmin = isAdmin;
	}

    public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW,
            MWLogger _mwLog, MWPreferences _mwPrefs) {
        devInfo = _devInfo;
        hpMW = _hpMW;
        mwLog = _mwLog;
        mwPrefs = _mwPrefs;

        // init must run before sendMessage or process, because those use devInfo, hpMW and mwLog,
        // which are set here; the thread begins its first pass immediately.
        checkThread = new CheckThread();
        checkThread.setName("CheckThread-"+threadName+": " + String.valueOf(devInfo.getId()));
        checkThread.start();

        return true;
    }

	public MWDeviceInfo getDevInfo(){
		return devInfo;
	}

    // check to see if there's any new files to upload and if so kick off process method.
    protected class CheckThread extends Thread {
        private final Object SLEEP_LOCK = new Object();
        /**
         * Cleared by stopRunning so the loop exits at its next check; the outer stopRunning also
         * interrupts to cut the sleep short.
         */
        protected boolean bRunning = true;


		public void stopRunning() {
            bRunning = false;
        }

        public void run() {
        	// 600000 ms is ten minutes, measured from the end of one pass to the start of the
        	// next.
        	long interval = 600000l;
            while(bRunning && ! isInterrupted()) {
                try {
                	process();
                } catch (Exception e) {
                	// A failing pass is logged and the loop keeps going; only an interrupt during
                	// the sleep or a cleared flag ends the thread.
                	error("", e);
                } finally {
                    try {
                        synchronized(SLEEP_LOCK) {
                            sleep(interval);
                        }
                    } catch (InterruptedException ie) {
                        // Returning here ends the thread when stopRunning interrupts it mid-sleep.
                        return;
                    }
                }
            }
        }
    }

	private class Filter implements FilenameFilter{
		/**
		 * Lets plain files through and drops subdirectories, such as the processed folder that
		 * cleanupFile creates inside the same directory.
		 */
		public boolean accept(File dir, String name){
			File f = new File(dir, name);
			if(f.isDirectory())
				return false;
			return true;
		}
	}

	public Object sendMessage(String messageType, String data) {
        Object objToRet = null;

        // Message types other than DO_UPLOAD are only logged, and the method returns null in every
        // case.
        log(messageFullName +" Message: " +messageType);
		try{
			if("DO_UPLOAD".equals(messageType)){
				process();
			}

            log(messageFullName +" Message SENT: " + messageType);
		} catch(Exception e){
			error("Could not send message: " + messageType, e);
		}
		return objToRet;
	}

	// returns list of files on FTP directory
	private Map<String, File> getFTPFileList(){
		// A missing setting becomes an empty string, and passive mode defaults to true.
		String ftpUrl = devInfo.getValue(fieldName + "_FTP_SERVER", "");
		String ftpUser = devInfo.getValue(fieldName + "_FTP_USER", "");
		String ftpPassword = devInfo.getValue(fieldName + "_FTP_PASSWORD", "");
		String ftpDirectory = devInfo.getValue(fieldName + "_FTP_DIRECTORY", "");
		boolean ftpPassive = devInfo.getValue(fieldName + "_FTP_PASSIVE", true);

    	return NetUtils.processFTPDirectory(mwLog, devInfo.getName(), ftpUrl, ftpUser, ftpPassword, ftpDirectory, ftpPassive);
	}

	// returns list of files on local directory
	private File[] getLocalFilesList(){
        // An unset directory setting becomes an empty path; a missing or non-directory path is
        // logged and yields null, which process treats as nothing to do.
        File directory = new File(devInfo.getValue(fieldName + "_LOCAL_DIRECTORY", ""));

        if(! directory.exists()){
        	error("Local directory does not exist");
        	return null;
        }

        if(directory.isDirectory()){
        	return directory.listFiles(new Filter());
        }else{
        	error("Path does not correspond to a directory");
        	return null;
        }
	}

	// send file as a message
	private boolean sendFile(File outgoing, String filename){
		// 10485760 bytes is 10 MiB; a file of exactly that size is already rejected, logged and
		// recorded as a system event, and no message is built.
		if(outgoing.length()>= 10485760L){
			error("File too large: " + filename);
			hpMW.addSystemEvent(2, logPrefix +"-"+ devInfo.getName(), "File too large: "+ filename);
			return false;
		}

		Message m = new Message(hpMW, mwMessageType);
		if(!isAdmin){
			m.addValue("CompShortName", devInfo.getValue(fieldName + "_COMP_SHORT_NAME", ""));
			m.addValue("CompUploadPassword", devInfo.getValue(fieldName + "_UPLOAD_PWD", ""));
		}
		m.addValue("TerminalId", String.valueOf(devInfo.getId()));
		m.addValue("DocumentCategory", devInfo.getValue(fieldName + "_DOCUMENT_CATEGORY", ""));
		m.addValue("DocumentType", devInfo.getValue(fieldName + "_DOCUMENT_TYPE", ""));
		if(isAdmin){
			String fileNameInputPattern = devInfo.getValue(fieldName + "_FILE_NAME_INPUT_PATTERN", "");
			m.addValue("FileNameInputPattern", fileNameInputPattern);

			String documentNameOutputPattern = devInfo.getValue(fieldName + "_DOCUMENT_NAME_OUTPUT_PATTERN", "");
			m.addValue("DocumentNameOutputPattern", documentNameOutputPattern);
		}
		m.addValue("DocumentName", filename);
		m.addValue("Filename", filename);
		// Type falls back to HR_DOCUMENT when it is not configured.
		m.addValue("Type", devInfo.getValue(fieldName + "_TYPE", "HR_DOCUMENT"));

		byte[] data = MWUtils.getBytes(outgoing);
		// A null from MWUtils.getBytes stops the send before any message goes out.
		if(data == null){
			error("Could Not Get Hex");
			return false;
		}
		m.addValue("File", data);
		hpMW.sendMessage(m);
		return true;
	}

	private boolean cleanupFile(File uploadComplete, boolean local){
		if(local){
    		// rename file so we don't upload it again.
        	try{
        		File processedDir = new File(uploadComplete.getParent(), "processed");
        		if(!processedDir.exists()) processedDir.mkdir();
        		// Prefixing the current time in milliseconds keeps repeated uploads of one name
        		// apart, e.g. report.pdf becomes <millis>_report.pdf inside processed.
        		File newFileLoc = new File(processedDir, Calendar.getInstance().getTimeInMillis()+"_"+uploadComplete.getName());

        		// If the rename fails, the file stays where it was and is picked up again on the
        		// next pass.
        		if(uploadComplete.renameTo(newFileLoc)){
        			debug("File renamed: " + uploadComplete.getName());
        			return true;
        		}else{
        			debug("Could Not Rename: " + uploadComplete.getName());
        		}
        	} catch (Exception e){
        		error("", e);
        	}
        	return false;
		}
		else{ // delete it
			try{
				// For the FTP location the File taken from the map is deleted; a failed delete or
				// an exception gives false.
				return uploadComplete.delete();
			}catch (Exception e) {
				return false;
			}
		}
	}

    protected synchronized void process() throws Exception{
        // Any location value other than LOCAL takes the FTP path.
        boolean local = devInfo.getValue(fieldName + "_FILE_LOCATION", "LOCAL").equals("LOCAL");
        if(local){
	        File[] files = getLocalFilesList();
	        if(files == null) return;
	        if(files.length == 0){
	        	// no files to upload
	        	log("No files to upload");
	        	return;
	        }
	        for(int i = 0; i < files.length; i++) {
	        	// Each file's own name becomes both DocumentName and Filename, and cleanup follows
	        	// straight after the send.
	        	sendFile(files[i], files[i].getName());
	        	cleanupFile(files[i], local);
	        }
        }
        else{
        	Map<String, File> files = getFTPFileList();
	        if(files == null) return;
	        if(files.isEmpty()){
	        	// no files to upload
	        	log("No files to upload");
	        	return;
	        }
	        // For FTP the map key, not the File's own name, is what goes out as the document and
	        // file name.
	        Iterator<String> iFiles = files.keySet().iterator();
	        while(iFiles.hasNext()){
	        	String name = iFiles.next();
	        	File tempFile = files.get(name);
	        	sendFile(tempFile, name);
	        	cleanupFile(tempFile, local);
	        }
        }
    }

	public void debug(String msg){
		// Logs only when the middleware reports debug mode.
		if(hpMW.isDebug()) log(msg);
	}


    public void log(String msg){
        mwLog.log(logPrefix+"-" + devInfo.getName(), msg);
    }

    public void error(String msg){
        mwLog.error(logPrefix+"-" + devInfo.getName(), msg);
    }

    public void error(String msg, Exception e){
        mwLog.error(logPrefix+"-" + devInfo.getName(), msg, e);
    }

    public void stopRunning() {
		if(checkThread != null) {
			checkThread.stopRunning();
			// Interrupting wakes the thread from its ten-minute sleep so it ends at once instead
			// of after the interval.
			checkThread.interrupt();
		}
	}
}
