/*
 * Lays an office document out into pages on the thread that calls open, while other threads wait
 * for, measure and draw pages already published. Pages reach the list through addPage, and the
 * same list serves as pageLayout. The list and the finished flag are guarded by this object's
 * monitor. blockForPage sleeps on that monitor until enough pages exist or open has ended.
 */
package filter.office;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.io.InputStream;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.sl.usermodel.Slide;
import org.apache.poi.sl.usermodel.SlideShow;
import org.apache.poi.sl.usermodel.SlideShowFactory;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;

import com.sanatech.util.api.StatusListener;

import ji.logging.jiLogger;

/**
 * The office document renderer, on Apache POI: open reads the document by its open command and
 * lays it out page by page (Word text in lines on letter pages, one page per slide, spreadsheet
 * rows with cells at their column positions), telling the status listener of each page; pages
 * can be waited for, measured (points) and drawn while the rest is laid out.
 */
public class ServerVersionChecker extends OfficeRenderer {

	/** A laid-out page: slide, or lines of text at positions. */
	private static class Page {
		final float width, height;
		final Slide<?, ?> slide;
		/**
		 * Each entry is {text, font, x, y}, with positions as boxed Floats in points, in the order
		 * render casts them back.
		 */
		final List<Object[]> lines = new ArrayList<Object[]>();

		Page(float width, float height, Slide<?, ?> slide) {
			this.width = width;
			this.height = height;
			this.slide = slide;
		}
	}

	/**
	 * Letter size in points with a one-inch margin, leaving 468 points of line width and text
	 * running from 72 down to 720.
	 */
	private static final float WIDTH = 612, HEIGHT = 792, MARGIN = 72;
	private static final Font TEXT = new Font(Font.SERIF, Font.PLAIN, 11);
	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

	private final jiLogger logger;
	private final StatusListener status;
	private final List<Page> pages = new ArrayList<Page>();
	private boolean finished;
	private Object source;
	private Page current;
	/**
	 * Position in points of the bottom of the last line placed on the current page.
	 */
	private float y;

	public ServerVersionChecker(jiLogger logger, StatusListener status) {
		this.logger = logger;
		this.status = status;
		pageLayout = pages;
	}

	/** 0 when opened, 32 when the document could not be read. */
	public int open(InputStream in, String command) {
		status.docOpenStart();
		try {
			if ("openDocx".equals(command)) {
				XWPFDocument doc = new XWPFDocument(in);
				source = document = doc;
				for (IBodyElement e : doc.getBodyElements()) {
					if (e instanceof XWPFParagraph) {
						paragraph(((XWPFParagraph) e).getText());
					} else if (e instanceof XWPFTable) {
						// Each newline-separated piece of a table's text is laid out as its own
						// paragraph.
						for (String row : ((XWPFTable) e).getText().split("\n")) {
							paragraph(row);
						}
					}
				}
			} else if ("openDoc".equals(command)) {
				HWPFDocument doc = new HWPFDocument(in);
				source = document = doc;
				Range r = doc.getRange();
				for (int i = 0; i < r.numParagraphs(); i++) {
					paragraph(Range.stripFields(r.getParagraph(i).text()).trim());
				}
			} else if ("openPptx".equals(command) || "openPpt".equals(command)) {
				SlideShow<?, ?> show = SlideShowFactory.create(in);
				source = document = show;
				Dimension d = show.getPageSize();
				for (Slide<?, ?> s : show.getSlides()) {
					// Slides skip the line layout: each becomes a page at the show's page size,
					// drawn later by POI itself.
					addPage(new Page(d.width, d.height, s));
				}
			} else if ("openExcelDoc".equals(command)) {
				Workbook book = WorkbookFactory.create(in);
				source = document = book;
				DataFormatter format = new DataFormatter();
				for (Sheet sheet : book) {
					newPage();
					for (Row row : sheet) {
						// A row advances by its own height, and its cells sit on the row's bottom
						// at 0.75 points per column pixel, so a 64-pixel column moves the next
						// cell 48 points right.
						float x = MARGIN, h = row.getHeightInPoints();
						line(null, h);
						for (int c = 0; c < row.getLastCellNum(); c++) {
							Cell cell = row.getCell(c);
							if (cell != null) {
								current.lines.add(new Object[] { format.formatCellValue(cell), TEXT, x, y });
							}
							x += sheet.getColumnWidthInPixels(c) * 0.75f;
						}
					}
				}
			} else {
				return 32;
			}
			if (current != null) {
				addPage(current);
			}
			return 0;
		} catch (Exception e) {
			logger.log("Office document not readable", e);
			return 32;
		} finally {
			// Set in finally so that waiters in blockForPage wake and return even when reading
			// fails or the command is unknown.
			synchronized (this) {
				finished = true;
				notifyAll();
			}
			status.docOpenEnd();
		}
	}

