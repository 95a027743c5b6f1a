/*
 * Stand-in for the central server's delivery page /ta/export/MWFilesToDeliver.jsp, which can't be
 * had here. Each folder deliveries/<terminal id>/<delivery id>/ that a person puts in the data folder
 * is one delivery for that device: its files are sent in a ZIP with a Meta.txt (the folder's own
 * Meta.txt, e.g. Name= and Description=, plus NumFiles; the list needs both non-blank). The ZIP sent is kept next to the folder as
 * <delivery id>.zip; an acknowledged delivery moves to delivered/<terminal id>/.
 */
package centralserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class FilesToDeliverPage implements HttpHandler
{
	protected final CentralServer cs;

	public FilesToDeliverPage(CentralServer cs)
	{
		this.cs = cs;
	}

	public void handle(HttpExchange ex) throws IOException
	{
		Map<String, String> req = CentralServer.readForm(ex);
		synchronized (cs)
		{
			cs.log("MWFilesToDeliver.jsp " + req.get("Action"), new HashMap<String, String>(), req);
			Properties company = CentralServer.load(new File(cs.dataDir, "company.properties"));
			if (!company.getProperty("CompName", "").equals(req.get("Company")) || !company.getProperty("PWD", "").equals(req.get("Password")))
			{
				CentralServer.send(ex, 200, "Error: Invalid company or password\n");
				return;
			}
			String terminal = "" + CentralServer.parseLong(req.get("TerminalId"), 0);
			File dir = new File(cs.dataDir, "deliveries/" + terminal);
			String action = req.get("Action");
			if ("ListFiles".equals(action))
			{
				StringBuilder sb = new StringBuilder();
				for (String id : PayrollFilePage.names(dir.listFiles(File::isDirectory)))
				{
					Properties meta = CentralServer.load(new File(dir, id + "/Meta.txt"));
					sb.append(id).append('&').append(URLEncoder.encode(meta.getProperty("Name", id), "UTF-8")).append('&')
							.append(URLEncoder.encode(meta.getProperty("Description", "Delivery " + id), "UTF-8")).append('\n');
				}
				CentralServer.send(ex, 200, sb.toString());
				return;
			}
			String id = req.get("DeliveryId");
			File folder = new File(dir, "" + id);
			File zip = new File(dir, id + ".zip");
			if (id == null || !PayrollFilePage.names(dir.listFiles(File::isDirectory)).contains(id))
				CentralServer.send(ex, 200, "MarkAsDownloaded".equals(action) ? "Info: No Files\n" : "Error: No such delivery\n");
			else if ("Download".equals(action))
			{
				byte[] b = zip(folder);
				Files.write(zip.toPath(), b);
				CentralServer.send(ex, 200, "application/zip", b);
			}
			else if ("MarkAsDownloaded".equals(action))
			{
				if (!zip.exists() || !CentralServer.digest(Files.readAllBytes(zip.toPath())).equals(req.get("Digest")))
				{
					CentralServer.send(ex, 200, "Error: Digest does not match\n");
					return;
				}
				File done = new File(cs.dataDir, "delivered/" + terminal + "/" + id);
				done.getParentFile().mkdirs();
				folder.renameTo(done);
				zip.renameTo(new File(done.getPath() + ".zip"));
				CentralServer.send(ex, 200, "OK\n");
			}
			else
				CentralServer.send(ex, 200, "Error: Unknown action\n");
		}
	}

	/**
	 * Meta.txt first, then the folder's other files.
	 */
	protected static byte[] zip(File folder) throws IOException
	{
		Properties meta = CentralServer.load(new File(folder, "Meta.txt"));
		TreeSet<String> names = PayrollFilePage.names(folder.listFiles(File::isFile));
		names.remove("Meta.txt");
		meta.setProperty("NumFiles", "" + names.size());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bos))
		{
			zos.putNextEntry(new ZipEntry("Meta.txt"));
			meta.store(zos, null);
			for (String name : names)
			{
				zos.putNextEntry(new ZipEntry(name));
				zos.write(Files.readAllBytes(new File(folder, name).toPath()));
			}
		}
		return bos.toByteArray();
	}
}
