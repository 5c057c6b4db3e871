/*
 * An event pairing a progress message with its percentage, as ProgressEventListener.progressUpdate
 * receives it; both values are fixed at construction.
 */
package ji.v1event;

/** A progress message with its percentage done. */
public class ProgressUpdateEvent extends java.util.EventObject {

    private final String message;
    private final int percent;

    public ProgressUpdateEvent(Object source, String message, int percent) {
        super(source);
        this.message = message;
        this.percent = percent;
    }

    public String getMessage() {
        return message;
    }

    public int getPercent() {
        return percent;
    }
}
