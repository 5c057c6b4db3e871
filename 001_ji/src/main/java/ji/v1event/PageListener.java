/*
 * Callback through which a PageEvent's type, value and version reach a receiver.
 */
package ji.v1event;

public interface PageListener extends java.util.EventListener {

    void pageChanged(PageEvent event);
}
