/*
 * Paints a fixed 16 by 16 light gray raised square and turns each mouse click into an
 * ACTION_PERFORMED event sent to every registered listener in turn.
 */
package ji.awt;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.CopyOnWriteArrayList;

/** A button drawn as a raised square (every style alike); a click is sent to the action listeners with the button's name. */
public class ImageButton extends Canvas {

    /**
     * A copy-on-write list lets a listener add or remove listeners while a click is being
     * dispatched, because the loop keeps walking the list as it was when the click began.
     */
    private final CopyOnWriteArrayList<ActionListener> listeners = new CopyOnWriteArrayList<ActionListener>();

    public ImageButton(String name, int style) {
        setName(name);
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // The command is read from getName at click time, so a later setName changes what
                // listeners receive.
                ActionEvent ae = new ActionEvent(ImageButton.this, ActionEvent.ACTION_PERFORMED, getName());
                for (ActionListener l : listeners) {
                    l.actionPerformed(ae);
                }
            }
        });
    }

    public boolean hasListener(ActionListener l) {
        return listeners.contains(l);
    }

    public void addListener(ActionListener l) {
        // addIfAbsent stops a listener from being registered twice, so one click reaches it once.
        listeners.addIfAbsent(l);
    }

    public void removeListener(ActionListener l) {
        listeners.remove(l);
    }

    public Dimension getPreferredSize() {
        return new Dimension(16, 16);
    }

    public void paint(Graphics g) {
        Dimension d = getSize();
        g.setColor(Color.lightGray);
        g.fill3DRect(0, 0, d.width, d.height, true);
    }
}
