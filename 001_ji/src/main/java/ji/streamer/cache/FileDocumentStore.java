/*
 * Lays out and manages one document's cache on disk. Each document gets a directory four hash
 * levels deep under the cache root, holding page, part, thumbnail, main document, index and
 * metadata files plus a resource subdirectory. A static directory is shared by all documents under
 * the root. The constructor picks the directory from the path's hash code, moving to the next hash
 * value until it finds one that is new or whose stored metadata names the same path. The file
 * accessors only build paths and create missing parent directories; they do not create the files.
 * Static helpers scan the root for every stored metadata record and delete directory contents,
 * either everything or only raw and compressed files plus whatever lies under a directory named
 * docstore.
 */
package ji.streamer.cache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ji.io.StreamUtils;
import ji.logging.jiLogger;
import view.util.EnvironmentCheck;

import startji.logging.jiLogManager;

/**
 * On-disk implementation of DocumentCache.
 * 
 */
public class FileDocumentStore extends DocumentCache implements DocumentStore {

  /**
   * directory holding the resources of this document
   */
  public File resourceDir;

  /**
   * Not per document: every store built with the same root shares this directory.
   */
  private File staticDir;

  /**
   * root of local temporary document directory
   */
  public File docDir;

  /**
   * locking object for synchronizing file access
   */
  public final static Object[] mkdirLock = new Object[0];

  /**
   * Part titles for partFileName; null until first needed, and set back to null by deleteFiles.
   */
  private ArrayList pageTitles = null;

  /**
   * Constructor for this cache.
   * 
   * @param path
   *          relative path to document file
   * @param temp
   *          root directory of the cache
   * @param compressed
   *          toggle compression
   * @param logger
   *          logger for messages
   * @param logName
   *          log name used with jiLogManager
   */
  public FileDocumentStore(String path, File temp, boolean compressed, jiLogger logger,
      String logName) {
    super(path, compressed, logger, logName);
    int hash = path.hashCode();
    // Each pass tries one hash value, and hash is raised by one after every pass, so a clash moves
    // the store to the next directory, for example from 1a2b3c4d to 1a2b3c4e.
    while (true) {
      boolean hashClash = false;

      // The hash is written in hex, padded to eight characters and split into four pairs; a hash
      // of 0x1a2b3c4d gives docs/1a/2b/3c/4d under the root.
      String h = EnvironmentCheck.pad(Integer.toHexString(hash), 8,
          '0');
      String h1 = h.substring(0, 2);
      String h2 = h.substring(2, 4);
      String h3 = h.substring(4, 6);
      String h4 = h.substring(6);
      docDir = new File(temp, "docs" + File.separatorChar + h1
          + File.separatorChar + h2 + File.separatorChar + h3
          + File.separatorChar + h4);
      resourceDir = new File(docDir, "resource");
      // static resources are kept in the top-level temp directory
      staticDir = new File(temp, "static");
      boolean reuseDir;
      // The existence check and mkdirs run under one shared lock, so when two stores in this JVM
      // race for the same new directory, only one of them sees it as new.
      synchronized (mkdirLock) {
        reuseDir = docDir.exists();
        if (!reuseDir) {
          docDir.mkdirs();
        }
      }
      // A directory is kept if its metadata names this path, or if it was just created. Metadata
      // for another path, or an existing directory with no metadata, counts as a clash.
      SerializableDocumentMeta meta = loadDocumentInfo(true);
      if (meta != null) {
        if (!meta.getPath().equals(path)) {
          hashClash = true;
        }
      } else if (reuseDir) {
        hashClash = true;
        jiLogManager
            .logText(
                logName,
                "Directory already existed but hasn't had any doc info written yet. Creating a new cache directory for this document in case there's a hash clash going on.");
      }
      hash++;
      if (!hashClash) {
        break;
      }
    } // end while
  }

