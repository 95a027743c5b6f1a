package zeyt.mw;

/**
 * Receives every line MWLogger writes; registered with MWLogger.addLogListener.
 */
public interface MWLoggerListener
{
	public void log(String eventTime, String type, String system, String msg);
}
