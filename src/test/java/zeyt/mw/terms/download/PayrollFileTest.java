/*
 * Runs three payroll download devices against prepared server files. Two devices have the right
 * download password and one has a wrong one, and each saves into its own folder. The first test
 * waits for the two files of the first format in turn, checks the digest sent back for the first,
 * and checks that the second was moved into the server's downloaded folder. The second test drops
 * a new GL file and a DO_DOWNLOAD message for device 42 and expects the file to arrive within its
 * wait. The static write helper is also used by ExportReportTest.
 */
package zeyt.mw.terms.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zeyt.mw.MWTestSupport.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zeyt.mw.MWUtils;

/**
 * Payroll files downloaded from the stand-in's PayrollFile.jsp into a folder and acknowledged.
 */
public class PayrollFileTest
{
	static final File OUT = new File("payroll-out").getAbsoluteFile();
	static final File GL_OUT = new File("payroll-gl").getAbsoluteFile();
	static final File BAD_OUT = new File("payroll-bad").getAbsoluteFile();

	@BeforeAll
	static void startProgram() throws Exception
	{
		start(data -> {
			writeProps(new File(data, "payroll/payroll.properties"), "DownloadPassword", "dl", "Format.ADP", "fmt", "Format.GL", "fmt");
			write(new File(data, "payroll/ADP/pay1.csv"), "E1,40.00\r\n");
			write(new File(data, "payroll/ADP/pay2.csv"), "E2,38.50\r\n");
			// The GL folder starts empty, so device 42 finds nothing on its first poll; the
			// message test relies on that.
			new File(data, "payroll/GL").mkdirs();
			addDevice(data, 40, 22, "Payroll", "PAYROLLDOWNLOAD_COMP_SHORT_NAME", "DEMO", "PAYROLLDOWNLOAD_DOWNLOAD_PWD", "dl",
					"PAYROLLDOWNLOAD_FORMAT_NAME", "ADP", "PAYROLLDOWNLOAD_FORMAT_DOWNLOAD_PASSWORD", "fmt", "PAYROLLDOWNLOAD_SAVE_DIRECTORY", OUT.getPath());
			addDevice(data, 41, 22, "Payroll Bad", "PAYROLLDOWNLOAD_COMP_SHORT_NAME", "DEMO", "PAYROLLDOWNLOAD_DOWNLOAD_PWD", "wrong",
					"PAYROLLDOWNLOAD_FORMAT_NAME", "ADP", "PAYROLLDOWNLOAD_FORMAT_DOWNLOAD_PASSWORD", "fmt", "PAYROLLDOWNLOAD_SAVE_DIRECTORY", BAD_OUT.getPath());
			addDevice(data, 42, 22, "Payroll GL", "PAYROLLDOWNLOAD_COMP_SHORT_NAME", "DEMO", "PAYROLLDOWNLOAD_DOWNLOAD_PWD", "dl",
					"PAYROLLDOWNLOAD_FORMAT_NAME", "GL", "PAYROLLDOWNLOAD_FORMAT_DOWNLOAD_PASSWORD", "fmt", "PAYROLLDOWNLOAD_SAVE_DIRECTORY", GL_OUT.getPath());
			writeProps(new File(data, "settings.properties"), "ActiveDevices", "40|41|42");
		});
	}

	public static void write(File f, String s)
	{
		// Missing parent folders are created first. f must have a parent, otherwise getParentFile
		// returns null and this line throws.
		f.getParentFile().mkdirs();
		try
		{
			Files.write(f.toPath(), s.getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			// Wrapped as an unchecked exception, so setup lambdas can call this method without a
			// throws clause.
			throw new RuntimeException(e);
		}
	}

	@Test
	void filesAreDownloadedAndAcknowledged() throws Exception
	{
		waitFor("first payroll file", 20000, () -> new File(OUT, "pay1.csv").exists());
		assertEquals("E1,40.00\r\n", new String(Files.readAllBytes(new File(OUT, "pay1.csv").toPath()), "UTF-8"));
		// The acknowledgement must carry the digest of the exact bytes received; the recorded
		// server traffic is given as the failure message.
		assertTrue(received().contains("Digest=" + MWUtils.digest("E1,40.00\r\n")), received());
		// the next file 15 s later
		waitFor("second payroll file", 25000, () -> new File(OUT, "pay2.csv").exists());
		assertTrue(new File(dataDir, "payroll/ADP/downloaded/pay2.csv").exists());
		// Exactly two entries means nothing else, such as a duplicate or stray file, was left in
		// the folder.
		assertEquals(2, OUT.list().length);
	}

	@Test
	void doDownloadMessageRunsAtOnce() throws Exception
	{
		// the GL device found nothing and sleeps 5 minutes
		waitForReceived("ExportFormat_Name=GL", 20000);
		write(new File(dataDir, "payroll/GL/gl.csv"), "4000,120.00\r\n");
		// The .done file checked below shows that the message was taken for device 42.
		writeProps(new File(dataDir, "messages/90.properties"), "TermId", "42", "Type", "DO_DOWNLOAD", "Data", "");
		waitFor("file after the message", 30000, () -> new File(GL_OUT, "gl.csv").exists());
		assertTrue(new File(dataDir, "messages/90.properties.done").exists());
	}

	@Test
	void serverErrorIsLoggedAndNothingWritten()
	{
		waitFor("error logged", 20000, () -> logText().contains("Invalid company name or download password"));
		// The folder is never created, so nothing was written for the failed download.
		assertFalse(BAD_OUT.exists());
	}
}
