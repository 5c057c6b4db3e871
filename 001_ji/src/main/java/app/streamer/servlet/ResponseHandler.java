/*
 * Strategies that relay an HttpURLConnection's response body to the servlet response.
 * StreamResponseHandler copies the bytes unchanged. PropertiesResponseHandler reads the whole
 * body, picks its encoding from a byte-order mark, parses it into lines, rewrites MODIFIEDDATE and
 * CREATEDATE values to UTC and writes the lines back in that encoding. Both handlers close the
 * input and the servlet output stream when done.
 */
package app.streamer.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;

import ji.io.BomInputStream;
import ji.io.StreamUtils;
import ji.logging.jiLogger;
import view.util.BoolParser;

public interface ResponseHandler {
    /**
     * size is passed on to StreamUtils.copy by the stream handler, and sets the read buffer length
     * in the properties handler.
     */
    public void handle(HttpURLConnection connection, HttpServletResponse outputConn, int size, jiLogger logger) throws IOException;

    static class StreamResponseHandler implements ResponseHandler {
        public void handle(HttpURLConnection connection, HttpServletResponse outputConn, int size, jiLogger logger) throws IOException {
            InputStream inputStream = connection.getInputStream();
            // The nested finally blocks close the input even when getOutputStream or the copy
            // fails.
            try {
                OutputStream outputStream = outputConn.getOutputStream();
                try {
                    StreamUtils.copy(inputStream, outputStream, size, true, logger);
                } finally {
                    outputStream.close();
                }
            } finally {
                inputStream.close();
            }
        }
    }

    static class PropertiesResponseHandler implements ResponseHandler {

        private String localeName;

        /**
         * The title is kept as the locale name used to parse lines and to choose date locales.
         */
        public PropertiesResponseHandler(String title) {
            localeName = title;
        }

        public void handle(HttpURLConnection connection, HttpServletResponse outputConn, int size, jiLogger logger) throws IOException {

            String[] lines = null;
            // With no byte-order mark the text is read and written as UTF8; otherwise the mark's
            // encoding is used and the mark is skipped so it never reaches the parser.
            String defaultEncoding = "UTF8";

            InputStream inputStream = connection.getInputStream();

            BomInputStream bomInputStream = null;

            try {

                bomInputStream = new BomInputStream(inputStream);
                if (bomInputStream.getBom() != BomInputStream.Bom.NONE)
                {
                    defaultEncoding = bomInputStream.getBom().getEncodingName();
                    bomInputStream.skipBom();
                }

                ByteArrayOutputStream bOutput = new ByteArrayOutputStream();
                int bytesRead = 0;
                // Each read takes up to size bytes, and the whole body is accumulated in memory
                // before parsing.
                byte[] bBuffer = new byte[size];
                while ((bytesRead = bomInputStream.read(bBuffer)) != -1) {
                    bOutput.write(bBuffer, 0, bytesRead);
                }

                byte[] bytesUnicode = bOutput.toByteArray();
                try {
                    lines = BoolParser.parseLines(bytesUnicode, null, defaultEncoding, null, localeName, false);
                } catch (Exception e) {
                    // Any parse failure surfaces as an IOException carrying only the original's
                    // toString text.
                    throw new IOException(e.toString());
                } 
                

            } finally {
                // The wrapper is closed when it was built; the raw stream is closed directly only
                // if building the wrapper failed.
                if (bomInputStream != null) {
                    bomInputStream.close();
                } else {
                    inputStream.close();
                }
            }

            // When parsing yields no lines, nothing is written to the client.
            if (lines != null) {

                // Transform dates to UTC timezone format!
                for (int i = 0; i < lines.length; i++) {
                    // does the line contain: MODIFIEDDATE.. or CREATEDATE...?

                    int keyEnd = lines[i].indexOf("=");
                    // Lines without '=' pass through unchanged. The key is compared upper-cased in
                    // the ENGLISH locale, so "createDate" also matches, and a converted line is
                    // rebuilt as the upper-case key, " = " and the UTC date.
                    if (keyEnd > -1) {

                        String key = lines[i].substring(0, keyEnd).trim();
                        String value = lines[i].substring(keyEnd + 1).trim();

                        String keyUp = key.toUpperCase(Locale.ENGLISH);
                        if (keyUp.equals("MODIFIEDDATE") || keyUp.equals("CREATEDATE")) {
                            // ok, it's a date, convert it
                            Date parsedDate = parseDate(value, logger);
                            if (parsedDate != null) {
                                // Same pattern as parsing, so "13 MAR 2007, 05:38:30, EST" becomes
                                // "13 Mar 2007, 10:38:30, UTC"; kk prints hours from 1 to 24.
                                SimpleDateFormat utcFormat = new SimpleDateFormat("dd MMM yyyy, kk:mm:ss, z", Locale.ENGLISH);
                                utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                lines[i] = keyUp + " = " + utcFormat.format(parsedDate);
                            } else {
                                // we did not format it, leave it as it is
                                if (logger != null) logger.log("Date: Could not transform " + lines[i] + " to  UTC timzone date format");
                            }
                        }

                    }

                }

                // send the parsed info to the client!

                OutputStreamWriter outContent = new OutputStreamWriter(outputConn.getOutputStream(), defaultEncoding);

                // Output uses the detected encoding and ends each line with CRLF; closing the
                // writer also closes the servlet output stream.
                try {
                    for (int i = 0; i < lines.length; i++) {
                        outContent.write(lines[i] + "\r\n");
                    }

                } finally {
                    outContent.close();
                }

            }

        }

