package zeyt.mw;

/**
 * A terminal driver. HandPunchMW.makeActive loads zeyt.mw.terms.&lt;package&gt;.&lt;MWTypeName&gt; by name,
 * so every implementation needs a public no-argument constructor.
 */
public interface MWDevice
{
	/**
	 * Starts the device; false when it could not start.
	 */
	public boolean init(MWDeviceInfo devInfo, HandPunchMW hpMW, MWLogger mwLog, MWPreferences mwPrefs);

	public MWDeviceInfo getDevInfo();

	public void stopRunning();

	/**
	 * Runs a device command (a terminal message type or a GUI function) and returns its result.
	 */
	public Object sendMessage(String messageType, String data);
}
