/*
 * Gives GUI_Functions a title and nine command names for Synel devices: status, time sync, three
 * uploads, buffer clear and reset, memory reset, and reprogram.
 */
package zeyt.mw.terms.synel;

import java.awt.Frame;

import zeyt.mw.GUI_Functions;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

public class GUI_Synel_Func extends GUI_Functions
{
	private static final long serialVersionUID = 1L;

	public GUI_Synel_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo)
	{
		super(parent, "Synel Functionality", _hpMW, _devInfo, "GET_STATUS", "SYNC_TIME", "UPLOAD_EMPLOYEES", "UPLOAD_CODES", "UPLOAD_SETTINGS",
				"CLEAR_BUFFER", "RESET_BUFFER", "RESET_MEMORY", "REPROGRAM");
	}
}
