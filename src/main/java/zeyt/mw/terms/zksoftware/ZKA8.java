/*
 * Sends log and error messages to mwLog, tagged with "ZK-A8-" plus this device's name.
 */
package zeyt.mw.terms.zksoftware;

public class ZKA8 extends ZK
{
	public void log(String msg)
	{
		mwLog.log("ZK-A8-" + getDevInfo().getName(), msg);
	}
	
	public void error(String msg)
	{
		mwLog.error("ZK-A8-" + getDevInfo().getName(), msg);
	}

	public void error(String msg, Exception e)
	{
		mwLog.error("ZK-A8-" + getDevInfo().getName(), msg, e);
	}
}
