/*
 * Stand-in for the central time-and-attendance server, which can't be had here. A loopback HTTP
 * server that answers the middleware's /ta/mw/MW.jsp from files in a data folder that a person
 * edits (see README.md, "The central-server stand-in"), and logs every command it receives.
 *
 *   java -cp target/classes centralserver.CentralServer <port> <data folder>
 */
package centralserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class CentralServer
{
	protected final File dataDir;
	protected HttpServer server;

	public CentralServer(File dataDir)
	{
		this.dataDir = dataDir;
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length < 2)
		{
			System.err.println("usage: CentralServer <port> <data folder>");
			System.exit(2);
		}
		CentralServer cs = new CentralServer(new File(args[1]));
		cs.start(Integer.parseInt(args[0]));
		System.out.println("Central server stand-in on http://localhost:" + cs.getPort() + "/ta/mw/MW.jsp, data in " + cs.dataDir.getAbsolutePath());
	}

	/**
	 * Starts on the loopback address; port 0 takes a free port.
	 */
	public void start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/ta/jq/postJobResult.jsp", new JobResultPage(this));
		server.createContext("/ta/CurrentTime.jsp", new CurrentTimePage(this));
		server.createContext("/ta/export/MWDocumentsToPrint.jsp", new DocumentsToPrintPage(this));
		server.createContext("/images/", new DocumentsToPrintPage(this));
		server.createContext("/ta/export/PayrollFile.jsp", new PayrollFilePage(this));
		server.createContext("/ta/export/MWFilesToDeliver.jsp", new FilesToDeliverPage(this));
		server.createContext("/ta/", new ReportSoapPage(this));
		server.createContext("/ta/mw/MW.jsp", new HttpHandler()
		{
			public void handle(HttpExchange ex) throws IOException
			{
				Map<String, String> req = readForm(ex);
				String reply;
				synchronized (CentralServer.this)
				{
					reply = processMW(req);
				}
				send(ex, 200, reply);
			}
		});
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	// ------------------------------------------------------------------ MW.jsp

	protected String processMW(Map<String, String> req) throws IOException
	{
		String cmd = req.get("Command");
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> e : req.entrySet())
		{
			if (!isEnvelope(e.getKey()))
				values.put(e.getKey(), hexToString(e.getValue()));
		}
		log(cmd, req, values);

		StringBuilder sb = new StringBuilder();
		Properties company = load(new File(dataDir, "company.properties"));
		if (!company.getProperty("CompName", "").equals(req.get("CompName")))
			return "Response|ERROR\nErrorCode|NO_SUCH_COMPANY\n";
		if (!company.getProperty("PWD", "").equals(req.get("PWD")))
			return "Response|ERROR\nErrorCode|INVALID_REMOTE_PASSWORD\n";
		sb.append("Response|OK\n");
		String installationId = req.get("InstallationId");

		if ("GET_NEW_INSTALLATION_ID".equals(cmd))
		{
			long id = Long.parseLong(company.getProperty("NextInstallationId", "1"));
			company.setProperty("NextInstallationId", "" + (id + 1));
			store(company, new File(dataDir, "company.properties"));
			line(sb, "InstallationId", "" + id);
		}
		else if ("GET_AVAILABLE_DEVICES".equals(cmd) || "GET_UPDATE".equals(cmd))
		{
			line(sb, "TerminalTypes", company.getProperty("TerminalTypes", ""));
			appendDevices(sb);
			appendSettings(sb);
			appendRecords(sb, "companies", "Company.", null);
			appendRecords(sb, "paycategories", "PayCategory.", null);
			appendRecords(sb, "companyexceptions", "CE.", null);
			appendTerminalMessages(sb);
		}
		else if ("GET_SIMPLE_UPDATE".equals(cmd))
		{
			appendSettings(sb);
			Uploads.appendBatchImportData(this, sb);
			appendTerminalMessages(sb);
			appendUpdateFiles(sb);
		}
		else if ("SEND_ACCOUNTS".equals(cmd))
		{
			appendAccounts(sb, ids(values.get("Accounts")), installationId, company);
		}
		else if ("RELOAD_ALL_ACCOUNTS".equals(cmd))
		{
			appendAccounts(sb, null, installationId, company);
			line(sb, "Accounts.Purge", "OLD");
		}
		else if ("SEND_COST_CENTERS".equals(cmd))
		{
			appendRecords(sb, "costcenters", "CostCenter.", ids(values.get("CostCenters")));
		}
		else if ("RELOAD_ALL_COST_CENTERS".equals(cmd))
		{
			appendRecords(sb, "costcenters", "CostCenter.", null);
			line(sb, "CostCenters.Purge", "OLD");
		}
		else if ("RELOAD_ALL_PAY_CATEGORIES".equals(cmd))
		{
			appendRecords(sb, "paycategories", "PayCategory.", null);
			line(sb, "PayCategories.Purge", "OLD");
		}
		else if ("RELOAD_ALL_COMPANY_EXCEPTIONS".equals(cmd))
		{
			appendRecords(sb, "companyexceptions", "CE.", null);
			line(sb, "CompanyExceptions.Purge", "OLD");
		}
		else if ("UPDATED_DEVICE_INFO".equals(cmd) || "ENABLE_DEVICE".equals(cmd) || "DISABLE_DEVICE".equals(cmd))
		{
			long id = storeDevice(values);
			if ("ENABLE_DEVICE".equals(cmd) || "1".equals(values.get("Enable")))
				setActive(id, true);
			else if ("DISABLE_DEVICE".equals(cmd))
				setActive(id, false);
		}
		else if ("CHECK_VERSION".equals(cmd))
		{
			// a LatestVersion other than the one sent gets the files waiting in update/
			if (!company.getProperty("LatestVersion", "").isEmpty() && !company.getProperty("LatestVersion").equals(req.get("Version")))
				appendUpdateFiles(sb);
		}
		else if (Uploads.COMMANDS.contains(cmd))
			Uploads.keep(dataDir, cmd, req.get("File"));
		else if ("MESSAGE_PROCESSED".equals(cmd))
		{
			File f = new File(dataDir, "messages/" + values.get("TerminalMessageId") + ".properties");
			f.renameTo(new File(f.getPath() + ".done"));
		}
		else if ("HERE_IS_LOG_FILE".equals(cmd))
		{
			keepFile("Logs" + System.currentTimeMillis() + ".zip", hexToBytes(req.get("LogFile")));
		}
		else if ("GET_TRANZ330_COMPANY_ACCOUNTS_NEW".equals(cmd))
		{
			// the companies' badge lists (AllBadges) and the Tranz terminals, tranz/<compId>.<serial>.properties
			appendRecords(sb, "companies", "Company.", ids(values.get("CompIdsToLoad")));
			for (File f : records("tranz", null))
				appendHex(sb, "VerifonDevInfo." + f.getName().replace(".properties", "") + ".", load(f));
		}
		return sb.toString();
	}

	protected static boolean isEnvelope(String key)
	{
		return key.equals("Command") || key.equals("CompName") || key.equals("PWD") || key.equals("Version") || key.equals("ExternalId")
				|| key.equals("InstallationId") || key.equals("MessageId") || key.startsWith("My") || key.startsWith("TC.");
	}

	protected void appendDevices(StringBuilder sb) throws IOException
	{
		List<File> files = records("devices", null);
		line(sb, "NumAvailableDevices", "" + files.size());
		for (int i = 0; i < files.size(); i++)
		{
			Properties p = load(files.get(i));
			line(sb, "Terminal." + (i + 1) + ".Id", idOf(files.get(i)));
			for (String key : new TreeSet<String>(p.stringPropertyNames()))
				line(sb, "Terminal." + (i + 1) + "." + key, p.getProperty(key));
		}
	}

	protected void appendSettings(StringBuilder sb) throws IOException
	{
		Properties p = load(new File(dataDir, "settings.properties"));
		StringBuilder s = new StringBuilder();
		for (String key : new TreeSet<String>(p.stringPropertyNames()))
			s.append(s.length() > 0 ? "&" : "").append(key).append('=').append(p.getProperty(key));
		line(sb, "Settings", s.toString());
	}

	/**
	 * Account passwords are kept in plain text here and sent in the form the middleware checks:
	 * digest(system password + digest(password) + installation id).
	 */
	protected void appendAccounts(StringBuilder sb, List<String> ids, String installationId, Properties company) throws IOException
	{
		for (File f : records("accounts", ids))
		{
			Properties p = load(f);
			if (p.getProperty("Password") != null)
				p.setProperty("Password", digest(company.getProperty("PWD", "") + digest(p.getProperty("Password")) + installationId));
			appendHex(sb, "Account." + idOf(f) + ".", p);
		}
	}

	protected void appendRecords(StringBuilder sb, String dir, String prefix, List<String> ids) throws IOException
	{
		for (File f : records(dir, ids))
			appendHex(sb, prefix + idOf(f) + ".", load(f));
	}

	protected void appendHex(StringBuilder sb, String prefix, Properties p)
	{
		for (String key : new TreeSet<String>(p.stringPropertyNames()))
			line(sb, prefix + key, toHex(p.getProperty(key).getBytes(StandardCharsets.UTF_8)));
	}

	/** When each terminal message was last handed out. */
	protected Map<String, Long> handedOut = new java.util.HashMap<String, Long>();

	/**
	 * A message is handed out again only when a minute passed without MESSAGE_PROCESSED, since the
	 * program forgets a message once its device has taken it.
	 */
	protected void appendTerminalMessages(StringBuilder sb) throws IOException
	{
		for (File f : records("messages", null))
		{
			Long last = handedOut.get(idOf(f));
			if (last != null && System.currentTimeMillis() - last < 60000)
				continue;
			handedOut.put(idOf(f), System.currentTimeMillis());
			Properties p = load(f);
			for (String key : new TreeSet<String>(p.stringPropertyNames()))
				line(sb, "TerminalMessage." + idOf(f) + "." + key, p.getProperty(key));
		}
	}

	/**
	 * Each file under update/ is sent once, zipped, as File.&lt;n&gt;.Name/Data, and then moved to update-sent/.
	 */
	protected void appendUpdateFiles(StringBuilder sb) throws IOException
	{
		File dir = new File(dataDir, "update");
		List<File> files = new ArrayList<File>();
		listFiles(dir, files);
		for (int i = 0; i < files.size(); i++)
		{
			File f = files.get(i);
			String name = dir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ZipOutputStream zos = new ZipOutputStream(bos);
			zos.putNextEntry(new ZipEntry(f.getName()));
			zos.write(Files.readAllBytes(f.toPath()));
			zos.close();
			line(sb, "File." + (i + 1) + ".Name", name);
			line(sb, "File." + (i + 1) + ".Data", toHex(bos.toByteArray()));
			File sent = new File(dataDir, "update-sent/" + name);
			sent.getParentFile().mkdirs();
			sent.delete();
			f.renameTo(sent);
		}
	}

	protected static void listFiles(File dir, List<File> out)
	{
		File[] fs = dir.listFiles();
		for (int i = 0; fs != null && i < fs.length; i++)
		{
			if (fs[i].isDirectory())
				listFiles(fs[i], out);
			else
				out.add(fs[i]);
		}
	}

	/**
	 * Stores a device sent by the middleware; a new one (id -1) gets the next free id.
	 */
	protected long storeDevice(Map<String, String> values) throws IOException
	{
		long id = parseLong(values.get("Terminal.Id"), -1);
		if (id <= 0)
		{
			id = 1;
			for (File f : records("devices", null))
				id = Math.max(id, parseLong(idOf(f), 0) + 1);
		}
		File f = new File(dataDir, "devices/" + id + ".properties");
		Properties p = load(f);
		for (String key : new ArrayList<String>(p.stringPropertyNames()))
		{
			if (key.startsWith("ExtraInfo."))
				p.remove(key);
		}
		for (Map.Entry<String, String> e : values.entrySet())
		{
			if (e.getKey().startsWith("Terminal.") && !e.getKey().equals("Terminal.Id"))
				p.setProperty(e.getKey().substring("Terminal.".length()), e.getValue());
		}
		store(p, f);
		return id;
	}

	protected void setActive(long id, boolean bActive) throws IOException
	{
		File f = new File(dataDir, "settings.properties");
		Properties p = load(f);
		List<String> ids = new ArrayList<String>();
		for (String s : p.getProperty("ActiveDevices", "").split("\\|"))
		{
			if (!s.trim().isEmpty() && !s.trim().equals("" + id))
				ids.add(s.trim());
		}
		if (bActive)
			ids.add("" + id);
		p.setProperty("ActiveDevices", String.join("|", ids));
		store(p, f);
	}

	// ------------------------------------------------------------------ helpers for every page

	/**
	 * The files &lt;dir&gt;/&lt;id&gt;.properties, all of them or those with the given ids.
	 */
	protected List<File> records(String dir, List<String> ids)
	{
		List<File> l = new ArrayList<File>();
		File[] fs = new File(dataDir, dir).listFiles();
		for (int i = 0; fs != null && i < fs.length; i++)
		{
			if (fs[i].getName().endsWith(".properties") && (ids == null || ids.contains(idOf(fs[i]))))
				l.add(fs[i]);
		}
		l.sort(null);
		return l;
	}

	protected static String idOf(File f)
	{
		return f.getName().substring(0, f.getName().indexOf('.'));
	}

	protected static List<String> ids(String s)
	{
		List<String> l = new ArrayList<String>();
		for (String id : (s == null ? "" : s).split("[,|]"))
		{
			if (!id.trim().isEmpty())
				l.add(id.trim());
		}
		return l;
	}

	protected static void line(StringBuilder sb, String key, String val)
	{
		sb.append(key).append('|').append(val).append('\n');
	}

	protected static Properties load(File f) throws IOException
	{
		Properties p = new Properties();
		if (f.exists())
		{
			try (InputStream in = new FileInputStream(f))
			{
				p.load(in);
			}
		}
		return p;
	}

	protected static void store(Properties p, File f) throws IOException
	{
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f))
		{
			p.store(out, null);
		}
	}

	/**
	 * Keeps a file the middleware sent in received/.
	 */
	protected void keepFile(String name, byte[] data) throws IOException
	{
		File f = new File(dataDir, "received/" + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	/**
	 * Appends a request to received.log, the values hex-decoded.
	 */
	protected synchronized void log(String what, Map<String, String> req, Map<String, String> values) throws IOException
	{
		try (PrintWriter pw = new PrintWriter(new FileWriter(new File(dataDir, "received.log"), true)))
		{
			pw.print(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + what);
			if (req.get("MessageId") != null)
				pw.print(" MessageId=" + req.get("MessageId"));
			for (Map.Entry<String, String> e : values.entrySet())
			{
				String v = e.getValue();
				pw.print(" " + e.getKey() + "=" + (v.length() > 200 ? v.substring(0, 200) + "..." : v));
			}
			pw.println();
		}
	}

	/**
	 * The request's form-encoded body.
	 */
	public static Map<String, String> readForm(HttpExchange ex) throws IOException
	{
		String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String pair : body.split("&"))
		{
			int indx = pair.indexOf('=');
			if (indx > 0)
				m.put(URLDecoder.decode(pair.substring(0, indx), "UTF-8"), URLDecoder.decode(pair.substring(indx + 1), "UTF-8"));
		}
		return m;
	}

	public static byte[] readAll(InputStream in) throws IOException
	{
		try
		{
			return in.readAllBytes();
		}
		finally
		{
			in.close();
		}
	}

	public static void send(HttpExchange ex, int status, String body) throws IOException
	{
		send(ex, status, "text/plain; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	public static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}

	public static String toHex(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++)
			sb.append(String.format("%02X", b[i] & 0xff));
		return sb.toString();
	}

	public static byte[] hexToBytes(String s)
	{
		if (s == null || s.length() % 2 != 0 || !s.matches("[0-9a-fA-F]*"))
			return null;
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/**
	 * A hex value as text; a value that is not hex stays as it came.
	 */
	public static String hexToString(String s)
	{
		byte[] b = hexToBytes(s);
		return b == null ? s : new String(b, StandardCharsets.UTF_8);
	}

	/**
	 * The digest the middleware uses: MD5 of the UTF-8 bytes, lowercase hex.
	 */
	public static String digest(String s)
	{
		return digest(s.getBytes(StandardCharsets.UTF_8));
	}

	public static String digest(byte[] b)
	{
		try
		{
			return toHex(MessageDigest.getInstance("MD5").digest(b)).toLowerCase();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	protected static long parseLong(String s, long def)
	{
		try
		{
			return Long.parseLong(s.trim());
		}
		catch (Exception e)
		{
			return def;
		}
	}
}
