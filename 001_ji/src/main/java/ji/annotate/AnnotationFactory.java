package ji.annotate;

import java.awt.Rectangle;
import java.util.Hashtable;

import ji.document.DocumentModel;

/** Makes the note annotations decoders find in documents. */
public class AnnotationFactory {

	private static final AnnotationFactory INSTANCE = new AnnotationFactory();

	public static AnnotationFactory getInstance() {
		return INSTANCE;
	}

	/** A note of the given type at r (pixels) with the text. */
	public AnnotationItem create(int noteType, DocumentModel document, Rectangle r, boolean selected, String text, boolean noteStyle) {
		Hashtable p = new Hashtable();
		p.put("X", String.valueOf(r.x));
		p.put("Y", String.valueOf(r.y));
		p.put("WIDTH", String.valueOf(r.width));
		p.put("HEIGHT", String.valueOf(r.height));
		p.put("TEXT", text == null ? "" : text);
		AnnotationItem a = new AnnotationItem("NOTE", p);
		a.setType(noteType);
		return a;
	}
}
