/*
 * Static helpers for null-safe equality, hashing and ordering, most of which pass straight to the
 * JDK or to MWUtils.
 */
package zeyt.util;

import java.util.Arrays;
import java.util.Objects;

import zeyt.mw.MWUtils;

/**
 * Null-safe equals, hash and compare helpers.
 */
public class Util {

	private Util() {
	}

	public static Integer primToObj(int i) {
		return Integer.valueOf(i);
	}

	public static boolean equals(String a, String b) {
		return MWUtils.equals(a, b);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		// Two nulls are equal, and a null a never equals a string; a null b with a string a gives
		// false through String.equalsIgnoreCase.
		if (a == null)
			return b == null;
		return a.equalsIgnoreCase(b);
	}

	public static int hashCode(long l) {
		return Long.hashCode(l);
	}

	public static int hashCode(Object o) {
		return Objects.hashCode(o);
	}

	/**
	 * Arrays.hashCode depends on order, so (1, 2) and (2, 1) hash differently, and a null array
	 * gives 0.
	 */
	public static int hashCode(int... values) {
		return Arrays.hashCode(values);
	}

	public static int compare(int a, int b) {
		return Integer.compare(a, b);
	}

	public static int compare(long a, long b) {
		return Long.compare(a, b);
	}

	public static int compare(boolean a, boolean b) {
		return Boolean.compare(a, b);
	}

	/**
	 * Natural (case-sensitive) order; null sorts before any string.
	 */
	public static int compare(String a, String b) {
		// compare(null, "x") is -1 and compare("x", null) is 1; between two strings, compare("B",
		// "a") is negative because upper case sorts first.
		if (a == null)
			return b == null ? 0 : -1;
		if (b == null)
			return 1;
		return a.compareTo(b);
	}
}
