/*
 * Turns raw annotation text into an AnnotationSet. Both parse overloads go through readLines,
 * which decodes the stream with the given encoding or the platform default, retries once after a
 * read failure, then trims each line and drops blank lines and those starting with // or <.
 * groupSections then splits the remaining lines into AnnotationSection objects at each line that
 * ends in a bracketed name, and stops at a section named "empty". The platform encoding name is
 * cached in static fields shared by every caller. Trace output goes through logTrace, which writes
 * only when jiLogManager.isTrace reports 12 or 3 as enabled.
 */
package ji.server.annotation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Vector;

import ji.logging.jiLogger;

import startji.logging.jiLogManager;

public class AnnotationParser {

    /**
     * Becomes true once detectEncoding has read the default encoding name; after that the cached
     * defaultEncoding is returned without probing again.
     */
    private static boolean encodingDetected = false;
    private static String defaultEncoding = null;

    /**
     * Reads the annotation data from the specified input stream in the given
     * encoding and returns it as an AnnotationSet, or null if the stream is
     * null or no data could be extracted.
     */
    public final static AnnotationSet parse(InputStream in, String encoding, jiLogger log) throws Exception {
        AnnotationSet set = null;
        Vector lines = null;
        // A null stream yields a null set rather than an exception.
        if (in != null) {
            lines = readLines(in, encoding, log);
            set = buildAnnotations(lines, log);
        }

        return (set);
    }

    /**
     * Reads the annotation data from the specified byte array in the given
     * encoding and returns it as an AnnotationSet, or null if no data could be
     * extracted.
     */
    public final static AnnotationSet parse(byte[] input, String encoding, jiLogger log) throws Exception {
        AnnotationSet set = null;
        // Unlike the stream overload there is no null check here; the array is wrapped in a
        // ByteArrayInputStream, which can be reset, so the retry in readLines can rewind it to the
        // start.
        Vector lines = readLines(input, encoding, log);
        set = buildAnnotations(lines, log);
        return (set);
    }

    private final static AnnotationSet buildAnnotations(Vector lines, jiLogger log) {
        AnnotationSet set = null;
        Vector sectionData = null;
        // lines is null when readLines failed, and then the result is null; sectionData may itself
        // be null when no line formed a section header.
        if (lines != null) {
            logTrace(log, "Separating annotations...");
            sectionData = groupSections(lines);

            set = new AnnotationSet(sectionData);
        }

        return (set);
    }

    /**
     * Lines before the first header are dropped, because valuePairs is still null and nothing
     * collects them; header lines themselves are never stored as data.
     */
    private final static Vector groupSections(Vector lines) {
        Vector sectionData = null;
        AnnotationSection section = null;
        String name = null;
        Vector valuePairs = null;
        String line = null;
        int index = 0;
        int slideNameIndex = -1;
        int endBracket = 0;
        boolean saveLine = true;

        int size = lines.size();
        for (int i = 0; i < size; i++) {
            line = (String) lines.elementAt(i);
            saveLine = true;

            index = line.indexOf("[");
            if (index >= 0) {
                endBracket = line.indexOf("]", index + 1);
                if (endBracket >= 0) {
                    // Lines arrive trimmed, so this accepts only a "]" that is the last character:
                    // "[TEXT]" has endBracket 5 and length 6, so it is a header, while "[TEXT] x"
                    // has endBracket 5 and length 8, so it is kept as an ordinary data line.
                    if (endBracket >= (line.length() - 1)) {
                        saveLine = false; // we have a bracket
                        // name at end of line,
                        // perform save
                        // Save prev slide data
                        if (valuePairs != null) {
                            if (sectionData == null) {
                                sectionData = new Vector(100);
                            }
                            // slideNameIndex starts at -1, so the sections get indexes 0, 1, 2 in
                            // the order they are saved.
                            slideNameIndex++;
                            section = new AnnotationSection(false, name, valuePairs, slideNameIndex);
                            sectionData.addElement(section);

                            // Clearing does not touch the saved section, because the
                            // AnnotationSection constructor copies each line into its own KeyValue
                            // list.
                            valuePairs.clear();
                            valuePairs = null;
                            section = null;
                        }

                        // now that we've saved prev slide data, init
                        // for new one
                        name = line.substring(index + 1, endBracket);
                        // The check ignores case, so "[EMPTY]" also ends parsing; sections saved
                        // before it are kept, and the lines after it are ignored.
                        if (name.toLowerCase().equals("empty")) {
                            name = null;
                            if (valuePairs != null) {
                                valuePairs.clear();
                                valuePairs = null;
                            }
                            // valuePairs is null at this point, so the flush after the loop adds
                            // nothing.
                            break; // stop processing
                        }

                        valuePairs = new Vector(100);
                    }
                }
            }

            if ((saveLine) && (valuePairs != null)) {
                valuePairs.addElement(line);
            }
        }

        // Saves the last open section, since no later header triggers its save inside the loop.
        if (valuePairs != null) {
            if (sectionData == null) {
                sectionData = new Vector(100);
            }
            slideNameIndex++;
            section = new AnnotationSection(false, name, valuePairs, slideNameIndex);
            sectionData.addElement(section);

            valuePairs.clear();
            valuePairs = null;
            section = null;
        }

        return (sectionData);
    }

