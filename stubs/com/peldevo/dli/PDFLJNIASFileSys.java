// Stand-in for the JNI binding of the native PDF library (com.peldevo.dli), which cannot be had:
// the callbacks of a file system implemented in Java (handles are ints, names strings).
package com.peldevo.dli;

import java.io.IOException;

public interface PDFLJNIASFileSys {
	int PDFLJNIASFileSysOpen(String psFileName, int flags) throws IOException;
	void PDFLJNIASFileSysClose(int aFileHandle) throws IOException;
	void PDFLJNIASFileSysFlush(int aFileHandle) throws IOException;
	void PDFLJNIASFileSysSetPos(int aFileHandle, long aOff) throws IOException;
	long PDFLJNIASFileSysGetPos(int aFileHandle) throws IOException;
	void PDFLJNIASFileSysSetEOF(int aFileHandle, long aLength) throws IOException;
	long PDFLJNIASFileSysGetEOF(int aFileHandle) throws IOException;
	long PDFLJNIASFileSysRead(int aFileHandle, byte[] ashBuff, long aLength) throws IOException;
	long PDFLJNIASFileSysWrite(int aFileHandle, byte[] ashBuff, long aLength) throws IOException;
	int PDFLJNIASFileSysGetFlags(int aFileHandle) throws IOException;
	void PDFLJNIASFileSysRemove(String psFileName) throws IOException;
	void PDFLJNIASFileSysRename(int aFileHandle, String psOldName, String psNewName) throws IOException;
	boolean PDFLJNIASFileSysIsSameFile(int aFileHandle, String psFileName1, String psFileName2) throws IOException;
	String PDFLJNIASFileSysGetFileSysName() throws IOException;
	String PDFLJNIASFileSysGetName(String psPathName) throws IOException;
	String PDFLJNIASFileSysGetTempPathName(String psPathName) throws IOException;
	String PDFLJNIASFileSysDIPath(String psFSPath, String psPrefix) throws IOException;
	String PDFLJNIASFileSysToDIPath(String psFSPath, String psPrefix) throws IOException;
	String PDFLJNIASFileSysCreatePathName(String psBase, String psExt) throws IOException;
	long PDFLJNIASFileSysFreeSpace(String psDevice) throws IOException;
	void PDFLJNIASFileSysFlushVolume(String psDevice) throws IOException;
	int PDFLJNIASFileSysStatus(int aFileHandle) throws IOException;
}
