package ji.annotate;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;

import ji.awt.Bounds;
import ji.document.DocumentModel;
import ji.image.PageBitmap;
import ji.secure.SecureHandle;

/**
 * One annotation of an INI section. Keys (any case): PAGE; X, Y, WIDTH, HEIGHT in pixels at
 * XDPI/YDPI (or DPI), page pixels when no resolution is given; COLOR (and FILLCOLOR) as "r,g,b",
 * "#rrggbb" or a number; LINEWIDTH; FILLED; TEXT (hex UTF-16, four digits a character, or plain;
 * "&lt;N&gt;" is a line break), FONTNAME, FONTSIZE. Types: RECTANGLE (outline, filled with FILLED),
 * REDACT/REDACTION/SOLIDRECT (filled), HIGHLIGHT (see-through fill), LINE/ARROW (from X,Y across
 * WIDTH,HEIGHT), TEXT/NOTE.
 */
public class AnnotationItem implements AnnotationObject, AnnotationShape, AnnotationRecord {

	private final String type;
	private final Hashtable props;
	private int imagePage = -1;
	private Bounds bounds;
	private Dimension pageSize;
	private double scaleY = 1;
	private boolean modifiable = true, fixed;
	private int typeCode;
	private final SecureHandle security = new SecureHandle();

	public AnnotationItem(String type, Hashtable props) {
		this.type = type.toUpperCase();
		this.props = props == null ? new Hashtable() : props;
	}

	public String getType() {
		return type;
	}

	public String getString(String key) {
		Object v = props.get(key);
		if (v == null) {
			for (Object k : props.keySet()) {
				if (k instanceof String && ((String) k).equalsIgnoreCase(key)) {
					v = props.get(k);
					break;
				}
			}
		}
		return (String) v;
	}

	private double getDouble(String key, double def) {
		try {
			return Double.parseDouble(getString(key).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	/** The page the annotation names, or the default when it names none. */
	public int getPageNumber(int def) {
		return (int) getDouble("PAGE", def);
	}

	public int getPage(int def) {
		return getPageNumber(def);
	}

	public void setPage(int page) {
		props.put("PAGE", String.valueOf(page));
	}

	/** Only modifiable annotations move with the page. */
	public boolean isAdjustable() {
		return modifiable;
	}

	public void setModifiable(boolean on) {
		modifiable = on;
	}

	public void setFinal(boolean on) {
		fixed = on;
	}

	public void setType(int type) {
		typeCode = type;
	}

	public SecureHandle getSecurity() {
		return security;
	}

	public boolean isVisible() {
		return isValid();
	}

	/** Its coordinates are pixels of a page of that size at that resolution. */
	public void scale(Dimension size, double dpiX, double dpiY, int rotation) {
		props.put("XDPI", String.valueOf(dpiX));
		props.put("YDPI", String.valueOf(dpiY));
		pageSize = size;
	}

	public void setPageSize(Dimension size, int change) {
		pageSize = size;
	}

	/** Changes are not announced: nothing listens to an item. */
	public void beginChange(int change) {
	}

	public void endChange(int change) {
	}

	public void setImagePage(int page) {
		imagePage = page;
	}

	/** The image page it is drawn on: the one set, else its own page. */
	public int getImagePage() {
		return imagePage > 0 ? imagePage : getPageNumber(-1);
	}

	public double getDpiX() {
		return getDouble("XDPI", getDouble("DPI", AnnotationConstants.UNSET_DPI));
	}

	public double getDpiY() {
		return getDouble("YDPI", getDouble("DPI", AnnotationConstants.UNSET_DPI));
	}

	public Color getColor() {
		return parseColor(getString("COLOR"), type.equals("TEXT") || type.equals("NOTE") ? Color.black : Color.red);
	}

	static Color parseColor(String s, Color def) {
		if (s == null || s.trim().length() == 0) {
			return def;
		}
		try {
			s = s.trim();
			if (s.indexOf(',') > 0) {
				String[] p = s.split(",");
				return new Color(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()));
			}
			return new Color(s.startsWith("#") ? Integer.parseInt(s.substring(1), 16) : Integer.parseInt(s));
		} catch (RuntimeException e) {
			return def;
		}
	}

	/** The text of a text annotation, hex decoded when it is hex. */
	public String getText() {
		String t = getString("TEXT");
		if (t != null && t.length() > 0 && t.length() % 4 == 0 && t.matches("[0-9A-Fa-f]+")) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < t.length(); i += 4) {
				sb.append((char) Integer.parseInt(t.substring(i, i + 4), 16));
			}
			t = sb.toString();
		}
		return t == null ? "" : t.replace("<N>", "\n");
	}

