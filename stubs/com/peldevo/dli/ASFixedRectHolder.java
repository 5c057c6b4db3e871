// Stand-in for the JNI binding of the native PDF library (com.peldevo.dli), which cannot be had:
// holder the library fills with a rectangle (a new one each time, so earlier values stay).
package com.peldevo.dli;

public class ASFixedRectHolder {
	public ASFixedRect value;

	public ASFixedRectHolder() {
	}

	public ASFixedRectHolder(ASFixedRect value) {
		this.value = value;
	}

	public ASFixedRect getValue() {
		return value;
	}
}
