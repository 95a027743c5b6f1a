/*
 * Holds one company's named values as raw byte arrays and persists them as "key=hex" lines in
 * companies/Company<id>.dat. An id of -1 marks an object that never touches disk: save, load and
 * delete all return false for it. lastUpdated starts at -1 and becomes the current time on every
 * addValue call, whether or not the value changed.
 */
package zeyt.mw;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

public class Company implements Comparable<Company>
{
    protected HashMap<String, byte[]> values = new HashMap<String, byte[]>();
    public long lastUpdated = -1l;
    protected long myId;

    public Company(long id)
    {
	myId = id;
    }

    public long getId()
    {
	return myId;
    }

    public String getValue(String valueName)
    {
	byte[] data = values.get(valueName);
	if(data == null) return null;
	// Bytes are turned back into text with the platform default charset, which matches the
	// getBytes call in addValue(String).
	return new String(data);
    }

    public void addValue(String valueName, byte[] _data)
    {
	lastUpdated = System.currentTimeMillis();
	values.put(valueName, _data);
    }

    public void addValue(String valueName, String _data)
    {
	lastUpdated = System.currentTimeMillis();
	values.put(valueName, _data.getBytes());
    }

    public long getLastUpdated()
    {
	return lastUpdated;
    }

    public boolean saveToFile()
    {
	if(myId == -1l) return false;
	try {
	    File rootDir = new File("companies");
	    rootDir.mkdirs();
	    // FileWriter replaces any existing file, so the file holds exactly the current map; any
	    // exception, including one from hex encoding, makes the method return false.
	    PrintWriter writer = new PrintWriter(new FileWriter(new File(rootDir, "Company" + myId + ".dat")));
	    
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
	    File rootDir = new File("companies");
	    rootDir.mkdirs();
	    BufferedReader reader = new BufferedReader(new FileReader(new File(rootDir, "Company" + myId + ".dat")));
	    
	    String line = null;
	    while((line = reader.readLine()) != null) {
		// The split is at the first '=', so key text must not contain '=', and lines without one
		// are skipped; loaded entries merge into the map without changing lastUpdated.
		int indx = line.indexOf("=");
		if(indx == -1)
		    continue;
		
		String key = line.substring(0, indx);
		String val = line.substring(indx+1);
		
		values.put(key, MWUtils.getHexByteArray(val));
	    }
	    
	    reader.close();
	    
	    return true;
	}
	catch(Exception e) 
	{
	    return false;
	}
    }

    public boolean deleteFile()
    {
	if(myId == -1l) return false;

	File rootDir = new File("companies");
	rootDir.mkdirs();
	File file = new File(rootDir, "Company" + myId + ".dat");
	if(!file.exists())
	    return false;

	file.delete();
	return true;
    }

    public int compareTo(Company other)
    {        
	// Orders by id ascending with explicit comparisons: 3 against 7 gives -1, and 7 against 7
	// gives 0.
	return (myId < other.myId) ? -1 : ((myId == other.myId) ? 0 : 1);
    }

    public String toString()
    {
	return myId + "";
    }
}
