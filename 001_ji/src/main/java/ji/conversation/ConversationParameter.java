/*
 * Holds one named conversation parameter and its values. setValues builds a fresh list and swaps
 * it in, so a list returned earlier by getValues keeps its old contents.
 */
package ji.conversation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConversationParameter implements DocumentParameter {

    private final String name;
    private List<ParameterValue> values = Collections.emptyList();

    public ConversationParameter(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The current values, in order; empty when none. */
    public List getValues() {
        return values;
    }

    /** Replaces all values; null entries are left out. */
    public void setValues(String[] newValues) {
        List<ParameterValue> l = new ArrayList<ParameterValue>();
        if (newValues != null) {
            for (String v : newValues) {
                if (v != null) {
                    l.add(new ParameterValue(v));
                }
            }
        }
        // The list is wrapped only after filling, so callers cannot change it; for example {"a",
        // null, "b"} gives two values.
        values = Collections.unmodifiableList(l);
    }
}
