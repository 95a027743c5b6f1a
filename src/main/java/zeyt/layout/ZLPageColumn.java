package zeyt.layout;

/**
 * One column of a page: a box on the page box, filled from the top down. Column numbers count
 * through the whole document.
 */
public class ZLPageColumn {

	protected ZLPage page;
	protected ZLBox box;
	protected int colNum;
	protected double currentTop = 0;
	protected double totalHeight;
	protected boolean dispFootnoteOnLeft = false;

	public ZLPageColumn(ZLPage page, int colNum, double left, double width) {
		this.page = page;
		this.colNum = colNum;
		totalHeight = page.getHeight();
		box = new ZLBox(page, page.getPageBox(), width, totalHeight);
		box.setPosition(left, 0);
	}

	public ZLPage getPage() {
		return page;
	}

	public ZLBox getBox() {
		return box;
	}

	public int getColNum() {
		return colNum;
	}

	public double getCurrentTop() {
		return currentTop;
	}

	public void setCurrentTop(double t) {
		currentTop = t;
	}

	public void addCurrentTop(double d) {
		currentTop += d;
	}

	public double getTotalHeight() {
		return totalHeight;
	}

	public boolean isDispFootnoteOnLeft() {
		return dispFootnoteOnLeft;
	}

	public void setDispFootnoteOnLeft(boolean b) {
		dispFootnoteOnLeft = b;
	}
}
