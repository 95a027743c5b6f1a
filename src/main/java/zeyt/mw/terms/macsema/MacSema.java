/*
 * Runs one polling thread per device. Each cycle it gets the device's MacSemaEngine and sends
 * every data file to the server, first as one whole-file message and then as one message per line.
 * Files that went through are moved into a "done" subdirectory, and the loop then queues rescan
 * and code-reload commands on the engine. The engine's "readWandData" event reaches the same file
 * processing from another thread, so a flag lets only one pass run at a time. stopRunning clears
 * the running flag and wakes the interval wait on LOCK. A GET_CONFIG_FILES message zips format,
 * xref and data files and sends them to the server.
 */
package zeyt.mw.terms.macsema;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipOutputStream;

import zeyt.mw.DeviceListener;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.Message;

/**
 * MacSema Client that gets data from Terminal (Wand Data) and pass it to Hand
 * Punch server. Also send code files to device and tells devices to reload code.
 * It does it in a loop.
 */
public class MacSema implements Runnable, MWDevice, DeviceListener
{	
	/**
	 * Created and started by init; the run loop also ends when this thread is interrupted.
	 */
	protected Thread myThread;

    /**
     * Device info given to init. Its id is the lookup key for fresh info, and the object itself is
     * the fallback when the lookup finds nothing.
     */
    protected MWDeviceInfo cached_devInfo;
    
    public MWDeviceInfo getDevInfo()
    {
        // Re-reads the info from HandPunchMW on every call, so settings held there are picked up
        // each cycle. init must have run first, or cached_devInfo is null here.
        MWDeviceInfo _devInfo = this.hpMW.getMWDeviceInfo(this.cached_devInfo.getId());
        if ( _devInfo == null )
        {
        	_devInfo = this.cached_devInfo;
        }
        return _devInfo;
    }
    
	protected HandPunchMW 		hpMW = null;
	protected MWLogger 			mwLog = null;
	protected MWPreferences 	mwPrefs = null;
    
	/**
	 * Holds a placeholder until init replaces it with the device's zone. It is sent as the TZ
	 * value of every message.
	 */
	protected String myTZ = "ZZZ";
		
