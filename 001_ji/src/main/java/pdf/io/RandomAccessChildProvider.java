package pdf.io;

import java.io.IOException;

import org.apache.pdfbox.io.RandomAccess;
import org.apache.pdfbox.io.RandomAccessFileInputStream;

/**
 * A random access store that can hand out child stores (scratch files beside it), a lock shared by its
 * writers, and input streams over a part of it with their own position.
 */
public interface RandomAccessChildProvider extends RandomAccess
{
	long getFilePointer() throws IOException;

	RandomAccessChild createChild() throws IOException;

	ThreadWriteLock getWriteLock() throws IOException;

	RandomAccessFileInputStream createIndependentInputStream(long offset, long length) throws IOException;
}
