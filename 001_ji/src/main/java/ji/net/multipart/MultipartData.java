package ji.net.multipart;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of a parsed multipart body, in order, looked up by field name.
 */
public class MultipartData {

	private final List<PartHeader> parts = new ArrayList<PartHeader>();

	public List<PartHeader> getParts() {
		return parts;
	}

	public MultipartParameters getParameters() {
		return new MultipartParameters(this);
	}

	/** The form fields: this data itself. */
	public MultipartData getFormFields() {
		return this;
	}

	/** The text of the first form field of that name, or null. */
	public String getValue(String name) {
		String[] values = getValues(name);
		return values == null ? null : values[0];
	}

	/** The texts of all form fields of that name, or null when there is none. */
	public String[] getValues(String name) {
		List<String> values = new ArrayList<String>();
		for (PartHeader p : parts) {
			if (!(p instanceof FilePart) && name.equals(p.getName())) {
				values.add(p.getText());
			}
		}
		return values.isEmpty() ? null : values.toArray(new String[values.size()]);
	}

	/** The first file part of that name, or null. */
	public FilePart getFile(String name) {
		for (PartHeader p : parts) {
			if (p instanceof FilePart && name.equals(p.getName())) {
				return (FilePart) p;
			}
		}
		return null;
	}
}
