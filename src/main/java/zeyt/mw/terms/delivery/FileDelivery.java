/*
 * Delivers the files packed in a ZIP to a local directory, an FTP server or an SFTP server, and
 * tells the delivery loop how often to poll and whether a scheduled run is due. processDelivery
 * opens the ZIP, getFilesToDeliver reads Meta.txt and picks the entries to send, and
 * saveToFinalLocation routes them by the _FILE_LOCATION setting. Every setting comes from devInfo
 * under keys starting with FILE_DELIVERY. The last-run time lives in mwPrefs under a key built
 * from that prefix and the device id, and both checkScheduler and getLastRun use it.
 */
package zeyt.mw.terms.delivery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import zeyt.datasource.DataSource;
import zeyt.datasource.ZipEntryDataSource;
import zeyt.mw.MWUtils;
import zeyt.mw.terms.forms.Form_Scheduler_Upload;
import zeyt.net.NetUtils;
import zeyt.net.SftpUtils;

/**
 *  This class implements a Delivery Service for delivering Files created by
 *  MemoryWeb.
 */
public class
FileDelivery
    extends Delivery_Base
{
	/*==============================================================*\
    ** Static Data Members                                           *
        \*==============================================================*/

	protected static int instance = 0;


        /*==============================================================*\
    ** Data Members                                                   *
        \*==============================================================*/

	private final String myDebugId;
	/**
	 * Every setting key is this prefix plus a suffix, e.g. "FILE_DELIVERY_FTP_SERVER".
	 */
	private final String prefix;
	private final String logPrefix;

        /*==============================================================*\
    ** Constructors                                                   *
        \*==============================================================*/

	public
	FileDelivery()
	{
		// Generate a Debug ID for this instance.
		synchronized (FileDelivery.class) {
			// The lock guards the static counter, which all instances share.
			instance++;

			// Joins the identity hashes of the class and this instance, e.g. "123,456", so log
			// lines from different instances can be told apart.
			myDebugId = System.identityHashCode(FileDelivery.class)
					+ "," + System.identityHashCode(this);

			logPrefix = "Dlvr(" + myDebugId + ")-";
		}

		prefix = "FILE_DELIVERY";
	}

        /*==============================================================*\
    ** Public Methods                                                 *
        \*==============================================================*/

	public static void
	main( String[] args )
		throws Exception
	{
	}

        /*==============================================================*\
    ** Protected Methods                                               *
        \*==============================================================*/

	protected String
	getJobFile()
	{
		return "/ta/export/MWFilesToDeliver.jsp";
	}

	protected Object
	_sendMessage( String messageType, String data )
	{
		return null;
	}

	protected boolean
	processDelivery( File file, FileInfo fileInfo )
	{
		try {
			debug( "Delivering ZIP: "
					+ file.getAbsolutePath()
					+ ", Exists=" + file.exists()
					+ ", CanRead=" + file.canRead()
					);

			// The DataSources built below read from this open ZipFile, so saving must finish
			// before the close in the finally block.
			ZipFile zipFile = new ZipFile( file );

			boolean bOK;

			try {
				DataSource[] filesToDeliver = getFilesToDeliver( zipFile );

				bOK = saveToFinalLocation( filesToDeliver );
			}
			finally {
				zipFile.close();
			}

			debug( "Delivery Done" );

			return bOK;
		}
		catch ( Exception e ) {
			// Any exception, from opening the ZIP, reading Meta.txt or saving, ends here and makes
			// the delivery report failure.
			error( "Could Not Deliver", e );

			return false;
		}
	}

	private DataSource[]
	getFilesToDeliver( ZipFile zf )
		throws IOException
	{
		List<DataSource> filesToDeliver = new ArrayList<DataSource>();

		// First load the Meta Data of the ZIP.

		Properties props = new Properties();

		debug( "Loading Meta.txt" );

		// Meta.txt must be present in the ZIP; a failure here propagates up to processDelivery.
		props.load( zf.getInputStream( zf.getEntry( "Meta.txt" ) ) );

		debug( "Meta.txt Loaded" );

		// NumFiles only gates delivery: zero or less returns an empty array. A positive value does
		// not limit how many entries are taken.
		int numFiles = MWUtils.parseInt( props.getProperty( "NumFiles" ), 0 );

		if ( numFiles > 0 ) {
			Enumeration<? extends ZipEntry> enm = zf.entries();

			while ( enm.hasMoreElements() ) {
				ZipEntry ze = enm.nextElement();

				String name = ze.getName();

				// && binds tighter than ||, so three cases are skipped: Document*.txt, Page*.txt
				// and Meta.txt. For example "Document1.txt" is skipped and "report.pdf" is
				// delivered.
				if ( name.startsWith( "Document" ) && name.endsWith( ".txt" )
						|| name.startsWith( "Page" ) && name.endsWith( ".txt" )
						|| name.equals( "Meta.txt" ) )
				{
					// Skip Document and Page Text Files and the Meta File.
				}
				else {
					// Add the entry to the list of Files to Deliver.
					DataSource ftd = new ZipEntryDataSource( zf, ze );

					filesToDeliver.add( ftd );
				}
			}
		}

		// The array keeps the order in which the ZIP lists its entries.
		return filesToDeliver.toArray( new DataSource[
				filesToDeliver.size() ] );
	}

	private boolean
	saveToFinalLocation( DataSource[] filesToDeliver )
	{
		// The match is exact and case-sensitive. Any other value, such as "ftp" or a missing
		// setting (which defaults to "LOCAL"), falls through to local saving.
		boolean bFTP = "FTP".equals( devInfo.getValue(
				prefix + "_FILE_LOCATION", "LOCAL" ) );

		boolean bSFTP = "SFTP".equals( devInfo.getValue(
				prefix + "_FILE_LOCATION", "LOCAL" ) );

		if ( bFTP ) {
			// Save to FTP.
			return saveFilesToFTP( filesToDeliver );
		}

		if ( bSFTP ) {
			// Save to SFTP.
			return saveFilesToSFTP( filesToDeliver );
		}

		// Save to Local Directory.
		return saveFilesToLocal( filesToDeliver );
	}

	private boolean
	saveFilesToLocal( DataSource[] filesToDeliver )
	{
		String localDir = devInfo.getValue( prefix + "_SAVE_DIRECTORY", "" );

		boolean success = true;

		// The loop keeps going after a failure so one bad file does not block the rest. The result
		// is false if any single file failed.
		for ( int i = 0; i < filesToDeliver.length; i++ ) {
			DataSource ftd = filesToDeliver[i];

			// Save to Final Directory
			if ( ! saveFileToLocal( localDir, ftd ) ) {
				success = false;
			}
		}

		return success;
	}

	private boolean
	saveFileToLocal( String localDir, DataSource ftd )
	{
		String filename = ftd.getName();

		try {
			File finalDestFile = new File( localDir, filename );

			// mkdirs also creates folders named inside the entry path, so "a/b.csv" gets an "a"
			// directory under localDir.
			finalDestFile.getParentFile().mkdirs();

			InputStream in = ftd.getInputStream();

			// The nested finally blocks close the output and then the input, even when the copy
			// throws.
			try {
				OutputStream out = new FileOutputStream( finalDestFile );

				try {
					MWUtils.move( in, out, 1024 );
				}
				finally {
					out.close();
				}
			}
			finally {
				in.close();
			}

			log( "File saved to: " + finalDestFile.getAbsolutePath() );

			return true;
		}
		catch ( IOException e ) {
			// Only IOException is caught. The file counts as not delivered and the loop moves on.
			error( "Error moving file to final location" );

			return false;
		}
	}

	private boolean
	saveFilesToFTP( DataSource[] filesToDeliver )
	{
		String ip = devInfo.getValue(
				prefix + "_FTP_SERVER", "" );

		String user = devInfo.getValue(
				prefix + "_FTP_USER", "" );

		String password = devInfo.getValue(
				prefix + "_FTP_PASSWORD", "" );

		String ftpDir = devInfo.getValue(
				prefix + "_FTP_DIRECTORY", "" );


		// The port defaults to 21, the standard FTP port.
		int ftpPort = devInfo.getValue( prefix + "_FTP_PORT", 21 );

		boolean success = NetUtils.storeFtpFiles(
				mwLog, devInfo.getName(),
				ip, ftpPort, user, password, ftpDir,
				filesToDeliver, false, false );

		if ( success ) {
			log( "Files uploaded to FTP server: " + ip );
		}
		else {
			error( "Error uploading to FTP server" );
		}

		return success;
	}

	private boolean
	saveFilesToSFTP( DataSource[] filesToDeliver )
	{
		String sftpUrl = devInfo.getValue( prefix + "_SFTP_SERVER", "" );
		// The port stays a string here and is parsed at each call, with -1 as the fallback.
		String sftpPort = devInfo.getValue( prefix + "_SFTP_PORT", "" );
		String sftpUser = devInfo.getValue( prefix + "_SFTP_USER", "" );
		String sftpPassword = devInfo.getValue( prefix + "_SFTP_PASSWORD", "" );
		String sftpDirectory = devInfo.getValue( prefix + "_SFTP_DIRECTORY", "" );
		String sftpPublicKeyFileName = devInfo.getValue( prefix + "_SFTP_PUBLIC_KEY_FILE_NAME", "" );
		String sftpPassPhrase = devInfo.getValue( prefix + "_SFTP_PASSPHRASE", "" );

		boolean success = false;

		try {
			// The four cases are password plus an existing key file, password only, key file only,
			// or neither. With neither, no upload is tried, success stays false and the error
			// below is logged.
			if ( ! MWUtils.isBlank( sftpPassword ) ) {
				File sshPublicKeyFile = new File( sftpPublicKeyFileName );
				if ( sshPublicKeyFile.exists() ) {
					success = SftpUtils.storeSftpFiles( mwLog, devInfo.getName(), sftpUrl, MWUtils.parseInt( sftpPort, -1 ),
								sftpUser, sftpPassword, sshPublicKeyFile, sftpPassPhrase, sftpDirectory, filesToDeliver );
				}
				else {
					success = SftpUtils.storeSftpFiles( mwLog, devInfo.getName(), sftpUrl, MWUtils.parseInt( sftpPort, -1 ),
								sftpUser, sftpPassword, sftpDirectory, filesToDeliver );
				}
			}
			else {
				File sshPublicKeyFile = new File( sftpPublicKeyFileName );
				if ( sshPublicKeyFile.exists() ) {
					success = SftpUtils.storeSftpFiles( mwLog, devInfo.getName(), sftpUrl, MWUtils.parseInt( sftpPort, -1 ),
								sftpUser, sshPublicKeyFile, sftpPassPhrase, sftpDirectory, filesToDeliver );
				}
			}
		}
		catch ( IOException e ) {
			// Any IOException from the SFTP calls is logged with the server URL and counts as
			// failure.
			mwLog.error( "Can't store files to SFTP Server", sftpUrl, e );

			success = false;
		}

		if ( success ) {
			log( "Files uploaded to SFTP server: " + sftpUrl );
		}
		else {
			error( "Error uploading to SFTP server" );
		}

		return success;
	}

	/**
	 * Override from Base class.
	 * All the File Deliver Services can accept files to Deliver.
	 */
	@Override protected boolean
	canAcceptJobs()
	{
		return true;
	}

	@Override protected String
	getLogPrefix()
	{
		return logPrefix;
	}

	@Override protected long
	getCheckInterval()
	{
		// With the scheduler, a specific-time run checks every 60000 ms and any other schedule
		// every 600000 ms. Without it, the setting is in minutes: the default 5 gives 5 × 60 ×
		// 1000 = 300000 ms. The long literals keep the multiplication from overflowing int.
		long interval = 0L;

		if ( canUseScheduler() ) {
			if ( isSpecTime() ) {
				// For Specific Time Exports run Every Minute.
				interval = 60 * 1000l;
			}
			else {
				interval = 10 * 60 * 1000l;
			}
		}
		else {
			// No Scheduler, Run on Interval, Default to Every 5 Minutes
			interval = devInfo.getValue( prefix + "_CHECK_INTERVAL", 5 ) * 60l * 1000l;
		}

		return interval;
	}

	@Override protected boolean
	canUseScheduler()
	{
		// Only "OLD", or a missing setting, turns the scheduler off. Any other value, including
		// "SPECIFIC", turns it on.
		String schedulerType = devInfo.getValue( prefix + "_SCHEDULER_TYPE", "OLD" );

		if ( "OLD".equals( schedulerType ) ) {
			return false;
		}

		return true;
	}

	@Override protected boolean
	checkScheduler()
	{
		// Passes the last run time, which is 0 if the service has never run. When the schedule is
		// due, the current time in milliseconds is saved first, so the next check measures from
		// this run.
		if ( Form_Scheduler_Upload.checkSchedule( devInfo, prefix,
				mwPrefs.getPrefLong( prefix + "_" + devInfo.getId() + "_LAST_RUN", 0l ),
				isSpecTime() ) )
		{
			// Update the Last_Run Time in the Preferences
			mwPrefs.setPrefLong( prefix + "_" + devInfo.getId() + "_LAST_RUN",
					new Date().getTime() );

			return true;
		}

		return false;
	}

	@Override protected boolean
	isSpecTime()
	{
		// This reads the same key as canUseScheduler. Its "INTERVAL" default only matters where a
		// missing setting has already disabled the scheduler.
		return "SPECIFIC".equals( devInfo.getValue(
				prefix + "_SCHEDULER_TYPE", "INTERVAL" ) );
	}

	@Override protected long
	getLastRun()
	{
		// Reads the same preference that checkScheduler writes.
		return mwPrefs.getPrefLong( prefix + "_" + devInfo.getId() + "_LAST_RUN", 0l );
	}
}
