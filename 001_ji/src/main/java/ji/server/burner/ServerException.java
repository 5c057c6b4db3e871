package ji.server.burner;

import ji.parser.xml.tag.jiMessageNode;

/** A failure of the redaction server, carrying the numbered message that tells of it. */
public class ServerException extends BurnException
{
	private static final long serialVersionUID = 1L;
	private final jiMessageNode messageNode;

	public ServerException(String message, Exception cause)
	{
		super(message, cause);
		this.messageNode = null;
	}

	public ServerException(jiMessageNode messageNode)
	{
		this(messageNode, null);
	}

	public ServerException(jiMessageNode messageNode, Exception cause)
	{
		super(messageNode.getLogMessage(), cause);
		this.messageNode = messageNode;
	}

	/** The message; one made from the text (number -1) when none was given. */
	public jiMessageNode getMessageNode()
	{
		return messageNode != null ? messageNode : new jiMessageNode(-1, getMessage());
	}
}
