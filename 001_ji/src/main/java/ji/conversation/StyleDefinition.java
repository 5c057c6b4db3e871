package ji.conversation;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/** A style (zip of a client's style resources) kept as a file. */
public class StyleDefinition {

    private final File file;

    public StyleDefinition(File file) {
        this.file = file;
    }

    public void writeTo(OutputStream out) throws IOException {
        Files.copy(file.toPath(), out);
        out.flush();
    }
}
