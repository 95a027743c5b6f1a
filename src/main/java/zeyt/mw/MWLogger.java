/*
 * Writes log lines to daily files in the working directory, named prefix + MM-dd-yy + suffix, and
 * passes each message to registered listeners. It also prunes the files by age and total size.
 * init derives the prefix and suffix from the configured name and runs a first cleanup. Each
 * Throwable log call appends to today's file and reruns cleanup if five minutes have passed.
 * Cleanup logs through the same synchronized methods, re-entering the lock held by the same
 * thread. createZip bundles the dated files from recent days.
 */
package zeyt.mw;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.zip.ZipOutputStream;

public class MWLogger
{
	protected HandPunchMW hpMW = null;
	public MWLogger(HandPunchMW handPunchMW)
	{
		this.hpMW = handPunchMW;
	}
	
	protected String logFilePart1 = "MWPunch";
	protected String logFilePart2 = ".log";
	/**
	 * This default applies until init supplies a preference.
	 */
	protected int deleteLogFilesAfter = 31;
	public void init(MWPreferences mwPref)
	{
		if (mwPref != null)
		{
			this.deleteLogFilesAfter = mwPref.getDeleteLogFilesAfter(); 
			if (mwPref.getLogFileName() != null)
			{
				String logFile = mwPref.getLogFileName();
				// The name is split at the last dot. "MWPunch.log" gives "MWPunch" and ".log",
				// "a.b.txt" gives "a.b" and ".txt", and a name without a dot becomes the whole
				// prefix with an empty suffix.
				if (logFile.lastIndexOf(".") != -1)
				{
					logFilePart1 = logFile.substring(0, logFile.lastIndexOf("."));
					logFilePart2 = logFile.substring(logFile.lastIndexOf("."));
				}
				else
				{
					logFilePart1 = logFile;
					logFilePart2 = "";
				}
			}
	
			// Cleanup at init runs only when preferences were given.
			deleteOldLogFiles(logFilePart1, logFilePart2);
		}
	}

	public synchronized void deleteAllLogs()
	{
		File[] listOfFiles = new File(".").listFiles();
		for (int i = 0; listOfFiles != null && i < listOfFiles.length; i++)
		{
			File f = listOfFiles[i];
			// Every matching file whose middle part parses as MM-dd-yy is deleted regardless of
			// its date. A name that fails to parse is logged as an error and its file is kept.
			if (f.isFile() && f.getName().startsWith(logFilePart1) &&
					f.getName().endsWith(logFilePart2))
				try
				{
					String date = f.getName().substring(logFilePart1.length(), 
						f.getName().length() - logFilePart2.length());
					
					Date d = fileFormat.parse(date);
					
					Calendar cDate = new GregorianCalendar();
					cDate.setTime(d);
					
					log("Logger", "Deleting old Log File: " + f.getName());
					f.delete();
				}
				catch (Exception e)
				{
					error("Logger", "General Exception", e);
				}
		}
	}

	protected MWLoggerListener[] logListeners = new MWLoggerListener[0];
	/**
	 * Grows the array by one and appends, so a listener added twice is called twice. No method
	 * here removes listeners.
	 */
	protected void addLogListener(MWLoggerListener ll)
	{
		MWLoggerListener[] logListenersTmp = new MWLoggerListener[logListeners.length + 1];
		for (int i = 0; i < logListenersTmp.length - 1; i++)
		{
			logListenersTmp[i] = logListeners[i];
		}
		logListenersTmp[logListenersTmp.length - 1] = ll;
		logListeners = logListenersTmp;
	}
	
	
	/**
	 * Both formats are SimpleDateFormat instances, which are not thread-safe. Every use inside
	 * this class is in a synchronized method.
	 */
	protected SimpleDateFormat logDateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
	protected SimpleDateFormat fileFormat = new SimpleDateFormat("MM-dd-yy");
	/**
	 * The value -1 makes the first log call trigger cleanup.
	 */
	protected long lastLogFileDeleteTime = -1; 
	
	/**
	 * Builds the listener text. For example, "Failed." with exception message "timeout" gives
	 * "Failed. timeout", "Failed" gives "Failed: timeout", and null text with no exception message
	 * gives "System error".
	 */
	private String getMessage(String s, Throwable e)
	{
		
		String msg = s == null ? "" : s.trim();	

		String exceptionMsg = (e == null ? null : e.getMessage());
		if (exceptionMsg != null && !exceptionMsg.isEmpty())
		{
			if (!msg.isEmpty())
			{
				if (msg.endsWith("."))
					msg += " ";
				else
					msg += ": ";
			}
			msg += exceptionMsg;
		}
		
		if (msg.isEmpty())
		{
			msg = "System error";
		}
		return msg;
	}
	
