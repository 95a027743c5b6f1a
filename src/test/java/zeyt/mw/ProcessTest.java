/*
 * Starts HandPunchMW as a separate JVM against the test central server, to check behaviour that
 * ends or restarts the program: a restart setting, a self-update, and queued messages kept across
 * a forced stop. run copies the compiled classes into install/ and launches from that copy. It
 * passes the same preference roots as the test JVM, so preferences seeded by the test reach the
 * child. The @AfterEach hook kills any process left in proc.
 */
package zeyt.mw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zeyt.mw.MWTestSupport.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import centralserver.CentralServer;

/**
 * What ends or outlives the JVM runs the program in a process of its own, from a copy of its classes
 * (the install root is the folder above classes/).
 */
public class ProcessTest
{
	Process proc;

	@AfterEach
	void stop()
	{
		// The kill is forced, so a program that never ends cannot outlive the test.
		if (proc != null)
			proc.destroyForcibly();
	}

	static File install;

	static Process run(File wd) throws Exception
	{
		// This is the folder the GUI class was loaded from; lib/ is looked for beside it.
		File classes = new File(GUI.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// startServer empties the working folder, the copy with it
		install = new File("install").getAbsoluteFile();
		// The copy is made only when install/ does not exist.
		if (!install.exists())
			copy(classes.toPath(), new File(install, "classes").toPath());
		wd.mkdirs();
		// Writes the seeded preferences to the backing store before the child reads them through
		// the same roots.
		java.util.prefs.Preferences.systemRoot().flush();
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.util.prefs.systemRoot=" + System.getProperty("java.util.prefs.systemRoot"),
				"-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
				"-cp", new File(install, "classes") + File.pathSeparator + new File(classes.getParentFile(), "lib") + "/*",
				"HandPunchMW", "" + INSTANCE_ID);
		// stdout and stderr both go to out.txt in the working folder.
		pb.directory(wd).redirectErrorStream(true).redirectOutput(new File(wd, "out.txt"));
		return pb.start();
	}

	@Test
	void restartSettingEndsTheProgramOutsideTheWrapper() throws Exception
	{
		startServer(data -> writeProps(new File(data, "settings.properties"), "ActiveDevices", "", "Restart", "1"));
		seedPreferences(true).setPref("SyncClockCheckWasRun", true);
		proc = run(new File("wd"));
		assertTrue(proc.waitFor(60, TimeUnit.SECONDS), "program did not end");
		// An exit code of 0 marks a normal stop.
		assertEquals(0, proc.exitValue());
	}

	@Test
	void selfUpdateWritesTheFileUnderTheInstallRoot() throws Exception
	{
		startServer(data -> writeProps(new File(data, "update/conf/extra.properties"), "Updated", "yes"));
		seedPreferences(true).setPref("SyncClockCheckWasRun", true);
		proc = run(new File("wd"));
		assertTrue(proc.waitFor(60, TimeUnit.SECONDS), "program did not restart after the update");
		// The updated file lands under the install root, not under the working folder.
		String s = new String(Files.readAllBytes(new File(install, "conf/extra.properties").toPath()), StandardCharsets.UTF_8);
		assertTrue(s.contains("Updated=yes"), s);
	}

	@Test
	void queuedMessagesSurviveARestartWhileTheServerIsDown() throws Exception
	{
		startServer(null);
		seedPreferences(true).setPref("SyncClockCheckWasRun", true);
		int port = server.getPort();
		// The server is stopped before launch, so the first run can only queue its message to
		// disk.
		server.stop();
		File wd = new File("wd");
		proc = run(wd);
		waitFor("message queued", 30000, () -> new File(wd, "Message1.dat").exists());
		Thread.sleep(500);
		// A forced kill skips any shutdown work, so only what is already on disk survives.
		proc.destroyForcibly().waitFor();

		server = new CentralServer(dataDir);
		server.start(port);
		proc = run(wd);
		// the message queued by the first run, and the second run's own
		waitForReceived("SYSTEM_INFO MessageId=1 ", 30000);
		// Splitting on the marker gives three pieces when the marker occurs twice.
		waitFor("second message", 30000, () -> received().split("SYSTEM_INFO MessageId=").length == 3);
	}
}
