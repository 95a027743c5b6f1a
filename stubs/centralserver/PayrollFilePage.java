/*
 * Stand-in for the central server's payroll-file export page /ta/export/PayrollFile.jsp, which
 * can't be had here. Serves the files a person puts in payroll/<export format>/ of the data folder;
 * the passwords are in payroll/payroll.properties. An acknowledged file moves to
 * payroll/<export format>/downloaded/.
 */
package centralserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * A form request must pass two checks before its Action runs: first the company name and
 * DownloadPassword, then the Format.<name> password. ListFiles gives sorted name,digest lines.
 * Download and MarkAsDownloaded accept only a name that listing would include, and
 * MarkAsDownloaded also requires the sent digest to match the file's current bytes.
 */
public class PayrollFilePage implements HttpHandler
{
	protected final CentralServer cs;

	public PayrollFilePage(CentralServer cs)
	{
		this.cs = cs;
	}

	public void handle(HttpExchange ex) throws IOException
	{
		Map<String, String> req = CentralServer.readForm(ex);
		synchronized (cs)
		{
			cs.log("PayrollFile.jsp " + req.get("Action"), new HashMap<String, String>(), req);
			Properties company = CentralServer.load(new File(cs.dataDir, "company.properties"));
			Properties p = CentralServer.load(new File(cs.dataDir, "payroll/payroll.properties"));
			String format = req.get("ExportFormat_Name");
			if (!company.getProperty("CompName", "").equals(req.get("Company_Name")) || !p.getProperty("DownloadPassword", "").equals(req.get("Company_Password")))
			{
				CentralServer.send(ex, 200, "Error: Invalid company name or download password\n");
				return;
			}
			if (p.getProperty("Format." + format) == null || !p.getProperty("Format." + format).equals(req.get("ExportFormat_Password")))
			{
				CentralServer.send(ex, 200, "Error: Invalid export format name or password\n");
				return;
			}
			File dir = new File(cs.dataDir, "payroll/" + format);
			String action = req.get("Action");
			if ("ListFiles".equals(action))
			{
				StringBuilder sb = new StringBuilder();
				for (String name : names(dir.listFiles(File::isFile)))
					sb.append(name).append(',').append(CentralServer.digest(Files.readAllBytes(new File(dir, name).toPath()))).append('\n');
				CentralServer.send(ex, 200, sb.toString());
				return;
			}
			File f = file(dir, req.get("FileName"));
			if (f == null)
				CentralServer.send(ex, 200, "Error: No such file\n");
			else if ("Download".equals(action))
				CentralServer.send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
			else if ("MarkAsDownloaded".equals(action))
			{
				if (!CentralServer.digest(Files.readAllBytes(f.toPath())).equals(req.get("Digest")))
				{
					CentralServer.send(ex, 200, "Error: Digest does not match\n");
					return;
				}
				File done = new File(dir, "downloaded/" + f.getName());
				done.getParentFile().mkdirs();
				done.delete();
				f.renameTo(done);
				CentralServer.send(ex, 200, "OK\n");
			}
			else
				CentralServer.send(ex, 200, "Error: Unknown action\n");
		}
	}

	protected static TreeSet<String> names(File[] fs)
	{
		TreeSet<String> s = new TreeSet<String>();
		for (int i = 0; fs != null && i < fs.length; i++)
			s.add(fs[i].getName());
		return s;
	}

	/**
	 * The listed file of that name, or null.
	 */
	protected static File file(File dir, String name)
	{
		return names(dir.listFiles(File::isFile)).contains(name) ? new File(dir, name) : null;
	}
}
