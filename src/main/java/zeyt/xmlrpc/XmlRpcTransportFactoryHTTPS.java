/*
 * Supplies Apache XML-RPC with a transport that sends each request over an HttpsURLConnection that
 * presents client certificates. init must run before any request: initSSL loads the JKS keystore
 * named by the keystore.file and keystore.password parameters and builds the SSLContext stored in
 * sslContext. Every MyXmlRpcTransport from this factory shares that context; on each sendRequest
 * it opens a connection to the server URL in the request's config, installs the context's socket
 * factory and a hostname verifier that delegates to the JVM default, then hands off to the
 * XmlRpcHttpTransport base. The header, write, read, gzip and close hooks all use the httpsUrlCon
 * field set during that step.
 */
package zeyt.xmlrpc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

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

public class XmlRpcTransportFactoryHTTPS implements XmlRpcTransportFactory {
	XmlRpcClient cl;
	/**
	 * Null until init has succeeded; initURLConnection dereferences it, so a request sent before
	 * init fails and sendRequest reports it as XmlRpcException.
	 */
	SSLContext sslContext;
	
	final static String iSystemCert = 
		"MIIFaDCCA0OgAwIBAgIJAJe/7esZrhbNMA0GCSqGSIb3DQEBBAUAMCMxCzAJBgNVBAYTAlVTMRQwEgYDVQQKEwtJU3lzdGVtc0xMQzAeFw0wNTA1MjkxODMwNDdaFw0zNTA1MjIxODMwNDdaMCMxCzAJBgNVBAYTAlVTMRQwEgYDVQQKEwtJU3lzdGVtc0xMQzCCAi4wDQYJKoZIhvcNAQEBBQADggIbADCCAhYCggINDU7d4C7LlTk8uzhzb4iBfXGDDKc37xDIeA4nkIvnXKpibaHoXCrUipebV7/ZWL283Q8GZKLBux89Ay2hwBSH2lA0fAdjiD0wybPllFsrACLhVifqjMDv/pINuRN1r1co8osBjsNM9Rf4J2m4jWazrHu8sxp1jpQ6rQ0u3kJ2rB7MScJjaK8yqAz4Vplvsj5SF4uZUMNJ0rM0zQWByV+teuClbsCAvvvkszoQ6z4FmRDVZgQWF5zEakUUjbLAp8APLp+fycKHvWFHUAqmH/1r9TnuSlucJ6sU8tcVL5ddZH8x4DV7mT7RBqyRQRcZb178y2i/colHUJjiX+2vRvDjHbHDpLvEEa2GkOSRoK/kkHJKgD1zYuL+TskiKYUvu2Hepw9hdQnjIta0AI8NfCBmoqAeof2LR6P6U/fGJ0NTMwfIMkfTLQx4zMhXg20gDrnEJfWvOG2ZhFaQxVIfOSDJO3sfz23liuSLtCvcBqXYKKba06B7vcVu6VcfN37mSntl2Ljle2KwJFzT9dEP3aXM8FwqYWurEe5229oiHnuLChEQD+KJnU1l+1f4z162iQd95zZ1XhxBiIB+q4D4paAOHI8o1+ezeY6d11A+yCLGdMeSpOqvvzbLVEpzyw51hWpwauEm17mf5kjn0k0/SGTjqqqS+/SXtRDjqoPUMRBw/PGmnOOoStgQHz8MKrdnAgMBAAGjgYUwgYIwHQYDVR0OBBYEFGljugIA8VbcFdqk5iJT0SeOfbVHMFMGA1UdIwRMMEqAFGljugIA8VbcFdqk5iJT0SeOfbVHoSekJTAjMQswCQYDVQQGEwJVUzEUMBIGA1UEChMLSVN5c3RlbXNMTEOCCQCXv+3rGa4WzTAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBBAUAA4ICDgALFDWbMxbaf6kTiEuA20dlSTgO8XvooUtnHiltd4NYxdX5o1pfBG9/UMaUYHMcZ37qKvTpD4Fo1ddl/HK/0j5nbCnWYRNqiG5RL8MrBSSmrNCzqZbgrCDmTYh4xQVlIkae8kAfgSLkLHdheG5aKoMJN+Hyu7VAdICpjqfXo4Ls8T0vHkq05aYiryYmcP9HA0mwdFP6HjmDB8Yt83OanF6X+wrN6s1bEYIGc4k9vzr9Ty7CankX4EpPsFjCZFbhVc7GCwgcYkUY1rpHBqpHcXWqAdtlUQt3UBuZgPTYZ8qRYfLCFGDEMCGh+6JY7WSoMWG2+X8CVPqoAVpxNG2YLNyfA6bjfGA4SnPqJ6SLGyMtmVMYnfNzVrHZ1x+sKfvHAU2MMJ+n0CiquXfiPrjU36b3pBSxDysfHD3k+2dJK+5AEKL0UKr115N5OQe0hRcfeU9zx6n4AAVRQA0aHqgeoyWT55Sx5S4rMkJr1XCCGPOwELXr0ZaNGCYkJtLnXbYS33Aq+R66l3QjWkmI5Jjday3J8WGIaUgC0p6svhXT8zANEQtyo78pF4xU6PtKIN9IeH9j3obYE5mW7ZBhiV+2OsmA6OrueI/xvZKkmjcYyKe08v8VGtn+mu7jkqpicfKGH/h/stnR2tY6wosRiWbPN8ALOF0E7qYKGMHehjZ+Hwb0ZjD9yeBXxgFi6C7q4i4=";

