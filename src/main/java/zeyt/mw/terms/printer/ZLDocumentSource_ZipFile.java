/*
 * Serves documents and pages read from a zip archive as a document source. The constructor reads
 * the document count from a properties entry. Each document is loaded on demand from its own JSON
 * entry, or from per-page JSON entries when that gives no first page, and is kept in a ten-entry
 * most-recently-used cache. Global page numbers resolve through a lazily built flat index, which
 * fetches every document through the cache to count its pages. Read failures are reported through
 * the printer: a failed document entry yields null, and a failed page entry yields the pages read
 * so far.
 */
package zeyt.mw.terms.printer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

import zeyt.layout.ZLDocument;
import zeyt.layout.ZLPage;
import zeyt.mw.MWUtils;

/**
 * Navigates ZLDocumentSource
 */
public class ZLDocumentSource_ZipFile implements ZLDocumentSource {
	private final ZipFile zf;
	private final Printer myPrinter;
	private final int numDocuments;
	private List<MyPage> pages;
	/**
	 * Cache capacity; once this many documents are held, the least recently used one is dropped.
	 */
	private static final int cacheDocuments_SIZE = 10;
	
	public ZLDocumentSource_ZipFile(Printer _myPrinter, ZipFile _zf) throws IOException {
		zf = _zf;
		myPrinter = _myPrinter;
		Properties props = new Properties();
		debug("Loading Meta.txt");
		InputStream metaIn = zf.getInputStream(zf.getEntry("Meta.txt"));
		try {
			props.load(metaIn);
		} finally {
			metaIn.close();
		}
		debug("Meta.txt Loaded");
		numDocuments = MWUtils.parseInt(props.getProperty("NumDocuments"), 0);
		debug("Meta.txt: NumDocuments: "+numDocuments);
	}
	
	private List<MyPage> getPages() {
		if (pages == null) {
			// Building the index calls getDocument for every document, so the first page query
			// loads them all; with more than ten documents, the earliest ones are evicted again
			// before later use.
			pages = new ArrayList<MyPage>(numDocuments*3);
			for(int docIndex=0 ; docIndex<numDocuments ; docIndex++) {
				ZLDocument zlDoc = getDocument(docIndex);
				for(int docPageIndex=0 ; docPageIndex<zlDoc.getNumPages() ; docPageIndex++) {
					MyPage myPage = new MyPage(docIndex, docPageIndex);
					pages.add(myPage);
				}
			}
		}
		return pages;
	}

	/* (non-Javadoc)
	 * @see zeyt.mw.terms.printer.ZLDocumentSource#getNumPages()
	 */
	public int getNumPages() { return getPages().size(); }
	
	/* (non-Javadoc)
	 * @see zeyt.mw.terms.printer.ZLDocumentSource#getNumDocuments()
	 */
	public int getNumDocuments() { return numDocuments; }

	/**
	 * Kept with the most recently used entry first; lookups scan it linearly.
	 */
	private final List<MyDocument> cacheDocuments = new ArrayList<MyDocument>(cacheDocuments_SIZE);
	class MyDocument {
		final int docIndex;
		final ZLDocument zlDoc;
		MyDocument(int _docIndex, ZLDocument _zlDoc) {
			docIndex = _docIndex;
			zlDoc = _zlDoc;
		}
	}
	
	private ZLDocument getCacheDocument(int docIndex) {
		for(int i=0 ; i<cacheDocuments.size() ; i++) {
			MyDocument myDoc = cacheDocuments.get(i);
			if (myDoc.docIndex == docIndex) {
				if (i != 0) {
					// move to front as most recently used
					cacheDocuments.remove(i);
					cacheDocuments.add(0, myDoc);
				}
				return myDoc.zlDoc;
			}
		}
		return null;
	}
	
