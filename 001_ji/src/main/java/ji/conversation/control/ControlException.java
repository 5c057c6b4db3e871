package ji.conversation.control;

/** A job needs the client's part in a conversation before it can go on. */
public class ControlException extends Exception {

    public ControlException(String message) {
        super(message);
    }
}
