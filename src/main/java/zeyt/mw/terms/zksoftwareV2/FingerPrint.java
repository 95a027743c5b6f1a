package zeyt.mw.terms.zksoftwareV2;

/**
 * One fingerprint template as the terminal stores it: the finger slot and the template bytes.
 */
public class FingerPrint
{
	protected int finger;
	protected byte[] template;

	public FingerPrint(int finger, byte[] template)
	{
		this.finger = finger;
		this.template = template;
	}

	public int getFinger()
	{
		return finger;
	}

	public byte[] getTemplate()
	{
		return template;
	}
}
