/*
 * Stand-in for jni4net's Bridge (the Java side of a bridge into .NET assemblies), which no registry
 * serves. Only the members Efficient calls; the proxies it would register are the Java classes
 * under fenvovex/.
 */
package net.sf.jni4net;

import java.io.File;
import java.io.IOException;

public class Bridge
{
	protected static boolean initialized = false;

	public static void init() throws IOException
	{
		initialized = true;
	}

	public static void LoadAndRegisterAssemblyFrom(File assembly)
	{
		if (!initialized)
			throw new IllegalStateException("Bridge.init() was not called");
	}
}
