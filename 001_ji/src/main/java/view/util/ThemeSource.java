/*
 * A theme supplies its colors through these eight getters, each returning an AWT Color.
 */
package view.util;

import java.awt.Color;

/** Where a theme's colors come from. */
public interface ThemeSource {

	Color getBaseColor();

	Color getSeparatorColor();

	Color getScrollColor();

	Color getTrackColor();

	Color getPanelColor();

	Color getSelectedFillColor();

	Color getAccentColor();

	Color getBackgroundLight();
}
