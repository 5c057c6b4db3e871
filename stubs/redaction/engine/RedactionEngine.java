/*
 * Stand-in for the external native PDF redaction engine that jiPdfRedactionWriter runs and
 * PdfRedactionInstaller installs (a program that can't be had here). The engine's launcher script in
 * the installed platform archive runs this class with the same command line:
 *   -v                                  prints the engine version
 *   -impfile T.xml -o out.pdf -redact -pref P.xml -remall in.pdf [-d password]
 * It removes the text under each <Annot page left top right bottom/> rectangle (PDF points) of T.xml
 * from its page's content (each glyph under a rectangle is taken out of the string that shows it,
 * a TJ offset keeping the glyphs after it in place), fills the rectangle with the fill colour of P.xml and drops the pages' annotations
 * (-remall); pages without a rectangle are left as they are. PDFBox does the PDF work. Relative
 * file names are resolved against the working directory.
 */
package redaction.engine;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.text.PDTextState;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.PDFOperator;
import org.apache.pdfbox.util.PDFStreamEngine;
import org.apache.pdfbox.util.ResourceLoader;
import org.apache.pdfbox.util.TextPosition;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RedactionEngine
{
	public static final String VERSION = "3.1.2";

	public static void main(String[] args) throws Exception
	{
		System.exit(run(args));
	}

	public static int run(String[] args) throws Exception
	{
		String template = null, output = null, prefs = null, input = null, password = null;
		boolean redact = false, removeAll = false;
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			if ("-v".equals(a)) {
				System.out.println("Redaction engine version " + VERSION);
				return 0;
			} else if ("-impfile".equals(a) && i + 1 < args.length) {
				template = args[++i];
			} else if ("-o".equals(a) && i + 1 < args.length) {
				output = args[++i];
			} else if ("-pref".equals(a) && i + 1 < args.length) {
				prefs = args[++i];
			} else if ("-d".equals(a) && i + 1 < args.length) {
				password = args[++i];
			} else if ("-redact".equals(a)) {
				redact = true;
			} else if ("-remall".equals(a)) {
				removeAll = true;
			} else if (!a.startsWith("-")) {
				input = a;
			}
		}
		if (!redact || template == null || output == null || input == null) {
			System.err.println("usage: -impfile template.xml -o output.pdf -redact -pref prefs.xml -remall input.pdf [-d password]");
			return 2;
		}
		Color fill = prefs == null ? Color.BLACK : readFillColor(parse(prefs));
		PDDocument doc = PDDocument.load(new File(input));
		try {
			if (doc.isEncrypted()) {
				doc.decrypt(password == null ? "" : password);
				doc.setAllSecurityToBeRemoved(true);
			}
			List pages = doc.getDocumentCatalog().getAllPages();
			Map<Integer, List<float[]>> rects = new HashMap<Integer, List<float[]>>();
			NodeList annots = parse(template).getElementsByTagName("Annot");
			for (int i = 0; i < annots.getLength(); i++) {
				Element a = (Element) annots.item(i);
				int page = Integer.parseInt(a.getAttribute("page").trim());
				if (page < 1 || page > pages.size()) {
					System.err.println("No page " + page);
					return 3;
				}
				float left = num(a, "left"), right = num(a, "right"), top = num(a, "top"), bottom = num(a, "bottom");
				if (!rects.containsKey(page))
					rects.put(page, new ArrayList<float[]>());
				rects.get(page).add(new float[] { Math.min(left, right), Math.min(top, bottom), Math.max(left, right), Math.max(top, bottom) });
			}
			for (Map.Entry<Integer, List<float[]>> e : rects.entrySet()) {
				PDPage page = (PDPage) pages.get(e.getKey() - 1);
				if (page.getContents() != null)
					removeText(doc, page, e.getValue());
				PDPageContentStream cs = new PDPageContentStream(doc, page, true, true, true);
				cs.setNonStrokingColor(fill);
				for (float[] r : e.getValue())
					cs.fillRect(r[0], r[1], r[2] - r[0], r[3] - r[1]);
				cs.close();
			}
			if (removeAll) {
				for (int i = 0; i < pages.size(); i++) {
					((PDPage) pages.get(i)).getCOSDictionary().removeItem(org.apache.pdfbox.cos.COSName.ANNOTS);
				}
			}
			doc.save(output);
		} finally {
			doc.close();
		}
		return 0;
	}

	/**
	 * Rewrites the page's content without the glyphs under the rectangles: each text operator that
	 * shows one becomes a TJ whose strings leave it out and whose offset moves the next glyph to
	 * where it was.
	 */
	static void removeText(PDDocument doc, PDPage page, List<float[]> rects) throws IOException
	{
		GlyphFinder finder = new GlyphFinder(rects);
		finder.processStream(page, page.findResources(), page.getContents().getStream());
		PDFStreamParser parser = new PDFStreamParser(page.getContents());
		parser.parse();
		List<Object> out = new ArrayList<Object>(), args = new ArrayList<Object>();
		int op = -1;
		for (Object t : parser.getTokens()) {
			if (!(t instanceof PDFOperator)) {
				args.add(t);
				continue;
			}
			List<List<Object[]>> shown = finder.hits.contains(++op) ? finder.shown.get(op) : null;
			String name = ((PDFOperator) t).getOperation();
			if (shown == null) {
				out.addAll(args);
				out.add(t);
			} else {
				COSArray kept = new COSArray();
				if (name.equals("TJ")) {
					for (COSBase b : (COSArray) args.get(0))
						if (b instanceof COSString)
							keep(kept, shown.remove(0));
						else
							kept.add(b);
				} else {
					keep(kept, shown.get(0));
				}
				if (name.equals("\"")) {
					out.addAll(Arrays.asList(args.get(0), PDFOperator.getOperator("Tw"), args.get(1), PDFOperator.getOperator("Tc")));
				}
				if (name.equals("'") || name.equals("\""))
					out.add(PDFOperator.getOperator("T*"));
				out.add(kept);
				out.add(PDFOperator.getOperator("TJ"));
			}
			args.clear();
		}
		PDStream contents = new PDStream(doc);
		OutputStream os = contents.createOutputStream();
		new ContentStreamWriter(os).writeTokens(out);
		os.close();
		page.setContents(contents);
	}

	/** The codes of one string: runs of kept codes as strings, each removed one as its offset. */
	private static void keep(COSArray into, List<Object[]> codes)
	{
		ByteArrayOutputStream run = new ByteArrayOutputStream();
		for (Object[] c : codes) {
			if (c[1] == null) {
				run.write((byte[]) c[0], 0, ((byte[]) c[0]).length);
				continue;
			}
			if (run.size() > 0)
				into.add(new COSString(run.toByteArray()));
			run.reset();
			into.add(new COSFloat((Float) c[1]));
		}
		if (run.size() > 0)
			into.add(new COSString(run.toByteArray()));
	}

	/**
	 * Shows the page's text code by code: for each text operator of the page's own content (counted
	 * from 0) that shows a glyph under a rectangle, the codes of each string it shows, with the TJ
	 * offset of each removed one.
	 */
	static class GlyphFinder extends PDFStreamEngine
	{
		final List<float[]> rects;
		final Map<Integer, List<List<Object[]>>> shown = new HashMap<Integer, List<List<Object[]>>>();
		final Set<Integer> hits = new HashSet<Integer>();
		private int op = -1, depth;
		private boolean hit;

		GlyphFinder(List<float[]> rects) throws IOException
		{
			super(ResourceLoader.loadProperties("org/apache/pdfbox/resources/PDFTextStripper.properties", true));
			this.rects = rects;
		}

		protected void processOperator(PDFOperator operator, List<COSBase> arguments) throws IOException
		{
			if (depth == 0)
				op++;
			depth++;
			try {
				super.processOperator(operator, arguments);
			} finally {
				depth--;
			}
		}

		public void processEncodedText(byte[] string) throws IOException
		{
			if (depth > 1) {
				super.processEncodedText(string);
				return;
			}
			PDTextState ts = getGraphicsState().getTextState();
			int len = ts.getFont() instanceof PDType0Font ? 2 : 1;
			List<Object[]> codes = new ArrayList<Object[]>();
			if (!shown.containsKey(op))
				shown.put(op, new ArrayList<List<Object[]>>());
			shown.get(op).add(codes);
			for (int i = 0; i < string.length; i += len) {
				byte[] code = Arrays.copyOfRange(string, i, Math.min(i + len, string.length));
				Matrix m = getTextMatrix();
				float a = m.getValue(0, 0), b = m.getValue(0, 1), x = m.getXPosition(), y = m.getYPosition();
				hit = false;
				super.processEncodedText(code);
				m = getTextMatrix();
				// the advance along the text line, in text space, as a TJ offset
				float advance = ((m.getXPosition() - x) * a + (m.getYPosition() - y) * b) / (a * a + b * b);
				codes.add(new Object[] { code, hit ? -advance * 1000 / (ts.getFontSize() * ts.getHorizontalScalingPercent() / 100) : null });
				if (hit)
					hits.add(op);
			}
		}

		protected void processTextPosition(TextPosition text)
		{
			Matrix m = text.getTextPos();
			float x = m.getXPosition(), y = m.getYPosition(), w = text.getWidth(), h = text.getYScale() * 0.7f;
			for (float[] r : rects)
				hit |= x < r[2] && x + w > r[0] && y < r[3] && y + h > r[1];
		}
	}

	private static Document parse(String path) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
	}

	private static float num(Element e, String name)
	{
		return Float.parseFloat(e.getAttribute(name).trim());
	}

	private static Color readFillColor(Document prefs)
	{
		NodeList fills = prefs.getElementsByTagName("fillcolor");
		if (fills.getLength() == 0) {
			return Color.BLACK;
		}
		Element f = (Element) fills.item(0);
		return new Color(channel(f, "red"), channel(f, "green"), channel(f, "blue"));
	}

	private static int channel(Element e, String name)
	{
		NodeList n = e.getElementsByTagName(name);
		return n.getLength() == 0 ? 0 : Integer.parseInt(n.item(0).getTextContent().trim());
	}
}
