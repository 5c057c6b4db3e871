/*
 * Keeps scheduled burns as files in a directory, one file per external id, stored plain or
 * gzip-compressed, and guards each file with an entry from FileCache. init must be called first.
 * It fixes the base path used for locking and status checks, the source name used in logs, the
 * compression choice and the map of entries this class holds. Loading and saving run through one
 * synchronized routine that reads the stored copy, decides whether to write, takes the entry for a
 * regular sync, writes, and releases the entry. Reads and deletes use the same plain-then-gz
 * lookup.
 */
package ji.server.burner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import ji.io.CacheEntry;
import ji.io.FileCache;
import ji.io.StreamUtils;
import ji.logging.jiLogger;
import ji.parser.xml.tag.jiMessageNode;
import ji.persistence.Persistable;

import startji.logging.jiLogManager;

public class ScheduledBurnStore 
{

	/**
	 * Set by init. Locking and isDue use it, while reads, writes and deletes use the baseDir
	 * passed to each call.
	 */
	private static String		basePath;
	/**
	 * Maps an external id to the CacheEntry this class acquired. It is null until init, so
	 * writeEntry, removeEntry and hasEntry fail before then.
	 */
	private static HashMap	entries;
	private static String     sourceName;
	private static boolean    compressed;

	static void init(File baseDir, String name, boolean compress) 
	{
		basePath   = baseDir.getAbsolutePath();
		entries    = new HashMap();
		sourceName = name;
		compressed = compress;
	}

	/**
	 * Releases every entry held in the map without removing it; does nothing before init.
	 */
	static void closeAll() 
	{
		if (entries != null) {
			for (Iterator i = entries.values().iterator(); i.hasNext(); )
			{
				((CacheEntry) i.next()).release();
			}
		}
	}

	// synchronize a scheduled burn with its stored file
	public static jiScheduledBurn loadBurn(jiScheduledBurn src, File baseDir) throws IOException 
	{        
		return  (jiScheduledBurn) syncBurn(src, baseDir);
	}

	/**
	 * Returns the stored copy when it reads as a jiScheduledBurn, otherwise dest marked failed. An
	 * active stored burn gets a StatusFile built from <id>.status in baseDir. On IOException the
	 * logger, if any, records it, and the burn gets a status message instead.
	 */
	public static jiScheduledBurn restoreBurn(File baseDir, jiScheduledBurn dest, jiLogger logger) 
	{
		File           statusFile = null;
		jiScheduledBurn   newBurn    = dest;
		Persistable    p          = null;

		try 
		{
			p = readBurn(baseDir, dest);
			if (p instanceof jiScheduledBurn) {
				newBurn = (jiScheduledBurn) p;
				if (newBurn.isActive())
				{
					statusFile = new File(baseDir, newBurn.getId() + ".status");
					newBurn.setScheduleStatus(new StatusFile(statusFile, false, newBurn.getBurnPolicyId(), logger));
				}
			}
			else
			{
				newBurn.markFailed();
			}
		} catch (IOException e) {
			if (logger != null)
			{
				logger.log("", e); 
			}

			newBurn.addStatusMessage(new jiMessageNode(1398), 200);
		}
		return newBurn;
	}

	/** Writes the burn to its file in baseDir, whatever the stored copy holds. */
	public static jiScheduledBurn save(jiScheduledBurn burn, File baseDir) throws IOException
	{
		return (jiScheduledBurn) syncBurnEntry(burn, baseDir, false, true);
	}

	/** True when the burn's status file, re-read from the store, says it waits to be burnt (status 2). */
	public static boolean isDue(jiScheduledBurn burn) throws IOException
	{
		// Looks under basePath from init, not a caller's directory; a missing file throws rather
		// than returning false.
		File f = new File(basePath, burn.getId() + ".status");
		if (!f.exists())
		{
			throw new java.io.FileNotFoundException(f.getPath());
		}
		BurnResponse last = new StatusFile(f, false, burn.getBurnPolicyId(), null).getLastEntry();
		// A status file with no last entry counts as not due.
		return last != null && last.getStatus() == 2;
	}

