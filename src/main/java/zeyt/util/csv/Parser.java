package zeyt.util.csv;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A reader of tabular files that returns one row at a time.
 */
public interface Parser {

	void init(File file);

	/**
	 * The next row, or null after the last one.
	 */
	String[] getLine() throws IOException;

	List<String> getErrors();

	boolean hasErrors();
}
