/*
 * Stores the middleware's settings as text in a Java Preferences root node. It uses the system
 * root when a probe write there works, and the user root otherwise. Every key is prefixed through
 * getKey, so instances with different ids keep separate values side by side. Typed helpers store
 * booleans as "1"/"0" and numbers as decimal text, and return the caller's default when a key is
 * missing or cannot be parsed. The named accessors tie fixed key names and defaults to those
 * helpers.
 */
package zeyt.mw;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.prefs.Preferences;

/**
 * Provide a central place to store the Preferences (configuration settings) for
 * this Middleware.
 */
public class MWPreferences {
	/**
	 * Node that every get and put goes through; it stays null only if obtaining the user root
	 * itself throws after the system root failed.
	 */
	protected Preferences pref = null;
	protected String externalId;
	/**
	 * Instance id that getKey mixes into every key; 0 keeps the unnumbered key form.
	 */
	protected int myId = 0;

	public MWPreferences(int id) {
		myId = id;

		// Try the systemRoot first. If it fails, go with userRoot
		try {
			pref = Preferences.systemRoot();
			pref.put("Test", "1");
		} catch (Exception e) {
			e.printStackTrace();
			pref = null;
		}

		if (pref == null) {
			try {
				pref = Preferences.userRoot();
				pref.put("Test", "1");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * With id 0, "Debug" becomes "WebApps.Debug"; with id 3, it becomes "WebApps.3.Debug".
	 */
	protected String getKey(String key) {
		if (myId == 0) {
			return "WebApps." + key;
		}

		return "WebApps." + myId + "." + key;
	}

	public String getPref(String key, String defValue) {
		return pref.get(getKey(key), defValue);
	}

	/**
	 * Any stored text other than "1", such as "true", reads as false.
	 */
	public boolean getPref(String key, boolean defValue) {
		String s = pref.get(getKey(key), defValue ? "1" : "0");

		return "1".equals(s);
	}

	/**
	 * A stored "abc" or an out-of-range number fails to parse and yields defValue instead of an
	 * exception.
	 */
	public int getPrefInt(String key, int defValue) {
		String s = pref.get(getKey(key), defValue + "");

		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return defValue;
		}
	}

	public long getPrefLong(String key, long defValue) {
		String s = pref.get(getKey(key), defValue + "");

		try {
			return Long.parseLong(s);
		} catch (Exception e) {
			return defValue;
		}
	}

	public void setPref(String key, String val) {
		pref.put(getKey(key), val);
	}

	public void setPref(String key, boolean val) {
		pref.put(getKey(key), val ? "1" : "0");
	}

	public void setPrefInt(String key, int val) {
		pref.put(getKey(key), Integer.toString(val));
	}

	public void setPrefLong(String key, long val) {
		pref.put(getKey(key), Long.toString(val));
	}

	/**
	 * Creates the id once and persists it, so later calls return the same 128-letter string; the
	 * method is synchronized so concurrent callers on one instance don't each generate a different
	 * id.
	 */
	protected synchronized String getMWId() {
		String s = getPref("GeneratedId", null);

		if (s == null) {
			s = generateRandomString(128);
			setPref("GeneratedId", s);
		}

		return s;
	}

	public boolean isUseHTTPS() {
		return getPref("UseHTTPS", false);
	}

	public void setUseHTTPS(boolean b) {
		setPref("UseHTTPS", b);
	}

	public boolean isDebug() {
		return getPref("Debug", false);
	}

	public void setDebug(boolean b) {
		setPref("Debug", b);
	}

	public void setProxyServer(String s) {
		setPref("ProxyServer", s);
	}

	public String getProxyServer() {
		return getPref("ProxyServer", "");
	}

	public void setProxyUser(String s) {
		setPref("ProxyUser", s);
	}

	public String getProxyUser() {
		return getPref("ProxyUser", "");
	}

	public void setProxyPassword(String s) {
		setPref("ProxyPassword", s);
	}

	public String getProxyPassword() {
		return getPref("ProxyPassword", "");
	}

	public int getProxyPort() {
		return getPrefInt("ProxyPort", -1);
	}

	public void setProxyPort(int i) {
		setPrefInt("ProxyPort", i);
	}

	public String getWebappsIP() {
		String ip = null;

		ip = getPref("WebappsIP", null);

		// Resolution order: the stored value, then the first line of defaultserver.txt found
		// through GUI's class loader or the system loader, then the built-in fallback host name.
		if (ip == null) {
			URL defIPFile;

			defIPFile = GUI.class.getClassLoader().getResource("defaultserver.txt");

			if (defIPFile == null) {
				defIPFile = ClassLoader.getSystemResource("defaultserver.txt");
			}

			// Falls back to the default server if the file can not be read
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(defIPFile.openStream()));
				String line = br.readLine();

				// An empty file makes readLine return null, so the fallback host is used and,
				// unlike in the catch branch, also persisted.
				if (line == null) {
					ip = "mw-server.example";
				} else {
					ip = line;
				}

				br.close();

				// Persisting the value means later calls return the stored setting without reading
				// the resource again.
				setWebappsIP(ip);
			} catch (Exception e) {
				// A missing resource (null URL) or a read failure ends up here; the fallback is
				// returned but not stored, so the next call tries the file again.
				ip = "mw-server.example";
			}
		}

		return ip;
	}

