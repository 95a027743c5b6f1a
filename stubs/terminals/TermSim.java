/*
 * Shared part of the terminal stand-ins in this folder (the time clocks themselves can't be had
 * here): the data file a person edits, one entry a line ('#' starts a comment), read when the
 * stand-in starts, and the record of what the stand-in was sent, one line each, kept in memory and
 * appended to <data file>.log.
 */
package terminals;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public abstract class TermSim
{
	protected final List<String> data = new ArrayList<String>();
	protected final StringBuffer received = new StringBuffer();
	protected File logFile;

	protected TermSim(File dataFile) throws IOException
	{
		if (dataFile != null)
		{
			for (String l : Files.readAllLines(dataFile.toPath()))
				if (!l.trim().isEmpty() && !l.startsWith("#"))
					data.add(l.trim());
			logFile = new File(dataFile.getPath() + ".log");
		}
	}

	/** Data lines that start with the word, without it (all lines when word is null). */
	public List<String> data(String word)
	{
		List<String> l = new ArrayList<String>();
		for (String s : data)
			if (word == null)
				l.add(s);
			else if (s.startsWith(word + " "))
				l.add(s.substring(word.length() + 1));
		return l;
	}

	public synchronized void record(String s)
	{
		received.append(s).append('\n');
		if (logFile != null)
		{
			try (FileWriter w = new FileWriter(logFile, true))
			{
				w.write(s + "\n");
			}
			catch (IOException e)
			{
			}
		}
	}

	public String received()
	{
		return received.toString();
	}

	/** Listens on loopback and serves each connection on a thread of its own. */
	protected static ServerSocket listen(int port, Consumer<Socket> serve) throws IOException
	{
		ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (true)
			{
				try
				{
					Socket s = server.accept();
					daemon(() -> serve.accept(s));
				}
				catch (Exception e)
				{
					return;
				}
			}
		});
		return server;
	}

	protected static Thread daemon(Runnable r)
	{
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
		return t;
	}
}
