/*
 * Runs device 44, which listens on port 29044, while an SSTSim connects to it and also answers on
 * telnet port 23 and discovery port 2000. Setup seeds three stored log lines and sets a bell for
 * the current Eastern minute, then retries the connection until the device is listening. The tests
 * check three things: stored and presented punches reach the server, the set-up and relay commands
 * are sent, and the Functions window finds readers by discovery and pushes settings and employees
 * over telnet. All tests share one simulator, whose received text keeps growing.
 */
package zeyt.mw.terms.sst;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static zeyt.mw.MWTestSupport.*;
import static zeyt.mw.TermTests.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import terminals.SSTSim;

/**
 * An SST device started from the server's list; the reader stand-in connects to it, and answers on
 * its telnet port (23, so the test runs as root) and its discovery port (2000).
 */
public class SSTTest
{
	static SSTSim sim;

	@BeforeAll
	static void startProgram() throws Exception
	{
		// The bell is set for the current minute in the device's time zone, so it rings within the
		// 70 seconds bellRingsTheRelay waits.
		SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
		hm.setTimeZone(TimeZone.getTimeZone("US/Eastern"));
		start(data -> {
			try
			{
				// The third entry writes its date with dashes, and
				// storedLogReachesServerAndReaderIsSetUp expects it never to reach the server.
				sim = new SSTSim(file("sst.txt", "0001", "1 2024/03/15 09:30:00 Granted 12345", "2 2024/03/15 17:00:00 Denied 999",
						"3 2024-03-15 12:00:00 Granted 12345"), 23, 2000);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
			// SS_PORT is where the device listens for the reader, and sim.connect below targets
			// that same port.
			device(data, 44, 8, "SS_PORT", "29044", "SST_BELLS", hm.format(new Date()) + ",127,3", "SS_DISCOVERY_IP", "127.0.0.1");
		});
		// connect throws until the device has opened its port, and returning false makes waitFor
		// try again.
		waitFor("reader connected", 20000, () -> {
			try
			{
				sim.connect("127.0.0.1", 29044);
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		});
	}

	@Test
	void storedLogReachesServerAndReaderIsSetUp()
	{
		waitForLine(90000, "DATA", "TerminalId=44", "BadgeId=12345", "PunchTime=031524093000", "AccessOK=1", "DevID=0001");
		waitForLine(90000, "DATA", "TerminalId=44", "BadgeId=999", "PunchTime=031524170000", "AccessOK=0");
		waitFor("reader set up", 20000, () -> sim.received().contains("\nTD\n"));
		String r = sim.received();
		// a bell's relay line (!NN) may fall between the set-up lines
		assertTrue(r.replaceAll("(?m)^![0-9]{2}\n", "").contains("cl\n&10\n+") && r.contains("\nDM0Punch OK\n") && r.contains("\nRTE05\n"), r);
		assertTrue(!receivedLine("DATA", "TerminalId=44", "PunchTime=031524120000"));
	}

	@Test
	void presentedBadgeIsCheckedAndAnswered() throws Exception
	{
		waitFor("employees", 20000, () -> sim.badges.contains("1001"));
		sim.present("1001");
		waitForLine(90000, "DATA", "TerminalId=44", "BadgeId=1001", "AccessOK=1");
		// An accepted badge gets this fixed run of commands: a relay line, then display lines
		// ending in "Punch OK".
		waitFor("relay opened", 10000, () -> sim.received().contains("\nNg\n!05\n<05\n&10\nD005\nD105Punch OK\n"));
		sim.present("4242");
		waitForLine(90000, "DATA", "TerminalId=44", "BadgeId=4242", "AccessOK=0");
		// A refused badge gets a different relay line and the "Invalid Badge Id" text instead.
		waitFor("refused", 10000, () -> sim.received().contains("\nNg\n)05\nD005\nD105Invalid Badge Id\n"));
	}

	@Test
	void bellRingsTheRelay()
	{
		waitFor("bell", 70000, () -> ("\n" + sim.received()).contains("\n!03\n"));
	}

	@Test
	void functionsFindTheReaderAndSendItsSettings() throws Exception
	{
		clickForDevice(44, "Functions");
		GUI_SST_Func f = window(GUI_SST_Func.class, 60000);
		waitFor("reader found", 10000, () -> f.clientIPs.getItemCount() > 1);
		// a reader whose discovery reply carries 128 bytes or more is listed as well
		byte[] reply = ("\0\0\0\0\0\0\0\0SST 0002\r\n00:11:22:33:44:66\r\n" + "Dock door reader ".repeat(8) + "\r\n").getBytes();
		reply[0] = reply[1] = 1;
		// Byte 2 holds the length after the 8-byte header: 8+10+19+136+2 = 175 bytes in all, so
		// 167.
		reply[2] = (byte) (reply.length - 8);
		reply[4] = (byte) 0xDC;
		reply[5] = 5;
		try (DatagramSocket other = new DatagramSocket(0, InetAddress.getByName("127.0.0.2")))
		{
			other.send(new DatagramPacket(reply, reply.length, InetAddress.getLoopbackAddress(), f.ds.getLocalPort()));
		}
		waitFor("second reader found", 10000, () -> "127.0.0.2".equals(f.clientIPs.getItemAt(f.clientIPs.getItemCount() - 1)));
		// The combo box and checkbox are changed on the Swing event thread.
		SwingUtilities.invokeAndWait(() -> {
			f.clientIPs.setSelectedItem("127.0.0.1");
			find(f, JCheckBox.class, x -> true).setSelected(true);
		});
		assertTrue(f.ipTextBox.getText().equals("127.0.0.1"));
		click(f, "Update Settings");
		// Each line the simulator logs from its telnet port carries a "23: " prefix, and the
		// settings must arrive in this order.
		waitFor("settings sent", 20000, () -> sim.received().contains("\n23: ND1\n23: NT#29044\n23: NTR15\n23: NRUu\n"));
		assertTrue(sim.received().contains("\n23: PN\n") && sim.received().contains("2000: discovery"));

		// A fresh Functions window is opened, and its IP is typed rather than picked from
		// discovery.
		clickForDevice(44, "Functions");
		GUI_SST_Func g = window(GUI_SST_Func.class, 60000);
		SwingUtilities.invokeAndWait(() -> g.ipTextBox.setText("127.0.0.1"));
		click(g, "Upload Employees");
		waitFor("employees over telnet", 20000, () -> sim.received().contains("\n23: AN0001001\n23: NRUu\n"));
	}
}
