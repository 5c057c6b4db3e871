package lorvarix.filter.email;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.text.BreakIterator;
import java.util.Locale;

import view.util.BoolParser;
import view.util.PassThroughOutputStream;

/**
 * HtmlLineWrapStream
 * Escapes the characters &, < and > of the text written to it as HTML
 * entities and inserts a line break where a line reaches the maximum
 * line length.
 */
public class HtmlLineWrapStream extends PassThroughOutputStream {

    private int currentLineLength;

    private char charBuffer[];
    private byte buffer[];
    private int bufferSize;
    private int bufferCount;

    private int maxLineLength;

    private OutputStream out;
    private String charsetName;
    private BreakIterator lineBreaker;
    private Reader reader;

    public HtmlLineWrapStream(OutputStream out, String charset, String language)
            throws IOException {

        super(out);

        // The limit counts characters of the escaped text, so each entity counts in full. "<"
        // counts as 4.
        maxLineLength = ji.document.DocumentFlags.getInt(language, ji.document.DocumentFlags.MAX_LINE_LENGTH);
        this.out = out;

        charBuffer = new char[80];
        this.out.flush();

        if (charset != null) {
            // Asian charsets use their own maximum line length
            String lowerCharset = charset.toLowerCase(Locale.ENGLISH);
            if (lowerCharset.indexOf("jp") != -1
                    || lowerCharset.startsWith("big5")
                    || lowerCharset.startsWith("tis")
                    || lowerCharset.indexOf("gb") != -1
                    || lowerCharset.indexOf("euc") != -1
                    || lowerCharset.indexOf("cn") != -1) {

                maxLineLength = ji.document.DocumentFlags.getInt(language, ji.document.DocumentFlags.MAX_LINE_LENGTH_ASIAN);
            }
        }

        // Four bytes per buffered character, so 80 chars give a 320-byte buffer.
        bufferSize = (charBuffer.length * 4);
        buffer = new byte[bufferSize];
        bufferCount = 0;
        
        charsetName = resolveCharset(charset, true);
        // Set language specific BreakIterator
        Locale locale = BoolParser.toLocale(language);
        lineBreaker = BreakIterator.getLineInstance(locale);
    }//eo ctor

    //------------------------------------------------------------
    /*
     * Calls write with range/length
     */
    @Override
    public void write(byte b[],
            int off, int len)
            throws IOException {

        // Every byte goes through write(int), so all output is buffered, decoded and wrapped the
        // same way.
        for (int i = 0; i < len; i++) {
            write(b[off++]);
        }
    }//eo write(byte [])

    //------------------------------------------------------------
    /*
     * Calls write with range/length
     */
    @Override
    public void write(byte b[])
            throws IOException {
        write(b, 0, b.length);
    }//eo write(byte [])
    //------------------------------------------------------------
    /*
     * All other writes eventually get converted into int (in this case byte)
     * writes, do the work here.
     * When the buffer overflows, call a flushBuffer that
     * converts the bytes to text in the stream's charset and parses that
     */
    @Override
    public void write(int b)
            throws IOException {

        // Buffered text is drained first so pass-through bytes keep their order relative to
        // earlier writes.
        if (super.passThrough) {
            flushBuffer(true);
            out.write(b);
            return;
        }

        buffer[bufferCount++] = (byte) b;
        // A full buffer is converted partially; trailing bytes not consumed by decoding stay
        // buffered for the next write.
        if (bufferCount == buffer.length) {
            flushBuffer(false);
        }
    }//eo write(int)

    //------------------------------------------------------------
    /*
     * Flush the buffer
     */
    @Override
    public void flush()
            throws IOException {
        // Drains buffered text before flushing the underlying stream so nothing remains held here.
        flushBuffer(true);
        out.flush();
        super.flush();
    }//eo flush

    //------------------------------------------------------------
    /*
     * Close the buffer
     */
    @Override
    public void close()
            throws IOException {
        // Flushing first ensures buffered bytes are written before the stream closes.
        flush();
        super.close();
    }//eo close()

    //------------------------------------------------------------
    /*
     * Returns the charset to use; null stands for the default charset
     */
    private String resolveCharset(String charsetNameParam,
                                  boolean detectUS_ASCII) {

        String charsetNameOut = charsetNameParam;

        // A null charset becomes UTF-8. The exact, case-sensitive value "us-ascii" maps to null,
        // meaning the platform default, when detectUS_ASCII is set.
        if (charsetNameOut == null) {
            charsetNameOut = "UTF-8";
        }
        else if ("us-ascii".equals(charsetNameOut)) {
            if (!detectUS_ASCII) {
                charsetNameOut = "UTF-8";
            }
            else {
                charsetNameOut = null; //default charset for reading
            }
        }
        return charsetNameOut;
    }

