package ji.repository;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Lists the repository role names of the user of a request; never null.
 */
public interface RoleProvider {
	List getRoleNames(HttpServletRequest request);
}
