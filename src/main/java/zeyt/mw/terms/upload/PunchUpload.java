package zeyt.mw.terms.upload;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import zeyt.mw.Message;
import zeyt.util.csv.ExcelToCSV;

public class PunchUpload extends Upload_Base
{
	public PunchUpload()
	{
		super("Upload Punch", "PunchUpload", "PUNCHUPLOAD", "TIME_UPLOAD_FILE", "0");
	}

	/**
	 * For non-batch imports, spreadsheet input is converted to a CSV beside the original. On
	 * success the original is deleted and the type becomes "0". Batch imports are never converted.
	 * The returned map holds "FileType" and "UploadFile".
	 */
	protected Map<String, Object> getFileType(File uploadFile, String fileType, boolean checkSelectedFileTypeForFilesWithPossiblyInvalidExtension, boolean isBatchImport)
		throws IOException
	{
		Map<String, Object> result = new HashMap<String, Object>();

		// If the file is an XLS file, convert as needed
		String uploadFileName = uploadFile.getName().toLowerCase();
		// The name is lowercased first, so "Punches.XLS" also matches and converts to
		// "Punches.XLS.csv".
		boolean process =
			!"4".equals(fileType) &&	// Don't attempt to use Excel if Avaya file being processed
			uploadFileName.endsWith(".xls");
		if (!isBatchImport)
		{
			// For file types 1 and 2, convert any file that is not a CSV file
			if (!process && checkSelectedFileTypeForFilesWithPossiblyInvalidExtension &&
				("1".equals(fileType) || "2".equals(fileType)))
				process = !uploadFileName.endsWith(".csv");
			if (process)
			{
				File
					orgUploadFile = uploadFile,
					uploadFileCSV = new File(uploadFile.getParentFile(), uploadFile.getName() + ".csv");
				ExcelToCSV.excelToCSV(uploadFile, uploadFileCSV);
				// An empty CSV counts as a failed conversion. It is removed, and the original file
				// and type are kept.
				if (uploadFileCSV.length() > 0)
				{
					orgUploadFile.delete();
					uploadFile = uploadFileCSV;
					fileType = "0";	// converted to CSV
				}
				else
					uploadFileCSV.delete();
			}
		}

		result.put("FileType", fileType);
		result.put("UploadFile", uploadFile);

		return result;
	}

	protected void processMessage(Message m, String fileType, File uploadFile)
	{
		if ("4".equals(fileType))
		{
			m.addValue("ImportType", "Avaya");
			m.addValue("UploadFileType", "4");
		}
	}
}
