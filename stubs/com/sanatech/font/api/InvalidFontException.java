// Stand-in for the office engine's font refusal (com.sanatech, not available).
package com.sanatech.font.api;

/** A font that may not be used or replaced. */
public class InvalidFontException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
