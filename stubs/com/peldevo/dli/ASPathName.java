// Stand-in for the JNI binding of the native PDF library (com.peldevo.dli), which cannot be had:
// a path name within a file system.
package com.peldevo.dli;

import com.peldevo.dli.support.ASFileSys;

public class ASPathName {
	final ASFileSys fileSys;
	final String path;

	ASPathName(ASFileSys fileSys, String path) {
		this.fileSys = fileSys;
		this.path = path;
	}

	public String toString() {
		return path;
	}
}