	private void paragraph(String text) {
		if (current == null) {
			newPage();
		}
		if (text.length() == 0) {
			line(null, TEXT.getSize2D() * 1.2f);
			return;
		}
		AttributedString as = new AttributedString(text);
		as.addAttribute(TextAttribute.FONT, TEXT);
		LineBreakMeasurer m = new LineBreakMeasurer(as.getIterator(), FRC);
		int start = 0;
		while (m.getPosition() < text.length()) {
			m.nextLayout(WIDTH - 2 * MARGIN);
			line(text.substring(start, m.getPosition()), TEXT.getSize2D() * 1.2f);
			start = m.getPosition();
		}
	}

	/** Moves down by the line height, starting a page when the line does not fit; text null for space only. */
	private void line(String text, float height) {
		// Example: with y at 710, a 13.2-point line would end at 723.2, past 720, so the page is
		// published and the line goes to a new page, ending at 85.2 with its baseline at 82.56.
		if (current == null || y + height > HEIGHT - MARGIN) {
			if (current != null) {
				addPage(current);
			}
			newPage();
		}
		y += height;
		if (text != null) {
			current.lines.add(new Object[] { text, TEXT, MARGIN, y - height * 0.2f });
		}
	}

	private void newPage() {
		// A page in progress that holds no lines is replaced rather than published.
		if (current != null && !current.lines.isEmpty()) {
			addPage(current);
		}
		current = new Page(WIDTH, HEIGHT, null);
		y = MARGIN;
	}

	private void addPage(Page p) {
		synchronized (this) {
			// Keeps a page from being listed twice when it is published during layout and again at
			// the end of open.
			if (!pages.contains(p)) {
				pages.add(p);
			}
			notifyAll();
		}
		if (p == current) {
			current = null;
		}
		status.paginationEnd(pages.size());
	}

	@Override
	public synchronized int getPageCount() {
		return pages.size();
	}

	/** 3 when the page is laid out, 1 when the document ended before it. */
	@Override
	public synchronized int blockForPage(int page) throws InterruptedException {
		// Pages are numbered from 1, and the loop checks again after each wake-up because every
		// publication notifies all waiters.
		while (pages.size() < page && !finished) {
			wait();
		}
		return pages.size() >= page ? 3 : 1;
	}

	private synchronized Page page(int page) {
		// An out-of-range number gives an empty letter page, so sizes come back as 612 by 792 and
		// nothing is drawn.
		return page >= 1 && page <= pages.size() ? pages.get(page - 1) : new Page(WIDTH, HEIGHT, null);
	}

	@Override
	public float getPageWidth(int page) {
		return page(page).width;
	}

	@Override
	public float getPageHeight(int page) {
		return page(page).height;
	}

	/** Draws the page at the scale; clip is the part of the page (points) drawn at the origin. */
	@Override
	public int render(Graphics2D g, int page, float scale, Rectangle clip) {
		Page p = page(page);
		// Works on a copy so the scale, translation and clip do not carry over into the caller's
		// graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.scale(scale, scale);
			if (clip != null) {
				// Translating before clipping keeps the clip rectangle in page points.
				g2.translate(-clip.x, -clip.y);
				g2.clip(clip);
			}
			status.renderingStart(page);
			if (p.slide != null) {
				p.slide.draw(g2);
			} else {
				g2.setColor(java.awt.Color.black);
				for (Object[] l : p.lines) {
					g2.setFont((Font) l[1]);
					g2.drawString((String) l[0], (Float) l[2], (Float) l[3]);
				}
			}
			status.renderingEnd(page);
			return 0;
		} finally {
			g2.dispose();
		}
	}

	public void close() throws Exception {
		// Later calls find no source and do nothing.
		if (source instanceof java.io.Closeable) {
			((java.io.Closeable) source).close();
		}
		source = null;
	}
}
