/*
 * Launcher that settles which instance this install is, checks the web address saved for it, and
 * then starts zeyt.mw.HandPunchMW with the same arguments. The instance id comes from
 * MW.properties in the working directory. When that file is absent, the first argument sets the id
 * and a new file is written. After that, the file's value wins. Every error is printed and
 * swallowed, so the delegated main still runs.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.util.StringUtils;

public class HandPunchMW
{
	public static void main(String[] args)
	{
		// Runs first so the address check is done before the middleware starts.
		updateSAASURL(args);
		zeyt.mw.HandPunchMW.main(args);
	}
	private static void updateSAASURL(String[] args)
	{
		try
		{
			int id =0;
			Properties props = new Properties();
			File localConfigFile = new File("MW.properties");
			if (!localConfigFile.exists())
			{			
				try
				{
					
					// With no argument the id stays 0; 0 is also the fallback passed for an
					// unparsable one.
					if (args.length > 0)
						id = MWUtils.parseInt(args[0], 0);
					FileOutputStream out = new FileOutputStream(localConfigFile);
					props.put("InstanceId", id + "");
					props.store(out,"Middleware Local Configuration File");
					out.close();
				}
				catch (Exception e)
				{e.printStackTrace();}
			}
			else
			{
				try
				{
					FileInputStream in = new FileInputStream(localConfigFile);
					props.load(in);
					in.close();
					// A file without the InstanceId key keeps id at 0.
					if (props.get("InstanceId") != null)
						id = MWUtils.parseInt((String)props.get("InstanceId"), id);						
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			
			MWPreferences mwPref = new MWPreferences(id);
			String serverIP = mwPref.getWebappsIP();
			// A blank address becomes the empty string, which matches none of the listed values,
			// so nothing is rewritten.
			if (StringUtils.isBlank(serverIP))
				serverIP = "";
			// Lowercasing makes the comparison below case-insensitive.
			serverIP = serverIP.toLowerCase();
			// Legacy server addresses are redirected to the middleware host
			if ("legacy-one.example".equals(serverIP)
					|| "legacy-two.example".equals(serverIP)
					||  "secure.legacy-two.example".equals(serverIP)
					|| "node12-web03.hosting.example".equals(serverIP)
					|| "vm23.legacy-two.example".equals(serverIP)
					|| "node14-web04.hosting.example".equals(serverIP)
					|| "node13-web04.hosting.example".equals(serverIP)
					|| "vm21.legacy-two.example".equals(serverIP)
					|| "vm22.legacy-two.example".equals(serverIP)
					||  "203.0.113.8".equals(serverIP)
					|| "203.0.113.239".equals(serverIP)
					|| "secure.legacy-one.example".equals(serverIP)
					)
				mwPref.setWebappsIP("middleware.legacy-two.example");				
		}
		catch (Throwable t)
		{t.printStackTrace();}		
	}
	
}
