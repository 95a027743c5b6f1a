/*
 * Builds a grid of rows and columns with given sizes and draws it as page boxes. Each cell can
 * hold text or a nested element producer, plus padding, borders, a background and a tooltip. Row
 * heights and column widths live in parallel arrays, while styled cells live sparsely in a map
 * keyed "row_col", so untouched positions are drawn as empty space. Every cell setter goes through
 * getCell, which grows the grid on demand, so callers may address cells past the current size.
 * getPageElements stacks the rows via displayRow, which also places row footnotes, and toJSON and
 * the JSONObject constructor write and read the same short keys.
 */
package zeyt.layout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import zeyt.util.ArrayUtil;
import zeyt.util.StringUtils;

public class ZLTable implements ZLPageElementProducer {

	/**
	 * numRows and numCols track the lengths of rowHeights and colWidths; addRow and addColumn bump
	 * both together, while getNumRows and getNumCols read the array lengths.
	 */
	protected	int	numRows = 0, numCols = 0 ;
	protected	double	defColWidth = 0, defRowHeight = 0 ;
	protected	double[]	rowHeights, colWidths ;
	protected	String[]	rowFootNote ;
	/**
	 * Used for any cell whose own padding is all zero; the order matches Cell.padding.
	 */
	protected	double[]	defPadding = new double[]{0.0, 0.0, 0.0, 0.0} ;
	
	protected boolean bDispFootnoteOnLeft = false ;
	
	
	public boolean isDispFootnoteOnLeft() {		return bDispFootnoteOnLeft;	}

	public void setDispFootnoteOnLeft(boolean dispFootnoteOnLeft) {
		bDispFootnoteOnLeft = dispFootnoteOnLeft;
	}

	public ZLTable() {
		this(0, 0,300,300) ;
	}
	
	public ZLTable(int rows, int cols) {
		this(rows, cols,300,300) ;
	}
	
	public ZLTable(int rows, int cols, double defColW, double defRowH) {
		numRows = rows ;
		numCols = cols ;
		defColWidth = defColW ;
		defRowHeight = defRowH ;
		// When rows or cols exceeds 1000 the constructor returns here, so the counts are set but
		// the size and footnote arrays stay null.
		if(rows>1000) return ;
		if(cols>1000) return ;
		rowHeights = new double[rows] ;
		rowFootNote = new String[rows] ;
		colWidths = new double[cols] ;
		for(int row=0; row<numRows; row++) rowHeights[row] = defRowHeight ;
		for(int col=0; col<numCols; col++) colWidths[col] = defColWidth ;
	}
	
	/**
	 * Keeps the three row-indexed values in step: the count, a height taken from the current
	 * default, and an empty footnote. Changing defRowHeight later affects only rows added
	 * afterwards.
	 */
	public void addRow() {
		numRows++ ;
		rowHeights = ArrayUtil.add(rowHeights, defRowHeight) ;
		rowFootNote = ArrayUtil.add(rowFootNote, "") ;
	}
	
	public void addColumn() {
		numCols++ ;
		colWidths = ArrayUtil.add(colWidths, defColWidth) ;
	}
	
	@Override
	public double getHeight() {
		// Sums the heights in order, e.g. rows {20,30,25} give 75; getWidth does the same over
		// colWidths.
		double h = 0 ;
		for(int row=0; row<numRows; row++) 
			h+= rowHeights[row] ;
		return h ;
	}
	
	@Override
	public double getWidth() {
		double w = 0 ;
		for(int col=0; col<numCols; col++) 
			w+= colWidths[col] ;
		return w ;
	}

	public void setRowHeight(int row, double height) {	rowHeights[row] = height ;	}

	public void setColWidth(int col, double width) {	colWidths[col] = width ;	}
	
	public void setRowFootnote(int row, String fn) {	rowFootNote[row] = fn ;	}

	public String getRowFootnote(int row) {	return rowFootNote[row];	}

