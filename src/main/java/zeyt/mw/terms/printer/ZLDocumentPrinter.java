/*
 * Renders a layout document onto an AWT print Graphics as a Printable. print looks up the page and
 * its document in the source, rotates landscape pages, and starts a recursive render from the page
 * box, offset by the page margins. The list render sorts the elements and sends each one by its
 * runtime type to a typed overload. The box, chart, text and line overloads recurse into their own
 * children, passing their own offset, so child coordinates are relative to the parent. The Printer
 * supplies device settings, image loading, the MICR font and logging. Color, stroke and font on
 * the shared Graphics2D are set per step and left as they are, so each overload sets what it needs
 * before drawing.
 */
package zeyt.mw.terms.printer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

import zeyt.layout.ZLBox;
import zeyt.layout.ZLChart;
import zeyt.layout.ZLColor;
import zeyt.layout.ZLDocument;
import zeyt.layout.ZLHLine;
import zeyt.layout.ZLImage;
import zeyt.layout.ZLMapImage;
import zeyt.layout.ZLPage;
import zeyt.layout.ZLPageElement;
import zeyt.layout.ZLTextBox;
import zeyt.layout.ZLVLine;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;
import zeyt.mw.WebAppsConnection;
import zeyt.util.Encoder;
import zeyt.util.GoogleMapPoint;
import zeyt.util.GoogleUtil;
import zeyt.util.StringUtils;

public class ZLDocumentPrinter implements Printable {

	protected Printer myPrinter;
	protected ZLDocumentSource zlDocSource;
	
	public ZLDocumentPrinter(Printer printer, ZLDocumentSource docSource) {
		this.myPrinter = printer;
		this.zlDocSource = docSource;
	}
	
	public MWDeviceInfo getDevInfo() {
		return myPrinter.getDevInfo();
	}
	
	/**
	 * Rounds to the nearest int with Math.round, so 10.5 gives 11 and -10.5 gives -10; getPXF
	 * below does the same.
	 */
	protected int getPX(double value) {
		return (int) Math.round(value);
	}

	protected int getPXF(double value) {
		return (int) Math.round(value);
	}

	/**
	 * Scales a layout font size to 85% before use, so a size of 12 prints at 10.2.
	 */
	protected double getFontPX(double size) {
		return size * 0.85;
	}
	
	/**
	 * Returns NO_SUCH_PAGE for an empty source or for an index outside 0..numPages-1. Otherwise it
	 * returns PAGE_EXISTS, even when rendering threw, because the error is only reported through
	 * myPrinter.error with a 1-based page number.
	 */
	public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
		if (zlDocSource.getNumPages() == 0 || pageIndex < 0) {
			return Printable.NO_SUCH_PAGE;
		}
		if (pageIndex >= zlDocSource.getNumPages()) {
			return Printable.NO_SUCH_PAGE;
		}
		Graphics2D g2d = (Graphics2D)g;
		g2d.setColor(Color.black);
		
		ZLDocument zlDoc = zlDocSource.getDocumentAtPage(pageIndex);
		ZLPage zlPage = zlDocSource.getPage(pageIndex);
		
		// landscape pages are rotated onto the paper
		if (zlPage.getActualHeight() < zlPage.getActualWidth()) {
			// After these two transforms a page point (x, y) lands on the device at (y, W - x),
			// where W is the page's actual width, so page x = 0 maps to device y = W.
			g2d.rotate(-Math.toRadians(90), 0, 0);
			g2d.translate(-zlPage.getActualWidth(), 0);
		}
		
