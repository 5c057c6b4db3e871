package view.util;

/** A set of interface colors (see ThemeColors). */
public interface ColorScheme {
}
