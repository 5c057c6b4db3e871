package filter.office;

import ji.filter.FilterConfig2;

/** The decode options an office decoder holds while it lives. */
public class DecoderHandle {

	private FilterConfig2 options;

	public DecoderHandle(FilterConfig2 options) {
		this.options = options;
	}

	public FilterConfig2 getOptions() {
		return options;
	}

	public void release() {
		options = null;
	}
}
