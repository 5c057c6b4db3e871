/*
 * Holds one named annotation section. The constructor splits each "key=value" line at its first
 * '=' into trimmed KeyValue pairs and picks out the page and label keys as it goes. format writes
 * the section back as an upper-case bracketed header followed by "KEY = value" lines ending in
 * CRLF, can decode TEXT values from hex with decodeHex, and writes nothing for a section named
 * "remove". addPair appends pairs after construction.
 */
package ji.server.annotation;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import startji.util.StringUtils;

public class AnnotationSection {

    private String name = null;
    private String label = null;
    private Vector pairs = null;
    /**
     * Stays -1 unless a "page" pair is read by the constructor.
     */
    private int page = -1;
    private int index = -1;

    @Override
    public String toString() {
        // A section "Note" on page 3 prints as "Note:3".
        return (name + ":" + page);
    }

    public AnnotationSection(boolean verbose, String sectionName, Vector lines, int index) {
        this(verbose, sectionName, lines, index, false);
    }

    public AnnotationSection(boolean verbose, String sectionName, Vector lines, int index, boolean annotationOverrides) {
        KeyValue pair = null;
        String line = null;
        int equalIndex = 0;
        int size = 0;

        this.name = sectionName;

        this.index = index;

        if (verbose) {
            System.out.println("Adding annotation type: " + sectionName);
        }

        if (lines != null) {
            size = lines.size();
            for (int i = 0; i < size; i++) {
                line = (String) lines.elementAt(i);
                equalIndex = line.indexOf(61); // look for =

                // Lines without '=' or starting with '=' are skipped; "a=b=c" gives key "a" and
                // value "b=c".
                if (equalIndex > 0) {
                    if (pairs == null) {
                        pairs = new Vector(100);
                    }
                    pair = new KeyValue(line.substring(0, equalIndex).trim(), line.substring(equalIndex + 1).trim());

                    pairs.addElement(pair);
                    if (verbose) {
                        System.out.println("   valuePair: " + pair.key + " = " + pair.value);
                    }

                    if (pair.key != null) {
                        if (pair.key.toLowerCase().equals("page")) {
                            // A non-numeric page value throws NumberFormatException out of the
                            // constructor; if "page" appears more than once, the last value wins.
                            page = Integer.parseInt(pair.value);
                        } else if (pair.key.toLowerCase().equals("label")) {
                            // The key is matched without regard to case, and a later "label" pair
                            // overwrites an earlier one.
                            label = pair.value;
                        }
                    }

                }
            }
        }
    }

    public int getPage() {
        return (page);
    }

    public int getIndex() {
        return (index);
    }

    /**
     * Returns true if this is a "Remove" type annotation.
     */
    public boolean isRemove() {
        if (name != null) {
            if (name.toLowerCase().equals("remove")) {
                return (true);
            } else {
                return (false);
            }
        } else {
            return (false);
        }
    }

    /**
     * Prepares a block of formatted data from the section name and its value
     * pairs.
     */
    public StringBuffer format(boolean decodeText) throws UnsupportedEncodingException {
        StringBuffer sb = new StringBuffer();

        if (!isRemove()) {
            sb.append("[" + name.toUpperCase() + "]");
            sb.append("\r\n");

            if (pairs != null) {
                int size = pairs.size();
                KeyValue pair = null;

                String value = null;

                for (int i = 0; i < size; i++) {
                    pair = (KeyValue) pairs.elementAt(i);
                    String key = pair.key.toUpperCase();
                    // The key is upper-cased first, so "text" and "Text" also get decoded.
                    if ((decodeText) && ("TEXT".equals(key))) {
                        value = pair.value;
                        // Reads four hex digits per character, as UTF-16.
                        value = AnnotationSection.decodeHex(value, 4);
                        // First translate \n\r pairs into <N>
                        value = StringUtils.replace(value, "\n\r", "<N>");
                        // Then Translate remaining line feeds
                        value = StringUtils.replace(value, "\n", "<N>");
                        sb.append(key + " = " + value);
                    } else {
                        sb.append(key + " = " + pair.value);
                    }
                    sb.append("\r\n");
                }
            }
        }

        return (sb);
    }

    /**
     * Pairs added here do not update page or label, and they come after the parsed pairs in format
     * output.
     */
    public void addPair(String key, String value) {
        if (pairs == null) {
            pairs = new Vector(100);
        }
        pairs.add(new KeyValue(key, value));
    }

    /**
     * Decodes hex text, charLength hex digits per character, as UTF-16.
     */
    public final static String decodeHex(String hexData, int charLength) throws IllegalArgumentException, UnsupportedEncodingException {
        int msbPos;
        String msb;
        String value = null;
        int bLen = 2;

        if ((hexData == null) || (hexData.length() <= 0)) {
            return (value);
        }

        int count = hexData.length() / charLength;
        if (count * charLength != hexData.length()) {
            throw new IllegalArgumentException("invalid input:  " + hexData);
        }

        int newLen = count * bLen;

        byte[] data = null;

        data = new byte[newLen];

        msbPos = 0;

        int idx = 0;

        for (int i = 0; i < newLen; i++) {
            msb = hexData.substring(msbPos, msbPos + bLen);
            msbPos += bLen;
            idx = Integer.parseInt(msb, 16);
            // Masking and then casting keeps values 0x80 to 0xFF as the same bit pattern in a
            // signed byte.
            data[i] = (byte) (idx & 0xFF);
        }

        value = new String(data, "utf-16");

        return (value);
    }
}
