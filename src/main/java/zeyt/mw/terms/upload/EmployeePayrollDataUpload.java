/*
 * Payroll-data upload that, outside batch imports, converts Excel uploads to CSV and returns the
 * file and type to use, and that adds the file name and, for type 4, an Avaya marker to the
 * outgoing message.
 */
package zeyt.mw.terms.upload;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import zeyt.mw.Message;
import zeyt.util.csv.ExcelToCSV;

public class EmployeePayrollDataUpload extends Upload_Base {

	public EmployeePayrollDataUpload(){
		super("Upload Employee Payroll Data", "EmployeePayrollDataUpload", "EMPLOYEEPAYROLLDATAUPLOAD", "EMPLOYEE_PAYROLL_DATA_UPLOAD_FILE", "0");
	}

	protected Map<String, Object> getFileType(File uploadFile, String fileType, boolean checkSelectedFileTypeForFilesWithPossiblyInvalidExtension, boolean isBatchImport) throws IOException {
		Map<String, Object> result = new HashMap<String, Object>();
		String uploadFileName = uploadFile.getName().toLowerCase();
		// Conversion starts for .xls names unless the type is 4; for types 1 or 2 with the
		// extension check enabled, any name not ending in .csv is also converted, e.g. data.xlsx
		// of type 1.
		boolean process = !"4".equals(fileType) && uploadFileName.endsWith(".xls");
		if(!isBatchImport) {
			if(!process && checkSelectedFileTypeForFilesWithPossiblyInvalidExtension && ("1".equals(fileType) || "2".equals(fileType))) {
				process = !uploadFileName.endsWith(".csv");
			}
			if(process) {
				File uploadFileCSV = new File(uploadFile.getParentFile(), uploadFile.getName()+".csv");
				ExcelToCSV.excelToCSV(uploadFile, uploadFileCSV);
				// On success the type becomes 0; an empty CSV is deleted and the original file and
				// type are returned.
				if(uploadFileCSV.length() > 0) {
					uploadFile.delete();
					uploadFile = uploadFileCSV;
					fileType = "0";
				}else {
					uploadFileCSV.delete();
				}
			}
		}
		result.put("FileType", fileType);
		result.put("UploadFile", uploadFile);
		return result;
	}

	protected void processMessage(Message m, String fileType, File uploadFile) {
		// Type 4 marks the message with ImportType Avaya.
		if("4".equals(fileType)) { // Avaya import
			fileType = "1";
			m.addValue("ImportType", "Avaya");
		}
		// Every message carries the name of the file passed in.
		m.addValue("UploadFileName", uploadFile.getName());
	}

}
