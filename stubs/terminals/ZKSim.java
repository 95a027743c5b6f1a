/*
 * Stand-in for a ZK fingerprint time clock on its UDP port, in the first (ZK, ZK A8, ZK S300) or
 * the second (ZK V2) record layout: answers every datagram (8-byte little-endian header, checksum,
 * session, reply id) and keeps users, templates, punches, the op-log and options in memory. The
 * data file holds, one a line:
 *   user <badge> <name> <password> <privilege> <card>    (V2: device ids 1, 2, ... in file order)
 *   finger <badge> <finger> <hex template>
 *   punch <badge> <yyMMddHHmmss> <in/out> <work code>
 *   op <badge> <op code>                                 (6 finger enrolled, 7 password added)
 *   option <name>=<value>
 *
 *   java -cp target/classes terminals.ZKSim <port> <data file> [v2]
 */
package terminals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zeyt.mw.MWUtils;
import zeyt.mw.terms.zksoftware.ZKPunch;

public class ZKSim extends TermSim
{
	public final boolean v2;
	public final DatagramSocket socket;
	/** Raw records keyed by their first two bytes (V1 badge, V2 device id); templates by "id/finger". */
	public final Map<Integer, byte[]> users = new LinkedHashMap<Integer, byte[]>();
	public final Map<String, byte[]> templates = new LinkedHashMap<String, byte[]>();
	public final Map<String, String> options = new LinkedHashMap<String, String>();
	public final List<byte[]> punches = new ArrayList<byte[]>(), ops = new ArrayList<byte[]>();
	protected long timeSet = -1, timeSetAt;

	public ZKSim(int port, File dataFile, boolean v2) throws Exception
	{
		super(dataFile);
		this.v2 = v2;
		for (String s : data("user"))
		{
			String[] f = s.split(" ");
			int id = v2 ? users.size() + 1 : Integer.parseInt(f[0]);
			byte[] u = new byte[v2 ? 72 : 28];
			le(u, 0, id, 2);
			u[2] = (byte) (Integer.parseInt(f[3]) << 1);
			str(u, 3, f[2], v2 ? 8 : 5);
			str(u, v2 ? 11 : 8, f[1], v2 ? 24 : 8);
			le(u, v2 ? 35 : 16, Long.parseLong(f[4]), 4);
			if (v2)
				str(u, 48, f[0], 24);
			users.put(id, u);
		}
		for (String s : data("finger"))
		{
			String[] f = s.split(" ");
			templates.put(id(f[0]) + "/" + f[1], MWUtils.getHexByteArray(f[2]));
		}
		for (String s : data("punch"))
		{
			String[] f = s.split(" ");
			byte[] p = new byte[v2 ? 40 : 16];
			le(p, v2 ? 27 : 4, pack(new SimpleDateFormat("yyMMddHHmmss").parse(f[1]).getTime()), 4);
			p[v2 ? 31 : 8] = Byte.parseByte(f[2]);
			if (v2)
			{
				le(p, 0, id(f[0]), 2);
				str(p, 2, f[0], 24);
			}
			else
			{
				le(p, 0, Long.parseLong(f[0]), 4);
				le(p, 12, Long.parseLong(f[3]), 4);
			}
			punches.add(p);
		}
		for (String s : data("op"))
		{
			String[] f = s.split(" ");
			byte[] o = new byte[16];
			o[2] = Byte.parseByte(f[1]);
			le(o, 4, pack(System.currentTimeMillis()), 4);
			le(o, 8, id(f[0]), 2);
			ops.add(o);
		}
		for (String s : data("option"))
			options.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
		socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
		daemon(this::serve);
	}

	public static void main(String[] args) throws Exception
	{
		new ZKSim(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 && args[2].equals("v2"));
		Thread.sleep(Long.MAX_VALUE);
	}

	/** The device id of a badge: the badge itself in V1, the user's record key in V2. */
	protected int id(String badge)
	{
		if (!v2)
			return Integer.parseInt(badge);
		for (Map.Entry<Integer, byte[]> e : users.entrySet())
			if (MWUtils.MAKESTRING(e.getValue(), 48, 24).equals(badge))
				return e.getKey();
		return 0;
	}

