package ji.filter;

/** A filter that decodes pages into page bitmaps. */
public interface DecodingFilter {
}