    private final static Vector readLines(byte[] input, String encoding, jiLogger errors) {
        return (readLines(new java.io.ByteArrayInputStream(input), encoding, errors));
    }

    /**
     * Consumes and closes the caller's stream on both the success and the failure path, and
     * returns null instead of throwing when no lines could be read.
     */
    private final static Vector readLines(InputStream in, String encoding, jiLogger log) {
        Vector lines = null;
        try {

            Vector values = new Vector(100);
            String line = null;
            int count = 0;
            String fileEncoding = null;

            if (encoding != null) {
                fileEncoding = encoding;
            } else {
                // A null encoding means the platform default name from detectEncoding is used.
                fileEncoding = detectEncoding();
            }

            InputStreamReader inReader = null;
            LineNumberReader lnr = null;
            // Allows two full read attempts: the requested encoding first, then the platform
            // default after a reset.
            int processCount = 2;
            int lineCount = 0;

            while (processCount > 0) {
                try {
                    // detectEncoding can return null, and in that case the reader is built without
                    // a charset name.
                    if (fileEncoding != null) {
                        inReader = new InputStreamReader(in, fileEncoding);
                    } else {
                        inReader = new InputStreamReader(in);
                    }
                } catch (Exception e) {
                    // Creating the reader fails for an unsupported encoding name; if the default
                    // also fails, the exception goes to the outer catch and null is returned.
                    logTrace(log, "Error processing annotations with encoding: " + fileEncoding, e);
                    // Fall back to the platform default encoding.
                    fileEncoding = detectEncoding();
                    logTrace(log, "Using default encoding : " + fileEncoding);
                    inReader = new InputStreamReader(in, fileEncoding);
                }
                logTrace(log, "Encoding: " + fileEncoding);
                try {
                    lnr = new LineNumberReader(inReader);
                    line = lnr.readLine();
                    lineCount = 0;
                    while (line != null) {
                        if (line != null) {
                            lineCount++;
                            values.addElement(line);
                        }

                        line = lnr.readLine();
                    }
                    // Setting processCount to zero ends the loop after a complete read.
                    processCount = 0;
                } catch (Exception ee) {
                    logTrace(log, "Error reading annotation data: " + ee);
                    logTrace(log, "Error processing data with encoding: " + fileEncoding);

                    // After the second failure the thrown exception is caught by the outer catch,
                    // so the method logs it and returns null.
                    processCount--;
                    if (processCount > 0) {
                        // Discards lines read before the failure so the retry does not duplicate
                        // them.
                        values.clear();
                        // if we still have process attempts, then retry
                        // reseting the input stream and using the default
                        // encoding.
                        in.reset();
                        fileEncoding = detectEncoding();
                        logTrace(log, "Retrying with with encoding: " + fileEncoding);
                        try {
                            if (inReader != null) {
                                inReader.close();
                            }
                        } catch (IOException e) {
                        }

                        try {
                            if (lnr != null) {
                                lnr.close();
                            }
                        } catch (IOException e) {
                        }
                    } else {
                        throw new Exception("Erorr: Aborting annotation processing, failed to extract annotation data.");
                    }
                }
            }

            // Closes the reader chain and the caller's stream before filtering; errors while
            // closing are ignored.
            try {
                if (lnr != null) {
                    lnr.close();
                }
                if (inReader != null) {
                    inReader.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }

            // First pass: keeps only lines with visible content, still untrimmed.
            if (values.size() > 0) {
                Vector nonEmptyLines = new Vector();
                String rawLine = null;
                String trimmedLine = null;
                int sz = values.size();
                for (int i = 0; i < sz; i++) {
                    rawLine = (String) values.elementAt(i);
                    trimmedLine = rawLine.trim();
                    trimmedLine = trimLineBreaks(trimmedLine);
                    if (!isBlank(trimmedLine)) {
                        nonEmptyLines.addElement(rawLine);
                    }
                }
                values = nonEmptyLines;
            }

            // Second pass trims each line and filters it, for example "  a = 1 " becomes "a = 1",
            // while "  // note" and "<tag>" are dropped.
            if (values.size() > 0) {
                // drop blank lines and lines starting with // or <
                int sz = values.size();
                lines = new Vector(sz);
                for (int i = 0; i < sz; i++) {
                    line = (String) values.elementAt(i);
                    line = line.trim();
                    line = trimLineBreaks(line);
                    if ((!isBlank(line)) && (!line.startsWith("//")) && (!line.startsWith("<"))) {
                        lines.addElement(line);
                    }
                }
            } else {
                // Input with no non-blank line fails here; the catch below turns this into a null
                // result.
                throw new Exception("Error: Empty Annotation Data!");
            }
        } catch (Exception ex) {
            logTrace(log, "Conversion stage failed", ex);
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        return (lines);
    }

    /**
     * Logs nothing when log is null, whatever the trace settings are.
     */
    private final static void logTrace(jiLogger log, String msg) {
        if (log != null) {
            if ((jiLogManager.isTrace(12)) || (jiLogManager.isTrace(3))) {
                log.log(msg);
            }

        }
    }

    private final static void logTrace(jiLogger log, String msg, Throwable t) {
        if (log != null) {
            if ((jiLogManager.isTrace(12)) || (jiLogManager.isTrace(3))) {
                log.log(msg, t);
            }

        }
    }

    /**
     * Reads the name that InputStreamReader.getEncoding reports for a reader built on the platform
     * default charset, so the name can be passed straight back to InputStreamReader. Any failure
     * is swallowed, leaving the result null or the value cached earlier.
     */
    public final static String detectEncoding() {
        try {
            if (!encodingDetected) {
                byte[] testBytes = "Test String".getBytes();
                ByteArrayInputStream bais = new ByteArrayInputStream(testBytes);
                InputStreamReader isr = new InputStreamReader(bais);
                defaultEncoding = isr.getEncoding();
                isr.close();
                bais.close();
                encodingDetected = true;
            }
        } catch (Exception e) {
        }
        return (defaultEncoding);
    }

    /**
     * Only null or zero-length strings are blank; whitespace-only text is not, which is why
     * callers trim first.
     */
    private static boolean isBlank(String value) {
        boolean blank = true;
        if ((value != null) && (value.length() > 0)) {
            blank = false;
        }
        return (blank);
    }

    /**
     * Strips leading "\n" then leading "\r", then trailing "\r" then trailing "\n", each only once
     * in this order, so "\n\rabc\r\n" becomes "abc\r". Errors are swallowed and the partly trimmed
     * text is returned.
     */
    private final static String trimLineBreaks(String input) {

        String trimmed = input;

        try {

            if (trimmed != null) {
                while (trimmed.startsWith("\n")) {
                    trimmed = trimmed.substring(1);
                }
                while (trimmed.startsWith("\r")) {
                    trimmed = trimmed.substring(1);
                }

                while (trimmed.endsWith("\r")) {
                    trimmed = trimmed.substring(0, trimmed.length() - 1);
                }

                while (trimmed.endsWith("\n")) {
                    trimmed = trimmed.substring(0, trimmed.length() - 1);
                }

            }
        } catch (Exception e) {
        }

        return (trimmed);
    }
}
