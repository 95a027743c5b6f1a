/*
 * Stands in for a Verifone Tranz 330 terminal calling in through an auto-answer modem, on the far
 * end of the middleware's serial line (one end of a PtyPair). The modem answers AT commands with OK,
 * rings, connects on ATA and says NO CARRIER when the call is over. What the terminal sends on a
 * call comes from a file a person edits, one frame a line ('|' is sent as FS):
 *   HEAD|serial|compId|tz|empDigest|V2|codeDigest|phone, PUNCH|..., or any other frame;
 *   a line starting with '~' goes out once with a spoiled check first (line noise), then again;
 *   a first line starting with "VFI" or "nn." makes an upload call: the greeting, then the terminal
 *   takes the application frames (CRC16) until EOT.
 * A data call then asks DATA? until EOT. The frames received are added to the record file.
 * Run: java serialsim.TranzTerminal <device> <call file> <record file>
 */
package serialsim;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

public class TranzTerminal implements Closeable
{
	static final int STX = 2, ETX = 3, EOT = 4, ENQ = 5, ACK = 6, NAK = 0x15, FS = 0x1c;

	protected SerialPort port;
	protected InputStream in;
	protected OutputStream out;
	protected File record;
	protected volatile boolean open = true, ringing = false, online = false;
	protected final LinkedBlockingQueue<Integer> data = new LinkedBlockingQueue<Integer>();
	/** NAKs the terminal got for its frames, and NAKs it sent for spoiled frames. */
	public int naksReceived = 0, naksSent = 0;

	public static void main(String[] args) throws Exception
	{
		try (TranzTerminal t = new TranzTerminal(args[0], new File(args[2])))
		{
			for (String s : t.call(Files.readAllLines(new File(args[1]).toPath())))
				System.out.println(s);
		}
	}

	public TranzTerminal(String device, File record) throws Exception
	{
		this.record = record;
		port = (SerialPort) CommPortIdentifier.getPortIdentifier(device).open("TranzTerminal", 2000);
		port.enableReceiveTimeout(100);
		in = port.getInputStream();
		out = port.getOutputStream();
		Thread t = new Thread(this::modem, "Tranz modem " + device);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * The modem: answers AT commands while no call is up, passes the bytes on during a call.
	 */
	protected void modem()
	{
		StringBuilder cmd = new StringBuilder();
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
			if (b < 0)
				continue;
			if (online)
			{
				data.add(b);
				continue;
			}
			if (b != '\r' && b != '\n')
			{
				cmd.append((char) b);
				continue;
			}
			String c = cmd.toString().trim().toUpperCase();
			cmd.setLength(0);
			if (!c.startsWith("AT"))
				continue;
			pause(200);
			if (c.startsWith("ATA") && ringing)
			{
				online = true;
				write("CONNECT 1200\r\n".getBytes());
			}
			else
				write((c.startsWith("ATA") ? "NO CARRIER\r\n" : "OK\r\n").getBytes());
		}
	}

	/**
	 * One call; returns the frames received, FS shown as '|'.
	 */
	public synchronized List<String> call(List<String> frames) throws Exception
	{
		List<String> got = new ArrayList<String>();
		// a second of quiet line first, so that the ring never joins the modem's last words
		pause(1000);
		data.clear();
		ringing = true;
		write("RING\r\n".getBytes());
		try
		{
			while (next(15000) != ENQ)
				;
			String first = frames.get(0);
			if (first.startsWith("VFI") || (first.length() > 10 && first.charAt(2) == '.'))
			{
				write(frame(first, true, false));
				for (int b = next(15000); b != EOT; b = next(15000))
				{
					if (b != STX)
						continue;
					String t = readFrame(true);
					if (t != null)
						got.add(t);
					else
						naksSent++;
					write(new byte[] { (byte) (t != null ? ACK : NAK) });
				}
				return got;
			}
			for (String f : frames)
			{
				boolean spoil = f.startsWith("~");
				for (int i = 0; i < 4; i++)
				{
					write(frame(spoil ? f.substring(1) : f, false, spoil && i == 0));
					int r = next(15000);
					while (r == ENQ)
						r = next(15000);
					if (r == ACK)
						break;
					naksReceived++;
				}
			}
			write(frame("DATA?", false, false));
			for (int b = next(15000); b != EOT; b = next(15000))
			{
				if (b == NAK)
				{
					naksReceived++;
					write(frame("DATA?", false, false));
				}
				else if (b == STX)
				{
					String t = readFrame(false);
					if (t == null)
					{
						// the middleware sends the same command again
						naksSent++;
						write(new byte[] { NAK });
						continue;
					}
					got.add(t);
					write(frame("DATA?", false, false));
				}
			}
			return got;
		}
		finally
		{
			online = false;
			ringing = false;
			write("\r\nNO CARRIER\r\n".getBytes());
			if (record != null)
			{
				try (FileWriter w = new FileWriter(record, true))
				{
					for (String s : got)
						w.write(s + "\n");
				}
			}
		}
	}

	/**
	 * STX text ETX and an LRC (XOR of text and ETX) or, for upload frames, a CRC16 (high byte first).
	 */
	protected static byte[] frame(String text, boolean crc, boolean spoil)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(STX);
		for (char c : text.toCharArray())
			b.write(c == '|' ? FS : c);
		b.write(ETX);
		byte[] body = b.toByteArray();
		int lrc = lrc(body, 1, body.length), crc16 = crc16(body, 1, body.length);
		if (crc || spoil)
		{
			int v = spoil ? ((lrc ^ 0x55) << 8 | (crc16 & 0xff) ^ 0x55) : crc16;
			b.write(v >> 8);
			b.write(v & 0xff);
		}
		else
			b.write(lrc);
		return b.toByteArray();
	}

	/**
	 * Reads a frame after its STX; null when its check is wrong.
	 */
	protected String readFrame(boolean crc) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(STX);
		int c;
		do
		{
			c = next(5000);
			b.write(c);
		}
		while ((c & 0x7f) != ETX);
		byte[] body = b.toByteArray();
		boolean ok = crc ? crc16(body, 1, body.length) == (next(5000) << 8 | next(5000)) : lrc(body, 1, body.length) == next(5000);
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < body.length - 1; i++)
			sb.append(body[i] == FS ? '|' : (char) (body[i] & 0xff));
		return ok ? sb.toString() : null;
	}

	public static int lrc(byte[] b, int from, int to)
	{
		int x = 0;
		for (int i = from; i < to; i++)
			x ^= b[i] & 0xff;
		return x;
	}

	/**
	 * CRC-16 with the polynomial 0x8005, most significant bit first, starting from 0.
	 */
	public static int crc16(byte[] b, int from, int to)
	{
		int crc = 0;
		for (int i = from; i < to; i++)
		{
			crc ^= (b[i] & 0xff) << 8;
			for (int k = 0; k < 8; k++)
				crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x8005) & 0xffff : (crc << 1) & 0xffff;
		}
		return crc;
	}

	protected int next(long ms) throws IOException
	{
		try
		{
			Integer b = data.poll(ms, TimeUnit.MILLISECONDS);
			if (b == null)
				throw new IOException("No answer from the middleware");
			return b;
		}
		catch (InterruptedException e)
		{
			throw new IOException(e);
		}
	}

	protected void write(byte[] b)
	{
		synchronized (out)
		{
			try
			{
				out.write(b);
				out.flush();
			}
			catch (IOException e)
			{
			}
		}
	}

	protected static void pause(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	public void close()
	{
		open = false;
		port.close();
	}
}
