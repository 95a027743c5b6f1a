/*
 * Keeps a registry of CompanyException objects in a map keyed by id text, loaded at construction
 * from companyexceptions/CompanyException<id>.dat. Disk and map are kept in step: new and added
 * entries are saved before being put in the map, and deletion removes the map entry before the
 * file. Map access synchronizes on the map itself. getAllCompanyExceptions returns a copy sorted
 * by name then id, while getCompanyExceptions() returns an unsorted copy.
 */
package zeyt.mw;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompanyExceptions
{
    protected MWPreferences mwPrefs = null;
    protected MWLogger mwLog = null;

    public CompanyExceptions(MWLogger _mwLog, MWPreferences mwPreferences)
    {
	// The logger is set before loading because getOldCompanyExceptions logs parse and read errors
	// through it.
	mwLog = _mwLog;
	mwPrefs = mwPreferences;

	// Recover saved information
	Map<String, CompanyException> oldCompanyExceptions = getOldCompanyExceptions();

	if (oldCompanyExceptions != null && oldCompanyExceptions.size() > 0) {
	    mwLog.log("CompanyExceptions", "WebApps: Recovered " + oldCompanyExceptions.size() + " CompanyExceptions");
	    synchronized (serverCompanyExceptions) {
		serverCompanyExceptions.putAll(oldCompanyExceptions);
	    }
	}
    }
    
    private synchronized Map<String, CompanyException> getOldCompanyExceptions()
    {
	Map<String, CompanyException> oldCompanyExceptions = new HashMap<String, CompanyException>();
	File[] listOfFiles = (new File("companyexceptions")).listFiles();
	
	long CCId = 0l;
	
	for (int i=0; listOfFiles != null && i<listOfFiles.length; i++) {
	    File file = listOfFiles[i];
	    if (file.isFile() && file.getName().startsWith("CompanyException") && file.getName().endsWith(".dat")) {
		try {
		    // "CompanyException17.dat" yields id 17; a non-numeric middle throws, the error is
		    // logged, and that file is skipped.
		    long id = Long.parseLong(file.getName().substring("CompanyException".length(), file.getName().indexOf(".")));
		    CompanyException cc = new CompanyException(id);
		    if (cc.loadFromFile()) {
			oldCompanyExceptions.put(cc.getId() + "", cc);
		    }
		    CCId = Math.max(CCId, id);
		    
		}
		catch (Exception e) {
		    mwLog.error("CompanyExceptions", "", e);
		}
	    }
	}
	
	
	return oldCompanyExceptions;
    }

    public void purgeOldCompanyExceptions()
    {
	File[] listOfFiles = (new File("companyexceptions")).listFiles();
	for (int i=0; listOfFiles != null && i<listOfFiles.length; i++) {
	    File file = listOfFiles[i];
	    if (file.isFile() && file.getName().startsWith("CompanyException") && file.getName().endsWith(".dat")) {
		try {
		    long id = Long.parseLong(file.getName().substring("CompanyException".length(), file.getName().indexOf(".")));
		    CompanyException cc = new CompanyException(id);
		    // Only files last written more than an hour ago (60*60*1000 = 3,600,000 ms) are
		    // deleted, and a file that fails to load is kept; the in-memory map is left as it is.
		    if (cc.loadFromFile() && cc.getFileLastModified() + 60*60*1000 < System.currentTimeMillis())
			cc.deleteFile();
		}
		catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	}
    }
    
    private HashMap<String, CompanyException> serverCompanyExceptions = new HashMap<String, CompanyException>();

    public CompanyException getCompanyException(long ccId)
    {
	return getCompanyException(ccId + "");
    }

    public CompanyException getCompanyException(String id)
    {
	synchronized (serverCompanyExceptions) {
	    return serverCompanyExceptions.get(id);
	}
    }
    
    public List<CompanyException> getCompanyExceptions(String ccIds)
    {
	List<CompanyException> ret = new ArrayList<CompanyException>();
	
	// Ids are split with MWUtils.splitString using the "|," delimiter string; ids with no entry
	// are dropped, so the result can be shorter than the input.
	String[] ids = MWUtils.splitString(ccIds, "|,");
	for (int i = 0; i < ids.length; i++) {
	    CompanyException cc = getCompanyException(ids[i]);
	    if (cc != null) ret.add(cc);
	}
	
	return ret;
    }
    
    public List<CompanyException> getAllCompanyExceptions()
    {
	List<CompanyException> list;
	synchronized (serverCompanyExceptions) {
	    list = new ArrayList<CompanyException>(serverCompanyExceptions.values());
	}
	Collections.sort(list);
	return list;
    }
    
    public void addCompanyException(CompanyException companyException)
    {
	companyException.saveToFile();
	synchronized (serverCompanyExceptions) {
	    serverCompanyExceptions.put(companyException.getId() + "", companyException);
	}
    }
    
    /**
     * The exception it returns is neither saved nor registered; it reaches disk and the map only
     * if later passed to addCompanyException.
     */
    public CompanyException newTempCompanyException(long id)
    {
	return new CompanyException(id);
    }
    
    public CompanyException newCompanyException(long id)
    {
	CompanyException companyException = new CompanyException(id);
	companyException.saveToFile();

	synchronized (serverCompanyExceptions) {
	    serverCompanyExceptions.put(companyException.getId() + "", companyException);
	}

	return companyException;
    }
    
    public void deleteCompanyException(CompanyException cc)
    {
	// The entry is removed from the map first, so lookups stop finding it before the file is
	// deleted.
	synchronized (serverCompanyExceptions) {
	    serverCompanyExceptions.remove(cc.getId() + "");
	}
	
	cc.deleteFile();
    }
    
    public List<CompanyException> getCompanyExceptions()
    {
	synchronized (serverCompanyExceptions) {
	    return new ArrayList<CompanyException>(serverCompanyExceptions.values());
	}
    }
    
    public int getNumCompanyExceptions()
    {
	return serverCompanyExceptions.size();
    }
    
    public static int getMaxExceptions()
    {
	return 50;
    }
}
