/*
 * Conversation-side alias for the document password property key.
 */
package ji.conversation.definition;

public interface ConversationKeys {

    String DOCUMENT_PASSWORD = PropertyKeys.PASSWORD;
}
