package ji.filenet.workplace;

import ji.server.repository.DocumentRepository;
import ji.server.repository.HttpRepository;
import ji.server.repository.jiRepositoryResourceFactoryBase;

/**
 * Resources for the FileNet Workplace repository (repositoryType=fnwp): Workplace hands out
 * document content over HTTP in the user's Workplace session, so documents are read through an
 * HTTP repository.
 */
public class jiFilenetWPResourceFactory extends jiRepositoryResourceFactoryBase {

    @Override
    public DocumentRepository getRepositoryDocumentManager() {
        // Built once; after a failure the next call tries again.
        if (documentManager == null) {
            logger.log("Using FileNet Workplace document repository");
            try {
                documentManager = new HttpRepository(repositoryRoot, configuration, servletContext, logger);
            } catch (Exception ex) {
                logger.log("Failure setting up FileNet Workplace document repository: " + ex.getMessage());
                documentManager = null;
            }
        }
        return documentManager;
    }
}
