/*
 * Holds one entity's state in a batch burn log: a quoted status code ("R" retrying, "F" failed,
 * "I" ignored, "S" success), an attempt count and a document title. An entry is either parsed from
 * a stored log value or built from a result code. applyEvent updates it on each new result, and
 * format writes it back as key={status=...,burnAttempts=n,time="...",documenttitle="..."}. The
 * status strings keep their quotes, so reading and writing use the same form.
 */
package ji.server.burner;

import java.text.DateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Burn log entry for batch burns
 */

public class BurnLogEntry {
    private String burnKey;
    private String documentTitle;
    private String statusCode;
    private int attempts;

    /**
     * read from file
     */
    public BurnLogEntry( String aBurnKey, String logRecord ) {
	burnKey = aBurnKey;

	// Splits the stored value on braces and commas, so {status="R",burnAttempts=2,...} yields
	// tokens such as status="R" and burnAttempts=2; a token without '=' rejects the whole record.
	StringTokenizer toks = new StringTokenizer( logRecord, "{}," );
	while( toks.hasMoreTokens() ) {
	    String token = toks.nextToken();
	    int eqIndex = token.indexOf( '=' );
	    if( eqIndex == -1 ) 
		throw new IllegalArgumentException( "Invalid log data:  " + logRecord );
	    String tokName = token.substring( 0, eqIndex );
	    String tokValue = token.substring( eqIndex + 1 );
	    if( "status".equals( tokName ) ) {
		this.statusCode = tokValue;
		// A success record stops parsing at its status; since format writes status before
		// burnAttempts, attempts stays 0 for such an entry and the title is never read.
		if ( "\"S\"".equals( statusCode ) )
		    break;
	    } else if( "burnAttempts".equals( tokName ) ) {
		attempts = Integer.parseInt( tokValue );
		// time and documenttitle follow and may hold delimiters, so they are not tokenized.
		if ( statusCode != null )
		    break;
	    }
	}
    }

    /**
     *@param resultCode 1 for failed, 2 for ignored, 3 for success.
     */
    public BurnLogEntry( int resultCode, String aBurnKey, String label, int maxBurnAttempts ) {
	this.burnKey = aBurnKey;
	documentTitle = label;
	this.attempts = 0;
	// Counting starts at zero, so a first failure leaves attempts at 1.
	applyEvent( resultCode, true, maxBurnAttempts );
    }

    public boolean isRetrying() {
	return "\"R\"".equals( statusCode );
    }

    public boolean isSuccess() {
	return "\"S\"".equals( statusCode );
    }

    public void update( int resultCode, String label, int maxBurnAttempts ) {
	applyEvent( resultCode, true, maxBurnAttempts );
	// preserve last label
	documentTitle = label;
    }

    /**
     * A failure increments attempts and stays "R" until attempts reaches the maximum: with a
     * maximum of 3, three failures give R, R, then F. Codes other than 1 to 3 change nothing.
     */
    private void applyEvent( int resultCode, boolean countAttempts, int maxBurnAttempts ) {
	switch( resultCode ) {
	case 1:
	    if ( !countAttempts )
		statusCode = "\"F\"";
	    else {
		attempts++;
		if( attempts < maxBurnAttempts )
		    statusCode = "\"R\"";
		else
		    statusCode = "\"F\"";
	    }
	    break;
	case 2:
	    statusCode = "\"I\"";
	    break;
	case 3:
	    statusCode = "\"S\"";
	    if( countAttempts )
		attempts++;
	    break;
	}
    }

    public String format( DateFormat dateFormat ) {
	// The time written is the moment of formatting, not when the result was recorded.
	StringBuffer buf = new StringBuffer( burnKey );
	buf.append( "={" )
	   .append( "status=" ).append( statusCode ).append( "," )
	   .append( "burnAttempts=" ).append( attempts ).append( "," )
	   .append( "time=\"" ).append( dateFormat.format( new Date() ) ).append( "\"," )
	   .append( "documenttitle=\"" ).append( documentTitle ).append( "\"" )
	   .append( "}" );
	return buf.toString();
    }

    public String toString() {
	return format( jiBurnScheduleConstants.DEFAULT_DATE_FORMAT );
    }
}
