package zeyt.layout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Represents a page in the resulting document.
 */
public class ZLPage {

	protected double width;
	protected double height;

	protected int pageNum;
	protected ZLBox pageBox;

	protected ZLPageProducer pageProducer;
	protected ZLFont footNoteFont = new ZLFont(7.0, ZLColor.BLACK, 4, false, false);
	
	protected List<ZLPageColumn> columns = new ArrayList<>();
	protected boolean addHeader = true;
	protected boolean addFooter = true;
	
	public void addColumn(ZLPageColumn column) {
		columns.add(column);
	}
	
	public ZLPageColumn getColumn(int index) {
		return columns.get(index);		
	}
	
	public int getPageNum() {
		return pageNum;
	}
	public ZLBox getPageBox() {
		return pageBox;
	}
	public ZLPage(ZLPageProducer pp, int pageNumber, double w, double h, double mt, double mr, double mb,double ml) {
		pageProducer = pp;
		pageNum = pageNumber;
		
		marginTop = mt;
		marginRight = mr;
		marginBottom = mb;
		marginLeft = ml;
		
		// Width and height hold the area inside the margins; getActualWidth and getActualHeight
		// add the margins back. With w=595 and ml=mr=50, width is 495.
		width = w-ml-mr; // when the margins are larger than the page !??!
		height = h-mt-mb;
		// The page box covers the whole inner area at offset 0,0, so element page coordinates are
		// measured from the top-left margin corner.
		pageBox = new ZLBox(this, null, width, height);
		pageBox.setPosition(0, 0);
	}

	public ZLPageProducer getPageProducer() {
		return pageProducer;
	}

	public double getActualHeight() {
		return height + marginTop + marginBottom;
	}

	public double getActualWidth() {
		return width + marginLeft + marginRight;
	}
	public double getWidth() {
		return width;
	}
	public double getHeight() {
		return height;
	}

	/**
	 * Converts the page to a json object.
	 * @return the json object representation of this page.
	 */
	public JSONObject toJSON() {
		// Only w and h are truncated; margins and border width are written as they are. Columns,
		// header and footer flags, footnote font and producer are not written.
		JSONObject ret = new JSONObject();
		ret .put("zlType", "ZLPage");
		put(ret, "w", width);
		put(ret, "h", height);
		ret .put("pn", pageNum);
		ret .put("mt", marginTop);
		ret .put("mr", marginRight);
		ret .put("mb", marginBottom);
		ret .put("ml", marginLeft);
		ret .put("bw", borderWidth);
		if(borderColor != null)
			ret .put("bc", borderColor.toJSON());
		ret.put("pb", pageBox.toJSON());
		return ret;
	}
	
	protected void put(JSONObject ret, String n, double d) {
		// The cast truncates toward zero to three decimals: 12.34567 becomes 12.345 and -1.2345
		// becomes -1.234. Values whose magnitude exceeds about 2147483.647 go past the int range.
		int i = (int) (d*1_000);
		ret.put(n, ((double)i ) / 1_000);
	}

	/**
	 * Sets this page according to the provided json object.
	 * @param obj the json object representing the page
	 */
	public ZLPage(JSONObject obj) {
		// Here w and h are taken as the inner size, with no margins subtracted. The producer stays
		// null, columns start empty and flags and font keep their defaults.
		width = obj.getDouble("w");
		height = obj.getDouble("h");
		pageNum = obj.getInt("pn");
		marginTop = obj.getDouble("mt");
		marginRight = obj.getDouble("mr");
		marginBottom = obj.getDouble("mb");
		marginLeft = obj.getDouble("ml");
		borderWidth = obj.getDouble("bw");
		if(obj.has("bc"))
			borderColor = new ZLColor(obj.getJSONObject("bc"));

		// The page box and its child elements are rebuilt from "pb", including the box position.
		pageBox = new ZLBox(this, null, obj.getJSONObject("pb"));
	}
	
	public ZLFont getFootNoteFont() {
		return footNoteFont;
	}
	public void setFootNoteFont(ZLFont footNoteFont) {
		this.footNoteFont = footNoteFont;
	}

	protected double borderWidth = 0;
	/**
	 * Sets the border width of this page to the provided value.
	 * @param pageBorderWidth the border width
	 */
	public void setBorderWidth(double pageBorderWidth) {
		this.borderWidth = pageBorderWidth;
	}
	public double getBorderWidth() {
		return borderWidth;
	}

	protected ZLColor borderColor = null;
	public void setBorderColor(ZLColor pageBorderColor) {
		this.borderColor = pageBorderColor;
	}

	public ZLColor getBorderColor() {
		return borderColor;
	}
	
	/**
	 * Checks if this page has a border.
	 * @return true, if this page has a border
	 */
	public boolean hasBorder() {
		// A border counts only when a colour is set and the width is positive.
		if(borderColor == null )
			return false;
		if(borderWidth <= 0)
			return false;
		return true;
	}
	protected double marginTop;
	protected double marginRight;
	protected double marginBottom;
	protected double marginLeft;

	public double getMarginTop() {
		return marginTop;
	}

	public double getMarginRight() {
		return marginRight;
	}

	public double getMarginBottom() {
		return marginBottom;
	}

	public double getMarginLeft() {
		return marginLeft;
	}


	public boolean isAddHeader() {
		return addHeader;
	}

	public void setAddHeader(boolean addHeader) {
		this.addHeader = addHeader;
	}

	public boolean isAddFooter() {
		return addFooter;
	}

	public void setAddFooter(boolean addFooter) {
		this.addFooter = addFooter;
	}
	
}
