package zeyt.mw;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import zeyt.cmd.HexToBinary;

/**
 * Static helpers shared by the middleware and the terminal drivers. Byte helpers follow the
 * Win32 macros: little-endian and unsigned. Text conversions use the platform default charset,
 * as the data classes do (see Account.java), except digest(String), which uses UTF-8.
 */
public class MWUtils {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	private MWUtils() {
	}

	// ------------------------------------------------------------------ strings

	/**
	 * True for null, "" and whitespace-only text.
	 */
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Same as isBlank(String) on o.toString(); null is blank.
	 */
	public static boolean isBlank(Object o) {
		return o == null || isBlank(o.toString());
	}

	/**
	 * Null-safe: two nulls are equal.
	 */
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Compares contents; two nulls are equal.
	 */
	public static boolean equals(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	/**
	 * Literal replace-all. Returns null for a null s.
	 */
	public static String replaceString(String s, String find, String repl) {
		if (s == null)
			return null;
		return s.replace(find, repl);
	}

	/**
	 * Each character of delimChars is a delimiter; empty pieces are dropped. Null or "" gives an
	 * empty array.
	 */
	public static String[] splitString(String s, String delimChars) {
		if (s == null || s.length() == 0)
			return new String[0];
		StringTokenizer st = new StringTokenizer(s, delimChars);
		String[] ret = new String[st.countTokens()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = st.nextToken();
		return ret;
	}

	/**
	 * Like splitString, but keeps empty pieces, trailing ones included: "a||b|" gives
	 * {"a","","b",""} and "" gives {""}. Null gives an empty array.
	 */
	public static String[] splitStringWithEmpty(String s, String delimChars) {
		if (s == null)
			return new String[0];
		List<String> ret = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			if (delimChars.indexOf(s.charAt(i)) >= 0) {
				ret.add(s.substring(start, i));
				start = i + 1;
			}
		}
		ret.add(s.substring(start));
		return ret.toArray(new String[ret.size()]);
	}

	public static String joinString(Collection<String> c, String sep) {
		return String.join(sep, c);
	}

	/**
	 * Pads on the left up to len; longer text is never cut. Null is treated as "".
	 */
	public static String leftPad(String s, int len, char c) {
		if (s == null)
			s = "";
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < len; i++)
			sb.append(c);
		return sb.append(s).toString();
	}

	/**
	 * Another name for leftPad.
	 */
	public static String padLeft(String s, int len, char c) {
		return leftPad(s, len, c);
	}

	public static String padLeft(int v, int len, char c) {
		return leftPad(String.valueOf(v), len, c);
	}

