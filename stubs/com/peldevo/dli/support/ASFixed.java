// Stand-in for the JNI binding of the native PDF library (com.peldevo.dli), which cannot be had:
// its 16.16 fixed-point number.
package com.peldevo.dli.support;

public class ASFixed {
	private final int fixed;

	public ASFixed(int value) {
		fixed = value << 16;
	}

	public ASFixed(float value) {
		this((double) value);
	}

	public ASFixed(double value) {
		fixed = (int) Math.round(value * 65536.0);
	}

	/** Rounded to the nearest whole number. */
	public int intValue() {
		return (fixed + 0x8000) >> 16;
	}

	public float floatValue() {
		return fixed / 65536.0f;
	}
}
