package app.streamer.servlet;

/**
 * Marker for image cache keys.
 *
 */
public interface ImageKeyed {

}
