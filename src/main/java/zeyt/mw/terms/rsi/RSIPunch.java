package zeyt.mw.terms.rsi;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import zeyt.mw.BellInfo;
import zeyt.mw.MWLogger;

/**
 * The RSI HandPunch protocol: one method per command, each sending a frame and parsing the reply
 * of a known payload size. This class talks over TCP to ip:port, opening the socket when needed and
 * closing it after every message. RSIPunchSerial and RSIPunchModem send the same frames over a
 * serial line.
 */
public class RSIPunch {
	// Command codes. A reader answers with the code of the command; the four reads keep the reply
	// types the drivers check (83 reader info, 57 setup, 65 extended setup, 54 data bank).
	public static final byte CMD_STATUS_CRC = 0x30;
	public static final byte CMD_DATA_LOG = 0x31;
	public static final byte CMD_SEND_USER = 0x55;
	public static final byte CMD_SEND_LAST_USER = 0x4c;
	public static final byte CMD_SEND_EXT_USER = 0x58;
	public static final byte CMD_HERE_IS_USER = 0x75;
	public static final byte CMD_HERE_IS_EXT_USER = 0x78;
	public static final byte CMD_REMOVE_USER = 0x52;
	public static final byte CMD_TIME_ZONES = 0x5a;
	public static final byte CMD_SEND_READER_INFO = 83;
	public static final byte CMD_SEND_SETUP = 57;
	public static final byte CMD_HERE_IS_SETUP = 0x73;
	public static final byte CMD_SEND_EXT_SETUP = 65;
	public static final byte CMD_HERE_IS_EXT_SETUP = 0x61;
	public static final byte CMD_IDLE = 0x49;
	public static final byte CMD_SEND_DATA_BANK = 54;
	public static final byte CMD_RESUME = 0x47;
	public static final byte CMD_BEEP = 0x42;
	public static final byte CMD_CLEAR_USERS = 0x4b;
	public static final byte CMD_BELLS = 0x62;
	public static final byte CMD_TIME = 0x54;
	public static final byte CMD_FKEYS = 0x46;

	// Reply payload sizes
	public static final int LEN_ACK = 1;
	public static final int LEN_DATA_LOG = 18;
	public static final int LEN_USER = 16;
	public static final int LEN_EXT_USER = 77;
	public static final int LEN_READER_INFO = 67;
	public static final int LEN_SETUP = 105;
	public static final int LEN_EXT_SETUP = 37;
	public static final int LEN_DATA_BANK = 4096;
	/** Bell table: this many entries of hour, minute, week-day mask, seconds; unused ones 0xFF. */
	public static final int BELL_ENTRIES = 32;

	/** CRC-16, reflected polynomial 0x8005, start value 0. */
	public static final int CRC_POLY = 0xA001;

	protected MWLogger mwLog;
	protected String id;
	String ip;
	protected int port;
	protected int readerId;
	protected int delayOnDisconnectMS;
	protected Socket socket;

	public RSIPunch(MWLogger mwLog, String id, String ip, int port, int readerId, int delayOnDisconnectMS) {
		this(mwLog, id, readerId, delayOnDisconnectMS);
		this.ip = ip;
		this.port = port;
	}

	public RSIPunch(MWLogger mwLog, String id, int readerId, int delayOnDisconnectMS) {
		this.mwLog = mwLog;
		this.id = id;
		this.readerId = readerId;
		this.delayOnDisconnectMS = delayOnDisconnectMS;
	}

	public static int getCRC(byte b, int crc) {
		crc ^= b & 0xff;
		for (int i = 0; i < 8; i++)
			crc = (crc & 1) != 0 ? (crc >>> 1) ^ CRC_POLY : crc >>> 1;
		return crc;
	}

	public static int getCRC(byte[] data, int length, int crc) {
		for (int i = 0; i < length; i++)
			crc = getCRC(data[i], crc);
		return crc;
	}

	/** Digits to right-aligned packed BCD of len bytes; a non-digit packs as 0. */
	public static byte[] PACK_NUM(String s, int len) {
		byte[] b = new byte[len];
		if (s == null)
			return b;
		int n = len * 2;
		for (int i = s.length() - 1, d = n - 1; i >= 0 && d >= 0; i--, d--) {
			int v = Math.max(Character.digit(s.charAt(i), 10), 0);
			b[d / 2] |= (d % 2 == 0) ? v << 4 : v;
		}
		return b;
	}

