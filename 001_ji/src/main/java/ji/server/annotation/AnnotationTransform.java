/*
 * Declares one operation that turns annotated input from a stream into output, with logging and
 * override flags and a BurnResult.
 */
package ji.server.annotation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ji.server.burner.BurnResult;

public interface AnnotationTransform {

    public void transform(boolean log, InputStream in, OutputStream out, boolean hasAnnotationOverrides, BurnResult br)
            throws IOException;
}
