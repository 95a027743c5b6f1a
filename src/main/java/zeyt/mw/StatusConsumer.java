package zeyt.mw;

/**
 * Receives short status texts from a running operation (a modem dial, a serial poll).
 */
public interface StatusConsumer
{
	public void setStatus(String status);
}
