package ji.filter;

/** A decoder that records the fonts its documents use. */
public interface FontRecording {
}
