package ji.conversation;

/** The formats (MIME types) a client may download a document in. */
public class DownloadFormats {

    private final String[] formats;

    public DownloadFormats(String... formats) {
        this.formats = formats == null ? new String[0] : formats.clone();
    }

    public String[] getFormats() {
        return formats.clone();
    }
}
