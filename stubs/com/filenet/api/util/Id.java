/*
 * Stand-in for the content engine client API (com.filenet.api), whose server can't be had here: the engine
 * keeps its object stores, folders and versioned documents in a directory on this machine (see core.Connection).
 */
package com.filenet.api.util;

import java.util.UUID;

/** An object id in the braced GUID form "{XXXXXXXX-XXXX-...}"; ids compare ignoring braces and case. */
public final class Id {
	private final String id;

	public Id(String id) {
		String s = id.trim();
		if (s.startsWith("{") && s.endsWith("}"))
			s = s.substring(1, s.length() - 1);
		this.id = "{" + s.toUpperCase() + "}";
	}

	public static Id createId() {
		return new Id(UUID.randomUUID().toString());
	}

	public static Id nameId(String name) {
		return new Id(UUID.nameUUIDFromBytes(name.getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString());
	}

	public boolean equals(Object o) {
		return o instanceof Id && ((Id) o).id.equals(id);
	}

	public int hashCode() {
		return id.hashCode();
	}

	public String toString() {
		return id;
	}
}
