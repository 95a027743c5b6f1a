/*
 * Checks the RSI byte-level helpers without a reader: a CRC over a known input, decimal ids packed
 * into fixed-width BCD and back, reply frames built by HandPunchSim.frame and parsed by
 * RSIResponse, a user record written and read back, and a data-log punch saved to a terminal file
 * and reloaded. Each test builds its bytes in memory and calls parseData on the RSIResponse before
 * a typed reader such as RSIUserDataBank or RSIResponseDataLog wraps it.
 */
package zeyt.mw.terms.rsi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import terminals.HandPunchSim;

/**
 * The rules the RSI drivers rest on: the CRC, packed BCD ids, the reply frame parser (CRC check,
 * two-byte length), the 16-byte user record and a punch saved for delivery after a restart.
 */
public class RSIPunchTest
{
	@Test
	void crcAndBcd()
	{
		// CRC-16 (reflected 0x8005, start 0) check value
		assertEquals(0xBB3D, RSIPunch.getCRC("123456789".getBytes(), 9, 0));
		// Two digits go in each byte, right-aligned in the width asked for: five bytes hold ten
		// digits, so "1001" becomes 0000001001, stored as 00 00 00 10 01.
		assertArrayEquals(new byte[] { 0, 0, 0, 0x10, 0x01 }, RSIPunch.PACK_NUM("1001", 5));
		// UNPACK_NUM returns every digit of the width, leading zeros kept, so a round trip widens
		// "1001" to ten characters.
		assertEquals("0000001001", RSIPunch.UNPACK_NUM(RSIPunch.PACK_NUM("1001", 5), 5));
		// too long: the rightmost digits are kept
		assertEquals("2345", RSIPunch.UNPACK_NUM(RSIPunch.PACK_NUM("12345", 2), 2));
	}

	@Test
	void replyFramesAreCheckedAndTwoByteLengthsRead() throws Exception
	{
		// 4096 does not fit in one byte, so this frame only parses if the length is read from two
		// bytes.
		byte[] bank = new byte[4096];
		// One non-zero byte is enough for the bank to count as not empty.
		bank[0] = 0x12;
		RSIResponse r = new RSIResponse(HandPunchSim.frame((byte) 54, bank), 4096);
		r.parseData();
		assertFalse(r.isError());
		assertEquals(54, r.getType());
		assertFalse(new RSIUserDataBank(r).isEmpty());

		byte[] f = HandPunchSim.frame((byte) 83, new byte[67]);
		// Flipping one bit after the frame is built makes the carried CRC disagree, and parseData
		// then reports an error rather than throwing.
		f[10] ^= 1;
		r = new RSIResponse(f, 67);
		r.parseData();
		assertTrue(r.isError());
	}

	@Test
	void userRecordReadsBackAsWritten() throws Exception
	{
		RSIUserRecord ur = new RSIUserRecord();
		ur.setEmployeeId("1001");
		ur.setTemplate(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 });
		ur.setAuthorityLevel(3);
		ur.setRejectThreshold(50);
		ur.setTimeZone(2);
		// Sixteen is the record length the response is parsed with, matching the size of the
		// record that getData returns.
		RSIResponse r = new RSIResponse(HandPunchSim.frame((byte) 0x55, ur.getData()), 16);
		r.parseData();
		RSIUserRecord back = new RSIResponseUserRecord(r).getUserRecord();
		// The id was packed to ten digits, so it comes back zero-padded.
		assertEquals("0000001001", back.getEmployeeId());
		assertArrayEquals(ur.getTemplate(), back.getTemplate());
		assertEquals(3, back.getAuthorityLevel());
		assertEquals(50, back.getRejectThreshold());
		assertEquals(2, back.getTimeZone());
	}

	@Test
	void savedPunchReloadsWithItsRecord() throws Exception
	{
		byte[] e = new byte[RSIPunch.LEN_DATA_LOG];
		// The flag goes in byte 7, and the packed five-byte id goes in bytes 8 to 12.
		e[7] = RSIResponseDataLog.RSI_DLF_IDENTITY_VERIFIED;
		System.arraycopy(RSIPunch.PACK_NUM("1001", 5), 0, e, 8, 5);
		RSIResponse r = new RSIResponse(HandPunchSim.frame(RSIPunch.CMD_DATA_LOG, e), RSIPunch.LEN_DATA_LOG);
		r.parseData();
		new MessageDataLog(null, new RSIResponseDataLog(r)).saveToTerminalFile(990);
		MessageDataLog m = MessageDataLog.loadFromTerminalFile(null, 990);
		// The file is deleted before the assertion, so a failing check still leaves no file 990
		// for the next run.
		m.deleteTerminalFile(990);
		assertEquals("0000001001", m.getDataLog().getEmployeeId());
	}
}
