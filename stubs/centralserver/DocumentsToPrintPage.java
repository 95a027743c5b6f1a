/*
 * Stand-in for the central server's /ta/export/MWDocumentsToPrint.jsp, which queues documents for
 * a Printer device. Serves the ZIPs in <data>/documentstoprint/ (Meta.txt plus Document<n>.txt,
 * see README.md); an acknowledged ZIP whose digest matches is moved to documentstoprint-done/.
 * Also serves the server's /images/, from <data>/images/, which printed documents name.
 */
package centralserver;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Requests under /images/ get the named file's bytes or a 404, with no login. Any other request is
 * read as a form, logged, checked against company.properties and dispatched on Action. All of this
 * form handling holds the lock on the CentralServer, which the other pages also take.
 */
public class DocumentsToPrintPage implements HttpHandler
{
	protected final CentralServer cs;

	public DocumentsToPrintPage(CentralServer cs)
	{
		this.cs = cs;
	}

	public void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		if (path.startsWith("/images/"))
		{
			File f = new File(cs.dataDir, path.substring(1));
			if (f.isFile())
				CentralServer.send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
			else
				CentralServer.send(ex, 404, "Not found");
			return;
		}
		Map<String, String> req = CentralServer.readForm(ex);
		synchronized (cs)
		{
			Map<String, String> values = new LinkedHashMap<String, String>(req);
			values.remove("Password");
			cs.log("MWDocumentsToPrint", req, values);
			Properties company = CentralServer.load(new File(cs.dataDir, "company.properties"));
			if (!company.getProperty("CompName", "").equals(req.get("Company")) || !company.getProperty("PWD", "").equals(req.get("Password")))
			{
				CentralServer.send(ex, 200, "Error: Invalid company or password\n");
				return;
			}
			String action = req.get("Action");
			File dir = new File(cs.dataDir, "documentstoprint");
			File zip = new File(dir, req.get("DeliveryId") + ".zip");
			if ("ListFiles".equals(action))
			{
				StringBuilder sb = new StringBuilder();
				File[] fs = dir.listFiles();
				for (int i = 0; fs != null && i < fs.length; i++)
				{
					String id = fs[i].getName().replaceFirst("\\.zip$", "");
					if (!id.equals(fs[i].getName()))
						sb.append(id).append('&').append(URLEncoder.encode(fs[i].getName(), "UTF-8")).append('&').append(URLEncoder.encode("Documents " + id, "UTF-8")).append('\n');
				}
				CentralServer.send(ex, 200, sb.toString());
			}
			else if ("Download".equals(action) && zip.isFile())
				CentralServer.send(ex, 200, "application/zip", Files.readAllBytes(zip.toPath()));
			else if ("MarkAsDownloaded".equals(action) && zip.isFile() && CentralServer.digest(Files.readAllBytes(zip.toPath())).equals(req.get("Digest")))
			{
				File done = new File(cs.dataDir, "documentstoprint-done/" + zip.getName());
				done.getParentFile().mkdirs();
				done.delete();
				zip.renameTo(done);
				CentralServer.send(ex, 200, "OK\n");
			}
			else
				CentralServer.send(ex, 200, "Error: Unknown delivery or action\n");
		}
	}
}