        /**
         * Parses a date value string, trying several locales.
         */
        private Date parseDate(String value, jiLogger logger) {
            // The same pattern the converted values are written with.
            String datePattern = "dd MMM yyyy, kk:mm:ss, z";
            Date result = null;
            SimpleDateFormat parser = null;

            //special case, some dates have a colon at the end of the TimeZone, e.g.: 13 MAR 2007, 05:38:30, EST: this MUST be removed!
            int positionTimeZoneColon = value.lastIndexOf(':');
            int commaIndex = value.lastIndexOf(',');

            // Only a colon after the last comma is removed, so "…, EST:" becomes "…, EST" while
            // the colons inside the time, which precede that comma, stay.
            if (positionTimeZoneColon != -1 && positionTimeZoneColon > commaIndex) {
                value = value.substring(0, positionTimeZoneColon) + value.substring(positionTimeZoneColon + 1);
            }

            //will use all available Locale for checking the date
            if (logger != null) logger.log("Date: Parsing using any available Locale.");

            Locale[] dateLocales = BoolParser.getLocales(localeName, false);

            // Starting at -3 tries three preferred locales before list index 0, and the loop stops
            // at the first successful parse: the default locale, then the application locale
            // unless null or equal to the default, then ENGLISH unless it equals the default or
            // shares the application locale's language.
            for (int j = -3; j < dateLocales.length && result == null; j++) {
                
                //first try local Default Locale, then the Application Locale, then ENGLISH and FINALLY all known Locale
                Locale tryLocale = null;
                if (j == -3) {
                    tryLocale = Locale.getDefault();
                    if (logger != null) logger.log("Date: Parsing attempted using Default locale 1st: " + tryLocale.toString());
                
                } else if (j == -2) {
                    tryLocale = BoolParser.getLocale(localeName);
                    // skip to next iteration if j==-2 and application locale equals default one
                    // OR if application locale is null
                    if (tryLocale == null || tryLocale.equals(Locale.getDefault())) {
                        continue;
                    }

                    if (logger != null) logger.log("Date: Parsing attempted using Current locale 2nd: " + tryLocale.toString());
                
                } else if (j == -1) {
                    tryLocale = Locale.ENGLISH;
                    Locale appLocale = BoolParser.getLocale(localeName);

                    if (tryLocale.equals(Locale.getDefault()) || (appLocale != null && tryLocale.getLanguage().equals(appLocale.getLanguage()))) {
                        continue;
                    }

                    if (logger != null) logger.log("Date: Parsing attempted using ENGLISH Locale: " + tryLocale.toString());
                } else {
                    tryLocale = dateLocales[j];
                    
                    if (logger != null) logger.log("Date: Parsing attempted using Locale: " + tryLocale);
                }

                if (tryLocale == null) {

                    continue;
                }

                
                // create the parser for the format pattern, date format and locale
                parser = new SimpleDateFormat(datePattern, tryLocale);

                // A ParseException just moves on to the next locale; if none parses, null is
                // returned and the line is left as it was.
                try {
                    result = parser.parse(value);
                } catch (ParseException e) {
                }

            }

            return result;

        }

    }
}
