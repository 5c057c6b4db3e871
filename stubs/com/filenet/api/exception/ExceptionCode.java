/*
 * Stand-in for the content engine client API (com.filenet.api), whose server can't be had here: the engine
 * keeps its object stores, folders and versioned documents in a directory on this machine (see core.Connection).
 */
package com.filenet.api.exception;

public final class ExceptionCode {
	public static final ExceptionCode E_NOT_SUPPORTED = new ExceptionCode("E_NOT_SUPPORTED");
	public static final ExceptionCode E_OBJECT_NOT_FOUND = new ExceptionCode("E_OBJECT_NOT_FOUND");
	public static final ExceptionCode E_ACCESS_DENIED = new ExceptionCode("E_ACCESS_DENIED");
	public static final ExceptionCode E_NOT_AUTHENTICATED = new ExceptionCode("E_NOT_AUTHENTICATED");

	private final String key;

	private ExceptionCode(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
