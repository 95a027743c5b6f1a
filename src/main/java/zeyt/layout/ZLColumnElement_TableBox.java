/*
 * Lays out a table as a column element, drawing an optional black title bar, extra header
 * producers, repeated header rows, data rows and trailing footer rows into a ZLPageColumn while
 * advancing its current top. layout first checks whether everything fits below the current top. If
 * not, it fills the column up to a reserved "-- More --" line and moves on to the next column from
 * the page producer. There it repeats the title (marked " - Continued"), the extra headers and the
 * header rows. Footer rows and extra footers are drawn once, in the column where the table ends,
 * and the fit checks depend on the cached extra header and footer heights matching what addHeader
 * and addFooter actually advance.
 */
package zeyt.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import zeyt.util.StringUtils;

public class ZLColumnElement_TableBox implements ZLColumnElement {
	protected String header = null;// null means no header
	protected double width;
	protected double headerHeight = 17;
	protected double headerSep = 3;
	
	/**
	 * Count of leading table rows redrawn at the top of every column the table spans; they are
	 * excluded from the data range.
	 */
	protected int numHeaderRows = 0;
	/**
	 * Count of trailing table rows drawn once after the last data row; getTotalFooterHeight reads
	 * them from the end of the table.
	 */
	protected int numFooterRows = 0;
	protected ZLTable table;
	
	protected List<ZLPageElementProducer> extraHeaders;
	/**
	 * Running sum of each extra header's height plus 0.5, matching the 0.5 gap addHeader leaves
	 * after drawing each one.
	 */
	protected double extraHeaderHeight;
	
	protected List<ZLPageElementProducer> extraFooters;
	protected double extraFooterHeight;
	
   //font of the "-- More --" text shown when this table overflows into the next column
	protected ZLFont nextColumnFont = new ZLFont (8, ZLColor.BLACK, 4, false, false);;
	
	//height to add to current top after the table is added
	protected double addAfter = 11;
	
   protected String footNote = null;
   
   public String getFootNote() {
   	return footNote;
   }

   public void setFootNote(String footNote) {
   	this.footNote = footNote;
   }

	public void setTable(ZLTable t) {
		this.table = t;
	}

	public List<ZLPageElementProducer> getExtraHeaders() {
		if (extraHeaders == null)
			return null;
		return Collections.unmodifiableList(extraHeaders);
	}

	public void addExtraHeader(ZLPageElementProducer extraHeader) {
		if (extraHeaders == null)
			extraHeaders = new ArrayList<ZLPageElementProducer>();
		extraHeaders.add(extraHeader);
		this.extraHeaderHeight += extraHeader.getHeight() + 0.5D;
	}

	public double getExtraHeaderHeight() {
		return extraHeaderHeight;
	}

	public List<ZLPageElementProducer> getExtraFooters() {
		if (extraFooters == null)
			return null;
		return Collections.unmodifiableList(extraFooters);
	}

	public void addExtraFooter(ZLPageElementProducer extraFooter) {
		if (extraFooters == null)
			extraFooters = new ArrayList<ZLPageElementProducer>();
		extraFooters.add(extraFooter);
		this.extraFooterHeight += extraFooter.getHeight() + 0.5D;
	}

	public double getExtraFooterHeight() {
		return extraFooterHeight;
	}

	public ZLFont getHeaderFont() {
		return headerFont;
	}

	public void setHeaderFont(ZLFont headerFont) {
		this.headerFont = headerFont;
	}

	public double getHeaderHeight() {
		return headerHeight;
	}

	public void setHeaderHeight(double headerHeight) {
		this.headerHeight = headerHeight;
	}

	public double getHeaderSep() {
		return headerSep;
	}

	public void setHeaderSep(double headerSep) {
		this.headerSep = headerSep;
	}

	public int getNumHeaderRows() {
		return numHeaderRows;
	}

	public void setNumHeaderRows(int numHeaderRows) {
		this.numHeaderRows = numHeaderRows;
	}

	public int getNumFooterRows() {
		return numFooterRows;
	}

