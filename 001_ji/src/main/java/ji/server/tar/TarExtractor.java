/*
 * Unpacks a tar stream, which may be gzip-compressed, into a destination folder, reading entries
 * and their data through a TarBuffer. Entries other than symbolic links are written as they
 * arrive, each checked to stay inside the destination. A symbolic link is created at once if its
 * target has already been extracted; otherwise it is deferred. When the stream ends, deferred
 * links are retried in rounds until each one is created or dropped, or until a round makes no
 * progress, which makes extract return false. The static extract opens a file, runs one extractor,
 * closes it, and logs any failure as a false result.
 */
package ji.server.tar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import ji.io.DataSource;

import startji.logging.jiLogManager;

public class TarExtractor {
	protected byte[]        recordBuffer;
	protected boolean       verbose;
	protected boolean       listenerEnabled;
	/**
	 * When true, extractEntry skips files that already exist on disk.
	 */
	protected boolean       keepExisting;
	protected int           entryCount;
	protected String        currentName;
	protected int           blockCount;
	protected String        linkName;
	protected TarBuffer     buffer;
	/**
	 * In this class it is consulted only by getRecordSize and close, and only when buffer is null.
	 */
	protected ArchiveReader fallbackBuffer;
	protected TarListener   listener;

	protected String pendingName;
	protected String pendingPath;

	protected Object context;
	protected String logName;
	
	public TarExtractor(InputStream inStream, Object context, String logname) {
	    // 10 * 1024 gives 10240-byte blocks of 512-byte records, that is 20 records per block.
	    this(inStream, 10 * 1024, context, logname);
	}

	public TarExtractor(InputStream inStream, int blockSize, Object context, String logname) {
	    this(inStream, blockSize, 512, context, logname);
	}

	public TarExtractor(InputStream inStream, int blockSize, int recordSize, Object context, String logname) {
	    this.buffer = new TarBuffer(inStream, blockSize, recordSize, context, logname);
	    // resetState must run after buffer is set, because it sizes recordBuffer from buffer's
	    // record size.
	    this.resetState(recordSize);
	    this.context = context;
	    this.logName = logname;
	}

	private void resetState(int recsize) {
	    this.pendingName = null;
	    this.pendingPath = null;

	    this.entryCount = 0;
	    this.currentName = "";
	    this.blockCount = 0;
	    this.linkName = "";
	    // All options start off; these flags and the listener are protected fields that a subclass
	    // can set.
	    this.verbose = false;
	    this.listenerEnabled = false;
	    this.keepExisting = false;
	    this.listener = null;

	    this.recordBuffer = new byte[this.getRecordSize()];
	}

	public int getRecordSize() {
	    if (this.buffer != null) {
	        return this.buffer.getRecordSize();
	    } else if (this.fallbackBuffer != null) {
	        return this.fallbackBuffer.getRecordSize();
	    }
	    // 512 is the fallback record size when neither reader exists.
	    return 512;
	}
	
    /**
     * Only one reader is closed, and buffer takes precedence.
     */
    public void close() throws IOException {
        if (this.buffer != null) {
            this.buffer.close();
        } else if (this.fallbackBuffer != null) {
            this.fallbackBuffer.close();
        }
    }

    /** Extracts the archive file into the directory; false when it can't be read or written. */
    public static boolean extract(String archivePath, String destDir, boolean gzip, Object context, String logname) {
        try {
            InputStream in = new java.io.FileInputStream(archivePath);
            TarExtractor extractor;
            try {
                // If the gzip header can't be read, the GZIPInputStream constructor throws; the
                // raw file stream is closed before rethrowing because no extractor owns it yet.
                extractor = new TarExtractor(gzip ? new java.util.zip.GZIPInputStream(in) : in, context, logname);
            } catch (IOException e) {
                in.close();
                throw e;
            }
            try {
                return extractor.extract(new File(destDir));
            } finally {
                // The extractor is closed whatever extract returns or throws.
                extractor.close();
            }
        } catch (Exception e) {
            // Any exception, such as an entry that would land outside destDir, is logged and
            // reported as false.
            jiLogManager.handleException(logname, e);
            return false;
        }
    }

