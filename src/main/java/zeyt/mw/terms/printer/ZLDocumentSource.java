package zeyt.mw.terms.printer;

import zeyt.layout.ZLDocument;
import zeyt.layout.ZLPage;

/**
 * A page-indexed view over one or more documents.
 */
public interface ZLDocumentSource {
	public int getNumPages();
	public int getNumDocuments();
	public ZLDocument getDocument(int docIndex);
	public ZLDocument getDocumentAtPage(int pageIndex);
	public ZLPage getPage(int pageIndex);
}
