package zeyt.mw.terms.efficient;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zeyt.mw.MWTestSupport.*;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import zeyt.mw.GUIDeviceSettings;

/**
 * The Efficient device against the agent and jni4net stand-ins.
 */
public class EfficientTest
{
	@Test
	void deviceStartsAgentLogsItsLinesAndStopsIt() throws Exception
	{
		start(data -> addDevice(data, 40, 32, "Eff"));
		waitFor("device", 20000, () -> mw.getDevice(mw.getMWDeviceInfo(40)) != null);

		// the agent's config was rewritten before the start, and its UDP line was logged
		File root = new File(getClass().getClassLoader().getResource("HandPunchMW.class").getPath()).getParentFile().getParentFile();
		String conf = new String(Files.readAllBytes(new File(root, "lib/efficient/FenvoVex.j4n.dll.config").toPath()));
		assertTrue(conf.contains("/ta/efficient/DEMO/" + mw.getPreferences().getInstallationId() + "\""), conf);
		assertTrue(conf.contains("value=\"effadmin\""), conf);
		waitFor("agent line in the log", 10000, () -> logText().contains("Agent started AccessWebservicesServer=http:"));

		// the settings panel is found by name and refuses to save
		GUIDeviceSettings[] d = new GUIDeviceSettings[1];
		SwingUtilities.invokeAndWait(() -> d[0] = new GUIDeviceSettings(mw.getGUI(), mw, mw.getMWDeviceInfo(40), false));
		GUI_Efficient_Settings panel = find(d[0], GUI_Efficient_Settings.class, x -> true);
		SwingUtilities.invokeAndWait(() -> assertFalse(panel.doSave()));
		d[0].dispose();

		// taking the device off stops the agent and frees the logger's port
		writeProps(new File(dataDir, "settings.properties"), "ActiveDevices", "");
		waitFor("device stopped", 20000, () -> mw.getDevice(mw.getMWDeviceInfo(40)) == null);
		waitFor("port 7776 free", 10000, () -> {
			try (DatagramSocket s = new DatagramSocket(new InetSocketAddress("127.0.0.1", 7776)))
			{
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		});
	}
}
