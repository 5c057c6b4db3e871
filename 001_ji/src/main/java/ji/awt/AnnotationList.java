package ji.awt;

import java.util.ArrayList;

/** A named list of annotation items. */
public class AnnotationList extends ArrayList<Object> {

    private final String name;

    public AnnotationList(String name) {
        this.name = name;
    }

    public String toString() {
        return name + super.toString();
    }
}
