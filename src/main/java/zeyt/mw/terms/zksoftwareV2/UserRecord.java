/*
 * Holds one 72-byte device user record. The constructor decodes the id, security level, password,
 * name, card number, group and badge string, and keeps the raw bytes so setters can change fields
 * in place. Layout: bytes 0-1 id, byte 2 flags, bytes 3-10 password, 11-34 name, 35-38 card, 39
 * group, 40-47 skipped, 48-71 badge. compareTo orders records by id on device, and isSameInfo
 * compares the decoded fields.
 */
package zeyt.mw.terms.zksoftwareV2;

import java.util.ArrayList;
import java.util.List;

import zeyt.mw.MWUtils;

public class UserRecord implements Comparable<UserRecord>
{
	protected byte[] mydata = new byte[72];
	/**
	 * Stays -1 until the record is decoded from bytes or setIdOnDevice is called.
	 */
	protected int idOnDevice = -1;
	protected int securityLevel;
	protected boolean securityLevelValid;
	protected String password;
	protected String name;
	protected long cardNum;
	protected int group;
	protected String badgeId;

	public UserRecord()
	{
	}
	
	public UserRecord(byte[] b, int offset)
	{
		// b must hold at least offset + 72 bytes, otherwise System.arraycopy throws.
		System.arraycopy(b, offset, mydata, 0, 72);
		
		int i = 0;
		
		idOnDevice = MWUtils.MAKEINT(mydata[i], mydata[i + 1]);
		i += 2;
		
		// Bits 1-3 hold the level, and a set bit 0 marks it as not valid. For example, byte 0x06
		// gives level 3 (valid), and 0x07 gives level 3 (not valid).
		securityLevel = (mydata[i] >> 1) & 0x07;
		securityLevelValid = ((mydata[i] & 0x01) != 0x01);
		i++;

		password = MWUtils.MAKESTRING(mydata, i, 8);
		i += 8;
		
		name = MWUtils.MAKESTRING(mydata, i, 24);
		if (name != null)
			name = name.trim();

		i += 24;

		cardNum = MWUtils.convertToLong(mydata, i, 4);
		i += 4;
		
		group = mydata[i];
		i++;
		
		// skip 8
		i += 8;
		
		badgeId = MWUtils.MAKESTRING(mydata, i, 24);
		i += 24;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Zero-fills len bytes starting at start, then writes at most len characters, one byte each
	 * (the low 8 bits of each char). Longer strings are cut off, and null leaves the field all
	 * zero.
	 */
	protected void copyString(int start, String s, int len)
	{
		if (s == null)
			s = "";

		for (int i = 0; i < len; i++)
			mydata[i + start] = 0;

		for (int i = 0; i < s.length() && i < len; i++)
			mydata[i + start] = (byte) s.charAt(i);
	}
	
	public void setName(String s)
	{
		name = s;
		
		for (int i = 0; i < 24; i++)
			mydata[i + 11] = 32;

		copyString(11, s, 24);
	}
	
	public String getPassword()
	{
		return password;
	}

	public void setPassword(String s)
	{
		password = s;

		copyString(3, s, 8);
	}

	public int getIdOnDevice()
	{
		return idOnDevice;
	}

	public void setIdOnDevice(int bId)
	{
		idOnDevice = bId;
		
		MWUtils.GETINT(mydata, 0, bId);
	}

	public String getBadgeId()
	{
		return badgeId;
	}

	public void setBadgeId(String s)
	{
		badgeId = s;
		
		copyString(48, s, 24);
	}

	public int getSecurityLevel()
	{
		return securityLevel;
	}
	
	public void setSecurityLevel(int sl)
	{
		securityLevel = sl;
		// Writes the level into bits 1-3 and clears every other bit of byte 2, including the
		// validity bit. For example, level 3 writes 0x06.
		mydata[2] = (byte) (securityLevel << 1);
	}
	
	public long getCardNum()
	{
		return cardNum;
	}

	public void setCardNum(long cn)
	{
		byte[] data = MWUtils.GETLONG(cn);
		// card number follows the 24-byte name field
		for (int i = 0; i < 4; i++)
			mydata[35 + i] = data[i];
		
		cardNum = cn;
	}
	
	public int getGroup()
	{
		return group;
	}

	public void setGroup(int g)
	{
		group = g;
	}

	public boolean getSecurityLevelValid()
	{
		return securityLevelValid;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer(200);
		sb.append("\nUser Information\n");
		List<String[]> l = toList();
		for (int i = 0; i < l.size(); i++)
		{
			String[] s = l.get(i);
			sb.append(s[0]).append(':').append(s[1]).append(" \n");
		}
		
		return sb.toString();
	}
	
	public List<String[]> toList()
	{
		ArrayList<String[]> ret = new ArrayList<String[]>();
		ret.add(new String[] {"My Data", MWUtils.getHexString(mydata)});
		ret.add(new String[] {"Badge Id", "" + getIdOnDevice()});
		ret.add(new String[] {"Security Level", "" + getSecurityLevel()});
		ret.add(new String[] {"Password", "" + getPassword()});
		if (getCardNum() > 0)
			ret.add(new String[] {"Card #", "" + getCardNum()});
		return ret;
	}

	/**
	 * Orders records by ascending id on device. GUI_Users sorts its rows with this.
	 */
	public int compareTo(UserRecord ur)
	{
		return idOnDevice - ur.idOnDevice;
	}

	/**
	 * Names and passwords are compared after trimming and lowercasing, so "Ann " matches "ann".
	 * The badge strings must match exactly, and the id, level and card number must be equal
	 * numerically. Group and the validity flag are not compared.
	 */
	public boolean isSameInfo(UserRecord ur)
	{
		String name1 = ur.getName();
		String name2 = getName();
		
		if (name1 != null) name1 = name1.trim().toLowerCase();
		if (name2 != null) name2 = name2.trim().toLowerCase();
		
		if (!MWUtils.equals(name1, name2)) return false;

		if (!MWUtils.equals(badgeId, ur.getBadgeId())) return false;

		if (ur.getIdOnDevice() != getIdOnDevice()) return false;

		if (ur.getSecurityLevel() != getSecurityLevel()) return false;

		String pass1 = ur.getPassword();
		String pass2 = getPassword();
		
		if (pass1 != null) pass1 = pass1.trim().toLowerCase();
		if (pass2 != null) pass2 = pass2.trim().toLowerCase();
		
		if (!MWUtils.equals(pass1, pass2)) return false;

		long cn1 = ur.getCardNum();
		long cn2 = getCardNum();
		
		if (cn1 != cn2) return false;
		
		return true;
	}
}
