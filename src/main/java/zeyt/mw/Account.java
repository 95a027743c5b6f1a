/*
 * Holds one account's named values as byte arrays and stores them in a per-account text file under
 * the relative "accounts" directory. The typed getters and setters are thin wrappers over getValue
 * and addValue with fixed names such as "Username" or "BadgeId2". Strings are converted with the
 * platform default charset in both directions. addValue stamps lastUpdated when data changes,
 * while saveToFile and loadFromFile record the file's modification time. Schedule settings stored
 * as text are parsed into WorkSch objects on demand.
 */
package zeyt.mw;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class Account implements Comparable<Account> {
	/**
	 * Maps each value name to its raw bytes; every typed accessor reads or writes this map.
	 */
	protected HashMap<String, byte[]> values = new HashMap<String, byte[]>();
	/**
	 * Milliseconds since the epoch of the last change made through addValue, or -1 if there has
	 * been none.
	 */
	public long lastUpdated = -1;
	/**
	 * -1 means the account has no id; the file methods then return false without touching the
	 * disk.
	 */
	protected long myId = -1;
	
	public Account(long id) {
		myId = id;
	}
	
	public long getId() {
		return myId;
	}
	
	public int getBadgeCount() {
		return 3;
	}
	/**
	 * Index 0 maps to "BadgeId", index 1 to "BadgeId2" and index 2 to "BadgeId3", matching the
	 * fixed badge accessors below. A null badgeId throws NullPointerException from getBytes.
	 */
	public void setBadgeId(int index, String badgeId) {
		String key = index == 0 ? "BadgeId" : "BadgeId" + (index+1);
		addValue(key, badgeId.getBytes());
	}
	public String getBadgeId(int index) {
		String key = index == 0 ? "BadgeId" : "BadgeId" + (index+1);
		return getValue(key);
	}
	
	
	public void setBadgeId(String badgeId) {
		addValue("BadgeId", badgeId.getBytes());
	}
	
	public String getBadgeId() {
		return getValue("BadgeId");
	}
	
	public void setUsername(String username) {
		addValue("Username", username.getBytes());
	}
	
	public String getUsername() {
		return getValue("Username");
	}
	
	public void setPassword(String password) {
		addValue("Password", password.getBytes());
	}
	
	public String getPassword() {
		return getValue("Password");
	}
	
	public void setFirstName(String firstName) {
		addValue("FirstName", firstName.getBytes());
	}
	
	public String getFirstName() {
		return getValue("FirstName");
	}
	
	public void setLastName(String lastName) {
		addValue("LastName", lastName.getBytes());
	}
	
	public String getLastName() {
		return getValue("LastName");
	}
	
	public void setBadgeId2(String badgeId2) {
		addValue("BadgeId2", badgeId2.getBytes());
	}
	
	public String getBadgeId2() {
		return getValue("BadgeId2");
	}
	
	public void setBadgeId3(String badgeId3) {
		addValue("BadgeId3", badgeId3.getBytes());
	}
	
	public String getBadgeId3() {
		return getValue("BadgeId3");
	}
	
	public String[] getAllBadgeIds() {
		return new String[] { getBadgeId(), getBadgeId2() , getBadgeId3() };
	}
	
	
	public void setEmployeeId(String employeeId) {
		addValue("EmployeeId", employeeId.getBytes());
	}
	
	public String getEmployeeId() {
		return getValue("EmployeeId");
	}
	
	public String getCompId() {
		return getValue("CompId");
	}
	
	public void setCompId(String compId) {
		addValue("CompId", compId.getBytes());
	}
	
	public void setHandTemplate(String template) {
		addValue("HandTemplate", template.getBytes());
	}
	
	public String getHandTemplate() {
		return getValue("HandTemplate");
	}
	
	/**
	 * Returns the stored array itself, so changing it changes the account's value without updating
	 * lastUpdated.
	 */
	public byte[] getHandTemplateAsBytes() {
		return (byte[])values.get("HandTemplate");
	}
	
	/**
	 * Returns null when the name was never set.
	 */
	public String getValue(String key) {
		byte[] b = (byte[]) values.get(key);
		if (b == null)
			return null;
		else
			return new String(b);
	}
	
	/**
	 * lastUpdated moves only when MWUtils.equals reports that the old and new bytes differ; the
	 * new value is stored either way.
	 */
	public void addValue(String valueName, byte[] data) {
		byte[] oldData = (byte[]) values.get(valueName);
		if (!MWUtils.equals(oldData , data) )
			lastUpdated = System.currentTimeMillis();
		values.put(valueName, data);
	}
	
	public void clearAllValues() {
		values.clear();
	}
	
	/**
	 * Unlike the byte version, this stamps lastUpdated even if the text is unchanged.
	 */
	public void addValue(String valueName, String data) {
		lastUpdated = System.currentTimeMillis();
		addValue(valueName, data.getBytes());
	}
	
	public long getLastUpdated() {
		return lastUpdated;
	}
	
	/**
	 * Writes one "name=hex" line per value, with the hex text from MWUtils.getHexString, in
	 * HashMap order. Any exception makes it return false.
	 */
	public boolean saveToFile() {
		if (myId == -1) return false;
		try {
			File rootDir = new File("accounts");
			rootDir.mkdirs();
			File f = new File(rootDir, "Account"+myId + ".dat");
			PrintWriter o = new PrintWriter(new FileWriter(f));
			Iterator<String> itr = values.keySet().iterator();
			while (itr.hasNext()) {
				String key = (String)itr.next();
				byte[] data = (byte[])values.get(key);
				o.write(key);
				o.write("=");
				o.write(MWUtils.getHexString(data));
				o.println();
			}
			o.close();
			fileLastModified = f.lastModified();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Reads lines back into the existing map without clearing it, so names absent from the file
	 * keep their current values. Each line splits at its first '=', and lines without one are
	 * skipped. A missing file or any other exception returns false.
	 */
	public boolean loadFromFile() {
		if (myId == -1) return false;
		try {
			File rootDir = new File("accounts");
			rootDir.mkdirs();			
			File f = new File(rootDir, "Account"+myId + ".dat");
			BufferedReader reader = new BufferedReader(new FileReader(f));
			String line = null;
			while ((line = reader.readLine()) != null) {
				int indx = line.indexOf("=");
				if (indx == -1) continue;
				String key = line.substring(0, indx);
				String val = line.substring(indx + 1);
				values.put(key, MWUtils.getHexByteArray(val));
			}
			reader.close();
			fileLastModified = f.lastModified();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Modification time of the file after the last successful save or load, or -1.
	 */
	protected long fileLastModified = -1;
	public long getFileLastModified() {
		return fileLastModified;
	}
	/**
	 * Returns whether the file existed before the delete call.
	 */
	public boolean deleteFile() {
		if (myId == -1) return false;
		File rootDir = new File("accounts");
		rootDir.mkdirs();
		File f = new File(rootDir, "Account"+myId + ".dat");
		if (f.exists()) {
			f.delete();
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * Orders accounts by numeric id only.
	 */
	public int compareTo(Account o) {
		return (myId < o.myId) ? -1 : ((myId == o.myId) ? 0 : 1);
	}
	
	public String toString() {
		return myId + "";
	}
	public boolean isCheckSchedule() {
		return MWUtils.parseBoolean(getValue("CheckSchedule"), true);
	}
	/**
	 * "WorkSch" holds ';'-separated "from-to" minute pairs. For example, "480-1020;1080-1200"
	 * gives two schedules, 480 to 1020 and 1080 to 1200. The grace values come from
	 * EarlyPunchGraceMIN and LatePunchGraceMIN, with 0 and 180 passed as defaults, and every
	 * schedule shares them. A token without '-' makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	public List<WorkSch> getWorkSchedules(TimeZone tz) {
		String sSchList = getValue("WorkSch");
		if (sSchList == null) return Collections.emptyList();
		List<WorkSch> list = new ArrayList<WorkSch>();
		StringTokenizer st = new StringTokenizer(sSchList, ";");		
		int minInMIN = MWUtils.parseInt(getValue("EarlyPunchGraceMIN"), 0);
		int maxOutMIN = MWUtils.parseInt(getValue("LatePunchGraceMIN"), 180);
		while (st.hasMoreTokens()) {
			String sSch = st.nextToken();
			int i = sSch.indexOf('-');
			String sFrom = sSch.substring(0, i);
			String sTo = sSch.substring(i+1);
			
			int inTimeMIN = MWUtils.parseInt(sFrom, 0);
			int outTimeMIN = MWUtils.parseInt(sTo, 0);
			WorkSch sch = new WorkSch(inTimeMIN, outTimeMIN, minInMIN, maxOutMIN, tz);
			list.add(sch);
		}
		return list;
	}
	
	
	
	
}
