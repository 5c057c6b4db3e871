package ji.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.HashSet;
import java.util.Set;

/**
 * The cache options of a context, and holds on cache entries: a hold is a lock on the file
 * "id.lock" in the cache directory, seen by every process that shares the directory (and, as closing
 * a second channel on a locked file may drop the lock, known by path within this one).
 */
public class FileCache extends ConfigReader {

	static final Set<String> HELD = new HashSet<String>();

	public FileCache(String context) {
		super(context);
	}

	/** Holds the entry; IOException when it is held already. */
	public static CacheEntry acquire(String dir, String id, String context) throws IOException {
		File f = new File(dir, id + ".lock");
		synchronized (HELD) {
			if (!HELD.contains(f.getPath())) {
				RandomAccessFile raf = new RandomAccessFile(f, "rw");
				FileLock lock;
				try {
					lock = raf.getChannel().tryLock();
				} catch (IOException e) {
					raf.close();
					throw e;
				}
				if (lock != null) {
					HELD.add(f.getPath());
					return new CacheEntry(f, raf, lock);
				}
				raf.close();
			}
		}
		throw new IOException("Cache entry " + id + " is held");
	}

	public static boolean isHeld(String dir, String id, String context) throws IOException {
		File f = new File(dir, id + ".lock");
		if (!f.exists()) {
			return false;
		}
		try {
			CacheEntry e = acquire(dir, id, context);
			e.release();
			return false;
		} catch (IOException e) {
			return true;
		}
	}
}
