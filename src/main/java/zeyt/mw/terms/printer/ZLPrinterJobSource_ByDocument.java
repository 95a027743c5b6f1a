/*
 * Builds one print job per document in a document source, each job printing only that document.
 * The constructor walks the documents in order and takes the paper size from each document's first
 * page. A document with no first page is reported as an error and skipped. Each job holds a
 * reference to its document, which serves as the job's own document source, plus one copy and a
 * name made from the base name, the position and the total.
 */
package zeyt.mw.terms.printer;

import java.awt.print.Paper;
import java.util.ArrayList;
import java.util.List;

import zeyt.layout.ZLDocument;
import zeyt.layout.ZLPage;

/**
 * Prepare jobs for printing
 *      - Help prepare one print job per document
 */
public class ZLPrinterJobSource_ByDocument implements ZLPrinterJobSource {
	/**
	 * Have one print job per Document (can be larger than one page)
	 */
	List<MyPrintJob> printJobs;

	public ZLPrinterJobSource_ByDocument(Printer myPrinter, String sBaseName, ZLDocumentSource zlDocSource) {
		printJobs = new ArrayList<MyPrintJob>();

		int numDoc = zlDocSource.getNumDocuments();
		int iDoc;
		ZLDocument zlDoc;
		ZLPage zlPage;
		String sName;
		for(iDoc=0 ; iDoc<numDoc ; iDoc++) {
			zlDoc = zlDocSource.getDocument(iDoc);
			// Only the first page sets the job's paper, so later pages of another size print on
			// the same paper.
			zlPage = zlDoc.getPage(0);
			// Example: base name Terms for the third of five documents gives Terms 3 of 5; skipped
			// documents still count in the total.
			sName = sBaseName+" "+(iDoc+1)+" of "+numDoc;
			if (zlPage == null) {
				myPrinter.error("Missing page for "+sName);
				continue;
			}
			ZLPrintJobProperties props = new ZLPrintJobProperties();
			// A page wider than tall has its dimensions swapped, so the size is always given with
			// the shorter side first.
			if (zlPage.getActualHeight() < zlPage.getActualWidth()) {
				props.setSize(zlPage.getActualHeight(), zlPage.getActualWidth());
				props.setImageableArea(13.0, 13.0, 586.0, 982.0);
				props.setOrientation(1);
			} else {
				props.setSize(zlPage.getActualWidth(), zlPage.getActualHeight());
				props.setImageableArea(13.0, 13.0, 586.0, 982.0);
				props.setOrientation(1);
			}

			// The reference pairs the source with this document index and is what
			// getDocumentSource returns for the job.
			MyPrintJob currentPrintJob = new MyPrintJob(sName, props, new ZLDocumentRef(zlDocSource, iDoc));
			printJobs.add(currentPrintJob);
		}
	}
	
	private class MyPrintJob implements ZLPrinterJob {
		private final String name;
		private final ZLPrintJobProperties props;
		private final ZLDocumentRef docRef;
		
		public MyPrintJob(String name, ZLPrintJobProperties props,
				ZLDocumentRef docRef) {
			super();
			this.name = name;
			this.props = props;
			this.docRef = docRef;
		}

		/* (non-Javadoc)
		 * @see zeyt.mw.terms.printer.ZLPrinterJob#getMediaTray()
		 */
		public String getMediaTray() {
			return props.getMediaTray();
		}

		/* (non-Javadoc)
		 * @see zeyt.mw.terms.printer.ZLPrinterJob#getPaper()
		 */
		public Paper getPaper() {
			return props.getPaper();
		}

		/* (non-Javadoc)
		 * @see zeyt.mw.terms.printer.ZLPrinterJob#getOrientation()
		 */
		public int getOrientation() {
			return props.getOrientation();
		}

		/* (non-Javadoc)
		 * @see zeyt.mw.terms.printer.ZLPrinterJob#getName()
		 */
		public String getName() {
			return name;
		}

		/* (non-Javadoc)
		 * @see zeyt.mw.terms.printer.ZLPrinterJob#getNumCopies()
		 */
		public int getNumCopies() {
			return 1;
		}

		/* (non-Javadoc)
		 * @see zeyt.mw.terms.printer.ZLPrinterJob#getDocumentSource()
		 */
		public ZLDocumentSource getDocumentSource() {
			return docRef;
		}
	}

	/* (non-Javadoc)
	 * @see zeyt.mw.terms.printer.ZLPrinterJobSource#getNumberPrintJobs()
	 */
	public int getNumberPrintJobs() {
		return printJobs.size();
	}

	/* (non-Javadoc)
	 * @see zeyt.mw.terms.printer.ZLPrinterJobSource#getPrintJob(int)
	 */
	public ZLPrinterJob getPrintJob(int i) {
		// Jobs are numbered only over documents that had a first page, so a job index can differ
		// from its document index.
		return printJobs.get(i);
	}
	
}
