// Stand-in for the JNI binding of the native PDF library (com.peldevo.dli), which cannot be had:
// the callback polled while drawing; true stops the drawing.
package com.peldevo.dli;

public interface CancelProc {
	boolean cancel(Object data);
}
