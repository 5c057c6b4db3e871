/*
 * Callback interface through which a conversation's listener receives its correspondence events.
 */
package ji.conversation;

public interface ConversationListener extends java.util.EventListener {

    void correspondenceUpdate(CorrespondenceEvent event);
}
