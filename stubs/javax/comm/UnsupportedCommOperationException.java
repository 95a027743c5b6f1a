// Stand-in for javax.comm (Java Communications API), which no registry serves: thrown by this folder's
// serial port over the operating system's serial device files.
package javax.comm;

public class UnsupportedCommOperationException extends Exception
{
	public UnsupportedCommOperationException(String msg)
	{
		super(msg);
	}
}
