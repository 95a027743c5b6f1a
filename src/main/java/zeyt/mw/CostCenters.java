/*
 * Keeps an in-memory map of cost centers keyed by the decimal string of their id, with one
 * "CostCenter<id>.dat" file per cost center in the "costcenters" directory. The constructor
 * reloads each file that parses and loads, and raises the "LastCostCenterId" preference past the
 * highest id it sees. Adding or creating a cost center saves its file before putting it in the
 * map. Code that guards the map synchronizes on the map itself.
 */
package zeyt.mw;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CostCenters
	{
	protected MWPreferences mwPrefs = null;
	protected MWLogger mwLog = null;

	public CostCenters( MWLogger mwLogger, MWPreferences mwPreferences )
		{
		mwLog = mwLogger;
		mwPrefs = mwPreferences;
		
		Map<String, CostCenter> oldCostCenters = getOldCostCenters();
		if ( oldCostCenters != null && oldCostCenters.size() > 0 )
			{
			mwLog.log("CostCenters", "WebApps: Recovered " + oldCostCenters.size() + " CostCenters" );
			// The map field's initializer runs before this constructor body, so the map is
			// non-null here.
			synchronized (serverCostCenters) 
				{
				serverCostCenters.putAll(oldCostCenters);
				}
			}
		}
	private synchronized Map<String, CostCenter> getOldCostCenters()
		{
		Map<String,CostCenter> oldCostCenters = new HashMap<String,CostCenter>();

		File[] listOfFiles = new File("costcenters").listFiles(); 
		
        long CCId = 0;
        
		for ( int i = 0; listOfFiles != null && i < listOfFiles.length; i++) 
			{
			File f = listOfFiles[i];
			
			if( f.isFile() && f.getName().startsWith("CostCenter") && f.getName().endsWith(".dat") ) 
				{
				try
					{
					// The prefix "CostCenter" is 10 characters long, so "CostCenter42.dat" yields
					// "42". A name such as "CostCenterX.dat" throws NumberFormatException, which
					// the catch below prints before going on to the next file.
					long id = Long.parseLong( f.getName().substring(10, f.getName().indexOf(".") ) );
					CostCenter cc = new CostCenter( id );
					if ( cc.loadFromFile() )
						{
						oldCostCenters.put(""+cc.getId(), cc);
						}
					// The id still counts toward the highest id even when loading that file fails.
					CCId = Math.max( CCId, id );
					}
				catch ( Exception e)
					{
					e.printStackTrace();
					}
				}
			}

		long l = mwPrefs.getPrefLong("LastCostCenterId", 0);
		
		// Example: with files 3 and 7 and a stored value of 5, the preference becomes 8. A stored
		// value of 7 or more is left as it is.
		if (l < CCId) 
			{
			mwPrefs.setPrefLong("LastCostCenterId", 1+CCId);
			}
		return oldCostCenters;
		}
	public void purgeOldCostCenters()
		{
		File[] listOfFiles = new File("costcenters").listFiles(); 
		for ( int i = 0; listOfFiles != null && i < listOfFiles.length; i++) 
			{
			File f = listOfFiles[i];
			if( f.isFile() && f.getName().startsWith("CostCenter") && f.getName().endsWith(".dat") ) 
				{
				try
					{
					long id = Long.parseLong( f.getName().substring(10, f.getName().indexOf(".") ) );
					CostCenter cc = new CostCenter( id );
					if ( cc.loadFromFile() )
						{
						// Only files that load and whose last-modified value is more than
						// 3,600,000 ms (one hour) before now are deleted. Entries already in the
						// map are not touched.
						if ( cc.getFileLastModified() + 3600*1000 < System.currentTimeMillis() )
							{
							cc.deleteFile();
							}
						}
					}
				catch ( Exception e)
					{
					e.printStackTrace();
					}
				}
			}
		}
	
	private HashMap<String, CostCenter> serverCostCenters = new HashMap<String, CostCenter>();
	public CostCenter findCostCenterByExternalId( String sId )
		{
		synchronized (serverCostCenters) 
			{
			for(Iterator<CostCenter> itr=serverCostCenters.values().iterator();itr.hasNext();)
	            {
				CostCenter costCenter = itr.next();
				
				// sId must not be null. When several cost centers match, the first one in HashMap
				// order is returned.
				if ( sId.equals(costCenter.getExternalId()) )
					return costCenter;
	            }
			}
		return null;
		}
	public CostCenter getCostCenter( long ccId )
		{
		return getCostCenter(""+ccId);
		}
	public CostCenter getCostCenter( String s )
		{
		return serverCostCenters.get(s);
		}
	public List<CostCenter> getCostCenters( String ccIds )
		{
		List<CostCenter> ret = new ArrayList<CostCenter>();
		// Ids with no matching entry are dropped, so the list may be shorter than the input.
		String[] s = MWUtils.splitString(ccIds, "|,");
		for ( int i = 0; i < s.length; i++)
			{
			CostCenter a = getCostCenter( s[i] );
			if ( a != null )
				{
				ret.add(a);
				}
			}
		return ret;
		}
	/** Returns the list of cost centers */
	public List<CostCenter> getAllCostCenters()
		{
		synchronized (serverCostCenters) 
			{
			// Returns a copy, so callers can change the list without touching the map.
			return new ArrayList<CostCenter>(serverCostCenters.values());
			}
		}
	
	public void addCostCenter(CostCenter costCenter) 
		{
		// The file is written before the map entry is added. An existing entry with the same id is
		// replaced.
		costCenter.saveToFile();
		synchronized (serverCostCenters) 
			{
			serverCostCenters.put( ""+ costCenter.getId(), costCenter);
			}
		}
	public CostCenter newCostCenter(long id) 
		{
		CostCenter costCenter = new CostCenter(id); 
		costCenter.saveToFile();
		synchronized (serverCostCenters) 
			{
			serverCostCenters.put( ""+ costCenter.getId(), costCenter);
			}
		return costCenter;
		}
	}
