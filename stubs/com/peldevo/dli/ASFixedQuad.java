// Stand-in for the JNI binding of the native PDF library (com.peldevo.dli), which cannot be had:
// a quadrilateral (corners in user space) such as a word's outline.
package com.peldevo.dli;

public class ASFixedQuad {
	public ASFixedPoint tl;
	public ASFixedPoint tr;
	public ASFixedPoint bl;
	public ASFixedPoint br;
}
