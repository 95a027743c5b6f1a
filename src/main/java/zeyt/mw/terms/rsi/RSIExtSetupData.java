/*
 * Gives named access to the extended setup bytes of an RSI response held in parse_data. A
 * 14-character ready string sits at offsets 0 to 13, followed by serial, aux output, logging,
 * display and ring settings at fixed offsets up to 36. Only the ready string can be set, and only
 * it appears in toList and toString.
 */
package zeyt.mw.terms.rsi;

import java.util.ArrayList;
import java.util.List;

import zeyt.mw.MWUtils;

public class RSIExtSetupData extends RSIResponse {
    public String getReadyString() {
        return MWUtils.MAKESTRING(parse_data, 0, 14);
    }

    /**
     * Null falls back to the default prompt. The string is padded with 25 spaces and its first 14
     * characters are written, so "HELLO" becomes HELLO plus nine spaces and longer text is cut at
     * 14. Each char keeps only its low 8 bits.
     */
    public void setReadyString(String s) {
        if (s == null)
            s = "   ENTER ID   ";
        s = s + "                         ";
        for (int i = 0; i < 14; i++)
            parse_data[i] = (byte) s.charAt(i);
    }

    /**
     * Single-byte getters return the signed Java byte, so a stored value above 127 comes back
     * negative.
     */
    protected int getSerialMode() {
        return parse_data[14];
    }

    /**
     * Two-byte values are combined by MWUtils.MAKEINT from consecutive bytes, here offsets 15 and
     * 16.
     */
    protected int getAuxOutput0ControlFlags() {
        return MWUtils.MAKEINT(parse_data[15], parse_data[16]);
    }

    protected int getAuxOutput1ControlFlags() {
        return MWUtils.MAKEINT(parse_data[17], parse_data[18]);
    }

    protected int getAuxOutput1Time() {
        return MWUtils.MAKEINT(parse_data[19], parse_data[20]);
    }

    protected int getAuxOutput1Clear() {
        return parse_data[21];
    }

    protected int getAuxOutput1TimeZone() {
        return parse_data[22];
    }

    protected int getAuxOutput2ControlFlags() {
        return MWUtils.MAKEINT(parse_data[23], parse_data[24]);
    }

    protected int getAuxOutput2Time() {
        return MWUtils.MAKEINT(parse_data[25], parse_data[26]);
    }

    protected int getAuxOutput2Clear() {
        return parse_data[27];
    }

    protected int getAuxOutput2TimeZone() {
        return parse_data[28];
    }

    protected int getHPIODataLogFlag() {
        return parse_data[29];
    }

    protected int getTimeScale() {
        return parse_data[30];
    }

    protected int getAuxKpdControl() {
        return parse_data[31];
    }

    protected int getLanguageType() {
        return parse_data[32];
    }

    protected int getDateFormat() {
        return parse_data[33];
    }

    protected int getRingCount() {
        return parse_data[34];
    }

    protected int getRingTimeout() {
        return parse_data[35];
    }

    protected int getRingDelay() {
        return parse_data[36];
    }

    public RSIExtSetupData(RSIResponse resp) {
        super(resp);
        // Nothing further is set up here, so every getter reads straight from parse_data.
        if (parse_data == null)
            return;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\nRSI Extended Setup\n");
        List<String[]> l = toList();
        for (int i = 0; i < l.size(); i++) {
            String s[] = (String[]) l.get(i);
            sb.append(s[0] + ":" + s[1] + "\n");
        }
        return sb.toString();
    }

    public List<String[]> toList() {
        ArrayList<String[]> ret = new ArrayList<String[]>();
        ret.add(new String[]{"Ready String", getReadyString()});
        return ret;
    }
}
