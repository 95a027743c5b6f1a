package zeyt.mw.terms.printer;

import java.awt.print.Paper;

/**
 * One print job: its documents and how to print them.
 */
public interface ZLPrinterJob {
	public String getMediaTray();
	public Paper getPaper();
	public int getOrientation();
	public String getName();
	public int getNumCopies();
	public ZLDocumentSource getDocumentSource();
}
