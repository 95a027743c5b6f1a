package zeyt.mw.terms.printer;

/**
 * Help prepare jobs for printing
 */
public interface ZLPrinterJobSource {
	/**
	 * Jobs are addressed from 0 to getNumberPrintJobs()-1.
	 */
	public int getNumberPrintJobs();
	public ZLPrinterJob getPrintJob(int i);
}
