package view.toolkit;

import java.util.Hashtable;

import ji.io.LicenseSession;

/**
 * Configuration source for {@link ViewerToolkit} instances.
 * Provides access to the file path, user name, license handling,
 * and properties for a toolkit.
 */
public interface ToolkitConfig {

    /**
     * Returns the license session passed to the toolkit.
     */
    public LicenseSession getSource();

    /**
     * Returns the path of the file being displayed.
     */
    public String getFilePath();

    /**
     * Returns the name of the current user.
     */
    public String getUserName();

    /**
     * Returns the size used for the toolkit's view; ignored unless positive.
     */
    public int getMaxSize();

    /**
     * Returns the properties for this toolkit.
     */
    public Hashtable getProperties();

    /**
     * Checks the license for this toolkit.
     */
    public void checkLicense() throws Exception;
}
