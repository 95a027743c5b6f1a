/*
 * Gives GUI_Functions a title and five command names for the SmartClock: status, time sync and
 * three uploads.
 */
package zeyt.mw.terms.smartclock;

import java.awt.Frame;

import zeyt.mw.GUI_Functions;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

public class GUI_SmartClock_Func extends GUI_Functions
{
	private static final long serialVersionUID = 1L;

	public GUI_SmartClock_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo)
	{
		super(parent, "SmartClock Functionality", _hpMW, _devInfo, "GET_STATUS", "SYNC_TIME", "UPLOAD_EMPLOYEES", "UPLOAD_CODES", "UPLOAD_SETTINGS");
	}
}
