package ji.conversation;

import java.util.List;

/** A named parameter with its values (ParameterValue items). */
public interface DocumentParameter {

    String getName();

    List getValues();
}
