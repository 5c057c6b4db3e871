/*
 * Node for the redacted document's settings. Two of them are equal when childEquals reports that
 * their title children match.
 */
package ji.server.burner.xml;

/**
 * Format of the element in the <filing> section.
 *
 */
public class jiRedactedSettings
	extends jiDocumentSettings
{

	private static final long serialVersionUID = 2069835293577771152L;

	public jiRedactedSettings(){
		super("redacted");
	}

	public boolean equals(Object other)
	{
		boolean flag = false;
		if (other instanceof jiRedactedSettings)
		{
			flag = childEquals("title",(jiDocumentSettings)other);
		}
		return flag;
	}
}
