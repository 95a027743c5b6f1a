/*
 * Stand-in for the Efficient .NET agent (FenvoVex, reached through jni4net), which runs only on
 * Windows. Start reads the agent config's appSettings and, like the agent, reports over UDP to the
 * middleware's logger on 127.0.0.1:7776; Stop reports that it stopped.
 */
package fenvovex;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EfficientAgent implements IEfficientAgent
{
	protected boolean running = false;

	public void Start(String configPath)
	{
		StringBuilder sb = new StringBuilder("Agent started");
		try
		{
			NodeList adds = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(configPath)).getElementsByTagName("add");
			for (int i = 0; i < adds.getLength(); i++)
			{
				Element e = (Element) adds.item(i);
				if (!e.getAttribute("key").equals("WebPassword"))
					sb.append(' ').append(e.getAttribute("key")).append('=').append(e.getAttribute("value"));
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException("Could not read " + configPath, e);
		}
		running = true;
		send("INFO|Captor.Efficient.Network.Udp.UdpServer|Listen||" + sb);
	}

	public void Stop()
	{
		if (!running)
			throw new IllegalStateException("Agent is not running");
		running = false;
		send("INFO|Captor.Efficient.Network.Udp.UdpServer|SendUdpMessage||Agent stopped");
	}

	protected void send(String line)
	{
		try (DatagramSocket s = new DatagramSocket())
		{
			byte[] b = line.getBytes(StandardCharsets.UTF_8);
			s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), 7776));
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
