package app.font;

/** A font as the font table lists it: family, size, style, metrics flag and table index. */
public class FontSpec {

	public String family;
	public int size;
	public boolean bold, italic, forceMetrics;
	public int index;

	public FontSpec() {
	}

	public FontSpec(String family, int size, boolean bold, boolean italic, boolean forceMetrics) {
		this.family = family;
		this.size = size;
		this.bold = bold;
		this.italic = italic;
		this.forceMetrics = forceMetrics;
	}
}
