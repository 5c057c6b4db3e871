package ji.conversation;

/** What a client has sent in a conversation: values by name and the parameters. */
public interface Correspondence {

    String getValue(String name);

    ConversationParameters getParameterSet();
}
