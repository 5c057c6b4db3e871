// Stand-in for the JNI binding of the native PDF library (com.peldevo.dli), which cannot be had:
// a file system of the library, either the platform's (default) or one whose callbacks Java
// code registered (PDJNI.PDFLJNIASFileSysSetFSObjectI).
package com.peldevo.dli.support;

import com.peldevo.dli.PDFLException;
import com.peldevo.dli.PDFLJNIASFileSys;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ASFileSys {
	private final PDFLJNIASFileSys callbacks;

	/** @param callbacks null for the platform's file system */
	public ASFileSys(PDFLJNIASFileSys callbacks) {
		this.callbacks = callbacks;
	}

	/** Reads the whole file, through the registered callbacks if there are any. */
	public byte[] readFile(String path) throws PDFLException {
		try {
			if (callbacks == null) {
				InputStream in = new FileInputStream(new File(path));
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[65536];
					for (int n; (n = in.read(buf)) > 0; ) {
						out.write(buf, 0, n);
					}
					return out.toByteArray();
				} finally {
					in.close();
				}
			}
			int handle = callbacks.PDFLJNIASFileSysOpen(path, 1);
			try {
				long length = callbacks.PDFLJNIASFileSysGetEOF(handle);
				if (length < 0 || length > Integer.MAX_VALUE) {
					throw new PDFLException("Bad file length " + length + ": " + path);
				}
				byte[] data = new byte[(int) length];
				byte[] chunk = new byte[65536];
				int done = 0;
				callbacks.PDFLJNIASFileSysSetPos(handle, 0L);
				while (done < data.length) {
					int n = (int) callbacks.PDFLJNIASFileSysRead(handle, chunk, Math.min(chunk.length, data.length - done));
					if (n <= 0) {
						throw new PDFLException("File ends after " + done + " of " + length + " bytes: " + path);
					}
					System.arraycopy(chunk, 0, data, done, n);
					done += n;
				}
				return data;
			} finally {
				callbacks.PDFLJNIASFileSysClose(handle);
			}
		} catch (IOException e) {
			throw new PDFLException("Cannot read " + path + ": " + e.getMessage(), e);
		}
	}

	public String toString() {
		return callbacks == null ? "default file system" : "file system " + name();
	}

	String name() {
		try {
			return callbacks == null ? "" : callbacks.PDFLJNIASFileSysGetFileSysName();
		} catch (IOException e) {
			return "";
		}
	}

	/** True if this is the registered file system of that name. */
	public boolean isNamed(String fileSysName) {
		return callbacks != null && name().equals(fileSysName);
	}
}
