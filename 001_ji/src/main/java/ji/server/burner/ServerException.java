package ji.server.burner;

import ji.parser.xml.tag.jiMessageNode;

/** A failure of the redaction server, carrying the numbered message that tells of it. */
public class ServerException extends BurnException
{
	private static final long serialVersionUID = 1L;

	public ServerException(String message, Exception cause)
	{
		super(message, cause);
	}

	public ServerException(jiMessageNode messageNode)
	{
		super(messageNode, null);
	}

	public ServerException(jiMessageNode messageNode, Exception cause)
	{
		super(messageNode, cause);
	}
}
