/*
 * Checked exception that records which resource path could not be retrieved and reports it in its
 * message.
 */
package jibs;

public class ResourceNotFoundException extends Exception {

    private static final long serialVersionUID = 4434253826193900780L;
    private String path;

    ResourceNotFoundException(String path) {
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }

    @Override
    public String getMessage() {
        // A null path gives a message ending in "null", because string concatenation renders it
        // that way.
        return "Could not retrieve file " + getPath();
    }
}