	/**
	 * Pads on the right up to len; longer text is never cut. Null is treated as "".
	 */
	public static String rightPad(String s, int len, char c) {
		if (s == null)
			s = "";
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < len)
			sb.append(c);
		return sb.toString();
	}

	/**
	 * "0000091234" gives "91234"; all zeros give ""; null gives null.
	 */
	public static String removePrecedingZeros(String s) {
		if (s == null)
			return null;
		int i = 0;
		while (i < s.length() && s.charAt(i) == '0')
			i++;
		return s.substring(i);
	}

	/**
	 * Keeps printable ASCII (0x20-0x7E) only, since names go into fixed-width device fields.
	 */
	public static String removeInvalidChars(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch >= 0x20 && ch <= 0x7E)
				sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * True for a non-empty string of digits only, of any length (a 10-digit badge passes).
	 */
	public static boolean isInteger(String s) {
		if (s == null || s.length() == 0)
			return false;
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * Random uppercase letters, see MWPreferences.generateRandomString.
	 */
	public static String generateRandomString(int len) {
		return MWPreferences.generateRandomString(len);
	}

	// ------------------------------------------------------------------ parsing

	/**
	 * Trimmed text as an int, or def for null or text that does not parse.
	 */
	public static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static long parseLong(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static float parseFloat(String s, float def) {
		try {
			return Float.parseFloat(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * "1", "true" and "yes" are true; "0", "false" and "no" are false (any case); anything else,
	 * null included, gives def.
	 */
	public static boolean parseBoolean(String s, boolean def) {
		if (s == null)
			return def;
		s = s.trim();
		if (s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes"))
			return true;
		if (s.equals("0") || s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no"))
			return false;
		return def;
	}

	/**
	 * Reads "k=v&k=v" pairs into m. Pieces without kvSep are skipped. Values are not URL-decoded.
	 * The meaning of the last two flags is not documented anywhere; the only caller passes
	 * (true, false). Here bTrim trims keys and values, and bUnused is ignored.
	 */
	public static void toMap(Map<String, String> m, String s, char pairSep, char kvSep, boolean bTrim, boolean bUnused) {
		String[] pairs = splitString(s, String.valueOf(pairSep));
		for (int i = 0; i < pairs.length; i++) {
			int indx = pairs[i].indexOf(kvSep);
			if (indx < 0)
				continue;
			String key = pairs[i].substring(0, indx);
			String val = pairs[i].substring(indx + 1);
			if (bTrim) {
				key = key.trim();
				val = val.trim();
			}
			m.put(key, val);
		}
	}

	/**
	 * Milliseconds since midnight for "14:30", "2:30p", "2:30pm", "12:00a" (0) or "12:00p" (noon).
	 * Returns -1 for anything else, null and "" included. The flag is ignored: every caller passes
	 * true and its meaning is unknown.
	 */
	public static int parseDayTimeInMS(String s, boolean bUnused) {
		if (s == null)
			return -1;
		s = s.trim().toLowerCase();
		int ampm = 0; // 0 = 24-hour, 1 = am, 2 = pm
		if (s.endsWith("am") || s.endsWith("pm")) {
			ampm = s.charAt(s.length() - 2) == 'a' ? 1 : 2;
			s = s.substring(0, s.length() - 2).trim();
		} else if (s.endsWith("a") || s.endsWith("p")) {
			ampm = s.charAt(s.length() - 1) == 'a' ? 1 : 2;
			s = s.substring(0, s.length() - 1).trim();
		}
		int indx = s.indexOf(':');
		if (indx < 1 || indx > 2 || s.length() != indx + 3)
			return -1;
		String sHour = s.substring(0, indx);
		String sMin = s.substring(indx + 1);
		if (!isInteger(sHour) || !isInteger(sMin))
			return -1;
		int hour = Integer.parseInt(sHour);
		int min = Integer.parseInt(sMin);
		if (min > 59)
			return -1;
		if (ampm == 0) {
			if (hour > 23)
				return -1;
		} else {
			if (hour < 1 || hour > 12)
				return -1;
			hour = hour % 12;
			if (ampm == 2)
				hour += 12;
		}
		return (hour * 60 + min) * 60000;
	}

	/**
	 * Inverse of parseDayTimeInMS, in the "h:mm" + 'a'/'p' form: 0 gives "12:00a", 52,200,000
	 * gives "2:30p". Seconds are dropped.
	 */
	public static String format12HoursMS(int ms) {
		int min = (ms / 60000) % 60;
		int hour = (ms / 3600000) % 24;
		int h12 = hour % 12 == 0 ? 12 : hour % 12;
		return h12 + ":" + leftPad(String.valueOf(min), 2, '0') + (hour < 12 ? "a" : "p");
	}

	// ------------------------------------------------------------------ hex

	/**
	 * Two uppercase hex digits per byte, no separators. Null gives null.
	 */
	public static String getHexString(byte[] b) {
		if (b == null)
			return null;
		return getHexString(b, b.length);
	}

	/**
	 * Hex of the first len bytes.
	 */
	public static String getHexString(byte[] b, int len) {
		if (b == null)
			return null;
		StringBuffer sb = new StringBuffer(len * 2);
		for (int i = 0; i < len; i++)
			byteToHex(sb, b[i]);
		return sb.toString();
	}

	public static String getHexString(byte b) {
		StringBuffer sb = new StringBuffer(2);
		byteToHex(sb, b);
		return sb.toString();
	}

	/**
	 * Appends two uppercase hex digits.
	 */
	public static void byteToHex(StringBuffer sb, byte b) {
		sb.append(HEX_DIGITS[(b >> 4) & 0x0F]);
		sb.append(HEX_DIGITS[b & 0x0F]);
	}

	/**
	 * Inverse of getHexString, either case, using HexToBinary.decode. Null, an odd length or a
	 * non-hex character gives null.
	 */
	public static byte[] getHexByteArray(String hex) {
		if (hex == null)
			return null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(hex.length() / 2);
		try {
			HexToBinary.decode(new StringReader(hex), baos);
		} catch (IOException e) {
			return null;
		}
		return baos.toByteArray();
	}

	/**
	 * Decodes hex to bytes, then to text in the platform charset. Null for bad hex.
	 */
	public static String hexToString(String hex) {
		byte[] b = getHexByteArray(hex);
		return b == null ? null : new String(b);
	}

	// ------------------------------------------------------------------ bytes and bits

	/**
	 * Unsigned 16-bit little-endian value: MAKEINT((byte)0xd0,(byte)0x07) is 2000.
	 */
	public static int MAKEINT(byte lo, byte hi) {
		return (lo & 0xFF) | ((hi & 0xFF) << 8);
	}

	/**
	 * Unsigned 32-bit value from two 16-bit words.
	 */
	public static long MAKELONG(int loWord, int hiWord) {
		return (loWord & 0xFFFFL) | ((long) (hiWord & 0xFFFF) << 16);
	}

	/**
	 * The low 16 bits of v as 2 bytes, low byte first.
	 */
	public static byte[] GETINT(int v) {
		byte[] b = new byte[2];
		GETINT(b, 0, v);
		return b;
	}

	/**
	 * Writes the low 16 bits of v into dst at off, low byte first.
	 */
	public static void GETINT(byte[] dst, int off, int v) {
		dst[off] = (byte) v;
		dst[off + 1] = (byte) (v >> 8);
	}

	/**
	 * The low 32 bits of v as 4 bytes, low byte first.
	 */
	public static byte[] GETLONG(long v) {
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++)
			b[i] = (byte) (v >> (8 * i));
		return b;
	}

	/**
	 * Unsigned little-endian value of len bytes (up to 8) starting at off.
	 */
	public static long convertToLong(byte[] b, int off, int len) {
		long ret = 0;
		for (int i = len - 1; i >= 0; i--)
			ret = (ret << 8) | (b[off + i] & 0xFF);
		return ret;
	}

	/**
	 * Text of len bytes at off in the platform charset, stopping at the first zero byte. Never
	 * null.
	 */
	public static String MAKESTRING(byte[] b, int off, int len) {
		int n = 0;
		while (n < len && b[off + n] != 0)
			n++;
		return new String(b, off, n);
	}

	/**
	 * Bit 0 is the least significant.
	 */
	public static boolean isBitSet(int v, int bit) {
		return ((v >> bit) & 1) != 0;
	}

	public static int setBit(int v, int bit, boolean on) {
		return on ? v | (1 << bit) : v & ~(1 << bit);
	}

	// ------------------------------------------------------------------ digest

	/**
	 * MD5 of the UTF-8 bytes, as 32 lowercase hex digits. The server (and any stand-in for it)
	 * must use the same algorithm, charset and case: account passwords and the delivery "Digest"
	 * field are compared with its values.
	 */
	public static String digest(String s) {
		return digest(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * MD5 as 32 lowercase hex digits. Null counts as no bytes.
	 */
	public static String digest(byte[] b) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			if (b != null)
				md.update(b);
			return getHexString(md.digest()).toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * MD5 of the file bytes as 32 lowercase hex digits. A missing or unreadable file gives the
	 * digest of no bytes, never null.
	 */
	public static String digest(File f) {
		return digest(getBytes(f));
	}

	// ------------------------------------------------------------------ files and streams

	/**
	 * The whole file, or null if it cannot be read.
	 */
	public static byte[] getBytes(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads the stream to its end as text in the platform charset. Does not close it.
	 */
	public static String toString(InputStream in) throws IOException {
		return new String(in.readAllBytes());
	}

	/**
	 * Copies in to its end, then closes out (callers pass an inline FileOutputStream). in is left
	 * open. Returns the number of bytes copied.
	 */
	public static int move(InputStream in, OutputStream out, int bufSize) throws IOException {
		int total = 0;
		try {
			byte[] buf = new byte[bufSize];
			int n;
			while ((n = in.read(buf)) >= 0) {
				out.write(buf, 0, n);
				total += n;
			}
		} finally {
			out.close();
		}
		return total;
	}

	/**
	 * Moves or renames src to dst, replacing dst, across file systems too.
	 */
	public static void moveFile(File src, File dst) throws IOException {
		Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Copies src to dst, replacing an existing dst when bOverwrite is set. Returns false on any
	 * failure.
	 */
	public static boolean copyFile(File src, File dst, boolean bOverwrite) {
		try {
			if (bOverwrite)
				Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
			else
				Files.copy(src.toPath(), dst.toPath());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Adds f to zos as one entry named f.getName().
	 */
	public static void zipFile(File f, ZipOutputStream zos) throws IOException {
		zos.putNextEntry(new ZipEntry(f.getName()));
		InputStream in = new FileInputStream(f);
		try {
			in.transferTo(zos);
		} finally {
			in.close();
		}
		zos.closeEntry();
	}

	/**
	 * Writes zip with one entry, entryName, holding the header bytes (if headIn is not null)
	 * followed by the data bytes. Neither input stream is closed.
	 */
	public static void createZip(File zip, InputStream headIn, InputStream in, String entryName) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zip.toPath()));
		try {
			zos.putNextEntry(new ZipEntry(entryName));
			if (headIn != null)
				headIn.transferTo(zos);
			in.transferTo(zos);
			zos.closeEntry();
		} finally {
			zos.close();
		}
	}

	/**
	 * Housekeeping after an upload from dir. The rule for which old "millis_name" copies to
	 * remove is not known, so this deletes nothing.
	 */
	public static void cleanupFiles(File dir, String name) {
	}

	// ------------------------------------------------------------------ network

	/**
	 * Dotted IPv4 to an unsigned 32-bit value, or -1 if s is not four numbers 0-255.
	 */
	public static long parseIP(String s) {
		if (s == null)
			return -1;
		String[] parts = splitStringWithEmpty(s.trim(), ".");
		if (parts.length != 4)
			return -1;
		long ret = 0;
		for (int i = 0; i < 4; i++) {
			if (!isInteger(parts[i]) || parts[i].length() > 3)
				return -1;
			int v = Integer.parseInt(parts[i]);
			if (v > 255)
				return -1;
			ret = (ret << 8) | v;
		}
		return ret;
	}

	/**
	 * Inverse of parseIP.
	 */
	public static String longIPtoString(long ip) {
		return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
	}

	/**
	 * IPv4 addresses of all local interfaces, loopback included. Empty if they cannot be listed.
	 */
	public static List<String> getNetworkIPs() {
		List<String> ret = new ArrayList<String>();
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				Enumeration<InetAddress> addrs = nis.nextElement().getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress addr = addrs.nextElement();
					if (addr instanceof Inet4Address)
						ret.add(addr.getHostAddress());
				}
			}
		} catch (SocketException e) {
		}
		return ret;
	}
}
