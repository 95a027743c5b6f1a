package zeyt.mw.terms.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zeyt.mw.MWTestSupport.*;
import static zeyt.mw.terms.download.PayrollFileTest.write;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Deliveries from the stand-in's MWFilesToDeliver.jsp unpacked to a folder, FTP and SFTP (the
 * servers of .ci/ftp-sftp) and acknowledged.
 */
public class FileDeliveryTest
{
	static final File OUT = new File("delivery-out").getAbsoluteFile();
	/**
	 * The process id keeps separate runs apart in the shared remote folder.
	 */
	static final String DIR = "i5-delivery-" + ProcessHandle.current().pid();
	/**
	 * FTP is given DIR relative to its root, SFTP this absolute path; the test reads both devices'
	 * uploads from here.
	 */
	static final File REMOTE = new File("/tmp/mw-ftp/" + DIR);

	@BeforeAll
	static void startProgram() throws Exception
	{
		REMOTE.mkdirs();
		// Opened to every user so the FTP and SFTP servers can write into it.
		Files.setPosixFilePermissions(REMOTE.toPath(), PosixFilePermissions.fromString("rwxrwxrwx"));
		start(data -> {
			write(new File(data, "deliveries/80/1/Meta.txt"), "Name=Week 1\nDescription=Hours & totals\n");
			write(new File(data, "deliveries/80/1/hours.csv"), "Ann,40\r\n");
			write(new File(data, "deliveries/80/1/notes.txt"), "checked\n");
			write(new File(data, "deliveries/80/2/totals.csv"), "Total,78.5\r\n");
			write(new File(data, "deliveries/80/2/Document1.txt"), "index only\n");
			write(new File(data, "deliveries/81/3/ftp1.csv"), "F,1\n");
			write(new File(data, "deliveries/81/3/ftp2.csv"), "F,2\n");
			write(new File(data, "deliveries/82/4/sftp1.csv"), "S,1\n");
			write(new File(data, "deliveries/82/4/sftp2.csv"), "S,2\n");
			// Device 83 is set up to fail, so this delivery must stay in place.
			write(new File(data, "deliveries/83/5/never.csv"), "N,1\n");
			String[] ftp = { "FILE_DELIVERY_FILE_LOCATION", "FTP", "FILE_DELIVERY_FTP_SERVER", "127.0.0.1", "FILE_DELIVERY_FTP_PORT", "24021",
					"FILE_DELIVERY_FTP_USER", "mwftp", "FILE_DELIVERY_FTP_PASSWORD", "mwftp-pass", "FILE_DELIVERY_FTP_DIRECTORY", DIR };
			addDevice(data, 80, 23, "Deliver Local", "FILE_DELIVERY_FILE_LOCATION", "LOCAL", "FILE_DELIVERY_SAVE_DIRECTORY", OUT.getPath());
			addDevice(data, 81, 23, "Deliver FTP", ftp);
			addDevice(data, 82, 23, "Deliver SFTP", "FILE_DELIVERY_FILE_LOCATION", "SFTP", "FILE_DELIVERY_SFTP_SERVER", "127.0.0.1",
					"FILE_DELIVERY_SFTP_PORT", "24022", "FILE_DELIVERY_SFTP_USER", "mwftp", "FILE_DELIVERY_SFTP_PASSWORD", "mwftp-pass",
					"FILE_DELIVERY_SFTP_DIRECTORY", REMOTE.getPath());
			// Index 9 holds the password value; device 81 was already written with the right one.
			ftp[9] = "wrong";
			addDevice(data, 83, 23, "Deliver Bad FTP", ftp);
			writeProps(new File(data, "settings.properties"), "ActiveDevices", "80|81|82|83");
		});
	}

	static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	void deliveriesAreUnpackedToFolderFtpAndSftpAndAcknowledged() throws Exception
	{
		// A delivery appears under delivered/ only once its device has acknowledged it.
		waitFor("deliveries acknowledged", 30000, () -> new File(dataDir, "delivered/80/2").exists()
				&& new File(dataDir, "delivered/81/3").exists() && new File(dataDir, "delivered/82/4").exists());
		assertEquals("Ann,40\r\n", read(new File(OUT, "hours.csv")));
		assertEquals("checked\n", read(new File(OUT, "notes.txt")));
		assertEquals("Total,78.5\r\n", read(new File(OUT, "totals.csv")));
		// Meta.txt and Document*.txt stay out
		assertEquals(3, OUT.list().length);
		assertEquals("F,2\n", read(new File(REMOTE, "ftp2.csv")));
		assertEquals("S,2\n", read(new File(REMOTE, "sftp2.csv")));
		// Both files of each delivery arrive, not just the last one.
		assertTrue(new File(REMOTE, "ftp1.csv").exists() && new File(REMOTE, "sftp1.csv").exists());
	}

	@Test
	void failedUploadIsNotAcknowledged()
	{
		waitFor("error logged", 30000, () -> logText().contains("Error uploading to FTP server"));
		// The delivery still in place, with no acknowledgement sent, shows that a failed upload is
		// not marked as downloaded.
		assertTrue(new File(dataDir, "deliveries/83/5").exists());
		assertFalse(received().contains("MarkAsDownloaded Company=DEMO Password=demo TerminalId=83"));
	}

	@Test
	void checkForJobsMessageChecksAtOnce()
	{
		// after the batch the device checks once more 5 s later, then waits 5 minutes
		String list = "ListFiles Company=DEMO Password=demo TerminalId=80 ";
		// The -1 limit keeps a trailing empty piece, so two occurrences always give at least three
		// pieces.
		waitFor("second listing", 30000, () -> received().split(list, -1).length > 2);
		write(new File(dataDir, "deliveries/80/6/late.csv"), "late\n");
		// The message arrives while the device waits out its 5 minutes, so late.csv showing up
		// within 30 s proves it checked at once.
		writeProps(new File(dataDir, "messages/91.properties"), "TermId", "80", "Type", "CHECK_FOR_JOBS", "Data", "");
		waitFor("delivery after the message", 30000, () -> new File(OUT, "late.csv").exists());
	}
}
