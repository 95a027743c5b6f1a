package zeyt.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import zeyt.mw.MWUtils;

/**
 * String helpers of the zeyt.util classes. The members that MWUtils also has delegate to it, so
 * both give the same results.
 */
public class StringUtils {

	private StringUtils() {
	}

	public static boolean isBlank(String s) {
		return MWUtils.isBlank(s);
	}

	public static String getHexString(byte[] b) {
		return MWUtils.getHexString(b);
	}

	public static String getHexString(byte b) {
		return MWUtils.getHexString(b);
	}

	public static byte[] getHexByteArray(String hex) {
		return MWUtils.getHexByteArray(hex);
	}

	public static String replaceString(String s, String find, String repl) {
		return MWUtils.replaceString(s, find, repl);
	}

	public static String[] splitStringWithEmpty(String s, String delims) {
		return MWUtils.splitStringWithEmpty(s, delims);
	}

	public static long parseLong(String s, long def) {
		return MWUtils.parseLong(s, def);
	}

	public static String generateRandomString(int len) {
		return MWUtils.generateRandomString(len);
	}

	/**
	 * s without leading and trailing spaces and ASCII control characters; def when s is null.
	 */
	public static String asciitrim(String s, String def) {
		if (s == null)
			return def;
		return s.trim();
	}

	/**
	 * Body of an HTTP GET on url, read as UTF-8. Returns null when the request fails.
	 */
	public static String loadStringFromURL(String url) {
		InputStream in = null;
		try {
			in = new URL(url).openStream();
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		} finally {
			BasicInOutUtil.close(in);
		}
	}
}
