/*
 * Tests the upload devices end to end with nine devices, 41 to 49, registered in the data folder
 * before the program starts. Setup first makes sure the FTP and SFTP test servers answer, then
 * creates per-run server folders and seeds local, filtered, Excel and employee files, and builds
 * each device's keys with p. Each test reads what the server kept under received/uploads with
 * kept, and what it logged with sent. It also checks renamed source files with done. The tests
 * share the running program, the files and a log that only grows, so @Order fixes their sequence:
 * counts and renamed files seen later depend on the earlier steps.
 */
package zeyt.mw.terms.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zeyt.mw.MWTestSupport.*;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * The upload devices, started by the program from the stand-in's device list: a local file, a
 * filtered folder, FTP and SFTP (the servers of .ci/ftp-sftp), and Excel files with a header.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class UploadTest
{
	static File wd = new File("").getAbsoluteFile();
	/** Folders served by the FTP / SFTP test servers, one pair per run. */
	static File ftpDir, sftpDir;
	/**
	 * A folder name unique to this run; the FTP device gets it relative to the FTP root, and the
	 * SFTP device gets the full path.
	 */
	static String ftpRel;

	@BeforeAll
	static void startProgram() throws Exception
	{
		// Each port is only connected to and closed; a refused connection stops the whole class
		// with a hint instead of letting every test time out.
		for (int port : new int[] { 24021, 24022 })
		{
			try (Socket s = new Socket("127.0.0.1", port))
			{
			}
			catch (IOException e)
			{
				throw new AssertionError("FTP/SFTP test server not up on 127.0.0.1:" + port + "; run `bash .ci/ftp-sftp` as root (see README)");
			}
		}
		ftpRel = "i4-" + System.currentTimeMillis();
		ftpDir = new File("/tmp/mw-ftp/" + ftpRel + "/ftp");
		sftpDir = new File("/tmp/mw-ftp/" + ftpRel + "/sftp");
		start(data -> {
			try
			{
				ftpDir.mkdirs();
				sftpDir.mkdirs();
				// Write access for all users, not only the owner, lets the servers delete the
				// files after a download, which the FTP and SFTP test checks.
				ftpDir.setWritable(true, false);
				sftpDir.setWritable(true, false);
				write(new File(ftpDir, "ftp.csv"), "F1\n");
				write(new File(sftpDir, "sftp.csv"), "S1\n");
				write(new File(wd, "local/local.csv"), "A\n");
				write(new File(wd, "filtered/in/f1.csv"), "F1\n");
				write(new File(wd, "filtered/in/sub/f2.csv"), "F2\n");
				// These three files must never be sent: the wrong extension, a name that already
				// has a 13-digit prefix, and a folder outside the filter.
				write(new File(wd, "filtered/in/f3.txt"), "no: extension\n");
				write(new File(wd, "filtered/in/1700000000000_f4.csv"), "no: done before\n");
				write(new File(wd, "filtered/out/f5.csv"), "no: folder\n");
				write(new File(wd, "excel/header.csv"), "Id,Name\r\n");
				xls(new File(wd, "excel/cc.xls"), "10", "Sales");
				xls(new File(wd, "excel/raw.xls"), "1001", "08:00");
				xls(new File(wd, "excel/epd.xls"), "1001", "Smith, J");
				write(new File(wd, "emp/in/emp.csv"), "E1\n");
				xls(new File(wd, "emp/in/emp.xls"), "1001", "Ann");
				write(new File(wd, "emp/b.csv"), "E2\n");
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
			String creds[] = { "_COMP_SHORT_NAME", "ACME", "_UPLOAD_PWD", "up" };
			addDevice(data, 41, 12, "Local", p("PUNCHUPLOAD", creds, "_FILE_NAME", wd + "/local/local.csv"));
			// Folder "starts with" .../filtered/in, name starts with "f", extension equal to
			// "csv": f1.csv and sub/f2.csv match, f3.txt fails the extension, 1700000000000_f4.csv
			// fails the name, and filtered/out fails the folder.
			addDevice(data, 42, 12, "Filtered", p("PUNCHUPLOAD", creds, "_FILE_CHOOSE_TYPE", "FILTERED_FILE",
					"_FILTERED_FOLDER_NAME", wd + "/filtered/in", "_FILTERED_FOLDER_NAME_FILTER", "2",
					"_FILTERED_FILE_NAME", "f", "_FILTERED_FILE_NAME_FILTER", "3",
					"_FILTERED_FILE_EXTENSION", "csv", "_FILTERED_FILE_EXTENSION_FILTER", "1"));
			addDevice(data, 43, 12, "Ftp", p("PUNCHUPLOAD", creds, "_FILE_LOCATION", "FTP", "_FTP_SERVER", "127.0.0.1",
					"_FTP_PORT", "24021", "_FTP_USER", "mwftp", "_FTP_PASSWORD", "mwftp-pass", "_FTP_DIRECTORY", ftpRel + "/ftp",
					"_FTP_FILE_NAME", "ftp.csv", "_FTP_TEMP", wd + "/ftptemp", "_FTP_PASSIVE", "1"));
			addDevice(data, 44, 12, "Sftp", p("PUNCHUPLOAD", creds, "_FILE_LOCATION", "SFTP", "_SFTP_SERVER", "127.0.0.1",
					"_SFTP_PORT", "24022", "_SFTP_USER", "mwftp", "_SFTP_PASSWORD", "mwftp-pass", "_SFTP_DIRECTORY", sftpDir.getPath(),
					"_SFTP_FILE_NAME", "sftp.csv", "_SFTP_TEMP", wd + "/sftptemp"));
			addDevice(data, 45, 13, "CC", p("CCPUPLOAD", creds, "_FILE_NAME", wd + "/excel/cc.xls", "_FILE_TYPE", "Excel_CC",
					"_HEADER_FILE_NAME", wd + "/excel/header.csv"));
			addDevice(data, 46, 19, "Raw", p("RAW_PUNCH_TIME_UPLOAD", creds, "_FILE_NAME", wd + "/excel/raw.xls"));
			addDevice(data, 47, 20, "Payroll", p("EMPLOYEEPAYROLLDATAUPLOAD", creds, "_FILE_NAME", wd + "/excel/epd.xls",
					"_HEADER_FILE_NAME", wd + "/excel/header.csv"));
			// Extension filter 4 takes the list "csv,xls", so both emp.csv and emp.xls in emp/in
			// are sent.
			addDevice(data, 48, 33, "Emp", p("EMPUPLOAD", creds, "_FILE_CHOOSE_TYPE", "FILTERED_FILE",
					"_FILTERED_FOLDER_NAME", wd + "/emp/in", "_FILTERED_FILE_NAME", "emp",
					"_FILTERED_FILE_EXTENSION", "csv,xls", "_FILTERED_FILE_EXTENSION_FILTER", "4"));
			// A chosen import processor and conversion profile turn this employee upload into a
			// batch import.
			addDevice(data, 49, 33, "EmpBatch", p("EMPUPLOAD", creds, "_FILE_NAME", wd + "/emp/b.csv", "_IMPORT_PROC_ID", "7", "_CONV_PROFILE_ID", "9"));
			// debug: a missing file is logged
			writeProps(new File(data, "settings.properties"), "ActiveDevices", "41|42|43|44|45|46|47|48|49", "IsDebug", "1");
		});
	}

	/** Keys with the prefix, then the credentials. */
	static String[] p(String prefix, String[] creds, String... kv)
	{
		// The key-value pairs come first and the credentials after them; then every even index,
		// each a key, gets the prefix. For example, p("X", {"_A","1"}, "_B","2") gives
		// {"X_B","2","X_A","1"}. Both arrays must have even length, or a value would get the
		// prefix.
		String[] all = new String[kv.length + creds.length];
		System.arraycopy(kv, 0, all, 0, kv.length);
		System.arraycopy(creds, 0, all, kv.length, creds.length);
		for (int i = 0; i < all.length; i += 2)
			all[i] = prefix + all[i];
		return all;
	}

	static void write(File f, String s) throws IOException
	{
		// Parent folders are created first, and the file is made writable for all users, as the
		// server folders are.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes());
		f.setWritable(true, false);
	}

	static void xls(File f, String a, String b) throws Exception
	{
		f.getParentFile().mkdirs();
		// One sheet, "S", with a and b in the first row, columns 0 and 1.
		WritableWorkbook w = Workbook.createWorkbook(f);
		WritableSheet s = w.createSheet("S", 0);
		s.addCell(new Label(0, 0, a));
		s.addCell(new Label(1, 0, b));
		w.write();
		w.close();
	}

	/** The file the stand-in kept (unzipped) for that upload command, once it is there. */
	static String kept(String cmd, String name)
	{
		// Returns as soon as the file exists, so after a second upload it may still hold the first
		// content; callers then wrap it in waitFor with equals.
		File f = new File(dataDir, "received/uploads/" + cmd + "/" + name);
		waitFor(cmd + " " + name, 30000, f::exists);
		try
		{
			return new String(Files.readAllBytes(f.toPath()));
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	static boolean done(File dir, String name)
	{
		// A sent file is renamed to a 13-digit number, an underscore and its name; the name is
		// quoted so its dots match only dots. A missing folder gives null and so false.
		String[] names = dir.list();
		for (int i = 0; names != null && i < names.length; i++)
		{
			if (names[i].matches("\\d{13}_" + java.util.regex.Pattern.quote(name)))
				return true;
		}
		return false;
	}

	/** Whether the stand-in logged the command with all these key=value values. */
	static boolean sent(String cmd, String... values)
	{
		// The log is split only where a newline is followed by a date and time, so a record that
		// spans several lines stays whole.
		for (String rec : received().split("\n(?=\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d )"))
		{
			// The command must be the third space-separated token; (?s) lets the rest span lines.
			boolean all = rec.matches("(?s)\\S+ \\S+ " + cmd + " .*");
			for (String v : values)
				all &= (rec + " ").contains(" " + v + " ") || rec.contains(" " + v + "\n");
			if (all)
				return true;
		}
		return false;
	}

	static void doLoad(long id)
	{
		mw.getDevice(mw.getMWDeviceInfo(id)).sendMessage("DO_LOAD", "");
	}

	@Test
	@Order(1)
	void localFileIsUploadedRenamedAndNotSentTwice() throws Exception
	{
		// The first upload happened at start-up, without any DO_LOAD.
		assertEquals("A\n", kept("TIME_UPLOAD_FILE", "local.csv"));
		File dir = new File(wd, "local");
		waitFor("renamed", 10000, () -> done(dir, "local.csv") && !new File(dir, "local.csv").exists());
		// PGP is sent with an empty value.
		assertTrue(sent("TIME_UPLOAD_FILE", "CompShortName=ACME", "CompUploadPassword=up", "UploadFileType=0", "PGP=", "UploadFileName=local.csv", "TerminalId=41"), received());

		write(new File(dir, "local.csv"), "B\n");
		doLoad(41);
		// kept returns the earlier "A" file at once, so waitFor reads it again until the "B"
		// content has arrived.
		waitFor("second file", 10000, () -> kept("TIME_UPLOAD_FILE", "local.csv").equals("B\n"));

		// the same content again within 24 hours: renamed, not sent, reported
		write(new File(dir, "local.csv"), "B\n");
		doLoad(41);
		// The duplicate is reported as a system event with severity 2.
		waitFor("duplicate reported", 10000, () -> sent("SYSTEM_EVENT", "Severity=2") && received().contains("Msg=New upload file is same as previous file"));
		assertFalse(new File(dir, "local.csv").exists());
		// Splitting on the name and subtracting one counts its uses: 2 means only the A and first
		// B uploads were sent.
		assertEquals(2, received().split("UploadFileName=local.csv").length - 1);
	}

	@Test
	@Order(2)
	void filteredFolderSendsOnlyMatchingFiles() throws Exception
	{
		assertEquals("F1\n", kept("TIME_UPLOAD_FILE", "f1.csv"));
		assertEquals("F2\n", kept("TIME_UPLOAD_FILE", "f2.csv"));
		waitFor("both renamed", 15000, () -> done(new File(wd, "filtered/in"), "f1.csv") && done(new File(wd, "filtered/in/sub"), "f2.csv"));
		// The pause leaves time for any wrong upload to show before the skipped names are checked.
		Thread.sleep(1000);
		String[] skipped = { "f3.txt", "1700000000000_f4.csv", "f5.csv" };
		for (String s : skipped)
			assertFalse(received().contains("UploadFileName=" + s), s);
		assertTrue(new File(wd, "filtered/out/f5.csv").exists());
	}

	@Test
	@Order(3)
	void ftpAndSftpFilesAreFetchedAndSent() throws Exception
	{
		// SFTP: fetched (and removed there) and sent in one check
		assertEquals("S1\n", kept("TIME_UPLOAD_FILE", "sftptemp\\sftp.csv"));
		// The SFTP fetch removes the file from the server folder.
		assertFalse(new File(sftpDir, "sftp.csv").exists());
		write(new File(sftpDir, "sftp.csv"), "S2\n");
		doLoad(44);
		waitFor("second sftp file", 10000, () -> kept("TIME_UPLOAD_FILE", "sftptemp\\sftp.csv").equals("S2\n"));
		// nothing there: logged, nothing sent
		doLoad(44);
		waitForLog("Could not download file from SFTP server.", 10000);

		// FTP: the first check fetched the file into the temp folder; the next one sends it
		waitFor("ftp fetch", 20000, () -> new File(wd, "ftptemp\\ftp.csv").exists());
		assertFalse(new File(ftpDir, "ftp.csv").exists());
		doLoad(43);
		assertEquals("F1\n", kept("TIME_UPLOAD_FILE", "ftptemp\\ftp.csv"));
		// the repeated check found nothing on the server and leaves no empty file behind
		waitForLog("Could not download file from FTP server.", 10000);
		assertFalse(new File(wd, "ftptemp\\ftp.csv").exists());
		write(new File(ftpDir, "ftp.csv"), "F2\n");
		// Two checks are needed: the first fetches the file into the temp folder, and the second
		// sends it.
		doLoad(43);
		doLoad(43);
		waitFor("second ftp file", 10000, () -> kept("TIME_UPLOAD_FILE", "ftptemp\\ftp.csv").equals("F2\n"));
	}

	@Test
	@Order(4)
	void excelFilesAreConvertedWithHeader() throws Exception
	{
		// The sheet is converted to CSV with CRLF line ends after the header file, ".csv" is added
		// to the name, and the type sent becomes CSV_CC.
		assertEquals("Id,Name\r\n10,Sales\r\n", kept("CC_UPLOAD_FILE", "cc.xls.csv"));
		assertTrue(sent("CC_UPLOAD_FILE", "UploadFileType=CSV_CC", "UploadFileName=cc.xls.csv", "TerminalId=45"), received());
		assertEquals("1001,08:00\r\n", kept("RAW_PUNCH_TIME_UPLOAD_FILE", "raw.xls.csv"));
		// A value containing a comma is quoted in the CSV.
		assertEquals("Id,Name\r\n1001,\"Smith, J\"\r\n", kept("EMPLOYEE_PAYROLL_DATA_UPLOAD_FILE", "epd.xls.csv"));
		waitFor("excel file replaced by its renamed csv", 10000, () -> done(new File(wd, "excel"), "epd.xls.csv") && !new File(wd, "excel/epd.xls").exists());

		// The file is rewritten under its old name, and the DO_LOAD makes the device send it again
		// at once.
		xls(new File(wd, "excel/raw.xls"), "1002", "17:00");
		doLoad(46);
		waitFor("second raw file", 10000, () -> kept("RAW_PUNCH_TIME_UPLOAD_FILE", "raw.xls.csv").equals("1002,17:00\r\n"));

		// not an Excel file: sent as it is, after the header
		write(new File(wd, "excel/epd.xls"), "plain\n");
		doLoad(47);
		// The file that is not Excel is sent under its own name, with its bytes after the header.
		assertEquals("Id,Name\r\nplain\n", kept("EMPLOYEE_PAYROLL_DATA_UPLOAD_FILE", "epd.xls"));
	}

	@Test
	@Order(5)
	void employeeUploadSendsCsvExcelAndBatch() throws Exception
	{
		assertEquals("E1\n", kept("EMP_UPLOAD_FILE", "emp.csv"));
		// The .xls file is converted, so it is kept as emp.xls.csv.
		assertEquals("1001,Ann\r\n", kept("EMP_UPLOAD_FILE", "emp.xls.csv"));
		assertTrue(sent("EMP_UPLOAD_FILE", "CompShortName=ACME", "UploadFileType=0", "UploadFileName=emp.xls.csv", "TerminalId=48"), received());
		File in = new File(wd, "emp/in");
		waitFor("both renamed", 15000, () -> done(in, "emp.csv") && done(in, "emp.xls.csv") && !new File(in, "emp.xls").exists());

		// an import processor and a conversion profile chosen: a batch import
		assertEquals("E2\n", kept("BATCH_UPLOAD_FILE", "b.csv"));
		assertTrue(sent("BATCH_UPLOAD_FILE", "ImportProcId=7", "ConvProfileId=9", "FileName=b.csv", "TerminalId=49"), received());
		waitFor("renamed", 10000, () -> done(new File(wd, "emp"), "b.csv"));
		doLoad(49);
		// b.csv has been renamed, so this check finds no file and, with debug on, logs its full
		// path.
		waitForLog("File does not exist: " + wd + "/emp/b.csv", 10000);
	}

	@Test
	@Order(6)
	void doLoadTerminalMessageUploadsAtOnce() throws Exception
	{
		write(new File(wd, "local/local.csv"), "C\n");
		// A terminal message for device 41, type DO_LOAD, is placed in the server's data;
		// MESSAGE_PROCESSED shows that the program took it.
		writeProps(new File(dataDir, "messages/90.properties"), "TermId", "41", "Type", "DO_LOAD", "Data", "");
		waitForReceived("MESSAGE_PROCESSED TerminalMessageId=90", 20000);
		waitFor("upload on DO_LOAD", 10000, () -> kept("TIME_UPLOAD_FILE", "local.csv").equals("C\n"));
	}
}
