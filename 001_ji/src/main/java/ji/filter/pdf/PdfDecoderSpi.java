package ji.filter.pdf;

/** A PDF rendering decoder as the registry loads it. */
public interface PdfDecoderSpi {
}
