package zeyt.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * An entry of an open zip file, named by its path in the zip.
 */
public class ZipEntryDataSource implements DataSource {

	protected ZipFile zipFile;
	protected ZipEntry entry;

	public ZipEntryDataSource(ZipFile zipFile, ZipEntry entry) {
		this.zipFile = zipFile;
		this.entry = entry;
	}

	public String getName() {
		return entry.getName();
	}

	public InputStream getInputStream() throws IOException {
		return zipFile.getInputStream(entry);
	}

	/**
	 * An entry is not removed from its zip; always false.
	 */
	public boolean delete() {
		return false;
	}
}
