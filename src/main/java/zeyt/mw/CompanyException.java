/*
 * Stores one company exception with a name and yes/no labels as "key=hex" lines in
 * companyexceptions/CompanyException<id>.dat. An id of -1 makes save, load and delete return
 * false. Besides lastUpdated, it records the file's modification time after each successful save
 * or load. CompanyExceptions reads that time to purge files older than an hour. Sorting is by
 * name, then by id.
 */
package zeyt.mw;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

import zeyt.util.Util;

public class CompanyException implements Comparable<CompanyException>
{
    protected HashMap<String, byte[]> values = new HashMap<String, byte[]>();
    public long lastUpdated = -1l;
    protected long myId;

    public CompanyException(long id)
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

    public void setYesLabel(String yesLabel)
    {
	addValue("Yes", yesLabel.getBytes());
    }
    public String getYesLabel()
    {
	return getValue("Yes");
    }
    public void setNoLabel(String noLabel)
    {
	addValue("No", noLabel.getBytes());
    }
    public String getNoLabel()
    {
	return getValue("No");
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
	// lastUpdated moves only when the new bytes differ from the stored ones as judged by
	// MWUtils.equals, so setting the same name twice keeps the earlier timestamp.
	if(!MWUtils.equals(oldData, _data))
	    lastUpdated = System.currentTimeMillis();

	values.put(valueName, _data);
    }

    public void addValue(String valueName, String _data)
    {
	// Unlike the byte[] overload, this one sets lastUpdated unconditionally before delegating, so
	// any string update counts as a change.
	lastUpdated = System.currentTimeMillis();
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
	    File rootDir = new File("companyexceptions");
	    rootDir.mkdirs();
	    File file = new File(rootDir, "CompanyException" + myId + ".dat");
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
	    // Read after close so the timestamp reflects the finished write.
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
	    File rootDir = new File("companyexceptions");
	    rootDir.mkdirs();
	    File file = new File(rootDir, "CompanyException" + myId + ".dat");
	    BufferedReader reader = new BufferedReader(new FileReader(file));
	    
	    String line = null;
	    while((line = reader.readLine()) != null) {
		int indx = line.indexOf("=");
		if(indx == -1)
		    continue;
		
		String key = line.substring(0, indx);
		String val = line.substring(indx+1);
		
		values.put(key, MWUtils.getHexByteArray(val));
	    }
	    
	    reader.close();
	    // Loading also refreshes fileLastModified, letting the purge judge age from the file
	    // itself rather than from in-memory edits.
	    fileLastModified = file.lastModified();
	    
	    return true;
	}
	catch(Exception e) 
	{
	    return false;
	}
    }
    
    /**
     * Stays -1 until a save or load succeeds.
     */
    protected long fileLastModified = -1l;
    public long getFileLastModified()
    {
	return fileLastModified;
    }

    public boolean deleteFile()
    {
	if(myId == -1l) return false;

	File rootDir = new File("companyexceptions");
	rootDir.mkdirs();
	File file = new File(rootDir, "CompanyException" + myId + ".dat");
	// True means the file existed when delete was called.
	if(file.exists()) {
	    file.delete();
	    return true;
	}
	return false;
    }

    public int compareTo(CompanyException other)
    {        
	// Names are compared first with Util.compare; equal names fall back to the id, so two
	// exceptions both named "Late" are ordered by id.
	int ret = Util.compare(getName(), other.getName());
	if(ret != 0)
	    return ret;
	
	return Util.compare(myId, other.myId);
    }

    public String toString()
    {
	return myId + "";
    }
}
