package view.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes a text stream on line by line, each line replaced by its translation when the translator has one
 * (a null translation keeps the line). Bytes are taken one to one, so any charset reads through unchanged.
 */
public class TranslatingInputStream extends FilterInputStream {

	public interface Translator {
		String translate(String line);
	}

	private final Translator translator;
	private ByteArrayInputStream line = new ByteArrayInputStream(new byte[0]);
	private boolean eof;

	public TranslatingInputStream(InputStream in, Translator translator) {
		super(in);
		this.translator = translator;
	}

	private boolean fill() throws IOException {
		while (line.available() == 0 && !eof) {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1 && b != '\n')
				raw.write(b);
			eof = b == -1;
			if (raw.size() == 0 && eof)
				break;
			String s = raw.toString("ISO-8859-1");
			boolean cr = s.endsWith("\r");
			String t = translator.translate(cr ? s.substring(0, s.length() - 1) : s);
			line = new ByteArrayInputStream(((t == null ? s : t + (cr ? "\r" : "")) + (eof ? "" : "\n")).getBytes("ISO-8859-1"));
		}
		return line.available() > 0;
	}

	public int read() throws IOException {
		return fill() ? line.read() : -1;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		return fill() ? line.read(b, off, len) : -1;
	}

	public int available() throws IOException {
		return line.available();
	}

	public boolean markSupported() {
		return false;
	}
}
