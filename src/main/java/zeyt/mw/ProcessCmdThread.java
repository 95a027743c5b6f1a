/*
 * Runs one command on its own thread, reading standard output here while a second thread drains
 * the error stream, so a full pipe cannot stall the process. When both end, the error text is
 * placed before the output in result, which getResult returns; callers poll isRunning to know it
 * is complete.
 */
package zeyt.mw;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Runs an operating-system command and collects its error and standard output.
 * bRunning is true as soon as start() returns and false once the command ends.
 */
public class ProcessCmdThread extends Thread
{
	String sCmd;
	Process process;
	StringBuffer result = new StringBuffer();
	volatile boolean bRunning = false;

	public ProcessCmdThread(String s)
	{
		sCmd = s;
	}

	@Override
	public synchronized void start()
	{
		// Set before super.start so isRunning already reads true when start returns, before run
		// begins.
		bRunning = true;
		super.start();
	}

	@Override
	public void run()
	{
		try
		{
			process = Runtime.getRuntime().exec(sCmd);
			final InputStream err = process.getErrorStream();
			final StringBuffer errors = new StringBuffer();
			Thread errReader = new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						readInto(err, errors);
					}
					catch (IOException e)
					{
						errors.append(e.toString());
					}
				}
			};
			errReader.start();
			readInto(process.getInputStream(), result);
			// Join so errors holds all error output before it is inserted at the front.
			errReader.join();
			result.insert(0, errors);
		}
		catch (Exception e)
		{
			result.append(e.toString());
		}
		finally
		{
			if (process != null)
				process.destroy();
		}
		bRunning = false;
	}

	private static void readInto(InputStream is, StringBuffer sb) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String sLine = null;
		while ((sLine = reader.readLine()) != null)
		{
			sb.append(sLine);
			sb.append("\n");
		}
		is.close();
	}

	public boolean isRunning()
	{
		return bRunning;
	}

	public void stopAll()
	{
		if (bRunning)
		{
			bRunning = false;
			if (process != null)
				process.destroy();
		}
	}

	public String getResult()
	{
		return result.toString();
	}
}
