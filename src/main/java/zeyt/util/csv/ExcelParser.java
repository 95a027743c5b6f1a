/*
 * Reads one sheet of an Excel workbook through jxl into an in-memory list of string arrays, then
 * hands them out one at a time through getLine. Callers set the orientation first and then call an
 * init overload, which opens the workbook, picks a sheet by index or by name, and fills data with
 * one array per row, or per column in header-is-column mode. Each cell is trimmed and normalised
 * by processCell: number-format leftovers and dollar notation are stripped and dates are printed
 * in GMT. Read failures are not thrown but collected through addError and exposed by hasErrors and
 * getErrors. Another init call appends to data without resetting curLine.
 */
package zeyt.util.csv;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jxl.Cell;
import jxl.DateCell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.read.biff.PasswordException;

import zeyt.util.StringUtils;

public class ExcelParser implements Parser {
	/**
	 * setOrientation maps any value other than ORIENTATION_HEADER_IS_COLUMN to
	 * ORIENTATION_HEADER_IS_ROW.
	 */
	public static int ORIENTATION_HEADER_IS_ROW = 1;
	public static int ORIENTATION_HEADER_IS_COLUMN = 2;

	/**
	 * Lines in sheet order; getLine walks it with curLine and never removes entries.
	 */
	protected ArrayList<String[]> data = new ArrayList<String[]>();
	protected int curLine = 0;

	private int orientation = ORIENTATION_HEADER_IS_ROW;

	/**
	 * Stays null until the first error, so getErrors returns null rather than an empty list when
	 * nothing failed.
	 */
	protected List<String> myErrors;

	public void init(File file) {
		// by default, try to use the first sheet, which is always at location 0
		init(file, 0);
	}

	protected void addError(String error) {
		if (myErrors == null)
			myErrors = new ArrayList<String>();
		myErrors.add(error);
	}

	public List<String> getErrors() {
		return myErrors;
	}

	public boolean hasErrors() {
		if (myErrors != null && myErrors.size() > 0)
			return true;
		else
			return false;
	}

	public void init(File file, int sheetIndex) {
		Workbook workbook = null;

		try {
			// The workbook must be closed once it has been processed so that
			// the system resources are properly freed.
			final WorkbookSettings ws = new WorkbookSettings();
			// Initial buffer size and growth step that jxl uses when reading the file, both 2048.
			ws.setInitialFileSize(2048);
			ws.setArrayGrowSize(2048);
			workbook = Workbook.getWorkbook(file, ws);

			final Sheet sheet = workbook.getSheet(sheetIndex);
			init(sheet);
		} catch (final PasswordException e) {
			addError(file.getName() + " is password protected.");
		} catch (final Exception e) {
			addError(file.getName() + " could not be read: " + e.getMessage());
		} finally {
			// If getWorkbook threw, workbook is still null and there is nothing to close; errors
			// from close are ignored so the read result stands.
			if (workbook != null) {
				try {
					workbook.close();
				} catch (final Exception ignored) {
				}
			}
		}
	}

