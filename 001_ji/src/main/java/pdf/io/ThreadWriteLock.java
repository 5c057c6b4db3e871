package pdf.io;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The lock that threads writing through one RandomAccessChildProvider hold while they write.
 */
public class ThreadWriteLock extends ReentrantLock
{
	private static final long serialVersionUID = 1L;
}
