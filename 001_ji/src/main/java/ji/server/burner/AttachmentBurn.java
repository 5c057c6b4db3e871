/*
 * Sends a repository document to the client as one multipart attachment. The constructor takes the
 * response writer, the document's content type and its file name, using "document" when the name
 * is empty. storeStream can replace the content type and base name before it hands off to
 * writeBody. writeBody sets the multipart headers and adds a Content-Disposition part, then
 * streams the input through the response.
 */
package ji.server.burner;

import java.io.IOException;
import java.io.InputStream;

import ji.logging.jiLogger;
import ji.net.multipart.MimeTypes;
import ji.net.multipart.Multipart;
import ji.net.multipart.MultipartHeaders;
import ji.net.multipart.MultipartPart;
import ji.net.multipart.MultipartWriter;
import ji.net.multipart.StringPart;
import ji.server.repository.RepositoryDocument;
import ji.server.response.Response;
import ji.streamer.client.ExtendedRequestContext;
import view.util.ConfigStore;
import view.util.StringUtil;

/**
 * The AttachmentBurn class represents the burn in which the data is written in a multipart
 * message as an attachment.
 */

public class AttachmentBurn extends ClientBurnResourceStore {
    Response response;
    String contentType;
    String baseName;

    public AttachmentBurn( ExtendedRequestContext client, RepositoryDocument meta, ConfigStore preferences, jiLogger logger ) {
	super( client, logger );
	response = client.getResponseWriter();
	contentType = meta.getContentType();
	baseName = meta.getFileName();
	// An empty file name falls back to "document", so the attachment filename still has a base
	// before the extension is appended.
	if( StringUtil.isEmptyString( baseName ) )
	    baseName = "document";
    }

    public boolean writeBody( InputStream in, long size, String mimeType ) throws IOException {
	Multipart multipart = new MultipartWriter( logger );

	// The defaulted MIME type only picks the filename extension; the Content-Type header comes
	// from the contentType field instead.
	if( StringUtil.isEmptyString( mimeType ) )
	    mimeType = "application/octet-stream";
	MultipartHeaders.setHeader( multipart, "Content-Type", contentType );
	MultipartHeaders.setHeader( multipart, "Content-Transfer-Encoding", "binary" );

	MultipartPart part = new StringPart( "Content-Disposition", "attachment" );
	multipart.addPart( part );
	// For example, base name "scan" gives "scan." followed by whatever extension MimeTypes maps
	// the MIME type to.
	part.setParameter( "filename", baseName + "." + MimeTypes.getExtension( mimeType ) );
	part.setParameter( "size", Long.toString( size ) );
	response.writePart( multipart, in );
	return true;	
    }

    public boolean isRemote() {
	return false;
    }

    public boolean storeStream( String name, InputStream data, long size, String mimeType )
	throws IllegalStateException, IOException {
	// Replaces the type from the document metadata, so the Content-Type header follows the stored
	// stream; a null name keeps the current base name.
	contentType = mimeType;
	if( name != null )
	    baseName = name;
	return writeBody( data, size, mimeType );
    }

    public boolean isTransient() {
	return true;
    }
}
