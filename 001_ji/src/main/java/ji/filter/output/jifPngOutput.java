package ji.filter.output;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

/** Writes an image as PNG; the log name tells whose image failed. */
public class jifPngOutput {

	private final String logName;

	public jifPngOutput(String logName) {
		this.logName = logName;
	}

	public void write(RenderedImage image, OutputStream out) throws IOException {
		try {
			ImageWriterRegistry.write(image, ImageWriterRegistry.PNG, null, out);
		} catch (jiImageSaveFailedException e) {
			throw new IOException(logName + ": " + e.getMessage(), e);
		}
	}
}
