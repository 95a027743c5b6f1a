/*
 * Supplies Apache XML-RPC with a transport that sends each request over a plain java.net
 * HttpURLConnection. getTransport returns a new MyXmlRpcTransport bound to the client given to the
 * constructor. Its sendRequest first opens and configures a connection to the server URL in the
 * request's config, then hands off to the XmlRpcHttpTransport base. The header, write, read, gzip
 * and close hooks all operate on the httpUrlCon field, so they only work after sendRequest has set
 * it for the current request.
 */
package zeyt.xmlrpc;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcHttpClientConfig;
import org.apache.xmlrpc.client.XmlRpcHttpTransport;
import org.apache.xmlrpc.client.XmlRpcStreamTransport;
import org.apache.xmlrpc.client.XmlRpcTransport;
import org.apache.xmlrpc.client.XmlRpcTransportFactory;
import org.apache.xmlrpc.common.XmlRpcStreamRequestConfig;
import org.apache.xmlrpc.util.HttpUtil;
import org.xml.sax.SAXException;

public class XmlRpcTransportFactoryHTTP implements XmlRpcTransportFactory {
	XmlRpcClient cl;

	public XmlRpcTransportFactoryHTTP(XmlRpcClient cl) {
		this.cl = cl;
	}

	/**
	 * Plain HTTP needs no setup, so any parameters are ignored.
	 */
	public void init(Map<String, String> params) throws Exception {
	}

	public XmlRpcTransport getTransport() {
		return new MyXmlRpcTransport(cl);
	}

	class MyXmlRpcTransport extends XmlRpcHttpTransport {
		private static final String userAgent = "Apache XML RPC 3.0 (HTTP Transport)";
		/**
		 * Replaced on each sendRequest, so one transport holds one connection at a time.
		 */
		private HttpURLConnection httpUrlCon;

		public MyXmlRpcTransport(XmlRpcClient pClient) {
			super(pClient, userAgent);
		}

		protected void initURLConnection(URL pURL) throws Exception {
			// Only http URLs are accepted, compared without regard to case; an https URL fails
			// here.
			if (!pURL.getProtocol().equalsIgnoreCase("HTTP")) {
				throw new IllegalArgumentException("Invalid protocol, HTTP required");
			}

			final URLConnection conn = pURL.openConnection();
			if (conn instanceof HttpURLConnection) {
				httpUrlCon = (HttpURLConnection) conn;
			} else {
				throw new IllegalArgumentException("Invalid connction impl " + conn.getClass() + " " + conn);
			}
			// Caching is off, and input and output are both enabled because the request body is
			// written to, and the response read from, the same connection.
			httpUrlCon.setUseCaches(false);
			httpUrlCon.setDoInput(true);
			httpUrlCon.setDoOutput(true);
		}

		public Object sendRequest(XmlRpcRequest pRequest) throws XmlRpcException {
			final XmlRpcHttpClientConfig config = (XmlRpcHttpClientConfig) pRequest.getConfig();
			try {
				initURLConnection(config.getServerURL());
			} catch (final Exception e) {
				// Setup failures, including the protocol check, reach the caller as
				// XmlRpcException.
				throw new XmlRpcException("Failed to create URLConnection: " + e.getMessage(), e);
			}
			return super.sendRequest(pRequest);
		}

		// HTTP header methods

		protected void setRequestHeader(String pHeader, String pValue) {
			httpUrlCon.setRequestProperty(pHeader, pValue);
		}

		protected void close() throws XmlRpcClientException {
			httpUrlCon.disconnect();
		}

		protected boolean isResponseGzipCompressed(XmlRpcStreamRequestConfig pConfig) {
			// HttpUtil decides from the response's Content-Encoding header whether the body is
			// gzip-encoded.
			return HttpUtil.isUsingGzipEncoding(httpUrlCon.getHeaderField("Content-Encoding"));
		}

		// communication methods

		protected InputStream getInputStream() throws XmlRpcException {
			try {
				return httpUrlCon.getInputStream();
			} catch (final IOException e) {
				throw new XmlRpcException("Failed to create input stream: " + e.getMessage(), e);
			}
		}

		protected void writeRequest(XmlRpcStreamTransport.ReqWriter pWriter) throws IOException, XmlRpcException, SAXException {
			// The writer serializes the XML-RPC call into the connection's request body stream.
			pWriter.write(httpUrlCon.getOutputStream());
		}

	}
}
