/*
 * Decodes an 8-byte punch record made of a two-byte badge id, a flag byte, an optional four-byte
 * time and an in/out byte. The flag byte is split into matchState (bits 5-7), whatUsedToMatch
 * (bits 3-4) and timeType (bit 2). PunchEx reuses these fields through the no-argument
 * constructor, decodes its own 16-byte layout and sets bExtends. getTime and getTime2 render the
 * same time value through two different ZKPunch decoders.
 */
package zeyt.mw.terms.zksoftware;

import zeyt.mw.MWUtils;

public class Punch {

    protected byte[] mydata = new byte[8];

    /* bytes 0-1 */
    protected long badgeId;

    /* byte 2 */
    protected int matchState;
    protected int whatUsedToMatch;
    protected int timeType;

    protected long time;

    protected int inOutType;

    /**
     * No decoding in this class sets it, so it stays 0 for plain punches; PunchEx fills it.
     */
    protected long workCode;

    protected boolean bExtends = false;

    /**
     * Leaves every field at its default; PunchEx calls it implicitly before decoding its own
     * layout.
     */
    public Punch() {
    }

    public Punch(byte[] b, int offset) {
        int i = 0;
        System.arraycopy(b, offset, mydata, 0, 8);
        badgeId = MWUtils.MAKEINT(mydata[i++], mydata[i++]);

        // Example flag byte 0x2C (binary 00101100): matchState is (0x2C>>5)&7 = 1, whatUsedToMatch
        // is (0x2C>>3)&3 = 1 and timeType is 0x2C&4 = 4; the masks also drop the sign bits from
        // casting a negative byte.
        matchState = (((int) mydata[i]) >> 5) & 7;
        whatUsedToMatch = (((int) mydata[i]) >> 3) & (1 | 2);
        // timeType holds 0 or 4, not 0 or 1, because the bit is masked in place rather than
        // shifted down.
        timeType = (((int) mydata[i++]) & (1 << 2));

        // When bit 2 is clear, time comes from bytes 3-6 and i jumps from 3 to 7, so inOutType is
        // byte 7. When it is set, time stays 0 and inOutType is byte 3.
        if (timeType <= 0) {
            time = MWUtils.convertToLong(mydata, 3, 4);
            i += 4;
        }

        inOutType = mydata[i++];
    }

    public long getBadgeId() {
        return badgeId;
    }

    public void setBadgeId(int bId) {
        badgeId = bId;
    }

    public int getInOut() {
        return inOutType;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(200);
        sb.append("\nPunch\n");
        java.util.List<String[]> l = toList();

        for (int i = 0; i < l.size(); i++) {
            String[] s = l.get(i);
            sb.append(s[0]).append(':').append(s[1]).append(" \n");
        }

        return sb.toString();
    }

    public String getTime() {
        return ZKPunch.decodeTime2(time);
    }

    public String getTime2() {
        return ZKPunch.decodeTime(time);
    }

    public long getWorkCode() {
        return workCode;
    }

    public java.util.List<String[]> toList() {
        java.util.ArrayList<String[]> ret = new java.util.ArrayList<String[]>();

        ret.add(new String[]{"My Data", MWUtils.getHexString(mydata)});
        ret.add(new String[]{"Badge Id", "" + getBadgeId()});
        ret.add(new String[]{"Time", ZKPunch.decodeTime(time)});

        return ret;
    }


}
