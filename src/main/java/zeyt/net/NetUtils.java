/*
 * Moves files between local storage and remote servers over FTP with Apache Commons Net and over
 * SFTP with JSch. Its operations are a single-file download, a rename, an upload of one or many
 * data sources, and a directory sweep that downloads each plain file and moves it into a processed
 * subfolder. Each public FTP method opens its own FTPClient, connects, checks the greeting reply,
 * logs in, switches to binary and optionally passive mode, changes into the requested directory,
 * does its work, and ends in closeFtp from a finally block. Failures are reported through the
 * supplied MWLogger and a false or null return. Uploads all funnel into storeFtpFiles, which
 * reuses one logged-in client for every DataSource.
 */
package zeyt.net;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import zeyt.datasource.DataSource;
import zeyt.datasource.FileDataSource;
import zeyt.mw.MWLogger;
import zeyt.mw.MWUtils;
import zeyt.util.StringUtils;

/**
 * Networking utilities.
 * 
 */
public class NetUtils {

	
	/**
	 * Private so the class is used only through its static methods.
	 */
	private NetUtils() {
		
	}


    /**
     * Wraps the path in a File and delegates with the standard FTP control port 21.
     */
    public static boolean retrieveFtpFile(
    		MWLogger _mwLog, 
    		String devName,
            String ip,
            String user,
            String password,
    		String ftpDir,
            String ftpFile,
            String localFile,
    		boolean bDelete,
            boolean bPassive
            ) {
    	File file = new File(localFile);
    	return retrieveFtpFile(_mwLog, devName, ip, user, password, ftpDir, ftpFile, file, bDelete, bPassive, 21);
    }
    
