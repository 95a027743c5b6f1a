/*
 * Starts the program with a single ATS device listening on a free port, then posts forms to it as
 * a terminal would. The device forwards each request to the server and returns the reply text. The
 * test checks that reply for success, for an account field and for a rejected password.
 */
package zeyt.mw.terms.ats;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static zeyt.mw.MWTestSupport.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The ATS proxy relays a terminal's request to the server's MW.jsp and hands back the reply.
 */
public class ATSProxyTest
{
	static int port;

	@BeforeAll
	static void startProgram() throws Exception
	{
		// Opening port 0 lets the system pick a free port; the socket is closed at once so the
		// device can bind it.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		start(data -> addDevice(data, 10, 31, "ATS", "PORT_TO_WAIT_ON", "" + port));
		waitFor("proxy", 20000, () -> mw.getDevice(mw.getMWDeviceInfo(10)) != null);
	}

	static String post(String form) throws Exception
	{
		// The path is arbitrary; setDoOutput makes this a POST with the form as its body.
		URLConnection c = new URL("http://127.0.0.1:" + port + "/ta/x.jsp").openConnection();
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

	@Test
	void requestIsRelayedAndReplyReturned() throws Exception
	{
		// Accounts=31 is "1" hex-encoded, as the middleware sends values
		String reply = post("Command=SEND_ACCOUNTS&CompName=DEMO&PWD=demo&MySerial=77&InstallationId=2&Accounts=31");
		// Replies are lines of key|value.
		assertTrue(reply.startsWith("Response|OK\n"), reply);
		assertTrue(reply.contains("Account.1.BadgeId|31303031\n"), reply);
		// The device logs each relayed request with the client address, command, serial and
		// installation id.
		waitForLog("Request OK: (127.0.0.1): SEND_ACCOUNTS: Serial#77, MW#2", 5000);

		reply = post("Command=SEND_ACCOUNTS&CompName=DEMO&PWD=bad&MySerial=77&InstallationId=2&Accounts=31");
		// The server's refusal is passed back to the terminal unchanged.
		assertTrue(reply.contains("INVALID_REMOTE_PASSWORD"), reply);
	}
}
