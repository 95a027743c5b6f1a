/*
 * Prepares URL connections for posting XML SOAP requests with a UTF-8 content type and optional
 * Basic proxy authorization, writes the request body, and saves the response to a temporary file.
 * Callers open a connection with getConnection, send with sendSOAPReq, then read with
 * getSOAPResponse. URLConnection requires the output to be written before the input is read.
 */
package zeyt.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

import zeyt.mw.Base64;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.util.BasicInOutUtil;

public class SOAPUtils {
    /**
     * Copy buffer size in bytes used by getSOAPResponse.
     */
    public static final int DEFAULT_BUFFER_SIZE 	= 300;

	
	private SOAPUtils() {
		
	}

	
	public static URLConnection getConnection(String url) throws IOException {
		URL u = new URL(url);
		URLConnection uConn = u.openConnection();
		uConn.setDoOutput(true);
		uConn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
		return uConn;
	}
	
	
	/**
	 * 
	 * @param proxyEncoded password encoded by Base64.byteArrayToBase64(new String(user + ":" + password).getBytes()).
	 */
	public static URLConnection getConnection(String url, String proxyEncoded) throws IOException	{
		URL u = new URL(url);
		URLConnection uConn = u.openConnection();
		uConn.setRequestProperty("Proxy-Authorization", "Basic " + proxyEncoded);
		uConn.setDoOutput(true);
		uConn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");

		return uConn;
	}
	
	
	/**
	 * Adds Proxy-Authorization only when the preferences give a positive proxy port and a
	 * non-blank proxy server. The header carries the Base64 form of user:password, for example
	 * user a and password b encode the text a:b.
	 */
	public static URLConnection getConnection(String url, MWPreferences mwPrefs) throws IOException {
		URL u = new URL(url);
		URLConnection uConn = u.openConnection();
		if (mwPrefs.getProxyPort() > 0 && !MWUtils.isBlank(mwPrefs.getProxyServer())) {
			String encoded = new String(Base64.byteArrayToBase64(new String(mwPrefs.getProxyUser() + ":" + 
					mwPrefs.getProxyPassword()).getBytes()));
			uConn.setRequestProperty("Proxy-Authorization", "Basic " + encoded);
		}
		uConn.setDoOutput(true);
		uConn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
		
		return uConn;
	}
	
	
	/**
	 * Returns the downloaded file which is SOAP response.
	 * If the response is empty, returns null.
	 */
	public static File getSOAPResponse(URLConnection conn) throws IOException {
    	
        // The timestamp in the prefix separates successive downloads, and createTempFile adds its
        // own unique part.
        File file = File.createTempFile("TmpDownload" + System.currentTimeMillis(), ".tmp");
        InputStream in = null;
        OutputStream out = null;
        int bytesCopied = 0;
        try{
        	in = conn.getInputStream();
        	out = new FileOutputStream(file);
        	
        	bytesCopied = BasicInOutUtil.move(in, out, DEFAULT_BUFFER_SIZE);
        	
        	out.flush();

        }finally{
        	BasicInOutUtil.close(in);
        	BasicInOutUtil.close(out);

        	// An empty body, or a failure before any byte was copied, deletes the file and yields
        	// null. On an exception this cleanup still runs and the exception then propagates.
        	if (bytesCopied <= 0) {
        		file.delete();
        		file = null;
        	}
        }
        
        return file;
    }

	
	public static void sendSOAPReq(URLConnection conn, String request) throws IOException {
		// println appends a line separator after the request, and closing the writer completes the
		// request body.
		PrintWriter out = new PrintWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
		out.println(request);
		out.flush();
		out.close();
	}

	
}