	/**
	 * Sets columns 0 to width.length-1 and leaves the rest unchanged; setColWidth does not grow
	 * the array, so a longer input throws ArrayIndexOutOfBoundsException.
	 */
	public void setColWidths(double[] width) {		for(int i=0 ; i<width.length ; i++) setColWidth(i, width[i]) ; 		}
	
	public void setRowHeights(double[] height) {	for(int i=0 ; i<height.length ; i++) setRowHeight(i, height[i]) ; 	}
	
	public double getRowHeight(int row) {	return rowHeights[row] ;	}

	public double getColWidth(int col) {	return colWidths[col] ;	}
	
	public int getNumRows() { return rowHeights.length ;		}
	
	public int getNumCols() { return colWidths.length ;	}
	
		
	/**
	 * Font handed to cells by addCell when none is given; replacing it later does not change cells
	 * that already received it.
	 */
	protected ZLFont defaultFont = new ZLFont(7, ZLColor.BLACK, 4, false, false) ; 
	public void setDefaultFont(ZLFont f) {			defaultFont = f ;	}
	protected ZLColor defaultBgColor = null ; 
	public void setDefaultBGColor(ZLColor c) {			defaultBgColor = c ;	}

	/**
	 * Like the other cell setters, creates the cell and grows the grid if needed, then returns the
	 * table so calls can be chained.
	 */
	public ZLTable setCellToolTip(int row, int col, String toolTip) {
		getCell(row, col, true).toolTip = toolTip ;
		return this ;
	}
	
	/**
	 * Styling for one grid position; row and col repeat its map key. Border arrays use index 0
	 * top, 1 right, 2 bottom and 3 left, as the border setters assign them.
	 */
	public class Cell {
		protected int	row, col ;
		protected ZLFont font ;
		protected int colSpan ;
		protected String text ;
		protected ZLPageElementProducer peProducer ;
		protected double[]	padding = new double[4] ; // top right bottom left. 
		protected int textAlign = 1 ;
		/**
		 * Copied from the table default when the Cell is created, so setDefaultBGColor only
		 * affects cells created after it.
		 */
		protected ZLColor bgColor = defaultBgColor ;
		protected ZLColor[] borderColors = new ZLColor[4] ;
		protected double[] borderWidths = new double[4] ;
		protected String toolTip ;
		
		public Cell() {}
		
		/**
		 * Reads the keys written by toJSON. r, c, cs, ta and every p and bw index are required,
		 * and org.json's getters throw JSONException when one is absent. Optional keys (f, bc,
		 * bgc, tt) leave the field at its initial value, and an absent t leaves text null.
		 */
		public Cell(JSONObject ret) {
			row = ret.getInt("r");
			col = ret.getInt("c");
			if(ret.has("f"))
				font = new ZLFont(ret.getJSONObject("f"));
			colSpan = ret.getInt("cs");
			text = ret.optString("t", null);
			for(int i = 0; i < 4; i++) {
				padding[i] = ret.getDouble("p" + i);
				if(ret.has("bc" + i))
					borderColors[i] = new ZLColor(ret.getJSONObject("bc" + i));
				borderWidths[i] = ret.getDouble("bw" + i);
			}
			textAlign = ret.getInt("ta");
			if(ret.has("bgc"))
				bgColor = new ZLColor(ret.getJSONObject("bgc"));
			if(ret.has("tt"))
				toolTip=ret.getString("tt");
		}
		
		/**
		 * org.json drops a key whose value is null on put, so a null text is not written and reads
		 * back as null via optString. Tooltips that StringUtils.isBlank reports blank are left
		 * out.
		 */
		public JSONObject toJSON() {
			JSONObject ret = new JSONObject();		
			ret.put("r",row);
			ret.put("c", col);
			if(font!=null)
				ret.put("f",font.toJSON());
			ret.put("cs", colSpan);
			ret.put("t",text);
			for(int i = 0;i<4;i++) {
				ret.put("p"+i,padding[i]);
				if(borderColors[i]!=null)
					ret.put("bc"+i, borderColors[i].toJSON());
				ret.put("bw"+i,borderWidths[i]);
			}
			ret.put("ta",textAlign);			
			if(bgColor!=null)
				ret.put("bgc",bgColor.toJSON());
			if(!StringUtils.isBlank(toolTip))
				ret.put("tt",toolTip);
			return ret;
		}
	}
	
