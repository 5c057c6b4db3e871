// Stand-in for the office engine's PDF font mapper (com.sanatech, not available): fonts come from the
// registered font finder, else iText's built-in Helvetica family.
package com.sanatech.ooxml.pdf;

import java.awt.Font;

import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.sanatech.font.FontRegistry;
import com.sanatech.font.api.BelbeTia;

public class PdfFontMapper extends DefaultFontMapper {

	@Override
	public BaseFont awtToPdf(Font font) {
		BelbeTia finder = FontRegistry.getBelbeTia();
		if (finder != null) {
			try {
				String path = finder.getExactFontPath(font.getFamily(), font.isBold(), font.isItalic(), null);
				if (path != null) {
					return BaseFont.createFont(path, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
				}
			} catch (Exception e) {
				// not usable: the built-in font below
			}
		}
		return super.awtToPdf(font);
	}
}
