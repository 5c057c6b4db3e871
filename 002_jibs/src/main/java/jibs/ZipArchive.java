/*
 * Indexes the entries of a ZIP archive held in a file or in memory and opens streams on their
 * contents. open picks a SeekableSource; buildEntryTable then has scanEntries walk the local
 * headers in order, switching to the central directory when a local header lacks sizes and
 * optionally descending into stored entries whose data starts with a local header. The table maps
 * names, or parent!/child paths, to EntryHandle objects that compute an absolute data offset and
 * read through the shared source, inflating deflated data by framing it as gzip. All readers share
 * the source's single pointer, so streams reseek before each read under a lock on the source.
 */
package jibs;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import startji.logging.jiLogManager;

public class ZipArchive
{
  /**
   * Null before open and after close; EntryHandle.openStream reads through it, so handles work
   * only while the archive is open.
   */
  private SeekableSource source = null;
  private String path;
  private boolean nestedEnabled = false;
  /**
   * When true, keys are fullName() paths such as outer.zip!/a.txt, so equal names in different
   * nested archives get distinct keys.
   */
  private boolean fullPathKeys = false;
  /**
   * Null until open loads headers; close clears the table but keeps the object.
   */
  private Hashtable entries;
  private String logName;

  public ZipArchive(String logName)
  {
    this.logName = logName;
  }

	/**
	 * The array length sizes the buffers; an empty or non-gzip array throws from the
	 * GZIPInputStream constructor, which reads the gzip header at once.
	 */
	public final static byte[] gunzip(byte[] compressed, SeekableSource out) throws Exception
  {
		return gunzipStream(new ByteArrayInputStream(compressed), out, compressed.length) ;
	}

	// util
	private final static byte[] gunzipStream(InputStream compressed,SeekableSource out, int inLength) throws Exception
  {
		GZIPInputStream in = new GZIPInputStream(compressed);
		byte[] uncompressed = null;
    int read = 0;

		// With a target source, the inflated bytes are written into it chunk by chunk, and the
		// returned value is a new one-element array rather than the data.
		if (out != null)
    {
			// The chunk is the compressed length capped at 100240, so a 50-byte input uses a
			// 50-byte buffer; the loop still copies output of any size.
			byte[] buffer = new byte[Math.min(inLength, 100240)];
			read = in.read(buffer);
			while (read > 0)
      {
				out.write(buffer, 0, read);
				read = in.read(buffer);
      }
			in.close();
			compressed.close();
      uncompressed = new byte[1];
    }
		else
    {
      // Without a target, all output is gathered in memory; the initial capacity is only a hint
      // and the array grows as needed.
      ByteArrayOutputStream outBAOS = new ByteArrayOutputStream(inLength);
			byte[] buffer = new byte[inLength];
 			read = in.read(buffer);
			while (read > 0)
      {
				outBAOS.write(buffer, 0, read);
				read = in.read(buffer);
      }
			in.close();
			compressed.close();
      uncompressed = outBAOS.toByteArray();
      outBAOS.close();
    }
		return uncompressed;
	}

  /**
   * Reopening closes the previous source first. Lookups find nothing unless loadHeaders is true,
   * because only here is the table built; the nesting and key flags are stored before that, since
   * buildEntryTable reads them.
   */
  public final void open(String path, boolean loadHeaders, boolean loadInMemory,
    boolean enableNested, boolean useFullPathKeys) throws IOException
  {
    if (this.source != null) this.close();
    this.path = path;
    this.nestedEnabled = enableNested;
    this.fullPathKeys = useFullPathKeys;

    this.openSource(loadInMemory);
    if (loadHeaders) this.entries = this.buildEntryTable();
  }

  /**
   * In memory, the whole file is copied into a ByteArraySource sized from File.length(); otherwise
   * a read-only FileSource reads on demand.
   */
  private final void openSource(boolean inMemory) throws IOException
  {
    if (inMemory)
    {
      File f = new File(path);
      byte[] fileBytes = new byte[(int)f.length()];
      InputStream in = new FileInputStream(f);
      try
      {
        in.read(fileBytes);
        source = new ByteArraySource(fileBytes);
      }
      finally
      {
        in.close();
      }
    }
    else source = new FileSource(path, "r");
  }

