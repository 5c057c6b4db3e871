package pdf.io;

import java.io.IOException;

import org.apache.pdfbox.io.RandomAccess;

/**
 * A store made by a RandomAccessChildProvider; delete closes it and removes its backing file.
 */
public interface RandomAccessChild extends RandomAccess
{
	void delete() throws IOException;
}