	public XmlRpcTransportFactoryHTTPS(XmlRpcClient cl) {
		this.cl = cl;
	}

	/**
	 * Failures while loading the keystore or building the context propagate to the caller.
	 */
	public void init(Map<String, String> params) throws Exception {
		initSSL(params);
	}

	public XmlRpcTransport getTransport() {
		return new MyXmlRpcTransport(cl);
	}

	// XmlRpcStreamTransport driver for Java's https protocol
	class MyXmlRpcTransport extends XmlRpcHttpTransport {
		private static final String userAgent = "Apache XML RPC 3.0 (HTTPS Transport)";
		/**
		 * Replaced on each sendRequest, so one transport holds one connection at a time.
		 */
		private HttpsURLConnection httpsUrlCon;

		public MyXmlRpcTransport(XmlRpcClient pClient) {
			super(pClient, userAgent);
		}

		protected void initURLConnection(URL pURL) throws Exception {
			// Only https URLs are accepted, compared without regard to case; a plain http URL
			// fails here.
			if (!pURL.getProtocol().equalsIgnoreCase("HTTPS")) {
				throw new IllegalArgumentException("Invalid protocol, HTTPS required");
			}

			final URLConnection conn = pURL.openConnection();
			if (conn instanceof HttpsURLConnection) {
				httpsUrlCon = (HttpsURLConnection) conn;
			} else {
				throw new IllegalArgumentException("Invalid connction impl " + conn.getClass() + " " + conn);
			}

			// Setting the factory per connection rather than as the JVM default means the client
			// keys from init are offered only on connections this transport opens.
			SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
			httpsUrlCon.setSSLSocketFactory(sslSocketFactory);
			HostnameVerifier hostNameVerifier;
			// A new verifier is made for each connection; it defers to whatever default verifier
			// is installed when the handshake runs.
			hostNameVerifier = new javax_net_ssl_HostnameVerifier_My();
			httpsUrlCon.setHostnameVerifier(hostNameVerifier);

			// Caching is off, and input and output are both enabled because the request body is
			// written to, and the response read from, the same connection.
			httpsUrlCon.setUseCaches(false);
			httpsUrlCon.setDoInput(true);
			httpsUrlCon.setDoOutput(true);
		}

