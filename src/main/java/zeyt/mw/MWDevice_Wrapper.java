/*
 * Passes each MWDevice call to the wrapped driver inside a catch of Throwable. It logs any failure
 * through error and returns a fallback: false from init, null from sendMessage, and the remembered
 * info from getDevInfo.
 */
package zeyt.mw;

/**
 * Wraps a driver so that a fault in it is logged and does not stop its callers
 * (the terminal-message thread, the restart thread, the main window).
 */
public class MWDevice_Wrapper implements MWDevice
{
	protected MWDevice dev;
	protected MWLogger mwLog;
	protected MWDeviceInfo devInfo;

	public MWDevice_Wrapper(MWDevice dev, MWLogger mwLog)
	{
		this.dev = dev;
		this.mwLog = mwLog;
	}

	public MWDevice getDevice()
	{
		return dev;
	}

	@Override
	public boolean init(MWDeviceInfo devInfo, HandPunchMW hpMW, MWLogger mwLog, MWPreferences mwPrefs)
	{
		// Stored before the driver runs so error can name the device even when the driver's init
		// throws.
		this.devInfo = devInfo;
		try
		{
			return dev.init(devInfo, hpMW, mwLog, mwPrefs);
		}
		catch (Throwable e)
		{
			error("init", e);
			return false;
		}
	}

	@Override
	public MWDeviceInfo getDevInfo()
	{
		try
		{
			MWDeviceInfo d = dev.getDevInfo();
			// A driver that returns null still yields the info passed to init.
			return d == null ? devInfo : d;
		}
		catch (Throwable e)
		{
			error("getDevInfo", e);
			return devInfo;
		}
	}

	@Override
	public void stopRunning()
	{
		try
		{
			dev.stopRunning();
		}
		catch (Throwable e)
		{
			error("stopRunning", e);
		}
	}

	@Override
	public Object sendMessage(String messageType, String data)
	{
		try
		{
			return dev.sendMessage(messageType, data);
		}
		catch (Throwable e)
		{
			error("sendMessage " + messageType, e);
			return null;
		}
	}

	protected void error(String what, Throwable e)
	{
		mwLog.error("MW", "Device " + (devInfo == null ? "" : devInfo.getName() + ", " + devInfo.getId()) + ": " + what, e);
	}
}
