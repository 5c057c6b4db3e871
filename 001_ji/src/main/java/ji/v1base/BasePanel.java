package ji.v1base;

import java.awt.Graphics;
import java.awt.Panel;

/** A panel with an id and a style; a style other than 0 paints a frame over the children through paintFrame. */
public class BasePanel extends Panel {

    private int style;

    public BasePanel(String id) {
        setName(id);
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public boolean usesFramePainting() {
        return style != 0;
    }

    public void paintFrame(Graphics g) {
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (usesFramePainting()) {
            paintFrame(g);
        }
    }

    public void dispose() {
        removeAll();
    }
}
