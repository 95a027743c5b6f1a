package zeyt.mw;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

/**
* Pay Category
*/
public class PayCategory  implements Comparable<PayCategory> 
{
	/**
	 * Values are kept as raw bytes keyed by name and written to disk as hex; the String setters
	 * and getValue convert with the platform default charset.
	 */
	protected HashMap<String, byte[]> values = new HashMap<String, byte[]>(); 
	public long lastUpdated = -1;
	protected long myId;

	/**
	 * Constructor
	 * @param id
	 */
	public PayCategory(long id)
	{
		myId = id;
	}
	
	/**
	 * get id
	 * @return ID
	 */
	public long getId()
	{
		return myId;
	}
	
	/**
	 * Set name
	 * @param name
	 */
	public void setName(String name)
	{
		// A null name throws NullPointerException here, as do the other String setters.
		addValue("Name",name.getBytes());
	}
	
	/**
	 * Get name
	 * @return name
	 */
	public String getName()
	{
		return getValue("Name");
	}
	
	public void setExtraPayCategory(String value)
	{
		addValue("IsExtraPayCategory",value.getBytes());
	}
	
	public boolean isExtraPayCategory()
	{
		// A missing key gives null, which is passed to parseBoolean with false as the fallback
		// argument.
		return MWUtils.parseBoolean(getValue("IsExtraPayCategory"),false);
	}
	
	public void setTimeCategory(String value)
	{
		addValue("IsTimeCategory",value.getBytes());
	}
	
	public boolean isTimeCategory()
	{
		return MWUtils.parseBoolean(getValue("IsTimeCategory"),false);
	}
	
	public String getCompId()
	{
		return getValue("CompId");
	}
	
	public void setCompId(String compId)
	{
		addValue("CompId",compId.getBytes());
	}

	public String getValue(String valueName)
	{
		byte[] data = values.get(valueName);
		if (data == null)
		{
			return null;
		}
		else
		{
			return new String(data);
		}
	}
	
	/**
	 * Add info
	 * @param valueName
	 * @param data
	 */
	public void addValue(String valueName, byte[] data)
	{
		byte[] oldData = values.get(valueName);
		// lastUpdated moves only when the bytes differ, so re-adding an identical value keeps the
		// old timestamp.
		if (!MWUtils.equals(oldData, data))
		{
			// if old data was different from new data
			// reset the lastUpdated variable
			lastUpdated = System.currentTimeMillis();
		}

		values.put(valueName,data);
	}
	
	/**
	 * Add value
	 * @param valueName
	 * @param data
	 */
	public void addValue(String valueName, String data)
	{
		// This overload stamps lastUpdated unconditionally, even when the value is unchanged.
		lastUpdated = System.currentTimeMillis();
		addValue(valueName,data.getBytes());
	}
	
	/**
	 * get the last updated time.
	 * @return last updated
	 */
	public long getLastUpdated()
	{
		return lastUpdated;
	}
	
	/**
	 * Save to file
	 * @return true if saved
	 */
	public boolean saveToFile()
	{
		// don't allow invalid objects to be persisted.
		if (myId == -1) { return false; }

		try
		{
			File rootDir = new File("paycategories");
			rootDir.mkdirs();
			// For id 42 this is paycategories/PC42.dat, relative to the working directory.
			File f = new File(rootDir,"PC" + myId + ".dat");

			PrintWriter writer = new PrintWriter(new FileWriter(f));

			// One key=hex line per entry, in HashMap order; keys must not contain '=' because
			// loading splits at the first '='.
			Iterator<String> itr = values.keySet().iterator();
			while (itr.hasNext())
			{
				String key = itr.next();
				byte[] data = values.get(key);

				writer.write(key);
				writer.write("=");
				writer.write(MWUtils.getHexString(data));
				writer.println();
			}

			writer.close();
			if (writer.checkError()) { return false; }
			// Set only after a successful write; it stays -1 until a save or load succeeds.
			fileLastModified = f.lastModified();

			return true;
		}
		catch (Exception e)
		{
			// ignore silently
		}
		return false;
	}
	
	/**
	 * Load from file
	 * @return true if loaded
	 */
	public boolean loadFromFile()
	{
		// don't allow invalid objects to be loaded.
		if (myId == -1) { return false; }

		try
		{
			File rootDir = new File("paycategories");
			rootDir.mkdirs();
			File f = new File(rootDir,"PC" + myId + ".dat");

			// Open the file
			BufferedReader reader = new BufferedReader(new FileReader(f));
			try
			{
			String line = null;
			// Lines without '=' are skipped. Loaded entries are merged into the existing map and
			// do not touch lastUpdated.
			while ((line = reader.readLine())!= null)
			{
				int indx = line.indexOf("=");
				if (indx != -1)
				{
					String key = line.substring(0, indx);
					String val = line.substring(indx+1);
					values.put(key, MWUtils.getHexByteArray(val));
				}
			}
			}
			finally
			{
				reader.close();
			}
			fileLastModified = f.lastModified();

			return true;
		}
		catch (Exception e)
		{
			// ignore silently
		}
		return false;
	}

	protected long fileLastModified = -1;
	
	/**
	 * Get File last modified date
	 * @return file last mod date
	 */
	public long getFileLastModified()
	{
		return fileLastModified;
	}

	/**
	 * Delete the file
	 * @return true if the file existed and was deleted
	 */
	public boolean deleteFile()
	{
		// don't allow invalid objects to be deleted.
		if (myId == -1) { return false; }

		File rootDir = new File("paycategories");
		rootDir.mkdirs();
		File f = new File(rootDir,"PC" + myId + ".dat");

		// True means the file existed before delete() was called.
		if (f.exists())
		{
			f.delete();
			return true;
		}
		return false;
	}
	
	/**
	 * Compare by ID
	 */
	@Override
	public int compareTo(PayCategory o)
	{
		return (int)(myId - o.myId);
	}
	
	/**
	 * convert to a String
	 */
	@Override
	public String toString()
	{
		return "" + myId;
	}

}
