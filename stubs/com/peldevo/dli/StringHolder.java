// Stand-in for the JNI binding of the native PDF library (com.peldevo.dli), which cannot be had:
// holder the library fills with a string.
package com.peldevo.dli;

public class StringHolder {
	public String value;
}
