/*
 * Drives RSI 4000 hand readers through the RSI base: it reads extended user records back from the
 * device and pushes account changes to it. updateEmployee picks the badge or employee id and
 * handles two marker templates. It then compares the account with the device's stored record and
 * writes only when something differs or bForce is set. With CHECK_SCHEDULE on, a successful write
 * is followed by the shared schedule time zones.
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

public class RSI4000 extends RSI {
    public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
        return super.init(_devInfo, _hpMW, _mwLog, _mwPrefs);
    }

    protected int getUserRecordSize() {
        return 154;
    }

    /**
     * Any response other than an extended user record yields null, and nothing is sent to the
     * server.
     */
    public RSIUserRecord getUserRecord(String data) throws Exception {
        RSIResponse hpRespUD = hp.rsiSendExtendedUserRecord(data);
        if (hpRespUD instanceof RSIResponseExtendedUserRecord) {
            RSIUserRecord ur = ((RSIResponseExtendedUserRecord) hpRespUD).getExtendedUserRecord();
            if (ur != null)
                log(ur.toString());
            sendUserToServer(ur);
            return ur;
        } else {
            return null;
        }
    }

    /**
     * Gives "Last,First" only when both names are non-blank; otherwise the result is "", so a
     * one-name account is stored and compared with an empty name.
     */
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
        String idToUse = (bUseBadgeInsteadOfEmployeeId) ? a.getBadgeId() : a.getEmployeeId();

        // A template whose hex form equals this marker removes the id from the device instead of
        // updating it.
        if (a.getHandTemplate() != null && Util.equals(StringUtils.getHexString(a.getHandTemplateAsBytes()), "000000000000000000")) {
            log("Removing Emplyee From Device (000000000000000000) AccountId#" + a.getId() + ", Id=" + idToUse);
            removeEmployee(idToUse);
            return true;
        }

        // This second marker leaves the device record untouched and still reports success.
        if (a.getHandTemplate() != null && Util.equals(StringUtils.getHexString(a.getHandTemplateAsBytes()), "111111111111111111")) {
            log("Template (111111111111111111) will not be used, waiting for device to re-enroll" + "AccountId#" + a.getId() + ", Id=" + idToUse);
            return true;
        }

        if (!doUpdateEmployee(a))
            return false;

        byte[] handTemplate = a.getHandTemplateAsBytes();

        MWDeviceInfo devInfo = getDevInfo();
        boolean bSchEnabled = devInfo.<Boolean>getValue("CHECK_SCHEDULE", false);

        try {
            // A value of -1 means not set: it is then neither compared nor written, so the device
            // keeps its own value.
            int iRSIAuthority = MWUtils.parseInt(a.getValue("RSIAuthority"), -1);
            int iRSIRejectTH = MWUtils.parseInt(a.getValue("RSIRejectTH"), -1);
            Integer schZoneId = getEmployeeSchedule(a);

            RSIExtendedUserRecord ur = null;
            RSIResponse hpRespUD = hp.rsiSendExtendedUserRecord(idToUse);
            // A forced update or an error reply skips the comparison and leaves ur null, so a new
            // record is built.
            if (!bForce && !hpRespUD.isError()
                    && hpRespUD instanceof RSIResponseExtendedUserRecord) {
                ur = (RSIExtendedUserRecord) ((RSIResponseExtendedUserRecord) hpRespUD).getExtendedUserRecord();

                //CHECK AUTHORITY AND REJECT THRESHOLD
                boolean isSame = true;

                if (iRSIAuthority >= 0 && ur.getAuthorityLevel() != iRSIAuthority)
                    isSame = false;
                if (iRSIRejectTH >= 0 && ur.getRejectThreshold() != iRSIRejectTH)
                    isSame = false;

                if (!MWUtils.equals(MWUtils.removePrecedingZeros(ur.getEmployeeId()), idToUse))
                    isSame = false;

                if (!isEquals(handTemplate, ur.getTemplate()))
                    isSame = false;

                // The expected zone is the schedule's zone id when CHECK_SCHEDULE is on, otherwise
                // 0.
                if (ur.getTimeZone() != (bSchEnabled ? schZoneId.intValue() : 0))
                    isSame = false;

                if (!MWUtils.equals(getName(a), ur.getName()))
                    isSame = false;

                if (isSame) {
                    debug("Previously Stored User Data");
                    debug(ur.toString());
                    return true;
                }
            }
            // A stored record whose id is blank once leading zeros are stripped counts as no user
            // and is replaced by a new record.
            if (ur != null && MWUtils.isBlank(MWUtils.removePrecedingZeros(ur.getEmployeeId()))) {
                debug("User Does Not Exists: " + idToUse);
                ur = null;
            }
            debug("Checking if update is required: " + idToUse + ", ");

            // Reusing the device's record keeps fields this method never sets, such as PTI and
            // custom data.
            if (ur == null)
                ur = new RSIExtendedUserRecord();
            ur.setTemplate(handTemplate);
            ur.setEmployeeId(idToUse);
            if (iRSIAuthority >= 0)
                ur.setAuthorityLevel(iRSIAuthority);
            if (iRSIRejectTH >= 0)
                ur.setRejectThreshold(iRSIRejectTH);
            if (bSchEnabled)
                ur.setTimeZone(schZoneId.intValue());
            else
                ur.setTimeZone(0);

            // Any value still negative here, for example an authority left unset by the account
            // and negative on the device, is written as 0.
            if (ur.getAuthorityLevel() < 0)
                ur.setAuthorityLevel(0);
            if (ur.getRejectThreshold() < 0)
                ur.setRejectThreshold(0);
            if (ur.getTimeZone() < 0)
                ur.setTimeZone(0);

            ur.setName(getName(a));
            RSIResponse hpResp = hp.rsiHereIsExtendedUserRecord(ur);
            if (hpResp.isError()) {
                error("Could not update user: " + idToUse + " (" + hpResp.toString() + ")");
                return false;
            }

            // Time zones are sent only after the user record succeeds, and only while the schedule
            // holder reports it is not yet updated.
            if (bSchEnabled && !scheduleTimeZones.isUpdated())
                hp.rsiHereAreTimeZones(scheduleTimeZones);

            log("Updated Employee Template: " + idToUse);
            return true;
        } catch (Exception e) {
            error("Could not update user: " + idToUse, e);
            return false;
        }
    }
}
