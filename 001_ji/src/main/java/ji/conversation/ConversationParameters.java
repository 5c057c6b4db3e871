package ji.conversation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The parameters of a conversation, in the order of its definition, and the message data shown with them. */
public class ConversationParameters {

    private final Map<String, ConversationParameter> parameters = new LinkedHashMap<String, ConversationParameter>();
    private Object messageData;

    /** One parameter per name, each starting with the settings' default value (if any). */
    public ConversationParameters(ConversationSettings settings) {
        for (String name : settings.getParameterNames()) {
            ConversationParameter p = new ConversationParameter(name);
            String dflt = settings.getDefault(name);
            if (dflt != null) {
                p.setValues(new String[] { dflt });
            }
            parameters.put(name, p);
        }
    }

    /** The parameter of that name, or null when the definition has none. */
    public ConversationParameter getParameter(String name) {
        return parameters.get(name);
    }

    public List getParameterList() {
        return Collections.unmodifiableList(new ArrayList<ConversationParameter>(parameters.values()));
    }

    public List getParameters() {
        return getParameterList();
    }

    /** Messages (a jiMessageData) written with the parameters. */
    public void setMessageData(Object messageData) {
        this.messageData = messageData;
    }

    public Object getMessageData() {
        return messageData;
    }
}
