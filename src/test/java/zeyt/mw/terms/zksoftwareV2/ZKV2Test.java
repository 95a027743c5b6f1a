/*
 * Tests a ZK V2 device against ZKSim, a simulated clock whose state is seeded from a text file of
 * user, finger, punch and op lines. The program is started once for all tests, and start is given
 * a callback that fills the data folder it receives with the simulator's seed file, the company
 * settings, device 42 and account 1001. Each test then waits either for lines the server logs or
 * for changes in the simulator's lists and options, which all tests share through the one static
 * sim.
 */
package zeyt.mw.terms.zksoftwareV2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zeyt.mw.MWTestSupport.*;
import static zeyt.mw.TermTests.*;

import java.io.File;

import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import terminals.ZKSim;

/**
 * A ZK V2 device (second record layout) started from the server's list, against the ZK stand-in.
 */
public class ZKV2Test
{
	static ZKSim sim;

	@BeforeAll
	static void startProgram() throws Exception
	{
		start(data -> {
			try
			{
				sim = new ZKSim(0, file("zkv2.txt", "user 1001 Smith 123 0 0", "finger 1001 0 A1B2C3", "punch 1001 240315093000 0 0", "punch 1001 240315170000 1 0",
						"op 1001 7"), true);
			}
			catch (Exception e)
			{
				// The callback cannot throw checked exceptions, so a failure to build the
				// simulator is rethrown unchecked and fails the whole class.
				throw new RuntimeException(e);
			}
			// the V2 users dialog uploads to devices of type 25: here that type is the V2 driver
			writeProps(new File(data, "company.properties"), "CompName", "DEMO", "PWD", "demo", "TerminalTypes", "25,ZK V2,ZKV2,zksoftwareV2");
			// Reads the port the simulator actually bound, so sim must already exist here; the
			// order inside the callback matters.
			device(data, 42, 25, "ZK_IP", "127.0.0.1", "ZK_PORT_REMOTE", "" + sim.socket.getLocalPort(), "ZK_PORT_LOCAL", "29042", "ZK_PROMPT_IN_OUT", "1");
			// The last name Jones differs from the simulator's Smith, which gives the users test
			// an upload to wait for; the password 123 matches the simulator's.
			writeProps(new File(data, "accounts/1.properties"), "BadgeId", "1001", "LastName", "Jones", "ZKPassword", "123");
		});
	}

	@Test
	void punchesReachServerWithTheirBadge()
	{
		// The punch time 240315093000 is read as yyMMddHHmmss and logged as MMddyyHHmmss: 24 03 15
		// 09 30 00 becomes 031524093000. The two punches differ only in their fifth field, 0 and
		// 1, and arrive as InOutType 1 and 2.
		waitForLine(90000, "DATA", "TerminalId=42", "PunchTime=031524093000", "BadgeId=1001", "InOutType=1");
		waitForLine(90000, "DATA", "TerminalId=42", "PunchTime=031524170000", "BadgeId=1001", "InOutType=2");
		// Once both punches have been taken, the simulator's punch log should be emptied.
		waitFor("log cleared", 10000, () -> sim.punches.isEmpty());
	}

	@Test
	void userAndChunkedFingerReachServer()
	{
		waitForLine(90000, "ZK_HERE_IS_ACCOUNT_INFO", "BadgeId=1001", "Password=123", "Op=7", "FingerPrints=15=A1B2C3");
		waitFor("op-log cleared", 10000, () -> sim.ops.isEmpty());
	}

	@Test
	void usersDialogListsUsersAndUploadsTheChangedOne() throws Exception
	{
		waitFor("employee upload", 30000, () -> new UserRecord(sim.users.get(1), 0).getName().equals("Jones"));
		assertEquals("1", sim.options.get("ShowCheckIn"));
		clickForDevice(42, "Functions");
		GUI_ZKV2_Func f = window(GUI_ZKV2_Func.class, 60000);
		click(f, "QUERY_USERS");
		GUI_Users u = window(GUI_Users.class, 60000);
		assertTrue(labels(u).contains("1001") && labels(u).contains("Jones"), labels(u));
		// The predicate accepts any field, so whichever JTextField is found first is the one that
		// gets the new password.
		find(u, JTextField.class, x -> true).setText("456");
		click(u, "Save");
		// The password edited in the dialog comes back to the server while Op=7 stays unchanged.
		waitForLine(90000, "ZK_HERE_IS_ACCOUNT_INFO", "BadgeId=1001", "Password=456", "Op=7");
		waitFor("password on the clock", 20000, () -> new UserRecord(sim.users.get(1), 0).getPassword().equals("456"));
		// The upload replaces the existing user rather than adding a second one.
		assertEquals(1, sim.users.size());
		f.dispose();
	}
}
