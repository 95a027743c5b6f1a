/*
 * Relays each incoming HTTP request to the web apps connection URL as a form-encoded POST and
 * copies the reply back to the caller line by line. service calls proxy first and then logs the
 * outcome with the caller's IP and its MySerial, InstallationId and Command parameters. proxy
 * returns 0 once the whole reply has been copied and -1 after any exception, which it has already
 * logged.
 */
package zeyt.mw.terms.ats;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zeyt.mw.Base64;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.util.Encoder;

public class ATSProxyServlet extends HttpServlet {
	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;

	protected MWDeviceInfo cached_devInfo;

	public MWDeviceInfo getDevInfo() {
		MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(cached_devInfo.getId());
		if (_devInfo == null)
			_devInfo = cached_devInfo;

		return _devInfo;
	}

	public ATSProxyServlet(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
		cached_devInfo = _devInfo;
		hpMW = _hpMW;
		mwLog = _mwLog;
		mwPrefs = _mwPrefs;
	}

	/**
	 * Overriding service itself means every HTTP method is handled the same way, with no dispatch
	 * to doGet or doPost.
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		int res = proxy(request, response);

		String ip = request.getRemoteAddr();
		String serial = request.getParameter("MySerial");
		String installationId = request.getParameter("InstallationId");
		String command = request.getParameter("Command");

		if (res == 0) {
			mwLog.log("ATSProxy", "Request OK: (" + ip + "): " + command + ": Serial#" + serial + ", MW#" + installationId);
		} else {
			mwLog.error("ATSProxy", "Request ERROR: (" + ip + "): " + command + ": Serial#" + serial + ", MW#" + installationId);
		}

	}

	@SuppressWarnings("unchecked")
	private int proxy(HttpServletRequest request, HttpServletResponse response) {
		// The target URL is read from HandPunchMW on each request, so a changed connection takes
		// effect without restarting the server.
		String url = hpMW.getWebAppsConnection().getURL();
		URLConnection uConn = null;
		BufferedReader inFromServer = null;

		try {
			URL u = new URL(url);
			uConn = u.openConnection();

			// Proxy Authorization
			if (mwPrefs.getProxyPort() > 0 && !MWUtils.isBlank(mwPrefs.getProxyServer())) {
				// When both a proxy server and a positive proxy port are configured, user:password
				// is Base64-encoded and sent as Basic proxy credentials.
				String encoded = new String(Base64.byteArrayToBase64(new String(mwPrefs.getProxyUser() + ":" + mwPrefs.getProxyPassword()).getBytes()));
				uConn.setRequestProperty("Proxy-Authorization", "Basic " + encoded);
			}

			// Enabling output makes the connection send a request body, and for HTTP this turns
			// the request into a POST.
			uConn.setDoOutput(true);
			uConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			PrintWriter out = new PrintWriter(uConn.getOutputStream());
			// Rebuilds the body from the incoming parameters: values are URL-encoded, names are
			// sent as they are, and only the first value of a multi-valued parameter is kept. For
			// example, A=x and B=y give A=x&B=y.
			Enumeration enm = request.getParameterNames();
			int prmNum = 0;
			while (enm.hasMoreElements()) {
				// prmNum starts at 0, so the separator goes before every pair except the first.
				if (prmNum > 0)
					out.print("&");
				String prm = (String) enm.nextElement();
				String val = request.getParameter(prm);
				out.print(prm);
				out.print('=');
				out.print(Encoder.URL.encode(val));
				prmNum++;
			}
			out.flush();
			// The body must be complete before getInputStream sends the request and waits for the
			// reply.
			out.close();

			inFromServer = new BufferedReader(new InputStreamReader(uConn.getInputStream()));
			ServletOutputStream outputStream = response.getOutputStream();
			String inputLine = null;

			// readLine strips line endings, so each line is written back with a single newline.
			// CR-LF replies therefore come back as LF, and a reply without a final newline gains
			// one. Bytes use the platform default charset in both directions.
			while ((inputLine = inFromServer.readLine()) != null) {
				((OutputStream) outputStream).write(inputLine.getBytes());
				((OutputStream) outputStream).write('\n');
			}
			((OutputStream) outputStream).flush();
			// A failure while closing is ignored once the reply has been written; the reader is closed
			// below.
			try {
				((OutputStream) outputStream).close();
			} catch (Exception ex) {
			}

			return 0;
		} catch (IOException ex) {
			mwLog.error("ATSProxy", "Internal exception", ex);
		} catch (Exception ex) {
			mwLog.error("ATSProxy", "Internal exception", ex);
		} finally {
			// Closing the reader releases the connection's input. When no reader was opened, an
			// HTTP connection is disconnected instead.
			if (inFromServer != null) {
				try {
					inFromServer.close();
				} catch (Exception ex) {
				}
			} else if (uConn instanceof HttpURLConnection) {
				((HttpURLConnection) uConn).disconnect();
			}
		}

		// This is reached only after an exception has been caught and logged.
		return -1;
	}

}
