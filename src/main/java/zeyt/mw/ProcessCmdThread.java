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
		bRunning = true;
		super.start();
	}

	@Override
	public void run()
	{
		try
		{
			process = Runtime.getRuntime().exec(sCmd);
			readInputStream(process.getErrorStream());
			readInputStream(process.getInputStream());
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

	protected void readInputStream(InputStream is) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String sLine = null;
		while ((sLine = reader.readLine()) != null)
		{
			result.append(sLine);
			result.append("\n");
		}
		is.close();
	}

	public boolean isRunning()
	{
		return bRunning;
	}

	/**
	 * The process is destroyed only while run is still active.
	 */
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
