package ji.v1event;

/** Listener of a title bar's item: told when the item is selected or deselected. */
public interface Environment extends java.util.EventListener {

    void itemChanged(Object source, boolean selected);
}
