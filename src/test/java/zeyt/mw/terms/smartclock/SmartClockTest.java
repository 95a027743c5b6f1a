/*
 * Runs device 40 against a SmartClockSim on a free loopback port and checks what the server
 * receives and what the clock is sent. The simulator is created first inside the start callback
 * because the device settings need its listening port. It is seeded with four transaction lines
 * and one malformed line. The tests then poll the recorded server lines and the simulator's
 * received text and its employee, code and bell lists. All tests share one program start and one
 * simulator, so the counts they take are measured against whatever earlier traffic has already
 * accumulated.
 */
package zeyt.mw.terms.smartclock;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static zeyt.mw.MWTestSupport.*;
import static zeyt.mw.TermTests.*;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import terminals.SmartClockSim;
import zeyt.mw.GUI_ResultMessages;

/**
 * A SmartClock device started from the server's list, against the SmartClock stand-in.
 */
public class SmartClockTest
{
	static SmartClockSim sim;

	@BeforeAll
	static void startProgram() throws Exception
	{
		start(data -> {
			try
			{
				// Port 0 lets the system pick a free port, which is read back from sim.server. The
				// final "BAD" line exercises the malformed-punch event.
				sim = new SmartClockSim(0, file("smartclock.txt", "2403150930000001234501", "240315170000000123450512", "2403151200000001234504" + "000000042000000007",
						"2403151300000001234504" + "00000004200007", "BAD"));
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
			// Cost-center slot 1 is marked for validation, so the code-list upload has entries to
			// send.
			device(data, 40, 18, "SMART_CLOCK_IP", "127.0.0.1", "SMART_CLOCK_PORT", "" + sim.server.getLocalPort(), "SMART_CLOCK_CC1_TYPE", "1",
					"SMART_CLOCK_CC1_DO_VALIDATE", "1", "SMART_CLOCK_CC2_TYPE", "2", "SMART_CLOCK_BELLS", "08:00,62,3");
			// External id 42 is what reaches the clock as TT1=000000042, padded to nine digits.
			writeProps(new File(data, "costcenters/1.properties"), "Name", "Dock", "ExternalId", "42", "TreeIndex", "0", "CompId", "1");
		});
	}

	@Test
	void punchesReachServerAndReaderIsCleared()
	{
		// The stored time 240315093000 is year-first, and it reaches the server as month, day,
		// year, time: 031524093000.
		waitForLine(90000, "DATA", "TerminalId=40", "PunchTime=031524093000", "BadgeId=12345", "InOutType=0");
		waitForLine(90000, "DATA", "PunchTime=031524170000", "InOutType=8", "Amount1=12");
		waitForLine(90000, "DATA", "PunchTime=031524120000", "InOutType=3", "Code1=000000042", "Code2=000000007");
		// a second code shorter than nine characters is sent as it is
		waitForLine(90000, "DATA", "PunchTime=031524130000", "Code1=000000042", "Code2=00007");
		waitForLine(90000, "SYSTEM_EVENT", "Badly Formated Punch: BAD");
		// After the transactions are taken, an R command is sent and the simulator empties its
		// list.
		waitFor("transactions cleared", 10000, () -> sim.trans.isEmpty());
		assertTrue(sim.received().contains("\nR\n"));
	}

	@Test
	void clockEmployeesCodesSettingsAndBellsReachTerminal()
	{
		// The badge is sent as nine digits, 000001001, followed by the fixed fields the clock
		// expects.
		waitFor("employee", 30000, () -> sim.emps.contains("000001001" + "000023590000000000000000000000000000000"));
		waitFor("codes", 30000, () -> sim.codes.contains("TT1=000000042"));
		waitFor("bell", 30000, () -> sim.bells.contains("08003E03"));
		assertTrue(sim.received().contains("\nDTH=0\n"), sim.received());
		assertTrue(sim.received().contains("\nH42=COST CENTER 2\n"));
		assertTrue(sim.received().matches("(?s).*\nT7\\d{12}\n.*"));
	}

	@Test
	void functionsShowStatusAndSendMessages() throws Exception
	{
		clickForDevice(40, "Functions");
		GUI_SmartClock_Func f = window(GUI_SmartClock_Func.class, 60000);
		// Counting the pieces split on "\nT7" gives the number of time-set commands so far, so one
		// more piece proves a new one was sent.
		int before = sim.received().split("\nT7").length;
		click(f, "SYNC_TIME");
		waitFor("time set again", 10000, () -> sim.received().split("\nT7").length > before);
		click(f, "GET_STATUS");
		GUI_ResultMessages r = window(GUI_ResultMessages.class, 60000);
		String l = labels(r);
		// The status window shows the values the simulator reports, such as the firmware string
		// and the employee limit.
		assertTrue(l.contains("SIM 1.0") && l.contains("Maximum # Of Employees: \n1500"), l);
		r.dispose();
		f.dispose();
	}
}
