/*
 * Stand-in for the Workplace web application's access roles (com.filenet.wcm apps), a host application that
 * can't be had here: the role names come from the session attribute wcm.roles (see WcmDataStore).
 */
package com.filenet.wcm.apps.server.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.filenet.wcm.toolkit.server.util.WcmDataStore;

public class AccessRoles {
	private final List<Role> roles;

	private AccessRoles(List<Role> roles) {
		this.roles = roles;
	}

	public static AccessRoles getInstance(WcmDataStore store) {
		Object value = store.getSession().getAttribute(WcmDataStore.ROLES);
		if (value == null)
			return new AccessRoles(null);
		Collection names = value instanceof Collection ? (Collection) value : Arrays.asList(value.toString().split(","));
		List<Role> roles = new ArrayList<Role>();
		for (Iterator it = names.iterator(); it.hasNext();) {
			String name = it.next().toString().trim();
			if (name.length() > 0)
				roles.add(new Role(name));
		}
		return new AccessRoles(roles);
	}

	/** The roles; null when the session holds no role set. */
	public List getRoleList() {
		return roles;
	}

	public Map getRoleMap() {
		Map<String, Role> map = new LinkedHashMap<String, Role>();
		if (roles != null)
			for (Role r : roles)
				map.put(r.getName(), r);
		return map;
	}

	public static class Role {
		private final String name;

		Role(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
