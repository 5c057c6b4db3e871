package view.util;

import java.io.FilterOutputStream;
import java.io.OutputStream;

/** A filter stream that, while passThrough is set, lets the subclass write bytes straight through. */
public class PassThroughOutputStream extends FilterOutputStream {

	protected boolean passThrough;

	public PassThroughOutputStream(OutputStream out) {
		super(out);
	}
}
