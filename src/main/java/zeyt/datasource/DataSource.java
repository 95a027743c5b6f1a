package zeyt.datasource;

import java.io.IOException;
import java.io.InputStream;

/**
 * Named content to upload or save.
 */
public interface DataSource {

	/**
	 * The target file name (may contain '/').
	 */
	String getName();

	/**
	 * A new stream over the content; the caller closes it.
	 */
	InputStream getInputStream() throws IOException;

	/**
	 * Deletes the source after delivery; true on success.
	 */
	boolean delete();
}