    /**
     * Returns true when every entry and link was handled, and false when some links could never be
     * created; I/O errors and entries outside destDir propagate as exceptions.
     */
    public boolean extract(File destDir) throws Exception {
        // Keys in both tables are entry names normalized through File.getPath, the same form
        // resolveLinkPath returns, so link targets can be looked up directly.
        Hashtable<String, TarEntry> deferredSymlinks = new Hashtable<String, TarEntry>();
        Hashtable<String, TarEntry> extractedEntries = new Hashtable<String, TarEntry>();

        while (true) {
            TarEntry entry = this.buffer.getNextEntry();
            if (entry == null) {
                if (this.verbose) {
                    jiLogManager.logText(logName, "READ EOF RECORD");
                }
                break;
            }
            String name = entry.getName();
            // Create File objects only to normalize UNIX names to Windows ones
            name = (new File(name)).getPath();

            if (entry.isSymbolicLink()) {
                // Only the link's own location is checked here; resolveLinkPath refuses targets
                // that contain "..".
                checkInside(destDir, new File(destDir, name), entry);
                String linktarget = resolveLinkPath(entry);
                // A link is made at once only if its target was already extracted; a link to a
                // later entry, or to another link, waits.
                boolean resolved = linktarget != null && extractedEntries.containsKey(linktarget);
                if (resolved) {
                    File linkfile = new File(destDir, name);
                    File targetfile = new File(destDir, linktarget);
                    DataSource.createLink(targetfile.getAbsolutePath(), linkfile.getAbsolutePath(), context, logName);
                    extractedEntries.put(name, entry);
                } else {
                    // If we can't resolve the entry, try it later
                    deferredSymlinks.put(name, entry);
                }
            } else {
                this.extractEntry(destDir, entry);
                extractedEntries.put(name, entry);
            }
        }

        // Now try the deferred links
        while (deferredSymlinks.size() > 0) {
            // Try to resolve as many symlinks as possible, then keep trying
            ArrayList<String> extractedLinks = new ArrayList<String>();
            Enumeration<String> linknames = deferredSymlinks.keys();
            while (linknames.hasMoreElements()) {
                String linkname = linknames.nextElement();
                TarEntry entry = deferredSymlinks.get(linkname);
                String linktarget = resolveLinkPath(entry);
                // A target that is itself still deferred waits for a later round: with a→b and
                // b→file, round one creates b and round two creates a.
                if (linktarget == null || deferredSymlinks.containsKey(linktarget)) {
                    // Cannot be resolved yet
                    continue;
                }
                // Dropped links count as progress, so they do not make extract fail.
                if (!extractedEntries.containsKey(linktarget)) {
                    // Target is not in the archive: drop the link
                    extractedLinks.add(linkname);
                    continue;
                }
                File linkfile = new File(destDir, linkname);
                File targetfile = new File(destDir, linktarget);
                DataSource.createLink(targetfile.getAbsolutePath(), linkfile.getAbsolutePath(), context, logName);
                extractedEntries.put(linkname, entry);
                extractedLinks.add(linkname);
            }
            if (extractedLinks.size() == 0) {
                // No progress: the remaining links cannot be resolved
                if (this.verbose) {
                    jiLogManager.logText(logName,"Some symlinks could not be dealt with: ");
                    Enumeration<TarEntry> links = deferredSymlinks.elements();
                    while (links.hasMoreElements()) {
                        TarEntry link = links.nextElement();
                        jiLogManager.logText(logName, link.getName() + " --> " + link.getLinkName());
                    }
                }
                // Cycles such as a→b with b→a end here, because each target stays deferred; files
                // already written are left in place.
                return false;
            }
            // Now go through the entries and remove the ones we extracted
            for (int i = 0; i < extractedLinks.size(); i++) {
                String linkname = extractedLinks.get(i);
                deferredSymlinks.remove(linkname);
            }
        }
        return true;
    }

