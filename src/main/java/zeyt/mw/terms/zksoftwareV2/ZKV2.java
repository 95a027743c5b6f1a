/*
 * Drives one networked time clock through a single ZKPunch connection on its own thread: init
 * checks the time zone, builds the connection and starts run(), which polls the device, forwards
 * operation logs as account backups and attendance logs as DATA messages, then clears what it
 * forwarded. When a poll forwards nothing, the loop pushes changed settings and employees, resyncs
 * the clock every five minutes and takes a status report and user backup once a night. sendMessage
 * runs on-demand commands over the same connection. lastSentSettings and lastEmpsUploaded record
 * the last successful pushes, bDoUpdate gates pushes by configured update times, and bRunning with
 * bServiceStoped coordinate shutdown with stopRunning.
 */
package zeyt.mw.terms.zksoftwareV2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import zeyt.mw.Account;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.Message;

public class ZKV2 implements Runnable, MWDevice
{
	/**
	 * Runs run(); stopRunning interrupts it.
	 */
	protected Thread myThread;
	/**
	 * Device info handed to init; getDevInfo falls back to it when hpMW no longer returns info for
	 * its id.
	 */
	protected MWDeviceInfo cached_devInfo;
	
	// no caching allowed!
	@Override
	public MWDeviceInfo	getDevInfo()
	{
		// Looked up by id on every call so settings changed through hpMW reach later reads;
		// cached_devInfo must already be set by init, since its id is read here.
		MWDeviceInfo _devInfo=hpMW.getMWDeviceInfo(cached_devInfo.getId());
		// just in case it has been deleted
		if (_devInfo==null) _devInfo=cached_devInfo;
		return _devInfo;
	}

	protected HandPunchMW	hpMW			=null;	
	protected MWLogger		mwLog			=null;
	protected MWPreferences	mwPrefs			=null;
	/**
	 * Time zone id from the device info, used for clock sync, punch messages, the nightly window
	 * and update times; "ZZZ" only until init runs.
	 */
	protected String		myTZ			="ZZZ";
    	
    /**
     * One connection shared by the polling thread and sendMessage.
     */
    protected ZKPunch zkClock;

