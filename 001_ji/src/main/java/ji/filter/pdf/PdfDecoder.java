package ji.filter.pdf;

/** A decoder of PDF document information (pages, rotation, boxes). */
public interface PdfDecoder {
}
