/*
 * Runs a Job device on a free local port and forces jobs by writing lines of the form pj:id:type
 * to it, then checks the results the server receives. The ordered tests share that device. Test 1
 * uses the port picked in startProgram, and test 2 moves the device to a new port through the
 * settings dialog and then presses Process in the functions window. The unordered test builds a
 * JSON job request directly and checks how its id and data field are turned into text.
 */
package zeyt.mw.terms.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zeyt.mw.MWTestSupport.*;

import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import zeyt.mw.GUIDeviceSettings;

/**
 * The Job device: jobs forced over its local port are run and their results posted to the server.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class JobTest
{
	static int port;

	@BeforeAll
	static void startProgram() throws Exception
	{
		// The port is found by briefly binding port 0. It is free again once that socket closes,
		// though another process could take it before the device does.
		port = freePort();
		start(data -> addDevice(data, 7, 29, "Jobs", "JOB_LOCAL_PORT", "" + port));
		// Waiting for this log line ensures the device is listening before any test connects.
		waitForLog("Waiting for Connection on port #" + port, 20000);
	}

	static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	static void send(String line) throws Exception
	{
		try (Socket s = new Socket("127.0.0.1", port))
		{
			// The newline ends the line for the reader, and the socket closes right after, so each
			// connection carries one job.
			s.getOutputStream().write((line + "\n").getBytes());
		}
	}

	@Test
	@Order(1)
	void forcedJobsPostTheirResults() throws Exception
	{
		send("pj:1:Symmetry.CalcTax");
		waitForReceived("JOB_RESULT Duration=", 10000);
		waitForReceived("JobId=1 JobType=Symmetry.CalcTax Result={", 10000);
		assertTrue(received().contains("\"Type\":\"Symmetry.CalcTax\""), received());
		send("pj:2:Symmetry.ListStateTaxParams");
		waitForReceived("JobId=2 JobType=Symmetry.ListStateTaxParams Result={", 10000);
		// an unknown type is reported as an error
		send("pj:3:Symmetry.Payroll");
		waitForReceived("JobId=3 JobType=Symmetry.Payroll Message=Missing job type : Symmetry.Payroll", 10000);
		// The status and the terminal id must sit on the same line as JobId=3, since [^\n]* stops
		// at a line end.
		assertTrue(received().matches("(?s).*JobId=3 [^\n]*Status=Error TerminalId=7.*"), received());
	}

	@Test
	void jsonJobInputIsPassedAsCompactText()
	{
		JobRequest jr = new JobRequest_JSON(new JSONObject("{\"id\":\"4\",\"type\":\"Symmetry.CalcTax\",\"data\":{ \"Gross\": [1000] }}"));
		assertEquals("4", jr.getId());
		// Nested JSON data is returned compacted, without the spaces in the input; a string data
		// field is returned as it is.
		assertEquals("{\"Gross\":[1000]}", jr.getInputData());
		assertEquals("x", new JobRequest_JSON(new JSONObject("{\"data\":\"x\"}")).getInputData());
	}

	@Test
	@Order(2)
	void settingsAndFunctionsOpenFromMainWindow() throws Exception
	{
		int newPort = freePort();
		clickForDevice(7, "Settings");
		GUIDeviceSettings d = window(GUIDeviceSettings.class, 10000);
		GUI_Job_Settings p = find(d.getContentPane(), GUI_Job_Settings.class, x -> true);
		SwingUtilities.invokeAndWait(() -> p.forceJobPort.setText("" + newPort));
		click(d.getContentPane(), "Save Settings");
		waitForReceived("Terminal.ExtraInfo.JOB_LOCAL_PORT=" + newPort, 10000);
		// The device now listens on newPort, while send still uses the static port, so later sends
		// would need updating.
		waitForLog("Waiting for Connection on port #" + newPort, 30000);

		clickForDevice(7, "Functions");
		GUI_Job_Func f = window(GUI_Job_Func.class, 10000);
		click(f.getContentPane(), "Process");
		waitForLog("Sending Job Message: PROCESS", 10000);
	}
}
