package zeyt.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;

import zeyt.mw.MWUtils;

/**
 * Stream and file helpers.
 */
public class BasicInOutUtil {

	private BasicInOutUtil() {
	}

	/**
	 * Copies in to out until the end of in and returns the number of bytes copied. As in
	 * MWUtils.move, out is closed and in is left open.
	 */
	public static int move(InputStream in, OutputStream out, int bufSize) throws IOException {
		return MWUtils.move(in, out, bufSize);
	}

	/**
	 * Closes c, ignoring null and any IOException.
	 */
	public static void close(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException ignored) {
		}
	}

	/**
	 * The whole file as text in the platform charset, the one FileWriter writes.
	 */
	public static String toString(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), Charset.defaultCharset());
	}
}
