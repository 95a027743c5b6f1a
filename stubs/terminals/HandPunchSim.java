/*
 * Stand-in for an RSI HandPunch hand reader (HandPunch 3000, or 4000 with 77-byte user records),
 * over TCP on loopback, over a serial device (one end of a socat pty pair), or behind a dial-up
 * modem on a serial device (AT commands: ATD... answers CONNECT 9600, ATH and ATZ hang up, other
 * AT commands answer OK). It answers the frames the project's RSIPunch sends, with its command
 * codes and CRC, and keeps users, queued punches, setup and extended setup in memory. The data
 * file holds, one a line:
 *   model 4000                                          (77-byte records; 3000 otherwise)
 *   user <id> <template, 18 hex> <authority> <threshold> <time zone> [name]
 *   punch <format> <id> [<TA type> <TA code>]           (7 verified, 1 enrolled, 3 unknown identity)
 *
 *   java -cp target/classes terminals.HandPunchSim <data file> tcp:<port> | serial:<device> | modem:<device>
 */
package terminals;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

import zeyt.mw.MWUtils;
import zeyt.mw.terms.rsi.RSIPunch;

/**
 * Answers each command from user, punch and setup tables held only in memory and filled from the
 * data file when it is built, so users and setups the middleware sends are lost when the process
 * ends, unlike a real reader, which keeps them across power-off.
 */
public class HandPunchSim extends TermSim
{
	protected final Map<String, byte[]> users = new LinkedHashMap<String, byte[]>();
	protected final LinkedList<byte[]> dataLog = new LinkedList<byte[]>();
	protected boolean headSent;
	protected int recordSize = 16;
	protected byte[] setup = new byte[RSIPunch.LEN_SETUP];
	protected byte[] extSetup = new byte[RSIPunch.LEN_EXT_SETUP];
	protected boolean modem;
	protected boolean connected;
	protected ServerSocket server;
	protected SerialPort port;

	public HandPunchSim(File dataFile) throws IOException
	{
		super(dataFile);
		if (data("model").contains("4000"))
			recordSize = RSIPunch.LEN_EXT_USER;
		for (String l : data("user"))
		{
			String[] s = l.split("\\s+", 7);
			byte[] r = new byte[RSIPunch.LEN_EXT_USER];
			System.arraycopy(RSIPunch.PACK_NUM(s[0], 5), 0, r, 0, 5);
			System.arraycopy(MWUtils.getHexByteArray(s[1]), 0, r, 5, 9);
			r[14] = (byte) (Integer.parseInt(s[2]) | (Integer.parseInt(s[3]) / 10) << 3);
			r[15] = (byte) Integer.parseInt(s[4]);
			byte[] name = (s.length > 5 ? s[5] : "").getBytes();
			System.arraycopy(name, 0, r, 30, Math.min(16, name.length));
			users.put(RSIPunch.UNPACK_NUM(r, 5), r);
		}
		Calendar c = Calendar.getInstance();
		for (String l : data("punch"))
		{
			String[] s = l.split("\\s+");
			byte[] e = new byte[RSIPunch.LEN_DATA_LOG];
			e[1] = (byte) c.get(Calendar.SECOND);
			e[2] = (byte) c.get(Calendar.MINUTE);
			e[3] = (byte) c.get(Calendar.HOUR_OF_DAY);
			e[4] = (byte) c.get(Calendar.DAY_OF_MONTH);
			e[5] = (byte) (c.get(Calendar.MONTH) + 1);
			e[6] = (byte) (c.get(Calendar.YEAR) % 100);
			e[7] = (byte) Integer.parseInt(s[0]);
			System.arraycopy(RSIPunch.PACK_NUM(s[1], 5), 0, e, 8, 5);
			if (s.length > 3)
			{
				e[13] = (byte) Integer.parseInt(s[2]);
				System.arraycopy(RSIPunch.PACK_NUM(s[3], 4), 0, e, 14, 4);
			}
			dataLog.add(e);
		}
		// reject threshold 100, ready string
		setup[62] = 100;
		System.arraycopy("   ENTER ID   ".getBytes(), 0, extSetup, 0, 14);
	}

