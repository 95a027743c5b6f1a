/*
 * Drives a reader through a dial-up modem on a serial port. connect opens the port, resets the
 * modem with ATZ, sends an optional init string, dials, and scans the modem's replies for a result
 * word. rsiSendMessage then frames a request with a CRC, writes it to the open streams and reads
 * the reply into an RSIResponse. disconnect closes the port, reopens it to hang up and reset the
 * modem, then closes it again and sets callState to NONE. All three share the in, out and
 * portToUse fields, so rsiSendMessage relies on the streams that connect opened.
 */
package zeyt.mw.terms.rsi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

import zeyt.mw.MWLogger;
import zeyt.mw.MWUtils;
import zeyt.mw.StatusConsumer;

public class RSIPunchModem extends RSIPunch {
	protected String phone;
	protected int baudRate;
	protected String comPort;
	protected String modemInitString;

	protected InputStream in = null;
	protected OutputStream out = null;
	protected SerialPort portToUse;

	/**
	 * Holds one of the CALL_STATE codes; only CONNECTED makes isConnected true, and the dial wait
	 * loop runs only while it stays CONNECTING.
	 */
	protected int callState = CALL_STATE_NONE;
	protected static int CALL_STATE_NONE = 0;
	protected static int CALL_STATE_CONNECTED = 1;
	protected static int CALL_STATE_BUSY = 2;
	protected static int CALL_STATE_ERROR = 3;
	protected static int CALL_STATE_NO_DIAL_TONE = 4;
	protected static int CALL_STATE_NO_ANSWER = 5;
	protected static int CALL_STATE_NO_CARRIER = 6;
	protected static int CALL_STATE_CONNECTING = 7;

	public RSIPunchModem(MWLogger mwLog, String id, int readerId, String phone, String comPort,
			String modemInitString, int baudRate) {
		super(mwLog, id, readerId, 0);
		this.phone = phone;
		this.baudRate = baudRate;
		this.comPort = comPort;
		this.modemInitString = modemInitString;
	}

	public boolean isConnected() {
		if (callState == CALL_STATE_CONNECTED)
			return true;
		else
			return false;
	}

	protected void setStatus(StatusConsumer sc, String s) {
		if (sc != null)
			sc.setStatus(s);
	}

