package ji.filter;

/** Numbered action names; a lookup answers with the number. */
public final class ActionNames {

	private ActionNames() {
	}

	public static String get(int id, Object context) {
		return "#" + id;
	}
}
