package ji.server.util;

/**
 * This exception will be thrown when the default bootstrap method cannot locate the resource jar corresponding to the fileName.
 */
public class ResourceNotFoundException extends Exception {  
    private static final long serialVersionUID = 4434253826193900780L;
    private String resourceName;

    /**
     * Package-private, so only code in ji.server.util can create it.
     */
    ResourceNotFoundException(String fileName) {
        super();
        this.resourceName = fileName;
    }

    public String getResourceName(){
        return resourceName;
    }

    /**
     * No message is passed to super, so the message is always built from the resource name.
     */
    @Override
    public String getMessage() {
        return "Could not retrieve file " + getResourceName();
    }
}