	public void setNumFooterRows(int numFooterRows) {
		this.numFooterRows = numFooterRows;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public ZLFont getNextColumnFont() {
		return nextColumnFont;
	}

	public void setNextColumnFont(ZLFont nextColumnFont) {
		this.nextColumnFont = nextColumnFont;
	}

	/**
	 * Used for the title text drawn over the black header box built in getHeaderBox.
	 */
	protected ZLFont headerFont = new ZLFont(9, ZLColor.WHITE, 4, true, false);

	/**
	 * Builds a rounded black bar at the column's current top spanning the element width, with the
	 * text inset 5 right and 3 down; the caller advances the top afterwards.
	 */
	protected ZLBox getHeaderBox(ZLPageColumn col, String text) {
		ZLBox headBox = new ZLBox(col.getPage(), col.getBox(), getWidth(), headerHeight);
		headBox.setRoundBorder(true);
		headBox.setBorder(ZLColor.BLACK, 2);
		headBox.setBackGroundColor(ZLColor.BLACK);
		headBox.setPosition(0, col.getCurrentTop());
		ZLTextBox txtRight1 = new ZLTextBox(col.getPage(), headBox, text, headerFont, getWidth(), headerHeight);
		txtRight1.setPosition(5, 3);
		return headBox;
	}
	
	public void setAddAfter(double addAfter) {
		this.addAfter = addAfter;
	}
	@Override
	public ZLPageColumn layout(ZLPageColumn curColumn) {
		curColumn = _layout(curColumn);
		
		curColumn.addCurrentTop (this.addAfter);
		
		return curColumn;
	}

	private ZLPageColumn _layout(ZLPageColumn curColumn) {
		int rowTo;
		// When everything fits, the whole table is drawn in this column with the column's total
		// height as the only limit.
		if (canFitTableAll(curColumn)) {
			addHeader(curColumn,false);
			
			if (this.table != null) {
				rowTo = this.table.getNumRows() - this.numFooterRows;
				addRows(curColumn, this.numHeaderRows, rowTo,
						curColumn.totalHeight);
			}
			addFooter(curColumn);
			return curColumn;
		} else {
			// iRow is the next data row to draw. bContinue stays false until a header has been
			// drawn, so if the table cannot even start here, the first column that shows it still
			// gets the plain title and the footnote.
			int iRow = numHeaderRows;
			boolean bContinue = false;
			if(canFitTableStart(curColumn)) {
				addHeader(curColumn, bContinue);
				bContinue = true;
				// Stops one row short of the last data row so at least one data row is left for a
				// following column, and lowers the limit by DATA_ROW_MORE_HEIGHT so the "-- More
				// --" line fits. Example: total height 200, top 150, title 20, 11-high rows. After
				// the header the top is 170 and the limit is 189. One row goes in (top 181), the
				// next would reach 192, so it stops, and "-- More --" ends at 192.
				rowTo = this.table.getNumRows() - this.numFooterRows - 1;
				double maxHeight = curColumn.totalHeight - DATA_ROW_MORE_HEIGHT;
				iRow += addRows(curColumn, iRow, rowTo, maxHeight);
				addRow_MORE(curColumn);
			}
			curColumn = curColumn.getPage().getPageProducer().getColumn(curColumn.getColNum() +1);
			while (true) {
				addHeader(curColumn,bContinue);
				bContinue = true;
				// Checked after the header has been drawn, so only the remaining data rows and the
				// footer are measured against the space below it.
				if(canFitTableEnd(curColumn, iRow)) {
					if (this.table != null) {
						rowTo = this.table.getNumRows() - this.numFooterRows;
						iRow += addRows(curColumn, iRow, rowTo, curColumn.totalHeight);
					}
					addFooter(curColumn);
					return curColumn;
				}else {
					rowTo = this.table.getNumRows() - this.numFooterRows - 1;
					double maxHeight = curColumn.totalHeight - DATA_ROW_MORE_HEIGHT;
					int _iRow = addRows(curColumn, iRow, rowTo, maxHeight);
					// A column that takes no data row after its header would make the loop run
					// forever, so this case throws instead.
					if(_iRow == 0) {
						//can not fit a single row -- fatal error
						throw new RuntimeException();
					}
					iRow += _iRow;
					addRow_MORE(curColumn);
				}
				curColumn = curColumn.getPage().getPageProducer().getColumn(curColumn.getColNum() +1);
			}
		}
	}
	
	private boolean canFitTableEnd(ZLPageColumn curColumn, int iFrom) {
		double d = getTotalFooterHeight();
			if (this.table != null) {
				int iTo = table.getNumRows() - numFooterRows;
				d += getRowsHeight(iFrom, iTo);
			} 
		if (curColumn.getCurrentTop() + d > curColumn.getTotalHeight()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Sums heights of rows iFrom up to but not including iTo; returns 0 when iFrom >= iTo.
	 */
	private double getRowsHeight(int iFrom, int iTo) {
		double d = 0;
		for(int i=iFrom;i<iTo;i++) {
			d += table.getRowHeight(i);
		}
		return d;
	}
	
	/**
	 * When false, addRow_MORE draws nothing and does not advance the top, though callers still
	 * lower their row limit by DATA_ROW_MORE_HEIGHT.
	 */
	protected boolean bAddMoreRow = true;
	private static final double DATA_ROW_MORE_HEIGHT = 11;
	
	public void setAddMoreRow(boolean b) {
		this.bAddMoreRow = b;
	}
	
	private void addRow_MORE(ZLPageColumn curColumn) {
		if(!this.bAddMoreRow) {
			return;
		}
		ZLTextBox box = new ZLTextBox(curColumn.getPage(), curColumn.getBox(), "-- More --", nextColumnFont, getWidth(), DATA_ROW_MORE_HEIGHT);
		box.setTop(curColumn.getCurrentTop());
		curColumn.addCurrentTop(DATA_ROW_MORE_HEIGHT);
	}
	/**
	 * Draws the last numFooterRows table rows, then each extra footer with a 0.5 gap, matching the
	 * height summed by getTotalFooterHeight.
	 */
	private void addFooter(ZLPageColumn curColumn) {
		if (this.table != null) {
			for (int i = table.getNumRows() - numFooterRows;i<table.getNumRows();i++) {
				addRow(curColumn, i);
			}
		}
		
		if (this.extraFooters != null) {
			Iterator<ZLPageElementProducer> itr = this.extraFooters.iterator();
			while (itr.hasNext()) {
				ZLPageElementProducer extraFooter = itr.next();
				extraFooter.getPageElements(curColumn.getPage(), curColumn
						.getBox(), 0.0D, curColumn.getCurrentTop());
				curColumn.addCurrentTop(extraFooter.getHeight());
				curColumn.addCurrentTop(0.5D);
			}
		}
	}
	
	private void addRow(ZLPageColumn curColumn, int row) {
		double rowHeight = this.table.getRowHeight(row);
		// The footnote side is a property of the column, so it is reapplied to the shared table
		// before each row is drawn.
		table.setDispFootnoteOnLeft(curColumn.isDispFootnoteOnLeft());
		this.table.displayRow(curColumn.getPage(), curColumn.getBox(), row, 0.0D, curColumn.getCurrentTop());
		curColumn.addCurrentTop(rowHeight);
	}
	
	private void addHeader(ZLPageColumn curColumn, boolean bContinue) {
		// With a null header no title bar is drawn and no space is taken, matching
		// getTotalHeaderHeight.
		if (this.header != null) {
			String head = getHeader();
			if(bContinue) {
				head += " - Continued";
			}
			ZLBox headBox = getHeaderBox(curColumn, head);
			// The footnote marker appears only next to the first, non-continued title. It is
			// placed in the page box using page coordinates, so it can sit outside the column.
			// When the column puts footnotes on the left it goes 8 left of and 3 above the bar's
			// corner; otherwise it goes at the bar's right edge, 3 above.
			if (!bContinue && !StringUtils.isBlank(footNote)) {
				double l = 0D;
				double t = 0D;
				if (curColumn.isDispFootnoteOnLeft()) {
					l = headBox.getPageX() - 8;// left of the header box
					t = headBox.getPageY() - 3;// slightly above the header top
				} else {
					l = headBox.getPageX() + headBox.getWidth();
					t = headBox.getPageY() - 3;
				}
				ZLTextBox footNoteBox = new ZLTextBox(curColumn.getPage(), curColumn
						.getPage().getPageBox(), footNote,
						curColumn.getPage().getFootNoteFont(), 9, 9);
				footNoteBox.setPosition(l, t);
				footNoteBox.setAlign(3);
			}
			curColumn.addCurrentTop(getHeaderHeight() + getHeaderSep());
		}
		if (this.extraHeaders != null) {
			Iterator<ZLPageElementProducer> itr = this.extraHeaders.iterator();
			while (itr.hasNext()) {
				ZLPageElementProducer extraHeader = itr.next();
				extraHeader.getPageElements(curColumn.getPage(), curColumn
						.getBox(), 0.0D, curColumn.getCurrentTop());
				curColumn.addCurrentTop(extraHeader.getHeight());
				curColumn.addCurrentTop(0.5D);
			}
		}
		
		// Header rows are repeated in every column, including continued ones.
		for (int i = 0; i < this.numHeaderRows; i++) {
			addRow(curColumn, i);
		}
	}

	/**
	 * Tests the minimum needed to begin the table here, as computed by getStartMinHeight.
	 */
	private boolean canFitTableStart(ZLPageColumn curColumn) {
		double d = getStartMinHeight();
		if (curColumn.getCurrentTop() + d > curColumn.getTotalHeight()) {
			return false;
		}
		return true;

	}

	//adds rows from iFrom until the next one would pass maxHeight,
	//increasing current top for each
	//returns actual rows added
	private int addRows(ZLPageColumn curColumn, int iFrom, int iTo,
			double maxHeight) {
		int cn = 0;
		// Stops at the first row that would cross maxHeight rather than skipping it, so the drawn
		// rows stay contiguous and the returned count can advance the caller's row index.
		for (int i = iFrom; i < iTo; i++){
			double d = this.table.getRowHeight(i);
			if (curColumn.getCurrentTop() + d > maxHeight) {
				break;
			}
			addRow(curColumn, i);
			cn++;
		}
		return cn;
	}
	
	/**
	 * Measures title, extra headers, header rows, all data rows and footers against the space left
	 * below the current top.
	 */
	private boolean canFitTableAll(ZLPageColumn curColumn) {
		double d = getTotalHeaderHeight();
		if (this.table != null) {
			int iFrom = numHeaderRows;
			int iTo = table.getNumRows() - numFooterRows;
			d += getRowsHeight(iFrom, iTo);
		} 
		d += getTotalFooterHeight();

		if (curColumn.getCurrentTop() + d > curColumn.getTotalHeight()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Adds the title and header rows plus the first data row. It then adds either the footers,
	 * when there is exactly one data row and the table would finish, or room for the "-- More --"
	 * line. Without a table only the footers are added.
	 */
	private double getStartMinHeight() {
		double d = getTotalHeaderHeight();
		if (this.table != null) {
			int numDataRows = this.table.getNumRows() - this.numFooterRows - numHeaderRows;
			int iDataRowStart = numHeaderRows;
			if (iDataRowStart < this.table.getNumRows()) {
				d += this.table.getRowHeight(iDataRowStart);
			}
			if (numDataRows == 1)// if single line then print fotter as well
				d += getTotalFooterHeight();
			else {//no => at least MORE 
				d += DATA_ROW_MORE_HEIGHT;
			}
		} else {
			d += getTotalFooterHeight();
		}
		return d;
	} 
	
	private double getTotalHeaderHeight() {
		double d = this.extraHeaderHeight;
		if (this.header != null) {
			d += this.headerHeight + this.headerSep;
		}
		if (this.numHeaderRows > 0) {
			for (int i = 0; i < this.numHeaderRows; i++) {
				d += this.table.getRowHeight(i);
			}
			return d;
		}
		return d;
	}
	
	private double getTotalFooterHeight() {
		double d = this.extraFooterHeight;
		if (this.numFooterRows > 0) {
			for (int i = 0; i < this.numFooterRows; i++) {
				// Walks backwards from the last row; with 10 rows and 2 footer rows it adds rows 9
				// and 8.
				d += table.getRowHeight(table.getNumRows() - 1 - i);
			}
			return d;
		}
		return d;
	}
}
