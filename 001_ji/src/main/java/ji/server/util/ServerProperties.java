/*
 * Static helpers that read server configuration. They load a property store from a resolved file
 * or from servlet init parameters, split a URL query into a decoded parameter map, and read int,
 * long, boolean, duration, size and name/value pair settings with defaults and minimum checks. The
 * int, long, boolean and duration readers look keys up through StringUtils.toKey. The int, long
 * and boolean readers also take the first element of a String array. Each reader parses the value,
 * then clamps it or falls back to the default, logging what it chose.
 */
package ji.server.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import ji.logging.jiLogger;
import ji.server.util.cl.WorkingDirectoryException;
import ji.server.util.cl.jiPropertyBaseUtil;
import jibs.DurationParser;
import app.streamer.servlet.TimeUnit;
import view.util.ConfigStore;
import view.util.NameValuePair;
import startji.util.StringUtils;

public final class ServerProperties extends jiPropertyBaseUtil {

  /**
   * The file name is stored under "__propsFile__" before the URL is checked or read, so it is set
   * even when loading later fails. Resolution and read errors become ConfigurationException, while
   * an unresolvable URL is only logged.
   */
  public static void loadProperties(PropertyStore properties, ConfigWrapper config, ServletContext context, String pathKey, String propsType, jiLogger logger, final String servletName) throws ConfigurationException {
    final String configFile = ServletPaths.findPropertiesFile(config, pathKey, propsType, context, logger, true);
    if (configFile != null) {

      final InputStream is = null;
      URL urlConfigFile = null;
      try {
        urlConfigFile = ServletPaths.resolveServletUrl(configFile, context, logger, true, true, true, "Property file");
      } catch (WorkingDirectoryException e) {
        throw new ConfigurationException("Cannot retrieve property file: " + e.getMessage());
      }
      properties.setEntry("__propsFile__", configFile);

      if (urlConfigFile != null) {
        if (logger != null) {
          logger.log("Loading properties from " + urlConfigFile.toString());
        }
        String errorMsg = "";
        InputStream input = null;

        try {
          // The stream is closed in the finally block whatever happens, and close errors are
          // ignored.
          input = urlConfigFile.openStream();
          properties.loadFrom(input);
        } catch (FileNotFoundException e) {
          errorMsg = "Could not find properties configuration file at " + urlConfigFile.toString();
          throw new ConfigurationException(errorMsg);
        } catch (Exception e) {
          errorMsg = "Error reading properties configuration file at " + urlConfigFile.toString() + " " + e.getMessage();
          throw new ConfigurationException(errorMsg);
        } finally {
          if (input != null) {
            try {
              input.close();
            } catch (IOException e) {
            }
          }
        }
      } else {
        if (logger != null) {
          logger.log("Unable to determine the location of the " + propsType + " file");

        }
      }

    } else if (!config.isStrict()) {
      // If no properties file name has been set, then configure all props from web.xml
      if (logger != null) {
        logger.log("Properties file path not defined in web.xml. All property values will be retrieved directly from web.xml.");
      }
      // Reached only when no file is named and strict mode is off; a strict config with no file
      // name leaves the store unchanged. Init parameter values are copied as given.
      for (Enumeration e = config.getInitParameterNames(); e.hasMoreElements();) {
        String paramName = (String)e.nextElement();
        // only load param if param name filled in
        // if param name not filled in, no point adding to store
        if (!StringUtils.isEmpty(paramName))
          properties.setEntry(paramName, config.getInitParameter(paramName));
      }

    }
  }
    /**
     * Returns null for a null query; otherwise each pass reads one token from idx to the next '&'
     * and URL-decodes its name and value. For example, "flag&x=1" gives flag="" and x="1". The
     * do-while runs once even for "", which returns an empty map.
     */
    public static Map parseQuery(final String query, jiLogger logger, final boolean doLogging, boolean multiParams) {
        if (query == null) return null;
        int offset = 0;
        int length = query.length();
        int count = offset + length;
        int idx = offset;
        String originalDocURL = null;
        HashMap parameters = new HashMap();

        do {
            int eqIdx = -1;
            int ampIdx = -1;
            int startIdx = idx;
            int endIdx = -1;
            int separatorIdx = -1;
            boolean hasValue = false;

            separatorIdx = query.indexOf('=', startIdx);
            ampIdx = query.indexOf('&', startIdx);

            // When '&' comes before any '=', the token has no value: the name ends at the '&' and
            // the value range is empty.
            if ((ampIdx != -1) && ((separatorIdx == -1) || (separatorIdx > ampIdx))) {
                separatorIdx = ampIdx;
                hasValue = true;
                eqIdx = separatorIdx;
                endIdx = separatorIdx;
            }

            // With neither character ahead, the name runs to the end of the query.
            if (separatorIdx == -1)
                separatorIdx = count;

            if (eqIdx == -1) {
                // The value starts just after '=' and ends at the next '&' or at the end. For
                // "a=1&b=2", the first token gives eqIdx 2 and endIdx 3, so the value is "1".
                eqIdx = (separatorIdx < count) ? separatorIdx + 1 : count;
                endIdx = query.indexOf('&', eqIdx);
                endIdx = (endIdx == -1) ? ((eqIdx < count) ? count : eqIdx) : endIdx;
            }

            // The next token starts after the '&'; once this passes the end, the loop stops.
            idx = endIdx + 1;


            String name, value;
            // Tokens with an empty name are skipped, as in "&&" or "=v".
            if (separatorIdx > startIdx) {
                name = query.substring(startIdx, separatorIdx);
                value = query.substring(eqIdx, endIdx);

                name = UrlCodec.decode(name);
                value = UrlCodec.decode(value);

                if (doLogging && logger != null) {
                    logger.log("Retrieved name=" + name + ", value=" + value + " from originalDocURL");
                }
                // With multiParams, repeated names collect their values in an ArrayList in query
                // order; otherwise a later value replaces the earlier one.
                if (multiParams && parameters.containsKey(name)) {
                    Object currentParam = parameters.get(name);
                    if (currentParam instanceof ArrayList)
                        ((ArrayList)currentParam).add(value);
                    else {
                        ArrayList paramValues = new ArrayList();
                        paramValues.add(currentParam);
                        paramValues.add(value);
                        parameters.put(name, paramValues);
                        paramValues = null;
                    }
                }
                else
                    parameters.put(name, value);
            }
        }
        while(idx < count);
        return parameters;
    }

