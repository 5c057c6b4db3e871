// Stand-in for the JNI binding of the native PDF library (com.peldevo.dli), which cannot be had:
// a rectangle with real (float) sides.
package com.peldevo.dli;

public class ASRealRect implements ASRectI {
	private float left;
	private float top;
	private float right;
	private float bottom;

	public void setLeft(int l) {
		left = l;
	}

	public void setRight(int r) {
		right = r;
	}

	public void setTop(int t) {
		top = t;
	}

	public void setBottom(int b) {
		bottom = b;
	}

	public int getLeftInt() {
		return Math.round(left);
	}

	public int getRightInt() {
		return Math.round(right);
	}

	public int getTopInt() {
		return Math.round(top);
	}

	public int getBottomInt() {
		return Math.round(bottom);
	}

	public void releaseResources() {
		left = top = right = bottom = 0;
	}
}