	public void setWebappsIP(String s) {
		setPref("WebappsIP", s);
	}

	public String getLatestLibraryDigest() {
		return getPref("LatestLibraryDigest", null);
	}

	public void setLatestLibraryDigest(String s) {
		setPref("LatestLibraryDigest", s);
	}

	public int getWebappsPort() {
		String ip = getWebappsIP();

		// Only hosts matched here use the stored WebappsPort (default 8080); every other host,
		// including the fallback, gets 443.
		if ((ip != null) && (ip.startsWith("10.11.12.") || ip.equalsIgnoreCase("localhost"))) {
			return getPrefInt("WebappsPort", 8080);
		}

		return 443;
	}

	public void setWebappsPort(int i) {
		setPrefInt("WebappsPort", i);
	}

	public String getCompId() {
		return getPref("SystemCompId", null);
	}

	public void setCompId(String s) {
		setPref("SystemCompId", s);
	}

	public String getSystemPassword() {
		return getPref("SystemPassword", null);
	}

	public void setSystemPassword(String s) {
		setPref("SystemPassword", s);
	}

	public String getLogFileName() {
		return getPref("LogFileName", null);
	}

	public void setLogFileName(String s) {
		setPref("LogFileName", s);
	}

	public int getDeleteLogFilesAfter() {
		return getPrefInt("DeleteLogFilesAfter", 30);
	}

	public void setDeleteLogFilesAfter(int i) {
		setPrefInt("DeleteLogFilesAfter", i);
	}

	public int getFullUpdateInterval() {
		return getPrefInt("FullUpdateInterval", 600);
	}

	public void setFullUpdateInterval(int i) {
		setPrefInt("FullUpdateInterval", i);
	}

	public int getSmallUpdateInterval() {
		return getPrefInt("SmallUpdateInterval", 60);
	}

	public void setSmallUpdateInterval(int i) {
		setPrefInt("SmallUpdateInterval", i);
	}

	public String getMessagesToIgnore() {
		return getPref("MessagesToIgnore", "NO_SUCH_ACCOUNT|UNKNOWN_DEVICE_TYPE");
	}

	public void setMessagesToIgnore(String s) {
		setPref("MessagesToIgnore", s);
	}

	public String getProcessingPage() {
		return getPref("ProcessingPage", "/ta/mw/MW.jsp");
	}

	public void setProcessingPage(String s) {
		setPref("ProcessingPage", s);
	}

	public long getInstallationId() {
		return getPrefLong("InstallationId", -1);
	}

	public void setInstallationId(long l) {
		setPrefLong("InstallationId", l);
	}

	public boolean isGUIVisible() {
		return getPref("GUIVisible", true);
	}

	public void setGUIVisible(boolean b) {
		setPref("GUIVisible", b);
	}

	public int getMainWindowSize() {
		return getPrefInt("GUIMainWindowSize", 450);
	}

	public void setMainWindowSize(int i) {
		setPrefInt("GUIMainWindowSize", i);
	}

	public int getMaxSizeOfLogsInMB() {
		return getPrefInt("MaxSizeOfLogsInMB", 100);
	}

	public void setMaxSizeOfLogsInMB(int maxLogSize) {
		setPrefInt("MaxSizeOfLogsInMB", maxLogSize);
	}

	public static String generateRandomString(int len) {
		StringBuffer ret = new StringBuffer();

		for (int i = 0; i < len; i++) {
			// Math.random() * 25 truncates to 0..24, so each character is 'A' through 'Y'; for
			// example, 0.5 gives 12, which is 'M'.
			ret.append((char) (((int) (Math.random() * ('Z' - 'A'))) + 'A'));
		}

		return ret.toString();
	}

	public String getDescription() {
		return getPref("MWDescrption", "");
	}

	public void setDescription(String s) {
		setPref("MWDescrption", s);
	}
}
