/*
 * Serves documents from the content engine. For each request it finds the engine user, parses the
 * object store and id, and fetches the document in its own session. It streams the content into a
 * file in this repository's directory, named by the request's document id, and returns it as a
 * FileDocument with the engine's MIME type. The session is logged out on success and on failure.
 */
package ji.filenet.ce;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.security.auth.login.LoginException;
import javax.servlet.ServletContext;

import com.filenet.api.core.Document;

import app.streamer.servlet.ConfigurableServlet;
import ji.ce.CeConfig;
import ji.ce.CeSession;
import ji.ce.CeUserContext;
import ji.ce.DocumentId;
import ji.ce.ServerVersionChecker;
import ji.filenet.FilenetContextProvider;
import ji.logging.jiLogger;
import ji.server.repository.FileDocument;
import ji.server.repository.FileDocumentRepository;
import ji.server.repository.RepositoryDocument;
import ji.streamer.client.RequestContext;
import view.util.ConfigStore;

/**
 * Documents fetched from the content engine as the request's Workplace user (objectStoreName and
 * id parameters) into a local copy named by the document id, which the file repository then serves.
 * The engine is reached through the stanza, uri and useJAAS settings, or WcmApiConfig.properties.
 */
public class CeDocumentRepository extends FileDocumentRepository {
    private String stanza, uri;
    private boolean useJaas;
    private FilenetContextProvider users;
    private jiLogger logger;

    public CeDocumentRepository(String name, ConfigStore config, ServletContext context, jiLogger logger) throws IOException {
        // Local copies go under the system temp directory, in "ce-" followed by the repository
        // name.
        super(name, new File(System.getProperty("java.io.tmpdir"), "ce-" + name).getPath());
        this.logger = logger;
        stanza = config.getString("stanza", null);
        uri = config.getString("uri", null);
        // Only a missing stanza or uri is taken from WcmApiConfig.properties; a value given in the
        // config wins.
        if (stanza == null || uri == null) {
            CeConfig ce = CeConfig.load(ConfigurableServlet.resolveContextPath(context, "/WEB-INF/WcmApiConfig.properties"),
                    context.getInitParameter("configurationDirectory"));
            stanza = stanza == null ? ce.getStanza() : stanza;
            uri = uri == null ? ce.getUri() : uri;
        }
        // JAAS is on unless useJAAS is exactly "false". A request also uses it only when its user
        // has JAAS available.
        useJaas = !"false".equals(config.getString("useJAAS", null));
        users = new FilenetContextProvider(logger, name);
    }

    @Override
    public RepositoryDocument getDocument(RequestContext context) throws IOException {
        // A request with no content engine user fails with an IOException before any session is
        // made.
        CeUserContext user = (CeUserContext) users.getContext(context.getRequest());
        if (user == null)
            throw new IOException("No content engine user for the request");
        DocumentId id = DocumentId.parse(context.getParameters(), logger);
        CeSession session = new CeSession(logger, user, stanza, uri, useJaas && user.jaasAvailable);
        try {
            ServerVersionChecker found = session.fetchDocument(id.objectStore, id.getId());
            if (!found.isValid())
                throw new FileNotFoundException(id.toString());
            Document doc = (Document) found.getObject();
            // A second fetch under the same document id replaces the earlier copy.
            File file = new File(repositoryPath, context.getDocumentId());
            InputStream in = doc.accessContentStream(0);
            Path part = null;
            try {
                // The content is first written to a temp file in the target's own directory. This
                // lets the move be atomic, so readers of the target never see a half-written file.
                part = Files.createTempFile(file.getAbsoluteFile().getParentFile().toPath(), "ce-", ".part");
                Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
                Files.move(part, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } finally {
                in.close();
                // This removes the partial file after a failed copy or move. After a successful
                // move it no longer exists, and nothing is removed.
                if (part != null)
                    Files.deleteIfExists(part);
            }
            return new FileDocument(context.getEncoding(), file, context.getDocumentId(), doc.get_MimeType());
        } finally {
            try {
                // A failed logout is only logged, so it does not hide the result or an exception
                // from the fetch.
                session.logout();
            } catch (LoginException e) {
                logger.log("Content engine logout failed", e);
            }
        }
    }
}
