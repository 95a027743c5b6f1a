/*
 * Checks three utilities. InsertionOrderProperties must store keys in the order they were put.
 * Encoder.URL must form-encode text and decode it back. Encoder.JScriptText must escape text for
 * use inside a script string.
 */
package zeyt.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class UtilTest {

	@Test
	public void insertionOrderPropertiesStoresInInsertionOrder() throws Exception {
		Map<String, String> m = new LinkedHashMap<String, String>();
		// The keys are out of alphabetical order, so output in sorted order would fail the check.
		String[] keys = { "Zeta", "Alpha", "Mid", "Beta", "Omega", "Ant" };
		for (int i = 0; i < keys.length; i++)
			m.put(keys[i], "v" + i);
		InsertionOrderProperties p = new InsertionOrderProperties();
		p.putAll(m);
		// Replacing an existing key keeps its place, so Alpha stays second, now with the new
		// value.
		p.setProperty("Alpha", "changed");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p.store(out, "Last Good Configuration");

		StringBuilder body = new StringBuilder();
		// Properties.store writes comment lines for the header and a timestamp, and these are
		// dropped. The split accepts either line ending.
		for (String line : new String(out.toByteArray(), StandardCharsets.ISO_8859_1).split("\r?\n"))
			if (!line.startsWith("#"))
				body.append(line).append('\n');
		assertEquals("Zeta=v0\nAlpha=changed\nMid=v2\nBeta=v3\nOmega=v4\nAnt=v5\n", body.toString());
	}

	@Test
	public void urlEncodeRoundTrip() {
		String s = "a b&c=d/\u00e9\u20ac+%";
		String enc = Encoder.URL.encode(s);
		// A space becomes +. The é becomes its two UTF-8 bytes %C3%A9 and the € its three bytes
		// %E2%82%AC. The literal + and % are escaped as %2B and %25.
		assertEquals("a+b%26c%3Dd%2F%C3%A9%E2%82%AC%2B%25", enc);
		assertEquals(s, Encoder.URL.decode(enc));
	}

	@Test
	public void jscriptTextEscapesQuotesAndBackslash() {
		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);
		Encoder.JScriptText.encode(out, "it's C:\\x \"q\"\n</script>");
		out.flush();
		assertEquals("it\\'s C:\\\\x \\\"q\\\"\\n\\u003C/script\\u003E", sw.toString());
	}
}
