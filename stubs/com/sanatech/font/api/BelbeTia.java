// Stand-in for the office engine's font finder interface (com.sanatech, not available).
package com.sanatech.font.api;

import java.awt.Font;

/** Finds the font file for a font name. */
public interface BelbeTia {
	String getFontPath(String fontName, String location);
	String getExactFontPath(String fontName, boolean bold, boolean italic, String location) throws InvalidFontException;
	Font getFont(String path, int size);
	String getFontDir();
	void setDefaultFontFileName(String file);
}
