package jibs;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

/**
 * An EmbeddedClassLoader is a jar class loader that can also use embedded jars,
 * extracted to a working directory, for loading resources.
 */
public class EmbeddedClassLoader extends JarClassLoader
    {

    /** Names of jars whose resources are loaded from the parent classloader. */
    private String[] parentJarNames = null;

    /** The directory where embedded jars are extracted to. */
    private File extractDir = null;

    /**
     * Create the JarClassLoader by passing in all the required information.
     * @param caller the calling class.
     * @param jarUrls the set of jars that need to be loaded with the classloader.
     * @param parent the parent classloader.
     * @param parentFirst true if the loader should try to find the resource in a parent classloader first.
     * @param fetcher the callbacks used to fetch jars and to log.
     * @param loaderName the name associated with this loader.
     */
    protected EmbeddedClassLoader(Class caller, URL[] jarUrls, ClassLoader parent, boolean parentFirst, JarFetcher fetcher, String loaderName)
        {
        // Each entry can be a package prefix or a single class name.
        super(caller, jarUrls, parent, parentFirst, fetcher, loaderName);

        // package and class prefixes that are given special treatment
        addCustomPrefix("ji.burn");
        addCustomPrefix("ji.filter.output.jiUnknownImageWriterException");
        addCustomPrefix("ji.secure.EncryptedParameters");
        addCustomPrefix("ji.secure.EncryptionFilterInputStream");

        addCustomPrefix("startji.logging");
        addCustomPrefix("ji.server.logging");
        addCustomPrefix("ji.logging");

        addCustomPrefix("ji.res.jiv2");

        addCustomPrefix("ji.io.jid");
        addCustomPrefix("startji.util.jvm");
        addCustomPrefix("com.viewone.org.apache.commons");
        addCustomPrefix("ji.server.util.cl");

        addCustomPrefix("ji.server.control.ViewonePlatformServiceInterface");
        }

    /**
     * Set the directory where the embedded jars are extracted to.
     * @param extractDir the extraction directory.
     */
    public final void setExtractDir(File extractDir)
        {
        this.extractDir = extractDir;
        }

    /**
     * Set the names of any jars whose resources should be loaded from the parent
     * classloader.
     * @param parentJarNames the names of the jars.
     */
    public final void setParentJarNames(String[] parentJarNames)
        {
        this.parentJarNames = parentJarNames;
        }

    /**
     * Search for a resource in the jars.
     * @param resName the name of the resource to find.
     * @return the URL to the resource or null if the resource was not found in any of the jars.
     * @throws IOException if any file accessing caused problem.
     */
    @Override
    protected URL findResourceInJars(String resName) throws IOException
        {
        // baseUrl is cleared before delegating whenever a rule covers the resource.
        EmbeddedJarRule rule = findProvider(resName);
        if (rule != null)
            {
            // the base URL is not used for resources covered by a rule
            baseUrl = null;
            }
        return super.findResourceInJars(resName);
        }

    /**
     * Search the jars for a resource, using the rule that covers it to decide whether
     * the parent classloader, the server jars or the extracted embedded jars are used.
     * @param resName the name of the resource to find.
     * @param retry passed on to the jar searches.
     * @return the URL to the resource or null if the resource was not found in any of the jars.
     * @throws IOException if any file accessing caused problem.
     */
    @Override
    protected URL searchAllJars(String resName, boolean retry) throws IOException
        {
        // status 0: not yet located, 1: server jar, 2: extracted jar, 3: parent classloader
        EmbeddedJarRule rule = findProvider(resName);
        // Status lives on the shared rule. Once set, it decides the source for every later
        // resource that rule covers, in every loader using it.
        if (rule != null)
            {
            if (rule.getStatus() == 3)
                {
                if (isTracing())
                    {
                    logMessage(resName + "is part of " +  rule.getName() + " and so is being loaded from parent classloader");
                    }
                // Null means not found in the jars, which leaves the resource to the parent
                // classloader.
                return null;
                }
            else if (rule.isExtractable() && rule.getStatus() == 0)
                {
                String ruleName = rule.getName();
                // Only checked while the rule's source is still unknown. Names are matched against
                // the rule name, not the jar file name.
                if (parentJarNames != null)
                    {
                    for (int i = 0; i < parentJarNames.length; i++)
                        {
                        if (ruleName.equals(parentJarNames[i]))
                            {
                            if (isTracing())
                                {
                                logMessage(resName + " is located in the " +  parentJarNames[i] + " so using parent classloader");
                                }
                            rule.setStatus(3);
                            return null;
                            }
                        }
                    }
                }
            }

        URL url = null;

        // Resources no rule covers always go through the normal jar search.
        if (rule == null || rule.getStatus() == 0 || rule.getStatus() == 1)
            {
            url = super.searchAllJars(resName, retry);
            if (url != null && rule != null)
                {
                if (isTracing())
                    {
                    logMessage(resName + " has been located in a server embedded jar - " +  rule.getName());
                    }
                rule.setStatus(1);
                }
            }

        // A rule already found in a server jar (status 1) never falls back here. A miss there
        // returns null.
        if (url == null && rule != null && (   rule.getStatus() == 0 ||
                                               rule.getStatus() == 2 ))
            {
            int jarCount = rule.getJarCount();
            for (int i = 0; i < jarCount && url == null; i++)
                {
                // Each of the rule's jars is looked for as a file of the same name in extractDir.
                URL jarUrl = new File(extractDir, rule.getJarName(i)).toURI().toURL();
                url = searchJar(resName, retry, jarUrl);
                }
            if (url != null && rule != null)
                {
                if (isTracing())
                    {
                    logMessage(resName + " has been located in an embedded jar " +  rule.getName() + " that had to be extracted");
                    }
                rule.setStatus(2);
                }
            }

        return url;
        }


   // Overriden to add extra rules
    @Override
    protected void registerProviders(HashMap providers)
        {
        JarLibraries.register(providers);
        }
    }
