/*
 * Supplies the UI colors for a theme, many of them derived from a base color. That base is, in
 * order, an explicit baseColor, then LIGHT_BLUE when useFixedBase is set, else the ThemeSource. A
 * darker and a brighter variant are cached behind dirty flags, and they fall back to ThemeSource
 * colors when no custom base exists. Primary and link colors are worked out on first request from
 * a theme flag and EnvironmentCheck, or set directly or by name through BoolParser. setBaseColor
 * clears primary and override and recomputes the plus or minus 12 variants, and reset clears the
 * cached state.
 */
package view.util;

import java.awt.Color;

import ji.document.DocumentFlags;

/**
 * {@link ColorScheme} whose colors are derived from a base color, taken
 * from a {@link ThemeSource} unless one is set explicitly.
 * Derived colors are computed lazily and cached.
 */
public class ThemeColors implements ColorScheme {

    /**
     * Null means it is worked out on the next getPrimaryColor call; setPrimaryColor, setBaseColor
     * and reset change it.
     */
    private Color primaryColor = null;
    /**
     * Set only by setSelectionColor. When present it is returned ahead of the derived selected and
     * selection colors, and setBaseColor and reset clear it.
     */
    private Color overrideColor = null;
    private Color linkColor = null;
    /**
     * Valid only while darkDirty is false; null then means no custom base, and callers fall back
     * to ThemeSource colors.
     */
    private Color darkerColor = null;
    /**
     * hoverColor and lighterColor are filled by recomputeDerived, on first request or on any base
     * color change.
     */
    private Color hoverColor = null;
    private Color lighterColor = null;
    private Color pressedColor = null;
    private Color brighterColor = null;

    private final static Color LIGHT_BLUE = new Color(218, 236, 248);

    /**
     * Keeps a channel within 0..255, so 250 + 12 gives 255 and 5 - 12 gives 0.
     */
    private static int clampColor(int value) {
        if (value < 0) {
			return 0;
		}
        if (value > 255) {
			return 255;
		}
        return value;
    }

    /**
     * Both start true so that the first access computes the variants; setBaseColor and reset set
     * them again.
     */
    private boolean darkDirty = true;
    private boolean brightDirty = true;

    private Color baseColor = null;
    private boolean useFixedBase = false;
    private final ThemeSource source;

    protected ThemeColors(ThemeSource source) {
        this.source = source;
    }

    /**
     * Computed once. It is the base color darkened when the DARKEN_PRIMARY flag matches and
     * EnvironmentCheck is on, and otherwise fixed at (0,122,179). An exception leaves the field
     * unset and null is returned.
     */
    public Color getPrimaryColor(String theme) {
        try {
            if (primaryColor==null) {
                if (FlagUtils.matches(DocumentFlags.DARKEN_PRIMARY, theme) && EnvironmentCheck.isEnabled()) {
                    primaryColor = getBaseColor().darker();
                } else {
                    primaryColor = new Color(0, 122, 179);
                }
            }
        } catch (Exception ex) {}
        return primaryColor;
    }

    public Color getLinkColor(String theme) {
        return computeLinkColor(theme);
    }

    /**
     * The override comes first; without it, the primary color is brightened three times.
     */
    public Color getSelectedColor(String theme) {
        if (overrideColor != null) {
			return overrideColor;
		}
        return getPrimaryColor(theme).brighter().brighter().brighter();
    }

    public Color getAccentColor() {
        return lighten(getBaseColor());
    }

    /**
     * Precedence: the explicit base, then LIGHT_BLUE when useFixedBase is set, then the source's
     * base color.
     */
    public Color getBaseColor() {
        if (baseColor != null) {
			return baseColor;
		}
        if (useFixedBase) {
			return LIGHT_BLUE;
		}
        return source.getBaseColor();
    }

    public Color darkenStrong(Color color) {
        return color.darker().darker().darker();
    }

    public Color getSeparatorColor() {
        return resolveColor(false);
    }

    /**
     * With a custom base this is the cached brighter base; otherwise it is fallback brightened
     * once and then lightened twice.
     */
    public Color getBorderColor(Color fallback) {
        refreshBrighter();
        if (brighterColor == null) {
            return lighten(lighten(fallback.brighter()));
        }
        return brighterColor;
    }

    public Color getFrameColor() {
        return resolveColor(false);
    }

    public Color getHighlightColor() {
        return resolveColor(true);
    }

    public Color getLabelColor() {
        return Color.black;
    }

    public Color getInverseTextColor() {
        return Color.white;
    }

