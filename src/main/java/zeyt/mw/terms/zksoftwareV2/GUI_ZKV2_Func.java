/*
 * Functions dialog for a device: it gives GUI_Functions a title and ten command names, and opens a
 * user list when a QUERY_USERS result comes back.
 */
package zeyt.mw.terms.zksoftwareV2;

import java.awt.Frame;
import java.util.List;

import zeyt.mw.GUI_Functions;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

public class GUI_ZKV2_Func extends GUI_Functions
{
	private static final long serialVersionUID = 1L;

	public GUI_ZKV2_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo)
	{
		super(parent, "ZK Functionality", _hpMW, _devInfo, "GET_STATUS", "QUERY_USERS", "SYNC_TIME", "UPLOAD_EMPLOYEES", "UPLOAD_SETTINGS",
				"BACKUP_USERS", "REFRESH_DATA", "CANCEL_CAPTURE", "RESTART", "CLEAR_ALL_USERS");
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void showResult(String msg, Object result)
	{
		// A non-null QUERY_USERS result is cast to a list of UserRecord and shown in GUI_Users;
		// every other message, and a null result, goes to GUI_Functions.
		if ("QUERY_USERS".equals(msg) && result != null)
			showDialog(new GUI_Users(this, devInfo.getName() + " Users", hpMW, devInfo, (List<UserRecord>) result, 80));
		else
			super.showResult(msg, result);
	}
}