	public synchronized boolean connect(StatusConsumer sc) {
		// An existing connection is reused without touching the port.
		if (callState == CALL_STATE_CONNECTED)
			return true;
		callState = CALL_STATE_CONNECTING;
		try {
			debug("-----------------All Ports BEGIN----------------");
			// Every port the comm API reports is listed, only for the debug log.
			for (Enumeration<?> enm = CommPortIdentifier.getPortIdentifiers(); enm.hasMoreElements();) {
				CommPortIdentifier cpi = (CommPortIdentifier) enm.nextElement();
				debug("PORT: " + cpi.getName());
			}
			debug("-----------------All Ports END------------------");
			CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(comPort);
			// "PunchMW" is the owner name; open waits up to 5000 ms for another owner to release
			// the port before throwing PortInUseException.
			portToUse = (SerialPort) portId.open("PunchMW", 5000);
			portToUse.setSerialPortParams(baudRate, 8, 1, SerialPort.PARITY_NONE);
			portToUse.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			portToUse.setDTR(true);
			this.debug("Connect @: " + baudRate + ":" + comPort);
			in = portToUse.getInputStream();
			out = portToUse.getOutputStream();
			byte[] buf = new byte[2048];

			boolean bError = false;
			// Up to three ATZ resets, waiting 1 s, then 2 s, then 3 s for a reply. The loop stops
			// at the first reply without "ERROR", so an empty reply counts as success; bError
			// stays true only if all three replies contained ERROR.
			for (int i = 0; i < 3; i++) {
				this.writeToModem("ATZ\r\n");
				try {
					Thread.sleep((i + 1) * 1000);
				} catch (Exception e) {
					// do nothing, intentional
				}

				String sReply = "";
				int len;
				while (in.available() > 0) {
					len = in.read(buf);
					sReply += new String(buf, 0, len);
					this.debug("Read: " + sReply);
				}
				if (sReply.indexOf("ERROR") == -1) {
					bError = false;
					break;
				}
				bError = true;
			}
			// The finally block also calls disconnect here, since callState is still CONNECTING.
			if (bError) {
				disconnect(null);
				return false;
			}

			if (!MWUtils.isBlank(modemInitString))
				this.writeToModem(modemInitString + "\r\n");
			int len;
			// Drains whatever the init string produced; the reply is logged but not checked.
			while (in.available() > 0) {
				len = in.read(buf);
				this.debug("Read: " + new String(buf, 0, len));
			}
			setStatus(sc, "Dialing " + phone);
			this.writeToModem("ATD" + phone + "\r\n");
			long startOfWait = System.currentTimeMillis();
			// From here each read blocks up to 5 s, so the wait loop waits for data instead of
			// spinning.
			portToUse.enableReceiveTimeout(5000);
			int timesLooped = 0;
			setStatus(sc, "Waiting...");
			String fullReadString = "";
			// The wait ends after 90 s, 300 reads, or a result word. Each read can take up to 5 s,
			// so about 18 empty reads reach the 90 s limit first. Matching runs on the accumulated
			// text, so a word split across two reads is still found. CONNECT is checked before the
			// failure words, so a reply holding both counts as connected.
			while ((System.currentTimeMillis() - startOfWait < 90000) && (timesLooped < 300)
					&& (callState == CALL_STATE_CONNECTING)) {
				len = in.read(buf);
				// On a receive timeout, read can return 0 or -1; either adds nothing to the text.
				String readIN = (len > 0) ? new String(buf, 0, len) : "";
				fullReadString += readIN;
				this.debug("Read: " + fullReadString);
				timesLooped++;
				if (fullReadString.indexOf("CONNECT") != -1) {
					setStatus(sc, "Connected");
					callState = CALL_STATE_CONNECTED;
					break;
				}
				if (fullReadString.indexOf("BUSY") != -1) {
					callState = CALL_STATE_BUSY;
					setStatus(sc, "Busy");
					this.error("Could not connect to " + phone + " BUSY");
					return false;
				}
				if (fullReadString.indexOf("ERROR") != -1) {
					callState = CALL_STATE_ERROR;
					setStatus(sc, "Connection Error");
					this.error("Could not connect to " + phone + " ERROR");
					return false;
				}
				if ((fullReadString.indexOf("NO DIAL TONE") != -1) || (fullReadString.indexOf("NO DIALTONE") != -1)) {
					callState = CALL_STATE_NO_DIAL_TONE;
					setStatus(sc, "No Dial Tone");
					this.error("Could not connect to " + phone + " NO DIAL TONE");
					return false;
				}
				if (fullReadString.indexOf("NO ANSWER") != -1) {
					callState = CALL_STATE_NO_ANSWER;
					setStatus(sc, "No Answer");
					this.error("Could not connect to " + phone + " NO ANSWER");
					return false;
				}
				if (fullReadString.indexOf("NO CARRIER") != -1) {
					callState = CALL_STATE_NO_CARRIER;
					setStatus(sc, "No Carrier");
					this.error("Could not connect to " + phone + " NO CARRIER");
					return false;
				}
			}
			// Reached when time or read count ran out without any result word.
			if (callState != CALL_STATE_CONNECTED) {
				this.error("Could not connect to (Timeout): " + phone);
				this.disconnect(sc);
				return false;
			}
			return true;
		} catch (NoSuchPortException e) {
			this.error("Invalid Port: " + comPort);
			return false;
		} catch (PortInUseException e) {
			this.error("Port In Use: " + comPort);
			return false;
		} catch (UnsupportedCommOperationException e) {
			this.error("Unsupported Comm Operation");
			return false;
		} catch (IOException e) {
			this.error("IO Problem", e);
			return false;
		} finally {
			// Runs on every exit. Because disconnect resets callState to NONE, failure codes such
			// as BUSY stay visible only until connect returns.
			if (callState != CALL_STATE_CONNECTED)
				disconnect(sc);
		}
	}

