/*
 * Callback receiving each ProgressEvent; ProgressEvent.fromSink adapts an EventSink to it.
 */
package ji.v1event;

public interface ProgressListener extends java.util.EventListener {

    void progressChanged(ProgressEvent event);
}
