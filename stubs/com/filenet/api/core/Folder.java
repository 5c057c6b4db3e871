/*
 * Stand-in for the content engine client API (com.filenet.api), whose server can't be had here: the engine
 * keeps its object stores, folders and versioned documents in a directory on this machine (see core.Connection).
 */
package com.filenet.api.core;

import com.filenet.api.util.Id;

/** A folder: a directory under the object store's folders/ directory, with an id derived from its store and path. */
public class Folder {
	private final ObjectStore store;
	private final String path;

	Folder(ObjectStore store, String path) {
		this.store = store;
		this.path = path;
	}

	public Id get_Id() {
		return Id.nameId("folder:" + store.name + path);
	}

	public String get_FolderName() {
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
