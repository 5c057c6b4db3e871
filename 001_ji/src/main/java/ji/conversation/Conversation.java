package ji.conversation;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * One conversation with a client: the parameters of its definition with their values, the values the
 * client sent, and how it is offered (download formats, redaction, observer). Parameters named in the
 * filtered set are neither written to the client nor taken from it.
 */
public class Conversation implements Correspondence {

    private final String name;
    private final ConversationSettings settings;
    private final ConversationParameters parameters;
    private final Map<String, String> properties = new HashMap<String, String>();
    private String correspondenceId;
    private ConversationListener listener;
    private long timeout;
    private long expiresAt = Long.MAX_VALUE;
    private DownloadFormats downloadFormats;
    private Set<String> filtered = new HashSet<String>();
    private boolean redactionEnabled = true;
    private boolean unconfigured = true;
    private boolean cancelled;
    private String dialog;

    public Conversation(String name, ConversationSettings settings) {
        this.name = name;
        this.settings = settings;
        this.parameters = new ConversationParameters(settings);
        this.downloadFormats = settings.getDownloadFormats();
    }

    /** A conversation without parameters. */
    protected Conversation(String name) {
        this(name, new ConversationSettings(new Properties()));
    }

    /** Starts the conversation under the given id; it expires timeout ms after its last exchange. */
    public void open(String correspondenceId, ConversationListener listener, long timeout) {
        this.correspondenceId = correspondenceId;
        this.listener = listener;
        this.timeout = timeout;
        touch();
    }

    public String getCorrespondenceId() {
        return correspondenceId;
    }

    public void touch() {
        expiresAt = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
    }

    public boolean isExpired(long now) {
        return now > expiresAt;
    }

    public ConversationSettings getSettings() {
        return settings;
    }

    public ConversationParameters getParameters() {
        return parameters;
    }

    public ConversationParameters getParameterSet() {
        return parameters;
    }

    /** A value the client sent or the observer set, else the first value of the parameter of that name. */
    public String getValue(String key) {
        String v = properties.get(key);
        ConversationParameter p = parameters.getParameter(key);
        if (v == null && p != null && !p.getValues().isEmpty()) {
            v = ((ParameterValue) p.getValues().get(0)).getValue();
        }
        return v;
    }

    public boolean hasValue(String key) {
        return getValue(key) != null;
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    /**
     * Takes what the client sent (values String or String[]): values of the conversation's parameters
     * replace theirs, except filtered ones; other names are kept as values.
     */
    public void receive(Map sent) {
        for (Iterator it = sent.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            String key = String.valueOf(e.getKey());
            String[] values = e.getValue() instanceof String[] ? (String[]) e.getValue() : new String[] { (String) e.getValue() };
            ConversationParameter p = parameters.getParameter(key);
            if (p == null) {
                properties.put(key, values.length > 0 ? values[0] : null);
            }
            else if (!filtered.contains(key)) {
                p.setValues(values);
            }
        }
        touch();
    }

    /** Tells the listener that the parameter values have changed. */
    public void update() {
        notifyListener(5);
    }

    public void notifyListener(int type) {
        if (listener != null) {
            listener.correspondenceUpdate(new CorrespondenceEvent(this, type));
        }
    }

    public void setDownloadFormats(DownloadFormats formats) {
        downloadFormats = formats != null ? formats : settings.getDownloadFormats();
    }

    public void setFilteredParameters(HashSet names) {
        filtered = names == null ? new HashSet<String>() : new HashSet<String>(names);
    }

    public void setRedactionEnabled(boolean enabled) {
        redactionEnabled = enabled;
    }

    /** Names the value by which the client's observer (ticket) is known. */
    public void setObserver(String key, String value) {
        if (key != null && value != null) {
            properties.put(key, value);
        }
    }

    public boolean isUnconfigured() {
        return unconfigured;
    }

    public void setUnconfigured(boolean unconfigured) {
        this.unconfigured = unconfigured;
    }

    /** Asks for the values of the named dialog; without a user to answer, none arrive. */
    public void show(String dialogName) throws Exception {
        dialog = dialogName;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void dispose() {
        listener = null;
    }

    /** Writes the conversation to the client as "key=value" lines (values URL-encoded), the status first. */
    public void writeResponse(String status, OutputStream out) throws IOException {
        StringBuilder sb = new StringBuilder();
        line(sb, "status", status);
        line(sb, "correspondenceId", correspondenceId);
        line(sb, "conversationId", name);
        line(sb, "dialog", dialog);
        line(sb, "redaction", String.valueOf(redactionEnabled));
        for (Map.Entry<String, String> e : properties.entrySet()) {
            line(sb, "value." + e.getKey(), e.getValue());
        }
        for (Object o : parameters.getParameterList()) {
            ConversationParameter p = (ConversationParameter) o;
            if (!filtered.contains(p.getName())) {
                line(sb, "parameter", p.getName());
                for (Object v : p.getValues()) {
                    line(sb, "parameter." + p.getName(), ((ParameterValue) v).getValue());
                }
            }
        }
        for (String f : downloadFormats.getFormats()) {
            line(sb, "downloadFormat", f);
        }
        if (settings.showsStatus() && parameters.getMessageData() != null) {
            line(sb, "messages", String.valueOf(parameters.getMessageData()));
        }
        out.write(sb.toString().getBytes("UTF-8"));
        out.flush();
    }

    private static void line(StringBuilder sb, String key, String value) throws UnsupportedEncodingException {
        if (value != null) {
            sb.append(key).append('=').append(URLEncoder.encode(value, "UTF-8")).append('\n');
        }
    }
}