	/**
	 * Each close, reopen and command step has its own try, so one failure is logged and the
	 * remaining steps still run. The method returns true in every case.
	 */
	public boolean disconnect(StatusConsumer sc) {
		try {
			// Any failure from rsiResume is ignored so the port still gets closed.
			rsiResume();
		} catch (Exception e) {
			// swallow it and move on
		}

		try {
			in.close();
		} catch (Exception e) {
			this.error("disconnect-1 #2", e);
		}
		try {
			out.close();
		} catch (Exception e) {
			this.error("disconnect-1 #3", e);
		}
		try {
			portToUse.close();
		} catch (Exception e) {
			this.error("disconnect-1 #4", e);
		}

		// Reopen the port so the modem can be reset and hung up
		try {
			CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(comPort);
			portToUse = (SerialPort) portId.open("PunchMW", 5000);
			portToUse.setSerialPortParams(baudRate, 8, 1, SerialPort.PARITY_NONE);
			portToUse.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			portToUse.setDTR(true);
			this.debug("Connect @: " + baudRate + ":" + comPort);
			in = portToUse.getInputStream();
			out = portToUse.getOutputStream();
			byte[] buf = new byte[2048];

			// Three resets with the same 1, 2 and 3 s waits as connect. Here the replies are only
			// logged, never checked for ERROR.
			for (int i = 0; i < 3; i++) {
				this.writeToModem("ATZ\r\n");
				try {
					Thread.sleep((i + 1) * 1000);
				} catch (Exception e) {
					// do nothing, intentional
				}

				String sReply = "";
				int len;
				while (in.available() > 0) {
					len = in.read(buf);
					sReply += new String(buf, 0, len);
					this.debug("Read: " + sReply);
				}
			}
		} catch (Exception e) {
			this.error("connect-1", e);
		}

		try {
			byte[] buf = new byte[2048];
			int len;
			// ATH0 hangs up the line; the 3 s pause gives the modem time to answer before its
			// reply is drained.
			this.writeToModem("ATH0\r\n");
			Thread.sleep(3000);
			while (in.available() > 0) {
				len = in.read(buf);
				this.debug("Read: " + new String(buf, 0, len));
			}

			this.writeToModem("ATZ\r\n");
			Thread.sleep(1000);
			while (in.available() > 0) {
				len = in.read(buf);
				this.debug("Read: " + new String(buf, 0, len));
			}
		} catch (Exception e) {
			this.error("disconnect #1", e);
		}
		try {
			in.close();
		} catch (Exception e) {
			this.error("disconnect-2 #2", e);
		}
		try {
			out.close();
		} catch (Exception e) {
			this.error("disconnect-2 #3", e);
		}
		try {
			portToUse.close();
		} catch (Exception e) {
			this.error("disconnect-2 #4", e);
		}
		// The port is cleared and the state set to NONE even if closing failed, so the next
		// connect starts from scratch.
		portToUse = null;
		callState = CALL_STATE_NONE;
		return true;
	}