	// paddingTop, paddingRight, paddingBottom, paddingLeft
	public ZLTable setCellPadding(int row, int col, double paddingTop, double paddingRight, double paddingBottom, double paddingLeft) {
		Cell c = getCell(row,col, true) ;
		c.padding[0] = paddingTop ;
		c.padding[1] = paddingRight ;
		c.padding[2] = paddingBottom ;
		c.padding[3] = paddingLeft ;
		return this ;
	}
	
	public ZLTable addCell(int row, int col, ZLFont font, String text) {
		return addCell(row,col,font,1,text) ;
	}
	
	public ZLTable addCell(int row, int col, String text) {
		return addCell(row,col,defaultFont,1,text) ;
	}

	/**
	 * Fills consecutive columns starting at firstCol, each spanning one column; for example,
	 * firstCol 2 with three strings writes columns 2, 3 and 4.
	 */
	public ZLTable addCells(int row, int firstCol, String[] text) {
		for(int col = 0 ; col<text.length ; col++)
			addCell(row,col + firstCol,defaultFont,1,text[col]) ;
		return this ;
	}

	public ZLTable addCells(int row, int firstCol, ZLFont font, String[] text) {
		for(int col = 0 ; col<text.length ; col++)
			addCell(row,col + firstCol,font,1,text[col]) ;
		return this ;
	}

	
	public ZLTable setCellBackground(int row, int col, ZLColor bg) {
		Cell c = getCell(row,col,true) ;
		c.bgColor = bg ;
		return this ;
	}
	
	public ZLTable setCellAlign(int row, int col, int align) {
		Cell c = getCell(row,col,true) ;
		c.textAlign = align ;
		return this ;
	}
	
	public ZLTable setCellFont(int row, int col,ZLFont font) {
		Cell c = getCell(row,col,true) ;
		c.font = font ;
		return this ;
	}
	
	/**
	 * colTo is exclusive: arguments (row, 1, 4, a) align columns 1, 2 and 3.
	 */
	public ZLTable setCellAlign(int row, int colFrom,int colTo, int align) {
		for(int col = colFrom ; col<colTo ; col++)
			setCellAlign(row,col,align) ;
		return this ;
	}
	
	public ZLTable setCellFont(int row, int colFrom,int colTo, ZLFont f) {
		for(int col = colFrom ; col<colTo ; col++)
			setCellFont(row,col,f) ;
		return this ;
	}
			
	public ZLTable setCellBorder(int row, int col, ZLColor color, double width) {
		Cell c = getCell(row,col,true) ;
		for(int i = 0 ; i<4 ; i++) {
			c.borderColors[i] = color ;
			c.borderWidths[i] = width ;
		}
		return this ;
	}

	public ZLTable setCellTopBorder(int row, int col, ZLColor color, double width) {
		Cell c = getCell(row,col,true) ;
		c.borderColors[0] = color ;
		c.borderWidths[0] = width ;
		return this ;
	}

	public ZLTable setCellRightBorder(int row, int col, ZLColor color, double width) {
		Cell c = getCell(row,col,true) ;
		c.borderColors[1] = color ;
		c.borderWidths[1] = width ;
		return this ;
	}

	public ZLTable setCellBottomBorder(int row, int col, ZLColor color, double width) {
		Cell c = getCell(row,col,true) ;
		c.borderColors[2] = color ;
		c.borderWidths[2] = width ;
		return this ;
	}

