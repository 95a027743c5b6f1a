/*
 * Keeps an in-memory map of Company objects keyed by the decimal text of their id. The map is
 * filled at construction from the "Company<id>.dat" files in the "companies" directory under the
 * working directory. New companies are written to disk first through Company.saveToFile and then
 * put into the map, with map writes made while holding the map's lock. Lookups by number and by
 * string hit the same key, so 42 and "42" find the same entry.
 */
package zeyt.mw;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Companies
{
    protected MWPreferences mwPrefs = null;
    protected MWLogger mwLog = null;

    public Companies(MWLogger _mwLog, MWPreferences mwPreferences)
    {
	mwLog = _mwLog;
	mwPrefs = mwPreferences;

	// Recover saved information
	Map<String, Company> oldCompanies = getOldCompanies();

	// The serverCompanies field initializer runs before this constructor body, so the map already
	// exists here even though it is declared further down.
	if (oldCompanies != null && oldCompanies.size() > 0) {
	    mwLog.log("Companies", "WebApps: Recovered " + oldCompanies.size() + " Companies");
	    synchronized (serverCompanies) {
		serverCompanies.putAll(oldCompanies);
	    }
	}
    }
    
    private synchronized Map<String, Company> getOldCompanies()
    {
	Map<String, Company> oldCompanies = new HashMap<String, Company>();
	File[] listOfFiles = (new File("companies")).listFiles();
	
	for (int i=0; listOfFiles != null && i<listOfFiles.length; i++) {
	    File file = listOfFiles[i];
	    if (file.isFile() && file.getName().startsWith("Company") && file.getName().endsWith(".dat")) {
		try {
		    // The id is the text between the "Company" prefix and the first dot, so
		    // "Company42.dat" gives 42; a name like "CompanyA.dat" throws, the exception is
		    // swallowed, and that file is skipped.
		    long id = Long.parseLong(file.getName().substring("Company".length(), file.getName().indexOf(".")));
		    Company company = new Company(id);
		    // A file that fails to read is left out of the result instead of being stored as an
		    // empty company.
		    if (company.loadFromFile()) {
			oldCompanies.put(company.getId() + "", company);
		    }
		}
		catch (Exception e) {}
	    }
	}
	
	return oldCompanies;
    }
    
    private HashMap<String, Company> serverCompanies = new HashMap<String, Company>();

    public Company getCompany(long id)
    {
	return serverCompanies.get(id + "");
    }

    public Company getCompany(String id)
    {
	return serverCompanies.get(id);
    }
    
    public void addCompany(Company company)
    {
	company.saveToFile();
	synchronized (serverCompanies) {
	    serverCompanies.put(company.getId() + "", company);
	}
    }

    public Company newCompany(long id)
    {
	Company company = new Company(id);
	company.saveToFile();

	synchronized (serverCompanies) {
	    serverCompanies.put(company.getId() + "", company);
	}

	return company;
    }

    public List<String> getAllIds()
    {
	Set<String> ids = new HashSet<String>();
	synchronized (serverCompanies) {
	    Iterator<Company> itr = serverCompanies.values().iterator();
	    while(itr.hasNext()) {
		Company comp = itr.next();
		ids.add(String.valueOf(comp.getId()));
	    }
	}
	
	// The list follows HashSet iteration order and is not sorted.
	return new ArrayList<String>(ids);
    }
}
