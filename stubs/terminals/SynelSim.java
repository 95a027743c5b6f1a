/*
 * Stand-in for a Synel time clock on its TCP port: reads frames (type, multidrop id, data, 4 CRC
 * chars, EOT) on any number of connections and answers each with one frame. The data file holds
 * the records the clock stores, one a line as the clock sends them (e.g.
 * AAAAAA20240315|2000012345$0$1$093000$0$3); B sends the first, F drops it. Tables the
 * middleware uploads are kept by type and id ("V200", "e001", ...).
 *
 *   java -cp target/classes terminals.SynelSim <port> <data file>
 */
package terminals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zeyt.mw.terms.synel.SynelPunch;

public class SynelSim extends TermSim
{
	public final ServerSocket server;
	public final List<String> records;
	public final Map<String, String> tables = new LinkedHashMap<String, String>();
	protected final Map<String, StringBuilder> blocks = new LinkedHashMap<String, StringBuilder>();

	public SynelSim(int port, File dataFile) throws Exception
	{
		super(dataFile);
		records = data(null);
		server = listen(port, s -> serve(s));
	}

	public static void main(String[] args) throws Exception
	{
		new SynelSim(Integer.parseInt(args[0]), new File(args[1]));
		Thread.sleep(Long.MAX_VALUE);
	}

	protected void serve(Socket s)
	{
		try (InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream())
		{
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			for (int b; (b = in.read()) >= 0;)
			{
				if (b != SynelPunch.EOT)
				{
					frame.write(b);
					continue;
				}
				String f = frame.toString("ISO-8859-1");
				frame.reset();
				record(f);
				String body = f.substring(0, f.length() - 4), reply;
				synchronized (this)
				{
					reply = !crc(body).equals(f.substring(body.length())) ? (char) SynelPunch.NOT_ACK + "0" : answer(body.charAt(0), body.substring(2));
				}
				out.write((reply + crc(reply)).getBytes("ISO-8859-1"));
				out.write(SynelPunch.EOT);
				out.flush();
			}
		}
		catch (Exception e)
		{
		}
	}

	protected String answer(char type, String data)
	{
		if (type == 'B')
			return records.isEmpty() ? "n0" : "d0" + records.get(0);
		if (type == 'F' && !records.isEmpty())
			records.remove(0);
		else if (type == 'G')
			records.clear();
		else if (type == 'D')
			return "s0" + "7" + "3" + "00001" + "2403150930" + "A" + "001" + "000" + "000" + "099" + "01234" + "E" + "N" + "0000" + "T" + "01";
		else if (type == 'I' && data.equals("@@@D"))
			tables.clear();
		else if (type == 'I' && data.charAt(4) == 'D')
			tables.remove(data.substring(0, 4));
		else if (type == 'I' && data.charAt(4) == 'R')
		{
			// a block: <type><id3>R<number of blocks><block number><text>
			String key = data.substring(0, 4);
			if (data.startsWith("01", 7))
				blocks.put(key, new StringBuilder());
			blocks.get(key).append(data.substring(9));
			if (data.substring(5, 7).equals(data.substring(7, 9)))
				tables.put(key, blocks.remove(key).toString());
			return "t0";
		}
		return (char) SynelPunch.ACK + "0";
	}

	protected static String crc(String s)
	{
		return SynelPunch.getASCIIFromCRC(SynelPunch.getCRC(s));
	}
}
