/*
 * Paints a title bar in three layers: a light blue strip filled to the progress percent, the title
 * in black when valid or gray when not, and an optional check box at the right edge that shows a
 * cross when selected. Mouse clicks are split by position. In the box zone, when the box is
 * visible and enabled, a click toggles the selection and reports the new state to each Environment
 * listener. Anywhere else, a double click sends the title as the action command to each document
 * listener. Setters store state, then repaint.
 */
package ji.awt;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.CopyOnWriteArrayList;

import ji.v1event.DocumentEventListener;
import ji.v1event.Environment;

/**
 * A bar showing a document's title, a progress strip and a check item at its right end. A click on the
 * item toggles it and tells the Environment listeners; a double click on the title tells the document
 * listeners.
 */
public class TitleBar extends Canvas {

    /**
     * Side of the check box in pixels. The box sits 2 pixels from the right edge, and its left
     * edge is also where the click zone starts.
     */
    private static final int ITEM = 12;

    private String title = "";
    private boolean titleValid = false;
    private int progress = 0;
    private boolean itemVisible = true;
    private boolean itemEnabled = true;
    private boolean itemSelected = false;
    private final CopyOnWriteArrayList<Environment> itemListeners = new CopyOnWriteArrayList<Environment>();
    private final CopyOnWriteArrayList<DocumentEventListener> documentListeners = new CopyOnWriteArrayList<DocumentEventListener>();

    public TitleBar(String id, Object document) {
        setName(id);
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // The zone covers the bar's full height from the box's left edge rightwards, so
                // clicks above or below the box also toggle it; for example, width 100 gives x >=
                // 86.
                if (itemVisible && itemEnabled && e.getX() >= getSize().width - ITEM - 2) {
                    // The state is changed before the listeners are told, so they read the new
                    // value.
                    setItemSelected(!itemSelected);
                    for (Environment l : itemListeners) {
                        l.itemChanged(TitleBar.this, itemSelected);
                    }
                }
                else if (e.getClickCount() == 2) {
                    ActionEvent ae = new ActionEvent(TitleBar.this, ActionEvent.ACTION_PERFORMED, title);
                    for (DocumentEventListener l : documentListeners) {
                        l.actionPerformed(ae);
                    }
                }
            }
        });
    }

    public void addDocumentListener(DocumentEventListener l) {
        if (l != null) {
            documentListeners.addIfAbsent(l);
        }
    }

    public void addListener(Environment l) {
        if (l != null) {
            itemListeners.addIfAbsent(l);
        }
    }

    public void removeListener(Environment l) {
        itemListeners.remove(l);
    }

    public void setTitle(String title, boolean valid) {
        this.title = title == null ? "" : title;
        this.titleValid = valid;
        repaint();
    }

    public boolean isTitleValid() {
        return titleValid;
    }

    public void setProgress(int percent) {
        // Clamped to 0..100 so the strip never exceeds the width; for example, 150 becomes 100,
        // and -5 becomes 0, which hides the strip.
        progress = Math.max(0, Math.min(100, percent));
        repaint();
    }

    public void setItemVisible(boolean b) {
        itemVisible = b;
        repaint();
    }

    public void setItemEnabled(boolean b) {
        itemEnabled = b;
        repaint();
    }

    public void setItemSelected(boolean b) {
        itemSelected = b;
        repaint();
    }

    public void refresh() {
        repaint();
    }

    public void dispose() {
        itemListeners.clear();
        documentListeners.clear();
    }

    public Dimension getPreferredSize() {
        FontMetrics fm = getFont() == null ? null : getFontMetrics(getFont());
        // Height is the larger of the box side and the font line height (12 without a font), plus
        // 4 pixels of padding.
        return new Dimension(100, Math.max(ITEM, fm == null ? 12 : fm.getHeight()) + 4);
    }

    public void paint(Graphics g) {
        Dimension d = getSize();
        if (progress > 0) {
            g.setColor(new Color(200, 220, 255));
            // Integer arithmetic: a bar 250 wide at 33 percent fills 82 pixels.
            g.fillRect(0, 0, d.width * progress / 100, d.height);
        }
        g.setColor(titleValid ? Color.black : Color.gray);
        // The baseline is 4 pixels above the bottom edge.
        g.drawString(title, 2, d.height - 4);
        if (itemVisible) {
            int x = d.width - ITEM - 2, y = (d.height - ITEM) / 2;
            g.setColor(itemEnabled ? Color.black : Color.gray);
            g.drawRect(x, y, ITEM - 1, ITEM - 1);
            if (itemSelected) {
                g.drawLine(x + 2, y + 2, x + ITEM - 3, y + ITEM - 3);
                g.drawLine(x + ITEM - 3, y + 2, x + 2, y + ITEM - 3);
            }
        }
    }
}
