/*
 * Column element that collects footnote texts and numbers each distinct text in order of first
 * use. It then draws them as a block at the bottom of a page column, each text beside its number.
 * Notes must be added before layout, which then marks the column full. If the block does not fit,
 * layout takes the next column from the page producer.
 */
package zeyt.layout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZLColumnElement_Footnotes implements ZLColumnElement
{

	protected ZLFont footNoteFontWhite = new ZLFont(7.0, ZLColor.WHITE, 4, false, false);
	protected ZLFont footNoteFontBlack = new ZLFont(7.0, ZLColor.BLACK, 4, false, false);
	
	public ZLFont getFootNoteFontWhite() {
		return footNoteFontWhite;
	}
	public void setFootNoteFontWhite(ZLFont footNoteFontWhite) {
		this.footNoteFontWhite = footNoteFontWhite;
	}
	public ZLFont getFootNoteFontBlack() {
		return footNoteFontBlack;
	}
	public void setFootNoteFontBlack(ZLFont footNoteFontBlack) {
		this.footNoteFontBlack = footNoteFontBlack;
	}

	/**
	 * Subtracting '0' gives the shown number, so notes read 1, 2, 3. As a char it keeps counting
	 * past '9', giving 10 and 11.
	 */
	protected char nextFootNoteChar = '1';
	
	protected Map<String, String> footNotesMap = new HashMap<String, String>();
	protected List<String> footNotesList = new ArrayList<String>();
	
	public String addFootNote( String fn)
	{
		// A repeated text gets its existing number back and is not listed twice.
		String fnChar = footNotesMap.get(fn);
		if (fnChar == null)
		{
			fnChar = String.valueOf(nextFootNoteChar - '0');
			footNotesMap.put(fn,  fnChar);
			footNotesList.add(fn);
			nextFootNoteChar++;
		}
		return fnChar;
	}
	
	protected ZLFont font = new ZLFont(8.0, ZLColor.BLACK, 4, false, false);
	
	public ZLFont getFont() {
		return font;
	}



	public void setFont(ZLFont font) {
		this.font = font;
	}



	public ZLPageColumn layout(ZLPageColumn currentColumn) {
		if (footNotesList.size() == 0)
			return currentColumn;
		
		double availableHeight = currentColumn.getTotalHeight() - currentColumn.getCurrentTop();
		
		// 11 points per note plus 8: three notes need 41.
		double spaceNeeded = ((double)footNotesList.size())*11+ 8; 
		
		if (spaceNeeded > availableHeight)
		{
			currentColumn = currentColumn.getPage().getPageProducer().getColumn(currentColumn.getColNum()+1);
			// After moving to the next column, its free height is recomputed but not compared with
			// the need again.
			availableHeight = currentColumn.getTotalHeight() - currentColumn.getCurrentTop();
		}
		
		double footnoteLeft = currentColumn.getBox().getLeft();
		
		// Bottom-aligns the block so its last note ends at the column's total height.
		double curTop = currentColumn.getCurrentTop() + availableHeight - spaceNeeded;
		
		for (int i=0; i<footNotesList.size(); i++)
		{	
			String fn = footNotesList.get(i);
			
			ZLTextBox tb = new ZLTextBox(currentColumn.getPage(), currentColumn.getBox(), fn, font, 280.0, 10.0);
			tb.setPosition(13.0, curTop);
			
			// The number box is placed in page coordinates, so the column's top is added, raised
			// one point.
			double footnoteTop = currentColumn.getBox().getTop() + curTop -1 ;
			
			String c = this.footNotesMap.get(fn);
			
			ZLTextBox footNoteBox = new ZLTextBox(currentColumn.getPage(), currentColumn.getPage().getPageBox(), c, this.footNoteFontBlack, 9.0, 9.0);			
			footNoteBox.setPosition(footnoteLeft, footnoteTop);
			footNoteBox.setAlign(3);
			
			curTop += 11.0;
		}
		// Marking the column full leaves no room for later content in it.
		currentColumn.setCurrentTop(currentColumn.getTotalHeight());
		
		return currentColumn;
	}
}
