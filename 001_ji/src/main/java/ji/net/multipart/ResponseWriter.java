package ji.net.multipart;

import java.io.IOException;

import view.util.ZoomLevels;

/**
 * A control reply with named values and properties: a property is written as
 * "value;message number;flag", as MultipartProcessor.writeOption does.
 */
public class ResponseWriter extends ControlMessage {

	public ResponseWriter(MultipartProcessor processor) {
		super(processor);
	}

	public void addValue(String name, Object value) {
		fields.add(new String[] { name, String.valueOf(value) });
	}

	public void addProperty(String name, Object value, int messageId, boolean flag) {
		addValue(name, value + ";" + messageId + ";" + flag);
	}

	public void addProperty(String name, Object value, int messageId) {
		addProperty(name, value, messageId, false);
	}

	public void addEnvironment(ZoomLevels environment) {
		addValue("environment", environment);
	}

	public void write() throws IOException {
		end();
	}

	public void close() throws IOException {
		processor.response.getOutputStream().close();
	}
}
