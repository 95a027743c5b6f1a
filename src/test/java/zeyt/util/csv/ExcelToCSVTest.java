/*
 * Builds a real .xls workbook with JXL in a temporary folder, converts it with ExcelToCSV and
 * compares the CSV text exactly. The second test gives the converter bytes that are not a workbook
 * and expects an empty result.
 */
package zeyt.util.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ExcelToCSVTest {

	/**
	 * JUnit injects a fresh temporary folder for each test and deletes it afterwards.
	 */
	@TempDir
	File dir;

	@Test
	public void firstSheetBecomesQuotedCSV() throws Exception {
		File xls = new File(dir, "punches.xls");
		WritableWorkbook wb = Workbook.createWorkbook(xls);
		WritableSheet sheet = wb.createSheet("Punches", 0);
		String[][] rows = {
				{ "Badge", "Name", "Hours" },
				{ "1001", "Smith, John", "8" },
				{ "1002", "Ann \"Annie\" Lee", "7.5" } };
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < rows[r].length; c++)
				sheet.addCell(new Label(c, r, rows[r][c]));
		// Until write and close have run, the file is not a complete workbook the converter can
		// read.
		wb.write();
		wb.close();

		File csv = new File(dir, "punches.xls.csv");
		ExcelToCSV.excelToCSV(xls, csv);

		// Fields with a comma or a quote are quoted and inner quotes are doubled; the other
		// fields, numbers included, stay bare. Every row ends in CRLF.
		assertEquals("Badge,Name,Hours\r\n"
				+ "1001,\"Smith, John\",8\r\n"
				+ "1002,\"Ann \"\"Annie\"\" Lee\",7.5\r\n",
				new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void unreadableFileGivesEmptyCSV() throws Exception {
		File xls = new File(dir, "cc.xlsx");
		Files.write(xls.toPath(), "not an xls".getBytes(StandardCharsets.US_ASCII));
		File csv = new File(dir, "cc.xlsx.csv");
		ExcelToCSV.excelToCSV(xls, csv);
		// File.length gives 0 for a missing file too, so this passes whether the converter writes
		// an empty file or none.
		assertEquals(0L, csv.length());
	}
}
