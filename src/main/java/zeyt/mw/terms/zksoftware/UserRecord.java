/*
 * Holds one device user record, decoded from a 28-byte slice of a buffer, and keeps both the
 * parsed fields and the raw bytes. Each setter updates its field and rewrites the matching bytes
 * in mydata, which toList shows as a hex dump. compareTo orders records by badge id for sorting.
 * isSameInfo compares name, badge id, security level, password and card number.
 */
package zeyt.mw.terms.zksoftware;

import zeyt.mw.MWUtils;

/**
 * Fixed 28-byte user record. Bytes 0-1 hold the badge id, byte 2 the flags, bytes 3-7 the
 * password, bytes 8-15 the name, bytes 16-20 the card number, byte 21 the group, bytes 22-23 the
 * time zone, and bytes 24-27 pin2. Setters patch mydata directly.
 */
public class UserRecord implements Comparable<UserRecord> {

    /**
     * Source of the hex dump in toList; a record built with the no-argument constructor starts as
     * 28 zero bytes and changes only through the setters.
     */
    protected byte[] mydata = new byte[28];


    protected int badgeId;
    protected int securityLevel;
    protected boolean securityLevelValid;
    protected String password;
    protected String name;
    protected long cardNum;
    protected int group;
    protected int timeZoneRestriction;
    protected long pin2;

    public UserRecord() {
    }

    public UserRecord(byte[] b, int offset) {
        int i=0;
        System.arraycopy(b,offset,mydata,0,28);
        badgeId = MWUtils.MAKEINT(mydata[i++],mydata[i++]);

        // Example flag byte 0x06: the level is (6>>1)&7 = 3 and bit 0 is clear, so
        // securityLevelValid is true; 0x0F gives level 7 with securityLevelValid false.
        securityLevel = (((int)mydata[i])>>1) & (1 | 2 | 4);
        securityLevelValid = (mydata[i] & 1) != (1);

        i++;

        password = MWUtils.MAKESTRING(mydata,i,5);
        i += 5;

        name = MWUtils.MAKESTRING(mydata,i,8);
        // Only the name is trimmed here; the password keeps whatever MAKESTRING returns.
        if (name != null)
            name = name.trim();
        i += 8;

        // The card number spans 5 bytes, 16-20, so it can exceed 32 bits.
        cardNum = MWUtils.convertToLong(mydata,i,5);

        i += 5;

        // Masked with 0xff, so groups 128-255 stay positive.
        group = (mydata[i++] & 0xff);

        timeZoneRestriction = MWUtils.MAKEINT(mydata[i++],mydata[i++]);

        pin2 = MWUtils.convertToLong(mydata,i,4);

        i += 4;
    }

    public String getName() {
        return name;
    }

    public void setName(String s) {
        if (s == null) {
            s = "";
        }
        // Pads with spaces and cuts to exactly 8 characters, e.g. "Ann" becomes "Ann" plus five
        // spaces. The stored name keeps that padding, unlike a decoded name, which is trimmed.
        // Each char is cast to a byte, keeping only its low 8 bits.
        name = s + "                ";
        name = name.substring(0,8);

        for (int i=0;i < 8;i++) {
            mydata[i+8] = (byte)name.charAt(i);
        }
    }

    public String getPassword() {
        return password;
    }
    
    public void setPassword(String s) {
        if (s == null) {
            s = "";
        }
        // Pads to 5 characters, and any byte that is not a digit, including the padding spaces, is
        // written as 0. E.g. "12" writes '1','2',0,0,0 to bytes 3-7, while the password field
        // keeps "12" plus three spaces.
        password = s + "                ";
        password = password.substring(0,5);
        for (int i=0;i < 5;i++) {
            byte b = (byte)password.charAt(i);
            if (b < '0' || b > '9') {
                b = 0;
            }            
            mydata[i + 3] = b;
        }
    }

    public int getBadgeId() {
        return badgeId;
    }

