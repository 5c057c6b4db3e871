/*
 * Copies an incoming stream into a file under a "burnt" subdirectory of the given base directory,
 * named from the store's id. storeStream gets its target from openOutputStream, which enters the
 * client's document id into the shared activeIds set when no other writer has it. openOutputStream
 * then asks resolveTargetFile for a path that must lie inside the storage directory. Whatever the
 * outcome of the copy, storeStream closes the output and calls removeActive in its finally block.
 */
package ji.server.burner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ji.logging.jiLogger;
import ji.streamer.client.ExtendedRequestContext;

/**
 * Stores a redacted file in the "burnt" directory below the given base directory.
 */
public class BurntDocumentStore	extends ClientBurnResourceStore
{
	private File storageDir;
	
	
	public BurntDocumentStore (ExtendedRequestContext client, File baseDir, jiLogger aLogger)
	{
		super(client, aLogger);
		storageDir = new File (baseDir, "burnt");
	}
	
	
	/**
	 * The name, length and content type arguments are not used; bytes are copied in 100 KB blocks
	 * until read returns -1. Any Throwable, including one caused by a null stream from
	 * openOutputStream, becomes a false result rather than an exception.
	 */
	public synchronized boolean storeStream (String name, InputStream data, long len, String contentType)
	throws java.lang.IllegalStateException, java.io.IOException
	{
		OutputStream theStream = null;
		try {
			theStream = openOutputStream();
			
			int theBlock = 100 * 1024;
			byte[] b = new byte[theBlock];
			int c;
			while ((c = data.read(b)) != -1) 
			{
				theStream.write(b, 0, c);
			}
			data.close();
		}
		catch (Throwable t)
		{
			return false;
		}
		finally
		{
			if (theStream != null)
			{
				try {
					theStream.close();
				} catch (IOException e) {
				}
			}
			removeActive();
		}
		
		return true;
	}
	
	/**
	 * Opens the target FileOutputStream for writing.  Multiple threads
	 * are not allowed to write to the same document at once.
	 * 
	 * @return	null if something goes wrong.
	 */
	private OutputStream openOutputStream()
		throws IOException
	{
		// Stays null, and is returned as null, when resolveTargetFile yields no file or the
		// FileOutputStream constructor throws.
		OutputStream out = null;
		
		//	Serialize all access to this file...
		synchronized (activeIds)
		{
			if (activeIds.contains(super.client.getDocumentId()))
			{
				try {
					activeIds.wait();
					return null;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else
				activeIds.add(super.client.getDocumentId());
		}
		
		File f = resolveTargetFile();
		if (f != null)
		{
			File d = f.getParentFile();
			if (!d.exists())
			{
				if (!d.mkdirs())
					throw new IOException("couldn't create doc resource tempdir");
			}
			
			try {
				out = new FileOutputStream(f);
			} catch (FileNotFoundException e) {
				out = null;
			} catch (Exception e) {
				out = null;
			}
		}
		
		return out;	
	}
	
	
	private File resolveTargetFile()
		throws IOException
	{
		String id = getId();
		File f = new File (storageDir, id);
			
		//	Reject ids that resolve to a location outside the storage directory.
		File canonicalFile = null;
		boolean valid = false;
		try 
		{
			canonicalFile = f.getCanonicalFile();
			File aParentFile = storageDir.getCanonicalFile();
			// Walks the ancestors of the canonical target until one equals the canonical storage
			// directory. Id "a/b" gives burnt/a/b, whose parent chain reaches burnt, so the id is
			// valid. Id "../x" canonicalises to baseDir/x, no ancestor matches, and the walk ends
			// at the root.
			while (true)
			{
				if ((canonicalFile = canonicalFile.getParentFile()) == null)
					break;
				else
				if (canonicalFile.equals(aParentFile))
				{
					valid = true;
					break;
				}
			}
		}
		catch (IOException e)
		{
			throw new FileNotFoundException("Invalid filename specified.");
		}
		
		if (!valid)
		{
			throw new FileNotFoundException("Invalid filename specified.");
		}
		
		
		File d = f.getParentFile();
		if (!d.exists())
		{
			if (!d.mkdirs())
				throw new IOException("couldn't create burnt doc tempdir");
		}
		
		return f;
	}

	
	
	public boolean isTransient()
	{
		return false;
	}
	

	
	public boolean isRemote()
	{
		return false;
	}
}
