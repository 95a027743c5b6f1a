/*
 * Makes a TranzTerminal play a terminal calling in over a pty pair into device 50, and checks what
 * the server receives and what the terminal is sent back. Setup starts the terminal on the device
 * end before the program starts. It writes a company badge list and the settings for serial SER1,
 * then waits until the employee lists are requested and those settings are loaded. Each test then
 * makes one call through terminal.call and inspects the lines returned, plus frame helpers checked
 * directly on a Tranz330 object.
 */
package zeyt.mw.terms.tranz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zeyt.mw.MWTestSupport.*;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import serialsim.PtyPair;
import serialsim.TranzTerminal;

/**
 * Tranz 330 calls through the modem-and-terminal stand-in on a pty pair.
 */
public class Tranz330Test
{
	static PtyPair line;
	static TranzTerminal terminal;

	@BeforeAll
	static void startProgram() throws Exception
	{
		// The program uses the mwEnd of the pair and the terminal takes the deviceEnd, so each
		// sees the other's writes.
		line = new PtyPair("tranz");
		terminal = new TranzTerminal(line.deviceEnd, null);
		start(data -> {
			addDevice(data, 50, 11, "Tranz", "TRANZ330_COM", line.mwEnd);
			// 12345 has five digits, and the badge list sent to the terminal leaves it out.
			writeProps(new File(data, "companies/1.properties"), "Name", "Demo Company", "AllBadges", "1001|1002|12345");
			// These values come back in the call: DialTimeFrom1 as '0100' and MsgInvalidBadge as
			// 'BAD BADGE'.
			writeProps(new File(data, "tranz/1.SER1.properties"), "TimeZone", "US/Eastern", "DialTimeFrom1", "0100", "DialTimeTo1", "0200",
					"Phone", "5551234", "MsgInvalidBadge", "BAD BADGE", "MsgInKeyPrompt", "IN", "MsgOutKeyPrompt", "OUT",
					"MsgSwipeOK", "OK", "MsgInvalidKeyPressed", "BAD KEY", "MsgSelectInOut", "IN/OUT");
		});
		// the employee lists are asked for at the start
		waitForReceived("GET_TRANZ330_COMPANY_ACCOUNTS_NEW", 20000);
		// Calls made before these settings load would find no entry for company 1 and serial SER1.
		waitFor("terminal settings", 20000, () -> mw.getTranzDevInfos().getTranzDevInfo("1", "SER1") != null);
	}

	@AfterAll
	static void stop()
	{
		terminal.close();
		line.close();
	}

	@Test
	void callSendsPunchesAndProgramsTheTerminal() throws Exception
	{
		List<String> got = terminal.call(Arrays.asList("HEAD|SER1|1|US/Eastern|OLD|V2|OLD|5551234", "PUNCH|1|1001-1-0-1-1217080000",
				"~PUNCH|1|1002-2-0-1-1217170000"));
		// Exactly one NAK is expected during this call, yet both punches are counted as processed.
		assertEquals(1, terminal.naksReceived);
		waitFor("call reported", 10000, () -> received().matches("(?s).*TRANZ330_DISCONNECTED[^\n]*NumPunchesProcessed=2.*"));
		String r = received();
		assertTrue(r.matches("(?s).*TRANZ330_CONNECTED[^\n]*TranzSerial=SER1.*"), r);
		assertTrue(r.matches("(?s).* DATA [^\n]*BadgeId=1001.* DATA [^\n]*BadgeId=1002.*"), r);

		// clock first, then the batches, dial window, badge list (5-digit badges left out) and prompts
		assertTrue(got.get(0).matches("XB4\\.4GR'\\d{13}'J1"), got.toString());
		assertTrue(got.contains("X*L241 *D0") && got.contains("X*L243 *D0"), got.toString());
		assertTrue(got.contains("XB.4GR'0100'U124"), got.toString());
		// Badges 1001 and 1002 are each sent in their own quoted field, and 12345 is absent.
		assertTrue(got.contains("X*L243B.4GR'1001'+GB.4GR'1002'+G"), got.toString());
		assertTrue(got.contains("XB.4GR'BAD BADGE'U320"), got.toString());
		// The final line the terminal receives ends with U126.
		assertTrue(got.get(got.size() - 1).endsWith("U126"), got.toString());
	}

	@Test
	void uploadCallGetsTheApplication() throws Exception
	{
		List<String> got = terminal.call(Arrays.asList("VFI.SER1,TRANZ-330"));
		assertEquals("*MDOWNLOADING..", got.get(0));
		assertEquals("001WEBAPPS PLACEHOLDER APPLICATION", got.get(1));
		assertTrue(got.contains("1005551234") && got.contains("120SER1"), got.toString());
		assertEquals("*S", got.get(got.size() - 1));
	}

	@Test
	void frameChecks() throws Exception
	{
		// CRC-16 of the upload frames: the published check value for "123456789"
		long crc = 0;
		for (byte b : "123456789".getBytes())
			crc = Tranz330.CRC16m(b, crc);
		assertEquals(0xFEE8, crc);

		// a data frame's LRC covers the text and ETX; an upload frame's CRC is checked from DATA
		Tranz330 t = new Tranz330();
		// The frame is STX, text ABC, ETX and two CRC bytes that are filled in below.
		byte[] f = { 2, 'A', 'B', 'C', 3, 0, 0 };
		// LRC from index 0 to 4 skips the STX, so only A, B, C and ETX are XORed.
		assertEquals(0x41 ^ 0x42 ^ 0x43 ^ 3, t.LRC(f, 0, 4));
		long c = 0;
		// The CRC runs over indices 1 to 4, text plus ETX, and is stored high byte first in bytes
		// 5 and 6.
		for (int i = 1; i <= 4; i++)
			c = Tranz330.CRC16m(f[i], c);
		f[5] = (byte) (c >> 8);
		f[6] = (byte) c;
		// chkCRC is given t.DATA, so the frame is copied there first.
		System.arraycopy(f, 0, t.DATA, 0, f.length);
		assertTrue(t.chkCRC(t.DATA, 0, 4));
		// Changing one bit of the stored CRC makes the check fail.
		t.DATA[6] ^= 1;
		assertFalse(t.chkCRC(t.DATA, 0, 4));
	}
}
