package ji.server.burner;

import view.util.BaseException;
import view.util.ErrorMessage;

public class BurnException extends BaseException {
    private static final long serialVersionUID = 788810646889574394L;

    public BurnException( String message ) {
	// The constructors without a cause pass null to the base class.
	super( message, null );
    }

    public BurnException( String message, Throwable cause ) {
	super( message, cause );
    }
    
    public BurnException( ErrorMessage message ) {
	this( message, null );
    }

    public BurnException( ErrorMessage message, Throwable cause ) {
	super( message, cause  );
    }
}
