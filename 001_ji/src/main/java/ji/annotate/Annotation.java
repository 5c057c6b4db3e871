package ji.annotate;

import java.util.Hashtable;
import java.util.Vector;

import ji.annotate.api.AnnotationSet;
import ji.awt.Enumerator;
import ji.awt.ItemEnumerator;
import ji.document.DocumentModel;

/**
 * The annotations of a document, read from the INI text that ji.server.annotation reads and
 * writes: a "[TYPE]" line opens an annotation, "KEY = VALUE" (or "KEY=VALUE") lines give its
 * properties, "[EMPTY]" ends the data.
 */
public class Annotation implements AnnotationSet {

	private final String name;
	private final Vector items = new Vector();

	public Annotation(String name) {
		this.name = name;
	}

	/**
	 * Adds the annotations of the INI lines that lie on the given page (all for -1). A "[REMOVE]"
	 * section drops the annotations read so far on its page.
	 */
	public void load(String[] lines, int page) {
		String type = null;
		Hashtable props = null;
		for (int i = 0; i <= lines.length; i++) {
			String line = i < lines.length && lines[i] != null ? lines[i].trim() : null;
			if (line == null || (line.startsWith("[") && line.endsWith("]"))) {
				if (type != null) {
					AnnotationItem item = new AnnotationItem(type, props);
					if (page == -1 || item.getPageNumber(-1) == page) {
						if (type.equalsIgnoreCase("remove")) {
							removePage(item.getPageNumber(-1));
						} else {
							items.addElement(item);
						}
					}
				}
				type = line == null ? null : line.substring(1, line.length() - 1).trim();
				if ("empty".equalsIgnoreCase(type)) {
					return;
				}
				props = new Hashtable();
			} else if (props != null && line.indexOf('=') > 0) {
				int eq = line.indexOf('=');
				props.put(line.substring(0, eq).trim().toUpperCase(), line.substring(eq + 1).trim());
			}
		}
	}

	private void removePage(int page) {
		for (int i = items.size() - 1; i >= 0; i--) {
			if (page == -1 || get(i).getPageNumber(-1) == page) {
				items.removeElementAt(i);
			}
		}
	}

	public void add(AnnotationItem item) {
		items.addElement(item);
	}

	public int getCount() {
		return items.size();
	}

	public AnnotationItem get(int index) {
		return (AnnotationItem) items.elementAt(index);
	}

	public AnnotationItem getAnnotation(int index) {
		return get(index);
	}

	public Enumerator elements() {
		return new Enumerator(items);
	}

	/** The indexes of the items, for get(Object). */
	public ItemEnumerator keys() {
		Vector v = new Vector();
		for (int i = 0; i < items.size(); i++) {
			v.addElement(Integer.valueOf(i));
		}
		return new Enumerator(v);
	}

	/** The item at an index given as Integer, or the item itself. */
	public Object get(Object key) {
		return key instanceof Integer ? get(((Integer) key).intValue()) : key;
	}

	public void add(AnnotationRecord item, DocumentModel document) {
		add((AnnotationItem) item);
	}

	/** The annotations placed on an image page (by setImagePage or by their own page). */
	public Vector getForPage(int imagePage) {
		Vector v = new Vector();
		for (int i = 0; i < items.size(); i++) {
			if (get(i).getImagePage() == imagePage) {
				v.addElement(get(i));
			}
		}
		return v;
	}

	public void removeAll(boolean dispose) {
		if (dispose) {
			for (int i = 0; i < items.size(); i++) {
				get(i).dispose();
			}
		}
		items.removeAllElements();
	}

	public void dispose() {
		removeAll(true);
	}

	public String toString() {
		return name + " (" + items.size() + ")";
	}
}
