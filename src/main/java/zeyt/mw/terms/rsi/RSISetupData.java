/*
 * Exposes a device setup block as named fields that are read from and written to fixed offsets of
 * the inherited parse_data buffer. Getters decode single bytes directly, two-byte values through
 * MWUtils.MAKEINT and four-byte values through MAKELONG. The three setters write back into the
 * same offsets, so their changes show up in later reads. toList turns every field into a
 * label/value pair, mapping codes to text through the baud, mode and time-type helpers, and
 * toString prints that list.
 */
package zeyt.mw.terms.rsi;

import java.util.ArrayList;
import java.util.List;

import zeyt.mw.MWUtils;

public class RSISetupData extends RSIResponse {

	/**
	 * The five passwords sit in 12-byte slots at offsets 2, 14, 26, 38 and 50 in reverse order, so
	 * password 5 comes first in the buffer and password 1 comes last, ending just before the
	 * threshold at 62.
	 */
	public String getPassword5(){ return MWUtils.MAKESTRING(parse_data, 2, 12);  }
	public String getPassword4(){ return MWUtils.MAKESTRING(parse_data, 14, 12); }
	public String getPassword3(){ return MWUtils.MAKESTRING(parse_data, 26, 12); }
	public String getPassword2(){ return MWUtils.MAKESTRING(parse_data, 38, 12); }
	public String getPassword1(){ return MWUtils.MAKESTRING(parse_data, 50, 12); }

	public int getSystemRejectThreshold(){ return MWUtils.MAKEINT(parse_data[62], parse_data[63]);   }
	/**
	 * Writes the first two bytes from MWUtils.GETINT into offsets 62 and 63, the same pair that
	 * getSystemRejectThreshold decodes.
	 */
	public void setSystemRejectThreshold(int i){
		byte b[] = MWUtils.GETINT(i);
		parse_data[62] = b[0];
		parse_data[63] = b[1];
	}

	/**
	 * Single-byte fields return the Java byte widened to int, so a stored value of 0x80 or more
	 * comes back negative; for example, 0xC8 reads as -56.
	 */
	public int getAuxFlagClear() 		{ return parse_data[64]; }
	public int getAuxTimeOutSec()  		{ return MWUtils.MAKEINT(parse_data[65], parse_data[66]); }
	public int getPrintFlag()           { return parse_data[67];  }
	public int getStatusFlag()          { return parse_data[68];  }
	public int getAuxFlagD()            { return parse_data[69];  }
	public int getAuxFlagA()            { return parse_data[70];  }
	public int getAuxFlagI()            { return parse_data[71];  }
	public int getAuxFlagT()            { return parse_data[72];  }
	public int getAuxFlagP()            { return parse_data[73];  }
	public int getLockTime()            { return MWUtils.MAKEINT(parse_data[74], parse_data[75]);  }
	public int getShuntTime()           { return MWUtils.MAKEINT(parse_data[76], parse_data[77]);  }
	public int getNetworkBaudRate()     { return parse_data[78];  }
	public int getPritnerBaudRate()     { return parse_data[79];  }
	public int getAddress()             { return parse_data[80];  }
	/**
	 * The facility code spans offsets 81 and 82; no getter here reads offset 83, and the operating
	 * mode resumes at 84.
	 */
	public int getFacilityCode()        { return MWUtils.MAKEINT(parse_data[81], parse_data[82]);  }
	public int getOperatingMode()       { return parse_data[84];  }
	public int getOutputMode()          { return parse_data[85];  }
	public int getBeeperFlag()          { return parse_data[86];  }
	public int getIdLength()            { return parse_data[87];  }
	public int getAccountingMode()      { return parse_data[88];  }
	/**
	 * Stores true as 1 and false as 0 in offset 88, the byte that getAccountingMode returns.
	 */
	public void setAccountingMode(boolean b){
	    parse_data[88] = (byte)(b ? 1 : 0);
	}
	public int getUnlockTZ()            { return parse_data[89];  }
	public int getAuxTimeZone()         { return parse_data[90];  }
	public int getAuxDuressFlag()       { return parse_data[91];  }
	public int getAuxDuressChar()       { return parse_data[92];  }
	public int getNumTries()            { return parse_data[93];  }

	/**
	 * Builds a long from two 16-bit values at offsets 96-97 and 98-99 through MAKELONG; getDLSOff
	 * does the same with offsets 100-103. No getter reads offsets 94 and 95.
	 */
	public long getDLSOn()  {
	   return MWUtils.MAKELONG(
         MWUtils.MAKEINT(parse_data[96], parse_data[97]),
    	 MWUtils.MAKEINT(parse_data[98], parse_data[99]));
	}

  public long   getDLSOff()
  {
       return MWUtils.MAKELONG(
        MWUtils.MAKEINT(parse_data[100], parse_data[101]),
    	MWUtils.MAKEINT(parse_data[102], parse_data[103]));
  }

