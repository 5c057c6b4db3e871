/*
 * Manages conversations whose definitions and styles are files in one directory.
 * createConversation loads a NAME.properties definition, opens a Conversation with a random UUID
 * and stores it in the live map by correspondence id. resumeConversation finds it again by that
 * id, then either ends it or passes it the client's values. Both calls first sweep out expired
 * conversations. Every conversation taken out of the map has its listener told the reason code (2,
 * 6 or 9) before it is disposed.
 */
package ji.conversation.control;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import ji.conversation.Conversation;
import ji.conversation.ConversationListener;
import ji.conversation.ConversationManager;
import ji.conversation.ConversationSettings;
import ji.conversation.StyleDefinition;
import startji.logging.jiLogManager;

/**
 * The conversation manager of a web application, reading its resource directory (WEB-INF/conversation):
 * NAME.properties defines conversation NAME (see ConversationSettings), NAME.zip is style NAME. Live
 * conversations are kept by correspondence id until the client ends them (event 2), they expire (6) or
 * the handler closes (9).
 */
public class ConversationHandler implements ConversationManager {

    /**
     * The first character must be a letter, digit or underscore, and there are no path separators,
     * so ".." and "a/b" are rejected.
     */
    private static final String NAME = "[A-Za-z0-9_][A-Za-z0-9_.-]*";

    private final File directory;
    private final String logName;
    /**
     * Keyed by correspondence id; entries leave only through end or cancel, expire, or close.
     */
    private final Map<String, Conversation> live = new ConcurrentHashMap<String, Conversation>();

    public ConversationHandler(String resourcePath, String logName) {
        this.directory = resourcePath == null ? null : new File(resourcePath);
        this.logName = logName;
    }

    private File resource(String name, String extension) {
        // Null means no such resource: no directory, a null name, a name outside the pattern, or a
        // path that is not an existing plain file.
        if (directory == null || name == null || !name.matches(NAME)) {
            return null;
        }
        File f = new File(directory, name + extension);
        return f.isFile() ? f : null;
    }

    /** One line "conversation=NAME" per definition, in name order. */
    public void sendAdvertisement(Map parameters, OutputStream out) throws IOException {
        String[] files = directory == null ? null : directory.list();
        List<String> names = new ArrayList<String>();
        for (String f : files == null ? new String[0] : files) {
            // 11 is the length of ".properties", so "a.properties" yields "a"; a file named just
            // ".properties" gives an empty stem, which the pattern rejects.
            if (f.endsWith(".properties") && f.substring(0, f.length() - 11).matches(NAME)) {
                names.add(f.substring(0, f.length() - 11));
            }
        }
        String[] sorted = names.toArray(new String[0]);
        Arrays.sort(sorted);
        StringBuilder sb = new StringBuilder();
        for (String n : sorted) {
            sb.append("conversation=").append(n).append('\n');
        }
        out.write(sb.toString().getBytes("UTF-8"));
        out.flush();
    }

    public Conversation createConversation(String conversationId, String clientType, long timeout,
            ConversationListener listener, String ticket) throws Exception {
        File f = resource(conversationId, ".properties");
        if (f == null) {
            // Code 1703 signals an unknown definition, as the interface promises.
            throw new ConversationException("No conversation definition " + conversationId, 1703);
        }
        Properties definition = new Properties();
        InputStream in = new FileInputStream(f);
        try {
            definition.load(in);
        }
        finally {
            in.close();
        }
        expire();
        Conversation c = new Conversation(conversationId, new ConversationSettings(definition));
        c.open(UUID.randomUUID().toString(), listener, timeout);
        // Stored under the id that resumeConversation later reads from the correspondenceId
        // parameter.
        live.put(c.getCorrespondenceId(), c);
        if (jiLogManager.isTrace(30)) {
            jiLogManager.logText(logName, "Conversation " + conversationId + " started for " + clientType + ": " + c.getCorrespondenceId());
        }
        return c;
    }

    /** "action=end" or "action=cancel" ends the conversation; otherwise the values sent are taken. */
    public Conversation resumeConversation(OutputStream out, Map parameters) throws IOException {
        expire();
        // A missing correspondenceId becomes the string "null" through String.valueOf and is
        // looked up like any other id.
        Conversation c = live.get(String.valueOf(first(parameters.get("correspondenceId"))));
        if (c == null) {
            out.write("status=unknown\n".getBytes("UTF-8"));
            out.flush();
            return null;
        }
        String action = first(parameters.get("action"));
        if ("end".equals(action) || "cancel".equals(action)) {
            // Removed before the listener hears event 2, so a later request gets status=unknown;
            // cancel also calls cancel() first.
            live.remove(c.getCorrespondenceId());
            if ("cancel".equals(action)) {
                c.cancel();
            }
            c.notifyListener(2);
            c.dispose();
            out.write("status=ended\n".getBytes("UTF-8"));
            out.flush();
            return null;
        }
        // For any other action the values are taken and update runs, and the caller answers for
        // the returned conversation.
        c.receive(parameters);
        c.update();
        return c;
    }

    public StyleDefinition getStyleDefinition(String styleSpec) {
        File f = resource(styleSpec, ".zip");
        return f == null ? null : new StyleDefinition(f);
    }

    /** Ends the conversations whose time is up. */
    public void expire() {
        long now = System.currentTimeMillis();
        // ConcurrentHashMap iterators allow removal while iterating.
        for (Iterator<Conversation> it = live.values().iterator(); it.hasNext();) {
            Conversation c = it.next();
            if (c.isExpired(now)) {
                it.remove();
                c.notifyListener(6);
                c.dispose();
            }
        }
    }

    public void close() {
        // Entries added while this loop runs may or may not be seen by the weakly consistent
        // iterator.
        for (Iterator<Conversation> it = live.values().iterator(); it.hasNext();) {
            Conversation c = it.next();
            it.remove();
            c.notifyListener(9);
            c.dispose();
        }
    }

    /**
     * Handles a String[] (first element, or null when empty) or a plain String; any other type
     * throws ClassCastException.
     */
    private static String first(Object value) {
        if (value instanceof String[]) {
            return ((String[]) value).length > 0 ? ((String[]) value)[0] : null;
        }
        return (String) value;
    }
}
