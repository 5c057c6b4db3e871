package ji.conversation.control;

import ji.conversation.Conversation;
import startji.logging.jiLogManager;

/** A dialog conversation of a component, named by its log context. */
public class ConversationControl extends Conversation {

    private final String context;

    public ConversationControl(String context) {
        super(context);
        this.context = context;
    }

    public void show(String dialogName) throws Exception {
        super.show(dialogName);
        showDialog(context, dialogName);
    }

    /** Reports the named dialog in the context's log. */
    public static void showDialog(String context, String dialogName) {
        jiLogManager.logText(context, "Dialog: " + dialogName);
    }
}
