/*
 * Stores one document as a file on local disk and serves it back. The constructor only fixes the
 * path and URL. The disk file is created either by readFrom, which overwrites it from a stream, or
 * by the first writeBytes call, which appends. Appends and positioned reads share one
 * RandomAccessFile under the File object's monitor, so a reader can follow a file that is still
 * being written. close releases that handle, and finish also deletes the file.
 */
package ji.server.repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Date;

import ji.io.StreamUtils;
import ji.net.multipart.MimeTypes;

import startji.logging.jiLogManager;

public class FileDocument implements RepositoryDocument {
	
	private String docId;
	RandomAccessFile randomAccessFile;
	File file;
	String fileName;
    String mimeType;
    private byte[] content;
    private String path;
    private URL url;
	
	/**
	 * When docBasePath is a directory, the file is docBasePath/fileName. Otherwise docBasePath
	 * itself is the file, and fileName only feeds getEtag. No file is created on disk here.
	 */
	public FileDocument(String docId, File docBasePath, String fileName, String mimeType) throws IOException {
		this.docId = docId;
		this.mimeType = mimeType;
		if (docBasePath.isDirectory()) {
			this.path = new File(docBasePath, fileName).getAbsolutePath();
		} else {
			this.path = docBasePath.getAbsolutePath();
		}
		this.url = new File(this.path).toURL();
		try {
			ensureFile();
		} catch (Exception e) {
			handleError(e);
		}
		this.fileName = fileName;
	}
	
	private synchronized void ensureFile() throws IOException {
		if (file == null) {
			file = new File(path);
		}
	}

	public long getContentLength() {
		return file.length();
	}



	protected InputStream openStream() throws IOException {
		return new FileInputStream(file);
	}

	/**
	 * The buffer is the smaller of 100 KB and the file length. A 4000-byte file uses 4000 bytes, a
	 * 1 MB file uses 102400, and an empty file keeps 102400.
	 */
	public long writeTo(OutputStream os) throws IOException {
		long copiedByteCount = 0;
		InputStream is = null;
        try {
            int bufferSize = 100*1024;
			long length = getContentLength();
			if (length > 0L) {
				bufferSize = (int)Math.min((long)bufferSize, length);
            }
			if (bufferSize <= 0) {
				return copiedByteCount;
			}
            is = openStream();
            if (is == null) {
            	return copiedByteCount;
            }
            copiedByteCount = StreamUtils.copy(is, os,bufferSize);
        } finally {
        	if (is != null) {
        		is.close();
        	}
        }
        return copiedByteCount;
	}

	public String getContentType() {
		return mimeType;
	}

	public String getEtag() {
		return fileName;
	}

	public String getFileName() {
		return file.getName();
	}

	public Date getLastModified() {
		return new Date(file.lastModified());
	}

	public boolean isAvailable() {
		return false;
	}

	public void close() {
		if (randomAccessFile != null) {
			try {
				randomAccessFile.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Unlike close, this also removes the file from disk.
	 */
	public void finish() {
		close();
		if (file != null) {
			if (file.exists()) {
				file.delete();
			}
		}
	}

	public int getVersion() {
		return 0;
	}

	public RepositoryDocument getPart(int partId) throws IOException {
		return null;
	}

	public String getTitle() {
		return file.getName();
	}
	
	public String getDisplayName() {
		return null;
	}

	public String getLanguage() {
		return null;
	}

	public String getUniqueId() {
		return null;
	}

	public String getDescription() {
		return null;
	}

	public URL getUrl() {
		return url;
	}

	/**
	 * Normalizes the id with MimeTypes.normalize and maps the wildcard "*" to null.
	 */
	public static String sanitizeDocId(String docId) {
		String storedDocId = MimeTypes.normalize(docId);
		if ("*".equals(storedDocId)) {
			storedDocId = null;
		}
		return storedDocId;
	}

	/**
	 * Seeking to the end first makes every write an append, even after readBytes has moved the
	 * shared file pointer. The first call creates the file on disk.
	 */
	public void writeBytes(byte[] bytes, int offset, int length) throws IOException {
		synchronized(file) {
			if (this.randomAccessFile == null) {
				file.createNewFile();
				this.randomAccessFile = new RandomAccessFile(file, "rw");
			}
			this.randomAccessFile.seek(this.randomAccessFile.length());
			this.randomAccessFile.write(bytes, offset, length);
		}
	}

	/**
	 * RandomAccessFile.read returns -1 once position reaches the end, so callers must check for
	 * results below one.
	 */
	public int readBytes(long position, byte[] bytes, int offset, int length) throws IOException {
		int read = 0;
		synchronized(file) {
			try {
				if (this.randomAccessFile == null) {
					randomAccessFile = new RandomAccessFile(file, "rw");
				}
				randomAccessFile.seek(position);
				read = randomAccessFile.read(bytes, offset, length);
			} catch (Exception e) {
				handleError(e);
			}
		}
		return read;
	}
	
	/**
	 * The status marker is set to failed before the copy and switches to ok only after both
	 * streams close without error, so a failed copy leaves the failed marker.
	 */
	public void readFrom(InputStream in) throws IOException {
		setFailedStatus();
		FileOutputStream out = new FileOutputStream(file);
		try {
			StreamUtils.copy(in, out, 2048);
			out.flush();
		} finally {
			try {
				in.close();
			} finally {
				out.close();
			}
		}
		setOkStatus();
	}

	private void setFailedStatus() {
		content = ("<FAILED>docid=" + file.getName()).getBytes();
	}

	private void setOkStatus() {
		content = ("<OK>docid=" + file.getName()).getBytes();
	}
	
	/**
	 * IOExceptions pass through unchanged. Any other exception is logged under docId and rethrown
	 * as an IOException that carries only its message.
	 */
	private void handleError(Exception e) throws IOException {
		if (e instanceof IOException) {
			throw (IOException)e;
		}
		jiLogManager.handleException(docId, e);
		throw new IOException(e.getMessage());
	}

}
