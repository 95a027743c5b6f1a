// Stand-in for javax.comm (Java Communications API) over the operating system's serial device files:
// a port name is a device path (/dev/ttyS0, /dev/ttyUSB0, /dev/pts/3, a socat pty link, ...).
package javax.comm;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.Enumeration;

public class CommPortIdentifier
{
	private static final Set<String> OPEN = new HashSet<String>();

	private final String name;

	private CommPortIdentifier(String name)
	{
		this.name = name;
	}

	/** The serial device files present: /dev/ttyS*, /dev/ttyUSB*, /dev/ttyACM* and the pty slaves /dev/pts/N. */
	public static Enumeration<CommPortIdentifier> getPortIdentifiers()
	{
		Vector<CommPortIdentifier> v = new Vector<CommPortIdentifier>();
		String[] dev = new File("/dev").list();
		if (dev != null)
		{
			Arrays.sort(dev);
			for (String n : dev)
				if (n.matches("tty(S|USB|ACM)\\d+"))
					v.add(new CommPortIdentifier("/dev/" + n));
		}
		String[] pts = new File("/dev/pts").list();
		if (pts != null)
		{
			Arrays.sort(pts);
			for (String n : pts)
				if (n.matches("\\d+"))
					v.add(new CommPortIdentifier("/dev/pts/" + n));
		}
		return v.elements();
	}

	public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException
	{
		if (name == null || name.length() == 0 || !new File(name).exists())
			throw new NoSuchPortException("No such port: " + name);
		return new CommPortIdentifier(name);
	}

	public String getName()
	{
		return name;
	}

	/** Opens the device in raw mode. A port already open in this program is in use (no waiting). */
	public CommPort open(String appName, int timeout) throws PortInUseException
	{
		String key = new File(name).getAbsolutePath();
		synchronized (OPEN)
		{
			if (!OPEN.add(key))
				throw new PortInUseException(name + " is in use");
		}
		try
		{
			return new SerialPort(name, () -> { synchronized (OPEN) { OPEN.remove(key); } });
		}
		catch (Exception e)
		{
			synchronized (OPEN)
			{
				OPEN.remove(key);
			}
			throw new PortInUseException(name + ": " + e.getMessage());
		}
	}
}