	/**
	 * Initializes the MacSema client and starts its service thread
	 * 
	 * @param _devInfo
	 *            Terminal Configuration
	 */
	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs)
	{
        this.cached_devInfo = _devInfo;
		this.hpMW 			= _hpMW;
		this.mwLog 			= _mwLog;
		this.mwPrefs 		= _mwPrefs;
		
		this.myTZ 			= _devInfo.getTimeZone();

		//**
		//** Make sure Time Zone is valid
		//**
		TimeZone tz = TimeZone.getTimeZone(this.myTZ);
		// TimeZone.getTimeZone returns GMT for an ID it does not know, so a GMT result for an ID
		// not starting with "GMT" means the ID was invalid. For example, a misspelled region ID is
		// rejected, while "GMT+2" passes. On rejection no thread is started.
		if ( tz == null || ( "GMT".equals(tz.getID()) && !this.myTZ.startsWith("GMT") ) )
		{
			this.error("","Invalid Time Zone: |" + this.myTZ + "|");
			return false;
		}
			
		//**
		//** Startup thread
		//**
		this.myThread = new Thread(this);
		// The id plus the start time in milliseconds tells threads apart when the same device is
		// initialised more than once.
		this.myThread.setName("MacSema: " + _devInfo.getId() + "." + System.currentTimeMillis());
		this.myThread.start();
		
		return true;
	}
	
    /**
     * Log message
     * 
     * @param msg
     *            Message
     */
	public void log(String extraId, String msg)
	{
		// A null or blank extraId adds nothing to the tag. Otherwise it is appended after a dash:
		// for a device named "Dock" and extraId "123", the tag is "MacSema-Dock-123".
		if ( extraId == null ){ extraId = ""; }
		if ( !MWUtils.isBlank(extraId) )
		{
			extraId = "-" + extraId;
		}
		MWDeviceInfo devInfo = this.getDevInfo();
		this.mwLog.log("MacSema-"+devInfo.getName()+extraId,msg);
	}
    /**
     * Log Error
     * 
     * @param msg
     *            Message
     */
	public void error(String extraId, String msg)
	{
		// Builds the tag the same way as log but writes to the error channel.
		if ( extraId == null ){ extraId = ""; }
		if ( !MWUtils.isBlank(extraId) )
		{
			extraId = "-" + extraId;
		}
		MWDeviceInfo devInfo = this.getDevInfo();
		this.mwLog.error("MacSema-"+devInfo.getName()+extraId,msg);
	}
    /**
     * Log Exception
     * 
     * @param msg
     *            Message
     * @param e
     *            Exception
     */
	public void error(String extraId, String msg, Exception e)
	{
		// Same tag rule, with the exception passed on to the logger.
		if ( extraId == null ){ extraId = ""; }
		if ( !MWUtils.isBlank(extraId) )
		{
			extraId = "-" + extraId;
		}
		MWDeviceInfo devInfo = this.getDevInfo();
		this.mwLog.error("MacSema-"+devInfo.getName()+extraId,msg,e);
	}
	
	/** 
	 * MacSema Client Service Thread
	 */
	public void run()
	{
		this.log("","Starting Service");

		// The loop stops after stopRunning clears bRunning or after an interrupt. The
		// InterruptedException handler below restores the interrupt flag so this condition sees
		// it.
		while ( this.bRunning && !myThread.isInterrupted() )
		{
			try
			{
				//**
				//** Get Device
				//**
				MWDeviceInfo devInfo = this.getDevInfo();

				//** 
				//** 1. Load and send & clear received Data files
				//**
                MacSemaEngine eng = MacSemaEngine.getMacSemaEngine(this.hpMW, devInfo);

                //**
                //** Process data files
                //**
			    this.processFiles(eng);

                //**
                //** issue commands
                //**
                eng.addCmd(eng.new Cmd_ReScanAll());
                eng.addCmd(eng.new Cmd_ReLoadCodeAll(this,false));
                
                // Called again every cycle. Engine events later reach event(), which may run
                // processFiles on a thread other than this one.
                eng.addListenerOnce(this);
			}
			catch ( Exception e )
			{
				// Any failure in the cycle is logged, and the loop still goes on to the restart
				// check and the wait, so one bad cycle does not end the service.
				this.error("","",e);
			}
			
			//**
			//** check if restart needed
			//**
			long now = System.currentTimeMillis();
			// The system restarts only after more than 23 hours of uptime, and only while the
			// local hour is 1. Example: a start at 02:30 reaches 23 hours at 01:30 the next day,
			// which falls in that hour, so the restart fires then.
			if ( now - HandPunchMW.getSystemStartTime() > 1000 * 60 * 60 * 23 )
			{
				Calendar calNow = new GregorianCalendar(TimeZone.getDefault());
				calNow.setTimeInMillis(now);
				if ( calNow.get(Calendar.HOUR_OF_DAY) == 1 )
				{
					this.hpMW.restartSystem();
				}
			}
			
			//**
			//** 3. Wait until next interval (approx. 1 min.)
			//**
			MWDeviceInfo devInfo = this.getDevInfo();
			try
			{
				synchronized (LOCK)
				{
					// The interval is in seconds and is re-read every cycle. The default of 61
					// gives a 61000 ms wait. Object.wait requires holding LOCK's monitor, which is
					// why this sits in the synchronized block.
					long checkInterval = devInfo.getValue("MACSEMA_CHECK_INTERVAL", 61) * 1000;
					// Returns early when stopRunning calls notify on LOCK.
					this.LOCK.wait(checkInterval);
				}
			}
			catch ( InterruptedException e ){ Thread.currentThread().interrupt(); }
			catch ( Exception e ){}
		}
		
		this.log("","Service Stopped");
	}
	
	/**
	 * Cleared by stopRunning; the loop exits after the current cycle finishes.
	 */
	boolean 	bRunning = true;
	/**
	 * Monitor shared by the run loop's interval wait and stopRunning's wake-up.
	 */
	protected Object LOCK = new Object();
	public void stopRunning()
	{
		this.log("","Stopping Service");
		this.bRunning = false;
		synchronized (this.LOCK)
		{
			// Without this notify, the run thread would sleep out the rest of its interval before
			// noticing the stop.
			this.LOCK.notify();
		}
	}
	
	/**
	 * Set while a pass is in progress. It is tested and set inside synchronized(this), so only one
	 * caller can claim it.
	 */
	boolean processingFiles = false;
	protected void processFiles(MacSemaEngine eng)
	{
        //**
        //** only allow one thread be in here at a time.
        //**
        synchronized (this)
        {
            // A second caller, either the run loop or an engine event, returns without doing
            // anything. Files it would have handled are picked up by a later pass.
            if ( this.processingFiles )
            {
                return;
            }
            this.processingFiles = true;
        }
        
        try
        {
            this._processFiles(eng);
        }
        finally
        {
            // Cleared in finally, so an exception in a pass does not block all later passes.
            this.processingFiles = false;
        }
        
	}
	protected void _processFiles(MacSemaEngine eng)
	{
        //**
		//** Get Device
		//**
		MWDeviceInfo devInfo = this.getDevInfo();

        this.getDevInfo().setLastTimeConnectedToTerminal(System.currentTimeMillis());
		
	    File dataDir = eng.getDataDir();
	    File dataDoneDir = new File(dataDir,"done");
	    // The "done" directory is created up front so renameTo has a target later.
	    dataDoneDir.mkdirs();

	    // Both flags are true, so every file is sent whole and then again line by line.
	    boolean bSendFile 	= true;
	    boolean bSendRecords = true;
	    
	    //**
	    //** 2. Load and Send Data Files
	    //**
	    File[] files = eng.getDataFiles();
	    for ( int i=0; i<files.length; i++ )
	    {
	        File file = files[i];
	        
	        //**
	        //** read file name and get Wand Serial Number
	        //**
	        String fileName = file.getName();
	        // The serial number comes from the file-name part that starts with "sn". For example,
	        // "data_sn12345_a.txt" gives "12345". If several parts match, the last one wins; if
	        // none match, the serial number stays empty.
	        String[] fileNameParts = MWUtils.splitString(fileName,"_");
	        String serialNum = "";
	        for ( int j=0; j<fileNameParts.length; j++ )
	        {
	            if ( fileNameParts[j].startsWith("sn") )
	            {
	                serialNum = fileNameParts[j].substring(2);
	            }
	        }
	        
	        boolean error = false;
	        boolean didSendFile = false;
	        
	        //**
	        //** Send Entire File
	        //**
	        if ( bSendFile )
	        {
	            //**
	            //** create message based on file data
	            //**
	            Message msg = new Message(this.hpMW,"MACSEMA_DATA_FILE");
	            msg.addValue("DevSN",serialNum + "");
	            msg.addValue("TZ",this.myTZ);
	            
	            msg.addValue("DevType",devInfo.getType() + "");
	            msg.addValue("TerminalId",devInfo.getId() + "");
	            
	            // The entire file content goes into one message along with the file name.
	            byte[] data = MWUtils.getBytes(file);
	            msg.addValue("File",data);
	            msg.addValue("FileName",fileName);
	            
	            //**
	            //** send file
	            //**
	            this.hpMW.sendMessage(msg);
	            
	            // Marks the file as eligible to be moved to "done".
	            didSendFile = true;
	        }
	        
	        //**
	        //** Send Records Individually
	        //**
	        if ( bSendRecords )
	        {
	            //**	            
	            //** iterate through data an create messages for each group
	            //**
	            FileReader fr = null;
	            try
	            {
	                //**
	                //** get cc tree number
	                //**
	                int ccTreeIndx = devInfo.getValue("MACSEMA_CC_TYPE",2) - 1;
	                
	                fr = new FileReader(file);
	                BufferedReader br = new BufferedReader(fr);
	                String sLine = null;
                    while (   ((sLine = br.readLine()) != null)
                            )
                    {
                        // Lines are tab-separated, and column 0 is not used. A missing column
                        // becomes null. Concatenating with "" turns that null into the text "null"
                        // for most fields, but Cost1 is passed on unchanged.
                        String[] record = MWUtils.splitString(sLine,"\t");
                        
                        String sDate     = ( record.length <= 1 ? null : record[1] );
                        String sTime     = ( record.length <= 2 ? null : record[2] );
                        String sWandId   = ( record.length <= 3 ? null : record[3] );
                        String sMsgId    = ( record.length <= 4 ? null : record[4] );
                        String sCost1    = ( record.length <= 5 ? null : record[5] );
                        String sPunchType= ( record.length <= 6 ? null : record[6] );
                        String sBadgeId  = ( record.length <= 7 ? null : record[7] );
    
                        Message msg = new Message(this.hpMW,"DATA");
                        
                        //**
                        //** Badge Id & Wand Id
                        //**
                        msg.addValue("BadgeId",sBadgeId + "");
                        msg.addValue("DevID",sWandId + "");
                        
                        //**
                        //** Device Serial Number
                        //**
                        msg.addValue("DevSN",serialNum + "");
                        
                        //**
                        //** Time Date
                        //**
                        msg.addValue("PunchDate",sDate + "");
                        msg.addValue("PunchTime",sTime + "");
                        msg.addValue("PunchType",sPunchType + "");
                        
                        msg.addValue("TZ",this.myTZ);
                        
                        //**
                        //** Device Type, Terminal Id, etc
                        //**
                        msg.addValue("DevType",devInfo.getType() + "");
                        msg.addValue("DevTypeName","MacSema");
                        msg.addValue("TerminalId",devInfo.getId() + "");
                        
                        msg.addValue("Cost1",sCost1);
                        msg.addValue("CostTreeIndex",ccTreeIndx + "");
                        
                        // The raw line and the file name go along with every record.
                        msg.addValue("Line",sLine);
                        msg.addValue("FileName",fileName);
	                    
                        //**
                        //** send message
                        //**
                        this.hpMW.sendMessage(msg);
                    }
                    br.close();
	            }
	            catch ( Exception e )
	            {
	            	// A read or send failure marks the file as failed. It stays in the data
	            	// directory, and on the next pass both the whole-file message and the record
	            	// messages are sent again.
	            	this.error(serialNum,"",e);
                    error = true;
	            }
	            // Closes the reader on both success and failure paths; any exception from close is
	            // ignored.
	            if ( fr != null )
	            {
	                try {fr.close();}catch(Exception ee){}
	            }
                // Set even after a failure, but the error flag still stops the move.
                didSendFile = true;
	        }
	        
	        //**
	        //** move file to ".../done/" directory
	        //**
	        if ( didSendFile && !error )
	        {
                try
                {
                    // The millisecond prefix keeps names distinct in "done" when the same file
                    // name arrives again. For example, "x.txt" becomes "1700000000000_x.txt".
                    String newFileName = System.currentTimeMillis() + "_" + file.getName();
                    File newFile = new File(dataDoneDir, newFileName);
                    // renameTo reports failure by returning false rather than throwing. The file
                    // then stays put and is re-sent on the next pass.
                    boolean b = file.renameTo(newFile);
                    if (!b)
                    {
                    	this.error(serialNum,"Failed to rename file " + newFile);
                    }
                }
                catch (Exception e)
                {
                	this.error(serialNum,"",e);
                }
	        }
	        
	    }
	}

    /**
     * Handle a message for this device. GET_CONFIG_FILES sends the zipped
     * log and data files to the server.
     * 
     * @param messageType
     *            Message type
     * @param data
     *            Message data
     * @return always null
     */
    public Object sendMessage(String messageType, String data)
    {
        // Never reassigned, so callers always receive null.
        Object objToRet = null;
        
        this.log("","Sending Synel Message: " + messageType);
        
        try
        {
            
            //**
            //** GET_CONFIG_FILES
            //**
            if ( "GET_CONFIG_FILES".equals(messageType) )
            {
                // Any other message type is only logged.
                this.sendConfig();
            }
            
            this.log("","Synel Message SENT: " + messageType);
        }
        catch (Exception ex)
        {
            this.error("","Could not send message: " + messageType,ex);
        }
        return objToRet;
    }

    /**
     * Zip of Log File
     * 
     * @return File
     */
    public synchronized File createZip()
    {
        // The zip is written to the working directory as "Logs<millis>.zip". Because the method is
        // synchronized, calls on the same object run one at a time.
        File zipFile = new File("Logs" + System.currentTimeMillis() + ".zip");
        ZipOutputStream zos = null;
        try
        {
            zos = new ZipOutputStream(new FileOutputStream(zipFile.getAbsolutePath()));
            
            //**
            //** logs
            //**
            File[] listOfFiles = new File(".").listFiles();
            for ( int i = 0; listOfFiles != null && i < listOfFiles.length; i++)
            {
                File f = listOfFiles[i];
                // Only regular files ending in .fmt or .xrf, matched case-insensitively, are taken
                // from the working directory.
                if (    f.isFile()
                     && ( f.getName().toLowerCase().endsWith(".fmt") || f.getName().toLowerCase().endsWith(".xrf") )
                   )
                {
                    this.log("","Adding To Zip: " + f.getName());
                    MWUtils.zipFile(f,zos);
                }
            }

            //**
            //** Get Device
            //**
            MWDeviceInfo devInfo = this.getDevInfo();
            MacSemaEngine eng = MacSemaEngine.getMacSemaEngine(this.hpMW, devInfo);

            //**
            //** data files
            //**
            File dataDir = eng.getDataDir();
            // If the directory cannot be listed, listFiles returns null. The exception from
            // files.length then goes to the catch below, which deletes the partial zip and returns
            // null.
            File[] files = dataDir.listFiles();
            this.log("","List " + dataDir.getAbsolutePath() + " " + files.length + " files");
            for ( int i=0; i<files.length; i++ )
            {
                File f = files[i];
                if ( !f.isDirectory() && f.canRead() )
                {
                    this.log("","Adding To Zip: " + f.getName());
                    MWUtils.zipFile(f,zos);
                }
            }
            
            //**
            //** data done files of the last 7 days
            //**
            File dataDoneDir = new File(dataDir,"done");
            File[] files1 = dataDoneDir.listFiles();
            this.log("","List " + dataDoneDir.getAbsolutePath() + " " + files1.length + " files");
            // Seven days is 604,800,000 ms. Done files modified at or after this cutoff are
            // included.
            long lastModifiedAfter = System.currentTimeMillis() - 1000l * 60 * 60 * 24 * 7;
            for ( int i=0; i<files1.length; i++ )
            {
                File f = files1[i];
                if ( !f.isDirectory() && f.canRead() )
                {
                    if ( f.lastModified() >= lastModifiedAfter )
                    {
                        this.log("","Adding To Zip: " + f.getName());
                        MWUtils.zipFile(f,zos);
                    }
                }
            }
            
            // Closing writes the zip's final structure; the file is only complete after this call.
            zos.close();
        }
        catch (Exception e)
        {
            this.error("Logger","General Exception", e);
            if ( zos != null )
            {
                try {zos.close();}catch(Exception ee){}
            }
            // The partial zip is removed, and the null return makes sendConfig stop.
            zipFile.delete();
            return null;
        }
        return zipFile;
    }

    /**
     * Send Configuration (Backup) To Server
     */
    protected void sendConfig()
    {

        //**
        //** Create Zip File
        //**
        File f = this.createZip();
        if (f == null)
        {
            return;
        }

        //**
        //** To Large Check
        //**
        if (f.length() / 1024 > 15000)
        {
            this.mwLog.error("MW","Log File Size To Large (" + f.length() + ")");
            Message m = new Message(hpMW,"LOG_FILE_TO_LARGE");
            hpMW.sendMessage(m);
            f.delete();
            return;
        }

        //**
        //** Get Bytes
        //**
        byte[] data = MWUtils.getBytes(f);
        // The zip is deleted right after reading and before the null check, so it never stays on
        // disk.
        f.delete();
        if ( data == null )
        {
            this.mwLog.error("MW","Could Not Get Hex");
            Message m = new Message(hpMW,"LOG_FILE_CURRUPTED");
            hpMW.sendMessage(m);
            return;
        }

        //**
        //** Packet To Send To The Server
        //**
        Message m = new Message(hpMW,"HERE_IS_LOG_FILE");
        m.addValue("LogFile",data);
        hpMW.sendMessage(m);
    }

    
    
    public void event(String type, Object _param)
    {
        // The cast runs for every event type, so any event parameter that is not a Map (or null)
        // throws here.
        Map param = (Map) _param;
        //**
        //** readWandData
        //**
        if ( "readWandData".equals(type) )
        {
            MacSemaEngine eng = (MacSemaEngine) param.get("MacSemaEngine");
            // Runs on the thread that raised the event. If the run loop is already in a pass, the
            // processingFiles guard makes this call return immediately.
            this.processFiles(eng);
        }
    }
    
}
