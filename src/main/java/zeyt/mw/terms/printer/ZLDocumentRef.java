/*
 * Presents one document of another source as a source holding a single document. Each call fetches
 * that document again by index from the wrapped source, so page counts and pages follow it.
 * Equality and the hash come from the wrapped source and the index, so two refs to the same
 * document of the same source are equal.
 */
package zeyt.mw.terms.printer;

import zeyt.layout.ZLDocument;
import zeyt.layout.ZLPage;

public class ZLDocumentRef implements ZLDocumentSource {

	private final ZLDocumentSource docSource;
	private final int docNum;

	public ZLDocumentRef(ZLDocumentSource _docSource, int _docNum) {
		docSource= _docSource;
		docNum = _docNum;
	}

	public ZLDocument getDocument() {
		return docSource.getDocument(docNum);
	}

	public ZLDocumentSource getDocumentSource() {
		return docSource;
	}

	public int getDocumentNum() {
		return docNum;
	}

	public boolean equals(Object o) {
		if (o instanceof ZLDocumentRef) {
			return this.equals((ZLDocumentRef)o);
		}
		return false;
	}

	public boolean equals(ZLDocumentRef o) {
		if (o.docSource.equals(this.docSource) && o.docNum == this.docNum) {
			return true;
		}
		return false;
	}

	/**
	 * The hash is the XOR of the source hash and the index: a source hash of 12 with index 3 gives
	 * 15. Equal refs share both values, so they hash alike.
	 */
	public int hashCode() {
		return docSource.hashCode() ^ docNum;
	}

	
	public int getNumPages() {
		return getDocument().getNumPages();
	}
	
	public int getNumDocuments() {
		return 1;
	}
	/**
	 * Only index 0 is accepted; every other value throws.
	 */
	public ZLDocument getDocument(int docIndex) {
		if (docIndex != 0) {
			throw new IndexOutOfBoundsException(docIndex+" not valid, docIndex >= 0 && pageIndex<1");
		}
		return getDocument();
	}
	/**
	 * Accepts only 0..numPages-1 and throws IndexOutOfBoundsException otherwise. getPage below
	 * delegates with no range check.
	 */
	public ZLDocument getDocumentAtPage(int pageIndex) {
		if (pageIndex >= 0 && pageIndex < getDocument().getNumPages()) {
			return getDocument(); 	
		}
		throw new IndexOutOfBoundsException(pageIndex+" not valid, pageIndex >= 0 && pageIndex<"+getDocument().getNumPages());
	}
	public ZLPage getPage(int pageIndex) {
		return getDocument().getPage(pageIndex);
	}
}