    public Color getBackgroundLight() {
        return Color.white;
    }

    public Color getForegroundColor() {
        return Color.black;
    }

    public Color getIconColor() {
        return Color.black;
    }

    public Color getMutedColor() {
        return Color.GRAY;
    }

    /**
     * Lightens the cached double-darkened base when one exists, and otherwise uses the source's
     * separator color.
     */
    public Color getToolbarColor() {
        refreshDarker();
        if (darkerColor!=null) {
			return lighten(darkerColor);
		} else {
			return source.getSeparatorColor();
		}
    }

    /**
     * The override comes first; without it, this is one brighter step of the link color.
     */
    public Color getSelectionColor(String theme) {
        if (overrideColor != null) {
			return overrideColor;
		}
        return getLinkColor(theme).brighter();
    }

    public Color getLinkHoverColor() {
        return Color.blue;
    }

    public Color getHeaderColor() {
        return resolveColor(false).brighter();
    }

    public Color getShadowColor() {
        return getBaseColor().darker();
    }

    public Color getPanelColor() {
        return source.getPanelColor();
    }

    public Color getGridColor() {
        return resolveColor(false);
    }

    public Color getAlternateColor() {
        return getLightBorder();
    }

    public Color getHoverColor(String theme) {
        if (hoverColor == null) {
            recomputeDerived();
        }
        return hoverColor;
    }

    public Color getLighterColor(String theme) {
        if (lighterColor == null) {
            recomputeDerived();
        }
        return lighterColor;
    }

    public Color getCaretColor() {
        return resolveColor(false);
    }

    public Color getTitleColor() {
        return source.getSeparatorColor();
    }

    public Color getOutlineColor() {
        return Color.black;
    }

    public Color getAccentLightColor() {
        return getLightBorder();
    }

    public Color getWindowColor() {
        return getBaseColor();
    }

    public Color getScrollColor() {
        return source.getScrollColor();
    }

    public Color getTrackColor() {
        return source.getTrackColor();
    }

    public Color getBorderTone() {
        return source.getBaseColor();
    }

    public Color getMenuColor() {
        return resolveColor(false);
    }

    public Color getInactiveColor() {
        return resolveColor(false).darker();
    }

    public Color getTabColor() {
        return source.getBaseColor();
    }

    public Color getTooltipColor() {
        return source.getSeparatorColor();
    }

    public Color getDividerColor() {
        return getLightBorder();
    }

    public Color getWarningColor() {
        return Color.yellow;
    }

    public Color getDeepColor() {
        return resolveColor(false).darker().darker();
    }

    public Color getShadowOf(Color base) {
        return base.darker().darker();
    }

    public Color getSurfaceColor() {
        return resolveColor(false);
    }

    public Color getHeadingColor() {
        return source.getTrackColor();
    }

    public Color getFooterColor() {
        return source.getScrollColor();
    }

    public Color getSelectedFillColor() {
        return source.getSelectedFillColor();
    }

    public Color getCursorColor() {
        return Color.black;
    }

    public Color getNullColor() {
        return null;
    }

    public Color getFallbackColor(Color base) {
        return Color.black;
    }

    /**
     * True when either the fixed light blue or an explicit base is in use; the darker and brighter
     * caches are built only in that case.
     */
    public boolean hasCustomColors() {
        return useFixedBase || baseColor != null;
    }

    public boolean isThemeNamed(String theme) {
        return DocumentFlags.matchesFlag(theme, DocumentFlags.NAMED_THEME);
    }

    /**
     * Modern style is the default, and it is turned off by a legacy flag, a custom flag, or a
     * THEME_STYLE value of "classic".
     */
    public boolean usesModernStyle(String theme) {
        if (DocumentFlags.matchesFlag(theme, DocumentFlags.LEGACY_THEME)) {
			return false;
		}
        if (DocumentFlags.matchesFlag(theme, DocumentFlags.CUSTOM_THEME)) {
			return false;
		}
        if ("classic".equals(DocumentFlags.valueOfFlag(theme, DocumentFlags.THEME_STYLE))) {
			return false;
		}
        return true;
    }

    /**
     * The darker and brighter caches are not nulled here; the dirty flags make them recompute on
     * next use. useFixedBase is left as it was.
     */
    public void reset() {
        baseColor = null;
        primaryColor = null;
        linkColor = null;
        overrideColor = null;
        lighterColor = null;
        hoverColor = null;
        darkDirty = true;
        brightDirty = true;
        BoolParser.resetAll();
    }