	protected void serve()
	{
		byte[] buf = new byte[65536];
		while (true)
		{
			try
			{
				DatagramPacket in = new DatagramPacket(buf, buf.length);
				socket.receive(in);
				byte[] d = Arrays.copyOfRange(buf, 8, in.getLength());
				int cmd = MWUtils.MAKEINT(buf[0], buf[1]), replyId = MWUtils.MAKEINT(buf[6], buf[7]);
				record(cmd + " " + MWUtils.getHexString(d));
				synchronized (this)
				{
					for (byte[] r : answer(cmd, d))
					{
						byte[] out = new byte[r.length + 6];
						System.arraycopy(r, 0, out, 0, 2);
						System.arraycopy(r, 2, out, 8, r.length - 2);
						le(out, 4, 77, 2);
						le(out, 6, replyId, 2);
						ZKPunch.addCheckSum(out);
						socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
					}
				}
			}
			catch (Exception e)
			{
				if (socket.isClosed())
					return;
			}
		}
	}

	/** The replies to one command, each its reply code (2 bytes) followed by its data. */
	protected List<byte[]> answer(int cmd, byte[] d) throws Exception
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int reply = 2000;
		String text = new String(d, "ISO-8859-1").replace("\0", "");
		if (cmd == 201)
			data.write(le(new byte[4], 0, timeSet < 0 ? pack(System.currentTimeMillis()) : timeSet + (System.currentTimeMillis() - timeSetAt) / 1000, 4));
		else if (cmd == 202)
		{
			timeSet = MWUtils.convertToLong(d, 0, 4);
			timeSetAt = System.currentTimeMillis();
		}
		else if (cmd == 50)
		{
			byte[] c = new byte[v2 ? 92 : 80];
			le(c, 16, users.size(), 4);
			le(c, 24, templates.size(), 4);
			le(c, 32, punches.size(), 4);
			le(c, 40, ops.size(), 4);
			le(c, 56, 1500, 4);
			le(c, 60, 1000, 4);
			le(c, 64, 50000, 4);
			data.write(c);
		}
		else if (cmd == 1503)
		{
			reply = 1501;
			List<byte[]> l = d[1] == 9 ? new ArrayList<byte[]>(users.values()) : d[1] == 13 ? punches : ops;
			data.write(le(new byte[4], 0, l.size() * (l.isEmpty() ? 0 : l.get(0).length), 4));
			for (byte[] r : l)
				data.write(r);
		}
		else if (cmd == 11)
			data.write((text + "=" + options.getOrDefault(text, "") + "\0").getBytes("ISO-8859-1"));
		else if (cmd == 12)
			options.put(text.substring(0, text.indexOf('=')), text.substring(text.indexOf('=') + 1));
		else if (cmd == 1100)
			data.write("Ver 6.60 SIM".getBytes());
		else if (cmd == 8)
			users.put(MWUtils.MAKEINT(d[0], d[1]), d);
		else if (cmd == 18)
			users.remove(MWUtils.MAKEINT(d[0], d[1]));
		else if (cmd == 15 || cmd == 33)
			(cmd == 15 ? punches : ops).clear();
		else if (cmd == 10)
			templates.put(MWUtils.MAKEINT(d[0], d[1]) + "/" + d[2], Arrays.copyOfRange(d, 5, 5 + MWUtils.MAKEINT(d[3], d[4])));
		else if (cmd == 19)
			templates.remove(MWUtils.MAKEINT(d[0], d[1]) + "/" + d[2]);
		else if (cmd == 9)
		{
			byte[] t = templates.get(MWUtils.MAKEINT(d[0], d[1]) + "/" + d[2]);
			if (t == null)
				reply = 2001;
			else if (!v2)
				data.write(t);
			else
			{
				// V2 sends a template as a transfer: its size and packet size, the data, then ACK_OK
				byte[] prep = new byte[10];
				le(prep, 0, 1500, 2);
				le(prep, 2, t.length, 4);
				le(prep, 6, 1024, 4);
				byte[] dat = new byte[t.length + 2];
				le(dat, 0, 1501, 2);
				System.arraycopy(t, 0, dat, 2, t.length);
				return Arrays.asList(prep, dat, new byte[] { (byte) 0xD0, 7 });
			}
		}
		byte[] r = new byte[data.size() + 2];
		le(r, 0, reply, 2);
		System.arraycopy(data.toByteArray(), 0, r, 2, data.size());
		return Arrays.asList(r);
	}

	/** The clock's time value: seconds, counting 31-day months and 12-month years from 2000. */
	static long pack(long ms)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		return ((c.get(Calendar.YEAR) % 100 * 12 + c.get(Calendar.MONTH)) * 31 + c.get(Calendar.DAY_OF_MONTH) - 1) * 86400L
				+ c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
	}

	static byte[] le(byte[] b, int off, long v, int n)
	{
		for (int i = 0; i < n; i++)
			b[off + i] = (byte) (v >> (8 * i));
		return b;
	}

	static void str(byte[] b, int off, String s, int n)
	{
		for (int i = 0; i < n && i < s.length(); i++)
			b[off + i] = (byte) s.charAt(i);
	}
}
