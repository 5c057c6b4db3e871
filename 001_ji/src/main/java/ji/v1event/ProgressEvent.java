package ji.v1event;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * A progress report: a type (1 status text, 4 percentage, 9 message, 23 progressive percentage, ...),
 * a percentage and a text. Types 4 and 23 also carry the percentage as text ("0").
 */
public class ProgressEvent extends java.util.EventObject {

    private final int type;
    private String text;
    private int percent;
    private boolean background;
    private final Set<Object> notified = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));

    public ProgressEvent(Object source, int type) {
        this(source, type, null, 0, false);
    }

    public ProgressEvent(Object source, int type, int percent) {
        this(source, type, null, percent, false);
    }

    public ProgressEvent(Object source, int type, String text) {
        this(source, type, text, 0, false);
        setValue(text);
    }

    public ProgressEvent(Object source, int type, String text, int percent) {
        this(source, type, text, percent, false);
    }

    /** A percentage report with a text. */
    public ProgressEvent(Object source, String text, int percent) {
        this(source, 4, text, percent, false);
    }

    public ProgressEvent(Object source, int type, String text, int percent, boolean background) {
        super(source);
        this.type = type;
        this.text = text;
        this.percent = percent;
        this.background = background;
    }

    /** Listener that hands each event to the sink; null for a null sink. */
    public static ProgressListener fromSink(final EventSink sink) {
        if (sink == null) {
            return null;
        }
        return new ProgressListener() {
            public void progressChanged(ProgressEvent event) {
                sink.fire(event);
            }
        };
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public int getProgress() {
        return percent;
    }

    public boolean isBackground() {
        return background;
    }

    /** Sets the text; a whole number also sets the percentage. */
    public void setValue(String value) {
        text = value;
        if (value != null) {
            try {
                percent = Integer.parseInt(value.trim());
            }
            catch (NumberFormatException e) {
                // plain text
            }
        }
    }

    public void setMessage(String message) {
        setValue(message);
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    /** Whether the event has already reached the given receiver. */
    public boolean isNotified(Object receiver) {
        return notified.contains(receiver);
    }

    public void setNotified(Object receiver) {
        notified.add(receiver);
    }
}