		try {
			// The page box goes into a mutable one-element list because the list render sorts its
			// argument in place.
			List<ZLBox> boxes = new ArrayList<ZLBox>(1);
			boxes.add(zlPage.getPageBox());
			this.render(g2d,
					pf,
					this.getPX(zlPage.getMarginLeft()),
					this.getPX(zlPage.getMarginTop()),
					zlDoc,
					boxes
			);
		} catch (Exception e) {
			myPrinter.error("Could not print page #"+(pageIndex+1), e);
		}
		return Printable.PAGE_EXISTS;
	}

	
	/**
	 * Sorts the list in place by the elements' natural order, and that order is the painting
	 * order, since later elements draw over earlier ones. The first instanceof test that matches
	 * wins, so the order of the tests decides which overload handles an element that matches more
	 * than one. Elements of any other type are skipped without notice, and a null or empty list
	 * draws nothing.
	 */
	public void render(
			Graphics2D g, PageFormat pf,
			int parentLeft, int parentTop,
			ZLDocument zlDoc,
			List<? extends ZLPageElement> childern
	) throws Exception {
		if (childern == null || childern.size() == 0) {
			return;
		}
		Collections.sort(childern);
		for (int i = 0; i < childern.size(); i++) {
			ZLPageElement pe = childern.get(i);
			if (pe instanceof ZLChart) {
				this.render(g, pf, parentLeft, parentTop, zlDoc, (ZLChart)pe);
			} else if (pe instanceof ZLBox) {
				this.render(g, pf, parentLeft, parentTop, zlDoc, (ZLBox)pe);
			} else if (pe instanceof ZLTextBox) {
				this.render(g, pf, parentLeft, parentTop, zlDoc, (ZLTextBox)pe);
			} else if (pe instanceof ZLImage) {
				this.render(g, pf, parentLeft, parentTop, zlDoc, (ZLImage)pe);
			} else if (pe instanceof ZLVLine) {
				this.render(g, pf, parentLeft, parentTop, zlDoc, (ZLVLine)pe);
			} else if (pe instanceof ZLHLine) {
				this.render(g, pf, parentLeft, parentTop, zlDoc, (ZLHLine)pe);
			} else if (pe instanceof ZLMapImage) {
				this.render(g, pf, parentLeft, parentTop, zlDoc, (ZLMapImage)pe);
			}
		}
	}
	
	/**
	 * Face numbers map to families: 1 is Verdana, 2 Arial, 3 Courier and 5 Georgia; any other
	 * number, such as 0 or 4, gives Times New Roman. Each font is created at size 1 and then
	 * derived to the requested size.
	 */
	protected Font getFont(Graphics2D g, PageFormat pf, int fontNum, boolean bold, boolean italic, double size) throws Exception {
		int style = 0;
		if (bold) {
			style |= Font.BOLD;
		}
		if (italic) {
			style |= Font.ITALIC;
		}
		Font font = new Font("Times New Roman", style, 1);
		switch (fontNum) {
			case 1: {
				font = new Font("Verdana", style, 1);
				break;
			}
			case 2: {
				font = new Font("Arial", style, 1);
				break;
			}
			case 3: {
				font = new Font("Courier", style, 1);
				break;
			}
			case 5: {
				font = new Font("Georgia", style, 1);
				break;
			}
			case 6: {
				// MICR font, sized from the device configuration
				font = myPrinter.getMICR();
				// For the MICR face the size argument is ignored. The device value
				// PRINTER_MICR_SIZE is used, with 12 as the default.
				return font.deriveFont(myPrinter.getDevInfo().getValue("PRINTER_MICR_SIZE", 12.0f));
			}
		}
		return font.deriveFont((float)size);
	}
	
	protected void render(Graphics2D g, PageFormat pf, int parentLeft, int parentTop, ZLDocument zlDoc, ZLImage zimg) throws Exception {
		String path = zimg.getPath();
		// Spaces become %20 before the blank check, so a path made only of spaces is not treated
		// as blank.
		path = StringUtils.replaceString(path, " ", "%20");
		if (MWUtils.isBlank(path)) {
			return;
		}
		int top = this.getPX(zimg.getTop() + parentTop);
		int left = this.getPX(zimg.getLeft() + parentLeft);		
		try {
			String url = path;
			// A path that does not start with "http" is resolved against the web apps server as
			// serverURL + "/images/" + path.
			if (!url.startsWith("http")) {
				WebAppsConnection wac = myPrinter.getHandPunchMW().getWebAppsConnection();
				url = wac.getServerURL()+"/images/"+path;	
			}
			Image image = myPrinter.loadURLImage(url);
			// The image is drawn at 80% of its natural size, so a 200x100 image covers 160x80. A
			// load or draw failure is only logged at debug level, and the rest of the page still
			// prints.
			g.drawImage(image, left, top, (int) (image.getWidth(null) * 0.8), (int) (image.getHeight(null) * 0.8), null);
		} catch (Exception e) {
			myPrinter.debug("Could not print image: "+e);
		}
	}

	/**
	 * Geocodes the address and draws nothing when geocoding returns null or an error. The static
	 * map URL centres on the URL-encoded address at zoom 15, requests the element's width x
	 * height, and places a marker at the geocoded latitude and longitude.
	 */
	protected void render(Graphics2D g, PageFormat pf, int parentLeft, int parentTop, ZLDocument zlDoc, ZLMapImage zimg) throws Exception {
		String addr = zimg.getAddress();
		if (StringUtils.isBlank(addr)) {
			return;
		}
		GoogleMapPoint gp = GoogleUtil.getPoint(addr);
		if (gp == null || gp.hasError()) {
			return;
		}
		String mk = "&markers="+gp.getGeoLatitude()+","+gp.getGeoLongitude();
		
		String http = "http";
		
		int top = this.getPX(zimg.getTop() + parentTop);
		int left = this.getPX(zimg.getLeft() + parentLeft);		
		try {
			Image image = myPrinter.loadURLImage2(http+"://maps.googleapis.com/maps/api/staticmap?"+
					"center="+Encoder.URL.encode(addr)+
					"&zoom=15&size="+zimg.getWidth()+"x"+zimg.getHeight()+"&"+
					"maptype=roadmap&sensor=false"+
					mk
			);
			// As with other images, the map is drawn at 80%: a 300x200 map image covers 240x160.
			g.drawImage(image, left, top, (int) (image.getWidth(null) * 0.8), (int) (image.getHeight(null) * 0.8), null);
		} catch (Exception e) {
			myPrinter.debug("Could not print image: "+e);
		}
	}
	
	
	/**
	 * {PageNumber} becomes getPageNum() + 1 + the adjustment, so page 0 with an adjustment of 2
	 * prints "3". {TotalPages} becomes getNumPages() + the adjustment, so 5 pages with an
	 * adjustment of 2 print "7".
	 */
	protected String populateStringFromTemplate(ZLDocument zlDoc, ZLPage page, String text) {
		if (page != null) {
			text = StringUtils.replaceString(text, "{PageNumber}", (page.getPageNum() + 1 + zlDoc.getAdjustPageNumbersBy())+"");	
		}
		if (zlDoc != null) {
			text = StringUtils.replaceString(text, "{TotalPages}", (zlDoc.getNumPages() + zlDoc.getAdjustPageNumbersBy())+"");	
		}
		return text;
	}

	/**
	 * Catches Throwable, Errors included, so a failing chart is logged and the rest of the page
	 * still renders.
	 */
	protected void render(Graphics2D g, PageFormat pf, int parentLeft, int parentTop, ZLDocument zlDoc, ZLChart zlChart) throws Exception {
		myPrinter.log("Starting To Printing Chart");
		try {
			this._render(g, pf, parentLeft, parentTop, zlDoc, zlChart);
		} catch (Throwable t) {
			t.printStackTrace();
			myPrinter.error("Could Not Print Chart", t);
		}
		myPrinter.log("Ending To Printing Chart");
	}

	/**
	 * The painting order is background, chart, children, then borders, so borders stay on top. A
	 * rounded border is used only when all four widths are equal and all four colors are non-null
	 * and equal. It is then drawn with 8px arcs in the top width and color. Otherwise a square
	 * background is filled, and each side is drawn only when its width is above 0 and its color is
	 * non-null.
	 */
	protected void _render(Graphics2D g, PageFormat pf, int parentLeft, int parentTop, ZLDocument zlDoc, ZLChart zlChart) throws Exception {
		int top = this.getPX(zlChart.getTop() + parentTop);
		int left = this.getPX(zlChart.getLeft() + parentLeft);		
		int width = this.getPX(zlChart.getWidth());
		int height = this.getPX(zlChart.getHeight());
		g.setColor(Color.white);
		g.setStroke(new BasicStroke(0.5f));
		
		ZLColor bgColor = zlChart.getBackGroundColor();
		int borderTopWidth = this.getPX(zlChart.getBorderTopWidth());
		ZLColor borderTopColor = zlChart.getBorderTopColor();
		int borderRightWidth = this.getPX(zlChart.getBorderRightWidth());
		ZLColor borderRightColor = zlChart.getBorderRightColor();
		int borderBottomWidth = this.getPX(zlChart.getBorderBottomWidth());
		ZLColor borderBottomColor = zlChart.getBorderBottomColor();
		int borderLeftWidth = this.getPX(zlChart.getBorderLeftWidth());
		ZLColor borderLeftColor = zlChart.getBorderLeftColor();
		
		if (zlChart.isRoundBorder()) {
			boolean bSameBorderWidth = (
					borderTopWidth == borderRightWidth && 
					borderTopWidth == borderBottomWidth && 
					borderTopWidth == borderLeftWidth
			);
			boolean bSameBorderColor = false;
			if (borderTopColor != null && borderRightColor != null &&
					borderBottomColor != null && borderLeftColor != null) {
				
				bSameBorderColor = (
					borderTopColor.equals(borderRightColor) &&
					borderTopColor.equals(borderBottomColor) &&
					borderTopColor.equals(borderLeftColor)
				);
			}
			if (bSameBorderWidth && bSameBorderColor) {
				if (bgColor != null) {
					g.setColor(bgColor.getAWTColor());
					g.fillRoundRect(left, top, width, height, 8, 8);
				} else {
					// setBackground only affects later clearRect calls, so nothing is filled
					// behind the chart here.
					g.setBackground(Color.white);
				}
				this.drawChart(g, zlChart, left, top, width, height);
				this.render(g, pf,
						this.getPX(zlChart.getLeft()) + parentLeft,
						this.getPX(zlChart.getTop()) + parentTop,
						zlDoc, zlChart.getChildren()
				);
				g.setStroke(new BasicStroke(getPXF(borderTopWidth)));
				g.setColor(borderTopColor.getAWTColor());
				g.drawRoundRect(left, top, width, height, 8, 8);
				return;
			}
		}
		
		if (bgColor != null) {
			g.setStroke(new BasicStroke(0.5f));
			g.setColor(bgColor.getAWTColor());
			g.fillRect(left, top, width, height);	
		}
		
		this.drawChart(g, zlChart, left, top, width, height);
		
		this.render(g, pf,
				this.getPX(zlChart.getLeft()) + parentLeft,
				this.getPX(zlChart.getTop()) + parentTop,
				zlDoc, zlChart.getChildren()
		);
			
		if (borderTopWidth > 0 && borderTopColor != null) {
			g.setStroke(new BasicStroke(getPXF(borderTopWidth)));
			g.setColor(borderTopColor.getAWTColor());
			g.drawLine(left, top, left+width, top);			
		}
		if (borderRightWidth > 0 && borderRightColor != null) {
			g.setStroke(new BasicStroke(getPXF(borderRightWidth)));
			g.setColor(borderRightColor.getAWTColor());
			g.drawLine(left+width, top, left+width, top+height);			
		}
		if (borderBottomWidth > 0 && borderBottomColor != null) {
			g.setStroke(new BasicStroke(getPXF(borderBottomWidth)));
			g.setColor(borderBottomColor.getAWTColor());
			g.drawLine(left, top+height, left+width, top+height);
		}
		if (borderLeftWidth > 0 && borderLeftColor != null) {
			g.setStroke(new BasicStroke(getPXF(borderLeftWidth)));
			g.setColor(borderLeftColor.getAWTColor());
			g.drawLine(left, top, left, top+height);
		}
	}
	
	/**
	 * With PRINTER_CHAR_AS_IMAGE set, the chart is saved as a JPEG at twice the element size and
	 * drawn at half that size, so a 200x100 chart becomes a 400x200 file drawn at 200x100.
	 * Otherwise the Graphics is scaled by 0.8 and the area is divided by 0.8, so the chart covers
	 * the same device rectangle but is laid out larger. For example, left 80 becomes 100 in scaled
	 * space and lands back at 80, and a width of 200 becomes 250.
	 */
	private void drawChart(Graphics2D g, ZLChart zlChart, int left, int top, int width, int height) throws Exception {
		JFreeChart chart = zlChart.getGraph().getChart();
		if (myPrinter.getDevInfo().getValue("PRINTER_CHAR_AS_IMAGE", false)) {
			// render at double size into a temporary JPEG and draw it scaled down
			File tempFile = File.createTempFile("Chart", ".jpg");
			ChartUtilities.saveChartAsJPEG(tempFile, chart, (int) zlChart.getWidth()*2, (int) zlChart.getHeight()*2);
			Image image = myPrinter.loadImage(tempFile.toURI().toURL());
			g.drawImage(image, left, top, (int) (image.getWidth(null) * 0.5), (int) (image.getHeight(null) * 0.5), null);
			tempFile.delete();
		} else {
			double scale = (double)0.8;
			g.scale(scale, scale);
			Rectangle area = new Rectangle(
					(int) (left * (1.0 / scale)), (int) (top * (1.0 / scale)), 
					(int) (width * (1.0 / scale)), (int) (height * (1.0 / scale)) 
			);
			chart.draw(g, area);
			// Undoes the 0.8 scale, so later elements draw unscaled.
			g.scale(1.0 / scale, 1.0 / scale);
		}
	}
	
	/**
	 * Blank text draws nothing. Template text has its placeholders filled in, and the text is
	 * split on newlines with empty lines kept, so blank lines still advance the baseline. Children
	 * are drawn after the text.
	 */
	protected void render(Graphics2D g, PageFormat pf, int parentLeft, int parentTop, ZLDocument zlDoc, ZLTextBox textBox) throws Exception {
		if (MWUtils.isBlank(textBox.getText())) {
			return;
		}
		int top = this.getPX(textBox.getTop() + parentTop);
		int left = this.getPX(textBox.getLeft() + parentLeft);		
		int width = this.getPX(textBox.getWidth());
		String text = textBox.getText();
		if (textBox.isTemplate()) {
			text = this.populateStringFromTemplate(zlDoc, textBox.getPage(), text);
		}
		String[] textToUse = MWUtils.splitStringWithEmpty(text, "\n");
		
		double sizeToUse = getFontPX(textBox.getFont().getSize());
		
		Font font = getFont(g, pf, textBox.getFont().getFace(), textBox.getFont().isBold(), textBox.getFont().isItalic(), sizeToUse);
		g.setFont(font);
		// drawString takes a baseline y, so the first baseline is moved down. MICR adds a fixed
		// 8px, and other faces add 0.8 of the line height, so a 15px line height starts at top +
		// 12.
		if (textBox.getFont().getFace() == 6) {
			top += 8;
		} else {
			top = (int) (top + (g.getFontMetrics().getHeight()) * 0.8);
		}
		
		for (int i = 0; i < textToUse.length; i++) {
			if (textBox.getFont().getFace() == 6) {
				// map placeholder characters to the MICR symbol glyphs
				sizeToUse = getFontPX(12.0);
				textToUse[i] = MWUtils.replaceString(textToUse[i], "!", "A");
				textToUse[i] = MWUtils.replaceString(textToUse[i], "@", "B");
				textToUse[i] = MWUtils.replaceString(textToUse[i], "#", "C");
				textToUse[i] = MWUtils.replaceString(textToUse[i], "$", "D");
			} else {
				// Drops trailing characters one at a time until the line fits the box width, which
				// clips the line rather than wrapping it. MICR lines are not clipped.
				while (textToUse[i].length() > 0 && g.getFontMetrics().stringWidth(textToUse[i]) > width) {
					textToUse[i] = textToUse[i].substring(0, textToUse[i].length() - 1);
				}
			}
			
			ZLColor fontColor = textBox.getFont().getColor();
			// With no font color, the text keeps whatever color the Graphics last had.
			if (fontColor != null) {
				g.setColor(fontColor.getAWTColor());
			}
			// Align 2 is right-aligned and align 3 is centred; any other value is left-aligned.
			// Centring a 40px line in a 100px box starts it at left + 30.
			if (textBox.getAlign() == 2) {
				int fWidth = g.getFontMetrics().stringWidth(textToUse[i]);
				g.drawString(textToUse[i], left + width - fWidth, top);
			} else if (textBox.getAlign() == 3) {
				int fWidth = g.getFontMetrics().stringWidth(textToUse[i]);
				g.drawString(textToUse[i], left + (width - fWidth) / 2, top);
			} else {
				g.drawString(textToUse[i], left, top);
			}
			// Each line moves down by the full font line height.
			top += g.getFontMetrics().getHeight();
		}
		this.render(g, pf,
				this.getPX(textBox.getLeft()) + parentLeft,
				this.getPX(textBox.getTop()) + parentTop,
				zlDoc, textBox.getChildren()
		);
	}
	
	/**
	 * Uses the same background, children and border rules as the chart overload, without the
	 * chart.
	 */
	protected void render(Graphics2D g, PageFormat pf, int parentLeft, int parentTop, ZLDocument zlDoc, ZLBox box) throws Exception {
		int top = this.getPX(box.getTop() + parentTop);
		int left = this.getPX(box.getLeft() + parentLeft);		
		int width = this.getPX(box.getWidth());
		int height = this.getPX(box.getHeight());
		g.setColor(Color.white);
		g.setStroke(new BasicStroke(0.5f));
		
		ZLColor bgColor = box.getBackGroundColor();
		int borderTopWidth = this.getPX(box.getBorderTopWidth());
		ZLColor borderTopColor = box.getBorderTopColor();
		int borderRightWidth = this.getPX(box.getBorderRightWidth());
		ZLColor borderRightColor = box.getBorderRightColor();
		int borderBottomWidth = this.getPX(box.getBorderBottomWidth());
		ZLColor borderBottomColor = box.getBorderBottomColor();
		int borderLeftWidth = this.getPX(box.getBorderLeftWidth());
		ZLColor borderLeftColor = box.getBorderLeftColor();
		
		if (box.isRoundBorder()) {
			boolean bSameBorderWidth = (
					borderTopWidth == borderRightWidth && 
					borderTopWidth == borderBottomWidth && 
					borderTopWidth == borderLeftWidth
			);
			boolean bSameBorderColor = false;
			if (borderTopColor != null && borderRightColor != null &&
					borderBottomColor != null && borderLeftColor != null) {
				
				bSameBorderColor = (
					borderTopColor.equals(borderRightColor) &&
					borderTopColor.equals(borderBottomColor) &&
					borderTopColor.equals(borderLeftColor)
				);
			}
			if (bSameBorderWidth && bSameBorderColor) {
				if (bgColor != null) {
					g.setColor(bgColor.getAWTColor());
					g.fillRoundRect(left, top, width, height, 8, 8);
				} else {
					g.setBackground(Color.white);
				}
				this.render(g, pf,
						this.getPX(box.getLeft()) + parentLeft,
						this.getPX(box.getTop()) + parentTop,
						zlDoc, box.getChildren()
				);
				g.setStroke(new BasicStroke(getPXF(borderTopWidth)));
				g.setColor(borderTopColor.getAWTColor());
				g.drawRoundRect(left, top, width, height, 8, 8);
				return;
			}
		}
		
		if (bgColor != null) {
			g.setStroke(new BasicStroke(0.5f));
			g.setColor(bgColor.getAWTColor());
			g.fillRect(left, top, width, height);	
		}
		
		this.render(g, pf,
				this.getPX(box.getLeft()) + parentLeft,
				this.getPX(box.getTop()) + parentTop,
				zlDoc, box.getChildren()
		);
			
		if (borderTopWidth > 0 && borderTopColor != null) {
			g.setStroke(new BasicStroke(getPXF(borderTopWidth)));
			g.setColor(borderTopColor.getAWTColor());
			g.drawLine(left, top, left+width, top);			
		}
		if (borderRightWidth > 0 && borderRightColor != null) {
			g.setStroke(new BasicStroke(getPXF(borderRightWidth)));
			g.setColor(borderRightColor.getAWTColor());
			g.drawLine(left+width, top, left+width, top+height);			
		}
		if (borderBottomWidth > 0 && borderBottomColor != null) {
			g.setStroke(new BasicStroke(getPXF(borderBottomWidth)));
			g.setColor(borderBottomColor.getAWTColor());
			g.drawLine(left, top+height, left+width, top+height);
		}
		if (borderLeftWidth > 0 && borderLeftColor != null) {
			g.setStroke(new BasicStroke(getPXF(borderLeftWidth)));
			g.setColor(borderLeftColor.getAWTColor());
			g.drawLine(left, top, left, top+height);
		}
			
	}

	/**
	 * The stroke uses the unrounded thickness. Children are drawn before the line, and the line is
	 * drawn only when its color is non-null, running from top down by the rounded length.
	 */
	protected void render(Graphics2D g, PageFormat pf, int parentLeft, int parentTop, ZLDocument zlDoc, ZLVLine vLine) throws Exception {
		int top = this.getPX(vLine.getTop() + parentTop);
		int left = this.getPX(vLine.getLeft() + parentLeft);		
		int length = this.getPX(vLine.getLength());
		g.setColor(Color.white);
		g.setStroke(new BasicStroke((float) vLine.getThickness()));
		
		this.render(g, pf,
				this.getPX(vLine.getLeft()) + parentLeft,
				this.getPX(vLine.getTop()) + parentTop,
				zlDoc, vLine.getChildren()
		);
		
		if (vLine.getColor() != null) {
			g.setColor(vLine.getColor().getAWTColor());
			g.drawLine(left, top, left, top+length);
		}
	}
	

	/**
	 * Works like the vertical line, drawing from left rightward by the rounded length only when a
	 * color is set, after the children.
	 */
	protected void render(Graphics2D g, PageFormat pf, int parentLeft, int parentTop, ZLDocument zlDoc, ZLHLine hLine) throws Exception {
		int top = this.getPX(hLine.getTop() + parentTop);
		int left = this.getPX(hLine.getLeft() + parentLeft);		
		int length = this.getPX(hLine.getLength());
		g.setColor(Color.white);
		g.setStroke(new BasicStroke((float) hLine.getThickness()));
		
		this.render(g, pf,
				this.getPX(hLine.getLeft()) + parentLeft,
				this.getPX(hLine.getTop()) + parentTop,
				zlDoc, hLine.getChildren()
		);
		
		if (hLine.getColor() != null) {
			g.setColor(hLine.getColor().getAWTColor());
			g.drawLine(left, top, left+length, top);
		}
	}
}
