package zeyt.mw.terms.upload;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import zeyt.mw.Message;
import zeyt.util.csv.ExcelToCSV;

/**
 * Raw punch time upload. File handling matches PunchUpload, and only the message values differ.
 */
public class RawPunchTimeUpload extends Upload_Base
{
	public RawPunchTimeUpload()
	{
		super("Upload Punch", "RawPunchTimeUpload", "RAW_PUNCH_TIME_UPLOAD", "RAW_PUNCH_TIME_UPLOAD_FILE", "0");
	}

	/**
	 * Non-batch spreadsheet input becomes a CSV next to the original, which is deleted once the
	 * CSV has content. The type then reads "0". Batch imports pass through unchanged.
	 */
	protected Map<String, Object> getFileType(File uploadFile, String fileType, boolean checkSelectedFileTypeForFilesWithPossiblyInvalidExtension, boolean isBatchImport)
		throws IOException
	{
		Map<String, Object> result = new HashMap<String, Object>();

		// If the file is an XLS file, convert as needed
		String uploadFileName = uploadFile.getName().toLowerCase();
		// Lowercasing first lets "Times.XLS" match. Type "4" is never converted, whatever its
		// extension.
		boolean process =
			!"4".equals(fileType) &&	// Don't attempt to use Excel if TeleNav file being processed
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
				// A zero-length result leaves the original file and type in use and deletes the
				// empty CSV.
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

	/**
	 * Unlike PunchUpload, type "4" adds only ImportType and no UploadFileType.
	 */
	protected void processMessage(Message m, String fileType, File uploadFile)
	{
		if ("4".equals(fileType))
			m.addValue("ImportType", "Punches_TeleNav");
	}
}