		public Object sendRequest(XmlRpcRequest pRequest) throws XmlRpcException {
			final XmlRpcHttpClientConfig config = (XmlRpcHttpClientConfig) pRequest.getConfig();
			try {
				initURLConnection(config.getServerURL());
			} catch (final Exception e) {
				// Setup failures, including the protocol check and a missing sslContext, reach the
				// caller as XmlRpcException.
				throw new XmlRpcException("Failed to create URLConnection: " + e.getMessage(), e);
			}
			return super.sendRequest(pRequest);
		}

		// HTTP header methods

		protected void setRequestHeader(String pHeader, String pValue) {
			httpsUrlCon.setRequestProperty(pHeader, pValue);
		}

		protected void close() throws XmlRpcClientException {
			// disconnect releases the connection opened for the current request.
			httpsUrlCon.disconnect();
		}

		protected boolean isResponseGzipCompressed(XmlRpcStreamRequestConfig pConfig) {
			// HttpUtil decides from the response's Content-Encoding header whether the body is
			// gzip-encoded.
			return HttpUtil.isUsingGzipEncoding(httpsUrlCon.getHeaderField("Content-Encoding"));
		}

		// communication methods

		protected InputStream getInputStream() throws XmlRpcException {
			try {
				return httpsUrlCon.getInputStream();
			} catch (final IOException e) {
				throw new XmlRpcException("Failed to create input stream: " + e.getMessage(), e);
			}
		}

		protected void writeRequest(XmlRpcStreamTransport.ReqWriter pWriter) throws IOException, XmlRpcException, SAXException {
			// The writer serializes the XML-RPC call into the connection's request body stream.
			pWriter.write(httpsUrlCon.getOutputStream());
		}

	}
	
	/**
	 * Both parameters are required: a missing keystore.file fails at new File and a missing
	 * keystore.password fails at toCharArray, in each case with NullPointerException.
	 */
	void initSSL(Map<String, String> params) throws Exception { 
		String sQBCertificatesFileName = params.get("keystore.file");
		String sQBCertificatesFilePassword = params.get("keystore.password");
		
		{
			// QB client certificates
			KeyStore keyStore = KeyStore.getInstance("JKS");
			File file = new File(sQBCertificatesFileName);
			// The stream is closed in the finally block even when load fails, for example on a
			// wrong password or an unreadable file.
			FileInputStream keyStoreStream = new FileInputStream(file);
			try {
				keyStore.load(keyStoreStream, sQBCertificatesFilePassword.toCharArray());
			} finally {
				keyStoreStream.close();
			}
			
			// QB client certificates
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
			// The keystore password is also the password for the private keys, so a key stored
			// under a different password makes this init fail.
			keyManagerFactory.init(keyStore, sQBCertificatesFilePassword.toCharArray());
			KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
					
			// server certificates are checked against the default trust store
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Passing a null KeyStore makes the factory use the JVM's default trust store for
			// checking server certificates.
			trustManagerFactory.init((KeyStore) null);
			TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
			
			SecureRandom secureRandom = new java.security.SecureRandom();
			
			// Which protocol versions are actually negotiated under the name "SSL" depends on the
			// JVM's provider.
			SSLContext context = SSLContext.getInstance("SSL");
			context.init(keyManagers, trustManagers, secureRandom);
			// Assigned only after the context is fully initialised, so a failure earlier in
			// initSSL leaves any previous sslContext in place.
			this.sslContext = context;
		}
	}
	
	class javax_net_ssl_HostnameVerifier_My implements HostnameVerifier {
		public javax_net_ssl_HostnameVerifier_My() { super(); }
		public boolean verify(String urlHostname, SSLSession certHostname) {
			// The default is looked up on every call, so a verifier installed later with
			// setDefaultHostnameVerifier applies to later handshakes.
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(urlHostname, certHostname);
		}
	}
}
