/*
 * Stand-in for the Windows-only "Windows Tray Icon" JNI library, which no registry serves.
 * Only the member the project calls: the operating system's name and version, for the About box.
 */
package com.jeans.trayicon;

public class WindowsTrayIcon
{
	public static String getWindowsVersionString()
	{
		return System.getProperty("os.name") + " " + System.getProperty("os.version");
	}
}
