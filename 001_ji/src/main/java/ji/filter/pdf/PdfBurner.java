package ji.filter.pdf;

/** Writes annotations and redactions into PDF files. */
public interface PdfBurner {
}
