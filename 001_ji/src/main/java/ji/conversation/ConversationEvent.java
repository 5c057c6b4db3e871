package ji.conversation;

/**
 * Something happened to a conversation. Types: 2 ended by the client, 5 parameter values changed,
 * 6 expired, 9 closed with its manager.
 */
public class ConversationEvent extends java.util.EventObject {

    private final int type;

    public ConversationEvent(Conversation conversation, int type) {
        super(conversation);
        this.type = type;
    }

    public Conversation getConversation() {
        return (Conversation) getSource();
    }

    public int getType() {
        return type;
    }
}
