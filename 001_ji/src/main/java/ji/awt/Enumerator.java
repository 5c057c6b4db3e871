package ji.awt;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

/** Walks over a snapshot of items, as an Enumeration or as an ItemEnumerator. */
public class Enumerator implements Enumeration<Object>, ItemEnumerator {

    private final Iterator<?> items;

    public Enumerator(Collection<?> items) {
        this.items = new java.util.ArrayList<Object>(items).iterator();
    }

    public boolean hasMoreElements() {
        return items.hasNext();
    }

    public Object nextElement() {
        return items.next();
    }

    public boolean hasMore() {
        return items.hasNext();
    }

    public Object next() {
        return items.next();
    }
}
