package ji.server.burner;

import ji.parser.xml.tag.jiMessageNode;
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

    private jiMessageNode messageNode;

    // The burner's callers give their numbered messages as message nodes.
    public BurnException( jiMessageNode message ) {
	this( message, null );
    }

    public BurnException( jiMessageNode message, Throwable cause ) {
	super( new ErrorMessage( null, message.getMessageConstant(), message.getMessageArgs(), null ), cause );
	messageNode = message;
    }

    /** The numbered message; one made from the text (number -1) when none was given. */
    public jiMessageNode getMessageNode() {
	return messageNode != null ? messageNode : new jiMessageNode( -1, getMessage() );
    }
}
