/*
 * Decodes a 16-byte extended punch record into Punch's fields: bytes 0-3 hold the badge id, 4-7
 * the time, 8 the in/out type and 12-15 the work code, with bytes 9-11 skipped. The flag fields
 * come from byte 2 with the same bit masks Punch uses. toList adds the in/out type and work code
 * to the base fields.
 */
package zeyt.mw.terms.zksoftware;

import zeyt.mw.MWUtils;

public class PunchEx extends Punch {

    public PunchEx(byte[] b, int offset) {
        // Punch's field initializer has already made an 8-byte array, so it is replaced here
        // before the 16-byte copy.
        mydata = new byte[16];
        bExtends = true;
        int i = 0;
        System.arraycopy(b, offset, mydata, 0, 16);
        badgeId = MWUtils.convertToLong(mydata, 0, 4);
        i += 4;

        time = MWUtils.convertToLong(mydata, i, 4);
        i += 4;

        inOutType = mydata[i++];

        matchState = (((int) mydata[2]) >> 5) & 7;
        whatUsedToMatch = (((int) mydata[2]) >> 3) & (1 | 2);
        timeType = (((int) mydata[2]) & (1 << 2));

        i++;//skip past byte 9
        i += 2;//skip past bytes 10-11

        // The index is 12 here, so the work code is bytes 12-15, the last four of the record.
        workCode = MWUtils.convertToLong(mydata, i, 4);
        i += 4;
    }

    public long getBadgeId() {
        return badgeId;
    }

    public void setBadgeId(int bId) {
        badgeId = bId;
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

    public java.util.List<String[]> toList() {
        java.util.ArrayList<String[]> ret = new java.util.ArrayList<String[]>();

        ret.add(new String[]{"My Data", MWUtils.getHexString(mydata)});
        ret.add(new String[]{"Badge Id", "" + getBadgeId()});
        ret.add(new String[]{"Time", ZKPunch.decodeTime(time)});
        ret.add(new String[]{"In/Out", "" + inOutType});
        ret.add(new String[]{"Work Code", "" + workCode});

        return ret;
    }


}
