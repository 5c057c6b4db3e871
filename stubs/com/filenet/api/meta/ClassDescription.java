/*
 * Stand-in for the content engine client API (com.filenet.api), whose server can't be had here: the engine
 * keeps its object stores, folders and versioned documents in a directory on this machine (see core.Connection).
 */
package com.filenet.api.meta;

import com.filenet.api.util.Id;

/** A document class; its id is derived from its symbolic name. */
public class ClassDescription {
	private final String name;

	public ClassDescription(String name) {
		this.name = name;
	}

	public Id get_Id() {
		return Id.nameId("class:" + name);
	}

	public String get_DisplayName() {
		return name;
	}
}