	public ZLTable setCellBottomBorder(int row, int colFrom, int colTo, ZLColor color, double width) {
		for(int col = colFrom ; col<colTo ; col++)
			setCellBottomBorder(row,col,color,width) ;
		return this ;
	}
	
	public ZLTable setCellLeftBorder(int row, int col, ZLColor color, double width) {
		Cell c = getCell(row,col,true) ;
		c.borderColors[3] = color ;
		c.borderWidths[3] = width ;
		return this ;
	}
	
	
	/**
	 * Sparse store keyed "row_col", e.g. row 4, col 1 gives "4_1".
	 */
	protected Map<String,Cell> cells = new HashMap<String, Cell>() ;
	
	/**
	 * Grows the grid first, even when bCreate is false. On a 2x2 table, getCell(4,1,false) adds
	 * three rows, leaving five, and returns null if no cell is stored there. With bCreate it
	 * inserts a fresh Cell holding only its coordinates and field defaults.
	 */
	protected Cell getCell(int row, int col, boolean bCreate) {
		while(row+1 > getNumRows()) addRow() ;
		while(col+1 > getNumCols()) addColumn() ;
		String key = "" + row + "_" + col ;
		Cell c = cells.get(key) ;
		if(c==null && bCreate) {
			c = new Cell() ;
			c.row = row ;
			c.col = col ;
			cells.put(key, c) ;
		}
		return c ;
	}
	
	/**
	 * Stores c under the key built from its own row and col, replacing any cell already there;
	 * unlike getCell, it does not grow the grid.
	 */
	protected void addCell(Cell c) {
		String key = "" + c.row + "_" + c.col ;
		cells.put(key, c) ;
	}
	
	/**
	 * Overwrites the font, span and text of the cell at that position while keeping its padding,
	 * borders, background and tooltip; a null font falls back to defaultFont.
	 */
	public ZLTable addCell(int row, int col, ZLFont font, int colSpan, String text) {
		Cell c = getCell(row,col,true) ;
		c.row = row ;
		c.col = col ;
		c.font = font ;
		if(c.font==null) c.font = defaultFont ; 
		c.colSpan = colSpan ;
		c.text = text ;
		return this ;
	}


	public ZLTable addCell(int row, int col, ZLPageElementProducer peProducer) {
		return addCell(row,col,1,peProducer) ;
	}
	
	/**
	 * Sets a nested producer that displayRow draws in place of text; an existing font is kept, and
	 * an unset one becomes defaultFont.
	 */
	public ZLTable addCell(int row, int col, int colSpan,ZLPageElementProducer peProducer) {
		Cell c = getCell(row,col,true) ;
		c.row = row ;
		c.col = col ;
		if(c.font==null) c.font = defaultFont ; 
		c.colSpan = colSpan ;
		c.peProducer = peProducer ;
		return this ;
	}
	
	/**
	 * Uses numCols at call time, so columns added later get no header styling.
	 */
	public ZLTable makeHeaderRow(int row) {
		setCellBottomBorder(row, 0, numCols, ZLColor.BLACK, 1) ;
		setCellAlign(row, 0,numCols, 3)   ;
		return this ;
	}
	
