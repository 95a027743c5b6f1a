/*
 * Decodes a 40-byte punch record from a device buffer. Bytes 0-1 are the id on device, bytes 2-25
 * the badge string, byte 26 a packed status byte, bytes 27-30 the time and byte 31 the in/out
 * type. The remaining bytes are kept only in mydata, for the hex dump in toList.
 */
package zeyt.mw.terms.zksoftwareV2;

import java.util.ArrayList;
import java.util.List;

import zeyt.mw.MWUtils;

public class Punch
{
	protected byte[] mydata = new byte[40];
	protected long idOnDevice;
	protected String badgeId;
	protected int matchState;
	protected int whatUsedToMatch;
	protected int timeType;
	protected long time;
	protected int inOutType;
	protected long workCode;
	protected boolean bExtends = false;

	public Punch()
	{
	}
	
	public Punch(byte[] b, int offset)
	{
		System.arraycopy(b, offset, mydata, 0, 40);
		
		int i = 0;
		
		idOnDevice = MWUtils.MAKEINT(mydata[i], mydata[i + 1]);
		i += 2;
		
		badgeId = MWUtils.MAKESTRING(mydata, i, 24);
		i += 24;
		
		// The status byte holds matchState in bits 5-7 and whatUsedToMatch in bits 3-4. timeType
		// is masked but not shifted, so it is 0 or 4. For example, 0xAC gives 5, 1 and 4.
		matchState = (mydata[i] >> 5) & 0x07;
		whatUsedToMatch = (mydata[i] >> 3) & 0x03;
		timeType = mydata[i] & 0x04;
		i++;
		
		time = MWUtils.convertToLong(mydata, i, 4);
		i += 4;
		
		inOutType = mydata[i];
		i++;
	}

	/**
	 * Returns the numeric id on device, not the badgeId string.
	 */
	public long getBadgeId()
	{
		return idOnDevice;
	}

	public void setBadgeId(int bId)
	{
		idOnDevice = bId;
	}
	
	public int getInOut()
	{
		return inOutType;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer(200);
		sb.append("\nPunch\n");
		List<String[]> l = toList();
		for (int i = 0; i < l.size(); i++)
		{
			String[] s = l.get(i);
			sb.append(s[0]).append(':').append(s[1]).append(" \n");
		}

		return sb.toString();
	}

	/**
	 * getTime formats the time with ZKPunch.decodeTime2, while getTime2 and toList use decodeTime.
	 */
	public String getTime()
	{
		return ZKPunch.decodeTime2(time);
	}

	public String getTime2()
	{
		return ZKPunch.decodeTime(time);
	}

	public long getWorkCode()
	{
		return workCode;
	}
	
	public List<String[]> toList()
	{
		ArrayList<String[]> ret = new ArrayList<String[]>();
		ret.add(new String[] {"My Data", MWUtils.getHexString(mydata)});
		ret.add(new String[] {"Badge Id", "" + getBadgeId()});
		ret.add(new String[] {"Time", ZKPunch.decodeTime(time)});
		return ret;
	}
}
