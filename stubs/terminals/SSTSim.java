/*
 * Stand-in for a Specialty Sensors badge reader: connects to the middleware's SS_PORT, sends its
 * stored log (the data file: the reader id on the first line, then one log line each, e.g.
 * "1 2024/03/15 09:30:00 Granted 12345") and answers the middleware's commands; it also listens
 * on its telnet port (23 on a real reader) and answers discovery datagrams (port 2000). Badges
 * are presented with present(); in main, each line typed is sent as it is
 * (e.g. "Accept 1 0001 12345?").
 *
 *   java -cp target/classes terminals.SSTSim <middleware host> <SS_PORT> <data file>
 */
package terminals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Set;
import java.util.TreeSet;

public class SSTSim extends TermSim
{
	/** Badges the middleware loaded into the reader ("AN000<badge>"). */
	public final Set<String> badges = new TreeSet<String>();
	protected Socket link;

	public SSTSim(File dataFile, int telnetPort, int discoveryPort) throws Exception
	{
		super(dataFile);
		listen(telnetPort, s -> serve(s, "23: "));
		DatagramSocket ds = new DatagramSocket(discoveryPort, InetAddress.getLoopbackAddress());
		daemon(() -> {
			byte[] reply = ("\0\0\0\0\0\0\0\0SST " + data.get(0) + "\r\n00:11:22:33:44:55\r\n").getBytes();
			reply[0] = reply[1] = 1;
			reply[2] = (byte) (reply.length - 8);
			reply[4] = (byte) 0xDC;
			reply[5] = 5;
			while (true)
			{
				try
				{
					DatagramPacket p = new DatagramPacket(new byte[8], 8);
					ds.receive(p);
					record("2000: discovery");
					ds.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
				}
				catch (Exception e)
				{
					return;
				}
			}
		});
	}

	public static void main(String[] args) throws Exception
	{
		SSTSim sim = new SSTSim(new File(args[2]), 23, 2000);
		sim.connect(args[0], Integer.parseInt(args[1]));
		BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
		for (String l; (l = r.readLine()) != null;)
			sim.send(l);
	}

	/** Connects to the middleware and sends the stored log. */
	public void connect(String host, int port) throws Exception
	{
		link = new Socket(host, port);
		StringBuilder sb = new StringBuilder("NBR " + data.get(0) + "\r\n");
		for (String l : data.subList(1, data.size()))
			sb.append(l).append("\r\n");
		send(sb.append("END").toString());
		daemon(() -> serve(link, ""));
	}

	public void present(String badge) throws Exception
	{
		send("Accept 1 " + data.get(0) + " " + badge + "?");
	}

	public synchronized void send(String s) throws Exception
	{
		link.getOutputStream().write((s + "\r\n").getBytes());
		link.getOutputStream().flush();
	}

	/** Records each command line; answers a character to the time and to each badge loaded. */
	protected void serve(Socket s, String tag)
	{
		try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream())); OutputStream out = s.getOutputStream())
		{
			for (String l; (l = in.readLine()) != null;)
			{
				record(tag + l);
				if (l.equals("cd"))
					badges.clear();
				else if (l.startsWith("AN000"))
					badges.add(l.substring(5));
				synchronized (this)
				{
					if (l.startsWith("+") || l.startsWith("AN000"))
						out.write('A');
					else if (l.equals("PN"))
						out.write(("Reader " + data.get(0) + "\r\nresp.timeout: 10\r\n").getBytes());
					out.flush();
				}
			}
		}
		catch (Exception e)
		{
		}
	}
}
