package ji.net.multipart;

import java.io.IOException;
import java.io.InputStream;

/**
 * A received part: its headers and content.
 */
public abstract class BodyPart extends PartHeaders {

	/** The content received into a file, or null for a form field. */
	public abstract PartData getData();

	public abstract String getHeaderParameter(String name, String param);

	public abstract InputStream getInputStream() throws IOException;
}
