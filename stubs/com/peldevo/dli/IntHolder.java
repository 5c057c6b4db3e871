// Stand-in for the JNI binding of the native PDF library (com.peldevo.dli), which cannot be had:
// holder the library fills with an int.
package com.peldevo.dli;

public class IntHolder {
	public int value;
}
