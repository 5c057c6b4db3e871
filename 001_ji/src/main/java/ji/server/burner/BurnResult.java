/*
 * Records the outcome of a burn for a named owner. It starts as ".error" and stays that way until
 * markSuccess is called. markError sets the outcome back and files its message under one fixed key
 * in a map created on first use.
 */
package ji.server.burner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ji.parser.xml.tag.jiMessageNode;

public class BurnResult {
    private String outcome;
    private String ownerName;
    private HashMap messages;

    public BurnResult( String ownerName ) {
	this.ownerName = ownerName;
	// A new result counts as an error until markSuccess is called.
	outcome = ".error";
    }

    public void markSuccess() {
	outcome = ".success";
    }

    public void markError( jiMessageNode error ) {
	outcome = ".error";
	addMessage( "burnServletErrorMessage", error );
    }

    public jiMessageNode getErrorMessage() {
	if( messages != null )
	    return (jiMessageNode)messages.get( "burnServletErrorMessage" );
	else
	    return null;
    }

    public boolean isError() {
	return ".error".equals( outcome );
    }

    private void addMessage( String name, jiMessageNode message ) {
	if( messages == null )
	    messages = new HashMap();
	// The first message is stored directly; a second replaces it with a list holding both in
	// order, and later ones are appended to that list.
	if( messages.containsKey( name ) ) {
	    // more than one message for the name:
	    // convert to a list of messages.
	    if( messages.get( name ) instanceof List )
		((List)messages.get( name )).add( message );
	    else {
		Object actionMessage = messages.get( name );
		List msgList = new ArrayList();
		msgList.add( actionMessage );
		msgList.add( message );
		messages.put( name, msgList );
	    }
	} else {
	    messages.put( name, message );
	}
    }
}
