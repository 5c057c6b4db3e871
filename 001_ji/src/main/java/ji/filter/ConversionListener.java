package ji.filter;

/** A filter told of the end of a conversion. */
public interface ConversionListener {
}
