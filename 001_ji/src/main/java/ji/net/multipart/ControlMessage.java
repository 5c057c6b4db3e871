package ji.net.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ji.server.repository.SessionDocument;
import view.util.ConfigStore;
import view.util.ErrorInfo;

/**
 * One reply of the control servlet, collected from begin to end and then written through the
 * request's processor: the headers, one part named by begin holding the fields, then the document
 * (if any) as a file part of its own.
 */
public class ControlMessage {

	protected final MultipartProcessor processor;
	private String name;
	private final List<String[]> headers = new ArrayList<String[]>();
	protected final List<String[]> fields = new ArrayList<String[]>();
	private String[] document;
	private SessionDocument documentContent;

	public ControlMessage(MultipartProcessor processor) {
		this.processor = processor;
	}

	public void begin(String name) {
		this.name = name;
		headers.clear();
		fields.clear();
		document = null;
		documentContent = null;
	}

	public void addHeader(String name, Object value) {
		headers.add(new String[] { name, String.valueOf(value) });
	}

	public void addParameter(String name, String value) {
		fields.add(new String[] { name, value });
	}

	/** The operation or state the reply stands for, as the field "value". */
	public void addValue(String value) {
		fields.add(new String[] { "value", value });
	}

	/** Every setting of the store, as a field each. */
	public void addConfig(ConfigStore config) {
		for (Iterator i = config.keySet().iterator(); i.hasNext();) {
			String key = String.valueOf(i.next());
			fields.add(new String[] { key, config.getString(key) });
		}
	}

	/** The error's log message as the field "error". */
	public void addError(ErrorInfo error, Object context) {
		fields.add(new String[] { "error", error.getLogMessage() });
	}

	public void addDocument(String name, String fileName, SessionDocument content, String contentType, long size) {
		document = new String[] { name, fileName, contentType, Long.toString(size) };
		documentContent = content;
	}

	public void end() throws IOException {
		for (String[] h : headers) {
			processor.response.addHeader(h[0], h[1]);
		}
		processor.beginPart(name);
		for (String[] f : fields) {
			processor.writeField(f[0], f[1]);
		}
		processor.endPart();
		if (document != null) {
			OutputStream out = processor.beginFilePart(document[0], document[1], document[2], Long.parseLong(document[3]));
			documentContent.writeTo(out);
			processor.endPart();
		}
	}
}
