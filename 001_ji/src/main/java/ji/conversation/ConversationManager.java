package ji.conversation;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/** Serves the conversation requests: advertisement, handshake (create or resume) and style download. */
public interface ConversationManager {

    /** Writes the conversations on offer. */
    void sendAdvertisement(Map parameters, OutputStream out) throws IOException;

    /** A new conversation of the named definition; fails with code 1703 when there is no such definition. */
    Conversation createConversation(String conversationId, String clientType, long timeout,
            ConversationListener listener, String ticket) throws Exception;

    /**
     * Takes the client's values for the conversation named by "correspondenceId". Returns the conversation
     * to answer with, or null when the answer has been written here (conversation unknown or ended).
     */
    Conversation resumeConversation(OutputStream out, Map parameters) throws IOException;

    /** The style of that name, or null. */
    StyleDefinition getStyleDefinition(String styleSpec) throws IOException;

    void close();
}
