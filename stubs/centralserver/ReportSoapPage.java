/*
 * Stand-in for the central server's SOAP web service /ta/<company>.soap, which can't be had here.
 * Answers runReport_BySettingId and listAvailableReports from the saved reports a person puts in
 * reports/ of the data folder: reports/<settingId>.properties (Category, Name, SavedName, Owner,
 * OwnerFullName, Created) and the report's output reports/<settingId>.csv, .txt or .xml. The
 * header's Username/Password are checked against the accounts (Username, Password); a wrong login
 * or company gets an empty reply. WebServices=0 in company.properties answers "Feature Not Enabled".
 */
package centralserver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Reads the whole body and takes the company from the path between the /ta/ prefix and .soap. It
 * parses the body as namespace-aware XML with DOCTYPE refused, using the first Header element and
 * the first element child of Body as the operation; a parse failure answers 500. Under the
 * CentralServer lock it logs the call, then checks WebServices, company and login in that order.
 * It then builds a response element named after the operation, escaping the report text and fields
 * it inserts. listAvailableReports shows "My" as the owner of reports the caller owns.
 */
public class ReportSoapPage implements HttpHandler
{
	protected final CentralServer cs;

	public ReportSoapPage(CentralServer cs)
	{
		this.cs = cs;
	}

	public void handle(HttpExchange ex) throws IOException
	{
		byte[] body = CentralServer.readAll(ex.getRequestBody());
		String path = ex.getRequestURI().getPath();
		if (!path.endsWith(".soap"))
		{
			CentralServer.send(ex, 404, "Not Found");
			return;
		}
		String comp = path.substring("/ta/".length(), path.length() - ".soap".length());
		Element header, op;
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body));
			header = (Element) doc.getElementsByTagNameNS("*", "Header").item(0);
			op = firstChild((Element) doc.getElementsByTagNameNS("*", "Body").item(0));
		}
		catch (Exception e)
		{
			CentralServer.send(ex, 500, "Bad request: " + e);
			return;
		}
		String user = text(header, "Username"), pwd = text(header, "Password");
		Map<String, String> values = new HashMap<String, String>();
		values.put("Company", comp);
		values.put("Username", user);
		values.put("settingId", text(op, "settingId"));
		values.put("outputType", text(op, "outputType"));
		synchronized (cs)
		{
			cs.log("SOAP " + (op == null ? "" : op.getLocalName()), new HashMap<String, String>(), values);
			Properties company = CentralServer.load(new File(cs.dataDir, "company.properties"));
			if ("0".equals(company.getProperty("WebServices")))
			{
				CentralServer.send(ex, 200, "Feature Not Enabled\n");
				return;
			}
			if (op == null || !company.getProperty("CompName", "").equals(comp) || !validLogin(user, pwd))
			{
				CentralServer.send(ex, 200, "");
				return;
			}
			StringBuilder sb = new StringBuilder();
			String name = op.getLocalName();
			sb.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ta=\"http://saashr.com/ta\">\n<soapenv:Body>\n<ta:").append(name).append("Response>\n");
			if ("runReport_BySettingId".equals(name))
			{
				String id = text(op, "settingId");
				String type = text(op, "outputType");
				File f = new File(cs.dataDir, "reports/" + id + "." + (type.isEmpty() ? "csv" : type.toLowerCase()));
				if (id.matches("[0-9A-Za-z_-]+") && new File(cs.dataDir, "reports/" + id + ".properties").exists() && f.exists())
					sb.append("<ta:reportData>").append(escape(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))).append("</ta:reportData>\n");
				else
					sb.append("<ta:errorMessage>No saved report ").append(escape(id)).append(" with output ").append(escape(type)).append("</ta:errorMessage>\n");
			}
			else if ("listAvailableReports".equals(name))
			{
				for (File f : cs.records("reports", null))
				{
					Properties p = CentralServer.load(f);
					sb.append("<ta:reportInfo>");
					sb.append("<ta:settingId>").append(escape(CentralServer.idOf(f))).append("</ta:settingId>");
					sb.append("<ta:category>").append(escape(p.getProperty("Category", ""))).append("</ta:category>");
					sb.append("<ta:name>").append(escape(p.getProperty("Name", ""))).append("</ta:name>");
					sb.append("<ta:savedName>").append(escape(p.getProperty("SavedName", ""))).append("</ta:savedName>");
					sb.append("<ta:ownerFullName>").append(escape(user.equals(p.getProperty("Owner")) ? "My" : p.getProperty("OwnerFullName", ""))).append("</ta:ownerFullName>");
					sb.append("<ta:created>").append(escape(p.getProperty("Created", ""))).append("</ta:created>");
					sb.append("</ta:reportInfo>\n");
				}
			}
			else
				sb.append("<ta:errorMessage>Unknown operation ").append(escape(name)).append("</ta:errorMessage>\n");
			sb.append("</ta:").append(name).append("Response>\n</soapenv:Body>\n</soapenv:Envelope>\n");
			CentralServer.send(ex, 200, "text/xml; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	protected boolean validLogin(String user, String pwd) throws IOException
	{
		for (File f : cs.records("accounts", null))
		{
			Properties p = CentralServer.load(f);
			if (!user.isEmpty() && user.equals(p.getProperty("Username")) && pwd.equals(p.getProperty("Password")))
				return true;
		}
		return false;
	}

	protected static Element firstChild(Element e)
	{
		for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
				return (Element) n;
		}
		return null;
	}

	/**
	 * The text of the first descendant of that local name, "" when there is none.
	 */
	protected static String text(Element e, String localName)
	{
		Node n = e == null ? null : e.getElementsByTagNameNS("*", localName).item(0);
		return n == null ? "" : n.getTextContent().trim();
	}

	protected static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#13;");
	}
}
