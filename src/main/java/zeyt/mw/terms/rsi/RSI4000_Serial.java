/*
 * Serves RSI 4000 readers on a serially connected RSI base, following the same update rules as the
 * modem variant. updateEmployee needs a non-blank id and a non-empty template, removes the id for
 * the marker template, and takes the time zone from RSITimeZone. The device's record is reused
 * only if its numeric fields are non-negative and its id and name match. Uploads are skipped, yet
 * reported as success, while template byte 8 is zero.
 */
package zeyt.mw.terms.rsi;

import zeyt.mw.Account;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.util.StringUtils;
import zeyt.util.Util;

public class RSI4000_Serial extends RSI_Serial {
    public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
        return super.init(_devInfo, _hpMW, _mwLog, _mwPrefs);
    }

    protected int getUserRecordSize() {
        return 154;
    }

    public RSIUserRecord getUserRecord(String data) throws Exception {
        RSIResponse hpRespUD = hp.rsiSendExtendedUserRecord(data);
        if (hpRespUD instanceof RSIResponseExtendedUserRecord) {
            RSIExtendedUserRecord ur = ((RSIResponseExtendedUserRecord) hpRespUD).getExtendedUserRecord();
            if (ur != null)
                log(ur.toString());
            sendUserToServer(ur);
            return ur;
        } else {
            return null;
        }
    }

    public String getName(Account a) {
        String ln = a.getLastName();
        String fn = a.getFirstName();
        if (MWUtils.isBlank(fn) && MWUtils.isBlank(ln))
            return "";
        else if (MWUtils.isBlank(fn))
            return "";
        else if (MWUtils.isBlank(ln))
            return "";
        else
            return ln + "," + fn;
    }

    public boolean updateEmployee(Account a, boolean bForce) {
        String idToUse = a.getEmployeeId();
        if (bUseBadgeInsteadOfEmployeeId)
            idToUse = a.getBadgeId();

        // A blank badge or employee id cannot address a device record, so this returns false.
        if (MWUtils.isBlank(idToUse))
            return false;

        // The marker template removes the id from the device and counts as success.
        if (a.getHandTemplate() != null && Util.equals(StringUtils.getHexString(a.getHandTemplateAsBytes()),
                "000000000000000000")) {
            log("Removing Emplyee From Device (000000000000000000) AccountId#" + a.getId() + ", Id=" + idToUse);
            removeEmployee(idToUse);
            return true;
        }

        try {
            byte[] handTemplate = a.getHandTemplateAsBytes();
            if (handTemplate == null || handTemplate.length == 0) {
                return false;
            }

            RSIExtendedUserRecord ur = null;
            RSIResponse hpRespUD = hp.rsiSendExtendedUserRecord(idToUse);
            // A forced update ignores whatever the device returned and builds a new record.
            if (!bForce && hpRespUD instanceof RSIResponseExtendedUserRecord) {
                ur = (RSIExtendedUserRecord) ((RSIResponseExtendedUserRecord) hpRespUD).getExtendedUserRecord();
                // A matching id and name with a different template keeps the stored record, so
                // only the template and account values change. A mismatched id or name drops it
                // and starts fresh.
                if (ur.getAuthorityLevel() >= 0 && ur.getTimeZone() >= 0 && ur.getRejectThreshold() >= 0) {

                    //CHECK EMPLOYEE ID AND NAME
                    if (MWUtils.equals(MWUtils.removePrecedingZeros(ur.getEmployeeId()), idToUse) &&
                            MWUtils.equals(ur.getName(), getName(a))) {
                        debug("Previously Stored User Data");
                        debug(ur.toString());

                        if (isEquals(handTemplate, ur.getTemplate())) {
                            return true;
                        }
                    } else
                        ur = null;
                }
            }

            if (ur == null)
                ur = new RSIExtendedUserRecord();
            ur.setTemplate(handTemplate);
            ur.setEmployeeId(idToUse);

            //Dont Upload incomplete templates
            if (handTemplate[8] == 0) {
                // The true result makes the skip look done to the caller; a template shorter than
                // nine bytes throws here and the catch returns false.
                return true;
            }

            //Only change values if parsable integer is found in flags. Otherwise use previous
            if (MWUtils.parseInt(a.getValue("RSIAuthority"), -1) >= 0)
                ur.setAuthorityLevel(MWUtils.parseInt(a.getValue("RSIAuthority"), 0));

            // As with authority, the first parse with default -1 decides whether the value is
            // present, and the second with default 0 supplies it. A value parsing to -1 keeps the
            // record's existing setting.
            if (MWUtils.parseInt(a.getValue("RSIRejectTH"), -1) >= 0)
                ur.setRejectThreshold(MWUtils.parseInt(a.getValue("RSIRejectTH"), 0));

            if (MWUtils.parseInt(a.getValue("RSITimeZone"), -1) >= 0)
                ur.setTimeZone(MWUtils.parseInt(a.getValue("RSITimeZone"), 0));

            ur.setName(getName(a));

            // Negative values left from the device or a new record become 0 before sending.
            if (ur.getAuthorityLevel() < 0)
                ur.setAuthorityLevel(0);
            if (ur.getRejectThreshold() < 0)
                ur.setRejectThreshold(0);
            if (ur.getTimeZone() < 0)
                ur.setTimeZone(0);

            // A last check of the template as stored in the record; either failure returns true
            // without writing.
            if (ur.getTemplate() == null) {
                debug("Invalid Template: " + ur.toString());
                return true;
            }
            if (ur.getTemplate()[8] == 0) {
                debug("Incomplete Template: " + ur.toString());
                return true;
            }

            RSIResponse hpResp = hp.rsiHereIsExtendedUserRecord(ur);
            if (hpResp.isError()) {
                error("Could not update user: " + idToUse + " (" + hpResp.toString() + ")");
                return false;
            }
            log("Updated Employee Template: " + idToUse);
            return true;
        } catch (Exception e) {
            // Failures from the device calls or template indexing are logged and returned as
            // false.
            error("Could not update user: " + idToUse, e);
            return false;
        }
    }
}