    /**
     * Null is ignored. A color that differs from the current primary, or any color when no primary
     * is cached yet, also becomes the link color.
     */
    public void setPrimaryColor(Color color) {
        if (color!=null) {
            if (primaryColor==null || !primaryColor.equals(color)) {
                setLinkColor(color);
            }
            primaryColor = color;
        }
    }

    public void setPrimaryColorName(String name) {
        setPrimaryColor(BoolParser.parse(name));
    }

    public void setSelectionColor(Color color) {
        if (color != null) {
			this.overrideColor = color;
		}
    }

    public void setSelectionColorName(String name) {
        setSelectionColor(BoolParser.parse(name));
    }

    /**
     * It counts as changed unless both colors are null or equal. On a change the base is stored,
     * both caches are marked dirty, primary and override are cleared, and hover and lighter are
     * rebuilt from the base that getBaseColor now resolves.
     */
    public void setBaseColor(Color color) {
        boolean changed = true;
        if (baseColor == null && color == null) {
			changed = false;
		} else if (baseColor != null && color != null && baseColor.equals(color)) {
			changed = false;
		}
        if (changed) {
			this.baseColor = color;
			brightDirty = true;
			darkDirty = true;
		}
        if (changed) {
			primaryColor = null;
			overrideColor = null;
			recomputeDerived();
		}
    }

    public void setBaseColorName(String name) {
        setBaseColor(BoolParser.parse(name));
    }

    public void setUseFixedBase(boolean useFixed) {
        this.useFixedBase = useFixed;
    }

    /**
     * With a custom base the base is darkened twice. Without one the cache stays null, which tells
     * callers to use ThemeSource colors instead.
     */
    private void refreshDarker() {
        if (darkDirty) {
            darkerColor = null;
            if (hasCustomColors()) {
                darkerColor = getBaseColor().darker().darker();
            }
            darkDirty = false;
        }
    }

    private void refreshBrighter() {
        if (brightDirty) {
            brighterColor = null;
            if (hasCustomColors()) {
                brighterColor = getBaseColor().brighter();
            }
            brightDirty = false;
        }
    }

    /**
     * Fixed at (0,149,189) under the same flag and EnvironmentCheck condition as the primary
     * color; otherwise it equals the primary. Once set it stays cached until reset.
     */
    private Color computeLinkColor(String theme) {
        try {
            if (linkColor==null) {
                if (FlagUtils.matches(DocumentFlags.DARKEN_PRIMARY, theme) && EnvironmentCheck.isEnabled()) {
                    linkColor = new Color(0, 149, 189);
                } else {
                    linkColor = getPrimaryColor(theme);
                }
            }
        } catch (Exception ex) {}
        return linkColor;
    }

    /**
     * The darker variant is used when there is a custom base. Without one, highlight chooses the
     * source's accent color, and otherwise the separator color is used.
     */
    private Color resolveColor(boolean highlight) {
        refreshDarker();
        if (darkerColor == null) {
            if (!highlight) {
                return source.getSeparatorColor();
            }
            return source.getAccentColor();
        }
        return darkerColor;
    }

    private Color getLightBorder() {
        refreshBrighter();
        if (brighterColor == null) {
            return source.getBackgroundLight();
        }
        return brighterColor;
    }

    /**
     * Shifts each channel by 12 and clamps it. Base (250,100,5) gives lighter (255,112,17), hover
     * (238,88,0) and pressed (226,76,0).
     */
    private void recomputeDerived() {
        Color base = getBaseColor();
        int r = base.getRed();
        int g = base.getGreen();
        int b = base.getBlue();
        int amount = 12;
        lighterColor = new Color(clampColor(r + amount), clampColor(g + amount), clampColor(b + amount));
        hoverColor = new Color(clampColor(r - amount), clampColor(g - amount), clampColor(b - amount));
        pressedColor = new Color(clampColor(r - amount - amount), clampColor(g - amount - amount), clampColor(b - amount - amount));
    }

    private void setLinkColor(Color color) {
        if (color!=null) {
            linkColor = color;
        }
    }

    /**
     * Scales each channel by 115/100 in integer math and caps it at 255, so 200 gives 230 and 240
     * gives 255. The constant adds an opaque alpha byte to the packed RGB.
     */
    private Color lighten(Color color) {
        int r = color.getRed() * 115 / 100;
        int g = color.getGreen() * 115 / 100;
        int b = color.getBlue() * 115 / 100;
        r = Math.min(r, 255);
        g = Math.min(g, 255);
        b = Math.min(b, 255);
        return new Color(-16777216 + (r << 16) + (g << 8) + b);
    }
}
