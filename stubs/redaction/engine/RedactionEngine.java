/*
 * Stand-in for the external native PDF redaction engine that jiPdfRedactionWriter runs and
 * PdfRedactionInstaller installs (a program that can't be had here). The engine's launcher script in
 * the installed platform archive runs this class with the same command line:
 *   -v                                  prints the engine version
 *   -impfile T.xml -o out.pdf -redact -pref P.xml -remall in.pdf [-d password]
 * It fills each <Annot page left top right bottom/> rectangle (PDF points) of T.xml with the fill
 * colour of P.xml and drops the pages' annotations (-remall); PDFBox does the PDF work. Relative
 * file names are resolved against the working directory.
 */
package redaction.engine;

import java.awt.Color;
import java.io.File;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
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
			NodeList annots = parse(template).getElementsByTagName("Annot");
			for (int i = 0; i < annots.getLength(); i++) {
				Element a = (Element) annots.item(i);
				int page = Integer.parseInt(a.getAttribute("page").trim());
				if (page < 1 || page > pages.size()) {
					System.err.println("No page " + page);
					return 3;
				}
				float left = num(a, "left"), right = num(a, "right"), top = num(a, "top"), bottom = num(a, "bottom");
				PDPageContentStream cs = new PDPageContentStream(doc, (PDPage) pages.get(page - 1), true, true, true);
				cs.setNonStrokingColor(fill);
				cs.fillRect(Math.min(left, right), Math.min(top, bottom), Math.abs(right - left), Math.abs(top - bottom));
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
