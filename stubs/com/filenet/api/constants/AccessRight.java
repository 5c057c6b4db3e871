/*
 * Stand-in for the content engine client API (com.filenet.api), whose server can't be had here: the engine
 * keeps its object stores, folders and versioned documents in a directory on this machine (see core.Connection).
 */
package com.filenet.api.constants;

public enum AccessRight {
	READ(1), WRITE(2), MAJOR_VERSION(4), LINK(16), MINOR_VERSION(64), DELETE(65536);

	private final int value;

	AccessRight(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
