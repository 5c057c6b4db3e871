package ji.v1event;

/** Outcome of a transfer: the type tells what happened (0 completed, 1 failed, ...). */
public class FeedbackEvent extends java.util.EventObject {

    private final int type;

    public FeedbackEvent(Object source, int type) {
        super(source);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