	protected synchronized void logToFile(String system, String type, String s, Throwable e) 
	{
		// One timestamp is shared by the listener call and every file line of this entry.
		String eventTime = logDateFormat.format(new Date()); 

		if (logListeners.length > 0) 
		{
			String msg = getMessage(s, e);

			for (int i = 0; i < logListeners.length; i++)
			{
				logListeners[i].log(eventTime, type, system, msg);
			}
		}
		
		if (this.logFilePart1 != null)
			try
			{
				// The file is opened in append mode on each call, named by today's date, so output
				// moves to a new file once the date changes. Any write failure is swallowed after
				// the listeners have been notified.
				PrintWriter o = new PrintWriter(new FileWriter(this.logFilePart1 + fileFormat.format(new Date()) + this.logFilePart2, true));

				StringWriter sw = new StringWriter();
				sw.write(eventTime);
				sw.write("\t");
				String sysToShow = system;
				if (sysToShow == null) sysToShow = "";
				// The system name is padded by rightPad and cut to 20 characters so the column
				// stays fixed-width.
				sysToShow = MWUtils.rightPad(sysToShow, 20, ' ');
				if (sysToShow.length() > 20) sysToShow = sysToShow.substring(0, 20);
				sw.write(sysToShow);
				sw.write("\t");
				sw.write(type);
				sw.write("\t");
				String prefix = sw.toString();
				
				// Every line of the message, and later of the stack trace, is written with the
				// full prefix and a CRLF ending.
				String[] splitString = MWUtils.splitString(s, "\n");
				for (int i = 0; i < splitString.length; i++)
				{
					o.print(prefix);
					o.print(splitString[i]);
					o.write("\r\n");
				}

				if (e != null)
				{
					sw = new StringWriter();
					PrintWriter pw2 = new PrintWriter(sw);
					e.printStackTrace(pw2);

					splitString = MWUtils.splitString(sw.toString(), "\n");
					for (int i = 0; i < splitString.length; i++)
					{
						o.print(prefix);
						o.print(splitString[i]);
						o.write("\r\n");
					}
				}

				o.close();
			}			
			catch (Exception e1)
			{
			}
		
		// Cleanup is rerun here once 5 × 60 × 1000 = 300000 ms have passed since the last run.
		if (lastLogFileDeleteTime + (5 * 60 * 1000) < System.currentTimeMillis())
			deleteOldLogFiles(this.logFilePart1, this.logFilePart2);
	}
	/**
	 * The Error overload writes the text as one raw line with an unpadded system name, notifies no
	 * listeners, and uses a 24-hour cleanup interval instead of five minutes.
	 */
	protected synchronized void logToFile(String system, String type, String s, Error e) 
	{
		if (this.logFilePart1 != null)
			try
			{
				PrintWriter o = new PrintWriter(new FileWriter(this.logFilePart1 + fileFormat.format(new Date()) + this.logFilePart2, true));

				o.print(logDateFormat.format(new Date()));
				o.print("\t");
				if (system != null)
					o.print(system);
				o.print("\t");
				o.print(type);
				o.print("\t");
				o.print(s);
				o.print("\r\n");

				if (e != null)
				{
					e.printStackTrace(o);
				}

				o.close();
			}			
			catch (Exception e1)
			{
			}
		
		if (lastLogFileDeleteTime + (24 * 60 * 60 * 1000) < System.currentTimeMillis())
			deleteOldLogFiles(this.logFilePart1, this.logFilePart2);
	}
	public void log(String system, String l) 
	{
		// The cast selects the Throwable overload. A bare null would resolve to the more specific
		// Error overload.
		logToFile(system, "INFO", l, (Throwable) null);
	}
	public void error(String system, String l, Throwable e)
	{
		logToFile(system, "ERROR", l, e);
	}
	public void error(String system, String l, Error e)
	{
		logToFile(system, "ERROR", l, e);
	}
	public void error(String system, String l) 
	{
		logToFile(system, "ERROR", l, (Throwable) null);
	}
	
	/**
	 * 0 means 100 days, and values are capped at 100. A name that fails to parse is skipped, and
	 * the file is returned either way.
	 */
	public synchronized File createZip(int numBack)
	{
		if (numBack == 0)
			numBack = 100;
			
		File zipFile = new File("Logs" + System.currentTimeMillis() + ".zip");
		try
		{
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile.getAbsolutePath()));
		
			String start = logFilePart1;
			String end = logFilePart2;
		
			if (numBack > 100)
				numBack = 100;
		
			File[] listOfFiles = new File(".").listFiles();
			
			Date today = new Date();
			Calendar cOldestDate = new GregorianCalendar();
			cOldestDate.setTime(today);
			// The cutoff is numBack days before now, and after() is strict. Parsed dates fall at
			// midnight, so with numBack 1 only today's file is zipped, because yesterday's
			// midnight is before the cutoff.
			cOldestDate.add(Calendar.DAY_OF_MONTH, -numBack);
			