	@Override
	public synchronized RSIResponse rsiSendMessage(byte type, byte[] data, int length, int dataSize, int soTimeOut)
			throws Exception {
		byte[] res = new byte[8192];
		int resSize = 0, i, CRC = 0, realityCheck = 0;
		int curByte;
		try {
			// Lengths over 255 set bit 0x80 in type to mark a two-byte length, and the CRC covers
			// the marked type. For example, length 300 (0x12C) is sent as low byte 0x2C, then high
			// byte 0x01.
			if (length > 255)
				type |= 0x80;
			// The CRC chains over reader id, type, the length byte or bytes and the data, in send
			// order. The 0xFF 0x0A header is not included.
			CRC = this.getCRC((byte) readerId, CRC);
			CRC = this.getCRC(type, CRC);
			CRC = this.getCRC((byte) length, CRC);
			if (length > 255)
				CRC = this.getCRC((byte) (length >> 8), CRC);
			if (length > 0)
				CRC = this.getCRC(data, length, CRC);
			// Frame: 0xFF, 0x0A, reader id, type, length [, length high], data, CRC low, CRC high
			byte[] msg = new byte[length + 10];
			curByte = 0;
			msg[curByte++] = (byte) 255;
			msg[curByte++] = (byte) 10;
			msg[curByte++] = (byte) readerId;
			msg[curByte++] = (byte) type;
			msg[curByte++] = (byte) length;
			if ((type & 0x80) > 0)
				msg[curByte++] = (byte) (length >> 8);
			for (i = 0; i < length; i++)
				msg[curByte++] = data[i];
			msg[curByte++] = (byte) (CRC & 0xff);
			msg[curByte++] = (byte) (CRC >> 8);
			portToUse.enableReceiveTimeout(1000);
			out.write(msg, 0, curByte);
			out.flush();
			// Timeouts below 5000 ms are raised; for example, 2000 becomes 5000.
			if (soTimeOut < 5000)
				soTimeOut = 5000;
			int readResult;
			long startOfCommunication = System.currentTimeMillis();
			// realityCheck caps the loop at 1000 reads. When dataSize > 0, bytes accumulate until
			// resSize reaches dataSize. Otherwise the first read that does not return -1 ends the
			// loop.
			while ((System.currentTimeMillis() - startOfCommunication < soTimeOut) && (realityCheck < 1000)) {
				realityCheck++;
				readResult = in.read(res, resSize, res.length - resSize);
				if (readResult == -1) {
					break; // out
				} else {
					resSize += readResult;
					if (dataSize > 0) {
						if (resSize >= dataSize) {
							break; // out
						}
					} else {
						break;
					}
				}
			}
			// When dataSize is 0, whatever was read is discarded and the connection is closed.
			if (dataSize == 0) {
				disconnect(null);
				return new RSIResponse(null, 0);
			} else {
				// Only the bytes actually received are copied, so readData can be shorter than
				// dataSize if time ran out.
				byte[] readData = new byte[resSize];
				for (i = 0; i < resSize; i++)
					readData[i] = res[i];
				RSIResponse hpRes = new RSIResponse(readData, dataSize);
				hpRes.parseData();
				return hpRes;
			}
		} catch (IOException e) {
			// IOExceptions are logged with the byte counts and rethrown with phone and port
			// appended, carrying only the original's text. Other exceptions pass through
			// unchanged.
			mwLog.error("RSIPunch", "(" + phone + ", " + comPort + ")" + ": resSize=" + resSize + ", dataSize="
					+ dataSize, e);
			throw new IOException(e.toString() + " (" + phone + ", " + comPort + ")");
		}
	}

	protected void writeToModem(String cmd) throws IOException {
		debug("CommandToModem: " + cmd);
		// getBytes uses the platform default charset, and the flush sends the command at once.
		out.write(cmd.getBytes());
		out.flush();
	}

	// Debug
	public void debug(String msg) {
		// Output appears only when the middleware's debug flag is on, tagged "RSI_Modem" by log.
		if (mwLog.getHandPunchMW().isDebug())
			log(msg);
	}

	public void log(String msg) {
		mwLog.log("RSI_Modem", msg);
	}

	public void error(String msg) {
		mwLog.error("RSI_Modem", msg);
	}

	public void error(String msg, Exception e) {
		mwLog.error("RSI_Modem", msg, e);
	}
}
