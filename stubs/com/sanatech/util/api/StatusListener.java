// Stand-in for the office engine's status callbacks (com.sanatech, not available).
package com.sanatech.util.api;

public interface StatusListener {
	void docOpenStart();
	void docOpenEnd();
	void paginationStart(int page);
	void paginationEnd(int page);
	void paginationError(int page, int error);
	void renderingStart(int page);
	void renderingEnd(int page);
	void renderingError(int page, int error);
	void pageUpdate(int page);
}
