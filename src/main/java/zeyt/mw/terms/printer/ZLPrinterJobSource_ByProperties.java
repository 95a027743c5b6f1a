/*
 * Groups consecutive documents whose derived print properties are equal into one print job,
 * starting a new job whenever the properties change. The properties come from each document's
 * first page. A document without a first page is reported and skipped without ending the current
 * run. Each job keeps references to its documents and, on request, builds a combined document
 * source that numbers pages across the whole run.
 */
package zeyt.mw.terms.printer;

import java.awt.print.Paper;
import java.util.ArrayList;
import java.util.List;

import zeyt.layout.ZLDocument;
import zeyt.layout.ZLPage;

/**
 * Prepare jobs for printing
 *      - Help prepare one print job per consecutive properties change
 */
public class ZLPrinterJobSource_ByProperties implements ZLPrinterJobSource {
	/**
	 * Have one print job per run of consecutive documents with equal properties
	 */
	List<MyPrintJob> printJobs;

	public ZLPrinterJobSource_ByProperties(Printer myPrinter, String sName, ZLDocumentSource zlDocSource) {
		printJobs = new ArrayList<MyPrintJob>();

		int numDoc = zlDocSource.getNumDocuments();
		int iDoc;
		ZLDocument zlDoc;
		ZLPage zlPage;
		MyPrintJob currentPrintJob = null;
		for(iDoc=0 ; iDoc<numDoc ; iDoc++) {
			zlDoc = zlDocSource.getDocument(iDoc);
			zlPage = zlDoc.getPage(0);
			if (zlPage == null) {
				myPrinter.error("Missing page for "+sName+" "+(iDoc+1)+" of "+numDoc);
				continue;
			}
			ZLPrintJobProperties props = new ZLPrintJobProperties();
			if (zlPage.getActualHeight() < zlPage.getActualWidth()) {
				props.setSize(zlPage.getActualHeight(), zlPage.getActualWidth());
				props.setImageableArea(13.0, 13.0, 586.0, 982.0);
				props.setOrientation(1);
			} else {
				props.setSize(zlPage.getActualWidth(), zlPage.getActualHeight());
				props.setImageableArea(13.0, 13.0, 586.0, 982.0);
				props.setOrientation(1);
			}

			// Relies on ZLPrintJobProperties.equals; example: documents with sizes A, A, B, A give
			// three jobs covering documents 1-2, 3 and 4.
			if (currentPrintJob == null || !currentPrintJob.props.equals(props)) {
				// The job records the first document index of the run and the overall document
				// count, both used to build its name.
				currentPrintJob = new MyPrintJob(sName, iDoc, numDoc, props);
				printJobs.add(currentPrintJob);
			}
			// Each add moves iTo to the latest document index, so the job spans iFrom to iTo.
			currentPrintJob.addMyDoc(iDoc, new ZLDocumentRef(zlDocSource, iDoc));
		}
	}
	
	private class MyPrintJob implements ZLPrinterJob {
		MyPrintJob(String _sName, int _iFrom, int _numDoc, ZLPrintJobProperties _props) {
			sBaseName = _sName;
			iFrom = _iFrom;
			numDocs = _numDoc;
			props = _props;
		}
		ZLPrintJobProperties props;
		List<ZLDocumentRef> myDocList = new ArrayList<ZLDocumentRef>();
		String sBaseName;
		int iFrom;
		/**
		 * Stays zero until the first addMyDoc, which the constructor calls right after creating
		 * each job.
		 */
		int iTo;
		int numDocs;

		void addMyDoc(int num, ZLDocumentRef myDoc) {
			myDocList.add(myDoc);
			iTo = num;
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
			// Example: base Terms with iFrom 2, iTo 4 and 7 documents gives Terms 3-5 of 7; a
			// single-document job omits the range.
			String s = sBaseName+" "+(iFrom+1);
			if (iTo > iFrom)
				s += "-" + (iTo+1);
			s += " of "+numDocs;
			return s;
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
			// A new source is built on each call, so each caller's source builds its own page
			// index over these references.
			ZLDocumentSource_ZLDocumentRef ds = new ZLDocumentSource_ZLDocumentRef();
			ds.addZLDocumentRefs(myDocList);
			return ds;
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
		return printJobs.get(i);
	}
	
}
