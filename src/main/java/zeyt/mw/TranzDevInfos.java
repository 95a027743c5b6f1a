package zeyt.mw;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
* Manage Tranz Device Infos
*/
public class TranzDevInfos
{
	protected MWPreferences	mwPrefs = null;
	protected MWLogger mwLog = null;

	/**
	 * constructor
	 * @param mwLogger
	 * @param mwPreferences
	 */
	public TranzDevInfos(MWLogger mwLogger, MWPreferences mwPreferences)
	{
		mwLog   = mwLogger;
		mwPrefs = mwPreferences;
		
		// Rebuilds the in-memory map from every TranzDevInfo*.dat file in companies/ at startup.
		Map<String, TranzDevInfo> oldTranzDevInfos = getOldTranzDevInfos();
		if (oldTranzDevInfos != null && oldTranzDevInfos.size() > 0)
		{
			mwLog.log("TranzDevInfos","WebApps: Recovered " + oldTranzDevInfos.size() + " TranzDevInfos");
			synchronized (serverTranzDevInfos)
			{
				serverTranzDevInfos.putAll(oldTranzDevInfos);
			}
		}
	}
	
	/**
	 * Delete files not being kept
	 * @param filesToKeep
	 */
	public void purgeOldTranzDevInfos(Set<String> filesToKeep)
	{
		// filesToKeep holds full file names as produced by TranzDevInfo.getFileName.
		boolean bReload = false;
		File[] listOfFiles = new File("companies").listFiles();
		for (int i=0; listOfFiles != null && i<listOfFiles.length; i++)
		{
			File f = listOfFiles[i];
			if (f.isFile() && f.getName().startsWith("TranzDevInfo") && f.getName().endsWith(".dat"))
			{
				if (!filesToKeep.contains(f.getName()))
				{
					try
					{
						mwLog.log("TranzDevInfos","DeletingFile: " + f.getName());
						f.delete();
						bReload = true;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		// Reloads from disk only when at least one file was deleted.
		if (bReload)
		{
			Map<String, TranzDevInfo> oldTranzDevInfos = getOldTranzDevInfos();
			if (oldTranzDevInfos != null)
			{
				mwLog.log("TranzDevInfos","WebApps: Recovered " + oldTranzDevInfos.size() + " TranzDevInfos");
				synchronized (serverTranzDevInfos)
				{
					serverTranzDevInfos.clear();
					serverTranzDevInfos.putAll(oldTranzDevInfos);
				}
			}
		}
	}
	
	/**
	 * Load the TranzDevInfos stored on disk
	 * @return map of id to TranzDevInfo
	 */
	private synchronized Map<String, TranzDevInfo> getOldTranzDevInfos()
	{
		Map<String, TranzDevInfo> oldTranzDevInfos = new HashMap<String, TranzDevInfo>();
		File[] listOfFiles = new File("companies").listFiles();
		for(int i=0; listOfFiles != null && i<listOfFiles.length; i++)
		{
			File f = listOfFiles[i];
			if (f.isFile() && f.getName().startsWith("TranzDevInfo") && f.getName().endsWith(".dat"))
			{
				try
				{
					// file name is TranzDevInfo<compId>_<serial>.dat
					String devName = f.getName().substring(12,f.getName().indexOf("."));
					String[] devId = MWUtils.splitString(devName,"_");
					long compId = MWUtils.parseLong(devId[0],-1);
					if (compId != -1)
					{
						TranzDevInfo devInfo = new TranzDevInfo(compId,devName.substring(devName.indexOf("_")+1));
						
						// Only files that load successfully become entries. Any exception, such as
						// one from a malformed name, skips just that file.
						if (devInfo.loadFromFile())
						{
							// Store it in the oldTranzDevInfos map
							oldTranzDevInfos.put(""+devInfo.getId(), devInfo);
						}
					}
				}
				catch (Exception e) 
				{
					// do nothing.
				}
			}
		}
		return oldTranzDevInfos;
	}
	
	/**
	 * Field initializers run before the constructor body, so this map exists when the constructor
	 * fills it.
	 */
	private Map<String, TranzDevInfo> serverTranzDevInfos = new HashMap<String, TranzDevInfo>();
	
	/**
	 * Get TranzDevInfo
	 * @param compId
	 * @param serialNum
	 * @return TranzDevInfo
	 */
	public TranzDevInfo getTranzDevInfo(long compId, String serialNum)
	{
		return getTranzDevInfo(compId + "_" + serialNum);
	}
	
	/**
	 * Get TranzDevInfo given a Company ID and the Serial Number
	 * @param compId
	 * @param serNumTZ
	 * @return TranzDevInfo
	 */
	public TranzDevInfo getTranzDevInfo(String compId, String serNumTZ)
	{
		return getTranzDevInfo(compId + "_" + serNumTZ);
	}

	/**
	 * Get TranzDevInfo with just a serial number,
	 * This will return null if more than one company is using this serial number or
	 * if the serial number is not found.
	 * @param serialNum
	 * @return TranzDevInfo
	 */
	public TranzDevInfo getTranzDevInfoBySerialOnly(String serialNum)
	{
		// Dashes are stripped on both sides, so "A-100" matches "A100". A serial shared by two
		// entries yields null, as does one that is not found.
		serialNum = MWUtils.replaceString(serialNum,"-","");
		synchronized (serverTranzDevInfos)
		{
			Iterator<TranzDevInfo> itr = serverTranzDevInfos.values().iterator();
			TranzDevInfo tzFound = null;
			while (itr.hasNext())
			{
				TranzDevInfo tz = itr.next();
				String tzSerial = MWUtils.replaceString(tz.mySerialNum,"-","");
				if (MWUtils.equals(tzSerial,serialNum))
				{
					if (tzFound != null)
					{
						return null;
					}
					else
					{
						tzFound = tz;
					}
				}
			}
			return tzFound;
		}
	}
	
	/**
	 * Check whether a serial number is used by more than one device info
	 * @param serialNum
	 * @return boolean
	 */
	public boolean isTranzDevInfoBySerialDuplicateSerial(String serialNum)
	{
		// True only when two or more entries match; zero or one match gives false.
		serialNum = MWUtils.replaceString(serialNum,"-","");
		synchronized (serverTranzDevInfos)
		{
			Iterator<TranzDevInfo> itr = serverTranzDevInfos.values().iterator();
			TranzDevInfo tzFound = null;
			while (itr.hasNext())
			{
				TranzDevInfo tz = itr.next();
				String tzSerial = MWUtils.replaceString(tz.mySerialNum,"-","");
				if (MWUtils.equals(tzSerial,serialNum))
				{
					if (tzFound != null)
					{
						return true;
					}
					else
					{
						tzFound = tz;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Get TranzDevInfo given its ID
	 * @param id
	 * @return TranzDevInfo
	 */
	public TranzDevInfo getTranzDevInfo(String id)
	{
		return serverTranzDevInfos.get(id);
	}
	
	/**
	 * Add new TranzDevInfo
	 * @param devInfo
	 */
	public void addTranzDevInfo(TranzDevInfo devInfo)
	{
		// Saved before being mapped; the save result is ignored, and an entry with the same id is
		// replaced.
		devInfo.saveToFile();
		synchronized (serverTranzDevInfos)
		{
			serverTranzDevInfos.put(devInfo.getId(),devInfo);
		}
	}

	/**
	 * Get List of all companies with Tranz
	 * @return List of all companies with Tranz
	 */
	public List<String> getAllCompaniesWithTranz()
	{
		Set<String> companyIds = new HashSet<String>();
		synchronized (serverTranzDevInfos)
		{
			Iterator<String> itr = serverTranzDevInfos.keySet().iterator();
			while (itr.hasNext())
			{
				TranzDevInfo inf = serverTranzDevInfos.get(itr.next());
				// The set removes duplicate companies; the list order follows HashSet iteration.
				companyIds.add(String.valueOf(inf.getCompId()));
			}
		}
		return new ArrayList<String>(companyIds);
	}

	/**
	 * Get new TranzDevInfo
	 * @param compId
	 * @param serialNum
	 * @return new TranzDevInfo
	 */
	public TranzDevInfo newTranzDevInfo(long compId, String serialNum)
	{
		// Any existing entry with this id is replaced by an empty one, and its file is overwritten
		// with no values.
		TranzDevInfo devInfo = new TranzDevInfo(compId,serialNum);
		devInfo.saveToFile();
		
		synchronized (serverTranzDevInfos)
		{
			serverTranzDevInfos.put(devInfo.getId(),devInfo);
		}
		
		return devInfo;
	}

}
