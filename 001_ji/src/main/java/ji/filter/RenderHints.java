package ji.filter;

import java.awt.RenderingHints;

/** Rendering hints decoders read from the Graphics2D they draw a band on. */
public final class RenderHints {

	/** Level of detail a band is drawn with (an Integer). */
	public static final RenderingHints.Key DETAIL_LEVEL = new RenderingHints.Key(1) {
		@Override
		public boolean isCompatibleValue(Object val) {
			return val instanceof Integer;
		}
	};

	private RenderHints() {
	}
}