	private static Persistable syncBurn(Persistable dest, File baseDir) throws IOException 
	{
		return syncBurnEntry(dest, baseDir, false, false);
	}

	/**
	 * Static and synchronized, so every sync and save in the process runs one at a time.
	 * updateOnly writes without changing lastModified, and forceSave writes even when the stored
	 * copy is unchanged; neither takes the entry.
	 */
	private static synchronized Persistable syncBurnEntry(Persistable dest, File baseDir, boolean updateOnly, boolean forceSave) throws IOException 
	{
		Persistable       srcBurner   = null;
		OutputStream 	  outStream;

		// A plain sync of a burn whose entry is already held, here or elsewhere, writes nothing
		// and returns dest marked locked.
		if (!forceSave && hasEntry(dest) && (!updateOnly)) 
		{
			dest.markLocked();         
			return dest;
		}

		srcBurner = dest;

		dest.prepare();

		if (!dest.isNew())
		{
			// readBurn may return dest itself, marked missing or failed, when the stored file is
			// absent or unreadable.
			srcBurner = readBurn(baseDir, dest);
		}

		// When none of these is true, the stored file is left alone and dest is returned as it is.
		if (updateOnly || dest.isNew() || srcBurner.isDirty() || forceSave) 
		{
			// only a regular sync needs to take the entry first
			if (!(forceSave || updateOnly || writeEntry(dest)))
			{
				dest.markLocked();      
				return dest;
			}

			try 
			{
				// A regular sync never overwrites a newer stored copy: if dest is older than that
				// copy's timestamp, the stored copy is returned marked unchanged.
				if ((!dest.isNew()) && (!forceSave) && (!updateOnly) && dest.isOlderThan(srcBurner.getTimestamp())) 
				{
					srcBurner.markUnchanged();             
					return srcBurner;
				}

				Date start = new Date();
				if (dest.isNew())
				{
					dest.setCreated(start);                
				}

				try 
				{
					outStream = openEntryOutput(baseDir, dest.getExternalId(), dest.getExternalId());
					try
					{
						dest.write(outStream);
					}
					finally
					{
						outStream.close();
					}
					if (updateOnly) 
					{
						// Keep last modified same
					}
					else 
					{
						dest.setLastModified(new Date());
					}
				} 
				catch (Exception e) 
				{
					// Write failures are not thrown; the caller sees them only through the failed
					// mark on dest.
					dest.markFailed();
					e.printStackTrace();
				}

			} 
			finally 
			{
				// Runs on every path once this block is entered, including the early return above;
				// with no entry held by this class it returns false.
				removeEntry(dest);
			}
		}
		return dest;
	}

