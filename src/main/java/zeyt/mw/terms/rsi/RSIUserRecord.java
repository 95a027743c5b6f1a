/*
 * Holds one user's employee id, nine-byte template, authority level, reject threshold and time
 * zone, and packs them into the 16-byte layout that getData produces. The id is stored packed
 * through RSIPunch.PACK_NUM and read back through UNPACK_NUM. toList and toString render the
 * fields as label/value text.
 */
package zeyt.mw.terms.rsi;

import java.util.ArrayList;
import java.util.List;

import zeyt.mw.MWUtils;

/**
 * Record of user information.
 *
 */
public class RSIUserRecord {

		/**
		 * Authority levels go in the low three bits of the packed byte, so values 0 to 7 fit
		 * without touching the threshold bits.
		 */
		public static final int RSI_NONE = 0;
		public static final int RSI_SERVICE = 1;
		public static final int RSI_SETUP = 2;
		public static final int RSI_MANAGEMENT = 3;
		public static final int RSI_ENROLLMENT = 4;
		public static final int RSI_SECURITY = 5;

    public static final int RSI_LEN_ID = 5;
    public static final int RSI_LEN_TEMPLATE = 9;

    public byte[] getData(){
        // The record is 16 bytes: 5 of id, 9 of template, one byte combining authority and
        // threshold, and one byte of time zone.
        byte data[] = new byte[RSI_LEN_ID + RSI_LEN_TEMPLATE + 1 + 1];
        getData(data);
        return data;
    }
    /**
     * The caller's array needs at least 16 bytes, and empid and the template need at least 5 and 9
     * bytes, or the copy loops throw ArrayIndexOutOfBoundsException.
     */
    public void getData(byte[] data){
        int i = 0;
        for(int idx=0; idx<RSI_LEN_ID; idx++){
            data[i++] = getEmpId()[idx];
        }
        for(int idx=0; idx<RSI_LEN_TEMPLATE; idx++){
            data[i++] = getTemplate()[idx];
        }
        // The threshold is stored in tens above bit 3: authority 3 with threshold 50 gives 3 | (5
        // << 3) = 43. The default threshold of -1 divides to 0, so it adds nothing.
        data[i++] = (byte)(((byte)getAuthorityLevel()) | ((byte)((getRejectThreshold()/10) << 3)));
        data[i++] = (byte)getTimeZone();
    }

		protected byte[] empid = new byte[RSI_LEN_ID];
		protected byte[] templateVector = new byte[RSI_LEN_TEMPLATE];
		protected int authorityLevel = 0;
		protected int rejectThreshold = -1;
		protected byte timeZone;

		public RSIUserRecord(){
		}

    public byte[] getEmpId(){ return empid; }
    public String getEmployeeId(){
        return RSIPunch.UNPACK_NUM(empid, RSI_LEN_ID);
    }
    public void setEmployeeId(String s){
        empid = RSIPunch.PACK_NUM(s, RSI_LEN_ID);
    }

    /**
     * Keeps the given array itself; getData reads its first nine bytes.
     */
    public void setTemplate(byte[] b){
        templateVector = b;
    }
    public byte[] getTemplate(){ return templateVector; }

    public void setAuthorityLevel(int i){
        authorityLevel = i;
    }
    public int getAuthorityLevel(){ return authorityLevel; }

    public void setRejectThreshold(int i){
        rejectThreshold = i;
    }
    public int getRejectThreshold(){ return rejectThreshold; }

    /**
     * Only the low eight bits are kept, so 300 is stored as 44, and values from 128 to 255 read
     * back negative.
     */
    public void setTimeZone(int i){
        timeZone = (byte)i;
    }
    public int getTimeZone(){ return timeZone; }

    public String toString(){
       StringBuffer sb = new StringBuffer(200);
        sb.append("\nUser Information\n");
       List l = toList();
        for(int i=0; i<l.size(); i++){
            String s[] = (String[])l.get(i);
            sb.append(s[0]).append(':').append(s[1]).append('\n');
        }
        return sb.toString();
    }

    /**
     * Unknown levels, including RSI_NONE, fall through to NONE with the number, so 0 gives NONE
     * (0).
     */
    public String getAuthorityString(){
		if(authorityLevel == RSI_SERVICE) return "SERVICE";
		if(authorityLevel == RSI_SETUP) return "SETUP";
		if(authorityLevel == RSI_MANAGEMENT) return "MANAGEMENT";
		if(authorityLevel == RSI_ENROLLMENT) return "ENROLLMENT";
		if(authorityLevel == RSI_SECURITY) return "SECURITY";
        return "NONE ("+ authorityLevel +")";
    }

    /**
     * Joins each byte's hex text with dashes; a null template gives an empty string.
     */
    public String getHandTemplateString(){
        if(templateVector == null) return "";
        String ret = "";
        for(int i=0; i<templateVector.length; i++){
            if(i > 0) ret += "-";
            ret += MWUtils.getHexString(templateVector[i]);
        }
        return ret;
    }

    public List<String[]> toList(){
        ArrayList<String[]> ret = new ArrayList<String[]>();
        ret.add(new String[]{"Employee Id / Badge Id", getEmployeeId()});
        ret.add(new String[]{"Hand Template", getHandTemplateString()});
        ret.add(new String[]{"Authority", getAuthorityString()});
        ret.add(new String[]{"Reject Threshold", ""+ rejectThreshold });
        ret.add(new String[]{"Restriction Time Zone", ""+ timeZone});
        return ret;
    }


}
