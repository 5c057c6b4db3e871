package ji.filter;

/** Numbered filter texts (names, descriptions); a lookup answers with the number. */
public final class Settings {

	private Settings() {
	}

	public static String getString(int id, Object context) {
		return "#" + id;
	}
}
