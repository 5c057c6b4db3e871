package ji.server.burner;

import java.util.HashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import ji.server.burner.xml.jiBurnSpecNode;

/**
 * The redaction registry provides an implementation of the HttpSessionBindingListener interface.
 * It maps session ids to sessions so that redaction spec ids, made of a session id and
 * a session attribute name, can be resolved.
 *
 * Redaction information is removed when the registry is unbound from a session.
 */

public class RedactionRegistry implements HttpSessionBindingListener {

    /**
     * A redaction id is the session id followed by this prefix and an index. For session "ABC"
     * with no slots used, the id is "ABC_redact_1".
     */
    private final String redactionPrefix = "_redact_";
    private HashMap sessionsById = new HashMap();

    /*
     * This method is called when the object is bound to the session.  The session is
     * registered by its id.
     */
    public synchronized void valueBound( HttpSessionBindingEvent event ) {
	HttpSession session = event.getSession();

	// The registry may be bound into several sessions, and each one is registered by its id.
	sessionsById.put( session.getId(), session );
    }

    public void valueUnbound( HttpSessionBindingEvent event ) {
	// A bare session id holds no prefix, so this removes the session from the map instead of
	// removing an attribute.
	removeRedaction( event.getSession().getId() );
    }

    /**
     * Store a burn spec under the specified redaction id.
     *
     * @param redactionId The redaction spec id.
     * @param bspec the burn spec node for the redaction spec
     */

    public void storeSpec( String redactionId, jiBurnSpecNode bspec )  {
	RedactionEntry redaction = lookupRedaction( redactionId, false );
	// The id must hold the prefix, and its session must have been registered; otherwise session is
	// null here.
	redaction.session.setAttribute( redaction.attributeName, bspec );
    }

    /**
     * Remove any information relative to the redaction id specified.
     *
     * @param redactionId The redaction spec id.
     */

    public void removeSpec( String redactionId ) {
	removeRedaction( redactionId );
    }

    /**
     * Get the redaction spec.
     *
     * @param redactionId The redaction spec id.
     * @return The burn spec node for the redaction spec, or null if its session
     * is not registered.
     */

    public jiBurnSpecNode getSpec( String redactionId ) {
	// A null id throws IllegalArgumentException. If the session is not registered, the result is
	// null.
	return lookupRedaction( redactionId, false ).getSpec();
    }

    private synchronized void removeRedaction( String redactionId ) {
	RedactionEntry entry = parseRedactionId( redactionId );
	if ( entry != null ) {
	    if ( entry.attributeName == null )
		sessionsById.remove( entry.sessionId );
	    else if( entry.session != null )
		entry.session.removeAttribute( entry.attributeName );
	}
    }

    /**
     * Returns the lowest free index. The slot is not reserved, so repeated calls return the same
     * id until storeSpec sets its attribute.
     */
    synchronized String register( HttpSession session ) throws IllegalStateException {
	int entryIndex = 1;
	String sessionId = session.getId();

	sessionsById.put( sessionId, session );
	String key = redactionPrefix + entryIndex;
	while( session.getAttribute( key ) != null ) {
	    entryIndex++;
	    key = redactionPrefix + entryIndex;
	}
	return sessionId + key;
    }

    /**
     * The create flag only lifts the null check. With create true, a null id yields null.
     */
    private synchronized RedactionEntry lookupRedaction( String redactionId, boolean create ) {
	RedactionEntry result = null;

	if ( !create ) {
	    if ( redactionId == null )
		throw new IllegalArgumentException( "Invalid redactionId: cannot be null" );
	}
	result = parseRedactionId( redactionId );
	return result;
    }

    private RedactionEntry parseRedactionId( String redactionId ) {
	RedactionEntry result = null;
	if( redactionId != null ) {
	    result = new RedactionEntry();
	    result.sessionId = redactionId;
	    // The id splits at the first occurrence of the prefix. The session part is everything
	    // before it.
	    int attrNameIndex = redactionId.indexOf( redactionPrefix );
	    if ( attrNameIndex != -1 ) {
		result.sessionId = redactionId.substring( 0, attrNameIndex );
		result.attributeName = redactionId.substring( attrNameIndex );
		result.session = (HttpSession)sessionsById.get( result.sessionId );
	    }
	}
	return result;
    }

    private class RedactionEntry {
	String sessionId;
	String attributeName;
	HttpSession session;

	jiBurnSpecNode getSpec() {
	    if ( session == null )
		return null;
	    else
		return (jiBurnSpecNode)session.getAttribute( attributeName );
	}
    }
}