	/** Whether the type is one that can be drawn and it has a place. */
	public boolean isValid() {
		return kind() != 0 && getString("X") != null && getString("Y") != null;
	}

	private int kind() {
		if (type.equals("RECTANGLE") || type.equals("SQUARE")) {
			return 1;
		}
		if (type.equals("REDACT") || type.equals("REDACTION") || type.equals("SOLIDRECT")) {
			return 2;
		}
		if (type.equals("HIGHLIGHT")) {
			return 3;
		}
		if (type.equals("LINE") || type.equals("ARROW")) {
			return 4;
		}
		return type.equals("TEXT") || type.equals("NOTE") ? 5 : 0;
	}

	/** Places the annotation on a page: its bounds in the page's pixels. */
	public void prepare(DocumentModel doc, Object properties, PageBitmap page, String label, DocumentModel owner) {
		double sx = getDpiX() > 0 && page.getDpiX() > 0 ? page.getDpiX() / getDpiX() : 1;
		double sy = getDpiY() > 0 && page.getDpiY() > 0 ? page.getDpiY() / getDpiY() : 1;
		scaleY = sy;
		bounds = new Bounds(getDouble("X", 0) * sx, getDouble("Y", 0) * sy, getDouble("WIDTH", 0) * sx, getDouble("HEIGHT", 0) * sy);
		pageSize = new Dimension(page.getWidth(), page.getHeight());
	}

	public Bounds getBounds() {
		return bounds;
	}

	public Dimension getPageSize() {
		return pageSize;
	}

	/** Draws the prepared annotation, scaled from page pixels by the given factor. */
	public void draw(Graphics2D g, double scale) {
		if (bounds == null) {
			return;
		}
		Rectangle2D.Double r = new Rectangle2D.Double(bounds.x * scale, bounds.y * scale, bounds.width * scale, bounds.height * scale);
		g.setColor(getColor());
		g.setStroke(new BasicStroke((float) (getDouble("LINEWIDTH", 1) * scale)));
		switch (kind()) {
		case 1:
			if ("1".equals(getString("FILLED")) || "true".equalsIgnoreCase(getString("FILLED"))) {
				g.setColor(parseColor(getString("FILLCOLOR"), getColor()));
				g.fill(r);
				g.setColor(getColor());
			}
			g.draw(r);
			break;
		case 2:
			g.fill(r);
			break;
		case 3:
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
			g.fill(r);
			g.setComposite(AlphaComposite.SrcOver);
			break;
		case 4:
			g.draw(new Line2D.Double(r.x, r.y, r.x + r.width, r.y + r.height));
			break;
		case 5:
			if (getString("FILLCOLOR") != null) {
				g.setColor(parseColor(getString("FILLCOLOR"), Color.white));
				g.fill(r);
				g.setColor(getColor());
			}
			double size = getDouble("FONTSIZE", 12) * scaleY * scale;
			String fontName = getString("FONTNAME");
			g.setFont(new Font(fontName == null ? Font.SANS_SERIF : fontName, Font.PLAIN, 1).deriveFont((float) size));
			FontMetrics fm = g.getFontMetrics();
			String[] lines = getText().split("\n");
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], (float) r.x, (float) (r.y + fm.getAscent() + i * fm.getHeight()));
			}
			break;
		}
	}

	public void dispose() {
		bounds = null;
	}

	public String toString() {
		return "[" + type + "] page " + getPageNumber(-1) + " " + props;
	}
}
