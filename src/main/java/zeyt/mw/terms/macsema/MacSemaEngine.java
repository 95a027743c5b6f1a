/*
 * Drives a native wand-communication library through xFunction bindings. It finds master units and
 * the wand stations behind them, reads info and punch data from wands, and pushes generated format
 * (FMT) and code (XRF) files and program images to them. Requests are queued as MacSemaCmd objects
 * and run one at a time by a background thread. Master and Wand objects keep per-station state and
 * report each change through postEvent to registered listeners. All library calls share one
 * session held in currentMasterId, currentStation and currentCount, so every call_InitWandComm
 * must be paired with a call_CloseWandComm, and call_Init must succeed before masters can be
 * scanned.
 */
package zeyt.mw.terms.macsema;

import com.excelsior.xFunction.Argument;
import com.excelsior.xFunction.Pointer;
import com.excelsior.xFunction.xFunction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import zeyt.mw.Account;
import zeyt.mw.CostCenter;
import zeyt.mw.DeviceListener;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;

/**
 * Single engine per process. The only way to get it is getMacSemaEngine, and most device methods
 * synchronize on this instance, so only one library call runs at a time.
 */
public class MacSemaEngine {
	/**
	 * Private, so every caller shares the instance built and wired by getMacSemaEngine.
	 */
	private MacSemaEngine(){
	}

	/**
	 * Host middleware, its log and its preferences. getMacSemaEngine assigns these once, right
	 * after the instance is created.
	 */
	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	
	/**
	 * Started once by getMacSemaEngine and never replaced. It drains cmdQueque for the life of the
	 * engine.
	 */
	private RunCmdsThread runCmdsThread;
	
	/**
	 * Logs only when the host is in debug mode. While a session is open the tag carries the master
	 * and station: with currentMasterId 0 and currentStation 2 the tag is "MacSema.Eng.0.2". When
	 * no session is open both values are -3, so the plain tag is used.
	 */
	public void debug(String msg){
		if( hpMW.isDebug() ){
			String s = "MacSema.Eng";
			if( currentMasterId > -1 )
				s+="."+currentMasterId;
			if( currentMasterId > -1 )
				s+="."+currentStation;
			mwLog.log(s, msg);
		}
	}
	
	public void log(String msg){
		mwLog.log("MacSema.Eng",  msg);
	}

	public void error(String msg){
		mwLog.error("MacSema.Eng",  msg);
	}
	public void error(String msg, Exception e){
		mwLog.error("MacSema.Eng",  msg,e);
	}

	private static MacSemaEngine instance;
	/**
	 * The first call creates the instance, takes an optional DLL name from the host property,
	 * wires the log and preferences, and starts the command thread. Every call, including later
	 * ones, replaces init_Params from the given device. Those parameters are read afresh each time
	 * an InitWandComm string is built, so the most recent caller's options apply to later
	 * sessions.
	 */
	public static synchronized MacSemaEngine getMacSemaEngine(HandPunchMW hpMW, MWDeviceInfo _devInfo){
		if( instance==null ){
			instance = new MacSemaEngine();
			
			String dllName = hpMW.getProperty("MacSemaEngine.DLL");
			// Trimmed first. A missing or blank property keeps the default "Engine32x.dll".
			if( dllName!=null && (dllName=dllName.trim()).length()>0 )
				instance.dllName=dllName;
			
			instance.mwLog = hpMW.getLog();
			instance.hpMW = hpMW;
			
			instance.mwPrefs = hpMW.getPreferences();
			// RunCmdsThread is an inner class, so it needs the instance. It is started only after
			// the log and host are assigned, which its error logging relies on.
			instance.runCmdsThread = instance.new RunCmdsThread();
			instance.runCmdsThread.start();
		}
		// A blank value is tolerated here, because getInit_ParamString replaces it with " -PU".
		instance.init_Params = _devInfo.getValue("MACSEMA_INIT_OPTIONS", "");
		return instance;
	}

	/**
	 * Compared without regard to case with the version a wand reports (see isUpgradeProgram). It
	 * also forms the versioned hex file name, for example "macsema.02.19p.hex".
	 */
	public String currentProgramVersion = "02.19p";
	public String defaultApp_FileName = "macsema.hex";
	public String defaultFMT_FileName = "macsema.FMT";
	public String defaultXRF_FileName = "macsema.XRF";
	/**
	 * Returns the versioned name "macsema.<currentProgramVersion>.hex" when that file exists in
	 * the working directory and is readable. Otherwise it returns defaultApp_FileName.
	 */
	public String getApp_FileName(Wand w){
		String fileName = "macsema."+currentProgramVersion+".hex";
		File file = new File(fileName);
		if( file.exists() && file.canRead() ){
			error("Could Not Get AppFile: "+fileName);
			return fileName;
		}
		debug("AppFile: "+fileName);
		return defaultApp_FileName;
	}
	/**
	 * Builds the wand's format settings as lines of text and writes them, each ending in CR LF, to
	 * a temporary file whose name is the target plus ".temp." plus the current milliseconds. It
	 * then deletes the old target and copies the temporary file over it. It returns false if
	 * writing, deleting or copying fails. The temporary file stays behind until deleteOldTempFiles
	 * removes it, a day later at the earliest.
	 */
	public boolean generateFMTFile(MWDeviceInfo d, String fmtFileName){
		String name = d.getTimeZone();
		TimeZone tz = null;
		if(!MWUtils.isBlank(name)) tz = TimeZone.getTimeZone(name);
		// The default zone is used only when the device's zone name is blank. TimeZone.getTimeZone
		// falls back to GMT for an unknown ID rather than returning null.
		if( tz==null ) tz = TimeZone.getDefault();
		Calendar now = Calendar.getInstance(tz);
		// Integer division truncates to whole hours toward zero. For a zone at UTC-5:30,
		// -19,800,000 ms becomes -5.
		int DST_Offset = now.get(Calendar.DST_OFFSET)/3600000;
		int GMT_Offset = now.get(Calendar.ZONE_OFFSET)/3600000;
		
		
		List<String> list = new ArrayList<String>();
		list.add("PROGRAM macsema.hex");
		list.add("WDWTIME oo/dd/yy hh:mmp");
		list.add("CLOCKSAME 60");
		list.add("DWNCOLINDEX N");
		list.add("DWNTIME oo/dd/yyyy");
		list.add("DWNTIME hh:mm:ss");
		list.add("DWNWANDID Y");
		list.add("DWNSYM Y");
		list.add("DESCPREFIX N");
		list.add("DWNFOOTER N");
		list.add("SEPARATOR 9");
		list.add("QUOTES N");
		list.add("EOL 13,10");
		list.add("ABOUT WEBAPPS");
		list.add("CREATOR WEBAPPS");
		list.add("BEEPGOODREAD 165,1000");
		list.add("DWNDEF CBS");
		// The sign is flipped, so a zone 5 hours behind GMT writes "TIMEZONE 5". DAYLIGHT reflects
		// only whether daylight saving is in effect at the moment the file is generated.
		list.add("TIMEZONE "+(-GMT_Offset));
		list.add("DAYLIGHT "+(DST_Offset==0?0:1));
		list.add("AUTOSAVE 5");
		list.add("BTNCODE ID");
		// MACSEMA_SYM_TYPE turns on exactly one of three symbologies: 0 selects SYM-39, 1 selects
		// SYM-128 and 2 selects SYM-I25. Any other value writes N for all three.
		list.add((d.getValue("MACSEMA_SYM_TYPE", 0)==0) ? "SYM-39 Y" : "SYM-39 N");
		list.add("SYM-DEF Y");
		list.add("SYM-KEY Y");
		list.add((d.getValue("MACSEMA_SYM_TYPE", 0)==1) ? "SYM-128 Y" : "SYM-128 N");
		list.add("SYM-EAN13 N");
		list.add("SYM-IND25 N");
		list.add((d.getValue("MACSEMA_SYM_TYPE", 0)==2) ? "SYM-I25 Y" : "SYM-I25 N");
		list.add("SYM-UPCA N");
		list.add("TIMEOUTCONFIRM 5");
		list.add("TIMEOUTSCROLL 10");
		list.add("ERRSEQ Please enter JOB code.");
		// The doubled backslashes put the characters backslash-r-backslash-n into the file, not
		// real line breaks. The file's own CR LF comes only from the writer loop below.
		list.add("LISTJOB JOB LIST\\r\\nENTER TO ACCEPT\\r\\nESC TO CANCEL\\r\\naaaaaaaaaaaaaaaa");
		list.add("LISTCLOCK IN/OUT OPTIONS\\r\\nENTER TO ACCEPT\\r\\nESC TO CANCEL\\r\\nbbbbbbbbbbbbbbbb");
		list.add("LISTEMP bbbbbbbbbbbbbbbb\\r\\nENTER TO ACCEPT\\r\\naaaaaaaaaaaaaaaa\\r\\ncccccccccccccccc");
		list.add("HOMEVIEW aaaaaaaaaaaaaaaa\\r\\nbbbbbbbbbbbbbbbb\\r\\ncccccccccccccccc\\r\\nRECORDS: ddddddd");
		list.add("WIPVIEW tttttttttttttttt\\r\\naaaaaaaaaaaaaaaa\\r\\nbbbbbbbbbbbbbbbb\\r\\ncccccccccccccccc");
		list.add("CONFIRMVIEW bbbbbbbbbbbbbbbb\\r\\ntttttttttttttttt\\r\\naaaaaaaaaaaaaaaa\\r\\ncccccccccccccccc");
		list.add("SCROLLVIEW tttttttttttttttt\\r\\naaaaaaaaaaaaaaaa\\r\\nbbbbbbbbbbbbbbbb\\r\\ncccccccccccccccc");
		list.add("INVALIDEMPVIEW INVALID EMPLOYEE\\r\\nPUNCH SAVED\\r\\ntttttttttttttttt\\r\\ncccccccccccccccc");
		list.add("CONFIRMIN PUNCH IN OK");
		list.add("CONFIRMOUT PUNCH OUT OK");
		list.add("SCROLLIN PUNCH IN");
		list.add("SCROLLOUT PUNCH OUT");
		list.add("EMPLISTIN MANUAL PUNCH IN");
		list.add("EMPLISTOUT MANUAL PUNCH OUT");
		list.add("ENTERJOB <ENTER JOB>");
		list.add("ENTERCLOCK <SET IN/OUT>");
		list.add("ENTEREMP <ENTER EMPLOYEE>");
		list.add("ERRSAMEEMP NOT SAVED\\r\\nSAME EMPLOYEE");
		list.add("ERRALLOUT NOT SAVED\\r\\nJOB ALREADY\\r\\nALL OUT");
		list.add("RECORDREVIEW RECORD REVIEW\\r\\n"
				+"PRESS\\r\\n"
				+"JOB, CLK, EMP\\r\\n"
				+"TO ADD RECORD");
		
		// Both of these settings default to Y when the device does not define them.
		list.add( d.getValue("MACSEMA_SNDDATADWN", true) ?
				"SNDDATADWN Y" :
				"SNDDATADWN N"
				);
		
		list.add( d.getValue("MACSEMA_SNDDATACLR", true) ?
				"SNDDATACLR Y" :
				"SNDDATACLR N"
				);
		
		
		File fmtFile = new File(fmtFileName+".temp."+System.currentTimeMillis());
		
		try{
			FileWriter fOut = new FileWriter(fmtFile);
			for(int i=0;i<list.size();i++){
				fOut.write( list.get(i) );
				fOut.write("\r\n");
			}
			fOut.close();
		}catch(Exception e){
			error("Error generating FMT file", e);
			return false;
		}
		// The old file is deleted before the copy. If the delete fails, the target is left as it
		// was and generation reports failure.
		File oldFile = new File(fmtFileName);
		if( oldFile.exists() ){
			boolean del = oldFile.delete();
			if (!del) {
				error("Failed to delete FMT file " + oldFile);
				return false;
			}
		}
		boolean rename = MWUtils.copyFile(fmtFile, new File(fmtFileName), true);
		if(!rename){
			error("Failed to rename FMT file "+fmtFileName);
			return false;
		}
		return true;
	}
	/**
	 * Per-wand file name built from the serial number. getSerialNumber may first trigger a full
	 * readInfo if the serial is not yet known. If generation fails, the shared macsema.FMT is
	 * returned instead, so callers always get a name.
	 */
	public String getFMT_FileName(MWDeviceInfo d, Wand w){
		try{
			String fmtFileName = "MacSima"+w.getSerialNumber()+".FMT";
			if( generateFMTFile(d, fmtFileName) )
				return fmtFileName;
		}catch(Exception e){
			error("getFMT_FileName",e);
		}
		return defaultFMT_FileName;
	}
	/**
	 * Same pattern as getFMT_FileName, for the code cross-reference file. It falls back to
	 * macsema.XRF if generateXRGFile fails or throws.
	 */
	public String getXRF_FileName(MWDeviceInfo d, Wand w){
		try{
			String xrfFileName = "MacSima"+w.getSerialNumber()+".XRF";
			if( generateXRGFile(d, xrfFileName) )
				return xrfFileName;
		}catch(Exception e){
			error("getXRF_FileName",e);
		}
		return defaultXRF_FileName;	
	}
	/**
	 * One XRF line. col is 1 for jobs, 2 for the in/out mode and 3 for employees, as the constants
	 * in generateXRGFile show. sortOrder only orders the lines and is never written.
	 */
	class XrfRecord{
		String code;
		String name;
		int col;
		int sortOrder;
		public XrfRecord(String _code, String _name, int _col, int _sortOrder ){
			code=_code;name=_name;col=_col; sortOrder=_sortOrder;
		}
		public String getName(){ return name; }
		public String getCode(){ return code; }
		public int getCol(){ return col; }
		public int getSortOrder(){ return sortOrder; }
		
