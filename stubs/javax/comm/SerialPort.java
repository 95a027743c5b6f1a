// Stand-in for javax.comm (Java Communications API): a serial port over an operating-system serial device
// file (a real /dev/ttyS* line or one end of a pty pair made by socat). Line settings go through stty;
// a reader thread fills a buffer and fires DATA_AVAILABLE; read(byte[]) returns 0 on a receive timeout and
// otherwise returns once no more bytes follow within 50 ms (or the buffer is full).
package javax.comm;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TooManyListenersException;

public class SerialPort extends CommPort
{
	public static final int DATABITS_7 = 7;
	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = 1;
	public static final int PARITY_NONE = 0;
	public static final int PARITY_EVEN = 2;
	public static final int FLOWCONTROL_NONE = 0;

	private final String device;
	private final Runnable onClose;
	private final FileInputStream fin;
	private final FileOutputStream fout;
	private final Object lock = new Object();
	private byte[] buf = new byte[4096];
	private int count;
	private volatile boolean closed;
	private volatile int receiveTimeout = -1;
	private volatile boolean notifyData;
	private volatile SerialPortEventListener listener;
	private final Thread reader;

	SerialPort(String device, Runnable onClose) throws IOException, UnsupportedCommOperationException
	{
		this.device = device;
		this.onClose = onClose;
		// raw bytes, no echo; a read of the device returns after 0.1 s without data so the reader can stop
		stty("raw", "-echo", "min", "0", "time", "1");
		fin = new FileInputStream(device);
		fout = new FileOutputStream(device);
		reader = new Thread(this::pump, "javax.comm " + device);
		reader.setDaemon(true);
		reader.start();
	}

	private void stty(String... args) throws UnsupportedCommOperationException
	{
		List<String> cmd = new ArrayList<String>(Arrays.asList("stty", "-F", device));
		cmd.addAll(Arrays.asList(args));
		try
		{
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes());
			// a pty takes no character size or parity: stty applies the rest and says so
			if (p.waitFor() != 0 && !out.contains("unable to perform all requested operations"))
				throw new UnsupportedCommOperationException(cmd + ": " + out.trim());
		}
		catch (IOException | InterruptedException e)
		{
			throw new UnsupportedCommOperationException(cmd + ": " + e);
		}
	}

	private void pump()
	{
		byte[] tmp = new byte[1024];
		while (!closed)
		{
			int n;
			try
			{
				n = fin.read(tmp);
			}
			catch (IOException e)
			{
				// the other end of a pty is gone for now
				try { Thread.sleep(100); } catch (InterruptedException ie) { }
				continue;
			}
			if (n <= 0)
				continue;
			synchronized (lock)
			{
				if (count + n > buf.length)
					buf = Arrays.copyOf(buf, Math.max(buf.length * 2, count + n));
				System.arraycopy(tmp, 0, buf, count, n);
				count += n;
				lock.notifyAll();
			}
			SerialPortEventListener l = listener;
			if (notifyData && l != null)
				l.serialEvent(new SerialPortEvent(this, SerialPortEvent.DATA_AVAILABLE));
		}
	}

	/** Waits for data as the receive timeout says; returns the bytes taken (0 on timeout, -1 once closed). */
	private int take(byte[] b, int off, int len) throws IOException
	{
		if (len == 0)
			return 0;
		synchronized (lock)
		{
			long end = System.currentTimeMillis() + receiveTimeout;
			while (count == 0 && !closed)
			{
				long wait = receiveTimeout < 0 ? 0 : end - System.currentTimeMillis();
				if (receiveTimeout >= 0 && wait <= 0)
					return 0;
				try
				{
					lock.wait(wait);
				}
				catch (InterruptedException e)
				{
					throw new IOException(e);
				}
			}
			if (count == 0)
				return -1;
			// like a line that delivers a block at once: wait while more bytes follow within 50 ms
			int seen = count;
			while (count < len && !closed)
			{
				try
				{
					lock.wait(50);
				}
				catch (InterruptedException e)
				{
					throw new IOException(e);
				}
				if (count == seen)
					break;
				seen = count;
			}
			int n = Math.min(len, count);
			System.arraycopy(buf, 0, b, off, n);
			System.arraycopy(buf, n, buf, 0, count - n);
			count -= n;
			return n;
		}
	}

	private final InputStream in = new InputStream()
	{
		@Override
		public int read() throws IOException
		{
			byte[] one = new byte[1];
			return take(one, 0, 1) == 1 ? one[0] & 0xff : -1;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			return take(b, off, len);
		}

		@Override
		public int available()
		{
			synchronized (lock)
			{
				return count;
			}
		}
	};

	private final OutputStream out = new OutputStream()
	{
		@Override
		public void write(int b) throws IOException
		{
			fout.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException
		{
			fout.write(b, off, len);
		}
	};

	@Override
	public InputStream getInputStream() throws IOException
	{
		return in;
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		return out;
	}

	@Override
	public void enableReceiveTimeout(int ms)
	{
		receiveTimeout = ms;
	}

	public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException
	{
		if ((dataBits != 7 && dataBits != 8) || (stopBits != 1 && stopBits != 2) || (parity != PARITY_NONE && parity != 1 && parity != PARITY_EVEN))
			throw new UnsupportedCommOperationException("Unsupported line settings");
		stty(String.valueOf(baud), "cs" + dataBits, stopBits == 2 ? "cstopb" : "-cstopb",
				parity == PARITY_NONE ? "-parenb" : "parenb", parity == 1 ? "parodd" : "-parodd");
	}

	public void setFlowControlMode(int mode) throws UnsupportedCommOperationException
	{
		if (mode != FLOWCONTROL_NONE)
			throw new UnsupportedCommOperationException("Only FLOWCONTROL_NONE");
		stty("-crtscts", "-ixon", "-ixoff");
	}

	/** A device file gives no access to the modem lines, so this does nothing. */
	public void setDTR(boolean dtr)
	{
	}

	public void addEventListener(SerialPortEventListener l) throws TooManyListenersException
	{
		if (listener != null)
			throw new TooManyListenersException();
		listener = l;
	}

	public void removeEventListener()
	{
		listener = null;
	}

	public void notifyOnDataAvailable(boolean enable)
	{
		notifyData = enable;
	}

	@Override
	public void close()
	{
		if (closed)
			return;
		closed = true;
		synchronized (lock)
		{
			lock.notifyAll();
		}
		// a read still running would take bytes meant for the next opener of the device
		if (Thread.currentThread() != reader)
		{
			try { reader.join(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		}
		try { fin.close(); } catch (IOException e) { }
		try { fout.close(); } catch (IOException e) { }
		onClose.run();
	}
}
