package pdf.splitter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Where split-out page resources are stored: a resource is written once under its name and then
 * reused.
 */
public interface ResourceWriter
{
	boolean pageResourceNeedsWriting(String name) throws IOException;

	OutputStream getPageResourceOutputStream(String name) throws IOException;

	void finishedWritingPageResource(String name) throws IOException;
}
