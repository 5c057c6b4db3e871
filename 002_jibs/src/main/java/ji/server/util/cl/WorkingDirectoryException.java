/*
 * Checked exception carrying only a message, which ConfigLoader turns into a ConfigException.
 */
package ji.server.util.cl;

public class WorkingDirectoryException extends Exception
{
	private static final long serialVersionUID = 2588700267959596747L;

	public WorkingDirectoryException( String msg )
	{
		super( msg ) ;
	}	
}
