package zeyt.mw;

/**
 * A per-type settings panel, loaded by GUIDeviceSettings as
 * zeyt.mw.terms.&lt;package&gt;.GUI_&lt;MWTypeName&gt;_Settings (a JPanel with a public no-argument constructor).
 */
public interface MWDeviceSettings
{
	public void init(HandPunchMW hpMW, MWDeviceInfo devInfo, boolean bAddNew);

	/**
	 * Writes the panel's fields into the device info; false when a value is invalid.
	 */
	public boolean doSave();
}
