package ji.v1event;

/**
 * Receiver of progress events. fire and fireEvent are the senders' names for handleEvent.
 */
public interface EventSink {

    void handleEvent(ProgressEvent event);

    default void fire(ProgressEvent event) {
        handleEvent(event);
    }

    default void fireEvent(ProgressEvent event) {
        handleEvent(event);
    }
}
