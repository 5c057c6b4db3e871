/*
 * Stand-in for the content engine client API (com.filenet.api), whose server can't be had here: the engine
 * keeps its object stores, folders and versioned documents in a directory on this machine (see core.Connection).
 */
package com.filenet.api.core;

import java.io.File;

/**
 * A connection to the engine at a uri: "file:&lt;path&gt;" or a plain path naming the engine directory; a
 * relative path lies under java.io.tmpdir. Each subdirectory of it is an object store.
 */
public class Connection {
	private final File root;

	Connection(String uri) {
		String path = uri.startsWith("file://") ? uri.substring(7) : uri.startsWith("file:") ? uri.substring(5) : uri;
		File f = new File(path);
		this.root = f.isAbsolute() ? f : new File(System.getProperty("java.io.tmpdir"), path);
	}

	public File getRoot() {
		return root;
	}
}
