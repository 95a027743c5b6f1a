/*
 * A functions dialog for this device type that adds nothing to GUI_ZK_Func, so the title, commands
 * and result handling are the same.
 */
package zeyt.mw.terms.zksoftware;

import java.awt.Frame;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

public class GUI_ZKA8_Func extends GUI_ZK_Func
{
	private static final long serialVersionUID = 1L;

	public GUI_ZKA8_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo)
	{
		super(parent, _hpMW, _devInfo);
	}
}