	private static Persistable readBurn(File baseDir, Persistable dest) throws IOException 
	{
		InputStream    inStream = null;
		Persistable    result   = null;

		try 
		{
			// Both the id and the log name passed here are the external id.
			inStream  = openEntryStream(baseDir, dest.getExternalId(), dest.getExternalId());
			if (inStream != null) 
			{
				result = dest.read(inStream, null);
				if (result == null)
				{
					result = dest;
					result.markFailed();
				}
			}
			// A null stream means neither the plain nor the .gz file exists, so dest is marked
			// missing.
			if (result == null)
			{
				result = dest;
				result.markMissing();
			}
		} 
		catch (Exception e) 
		{
			if (result == null)
			{
				result = dest;
			}
			result.markFailed();
			e.printStackTrace();
		}
		finally
		{
			if (inStream != null)
			{
				try
				{
					inStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// A stored burn that is active and whose entry is held comes back locked.
		if (result.isActive())
		{
			if (hasEntry(result))
			{
				result.markLocked();
			}
		}

		// Even a failed or missing result is marked not new, so later syncs read the file instead
		// of treating it as a first write.
		result.setNew(false);
		return result;
	}

	public static boolean writeEntry(Persistable burner) throws IOException 
	{ 
		try {
			// Any exception from acquire is logged and reported as false, which callers treat as
			// the burn being locked.
			entries.put(burner.getExternalId(), FileCache.acquire(basePath, burner.getExternalId(), sourceName));
			return true;
		} 
		catch (Exception e)
		{
			jiLogManager.handleException(sourceName, e);
		}
		return false;
	}

	public static boolean removeEntry(Persistable burner) 
	{
		// Returns false when this class holds no entry for the id.
		CacheEntry entry =(CacheEntry) entries.remove(burner.getExternalId());

		if (entry == null)
		{
			return false;
		}

		return entry.release();
	}

	public static boolean hasEntry(Persistable burner) 
	{
		// Uses the entry this class holds when present, otherwise asks FileCache whether it is
		// held elsewhere. Errors are logged and read as not held.
		CacheEntry fileCache = (CacheEntry) entries.get(burner.getExternalId());

		boolean result = false;

		try 
		{
			if (fileCache == null)
			{
				result =  FileCache.isHeld(basePath, burner.getExternalId(), sourceName);
			}
			else 
			{
				result = fileCache.isHeld();
			}
		}
		catch (Exception e) 
		{
			jiLogManager.handleException(sourceName, e);
		}

		return result;
	}

	public static boolean deleteBurn(File baseDir, Persistable burner) 
	{
		File 	  resource;
		File 	  gzResource;
		boolean deleted = false;
		boolean clearCache = false;

		try 
		{
			// The entry is taken before deleting; if it cannot be, the burner is marked locked and
			// false is returned.
			if (writeEntry(burner)) 
			{
				clearCache = true;
				resource = new File(baseDir, burner.getExternalId());
				// Only one file is removed: the plain one if present, otherwise the .gz. With
				// neither present, the burn counts as deleted.
				if (resource.exists()) 
				{
					deleted =  resource.delete();
				}
				else 
				{
					gzResource = new File(baseDir, burner.getExternalId() + ".gz");
					if (gzResource.exists()) 
					{
						deleted = gzResource.delete();
					}
					else
					{
						deleted = true;
					}
				}
			}
			else
			{
				burner.markLocked();
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		finally 
		{
			// The entry is released only when this call took it.
			if (clearCache)
			{
				removeEntry(burner);
			}
		}
		return deleted;
	}

	private static InputStream openEntryStream(File baseDir, String id, String sourceName) throws IOException 
	{
		File 	   resource;
		File 	   gzResource;
		InputStream      inStream = null;

		try 
		{
			resource = new File(baseDir, id);
			// The plain file is chosen over the .gz, as in deleteBurn. Failures are logged and
			// yield null.
			if (resource.exists()) 
			{
				inStream = new FileInputStream(resource);
			}
			else 
			{
				gzResource = new File(baseDir, id + ".gz");
				if (gzResource.exists()) 
				{
					inStream = StreamUtils.decompress(new FileInputStream(gzResource), sourceName);
				}
			}
		} catch (Exception e) 
		{
			jiLogManager.handleException(sourceName, e);
		}

		return inStream;
	}

	private static OutputStream openEntryOutput(File baseDir, String id, String sourceName) throws FileNotFoundException, IOException 
	{
		File 	 resource;
		OutputStream outStream = null;

		resource = new File(baseDir, id);
		// Compressed mode removes the plain file so that later reads, which check it first, find
		// the new .gz.
		if (compressed) {
			if (resource.exists()) 
			{
				resource.delete();
			}
			resource = new File(baseDir, id + ".gz");
			outStream = new GZIPOutputStream(new FileOutputStream(resource, false));
		}
		else 
		{
			// Uncompressed mode truncates the plain file; an older .gz may remain, but reads check
			// the plain file first.
			outStream = new FileOutputStream(resource, false);
		}

		return outStream;
	}
}