    public static Map parseQuery(final String query, jiLogger logger, boolean doLogging) {
        return parseQuery(query, logger, doLogging, false);
    }

    /**
     * A null map, a missing value or an unparseable value gives the default. A value below the
     * minimum also gives the default, not the minimum, while a value equal to it is accepted.
     * Example: default 100, minimum 10: "5" gives 100, "abc" gives 100, "20" gives 20.
     */
    public static int getIntParam (final Map config, final String paramName, final int defaultPageLimit, String sizeUnits, final int smallestAllowablePageLimit, jiLogger logger) {
        if (sizeUnits == null) {
            sizeUnits = "";
        }

        if (config == null) {
            if (logger != null) {
                logger.log("No " + paramName + " specified, using default " + defaultPageLimit + sizeUnits);
            }
            return defaultPageLimit;
        }
        Object pageLimitObj = config.get(StringUtils.toKey(paramName));
        // An empty array stays an array, so it takes the non-String branch and returns the
        // default.
        if (pageLimitObj instanceof String[]) {
          String[] pageLimitAry = (String[])pageLimitObj;

            if (pageLimitAry.length > 0){
              pageLimitObj = pageLimitAry[0];
            }
        }
        String pageLimitValue;
        if (pageLimitObj == null || pageLimitObj instanceof String)
            pageLimitValue = (String) pageLimitObj;
        else {
            if (logger != null) {
                logger.log("Configuration map is not made up of name=value String pairs, using default " + defaultPageLimit + sizeUnits);
            }
            return defaultPageLimit;
        }
            if (pageLimitValue != null) {
                try {
                    int inputLimit = Integer.parseInt(pageLimitValue);
                    if (inputLimit < smallestAllowablePageLimit) {
                        if (logger != null) {
                            logger.log("Value for " + paramName + " is too small (make it > " + smallestAllowablePageLimit + "), using default " + defaultPageLimit + sizeUnits);
                        }
                        inputLimit = defaultPageLimit;
                    }
                    return inputLimit;
                } catch (NumberFormatException e) {
                    if (logger != null) {
                    logger.log("Invalid " + paramName + " specified, using default " + defaultPageLimit + sizeUnits);
                    }
                }
            } else {
              if (logger != null) {
                logger.log("No " + paramName + " specified, using default " + defaultPageLimit + sizeUnits);
              }
            }
        return defaultPageLimit;
    }

