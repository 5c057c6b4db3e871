/*
 * Hosts a single TitleBar child inside a bordered panel, positioning it by hand and forwarding
 * title, progress, visibility, enabled, selected and listener calls to it. Each forwarding call
 * checks that the child still exists, so calls made after dispose or after a failed constructor do
 * nothing. Every resize through setBounds re-runs the layout, which uses wider insets when the
 * panel is wider than tall. An optional image button is created lazily when the first button
 * listener is added.
 */
package ji.document;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionListener;

import ji.awt.ImageButton;
import ji.awt.TitleBar;
import view.util.EnvironmentCheck;
import ji.v1base.BasePanel;
import ji.v1event.Environment;
import ji.v1event.DocumentEventListener;

import startji.logging.jiLogManager;

public class ToolbarPanel extends BasePanel {

    /**
     * Used as the key for environment lookups and for exception logging.
     */
    private String id = null;

    private TitleBar child;

    private ImageButton button;

    private boolean active = false;

    private DocumentModel desc = null;

    /**
     * Any failure here, including the cast of desc to DocumentEventListener, is logged and leaves
     * a constructed panel whose child may be null or not added.
     */
    public ToolbarPanel(String id, DocumentModel desc) {
        super(id);

        this.desc = desc;

        try {
            this.id = id;

            // With no layout manager, the child gets its bounds only from layoutChild.
            setLayout(null);
            super.setStyle(0);

            child = new TitleBar(id, desc);
            child.addDocumentListener((DocumentEventListener)desc);
            add(child);
        } catch (Exception e) {
            jiLogManager.handleException(id, e);
        }
    }

    public void updateTitle(String szTitle, boolean bValid) {
        if (child != null) {
            child.setTitle(szTitle, bValid);
        }
    }

    public void refresh() {
        if (child != null) {
            child.refresh();
        }
    }

    @Override
    public final void dispose() {
        // The child is removed before it is disposed, and errors are swallowed so super.dispose
        // still runs.
        desc = null;

        try {
            if (child != null) {
                remove(child);
                
                child.dispose();
                child = null;
            }
        } catch (Exception e) {
            ;
        }

        super.dispose();
    }

    public final void removeButtonListener(ActionListener listener) {
        if (button != null && button.hasListener(listener)) {
            button.removeListener(listener);
        }
    }

    public final void addButtonListener(ActionListener listener) {
        // The button is created on first use; adding the same listener twice registers it once.
        if (button == null)
            button = new ImageButton("jiImageButton1", 2);

        if (!button.hasListener(listener)) {
            button.addListener(listener);
        }
    }


    @Override
    public void paintFrame(Graphics g) {
        try {
            drawBorder(g);
        } catch (Exception e) {
            ;
        }
    }

    @Override
    public void paint(Graphics g) {
        try {
            super.paint(g);

            // When frame painting is not in use, paint draws the border itself after the children;
            // otherwise paintFrame draws it.
            if (!usesFramePainting())
                drawBorder(g);
        } catch (Exception e) {
            ;
        }
    }

    /** draws a border on all four sides, then fills the inside with the background color */
    public void drawBorder(Graphics g) {
        try {
            Dimension size = getSize();

            // Panels narrower than 10 pixels get no border or fill.
            if (size.width < 10)
                return;

            Color borderColor = EnvironmentCheck.getEnvironment(id).getBorderColor();
            g.setColor(EnvironmentCheck.getEnvironment(id).getBorderHighlightColor());
            // left
            g.drawLine(0, 0, 0, size.height);
            // top
            g.drawLine(0, 0, size.width, 0);
            g.setColor(borderColor);
            // right
            g.drawLine(size.width - 1, 0, size.width - 1, size.height);
            // bottom
            g.drawLine(0, size.height - 1, size.width, size.height - 1);
            g.setColor(getBackground());
            // The fill runs after the edge lines and starts one pixel inside, so it leaves them
            // visible: on a 100 by 30 panel it covers 98 by 28 starting at 1,1.
            g.fillRect(1, 1, size.width - 2, size.height - 2);
        } catch (Exception e) {
            ;
        }
    }

    @Override
    public final void setBounds(Rectangle r) {
        // Both setBounds overloads re-lay out the child so it tracks every size change.
        super.setBounds(r);
        layoutChild();
    }

    @Override
    public final void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        layoutChild();
    }

    /**
     * A square panel counts as not wide, and a failure reading the size counts as wide.
     */
    private final boolean isWide() {
        try {
            Dimension size = getSize();

            return size.width > size.height;
        } catch (Exception e) {
        }

        return true;
    }

    private final void layoutChild() {
        try {
            Dimension size = getSize();

            // For a wide 200-pixel panel, the child gets inset 5 on both offsets and width 200 -
            // 11 = 189; for a 40-pixel panel that is not wide, the child gets inset 1 and width 40
            // - 2 = 38.
            if (isWide()) {
                int CHILD_INSET = 5;
                int INSET = 5;

                if (child != null)
                    EnvironmentCheck.setComponentBounds(child, INSET, CHILD_INSET, size.width - (CHILD_INSET + INSET + 1), child.getPreferredSize().height);
            } else {
                int CHILD_INSET = 1;
                int INSET = 1;

                if (child != null)
                    EnvironmentCheck.setComponentBounds(child, INSET, CHILD_INSET, size.width - (INSET * 2), child.getPreferredSize().height);
            }
        } catch (Exception e) {
            jiLogManager.handleException(id, e);
        }
    }

    public int getPreferredHeight() {
        int ret = 0;

        if (child != null) {
            ret += child.getPreferredSize().height;

            // Padding is added only when the child reports a positive height; for example, 20
            // becomes 30, while 0 stays 0.
            if (ret > 0) {
                final int borderOffset = 5;
                final int gap = 5;

                // top padding
                ret += gap;

                // bottom padding
                ret += borderOffset;
            }
        }

        return ret;
    }

    public void setProgress(double dPercentage) {
        // The fractional part is dropped, so 42.9 is shown as 42.
        if (child != null)
            child.setProgress((int)dPercentage);
    }

    public final void setChildVisible(boolean bVisible) {
        if (child != null)
            child.setItemVisible(bVisible);
    }

    public final void setChildEnabled(boolean bEnable) {
        if (child != null)
            child.setItemEnabled(bEnable);
    }

    public final void setChildSelected(boolean bSelected) {
        if (child != null)
            child.setItemSelected(bSelected);
    }

    public final void addChildListener(Environment listener) {
        if (child != null) {
            child.addListener(listener);
        }
    }

    public final void removeChildListener(Environment listener) {
        if (child != null) {
            child.removeListener(listener);
        }
    }

    /**
     * Without a child, the title is reported as invalid.
     */
    public final boolean isChildValid() {
        if (child != null) {
            return child.isTitleValid();
        }

        return false;
    }


}
