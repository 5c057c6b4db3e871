package ji.net.multipart;

import java.io.IOException;

/**
 * Chooses where the parser puts each uploaded file part.
 */
public interface UploadHandler {

	PartReceiver createReceiver(PartHeader partHeader) throws IOException;
}
