/*
 * Runs two web punch clocks, one asking for a badge and one for a user name, on free ports, and
 * posts forms to /punch on each. Each reply page is checked, and so are the DATA lines the server
 * logged. Wrong passwords and unknown badges give an error page and no punch. The second test
 * changes the page title in the settings dialog and waits until the page serves it. It then opens
 * the Functions dialog. @Order keeps the punch count test first, because DATA lines collect in one
 * shared log.
 */
package zeyt.mw.terms.webpunch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zeyt.mw.MWTestSupport.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import zeyt.mw.GUIDeviceSettings;

/**
 * The web punch clock: one page asks for the badge, one for the user name, both with the password.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class PunchWebServerTest
{
	static int badgePort, userPort;

	@BeforeAll
	static void startProgram() throws Exception
	{
		// A port is found by binding port 0 and closing it again, then given to the device
		// settings.
		badgePort = freePort();
		userPort = freePort();
		start(data -> {
			addDevice(data, 8, 15, "Web Badge", "PUNCH_WEB_SERVER_PORT", "" + badgePort, "PUNCH_WEB_SERVER_USE_BADGE", "1");
			addDevice(data, 9, 15, "Web User", "PUNCH_WEB_SERVER_PORT", "" + userPort, "PUNCH_WEB_SERVER_USE_USERNAME", "1");
			writeProps(new java.io.File(data, "settings.properties"), "ActiveDevices", "8|9");
		});
		// Setup waits until account 1 is loaded, so the badge and user name can be resolved, and
		// until device 9 exists.
		waitFor("accounts", 20000, () -> mw.getAccounts().getAccount(1) != null);
		waitFor("pages", 20000, () -> mw.getDevice(mw.getMWDeviceInfo(9)) != null);
	}

	static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	static String post(int port, String form) throws Exception
	{
		// setDoOutput turns the request into a POST; an error status makes getInputStream throw,
		// which fails the test.
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/punch").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream())
		{
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The DATA messages the server received, one line each. */
	static java.util.List<String> punches()
	{
		// Each DATA message is taken as one log line.
		return received().lines().filter(l -> l.contains(" DATA ")).toList();
	}

	static void assertPunch(String line, String... values)
	{
		// Values must be whole space-separated tokens on the line.
		for (String v : values)
			assertTrue((line + " ").contains(" " + v + " "), line);
	}

	@Test
	@Order(1)
	void punchesArriveAtServerAndWrongPasswordIsRefused() throws Exception
	{
		// Badge 1001 with password "secret" is shown as Ann Smith; PunchType 1 gives "Punched In"
		// and becomes InOutType=1 in the DATA line.
		String page = post(badgePort, "Punch=1&PunchType=1&Badge=1001&Password=secret");
		assertTrue(page.contains("Ann Smith, Punched In OK"), page);
		waitFor("badge punch", 10000, () -> punches().size() == 1);
		assertPunch(punches().get(0), "BadgeId=1001", "AccountId=1", "TerminalId=8", "InOutType=1", "DevType=15");

		page = post(userPort, "Punch=1&PunchType=2&Username=ann&Password=secret");
		assertTrue(page.contains("Ann Smith, Punched Out OK"), page);
		waitFor("user name punch", 10000, () -> punches().size() == 2);
		assertPunch(punches().get(1), "Username=ann", "AccountId=1", "TerminalId=9", "InOutType=2");

		page = post(userPort, "Punch=1&PunchType=1&Username=ann&Password=wrong");
		assertTrue(page.contains("Invalid Password"), page);
		page = post(badgePort, "Punch=1&PunchType=1&Badge=999&Password=secret");
		assertTrue(page.contains("Invalid Badge Number"), page);
		// The pause gives any DATA from the refused posts time to arrive; the count must still be
		// 2.
		Thread.sleep(2000);
		assertEquals(2, punches().size());
	}

	@Test
	@Order(2)
	void settingsAndFunctionsOpenFromMainWindow() throws Exception
	{
		clickForDevice(8, "Settings");
		GUIDeviceSettings d = window(GUIDeviceSettings.class, 10000);
		GUI_PunchWebServer_Settings p = find(d.getContentPane(), GUI_PunchWebServer_Settings.class, x -> true);
		SwingUtilities.invokeAndWait(() -> p.titleI.setText("Acme Punch"));
		click(d.getContentPane(), "Save Settings");
		waitForReceived("Terminal.ExtraInfo.PUNCH_WEB_SERVER_TITLE=Acme Punch", 10000);
		// The device restarts with the new title; posting an empty form fetches the page, and a
		// failed connection during the restart counts as not yet.
		waitFor("page with the new title", 30000, () -> {
			try
			{
				return post(badgePort, "").contains("<TITLE>Acme Punch</TITLE>");
			}
			catch (Exception e)
			{
				return false;
			}
		});

		clickForDevice(8, "Functions");
		GUI_PunchWebServer_Func f = window(GUI_PunchWebServer_Func.class, 10000);
		assertTrue(f.nameTextBox.getText().equals("Web Badge"));
		// Clicking Upload closes the Functions dialog.
		click(f.getContentPane(), "Upload");
		waitFor("dialog closed", 10000, () -> !f.isShowing());
	}
}
