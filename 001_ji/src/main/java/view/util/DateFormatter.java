package view.util;

/** jibs.FallbackDateFormat under the name 001 uses; getPattern is its out-bound pattern. */
public class DateFormatter extends jibs.FallbackDateFormat {

	protected String getPattern() {
		return getPrimaryPattern();
	}
}