	/**
	 * Offset 104 holds the time type; toList shows 0 as Military and any other value as Am/Pm.
	 */
	public byte isAmPm(){ return parse_data[104]; }
	public void setAmPm(byte i){	parse_data[104] = i; }

	public RSISetupData(RSIResponse resp){
		super(resp);
		if(parse_data == null) return;
	}

	/**
	 * Prints a header, then one label:value line per toList entry, so its content and order follow
	 * toList.
	 */
	public String toString(){
        StringBuffer sb = new StringBuffer(200);
        sb.append("\nRSI Setup\n");
        List l = toList();
        for(int i=0; i<l.size(); i++){
            String s[] = (String[])l.get(i);
            sb.append(s[0]).append(':').append(s[1]).append('\n');
        }
        return sb.toString();
	}

    /**
     * Baud codes index this table from fastest to slowest, so code 0 is 28800 and code 2 is 9600.
     */
    protected static String BAUD[] = new String[]{"28800", "19200", "9600", "4800", "2400", "1200", "600", "300"};
    /**
     * Out-of-range codes, including the negative values that single-byte getters can return, yield
     * an empty string instead of throwing.
     */
    public String getBaudRateAsString(int i)
    {
        if(i >= 0 && i < BAUD.length)
            return BAUD[i];
        return "";
    }

    /**
     * Codes 0, 1 and 2 map to names; any other code shows its raw value, so 5 gives ??? (5).
     */
    public String getOperatingModeString(){
        if(getOperatingMode() == 0) return "Stand Alone";
        if(getOperatingMode() == 1) return "Master";
        if(getOperatingMode() == 2) return "Slave";
        return "??? (" + getOperatingMode() + ")";
    }

    /**
     * Only 0 and 1 are named; other values fall through to the ??? form with the number.
     */
    public String getOutputModeString(){
        if(getOutputMode() == 0) return "Lock/Door";
        if(getOutputMode() == 1) return "Card Reader";
        return "??? (" + getOutputMode() + ")";
    }

    /**
     * Lists fields in display order rather than buffer order, starting with password 1 (offset 50)
     * and ending with the time type.
     */
    public List<String[]> toList(){

        ArrayList<String[]> ret = new ArrayList<String[]>();
        ret.add(new String[]{"Password 1", getPassword1()});
        ret.add(new String[]{"Password 2", getPassword2()});
        ret.add(new String[]{"Password 3", getPassword3()});
        ret.add(new String[]{"Password 4", getPassword4()});
        ret.add(new String[]{"Password 5", getPassword5()});

        ret.add(new String[]{"Reject Threshold", ""+ getSystemRejectThreshold()});

        ret.add(new String[]{"Aux Flag Clear", ""+ getAuxFlagClear()});
        ret.add(new String[]{"Aux Timeout", ""+ getAuxTimeOutSec()});

        ret.add(new String[]{"Print Flag", ""+ getPrintFlag()});
        ret.add(new String[]{"Status Flag", ""+ getStatusFlag()});
        ret.add(new String[]{"Aux Flag (D, A, I, T, P)", ""+ getAuxFlagD() +", "+ getAuxFlagA() +", "+ getAuxFlagI() +", "+ getAuxFlagT() +", "+ getAuxFlagP()});
        ret.add(new String[]{"Time Of Activation Of Lock Output", ""+ getLockTime()});
        ret.add(new String[]{"Time Door Can Remain Open During Unlock", ""+ getShuntTime()});
        ret.add(new String[]{"RS-422/485 Baud Rate", getBaudRateAsString( getNetworkBaudRate() )});
        ret.add(new String[]{"Printer Baud Rate", getBaudRateAsString( getPritnerBaudRate() )});
        ret.add(new String[]{"Address", ""+ getAddress()});
        ret.add(new String[]{"Facility Code", ""+ getFacilityCode()});
        ret.add(new String[]{"Operating Mode", getOperatingModeString() });
        ret.add(new String[]{"Output mode", getOutputModeString() });
        ret.add(new String[]{"Beeper Flag", ""+ getBeeperFlag()});
        ret.add(new String[]{"ID Length", ""+ getIdLength()});
        ret.add(new String[]{"Accounting Mode", ""+ getAccountingMode()});
        ret.add(new String[]{"Time Zone For Auto-Unlock", ""+ getUnlockTZ()});
        ret.add(new String[]{"Time Zone For AUX Activation.", ""+ getAuxTimeZone()});
        ret.add(new String[]{"Aux Duress Flag", ""+ getAuxDuressFlag()});
        // The duress byte is shown as a character rather than a number, so 42 shows as *.
        ret.add(new String[]{"Duress Character", ""+ ((char)getAuxDuressChar()) });
        ret.add(new String[]{"Number Of Tries Before Lockout", ""+ getNumTries()});
        ret.add(new String[]{"Time Type", ""+ (isAmPm()==0 ? "Military" : "Am/Pm") });

        return ret;
    }

}