    /**
     * Downloads ftpFile from ftpDir into a temporary file beside localFile and renames it into
     * place only when retrieveFile reports success. Returns true only for a successful retrieve;
     * connection, login, directory and exception failures return false after logging.
     */
    public static boolean retrieveFtpFile(
    		MWLogger _mwLog, 
    		String devName,
            String ip,
            String user,
            String password,
    		String ftpDir,
            String ftpFile,
            File localFile,
    		boolean bDelete,
            boolean bPassive,
            int port
            ) {
    	FTPClient ftp = null;

    	MWLogger LOG = null;

    	try {
    		
    		if (_mwLog == null)
    			throw new IOException("MWLogger is null");
    		
    		LOG = _mwLog;
    		
    		// The parent directories are needed because the temporary download file is created in
    		// the same folder as localFile.
    		localFile.getParentFile().mkdirs();
    		
		    int reply;
	
		    ftp = new FTPClient();
            ftp.connect(ip, port);
            reply = ftp.getReplyCode();
            // isPositiveCompletion accepts only 2xx replies; any other greeting ends the call with
            // false.
            if (!FTPReply.isPositiveCompletion(reply)) {
                ftp.disconnect();
        		LOG.error("NetUtils:FTP:" + devName, 
        				localFile.getName() + ": Could not connect to the ftp server: " + ip + ", " + user + ftp.getStatus());
                return false;
            }

	        if (ftp.login(user, password)) {

				// Binary mode transfers the bytes unchanged, without the line-ending translation
				// of ASCII mode.
				ftp.setFileType(FTP.BINARY_FILE_TYPE);
		        if (bPassive)
		        	ftp.enterLocalPassiveMode();
		        
		        // A null or blank ftpDir leaves the login directory in effect.
		        if (ftpDir != null && ftpDir.trim().length() > 0) {
		        	boolean bChanged = ftp.changeWorkingDirectory(ftpDir);
		        	if (!bChanged){
		        		LOG.error("NetUtils:FTP:" + devName, 
		        				localFile.getName() + ": Could not change directory: " + ftpDir);
		        		return false;
		        	}
		        }
	        
	        	// Milliseconds plus a ten-character random suffix keep concurrent downloads into
	        	// the same folder from sharing a temp name.
	        	File tmpFile = new File(localFile.getParent(), 
						            		"Tmp" + System.currentTimeMillis() + "_" +
						            		MWUtils.generateRandomString(10));
	        	OutputStream out = new FileOutputStream(tmpFile);
	        	boolean bRet = false;
	        	try {
	        		bRet = ftp.retrieveFile(ftpFile, out);
	        	} finally {
	        		// The stream is closed before any rename, and a failed transfer's partial temp
	        		// file is removed so it doesn't linger next to localFile.
	        		out.close();
	        		if (!bRet)
	        			tmpFile.delete();
	        	}
	        	if (!bRet) {
	        		reply = ftp.getReplyCode();
	        		// Reply 550 means the file is unavailable; it is treated as an expected miss
	        		// and not logged as an error.
	        		if (reply != 550)
	            		LOG.error("NetUtils:FTP:" + devName, 
	            				localFile.getName() + ": Could not get file: " + ip + ", " + user + 
	            				", " + ftp.getStatus() + ", " + reply);
	        	}
	        	// The remote copy is removed only after a successful download; the delete result
	        	// is logged but doesn't change the return value.
	        	if (bRet && bDelete) {
		        	boolean bOK = ftp.deleteFile(ftpFile);
		    		LOG.log("NetUtils:FTP:" + devName, "Delete: " + bOK);
	        	}
	        	if (bRet)
	        		tmpFile.renameTo(localFile);
	    		LOG.log("NetUtils:FTP:" + devName, localFile.getName() + ": " + localFile.length());
	            return bRet;
	        }
    		// Reached when login is refused; execution falls through to return false.
    		LOG.error("NetUtils:FTP:" + devName, 
    				localFile.getName() + ": Could not connect to the ftp server: " + ip + ", " + user + ", " + ftp.getStatus());
    		
    	} catch (Exception e) {

        	LOG.error("NetUtils:FTP:" + devName, "", e);

    	} finally {
    		
    		closeFtp(ftp);
    		// Any zero-length localFile left after the attempt is removed. This also applies when
    		// the download succeeded with an empty remote file, so the caller gets true but no
    		// file on disk.
    		if (localFile != null && localFile.exists() && localFile.length() <= 0) {
            	LOG.error("NetUtils:FTP:" + devName, 
            			"Deleting EMPTY file: " + localFile.getName());
    			localFile.delete();
    		}
    		
    	}
    	
    	return false;

    }
    
    
    /**
     * Renames a file inside ftpDir on the server. connect(String) uses FTP's default port, so no
     * port argument is taken. Returns the server's rename result, or false on any connection,
     * login, directory or exception failure.
     */
    public static boolean renameFtpFile(
    		MWLogger _mwLog, 
    		String devName,
            String ip,
            String user,
            String password,
    		String ftpDir,
            String ftpFile,
            String newFileName,
            boolean bPassive
            ) {
    	FTPClient ftp = null;

    	MWLogger LOG = null;

    	try {
    		
    		if (_mwLog == null)
    			throw new IOException("MWLogger is null");
    		
    		LOG = _mwLog;
    		
    		
		    int reply;
	
		    ftp = new FTPClient();
            ftp.connect(ip);
            reply = ftp.getReplyCode();
            if (!FTPReply.isPositiveCompletion(reply)) {
                ftp.disconnect();
        		LOG.error("NetUtils:FTP:" + devName,
        				ftpFile + ": Could not connect to the ftp server: " + ip + ", " + user + ftp.getStatus());
                return false;
            }

	        if (ftp.login(user, password)) {

				ftp.setFileType(FTP.BINARY_FILE_TYPE);
		        if (bPassive)
		        	ftp.enterLocalPassiveMode();
		        
		        if (ftpDir!=null && ftpDir.trim().length()>0) {
		        	boolean bChanged = ftp.changeWorkingDirectory(ftpDir);
		        	if (!bChanged){
		        		LOG.error("NetUtils:FTP:" + devName, ftpFile + ": Could not change directory: " + ftpDir);
		        		return false;
		        	}
		        }
	        
	        	boolean bRenamed = ftp.rename(ftpFile, newFileName);
	        	if (!bRenamed)
	        		LOG.error("NetUtils:FTP:" + devName, ftpFile + ": Could not rename file to: " + newFileName);

	            return bRenamed;
	        }
    		LOG.error("NetUtils:FTP:" + devName, 
    				ftpFile + ": Could not connect to the ftp server: " + ip + ", " + user + ", " + ftp.getStatus());
    		
    	} catch (Exception e) {

        	LOG.error("NetUtils:FTP:" + devName, "", e);

    	} finally {
    		closeFtp(ftp);
    	}
    	
    	return false;

    }
    

