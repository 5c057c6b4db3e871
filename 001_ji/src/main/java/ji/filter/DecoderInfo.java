package ji.filter;

/** Name and numbered messages of a decoder. A message answers with its number (the texts are not held). */
public class DecoderInfo {

	private final String name;

	public DecoderInfo(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getMessage(int id) {
		return "#" + id;
	}
}
