/*
 * Presents a list of document references as one page-numbered document source, with the pages of
 * all referenced documents laid end to end in the order the references were added. The page index
 * maps each global page number to a pair of document number and page within that document. It is
 * built lazily on the first page query, and each add clears it so it is rebuilt. Page lookups go
 * through that index, then fetch the document from its reference and the page from that document.
 */
package zeyt.mw.terms.printer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import zeyt.layout.ZLDocument;
import zeyt.layout.ZLPage;

/**
 * Navigates ZLDocumentSource
 */
public class ZLDocumentSource_ZLDocumentRef implements ZLDocumentSource {
	private List<ZLDocumentRef> docRefList;
	/**
	 * Null until a page query needs it, and reset by each add so page counts match the current
	 * references.
	 */
	private List<MyPage> pageIndex;
	
	public ZLDocumentSource_ZLDocumentRef() {
		this.docRefList = new ArrayList<ZLDocumentRef>(10);
	}
	
	public void addZLDocumentRef(ZLDocumentRef dRef) {
		docRefList.add(dRef);
		// Drop the page index so the next page query rebuilds it, including this reference's
		// pages.
		pageIndex = null;
	}

	public void addZLDocumentRefs(Collection<ZLDocumentRef> col) {
		Iterator<ZLDocumentRef> iter = col.iterator();
		while(iter.hasNext()) {
			ZLDocumentRef dRef = iter.next();
			addZLDocumentRef(dRef);
		}
	}
	
	/* (non-Javadoc)
	 * @see zeyt.mw.terms.printer.ZLDocumentSource#getNumPages()
	 */
	public int getNumPages() { return getPages().size(); }
	
	/* (non-Javadoc)
	 * @see zeyt.mw.terms.printer.ZLDocumentSource#getNumDocuments()
	 */
	public int getNumDocuments() { return docRefList.size(); }

	/* (non-Javadoc)
	 * @see zeyt.mw.terms.printer.ZLDocumentSource#getDocumentAtPage(int)
	 */
	public ZLDocument getDocumentAtPage(int pageIndex) {
		MyPage p = getMyPage(pageIndex);
		return getDocument(p.docNumber);
	}

	/* (non-Javadoc)
	 * @see zeyt.mw.terms.printer.ZLDocumentSource#getPage(int)
	 */
	public ZLPage getPage(int pageIndex) {
		MyPage p = getMyPage(pageIndex);

		ZLDocument zlDoc = getDocument(p.docNumber);
		return zlDoc.getPage(p.docPageNumber);
	}
	
	public ZLDocumentRef getDocumentRef(int docIndex) {
		return docRefList.get(docIndex);
	}

	public ZLDocument getDocument(int docIndex) {
		ZLDocumentRef docRef = getDocumentRef(docIndex);		
		return docRef.getDocument();
	}
	
	private List<MyPage> getPages() {
		if (pageIndex == null) {
			int numDoc = getNumDocuments();
			// The capacity guesses three pages per document; the list grows past that as needed.
			pageIndex = new ArrayList<MyPage>(numDoc*3);
			for(int docIndex=0 ; docIndex<numDoc ; docIndex++) {
				ZLDocument zlDoc = getDocument(docIndex);
				for(int docPageIndex=0 ; docPageIndex<zlDoc.getNumPages() ; docPageIndex++) {
					MyPage myPage = new MyPage(docIndex, docPageIndex);
					pageIndex.add(myPage);
				}
			}
		}
		return pageIndex;
	}

	private class MyPage {
		final int docNumber;
		final int docPageNumber;
		
		MyPage(int _docNumber, int _docPageNumber) {
			docNumber = _docNumber;
			docPageNumber = _docPageNumber;
		}
	}
	
	/**
	 * Example: with two documents of 2 and 3 pages, index 3 maps to document 1, page 1, and index
	 * 5 throws; calling getNumPages here builds the index if it is not built yet.
	 */
	private MyPage getMyPage(int pageIndex) {
		if (pageIndex < 0 || pageIndex >= getNumPages())
			throw new IndexOutOfBoundsException(pageIndex+" not valid, index >= 0 && index<"+getNumPages());
		return getPages().get(pageIndex);
	}

}
