/*
 * Steps through items one at a time: hasMore, then next.
 */
package ji.awt;

public interface ItemEnumerator {

    boolean hasMore();

    Object next();
}