			for (int i = 0; listOfFiles != null && i < listOfFiles.length; i++)
			{
				File f = listOfFiles[i];
				if (f.isFile() &&
						f.getName().startsWith(start) &&
						f.getName().endsWith(end))
				{
					String date = f.getName().substring(start.length(), 
						f.getName().length() - end.length());
					
					Date d;
					try
					{
						d = fileFormat.parse(date);
					}
					catch (ParseException pe)
					{
						continue;
					}
					
					Calendar cDate = new GregorianCalendar();
					cDate.setTime(d);
					
					if (cDate.after(cOldestDate))
						MWUtils.zipFile(f, zos);
				}
			}
		
			zos.close();
		}
		catch (Exception e)
		{
			error("Logger", "General Exception", e);
		}

		return zipFile;
	}

	public synchronized void deleteOldLogFiles()
	{
		deleteOldLogFiles(this.logFilePart1, this.logFilePart2);
	}

	public synchronized void deleteOldLogFiles(String start, String end)
	{
		// The timestamp is set before the log and error calls below. Those calls re-enter
		// logToFile, which then sees cleanup as recent and does not recurse.
		lastLogFileDeleteTime = System.currentTimeMillis();
		File[] listOfFiles = new File(".").listFiles();
		
		Date today = new Date();
		Calendar cOldestDate = new GregorianCalendar();
		cOldestDate.setTime(today);
		// With 31, a file dated 31 days back has a midnight earlier than the cutoff (now minus 31
		// days) and is deleted.
		cOldestDate.add(Calendar.DAY_OF_MONTH, -deleteLogFilesAfter);
		
		for (int i = 0; listOfFiles != null && i < listOfFiles.length; i++)
		{
			File f = listOfFiles[i];
			if (f.isFile() &&
					f.getName().startsWith(start) &&
					f.getName().endsWith(end))
				try
				{
					String date = f.getName().substring(start.length(), 
						f.getName().length() - end.length());
					
					// A name that fails to parse throws into the catch below, is logged as an
					// error, and the file is kept.
					Date d = fileFormat.parse(date);
					
					Calendar cDate = new GregorianCalendar();
					cDate.setTime(d);
					
					if (cDate.before(cOldestDate))
					{
						log("Logger", "Deleting old Log File: " + f.getName());
						f.delete();
					}
				}
				catch (Exception e)
				{
					error("Logger", "General Exception", e);
				}
		}
		
		
		//now check the overall size of the log files and delete the oldest until it is within the configured maximum
		listOfFiles = new File(".").listFiles();

		// This pass counts every matching file, including names whose date did not parse.
		long totalSize = 0;
		List<File> logFiles = new ArrayList<File>();
		for (int i = 0; listOfFiles != null && i < listOfFiles.length; i++)
		{
			File f = listOfFiles[i];
			
			if (f.isFile() &&
					f.getName().startsWith(start) &&
					f.getName().endsWith(end))
			{
				totalSize += f.length();
				logFiles.add(f);
			}
		}
		
		log("Logger", "Total Log Size=" + totalSize + ", MaxSize=" + (hpMW.getMaxSizeOfLogsInMB() * 1024L * 1024L) + ", # Num File=" + logFiles.size());
		// The limit is converted to bytes in long arithmetic, so 10 MB is 10485760 bytes. At or
		// below the limit, nothing else is deleted.
		if (totalSize <= hpMW.getMaxSizeOfLogsInMB() * 1024L * 1024L) return;
		// Order is by the date in the name: two-digit year, month, then day.
		Collections.sort(logFiles, new Comparator<File>()
		{
			public int compare(File f1, File f2)
			{
				return dateSortKey(f1.getName(), start, end).compareTo(dateSortKey(f2.getName(), start, end));
			}
		});
		// Files are removed from the front, oldest first. totalSize drops by each file's length
		// before the delete, so the loop ends even if a delete fails.
		while (totalSize > hpMW.getMaxSizeOfLogsInMB() * 1024L * 1024L)
		{
			File f = logFiles.remove(0);
			totalSize -= f.length();
			
			try
			{
				log("Logger", "Deleting Log File Due To Max Size (" + hpMW.getMaxSizeOfLogsInMB() + "MB): " + f.getName());
				f.delete();
			}
			catch (Exception e)
			{
				System.err.println(e);
			}
		}
	}

	/**
	 * Reorders an "mm-dd-yy" middle part into "yymmdd" so that string order matches date order.
	 * Other middle parts, and names shorter than the prefix plus suffix, are returned unchanged
	 * and sort as plain strings.
	 */
	private static String dateSortKey(String name, String start, String end)
	{
		if (name.length() < start.length() + end.length()) return name;
		String mid = name.substring(start.length(), name.length() - end.length());
		if (mid.length() == 8 && mid.charAt(2) == '-' && mid.charAt(5) == '-')
			return mid.substring(6) + mid.substring(0, 2) + mid.substring(3, 5);
		return mid;
	}

	public HandPunchMW getHandPunchMW()
	{
		return hpMW;
	}
}
