package zeyt.util;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Text encoders, used as Encoder.URL.encode(s) and Encoder.JScriptText.encode(out, s).
 */
public class Encoder {

	private Encoder() {
	}

	/**
	 * application/x-www-form-urlencoded coding in UTF-8.
	 */
	public static class URL {

		private URL() {
		}

		/**
		 * "" for null.
		 */
		public static String encode(String s) {
			if (s == null)
				return "";
			return URLEncoder.encode(s, StandardCharsets.UTF_8);
		}

		/**
		 * null for null.
		 */
		public static String decode(String s) {
			if (s == null)
				return null;
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		}
	}

	/**
	 * Text for the inside of a single-quoted JavaScript string literal in an HTML script block.
	 */
	public static class JScriptText {

		private JScriptText() {
		}

		/**
		 * Writes s with backslash, quotes, line breaks and other control characters escaped, and
		 * '<' and '>' as \\u003C and \\u003E so that the text cannot end the script element.
		 * Nothing is written for null.
		 */
		public static void encode(PrintWriter out, String s) {
			if (s == null)
				return;
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				switch (c) {
				case '\\':
					out.print("\\\\");
					break;
				case '\'':
					out.print("\\'");
					break;
				case '"':
					out.print("\\\"");
					break;
				case '\r':
					out.print("\\r");
					break;
				case '\n':
					out.print("\\n");
					break;
				case '\t':
					out.print("\\t");
					break;
				default:
					if (c < ' ' || c == '<' || c == '>' || c == '\u2028' || c == '\u2029')
						out.print(String.format("\\u%04X", (int) c));
					else
						out.print(c);
				}
			}
		}
	}
}
