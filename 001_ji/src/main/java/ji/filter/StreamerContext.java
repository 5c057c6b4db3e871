package ji.filter;

/** A filter usable by the streamer's splitter. */
public interface StreamerContext {
}
