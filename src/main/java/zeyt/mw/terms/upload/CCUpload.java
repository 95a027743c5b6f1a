/*
 * Cost-center upload that passes five fixed strings to its base class and, outside batch imports,
 * converts the two Excel cost-center file types to CSV, returning the file and type to use in a
 * map under FileType and UploadFile.
 */
package zeyt.mw.terms.upload;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import zeyt.util.csv.ExcelToCSV;

public class CCUpload extends Upload_Base {

	public CCUpload(){
		super("Upload Cost Centers", "CCUpload", "CCPUPLOAD", "CC_UPLOAD_FILE", "CSV_CC");
	}

    @Override
    protected Map<String, Object> getFileType(File uploadFile, String fileType, boolean checkSelectedFileTypeForFilesWithPossiblyInvalidExtension, boolean isBatchImport) throws IOException {
        Map<String, Object> result = new HashMap<String, Object>();
        // Only the exact type strings Excel_CC and Excel_CC2 lead to conversion; any other type,
        // and every batch import, returns the inputs unchanged.
        boolean processCC = "Excel_CC".equals(fileType);
        boolean processCC2 = "Excel_CC2".equals(fileType);
        if(!isBatchImport) {
	        if(processCC) {
		        File uploadFileCSV = new File(uploadFile.getParentFile(), uploadFile.getName()+".csv");
		        ExcelToCSV.excelToCSV(uploadFile, uploadFileCSV);
		        // The original is replaced only when the CSV is non-empty; otherwise the Excel
		        // file and its type stay as given, e.g. Excel_CC with a zero-length CSV still
		        // returns Excel_CC.
		        if(uploadFileCSV.length() > 0) {
		            uploadFile.delete();
		            uploadFile = uploadFileCSV;
		            fileType = "CSV_CC";
		        }
	        } else if(processCC2) {
		        File uploadFileCSV = new File(uploadFile.getParentFile(), uploadFile.getName()+".csv");
		        ExcelToCSV.excelToCSV(uploadFile, uploadFileCSV);
		        if(uploadFileCSV.length() > 0) {
		            uploadFile.delete();
		            uploadFile = uploadFileCSV;
		            fileType = "CSV_CC2";
		        }
	        }
        }
        result.put("FileType", fileType);
        result.put("UploadFile", uploadFile);
        return result;
    }

}
