/*
 * Employee upload settings, using the EMPUPLOAD key prefix and the default file types with XML.
 */
package zeyt.mw.terms.upload;

public class GUI_EmpUpload_Settings
	extends Upload_SettingsGuiScheduler_Base
{
	private static final long serialVersionUID = -5608854490478643381L;

	public GUI_EmpUpload_Settings()
	{
		super("EMPUPLOAD", DEFAULT_WITH_XML_FILE_TYPES, true);
	}
}