  /**
   * Load all serialized document info from the document directories below
   * <code>root</code>.
   * 
   * @return a list of <code>SerializableDocumentMeta</code> objects read from
   *         the META-DATA files.
   */
  public static List loadAllDocumentMeta(File root, String logName)
      throws IOException, Exception {
    List metaList = new ArrayList();
    File docRoot = new File(root, "docs");
    // the document directories sit four hash levels below docs (docs/hh/hh/hh/hh)
    List dirs = new ArrayList(Collections.singletonList(docRoot));
    // Walks exactly four directory levels and drops anything that is not a directory. listFiles
    // returning null, as for a missing docs folder, adds nothing, so an absent root yields an
    // empty list.
    for (int level = 0; level < 4; level++) {
      List next = new ArrayList();
      for (Iterator it = dirs.iterator(); it.hasNext();) {
        File[] sub = ((File) it.next()).listFiles();
        for (int i = 0; sub != null && i < sub.length; i++) {
          if (sub[i].isDirectory()) next.add(sub[i]);
        }
      }
      dirs = next;
    }
    for (Iterator it = dirs.iterator(); it.hasNext();) {
      File dir = (File) it.next();
      // Directories without a META-DATA file are skipped, and records that readDocumentInfo
      // returns as null are left out.
      if (docDirFilter.accept(dir)) {
        File metaFile = new File(dir, "META-DATA");
        SerializableDocumentMeta meta = readDocumentInfo(
            metaFile, logName);
        if (meta != null) {
          metaList.add(meta);
        }
      }
    }
    return metaList;
  }

  /**
   * accepts document directories that contain a META-DATA file
   */
  static final FileFilter docDirFilter = new FileFilter() {
    public boolean accept(File file) {
      // A null argument or a plain file is rejected, as well as a directory lacking META-DATA.
      if (file != null && file.isDirectory()
          && new File(file, "META-DATA").exists()) {
        return true;
      } else {
        return false;
      }
    }
  };

  @Override
  public File pageResourceFile(String relativeResourcePath) throws IOException {
    File file = null;
    // Null or empty paths give null, not an exception.
    if (isBlank(relativeResourcePath)) {
      return null;
    }

    // The .raw suffix depends on the inherited encrypted flag, so fonts/f1 becomes
    // resource/fonts/f1.raw when encrypted and resource/fonts/f1 otherwise.
    file = new File(resourceDir, relativeResourcePath + (encrypted ? ".raw" : ""));
    if (!file.getParentFile().exists()) {
      if (!file.getParentFile().mkdirs()) {
        // check one more time for existence (since maybe another thread created
        // it in the meantime)
        if (!file.getParentFile().exists()) {
          throw new IOException("Couldn't create doc resource tempdir");
        }
      }
    }

    return file;
  }

  @Override
  public File staticResourceFile(String relativeResourcePath)
      throws IOException {
    // Unlike pageResourceFile, every failure here, a failed mkdirs included, is caught and turned
    // into a null result.
    try {
      if (isBlank(relativeResourcePath)) {
        return null;
      }
      // Always gets .raw, whatever the encrypted flag says.
      File file = new File(staticDir, relativeResourcePath + ".raw");
      if (!file.getParentFile().exists()) {
        if (!file.getParentFile().mkdirs()) {
          throw new IOException(
              "couldn't create static resource tempdir for document resource");
        }
      }
      return file;
    } catch (Exception e) {

    }
    return null;
  }

  @Override
  public boolean deleteFiles() {
    boolean result = true;
    // resourceDir lies inside docDir, so it is removed first. &= does not short-circuit, so docDir
    // is still attempted when the first delete fails, and the result is true only if both succeed.
    result &= deleteDirectory(resourceDir);
    result &= deleteDirectory(docDir);
    // Dropping the titles makes the next partFileName call read them again.
    if (pageTitles != null) {
      pageTitles.clear();
    }
    pageTitles = null;
    return result;
  }

  @Override
  public File pageFile(int page) throws IOException {
    return getOrCreatePageFile(page, false);
  }

