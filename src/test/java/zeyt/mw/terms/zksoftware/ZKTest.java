/*
 * Tests a ZK device through a ZKSim clock loaded with users, a finger, two punches and an
 * operation record. The program is started with device 41 pointed at the clock's port and with
 * account 1 holding two fingers and a password. The first tests wait for the punches and enrolled
 * user to reach the server and for the clock's logs to be cleared. Others wait for accounts,
 * fingers and options to reach the clock, and use the users dialog to change a password. The last
 * two call the protocol code directly: a checksum and reply check against a bare UDP socket, and
 * the decoding of a short punch record.
 */
package zeyt.mw.terms.zksoftware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zeyt.mw.MWTestSupport.*;
import static zeyt.mw.TermTests.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import terminals.ZKSim;
import zeyt.mw.GUI_ResultMessages;
import zeyt.mw.MWUtils;

/**
 * A ZK device (first record layout) started from the server's list, against the ZK stand-in.
 */
public class ZKTest
{
	static ZKSim sim;

	@BeforeAll
	static void startProgram() throws Exception
	{
		start(data -> {
			try
			{
				// User 77 has no account and is removed from the clock; finger 1001/0 matches the
				// account, and the punches are given as yymmddhhmmss.
				sim = new ZKSim(0, file("zk.txt", "user 1001 Smith 123 0 0", "user 77 Gone 0 0 0", "finger 1001 0 A1B2C3", "punch 1001 240315093000 0 0",
						"punch 1001 240315170000 1 15", "op 1001 6"), false);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
			device(data, 41, 25, "ZK_IP", "127.0.0.1", "ZK_PORT_REMOTE", "" + sim.socket.getLocalPort(), "ZK_PORT_LOCAL", "29041", "ZK_PROMPT_IN_OUT", "1",
					"ZK_CC_ENABLED", "1");
			// Finger 0 is already on the clock; finger 1 exists only here and must be written to
			// the clock.
			writeProps(new File(data, "accounts/1.properties"), "BadgeId", "1001", "LastName", "Smith", "ZKFingerPrints", "0=A1B2C3&1=D4E5", "ZKPassword", "123");
		});
	}

	@Test
	void punchesReachServerAndLogIsCleared()
	{
		// Clock time 240315093000 arrives reordered as 031524093000, month, day, year and then
		// time; status 0 gives InOutType=1.
		waitForLine(90000, "DATA", "TerminalId=41", "PunchTime=031524093000", "BadgeId=1001", "InOutType=1");
		// The second punch, status 1 with code 15, arrives as InOutType=3 with Code1=15.
		waitForLine(90000, "DATA", "PunchTime=031524170000", "BadgeId=1001", "InOutType=3", "Code1=15");
		waitFor("log cleared", 10000, () -> sim.punches.isEmpty());
	}

	@Test
	void enrolledUserAndFingerReachServer()
	{
		waitForLine(90000, "ZK_HERE_IS_ACCOUNT_INFO", "BadgeId=1001", "Password=123", "Op=6", "FingerPrints=0=A1B2C3");
		waitFor("op-log cleared", 10000, () -> sim.ops.isEmpty());
	}

	@Test
	void clockUsersFingersAndSettingsReachTerminal()
	{
		// The second finger arrives under the key "1001/1" and holds the account's bytes D4E5.
		waitFor("second finger", 30000, () -> sim.templates.containsKey("1001/1"));
		assertEquals("D4E5", MWUtils.getHexString(sim.templates.get("1001/1")));
		assertTrue(!sim.users.containsKey(77), "user without an account is removed");
		assertEquals("1", sim.options.get("ShowCheckIn"));
		assertEquals("4", sim.options.get("DtFmt"));
		waitFor("time set", 10000, () -> sim.received().contains("\n202 "));
	}

	@Test
	void usersDialogListsUsersAndUploadsTheChangedOne() throws Exception
	{
		// Waiting for user 77's removal lets the program's first pass over the clock finish before
		// the dialog is used.
		waitFor("user 77 removed", 30000, () -> !sim.users.containsKey(77));
		clickForDevice(41, "Functions");
		GUI_ZK_Func f = window(GUI_ZK_Func.class, 60000);
		click(f, "GET_STATUS");
		GUI_ResultMessages r = window(GUI_ResultMessages.class, 60000);
		assertTrue(labels(r).contains("Ver 6.60 SIM"), labels(r));
		r.dispose();

		click(f, "QUERY_USERS");
		GUI_Users u = window(GUI_Users.class, 60000);
		assertTrue(labels(u).contains("Smith"), labels(u));
		JTextField pw = find(u, JTextField.class, x -> true);
		pw.setText("456");
		click(u, "Save");
		// The new password reaches the server with Op=7.
		waitForLine(90000, "ZK_HERE_IS_ACCOUNT_INFO", "BadgeId=1001", "Password=456", "Op=7");
		// The user record is read with layout 0, and its password must now be 456.
		waitFor("password on the clock", 20000, () -> new UserRecord(sim.users.get(1001), 0).getPassword().equals("456"));
		f.dispose();
	}

	@Test
	void checksumIsOnesComplementAndBadRepliesAreDropped() throws Exception
	{
		byte[] connect = { (byte) 0xE8, 3, 0, 0, 0, 0, 0, 0 };
		ZKPunch.addCheckSum(connect);
		// The test fixes the checksum in bytes 2 and 3 of this header at 0xFC17, which equals
		// 0xFFFF minus 0x03E8, the word formed by the first two bytes read low byte first.
		assertEquals(0xFC17, MWUtils.MAKEINT(connect[2], connect[3]));
		try (DatagramSocket dev = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			new Thread(() -> {
				try
				{
					byte[] b = new byte[100];
					DatagramPacket in = new DatagramPacket(b, b.length);
					dev.receive(in); // CMD_CONNECT, not answered
					dev.receive(in); // CMD_GET_VERSION: a damaged reply, then a good one
					for (String v : new String[] { "BAD!", "GOOD" })
					{
						// Each reply repeats bytes 6 and 7 of the request it answers and carries
						// four bytes of text.
						byte[] r = { (byte) 0xD0, 7, 0, 0, 0, 0, b[6], b[7], 0, 0, 0, 0 };
						System.arraycopy(v.getBytes(), 0, r, 8, 4);
						ZKPunch.addCheckSum(r);
						// The checksum is spoiled after it is computed, so the "BAD!" reply must
						// be dropped and "GOOD" returned.
						r[2] += v.equals("BAD!") ? 1 : 0;
						dev.send(new DatagramPacket(r, r.length, in.getSocketAddress()));
					}
				}
				catch (Exception e)
				{
				}
			}).start();
			// The connect request gets no answer here, and getVersion still succeeds.
			ZKPunch p = new ZKPunch(mw, "127.0.0.1", dev.getLocalPort(), 29043);
			assertEquals("GOOD", p.getVersion());
			p.disconnect();
		}
	}

	@Test
	void shortPunchRecordTakesItsTimeFromTheBytesAfterTheFlags()
	{
		// 8 bytes: badge 1001, flags with bit 2 clear, 03/15/24 09:30:00 packed, in/out 1
		long time = ((((24L * 12 + 2) * 31 + 14) * 24 + 9) * 60 + 30) * 60;
		// Bytes 0 and 1 hold the badge low byte first, byte 2 the flags, bytes 3 to 6 the time low
		// byte first, and byte 7 the in/out value.
		byte[] r = { (byte) 1001, (byte) (1001 >> 8), 0, (byte) time, (byte) (time >> 8), (byte) (time >> 16), (byte) (time >> 24), 1 };
		Punch p = new Punch(r, 0);
		assertEquals("031524093000", p.getTime());
		assertEquals(1, p.getInOut());
	}
}
