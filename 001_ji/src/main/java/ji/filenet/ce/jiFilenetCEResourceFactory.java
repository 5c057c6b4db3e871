package ji.filenet.ce;

import ji.server.repository.DocumentRepository;
import ji.server.repository.jiRepositoryResourceFactoryBase;

/**
 * Resources for a repository read straight from the FileNet content engine (repositoryType=fnce).
 */
public class jiFilenetCEResourceFactory extends jiRepositoryResourceFactoryBase {

    @Override
    public DocumentRepository getRepositoryDocumentManager() {
        // Built once; after a failure the next call tries again.
        if (documentManager == null) {
            logger.log("Using FileNet CE document repository");
            try {
                documentManager = new CeDocumentRepository(repositoryRoot, configuration, servletContext, logger);
                documentManager.initialize(configuration, logger);
            } catch (Exception ex) {
                logger.log("Failure setting up FileNet CE document repository: " + ex.getMessage());
                documentManager = null;
            }
        }
        return documentManager;
    }
}
