package zeyt.mw;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
* Store Tranz Info per device.
*/
public class TranzDevInfo implements Comparable<TranzDevInfo>
{
	protected Map<String, byte[]> values = new HashMap<String, byte[]>();

	// Company id as a long.
	protected long myCompId;
	/**
	 * Key used in TranzDevInfos and in the file name. Example: compId 17, serial "A-100" →
	 * "17_A-100".
	 */
	protected String myId; // compid_SerialNumber
	protected String mySerialNum;
	
	/**
	 * Constructor using String
	 * @param compId
	 * @param serialNum
	 */
	public TranzDevInfo(String compId, String serialNum)
	{
		// An unparsable compId becomes -1, giving an id like "-1_A-100". saveToFile and
		// loadFromFile refuse such an object.
		this(MWUtils.parseLong(compId,-1), serialNum);
	}
		
	/**
	 * Constructor using long
	 * @param compId
	 * @param serialNum
	 */
	public TranzDevInfo(long compId, String serialNum)
	{
		myCompId = compId;
		mySerialNum = serialNum;
		myId = compId + "_" + serialNum;
	}
	
	/**
	 * Get Company Id
	 * @return compId
	 */
	public long getCompId()
	{
		return myCompId;
	}
	
	/**
	 * Get id
	 * @return id
	 */
	public String getId()
	{
		return myId;
	}
	
	/**
	 * Get value
	 * @param valueName
	 * @return value
	 */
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
	 * Add new value
	 * @param valueName
	 * @param data
	 */
	public void addValue(String valueName, byte[] data)
	{
		// Unlike PayCategory, no change time is tracked here.
		values.put(valueName,data);
	}

	/**
	 * Add string value
	 * @param valueName
	 * @param data
	 */
	public void addValue(String valueName, String data)
	{
		values.put(valueName,data.getBytes());
	}

	/**
	 * Get filename
	 * @return filename
	 */
	public String getFileName()
	{
		// Example: TranzDevInfo17_A-100.dat. TranzDevInfos parses this name back into compId and
		// serial up to the first '.', so a serial containing '.' is not recovered intact.
		return "TranzDevInfo" + myId + ".dat";
	}

	
	/**
	 * Save to file
	 * @return true if saved
	 */
	public boolean saveToFile()
	{
		// don't allow invalid objects to be persisted.
		if (myCompId == -1) { return false; }

		try
		{
			File rootDir = new File("companies");
			rootDir.mkdirs();
			File f = new File(rootDir,getFileName());

			PrintWriter writer = new PrintWriter(new FileWriter(f));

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
		if (myCompId == -1) { return false; }

		try
		{
			File rootDir = new File("companies");
			rootDir.mkdirs();
			File f = new File(rootDir,getFileName());

			// Open the file
			BufferedReader reader = new BufferedReader(new FileReader(f));
			try
			{
				String line = null;
				while ((line = reader.readLine())!= null)
				{
					int indx = line.indexOf('=');
					if (indx != -1)
					{
						String key = line.substring(0, indx);
						String val = line.substring(indx+1);
						// Entries are merged into the current map; lines without '=' are skipped.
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
	
	/**
	 * Compare to another
	 */
	@Override
	public int compareTo(TranzDevInfo o)
	{
		// Ids compare as strings, so "10_x" sorts before "9_x".
		return myId.compareTo(o.myId);
	}
	
	/**
	 * Convert to String
	 */
	@Override
	public String toString()
	{
		return myId;
	}

	protected long fileLastModified = -1;
	
	/**
	 * Get file last modified
	 * @return date
	 */
	public long getFileLastModified()
	{
		return fileLastModified;
	}
	
	/**
	 * Delete file
	 * @return true if the file existed and was deleted
	 */
	public boolean deleteFile()
	{
		// don't allow invalid objects to be deleted.
		if (myId == null) { return false; }

		File rootDir = new File("companies");
		rootDir.mkdirs();
		File f = new File(rootDir,getFileName());

		if (f.exists())
		{
			f.delete();
			return true;
		}
		return false;
	}
	
}
