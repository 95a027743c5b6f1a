/*
 * Talks to a reader over a direct serial line, using the same request frame and reply handling as
 * the modem variant but with no dialing. connect opens and configures the port, discards pending
 * input and marks the link connected. rsiSendMessage writes a CRC-checked frame and collects the
 * reply. disconnect closes the streams and port and resets callState. The in, out and portToUse
 * fields set by connect are what rsiSendMessage and disconnect work on.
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
import zeyt.mw.StatusConsumer;

public class RSIPunchSerial extends RSIPunch {
	protected int baudRate;
	protected String comPort;

	protected InputStream in = null;
	protected OutputStream out = null;
	protected SerialPort portToUse;

	/**
	 * Set to CONNECTING only inside connect, to CONNECTED once the port is configured, and back to
	 * NONE by disconnect.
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

	public RSIPunchSerial(MWLogger mwLog, String id, int readerId, String comPort, int baudRate) {
		super(mwLog, id, readerId, 0);
		this.baudRate = baudRate;
		this.comPort = comPort;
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

	/**
	 * No handshake with the reader happens here: success needs only that the port opens and
	 * accepts the settings.
	 */
	public synchronized boolean connect(StatusConsumer sc) {
		if (callState == CALL_STATE_CONNECTED)
			return true;

		callState = CALL_STATE_CONNECTING;
		try {
			debug("-----------------All Ports BEGIN----------------");
			for (Enumeration<?> enm = CommPortIdentifier.getPortIdentifiers(); enm.hasMoreElements();) {
				CommPortIdentifier cpi = (CommPortIdentifier) enm.nextElement();
				debug("PORT: " + cpi.getName());
			}
			debug("-----------------All Ports END------------------");
			CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(comPort);
			// Owner name "PunchMW"; open waits up to 5000 ms for the port to become free.
			portToUse = (SerialPort) portId.open("PunchMW", 5000);
			in = portToUse.getInputStream();
			out = portToUse.getOutputStream();
			portToUse.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			portToUse.setSerialPortParams(baudRate, 8, 1, SerialPort.PARITY_NONE);
			byte[] buf = new byte[1024];
			// Stale bytes are drained so the first reply read does not begin with old data.
			while (in.available() > 0) {
				int len = in.read(buf);
				debug("Read: " + new String(buf, 0, len));
			}
			// From here each read blocks at most 1 s.
			portToUse.enableReceiveTimeout(1000);
			setStatus(sc, "Waiting...");
			callState = CALL_STATE_CONNECTED;
			return true;
		} catch (NoSuchPortException e) {
			error("Invalid Port: " + comPort);
			return false;
		} catch (PortInUseException e) {
			error("Port In Use: " + comPort);
			return false;
		} catch (UnsupportedCommOperationException e) {
			error("Unsupported Comm Operation");
			return false;
		} catch (IOException e) {
			error("IO Problem", e);
			return false;
		} finally {
			// Any path that did not reach CONNECTED releases the port again.
			if (callState != CALL_STATE_CONNECTED)
				disconnect(sc);
		}
	}

	public boolean disconnect(StatusConsumer sc) {
		try {
			rsiResume();
		} catch (Exception e) {
			// swallow it and move on
		}

		debug("Closing Port");
		// With no open port there is nothing to close, and callState is left as it is. Streams are
		// nulled even if closing them failed.
		if (portToUse != null) {
			debug("Closing IO");
			try {
				in.close();
			} catch (Exception e) {
				debug("Closing IN: " + e.getMessage());
			}
			in = null;
			try {
				out.close();
			} catch (Exception e) {
				debug("Closing OUT: " + e.getMessage());
			}
			out = null;
			try {
				portToUse.close();
			} catch (Exception e) {
				debug("Closing Port: " + e.getMessage());
			}
			portToUse = null;
			callState = CALL_STATE_NONE;
		}
		debug("Closing Port Done");
		return true;
	}

	/**
	 * Builds the same frame as the modem variant. For example, an empty message with readerId 1 is
	 * 0xFF, 0x0A, 1, type, 0, then the CRC low and high bytes: 7 bytes in all.
	 */
	@Override
	public synchronized RSIResponse rsiSendMessage(byte type, byte[] data, int length, int dataSize, int soTimeOut)
			throws Exception {
		byte[] res = new byte[8192];
		int resSize = 0, i, CRC = 0, realityCheck = 0;
		int curByte;
		try {
			if (length > 255)
				type |= 0x80;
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
			if (soTimeOut < 5000)
				soTimeOut = 5000;
			int readResult;
			long startOfCommunication = System.currentTimeMillis();
			// Stops at 1000 reads, when soTimeOut passes, at end of stream, or once resSize
			// reaches dataSize. When dataSize is 0 or less, it stops after the first read.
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
			// A send with dataSize 0 also closes the port, so the next send needs a new connect.
			if (dataSize == 0) {
				disconnect(null);
				return new RSIResponse(null, 0);
			} else {
				byte[] readData = new byte[resSize];
				for (i = 0; i < resSize; i++)
					readData[i] = res[i];
				RSIResponse hpRes = new RSIResponse(readData, dataSize);
				hpRes.parseData();
				return hpRes;
			}
		} catch (IOException e) {
			// The rethrown IOException keeps only the original's text plus the port name.
			mwLog.error("RSIPunch",
					"(" + comPort + ")" + ": resSize=" + resSize + ", dataSize=" + dataSize, e);
			throw new IOException(e.toString() + " (" + comPort + ")");
		}
	}

	protected void writeToModem(String cmd) throws IOException {
		debug("CommandToSerial: " + cmd);
		// Command bytes use the platform default charset and are flushed at once.
		out.write(cmd.getBytes());
		out.flush();
	}

	// Debug
	public void debug(String msg) {
		// Output appears only when the middleware's debug flag is on, tagged "RSI_Serial" by log.
		if (mwLog.getHandPunchMW().isDebug())
			log(msg);
	}

	public void log(String msg) {
		mwLog.log("RSI_Serial", msg);
	}

	public void error(String msg) {
		mwLog.error("RSI_Serial", msg);
	}

	public void error(String msg, Exception e) {
		mwLog.error("RSI_Serial", msg, e);
	}
}
