// Stand-in for the JNI binding of the native PDF library (com.peldevo.dli), which cannot be had:
// the callback through which the library finds Java classes by name.
package com.peldevo.dli;

public interface JNIUtil {
	Class classForName(String clazzName);
}
