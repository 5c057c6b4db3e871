package ji.filter.search;

import java.util.ArrayList;

import ji.filter.TextBox;

/** A decoder that holds the text of its pages. */
public interface SearchDecoder {

	void search(SearchRequest request, SearchContext context) throws Exception;

	/** Text inside the area x0,y0-x1,y1 of a page; lineBreaks keeps line ends. */
	String getText(int x0, int y0, int x1, int y1, int page, boolean lineBreaks);

	/** The words of a page in reading order. */
	ArrayList<TextBox> getTextBoxes(int page);
}
