// Stand-in for the JNI binding of the native PDF library (com.peldevo.dli), which cannot be had:
// a 3x2 affine matrix with real components.
package com.peldevo.dli;

public class ASRealMatrix implements ASMatrixI {
	double a, b, c, d, h, v;

	public void setA(double value) {
		a = value;
	}

	public void setB(double value) {
		b = value;
	}

	public void setC(double value) {
		c = value;
	}

	public void setD(double value) {
		d = value;
	}

	public void setTX(double value) {
		h = value;
	}

	public void setTY(double value) {
		v = value;
	}
}
