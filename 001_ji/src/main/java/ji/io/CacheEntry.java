package ji.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * A hold on a cache entry, from FileCache.acquire until release.
 */
public class CacheEntry {

	private final File file;
	private final RandomAccessFile raf;
	private final FileLock lock;

	CacheEntry(File file, RandomAccessFile raf, FileLock lock) {
		this.file = file;
		this.raf = raf;
		this.lock = lock;
	}

	public boolean isHeld() {
		return lock.isValid();
	}

	/** Ends the hold; false when it had ended already. */
	public boolean release() {
		if (!lock.isValid()) {
			return false;
		}
		synchronized (FileCache.HELD) {
			FileCache.HELD.remove(file.getPath());
			file.delete();
			try {
				lock.release();
				raf.close();
			} catch (IOException e) {
				return false;
			}
		}
		return true;
	}
}
