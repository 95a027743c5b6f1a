/*
 * Lays out a list of plain-text paragraphs by turning them into a one-column ZLTable, one row per
 * wrapped line, and handing that table to an inner ZLColumnElement_TableBox. The title, footnote,
 * extra header and footer, width and next-column font settings pass straight through to that inner
 * element, which does the column filling and continuation. layout wraps paragraphs by character
 * count; the other wrapText measures pixel widths with AWT font metrics instead.
 */
package zeyt.layout;

import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import zeyt.util.StringUtils;

public class ZLColumnElement_WrappedText implements ZLColumnElement {
	/**
	 * Holds every header, footer and width setting; layout replaces its table on each call.
	 */
	protected ZLColumnElement_TableBox tableBox = new ZLColumnElement_TableBox();
	public String getFootNote() {
		return tableBox.getFootNote();
	}

	public void setFootNote(String footNote) {
		tableBox.setFootNote(footNote);
	}

	public List<ZLPageElementProducer> getExtraHeaders() {
		return tableBox.getExtraHeaders();
	}

	public void addExtraHeader(ZLPageElementProducer extraHeader) {
		tableBox.addExtraHeader(extraHeader);
	}

	public double getExtraHeaderHeight() {
		return tableBox.getExtraHeaderHeight();
	}

	public List<ZLPageElementProducer> getExtraFooters() {
		return tableBox.getExtraFooters();
	}

	public void addExtraFooter(ZLPageElementProducer  extraFooter) {
		tableBox.addExtraFooter(extraFooter);
	}

	public double getExtraFooterHeight() {
		return tableBox.getExtraFooterHeight();
	}

	public ZLFont getHeaderFont() {
		return tableBox.getHeaderFont();
	}

	public void setHeaderFont(ZLFont headerFont) {
		tableBox.setHeaderFont(headerFont);
	}

	public double getHeaderHeight() {
		return tableBox.getHeaderHeight();
	}

	public void setHeaderHeight(double headerHeight) {
		tableBox.setHeaderHeight(headerHeight);
	}

	public double getHeaderSep() {
		return tableBox.getHeaderSep();
	}

	public void setHeaderSep(double headerSep) {
		tableBox.setHeaderSep(headerSep);
	}

	public String getHeader() {
		return tableBox.getHeader();
	}

	public void setHeader(String header) {
		tableBox.setHeader(header);
	}

	public double getWidth() {
		return tableBox.getWidth();
	}

	public void setWidth(double width) {
		tableBox.setWidth(width);
	}

	public ZLFont getNextColumnFont() {
		return tableBox.getNextColumnFont();
	}

	public void setNextColumnFont(ZLFont nextColumnFont) {
		tableBox.setNextColumnFont(nextColumnFont);
	} 
	
	/**
	 * Paragraphs in insertion order; each may contain its own line breaks.
	 */
	protected List<String> text = new ArrayList<String>();
	
	public void addParagraphs(List <String> l) {
		this.text.addAll(l);
	}
	
	public void addParagraph(String s) {
		text.add(s);
	}
	
	protected int numCharsToWrap = 100;
	
	public int getNumCharsToWrap() {
		return numCharsToWrap;
	}

	public void setNumCharsToWrap(int numCharsToWrap) {
		this.numCharsToWrap = numCharsToWrap;
	}

	protected ZLFont font = new ZLFont(9, ZLColor.BLACK, 4, false,
			false);
	
	public ZLFont getFont() {
		return font;
	}

	public void setFont(ZLFont font) {
		this.font = font;
	}
	
