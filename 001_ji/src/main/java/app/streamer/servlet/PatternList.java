/*
 * Matches dotted names against a comma-separated list of dotted patterns, where a "*" segment
 * stands for any single segment.
 */
package app.streamer.servlet;

import java.util.StringTokenizer;

/**
 * This uses an array of NamePattern objects to check whether a String matches any of the pattern objects.
 */
public class PatternList
{
    private NamePattern[] rules;

    /**
     * Each comma-separated entry is trimmed and parsed once; an empty string gives no patterns, so
     * matches then always returns false.
     */
    public PatternList(String list)
    {
        StringTokenizer st = new StringTokenizer(list, ",");
        rules = new NamePattern[st.countTokens()];
        for(int i = 0; i < rules.length; i++)
        {
            rules[i] = new NamePattern(st.nextToken().trim());
        }
    }

    /**
     * Stops at the first pattern that matches.
     */
    public boolean matches(String name)
    {
        boolean found = false;
        for(int i = 0; i < rules.length; i++)
        {
            found = rules[i].matches(name);
            if (found)
            {
                break;
            }
        }
        return found;
    }

    private class NamePattern
    {
        private String[] parts;

        /**
         * StringTokenizer drops empty segments, so "a..b" parses the same as "a.b".
         */
        NamePattern(String name)
        {
            StringTokenizer st = new StringTokenizer(name, ".");
            parts = new String[st.countTokens()];
            for(int i = 0; i < parts.length; i++)
            {
                parts[i] = st.nextToken();
            }
        }

        /**
         * Segment counts must be equal before any comparison: "com.*.Foo" matches "com.acme.Foo"
         * but not "com.acme.x.Foo" or "com.Foo".
         */
        boolean matches(String name)
        {
            StringTokenizer st;
            int x = 0;
            boolean result = false;
            String t = null;
            st = new StringTokenizer(name, ".");
            if(st.countTokens() == parts.length)
            {
                // assume a match and discard on the first non-match
                while(st.hasMoreTokens())
                {
                    t = st.nextToken();
                    if("*".equals(parts[x]) || parts[x].equals(t))
                    {
                        x++;
                    }
                    else
                    {
                        // no point in contiuing the comparison
                        break;
                    }
                }
                // x reaches parts.length only if every segment matched without a break.
                if (x == parts.length)
                {
                    result = true;
                }
            }
            return result;
        }
    }
}