		public String toString(){
			// Tab-separated code, name and column, matching "SEPARATOR 9" in the format file.
			return ""+code+"\t"+name+"\t"+col;
		}
	}
	/**
	 * Orders by sortOrder group first, then by name ignoring case. The groups in use are special
	 * records 0–4, match rules 1000+n, employees 30000 and jobs 40000. Because of this order,
	 * truncation in mapToList drops jobs first.
	 */
	final Comparator<XrfRecord> Comparator_Record_ByName = new Comparator<XrfRecord>(){
		@Override
		public int compare( XrfRecord r1, XrfRecord r2 ){
			int i = r1.getSortOrder()-r2.getSortOrder();
			if( i==0 ) i = r1.name.compareToIgnoreCase(r2.name);
			return i;
		}
	};
	/**
	 * A null or empty name falls back to the code. When propName is set, the name is cleaned by
	 * properName.
	 */
	public XrfRecord getRecordStr(String code, String name, int col, boolean propName, int sortOrder){
		if( name==null || name.equals("") ) name = code; 
		if( propName )
			name = properName(name);
		return new XrfRecord(code, name, col,sortOrder); 
	}
	/**
	 * Keeps only ASCII letters and digits, and collapses every run of other characters into one
	 * space. Separators at the start are dropped, but one trailing space can remain. For example
	 * "O'Brien, Pat" gives "O Brien Pat", and "José" gives "Jos ".
	 */
	private String properName(String name){
		StringBuffer sb = new StringBuffer();
		boolean wasSpace=true;
		for(int i=0;i<name.length();i++){
			char c = name.charAt(i);
			if(
					(c>='a' && c<='z') 
					|| (c>='A' && c<='Z') 
					|| (c>='0' && c<='9') 
					){
				sb.append(c);
				wasSpace = false;
			}
			else{
				if(!wasSpace){
					sb.append(' ');
					wasSpace = true;
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Collects records in a map keyed by addRecord, in this order: fixed special records, match
	 * rules, employee badges, then cost-center job codes. It turns them into a sorted list that
	 * mapToList caps at MAX_XRF_ENTRIES, and writes them through a temporary file in the same way
	 * as generateFMTFile. Each record's group decides its order and which records survive
	 * truncation.
	 */
	public boolean generateXRGFile(MWDeviceInfo d, String xrfFileName){
		final int COL_JOB = 1;
		final int COL_MODE = 2;
		final int COL_EMPL = 3;
		Map<String, XrfRecord> mapOfRecords = new HashMap<String, XrfRecord>();
		
		// Special Records
		addRecord(mapOfRecords, getRecordStr("000", "No Job", COL_JOB,false, 0));
		// addRecord stores the two "%d" records under "%d_1" and "%d_2", so the job and mode
		// defaults do not collide.
		addRecord(mapOfRecords, getRecordStr("%d", "000", COL_JOB,false, 1));
		addRecord(mapOfRecords, getRecordStr("01", "IN", COL_MODE,false, 2));
		addRecord(mapOfRecords, getRecordStr("02", "OUT", COL_MODE,false, 3));
		addRecord(mapOfRecords, getRecordStr("%d", "01", COL_MODE,false, 4));
		
		
		int iMatch;
		// Reads the pairs MACSEMA_MATCH_STR_n and MACSEMA_MATCH_COL_n from n = 0 upward and stops
		// at the first index where either value is missing. If index 2 is absent, indexes 3 and
		// above are ignored even when they are set. A column value of "EMPL" maps to the employee
		// column, and any other value maps to jobs.
		for(iMatch=0;iMatch<1000;iMatch++){
			String sMatchStr = d.getValue("MACSEMA_MATCH_STR_"+iMatch, null);
			String sMatchCol = d.getValue("MACSEMA_MATCH_COL_"+iMatch, null);
			
			if( sMatchStr != null && sMatchCol != null ){
				int iCol = COL_JOB;
				if( "EMPL".equals(sMatchCol) ) iCol = COL_EMPL;
				
				// "%m" records are keyed by their match string, so a repeated string is reported
				// as a duplicate and only the first is kept.
				addRecord(mapOfRecords, 
						getRecordStr("%m", sMatchStr, iCol,false, 1000+iMatch));
			}else{
				break;
			}
		}
		
		// When not even index 0 is defined, a single "%m" rule with "*" on the employee column is
		// added, with sort order 1000.
		if(iMatch==0){
			addRecord(mapOfRecords, 
					getRecordStr("%m", "*", COL_EMPL,false, 1000+iMatch));
			// Default Match
		}
		
		
		// Both upload switches default to true.
		boolean bUploadEmplCode = d.getValue("MACSEMA_UPLOAD_EMPL_CODES", true);
		boolean bUploadJobCode = d.getValue("MACSEMA_UPLOAD_JOB_CODES", true);
		
		if( bUploadEmplCode ){
			// Account IDs that do not resolve are skipped. Each account contributes one record,
			// using the first non-blank of its three badge IDs, with the name "Last First" cleaned
			// by properName. Accounts with no badge are left out.
			long[] accountIds = d.getAccounts();
			for(int i=0;i<accountIds.length;i++){
				Account a = hpMW.getAccounts().getAccount(accountIds[i]);
				if( a != null ){
					String name = a.getLastName()+" "+a.getFirstName();
					if( !MWUtils.isBlank(a.getBadgeId()) ){
						addRecord(mapOfRecords, 
								getRecordStr(a.getBadgeId(), name, COL_EMPL,true, 30000));
					}else
					if( !MWUtils.isBlank(a.getBadgeId2()) ){
						addRecord(mapOfRecords, 
								getRecordStr(a.getBadgeId2(), name, COL_EMPL,true, 30000));
					}else
					if( !MWUtils.isBlank(a.getBadgeId3()) ){
						addRecord(mapOfRecords, 
								getRecordStr(a.getBadgeId3(), name, COL_EMPL,true, 30000));
					}
				}
			}
		}
		boolean bEnableCC = d.getValue("MACSEMA_CC_ENABLED", true);
		if( bEnableCC && bUploadJobCode ){
			// MACSEMA_CC_TYPE is one-based and the tree index is zero-based. The default of 2
			// selects tree index 1. Only cost centers at that index with a non-blank external ID
			// become job codes.
			int ccTreeIndx = d.getValue("MACSEMA_CC_TYPE", 2)-1;
			long[] costSenterIds = d.getCostCenters();
			for(int i=0;i<costSenterIds.length;i++){
				CostCenter cc = hpMW.getCostCenters().getCostCenter(costSenterIds[i]);
				if( cc != null && cc.getTreeIndex() == ccTreeIndx){
					String name = cc.getName();
					
					String exId = cc.getExternalId();
					if(!MWUtils.isBlank(exId)){
						addRecord(mapOfRecords, 
							getRecordStr(exId, name, COL_JOB,true, 40000));
					}
				}
			}
		}
		
		// mapToList also empties mapOfRecords and may drop records beyond the device limit.
		List<XrfRecord> list = mapToList(mapOfRecords);
		
		Collections.sort(list, Comparator_Record_ByName);

		// Written and swapped in the same way as the FMT file: temporary file, delete the old
		// file, copy over it.
		File newXrfFile = new File(xrfFileName+".temp."+System.currentTimeMillis());
		
		try{
			FileWriter fOut = new FileWriter(newXrfFile);
			for(int i=0;i<list.size();i++){
				fOut.write( list.get(i).toString() );
				fOut.write("\r\n");
			}
			fOut.close();
		}catch(Exception e){
			error("Error generating XRF file", e);
			return false;
		}

		File oldXrfFile = new File(xrfFileName);
		if( oldXrfFile.exists() ){
			if( !oldXrfFile.delete() ){
				error("Failed to delete file "+oldXrfFile);
				return false;
			}
		}

		boolean rename;
		rename = MWUtils.copyFile(newXrfFile, new File(xrfFileName), true);
		if(!rename){
			error("Failed to rename file "+xrfFileName);
			return false;
		}

		return true;
	}
	/**
	 * Copies and sorts the values, then clears the caller's map. When there are more than
	 * MAX_XRF_ENTRIES records, it posts a level-2 system event and removes entries from the end.
	 * Because of the sort order, job codes go before employees, and special records are kept. With
	 * 6500 records, indexes 6499 down to 6000 are removed, leaving 6000.
	 */
	public List<XrfRecord> mapToList(Map<String,XrfRecord> mapOfRecords){
		List<XrfRecord> list = new ArrayList<XrfRecord>(mapOfRecords.size());
		list.addAll(mapOfRecords.values());
		Collections.sort(list, Comparator_Record_ByName);
		mapOfRecords.clear();
		
		if( list.size() > MAX_XRF_ENTRIES ){
			// Remove Some Records
			hpMW.addSystemEvent(2 , "MacSema", 
					"Some codes could not be uploaded: Total="+list.size()+", Device Maximum="+MAX_XRF_ENTRIES );
			
			for(int i=list.size()-1; i>=MAX_XRF_ENTRIES; i--)
				list.remove(i);
			return list;
		}
		return list;
	}
	 
	/**
	 * Device limit on XRF lines, counting the special and match records.
	 */
	final int MAX_XRF_ENTRIES=6000;
	/**
	 * Skips records with an empty code. Plain codes share one key space whatever their column, so
	 * an employee badge equal to a job's external ID collides. "%d" keys add the column, "%m" keys
	 * use the match string, and other "%" codes combine code, name and column. The first record
	 * with a key wins; a later duplicate is dropped and reported as, for example, "Duplicate
	 * Codes: 123, Smith Ann/Jones Bob".
	 */
	public void addRecord(Map<String,XrfRecord> mapOfRecords, XrfRecord rec){
		if( rec.getCode() == null || rec.getCode().length()==0 )
			return;
		String key = rec.getCode();
		if( key.equals("%d") )
			key = key+'_'+rec.getCol();
			// Multiple Defaults Can Exist
		else
		if( key.equals("%m") )
			key = rec.getName();
		else
		if( key.startsWith("%") )
			key = rec.getCode()+"_"+rec.getName()+"_"+rec.getCol();
		
		if( mapOfRecords.containsKey(key) ){
			XrfRecord rec1 = mapOfRecords.get(key);
			hpMW.addSystemEvent(2 , "MacSema", 
					"Duplicate Codes: "+rec.getCode()+", "+rec.getName()+"/"+rec1.getName() );
			
			return;
		}
		mapOfRecords.put(key, rec);
	}
	
	/**
	 * Replaced as a whole by setMasters. A list index equals the master's id, because scanMasters
	 * builds the list from 0 upward and stops at the first gap.
	 */
	List<Master> masters = new ArrayList<Master>();

	/**
	 * One master unit at library index id, identified by its serial. Its wands array is indexed by
	 * station and is allocated lazily by scanStationIndexes, or carried over from an older Master
	 * with the same serial by setMasters.
	 */
	public class Master{
		final int id;
		final String serial;
		Master(int _i, String _serial){ id = _i; serial=_serial; }
		
		/**
		 * Set by scanMasters from call_MiniCount. When the library reports 0 or less, maxStations
		 * is used.
		 */
		int numStations = 0;
		public int getNumStations() {
			return numStations;
		}
		
		public int[] getStationIndexes( DoRun doRun ){
			return getStationIndexes(false, doRun);
		}
		/**
		 * Looks the master up again by id as a position in the engine's list, which matches this
		 * object because id equals list index. Passing b = true rescans masters and stations
		 * first.
		 */
		public int[] getStationIndexes(boolean b, DoRun doRun){
			return MacSemaEngine.this.getStationIndexes(getId(), b, doRun);
		}
		
		public String getSerial(){ return serial; }
		public int getId(){ return id; }
		
		/**
		 * Requires wands to be allocated. The slot is cleared and listeners are told even if it
		 * was already empty.
		 */
		public void removeWand(int j){
			wands[j] = null;
			MacSemaEngine.this.postEvent("removeWand",id, j, null);
		}
		
		/**
		 * Indexed by the wand's station. Any existing Wand in that slot is replaced.
		 */
		public void addWand(Wand w){
			wands[w.getStationId()] = w;
			MacSemaEngine.this.postEvent("addWand",id,w.getStationId(),w);
		}

		/**
		 * Out-of-range indexes or an unallocated array return null rather than throwing.
		 */
		public Wand getWand(int i){
			if( wands!=null && i>=0 && i<wands.length )
				return wands[i];
			return null;
		}
		Wand[] wands = null;
		/**
		 * Holds the engine lock for the whole scan, so no other library call runs in between. The
		 * array is sized once, from numStations or else maxStations. doRun is checked before each
		 * station, so a cancel stops between stations and leaves the later slots as they were.
		 */
		public void scanStationIndexes(DoRun doRun){
			synchronized(MacSemaEngine.this){
				if( wands==null ){
					if( numStations<=0 ) numStations = maxStations;
					wands = new Wand[numStations];
				}
				
				for(int j=0;j<wands.length;j++){
					if( !doRun.check() ) return;
					scanStation(j);
				}
				
			}
		}
		/**
		 * Opens a session for station j. If it opens, a new Wand is created, reads its info and
		 * replaces the slot; any other result empties the slot. The close runs even when opening
		 * fails, because call_InitWandComm records the session before it calls the library. The
		 * nested init in readInfo only raises the session count.
		 */
		public boolean scanStation(int j){
			int rInitWandComm = call_InitWandComm(getId(), j);
			try{
				if( rInitWandComm == 1 ){
					Wand wand = new Wand(this.getId(), j);
					wand.readInfo();
					addWand(wand);
					return true;
				}
				removeWand(j);
				return false;
			}finally{
				call_CloseWandComm();
			}
		}
	}
	/**
	 * Uses the cached master list without rescanning, and returns false when iMaster is beyond it.
	 */
	public boolean scanStation(int iMaster, int j, DoRun doRun){
		Master m = getMasters(iMaster, false,doRun);
		if( m == null ) return false;
		return m.scanStation(j);
	}
	
	/**
	 * State of one station's wand: presence, serial, program version, info lines, the last data
	 * file read, and the load flags used by update. Setters post events only on real changes.
	 */
	public class Wand{
		
		public String getName(){
			// One-based display name: master 0, station 2 shows as "1.3".
			return ""+(masterId+1)+"."+(stationId+1);
		}
		
		public Wand(int _masterId, int _station){
			masterId=_masterId;
			stationId=_station;
		}

		public boolean isPresent(){ return isPresent; }
		/**
		 * Posts setWandPresent or setWandNotPresent only when the value actually flips.
		 */
		public void setPresent(boolean b){ 
			boolean oldB = isPresent;
			isPresent = b; 
			if( oldB != b ){
				if( b ) MacSemaEngine.this.postEvent("setWandPresent",getMasterId(),getStationId(),this);
				else MacSemaEngine.this.postEvent("setWandNotPresent",getMasterId(),getStationId(),this);
			}
		}
		
		public int getStationId(){ return stationId; }
		public int getMasterId(){ return masterId; }
		
		/**
		 * When the serial is unknown, this triggers a full readInfo, which talks to the device and
		 * may read and clear its data. It can still return null if the session or wake fails
		 * before the info is parsed.
		 */
		public String getSerialNumber(){
			if(wandSerialNum==null)
				 readInfo();
			return wandSerialNum;
		}
		
		/**
		 * null is treated as "" and values are lower-cased before comparing, so "02.19P" and
		 * "02.19p" count as the same. clearInfo relies on null meaning "unknown".
		 */
		public void setProgramVersion(String s){
			if( sProgramVersion==null ) sProgramVersion = "";
			if( s == null ) s = "";
			s = s.toLowerCase();
			
			boolean bChange = !s.equals(sProgramVersion);
			sProgramVersion = s;
			if( bChange ) MacSemaEngine.this.postEvent("setProgramVersion", getMasterId(), getStationId(), this);
		}
		/**
		 * Like setProgramVersion but case-sensitive. Listeners hear about the change only when the
		 * value differs.
		 */
		public void setWandSerialNum(String s){
			if(wandSerialNum==null) wandSerialNum="";
			if(s==null) s = "";
			boolean bChange = !s.equals(wandSerialNum);
			wandSerialNum = s;
			if(bChange) MacSemaEngine.this.postEvent("setWandSerialNum", getMasterId(), getStationId(), this);
		}
		
		boolean isPresent = false;
		
		int masterId;
		int stationId = -1;
		String fileNameData;
		boolean didReadData = false;
		boolean hasData = true;

		/**
		 * Paired request and completion flags: update sends a part only while its do flag is set
		 * and its did flag is clear. loadProgram and loadCodes reset them before each update.
		 */
		boolean doLoadXRF = false;
		boolean didLoadXRF = false;
		boolean doLoadFormat = false;
		boolean didLoadFormat = false;
		boolean doLoadProgram = false;
		boolean didLoadProgram = false;
		
		
		/**
		 * Builds up until clearErrors is called. Each addError also writes to the engine log,
		 * tagged master.station.serial.
		 */
		public List<String> errors = new ArrayList<String>(0);

		public void addError(String s){
			errors.add(s);
			
			error( masterId+"."+stationId+"."+wandSerialNum+":"+s );
		}
		public void addDebug(String s){
			debug( masterId+"."+stationId+"."+wandSerialNum+":"+s );
		}
		
		public void addError(String s, Exception e){
			errors.add(s);
			error(masterId+"."+stationId+"."+wandSerialNum+":"+s, e);
		}
		public void clearErrors(){
			errors.clear();
		}
		
		public List<String> getErrors(){ return errors; }
		
		
		/**
		 * Parses one trimmed, non-blank info line. A "WAND ID STRING:" prefix sets wandId, and a
		 * "WAND SERIAL NUMBER:" prefix sets the serial, both case-insensitive. Otherwise, on row 0
		 * only, a tab-separated line with at least two fields uses its first field for both
		 * values. The version marker is then searched separately anywhere in the line.
		 */
		public void addInfoStr(int iRow, String s){
			if( MWUtils.isBlank(s) ) return;
			s=s.trim();
			info.add(s);
			addDebug(s);
			if( s.toUpperCase().startsWith("WAND ID STRING:"))
				wandId = s.substring("WAND ID STRING:".length()).trim();
			else 
			if( s.toUpperCase().startsWith("WAND SERIAL NUMBER:"))
				setWandSerialNum( s.substring("WAND SERIAL NUMBER:".length()).trim() );
			else
			if( iRow==0 ){ 
				String[] _s = MWUtils.splitString(s, "\t");
				if( _s.length > 1 ){
					wandId = _s[0];
					setWandSerialNum(_s[0]);
				}
			}
			
			// Matched without regard to case, and only up to the next space: "... bc3wa Version:
			// 02.19P build 7" gives "02.19P", which is stored as "02.19p".
			final String INSTALL_BC3WA = "bc3wa Version:";
			int iVersionFrom = s.toUpperCase().indexOf(INSTALL_BC3WA.toUpperCase());
			if( iVersionFrom > -1 ){
				String sVersion = s.substring(iVersionFrom+INSTALL_BC3WA.length()).trim();
				int iVersionTo = sVersion.indexOf(" ");
				if( iVersionTo > -1 ){
					sVersion = sVersion.substring(0, iVersionTo);
				}
				this.setProgramVersion(sVersion);
			}
		}
		
		String wandId = null;
		
		String wandSerialNum = null;
		String sProgramVersion = null;
		/**
		 * Empties the info lines and resets id, version and serial. The setters post events if the
		 * version or serial was not empty before.
		 */
		public void clearInfo() {
			info.clear();
			wandId = null;
			setProgramVersion(null);
			setWandSerialNum(null);
		}
		
		/**
		 * An unknown or empty version never counts as needing an upgrade. A known version that
		 * differs from currentProgramVersion does, for example "02.18p" against "02.19p".
		 */
		public boolean isUpgradeProgram(){
			if( sProgramVersion == null || sProgramVersion.length()==0 ) return false;
			if( sProgramVersion.equalsIgnoreCase(currentProgramVersion) )
				return false;
			return true;
		}
		public List<String> getInfoStrs(){ return info; }
		
		List<String> info = new ArrayList<String>();
		
		/**
		 * Calls the library only while the cached status is below 3. After it has reached 3 or
		 * more, later calls return true without contacting the device. Any positive status marks
		 * the wand present. The initial -3 guarantees the first call polls.
		 */
		public boolean wakeWand(long w1, long w2){
			if( wandStatus < 3 ){
				wandStatus = call_WakeWand(w1, w2);
				setPresent( wandStatus > 0 );
			}
			if( wandStatus >= 3 ) return true;
			return false;
		}

		int wandStatus = -3;
		
		/**
		 * Fetches the info in format "A" into a temporary file and parses it. On success, it
		 * copies the file to "MacSema<wandId>A.txt", which becomes "MacSemaA.txt" when the id is
		 * empty. The temporary file is deleted whatever the outcome.
		 */
		public boolean _readInfo(){
			info = new ArrayList<String>();
			Date d = new Date();
			String tmpInfoFileName = "MacSemaInfo.txt.temp."+d.getTime();
			File tmpInfoFile = new File(tmpInfoFileName);
			String dataFileType = "A";
			boolean b = _readInfo2(tmpInfoFile, dataFileType);
			if( b ){
				File newInfoFile = new File("MacSema"+wandId+dataFileType+".txt");
				if(newInfoFile.exists() && !newInfoFile.delete())
					error("Failed to delete old info file "+newInfoFile);
	
				if( !MWUtils.copyFile(tmpInfoFile, newInfoFile, true) )
					error("Failed to rename new info file "+newInfoFile+" into "+newInfoFile);
			}
			File tmpInfoFile2 = new File(tmpInfoFileName);
			if( tmpInfoFile2.exists() )
				tmpInfoFile2.delete();

			return b;
		}
		/**
		 * Tries the library up to three times. Even after three failures, it still parses any
		 * readable, non-empty file that was left behind. After parsing, an empty id or serial is
		 * stored as "" rather than null, which stops getSerialNumber from calling readInfo again.
		 * The missing-file error is added only when a fetch succeeded.
		 */
		public boolean _readInfo2(File tmpInfoFile, String dataFileType){
				boolean didReadInfo = false;
				int i = 0;
				while( i<3 && !didReadInfo ){
					didReadInfo = (1 == call_WandGetData(tmpInfoFile.getName(), dataFileType));
					i++;
				}
			if( !didReadInfo ){
				addError("Failed To Read Wand Info");
			}
			if( tmpInfoFile.canRead() && tmpInfoFile.length()!=0 ){
				FileReader fr = null;
				try{
					fr = new FileReader(tmpInfoFile);
					BufferedReader br = new BufferedReader(fr);
					String s;
					int iRow = 0;
					while( (s=br.readLine())!=null ){
						addInfoStr(iRow, s);
						iRow++;
					}
					br.close();
					if( wandId == null ) wandId = "";
					if( wandSerialNum == null ) wandSerialNum = "";
				}catch(Exception e){
					addError("Error reading info file "+e.toString(), e);
					return false;
				}
				try{
					fr.close();
					return true;
				}catch(Exception e){
					addError("Error closing info file "+e.toString(), e);
					return false;
				}
			}
			else{
				if(didReadInfo) addError("Failed To Read Wand Info File");
				return false;
			}
		}
		
		/**
		 * Opens a session, gives the wand 1 s (status 0) or 5 s (other statuses) to wake, and
		 * reads its info. A status above 3 is handled as stored data: it is read, and cleared only
		 * after being copied successfully. The clock is set after that. The finally block always
		 * ends and closes the session, even after an early return. Once init and wake succeed it
		 * returns true, even if reading the info failed.
		 */
		public boolean readInfo(){
			try{
				if(!initWandComm()) return false;
				
				if(!wakeWand(1000, 5000)) return false;
				
				boolean didReadInfo = _readInfo();
				if( didReadInfo && wandStatus > 3 ){
					if( _readData() )
						_clearData();
				}
				call_WandSetClock();

			}finally{
				endComm();
				closeWandComm();
			}
			return true;
		}
		
		/**
		 * Passes empty options and posts clearedWandData only when the library returns 1.
		 */
		public boolean _clearData() {
			int i = getEngine().call_WandClearData("");
			if (i != 1) {
				addError("Failed to clear data");
				return false;
			} else{
				MacSemaEngine.this.postEvent("clearedWandData",getMasterId(),getStationId(),this);
				return true;
			}
		}

		/**
		 * Fetches the punch data in format "C" into "mcTmp<millis>" in the working directory, with
		 * up to three tries. It copies the result into the data directory as
		 * "macsema_sn<serial>_dt<yyMMddHHmmss>_DATA_C.txt". The temporary file is kept, and
		 * fileNameData records its path.
		 */
		public boolean _readData() {
			Date d = new Date();

			Format dateFormat = new SimpleDateFormat ("yyMMddHHmmss");
			String sn = getSerialNumber();
			String fileName = "macsema_sn" + sn + "_dt" + dateFormat.format(d) + "_DATA_C.txt";
			String tempFile = "mcTmp"+d.getTime();
			
			boolean readData = false;
			int i = 0;
			while (i < 3 && !readData) {
				readData = (1 == call_WandGetData(tempFile, "C"));
				i++;
			}
			if (!readData) {
				addError("Failed To Read Data File");
				
				return false;
			}

			File file = new File(tempFile);
			if (!file.canRead()){
				addError("Error reading Data File "+file.getAbsolutePath());
				return false;
			}
			File dataDir = MacSemaEngine.this.getDataDir();
			File newFile = new File(dataDir, fileName);
			if( !MWUtils.copyFile(file, newFile , true) ){
				addError("Failed to copy Data File "+newFile.getAbsolutePath());
				return false;
			}
			fileNameData = file.toString();

			didReadData = true;
			MacSemaEngine.this.postEvent("readWandData",getMasterId(),getStationId(),this);
			return true;
		}
		
		/**
		 * After one successful read it returns true without contacting the device again. Each
		 * early exit closes what it opened, and the stored data is not cleared here.
		 */
		public boolean readData() {
			if (didReadData)
				return true;
			
			
			if(!initWandComm()){ closeWandComm(); return false; }
			if(!wakeWand(0, 3000)){ endComm(); closeWandComm(); return false; }
			
			boolean r = _readData();
			
		
			endComm();
			closeWandComm();
			return r;
		}
		/**
		 * Lists this wand's data files: names that start with its serial prefix and end in ".txt".
		 * The yyMMddHHmmss stamp makes the name sort chronological for one serial.
		 */
		public File[] getDataFiles() {
			File dataDir = MacSemaEngine.this.getDataDir();
			File[] files = dataDir.listFiles( new FileFilter(){
				public boolean accept(File file){
					String fileName = file.getName();
					if ( !file.isDirectory() 
							&& fileName.startsWith("macsema_sn"+wandSerialNum+"_") 
							&& fileName.endsWith(".txt") )
						return true;
					return false;
				}
				
			});
				Arrays.sort(files);
			return files;
		}
		
		
		/**
		 * Any result other than 1 counts as failure. Because the engine has already counted the
		 * session, the caller must still call closeWandComm.
		 */
		public boolean initWandComm(){
			
			int i = getEngine().initWandComm(this);
			if( i != 1 ){
				addError("Failed to init "+i);
				return false;
			}
			return true;
		}

		public void closeWandComm(){ getEngine().call_CloseWandComm(); }
		
		public MacSemaEngine getEngine() {
			return MacSemaEngine.this;
		}
		

		/**
		 * Requests program, format and XRF together, clearing the completion flags so that all
		 * three are sent.
		 */
		public boolean loadProgram(MWDeviceInfo d) {
			doLoadFormat = true;
			doLoadXRF = true;
			doLoadProgram = true;
			didLoadFormat = false;
			didLoadXRF = false;
			didLoadProgram = false;
			
			return update(d);
		}
		
		/**
		 * Always sends format and XRF. The program is sent too only when
		 * MACSEMA_CHECK_PROGRAM_VESRION is set and isUpgradeProgram is true. On success it stores
		 * the time under the wand's serial, and reloadCodeAll reads that value for its 12-hour
		 * check.
		 */
		public boolean loadCodes(MWDeviceInfo d){
			doLoadProgram = false;
			didLoadProgram = false;
			
			doLoadFormat = true;
			doLoadXRF = true;
			didLoadFormat = false;
			didLoadXRF = false;
			if( d.getValue("MACSEMA_CHECK_PROGRAM_VESRION", false) && isUpgradeProgram() )
				doLoadProgram=true;
			boolean b = update(d);
			if(b){
				MacSemaEngine.this.mwPrefs.setPrefLong("LAST_CODE_RELOAD_TIME_"+this.getSerialNumber(), System.currentTimeMillis());
			}
			return b;
		}
		
		/**
		 * Generates the XRF and FMT files before taking the engine lock, because that work only
		 * touches files and host data. The whole device exchange runs under the lock. Failures to
		 * send format or XRF are recorded in errors but do not change the result: only a failed
		 * init, program load or wake returns false.
		 */
		public boolean update(MWDeviceInfo d) {
			if ( !doLoadProgram && !doLoadXRF && !doLoadFormat )
				return true;

			String xrfFile = null;
			if (doLoadXRF && !didLoadXRF) {
				xrfFile = MacSemaEngine.this.getXRF_FileName(d, this);
			}

			String formatFile = null;
			if (doLoadFormat && !didLoadFormat) {
				formatFile = MacSemaEngine.this.getFMT_FileName(d, this);
			}
			synchronized (MacSemaEngine.this) {
				try {
					if (!initWandComm())
						return false;
					if (doLoadProgram && !didLoadProgram) {
						// Polls with 1.5 s limits. A result of 4 means the device still holds
						// data, so the program is not loaded; any other result except 3 is treated
						// as not ready.
						int iWakeResult = call_WakeResult((byte) getMasterId(), (byte) getStationId(), 1500, 1500);
						if( iWakeResult == 4 ){
							// Data Exists
							addError("Device has data");
							return false;				
						}else if (iWakeResult != 3) {
							addError("Device not ready "+iWakeResult);
							return false;
						}

						String progFile = MacSemaEngine.this.getApp_FileName(this);
						if (progFile == null) {
							addError("Missing program file");
							return false;
						}
						File file = new File(progFile);
						if (!file.canRead()) {
							addError("Unable to access program file " + file.getAbsolutePath());
							return false;
						}
						// The version is cleared before sending, so it reads as unknown until the
						// wand reports it again.
						int rResetToMonitor = call_ResetToMonitor();
						if (rResetToMonitor > 0) {
							setProgramVersion(null);
							int rSendApp = call_SendApplication(progFile);
							if (rSendApp <= 0) {
								addError("Failed to load program " + progFile);
								return false;
							}
						} else {
							addError("Failed To Reset To Monitor");
							return false;
						}
					}

					// Allows up to 15 s either way, and needs a result of 3 or more to go on
					// sending files.
					int rWakeWand = call_WakeWand(15000, 15000);
					if (rWakeWand <= 2) {
						addError("Failed to wake wand");
						return false;
					}
					try {

						if (doLoadFormat && !didLoadFormat && formatFile != null) {
							int rSendFormat = call_WandSendDataFile(formatFile, "");
							if (rSendFormat <= 0) {
								addError("Failed to load format file " + formatFile);
							}
						}

						if (doLoadXRF && !didLoadXRF && xrfFile != null) {
							int rSendXRF = call_WandSendDataFile(xrfFile, "");
							if (rSendXRF <= 0) {
								addError("Failed to load XRF file " + xrfFile);
							}
						}

						call_WandSetClock();

					} finally {
						// The communication is ended before the session is closed, and each
						// happens even when a step fails or returns early.
						endComm();
					}
				} finally {
					closeWandComm();
				}

				return true;
			}
		}
		public void endComm(){
			call_EndComm();
		}
	}
	
	/**
	 * Removes temporary files older than 24 hours (86,400,000 ms) from the working directory, for
	 * example "MacSima55.XRF.temp.<millis>". Files younger than that are left alone, since a
	 * transfer may still be using them.
	 */
	public void deleteOldTempFiles(){
		File dir = new File(".");
		
		FileFilter filter = getTempDataFileFilter();
		File[] tempFiles = dir.listFiles(filter);
		
		long t = System.currentTimeMillis()-24*60*60*1000L;
		for(int i=0;i<tempFiles.length;i++){
			if( filter.accept(tempFiles[i]) && tempFiles[i].lastModified() < t )
				tempFiles[i].delete();
		}
	}
	/**
	 * Relative to the working directory, and created on demand every time it is asked for.
	 */
	public File getDataDir(){
		File dataDir = new File("MacSema_DataFile");
		dataDir.mkdirs();
		return dataDir;
	}
	/**
	 * Matches the data files of every wand, not of just one serial like Wand.getDataFiles.
	 */
	public FileFilter getDataFileFilter(){
			return new FileFilter(){
				public boolean accept( File file ){
					String fileName = file.getName();
					if ( !file.isDirectory() 
							&& fileName.startsWith("macsema_sn") 
							&& fileName.endsWith(".txt") )
						return true;
					return false;
				}
			};
		}
	/**
	 * Only names starting with MACSEMA or MACSIMA in any case are candidates. Such a file counts as temp if
	 * it starts with MACSEMATEMP or contains ".TEMP.".
	 */
	public FileFilter getTempDataFileFilter(){
		return new FileFilter(){
			public boolean accept( File file ){
				if ( file.isDirectory() ) return false;
				
				// Names are compared in upper case
				String s = file.getName().toUpperCase();
				// For example "MacSima55.FMT.temp.9" becomes "MACSIMA55.FMT.TEMP.9" and matches
				// through ".TEMP.".
				if( !s.startsWith("MACSEMA") && !s.startsWith("MACSIMA") ) return false;
				
				if( s.startsWith("MACSEMATEMP") ) return true;
				if( s.indexOf(".TEMP.") > -1 ) return true;
				return false;
			}
		};
	}

	public File[] getDataFiles(){
		File dataDir = getDataDir();
		return dataDir.listFiles(getDataFileFilter());
	}

	public int initWandComm(Wand w){
		if( currentMasterId != w.getMasterId() || currentStation != w.getStationId() ){
		}
		// Shares the engine's session count with every other caller of call_InitWandComm.
		return call_InitWandComm(w.getMasterId(), w.getStationId());
	}
	public int getNumberMasters(DoRun doRun) { return getNumberMasters(false, doRun); }
	/**
	 * Passing b = true performs a full master rescan through call_Init, which can be slow.
	 */
	public int getNumberMasters(boolean b, DoRun doRun) {
		List<Master> l = getMasters(b, doRun);
		return l.size();
	}
	public Master getMasters(int i, DoRun doRun) { return getMasters(i, false, doRun); }
	/**
	 * Looks masters up by position and returns null when the index is past the end of the list.
	 */
	public Master getMasters(int i, boolean b, DoRun doRun) {
		List<Master> l = getMasters(b, doRun);
		return l.size() > i ? l.get(i) : null;
	}
	
	public List<Master> getMasters(DoRun doRun) { return getMasters(false, doRun); }
	/**
	 * Without b this returns the cached list, which is empty until the first rescan.
	 */
	public List<Master> getMasters(boolean b, DoRun doRun) {
		if (b) {
			List<Master> newList = scanMasters(doRun);
			setMasters(newList);
		}
		return masters;
	}

	/**
	 * Carries each old wand array over to the new master with the same serial, so stations already
	 * found survive a master rescan. A new serial starts with no wands. Listeners get setMasters
	 * once the list is swapped in.
	 */
	public synchronized void setMasters(List<Master> l ) {
		for(int i=0;i<l.size();i++){
			Master newM = l.get(i);
			for(int j=0;j<masters.size();j++){
				Master oldM = masters.get(j);
				if( oldM.getSerial().equals( newM.getSerial() ) ){
					newM.wands = oldM.wands;
					break;
				}
			}
		}
		masters = l;
		postEvent("setMasters",-1,-1,null);
	}
	/**
	 * Gives up with an empty list if call_Init fails. A master count of 0 or less makes it probe
	 * indexes 0 to 9. The probe stops at the first index where the session will not open, or where
	 * the serial comes back empty. For example, with the count unknown and index 3 failing,
	 * masters 0, 1 and 2 are returned. The finally block closes each index's session, including on
	 * the early return.
	 */
	public synchronized List<Master> scanMasters(DoRun doRun) {
		int result = call_Init();

		if (result != 1) {
			return Collections.<Master>emptyList();
		}

		int masterCount = call_MasterCount();
		if( masterCount <= 0 ) masterCount = 10;
		List<Master> l = new ArrayList<Master>();
		for (int i = 0; i < masterCount && doRun.check(); i++) {
			int rInitWandComm = call_InitWandComm(i, 0);
			try {
				if (rInitWandComm != 1)
					break;
				String rGetSerialNumber = call_GetSerialNumber(i);
				if (rGetSerialNumber == null || rGetSerialNumber.equals(""))
					return l;
				Master m = new Master(i, rGetSerialNumber);
				m.numStations = call_MiniCount(m.getId());
				if( m.numStations <= 0 ) m.numStations = maxStations;
				
				l.add(m);

			} finally {
				call_CloseWandComm();
			}
		}
		
		return l;
	}
	public int[] getStationIndexes(int iMaster, DoRun doRun){ return getStationIndexes(iMaster, false, doRun); }
	/**
	 * Returns the station indexes that hold a Wand. Slots [w, null, w, null] give [0, 2]. With b
	 * set, masters and stations are rescanned first; otherwise an unallocated array gives an empty
	 * result, and an unknown master gives null.
	 */
	public int[] getStationIndexes(int iMaster, boolean b, DoRun doRun){
		Master m = getMasters(iMaster, b, doRun);
		if( m == null ) return null;
		
		
		Wand[] result = m.wands;
		if( b ){
			m.scanStationIndexes(doRun);
			result = m.wands;
		}
		else
		if( result == null ) result = new Wand[0];
		int count=0;
		for(int j=0;j<result.length;j++){
			if( result[j]!=null ) count++;
		}
		int[] iResult = new int[count];
		count=0;
		for(int j=0;j<result.length;j++){
			if( result[j]!=null ) iResult[count++]=j;
		}
		return iResult;
	}
	
	/**
	 * Station count used whenever the library reports none for a master.
	 */
	public int maxStations = 4;
	
	
	
	/**
	 * Aborts any pending library operation, then walks the cached masters and reloads codes only
	 * on wands that are present. A wand is reloaded when force is set or more than 12 hours
	 * (43,200,000 ms) have passed since its last successful loadCodes. Without a stored time the
	 * value is 0, so the reload happens.
	 */
	public synchronized void reloadCodeAll(MWDevice d, boolean force, DoRun doRun){
		long t = System.currentTimeMillis();
		
		call_UserAbort();
		
		List<Master> l = getMasters(doRun);
		for(int i=0;i<l.size();i++){
			Master m = l.get(i);
			int numWands = m.getNumStations();
			for(int k=0;k<numWands;k++){
				Wand w = m.getWand(k);
				
				if( w != null && w.isPresent() ){
					String sn = w.getSerialNumber();
					long lastT = mwPrefs.getPrefLong("LAST_CODE_RELOAD_TIME_"+sn, 0);
					if( force || t-lastT > 12*60*60*1000L ){
						w.loadCodes(d.getDevInfo());
					}
				}
			}
		}
	}
	
	/**
	 * Rescans masters, then the stations of each master, checking for cancellation between
	 * masters. Old temporary files are removed only when the loop was not cancelled.
	 */
	public synchronized void reScanAll(DoRun doRun){
		call_UserAbort();
		List<Master> l = getMasters( true, doRun );
		for(int i=0;i<l.size();i++){
			if( !doRun.check() ) return;
			
			Master m = l.get(i);

			m.scanStationIndexes(doRun);
		}
		
		deleteOldTempFiles();
	}
	
	
	/**
	 * Default library options, also used whenever the configured value is blank.
	 */
	String init_Params = " -PU";
	public String getInit_ParamString(){
		String s = init_Params;
		if( s==null || s.trim().length()==0 ) s = " -PU";
		return s;
	}
	String dllName = "Engine32x.dll";
	public String getDLL(){ return dllName; }
	boolean didInit = false;

	/**
	 * Once a call has returned a positive result, later calls return 1 without touching the
	 * library. A failed or thrown call leaves didInit false, so the next scan tries again.
	 * Exceptions come back as -2.
	 */
	public synchronized int call_Init() {
		if (didInit) return 1;
		String param = getInit_ParamString();
		try {
			xFunction fEngine = new xFunction(getDLL(), "short Engine(CSTRING)");

			Argument arg = new Argument(param, 30);
			Object oResult = fEngine.invoke(arg);
			Number nResult = (Number) oResult;
			log("call_Init(" + param + ")=" + nResult);
			didInit = nResult.intValue() > 0;
			return nResult.intValue();
		} catch (Exception err1) {
			error("call_Init(" + param + ")", err1);
			return -2;
		}
	}

	/**
	 * Same as call_Init but with the caller's string, and it is also skipped once didInit is set.
	 */
	public synchronized int call_Engine(String s) {
		if (didInit)
			return 1;
		try {
			xFunction fEngine = new xFunction(getDLL(), "short Engine(CSTRING)");

			Argument arg = new Argument(s, 30);
			Object oResult = fEngine.invoke(arg);
			Number iResult = (Number) oResult;
			log("call_Engine(" + s + ")=" + iResult);
			didInit = iResult.intValue() > 0;
			return iResult.intValue();
		} catch (Exception err1) {
			error("call_Engine(" + s + ")", err1);
			return -2;
		}
	}
	/**
	 * Passes the four values straight to the library and returns its result, or -2 on an
	 * exception.
	 */
	public synchronized int call_SetDTRToggle(short nOffTime, short nOnTime, short nCycles, short nMethod) {
		try {
			xFunction fEngine = new xFunction(getDLL(), "short Engine_SetDTRToggle(short,short,short,short)");

			// Arguments.
			Argument arg1 = new Argument(nOffTime);
			Argument arg2 = new Argument(nOnTime);
			Argument arg3 = new Argument(nCycles);
			Argument arg4 = new Argument(nMethod);
			// call the function.
			Object oResult = fEngine.invoke(arg1, arg2, arg3, arg4);
			Number iResult = (Number) oResult;
			debug("Engine_SetDTRToggle(" + nOffTime + "," + nOnTime + "," + nCycles + "," + nMethod + ")="
					+ iResult);
			return iResult.intValue();
		} catch (Exception err1) {
			error("Engine_SetDTRToggle(" + nOffTime + "," + nOnTime + "," + nCycles + "," + nMethod + ")",
					err1);
			return -2;
		}
	}
	
	/**
	 * Device 1 and station 2 with the default options give " -PU -N1.2".
	 */
	public String getInitWandComm_ParamString(int device, int station){
		StringBuffer sb = new StringBuffer();
		sb.append(getInit_ParamString());
		
		sb.append(" -N").append(device).append(".").append(station);
		return sb.toString();
	}
	/**
	 * Current native session. The value -3 means none is open, and currentCount is how deeply the
	 * session has been opened.
	 */
	int currentMasterId = -3;
	int currentStation = -3;
	int currentCount = 0;
	/**
	 * If the same master and station are already open, it only raises the count and returns 1
	 * without calling the library. If a different pair is open, it logs the overlap, takes over
	 * with a count of 1, and opens the new pair. The pair is recorded before the call, so a failed
	 * open still needs a close.
	 */
	public synchronized int call_InitWandComm(int device, int station) {
		if( currentMasterId==device && currentStation==station ){
			currentCount++;
			return 1;
		}
		
		if( currentMasterId!=-3 && currentStation!=-3 )
			error("Engine_InitWandComm out of seq "+currentMasterId+"."+currentStation+" "+device+"."+station);
		currentMasterId=device; currentStation=station; currentCount=1;
		
		
		String param = getInitWandComm_ParamString(device, station);
		try {
			xFunction fEngine = new xFunction(getDLL(), "short Engine_InitWandComm(CSTRING)");

			// Arguments.
			Argument arg = new Argument(param, 30);
			// call the function.
			Object oResult = fEngine.invoke(arg);
			Number iResult = (Number) oResult;
			debug("Engine_InitWandComm(" + param + ")=" + iResult);
			return iResult.intValue();
		} catch (Exception err1) {
			error("Engine_InitWandComm(" + param + ")", err1);
			return -2;
		}
	}

	/**
	 * Returns the library result, or -2 on an exception. update sends the application only when
	 * this is above 0.
	 */
	public synchronized int call_ResetToMonitor() {
		try {
			xFunction fEngine = new xFunction(getDLL(), "short Engine_ResetToMonitor()");
			// call the function.
			
			Object oResult = fEngine.invoke();
			Number iResult = (Number) oResult;
			debug("Engine_ResetToMonitor()="+iResult);
			return iResult.intValue();
		} catch (Exception err1) {
			error("Engine_ResetToMonitor()",err1);
			return -2;
		}
	}
	
	/**
	 * update treats a result of 0 or less as a failed program load.
	 */
	public synchronized int call_SendApplication(String fileName) {
		try {
			xFunction fEngine = new xFunction(getDLL(), "short Engine_SendApplication(CSTRING)");
			// Arguments.
			Argument arg = new Argument(fileName, 30);
			// call the function.
			
			Object oResult = fEngine.invoke(arg);
			Number iResult = (Number) oResult;
			debug("Engine_SendApplication("+fileName+")="+iResult);
			
			return iResult.intValue();
		} catch (Exception err1) {
			error("Engine_SendApplication("+fileName+")", err1);
			return -2;
		}
	}

	
	public int call_WakeWand() {
		return call_WakeWand(0, 3000);
	}

	/**
	 * Polls the wake call up to 100 times. It stops as soon as the result is 3 or more, or when
	 * the elapsed time passes maxWaitTimeMS1 while the result is 0, or maxWaitTimeMS2 for any
	 * other result. With (1000, 5000), a wand answering 0 is given about 1 s and one answering 1
	 * gives about 5 s. There is no pause between polls, so the 100-call cap can end the loop
	 * first.
	 */
	public synchronized int call_WakeWand(long maxWaitTimeMS1, long maxWaitTimeMS2) {
		long t = System.currentTimeMillis();
		int LastResult_WakeWand = -2;
		int i=0;
		try {
			Number iResult = null;

			while( i<100){
				xFunction fEngine = new xFunction(getDLL(), "short Engine_WakeWand()");
				Object oResult = fEngine.invoke();
				iResult = (Number) oResult;
				LastResult_WakeWand = iResult.intValue();
				if( LastResult_WakeWand >= 3 || 
						( LastResult_WakeWand==0 ? 
								System.currentTimeMillis() - t > maxWaitTimeMS1
								: System.currentTimeMillis() - t > maxWaitTimeMS2
						) )
					break;
				i++;
			}
			debug("Engine_WakeWand()" + i + "=" + iResult);
			
			return LastResult_WakeWand;
		} catch (Exception err1) {
			LastResult_WakeWand = -2;
			error("Engine_WakeWand()"+i, err1);
		}
		return LastResult_WakeWand;
	}

	/**
	 * Returns the library result, or -2 on an exception. Callers ignore the value.
	 */
	public synchronized int call_EndComm() {
		try {
			xFunction fEngine = new xFunction(getDLL(), "short Engine_EndComm()");
			Object oResult = fEngine.invoke();
			Number iResult = (Number) oResult;
			debug("Engine_EndComm()=" + iResult);
			return iResult.intValue();
		} catch (Exception err1) {
			error("Engine_EndComm()", err1);
			return -2;
		}
	}
	
	/**
	 * Lowers the count and closes the library session only when it reaches 0 or below, then marks
	 * no session open. For example: scanStation opens (1), readInfo opens again (2), readInfo
	 * closes (1, no library call), scanStation closes (0, library closed).
	 */
	public synchronized void call_CloseWandComm() {
		currentCount--;
		if(currentCount>0) return;
		 currentCount = 0;
		 currentMasterId = -3;
		    currentStation = -3;
		 
		
		try {
			xFunction fEngine = new xFunction(getDLL(), "void Engine_CloseWandComm()");
			Object oResult = fEngine.invoke();
			debug("Engine_CloseWandComm()=" + oResult);
			return;
		} catch (Exception err1) {
			error("Engine_CloseWandComm()", err1);
			return;
		}
	}

	/**
	 * The options pick what is fetched. This file uses "A" for info and "C" for punch data. A
	 * result of 1 means success.
	 */
	public synchronized int call_WandGetData(String fileName, String options) {
		try {
			xFunction fEngine = new xFunction(getDLL(), "short Engine_WandGetData(CSTRING,CSTRING)");
			Argument arg1 = new Argument(fileName, 30);
			Argument arg2 = new Argument(options, 30);
			Object oResult = fEngine.invoke(arg1, arg2);
			Number iResult = (Number) oResult;
			debug("Engine_WandGetData(" + fileName + "," + options + ")=" + iResult);
			return iResult.intValue();
		} catch (Exception err1) {
			error("Engine_WandGetData(" + fileName + "," + options+")", err1);
			return -2;
		}
	}
	
	/**
	 * Tries up to three times, retrying only while the library returns 0. Any other value,
	 * positive or negative, ends the loop and is returned.
	 */
	public synchronized int call_WandSendDataFile(String fileName, String options) {
		try {
			int maxTry = 3;
			Number iResult = null;
			for (int iTry = 0; iTry < maxTry; iTry++) {
				xFunction fEngine = new xFunction(getDLL(), "short Engine_WandSendDataFile(CSTRING,CSTRING)");

				Argument arg1 = new Argument(fileName, 30);
				Argument arg2 = new Argument(options, 30);

				Object oResult = fEngine.invoke(arg1, arg2);
				iResult = (Number) oResult;
				debug("Engine_WandSendDataFile(" + fileName + "," + options + ")=" + iResult);
				if( iResult.intValue() != 0) break; 
			}
			return iResult.intValue();
		} catch (Exception err1) {
			error("Engine_WandSendDataFile(" + fileName + "," + options+")", err1);
			return -2;
		}
	}

	/**
	 * update and readInfo treat only a result of 1 as a successful clear.
	 */
	public synchronized int call_WandClearData(String options) {
		try {
			xFunction fEngine = new xFunction(getDLL(), "short Engine_WandClearData(CSTRING)");
			Argument arg1 = new Argument(options, 30);
			Object oResult = fEngine.invoke(arg1);
			Number iResult = (Number) oResult;
			debug("Engine_WandClearData("+options+")=" + iResult);
			return iResult.intValue();
		} catch (Exception err1) {
			error("Engine_WandClearData("+options+")", err1);
			return -2;
		}
	}

	public synchronized int call_WandSetClock(){
		return call_WandSetClock((byte)0);
	}

	/**
	 * Callers in this file always pass 0 through the overload without arguments.
	 */
	public synchronized int call_WandSetClock(byte GMTflag) {
		try {
			xFunction fEngine = new xFunction(getDLL(),
					"short Engine_WandSetClock(short)");
			Argument arg1 = new Argument(GMTflag);
			Object oResult = fEngine.invoke(arg1);
			Number iResult = (Number) oResult;
			debug("call_WandSetClock("+GMTflag+")=" + iResult);
			return iResult.intValue();
		} catch (Exception err1) {
			error("call_WandSetClock("+GMTflag+")",err1);
			return -2;
		}
	}

	/**
	 * Passes the ID string to the library and returns its result, or -2 on an exception.
	 */
	public synchronized int call_WandSetID(String szId) {
		try {
			xFunction fEngine = new xFunction(getDLL(), "short Engine_WandSetID(CSTRING)");
			Argument arg = new Argument(szId, 30);
			Object oResult = fEngine.invoke(arg);
			Number iResult = (Number) oResult;
			debug("Engine_WandSetID(" + szId + ")=" + iResult);
			return iResult.intValue();
		} catch (Exception err1) {
			error("Engine_WandSetID(" + szId + ")", err1);
			return -2;
		}
	}

	public synchronized int call_WandGeneral(String szOptions) {
		try {
			xFunction fEngine = new xFunction(getDLL(), "short Engine_WandGeneral(CSTRING)");
			Argument arg = new Argument(szOptions, 30);
			Object oResult = fEngine.invoke(arg);
			Number iResult = (Number) oResult;
			debug("Engine_WandGeneral(" + szOptions + ")=" + iResult);
			return iResult.intValue();
		} catch (Exception err1) {
			error("Engine_WandGeneral(" + szOptions + ")", err1);
			return -2;
		}
	}
	
	/**
	 * Same polling rules as call_WakeWand, but for a given master and station.
	 */
	public synchronized int call_WakeResult(int Master, int Station, long maxWaitTimeMS1, long maxWaitTimeMS2) {
		long t = System.currentTimeMillis();
		int LastResult_WakeWand = -2;
		for( int i=0;i<100;i++ ){
			LastResult_WakeWand = call_WakeResult(Master, Station);
			if( LastResult_WakeWand >= 3 || 
					( LastResult_WakeWand==0 ? 
							System.currentTimeMillis() - t > maxWaitTimeMS1
							: System.currentTimeMillis() - t > maxWaitTimeMS2
					) )
				break;
		}
		return LastResult_WakeWand;
	}
	/**
	 * Casts the indexes to short to match the native signature.
	 */
	public synchronized int call_WakeResult(int Master, int Station) {
		try {
			xFunction fEngine = new xFunction(getDLL(), "short Engine_WakeResult(short,short)");
			Argument arg1 = new Argument((short)Master);
			Argument arg2 = new Argument((short)Station);
			Object oResult = fEngine.invoke(arg1, arg2);
			Number iResult = (Number) oResult;
			debug("Engine_WakeResult(" + Master + "," + Station + ")=" + iResult);
			return iResult.intValue();
		} catch (Exception err1) {
			error("Engine_WakeResult(" + Master + "," + Station+")", err1);
			return -2;
		}
	}

	/**
	 * scanMasters treats a result of 0 or less, including -2 on an exception, as "unknown" and
	 * probes up to 10 masters.
	 */
	public synchronized int call_MasterCount() {
		try {
			xFunction fEngine = new xFunction(getDLL(), "short Engine_MasterCount()");
			Object oResult = fEngine.invoke();
			Number iResult = (Number) oResult;
			debug("Engine_MasterCount()=" + iResult);
			return iResult.intValue();
		} catch (Exception err1) {
			error("Engine_MasterCount()", err1);
			return -2;
		}
	}

	/**
	 * A result of 0 or less makes the callers fall back to maxStations.
	 */
	public synchronized int call_MiniCount(int byWhichMaster) {
		try {
			xFunction fEngine = new xFunction(getDLL(), "short Engine_MiniCount(short)");
			Argument arg1 = new Argument((short)byWhichMaster);
			Object oResult = fEngine.invoke(arg1);
			Number iResult = (Number) oResult;
			debug("Engine_MiniCount(" + byWhichMaster + ")=" + iResult);
			return iResult.intValue();
		} catch (Exception err1) {
			error("Engine_MiniCount(" + byWhichMaster+")", err1);
			return -2;
		}
	}
	public synchronized int call_SetStation(int Master, int Station) {
		try {
			xFunction fEngine = new xFunction(getDLL(), "short Engine_SetStation(short,short)");
			Argument arg1 = new Argument((short)Master);
			Argument arg2 = new Argument((short)Station);
			Object oResult = fEngine.invoke(arg1, arg2);
			Number iResult = (Number) oResult;
			debug("Engine_SetStation(" + Master + "," + Station + ")=" + iResult);
			return iResult.intValue();
		} catch (Exception err1) {
			error("Engine_SetStation(" + Master + "," + Station+")", err1);
			return -2;
		}
	}
	/**
	 * The library fills a 20-char buffer, which is read back after the call. Leading and trailing
	 * NUL chars are removed while NULs in the middle are kept, so "\0\0AB12\0\0" gives "AB12". A
	 * result other than 1, or an exception, returns null.
	 */
	public synchronized String call_GetSerialNumber(int iMaster) {
		try {
			char[] serial = new char[20];
			xFunction fEngine = new xFunction(getDLL(), "short Engine_GetSerialNumber(char,char*)");
			Argument arg1 = new Argument((char)iMaster);
			
			Pointer arg2 = (Pointer) Argument.create("char*", serial);

			Object oResult = fEngine.invoke(arg1, arg2);
			Object o2 = arg2.createArray(20);
			serial = (char[]) o2;
			Number iResult = (Number) oResult;
			if( iResult.intValue()==1 ){
				int iS = 0;
				int iE = serial.length;
				
				// Trim Zeros
				while( iS < iE && serial[iS] == 0 )
					iS++;
				
				while( iE > iS && serial[iE - 1] == 0 )
					iE--;
				String s = String.valueOf(serial, iS, (iE - iS));

				debug("Engine_GetSerialNumber(" + iMaster + ")=" + iResult + "," + s);
				return s;
			}else{
				debug("Engine_GetSerialNumber(" + iMaster + ")=" + iResult);
				return null;
			}
		} catch (Exception err1) {
			error("Engine_GetSerialNumber(" + iMaster+")", err1);
			return null;
		}
	}
	
	/**
	 * Synchronized on the engine like every call_ method, so it runs only after any library call
	 * another thread has in progress has finished.
	 */
	public synchronized void call_UserAbort(){
		try {
			xFunction fEngine = new xFunction(getDLL(), "void Engine_UserAbort()");
			Object oResult = fEngine.invoke();
			debug("Engine_UserAbort()="+oResult);
		} catch (Exception err1) {
			error("Engine_UserAbort()", err1);
		}
	}
	
	/**
	 * FIFO queue. The head stays in the queue while it runs and is removed by the worker only
	 * after execute returns.
	 */
	LinkedList<MacSemaCmd> cmdQueque = new LinkedList<MacSemaCmd>();
	/**
	 * Guards the queue and command states. It is separate from the engine lock, so queueing never
	 * waits for device I/O.
	 */
	Object CMD_QUEUE_LOCK = new Object();
	
	/**
	 * Returns a copy, so callers can walk it without holding the lock.
	 */
	public List<MacSemaCmd> getCmdQueue(){
		List<MacSemaCmd> l = new ArrayList<MacSemaCmd>();
		synchronized(CMD_QUEUE_LOCK){
			l.addAll(cmdQueque);
		}
		return l;
	}
	/**
	 * Duplicates are found with equals, including a command that is already running. A second
	 * Cmd_ReScanAll queued while one runs is marked CANCELED and not added. notifyAll wakes the
	 * worker from its 3-second wait, and the event is posted outside the lock.
	 */
	public void addCmd(MacSemaCmd cmd){
		synchronized(CMD_QUEUE_LOCK){
			if( cmdQueque.contains(cmd) ){
				cmd.state=MacSemaCmd.CANCELED;
				return; // Do Not Add Duplicate Command
			}
			cmd.state = MacSemaCmd.PENDING;
			cmdQueque.add(cmd);
			CMD_QUEUE_LOCK.notifyAll();
		}
		postEvent("CmdQueue",-1,-1,null);
	}
	
	/**
	 * Returns 0 for a running command, which cannot be removed, 1 when the command was removed and
	 * cancelled, and -1 when it was not queued.
	 */
	public int removeCmd(MacSemaCmd cmd){
		synchronized(CMD_QUEUE_LOCK){
			if( cmd.state == MacSemaCmd.RUNNING ){
				return 0;
			}
			if( cmdQueque.remove(cmd) ){
				cmd.state = MacSemaCmd.CANCELED;
				CMD_QUEUE_LOCK.notifyAll();
				postEvent("CmdQueue",-1,-1,null);
				return 1;
			}
			return -1;
		}
	}
	
	/**
	 * Keeps the head only when it is not pending, which means it is running. This keeps the
	 * worker's later removeFirst removing that same command. The other dropped commands keep their
	 * old state.
	 */
	public void clearAllCmds(){
		synchronized(CMD_QUEUE_LOCK){
			MacSemaCmd head = cmdQueque.peek();
			cmdQueque.clear();
			if( head != null && head.state != MacSemaCmd.PENDING ) cmdQueque.add(head);
			CMD_QUEUE_LOCK.notifyAll();
		}
		postEvent("CmdQueue",-1,-1,null);
	}
	/**
	 * Returns the command that is running, or the next one to run, or null when the queue is
	 * empty.
	 */
	public MacSemaCmd getCurrentCmd(){
		synchronized(CMD_QUEUE_LOCK){
			if( !cmdQueque.isEmpty() ) return cmdQueque.get(0);
			return null;
		}
	}
	/**
	 * Waits up to 3 s when the queue is empty, then checks bRun again. It marks the head RUNNING
	 * under the lock but runs it outside the lock, so commands can still be queued or removed
	 * during execution. Exceptions are logged and the loop goes on. Afterwards the head is removed
	 * and marked DONE, which replaces a CANCELED state set by check. Clearing bRun stops the loop
	 * after the current command, or within 3 s when idle.
	 */
	public class RunCmdsThread extends Thread{
		public volatile boolean bRun = true;
		public void run(){
			while(bRun){
				MacSemaCmd cmd;
				synchronized(CMD_QUEUE_LOCK){
					if( cmdQueque.isEmpty() ){
						try{
							CMD_QUEUE_LOCK.wait(3000L);
						}catch(InterruptedException e){
							
						}
						continue;
					}
					cmd = cmdQueque.get(0);
					cmd.state = MacSemaCmd.RUNNING;
				}
				try{
					cmd.execute();
				}catch(Exception e){
					error(cmd.toString(), e);
				}
				synchronized(CMD_QUEUE_LOCK){
					cmdQueque.removeFirst();
					cmd.state = MacSemaCmd.DONE;
				}
				postEvent("CmdQueue",-1,-1,null);
			}
		}
	}
	/**
	 * Passed as the DoRun for its own scans. cancel only sets a flag; the next check marks the
	 * command CANCELED and returns false. Because PENDING < RUNNING < CANCELED < DONE, isDone is
	 * true for both CANCELED and DONE, and isPanding also covers a state that was never set (0).
	 */
	public abstract class MacSemaCmd implements DoRun{ 
		boolean bRun = true; 
		int state;
		static final int PENDING=1;
		static final int RUNNING=2;
		static final int CANCELED=3;
		static final int DONE=4;
		public boolean check(){
			if( bRun ) return true;
			state = CANCELED;
			return false;
		}
		public abstract void execute();
		public void cancel(){
			bRun = false;
		}
		public int getState(){ return state; }
		public boolean isDone(){
			if( state > RUNNING ) return true;
			return false;
		}
		public boolean isRunning(){
			if( state == RUNNING ) return true;
			return false;
		}
		public boolean isPanding(){
			if( state < RUNNING ) return true;
			return false;
		}
	}
	
	/**
	 * Every instance equals every other, so the queue holds at most one full rescan at a time.
	 */
	public class Cmd_ReScanAll extends MacSemaCmd{
		public void execute(){
			call_UserAbort();
			reScanAll(this);
		}
		public String toString(){
			return "Scan And Read All Stations";
		}
		
		public boolean equals(Object o){
			if( !(o instanceof Cmd_ReScanAll) ) return false;
			return true;
		}
		
		public int hashCode(){
			return getClass().hashCode();
		}
	}
	
	/**
	 * Equal to any other Cmd_ReLoadCodeAll whatever its device or force flag, so a second request
	 * is dropped while one is queued or running.
	 */
	public class Cmd_ReLoadCodeAll extends MacSemaCmd{
		public Cmd_ReLoadCodeAll(MWDevice _dev, boolean _force){ dev=_dev; force=_force; }
		MWDevice dev;
		boolean force;
		public void execute(){
			call_UserAbort();
			reloadCodeAll(dev, force, this);
		}
		public String toString(){
			return "Reload Codes On All Stations";
		}
		
		public boolean equals(Object o){
			if( !(o instanceof Cmd_ReLoadCodeAll) ) return false;
			return true;
		}
		
		public int hashCode(){
			return getClass().hashCode()^dev.hashCode();
		}
	}
	/**
	 * If the wand is not present, this first reads its info, which also wakes it and updates
	 * presence. It gives up if the wand is still absent. Two commands are equal when the device
	 * info, master and station all match.
	 */
	public class Cmd_LoadCodes extends MacSemaCmd{
		public Cmd_LoadCodes(Wand _wand, MWDeviceInfo _dev){ dev=_dev; wand=_wand; }
		MWDeviceInfo dev;
		Wand wand;
		public void execute(){
			call_UserAbort();
			if( !wand.isPresent() ){
				wand.readInfo();
				if(!wand.isPresent()) return;
			}
			call_UserAbort();
			wand.loadCodes(dev);
		}
		public String toString(){
			return "Load Codes On Station "+wand.getName();
		}
		
		public boolean equals(Object o){
			if( !(o instanceof Cmd_LoadCodes) ) return false;
			Cmd_LoadCodes c = (Cmd_LoadCodes)o;
			if( c.dev.equals(dev) && wand.getMasterId()==c.wand.getMasterId() && wand.getStationId()==c.wand.getStationId()) return true;
			return false;
		}
		
		public int hashCode(){
			return getClass().hashCode()^dev.hashCode()^wand.getMasterId()^wand.getStationId();
		}
		
	}
	/**
	 * Same presence handling as Cmd_LoadCodes, but it loads program, format and codes through
	 * loadProgram.
	 */
	public class Cmd_LoadProgram extends MacSemaCmd{
		public Cmd_LoadProgram(Wand _wand, MWDeviceInfo _dev){ dev=_dev; wand=_wand; }
		MWDeviceInfo dev;
		Wand wand;
		public void execute(){
			call_UserAbort();
			if( !wand.isPresent() ){
				wand.readInfo();
				if(!wand.isPresent()) return;
			}
			call_UserAbort();

			wand.loadProgram(dev);
		}
		public String toString(){
			return "Load Program On Station "+wand.getName();
		}
		
		public boolean equals(Object o){
			if( !(o instanceof Cmd_LoadProgram) ) return false;
			Cmd_LoadProgram c = (Cmd_LoadProgram)o;
			if( c.dev.equals(dev) && wand.getMasterId()==c.wand.getMasterId() && wand.getStationId()==c.wand.getStationId()) return true;
			return false;
		}
		
		public int hashCode(){
			return getClass().hashCode()^dev.hashCode()^wand.getMasterId()^wand.getStationId();
		}
	}
	
	/**
	 * Leaves out negative indexes and a null wand, and always includes the engine. Listeners are
	 * called on the caller's thread, often while the engine lock is held, so they should return
	 * quickly.
	 */
	public void postEvent(String type, int iMaster, int iStation, Wand w){
		Map<String,Object> param = new HashMap<String,Object>(3);
		if( iMaster > -1 )
			param.put("Master", new Integer(iMaster) );
		if( iStation > -1 )
			param.put("Station", new Integer(iStation) );
		if( w != null )
			param.put("Wand", w );
		param.put("MacSemaEngine", this);
		listener.event(type, param);
	}
	
	/**
	 * Starts as DeviceListener.NULL. The chain is rebuilt under LISTENER_LOCK each time a listener
	 * is added or removed.
	 */
	DeviceListener listener = DeviceListener.NULL;
	Object LISTENER_LOCK = new Object();
	public void addListener(DeviceListener l) {

		synchronized (LISTENER_LOCK) {
			listener = DeviceListener.Multicaster.add(listener, l);
		}
	}

	public synchronized void addListenerOnce(DeviceListener l) {

		synchronized (LISTENER_LOCK) {
			listener = DeviceListener.Multicaster.addOnce(listener, l);
		}
	}

	public synchronized void removeListener(DeviceListener l) {
		synchronized (LISTENER_LOCK) {
			listener = DeviceListener.Multicaster.remove(listener, l);
		}
	}
}
