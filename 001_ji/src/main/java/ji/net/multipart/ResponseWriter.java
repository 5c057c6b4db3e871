package ji.net.multipart;

import java.io.IOException;
import java.io.OutputStream;

import ji.server.response.BaseResponse;

/**
 * The response of a control request: a plain response on the servlet's output, and a control reply
 * with named values and properties written through the request's processor. A property is written
 * as "value;message number;flag", as MultipartProcessor.writeOption does.
 */
public class ResponseWriter extends BaseResponse {

	private final ControlMessage message;

	public ResponseWriter(final MultipartProcessor processor) {
		super(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				processor.response.getOutputStream().write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				processor.response.getOutputStream().write(b, off, len);
			}

			@Override
			public void close() throws IOException {
				processor.response.getOutputStream().close();
			}
		});
		message = new ControlMessage(processor);
	}

	public void begin(String name) {
		message.begin(name);
	}

	public void addHeader(String name, String value) {
		message.addHeader(name, value);
	}

	public void addValue(String name, Object value) {
		message.addParameter(name, String.valueOf(value));
	}

	public void addProperty(String name, Object value, int messageId, boolean flag) {
		addValue(name, value + ";" + messageId + ";" + flag);
	}

	public void addProperty(String name, Object value, int messageId) {
		addProperty(name, value, messageId, false);
	}

	/** A folder level (view.util.ZoomLevels) as the field "environment". */
	public void addEnvironment(Object environment) {
		addValue("environment", environment);
	}

	public void write() throws IOException {
		message.end();
	}

	public void close() throws IOException {
		output.close();
	}
}