	/**
	 * Greedy wrap by rendered width: a word stays on the current line unless the line so far, plus
	 * the word and the following whitespace, is wider than lineWidth, in which case a line break
	 * goes before the word. Widths come from the graphics of a throwaway 5x5 image. A newline in
	 * the input flushes the pending word and resets the line; null input returns null.
	 */
	protected String wrapText(String s, ZLFont f, double lineWidth) {
		if (s == null) {
			return null;
		}
		int maxWidth = (int) lineWidth;
		BufferedImage bi = new BufferedImage(5, 5, BufferedImage.TYPE_INT_RGB);
		FontMetrics fm = bi.getGraphics().getFontMetrics(f.getFont(1));
		StringBuffer sb = new StringBuffer(100);
		StringBuffer sbLastWord = new StringBuffer(50);
		String line = "";
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\n') {
				sb.append(sbLastWord.toString());
				sb.append('\n');
				sbLastWord.setLength(0);
				line = "";
			} else if (Character.isWhitespace(c)) {
				if (fm.stringWidth(line + sbLastWord.toString() + c) > maxWidth) {
					if (sb.length() > 0)
						sb.append('\n');
					line = sbLastWord.toString();
					sb.append(line);
					sb.append(c);
					sbLastWord.setLength(0);
				} else {
					line += sbLastWord.toString();
					sb.append(sbLastWord.toString());
					sb.append(c);
					sbLastWord.setLength(0);
				}
			} else {
				sbLastWord.append(c);
			}
		}
		// The last word has no whitespace after it, so it is measured without one.
		if (sbLastWord.length() > 0) {
			if (fm.stringWidth(line + sbLastWord.toString()) > maxWidth)
				sb.append('\n');
			sb.append(sbLastWord.toString());
		}
		return sb.toString();
	}

	protected String wrapText(String s, int maxChars) {
		StringBuffer sb = new StringBuffer();
		int currentNumChars = 0;
		StringBuffer sbLastWord = new StringBuffer();
		// The added space sends the final word through the whitespace branch, so it is wrapped
		// like the others; the result therefore ends with a space.
		s = s + ' ';
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\n') {
				sb.append(sbLastWord.toString());
				sb.append('\n');
				sbLastWord.setLength(0);
				currentNumChars = 0;
			} else if (Character.isWhitespace(c)) {
				// With maxChars 10, "hello world" emits "hello " (count 6). Then 6+5+1 > 10, so
				// "world " goes on a new line. A first word that is too long starts the text
				// without a leading line break.
				if (currentNumChars + sbLastWord.length() + 1 > maxChars) {
					if (sb.length() > 0)
						sb.append('\n');
					sb.append(sbLastWord.toString());
					sb.append(' ');
					currentNumChars = sbLastWord.length() + 1;
					sbLastWord.setLength(0);
					// A word longer than the limit gets a line of its own: with maxChars 5,
					// "abcdefgh x" gives "abcdefgh " (count 9) and then a break before "x ".
					if (currentNumChars > maxChars) {
						sb.append('\n');
						currentNumChars = 0;
					}
				} else {
					currentNumChars += sbLastWord.length() + 1;
					sb.append(sbLastWord.toString());
					sb.append(c);
					sbLastWord.setLength(0);
				}
			} else {
				sbLastWord.append(c);
			}
		}
		if (sbLastWord.length() > 0) {
			sb.append(sbLastWord.toString());
		}
		return sb.toString();
	}

	@Override
	public ZLPageColumn layout(ZLPageColumn curColumn) {
		ZLTable table = new ZLTable(0, 1, 59.0d, 11.0d);
		table.setDefaultFont(font);
		table.setColWidth(0, 283.0d);
		
		int row = 0;
		for (int i = 0; i < this.text.size(); i++) {
			// After a paragraph's lines, row already points past its last line, so this extra step
			// leaves one unused row index between paragraphs.
			if (i > 0)
				row++;
			
			String newText = wrapText((String) this.text.get(i),
					getNumCharsToWrap());
			
			String[] s = StringUtils.splitStringWithEmpty(newText, "\r\n");
			
			for (int j = 0; j < s.length; j++) {
				// Blank pieces are stored as empty cells so blank lines still take a row.
				if (StringUtils.isBlank(s[j])) {
					table.addCell(row, 0, "");
				} else {
					table.addCell(row, 0, s[j]);
				}
				row++;
			}
		}
		tableBox.setTable(table);
		return tableBox.layout(curColumn);
	}
}