    /**
     * Variant that takes a port and wraps the local path in a File.
     */
    public static boolean storeFtpFile(
    		MWLogger _mwLog, 
    		String devName,
            String ip,
            int port,
            String user,
            String password,
    		String ftpDir,
            String ftpFile,
            String localFile,
    		boolean bDelete,
            boolean bPassive
            ) {
    	
    	File file = new File(localFile);
    	return storeFtpFile(_mwLog, devName, ip, port, user, password, ftpDir, ftpFile, file, bDelete, bPassive);
    }
    
    /**
     * Pairs the local file with ftpFile in a FileDataSource. The batch upload stores each source
     * under its getName() on the server.
     */
    public static boolean storeFtpFile(
    		MWLogger _mwLog, 
    		String devName,
            String ip,
            int port,
            String user,
            String password,
    		String ftpDir,
            String ftpFile,
            File localFile,
    		boolean bDelete,
            boolean bPassive
            ) {

    	DataSource[] dataSources = {new FileDataSource(localFile, ftpFile)};
    	return storeFtpFiles(_mwLog, devName, ip, port, user, password, ftpDir, dataSources, bDelete, bPassive);
    }
    
    /**
     * Uploads every DataSource over one connection into ftpDir. A false result from one upload
     * doesn't stop the loop, and the method returns true only if every upload returned true. An
     * empty array returns true once login succeeds.
     */
    public static boolean storeFtpFiles(
    		MWLogger _mwLog, 
    		String devName,
            String ip,
            int port,
            String user,
            String password,
    		String ftpDir,
    		DataSource[] dataSources,
    		boolean bDelete,
            boolean bPassive
            ) {
    	FTPClient ftp = null;

    	MWLogger LOG = null;

    	try {
    		
    		if (_mwLog == null) {
    			throw new IOException("MWLogger is null");
    		}
    		
    		LOG = _mwLog;
    		
		    int reply;
	
		    ftp = new FTPClient();
            ftp.connect(ip, port);
            reply = ftp.getReplyCode();
            if (!FTPReply.isPositiveCompletion(reply)) {
                ftp.disconnect();
        		LOG.error("NetUtils:FTP:" + devName, 
        				"Could not connect to the ftp server: " + ip + ", " + user + ftp.getStatus());
                return false;
            }

	        if (ftp.login(user, password)) {

				ftp.setFileType(FTP.BINARY_FILE_TYPE);
		        if (bPassive)
		        	ftp.enterLocalPassiveMode();
		        
		        if (ftpDir != null && ftpDir.trim().length() > 0) {
		        	boolean bChanged = ftp.changeWorkingDirectory(ftpDir);
		        	if (!bChanged){
		        		LOG.error("NetUtils:FTP:" + devName, 
		        				"Could not change directory: " + ftpDir);
		        		return false;
		        	}
		        }
	        
		        boolean bSto = true;
		        for (int i=0; i<dataSources.length; i++) {
		        	DataSource dataSource = dataSources[i];
		        	// An exception thrown here leaves the loop and goes to the catch below, so
		        	// unlike a false return it abandons the remaining sources.
		        	if (!storeFtpFile(LOG, devName, ip, user, ftp, dataSource, bDelete)) {
		        		bSto = false;
		        	}
		        }
	            return bSto;
	        }
    		// Reached when login is refused.
    		LOG.error("NetUtils:FTP:" + devName, 
    				": Could not connect to the ftp server: " + ip + ", " + user + ", " + ftp.getStatus());
    		
    	} catch (Exception e) {

        	LOG.error("NetUtils:FTP:" + devName, "", e);

    	} finally {
    		closeFtp(ftp);
    	}
    	
    	return false;

    }
    
    
    /**
     * Stores one DataSource under its getName() in the client's current directory, using the
     * caller's logged-in client. The input stream is closed even when storeFile throws, and
     * exceptions propagate to the caller.
     */
    private static boolean storeFtpFile(MWLogger LOG, String devName, String ip, String user, FTPClient ftp,
			DataSource dataSource, boolean bDelete)
			throws FileNotFoundException, IOException {
		
    	String 			ftpFile = dataSource.getName();
    	InputStream 	in = dataSource.getInputStream();
    	boolean bSto;
    	try {
    		bSto = ftp.storeFile(ftpFile, in);
    	} finally {
    		in.close();
    	}
    	if (!bSto) {
    		int reply = ftp.getReplyCode();
    		if (reply != 550)
        		LOG.error("NetUtils:FTP:" + devName, 
        				ftpFile + ": Could not store file: " + ip + ", " + user 
        				+ ", " + ftp.getStatus() + ", " + reply);
    	}
    	// The local source is deleted only after the server accepted it.
    	if (bSto && bDelete) {
        	boolean bOK = dataSource.delete();
    		LOG.log("NetUtils:" + devName, "Delete: " + bOK);
    	}
    	
        return bSto;
    }
    
    
    /**
     * Downloading directory files through ftp and rename the files in the ftp dir
     */
    public static Map<String, File> processFTPDirectory(
    		MWLogger _mwLog, 
    		String devName,
            String ip,
            String user,
            String password,
            String ftpDir,
            boolean bPassive
            ) {
    	
    	// Maps each remote name to its local temp file. It is also returned as a partial result
    	// when an exception interrupts the sweep.
    	Map<String, File> downloadedFiles = new HashMap<>();
    	FTPClient ftp = null;

    	MWLogger LOG = null;

    	try {
    		
    		if (_mwLog == null)
    			throw new IOException("MWLogger is null");
    		
    		LOG = _mwLog;
    		
		    int reply;
	
		    ftp = new FTPClient();
            // Uses FTP's default port.
            ftp.connect(ip);
            reply = ftp.getReplyCode();
            if (!FTPReply.isPositiveCompletion(reply)) {
                ftp.disconnect();
        		LOG.error("NetUtils:FTP:" + devName,
        				"Download files in " + ftpDir + ": Could not connect to the ftp server: " + ip + ", " + user 
        				+ ftp.getStatus());
                // Connection, login, directory and temp-file failures return null. An exception
                // returns the files gathered so far, so null and an empty map mean different
                // things.
                return null;
            }

	        if (ftp.login(user, password)) {

				ftp.setFileType(FTP.BINARY_FILE_TYPE);
		        if (bPassive)
		        	ftp.enterLocalPassiveMode();
		        
		        if (ftpDir!=null && ftpDir.trim().length() > 0) {
		        	boolean bChanged = ftp.changeWorkingDirectory(ftpDir);
		        	if (!bChanged){
		        		LOG.error("NetUtils:FTP:" + devName, 
		        				"Download files in " + ftpDir + ": Could not change directory: " 
		        				+ ftpDir);
		        		return null;
		        	}
		        }
	        
		        // The listing is taken before processed is created, so the loop works from this
		        // snapshot; directory entries are skipped in the loop.
		        FTPFile[] files = ftp.listFiles();
		        
		        // Changing into processed doubles as an existence test. If it fails, the folder is
		        // created; if it succeeds, the client steps back up so later retrieves and renames
		        // run in ftpDir.
		        boolean bInProcessed = ftp.changeWorkingDirectory("processed");
		        if (!bInProcessed && !ftp.makeDirectory("processed")) {
		    		LOG.error("NetUtils:FTP:" + devName, 
		    				"Download files in " + ftpDir + ": Could not create processed directory");
		            return null;
		        }
		        
		        if (bInProcessed)
		        	ftp.changeToParentDirectory();
		        
		        for (int i=0; i<files.length; i++) {
		        	FTPFile f = files[i];
		        	if (f!=null && !f.isDirectory()) {
			        	
			        	File tmpDownloadFile = null;
			        	try {
			        		// Each file lands in the system temp directory under a name that
			        		// starts with the remote name.
			        		tmpDownloadFile = File.createTempFile(f.getName(), null);
			        	} catch (IOException e) {
				    		LOG.error("NetUtils:FTP:" + devName,
				    				"Download files in " + ftpDir + ": Could not create temp files");
				            return null;
			        	}
			        	OutputStream out = new FileOutputStream(tmpDownloadFile);
			        	boolean bRet = ftp.retrieveFile(f.getName(), out);
			        	out.close();
			        	if (!bRet) {
			        		reply = ftp.getReplyCode();
			        		// Reply 550 marks an unavailable file and is not logged; the file is
			        		// left out of the map.
			        		if (reply != 550)
			            		LOG.error("NetUtils:FTP:" + devName, 
			            				f.getName() + ": Could not get file: " + ip + ", " + user 
			            				+ ", " + ftp.getStatus() + ", " + reply);
			        	} else {
			        		// Only downloaded files are recorded and moved to processed/ with a
			        		// millisecond prefix, for example a.csv becomes
			        		// processed/<millis>_a.csv. The rename result does not affect the
			        		// returned map.
			        		downloadedFiles.put(f.getName(), tmpDownloadFile);
			        		// rename the file in the ftp server
			        		ftp.rename(f.getName(), "processed" +  "/" + Calendar.getInstance().getTimeInMillis() + "_" + f.getName());
			        	}
			        	
		        	}
		        }
		        
	            return downloadedFiles;
	        }
    		LOG.error("NetUtils:FTP:" + devName, 
    				"Download files in " + ftpDir + ": Could not connect to the ftp server: " + ip + ", " + user 
    				+ ", " + ftp.getStatus());
    		
    	} catch (Exception e) {

        	LOG.error("NetUtils:FTP:" + devName, "", e);
        	
    		return downloadedFiles;
    	} finally {
    		closeFtp(ftp);
    	}
    	
    	// Reached only after a refused login.
    	return null;
    }
    
    
    /**
     * Uploads every DataSource over SFTP with password authentication, overwriting existing remote
     * files. A non-positive port falls back to 22. Any exception ends the batch with false,
     * possibly after earlier files were already uploaded and deleted locally.
     */
    public static boolean storeSFtpFiles(MWLogger 		LOG, 
    									String devName,
    									String 			sHost, 
    									int 			sPort,
    									String 			username, 
    									String 			password, 
    									String 			directory,
    									DataSource[] 	dataSources,
    									boolean 		bDelete,
    									 boolean bPassive) {
    	Session  session  = null;
        if (sPort <= 0)
        	sPort = 22;

        try {
        	
        	if (LOG == null)
    			throw new IOException("MWLogger is null");

            JSch jsch = new JSch();
            session = jsch.getSession(username, sHost, sPort);
        	// MyUserInfo supplies the password and answers JSch's prompts with true, so the
        	// connection proceeds without user interaction.
        	session.setUserInfo(new MyUserInfo(password));
        	session.connect();

        	// An sftp channel on the session carries the file operations and is cast to
        	// ChannelSftp for cd and put.
        	Channel channel = session.openChannel("sftp");
            channel.connect();
            ChannelSftp c = (ChannelSftp)channel;

            if (StringUtils.isBlank(directory) == false)
            	c.cd(directory);

            // OVERWRITE replaces an existing remote file of the same name rather than resuming or
            // appending.
            int mode = ChannelSftp.OVERWRITE;
            for (int i=0; i<dataSources.length; i++) {
            	// Upload each data source
               	SftpProgressMonitor monitor = new MyProgressMonitor();
                InputStream in = dataSources[i].getInputStream();
                c.put(in, dataSources[i].getName(), monitor, mode);
                in.close();
                // Local deletion happens only after put returned without throwing.
                if (bDelete) {
                	boolean bOK = dataSources[i].delete();
                	LOG.log("NetUtils:SFTP:" + devName, "Delete: " + bOK);
                }
            }
            c.exit();
            return true;
        } catch (Exception e) {
        	LOG.error("NetUtils:FTP:" + devName, "", e);
            return false;
        } finally {
        	// Errors during disconnect are swallowed so they cannot replace the method's return
        	// value.
        	if (session != null) {
        		try {
        			session.disconnect();
        		} catch (Exception e) {
        		}
        	}
        }
    }

