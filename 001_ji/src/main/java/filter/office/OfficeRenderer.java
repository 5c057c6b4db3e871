package filter.office;

import com.sanatech.util.api.Renderer;

/** An office document's renderer: the open document and its pages, as the PDF conversion takes them. */
public abstract class OfficeRenderer implements Renderer {

	/** The document model of the open file. */
	public Object document;
	/** The laid-out pages (a List), in order. */
	public Object pageLayout;
}