    // first call to enable stuff
    @Override
    public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs)
    {
    	// Stored before anything is logged, because log and error reach mwLog and the device name
    	// through hpMW and cached_devInfo.
    	cached_devInfo=_devInfo;
    	hpMW=_hpMW;
    	mwLog=_mwLog;
    	mwPrefs=_mwPrefs;
    	
        myTZ=_devInfo.getTimeZone();
        TimeZone tz = TimeZone.getTimeZone(myTZ);
        // TimeZone.getTimeZone returns GMT rather than null for an unknown id, so a GMT result for
        // an id that does not start with "GMT" means the id was not recognized: a misspelt region
        // id resolves to GMT and is rejected, while "GMT+2" is accepted.
        if (tz==null || ("GMT".equals(tz.getID()) && !myTZ.startsWith("GMT")))
        {
       		error("Invalid Time Zone: |"+myTZ+"|");
            return false;
        }

        // Missing ports default to 4370 remote and 4371 local; a missing IP becomes an empty
        // string.
        zkClock = new ZKPunch(hpMW, _devInfo.getValue("ZK_IP", ""), _devInfo.getValue("ZK_PORT_REMOTE", 4370), _devInfo.getValue("ZK_PORT_LOCAL", 4371));
        log("IP: "+_devInfo.getValue("ZK_IP", ""));
        log("PORT_REMOTE: "+_devInfo.getValue("ZK_PORT_REMOTE", ""));
        log("PORT_LOCAL: "+_devInfo.getValue("ZK_PORT_LOCAL", ""));

        // The thread starts only after zkClock exists, since run() uses it right away.
        myThread=new Thread(this);
        myThread.setName("ZK: "+_devInfo.getId());
        myThread.start();
        return true;
    }

    public void debug(String msg)
    {
        if (hpMW.isDebug()) log(msg);
    }

    public void log(String msg)
    {
    	mwLog.log("ZK-"+getDevInfo().getName(), msg);
    }

    public void error(String msg)
    {
    	mwLog.error("ZK-"+getDevInfo().getName(), msg);
    }

    public void error(String msg, Exception e)
    {
    	mwLog.error("ZK-"+getDevInfo().getName(), msg, e);
    }

    /**
     * Snapshot from getDevSettings of the last successful uploadSettings; null forces the next
     * check to report new settings.
     */
    String lastSentSettings=null;
    /**
     * True whenever the current snapshot differs from lastSentSettings, including when nothing has
     * been sent yet.
     */
    protected boolean hasNewSettings()
    {
    	// The compared string holds ZK_VOICE_ON, ZK_PROMPT_IN_OUT, ZK_CC_ENABLED and the fixed date format.
    	if (MWUtils.equals(getDevSettings(), lastSentSettings)) return false;
    	return true;
    }

    /**
     * Wall-clock time in ms of the last successful uploadEmployees; -1 means never, or that the
     * last attempt failed or threw.
     */
    protected long lastEmpsUploaded=-1;
    protected boolean hasNewEmpInfo()
    {
    	// never
    	if (lastEmpsUploaded==-1) return true;

    	// An account counts as changed when updated after the last upload, e.g. updated at 1000
    	// after an upload at 900; accounts not yet loaded are requested through needAccount but do
    	// not count as changes.
    	long[] aIds=getDevInfo().getAccounts();
    	if (aIds==null) return false;
    	
        for(int i=0;i<aIds.length;i++)
        {
        	Account a=hpMW.getAccounts().getAccount(aIds[i]);
        	if (a==null)
        	{
        		hpMW.needAccount(aIds[i]);
        	}
        	else
            {
        		if (a.getLastUpdated()>lastEmpsUploaded) return true;
            }
        }

    	return false;
    }


    /**
     * Runs an OS command and returns its standard output, one '\n' per line read; a failure is
     * logged and whatever was read so far is returned, possibly empty.
     */
    protected String doCMD(String cmd)
    {
    	StringBuffer outputSB=new StringBuffer();
    	Process p=null;
    	BufferedReader r=null;
    	try
    	{

    		// Runtime.exec(String) splits the command on whitespace, so the target address is
    		// passed as a separate argument.
    		p=Runtime.getRuntime().exec(cmd);
            r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String l="";
            
            
            while ((l=r.readLine())!=null)
            {
        		outputSB.append(l).append('\n');
            }
    	}
    	catch (Exception e)
    	{
    		error("", e);
    	}
    	finally
    	{
    		// Reader and the process streams are closed and the process destroyed whether or not
    		// reading succeeded.
    		try { if (r!=null) r.close(); } catch (IOException e) {}
    		if (p!=null)
    		{
    			try { p.getErrorStream().close(); p.getOutputStream().close(); } catch (IOException e) {}
    			p.destroy();
    		}
    	}
        
       	return outputSB.toString();
    }
    
    protected void deleteUsers() throws Exception
    {
    	// Deletes every user the device reports, one call per device id; a null read deletes
    	// nothing.
    	List<UserRecord> allUsers=zkClock.queryUsers();
    	if (allUsers==null) return;
    	for(int i=0;i<allUsers.size();i++)
    	{
    		UserRecord ur=allUsers.get(i);
    		zkClock.deleteUser(ur.getIdOnDevice());
    	}
    }

    protected List<String[]> getStatus() throws Exception
    {
    	// Each row is a label/value pair; the rows are logged as one block and also returned to
    	// the caller.
    	List<String[]> ret=new ArrayList<String[]>();
        ret.add(new String[] {"Version", zkClock.getVersion()});

        ret.add(new String[] {"Device Time", zkClock.getTime()});
        ret.add(new String[] {"Serial #", zkClock.getOption("~SerialNumber")});
        ret.add(new String[] {"Voice Enabled", zkClock.getOption("VoiceOn")});
        ret.add(new String[] {"Prompt In/Out Enabled", zkClock.getOption("~MustChoiceInOut")});
        ret.add(new String[] {"Change CC Enabled", zkClock.getOption("WorkCode")});
        // A missing or unparsable IdleMinute parses to 0 and is shown as "Never".
        int idleTime=MWUtils.parseInt(zkClock.getOption("IdleMinute"), 0);
        ret.add(new String[] {"Idle In", idleTime==0?"Never":String.valueOf(idleTime)});

                        
        int[] counters=zkClock.getDeviceCounters();
        // Counter rows appear only when counters could be read; fingerprint rows also depend on
        // doesSupportFingerPrints.
        if (counters!=null)
        {
	        ret.add(new String[] {"# Of Punches", String.valueOf(counters[ZKPunch.DEVICE_COUNTER_PUNCHES])});
	        ret.add(new String[] {"# Of Employees", String.valueOf(counters[ZKPunch.DEVICE_COUNTER_USERS])});
	        if (doesSupportFingerPrints()) ret.add(new String[] {"# Of Finger Prints", String.valueOf(counters[ZKPunch.DEVICE_COUNTER_NUM_FINGER_PRINTS])});
	        ret.add(new String[] {"# Of Attention Logs", String.valueOf(counters[ZKPunch.DEVICE_COUNTER_NUM_SUPER_LOG])});
	        ret.add(new String[] {"Max # Of Employees", String.valueOf(counters[ZKPunch.DEVICE_COUNTER_CAPACITY_USER])});
	        ret.add(new String[] {"Max # Of Punches", String.valueOf(counters[ZKPunch.DEVICE_COUNTER_CAPACITY_LOG])});
	        if (doesSupportFingerPrints()) ret.add(new String[] {"Max # Of Finger Prints", String.valueOf(counters[ZKPunch.DEVICE_COUNTER_CAPACITY_FINGER_PRINT])});
	        ret.add(new String[] {"# Of Admins", String.valueOf(counters[ZKPunch.DEVICE_COUNTER_NUMBER_OF_ADMINS])});
	        ret.add(new String[] {"# Of Password", String.valueOf(counters[ZKPunch.DEVICE_COUNTER_NUMBER_OF_PASSWORD])});
        }
        
        StringBuffer sb=new StringBuffer(200);
        sb.append("\nZK Status ("+getDevInfo().getName()+")\n");
    	for(int i=0;i<ret.size();i++)
    	{
    		String[] s=ret.get(i);
    		sb.append(s[0]).append(": ").append(s[1]).append('\n');
    	}
    	
    	log(sb.toString());
        return ret;
    }
    
    /**
     * Set true before each upload command in sendMessage and back to false when that command
     * returns normally.
     */
    protected boolean bREPROGRAMMING=false;
    @Override
    public Object sendMessage(String messageType, String data)
    {
    	// Dispatches on messageType; an unknown type only opens the session and logs it as sent.
    	// Only QUERY_USERS (a user list) and GET_STATUS (status rows) return a value; any
    	// exception is logged and null is returned.
    	MWDeviceInfo devInfo=getDevInfo();
    	Object objToRet=null;
    	
    	log("Sending ZK Message: "+messageType);
		try
		{
			// Every message first asks for a session; the result is not checked before the command
			// runs.
			zkClock.getSession();

			if ("SYNC_TIME".equals(messageType))
			{
		      	zkClock.hereIsTime(myTZ);
			}
			else if ("PING".equals(messageType))
			{
				// PING and TRACERT run the OS command against the configured IP and log its
				// output.
				String s="ping "+devInfo.getValue("ZK_IP", "");
	    	    log(s);
	    		log(doCMD(s));
			}
			else if ("TRACERT".equals(messageType))
			{
				String s="tracert "+devInfo.getValue("ZK_IP", "");
	    	    log(s);
	    		log(doCMD(s));
			}
			else if ("QUERY_USERS".equals(messageType))
			{
				objToRet=zkClock.queryUsers();
			}
			else if ("BACKUP_USERS".equals(messageType))
			{
				backupAllUsers();
			}
			else if ("QUERY_OPS".equals(messageType))
			{
				zkClock.queryOps();
			}
			else if ("DELETE_USER".equals(messageType))
			{
				// data holds the device id; non-numeric data becomes -1.
				zkClock.deleteUser(MWUtils.parseInt(data, -1));
			}
			else if ("CLEAR_ALL_USERS".equals(messageType))
			{
				deleteUsers();
			}
			else if ("QUERY_PUNCHES".equals(messageType))
			{
				zkClock.queryAttentionLogs(true);
			}
			else if ("GET_STATUS".equals(messageType))
			{
				objToRet=getStatus();
			}
			else if ("RESTART".equals(messageType))
			{
				zkClock.restartDevice();
			}
			else if ("CANCEL_CAPTURE".equals(messageType))
			{
				zkClock.cancelCapture();
			}
			else if ("REFRESH_DATA".equals(messageType))
			{
				zkClock.refreshOptions();
				zkClock.refreshData();
			}
			else if ("UPLOAD_EMPLOYEES".equals(messageType))
			{
				bREPROGRAMMING=true;
				uploadEmployees();
				bREPROGRAMMING=false;
			}
			else if ("UPLOAD_EMPLOYEE".equals(messageType))
			{
				bREPROGRAMMING=true;
				uploadEmployee(data);
				bREPROGRAMMING=false;
			}
			else if ("UPLOAD_SETTINGS".equals(messageType))
			{
				bREPROGRAMMING=true;
				uploadSettings();
				bREPROGRAMMING=false;
			}
			else if ("REMOVE_FINGERS".equals(messageType))
			{
				// This deletes the whole device user holding the badge. The stored
				// templates are blanked in the local account.
				List<UserRecord> allUsers=zkClock.queryUsers();
				// data holds a badge id; the device user holding it is found by badge, -1 when
				// absent or when users could not be read.
				int idOnDevice=(allUsers==null)?-1:getIdOnDevice(allUsers, null, data);
				if (idOnDevice!=-1) zkClock.deleteUser(idOnDevice);
				// delete from account
				Account a=hpMW.getAccounts().findAccountByBadgeId(data);
				if (a!=null)
				{
					// Templates are blanked and saved, so later uploads of this account send no
					// fingerprints.
					a.addValue("ZKFingerPrints", "");
					a.saveToFile();
					log("Removed Fingers From MW: "+a.getValue("ZKFingerPrints"));
				}
			}
			
    	    log("ZK Message SENT: "+messageType);
		}
		catch (Exception e)
		{
			error("Could not send message: "+messageType, e);
		}
		
		return objToRet;
    }

    /**
     * Builds a comparison key only, never sent: voice on, prompt off and cost codes on gives
     * "VoiceOn=1&PromptInOut=0&WorkCode=1&DateFmt=4".
     */
    protected String getDevSettings()
    {
    	MWDeviceInfo devInfo=getDevInfo();
    	StringBuffer sb=new StringBuffer();
    	sb.append("VoiceOn=").append(devInfo.getValue("ZK_VOICE_ON", true)?1:0);
    	sb.append("&PromptInOut=").append(devInfo.getValue("ZK_PROMPT_IN_OUT", false)?1:0);
    	sb.append("&WorkCode=").append(devInfo.getValue("ZK_CC_ENABLED", false)?1:0);

    	// YYYY/MM/DD
    	sb.append("&DateFmt=4");
    	
    	return sb.toString();
    }
    
    protected boolean uploadSettings() throws Exception
    {
    	// Cleared first so a failed or throwing upload leaves it null and hasNewSettings reports
    	// true on the next check.
    	lastSentSettings=null;
    	boolean bUpOK=_uploadSettings();
    	if (bUpOK) lastSentSettings=getDevSettings();
    	return bUpOK;
    }
    
	/**
	 * Finds HandPunchMW.class at the class-path root through the class loader and returns
	 * resources/ZKLanguage.txt two directories above it; File(URI) accepts only file: URIs, so the
	 * class must be loaded from a plain directory.
	 */
	public File getLanguage()
	{
		URL u=this.getClass().getClassLoader().getResource("HandPunchMW.class");
		File f=new File(URI.create(u.toString()));

		File rootDir=new File(f.getParentFile().getParentFile(), "resources");
		return new File(rootDir, "ZKLanguage.txt");
	}

	protected String lastLanguageDigest="";

   /**
    * Each option is read from the device and written only when it differs; the first failed write
    * returns false and leaves later options unsent. ZK_PROMPT_IN_OUT drives three options,
    * ZK_CC_ENABLED two.
    */
   protected boolean _uploadSettings() throws Exception
   {
	   MWDeviceInfo devInfo=getDevInfo();
   		String oldOp;
		String newOp;
		
		oldOp=zkClock.getOption("VoiceOn");
		newOp=(devInfo.getValue("ZK_VOICE_ON", true)?1:0)+"";
		if (MWUtils.equals(oldOp, newOp)==false)
		{
			// The empty branch means success, so the next option is checked.
			if (zkClock.setOption("VoiceOn="+newOp)) ;
			else return false;
		}

		oldOp=zkClock.getOption("~ShowState");
		newOp=(devInfo.getValue("ZK_PROMPT_IN_OUT", false)?1:0)+"";
		if (MWUtils.equals(oldOp, newOp)==false)
		{
			if (zkClock.setOption("~ShowState="+newOp)) ;
			else return false;
		}

		oldOp=zkClock.getOption("ShowCheckIn");
		newOp=(devInfo.getValue("ZK_PROMPT_IN_OUT", false)?1:0)+"";
		if (MWUtils.equals(oldOp, newOp)==false)
		{
			if (zkClock.setOption("ShowCheckIn="+newOp)) ;
			else return false;
		}

		oldOp=zkClock.getOption("~MustChoiceInOut");
		newOp=(devInfo.getValue("ZK_PROMPT_IN_OUT", false)?1:0)+"";
		if (MWUtils.equals(oldOp, newOp)==false)
		{
			if (zkClock.setOption("~MustChoiceInOut="+newOp)) ;
			else return false;
		}

		oldOp=zkClock.getOption("WorkCode");
		newOp=(devInfo.getValue("ZK_CC_ENABLED", false)?1:0)+"";
		if (MWUtils.equals(oldOp, newOp)==false)
		{
			if (zkClock.setOption("WorkCode="+newOp)) ;
			else return false;
		}

		oldOp=zkClock.getOption("~WCFO");
		newOp=(devInfo.getValue("ZK_CC_ENABLED", false)?1:0)+"";
		if (MWUtils.equals(oldOp, newOp)==false)
		{
			// A failed ~WCFO write does not stop the sequence.
			zkClock.setOption("~WCFO="+newOp);
		}
		
		// Write Punches In this Format: yyyy/MM/dd HH:mm:ss
		oldOp=zkClock.getOption("~ExtendFmt");
		// ExtendFmt, DtFmt and AttState are set to fixed values whatever the device info holds.
		newOp="1";
		if (MWUtils.equals(oldOp, newOp)==false)
		{
			if (zkClock.setOption("~ExtendFmt=1")) ;
			else return false;
		}

		// Pickup Date in this format: YYYY/MM/DD
		oldOp=zkClock.getOption("DtFmt");
		newOp="4";
		if (MWUtils.equals(oldOp, newOp)==false)
		{
			if (zkClock.setOption("DtFmt=4")) ;
			else return false;
		}
		
		oldOp=zkClock.getOption("AttState");
		newOp="0";
		if (MWUtils.equals(oldOp, newOp)==false)
		{
			if (zkClock.setOption("AttState="+newOp)) ;
			else return false;
		}

		// Both refreshes run even when no option changed, and either failing fails the whole
		// upload.
		if (zkClock.refreshData()==false) return false;
		if (zkClock.refreshOptions()==false) return false;
		return true;
	
    }

    protected boolean uploadEmployees() throws Exception
    {
    	// Same pattern as uploadSettings: cleared first, set only on success, so a failure makes
    	// hasNewEmpInfo return true again.
    	lastEmpsUploaded=-1;
    	boolean bUpOK=_uploadEmployees();
    	if (bUpOK) lastEmpsUploaded=System.currentTimeMillis();
    	return bUpOK;
    }

    protected boolean uploadEmployee(String badgeId) throws Exception
    {
    	// Works only when some account holds this badge; returns false when none does or the
    	// device users cannot be read.
    	Account a=hpMW.getAccounts().findAccountByBadgeId(badgeId);
    	if (a!=null)
    	{
    		// Read All Users
			List<UserRecord> allUsersOnZK=zkClock.queryUsers();

			if (allUsersOnZK==null)
			{
				error("Could Not Read Users From Device: Cancel Upload");
				return false;
			}
    		
			// Ids already used on the device, so a new user gets a free one.
			Set<Integer> idsOnDevice=new HashSet<Integer>();
        	for(int i=0;i<allUsersOnZK.size();i++)
    		{
        		UserRecord oldUR=allUsersOnZK.get(i);
        		idsOnDevice.add(new Integer(oldUR.getIdOnDevice()));
       		}

        	return uploadEmployee(allUsersOnZK, idsOnDevice, a, badgeId, hpMW.isDebug());
    	}
    	return false;
    }

    /**
     * Returns the id of the first device user whose badge equals badgeId, else -1; badgeId must
     * not be null.
     */
    protected int getIdOnDevice(List<UserRecord> allUsers, Account a, String badgeId)
    {
    	for(int i=0;i<allUsers.size();i++)
		{
    		UserRecord oldUR=allUsers.get(i);
    		if (badgeId.equals(oldUR.getBadgeId())) return oldUR.getIdOnDevice();
   		}
    	return -1;
    }

    /**
     * Lowest id from 1 to 9999 not in the set, e.g. {1, 2, 4} gives 3; -1 when all are taken.
     */
    protected int getAvailableIdOnDevice(Set<Integer> idsOnDevice)
    {
        for (int i=1;i<10000;i++)
        {
    		if (idsOnDevice.contains(new Integer(i))==false)
    		{
    			return i;
    		}
        }
        return -1;

    }

    
    protected boolean uploadEmployee(List<UserRecord> allUsers, Set<Integer> idsOnDevice, Account a, String badge, boolean bDebug) throws Exception
    {
		boolean bOK;
		// Templates are stored as "finger=hexTemplate" pairs joined by '&', the form backupUser
		// writes, e.g. two fingers give "0=AB12&6=CD34".
		String[] fps=MWUtils.splitString(a.getValue("ZKFingerPrints"),"&");
		// Missing or unparsable password or card values become -1, which counts as absent in the
		// check below.
		int password=MWUtils.parseInt(a.getValue("ZKPassword"), -1);
		long cardNum=MWUtils.parseLong(a.getValue("ZKCardNum"), -1L);

		// An account with no fingerprints, no positive password and no positive card is removed
		// from the device by the id holding its badge, if any, and this counts as success.
		if (fps.length==0 && password<=0 && cardNum<=0)
		{
			int oldIdOnDevice=getIdOnDevice(allUsers, a, badge);
			if (oldIdOnDevice!=-1) zkClock.deleteUser(oldIdOnDevice);
			return true;
		}

		// The last name is trimmed, cleaned and cut or padded to exactly 8 characters, e.g.
		// "Garcia" becomes "Garcia" plus two spaces and "Richardson" becomes "Richards".
		String empName=a.getLastName();
		if (MWUtils.isBlank(empName))
		{
			empName="";
		}
		
		empName=empName.trim();
		empName=MWUtils.removeInvalidChars(empName);
		
		// Trim or Pad name to 8
		if (empName.length()>8) empName=empName.substring(0,8);
		else if (empName.length()<8) empName=MWUtils.rightPad(empName, 8, ' ');
		
		// send to device
		UserRecord ur=new UserRecord();
		// An id already holding this badge is reused; otherwise the lowest free id is taken and
		// added to idsOnDevice so later uploads in the same batch skip it.
		int idOnDevice=getIdOnDevice(allUsers, a, badge);
		if (idOnDevice==-1)
		{
			// is available?
			idOnDevice=getAvailableIdOnDevice(idsOnDevice);
		}
		idsOnDevice.add(new Integer(idOnDevice));

		ur.setIdOnDevice(idOnDevice);
		ur.setBadgeId(badge);
		ur.setName(empName);
		ur.setCardNum(cardNum);
		// The raw ZKPassword text is sent, while the parsed value above only decides whether a
		// password exists.
		ur.setPassword(a.getValue("ZKPassword"));
		int securityLevel=MWUtils.parseInt(a.getValue("ZKAuthority"), -1);
		// Authority is set only when ZKAuthority parses; otherwise the record keeps its default.
		if (securityLevel!=-1) ur.setSecurityLevel(securityLevel);

		// see if useridInfo is the same, the update it
		boolean bFoundSameUser=false;
		// updateUser is skipped when any device record matches this one per isSameInfo, avoiding a
		// needless write.
		if (allUsers!=null)
		{
	    	for(int i=0;i<allUsers.size();i++)
			{
	    		UserRecord oldUR=allUsers.get(i);
	    		if (oldUR.isSameInfo(ur))
	    		{
	    			bFoundSameUser=true;
	    			break;
	    		}
	    	}
		}
    	
		if (bFoundSameUser==false)
		{
    		if (bDebug) log("Sending User: "+ur.toString());
			bOK=zkClock.updateUser(ur);
			if (bOK==false)
			{
	    		if (bDebug) log("Failed to updateUser: "+a.getId());
				return false;
			}
			else
			{
				// An id of 0 or below, e.g. -1 when no free id was found, is only logged;
				// processing goes on to fingerprints.
				if (ur.getIdOnDevice()<=0)
				{
					log("Failed to updateUser Badge<=0): "+a.getId());
				}
				else
				{
		    		if (bDebug) log("Done updateUser: "+a.getId());
				}
			}
		}
		
		// send fingerprints
		bOK=true;
		if (doesSupportFingerPrints())
		{
			// Templates already stored for this id, so identical ones are not sent again.
			List<FingerPrint> fPrints=zkClock.getUserFingerPrints(ur.getIdOnDevice());


			for(int i=0;i<fps.length;i++)
			{
				String[] fp=MWUtils.splitString(fps[i],"=");
				int fingerNum=MWUtils.parseInt(fp[0], 0);
				String template=fp[1];
				

				// see if its on device correctly, if so ignore
				boolean bUpload=true;
				// Only the first device template with the same finger number is compared; if its
				// hex text equals the stored text the upload is skipped.
				for(int j=0;fPrints!=null && j<fPrints.size();j++)
				{
					FingerPrint print=fPrints.get(j);
					if (print.getFinger()!=fingerNum) continue;
					String devTemplate=MWUtils.getHexString(print.getTemplate());
					if (devTemplate.equals(template)) bUpload=false;
					break;
				}
				
				if (bUpload)
				{
					// The finger's old template is deleted before the upload; the first failed
					// upload returns false, leaving later fingers unsent.
					zkClock.deleteUserTemplate(ur.getIdOnDevice(), fingerNum);
					bOK=zkClock.uploadUserFingerPrint(ur.getIdOnDevice(), fingerNum, MWUtils.getHexByteArray(template));
					if (bOK==false)
					{
			    		if (bDebug) log("Failed to uploadUserFingerPrint: "+a.getId()+", fingerNum "+fingerNum+", template "+template);
						return false;
					}
					else
						if (bDebug) log("Done uploadUserFingerPrint: "+a.getId()+", fingerNum "+fingerNum+", template "+template);
				}
			}

			return bOK;
		}
		else
		{
			return bOK;
		}
   }

    /**
     * Always true here; gates fingerprint counters, uploads and backups throughout.
     */
    public boolean doesSupportFingerPrints()
    {
    	return true;
    }
    
    /**
     * First deletes device users whose badge is in no enabled badge slot of any configured
     * account, then uploads each configured account; returns true unless a user list cannot be
     * read.
     */
    protected boolean _uploadEmployees() throws Exception
    {
    	MWDeviceInfo devInfo=getDevInfo();
		long[] aIds=getDevInfo().getAccounts();
    	if (aIds==null)
    	{
    		log("MW has no accounts configured to upload.");
    		return true;
    	}

   		// Read All Users
		debug("Quering Users");
		List<UserRecord> allUsersOnZK=zkClock.queryUsers();
		if (allUsersOnZK==null)
		{
			error("Could Not Read Users From Device: Cancel Upload");
			return false;
		}


		// look for users that are on device and not in the uploaded list
		// delete them
		List<UserRecord> usersToDeleteFromClock=new ArrayList<UserRecord>();
		debug("Device Has: "+allUsersOnZK.size()+" Users");
		for(int i=0;i<allUsersOnZK.size();i++)
		{
			UserRecord ur=allUsersOnZK.get(i);
			boolean bHasAccount=false;
	        // Accounts that are not loaded are requested. While any is unloaded, no device user
	        // is deleted, since the badges of that account are unknown.
	        for(int j=0;j<aIds.length;j++)
	        {
	        	Account a=hpMW.getAccounts().getAccount(aIds[j]);
	        	// While any configured account is not loaded, every device user is kept for this
	        	// pass.
	        	if (a==null)
	        	{
	        		hpMW.needAccount(aIds[j]);
	        		bHasAccount=true;
	        		break;
	        	}

				for (int iBadge=0;iBadge<a.getBadgeCount();iBadge++)
				{
					// Only badge slots enabled for this device by isUseBadge count.
					if (devInfo.isUseBadge(iBadge)==false) continue;
					String sBadge=a.getBadgeId(iBadge);
					if (MWUtils.isBlank(sBadge)) continue;

					if (sBadge.equals(ur.getBadgeId()))
					{
						// still in play, leave it
						bHasAccount=true;
						break;
					}
		       	}

				if (bHasAccount) break;
			}
			
			if (bHasAccount==false)
			{
				// gone, delete it
				usersToDeleteFromClock.add(ur);
			}
		}

		for(int i=0;i<usersToDeleteFromClock.size();i++)
		{
			UserRecord ur=usersToDeleteFromClock.get(i);
			debug("Deleting User: "+ur.getBadgeId());
			// A failed delete is only logged; the method goes on.
			if (zkClock.deleteUser(ur.getIdOnDevice()))
			{
				debug("Deleting User: "+ur.getBadgeId()+" OK");
			}
			else
			{
				debug("Deleting User: "+ur.getBadgeId()+" Retry");
			}
		}


		boolean bDebug=hpMW.isDebug();
		
		// Read All Users
		List<UserRecord> allUsers=zkClock.queryUsers();
		if (allUsers==null)
		{
			error("Could Not Read Users From Device: Cancel Upload");
			return false;
		}

    	// send User Info
        Set<Integer> idsOnDevice=new HashSet<Integer>();
    	// Built from allUsersOnZK, the list read before deletions, so ids of deleted users are not
    	// handed out again in this pass.
    	for(int i=0;i<allUsersOnZK.size();i++)
		{
    		UserRecord oldUR=allUsersOnZK.get(i);
    		idsOnDevice.add(new Integer(oldUR.getIdOnDevice()));
   		}

		// send Accounts to clock
        for(int i=0;i<aIds.length;i++)
        {
        	Account a=hpMW.getAccounts().getAccount(aIds[i]);	            	
        	if (a==null)
        	{
        		hpMW.needAccount(aIds[i]);
        		if (bDebug) log("Missing account: "+aIds[i]);
        		continue;
        	}
        	
     		for (int iBadge=0;iBadge<a.getBadgeCount();iBadge++)
    		{
	   			if (devInfo.isUseBadge(iBadge)==false) continue;
	   			String sBadge=a.getBadgeId(iBadge);
	   			// Only numeric badges below 65536 are uploaded, e.g. "123" is sent while "70000"
	   			// is skipped.
	   			if (sBadge==null || MWUtils.isInteger(sBadge)==false) continue;

				int badgeId=MWUtils.parseInt(sBadge, -1);
				if (badgeId>=65536) continue;
		
				debug("Uploading User: "+sBadge);
				// Stops at the first badge of an account that uploads; a failing badge lets the
				// next enabled slot be tried. A failing account does not change the true result.
				if (uploadEmployee(allUsers, idsOnDevice, a, sBadge, bDebug))
				{
					debug("Uploading User: "+sBadge+" OK");
					// breath after each user
					try { Thread.sleep(500);} catch (Exception e) {}
					break; // only upload one badge
				}
				else
					debug("Uploading User: "+sBadge+" Retry");
    		}
        }        

		// The refresh result is not checked; the method returns true once both user reads
		// succeeded.
		zkClock.refreshData();

		return true;
    }
    

    /**
     * checkIfCanUpdate may set bDoUpdate; after an attempt it stays true only when something
     * failed, so a failure retries on the next idle poll, while success waits for the next
     * configured update time.
     */
    protected void doExtraUpload() throws Exception
    {
    	checkIfCanUpdate();
    	if (bDoUpdate)
    	{
    		// we need to upload stuff
    		// we might fail, assume we will
    		// and only upon success will set it to false
    		boolean bSetDoUpdateTO=_doExtraUpload();
    		setDoUpdate(bSetDoUpdateTO);
    	}
    }
    
    /**
     * Returns true when settings or employees still need sending. Each part tries up to three
     * times; an exception propagates out before setDoUpdate, leaving bDoUpdate true.
     */
    protected boolean _doExtraUpload() throws Exception
    {
		boolean bOK;
		boolean bSetDoUpdateTO=false;
		// settings
		if (hasNewSettings())
		{
			log("Sending Settings To Device");
			bOK=false;
			// try 3x
			for(int i=0;i<3;i++)
			{
				if (uploadSettings())
				{
					log("Sending Settings To Device: OK");
					bOK=true;
					break;
				}
				else
					log("Sending Settings To Device: Try Again");
			}
			if (bOK==false)
			{
				// failed
				bSetDoUpdateTO=true;
			}
		}
		
		if (hasNewEmpInfo())
		{
			bOK=false;
			// try 3x
			for(int i=0;i<3;i++)
			{
				long[] aIds=getDevInfo().getAccounts();
				log("Sending New Employees To Device: "+(aIds==null?0:aIds.length));
				if (uploadEmployees())
				{
					log("Sending New Employees To Device: OK");
					bOK=true;
					break;
				}
				else
					log("Sending New Employees To Device: Try Again");
			}
			if (bOK==false)
			{
				// failed
				bSetDoUpdateTO=true;
			}
			
			return bSetDoUpdateTO;
		}
		return bSetDoUpdateTO;
    }
    
    /**
     * Linear search by device id; null for a null list or no match.
     */
    protected UserRecord getUserRecord(int idOnDevice, List<UserRecord> allUsers)
    {
    	if (allUsers==null) return null;
    	for(int i=0;i<allUsers.size();i++)
		{
    		UserRecord ur=allUsers.get(i);
    		if (ur.getIdOnDevice()==idOnDevice) return ur;
		}
    	return null;
    }

    /**
     * Logs a user table with passwords masked, then backs up each user with operation 0, pausing
     * 500 ms between users.
     */
    public void backupAllUsers()
    {
    	List<UserRecord> allUsers=zkClock.queryUsers();
    	if (allUsers==null) return;
    	
    	StringBuffer sb=new StringBuffer();
    	sb.append("Users: \n");
    	for(int i=0;i<allUsers.size();i++)
    	{
    		UserRecord ur=allUsers.get(i);
    		sb.append(MWUtils.padLeft(ur.getBadgeId()+"", 10, '0'));
    		sb.append('|').append(MWUtils.rightPad(ur.getName(), 10, ' '));
    		sb.append('|').append("*****");
    		sb.append('|').append(ur.getSecurityLevel());
    		sb.append('|').append(MWUtils.padLeft(ur.getCardNum()+"", 10, '0'));
    		sb.append('\n');
    	}
    	
    	debug(sb.toString());

    	for(int i=0;i<allUsers.size();i++)
    	{
    		UserRecord ur=allUsers.get(i);
    		backupUser(allUsers, ur.getIdOnDevice(), 0);
    		// breath after each user
    		try { Thread.sleep(500);} catch (Exception e) {}
    	}
    }
    
    
    /**
     * Sends ZK_HERE_IS_ACCOUNT_INFO with the device values for this id and copies card, password
     * and authority into the local account holding the badge; the message is sent even when no
     * account matches, and nothing happens when the id is not in allUsers.
     */
    public void backupUser(List<UserRecord> allUsers,int idOnDevice, int operation)
    {
    	if (allUsers==null) return;
    	
		// update account with info from ZK
		UserRecord ur=getUserRecord(idOnDevice, allUsers);
		if (ur!=null)
		{
	    	Message m=new Message(hpMW, "ZK_HERE_IS_ACCOUNT_INFO");
	    	m.addValue("BadgeId",ur.getBadgeId());
	    	m.addValue("Authority",ur.getSecurityLevel()+"");
	    	m.addValue("Password",ur.getPassword());
	    	m.addValue("Op",operation+"");
	    	m.addValue("CardNum",ur.getCardNum()+"");

	    	// backup to account
	    	Account a=hpMW.getAccounts().findAccountByBadgeId(ur.getBadgeId());
	    	if (a!=null)
	    	{
	    		a.addValue("ZKCardNum",ur.getCardNum()+"");
	    		a.addValue("ZKPassword",ur.getPassword()+"");
	    		a.addValue("ZKAuthority",ur.getSecurityLevel()+"");
	    		a.saveToFile();
	    	}
	    	
	        // has fingers?
			if (doesSupportFingerPrints())
			{
		        List<FingerPrint> fp=zkClock.getUserFingerPrints(idOnDevice);
		        // Serialized as "finger=hex" pairs joined by '&', the form uploadEmployee parses;
		        // added only when at least one template exists.
		        StringBuffer sb=new StringBuffer();
		        for(int j=0;fp!=null && j<fp.size();j++)
		        {
		        	FingerPrint print=fp.get(j);
		        	if (sb.length()>0) sb.append('&');
		        	sb.append(print.getFinger()).append('=');
		        	sb.append(MWUtils.getHexString(print.getTemplate()));
		        }
		        if (sb.length()>0)
		        	m.addValue("FingerPrints", sb.toString());
			}

	    	log("Backup User: BadgeId="+m.getValue("BadgeId")+", Authority="+m.getValue("Authority")+", Password=****"+", Op="+m.getValue("Op")+", CardNum="+m.getValue("CardNum"));
	    	hpMW.sendMessage(m);
		}
    }
    
    /**
     * Op codes 6, 7 and 30 trigger a backup of the user in getU1; the user list is read at most
     * once per call. Returns the total number of ops, so the caller clears all of them.
     */
    public int processSuperLogs(List<OpRecord> allOps)
    {
    	if (allOps==null) return 0;

    	List<UserRecord> allUsers=null;
   		int numOps=allOps.size();

    	for(int i=0;i<numOps;i++)
    	{
       		OpRecord op=allOps.get(i);
    		int iOp=op.getOp();
   			// backup user info
    		if (iOp==6 ||
    			iOp==6 ||
    			iOp==7 ||
    			iOp==30)
    		{
    			if (allUsers==null) allUsers=zkClock.queryUsers();
    			backupUser(allUsers, op.getU1(), op.getOp());
    		}
    	}
    	
    	return numOps;
    }    

    /**
     * Sends one DATA message per punch and returns the count so the caller can clear the logs.
     */
    public int processTransactions(List<Punch> allPunches)
    {
    	if (allPunches==null) return 0;

    	MWDeviceInfo devInfo=getDevInfo();
       	int numRecords=allPunches.size();
       	
    	for(int i=0;i<numRecords;i++)
    	{
    		Punch punch= allPunches.get(i);
        	
       	    String badgeId=punch.badgeId;
       	    String timeStamp=punch.getTime();

			String msgType="DATA";
		    Message m=new Message(hpMW, msgType);

		    // Default to NO_PROMPT
			String inOutType="0";
			
			if (devInfo.getValue("ZK_PROMPT_IN_OUT", false)==true)
			{
				if (punch.getInOut()==0)
					inOutType="1"; // in
				else if (punch.getInOut()==1)
					inOutType="2"; // out
			}

			if (devInfo.getValue("ZK_CC_ENABLED",false)==true &&
				punch.getWorkCode()>0)
			{
				inOutType="3";
				m.addValue("Code"+devInfo.getValue("ZK_CC_TYPE", 1),punch.getWorkCode()+"");
			}
			
        	m.addValue("TZ", myTZ);
			// The device is identified by the connection's IP.
			m.addValue("DevID", zkClock.ip);
			m.addValue("DevType", devInfo.getType()+"");
			m.addValue("TerminalId", devInfo.getId()+"");
			m.addValue("PunchTime", timeStamp);
			m.addValue("BadgeId", badgeId);
			m.addValue("InOutType", inOutType);
    		hpMW.sendMessage(m);
    	}    
    	
    	return numRecords;
    }
	
    /**
     * Matches the punch time layout requested by ~ExtendFmt=1 in _uploadSettings.
     */
    protected SimpleDateFormat punchInFrmtr=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	@Override
	public void run()
	{
        log("Starting Service");
		MWDeviceInfo devInfo=getDevInfo();
		
		// ZK_CHECK_INTERVAL is in seconds; the default 1 gives 1000 ms.
		long checkInterval=1000*devInfo.getValue("ZK_CHECK_INTERVAL", 1);
		// -1 makes the first idle poll sync the clock and the first poll in the night window fetch
		// status.
		long lastUpdateOfTime=-1;
		long lastUpdateOfDevInfo=-1;

		try {Thread.sleep(1000);} catch (Exception e){ error("", e);}
		
        debug("Setting Update Interval To: "+devInfo.getValue("ZK_CHECK_INTERVAL", 1));

        // restart every X times
        int numBadSessions=0;
        
		while (isRunning() && myThread.isInterrupted()==false)
		{
			try
			{
				boolean bHadMessage=false;
				
				// getTime runs before getSession on every pass; its value is not used.
				zkClock.getTime();
				boolean bSessionOk=zkClock.getSession();
				
				debug("SessionOK: "+(bSessionOk?"Yes":"No"));
        		
				// if getTime() does not return, everything blocks
				if (bSessionOk) numBadSessions=0;
				else
				{
					// The sixth bad session in a row triggers a reconnect and resets the count.
					numBadSessions++;
					if (numBadSessions>5)
					{
						debug("Restarting Connection");
						zkClock.connect();
						numBadSessions=0;
					}
				}

				if (bSessionOk)
				{
					int[] counters=zkClock.getDeviceCounters();
					if (counters!=null)
					{
						debug("# Of Punches: "+counters[ZKPunch.DEVICE_COUNTER_PUNCHES]);
						debug("# Of Employees: "+counters[ZKPunch.DEVICE_COUNTER_USERS]);
				        if (doesSupportFingerPrints()) debug("# Of Finger Prints: "+counters[ZKPunch.DEVICE_COUNTER_NUM_FINGER_PRINTS]);
						debug("# Of Attention Logs: "+counters[ZKPunch.DEVICE_COUNTER_NUM_SUPER_LOG]);
						debug("Max # Of Employees: "+counters[ZKPunch.DEVICE_COUNTER_CAPACITY_USER]);
						debug("Max # Of Punches: "+counters[ZKPunch.DEVICE_COUNTER_CAPACITY_LOG]);
					}
			        
                    getDevInfo().setLastTimeConnectedToTerminal(System.currentTimeMillis());

					// first check if we need to update SuperLogs
					if (counters!=null && counters[ZKPunch.DEVICE_COUNTER_NUM_SUPER_LOG]>0)
					{
						List<OpRecord> allSuperLogs=this.zkClock.queryOps(false);
						int numSuperLogs=processSuperLogs(allSuperLogs);
						if (numSuperLogs>0)
						{
							// Only the records just read and processed are cleared, and only when
							// at least one was.
							zkClock.clearOps(allSuperLogs);
						}
						
						bHadMessage=numSuperLogs>0;
					}
			        else if (counters!=null && counters[ZKPunch.DEVICE_COUNTER_PUNCHES]>0)
					{
		        		// get all attendance logs
						List<Punch> allPunches=this.zkClock.queryAttentionLogs(false);
						int numTrans=processTransactions(allPunches);
						if (numTrans>0)
						{
							zkClock.clearAttentionLogs(allPunches);
						}
						
						bHadMessage=numTrans>0;
					}
			        
					// if above positive, we have activity

					// upload settings and employees
					if (isRunning() && bHadMessage==false)
					{
						debug("Do Extra Upload");
						doExtraUpload();
					}

			        // add time
					if (isRunning() && bHadMessage==false &&
						System.currentTimeMillis()-lastUpdateOfTime>300000)
					{
				        zkClock.hereIsTime(myTZ);
				        lastUpdateOfTime=System.currentTimeMillis();
					}

			        // every night between midnight and 5 am, get device info
					if (isRunning() && bHadMessage==false)
					{
		                TimeZone tz = TimeZone.getTimeZone(myTZ);
		                Calendar c=Calendar.getInstance(tz);
		    			// Hours 0 to 4 in the device zone, at most once per 20 hours (72,000,000
		    			// ms), so it runs once a night.
		    			if (c.get(Calendar.HOUR_OF_DAY)>=0 &&
		    			    c.get(Calendar.HOUR_OF_DAY)<=4 &&
		    			    System.currentTimeMillis()-lastUpdateOfDevInfo>20*60*60000)
		    			{
		    				lastUpdateOfDevInfo=System.currentTimeMillis();
		    				getStatus();
		    				backupAllUsers();
		    			}
					}

			        if (isRunning() && bHadMessage==false)
			        {
			        	debug("Sleeping: "+checkInterval);
			        	Thread.sleep(checkInterval);
			        }
				}
				else
				{
					// session not ok, try to enable the device
					zkClock.enableDevice();
					Thread.sleep(15000); // sleep for 15 sec
				}
			}
	    	catch (IOException e)
	        {
	    		// Errors are logged and the loop sleeps one interval if still running, then
	    		// continues.
	    		error("Could not read ZK ", e);
	        	try { if (isRunning()) {debug("Sleeping: "+checkInterval); Thread.sleep(checkInterval);} } catch (Exception ee) {}
	        }
	    	catch (Exception e)
	        {
	    		error("General ZK Read error ", e);
	        	try { if (isRunning()) {debug("Sleeping: "+checkInterval); Thread.sleep(checkInterval);} } catch (Exception ee) {}
	        }
		}
        log("Service Stopped");
        // Disconnects, then sets bServiceStoped so stopRunning can return.
        zkClock.disconnect();
        bServiceStoped=true;
    }


	/**
	 * Cleared by stopRunning to end the loop.
	 */
	protected boolean bRunning=true;
	/**
	 * Set by run() as its last step.
	 */
	protected boolean bServiceStoped=false;
    public boolean isRunning() {return bRunning;}
    protected Object LOCK=new Object();
	@Override
	public void stopRunning()
	{
        log("Stopping Service");

        // Disconnecting before the interrupt unblocks a thread stuck in a device read.
        bRunning=false;
        
        // disconnect, so we don't "read" hang the thread
        zkClock.disconnect();

        if (myThread!=null)
        	myThread.interrupt();

        // Polls every 100 ms up to 1000 times, about 100 s, before logging "Could not stop" and
        // returning.
        int realityCheck=0;
        while(true)
        {
        	if (bServiceStoped)
        	{
                zkClock.disconnect();
        		return;
        	}
        	
        	// notify
    		synchronized (LOCK) { LOCK.notify();} //have to release waits somehow if on tread.sleep
    		
    		// wait until myThread is dead
        	if (bServiceStoped==false)
        	{
        		realityCheck++;
        		try { Thread.sleep(100); } catch (Exception e) { error("", e);}
        	}
        	
        	if (realityCheck==1000)
        	{
        		error("Could not stop");
        		return;
        	}
        }
	}

    /**
     * True when doExtraUpload should push changes on the next idle pass.
     */
    protected boolean bDoUpdate=false;
    protected synchronized void setDoUpdate(boolean b) { bDoUpdate=b;}
    /**
     * Last update slot already used; starting at construction time keeps slots earlier today from
     * firing at startup.
     */
    protected long checkIfCanUpdate_lastTime=System.currentTimeMillis();

    
    /**
     * With ZK_UPDATE_TIMES blank, updates are always allowed; otherwise bDoUpdate is set when one
     * of the listed times of day has passed since the last slot used.
     */
    public void checkIfCanUpdate()
    {
    	MWDeviceInfo devInfo=getDevInfo();
    	String dt=devInfo.getValue("ZK_UPDATE_TIMES", "");
		if (MWUtils.isBlank(dt))
		{
			setDoUpdate(true);
			return;
		}
	
	    TimeZone tz = TimeZone.getTimeZone(myTZ);
		Calendar c=Calendar.getInstance(tz);
		long now=c.getTimeInMillis();
		// Truncated to the whole minute so a slot at exactly this minute counts as reached.
		now=now-(now%60000);

		if (bDoUpdate)
		{
			// While an update is pending, lastTime moves to now so slots passed meanwhile do not
			// fire again later.
			checkIfCanUpdate_lastTime=now;
			return;
		}
		
		// Times may be separated by comma, semicolon, pipe or space; an empty split falls back to
		// "01:01".
		String[] dialTimes=MWUtils.splitString(dt,",;| ");
		if (dialTimes.length==0) dialTimes=new String[] {"01:01"};
		
		for(int i=0;i<dialTimes.length;i++)
		{
			int timeOfDayMS=MWUtils.parseDayTimeInMS(dialTimes[i],true);
			// do both: dial hours and dial minutes times!
			c.set(Calendar.HOUR_OF_DAY, timeOfDayMS/1000/60/60);
			c.set(Calendar.MINUTE, (timeOfDayMS/1000/60)%60);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);

			// Fires when the slot is after the last one used and not later than now: last 10:00,
			// now 13:31 and slot 13:30 fire and set last to 13:30, so the same slot at 13:35 does
			// not fire again.
			if (c.getTimeInMillis()>checkIfCanUpdate_lastTime && 
				c.getTimeInMillis()<=now)
			{
				checkIfCanUpdate_lastTime=c.getTimeInMillis();
				setDoUpdate(true);
				return;
			}
		}

		return;
    }

}