  @Override
  public File getOrCreatePageFile(int page, boolean compressed) throws IOException {
    // Page numbers start at 1; 0 or below gives null.
    if (page < 1) {
      return null;
    }
    // For page 3 this is page3.raw, or page3.raw.gz when compressed.
    String filename = compressed ? "page" + page + ".raw.gz" : "page" + page
        + ".raw";
    File file;
    file = new File(docDir, filename);
    // Only the parent directory is made; the file itself may not exist yet.
    if (!file.getParentFile().exists()) {
      if (!file.getParentFile().mkdirs()) {
        throw new IOException(
            "couldn't create static resource tempdir for document page");
      }
    }
    return file;
  }

  @Override
  public File partFile(int part) throws IOException {
    // Parts start at 0, unlike pages.
    if (part < 0) {
      return null;
    }
    // Fixed to false, so part 2 is always part2.raw.
    final boolean compressed = false;
    String filename = compressed ? "part" + part + ".raw.gz" : "part" + part
        + ".raw";
    File file;
    file = new File(docDir, filename);
    if (!file.getParentFile().exists()) {
      if (!file.getParentFile().mkdirs()) {
        throw new IOException("couldn't create tempdir for document part");
      }
    }
    return file;
  }

  @Override
  public String partFileName(int part) throws IOException {
    // Titles are read from the metadata stream once and kept until deleteFiles. The first line is
    // skipped, and each later line gives the text after its first comma, or an empty title if it
    // has none. For example, the lines hdr, 1,Intro and 2 give part 0 "Intro" and part 1 "".
    if (hasFirstPart()) {
      if (pageTitles == null) {
        String line;
        BufferedReader br = new BufferedReader(new InputStreamReader(
            getDocumentInputStream()));
        try {
          br.readLine();
          line = null;
          pageTitles = new ArrayList();
          while ((line = br.readLine()) != null) {
            int sepIndex = line.indexOf(',');
            if (sepIndex > -1) {
              String pageNum = line.substring(0, sepIndex);
              String pageTitle = line.substring(sepIndex + 1);
              pageTitles.add(pageTitle);
            } else {
              pageTitles.add("");
            }
          }
        } finally {
          StreamUtils.closeQuietly(br);
        }
      }
      // An index at or beyond the number of title lines gives null, as does a document for which
      // hasFirstPart is false.
      if (pageTitles != null && pageTitles.size() > part) {
        return (String) pageTitles.get(part);
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  @Override
  public File thumbFile(int page, int size) throws IOException {
    // Page numbers below 1 give null.
    if (page < 1) {
      return null;
    }
    String filename = null;
    String type = "pageThumb";
    // Sizes above 20 put the size in the name, so page 5 at size 100 is pageThumb_100_5.raw, while
    // any size of 20 or less gives pageThumb5.raw.
    if (size > 20) {
      filename = type + "_" + size + "_" + page + ".raw";
    } else {
      filename = type + page + ".raw";
    }
    File file;
    file = new File(docDir, filename);
    if (!file.getParentFile().exists()) {
      if (!file.getParentFile().mkdirs()) {
        throw new IOException(
            "couldn't create static resource tempdir for thumbnail");
      }
    }
    return file;
  }

  @Override
  public File getDocumentFile() throws IOException {
    File file;
    // The cached document sits as maindoc directly in docDir, beside the page and thumbnail files.
    file = new File(docDir, "maindoc");
    if (!file.getParentFile().exists()) {
      if (!file.getParentFile().mkdirs()) {
        throw new IOException(
            "couldn't create static resource tempdir for main document");
      }
    }
    return file;
  }

  @Override
  public File getIndexFile() throws IOException {
    File file;
    file = new File(docDir, "maindocxf");
    if (!file.getParentFile().exists()) {
      if (!file.getParentFile().mkdirs()) {
        throw new IOException(
            "couldn't create static resource tempdir for main document");
      }
    }
    return file;
  }

  
  @Override
  public File getRootFile() throws IOException {
	  // Returns docDir without creating it; the constructor makes it when it did not exist.
	  return docDir;
  }
  
	@Override
	public File getMetaDataFile() throws IOException {
		File file;
		// docDirFilter and loadAllDocumentMeta look for this name, so the startup scan finds a
		// directory only once this file exists.
		file = new File(docDir, "META-DATA");
		if (!file.getParentFile().exists()) {
			if (!file.getParentFile().mkdirs()) {
				throw new IOException(
						"couldn't create static resource tempdir for meta data");
			}
		}
		return file;
	}

private boolean isBlank(String resource) {
    // Only null and the empty string count as blank; a path of spaces is kept.
    if (resource == null || resource.length() == 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Removes raw files from a doc storage directory.
   * 
   * @param dir
   *          directory to clean
   * @return a message containing errors as would be encountered while deleting
   *         the docstore
   */
  public static String cleanDirectory(File dir) {
    // Returns null both when the directory is absent and when nothing failed. Selective mode
    // removes only raw or gz files and the contents of static and docstore directories.
    if (dir != null && dir.exists()) {
      return purgeDirectory(dir, false);
    } else {
      return null;
    }
  }

  public boolean deleteDirectory(File dir) {
    if (dir != null && dir.exists()) {
      // Contents are purged fully first because File.delete removes only empty directories. Purge
      // errors are only traced, the result reflects the final delete alone, and a missing
      // directory counts as success.
      String msg = purgeDirectory(dir, true);
      if (msg != null) {
        logTrace("Unable to remove directory " + dir);
        logTrace(msg);
      }
      return dir.delete();
    } else {
      return true;
    }
  }

  /**
   * Removes raw files from a doc store directory
   * 
   * @note this method is recursive!
   * @param dir
   *          directory to purge
   * @param purgeAll
   *          delete every child, not only raw files
   * @return a message describing the errors, if any, encountered by deleting
   *         the contents of about and including this directory, recursively.
   *         NULL mean no errors.
   */
  private static String purgeDirectory(File dir, boolean purgeAll) {
    File docDirRoot = dir;
    File[] children = null;
    String msg = null;
    String childMsg = null;
    // A missing path or a plain file is left alone and gives null.
    if (docDirRoot.exists() && docDirRoot.isDirectory()) {
      children = docDirRoot.listFiles();
      for (int i = 0; i < children.length; i++) {
        File nextChild = children[i];
        // A directory named docstore is always emptied and removed; in full mode every
        // subdirectory is.
        if (nextChild.getName().equals("docstore") 
            && nextChild.isDirectory() || purgeAll && nextChild.isDirectory()) {
          childMsg = purgeDirectory(nextChild.getAbsoluteFile(), true);
          msg = appendMessage(msg, childMsg);
          if (!nextChild.delete()) {
            msg = appendMessage(msg, "Could not delete docstore directory "
                + nextChild.getAbsolutePath());
          }
        } else if (nextChild.isDirectory()) {
          // In selective mode any other subdirectory is removed only if some ancestor of its
          // canonical path is named docstore.
          boolean isChildOfDocstore = false;
          try {
            File parent = nextChild.getCanonicalFile();
            while ((parent = parent.getParentFile()) != null) {
              if (parent.getName().equals("docstore")) {
                isChildOfDocstore = true;
                break;
              }
            }
            if (isChildOfDocstore) {
              childMsg = purgeDirectory(nextChild.getAbsoluteFile(), true);
              msg = appendMessage(msg, childMsg);
              if (!nextChild.delete()) {
                msg = appendMessage(msg, "Could not delete directory "
                    + nextChild.getAbsolutePath());
              }
            }
          } catch (IOException e) {
            msg = appendMessage(msg, "Error deleting directory "
                + nextChild.getAbsolutePath() + ": " + e.toString());
            // A canonicalization failure ends the scan at once, leaving the remaining children
            // untouched.
            return msg;
          }
        }
        if (nextChild.exists()) {
          // A static directory is emptied and removed in either mode.
          if (nextChild.getName().equals("static") && nextChild.isDirectory()) {
            childMsg = purgeDirectory(nextChild, true);
            if (childMsg != null) {
              msg = appendMessage(msg, childMsg);
            }
            if (!nextChild.delete()) {
              msg = appendMessage(msg, "Could not delete static direectory "
                  + nextChild.getAbsolutePath());
            }
          }
        }
        if (nextChild.exists()) {
          // In full mode whatever is left is deleted, and the message says whether it was a file
          // or a directory.
          if (purgeAll) {
            if (!nextChild.delete()) {
              if (nextChild.isDirectory()) {
                msg = appendMessage(msg, "Could not force delete directory "
                    + nextChild.getAbsolutePath());
              } else {
                msg = appendMessage(msg, "Could not force delete file "
                    + nextChild.getAbsolutePath());
              }
            }
          } else {
            boolean isRawFile = false;
            // Files whose extension reads raw or gz in any case are deleted. For example,
            // page1.raw and page1.raw.gz go, while notes.txt stays unless it sits below a docstore
            // directory.
            String ext = fileExtension(children[i].getAbsolutePath());
            if (ext != null
                && (ext.equalsIgnoreCase("raw") || ext
                    .equalsIgnoreCase("gz"))) {
              if (nextChild.delete()) {
                isRawFile = true;
              }
            }
            try {
              if (!isRawFile && nextChild.exists()
                  && hasAncestorDir(children[i], "docstore")) {
                // children are deleted if they lie inside a doc store
                if (!nextChild.delete()) {
                  msg = appendMessage(msg,
                      "Could not delete valid child in docstore "
                          + nextChild.getAbsolutePath());
                }
              }
            } catch (IOException e) {
              msg = appendMessage(msg, "Error deleting "
                  + nextChild.getAbsolutePath() + ": " + e.toString());
            }
          }
        }
      } // for children
    }
    return msg;
  }

  private static final String appendMessage(String msg, String newMsg) {
    // Messages are joined with newlines, and a null addition leaves msg unchanged: null plus "a"
    // gives "a", then "a" plus "b" gives "a\nb".
    if (newMsg == null) {
      return msg;
    } else {
      if (msg == null) {
        msg = "";
      } else {
        msg += "\n";
      }
      msg += newMsg;
      return msg;
    }
  }

  private static boolean hasAncestorDir(File resource, String dirName)
      throws IOException {
    boolean hasAncestor = false;
    File parent = resource.getCanonicalFile();
    // The walk starts at the parent, so the resource's own name is never tested; getCanonicalFile
    // may throw IOException, which callers catch.
    while ((parent = parent.getParentFile()) != null) {
      if (parent.getName().equals(dirName)) {
        hasAncestor = true;
        break;
      }
    }
    return hasAncestor;
  }

  private static final String fileExtension(String name) {
    String result = null;
    // Collects the characters after the last dot by scanning backward. With no dot the whole
    // string is collected, and a name ending in a dot leaves null.
    for (int i = name.length() - 1; i >= 0; --i) {
      if (name.charAt(i) == '.') {
        break;
      } else {
        if (result != null) {
          result = name.charAt(i) + result;
        } else {
          result = new Character(name.charAt(i)).toString();
        }
      }
    }
    // now check result: keep the leading run of letters, digits, '-' and '_'
    if (result != null) {
      char[] cs = result.toCharArray();
      // The first character is kept unchecked and the scan stops at the first other character, so
      // "raw~1" gives "raw".
      String checked = cs[0] + "";
      for (int i = 1; i < cs.length; ++i) {
        if (cs[i] >= 'a' && cs[i] <= 'z') {
          checked += cs[i];
        } else if (cs[i] >= 'A' && cs[i] <= 'Z') {
          checked += cs[i];
        } else if (cs[i] >= '0' && cs[i] <= '9') {
          checked += cs[i];
        } else if (cs[i] == '-' || cs[i] == '_') {
          checked += cs[i];
        } else {
          return checked;
        }
      }
      return checked;
    }
    return result;
  }

}
