// Stand-in for the JNI binding of the native PDF library (com.peldevo.dli), which cannot be had:
// the word finder of a document. Words are the runs between white space of the text PDFBox's
// PDFTextStripper reads from a page, in reading order; each gets the quad from its first glyph's
// baseline start to its last glyph's end, as high as its highest glyph, turned with the text.
package com.peldevo.dli;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.pdfbox.util.TextPosition;

public class PDWordFinder {
	private final PDDoc doc;
	private List<PDWord> words = Collections.emptyList();

	PDWordFinder(PDDoc doc) {
		this.doc = doc;
	}

	/** Finds the words of a page (zero-based); the first goes to wordHolder, their count to numWords. */
	public void acquireWordList(int pageNum, PDWordHolder wordHolder, Object xySortTable, Object readingOrderTable,
			IntHolder numWords) throws PDFLException {
		final PDRectangle media = doc.acquirePage(pageNum).page.findMediaBox();
		final List<PDWord> found = new ArrayList<PDWord>();
		try {
			PDFTextStripper stripper = new PDFTextStripper() {
				protected void writeString(String text, List<TextPosition> positions) {
					List<TextPosition> run = new ArrayList<TextPosition>();
					for (TextPosition p : positions) {
						if (p.getCharacter().trim().length() == 0) {
							addWord(run);
						} else {
							run.add(p);
						}
					}
					addWord(run);
				}

				private void addWord(List<TextPosition> run) {
					if (run.isEmpty()) {
						return;
					}
					StringBuilder text = new StringBuilder();
					float height = 0;
					for (TextPosition p : run) {
						text.append(p.getCharacter());
						height = Math.max(height, p.getHeightDir());
					}
					// PDFBox gives positions relative to the media box's lower left corner
					TextPosition first = run.get(0), last = run.get(run.size() - 1);
					double x0 = first.getTextPos().getXPosition() + media.getLowerLeftX();
					double y0 = first.getTextPos().getYPosition() + media.getLowerLeftY();
					double angle = Math.toRadians(first.getDir());
					double cos = Math.cos(angle), sin = Math.sin(angle);
					double x1 = last.getTextPos().getXPosition() + media.getLowerLeftX() + cos * last.getWidthDirAdj();
					double y1 = last.getTextPos().getYPosition() + media.getLowerLeftY() + sin * last.getWidthDirAdj();
					ASFixedQuad q = new ASFixedQuad();
					q.bl = new ASFixedPoint(x0, y0);
					q.br = new ASFixedPoint(x1, y1);
					q.tl = new ASFixedPoint(x0 - sin * height, y0 + cos * height);
					q.tr = new ASFixedPoint(x1 - sin * height, y1 + cos * height);
					found.add(new PDWord(text.toString(), Collections.singletonList(q)));
					run.clear();
				}
			};
			stripper.setSortByPosition(true);
			stripper.setStartPage(pageNum + 1);
			stripper.setEndPage(pageNum + 1);
			stripper.writeText(doc.document(), new StringWriter());
		} catch (IOException e) {
			throw new PDFLException("Cannot read the words of page " + (pageNum + 1) + ": " + e.getMessage(), e);
		}
		words = found;
		wordHolder.value = found.isEmpty() ? null : found.get(0);
		numWords.value = found.size();
	}

	public PDWord getNthWord(int n) throws PDFLException {
		if (n < 0 || n >= words.size()) {
			throw new PDFLException("No word " + n + " in the word list");
		}
		return words.get(n);
	}

	public void releaseWordList(int pageNum) throws PDFLException {
		words = Collections.emptyList();
	}

	public void destroy() throws PDFLException {
		words = Collections.emptyList();
	}
}
