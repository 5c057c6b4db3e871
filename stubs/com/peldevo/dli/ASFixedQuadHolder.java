// Stand-in for the JNI binding of the native PDF library (com.peldevo.dli), which cannot be had:
// holder the library fills with a quadrilateral.
package com.peldevo.dli;

public class ASFixedQuadHolder {
	public ASFixedQuad value;
}
