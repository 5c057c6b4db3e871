/*
 * Opens a named resource as an input stream. It tries, in turn, an encrypted ".v1" copy, a
 * decapsulated name and, only when the caller allows it, the plain unencrypted name. When the
 * decapsulated name is an absolute path, those candidates are first looked up as files on disk;
 * otherwise, or if none is found there, the same candidates are looked up through the class
 * loader. Encrypted candidates are wrapped in CryptoUtil.DecryptingInputStream, and every stream
 * returned is wrapped in a SizedInputStream. Debug messages are written only while
 * jiLogManager.isTrace(19) holds, and errors go to the given logger or, when it is null, to
 * jiLogManager under the resource name.
 */
package ji.server.servlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;

import ji.io.SizedInputStream;
import ji.io.StreamUtils;
import ji.logging.jiLogger;
import ji.res.ResourceNames;
import ji.server.util.InitException;
import view.util.BoolParser;

import startji.logging.jiLogManager;
import startji.util.CryptoUtil;
import startji.zip.ZipExporter;

public class ResourceLoader
{
    private jiLogger logger;
    private String resourceName;
    private File catFile = null;
    /**
     * Released and cleared by close.
     */
    private ZipExporter catStream;

    /**
     * Only stores its arguments; when logger is null, logError falls back to jiLogManager.
     */
    public ResourceLoader(String resourceName, File catFile, jiLogger logger) throws ServletException, InitException
    {
        this.resourceName = resourceName;
        this.logger = logger;
        this.catFile = catFile;
    }

