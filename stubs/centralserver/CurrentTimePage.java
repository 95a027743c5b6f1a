/*
 * Stand-in for the central server's /ta/CurrentTime.jsp: its clock in epoch milliseconds, digits
 * only. The server's clock is this machine's plus OffsetMS from clock.properties in the data
 * folder (absent: 0), so that a person can make it differ.
 */
package centralserver;

import java.io.File;
import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class CurrentTimePage implements HttpHandler
{
	protected final CentralServer cs;

	public CurrentTimePage(CentralServer cs)
	{
		this.cs = cs;
	}

	public void handle(HttpExchange ex) throws IOException
	{
		long offset = CentralServer.parseLong(CentralServer.load(new File(cs.dataDir, "clock.properties")).getProperty("OffsetMS"), 0);
		CentralServer.send(ex, 200, "" + (System.currentTimeMillis() + offset));
	}
}
