/*
 * Stores one cost center with a name, external id, company id and tree index as "key=hex" lines in
 * costcenters/CostCenter<id>.dat. Save, load and delete follow the same rules as CompanyException,
 * including returning false for id -1. lastUpdated tracks value changes, and fileLastModified
 * records the file time after each successful save or load. Ordering is by id alone.
 */
package zeyt.mw;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

public class CostCenter implements Comparable<CostCenter>
{
    protected HashMap<String, byte[]> values = new HashMap<String, byte[]>();
    public long lastUpdated = -1l;
    protected long myId;

    public CostCenter(long id)
    {
	myId = id;
    }

    public long getId()
    {
	return myId;
    }
    
    public void setName(String name)
    {
	addValue("Name", name.getBytes());
    }
    public String getName()
    {
	return getValue("Name");
    }
    public void setExternalId(String externalId)
    {
	addValue("ExternalId", externalId.getBytes());
    }
    public String getExternalId()
    {
	return getValue("ExternalId");
    }

    public String getCompId()
    {
	return getValue("CompId");
    }

    public int getTreeIndex()
    {
	// A missing or unparsable TreeIndex yields 0 through the default passed to MWUtils.parseInt;
	// there is no setter here, so the value arrives through addValue or a loaded file.
	return MWUtils.parseInt(getValue("TreeIndex"), 0);
    }
    
    public void setCompId(String compId)
    {
	addValue("CompId", compId.getBytes());
    }

    public String getValue(String valueName)
    {
	byte[] data = values.get(valueName);
	if(data == null) return null;
	return new String(data);
    }

    public void addValue(String valueName, byte[] _data)
    {
	byte[] oldData = values.get(valueName);
	// Only a real change in bytes, as judged by MWUtils.equals, updates lastUpdated.
	if(!MWUtils.equals(oldData, _data))
	    lastUpdated = System.currentTimeMillis();

	values.put(valueName, _data);
    }

    public void addValue(String valueName, String _data)
    {
	lastUpdated = System.currentTimeMillis();
	// Sets lastUpdated even when the new bytes match the stored ones.
	addValue(valueName, _data.getBytes());
    }

    public long getLastUpdated()
    {
	return lastUpdated;
    }

    public boolean saveToFile()
    {
	if(myId == -1l) return false;
	try {
	    File rootDir = new File("costcenters");
	    rootDir.mkdirs();
	    File file = new File(rootDir, "CostCenter" + myId + ".dat");
	    // FileWriter overwrites the whole file; any exception returns false and leaves
	    // fileLastModified unchanged.
	    PrintWriter writer = new PrintWriter(new FileWriter(file));
	    
	    Iterator<String> itr = values.keySet().iterator();
	    while(itr.hasNext()) {
		String key = itr.next();
		byte[] data = values.get(key);
		
		writer.write(key);
		writer.write("=");
		writer.write(MWUtils.getHexString(data));
		
		writer.println();
	    }
	    writer.close();
	    fileLastModified = file.lastModified();
	    
	    return true;
	}
	catch(Exception e) 
	{
	    return false;
	}
    }

    public boolean loadFromFile()
    {
	if(myId == -1l) return false;
	try {
	    File rootDir = new File("costcenters");
	    rootDir.mkdirs();
	    File file = new File(rootDir, "CostCenter" + myId + ".dat");
	    BufferedReader reader = new BufferedReader(new FileReader(file));
	    
	    String line = null;
	    while((line = reader.readLine()) != null) {
		// The split is at the first '=', and lines without '=' are skipped; loaded values merge
		// into the map without touching lastUpdated.
		int indx = line.indexOf("=");
		if(indx == -1)
		    continue;
		
		String key = line.substring(0, indx);
		String val = line.substring(indx+1);
		
		values.put(key, MWUtils.getHexByteArray(val));
	    }
	    
	    reader.close();
	    fileLastModified = file.lastModified();
	    
	    return true;
	}
	catch(Exception e) 
	{
	    return false;
	}
    }
    
    protected long fileLastModified = -1l;
    public long getFileLastModified()
    {
	return fileLastModified;
    }

    public boolean deleteFile()
    {
	if(myId == -1l) return false;

	File rootDir = new File("costcenters");
	rootDir.mkdirs();
	File file = new File(rootDir, "CostCenter" + myId + ".dat");
	// True means the file existed when delete was called.
	if(file.exists()) {
	    file.delete();
	    return true;
	}
	return false;
    }

    public int compareTo(CostCenter other)
    {
        // Returns the id difference cast to int: ids 10 and 4 give 6, and 4 and 10 give -6.
        return (int) (myId - other.myId);
    }

    public String toString()
    {
	return myId + "";
    }
}
