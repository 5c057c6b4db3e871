package ji.filter;

import java.awt.Rectangle;

/** A word of a page's text and where it stands on the page. getBounds gives the box itself, not a copy. */
public class TextBox {

	private final String text;
	private Rectangle bounds;

	public TextBox(String text, Rectangle bounds) {
		this.text = text;
		this.bounds = bounds;
	}

	public String getText() {
		return text;
	}

	public Rectangle getBounds() {
		return bounds;
	}

	public void setBounds(Rectangle bounds) {
		this.bounds = bounds;
	}
}