    /**
     * Returns null when the path is empty or no candidate could be opened. exceptedSize is passed
     * to the decrypting stream and, for the plain class-path copy, serves as the buffer size when
     * available() gives no usable value. The caller owns the returned stream and must close it.
     */
    public final InputStream openResourceStream(String pathName, int exceptedSize, boolean bViewerProtected)
            throws IOException
    {
        if (BoolParser.isEmpty(pathName))
        {
            return null;
        }
        
        // The encrypted copy carries ".v1" after the full name: "img/a.png" becomes
        // "img/a.png.v1".
        String encryptedResourceName = pathName + "." + "v1";
        File encryptedResourceFile = new File(encryptedResourceName);
        
        String decapResourceName = ResourceNames.decapsulate(pathName);
        File decapResourceFile = new File(decapResourceName);
        
        InputStream result = null;

        if (decapResourceFile.isAbsolute())
        {
         
            try
            {
                logDebug("extractResourceStream: Development Method being attempted: " + pathName);
                // On disk the order is the .v1 file, then the decapsulated file, then the plain
                // file; the first one that exists and can be read wins.
                if (encryptedResourceFile.exists() && encryptedResourceFile.canRead())
                {
                    result = new FileInputStream(encryptedResourceFile);
                    result = new CryptoUtil.DecryptingInputStream(result, false, exceptedSize);
                    logDebug("extractResourceStream: Development Method found ca file");
                }
                if (result == null)
                {
                    logDebug("extractResourceStream: Development Method attempt cb file: " + decapResourceFile.getAbsolutePath());
                    if (decapResourceFile.exists() && decapResourceFile.canRead())
                    {
                        result = new FileInputStream(decapResourceFile);
                        // The decapsulated file is decrypted too, just like the .v1 copy.
                        result = new CryptoUtil.DecryptingInputStream(result, false, exceptedSize);
                        logDebug("extractResourceStream: Development Method found cb file: " + decapResourceFile.getAbsolutePath());
                    }
                    else
                    {
                        logDebug("extractResourceStream: Development Method attempt cb file failed: "  + decapResourceFile.exists() + ", " + decapResourceFile.canRead());
                    }
                }   
                // Unencrypted content is returned only when the caller sets bViewerProtected.
                if (result == null && bViewerProtected)
                {
                    logDebug("extractResourceStream: Development Method attempt unc file: " + pathName);
                    File nonCryptFile = new File(pathName);
                    if (nonCryptFile.exists() && nonCryptFile.canRead())
                    {
                        result = new FileInputStream(nonCryptFile);
                        logDebug("extractResourceStream: Development Method found unc file: " + nonCryptFile.getAbsolutePath());
                    }
                    else
                    {
                        logDebug("extractResourceStream: Development Method attempt unc file failed: " + nonCryptFile.exists() + ", " + nonCryptFile.canRead());
                    }
                }   
                if (result != null)
                {
                    // -1 passes no known size for a stream opened from disk.
                    result = new SizedInputStream(result, -1, pathName);
                    logDebug("extractResourceStream: Development Method succeeded: " + pathName);
                    return result;
                }
                else
                {
                    logDebug("extractResourceStream: Development Method failed: " + pathName);
                }
            }
            catch(Exception e)
            {
                // A failure on disk closes any half-built stream and falls through to the
                // class-path lookup below instead of giving up.
                StreamUtils.closeQuietly(result);
                result = null;
                logError("extractResourceStream: Development Method failed to read resource with exception: " + pathName, e);
            }
        }

        try
        {
            if (catFile != null && catFile.isFile())
            {
            }
        }
        catch(Exception e)
        {
            logError("extractResourceStream: Method A Failed to read resource with exception: " + pathName, e);
        }

        try
        {
            logDebug("extractResourceStream: Default Method being attempted: " + pathName);
            // The class-path lookup uses the same candidate order as the disk lookup, and it also
            // runs after the disk lookup found nothing.
            result = this.getClass().getClassLoader().getResourceAsStream(encryptedResourceName);
            int fileLength = -1;

            if (result == null)
            {
                result = this.getClass().getClassLoader().getResourceAsStream(decapResourceName);
                if (result != null)
                {
                    logDebug("extractResourceStream: Development Method found cb file");
                }
            }
            else
            {
                logDebug("extractResourceStream: Default Method found ca file");
            }
            if (result != null)
            {
                // Whichever encrypted candidate was found is decrypted; the plain name is tried
                // only when both are missing.
                result = new CryptoUtil.DecryptingInputStream(result, false, exceptedSize);
            }
            if (result == null && bViewerProtected)
            {
                result = this.getClass().getClassLoader().getResourceAsStream(pathName);
                if (result != null)
                {
                    int available = result.available();
                    // available() is only a hint: a value below zero or above 1048576 bytes (1
                    // MiB) is replaced by exceptedSize as the buffer size.
                    if (available < 0 || available > 1048576)
                    {
                        available = exceptedSize;
                    }

                    try
                    {
                        ByteArrayOutputStream aos = new ByteArrayOutputStream(available);
                        StreamUtils.copy(result, aos, available);
                        // The in-memory copy reports its full length through available(), and that
                        // length becomes the size handed to SizedInputStream.
                        result = new ByteArrayInputStream(aos.toByteArray());
                        fileLength = result.available();
                    }
                    catch (OutOfMemoryError e)
                    {
                        // On OutOfMemoryError the resource is opened again and served unbuffered,
                        // with fileLength left at -1.
                        StreamUtils.closeQuietly(result);
                        result = this.getClass().getClassLoader().getResourceAsStream(pathName);
                        logDebug("extractResourceStream: Default Method failed to get file length of non-crypted: " + e.getMessage());
                    }

                    logDebug("extractResourceStream: Default Method found unc file");
                }
            }

            if (result != null)
            {
                result = new SizedInputStream(result, fileLength, pathName);
            }

            if (result != null)
            {
                logDebug("extractStreamResource: Default Method succeeded: " + pathName);
                return result;
            }

            logDebug("extractStreamResource: Default Method Failed to read resource: " + pathName);
        }
        catch(Exception e)
        {
            // Any exception here closes the stream and ends in a null return.
            StreamUtils.closeQuietly(result);
            result = null;
            logError("extractResourceStream: Default method Failed to read resource with exception: " + pathName, e);
        }

        return null;
    }

    private void logDebug(String message)
    {
        if (jiLogManager.isTrace(19))
        {
            logger.log(message);
        }
    }

    private void logError(String message, Throwable t)
    {
        if (logger != null)
        {
            logger.log(message, t);
        }
        else
        {
            jiLogManager.handleException(resourceName, t);
        }
    }

    public void close()
    {
        // Clearing the field makes a second close do nothing.
        if (catStream != null)
        {
            catStream.close();
            catStream = null;
        }
    }
}
