/*
 * Exposes a single document as a source holding one document. Every valid page index maps to that
 * same document, and page lookups go straight to it.
 */
package zeyt.mw.terms.printer;

import zeyt.layout.ZLDocument;
import zeyt.layout.ZLPage;

public class ZLDocumentSource_Single implements ZLDocumentSource {

	private final ZLDocument zlDoc;

	public ZLDocumentSource_Single(ZLDocument _zlDoc) {
		zlDoc = _zlDoc;
	}

	@Override
	public int getNumPages() {
		return zlDoc.getNumPages();
	}
	
	@Override
	public int getNumDocuments() {
		return 1;
	}
	
	@Override
	public ZLDocument getDocument(int docIndex) {
		// Only index 0 is accepted; every other value throws.
		if (docIndex != 0) {
			throw new IndexOutOfBoundsException(docIndex+" not valid, docIndex >= 0 && pageIndex<1");
		}
		return zlDoc;
	}
	
	@Override
	public ZLDocument getDocumentAtPage(int pageIndex) {
		// For a 3-page document, indices 0 to 2 return the document, while 3 or -1 throw
		// IndexOutOfBoundsException.
		if (pageIndex >= 0 && pageIndex < zlDoc.getNumPages()) {
			return zlDoc; 	
		}
		throw new IndexOutOfBoundsException(pageIndex+" not valid, pageIndex >= 0 && pageIndex<"+zlDoc.getNumPages());
	}
	
	@Override
	public ZLPage getPage(int pageIndex) {
		return zlDoc.getPage(pageIndex);
	}
}