	/**
	 * Walks the columns left to right, advancing curLeft by each column's own width whether or not
	 * a cell exists there, so each box starts at its column's left edge.
	 */
	public void displayRow(ZLPage p, ZLPageElement parent, int row, double curLeft, double curTop) {
	    ZLBox lastBox = null;
	    ZLBox firstBox = null;
	    for(int col = 0 ; col<numCols ; col++) {
			Cell c = getCell(row,col,false) ;
			if(c == null) {
				curLeft+=colWidths[col] ; 
				continue ;
			}
			double cellWidth = colWidths[col] ;
			// A spanning cell's box is widened by the following columns, e.g. widths {100,50,80}
			// with colSpan 2 at col 0 give 150. The loop still visits col 1 and draws any cell
			// stored there.
			if(c.colSpan>1)
				for(int cc = 1 ; cc<c.colSpan ; cc ++)
					cellWidth+=colWidths[col+cc] ;
			double cellHeight = rowHeights[row] ; 
			ZLBox b = new ZLBox(p,parent,cellWidth, cellHeight) ;
			b.setToolTip(c.toolTip);
			b.setPosition(curLeft, curTop) ;
			lastBox = b;
			if(firstBox == null)
			    firstBox = b;
			double[] pad = c.padding ;
			// Padding is all-or-nothing: a cell with any nonzero side uses its own four values,
			// otherwise defPadding applies. With cellWidth 150 and defPadding {2,4,2,4}, the text
			// area is 142 wide and rowHeight-4 high, offset 4 right and 2 down.
			if(pad==null || 
			   (pad[0]==0 && pad[1]==0 && pad[2]==0 && pad[3]==0)) pad = defPadding ; 
			double width = cellWidth - pad[3]- pad[1] ;
			double height = cellHeight - pad[0] - pad[2] ;
			// The producer takes precedence over text; it receives the padded offset but not the
			// reduced width and height.
			if(c.peProducer != null)
				c.peProducer.getPageElements(p, b, pad[3], pad[0]) ;
			else if(c.font!=null && ! StringUtils.isBlank(c.text)){
				ZLTextBox tb = new ZLTextBox(p,b, c.text,
						c.font,width,height) ;
								
				tb.setPosition(pad[3], pad[0]) ;
				tb.setAlign(c.textAlign) ;
				tb.setToolTip(c.toolTip);
			}
			if(c.bgColor!=null) b.setBackGroundColor(c.bgColor) ;
			// A side's border is set only when it has both a color and a positive width.
			if(c.borderColors[0]!=null && c.borderWidths[0]>0)  {
				b.setBorderTopColor(c.borderColors[0]) ;
				b.setBorderTopWidth(c.borderWidths[0]) ;
			}
			if(c.borderColors[1]!=null && c.borderWidths[1]>0)  {
				b.setBorderRightColor(c.borderColors[1]) ;
				b.setBorderRightWidth(c.borderWidths[1]) ;
			}
			if(c.borderColors[2]!=null && c.borderWidths[2]>0)  {
				b.setBorderBottomColor(c.borderColors[2]) ;
				b.setBorderBottomWidth(c.borderWidths[2]) ;
			}
			if(c.borderColors[3]!=null && c.borderWidths[3]>0)  {
				b.setBorderLeftColor(c.borderColors[3]) ;
				b.setBorderLeftWidth(c.borderWidths[3]) ;
			}
			curLeft+=colWidths[col] ;
		}
		// The footnote box goes on the page box rather than on parent. In left mode it sits 8
		// units left of the first drawn box; otherwise it sits at the right edge of the last drawn
		// box. In both cases it is 3 units above the row's top in page coordinates.
		String fn = getRowFootnote(row) ;
		if(! StringUtils.isBlank(fn)) {
	        double l = 0;
	        double t = 0;
	        if(isDispFootnoteOnLeft()) {
	            l = firstBox.getPageX() - 8;
	            t = firstBox.getPageY() - 3;
	        } else {
	            l = lastBox.getPageX() + lastBox.getWidth();
	            t = lastBox.getPageY() - 3;
	        }
			ZLTextBox footNoteBox = new ZLTextBox(p,p.getPageBox(), fn, p.getFootNoteFont(),9,9) ;
			footNoteBox.setPosition(l, t ) ;
			footNoteBox.setAlign(3) ;
		}
	}	
	
	@Override
	public void getPageElements(ZLPage p, ZLPageElement parent, double left, double top) {
	  // Rows are stacked by adding each height: with top 10 and heights {20,30}, rows are drawn at
	  // 10 and 30 and end at 60.
	  double	curTop = top ;
	  for(int row = 0 ; row<numRows ; row++) {
	      displayRow(p, parent, row, left, curTop) ;
	      curTop+=rowHeights[row] ;
	  }
	}
	
