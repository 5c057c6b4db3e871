/*
 * Node for the original document's settings. Two of them are equal when childEquals reports that
 * their title children match.
 */
package ji.server.burner.xml;

/**
 * Format of the element in the <filing> section.
 *
 */
public class jiOriginalSettings
	extends jiDocumentSettings
{

	private static final long serialVersionUID = 7949179751083158781L;

	public jiOriginalSettings(){
		super("original");
	}

	public boolean equals(Object other)
	{
		boolean flag=false;
		if (other instanceof jiOriginalSettings)
		{
			flag = childEquals("title",(jiOriginalSettings)other);
		}
		return flag;
	}


}
