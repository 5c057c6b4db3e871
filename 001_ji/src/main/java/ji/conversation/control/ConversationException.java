package ji.conversation.control;

/** The named conversation (e.g. a password prompt) must be held with the client; code tells why. */
public class ConversationException extends ControlException {

    private final String conversationName;
    private final int code;

    public ConversationException(String conversationName, int code) {
        super(conversationName + " (" + code + ")");
        this.conversationName = conversationName;
        this.code = code;
    }

    public String getConversationName() {
        return conversationName;
    }

    public int getCode() {
        return code;
    }
}
