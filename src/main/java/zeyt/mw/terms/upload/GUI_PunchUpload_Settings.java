/*
 * Punch upload settings, using the PUNCHUPLOAD key prefix and file types with XML and Avaya.
 */
package zeyt.mw.terms.upload;

public class GUI_PunchUpload_Settings extends Upload_SettingsGuiScheduler_Base
{
	private static final long serialVersionUID = 2804552713060558643L;

	public GUI_PunchUpload_Settings()
	{
		super("PUNCHUPLOAD", DEFAULT_WITH_XML_AND_AVAYA_FILE_TYPES, true);
	}
}
