package ji.net.multipart;

/**
 * The content of a received part.
 */
public interface PartData {

	long getLength();
}
