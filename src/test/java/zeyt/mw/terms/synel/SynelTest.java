/*
 * Runs device 43 against a SynelSim on a free loopback port. Setup seeds three record batches (one
 * malformed) and an account that turns off schedule checks. The tests check that punches and an
 * access record reach the server, and that the employee, schedule, code, setting, bell and prompt
 * tables reach the terminal. They also check that the Functions window and a REPROGRAM message act
 * on the terminal, and that the CRC and frame helpers behave as asserted. The simulator is built
 * before the device because the device settings read its port, and all tests share it.
 */
package zeyt.mw.terms.synel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zeyt.mw.MWTestSupport.*;
import static zeyt.mw.TermTests.*;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import terminals.SynelSim;
import zeyt.mw.GUI_ResultMessages;

/**
 * A Synel 760 device started from the server's list, against the Synel stand-in.
 */
public class SynelTest
{
	static SynelSim sim;

	@BeforeAll
	static void startProgram() throws Exception
	{
		start(data -> {
			try
			{
				// The second batch has too few fields and is expected in the log as unprocessable,
				// while the other records still go through.
				sim = new SynelSim(0, file("synel.txt", "AAAAAA20240315|2000012345$0$1$093000$0$3|2000012345$0$2$170000$0$3|2000012345$0$1$180000$250$3|2000012345$0$2$190000",
						"AAAAAA20240316|20001$0",
						"AAAAAA20240316|2000012345$5$4$080000$0$3"));
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
			// A key length of 5 fits the five-digit badge 12345 and the id 00001 that the status
			// window shows.
			device(data, 43, 10, "SYNEL_IP", "127.0.0.1", "SYNEL_PORT", "" + sim.server.getLocalPort(), "SYNEL_KEY_LEN", "5", "SYNEL_CODE_VERSION", "3",
					"SYNEL_CC_ENABLED", "1", "CHECK_SCHEDULE", "1", "SYNEL_BELLS", "08:00,62,3", "SYNEL_ENTER_CC_PROMPT", "Dept");
			// The account's own CheckSchedule of 0 sits beside the device-wide CHECK_SCHEDULE of
			// 1.
			writeProps(new File(data, "accounts/1.properties"), "BadgeId", "1001", "LastName", "Smith", "CheckSchedule", "0");
		});
	}

	@Test
	void punchesReachServerAndAreAcknowledged()
	{
		waitForLine(90000, "DATA", "TerminalId=43", "PunchTime=031524093000", "BadgeId=12345", "InOutType=1");
		waitForLine(90000, "DATA", "TerminalId=43", "PunchTime=031524170000", "BadgeId=12345", "InOutType=2");
		// an amount belongs to its own record only
		waitForLine(90000, "DATA", "PunchTime=031524180000", "Amount1=250");
		waitForLine(90000, "DATA", "PunchTime=031524190000", "Amount1=0");
		waitForLine(90000, "ACCESS", "TerminalId=43", "PunchTime=031624080000", "Code1=5", "AccessOK=1");
		// The malformed batch is logged in full, header included.
		waitFor("malformed record logged", 10000, () -> logText().contains("Could Not PROCESS RECORD: (AAAAAA20240316|20001$0)"));
		// Every record, the malformed one included, is taken off the terminal.
		assertTrue(sim.records.isEmpty());
	}

	@Test
	void clockEmployeesSchedulesCodesSettingsAndBellsReachTerminal()
	{
		// Only V201 is waited for, and the other tables are asserted at once, so they are expected
		// to be written by the time V201 is.
		waitFor("codes", 90000, () -> sim.tables.containsKey("V201"));
		assertTrue(sim.tables.get("V201").endsWith("000000000000000000CC10"), sim.tables.get("V201"));
		assertTrue(sim.tables.get("V200").matches("V200.{19}01001Smith     (\\d000){5}"), sim.tables.get("V200"));
		assertTrue(sim.tables.get("V800").endsWith("00000002400" + "00199999999"), sim.tables.get("V800"));
		assertTrue(sim.tables.get("V900").endsWith("00050000" + "1011010" + "H00H01" + "1"), sim.tables.get("V900"));
		assertTrue(sim.tables.get("e001").contains("0800P01" + "015000015" + "00000O2"), sim.tables.get("e001"));
		// The prompt from SYNEL_ENTER_CC_PROMPT is padded with spaces to a fixed field width.
		assertTrue(sim.tables.get("d001").endsWith("@#Dept            "), sim.tables.get("d001"));
		waitFor("time set", 20000, () -> sim.received().contains("\nE0"));
	}

	@Test
	void functionsAndServerMessagesActOnTerminal() throws Exception
	{
		clickForDevice(43, "Functions");
		GUI_Synel760_Func f = window(GUI_Synel760_Func.class, 60000);
		click(f, "GET_STATUS");
		GUI_ResultMessages r = window(GUI_ResultMessages.class, 60000);
		assertTrue(labels(r).contains("Terminal Id: \n00001"), labels(r));
		r.dispose();
		// Splitting on "\nc0" counts the clear-buffer commands so far, so one more piece shows a
		// new one was sent.
		int before = sim.received().split("\nc0").length;
		click(f, "CLEAR_BUFFER");
		waitFor("buffer cleared", 10000, () -> sim.received().split("\nc0").length > before);
		f.dispose();

		// A REPROGRAM message sends the table files, and the test checks that g001 holds that
		// file's text and that j001, v001 and p001 arrive.
		writeProps(new File(dataDir, "messages/91.properties"), "TermId", "43", "Type", "REPROGRAM", "Data", "");
		waitForLine(90000, "MESSAGE_PROCESSED", "TerminalMessageId=91");
		assertEquals("PLACEHOLDER FNT00110.RDY: the Synel table file goes here", sim.tables.get("g001"));
		assertTrue(sim.tables.keySet().containsAll(java.util.Arrays.asList("j001", "v001", "p001")));
	}

	@Test
	void crcIsXmodemWrittenInCharsFromZero()
	{
		assertEquals("31C3", SynelPunch.getCRC("123456789"));
		// Each hex digit is written as the character '0' plus its value, so C (12) becomes '<',
		// while 3 and 1 stay as they are.
		assertEquals("31<3", SynelPunch.getASCIIFromCRC("31C3"));
		SynelResponse r = new SynelResponse("s0AB?75;".getBytes());
		// The first byte is the reply type and "AB" is its data, and getData returns that data
		// alone.
		assertEquals('s', r.getType());
		assertEquals("AB", new String(r.getData()));
		// A frame starting with byte 21, ASCII NAK, counts as an error.
		assertTrue(new SynelResponse(new byte[] { 21, '0', '1', '2', '3', '4' }).isError());
	}
}
