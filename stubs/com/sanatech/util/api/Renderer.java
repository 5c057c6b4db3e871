// Stand-in for the office engine's page renderer interface (com.sanatech, not available).
package com.sanatech.util.api;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/** A paginated document: pages 1-based, sizes in points. */
public interface Renderer {

	int getPageCount();

	/** Waits for the page: 3 ready, 4 not ready yet (poll again), other values failed. */
	int blockForPage(int page) throws InterruptedException;

	float getPageWidth(int page);

	float getPageHeight(int page);

	/** Draws the page at scale; clip (page units) null for the whole page. */
	int render(Graphics2D g, int page, float scale, Rectangle clip);
}
