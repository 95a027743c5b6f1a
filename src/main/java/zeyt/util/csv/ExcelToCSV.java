package zeyt.util.csv;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Converts the first sheet of an Excel (.xls) file to CSV.
 */
public class ExcelToCSV {

	private ExcelToCSV() {
	}

	/**
	 * Writes the rows of the first sheet of xls that ExcelParser reads to csv, in UTF-8 with CRLF
	 * line ends. A field with a comma, quote or line break is quoted, with quotes doubled. A file
	 * that cannot be read gives an empty csv; on a write error the csv is deleted.
	 */
	public static void excelToCSV(File xls, File csv) throws IOException {
		ExcelParser parser = new ExcelParser();
		parser.init(xls);
		Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csv), StandardCharsets.UTF_8));
		try {
			String[] line;
			while ((line = parser.getLine()) != null) {
				for (int i = 0; i < line.length; i++) {
					if (i > 0)
						out.write(',');
					writeField(out, line[i]);
				}
				out.write("\r\n");
			}
			out.close();
		} catch (IOException e) {
			try {
				out.close();
			} catch (IOException ignored) {
			}
			csv.delete();
			throw e;
		}
	}

	private static void writeField(Writer out, String s) throws IOException {
		if (s == null)
			return;
		if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\r') < 0 && s.indexOf('\n') < 0) {
			out.write(s);
			return;
		}
		out.write('"');
		out.write(s.replace("\"", "\"\""));
		out.write('"');
	}
}