	/**
	 * Looks the sheet up by name and reads with default WorkbookSettings; every failure is
	 * recorded with the sheet name in the message.
	 */
	public void init(File file, String sheetName) {
		Workbook workbook = null;

		try {
			// The workbook must be closed once it has been processed so that
			// the system resources are properly freed.
			workbook = Workbook.getWorkbook(file);

			final Sheet sheet = workbook.getSheet(sheetName);
			init(sheet);
		} catch (final Exception e) {
			addError(file.getName() + " could not be read (sheet " + sheetName + "): " + e.getMessage());
		} finally {
			// There is no null check here, so when getWorkbook threw, the close call on null
			// throws and the empty catch swallows it.
			try {
				workbook.close();
			} catch (final Exception ignored) {
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void init(Sheet sheet) throws Exception {
		String[] values;
		Cell cell = null;

		final TimeZone gmtZone = TimeZone.getTimeZone("GMT");
		final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
		final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		dateFormat.setTimeZone(gmtZone);
		dateTimeFormat.setTimeZone(gmtZone);
		timeFormat.setTimeZone(gmtZone);

		int numRows = 0;
		int numCols = 0;
		boolean bAdd = false, curFlag;

		numRows = sheet.getRows();
		numCols = sheet.getColumns();

		// In column mode each array is one column indexed by row, of length numRows; otherwise
		// each array is one row indexed by column, of length numCols.
		if (orientation == ORIENTATION_HEADER_IS_COLUMN) {
			for (int iCol = 0; iCol < numCols; iCol++) {
				values = new String[numRows];

				// run through all the rows for the cell
				bAdd = false;
				for (int iRow = 0; iRow < numRows; iRow++) {
					cell = sheet.getCell(iCol, iRow);
					curFlag = processCell(sheet, iRow, values, cell, dateFormat, dateTimeFormat, timeFormat);
					// A line is kept if any one cell is non-blank: cells "", "", "x" keep the row,
					// three blank cells drop it, so later lines move up in data.
					bAdd = bAdd || curFlag;
				}
				if (bAdd)
					data.add(values);
			}
		} else {
			for (int iRow = 0; iRow < numRows; iRow++) {

				values = new String[numCols];

				// run through all the column for the row
				bAdd = false;
				for (int iCol = 0; iCol < numCols; iCol++) {
					cell = sheet.getCell(iCol, iRow);
					curFlag = processCell(sheet, iCol, values, cell, dateFormat, dateTimeFormat, timeFormat);
					bAdd = bAdd || curFlag;
				}
				if (bAdd)
					data.add(values);
			}
		}
	}

	/**
	 * Writes the cleaned text of cell into values[index] and reports whether that text is
	 * non-blank, which decides whether the caller keeps the line.
	 */
	private boolean processCell(Sheet sheet, int index, String[] values, Cell cell, SimpleDateFormat dateFormat, SimpleDateFormat dateTimeFormat, SimpleDateFormat timeFormat) {
		values[index] = StringUtils.asciitrim(cell.getContents(), "");

		// do some processing of the values
		if (!StringUtils.isBlank(values[index])) {
			// remove the format condition and trailing dashes from numbers
			if (cell instanceof NumberCell) {
				values[index] = StringUtils.replaceString(values[index], "[<=9999999]", "");
				// Dashes are removed one at a time from the end: "12--" becomes "12", and a lone
				// "-" becomes "", which then counts as blank.
				while (values[index].length() > 0 && values[index].charAt(values[index].length() - 1) == '-')
					values[index] = values[index].substring(0, values[index].length() - 1);
			}

			// remove the $ signs
			if (values[index].startsWith("-\"$\"")) {
				values[index] = "-" + values[index].substring(4);
			} else if (values[index].startsWith("(\"$\"")) {
				values[index] = "-" + values[index].substring(4, values[index].length() - 1);
			} else if (values[index].startsWith("\"$\"")) {
				values[index] = values[index].substring(3);
			} else if (cell instanceof DateCell) {
				String dateString = "";
				final Date d = ((DateCell) cell).getDate();

				if (d != null) {
					// The cell's format string chooses the output: an 'h' or 'H' means time and a
					// 'y' or 'Y' means date, so a format such as "m/d/yy h:mm" gives MM/dd/yyyy
					// HH:mm:ss text.
					final String format = cell.getCellFormat().getFormat().getFormatString();

					boolean hasTime;
					boolean hasDate;

					if (format != null) {
						hasTime = format.indexOf('h') >= 0 || format.indexOf('H') >= 0;
						hasDate = format.indexOf('y') >= 0 || format.indexOf('Y') >= 0;
					} else {
						// With no format string the Date itself decides: getYear counts years from
						// 1900, so a negative value counts as no date; time is shown when there is
						// no date or when any of hours, minutes or seconds is nonzero.
						hasDate = d.getYear() >= 0;
						hasTime = !hasDate || d.getHours() > 0 || d.getMinutes() > 0 || d.getSeconds() > 0;
					}

					// If neither flag is set, as with a format such as "mm:ss", the text jxl
					// rendered is kept.
					if (hasDate && !hasTime) {
						dateString = dateFormat.format(d);
						values[index] = dateString;
					} else if (hasDate && hasTime) {
						dateString = dateTimeFormat.format(d);
						values[index] = dateString;
					} else if (!hasDate && hasTime) {
						dateString = timeFormat.format(d);
						values[index] = dateString;
					}
				}
			}
		}
		// Tested after cleaning, so a cell reduced to empty (for example "-") does not on its own
		// keep its line.
		return !StringUtils.isBlank(values[index]);
	}

	/**
	 * Returns the stored array itself and advances curLine; returns null once every stored line
	 * has been returned.
	 */
	public String[] getLine() throws IOException {
		String[] ret;
		if (data.size() > curLine) {
			ret = data.get(curLine);
			curLine++;
			return ret;
		}
		return null;
	}

	public void setOrientation(int orientation) {
		if (orientation == ORIENTATION_HEADER_IS_COLUMN)
			this.orientation = ORIENTATION_HEADER_IS_COLUMN;
		else
			this.orientation = ORIENTATION_HEADER_IS_ROW;
	}
}
