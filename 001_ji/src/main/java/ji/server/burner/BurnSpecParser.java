package ji.server.burner;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import ji.annotate.api.AnnotationSet;
import ji.document.DocumentModel;
import ji.parser.xml.XmlContentHandler;
import ji.parser.xml.XmlParser;
import view.util.BoolParser;
import ji.v1event.EventSink;
import startji.util.StringUtils;

/**
 * The BurnSpecParser parses xml and burn spec documents to re-construct the
 * annotation set that can be used by annotation server objects.
 */

public class BurnSpecParser {
    private int pageNumber;
    private Hashtable crcCache = null;
    private DocumentModel document;
    private EventSink annotationSource;

    /**
     * Create a BurnSpecParser.
     * @param document The document model corresponding to the annotation metadata
     * being parsed.
     * @param annotationSource This object is passed to the document model when the
     * annotation set is created.
     */

    public BurnSpecParser( DocumentModel document, EventSink annotationSource ) {
	this.document = document;
	this.annotationSource = annotationSource;
    }

    /**
     * Parse a burn specification document.  Only annotations for a specified page
     * number (or all pages, if the page number is -1) will be added to the annotation set.
     * @param pageNumber Content of annotations for the specified page will be
     * parsed.
     * @param input The burn spec document content, or an Xml document of a document
     * model that embeds burn-spec metadata
     */

    public AnnotationSet parseAnnotations( int pageNumber, String input )
	throws Exception {
	if ( input == null )
	    return null;

	// SpecHandler reads this field, and -1 selects every page. crcCache is never cleared, so a
	// checksum cached by an earlier call still wins for the same page.
	this.pageNumber = pageNumber;
	SpecHandler handler = new SpecHandler();
	// getBytes() and InputStreamReader both use the platform default charset, so only characters
	// that charset can encode come through intact.
	XmlParser.parse( handler, new InputStreamReader( new ByteArrayInputStream( input.getBytes() ) ) );
	String[] lines = handler.getLines();
	return document.createAnnotations( lines, pageNumber, annotationSource );
    }

    /**
     * Look up a cached CRC checksum for a specific page.  Checksums are read from the
     * 'page' and 'annotation' elements when parsing the document.
     * @param pageNumber the page whose CRC checksum is to be retrieved.
     * @return the checksum associated with the page, or 0 if one hasn't been parsed.
     */

    public long getCrc( long pageNumber ) {
	// Returned when no parse has cached a checksum for the page.
	final long nullChecksum = 0;

	if( crcCache != null ) {
	    // Keys are stored as Long values widened from int page numbers, and Long equality compares
	    // values, so page 3 matches new Long(3).
	    Long result = (Long)crcCache.get( new Long( pageNumber ) );
	    if( result != null )
		return result.longValue();
	}
	return nullChecksum;
    }

    private class SpecHandler implements XmlContentHandler {
	private ArrayList annotationLists;
	private boolean legacyVersion = false;

	public SpecHandler() {
	    annotationLists = new ArrayList();
	}

	public void startElement( String name, Hashtable attribs ) throws Exception {

	    if( name.equals( "burnspec" ) ) {
		String version = (String)attribs.get( "version" );
		// Documents older than version 1.2 are marked legacy so that getLines reverses their
		// annotation order.
		if( StringUtils.compareVersion( version, new int[] { 1, 2 } ) < 0 )
		    legacyVersion = true;
	    }
	    if( name.equalsIgnoreCase( "page" ) ) {
		try {
		    // A page element with a missing or non-numeric number throws NumberFormatException and
		    // is skipped without caching anything.
		    int pn = Integer.parseInt( (String)attribs.get( "number" ) );
		    if( pn == pageNumber || pageNumber == -1 ) {
			cacheChecksum( attribs, pn );
		    }
		} catch( NumberFormatException nfe ) {
		}
	    }
	    if( name.equalsIgnoreCase( "annotation" ) ){
		ArrayList lineList = new ArrayList();
		// 0 is passed as the default page for annotations whose page attribute cannot be read.
		int pn = BoolParser.parseInt( (String)attribs.get( "page" ), 0 );
		if( pageNumber == -1 || pn == pageNumber ) {
		    cacheChecksum( attribs, pn );
		    String annotType = (String)attribs.get( "type" );
		    // Each annotation becomes a block: a "[type]" header, one name=value line per
		    // attribute, and a blank separator line. For example: "[text]", "color=red", "".
		    // Attribute order follows Hashtable enumeration, not document order.
		    lineList.add( "[" + annotType + "]" );
		    Enumeration en = attribs.keys();
		    while( en.hasMoreElements() ) {
			String attribName = (String)en.nextElement();
			// The type is already in the header, and the checksum is cached rather than passed on
			// as a property.
			if( !attribName.equals( "type" ) && !attribName.equals( "CRC32checksumFile" ) ) {
			    lineList.add( attribName + "=" + (String)attribs.get( attribName ) );
			}
		    }
		    lineList.add( "" );
		    annotationLists.add( lineList );
		}
	    }
	}

	/**
	 * The first checksum cached for a page is kept, and later annotations on that page don't
	 * replace it. A missing or non-numeric value is ignored. The cache is created only when a
	 * checksum is stored, so getCrc must allow for null.
	 */
	private void cacheChecksum( Hashtable attribs, int pn ) {
	    Long crc = null;
	    if( crcCache != null ) {
		crc = (Long)crcCache.get( new Long( pn ) );
	    }
	    if( crc == null ) {
		try {
		    crc = Long.valueOf( (String)attribs.get( "CRC32checksumFile" ) );
		    if( crc != null ) {
			if( crcCache == null ) {
			    crcCache = new Hashtable();
			}
			crcCache.put( new Long( pn ), crc );
		    }
		} catch( NumberFormatException nfe ) {
		}
	    }
	}

	public void characters(String characters) throws Exception {
	}

	public void startDocument() throws Exception {
	}

	public void endDocument() throws Exception {
	}

	public void endElement( String name ) throws Exception {
	}

	public String[] getLines() {
	    ArrayList allLines = new ArrayList();
	    // Only the order of blocks is reversed. Lines inside each block keep their order.
	    if( legacyVersion ) {
		// versions before 1.2 list the annotations in reverse order.
		for( int i = annotationLists.size() - 1; i >= 0; i-- ) {
		    ArrayList lineList = (ArrayList)annotationLists.get( i );
		    for( int lineNum = 0; lineNum < lineList.size(); lineNum++ ) {
			allLines.add( lineList.get( lineNum ) );
		    }
		}
	    } else {
		for( int i = 0; i < annotationLists.size(); i++ ) {
		    ArrayList lineList = (ArrayList)annotationLists.get( i );
		    for( int lineNum = 0; lineNum < lineList.size(); lineNum++ ) {
			allLines.add( lineList.get( lineNum ) );
		    }
		}
	    }
	    // distill out a line array from the array list.
	    int lineCount = allLines.size();
	    String[] lines = new String[ lineCount ];
	    for( int i = 0; i < lineCount; i++ )
		lines[ i ] = (String)allLines.get( i );
	    return lines;
	}
    }
}
