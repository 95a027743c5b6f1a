/*
 * Stands in for a serial cable: two joined pseudo-terminals made by socat (Debian package socat).
 * The middleware opens one end as its serial port, a device stand-in the other.
 */
package serialsim;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class PtyPair implements Closeable
{
	/** The middleware's end and the device's end. */
	public final String mwEnd, deviceEnd;
	protected Process socat;

	/** A folder of its own, removed by close. */
	protected File ownDir;

	/**
	 * The two ends are links in a new temporary folder.
	 */
	public PtyPair(String name) throws IOException
	{
		this(Files.createTempDirectory(name).toFile(), name);
		ownDir = new File(mwEnd).getParentFile();
	}

	public PtyPair(File dir, String name) throws IOException
	{
		mwEnd = new File(dir, name + "-mw").getAbsolutePath();
		deviceEnd = new File(dir, name + "-dev").getAbsolutePath();
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + mwEnd, "pty,raw,echo=0,link=" + deviceEnd)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		long end = System.currentTimeMillis() + 5000;
		while (!new File(mwEnd).exists() || !new File(deviceEnd).exists())
		{
			if (System.currentTimeMillis() > end || !socat.isAlive())
				throw new IOException("socat made no pty pair");
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				throw new IOException(e);
			}
		}
	}

	public void close()
	{
		socat.destroy();
		try
		{
			socat.waitFor();
		}
		catch (InterruptedException e)
		{
		}
		if (ownDir != null)
		{
			new File(mwEnd).delete();
			new File(deviceEnd).delete();
			ownDir.delete();
		}
	}
}