	/** Refuses an entry whose file would lie outside the destination directory. */
	private static void checkInside(File destDir, File file, TarEntry entry) throws IOException {
	    // Both paths are made absolute and normalized, so "a/../../x" is judged by where it ends
	    // up. Path.startsWith compares whole name elements, so "dest2" is not taken as inside
	    // "dest".
	    if (!file.getAbsoluteFile().toPath().normalize().startsWith(destDir.getAbsoluteFile().toPath().normalize())) {
	        throw new IOException("entry outside destination directory '" + entry.getName() + "'");
	    }
	}

	/**
	 * Returns the target as a path relative to destDir, or null when it holds a ".." element. With
	 * / as separator, link "a/b/l" to "./c/d" gives "a/b/c/d"; a top-level link has no parent, so
	 * its target is used as is.
	 */
	private String resolveLinkPath(TarEntry entry) {
	    String thisdirprefix = "." + File.separatorChar;
	    String parentprefix = ".." + File.separatorChar;
	    String linktarget = entry.getLinkName();
	    // Slashes become the platform separator, so the prefix tests and the later table lookups
	    // all use one form.
	    linktarget = linktarget.replace('/', File.separatorChar);
	    // This catches ".." at the start or after a separator, as in "../x" and "a/../x".
	    if (linktarget.startsWith(parentprefix) || linktarget.indexOf(File.separatorChar + parentprefix) != -1) {
	        if (this.verbose) {
	            jiLogManager.logText(logName, "Cannot process symbolic links with ..: " + linktarget);
	        }
	        return null;
	    } else if (linktarget.startsWith(thisdirprefix)) {
	        // Remove unnecessary . links
	        linktarget = linktarget.substring(thisdirprefix.length());
	    }
	    // The link name is not fully qualified, so it is relative to the
	    // directory containing the link
	    String linkname = entry.getName();
	    File linkfile = new File(linkname);
	    File linkParent = linkfile.getParentFile();
	    File fulltarget = new File(linkParent, linktarget);
	    return fulltarget.getPath();
	}
	
	/**
	 * Writes one entry that is not a link. Directories are created; files get their parent folders
	 * made and their data copied from buffer until buffer.read returns -1. Returns true when the
	 * entry was written and false when an existing file was kept.
	 */
	private boolean extractEntry(File destDir, TarEntry entry) throws IOException {
	    boolean result = false;
	    if (this.listenerEnabled && this.listener != null) {
	        this.listener.report(entry.getName());
	    }

	    String name = entry.getName();
	    name = name.replace('/', File.separatorChar);

	    File destFile = new File(destDir, name);
	    // The check runs before anything is created, so an entry that would escape makes no
	    // folders.
	    checkInside(destDir, destFile, entry);
	    if (entry.isDirectory()) {
	        // Directory entries have to exist
	        if (destFile.exists() || destFile.mkdirs()) {
	            result = true;
	        } else {
	            throw new IOException("error making directory path '" + destFile.getPath() + "'");
	        }
	    } else {
	        // Ensure the parent exists
	        File dirs = new File(destFile.getParent());
	        if (!dirs.exists()) {
	            if (!dirs.mkdirs()) {
	                throw new IOException("error making directory path '" + dirs.getPath() + "'");
	            }
	        }

	        // With keepExisting an existing file is left alone and false is returned; its data is
	        // not read here.
	        if (this.keepExisting && destFile.exists()) {
	            if (this.listenerEnabled && this.listener != null) {
	                this.listener.report("not overwriting " + entry.getName());
	            }
	            return result;
	        }

	        FileOutputStream outputFile = new FileOutputStream(destFile);
	        try {    
	            // The copy buffer holds 32 KB; each read's count decides how much of it is
	            // written.
	            byte[] buffer = new byte[32768];
	            while (true) {
	                int numRead = this.buffer.read(buffer);
	                if (numRead == -1) {
	                    break;
	                }
	                outputFile.write(buffer, 0, numRead);
	            }
	            result = true;
	        } finally {
	            if (outputFile != null) {
	                try {
	                    outputFile.close();
	                } catch (IOException ex) {
                        // Ignored
                    }
                }
	        }
	    }
	    return result;
	}
}
