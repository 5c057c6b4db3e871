/*
 * An IOException subtype for tar errors; any IOException handler catches it.
 */
package ji.server.tar;

import java.io.IOException;

public class TarException extends IOException
{
    public TarException()
    { 
        super(); 
    }
    
    public TarException(String message)
    { 
        super(message); 
    }
}
