package ji.server.tar;

import java.io.IOException;

/** A reader of an archive laid out in fixed-size records. */
public interface ArchiveReader
{
	int getRecordSize();

	void close() throws IOException;
}
