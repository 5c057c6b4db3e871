// Stand-in for the JNI binding of the native PDF library (com.peldevo.dli), which cannot be had:
// the rectangle interface its drawing calls take (fixed or real sides).
package com.peldevo.dli;

public interface ASRectI {
	void setLeft(int l);
	void setRight(int r);
	void setTop(int t);
	void setBottom(int b);
	int getLeftInt();
	int getRightInt();
	int getTopInt();
	int getBottomInt();
	void releaseResources();
}
