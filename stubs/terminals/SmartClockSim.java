/*
 * Stand-in for a SmartClock time clock on its TCP port: reads CR-ended text commands and answers
 * them. The data file holds the stored transactions, one record a line (e.g.
 * 2403150930 00000123450 1), cleared by R; employees, bells and code tables are kept from what
 * the middleware uploads.
 *
 *   java -cp target/classes terminals.SmartClockSim <port> <data file>
 */
package terminals;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SmartClockSim extends TermSim
{
	public final ServerSocket server;
	public final List<String> trans, emps = new ArrayList<String>(), bells = new ArrayList<String>(), codes = new ArrayList<String>();
	protected long clockOffset = 0;

	public SmartClockSim(int port, File dataFile) throws Exception
	{
		super(dataFile);
		trans = data(null);
		server = listen(port, s -> serve(s));
	}

	public static void main(String[] args) throws Exception
	{
		new SmartClockSim(Integer.parseInt(args[0]), new File(args[1]));
		Thread.sleep(Long.MAX_VALUE);
	}

	protected void serve(Socket s)
	{
		List<String> list = null;
		int idx = 0;
		try (InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream())
		{
			StringBuilder sb = new StringBuilder();
			for (int b; (b = in.read()) >= 0;)
			{
				if (b != '\r')
				{
					sb.append((char) b);
					continue;
				}
				String c = sb.toString(), r = "A";
				sb.setLength(0);
				record(c);
				synchronized (this)
				{
					if (c.equals("A") || c.equals("D") || c.equals("TEC") || c.equals("TBC"))
					{
						if (!c.equals("A"))
						{
							list = c.equals("D") ? trans : c.equals("TEC") ? emps : bells;
							idx = 0;
						}
						else if (list == null)
							continue;
						r = idx < list.size() ? list.get(idx++) : "E";
						if (r.equals("E"))
							list = null;
					}
					else if (c.equals("X") || c.equals("R") || c.startsWith("T7"))
					{
						if (c.equals("R"))
							trans.clear();
						else if (c.startsWith("T7"))
							clockOffset = new SimpleDateFormat("yyMMddHHmmss").parse(c.substring(2)).getTime() - System.currentTimeMillis();
						continue;
					}
					else if (c.startsWith("S"))
						r = c;
					else if (c.equals("?"))
						r = new SimpleDateFormat("yyMMddHHmmss").format(new Date(System.currentTimeMillis() + clockOffset));
					else if (c.equals("P"))
						r = "W";
					else if (c.equals("V"))
						r = "SIM 1.0";
					else if (c.equals("ME") || c.equals("MB"))
						r = c.equals("ME") ? "1500" : "50";
					else if (c.equals("TER") || c.equals("TBR") || c.matches("TT\\dR"))
						(c.equals("TER") ? emps : c.equals("TBR") ? bells : codes).clear();
					else if (c.startsWith("TE=") || c.startsWith("TB=") || c.matches("TT\\d=.*"))
						(c.startsWith("TE=") ? emps : c.startsWith("TB=") ? bells : codes).add(c.startsWith("TT") ? c : c.substring(3));
				}
				out.write((r + "\r").getBytes());
				out.flush();
			}
		}
		catch (Exception e)
		{
		}
	}
}
