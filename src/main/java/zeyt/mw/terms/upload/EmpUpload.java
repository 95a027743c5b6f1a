package zeyt.mw.terms.upload;

/**
 * Employee upload. Upload_Base's file handling serves its file types as they are: an Excel file
 * is converted to CSV and sent as type "0".
 */
public class EmpUpload extends Upload_Base
{
	public EmpUpload()
	{
		super("Upload Employees", "EmpUpload", "EMPUPLOAD", "EMP_UPLOAD_FILE", "0");
	}
}
