/*
 * Runs the program against a data folder that holds saved report 101 in CSV and XML form and five
 * export devices, then checks that every destination gets the report text unchanged. startProgram
 * must run first. It creates the remote upload folder, writes the report files and the device
 * settings, and activates devices 70 to 74 before the program starts. The first test polls the
 * local and remote folders until all four files appear, then waits for both upload log lines
 * before comparing contents. The second test checks that device 74, which asks for a report id
 * that does not exist, logs the server error and writes no file.
 */
package zeyt.mw.terms.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static zeyt.mw.MWTestSupport.*;
import static zeyt.mw.terms.download.PayrollFileTest.write;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Saved reports run over the stand-in's SOAP endpoint and saved to a folder, FTP and SFTP (the
 * servers of .ci/ftp-sftp).
 */
public class ExportReportTest
{
	/**
	 * The CRLF line ends and the quoted name must come back unchanged, because the saved file is
	 * compared with this text exactly.
	 */
	static final String CSV = "Employee,Hours\r\nAnn Smith,40.00\r\nBob \"B\" Jones,38.50\r\n";
	/**
	 * The ampersand entity must come back as the same text, since the saved XML is compared
	 * character for character and is not parsed.
	 */
	static final String XML = "<?xml version=\"1.0\"?>\n<report><row><Employee>Ann &amp; Co</Employee><Hours>40.00</Hours></row></report>\n";
	static final File OUT = new File("reports-out").getAbsoluteFile();
	/** served by FTP as the relative path DIR and by SFTP as /tmp/mw-ftp/DIR */
	static final String DIR = "i5-export-" + ProcessHandle.current().pid();
	static final File REMOTE = new File("/tmp/mw-ftp/" + DIR);

	@BeforeAll
	static void startProgram() throws Exception
	{
		REMOTE.mkdirs();
		// Made writable by everyone so the FTP and SFTP server accounts can create files here;
		// mkdirs alone leaves the mode to the umask.
		Files.setPosixFilePermissions(REMOTE.toPath(), PosixFilePermissions.fromString("rwxrwxrwx"));
		start(data -> {
			writeProps(new File(data, "reports/101.properties"), "Category", "Payroll", "Name", "Hours", "SavedName", "Weekly Hours", "Owner", "ann");
			write(new File(data, "reports/101.csv"), CSV);
			write(new File(data, "reports/101.xml"), XML);
			String[] login = { "EXPORTREPORT_COMP_ID", "DEMO", "EXPORTREPORT_USER_LOGIN", "ann", "EXPORTREPORT_USER_PASSWORD", "secret", "EXPORTREPORT_REPORT_ID", "101" };
			addDevice(data, 70, 21, "Hours CSV", concat(login, "EXPORTREPORT_OUTPUT_FORMAT", "CSV", "EXPORTREPORT_OUTPUT_SAVE_NAME", "hours.csv",
					"EXPORTREPORT_FILE_LOCATION", "LOCAL", "EXPORTREPORT_SAVE_DIRECTORY", OUT.getPath()));
			addDevice(data, 71, 21, "Hours XML", concat(login, "EXPORTREPORT_OUTPUT_FORMAT", "XML", "EXPORTREPORT_OUTPUT_SAVE_NAME", "hours.xml",
					"EXPORTREPORT_FILE_LOCATION", "LOCAL", "EXPORTREPORT_SAVE_DIRECTORY", OUT.getPath()));
			addDevice(data, 72, 21, "Hours FTP", concat(login, "EXPORTREPORT_OUTPUT_FORMAT", "CSV", "EXPORTREPORT_OUTPUT_SAVE_NAME", "hours.csv",
					"EXPORTREPORT_FILE_LOCATION", "FTP", "EXPORTREPORT_FTP_SERVER", "127.0.0.1", "EXPORTREPORT_FTP_PORT", "24021",
					"EXPORTREPORT_FTP_USER", "mwftp", "EXPORTREPORT_FTP_PASSWORD", "mwftp-pass", "EXPORTREPORT_FTP_DIRECTORY", DIR));
			addDevice(data, 73, 21, "Hours SFTP", concat(login, "EXPORTREPORT_OUTPUT_FORMAT", "XML", "EXPORTREPORT_OUTPUT_SAVE_NAME", "hours.xml",
					"EXPORTREPORT_FILE_LOCATION", "SFTP", "EXPORTREPORT_SFTP_SERVER", "127.0.0.1", "EXPORTREPORT_SFTP_PORT", "24022",
					"EXPORTREPORT_SFTP_USER", "mwftp", "EXPORTREPORT_SFTP_PASSWORD", "mwftp-pass", "EXPORTREPORT_SFTP_DIRECTORY", REMOTE.getPath()));
			// Index 7 is the value after EXPORTREPORT_REPORT_ID, so in the copy only the report id
			// becomes 999 and the login itself stays valid.
			String[] bad = login.clone();
			bad[7] = "999";
			addDevice(data, 74, 21, "Missing Report", concat(bad, "EXPORTREPORT_OUTPUT_SAVE_NAME", "missing.csv",
					"EXPORTREPORT_FILE_LOCATION", "LOCAL", "EXPORTREPORT_SAVE_DIRECTORY", OUT.getPath()));
			// All five device ids are listed, so each device runs as soon as the program starts.
			writeProps(new File(data, "settings.properties"), "ActiveDevices", "70|71|72|73|74");
		});
	}

	/**
	 * Returns a new array with a's items followed by b's. For example, a of 8 items and b of 6
	 * gives 14 items, with b starting at index 8. Neither input is changed.
	 */
	static String[] concat(String[] a, String... b)
	{
		String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	void csvAndXmlReportsAreSavedToFolderFtpAndSftp() throws Exception
	{
		waitFor("reports", 30000, () -> new File(OUT, "hours.csv").exists() && new File(OUT, "hours.xml").exists()
				&& new File(REMOTE, "hours.csv").exists() && new File(REMOTE, "hours.xml").exists());
		// A file can exist before its upload has finished, so the test also waits for both success
		// log lines before reading the contents.
		waitFor("uploads finished", 10000, () -> logText().contains("Report saved as: " + DIR + "/hours.csv") && logText().contains("Report saved as: " + REMOTE + "/hours.xml"));
		assertEquals(CSV, read(new File(OUT, "hours.csv")));
		assertEquals(XML, read(new File(OUT, "hours.xml")));
		assertEquals(CSV, read(new File(REMOTE, "hours.csv")));
		assertEquals(XML, read(new File(REMOTE, "hours.xml")));
	}

	@Test
	void serverErrorMessageFailsTheRunAndSavesNothing()
	{
		// Only device 74 asks for report 999, so this log line ties the failure to that device.
		waitFor("error logged", 30000, () -> logText().contains("No saved report 999 with output CSV"));
		assertFalse(new File(OUT, "missing.csv").exists());
	}
}