	/** Packed BCD to 2*len digits, leading zeros kept. */
	public static String UNPACK_NUM(byte[] b, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append(Character.toUpperCase(Character.forDigit((b[i] >> 4) & 0xf, 16)));
			sb.append(Character.toUpperCase(Character.forDigit(b[i] & 0xf, 16)));
		}
		return sb.toString();
	}

	/**
	 * Sends one frame over TCP and reads the reply frame of dataSize payload bytes. Frame:
	 * 0xFF, 0x0A, reader id, type (0x80 set when length > 255), length [, length high], data,
	 * CRC low, CRC high; the CRC covers reader id through data.
	 */
	public synchronized RSIResponse rsiSendMessage(byte type, byte[] data, int length, int dataSize, int soTimeOut)
			throws Exception {
		int curByte = 0, CRC = 0;
		if (length > 255)
			type |= 0x80;
		byte[] msg = new byte[length + 10];
		msg[curByte++] = (byte) 255;
		msg[curByte++] = (byte) 10;
		msg[curByte++] = (byte) readerId;
		msg[curByte++] = type;
		msg[curByte++] = (byte) length;
		if (length > 255)
			msg[curByte++] = (byte) (length >> 8);
		for (int i = 0; i < length; i++)
			msg[curByte++] = data[i];
		CRC = getCRC(msg[2], CRC);
		CRC = getCRC(msg[3], CRC);
		for (int i = 4; i < curByte; i++)
			CRC = getCRC(msg[i], CRC);
		msg[curByte++] = (byte) (CRC & 0xff);
		msg[curByte++] = (byte) (CRC >> 8);

		// reply: FF 0A FF type len [lenHi] data crcLo crcHi
		byte[] res = new byte[dataSize + (dataSize > 255 ? 8 : 7)];
		int resSize = 0;
		try {
			if (socket == null) {
				socket = new Socket();
				socket.connect(new InetSocketAddress(ip, port), soTimeOut);
			}
			socket.setSoTimeout(soTimeOut);
			OutputStream out = socket.getOutputStream();
			out.write(msg, 0, curByte);
			out.flush();
			InputStream in = socket.getInputStream();
			while (resSize < res.length) {
				int n = in.read(res, resSize, res.length - resSize);
				if (n == -1)
					throw new EOFException("connection closed by the reader");
				resSize += n;
			}
		} catch (IOException e) {
			mwLog.error("RSIPunch", "(" + id + " " + ip + ":" + port + ") resSize=" + resSize + ", dataSize=" + dataSize, e);
			rsiSendMessage_disconnect(true);
			throw e;
		}
		rsiSendMessage_disconnect(false);
		byte[] readData = new byte[resSize];
		System.arraycopy(res, 0, readData, 0, resSize);
		RSIResponse hpRes = new RSIResponse(readData, dataSize);
		hpRes.parseData();
		return hpRes;
	}

	/** Closes the socket and then waits delayOnDisconnectMS. */
	public void rsiSendMessage_disconnect(boolean force) {
		Socket s = socket;
		socket = null;
		if (s == null)
			return;
		try {
			s.close();
		} catch (IOException e) {
			// closed anyway
		}
		if (delayOnDisconnectMS > 0) {
			try {
				Thread.sleep(delayOnDisconnectMS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	protected RSIResponse send(byte type, byte[] data, int dataSize) throws Exception {
		return rsiSendMessage(type, data, data.length, dataSize, dataSize > 255 ? 10000 : 5000);
	}

	protected static byte[] id(String id) {
		return PACK_NUM(id, RSIUserRecord.RSI_LEN_ID);
	}

	public RSIResponse rsiSendStatusCRC() throws Exception {
		return send(CMD_STATUS_CRC, new byte[0], LEN_ACK);
	}

	/** sendPrev true asks for the last element again, false acknowledges it and asks for the next. */
	public RSIResponse rsiGetDataLogElement(boolean sendPrev) throws Exception {
		RSIResponse r = send(CMD_DATA_LOG, new byte[] { (byte) (sendPrev ? 1 : 0) }, LEN_DATA_LOG);
		return r.isError() ? r : new RSIResponseDataLog(r);
	}

	public RSIResponse rsiSendUserRecord(String empId) throws Exception {
		RSIResponse r = send(CMD_SEND_USER, id(empId), LEN_USER);
		return r.isError() ? r : new RSIResponseUserRecord(r);
	}

	public RSIResponse rsiSendLastUserRecord(String empId) throws Exception {
		RSIResponse r = send(CMD_SEND_LAST_USER, id(empId), LEN_USER);
		return r.isError() ? r : new RSIResponseUserRecord(r);
	}

	public RSIResponse rsiSendExtendedUserRecord(String empId) throws Exception {
		RSIResponse r = send(CMD_SEND_EXT_USER, id(empId), LEN_EXT_USER);
		return r.isError() ? r : new RSIResponseExtendedUserRecord(r);
	}

	public RSIResponse rsiHereIsUserRecord(RSIUserRecord ur) throws Exception {
		return send(CMD_HERE_IS_USER, ur.getData(), LEN_ACK);
	}

	public RSIResponse rsiHereIsExtendedUserRecord(RSIExtendedUserRecord ur) throws Exception {
		return send(CMD_HERE_IS_EXT_USER, ur.getData(), LEN_ACK);
	}

	public RSIResponse rsiRemoveUserRecord(String empId) throws Exception {
		return send(CMD_REMOVE_USER, id(empId), LEN_ACK);
	}

	public RSIResponse rsiHereAreTimeZones(RSITimeZonesRecord tz) throws Exception {
		RSIResponse r = send(CMD_TIME_ZONES, tz.getData(), LEN_ACK);
		if (!r.isError())
			tz.setUpdated(true);
		return r;
	}

	public RSIResponse rsiSendReaderInfo() throws Exception {
		RSIResponse r = send(CMD_SEND_READER_INFO, new byte[0], LEN_READER_INFO);
		return r.isError() ? r : new RSIReaderInfo(r);
	}

	public RSIResponse rsiSendSetup() throws Exception {
		RSIResponse r = send(CMD_SEND_SETUP, new byte[0], LEN_SETUP);
		return r.isError() ? r : new RSISetupData(r);
	}

	public RSIResponse rsiHereIsSetupData(RSISetupData sd) throws Exception {
		return send(CMD_HERE_IS_SETUP, sd.getParsedData(), LEN_ACK);
	}

	public RSIResponse rsiSendExtSetup() throws Exception {
		RSIResponse r = send(CMD_SEND_EXT_SETUP, new byte[0], LEN_EXT_SETUP);
		return r.isError() ? r : new RSIExtSetupData(r);
	}

	public RSIResponse rsiHereIsExtSetupData(RSIExtSetupData sd) throws Exception {
		return send(CMD_HERE_IS_EXT_SETUP, sd.getParsedData(), LEN_ACK);
	}

	public RSIResponse rsiEnterIdleMode() throws Exception {
		return send(CMD_IDLE, new byte[0], LEN_ACK);
	}

	public RSIResponse rsiSendDataBank(int bank) throws Exception {
		RSIResponse r = send(CMD_SEND_DATA_BANK, new byte[] { (byte) bank, (byte) (bank >> 8) }, LEN_DATA_BANK);
		return r.isError() ? r : new RSIUserDataBank(r);
	}

	public RSIResponse rsiResume() throws Exception {
		return send(CMD_RESUME, new byte[0], LEN_ACK);
	}

	public RSIResponse rsiBeep(int duration, int count) throws Exception {
		return send(CMD_BEEP, new byte[] { (byte) duration, (byte) count }, LEN_ACK);
	}

	public RSIResponse rsiClearUserDataBase() throws Exception {
		return send(CMD_CLEAR_USERS, new byte[0], LEN_ACK);
	}

	/** bells in the server's bell format (see BellInfo), at most BELL_ENTRIES of them. */
	public RSIResponse rsiHereIsBellScheduleTable(String bells) throws Exception {
		byte[] data = new byte[BELL_ENTRIES * 4];
		java.util.Arrays.fill(data, (byte) 0xff);
		List<BellInfo> l = BellInfo.parseBellData(bells);
		for (int i = 0; i < l.size() && i < BELL_ENTRIES; i++) {
			BellInfo b = l.get(i);
			data[i * 4] = (byte) b.gethour();
			data[i * 4 + 1] = (byte) b.getMinute();
			data[i * 4 + 2] = (byte) b.getWeekDays();
			data[i * 4 + 3] = (byte) b.getDuration();
		}
		return send(CMD_BELLS, data, LEN_ACK);
	}

	/** The current time in the given zone: second, minute, hour, day, month, year % 100. */
	public RSIResponse rsiHereIsTime(String tzId) throws Exception {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone(tzId));
		RSITime t = new RSITime();
		t.second = (byte) c.get(Calendar.SECOND);
		t.minute = (byte) c.get(Calendar.MINUTE);
		t.hour = (byte) c.get(Calendar.HOUR_OF_DAY);
		t.day = (byte) c.get(Calendar.DAY_OF_MONTH);
		t.month = (byte) (c.get(Calendar.MONTH) + 1);
		t.year = (byte) (c.get(Calendar.YEAR) % 100);
		return send(CMD_TIME, new byte[] { t.second, t.minute, t.hour, t.day, t.month, t.year }, LEN_ACK);
	}

	public RSIResponse rsiHereIsFkeyData(byte[] data) throws Exception {
		return send(CMD_FKEYS, data, LEN_ACK);
	}
}
