package zeyt.mw;

/**
 * Base64 for the "Proxy-Authorization: Basic" header value.
 */
public class Base64 {

	private Base64() {
	}

	/**
	 * Standard Base64 (RFC 4648 alphabet, with padding) on one line, with no line breaks.
	 */
	public static String byteArrayToBase64(byte[] b) {
		return java.util.Base64.getEncoder().encodeToString(b);
	}
}
