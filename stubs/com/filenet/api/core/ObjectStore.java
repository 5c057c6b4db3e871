/*
 * Stand-in for the content engine client API (com.filenet.api), whose server can't be had here: the engine
 * keeps its object stores, folders and versioned documents in a directory on this machine (see core.Connection).
 */
package com.filenet.api.core;

import java.io.File;

/** An object store: documents under docs/ (one .properties and one .content file per version), folders under folders/. */
public class ObjectStore {
	final String name;
	final File dir;

	ObjectStore(Domain domain, String name) {
		this.name = name;
		this.dir = new File(domain.connection.getRoot(), name);
	}
}
