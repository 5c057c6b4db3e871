package view.util;

/** One entry of a folder listing: its id under the key, and its name. */
public class ZoomLevels extends Environment {

	public static ZoomLevels create(String key, String id, String name) {
		ZoomLevels z = new ZoomLevels();
		if (id != null)
			z.put(key, id);
		if (name != null)
			z.put("name", name);
		return z;
	}

	/** Valid when it has both an id and a name. */
	public boolean isValid() {
		return size() == 2;
	}
}