    public void setBadgeId(int bId) {
        badgeId = bId;
        MWUtils.GETINT(mydata, 0, bId);
    }

    public long getPin2()  {
        return pin2;
    }

    public void setPin2(long pin)  {
        pin2 = pin;

        // Only the first 4 bytes of the GETLONG result are written, to bytes 24-27.
        byte[] ddp = MWUtils.GETLONG(pin);
        for (int i=0;i < 4;i++) {
            mydata[24 + i] = ddp[i];
        }        
        
    }
    
    public int getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(int sl) {
        securityLevel = sl;
        // Replaces the whole flag byte, putting the level from bit 1 up and leaving bit 0 clear;
        // the securityLevelValid field is not updated.
        mydata[2] = (byte)(securityLevel << 1);
    }

    public long getCardNum() {
        return cardNum;
    }

    /**
     * The constructor reads 5 card bytes (16-20), and this writes the same 5 bytes.
     */
    public void setCardNum(long cn) {
        byte[] ddp = MWUtils.GETLONG(cn);
        for (int i=0;i < 4;i++) {
            mydata[16 + i] = ddp[i];
        }
        // The fifth card byte takes bits 32-39 of the number, completing the 5-byte span the
        // constructor reads.
        mydata[20] = (byte)(cn >> 32);
        cardNum = cn;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int g) {
        group = g;
        mydata[21] = (byte)g;
    }

    public int getTimeZoneRestriction() {
        return timeZoneRestriction;
    }

    public void setTimeZoneRestriction(int tz) {
        timeZoneRestriction = tz;
        MWUtils.GETINT(mydata, 22, tz);
    }

    public boolean getSecurityLevelValid() {
        return securityLevelValid;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(200);
        sb.append("\nUser Information\n");
        java.util.List<String[]> l = toList();

        for (int i=0;i < l.size();i++) {
            String[] s = l.get(i);
            sb.append(s[0]).append(':').append(s[1]).append(" \n");
        }

        return sb.toString();
    }

    public java.util.List<String[]> toList() {
        java.util.ArrayList<String[]> ret = new java.util.ArrayList<String[]>();

        ret.add(new String[] {"My Data",MWUtils.getHexString(mydata)});
        ret.add(new String[] {"Badge Id",""+getBadgeId()});
        ret.add(new String[] {"Security Level",""+getSecurityLevel()});
        ret.add(new String[] {"Password",""+getPassword()});
        if (getCardNum() > 0) {
            ret.add(new String[] {"Card #",""+getCardNum()});
        }
                        
        return ret;
    }

	public int compareTo(UserRecord ur) {
		// Orders by ascending badge id; GUI_Users relies on this through Collections.sort.
		return this.badgeId - ur.badgeId;
	}

	/**
	 * Names and passwords match after trimming and ignoring case, so a space-padded password from
	 * setPassword equals its unpadded form; group, time zone and pin2 are not compared.
	 */
	public boolean isSameInfo(UserRecord ur)  {
		String name1 = ur.getName();
		String name2 = this.getName();
		
		if (name1 != null) {
			name1 = name1.trim().toLowerCase();			
		}
		if (name2 != null) {
			name2 = name2.trim().toLowerCase();			
		}
		if (!MWUtils.equals(name1,name2))  {
			return false;
		}
		
		if (ur.getBadgeId() != this.getBadgeId())  {
			return false;
		}
		
		if (ur.getSecurityLevel() != this.getSecurityLevel())  {
			return false;
		}

		String pass1 = ur.getPassword();
		String pass2 = this.getPassword();
		
		if (pass1 != null) {
			pass1 = pass1.trim().toLowerCase();			
		}
		
		if (pass2 != null) {
			pass2 = pass2.trim().toLowerCase();			
		}
		if (!MWUtils.equals(pass1,pass2))  {
			return false;
		}
		
		long cn1 = ur.getCardNum();
		long cn2 = this.getCardNum();
		
		if (cn1 != cn2)  {
			return false;
		}		
		
		return true;
	}

}
