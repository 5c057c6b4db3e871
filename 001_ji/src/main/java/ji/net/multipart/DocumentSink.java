package ji.net.multipart;

/**
 * A document that receives an uploaded part.
 */
public interface DocumentSink extends PartReceiver {
}