	public double getDefColWidth() { return defColWidth; }

	/**
	 * Only rows and columns added afterwards, by addColumn, addRow or getCell growth, take the new
	 * default.
	 */
	public void setDefColWidth(double defColWidth) { this.defColWidth = defColWidth; }

	public double getDefRowHeight() { return defRowHeight; }
        
	public void setDefRowHeight(double defRowHeight) { this.defRowHeight = defRowHeight; }

	public void setDefPadding(double padding) {
		setDefPadding(padding,padding,padding,padding) ;
	}		
	
	/**
	 * Replaces the array rather than editing it, so the four values are taken in top, right,
	 * bottom, left order.
	 */
	public void setDefPadding(double paddingTop, double paddingRight, double paddingBottom, double paddingLeft) {
		double[] pad = new double[]{paddingTop,paddingRight,paddingBottom,paddingLeft} ;
		defPadding = pad ;
	}
	
	/**
	 * Rebuilds a table from toJSON output. Sizes come from nc and nr, with one cw or rh key per
	 * index, and cells are reinserted under their stored "row_col" keys. The dp values are written
	 * into the existing four-element defPadding array.
	 */
	public ZLTable(JSONObject ret) {
		bDispFootnoteOnLeft = ret.getBoolean("fnol");
		if(ret.has("dbg"))
			defaultBgColor=new ZLColor(ret.getJSONObject("dbg")) ;
		if(ret.has("df"))
			defaultFont=new ZLFont(ret.getJSONObject("df")) ;
		defColWidth = ret.getDouble("dcf");
		defRowHeight = ret.getDouble("drh");
		numCols = ret.getInt("nc");
		numRows = ret.getInt("nr");
		colWidths = new double[numCols];
		for(int i=0;i<numCols;i++) 
			colWidths[i]=ret.getDouble("cw"+i);
		rowFootNote = new String[numRows];
		rowHeights = new double[numRows];
		for(int i=0;i<numRows;i++) {
			rowFootNote[i]=ret.optString("rfn"+i, null);
			rowHeights[i]=ret.getDouble("rh"+i);
		}
		for(int i=0;i<defPadding.length;i++) 
			defPadding[i]=ret.getDouble("dp"+i);
		JSONObject cls = ret.getJSONObject("cells");
		Iterator<?> itr = cls.keys();
		while(itr.hasNext()) {
			String key = itr.next().toString();
			Cell c = new Cell(cls.getJSONObject(key));
			cells.put(key,c);
		}
	}	
	
	/**
	 * Under org.json's null handling, a null footnote produces no rfn key, which optString reads
	 * back as null.
	 */
	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();
		ret.put("fnol", bDispFootnoteOnLeft);
		if(defaultBgColor!=null)
			ret.put("dbg",defaultBgColor.toJSON());
		if(defaultFont!=null)
			ret.put("df",defaultFont.toJSON());
		ret.put("dcf", defColWidth);
		ret.put("drh", defRowHeight);
		ret.put("nc",numCols);
		ret.put("nr",numRows);
		for(int i=0;i<numCols;i++) 
			ret.put("cw"+i,colWidths[i]);
		for(int i=0;i<numRows;i++) {
			ret.put("rfn"+i, rowFootNote[i]);
			ret.put("rfn"+i, rowFootNote[i]);
			ret.put("rh"+i, rowHeights[i]);
		}
		for(int i=0;i<defPadding.length;i++) 
			ret.put("dp"+i, defPadding[i]);
		JSONObject cls = new JSONObject();
		ret.put("cells",cls);
		Iterator<String> itr = cells.keySet().iterator();
		while(itr.hasNext()) {
			String key =itr.next();
			Cell c= cells.get(key);
			cls.put(key, c.toJSON());
		}
		return ret;	
	}
	
}