    /**
     * Logs out and disconnects quietly. Each step has its own try, so a failed logout still lets
     * disconnect run. Clients that are null or no longer connected, such as after the
     * refused-greeting path, are skipped.
     */
    private static void closeFtp(FTPClient ftp) {
    	if (ftp == null || !ftp.isConnected())
    		return;
    	try {
    		ftp.logout();
    	} catch (IOException e) {
    	}
    	try {
    		ftp.disconnect();
    	} catch (IOException e) {
    	}
    }

    /**
     * JSch callback that hands back the stored password, offers no passphrase, and returns true
     * from every prompt.
     */
    public static class MyUserInfo implements UserInfo{

    	String passwd;
    	
    	public MyUserInfo(String p) {
    		passwd = p;
    	}
    	
    	public String getPassword() { return passwd; }

    	public boolean promptYesNo(String str){
    		return true;
    	}
    	public String getPassphrase(){ return null; }
    	public boolean promptPassphrase(String message){ return true; }
    	public boolean promptPassword(String message){ return true; }
    	public void showMessage(String message){ }
    }

    /**
     * Progress callback that records nothing; returning true from count lets the transfer
     * continue.
     */
    public static class MyProgressMonitor implements SftpProgressMonitor{
      public void init(int op, String src, String dest, long max){ };
      public boolean count(long count){ return true; }
      public void end(){ };
    }
    
    
}