	/** Listens on loopback (port 0: a free one) and returns the port. */
	public int startTcp(int p) throws IOException
	{
		server = new ServerSocket(p, 5, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (!server.isClosed())
			{
				try (Socket s = server.accept())
				{
					serve(s.getInputStream(), s.getOutputStream());
				}
				catch (IOException e)
				{
				}
			}
		});
		return server.getLocalPort();
	}

	public void startSerial(String device, boolean withModem) throws Exception
	{
		modem = withModem;
		port = (SerialPort) CommPortIdentifier.getPortIdentifier(device).open("HandPunchSim", 0);
		port.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
		daemon(() -> {
			try
			{
				serve(port.getInputStream(), port.getOutputStream());
			}
			catch (IOException e)
			{
			}
		});
	}

	public void stop() throws IOException
	{
		if (server != null)
			server.close();
		if (port != null)
			port.close();
	}

	protected static int read(InputStream in) throws IOException
	{
		int c = in.read();
		if (c < 0)
			throw new EOFException();
		return c;
	}

	protected void serve(InputStream in, OutputStream out) throws IOException
	{
		StringBuilder line = new StringBuilder();
		while (true)
		{
			int c = read(in);
			if (c == 0xff)
			{
				if (read(in) != 0x0a)
					continue;
				int addr = read(in), type = read(in), len = read(in);
				int crc = RSIPunch.getCRC((byte) type, RSIPunch.getCRC((byte) addr, 0));
				crc = RSIPunch.getCRC((byte) len, crc);
				if ((type & 0x80) != 0)
				{
					int hi = read(in);
					crc = RSIPunch.getCRC((byte) hi, crc);
					len |= hi << 8;
				}
				byte[] d = new byte[len];
				for (int i = 0; i < len; i++)
					d[i] = (byte) read(in);
				crc = RSIPunch.getCRC(d, len, crc);
				int got = read(in) | read(in) << 8;
				if (got != crc)
				{
					record("BAD_CRC type=" + (type & 0x7f));
					continue;
				}
				if (modem && !connected)
					continue;
				byte[] reply;
				synchronized (this)
				{
					reply = answer((byte) (type & 0x7f), d);
				}
				if (reply != null)
					out.write(frame((byte) (type & 0x7f), reply));
				out.flush();
			}
			else if (c == '\r' || c == '\n')
			{
				String cmd = line.toString().trim().toUpperCase();
				line.setLength(0);
				if (modem && cmd.startsWith("AT"))
				{
					String r = "OK";
					if (cmd.startsWith("ATD"))
					{
						connected = true;
						r = "CONNECT 9600";
						record("DIAL " + cmd.substring(3));
					}
					else if (cmd.startsWith("ATH") || cmd.startsWith("ATZ"))
					{
						if (connected)
							record("HANGUP");
						connected = false;
					}
					out.write(("\r\n" + r + "\r\n").getBytes());
					out.flush();
				}
			}
			else
				line.append((char) c);
		}
	}

	/** A reply frame from address 0xFF; the CRC covers the address through the data. */
	public static byte[] frame(byte type, byte[] d)
	{
		boolean longLen = d.length > 255;
		byte[] f = new byte[d.length + (longLen ? 8 : 7)];
		int i = 0;
		f[i++] = (byte) 0xff;
		f[i++] = 0x0a;
		f[i++] = (byte) 0xff;
		f[i++] = (byte) (longLen ? type | 0x80 : type);
		f[i++] = (byte) d.length;
		if (longLen)
			f[i++] = (byte) (d.length >> 8);
		System.arraycopy(d, 0, f, i, d.length);
		i += d.length;
		int crc = 0;
		for (int j = 2; j < i; j++)
			crc = RSIPunch.getCRC(f[j], crc);
		f[i++] = (byte) crc;
		f[i++] = (byte) (crc >> 8);
		return f;
	}

	protected byte[] answer(byte type, byte[] d)
	{
		byte[] ack = new byte[RSIPunch.LEN_ACK];
		switch (type)
		{
		case RSIPunch.CMD_STATUS_CRC:
			return ack;
		case RSIPunch.CMD_DATA_LOG:
			if (d[0] == 0 && headSent)
				dataLog.poll();
			headSent = !dataLog.isEmpty();
			return headSent ? dataLog.peek() : new byte[RSIPunch.LEN_DATA_LOG];
		case RSIPunch.CMD_SEND_USER:
		case RSIPunch.CMD_SEND_LAST_USER:
		case RSIPunch.CMD_SEND_EXT_USER:
			byte[] u = users.get(RSIPunch.UNPACK_NUM(d, 5));
			int n = type == RSIPunch.CMD_SEND_EXT_USER ? RSIPunch.LEN_EXT_USER : RSIPunch.LEN_USER;
			return u == null ? new byte[n] : Arrays.copyOf(u, n);
		case RSIPunch.CMD_HERE_IS_USER:
		case RSIPunch.CMD_HERE_IS_EXT_USER:
			String id = RSIPunch.UNPACK_NUM(d, 5);
			byte[] r = users.containsKey(id) ? users.get(id) : new byte[RSIPunch.LEN_EXT_USER];
			System.arraycopy(d, 0, r, 0, d.length);
			users.put(id, r);
			record("USER " + id + " " + MWUtils.getHexString(Arrays.copyOfRange(r, 5, 14)) + " " + (r[14] & 7) + " "
					+ ((r[14] & 0xff) >> 3) * 10 + " " + r[15] + (d.length > 16 ? " " + MWUtils.MAKESTRING(r, 30, 16) : ""));
			return ack;
		case RSIPunch.CMD_REMOVE_USER:
			users.remove(RSIPunch.UNPACK_NUM(d, 5));
			record("REMOVE " + RSIPunch.UNPACK_NUM(d, 5));
			return ack;
		case RSIPunch.CMD_CLEAR_USERS:
			users.clear();
			record("CLEAR_USERS");
			return ack;
		case RSIPunch.CMD_TIME_ZONES:
			record("TIME_ZONES " + MWUtils.getHexString(d));
			return ack;
		case RSIPunch.CMD_TIME:
			record(String.format("TIME %02d-%02d-%02d %02d:%02d:%02d", d[5], d[4], d[3], d[2], d[1], d[0]));
			return ack;
		case RSIPunch.CMD_BELLS:
			StringBuilder sb = new StringBuilder("BELLS");
			for (int i = 0; i + 3 < d.length && d[i] != (byte) 0xff; i += 4)
				sb.append(String.format(" %02d:%02d,%d,%d", d[i], d[i + 1], d[i + 2], d[i + 3]));
			record(sb.toString());
			return ack;
		case RSIPunch.CMD_FKEYS:
			record("FKEYS " + MWUtils.getHexString(Arrays.copyOf(d, 8)));
			return ack;
		case RSIPunch.CMD_BEEP:
			record("BEEP " + d[0] + " " + d[1]);
			return ack;
		case RSIPunch.CMD_IDLE:
			record("IDLE");
			return ack;
		case RSIPunch.CMD_RESUME:
			return ack;
		case RSIPunch.CMD_SEND_READER_INFO:
			byte[] info = new byte[RSIPunch.LEN_READER_INFO];
			info[0] = (byte) (recordSize == 16 ? 1 : 2);
			System.arraycopy("HandPunchSim".getBytes(), 0, info, 2, 12);
			byte[] name = (recordSize == 16 ? "HandPunch 3000" : "HandPunch 4000").getBytes();
			System.arraycopy(name, 0, info, 22, name.length);
			info[39] = 1;
			info[44] = (byte) 0xe8;
			info[45] = 3;
			info[48] = (byte) users.size();
			info[50] = (byte) dataLog.size();
			return info;
		case RSIPunch.CMD_SEND_SETUP:
			return setup.clone();
		case RSIPunch.CMD_HERE_IS_SETUP:
			setup = d.clone();
			record("SETUP reject=" + MWUtils.MAKEINT(d[62], d[63]) + " accounting=" + d[88] + " ampm=" + d[104]);
			return ack;
		case RSIPunch.CMD_SEND_EXT_SETUP:
			return extSetup.clone();
		case RSIPunch.CMD_HERE_IS_EXT_SETUP:
			extSetup = d.clone();
			record("EXT_SETUP ready=" + MWUtils.MAKESTRING(d, 0, 14));
			return ack;
		case RSIPunch.CMD_SEND_DATA_BANK:
			int perBank = RSIPunch.LEN_DATA_BANK / recordSize;
			byte[] bank = new byte[RSIPunch.LEN_DATA_BANK];
			Arrays.fill(bank, (byte) 0xff);
			Object[] all = users.values().toArray();
			int first = ((d[0] & 0xff) | (d[1] & 0xff) << 8) * perBank;
			for (int i = 0; i < perBank && first + i < all.length; i++)
				System.arraycopy((byte[]) all[first + i], 0, bank, i * recordSize, recordSize);
			return bank;
		default:
			record("UNKNOWN type=" + type);
			return null;
		}
	}

	public static void main(String[] args) throws Exception
	{
		HandPunchSim sim = new HandPunchSim(new File(args[0]));
		String[] how = args[1].split(":", 2);
		if (how[0].equals("tcp"))
			System.out.println("HandPunch on port " + sim.startTcp(Integer.parseInt(how[1])));
		else
			sim.startSerial(how[1], how[0].equals("modem"));
		Thread.sleep(Long.MAX_VALUE);
	}
}
