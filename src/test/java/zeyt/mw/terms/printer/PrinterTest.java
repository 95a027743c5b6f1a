/*
 * Runs a printer device against a queued print zip and a printer named PDF that writes each job to
 * a PDF file under the home folder. It checks printing and acknowledgement, refusal of a zip
 * without metadata, the test-page message, and the settings dialog. The ordered tests share the
 * one device started in startProgram, whose zip id is made unique by the current time. The two
 * unordered tests build their own sample zips and call the page renderer and the job splitters
 * directly, checking pixels of a rendered page and the counts and names of print jobs.
 */
package zeyt.mw.terms.printer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zeyt.mw.MWTestSupport.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipFile;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import centralserver.PrintSample;
import zeyt.mw.GUIDeviceSettings;

/**
 * The Printer device against the stand-in's MWDocumentsToPrint.jsp and the CUPS printer "PDF"
 * (cups-pdf, which writes each job as a PDF under ~/PDF).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class PrinterTest
{
	static final File PDF_DIR = new File(System.getProperty("user.home"), "PDF");
	/**
	 * A time-based id keeps this run's PDFs apart from older files in the shared output folder.
	 */
	static final String ID = "t" + System.currentTimeMillis();
	static Printer printer;

	@BeforeAll
	static void startProgram() throws Exception
	{
		start(data -> {
			try
			{
				PrintSample.write(data, ID, true);
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
			// A check interval of 1 keeps the device polling often enough for the queued zip to be
			// picked up within the test's waits.
			addDevice(data, 9, 24, "Printer", "PRINTER_NAME", "PDF", "PRINTER_CHECK_INTERVAL", "1");
		});
		waitFor("printer", 20000, () -> mw.getDevice(mw.getMWDeviceInfo(9)) != null);
		// Kept for the unordered tests, which build document sources for this device.
		printer = (Printer) mw.getDevice(mw.getMWDeviceInfo(9));
	}

	static int pdfs(String part)
	{
		// list returns null when the folder is missing, which is counted as zero files.
		String[] fs = PDF_DIR.list((d, n) -> n.contains(part) && n.endsWith(".pdf"));
		return fs == null ? 0 : fs.length;
	}

	@Test
	@Order(1)
	void queuedDocumentsArePrintedAsOneJobAndAcknowledged() throws Exception
	{
		waitFor("acknowledged", 30000, () -> new File(dataDir, "documentstoprint-done/" + ID + ".zip").exists());
		// one job of two pages (the second a landscape page turned onto the paper); cups-pdf
		// writes it as ~/PDF/<job name>-job_<n>.pdf
		waitFor("PDF of the job", 30000, () -> pdfs(ID + "_1-2_of_2") == 1 && pdfText(ID).contains("/Count 2"));
	}

	static String pdfText(String part)
	{
		try
		{
			File[] pdf = PDF_DIR.listFiles((d, n) -> n.contains(part));
			// ISO-8859-1 maps each byte to one char, so binary PDF content can be searched as text
			// without decoding errors; the first matching file is read.
			return new String(Files.readAllBytes(pdf[0].toPath()), "ISO-8859-1");
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	@Test
	@Order(2)
	void zipWithoutMetaIsRefused() throws Exception
	{
		File bad = PrintSample.write(dataDir, "nometa", false);
		writeProps(new File(dataDir, "messages/61.properties"), "TermId", "9", "Type", "CHECK_FOR_JOBS", "Data", "");
		waitForReceived("DeliveryId=nometa", 30000);
		// This stack line shows the zip failed while being opened as a document source.
		waitForLog("at zeyt.mw.terms.printer.ZLDocumentSource_ZipFile.<init>", 10000);
		// The refused zip is left in place and is never marked as downloaded.
		assertTrue(bad.exists());
		assertFalse(received().matches("(?s).*MarkAsDownloaded[^\n]*nometa.*"), received());
		// Removed so the device does not meet this zip again in later tests.
		bad.delete();
	}

	@Test
	@Order(3)
	void testPageMessagePrintsSamplePage()
	{
		// Counting before and after means PDFs from earlier runs cannot satisfy the check.
		int before = pdfs("Test_Page");
		writeProps(new File(dataDir, "messages/62.properties"), "TermId", "9", "Type", "DO_PRINT_TEST_PAGE", "Data", "");
		waitForReceived("MESSAGE_PROCESSED TerminalMessageId=62", 30000);
		waitFor("test page PDF", 30000, () -> pdfs("Test_Page") > before);
	}

	@Test
	@Order(4)
	void settingsListPrintersAndTraysAndSaveTheChoice() throws Exception
	{
		clickForDevice(9, "Settings");
		GUIDeviceSettings d = window(GUIDeviceSettings.class, 10000);
		GUI_Printer_Settings p = find(d.getContentPane(), GUI_Printer_Settings.class, x -> true);
		JComboBox<?> printers = find(p, JComboBox.class, c -> "PDF".equals(c.getSelectedItem()));
		// The printer list holds every print service plus one more entry.
		assertEquals(1 + PrinterJob.lookupPrintServices().length, printers.getItemCount());
		// The tray box is told apart by its empty first item, and the printer box is excluded in
		// case it matches as well.
		JComboBox<?> tray = find(p, JComboBox.class, c -> c.getItemCount() > 0 && "".equals(c.getItemAt(0)) && c != printers);
		assertEquals(1 + PrinterUtils.getMediaTrays(PrinterUtils.getPrintService("PDF")).length, tray.getItemCount());
		JComboBox<?> sides = find(p, JComboBox.class, c -> c.getItemCount() == 2 && "Duplex".equals(c.getItemAt(1)));
		SwingUtilities.invokeAndWait(() -> sides.setSelectedIndex(1));
		click(d.getContentPane(), "Save Settings");
		// Index 1, Duplex, is saved as the number 1.
		waitForReceived("Terminal.ExtraInfo.PRINTER_SIDES=1", 10000);
		assertTrue(received().matches("(?s).*Terminal.ExtraInfo.PRINTER_LIST=\\[\\{[^\n]*\"Name\":\"PDF\".*"), received());
	}

	@Test
	void pageIsRenderedWithEveryElement() throws Exception
	{
		File zip = PrintSample.write(new File("samples"), "r", true);
		try (ZipFile zf = new ZipFile(zip))
		{
			ZLDocumentSource src = new ZLDocumentSource_ZipFile(printer, zf);
			ZLDocumentPrinter dp = new ZLDocumentPrinter(printer, src);
			BufferedImage bi = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = bi.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, 612, 792);
			// Page index 0 exists and index 2 does not.
			assertEquals(Printable.PAGE_EXISTS, dp.print(g, new PageFormat(), 0));
			assertEquals(Printable.NO_SUCH_PAGE, dp.print(g, new PageFormat(), 2));
			// the page box sits at the left and top margins (36, 50)
			assertEquals(Color.RED.getRGB(), bi.getRGB(36 + 250, 50 + 80));
			assertEquals(Color.GREEN.getRGB(), bi.getRGB(36 + 521, 50 + 30));
			assertEquals(new Color(220, 220, 255).getRGB(), bi.getRGB(36 + 295, 50 + 55));
			assertEquals(Color.ORANGE.getRGB(), bi.getRGB(36 + 10, 50 + 110));
			// The text check needs only some blue pixel in the area, and the chart check more than
			// 20 distinct colours, so anti-aliasing does not break either check.
			assertTrue(colours(bi, 36, 50, 300, 60).contains(Color.BLUE.getRGB()), "text");
			assertTrue(colours(bi, 36, 250, 300, 200).size() > 20, "chart");
		}
	}

	/**
	 * Collects the distinct RGB values in the w by h box whose corner is x, y; every point must
	 * lie inside the image, or getRGB throws.
	 */
	static Set<Integer> colours(BufferedImage bi, int x, int y, int w, int h)
	{
		Set<Integer> s = new HashSet<Integer>();
		for (int i = x; i < x + w; i++)
			for (int j = y; j < y + h; j++)
				s.add(bi.getRGB(i, j));
		return s;
	}

	@Test
	void documentsAreJoinedByEqualPropertiesOrSplitByDocument() throws Exception
	{
		File zip = PrintSample.write(new File("samples"), "j", true);
		try (ZipFile zf = new ZipFile(zip))
		{
			ZLDocumentSource src = new ZLDocumentSource_ZipFile(printer, zf);
			ZLPrinterJobSource joined = new ZLPrinterJobSource_ByProperties(printer, "D", src);
			// Joining by properties puts both documents into one job of two pages, named with the
			// range "1-2 of 2".
			assertEquals(1, joined.getNumberPrintJobs());
			assertEquals("D 1-2 of 2", joined.getPrintJob(0).getName());
			assertEquals(2, joined.getPrintJob(0).getDocumentSource().getNumPages());
			assertEquals(612, joined.getPrintJob(0).getPaper().getWidth());
			ZLPrinterJobSource split = new ZLPrinterJobSource_ByDocument(printer, "D", src);
			// Splitting by document gives one job per document, each with one page.
			assertEquals(2, split.getNumberPrintJobs());
			assertEquals("D 2 of 2", split.getPrintJob(1).getName());
			assertEquals(1, split.getPrintJob(1).getDocumentSource().getNumPages());
		}
	}
}
