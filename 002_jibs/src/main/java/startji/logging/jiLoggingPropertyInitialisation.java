package startji.logging;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Sets the trace switches from a servlet's or burner's properties: {@code trace=5,21} (numbers, or
 * {@code all}), {@code traceException=true} and {@code stackTrace=true}. Keys are compared without case.
 */
public class jiLoggingPropertyInitialisation {
    private jiLoggingPropertyInitialisation() {
    }

    public static void initTrace(Properties properties, jiLoggingLogger logger) {
        if (properties == null)
            return;
        for (Enumeration<?> e = properties.propertyNames(); e.hasMoreElements();) {
            String key = String.valueOf(e.nextElement());
            String value = properties.getProperty(key, "").trim();
            if (key.equalsIgnoreCase("trace")) {
                for (String item : value.split("[,; ]+")) {
                    if (item.length() == 0)
                        continue;
                    if (item.equalsIgnoreCase("all")) {
                        for (int i = 0; i < jiLogManager.MAX_TRACE; i++)
                            jiLogManager.setTrace(i, true);
                        continue;
                    }
                    try {
                        jiLogManager.setTrace(Integer.parseInt(item), true);
                    } catch (NumberFormatException nfe) {
                        if (logger != null)
                            logger.log("Invalid trace option: " + item);
                    }
                }
            } else if (key.equalsIgnoreCase("traceException")) {
                jiLogManager.setTraceException(Boolean.valueOf(value).booleanValue());
            } else if (key.equalsIgnoreCase("stackTrace")) {
                jiLogManager.setStackTrace(Boolean.valueOf(value).booleanValue());
            }
        }
        if (logger != null && jiLogManager.isTrace())
            logger.log("Trace enabled");
    }
}
