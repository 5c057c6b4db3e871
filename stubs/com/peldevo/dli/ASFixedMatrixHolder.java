// Stand-in for the JNI binding of the native PDF library (com.peldevo.dli), which cannot be had:
// holder the library fills with a matrix.
package com.peldevo.dli;

public class ASFixedMatrixHolder {
	public ASFixedMatrix value;

	public ASFixedMatrix getValue() {
		return value;
	}
}
