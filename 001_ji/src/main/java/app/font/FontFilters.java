/*
 * Turns a font map stream into normalized "name=value" lines or an XML document. The first read of
 * a filter stream consumes the whole source as UTF-8 and builds the output in memory. Every later
 * read is served from that buffer. The base class holds the shared parsing, and the two subclasses
 * supply only the entry format and the text placed before and after the entries.
 */
package app.font;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Font map (.map) resources as a client asks for them: lines "name=value", with '#' comments and
 * blank lines. TextFilterStream gives the entries as plain lines, XmlFilterStream as
 * &lt;fonts&gt;&lt;font name="..."&gt;value&lt;/font&gt;...&lt;/fonts&gt;. The map is read on the first read.
 */
public final class FontFilters {

	private FontFilters() {
	}

	/**
	 * Subclasses append one entry for each accepted line; head() and tail() default to nothing,
	 * which the plain text form keeps.
	 */
	private abstract static class MapStream extends InputStream {
		private final InputStream in;
		/**
		 * Null until the first read, then the full converted output, so the source is parsed only
		 * once.
		 */
		private InputStream out;

		MapStream(InputStream in) {
			this.in = in;
		}

		abstract void entry(StringBuilder sb, String name, String value);

		String head() {
			return "";
		}

		String tail() {
			return "";
		}

		private InputStream out() throws IOException {
			if (out == null) {
				StringBuilder sb = new StringBuilder(head());
				BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				for (String line; (line = r.readLine()) != null;) {
					line = line.trim();
					int eq = line.indexOf('=');
					// Lines are trimmed before the checks, and eq > 0 drops lines with no '=' or
					// an empty name such as "=Arial"; "Arial = Helvetica" gives name "Arial" and
					// value "Helvetica".
					if (line.length() > 0 && !line.startsWith("#") && eq > 0) {
						entry(sb, line.substring(0, eq).trim(), line.substring(eq + 1).trim());
					}
				}
				out = new ByteArrayInputStream(sb.append(tail()).toString().getBytes(StandardCharsets.UTF_8));
			}
			return out;
		}

		@Override
		public int read() throws IOException {
			return out().read();
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return out().read(b, off, len);
		}

		/**
		 * Closes only the source; the in-memory buffer needs no closing.
		 */
		@Override
		public void close() throws IOException {
			in.close();
		}
	}

	public static class TextFilterStream extends MapStream {
		public TextFilterStream(InputStream in) {
			super(in);
		}

		@Override
		void entry(StringBuilder sb, String name, String value) {
			sb.append(name).append('=').append(value).append('\n');
		}
	}

	public static class XmlFilterStream extends MapStream {
		public XmlFilterStream(InputStream in) {
			super(in);
		}

		@Override
		String head() {
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fonts>\n";
		}

		@Override
		String tail() {
			return "</fonts>\n";
		}

		@Override
		void entry(StringBuilder sb, String name, String value) {
			sb.append("<font name=\"").append(esc(name)).append("\">").append(esc(value)).append("</font>\n");
		}

		/**
		 * The ampersand is replaced first so the entities added after it are not escaped a second
		 * time.
		 */
		private static String esc(String s) {
			return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}
	}
}
