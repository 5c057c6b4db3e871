package ji.v1event;

/** A page event: type 10 page available, 11 document opened, 12 page updated; a value and a version (-1 none). */
public class PageEvent extends java.util.EventObject {

    private final int type;
    private final int value;
    private final int version;

    public PageEvent(Object source, int type, int value, int version) {
        super(source);
        this.type = type;
        this.value = value;
        this.version = version;
    }

    public int getType() {
        return type;
    }

    public int getValue() {
        return value;
    }

    public int getVersion() {
        return version;
    }
}
