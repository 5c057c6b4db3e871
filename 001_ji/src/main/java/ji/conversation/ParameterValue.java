/*
 * Immutable holder of one parameter value string, set at construction.
 */
package ji.conversation;

public class ParameterValue {

    private final String value;

    public ParameterValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
