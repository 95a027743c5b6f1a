/*
 * Moves files over SFTP with JSch: each public store or retrieve overload checks the logger and
 * opens a Session with password, key-file or either credentials through a matching connectToSftp.
 * It then hands that session to a private worker, which opens the sftp channel, does the transfer
 * and disconnects the session in its finally block. Callers get true or false rather than
 * exceptions; only a null MWLogger is thrown as IOException, and other exceptions are logged under
 * "SftpUtils:" plus the device name. Each call builds its own JSch instance and session, so calls
 * share no state.
 */
package zeyt.net;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import zeyt.datasource.DataSource;
import zeyt.mw.MWLogger;
import zeyt.mw.MWUtils;
import zeyt.util.StringUtils;

public class SftpUtils{
	private SftpUtils(){
	}
	/**
	 * A connection exception is logged and returns false here; once connected, the private worker
	 * owns the session and disconnects it.
	 */
	public static boolean storeSftpFiles(MWLogger LOG, String devName, String sHost, int sPort, String username, String password, String directory, DataSource[] dataSources)
		throws IOException{
		if(LOG==null){
			throw new IOException("MWLogger is null");
		}
		Session session=null;
		boolean success;
		try{
			session=connectToSftp(username,sHost,password,sPort);
			success=storeSftpFiles(LOG,devName,session,directory,dataSources);
		}
		catch(Exception e){
			LOG.error("SftpUtils:"+devName,"",e);
			return(false);
		}
		return(success);
	}
	public static boolean storeSftpFiles(MWLogger LOG, String devName, String sHost, int sPort, String username, File sshKeyFile, String passPhrase, String directory, DataSource[] dataSources) throws IOException{
		if(LOG==null){
			throw new IOException("MWLogger is null");
		}
		Session session=null;
		boolean success;
		try{
			session=connectToSftp(username,sHost,sshKeyFile,passPhrase,sPort);
			success=storeSftpFiles(LOG,devName,session,directory,dataSources);
		}
		catch(Exception e){
			LOG.error("SftpUtils:"+devName,"",e);
			return(false);
		}
		return(success);
	}
	/**
	 * Uses the key when sshKeyFile is non-null and the password otherwise, as decided in the
	 * six-argument connectToSftp.
	 */
	public static boolean storeSftpFiles(MWLogger LOG, String devName, String sHost, int sPort, String username, String password, File sshKeyFile, String passPhrase, String directory, DataSource[] dataSources) throws IOException{
		if(LOG==null){
			throw new IOException("MWLogger is null");
		}
		Session session=null;
		boolean success;
		try{
			session=connectToSftp(username, sHost, password, sshKeyFile, passPhrase, sPort);
			success=storeSftpFiles(LOG,devName,session,directory,dataSources);
		}
		catch(Exception e){
			LOG.error("SftpUtils:"+devName,"",e);
			return(false);
		}
		return(success);
	}
	/**
	 * Fetches one remote file matching sftpFile into localFile; false when nothing matched, the
	 * transfer failed or the final rename failed.
	 */
	public static boolean retrieveSftpFile(MWLogger LOG, String devName, String sHost, int sPort, String username, String password, String directory, String sftpFile, File localFile) throws IOException{
		if(LOG==null){
			throw new IOException("MWLogger is null");
		}
		Session session=null;
		boolean success;
		try{
			session=connectToSftp(username,sHost,password,sPort);
			success=retrieveSftpFiles(LOG,devName,session,directory,sftpFile,localFile);
		}
		catch(Exception e){
			LOG.error("SftpUtils:"+devName,"",e);
			return(false);
		}
		return(success);
	}
	public static boolean retrieveSftpFile(MWLogger LOG, String devName, String sHost, int sPort, String username, File sshFile, String passPhrase, String directory, String sftpFile, File localFile) throws IOException{
		if(LOG==null){
			throw new IOException("MWLogger is null");
		}
		Session session=null;
		boolean success;
		try{
			session=connectToSftp(username,sHost,sshFile,passPhrase,sPort);
			success=retrieveSftpFiles(LOG,devName,session,directory,sftpFile,localFile);
		}
		catch(Exception e){
			LOG.error("SftpUtils:"+devName,"",e);
			return(false);
		}
		return(success);
	}
	public static boolean retrieveSftpFile(MWLogger LOG, String devName, String sHost, int sPort, String username, String password, File sshFile, String passPhrase, String directory, String sftpFile, File localFile) throws IOException{
		if(LOG==null){
			throw new IOException("MWLogger is null");
		}
		Session session=null;
		boolean success;
		try{
			session=connectToSftp(username,sHost,password,sshFile,passPhrase,sPort);
			success=retrieveSftpFiles(LOG,devName,session,directory,sftpFile,localFile);
		}
		catch(Exception e){
			LOG.error("SftpUtils:"+devName,"",e);
			return(false);
		}
		return(success);
	}
	/**
	 * Uploads each data source under its getName() into directory, or the login directory when
	 * blank, replacing remote files because of OVERWRITE. An empty array uploads nothing and
	 * returns true; the first failing upload ends the loop and returns false, and files already
	 * sent stay on the server.
	 */
	private static boolean storeSftpFiles(MWLogger LOG, String devName, Session session, String directory, DataSource[] dataSources){
		try{
			ChannelSftp channel=openChannel(session);
			if(!StringUtils.isBlank(directory)){
				channel.cd(directory);
			}
			SftpProgressMonitor monitor;
			InputStream in;
			int mode=ChannelSftp.OVERWRITE;
			for(int i=0;i<dataSources.length;i++){
				monitor=new NetUtils.MyProgressMonitor();
				in=dataSources[i].getInputStream();
				// The finally closes each source stream even when put throws.
				try{
					channel.put(in,dataSources[i].getName(),monitor,mode);
				}
				finally{
					in.close();
				}
			}
			channel.exit();
			return(true);
		}
		catch(Exception e){
			LOG.error("SftpUtils:"+devName,"",e);
			return(false);
		}
		finally{
			if(session!=null){
				try{
					session.disconnect();
				}
				catch(Exception e2){
					;
				}
			}
		}
	}
	/**
	 * Writes into a temporary file beside localFile and renames it only on success, so a partial
	 * download never appears under localFile's name. A localFile without a parent makes
	 * getParentFile() null, and that exception lands in the outer catch as false.
	 */
	private static boolean retrieveSftpFiles(MWLogger LOG, String devName, Session session, String directory, String sftpFile, File localFile){
		try{
			ChannelSftp channel=openChannel(session);
			if(!StringUtils.isBlank(directory)){
				channel.cd(directory);
			}
			localFile.getParentFile().mkdirs();
			// The name is Tmp, the current millis, an underscore and ten random characters, in the
			// same directory so that renameTo stays within one directory and parallel downloads
			// are unlikely to collide.
			File tmpFile=new File(localFile.getParent(),"Tmp"+System.currentTimeMillis()+"_"+MWUtils.generateRandomString(10));
			OutputStream out=new FileOutputStream(tmpFile);
			boolean success=true;
			try{
				// ls may return several entries for sftpFile; an empty list leaves success false.
				Vector list=channel.ls(sftpFile);
				success=false;
				// download and remove the first matching entry that is not a directory
				for(Iterator iterator=list.iterator();iterator.hasNext();){
					ChannelSftp.LsEntry listItem=(ChannelSftp.LsEntry)iterator.next();
					if(listItem.getAttrs().isDir()){
						continue;
					}
					channel.get(listItem.getFilename(),out);
					// Removal comes after the download, so a failed get leaves the remote file; if
					// rm fails, the downloaded copy is discarded as a failure.
					channel.rm(listItem.getFilename());
					success=true;
					break;
				}
			}
			catch(Exception e){
				LOG.error("SftpUtils:"+devName,sftpFile,e);
				success=false;
			}
			finally{
				out.close();
			}
			if(!success){
				tmpFile.delete();
			}
			else{
				// renameTo's own result becomes the return value.
				success=tmpFile.renameTo(localFile);
			}
			channel.exit();
			return(success);
		}
		catch(Exception e){
			LOG.error("SftpUtils:"+devName,"",e);
			return(false);
		}
		finally{
			if(session!=null){
				try{
					session.disconnect();
				}
				catch(Exception e2){
					;
				}
			}
		}
	}
	/**
	 * A port of zero or less falls back to 22, so port -1 connects to 22. Host key checking is set
	 * to "no" and the password reaches JSch through MyUserInfo.
	 */
	private static Session connectToSftp(String username, String host, String password, int port) throws JSchException{
		Session session;
		if(port<=0){
			port=22;
		}
		JSch jsch=new JSch();
		session=jsch.getSession(username,host,port);
		UserInfo ui=new MyUserInfo(password,"");
		session.setUserInfo(ui);
		Properties config=new Properties();
		config.put("StrictHostKeyChecking","no");
		session.setConfig(config);
		session.connect();
		return(session);
	}
	/**
	 * Loads the identity from the key file's absolute path with the passphrase and prefers
	 * publickey authentication; no StrictHostKeyChecking override is set here.
	 */
	private static Session connectToSftp(String username, String host, File sshKey, String passPhrase, int port) throws JSchException{
		Session session;
		if(port<=0){
			port=22;
		}
		JSch jsch=new JSch();
		jsch.addIdentity(sshKey.getAbsolutePath(), passPhrase);//that's for ssh
		session=jsch.getSession(username,host,port);
		UserInfo ui=new MyUserInfo("", passPhrase);
		session.setUserInfo(ui);
		Properties config=new Properties();
		config.put("PreferredAuthentications","publickey");
		session.setConfig(config);
		session.connect();
		return(session);
	}
	/**
	 * A non-null sshKey adds the identity and prefers publickey; a null one leaves password login
	 * with host key checking set to "no". Both credentials go to MyUserInfo either way.
	 */
	private static Session connectToSftp(String username, String host, String password, File sshKey, String passPhrase, int port) throws JSchException{
		Session session;
		if(port<=0){
			port=22;
		}
		JSch jsch=new JSch();
		Properties config=new Properties();
		if(sshKey!=null){
			jsch.addIdentity(sshKey.getAbsolutePath(), passPhrase);//that's for ssh
			config.put("PreferredAuthentications","publickey");
		}
		else{
			config.put("StrictHostKeyChecking","no");
		}
		session=jsch.getSession(username,host,port);
		UserInfo ui=new MyUserInfo(password,passPhrase);
		session.setUserInfo(ui);
		session.setConfig(config);
		session.connect();
		return(session);
	}
	/**
	 * Requires an already connected session; the cast relies on JSch returning a ChannelSftp for
	 * the "sftp" type.
	 */
	private static ChannelSftp openChannel(Session session) throws JSchException{
		Channel channel=session.openChannel("sftp");
		channel.connect();
		return((ChannelSftp)channel);
	}
	/**
	 * Non-interactive credentials: returns the stored password and passphrase, answers yes to
	 * every prompt JSch raises and drops messages, so a connection never waits on a user.
	 */
	public static class MyUserInfo implements UserInfo{
		private final String password;
		private final String passPhrase;
		public MyUserInfo(String password, String passPhrase){
			this.password=password;
			this.passPhrase=passPhrase;
		}
		@Override
		public String getPassword(){
			return(password);
		}
		@Override
		public boolean promptYesNo(String str){
			return(true);
		}
		@Override
		public String getPassphrase(){
			return(passPhrase);
		}
		@Override
		public boolean promptPassphrase(String message){
			return(true);
		}
		@Override
		public boolean promptPassword(String message){
			return(true);
		}
		@Override
		public void showMessage(String message){
		}
	}
}
