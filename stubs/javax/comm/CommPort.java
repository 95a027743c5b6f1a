// Stand-in for javax.comm (Java Communications API): an open communications port.
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CommPort
{
	public abstract InputStream getInputStream() throws IOException;

	public abstract OutputStream getOutputStream() throws IOException;

	/** After this, read(byte[]) waits at most ms for data and returns 0 when none came. */
	public abstract void enableReceiveTimeout(int ms) throws UnsupportedCommOperationException;

	public abstract void close();
}
