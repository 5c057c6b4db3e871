// Stand-in for the office engine's font registry (com.sanatech, not available).
package com.sanatech.font;

import com.sanatech.font.api.BelbeTia;

/** The font finder the engine asks for font files. */
public final class FontRegistry {

	private static volatile BelbeTia belbeTia;

	private FontRegistry() {
	}

	public static void setBelbeTia(BelbeTia finder) {
		belbeTia = finder;
	}

	public static BelbeTia getBelbeTia() {
		return belbeTia;
	}
}
