package ji.v1event;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An event sink that passes each event on to the sinks registered on it, in the order they were added.
 */
public class EventDispatcher implements EventSink {

    private final CopyOnWriteArrayList<EventSink> sinks = new CopyOnWriteArrayList<EventSink>();

    public void addEventSink(EventSink sink) {
        if (sink != null) {
            sinks.addIfAbsent(sink);
        }
    }

    public void removeEventSink(EventSink sink) {
        sinks.remove(sink);
    }

    public void handleEvent(ProgressEvent event) {
        for (EventSink sink : sinks) {
            sink.handleEvent(event);
        }
    }
}
