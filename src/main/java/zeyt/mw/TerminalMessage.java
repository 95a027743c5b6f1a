/*
 * Holds one server command addressed to a terminal, turning the terminal id into a number once, at
 * construction.
 */
package zeyt.mw;

/**
 * A command from the server for one terminal (TerminalMessage.&lt;msgId&gt;.TermId/Type/Data).
 */
public class TerminalMessage
{
	protected String messageId;
	protected long terminalId;
	protected String type;
	protected String data;

	public TerminalMessage(String msgId, String termId, String type, String data)
	{
		this.messageId = msgId;
		// Null or non-numeric text gives -1, since parseLong catches the failure.
		this.terminalId = MWUtils.parseLong(termId, -1);
		this.type = type;
		this.data = data;
	}

	public String getMessageId()
	{
		return messageId;
	}

	public long getTerminalId()
	{
		return terminalId;
	}

	public String getType()
	{
		return type;
	}

	public String getData()
	{
		return data;
	}
}
