package ji.server.util;

/**
 * Exception thrown when the resource path cannot be determined.
 */
public class ResourcePathException extends Exception {

    /**
     * Thrown by resolveLocalResourcePath when neither the argument nor the system property gives a
     * path.
     */
    public ResourcePathException(String msg) {
        super(msg);
    }
}
