// Stand-in for the JNI binding of the native PDF library (com.peldevo.dli), which cannot be had:
// holder the library fills with a text object.
package com.peldevo.dli;

public class ASTextHolder {
	public ASText value;
}
