/*
 * Six fixed time units, each holding its length in milliseconds plus a short and a long name.
 * LOOKUP indexes both names, so fromName resolves trimmed text case-insensitively.
 * parseMillisWithDefault turns text such as "1.5h" into milliseconds, falling back to a default
 * unit when none is written; parseUnit checks the same syntax but returns only the unit.
 */
package app.streamer.servlet;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeUnit {

   public static TimeUnit MILLISECONDS =  new TimeUnit(1L, "ms", "milliseconds");
   
   public static TimeUnit SECONDS = new TimeUnit(1000L, "s", "seconds");
   
   public static TimeUnit MINUTES = new TimeUnit(60000L, "m", "minutes");
   
   public static TimeUnit HOURS = new TimeUnit(3600000L, "h", "hours");
   
   public static TimeUnit DAYS = new TimeUnit(86400000L, "d", "days");

   public static TimeUnit WEEKS = new TimeUnit(604800000L, "w", "weeks");

   /**
    * LOOKUP is filled from this array in the static block below, which runs after the six
    * constants exist.
    */
   static TimeUnit[] UNITS = {MILLISECONDS, SECONDS, MINUTES, HOURS, DAYS, WEEKS};

   private static final Map LOOKUP = new HashMap();
   static {
      for (int i=0; i<UNITS.length; i++) {
         LOOKUP.put(UNITS[i].shortName, UNITS[i]);
         LOOKUP.put(UNITS[i].longName, UNITS[i]);
      }
   }

   public static TimeUnit fromName(String name) throws IllegalArgumentException {
      // The name is trimmed and lower-cased, so "S" gives SECONDS and " Minutes " gives MINUTES; a
      // null name throws NullPointerException.
      TimeUnit unit = (TimeUnit)LOOKUP.get(name.trim().toLowerCase());
      if (unit == null) {
         throw new IllegalArgumentException("Illegal time unit \"" + name + "\"");
      } else {
         return unit;
      }
   }

   public static TimeUnit parseUnit(String s) throws IllegalArgumentException {
      // Accepts digits with an optional decimal part, then an optional unit word, with spaces
      // allowed around them: "1.5h" and "10 ms" match, while ".5h", "-1s" and "1e3s" do not.
      Matcher m = Pattern.compile("^\\s*(\\d+(\\.\\d+)?)\\s*(\\w+)?\\s*$").matcher(s);
      if (!m.matches()) {
         throw new NumberFormatException("Invalid size value \"" + s + "\"");
      }
      try {
         // The number is parsed only to validate it; the value is discarded.
         Double.valueOf(m.group(1)).doubleValue();
      } catch (NumberFormatException e) {
         throw new NumberFormatException("Invalid size value \"" + s + "\"");
      }

      String unitName = m.group(3);
      // Unlike parseMillisWithDefault, a missing unit is always an error here.
      if (unitName == null) {
         throw new NumberFormatException("Invalid size value \"" + s + "\"");
      }

      try {
         return fromName(unitName);
      } catch (IllegalArgumentException e) {
         // Every failure, including an unknown unit name, is reported as NumberFormatException, a
         // subclass of the declared IllegalArgumentException.
         throw new NumberFormatException("Invalid size value \"" + s + "\"");
      }
   }

   public static long parseMillis(String s) throws NumberFormatException {
      return TimeUnit.parseMillisWithDefault(s, null);
   }

   public static long parseMillisWithDefault(String s, TimeUnit defaultUnit) throws NumberFormatException {
      Matcher m = Pattern.compile("^\\s*(\\d+(\\.\\d+)?)\\s*(\\w+)?\\s*$").matcher(s);
      if (!m.matches()) {
         throw new NumberFormatException("Invalid size value \"" + s + "\"");
      }
      double n;
      try {
         n = Double.valueOf(m.group(1)).doubleValue();
      } catch (NumberFormatException e) {
         throw new NumberFormatException("Invalid size value \"" + s + "\"");
      }

      String unitName = m.group(3);
      TimeUnit unit;
      // With no unit written, the default applies, so "90" with SECONDS gives 90000; without a
      // default it throws.
      if (unitName == null) {
         if(defaultUnit != null) {
            unit = defaultUnit;
         } else {
        	 throw new NumberFormatException("Invalid size value \"" + s + "\"");
         }
      } else {
         try {
        	 unit = fromName(unitName);
         } catch (IllegalArgumentException e) {
        	 throw new NumberFormatException("Invalid size value \"" + s + "\"");
         }
      }

      // Fractions are truncated by toMillis: "1.5h" gives 5400000 and "1.5ms" gives 1.
      return unit.toMillis(n);
   }

   private final long millis;
   private final String shortName;
   private final String longName;

   private TimeUnit(long millis, String shortName, String longName) {
	   this.millis = millis;
	   this.shortName = shortName;
	   this.longName = longName;
   }

   public String getShortName() {
      return this.shortName;
   }
   
   public long getMillis(){
	   return millis;
   }

   /**
    * The cast truncates toward zero, and a product beyond the long range clamps to Long.MAX_VALUE.
    */
   public long toMillis(double n) {
      return (long) (this.millis * n);
   }

   @Override
   public String toString() {
      return shortName;
   }
}
