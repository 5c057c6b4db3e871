/*
 * Writes one page to a stream through a ResourceWriter and reports its output size.
 */
package ji.streamer.splitter;

import java.io.IOException;
import java.io.OutputStream;

import pdf.splitter.ResourceWriter;

public interface PageWriter
{ 
    boolean writePage( OutputStream out, ResourceWriter resources) throws IOException;
    
    int getOutputSize();
}
