/*
 * Stand-in for the content engine client API (com.filenet.api), whose server can't be had here: the engine
 * keeps its object stores, folders and versioned documents in a directory on this machine (see core.Connection).
 */
package com.filenet.api.core;

import java.io.InputStream;

/** Content to be sent to the engine: read from its capture source when the document is saved. */
public class ContentTransfer {
	InputStream source;
	String contentType;

	public void setCaptureSource(InputStream source) {
		this.source = source;
	}

	public void set_ContentType(String contentType) {
		this.contentType = contentType;
	}
}
