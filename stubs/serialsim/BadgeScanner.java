/*
 * Stands in for a serial badge scanner (Opticon style) on the far end of the middleware's serial
 * line (one end of a PtyPair). A scan writes the badge and CR. The ESC commands the scanner gets back
 * (W8 wait, B good beep, E error beep, T5/L/T4 green LED) are kept in order; the LF keep-alive
 * bytes are dropped.
 * Run: java serialsim.BadgeScanner <device>   (each line typed is scanned)
 */
package serialsim;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

public class BadgeScanner implements Closeable
{
	public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
	protected SerialPort port;
	protected InputStream in;
	protected OutputStream out;
	protected volatile boolean open = true;

	public static void main(String[] args) throws Exception
	{
		try (BadgeScanner s = new BadgeScanner(args[0]))
		{
			BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
			for (String line; (line = r.readLine()) != null;)
			{
				s.scan(line.trim());
				Thread.sleep(1000);
				System.out.println(s.commands);
				s.commands.clear();
			}
		}
	}

	public BadgeScanner(String device) throws Exception
	{
		port = (SerialPort) CommPortIdentifier.getPortIdentifier(device).open("BadgeScanner", 2000);
		port.enableReceiveTimeout(100);
		in = port.getInputStream();
		out = port.getOutputStream();
		Thread t = new Thread(this::read, "Badge scanner " + device);
		t.setDaemon(true);
		t.start();
	}

	protected void read()
	{
		StringBuilder cmd = null;
		while (open)
		{
			int b;
			try
			{
				b = in.read();
			}
			catch (IOException e)
			{
				return;
			}
			if (b == 0x1b)
				cmd = new StringBuilder();
			else if (b == '\r' && cmd != null)
			{
				commands.add(cmd.toString());
				cmd = null;
			}
			else if (b >= 0 && cmd != null)
				cmd.append((char) b);
		}
	}

	public void scan(String badge) throws IOException
	{
		out.write((badge + "\r").getBytes());
		out.flush();
	}

	public void close()
	{
		open = false;
		port.close();
	}
}
