// Stand-in for the JNI binding of the native PDF library (com.peldevo.dli), which cannot be had:
// a point of two fixed values.
package com.peldevo.dli;

import com.peldevo.dli.support.ASFixed;

public class ASFixedPoint {
	public ASFixed h;
	public ASFixed v;

	ASFixedPoint(double h, double v) {
		this.h = new ASFixed(h);
		this.v = new ASFixed(v);
	}
}
