/*
 * Stand-in for the central server's /ta/jq/postJobResult.jsp, where the middleware's Job device
 * posts a job's result as JSON: logs its fields to received.log and answers OK.
 */
package centralserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.TreeMap;
import java.util.Map;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class JobResultPage implements HttpHandler
{
	protected final CentralServer cs;

	public JobResultPage(CentralServer cs)
	{
		this.cs = cs;
	}

	public void handle(HttpExchange ex) throws IOException
	{
		JSONObject o = new JSONObject(new String(CentralServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
		Map<String, String> values = new TreeMap<String, String>();
		for (String key : o.keySet())
			values.put(key, "" + o.get(key));
		cs.log("JOB_RESULT", Collections.<String, String>emptyMap(), values);
		CentralServer.send(ex, 200, "OK");
	}
}
