/*
 * Chooses a role provider for a repository context by trying the Workplace provider first and the
 * fallback only when that yields null. Neither path reads the context argument, and the fallback
 * shown returns null. The result is therefore null exactly when constructing the Workplace
 * provider fails.
 */
package ji.filenet;

import ji.filenet.workplace.WorkplaceRoleProvider;
import ji.repository.RepositoryContext;
import ji.repository.RoleProvider;

public class RepositoryFactory {

    public static RoleProvider findRepository(RepositoryContext context) {
        RoleProvider provider = createWorkplaceRepository(context);
        if (provider == null) {
            provider = createFallbackRepository(context);
        }
        return provider;
    }

    private static RoleProvider createFallbackRepository(RepositoryContext context) {
        return null;
    }

    private static RoleProvider createWorkplaceRepository(RepositoryContext context) {
        RoleProvider provider = null;
        try {
            // Any throwable raised while constructing the provider is swallowed and leaves
            // provider null, so findRepository moves on to the fallback.
            provider = new WorkplaceRoleProvider();
        } catch (Throwable t) {
            // swallow the exception
        }
        return provider;
    }
}
