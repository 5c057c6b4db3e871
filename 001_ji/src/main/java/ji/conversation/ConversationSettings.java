package ji.conversation;

import java.util.Properties;

/**
 * A conversation definition: "parameters" (comma-separated names), "default.NAME" (a default value),
 * "showStatus" (true to show the status with the parameters) and "downloadFormats" (comma-separated).
 */
public class ConversationSettings {

    private final Properties definition;

    public ConversationSettings(Properties definition) {
        this.definition = definition;
    }

    public String[] getParameterNames() {
        return split(definition.getProperty("parameters"));
    }

    public String getDefault(String name) {
        return definition.getProperty("default." + name);
    }

    public boolean showsStatus() {
        return Boolean.parseBoolean(definition.getProperty("showStatus", "false").trim());
    }

    public DownloadFormats getDownloadFormats() {
        return new DownloadFormats(split(definition.getProperty("downloadFormats")));
    }

    private static String[] split(String list) {
        if (list == null || list.trim().length() == 0) {
            return new String[0];
        }
        return list.trim().split("\\s*,\\s*");
    }
}