    //------------------------------------------------------------
    /*
     * Returns the number of leading bytes that form complete characters
     */
    private int completeLength(byte[] bytes)
            throws IOException {
        Charset charset;
        try {
            charset = (charsetName == null) ? Charset.defaultCharset() : Charset.forName(charsetName);
        }
        catch (IllegalArgumentException e) {
            throw new UnsupportedEncodingException(charsetName);
        }
        ByteBuffer in = ByteBuffer.wrap(bytes);
        charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE)
                .decode(in, CharBuffer.allocate(bytes.length * 2), false);
        return in.position();
    }

    //------------------------------------------------------------
    /*
     * Flush the buffer
     */
    private void flushBuffer(boolean flushAll)
            throws IOException {

        if (bufferCount == 0) {
            return;
        }

        reader = null;
        int lastOffset = 0;
        boolean encodeFailure = false;
        int offset = 0;

        // The decoder reads from a copy, so the buffer can be compacted afterwards.
        byte[] readerBuffer = new byte[bufferCount];

        System.arraycopy(buffer, 0, readerBuffer, 0, bufferCount);
        // Trailing bytes of an incomplete character stay buffered unless everything is flushed.
        int usable = flushAll ? bufferCount : completeLength(readerBuffer);
        InputStream in = new ByteArrayInputStream(readerBuffer, 0, usable);

        int numBytes = 0;

        if (charsetName == null) {

            reader = new InputStreamReader(in);
        }
        else {

            // may throw UnsupportedEncodingException
            reader = new InputStreamReader(in, charsetName);
        }

        String s = null;

        while ((offset = reader.read(charBuffer)) != -1) {

            s = new String(charBuffer, 0, offset);

            // Consumed input is measured by re-encoding the decoded text. This assumes the
            // re-encoded length matches the bytes actually consumed.
            if (charsetName == null) {

                numBytes += s.getBytes().length;
            }
            else {

                numBytes += s.getBytes(charsetName).length;
            }

            s = null;
            StringBuffer stringBuffer = new StringBuffer();
            int index;

            // Escaping happens before line breaking, so breaks never fall inside an entity.
            for (index = 0; index < offset; index++) {
                switch (charBuffer[index]) {
                    case '<':
                        stringBuffer.append("&lt;");
                        break;
                    case '&':
                        stringBuffer.append("&amp;");
                        break;
                    case '>':
                        stringBuffer.append("&gt;");
                        break;
                    default:
                        stringBuffer.append(charBuffer[index]);
                        break;
                }// eos
            }// eofor

            String lineBuffer = stringBuffer.toString();
            lineBreaker.setText(lineBuffer);
            int start = lineBreaker.first();

            int end = lineBreaker.next();
            String word = null;

            for (; end != BreakIterator.DONE; end = lineBreaker.next()) {

                word = lineBuffer.substring(start, end);
                // The line length carries across calls, so wrapping continues over buffer
                // boundaries.
                currentLineLength += word.length();
                if (!word.endsWith("\n")) {

                    // ----- WRAPPING -----
                    // perform the actual word wrapping here
                    if (currentLineLength < maxLineLength) {
                    }
                    else {
                        // The inserted newline uses the platform default encoding, not
                        // charsetName.
                        out.write("\n".getBytes());
                        currentLineLength = word.length();
                    }
                }
                else {

                    currentLineLength = 0;
                }
                if (charsetName == null) {
                    out.write(word.getBytes());
                }
                else {
                    out.write(word.getBytes(charsetName));
                }
                start = end;
            }//eofor end
        }//eowhile offset

        // Move the bytes that were not converted to the front of the buffer
        int index;
        index = 0;
        // Bytes past numBytes were not turned into text and are moved to the front of the buffer.
        for (lastOffset = numBytes; lastOffset < bufferCount; lastOffset++) {

            buffer[index++] = buffer[lastOffset];
        }//eofor lastOffset

        bufferCount = index;
        // A full flush empties the buffer, so nothing is held over for a later write.
        if (flushAll) {

            out.write(buffer, 0, bufferCount);
            bufferCount = 0;
        }
    }//eo flushBuffer

}//eo class HtmlLineWrapStream
