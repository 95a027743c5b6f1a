/*
 * Checks the static helpers of MWUtils one at a time: splitting and padding of strings, packing of
 * little-endian bytes, parsing and formatting of times of day, hex conversion, zip creation and
 * MD5 digests. Each test feeds fixed inputs and compares exact outputs. Only the zip and digest
 * tests touch disk, and they write into the JUnit temporary folder held in tmp.
 */
package zeyt.mw;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MWUtilsTest {

	/**
	 * JUnit creates a fresh folder for each test and deletes it afterward, so the files written
	 * here never clash across runs.
	 */
	@TempDir
	File tmp;

	@Test
	public void splitTreatsDelimitersAsCharacterSet() {
		// Runs of delimiters, and leading or trailing ones, give no empty pieces: ",a;;b| c,"
		// splits on each of the four characters and keeps only a, b and c.
		assertArrayEquals(new String[] {"a", "b", "c"}, MWUtils.splitString(",a;;b| c,", ",;| "));
		// Null input and empty input both give an empty array, never null.
		assertArrayEquals(new String[0], MWUtils.splitString(null, ","));
		assertArrayEquals(new String[0], MWUtils.splitString("", ","));
		// Empty pieces are kept, trailing ones included (SST reads a fixed number of fields).
		assertArrayEquals(new String[] {"ip", "", "x", ""}, MWUtils.splitStringWithEmpty("ip||x|", "|"));
		// The delimiter is a character set here too, so "\r" and "\n" each end a piece, and the
		// empty string between them is kept.
		assertArrayEquals(new String[] {"a", "", "b"}, MWUtils.splitStringWithEmpty("a\r\nb", "\r\n"));
	}

	@Test
	public void padsNeverTruncate() {
		// leftPad and padLeft agree; padLeft also takes an int, so 42 padded with zeros to width 5
		// gives "00042".
		assertEquals("00042", MWUtils.leftPad("42", 5, '0'));
		assertEquals("00042", MWUtils.padLeft(42, 5, '0'));
		// Input longer than the width comes back whole.
		assertEquals("1234567890", MWUtils.padLeft("1234567890", 4, '0'));
		assertEquals("ab  ", MWUtils.rightPad("ab", 4, ' '));
		assertEquals("abcdef", MWUtils.rightPad("abcdef", 4, ' '));
		// Null is padded as if it were empty.
		assertEquals("   ", MWUtils.rightPad(null, 3, ' '));
	}

	@Test
	public void bytesAreLittleEndianAndUnsigned() {
		// The low byte comes first: 0x07 * 256 + 0xd0 = 1792 + 208 = 2000.
		assertEquals(2000, MWUtils.MAKEINT((byte) 0xd0, (byte) 0x07));
		// Bytes are read unsigned, so two 0xff give 65535, not -1.
		assertEquals(0xFFFF, MWUtils.MAKEINT((byte) 0xff, (byte) 0xff));
		assertArrayEquals(new byte[] {(byte) 0xd0, 0x07}, MWUtils.GETINT(2000));
		byte[] dst = new byte[4];
		// This overload writes two bytes at the given offset and leaves the rest of the array
		// untouched.
		MWUtils.GETINT(dst, 1, 0xABCD);
		assertArrayEquals(new byte[] {0, (byte) 0xCD, (byte) 0xAB, 0}, dst);

		byte[] four = MWUtils.GETLONG(0xF1020304L);
		assertArrayEquals(new byte[] {0x04, 0x03, 0x02, (byte) 0xF1}, four);
		// MAKELONG joins the low 16 bits (0x0304) with the high 16 bits (0xF102), and the result
		// stays positive above 2^31, which an int could not hold.
		assertEquals(0xF1020304L, MWUtils.MAKELONG(MWUtils.MAKEINT(four[0], four[1]), MWUtils.MAKEINT(four[2], four[3])));
		assertEquals(0xF1020304L, MWUtils.convertToLong(four, 0, 4));
		// Two bytes from offset 1, 0x03 then 0x02, read low byte first, give 0x0203.
		assertEquals(0x0203L, MWUtils.convertToLong(four, 1, 2));

		byte[] field = {'x', 'B', 'o', 'b', 0, 'z', 'z'};
		// Reading stops at the zero byte, so the trailing "zz" never appears.
		assertEquals("Bob", MWUtils.MAKESTRING(field, 1, 6));
		assertEquals("Bo", MWUtils.MAKESTRING(field, 1, 2));
	}

	@Test
	public void dayTimeParsesAndRoundTrips() {
		// 14 h * 3,600,000 + 30 min * 60,000 = 52,200,000 ms.
		assertEquals(52200000, MWUtils.parseDayTimeInMS("14:30", true));
		// In 12-hour form, 12a is midnight and 12p is noon.
		assertEquals(0, MWUtils.parseDayTimeInMS("12:00a", true));
		assertEquals(12 * 3600000, MWUtils.parseDayTimeInMS("12:00p", true));
		assertEquals(52200000, MWUtils.parseDayTimeInMS("2:30pm", true));
		assertEquals(23 * 3600000 + 59 * 60000, MWUtils.parseDayTimeInMS("11:59p", true));
		// Each rejected input returns a negative value: an hour over 23, a minute over 59, 13 or 0
		// with a suffix, a one-digit minute and a missing minute part.
		String[] bad = {null, "", "abc", "25:00", "10:60", "13:00p", "0:30a", "1:5", "12"};
		for (int i = 0; i < bad.length; i++)
			assertTrue(MWUtils.parseDayTimeInMS(bad[i], true) < 0, "should be invalid: " + bad[i]);
		// Stepping by 7 minutes covers 206 times of day, and each must come back unchanged after
		// formatting and parsing.
		for (int ms = 0; ms < 24 * 3600000; ms += 7 * 60000) {
			String s = MWUtils.format12HoursMS(ms);
			assertEquals(ms, MWUtils.parseDayTimeInMS(s, true), s);
		}
		assertEquals("12:00a", MWUtils.format12HoursMS(0));
		assertEquals("11:59p", MWUtils.format12HoursMS(23 * 3600000 + 59 * 60000));
	}

	@Test
	public void hexRoundTrips() {
		byte[] b = {0, 1, (byte) 0x7f, (byte) 0x80, (byte) 0xab, (byte) 0xff};
		// Output is uppercase, with two digits per byte and the leading zero kept.
		assertEquals("00017F80ABFF", MWUtils.getHexString(b));
		assertEquals("0F", MWUtils.getHexString((byte) 0x0f));
		assertArrayEquals(b, MWUtils.getHexByteArray("00017F80ABFF"));
		// Parsing accepts either case.
		assertArrayEquals(b, MWUtils.getHexByteArray("00017f80abff"));
		assertNull(MWUtils.getHexByteArray(null));
	}

	@Test
	public void createZipHoldsHeaderThenData() throws Exception {
		File zip = new File(tmp, "u.zip");
		// The header stream and the data stream go into one entry, in that order, with nothing
		// between them.
		MWUtils.createZip(zip, new ByteArrayInputStream("H\n".getBytes()), new ByteArrayInputStream("data".getBytes()), "punches.csv");
		ZipFile zf = new ZipFile(zip);
		try {
			ZipEntry ze = zf.getEntry("punches.csv");
			assertEquals("H\ndata", MWUtils.toString(zf.getInputStream(ze)));
			assertEquals(1, zf.size());
		} finally {
			zf.close();
		}
	}

	@Test
	public void digestIsMd5HexForStringBytesAndFile() throws Exception {
		File f = new File(tmp, "abc.txt");
		Files.write(f.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
		String md5 = "900150983cd24fb0d6963f7d28e17f72";
		// The result is the MD5 sum as lowercase hex, and it is the same whether the input is a
		// String, bytes or a file.
		assertEquals(md5, MWUtils.digest("abc"));
		assertEquals(md5, MWUtils.digest("abc".getBytes(StandardCharsets.UTF_8)));
		assertEquals(md5, MWUtils.digest(f));
		// A missing file gives the digest of no bytes, not null.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", MWUtils.digest(new File(tmp, "missing")));
		// Non-ASCII text is hashed as UTF-8.
		assertEquals(MWUtils.digest("\u00e9".getBytes(StandardCharsets.UTF_8)), MWUtils.digest("\u00e9"));
	}
}
