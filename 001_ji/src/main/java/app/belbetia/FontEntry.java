package app.belbetia;

/** A font family's files (lower case) and comma-separated substitutes. */
public class FontEntry {
	public String family;
	public String normalFile, boldFile, italicFile, boldItalicFile;
	public String substitute;
}
