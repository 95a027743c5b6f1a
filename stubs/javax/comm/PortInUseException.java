// Stand-in for javax.comm (Java Communications API), which no registry serves: thrown by this folder's
// serial port over the operating system's serial device files.
package javax.comm;

public class PortInUseException extends Exception
{
	public PortInUseException(String msg)
	{
		super(msg);
	}
}
