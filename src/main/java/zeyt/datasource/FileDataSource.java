/*
 * Serves a local file's bytes under a delivery name that need not match the file's own name, and
 * removes that local file once delivery is done.
 */
package zeyt.datasource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A local file delivered under another name.
 */
public class FileDataSource implements DataSource {

	protected File file;
	protected String name;

	public FileDataSource(File file, String name) {
		this.file = file;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}

	/**
	 * Deletes the local file.
	 */
	public boolean delete() {
		// Returns false when the file could not be removed, as File.delete reports.
		return file.delete();
	}
}
