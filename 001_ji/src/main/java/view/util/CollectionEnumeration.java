/*
 * Wraps a collection's iterator as an Enumeration, yielding its elements once, in the collection's
 * iteration order.
 */
package view.util;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

public class CollectionEnumeration implements Enumeration {

	private final Iterator it;

	public CollectionEnumeration(Collection c) {
		// The iterator is taken once, so a second pass needs a new enumeration.
		it = c.iterator();
	}

	public boolean hasMoreElements() {
		return it.hasNext();
	}

	public Object nextElement() {
		return it.next();
	}
}