  /**
   * source is nulled after closing, so later calls only clear the table; an IOException on close
   * is printed, not thrown.
   */
  public final void close()
  {
    if (jiLogManager.isTrace(34))
      jiLogManager.logText(logName, "Closing zip file " + path);

    if (entries != null) entries.clear();
    if (source != null)
    {
      try
      {
        source.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      source = null;
    }
  }

  /**
   * Reads a 4 byte little endian int from the source
   * @param raFile source to read from
   * @return 4 byte integer in an int
   */
  private static int readInt(SeekableSource raFile) throws Exception
  {
    int val = 0;
    byte _4bytes[] = new byte[4];

    // read in the next four bytes
    raFile.read(_4bytes);

    // Bytes combine little-endian: 50 4B 03 04 gives 0x04034b50, the local header signature.
    // Masking each byte with 0xff stops sign extension.
    val = ((_4bytes[3] & 0xff) << 24) | ((_4bytes[2] & 0xff) << 16) |
          ((_4bytes[1] & 0xff) << 8) | (_4bytes[0] & 0xff);

    return val;
  }

  /**
 * Reads the value of a unsigned 2 byte little endian short from the source
 * @param raFile source to read from
 * @return unsigned 2 byte integer in an int
 */
private static int readShort(SeekableSource raFile) throws Exception
{
  int val = 0;
  byte _2bytes[] = new byte[2];

  // read in the next two bytes
  raFile.read(_2bytes);

  // The masks keep the result in 0 to 65535: bytes FF FF give 65535, not -1.
  val = ((_2bytes[1] & 0xff) << 8) | (_2bytes[0] & 0xff);

  return val;
}

  /**
   * Reads a local file header
   * @param raFile source to read from
   * @param parent the parent element if nested
   * @param subArchive whether stored entries are checked for nested archives
   * @return the entry
   */
  private static final ZipEntry readLocalHeader(SeekableSource raFile, ZipEntry parent, boolean subArchive) throws Exception
  {
    // Expects the pointer just past the 4-byte signature; on return the pointer sits at the start
    // of the entry data.
    ZipEntry fh = new ZipEntry();

    fh.parent = parent;
    // Positions come from raFile, so for a RangeSource they count from the parent entry's data
    // start.
    fh.offset = (int)raFile.getFilePointer();
    fh.versionNeeded = readShort(raFile);
    fh.flags = readShort(raFile);
    fh.method = readShort(raFile);
    fh.time = readShort(raFile);
    fh.date = readShort(raFile);
    fh.crc = readInt(raFile);
    fh.compressedSize = readInt(raFile);
    fh.size = readInt(raFile);
    fh.nameLength = readShort(raFile);
    fh.extraLength = readShort(raFile);

    // get the name
    if(fh.nameLength > 0)
    {
      byte nameb[] = new byte[fh.nameLength];
      raFile.read(nameb);
      fh.name = new String(nameb);
    }

    // get the extra data
    if(fh.extraLength > 0)
    {
      fh.extra = new byte[fh.extraLength];
      raFile.read(fh.extra);
    }

    fh.dataOffset = (int)raFile.getFilePointer();
    fh.hasDataDescriptor = false;

    // stored data starting with a local header signature is a nested archive
    if (subArchive && fh.method == 0)
    {
      // 22 bytes is the smallest end record, so a nested archive that holds any entry is larger.
      if (fh.size <= 22) return fh;

      // Peeks at the first four data bytes; a local header signature there sets hasDataDescriptor,
      // which readNested checks before descending.
      int sig = readSignature(raFile);

      if (sig == 0) fh.hasDataDescriptor = true;

      // Rewinding to the data start keeps the caller's skip by compressedSize correct.
      raFile.seek(fh.dataOffset);
    }

    return(fh);
  }

  /**
   * Maps the four ZIP record signatures to codes: 0 local header, 1 data descriptor, 2 central
   * header, 3 end record; any other value gives -1.
   */
  private static final int readSignature(SeekableSource raFile) throws Exception
  {
    int val = readInt(raFile);

    if (val == 0x04034b50) return 0;
    else if (val == 0x08074b50) return 1;
    else if (val == 0x02014b50) return 2;
    else if (val == 0x06054b50) return 3;

    return -1;
  }

  /**
  * Reads a data descriptor
  * @param raFile source to read from
  * @return data descriptor object
  */
  private static final DataDescriptor readDataDescriptor(SeekableSource raFile) throws Exception
  {
    // Reads the 12 bytes after the descriptor signature: CRC, compressed size, size.
    DataDescriptor dd = new DataDescriptor();

    dd.offset = (int) raFile.getFilePointer();
    dd.crc = readInt(raFile);
    dd.compressedSize = readInt(raFile);
    dd.size = readInt(raFile);

    return(dd);
  }

  private static final CentralDirHeader readCentralHeader(SeekableSource raFile) throws Exception
  {
    // Reads a central header after its signature, including the variable name, extra and comment
    // fields, leaving the pointer on the next record; localHeaderOffset locates the entry's local
    // header.
    CentralDirHeader chdr = new CentralDirHeader();

    chdr.versionMadeBy = readShort(raFile);
    chdr.versionNeeded = readShort(raFile);
    chdr.flags = readShort(raFile);
    chdr.method = readShort(raFile);
    chdr.time = readShort(raFile);
    chdr.date = readShort(raFile);
    chdr.crc = readInt(raFile);
    chdr.compressedSize = readInt(raFile);
    chdr.size = readInt(raFile);
    chdr.nameLength = readShort(raFile);
    chdr.extraLength = readShort(raFile);
    chdr.commentLength = readShort(raFile);
    chdr.diskStart = readShort(raFile);
    chdr.internalAttrs = readShort(raFile);
    chdr.externalAttrs = readInt(raFile);
    chdr.localHeaderOffset = readInt(raFile);

    if(chdr.nameLength > 0)
    {
      byte nameb[] = new byte[chdr.nameLength];
      raFile.read(nameb);
      chdr.name = new String(nameb);
    }

    if(chdr.extraLength > 0)
    {
      chdr.extra = new byte[chdr.extraLength];
      raFile.read(chdr.extra);
    }

    if(chdr.commentLength > 0)
    {
      byte commentb[] = new byte[chdr.commentLength];
      raFile.read(commentb);
      chdr.comment = new String(commentb);
    }

    return(chdr);
  }

  private static final EndRecord readEndRecord(SeekableSource raFile) throws Exception
  {
    // Reads the end record after its signature and leaves the pointer after the comment;
    // scanEntries calls it only to step over the record.
    EndRecord er = new EndRecord();

    er.diskNumber = readShort(raFile);
    er.centralDiskNumber = readShort(raFile);
    er.entriesOnDisk = readShort(raFile);
    er.totalEntries = readShort(raFile);
    er.centralDirSize = readInt(raFile);
    er.centralDirOffset = readInt(raFile);
    er.commentLength = readShort(raFile);

    if(er.commentLength > 0)
    {
      byte commentb[] = new byte[er.commentLength];
      raFile.read(commentb);
      er.comment = new String(commentb);
    }

    return(er);
  }

  private static final ZipEntry[] readEntries(SeekableSource source, boolean hasNested)
  {
    // Any exception is printed and gives null, as does a failed central directory read, so callers
    // see null and no error.
    try
    {
      // The scan starts at the source's current pointer, which is 0 right after open.
      Vector entries = scanEntries(source, hasNested, null);
      if (entries == null) return null;
      ZipEntry[] result = new ZipEntry[entries.size()];
      for (int i = 0; i < entries.size(); i++)
      {
        result[i] = (ZipEntry)entries.elementAt(i);
      }
      entries.clear();
      return result;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Walks records from the current pointer up to length(), with parent set for nested scans. Local
   * headers become entries and their data is skipped; descriptor, central and end records are read
   * and dropped.
   */
  private static Vector scanEntries(SeekableSource in, boolean hasNested, ZipEntry parent) throws IOException, Exception
  {
    // entry sizes are missing, so the central directory has to be used
    boolean centralDirectoryFound = false;

    Vector entries = new Vector();
    while (in.getFilePointer() < in.length() && !centralDirectoryFound)
    {
      int sig = readSignature(in);

      switch(sig)
      {
      case 0:
        ZipEntry e = readLocalHeader(in, parent, hasNested);
        if (e != null)
        {
          // Example: versionNeeded 20 with compressedSize 0 ends the loop, and the central
          // directory result then replaces every entry found so far.
          if (e.compressedSize == 0 && e.versionNeeded >= 20)
          {
            centralDirectoryFound = true;
          }
          else
          {
            if (e.compressedSize < 0)
              throw new IOException("Invalid compressed size for entry " + e.name);

            // add the entry
            entries.addElement(e);

            // Nested entries follow their parent in the vector, before the scan moves past the
            // parent's data.
            if (hasNested)
            {
              Vector subEntries = readNested(in, e);
              if (subEntries != null) entries.addAll(subEntries);
            }

            // skip over data
            in.seek(in.getFilePointer() + e.compressedSize);
          }
        }
        break;
      // ignore data descriptors
      case 1:
        readDataDescriptor(in);
        break;
      case 2:
        readCentralHeader(in);
        break;
      case 3:
        readEndRecord(in);
        break;
      case -1:
        // unknown signature: seek to end of file
        in.seek(in.length());
        break;
      }
    }

    // The end record is searched from the end of this source, so a nested scan reads the nested
    // archive's own directory.
    if (centralDirectoryFound)
    {
      entries = readCentralDirectory(in, parent, hasNested);
      if (entries == null) return null;
    }

    return entries;
  }

  /**
   * Example: dataOffset 500, size 1000, length 1200 gives remaining 700, so the inner scan sees
   * bytes 500 to 1199. The RangeSource moves the shared pointer, so the outer position is saved
   * and restored.
   */
  private static Vector readNested(SeekableSource in, ZipEntry e) throws FileNotFoundException, IOException, Exception
  {
    Vector result = null;

    long remaining = in.length() - e.dataOffset;
    if (e.hasDataDescriptor && e.dataOffset >= 0 && e.size > 0 && remaining > 0)
    {
      long pos = in.getFilePointer();

      // search for archive
      result = scanEntries(new RangeSource(in, e.dataOffset, Math.min((long)e.size, remaining)), true, e);

      in.seek(pos);
    }

    return result;
  }

  /**
   * Finds the end record by scanning backwards, then reads each central header and the local
   * header it points to, replacing the local CRC and sizes with the central ones. Returns null
   * with no end record, a bad directory offset or a wrong signature where a central header is due;
   * entries whose local offset is out of range or lacks a local signature are skipped.
   */
  private static final Vector readCentralDirectory(SeekableSource raFile, ZipEntry parent, boolean hasNested) throws Exception
  {
    // go backwards to find end of central directory record
    long pos = raFile.length() - 22;
    // A source of 22 bytes or fewer gives null.
    if (pos <= 0) return null;

    int firstHeader = -1;
    // search no further back than the end record plus its largest possible comment
    long npos = raFile.length() - 22 - 0xFFFF;
    if (npos < 0) npos = 0;
    int signature = -1;

    // keep reading for signature id
    do
    {
      // Example: a 100-byte file with no comment starts at 78 and matches at once; each miss steps
      // one byte back. After a match the pointer sits just past the signature, where the reads
      // below continue.
      raFile.seek(pos);
      signature = readSignature(raFile);
      pos--;
    } while (pos >= npos && signature != 3);

    //found the signature?
    if (signature != 3) return null;

    // read end of central dir (unused data is discarded)
    int fixedToCentral = readInt(raFile);
    int diskNumber = readShort(raFile);
    int totalEntries = readShort(raFile);
    long psize = readInt(raFile);
    long startHeader = readInt(raFile);

    // An offset that reads as negative, above 2 GB as unsigned, or lies past the end gives null.
    if (startHeader < 0 || startHeader >= raFile.length()) return null;

    // go to central directory header
    raFile.seek(startHeader);

    // The in-memory path alternates between central and local headers, using lastHeader to return
    // to the directory; the file path below reads every central header in one sequential pass
    // first.
    if (raFile.isInMemory())
    {
      Vector entries = new Vector();

      // alternate between each central header and its local header
      long lastHeader = raFile.getFilePointer();
      for (int i = 0; i < totalEntries; i++)
      {
        raFile.seek(lastHeader);
        signature = readSignature(raFile);
        if (signature != 2) return null;

        CentralDirHeader e = readCentralHeader(raFile);
        lastHeader = raFile.getFilePointer();

        if (e.localHeaderOffset < 0 || e.localHeaderOffset >= raFile.length()) continue;

        // go to local header
        raFile.seek(e.localHeaderOffset);

        signature = readSignature(raFile);
        if (signature == 0)
        {
          ZipEntry entry = readLocalHeader(raFile, parent, hasNested);

          // Local headers written with a data descriptor may carry zero sizes, so CRC and sizes
          // come from the central header.
          entry.crc = e.crc;
          entry.compressedSize = e.compressedSize;
          entry.size = e.size;

          entries.addElement(entry);

          if (hasNested)
          {
            Vector subEntries = readNested(raFile, entry);
            if (subEntries != null) entries.addAll(subEntries);
          }
        }
      }
      return entries;
    }

    // read all central headers first
    Vector centralHeaders = new Vector();
    // After each header the pointer lands on the next central header's signature.
    for (int i = 0; i < totalEntries; i++)
    {
      signature = readSignature(raFile);
      if (signature != 2) return null;
      centralHeaders.addElement(readCentralHeader(raFile));
    }

    Vector entries = new Vector();

    // fill in the gaps
    for (int i = 0; i < totalEntries; i++)
    {
      CentralDirHeader e = (CentralDirHeader)centralHeaders.elementAt(i);

      if (e.localHeaderOffset < 0 || e.localHeaderOffset >= raFile.length()) continue;

      // go to local header
      raFile.seek(e.localHeaderOffset);

      signature = readSignature(raFile);
      if (signature == 0)
      {
        // read local header
        ZipEntry entry = readLocalHeader(raFile, parent, hasNested);

        entry.crc = e.crc;
        entry.compressedSize = e.compressedSize;
        entry.size = e.size;

        entries.addElement(entry);

        if (hasNested)
        {
          Vector subEntries = readNested(raFile, entry);
          if (subEntries != null) entries.addAll(subEntries);
        }
      }
    }

    return(entries);
  }

  /**
   * Fields in end record order; scanEntries reads these only to step over the record.
   */
  static class EndRecord
  {
    int diskNumber;
    int centralDiskNumber;
    int entriesOnDisk;
    int totalEntries;
    int centralDirSize;
    int centralDirOffset;
    int commentLength;
    String comment;
  }

  /**
   * readCentralDirectory uses only crc, the two sizes and localHeaderOffset from it.
   */
  static class CentralDirHeader
  {
    int versionMadeBy;
    int versionNeeded;
    int flags;
    int method;
    int time;
    int date;
    int crc;
    int compressedSize;
    int size;
    int nameLength;
    int extraLength;
    int commentLength;
    int diskStart;
    int internalAttrs;
    int externalAttrs;
    int localHeaderOffset;
    String name;
    byte extra[];
    String comment;
  }

  /**
   * One entry from a local header; parent is null at top level. dataOffset counts from the start
   * of the source it was read from, so a nested entry's offset counts from its parent's data.
   */
  static public class ZipEntry
  {
    int offset;
    int versionNeeded;
    int flags;
    int method;
    int time;
    int date;
    int crc;
    int compressedSize;
    int size;
    int nameLength;
    int extraLength;
    public String name;
    byte extra[];
    boolean hasDataDescriptor;
    int dataOffset;
    ZipEntry parent;

    /**
     * Example: dataOffset 30 inside a parent at dataOffset 500 gives 530, the position in the
     * top-level source; the recursion follows the parent chain to any depth.
     */
    public int totalOffset()
    {
      int o = dataOffset;
      if (parent != null) o += parent.totalOffset();
      return o;
    }

    /**
     * Joins names with !/ from the outermost archive down, as in lib.zip!/a.txt.
     */
    public String fullName()
    {
      String n = name;
      if (parent != null) n = parent.fullName() + "!/" + n;
      return n;
    }
  }


  /**
   * scanEntries reads these and drops them.
   */
  static class DataDescriptor
  {
    int offset;
    int crc;
    int compressedSize;
    int size;
  }

  /**
   * Hashtable.put replaces, so when two entries share a key the one scanned last wins. A failed
   * scan returns null, leaving lookups empty.
   */
  private Hashtable buildEntryTable()
  {
    ZipEntry[] zipEntries = readEntries(source, nestedEnabled);

    boolean logEntries = jiLogManager.isTrace(46);
    if (zipEntries != null)
    {
      Hashtable table = new Hashtable();

      for (int i = 0; i < zipEntries.length; i++)
      {
        table.put(fullPathKeys ? zipEntries[i].fullName() : zipEntries[i].name,
          new EntryHandle(zipEntries[i]));
        if (logEntries) jiLogManager.logText(logName, "Zip Header: " + zipEntries[i].fullName());
      }
      return table;
    }
    return null;
  }

  public EntryHandle getEntry(String entryName)
  {
    if (entries != null) return (EntryHandle)entries.get(entryName);
    return null;
  }

  public boolean containsEntry(String entryName)
  {
    if (this.entries == null) return false;
    else if (this.entries.get(entryName) != null) return true;

    return false;
  }

  /**
   * Returns null for an unknown name or when no table was loaded.
   */
  public InputStream getInputStream(String entryName) throws IOException
  {
    EntryHandle ze = getEntry(entryName);

    if (ze != null) return ze.openStream();
    return null;
  }

  /**
   * Built from the path passed to open, which close keeps.
   */
  public File getFile()
  {
    if (path == null) return null;
    return new File(path);
  }

  /**
   * size is fixed at construction, and writes never grow the array.
   */
  public static class ByteArraySource implements SeekableSource
  {
    long position = 0;
    long size = 0;
    byte[] data = null;

    public ByteArraySource(byte[] data) throws FileNotFoundException
    {
      if (data == null) throw new FileNotFoundException("null byte array");
      this.data = data;
      this.size = this.data.length;
    }

    public int read(byte[] buff) throws IOException
    {
      return read(buff, 0, buff.length);
    }

    public int read(byte[] buff, int offset, int size) throws IOException
    {
      // At or past the end, returns -1, or 0 for a zero-length request. Example: a 10-byte array
      // at position 7 with a request of 8 copies 3 bytes.
      if (position >= data.length) return size == 0 ? 0 : -1;
      int length = (int)Math.min(size, data.length - position);
      System.arraycopy(data, (int)position, buff, offset, length);
      position += length;
      return length;
    }

    public void seek(long pos) throws IOException
    {
      // Seeking past the end is allowed; later reads then return -1.
      if (pos < 0) throw new IOException("Negative seek offset");
      position = pos;
    }

    /**
     * Nothing to release; the data stays readable after close.
     */
    public void close() throws IOException
    {
    }

    public int read() throws IOException
    {
      if (position >= data.length) return -1;
      byte result = data[(int)position];
      ++position;
      // Masking gives 0 to 255, so byte 0xFF reads as 255 and -1 only marks the end.
      return result & 0xff;
    }

    public long getFilePointer() throws IOException
    {
      return position;
    }

    public long length() throws IOException
    {
      return size;
    }

    public boolean isInMemory()
    {
      return true;
    }

    /**
     * Overwrites in place from position, clamped to the space left: a 10-byte array at position 8
     * takes only 2 of 5 bytes.
     */
    public void write(byte[] buff, int start, int length)
    {
      int copyLength = (int)Math.min(length, data.length - position);
      System.arraycopy(buff, start, data, (int)position, copyLength);
      position += copyLength;
    }
  }

  /**
   * Window of length bytes from offset in another source, with positions translated into the
   * window. It moves the underlying pointer, so readNested saves and restores the outer position
   * around it.
   */
  static class RangeSource implements SeekableSource
  {
    private SeekableSource source;
    private long offset;
    private long length;

    public RangeSource(SeekableSource source, long offset, long length)
      throws FileNotFoundException
    {
      this.source = source;
      this.offset = offset;
      this.length = length;
      try
      {
        // Starts at the window's first byte; a failed seek becomes the FileNotFoundException the
        // constructor declares.
        seek(0);
      }
      catch (IOException iox)
      {
        throw new FileNotFoundException();
      }
    }

    public int read(byte[] buff) throws IOException
    {
      return read(buff, 0, buff.length);
    }

    public void seek(long pos) throws IOException
    {
      source.seek(offset + pos);
    }

    public void close() throws IOException
    {
      // Closing only rewinds to the window start; the underlying source stays open.
      seek(0);
    }

    public long getFilePointer() throws IOException
    {
      return source.getFilePointer() - offset;
    }

    public long length() throws IOException
    {
      return length;
    }

    public int read() throws IOException
    {
      if (getFilePointer() >= length) return -1;
      return source.read();
    }

    public boolean isInMemory()
    {
      return source.isInMemory();
    }

    public int read(byte[] buff, int offset, int length) throws IOException
    {
      if (getFilePointer() >= this.length) return -1;

      // Example: length 100, pointer 90, request 50 reads at most 10, so reads never cross the
      // window end.
      long len = Math.min(length, this.length - getFilePointer());

      return source.read(buff, offset, (int)len);
    }

    public void write(byte[] buff, int start, int len) throws IOException
    {
      // The window is read-only: every write throws.
      throw new IOException();
    }
  }

  /**
   * Presents a ZIP entry's compressed bytes as a gzip member: a built 10-byte header, the wrapped
   * data, then an 8-byte trailer of CRC and uncompressed size. GZIPInputStream can then inflate
   * the data and check its CRC and size, since ZIP stores deflate data without that framing.
   */
  static class GzipHeaderStream extends FilterInputStream
  {
    InputStream headerStream;
    InputStream trailerStream;

    public GzipHeaderStream(InputStream in, int method, int crc, int size)
    {
      super(in);
      headerStream = buildHeader(method);
      trailerStream = buildTrailer(crc, size);
    }

    private InputStream buildHeader(int method)
    {
      byte[] header = new byte[10];
      writeGzipHeader(header, method);
      return new ByteArrayInputStream(header);
    }

    private InputStream buildTrailer(int crc, int size)
    {
      byte[] trailer = new byte[8];
      writeIntPair(trailer, 0, crc, size);
      return new ByteArrayInputStream(trailer);
    }

    @Override
    public long skip(long n) throws IOException
    {
      // Skips through header, data and trailer in that order, stopping once n bytes are skipped or
      // all three are spent.
      long done = headerStream.skip(n);
      if (done < n) done += super.skip(n - done);
      if (done < n) done += trailerStream.skip(n - done);
      return done;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
      if (b == null)
      {
        throw new NullPointerException();
      } else if (off < 0 || off > b.length ||
                 len < 0 || off + len > b.length || off + len < 0)
      {
        throw new IndexOutOfBoundsException();
      } else if (len == 0)
      {
        return 0;
      }

      // Each call takes bytes from one part only: the header until it reports -1, then the wrapped
      // stream, then the trailer, so a read never spans two parts.
      int bytes = headerStream.read(b, off, len);
      int done = 0;

      // header exhausted: continue with the data
      if (bytes == -1)
      {
        if (bytes < len && bytes != -1)
        {
          off += bytes;
          len -= bytes;
          done += bytes;
        }

        bytes = super.read(b, off, len);

        // data exhausted: continue with the trailer
        if (bytes == -1)
        {
          if (bytes < len && bytes != -1)
          {
            off += bytes;
            len -= bytes;
            done += bytes;
          }

          bytes = trailerStream.read(b, off, len);

          if (bytes == -1) return -1;
          done += bytes;
        }
      }

      return bytes;
    }

    @Override
    public int read() throws IOException
    {
      int result = headerStream.read();
      if (result == -1) result = super.read();
      if (result == -1) result = trailerStream.read();
      return result;
    }

    @Override
    public int available() throws IOException
    {
      // Counts only the wrapped data, not any unread header or trailer bytes.
      return super.available();
    }

    @Override
    public synchronized void mark(int readlimit)
    {
      super.mark(readlimit);
    }

    @Override
    public synchronized void reset() throws IOException
    {
      super.reset();
    }
  }

  /**
   * Reads bytes from position up to endPosition of a shared source. Other streams move the same
   * pointer, so each read seeks to this stream's own position while holding a lock on the source.
   */
  public final class BoundedSourceStream extends InputStream
  {
    private SeekableSource source;
    private long position;
    private long endPosition;
    private long markPosition;

    public BoundedSourceStream(SeekableSource source, long position, long size) throws IOException
    {
      this.source = source;
      this.position = position;
      this.endPosition = position + size;
      this.markPosition = 0;
      this.source.seek(position);
    }

    @Override
    public int available()
    {
      // Bytes left in the window, cast to int.
      return (int)(this.endPosition - this.position);
    }

    /**
     * Leaves the shared source open; the archive's close releases it.
     */
    @Override
    public void close()
    {
    }

    @Override
    public int read() throws IOException
    {
      synchronized (source)
      {
        if (this.position < this.endPosition)
        {
          this.source.seek(this.position);
          ++position;
          return this.source.read();
        }
      }
      return -1;
    }

    @Override
    public int read(byte[] buff, int offset, int length) throws IOException
    {
      // Example: position 100, end 110, request 64 is cut to 10; with nothing left, -1 is returned
      // and the source is not touched.
      if (length > available())
      {
        length = available();
      }

      int result = -1;

      if (available() > 0)
      {
        synchronized (source)
        {
          this.source.seek(this.position);
          result = this.source.read(buff, offset, length);
        }
      }

      // Only a positive count moves the position, so a -1 from the source leaves it unchanged.
      if (result > 0) this.position += result;

      return result;
    }

    @Override
    public long skip(long n) throws IOException
    {
      // Clamped to the bytes left, so skipping stops at endPosition.
      n = Math.min(n, available());
      this.position += n;
      source.seek(this.position);
      return n;
    }

    @Override
    public synchronized void mark(int readLimit)
    {
      // readLimit is ignored; any position can be sought again, so the mark never expires.
      this.markPosition = this.position;
    }

    @Override
    public synchronized void reset() throws IOException
    {
      this.position = this.markPosition;
      this.source.seek(this.position);
    }

    @Override
    public boolean markSupported()
    {
      return true;
    }
  }

  /**
   * Copies what reading needs from a ZipEntry, with the absolute offset from totalOffset() and the
   * name from fullName(), so a nested entry is read straight from the top-level source.
   */
  public class EntryHandle
  {
    int method;
    int crc;
    int compressedSize;
    int size;
    String name;
    int offset;

    public EntryHandle(ZipEntry entry)
    {
      this.name = entry.fullName();
      this.method = entry.method;
      this.offset = entry.totalOffset();
      this.compressedSize = entry.compressedSize;
      this.crc = entry.crc;
      this.size = entry.size;
    }

    public InputStream openStream() throws IOException
    {
      // Uses the archive's current source, which is null after close.
      return openFrom(source);
    }

    public InputStream openFrom(SeekableSource source) throws IOException
    {
      // Reads the same offsets from a source the caller passes in, which must have the archive's
      // layout.
      return openFromSource(source, false);
    }

    public InputStream openFromSource(SeekableSource source, boolean addGzipHeader)
      throws IOException
    {
      if (jiLogManager.isTrace(10))
      {
        jiLogManager.logText(logName, "Retrieving file " + name +
          " with compression " + method + " uncompressed size: " +
          size + " compressed size " + compressedSize);
      }

      // Method 0 (stored) bytes are returned raw. Other methods pass through a 16 KiB buffer and
      // gzip framing, then GZIPInputStream inflates them, unless addGzipHeader asks for the framed
      // bytes.
      if (method != 0)
      {
        BoundedSourceStream bin = new BoundedSourceStream(source, offset, compressedSize);
        BufferedInputStream buff = new BufferedInputStream(bin, 16384);
        GzipHeaderStream gzipStream = new GzipHeaderStream(buff, method, crc, size);

        if (addGzipHeader) return gzipStream;
        else return new GZIPInputStream(gzipStream);
      }
      else return new BoundedSourceStream(source, offset, compressedSize);
    }
  }

  /**
   * RandomAccessFile already declares read, seek, close, getFilePointer, length and write with
   * matching signatures, so only isInMemory is added.
   */
  public static class FileSource extends RandomAccessFile implements SeekableSource
  {
    public FileSource(String path, String mode) throws java.io.FileNotFoundException
    {
      super(path, mode);
    }

    public boolean isInMemory()
    {
      return false;
    }
  }

  /**
   * Writes two ints little-endian into 8 bytes from offset: 0x12345678 becomes 78 56 34 12. The
   * gzip trailer puts CRC first, then size.
   */
  private static void writeIntPair(byte[] buffer, int offset, int val1, int val2)
  {
    buffer[offset++] = (byte)(val1 & 0x000000ff);
    buffer[offset++] = (byte)((val1 & 0x0000ff00) >> 8);
    buffer[offset++] = (byte)((val1 & 0x00ff0000) >> 16);
    buffer[offset++] = (byte)((val1 & 0xff000000) >> 24);

    buffer[offset++] = (byte)(val2 & 0x000000ff);
    buffer[offset++] = (byte)((val2 & 0x0000ff00) >> 8);
    buffer[offset++] = (byte)((val2 & 0x00ff0000) >> 16);
    buffer[offset++] = (byte)((val2 & 0xff000000) >> 24);
  }

  private static void writeGzipHeader(byte[] header, int method)
  {
    // Bytes 0 and 1 are the gzip ID bytes 0x1f 0x8b and byte 2 the compression method taken from
    // the ZIP entry; flags and modification time stay zero, so no optional fields follow the
    // header.
    header[0] = 31;
    header[1] = -117;
    header[2] = (byte)method;
    header[3] = 0;
    header[4] = 0;
    header[5] = 0;
    header[6] = 0;
    header[7] = 0;
    header[8] = 0;
    header[9] = 27;
  }
}
