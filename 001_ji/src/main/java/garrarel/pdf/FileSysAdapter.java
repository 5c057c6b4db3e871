/*
 * Connects a DataSource to the PDFLJNIASFileSys callback interface so the PDF library reads and
 * writes through it. PDFLJNIASFileSysOpen creates the DataSource and takes a handle from a counter
 * shared by all instances. The read, write, seek, position, length and close calls act only when
 * given that handle; for any other handle they do nothing and return 0, or -1 for lengths. Close
 * records the file's size in finalLength before dropping the DataSource, so getFileLength still
 * answers afterwards. DataSource exceptions are rethrown as IOException carrying only the message.
 */
package garrarel.pdf;

import com.peldevo.dli.PDFLJNIASFileSys;

import java.io.IOException;

import ji.io.DataSource;
import ji.logging.jiLogger;

/**
 * Adaptor for connecting a DataSource to the Peldevo PDF library file system interface.
 */
class FileSysAdapter
    implements PDFLJNIASFileSys
{
	/**
	 * Set by PDFLJNIASFileSysOpen; null before the first open and after close or release.
	 */
	private DataSource file;
	private String path;
	private jiLogger logger;
	/**
	 * Handle from the latest open; calls that pass any other value are ignored.
	 */
	private int handle;
	/**
	 * Starts at 1 and grows by one for each open in any instance.
	 */
	private static int handleCounter = 1;
	private final String fileSysName = "jiFileFS";

	/**
	 * path is not used until open, where it becomes the DataSource path argument.
	 */
	public FileSysAdapter(String path, jiLogger logger)
	{
		this.path = path;
		this.logger = logger;
	}
	
	/**
	 * Synchronized on the class, so opens on separate adapters in parallel threads get distinct
	 * values.
	 */
	private static synchronized int nextHandle(){
		return (handleCounter++);
	}

	public int PDFLJNIASFileSysOpen(String psFileName, int flags) throws IOException {
		try {
			// Any failure, including from the DataSource constructor, surfaces as an IOException
			// that keeps only the message. A file of the document cache is read decoded.
			file = new DataSource(psFileName,false,false,0,false,false,path,false,true,false);
			// A second open replaces both file and handle, so the earlier handle stops matching.
			handle = nextHandle();
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
		return handle;
	}
	/**
	 * Closes any file still open, ignoring failures, and drops the logger reference.
	 */
	public final void release(){
		try {
			if(file!=null){ file.close();file =null;}
		} catch (Exception e) {}
		logger = null;
	}
	/**
	 * Set only by PDFLJNIASFileSysClose; stays 0 if the file is never closed through it.
	 */
	private long finalLength=0L;
	public final long getFinalLength(){
		return finalLength;
	}

	public void PDFLJNIASFileSysClose(int aFileHandle) throws IOException {
		if(aFileHandle==handle){ 
			try {
				// The size is read before closing so that it is still available once file is null.
				finalLength = file.getSize();
				file.close();
				file =null;
			} catch (Exception e) {
				throw new IOException(e.getMessage());
			}
		}
	}

	

	public void PDFLJNIASFileSysFlush(int aFileHandle) throws IOException {
		if(aFileHandle==handle){ 
			try {
				file.flush();
			} catch (Exception e) {
				throw new IOException(e.getMessage());
			}
		}
	}

	

	public void PDFLJNIASFileSysSetPos(int aFileHandle, long aOff) throws IOException {
		if(aFileHandle==handle){ 
			try {
				file.seek(aOff);
			} catch (Exception e) {
				throw new IOException(e.getMessage());
			}
		}
	}

	

	public long PDFLJNIASFileSysGetPos(int aFileHandle) throws IOException {
		if(aFileHandle==handle){ 
			try {
				return file.getFilePointer();
			} catch (Exception e) {
				throw new IOException(e.getMessage());
			}
		}
		return 0L;
	}

	

	/**
	 * Sets the DataSource length to aLength.
	 */
	public void PDFLJNIASFileSysSetEOF(int aFileHandle, long aLength) throws IOException {
		if(aFileHandle==handle){ 
			try {
				file.setLength(aLength);
			} catch (Exception e) {
				throw new IOException(e.getMessage());
			}
		}
	}

	

	/** The length of the open file, or after its close the length it had. */
	public long getFileLength() throws IOException
	{
		return file != null ? getFileLength(handle) : finalLength;
	}

	/**
	 * A cached file reports cachedLength instead of length; a handle that doesn't match gives -1.
	 */
	private long getFileLength(int aFileHandle) throws IOException
	{
		if(aFileHandle==handle){
			try {
				if(file.isCached()){
					return file.cachedLength();
				} else {
					return file.length();
				}
			} catch (Exception e) {
				throw new IOException(e.getMessage());
			} 
		}
		return -1L;
	}
	
	/**
	 * -1 tells the caller the handle is unknown.
	 */
	public long PDFLJNIASFileSysGetEOF(int aFileHandle) throws IOException {
		if(aFileHandle==handle){
			return getFileLength(aFileHandle);
		} else {
			return -1L;
		}
	}

	

	public long PDFLJNIASFileSysRead(int aFileHandle, byte[] ashBuff, long aLength) throws IOException {
		if(aFileHandle==handle){ 
			long read;
			try {
				// The count is cast to int, and the DataSource's own result is returned, which may
				// be less than aLength.
				read = file.read(ashBuff,0,(int)aLength);
			} catch (Exception e) {
				// Read is the only operation that logs its failure before rethrowing.
				logger.log(""+e.getMessage());
				throw new IOException(e.getMessage());
			}
			return read;

		}
		return 0L;
	}

	

	public long PDFLJNIASFileSysWrite(int aFileHandle, byte[] ashBuff, long aLength) throws IOException {
		if(aFileHandle==handle){ 
			try {
				file.write(ashBuff,0,(int)aLength);
			} catch (Exception e) {
				throw new IOException(e.getMessage());
			}
			// Reports aLength as written rather than a count from the DataSource.
			return aLength;
		}
		return 0L;

	}

	

	/**
	 * Flags and status are 0 for any handle.
	 */
	public int PDFLJNIASFileSysGetFlags(int aFileHandle) throws IOException {
		return 0;
	}

	/**
	 * Remove and rename do nothing.
	 */
	public void PDFLJNIASFileSysRemove(String psFileName) throws IOException {
	}

	public void PDFLJNIASFileSysRename(int aFileHandle, String psOldName, String psNewName) throws IOException {
	}

	public boolean PDFLJNIASFileSysIsSameFile(int aFileHandle, String psFileName1, String psFileName2) throws IOException {
		return false;
	}

	/**
	 * Returns the fixed name "jiFileFS".
	 */
	public String PDFLJNIASFileSysGetFileSysName() throws IOException {
		return fileSysName;
	}

	/**
	 * Each path-name method returns the same fixed string whatever its input.
	 */
	public String PDFLJNIASFileSysGetName(String psPathName) throws IOException {
		return "hello";
	}

	public String PDFLJNIASFileSysGetTempPathName(String psPathName) throws IOException {
		return "hello";
	}

	public String PDFLJNIASFileSysDIPath(String psFSPath, String psPrefix) throws IOException {
		return "hello";
	}

	public String PDFLJNIASFileSysToDIPath(String psFSPath, String psPrefix) throws IOException {
		return "hello";
	}

	public String PDFLJNIASFileSysCreatePathName(String psBase, String psExt) throws IOException {
		return "hello";
	}

	/**
	 * Reports zero free space for any device.
	 */
	public long PDFLJNIASFileSysFreeSpace(String psDevice) throws IOException {
		return 0L;
	}

	public void PDFLJNIASFileSysFlushVolume(String psDevice) throws IOException {
	}

	public int PDFLJNIASFileSysStatus(int aFileHandle) throws IOException {
		return 0;
	}

}
