/*
 * Event that hands a conversation to its listener, exposing the conversation as the client's
 * correspondence.
 */
package ji.conversation;

/** The event a conversation's listener receives. */
public class CorrespondenceEvent extends ConversationEvent {

    public CorrespondenceEvent(Conversation conversation, int type) {
        super(conversation, type);
    }

    /**
     * The source conversation itself is returned as the Correspondence.
     */
    public Correspondence getCorrespondence() {
        return getConversation();
    }
}
