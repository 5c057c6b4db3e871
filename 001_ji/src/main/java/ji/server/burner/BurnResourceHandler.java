package ji.server.burner;

import java.io.IOException;
import java.io.InputStream;

import app.streamer.servlet.BurnerRequestHandler;

/**
 * Sends the output of one burn request to the store its repository gives for it, and answers the
 * request's output choices (PDF/DOCX/PPTX to PDF, one file for a compound document).
 */
public class BurnResourceHandler
{
	private final BurnResourceStore store;
	private final BurnerRequestHandler client;
	private boolean sent;

	public BurnResourceHandler(BurnResourceStore store, BurnerRequestHandler client)
	{
		this.store = store;
		this.client = client;
	}

	public void beginTransfer()
	{
		sent = store.isValid();
	}

	public boolean sendFile(String name, InputStream data, long length, String contentType) throws IOException
	{
		boolean stored = store.storeStream(name, data, length, contentType);
		sent &= stored;
		return stored;
	}

	/** True when every file of the transfer was stored. */
	public boolean endTransfer()
	{
		return sent;
	}

	public String getFinalImagePath()
	{
		return store.getStoragePath();
	}

	public boolean isPdfToPdf()
	{
		return client.isPdfToPdf();
	}

	public boolean isDocxToPdf()
	{
		return client.isDocxToPdf();
	}

	public boolean isPptxToPdf()
	{
		return client.isPptxToPdf();
	}

	public boolean isSingleOutput()
	{
		return client.isSingleOutput();
	}
}