  /**
   * Works like getIntParam with long values, but config is dereferenced directly, so callers must
   * pass a map.
   */
  public static long getLongParam(final Map config, final String paramName, final long defaultValue, String sizeUnits, final long minimum, jiLogger logger) {
    if (sizeUnits == null) {
      sizeUnits = "";
    }

    Object valueObj = config.get(StringUtils.toKey(paramName));
    if (valueObj instanceof String[]) {
      String[] valueAry = (String[])valueObj;

      if (valueAry.length > 0) {
        valueObj = valueAry[0];
      }
    }
    String valueStr;
    if (valueObj == null || valueObj instanceof String) {
      valueStr = (String)valueObj;
    } else {
      if (logger != null) {
        logger.log("Configuration map is not made up of name=value String pairs.");
      }
      return defaultValue;
    }
    if (valueStr != null) {
      try {
        long inputLimit = Long.parseLong(valueStr);
        if (inputLimit < minimum) {
          if (logger != null) {
            logger.log("Value for " + paramName + " is too small (make it > " + minimum + "), using default " + defaultValue + sizeUnits);
          }
          inputLimit = defaultValue;
        }
        return inputLimit;
      } catch (NumberFormatException e) {
        if (logger != null) {
          logger.log("Invalid " + paramName + " specified, using default " + defaultValue + sizeUnits);
        }
      }
    }
    else {
      if (logger != null) {
        logger.log("No " + paramName + " specified, using default " + defaultValue + sizeUnits);
      }
    }
    return defaultValue;
  }

  /**
   * Trims and compares without regard to case, so " TRUE " gives true; null and any other text,
   * such as "on", give false.
   */
  public static boolean isTrue (final String value) {
      if (value != null) {
          String str = value.trim();
          if (str.length() > 0 &&
                  (str.equalsIgnoreCase("yes") || str.equalsIgnoreCase("true") || str.equalsIgnoreCase("1"))) {
              return true;
          } else {
              return false;
          }
      } else {
          return false;
      }
  }

  /**
   * The result is in milliseconds. A bare number is taken in defaultUnit; any other text is read
   * by TimeUnit.parseMillis with its own units. Only String values are read, so an array counts as
   * no value. The logger is called on every path, so it must not be null.
   */
  public static long getDurationParam(Map config, boolean isNoValueDefined, String propertyName, long defaultValue, TimeUnit defaultUnit, long minimumInUnits, jiLogger logger) {
    //check actual value, for number and unit or just number
    long value;
    if (config != null) {
      String sValue = null;
      Object oValue = config.get(StringUtils.toKey(propertyName));
      // get property value.
      if (oValue instanceof String)
        sValue = (String)oValue;
      if ((sValue != null) && (sValue.length() > 0)) {
        try {
          try {
            value = defaultUnit.toMillis(Long.parseLong(sValue));
            logger.log("No units specified for " + propertyName + ", using default " + defaultUnit.getShortName());
          } catch (NumberFormatException e) {
            // assume the value contains units, get the size from value contained units
            value = TimeUnit.parseMillis(sValue);
          }
          // The floor is minimumInUnits times the unit's milliseconds; if getMillis returned 1000
          // and the minimum were 5, any value under 5000 would fall back to the default, not to
          // the floor.
          if (value < defaultUnit.getMillis() * minimumInUnits) {
            logger.log("Value for " + propertyName + " is too small (make it > " + minimumInUnits + defaultUnit.getShortName() + "), using default " + defaultValue + defaultUnit.getShortName());
            value = defaultUnit.toMillis(defaultValue);
          } else {
            logger.log("Using " + sValue + " as value for " + propertyName);
          }
        } catch (IllegalArgumentException e) {
          // invalid string, revert to default
          logger.log("Invalid " + propertyName + " specified, (" + e.getMessage() + ") using default " + defaultValue + defaultUnit.getShortName());
          value = defaultUnit.toMillis(defaultValue);
        }
      } else {
        if (isNoValueDefined)
          logger.log("No " + propertyName + " specified, using default " + defaultValue + defaultUnit.getShortName());
          // The default applies whether or not isNoValueDefined is set; the flag only controls the
          // log line.
          value = defaultUnit.toMillis(defaultValue);
      }
    } else {
      if (isNoValueDefined)
        logger.log("No " + propertyName + " specified, using default " + defaultValue + defaultUnit.getShortName());
        value = defaultUnit.toMillis(defaultValue);
    }
    return value;
  }

