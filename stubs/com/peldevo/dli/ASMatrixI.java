// Stand-in for the JNI binding of the native PDF library (com.peldevo.dli), which cannot be had:
// the matrix interface its drawing calls take (fixed or real components).
package com.peldevo.dli;

public interface ASMatrixI {
	void setA(double a);
	void setB(double b);
	void setC(double c);
	void setD(double d);
	void setTX(double h);
	void setTY(double v);
}
