package ji.v1event;

/** Listener of a title bar's document actions (the title activated). */
public interface DocumentEventListener extends java.awt.event.ActionListener {
}
