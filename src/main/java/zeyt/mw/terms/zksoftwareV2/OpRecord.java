/*
 * Decodes one 16-byte operation log entry from a device buffer into a badge id, an op code, a time
 * and four 2-byte parameters, and formats them as label/value pairs. The constructor copies the
 * bytes at the given offset and reads the fields in a fixed order. toString builds its text from
 * toList. Layout: bytes 0-1 badge id, byte 2 op, byte 3 skipped, bytes 4-7 time, bytes 8-15 the
 * four parameters.
 */
package zeyt.mw.terms.zksoftwareV2;

import java.util.ArrayList;
import java.util.List;

import zeyt.mw.MWUtils;

public class OpRecord
{
	/**
	 * Keeps a raw copy of the entry so toList can show it as hex.
	 */
	protected byte[] mydata = new byte[16];
	protected int badgeId;
	protected byte op;
	protected long time;
	protected int u1, u2, u3, u4;

	/**
	 * Named op code values to compare against getOp().
	 */
	public static int OP_MACHINE_ON				=  0;
	public static int OP_MACHINE_OFF			=  1;
	public static int OP_FAILED_TO_AUTHENTICATE =  2;
	public static int OP_ANTI_DISMANTLE			=  3;
	public static int OP_ENTER_MENU				=  4;
	public static int OP_CHANGE_OPTION			=  5;
	public static int OP_FINGER_ENROLLED		=  6;
	public static int OP_PASSWORD_ADDED			=  7;
	public static int OP_HID_REGISTERED			=  8;
	public static int OP_USER_DELETED			=  9;
	public static int OP_FP_DELETED				= 10;
	public static int OP_PASSWORD_DELETED		= 11;
	public static int OP_RF_CARD_DELETED		= 12;
	public static int OP_DATA_CLEANED			= 13;
	public static int OP_MF_CARD_CREATED		= 14;
	public static int OP_MF_CARD_ENROLLED		= 15;
	public static int OP_MF_CARD_REGISTERED		= 16;
	
	/**
	 * b must hold at least offset + 16 bytes, otherwise System.arraycopy throws
	 * IndexOutOfBoundsException.
	 */
	public OpRecord(byte[] b, int offset)
	{
		System.arraycopy(b, offset, mydata, 0, 16);
		
		int i = 0;
		
		badgeId = MWUtils.MAKEINT(mydata[i], mydata[i + 1]);
		i += 2;
		
		op = mydata[i];
		// Advancing by 2 skips byte 3, so the time is read from bytes 4 to 7.
		i += 2;
		
		// The raw 4-byte time is kept and only turned into text by ZKPunch.decodeTime in toList.
		time = MWUtils.convertToLong(mydata, i, 4);
		i += 4;
		
		u1 = MWUtils.MAKEINT(mydata[i], mydata[i + 1]);
		i += 2;
		u2 = MWUtils.MAKEINT(mydata[i], mydata[i + 1]);
		i += 2;
		u3 = MWUtils.MAKEINT(mydata[i], mydata[i + 1]);
		i += 2;
		u4 = MWUtils.MAKEINT(mydata[i], mydata[i + 1]);
		i += 2;
	}

	public int getBadgeId()
	{
		return badgeId;
	}

	public void setBadgeId(int bId)
	{
		badgeId = bId;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer(200);
		sb.append("\nOp Information\n");
		List<String[]> l = toList();
		for (int i = 0; i < l.size(); i++)
		{
			String[] s = l.get(i);
			sb.append(s[0]).append(':').append(s[1]).append(" \n");
		}

		return sb.toString();
	}
	
	/**
	 * op is a signed byte, so codes above 127 come back negative. For example, 0xC8 returns -56.
	 */
	public int getOp()
	{
		return op;
	}

	public int getU1()
	{
		return u1;
	}
	
	public int getU2()
	{
		return u2;
	}

	public int getU3()
	{
		return u3;
	}

	public int getU4()
	{
		return u4;
	}

	public List<String[]> toList()
	{
		ArrayList<String[]> ret = new ArrayList<String[]>();
		ret.add(new String[] {"My Data", MWUtils.getHexString(mydata)});
		ret.add(new String[] {"Badge Id", "" + getBadgeId()});
		ret.add(new String[] {"Op", "" + op});
		ret.add(new String[] {"Time", ZKPunch.decodeTime(time)});
		ret.add(new String[] {"Param #1", "" + u1});
		ret.add(new String[] {"Param #2", "" + u2});
		ret.add(new String[] {"Param #3", "" + u3});
		ret.add(new String[] {"Param #4", "" + u4});
		return ret;
	}
}