	private void putCacheDocument(ZLDocument zlDoc, int docIndex) {
		// When the cache is full, remove the last entry, which is the least recently used, before
		// inserting the new one at the front.
		if (cacheDocuments.size() == cacheDocuments_SIZE)
			cacheDocuments.remove(cacheDocuments.size()-1);
		cacheDocuments.add(0, new MyDocument(docIndex, zlDoc));
	}
	
	private ZLDocument loadDocument(int docIndex) {
		JSONObject json;
		InputStream in;
		String s;
		ZipEntry ze;
		try {
			// Entry names count from 1, so document index 0 reads Document1.txt.
			ze = zf.getEntry("Document"+(docIndex+1)+".txt");
			in = zf.getInputStream(ze);
			try {
				s = MWUtils.toString(in);
			} finally {
				in.close();
			}
			in=null;
			json = null;
		} catch(Throwable e) {
			myPrinter.error("", e);
			return null;
		}
		try {
			json = new JSONObject(s);
		} catch(Throwable e) {
			myPrinter.error("", e);
		}
		s = null;
		ZLDocument zlDoc = new ZLDocument(json);
		
		// If the document JSON already holds a first page, the document is complete; otherwise its
		// pages come from separate entries.
		if (zlDoc.getPage(0) != null)
			return zlDoc;
		
		// Page entries count from 0 and are read until the first missing one, at most 10000; for
		// document index 2 they are Page0Document3.txt, Page1Document3.txt and so on.
		for(int i=0 ; i<10000 ; i++) {
			try {
				ze = zf.getEntry("Page"+i+"Document"+(docIndex+1)+".txt");
				if (ze == null)
					return zlDoc;
				in = zf.getInputStream(ze);
				try {
					s = MWUtils.toString(in);
				} finally {
					in.close();
				}
				in=null;
				
				JSONObject jsonPage = null;
				try {
					jsonPage = new JSONObject(s);
				} catch(Throwable e) {
					myPrinter.error("", e);
				}
				s = null;
				ZLPage zlPage = new ZLPage(jsonPage);
				jsonPage = null;
				zlDoc.addPage(zlPage);
				zlPage = null;
			} catch(Throwable e) {
				myPrinter.error("", e);
				return zlDoc;
			}
		}
		return zlDoc;
	}
	
	/* (non-Javadoc)
	 * @see zeyt.mw.terms.printer.ZLDocumentSource#getDocument(int)
	 */
	public ZLDocument getDocument(int docIndex) {
		ZLDocument zlDoc = getCacheDocument(docIndex);
		if (zlDoc == null) {
			zlDoc = loadDocument(docIndex);
			// A null result is not cached, so a later call tries the load again.
			if (zlDoc != null)
				putCacheDocument(zlDoc, docIndex);
		}
		return zlDoc;
	}

	
	private class MyPage {
		final int docNumber;
		final int docPageNumber;
		
		MyPage(int _docNumber, int _docPageNumber) {
			docNumber = _docNumber;
			docPageNumber = _docPageNumber;
		}
	}
	
	/* (non-Javadoc)
	 * @see zeyt.mw.terms.printer.ZLDocumentSource#getDocumentAtPage(int)
	 */
	public ZLDocument getDocumentAtPage(int pageIndex) {
		MyPage p = getMyPage(pageIndex);
		return getDocument(p.docNumber);
	}

	private MyPage getMyPage(int pageIndex) {
		if (pageIndex < 0 || pageIndex >= getNumPages())
			throw new IndexOutOfBoundsException(pageIndex+" not valid, index >= 0 && index<"+getNumPages());
		return getPages().get(pageIndex);
	}

	/* (non-Javadoc)
	 * @see zeyt.mw.terms.printer.ZLDocumentSource#getPage(int)
	 */
	public ZLPage getPage(int pageIndex) {
		MyPage p = getMyPage(pageIndex);

		ZLDocument zlDoc = getDocument(p.docNumber);
		return zlDoc.getPage(p.docPageNumber);
	}
	
	private void debug(String s) {
		myPrinter.debug(s);
	}
}