  public static long getDurationParam(Map config, String propertyName, long defaultValue, TimeUnit defaultUnit, long minimumInUnits, jiLogger logger) {
    return getDurationParam(config, true, propertyName, defaultValue, defaultUnit, minimumInUnits, logger);
  }

  /**
   * Default and minimum are strings here. A bare number is scaled by defaultTimeUnit, or kept as
   * milliseconds when that is null. The default is always read through parseMillisWithDefault with
   * no default unit, so it is not scaled. A value below the minimum is raised to the minimum, not
   * reset to the default.
   */
  public static long getDurationParam(Map config, boolean isNoValueDefined, String propertyName, TimeUnit defaultTimeUnit, String defaultValue, String minimum, jiLogger logger) {
    //check actual value, for number and unit or just number
    long millis = 0L;
    if (config != null) {
      String sValue = null;
      Object oValue = config.get(StringUtils.toKey(propertyName));
      // get property value.
      if (oValue instanceof String)
        sValue = (String)oValue;
      if (!StringUtils.isEmpty(sValue)) {
        try {
          try {
            millis = Long.parseLong(sValue);
            if (defaultTimeUnit == null) {
              // assume milliseconds
              logger.log("No units specified for " + propertyName + ", " + millis + " using " + TimeUnit.MILLISECONDS.getShortName());
            } else {
              logger.log("No units specified for " + propertyName + ", " + millis + " using default " + defaultTimeUnit.getShortName());
              // Example: if getMillis returned 1000, "3" would become 3000.
              millis *= defaultTimeUnit.getMillis();
            }
            // use specified units
          } catch (NumberFormatException e) {
            // assume the value contains units, get the size from value contained units, no default units
            millis = TimeUnit.parseMillisWithDefault(sValue, null);
          }
          // now get minimum value
          long minLimit = 0L;
          try {
            minLimit = Long.parseLong(minimum);
            if (defaultTimeUnit == null) {
              // assume milliseconds
              logger.log("No units specified for minimum value for " + propertyName + " using " + TimeUnit.MILLISECONDS.getShortName());
            } else {
              logger.log("No units specified for minimum value for " + propertyName + " using " + defaultTimeUnit.getShortName());
              minLimit *= defaultTimeUnit.getMillis();
            }
            // use specified units
          } catch (NumberFormatException e) {
            // assume the value contains units, get the size from value contained units, no default units
            try {
              minLimit = TimeUnit.parseMillisWithDefault(minimum, null);
            } catch (IllegalArgumentException e1) {
              // A minimum that cannot be parsed becomes -1, so any non-negative value passes the
              // check below.
              minLimit = -1;
            }
          }
          // Example: with a 1000 ms unit, value "3" and minimum "5" compare 3000 with 5000, and
          // the result is 5000.
          if (millis < minLimit) {
            logger.log("Value for " + propertyName + " is too small, using value " + minLimit + " " + TimeUnit.parseUnit(minimum));
            millis = minLimit;
          } else {
            logger.log("Using " + sValue + " as value for " + propertyName);
          }
        } catch (IllegalArgumentException e) {
          // invalid string, revert to default
          logger.log("Invalid " + propertyName + " specified, (" + e.getMessage() + ") using default " + defaultValue);
          millis = TimeUnit.parseMillisWithDefault(defaultValue, null);
        }
      } else {
        if (isNoValueDefined)
          logger.log("No " + propertyName + " specified, using default " + defaultValue);
          millis = TimeUnit.parseMillisWithDefault(defaultValue, null);
      }
    } else {
      if (isNoValueDefined)
        logger.log("No " + propertyName + " specified, using default " + defaultValue);
        millis = TimeUnit.parseMillisWithDefault(defaultValue, null);
    }
    return millis;
  }
  
  public static long getDurationParam(Map config, String propertyName, TimeUnit defaultUnit, String defaultValue, String minimum, jiLogger logger) {
    return getDurationParam(config, true, propertyName, defaultUnit, defaultValue, minimum, logger);
  }

  /**
   * A null map, a missing key, an empty array or a value of another type gives the default. A
   * present but unrecognised string gives false, not the default; for example, default true with
   * "maybe" gives false.
   */
  public static boolean getBooleanParam (final Map config, final String paramName, final boolean defaultYesNo) {
      if (config != null) {
            Object valueObj = config.get(StringUtils.toKey(paramName));
            if (valueObj != null) {
                if (valueObj instanceof String)
                    return (isTrue((String)valueObj)) ? true : false;
                else if (valueObj instanceof String[]) {
                    String[] values = (String[])valueObj;
                    if (values.length > 0)
                        return (isTrue(values[0])) ? true : false;
                }
            }
        }
        return defaultYesNo;
  }

