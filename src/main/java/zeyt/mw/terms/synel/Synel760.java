/*
 * Builds a table of terminal settings and bell entries from device values and sends it to a Synel
 * terminal. uploadFTS writes one settings header, then one entry per bell and weekday, joins them
 * and sends them as one table. A successful send stores the bell string in prevBells, which
 * hasNewBells compares against so unchanged bells are not re-sent. _doExtraUpload, reprogram and
 * sendMessage all reach uploadFTS; reprogram halts the terminal first and restarts it afterwards.
 */
package zeyt.mw.terms.synel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zeyt.mw.BellInfo;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;

public class Synel760 extends Synel {

    @Override
    protected boolean isFunctionKeySep() {
	return true;
    }

    @Override
    protected boolean uploadFTS() throws Exception {
	MWDeviceInfo devInfo = getDevInfo();
	String bellInfo = devInfo.getValue("SYNEL_BELLS", "");
	boolean bEnabledF1 = devInfo.getValue("SYNEL_COLLECT_EXTRA_PAY", false);
	boolean bEnabledF2 = devInfo.getValue("SYNEL_F2_ENABLED", false);
	boolean bEnabledF3 = devInfo.getValue("SYNEL_F3_ENABLED", false);
	boolean bDisableInOutSwipe = getDevInfo().getValue("DISABLE_IN_OUT_SWIPE", false);
	List<String> lines = new ArrayList<>();
	
	// The header adds "PP" when in/out swipe is disabled, else "AA", then "A" or "P" for each of
	// F1, F2 and F3. For example, swipe enabled with only F1 on gives "0000AAAPPPPPDPPPPPP00K0".
	String ftsInfo = "0000";
	if (bDisableInOutSwipe == true) {
	    ftsInfo+="PP";
	} else {
	    ftsInfo+="AA";
	}
	if (bEnabledF1 == true) {
	    ftsInfo+="A";
	} else {
	    ftsInfo+="P";
	}
	if (bEnabledF2 == true) {
	    ftsInfo+="A";
	} else {
	    ftsInfo+="P";
	}
	if (bEnabledF3 == true) {
	    ftsInfo+="A";
	} else {
	    ftsInfo+="P";
	}
	ftsInfo+="PPPDPPPPPP";
	ftsInfo+="00K0";
	lines.add(ftsInfo);
	
	List<BellInfo> bells = BellInfo.parseBellData(bellInfo);

	Collections.sort(bells);

	for (int i = 0; i < bells.size(); i++) {
	    BellInfo bell = bells.get(i);

	    String hour = MWUtils.leftPad(bell.gethour() + "", 2, '0');
	    String min = MWUtils.leftPad(bell.getMinute() + "", 2, '0');
	    byte dow = (byte) bell.getWeekDays();
	    // duration in 200 ms units
	    int dur = (bell.getDuration() * 1000) / 200;
	    String entry = hour + min + "P01";

	    entry += MWUtils.leftPad(dur + "", 3, '0');
	    entry += "000";
	    entry += MWUtils.leftPad(dur + "", 3, '0');
	    entry += "00000";
	    entry += "o".toUpperCase();
	    // When all seven low bits are set, one entry ends in "0". Otherwise each set bit j adds an
	    // entry ending in '1' + j, so bits 0 and 2 give suffixes '1' and '3'.
	    if ((dow & 0x7F) != 0x7F) {
		for (int j = 0; j < 7; j++) {
		    if (MWUtils.isBitSet(dow, j)) {
			lines.add(entry + (char) ('1' + j));
		    }
		}
	    } else {
		lines.add(entry + "0");
	    }
	    // Starting the sort at index 1 keeps the header first while the bell entries are ordered
	    // as strings.
	    Collections.sort(lines.subList(1, lines.size()));
	}
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < lines.size(); i++) {
	    sb.append(lines.get(i));
	}
	log("Uploading Bells: " + sb.toString());
	SynelResponse response = synel.sendTable('e', 1, 23, 4, 2, sb.toString());
	if (response == null) {
	    log("Could NOT Upload Bells: " + sb.toString() + " " + "EMPTY");
	    return false;
	} else if (response.isError()) {
	    log("Could NOT Upload Bells: " + response.toString());
	    return false;
	} else {
	    log("Bells Uploaded: " + sb.toString());
	    // prevBells changes only on success, so a failed upload is tried again on the next check.
	    prevBells = bellInfo;
	}
	return true;
    }

    protected String prevBells = null;
    protected boolean hasNewBells() {
	// Null means no upload has succeeded yet, so the bells count as new.
	if (prevBells == null) {
	    return true;
	}
	MWDeviceInfo devInfo = getDevInfo();
	String bellInfo = devInfo.getValue("SYNEL_BELLS", "");
	if (MWUtils.equals(prevBells, bellInfo)) {
	    return false;
	} else {
	    return true;
	}
	
    }
    @Override
    protected boolean _doExtraUpload() throws Exception {
	boolean bSetDoUpdateTO = super._doExtraUpload();
	if (hasNewBells()) {
	    // A failed bell upload sets the flag to true even if the superclass returned false.
	    if (uploadFTS() == false) {
		bSetDoUpdateTO = true;
	    }
	}
	return bSetDoUpdateTO;
    }
    
    @Override
    protected void reprogram() {
	super.reprogram();
	try {
	    bREPROGRAMMING = true;
	    synel.run();
	    // Returning here skips the upload, but the finally block still restarts the terminal and
	    // clears bREPROGRAMMING.
	    if (synel.halt().isError()) {
		return;
	    }
	    uploadFTS();
	} catch (Exception e) {
	    error("", e);
	} finally {
	    try {
		synel.run();
	    } catch (Exception ee) {
		error("", ee);
	    }
	    bREPROGRAMMING = false;
	}
    }
    
    @Override
    public Object sendMessage(String messageType, String data) {
	Object objToRet = null;
	log("Sending Synel Message: " + messageType);
	try {
	    // UPLOAD_BELLS is handled here and returns null, dropping the upload's result; every other
	    // type goes to the superclass.
	    if ("UPLOAD_BELLS".equals(messageType)) {
		uploadFTS();
	    } else {
		objToRet = super.sendMessage(messageType, data);
	    }
	    log("Synel Message SENT: " + messageType);
	} catch (Exception e) {
	    error("Could not send message: " + messageType, e);
	}
	return objToRet;
    }

}
