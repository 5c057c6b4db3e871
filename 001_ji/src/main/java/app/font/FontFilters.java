package app.font;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Filters a font map resource (lines of name=value, # comments) into the form the client asked
 * for: XML (one font element per entry) or plain text (name and value separated by a tab).
 */
public class FontFilters {

	abstract static class MapFilterStream extends FilterInputStream {
		private final InputStream source;
		private boolean converted;

		MapFilterStream(InputStream source) {
			super(null);
			this.source = source;
		}

		private void convert() throws IOException {
			if (converted) {
				return;
			}
			converted = true;
			StringBuffer out = new StringBuffer(begin());
			BufferedReader r = new BufferedReader(new InputStreamReader(source, "UTF-8"));
			try {
				for (String line; (line = r.readLine()) != null;) {
					line = line.trim();
					int eq = line.indexOf('=');
					if (eq > 0 && !line.startsWith("#")) {
						out.append(entry(line.substring(0, eq).trim(), line.substring(eq + 1).trim()));
					}
				}
			} finally {
				r.close();
			}
			out.append(end());
			in = new ByteArrayInputStream(out.toString().getBytes("UTF-8"));
		}

		abstract String begin();
		abstract String entry(String name, String value);
		abstract String end();

		public int read() throws IOException {
			convert();
			return super.read();
		}

		public int read(byte[] b, int off, int len) throws IOException {
			convert();
			return super.read(b, off, len);
		}

		public int available() throws IOException {
			convert();
			return super.available();
		}

		public void close() throws IOException {
			if (in != null) {
				in.close();
			}
			source.close();
		}
	}

	public static class XmlFilterStream extends MapFilterStream {
		public XmlFilterStream(InputStream source) {
			super(source);
		}
		String begin() {
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fontmap>\n";
		}
		String entry(String name, String value) {
			return "<font name=\"" + escape(name) + "\" value=\"" + escape(value) + "\"/>\n";
		}
		String end() {
			return "</fontmap>\n";
		}
		private static String escape(String s) {
			return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}
	}

	public static class TextFilterStream extends MapFilterStream {
		public TextFilterStream(InputStream source) {
			super(source);
		}
		String begin() {
			return "";
		}
		String entry(String name, String value) {
			return name + "\t" + value + "\n";
		}
		String end() {
			return "";
		}
	}
}
