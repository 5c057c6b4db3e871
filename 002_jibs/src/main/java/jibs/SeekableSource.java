/*
 * Random-access byte source with one movable pointer, implemented over a byte array, a file or a
 * window of another source; isInMemory lets readers choose between interleaved seeks and one
 * sequential pass.
 */
package jibs;

import java.io.IOException;

public interface SeekableSource
{
    public int read(byte[] buf) throws IOException;

    public void seek(long offset) throws IOException;

    public void close() throws IOException;

    public long getFilePointer() throws IOException;

    public long length() throws IOException;

    public int read() throws IOException;

    public boolean isInMemory();

    public int read(byte[] buff, int offset, int len) throws IOException;

    public void write(byte[] buff, int offset, int len) throws IOException;
}