  /**
   * Reads the raw string from the store and hands it to the string form below.
   */
  public static long getSizeParam(ConfigStore propertiesStore, String propertyName, DurationParser defaultSizeUnit, String defaultValue, String minValue, jiLogger logger) {
    return getSizeParam(propertyName, propertiesStore.getValue(propertyName), defaultSizeUnit, defaultValue, minValue, logger);
  }

  /**
   * Same as above for a Properties object.
   */
  public static long getSizeParam(Properties props, String propertyName, DurationParser defaultSizeUnit, String defaultValue, String minValue, jiLogger logger) {
    return getSizeParam(propertyName, props.getProperty(propertyName), defaultSizeUnit, defaultValue, minValue, logger);
    
  }
  /**
   * The value, the minimum and the default are all read through DurationParser.parse with
   * defaultSizeUnit. A value below the minimum is raised to the minimum. An
   * IllegalArgumentException from either the value or the minimum gives the default. A failure
   * while parsing the default itself is not caught. The logger must not be null.
   */
  public static long getSizeParam(String propertyName, String sValue, DurationParser defaultSizeUnit, String defaultValue, String minValue, jiLogger logger) {
    long sizeValue = 0;

    if (!StringUtils.isEmpty(sValue)) {
      try {
        // get the size from value contained units
        sizeValue = DurationParser.parse(sValue, defaultSizeUnit);
        long min = DurationParser.parse(minValue, defaultSizeUnit);
        if (sizeValue < min) {
          logger.log("Value for " + propertyName + " is too small, using value " + min + " " + DurationParser.describe(minValue));
          sizeValue = min;
        } else {
          logger.log("Using " + sValue + " as value for " + propertyName);
        }
      } catch (IllegalArgumentException e) {
        // invalid string, revert to default
        logger.log("Invalid " + propertyName + " specified, (" + e.getMessage() + ") using default " + defaultValue);
        sizeValue = DurationParser.parse(defaultValue, defaultSizeUnit);
      }
    } else {
      logger.log("No " + propertyName + " specified, using default " + defaultValue);
      sizeValue = DurationParser.parse(defaultValue, defaultSizeUnit);
    }
    return sizeValue;
  }

  /**
   * Collects an unindexed pair, then pairs with the suffix 1, 2, and so on, stopping at the first
   * missing index. For example, keys type, value, type1, value1, type2 and value2 give three pairs
   * in that order. Map values must be Strings because of the casts.
   */
  public static List getParamPairs(Map params, String pairType, String pairValue) {
      ArrayList paramPairs = new ArrayList();
      // Only the check in this call matters: it throws when pairType is present without pairValue.
      // The returned pair is discarded.
      NameValuePair tempPairHolder = getParamPair(params, pairType, pairValue);
      int i = 1;
      tempPairHolder = null;

          // Check for non-indexed types
          if (params.containsKey(pairType)) {
              String key = (String)params.get(pairType);
              String value = (String)params.get(pairValue);
              if (key != null && value != null) {
                paramPairs.add(new NameValuePair(key, value));
              }
          }
          // process any indexed params
          String key = pairType + i;
          while (params.containsKey(key)) {
              tempPairHolder = getParamPair(params, pairType + i, pairValue + i);
              // A name key mapped to null ends the scan; a name with no value throws from
              // getParamPair.
              if (tempPairHolder == null){
                break;
              } else {
                paramPairs.add(tempPairHolder);
              }
              i++;
              key = pairType + i;
          }
      return paramPairs;
  }

    /**
     * Returns null when the name key is absent or maps to null, and throws when a name is present
     * without a value.
     */
    private static NameValuePair getParamPair(Map params, String pairType, String pairValue) {
        NameValuePair nvp = null;
        if (params.containsKey(pairType)){
          String key = (String) params.get(pairType);
          String value = (String) params.get(pairValue);
          if (key != null && value != null) {
              nvp = new NameValuePair(key, value);
          } else if (key != null && value == null) {
              throw new IllegalArgumentException("Missing parameter pair: " + pairType + " found, but not " + pairValue);
          }
        }
        return nvp;
    }

}
