/*
 * Renders PDF pages for the viewer through a native PDF library reached via PDJNI, and also turns
 * a page's Text notes into viewer annotations and searches its words. A caller runs setSource,
 * then decodeImage, whose processHeader loads the native libraries once per process (downloading
 * and extracting them when absent), records fonts, opens the document into pdfDoc and sizes the
 * page header. fillDib then draws that page into the request's writer, usually in horizontal
 * bands. getAnnotationList and searchDocument reuse pdfDoc and open it themselves when it is null.
 * The static loadState lock, scratch buffer, cache and cmap list are shared by every instance.
 */
package garrarel.pdf;

import com.peldevo.dli.ASFixedMatrix;
import com.peldevo.dli.ASFixedMatrixHolder;
import com.peldevo.dli.ASFixedPoint;
import com.peldevo.dli.ASFixedQuad;
import com.peldevo.dli.ASFixedQuadHolder;
import com.peldevo.dli.ASFixedRect;
import com.peldevo.dli.ASFixedRectHolder;
import com.peldevo.dli.ASMatrixI;
import com.peldevo.dli.ASPathName;
import com.peldevo.dli.ASRealMatrix;
import com.peldevo.dli.ASRealRect;
import com.peldevo.dli.ASRectI;
import com.peldevo.dli.ASTextHolder;
import com.peldevo.dli.CancelProc;
import com.peldevo.dli.CosObj;
import com.peldevo.dli.IntHolder;
import com.peldevo.dli.JNIUtil;
import com.peldevo.dli.PDAnnot;
import com.peldevo.dli.PDAuthProcEx;
import com.peldevo.dli.PDDoc;
import com.peldevo.dli.PDFLException;
import com.peldevo.dli.PDJNI;
import com.peldevo.dli.PDWord;
import com.peldevo.dli.PDWordFinder;
import com.peldevo.dli.PDWordHolder;
import com.peldevo.dli.StringHolder;
import com.peldevo.dli.support.ASAtom;
import com.peldevo.dli.support.ASFileSys;
import com.peldevo.dli.support.ASFixed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import ji.annotate.Annotation;
import ji.annotate.AnnotationFactory;
import ji.annotate.AnnotationRecord;
import ji.awt.AnnotationList;
import ji.conversation.Conversation;
import ji.conversation.control.ConversationControl;
import ji.document.DocumentFlags;
import ji.document.DocumentModel;
import ji.ext.ModuleLookup;
import ji.filter.ConversionRequest;
import ji.filter.DecoderInfo;
import ji.filter.Environment;
import ji.filter.FilterCallbacks;
import ji.filter.pdf.PdfDecoderSpi;
import ji.filter.search.SearchCallbacks;
import ji.filter.search.SearchRequest;
import app.font.FontLoader;
import ji.graphic.GraphicUtils;
import ji.image.PageBitmap;
import ji.io.DataSource;
import ji.io.FileCache;
import ji.io.FileHelper;
import ji.logging.jiLogger;
import ji.net.NetUtil;
import ji.res.LibraryVerifier;
import ji.res.LicenseChecker;
import ji.res.MessageLookup;
import ji.res.ResourceDownloader;
import ji.res.StreamerContext;
import ji.sec.LibraryLoadCallback;
import ji.sec.SecureLoader;
import ji.secure.SecureHandle;
import view.util.AbortFlag;
import view.util.BoolParser;
import view.util.ContextUtil;
import view.util.EnvironmentCheck;
import view.util.FlagUtils;
import view.util.MimeTypes;
import view.util.ParentedException;
import view.util.PlatformUtil;
import ji.v1event.EventSink;
import ji.v1event.ProgressEvent;

import garrarel.pdf.splitter.SplitFileProvider;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.RandomAccessFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDFont;
import pdf.splitter.PDFParserXRef;

import startji.logging.jiLogManager;
import startji.logging.jiLoggingLogger;
import startji.util.StringUtils;
import startji.zip.ZipCallbacks;
import startji.zip.ZipExporter;

/**
 * Passes itself to PDFLInitI as the JNIUtil caller, to ZipExporter.extract in the ZipCallbacks
 * position and to PDFParserXRef.load, so each of those can call back into it. Its own log methods
 * forward to the jiLogger given to setLogger and drop messages when none is set.
 */
public class jiPdfDecoder implements PdfDecoderSpi, JNIUtil, ZipCallbacks, jiLogger, jiLoggingLogger {

    // Which render mode to use
    private int renderMode = 3;

    // How many bytes per pixel in the image
    private int bytesPerPixel = 4;

    // set to true to trace changes to resolution in adjustResolution()
    private static boolean traceResolution = false;

    // variables for dynamic library loading
    private final int latestVersion = 9;
    // this is the version we will use, initially set to the latest
    private int libraryVersion = latestVersion;
    /**
     * When the library version is 8 or 9, createRect and createMatrix use this to pick fixed-point
     * instead of real-number rectangles and matrices. Version 7 gets fixed-point types whatever
     * this holds.
     */
    private boolean fixedPrecision = false;

    /**
     * Base names of the version 7 native libraries for platforms other than the Mac, in the order
     * they must load. With Java-side loading, loadLibraries loads every entry in turn. With native
     * loading it loads only the last entry from Java and then gives PDJNI.initLibs the library
     * directory.
     */
    private static final String[] libNames7 = {
        "DL70AXE16SharedExpat",
        "DL70AXE8SharedExpat",
        "DL70BIBUtils",
        "DL70BIB",
        "DL70JP2KLib",
        "DL70ACE",
        "DL70ARE",
        "DL70AGM",
        "DL70CoolType",
        "DL70AdobeXMP",
        "DL70PDFL",
        "PDFLJNI70",
    };
    
    /**
     * Version 8 names for the same platforms. getLibNames chooses among these arrays by
     * libraryVersion and the Mac check, and gives null when no array matches, such as version 7 on
     * a Mac.
     */
    private static final String[] libNames8 = {
        "DL81AXE8SharedExpat",
        "DL81BIBUtils",
        "DL81BIB",
        "DL81JP2KLib",
        "DL81ACE",
        "DL81ARE",
        "DL81AGM",
        "DL81CoolType",
        "DL81AdobeXMP",
        "DL81PDFL",
        "PDFLJNI81",
    };
    
    //Must list library names in the order of dependencies
    private static final String[] macLibNames8 = {
        "DL81AXE8SharedExpat",
        "DL81BIBUtils",
        "DL81BIB",
        "DL81JP2K",
        "DL81ACE",
        "DL81ARE",
        "DL81AGM",
        "DL81CoolType",
        "DL81XMP",
        "DL81PDFL",
        "PDFJNI810",
    };

    //Must list library names in the order of dependencies
    private static final String[] macLibNames9 = {
        "ICUData",
        "ICUConverter",
        "DL91AXE8SharedExpat",
        "DL91BIBUtils",
        "DL91BIB",
        "DL91JP2KLib",
        "DL91ACE",
        "DL91ARE",
        "DL91AGM",
        "DL91CoolType",
        "DL91AdobeXMP",
        "DL91PDFL",
        "PDFJNI910",
    };    


    /**
     * Version 9 names. The three entries at the head appear in no other set, so with Java-side
     * loading they load before the libraries whose names the other versions share.
     */
    private static final String[] libNames9 = {
        "icudt36",
        "icucnv36",
        "DL91pdfsettings",
        "DL91AXE8SharedExpat",
        "DL91BIBUtils",
        "DL91BIB",
        "DL91JP2KLib",
        "DL91ACE",
        "DL91ARE",
        "DL91AGM",
        "DL91CoolType",
        "DL91AdobeXMP",
        "DL91PDFL",
        "PDFLJNI91",
    };
    
    /**
     * Subdirectory names under the library root. getFontResourcePaths appends each one to
     * getLibRootPath, allLibsReady requires every resulting path to exist, and PDFLInitI receives
     * the same paths.
     */
    private static final String[]  fontNames = { "Font" };

    // only one thread at a time may load the libraries
    private static LoadState loadState = new LoadState();

    /**
     * processHeader clears these three and passwordCancelled at its start. headerProcessed is set
     * once processHeader reaches its end, which the early returns for an unloaded library or an
     * unopened document skip; dibFilled is set after renderDib's drawing and annotationsProcessed
     * after loadAnnotations has added a page's notes.
     */
    private boolean headerProcessed = false;
    private boolean dibFilled = false;
    private boolean annotationsProcessed = false;

    /**
     * Event sink that processHeader takes from the request. renderDib and addAnnotations send
     * their progress events to it; it stays null on an instance that has not processed a header,
     * so those events are then skipped.
     */
    private EventSink eventListener = null;

    /**
     * Set by the first setSource call and then kept. When present, loadLibraries gives the secure
     * loader a temp file name for the last library it loads and stores that name in loadState, so
     * cleanupLibraries can pass it to manageLibraries later.
     */
    private FileHelper fileHelper;

    private boolean enabledByDefault = true;

    private boolean suppressProgress = false;

    // set when the library failed to link
    private boolean linkFailed = false;

    // true if this is a background (non-blocking) request
    private boolean pending = false;

    /**
     * Library colour space names. renderDib uses the mono name for 1-bit output and the gray name
     * for 8-bit output; through getColorSpace it uses the RGB name for every other depth.
     */
    private String monoColorSpace = "DeviceGray";
    private String grayColorSpace = "DeviceGray";
    private String defaultColorSpace = "DeviceGray";
    private String rgbColorSpace = "DeviceRGB";

    /**
     * Shared by all instances and created on first use by ensureCache. processHeader reads the
     * colour depth, the resolution-limit switch and the memory limit from it, and dispose sets it
     * back to null for everyone.
     */
    private static FileCache cache = null;

    /**
     * Built lazily by getPalette for 1-bit and 8-bit output and then kept, so later calls return
     * the same array.
     */
    private int[] grayPalette = null;

    /**
     * Output depth that processHeader reads from the cache, capped by the NetUtil colour limit.
     * renderDib, getPalette and the header's description all branch on it, so rendering relies on
     * a header having been processed on this instance first.
     */
    private int bitsPerPixel = BoolParser.COLOR_DEPTH;

    /**
     * Colour limit from NetUtil.getColorLimit for the current request. Any positive value caps
     * bitsPerPixel, so a cached depth of 24 with a limit of 8 gives 8; zero or -1 leaves the depth
     * alone.
     */
    private int sizeLimit = -1;

    /**
     * When set, supplies the decoder's name and its progress and status texts by index. When null,
     * getDecoderName and the message getters fall back to fixed text and MessageLookup entries.
     */
    private DecoderInfo decoderInfo;

    /**
     * Receives all log output. log and log(String, Throwable) drop messages while it is null, but
     * scanFontsInDocument and installCmap call it directly and so need it set.
     */
    private jiLogger logger;

    //used for font handling
    private static String[]  cmapFiles = null;

    private static String[] encodingFiles = null;

    // recorder for font details
    private boolean fontsRecorded = false;

    /**
     * One byte buffer shared by every instance. Each banded pass holds its lock while it draws
     * into the buffer and copies the rows out, so instances take turns. Its current size is passed
     * to getBufferSize when renderDib sizes the passes.
     */
    static ScratchBuffer scratch = new ScratchBuffer();

    /**
     * Cancellation state. cancel and renderDib's error handlers set it, clearCancel resets it when
     * a header or a render starts, and FrameTarget reports it to the native draw calls through
     * CancelProc.cancel.
     */
    private AbortFlag cancelFlag = new AbortFlag(FlagUtils.defaultReason());

    // set when the user cancelled the password dialog
    private boolean passwordCancelled = false;

    /**
     * Set by PasswordAuthHandler when an entered password is rejected, and cleared when one is
     * accepted or on the server path. clearPasswordFlags resets it together with
     * passwordCancelled.
     */
    private boolean wrongPassword = false;

    // this is the error message that needs to be displayed.
    private String errorMessage;

    /**
     * Stays -1 until a failure is recorded. Loading sets 1 when verifyLibrary returns a message,
     * and 2 when the library download throws or an older library set is found. getErrorCode
     * exposes it alongside errorMessage.
     */
    private int errorCode = -1;

    /**
     * Set by getPageCount for each header and copied into the header, where searchDocument reads
     * it to search only the header's actual page.
     */
    private boolean pageRangeSet = false;

    /**
     * The source given to setSource. It is the context key for flags, platform checks, messages
     * and file access, and the path of the file system adapter built in initLibrary.
     */
    private String filePath = null;
    /**
     * Document parameters from setSource. scanFontsInDocument passes them to the missing-font
     * check and the warning, and installCmap passes them as the parent for its download.
     */
    private DocumentModel docParams = null;

    /**
     * The open native document, opened lazily by whichever of processHeader, renderDib,
     * loadAnnotations or searchDocument runs first on this instance. closeDocument and
     * closeDocumentAndTerminate close it and set it back to null.
     */
    private PDDoc pdfDoc = null;

    /**
     * Path of the last document openDocument tried to open, recorded even when the open returned
     * null.
     */
    private String documentPath = null;
    /**
     * setSource gives this one static tag to instances whose source enables SHARE_SESSION and a
     * new tag of its own to every other instance. Instances with the flag therefore hold the same
     * object, and the others hold distinct ones.
     */
    private static SessionTag sharedTag = new SessionTag();
    private SessionTag sessionTag = null;

    /**
     * File system adapter that initLibrary registers with the native library unless NO_FILE_SYSTEM
     * is set. Its file length becomes documentSize in the header, render and annotation steps. It
     * is released before a new one is registered and when the library is terminated.
     */
    private FileSysAdapter fsObject = null;

    /**
     * Static counter from which setSource gives each call the next instance number.
     */
    private static int instanceCount = 0;
    private int instanceId = 0;

    /**
     * True between initLibrary's PDFLInitI call and closeDocumentAndTerminate's PDFLTermI call. It
     * is read and written only through the synchronized accessors below, so each instance
     * initializes and terminates the library once per cycle.
     */
    boolean libInitialized = false;

    private Hashtable fontTable = null;

    /**
     * Receives one recordFont call per distinct font when scanFontsInDocument runs on a client.
     * setFontRecorder must therefore be called before a header with RECORD_FONTS set is processed
     * there.
     */
    private FilterCallbacks fontRecorder;

    /**
     * Characters that splitWords keeps inside words. A line-break boundary that falls just before
     * one is skipped, and inside a segment one is appended to the current word, which then ends at
     * the next ordinary character.
     */
    private static final char[] punctuationChars = {
        '\'', '&', '^', '~',
        '*', '@', '\\', '|', '{', '}', '[', ']', '\u00a6', '\u2022', '\u00a2', '\u0109',
        ':', ',', '\u00a9', '\u00a4', '\u2020', '\u2021', '\u00b0', '\u00f7', '$', '\u2026',
        '\u2014', '\u2013', '=', '!', '\u00a1', '\u0192', '\u2044', '>', '\u00ab',
        '\u00bb', '\u2039', '\u203a', '-', '<', '\u00ac', '}', '#', '\u00bd', '\u00bc', '\u00b9', '\u00aa',
        '\u00ba', '\u00b6', '(', ')', '%', '.', '\u00b7', '\u2030', '+', '\u00b1',
        '?', '\u00bf', '"', '\u201e', '\u201c', '\u201d', '\u2018', '\u201a', '\u00ae', '\u00a7', ';',
        '/', '\u00a3', '\u00be', '\u00b3', '\u02dc', '\u2122', '\u00b2', '_', '\u00a5'
    };
    private static final String punctuationString = new String(punctuationChars);

    /**
     * Passed as splitWords' postJ. A comma or point that starts a segment, or that follows a
     * digit, comma or point, is appended to the word without ending it.
     */
    private static final char[] wordJoinChars = {
        ',', '.'
    };
    private static final String wordJoinString = new String(wordJoinChars);

    private synchronized boolean isLibInitialized() {
        return libInitialized;
    }

    private synchronized void setLibInitialized(boolean libInitialized) {
        this.libInitialized = libInitialized;
    }

    // called by a decoder instance in order to store the source name for subsequent decoding
    public final void setSource(String source, DocumentModel docParameters) {

        // Each call takes the next number from the static counter as this instance's id.
        synchronized (this) {
            instanceId = instanceCount++;
        }

        if (FlagUtils.isEnabled(DocumentFlags.SHARE_SESSION, source)) {
            sessionTag = sharedTag;
        } else {
            sessionTag = new SessionTag();
        }

        // Three-byte pixels set bytesPerPixel to 3, which becomes the pixel size of full-colour
        // passes and the pixel size writeBytes passes to the writer. Otherwise it stays 4.
        if (docParameters != null && docParameters.isSet(DocumentFlags.THREE_BYTE_PIXELS)) {
            bytesPerPixel = 3;
        }
        if (docParameters != null) {
            int intRm = docParameters.getInt(DocumentFlags.RENDER_MODE);
            // Only render modes 0 to 3 are accepted. Any other value, such as 5, is ignored (and
            // logged when tracing) and leaves the current mode, which starts at 3. renderDib hands
            // the mode to beginDrawPage.
            if (intRm == 2 || intRm == 1 || intRm == 3 || intRm == 0) {
                renderMode = intRm;

                if (jiLogManager.isTrace(30)) {
                    log("Setting DLL render mode:" + renderMode);
                }
            } else {
                if (jiLogManager.isTrace(30)) {
                    log("Invalid DLL render mode specified");
                }
            }
        }
        this.filePath = source;
        this.docParams = docParameters;
        // The helper is kept from the first call, so a later setSource with another source keeps
        // the first helper.
        if (fileHelper == null) {
            fileHelper = FileHelper.getInstance(source);
        }
    }

    /**
     * Names the zip that holds the native libraries: the Mac name for any version, otherwise a
     * name per version that 8 and 9 share. An unknown version gives null, which
     * getVersionedLibName passes on.
     */
    private String getLibZipName() {
        if (PlatformUtil.isMac(filePath)) {
            return "jpd-macosx.zip";
        } else {
            switch (libraryVersion) {
            case 7:
                return "jpd7.zip";
            case 8:
            case 9:
                return "jpd.zip";
            default:
                return null;
            }
        }
    }

    
    /**
     * Replaces the zip name's extension with "v1". For the PDF library this name is used for the
     * cached download and the cache lookup, while the plain name is the copy that gets extracted
     * and deleted.
     */
    private String getVersionedLibName() {
        String zipName = getLibZipName();
        if (zipName != null) {
            return BoolParser.replace(zipName, MimeTypes.getExtension(zipName), "v1");
        } else {
            return null;
        }
    }

    /**
     * Library subdirectory for the current version. The cmap list, font paths, library root,
     * cleanup and the load calls all build on it, and an unknown version gives null.
     */
    private String getLibDirName() {
        switch (libraryVersion) {
        case 7:
            return "pdf";
        case 8:
            return "pdf8";
        case 9:
            return "pdf9";
        default:
            return null;
        }
    }

    private String getLibVersionString() {
        switch (libraryVersion) {
        case 7:
            return "7.0.7";
        case 8:
            return "8.1.0";
        case 9:
            return "9.1.0";
        default:
            return "<unknown>";
        }
    }

    /**
     * Chooses the library list by platform and version. A Mac with version 7 gets null, which
     * leaves versionOk false in loadLibraries, so the load fails.
     */
    private String[] getLibNames() {
        if (!PlatformUtil.isMac(filePath)) {
            switch (libraryVersion) {
            case 7:
                return libNames7;
            case 8:
                return libNames8;
            case 9:
                return libNames9;
            default:
                break;
            }
        } else {
            switch (libraryVersion) {
            case 8:
                return macLibNames8;
            case 9:
                return macLibNames9;
            default:
                break;
            }
        }

        return null;
    }

    // checks that the font resources are installed
    private final boolean allLibsReady () {
        boolean allLibsReady = true;
		
        // The Mac always counts as ready here, since its font resources come inside the library
        // zip, and so does a binding of Java code, which brings its own fonts.
        if (!PlatformUtil.isMac(filePath) && !ContextUtil.isJavaBinding()) {
            String[] fontResPaths = getFontResourcePaths();
            // Once one path is missing, the && stops further exists calls and the result stays
            // false.
            for (int fo = 0; fo < fontResPaths.length; ++fo) {
                allLibsReady = allLibsReady && DataSource.exists(fontResPaths[fo], filePath);
            }
        }
		
        return allLibsReady;
    }

    private boolean shouldAutoUpdate() {
        // Deleting empty or unusable zips, and cleaning up after a failed extraction, happen only
        // while this is true: not cancelled, no cancelled password, online and not a local
        // install.
        return !isCancelled() && !passwordCancelled && !EnvironmentCheck.isOffline()
        && !EnvironmentCheck.isLocalInstall();
    }

    private String getDecoderName() {
        // With decoderInfo named "PDF" this gives "PDF Decoder". The name prefixes download and
        // version error messages and the verifier's description.
        if (decoderInfo != null) {
            return decoderInfo.getName() + " Decoder";
        } else {
            return "PDF Decoder";
        }
    }

    /**
     * Each message getter returns decoderInfo's text at its own index when decoderInfo is set:
     * title 0, download 1, extract 2, install 3, load 4, check 5, then font download, extract and
     * install 6 to 8. Otherwise it joins MessageLookup entries and ends the multi-part texts with
     * "...".
     */
    private String getDownloadMessage (String filePath) {
        if (decoderInfo != null) {
            return decoderInfo.getMessage(1);
        } else {
            return MessageLookup.get(758, filePath) + " " + MessageLookup.get(724, filePath) + "...";
        }
    }

    private String getExtractMessage(String filePath) {
        if (decoderInfo != null) {
            return decoderInfo.getMessage(2);
        } else {
            return MessageLookup.get(708, filePath) + " " + MessageLookup.get(969, filePath) + "...";
        }
    }

    private String getInstallMessage(String filePath) {
        if (decoderInfo != null) {
            return decoderInfo.getMessage(3);
        } else {
            return MessageLookup.get(709, filePath) + " " + getTitleMessage(filePath) + "...";
        }
    }

    private String getLoadMessage(String filePath) {
        if (decoderInfo != null) {
            return decoderInfo.getMessage(4);
        } else {
            return MessageLookup.get(758, filePath) + " " + MessageLookup.get(764, filePath) + "...";
        }
    }

    private String getCheckMessage(String filePath) {
        if (decoderInfo != null) {
            return decoderInfo.getMessage(5);
        } else {
            return MessageLookup.get(758, filePath) + " " + MessageLookup.get(765, filePath) + "...";
        }
    }

    private String getTitleMessage(String filePath) {
        if (decoderInfo != null) {
            return decoderInfo.getMessage(0);
        } else {
            return MessageLookup.get(724, filePath);
        }
    }

    private String getFontDownloadMessage (String filePath) {
        if (decoderInfo != null) {
            return decoderInfo.getMessage(6);
        } else {
            return MessageLookup.get(758, filePath) + " " + MessageLookup.get(1860, filePath) + "...";
        }
    }

    private String getFontExtractMessage(String filePath) {
        if (decoderInfo != null) {
            return decoderInfo.getMessage(7);
        } else {
            return MessageLookup.get(708, filePath) + " " + MessageLookup.get(1860, filePath) + "...";
        }
    }

    private String getFontInstallMessage(String filePath) {
        if (decoderInfo != null) {
            return decoderInfo.getMessage(8);
        } else {
            return MessageLookup.get(709, filePath) + " " + MessageLookup.get(1860, filePath) + "...";
        }
    }
	
    /**
     * Downloads and extracts one font resource zip through loadLibraries. Because a zip name is
     * given, loadLibraries takes its non-standard path: it always downloads, never checks
     * installed libraries and never loads native code. The base directory comes from FontLoader,
     * or from the resource base when FontLoader gives none; 1860 is the message number handed to
     * setBusy.
     */
    private final boolean loadFontResource(Component parent, String filePath,
                                           EventSink eventSink, boolean largeFile,
                                           boolean hiddenInstance, String zipName) {
        String downloadMessage = getFontDownloadMessage(filePath);
        String extractMessage  = getFontExtractMessage(filePath);
        String installMessage  = getFontInstallMessage(filePath);
        String loadMessage     = getLoadMessage(filePath);
        String[] messages =
            new String[] { downloadMessage, extractMessage, installMessage, loadMessage };
        String baseDir = FontLoader.getFontResourcePath(filePath);
        if (BoolParser.isEmpty(baseDir)) {
            baseDir = EnvironmentCheck.getResourceBase(filePath).toString();
        }

        //Strip the / off the end of the string
        if (!BoolParser.isServer()) {
            // Clients drop one trailing slash, so "res/" becomes "res". On a server the slash
            // stays.
            if (baseDir.endsWith("/")) {
                baseDir = baseDir.substring(0, baseDir.length() - 1);
            }
        }

        return loadLibraries(parent, filePath, eventSink, largeFile, hiddenInstance,
                             zipName, baseDir, "Font Resource", messages, 1860);
    }
	
    /**
     *  Loads the PDF library, downloading and extracting the binaries first
     *  if they are not installed.
     *
     * @return  True if the library is loaded.
     */
    private final boolean loadPdfLibrary(Component parent, String filePath,
                                         EventSink eventSink, boolean largeFile,
                                         boolean hiddenInstance) {
        String downloadMessage = getDownloadMessage(filePath);
        String extractMessage  = getExtractMessage(filePath);
        String installMessage  = getInstallMessage(filePath);
        String loadMessage     = getLoadMessage(filePath);
        String[] messages =
            new String[] { downloadMessage, extractMessage, installMessage, loadMessage };
        // A null zip name makes loadLibraries derive the zip from the version and take the
        // standard path, which also checks the installed set again and loads the native files. The
        // base is the library download base, and 968 is the message number for setBusy.
        return loadLibraries(parent, filePath, eventSink, largeFile, hiddenInstance, null,
                             EnvironmentCheck.getLibraryBase(), "PDF Library", messages, 968);
    }
	
    /**
     * Shared download, extract and load routine. For the PDF library (zipName null) it first asks
     * ContextUtil.manageLibraries whether the version's set is installed and allLibsReady agrees.
     * Otherwise, and always for a font zip, it reuses a cached zip or downloads one, extracts it
     * into the library directory and deletes the zips. For the PDF library it then checks the
     * installed set and loads the native files under the loadState lock. Returns false on any
     * failure, including a caught exception.
     */
    private final boolean loadLibraries(Component parent, String filePath,
                                        EventSink eventSink, boolean largeFile,
                                        boolean hiddenInstance, String zipName,
                                        String baseDir,
                                        String label, String[] messages,
                                        int zipLocMessage) {
		
        boolean standardLibLoad = false;
        if (zipName == null) {
            // a null zip name means the PDF library itself
            zipName = getLibZipName();
            standardLibLoad = true;
        }
		
        boolean status = true;
		
        try {
                if (jiLogManager.isTrace(30)) {
                    log("Loading " + label + "...");
                }

                boolean updatedLibs = false;
                // The first text is shown at the start, after a download attempt and while the
                // native files load. The second is shown while downloading, the third while
                // extracting and the fourth on success.
                String msgLoad = messages[0];
                String msgNotify = messages[1];
                String msgInstall = messages[2];
                String msgDone = messages[3];

                EnvironmentCheck.setStatusMessage(msgLoad);

                // Stays false for a font zip, so font resources always go through the download and
                // extract steps below.
                boolean libsAvailable = false;

                if (standardLibLoad) {

                    // Every known version makes the same availability check. An unknown version
                    // returns false at once, and the finally block still clears the busy state.
                    switch (libraryVersion) {

                    case 7:
                        libsAvailable = ContextUtil.manageLibraries(parent, filePath, eventSink,
                                                getLibDirName(), getLibNames(), false,
                                                true, false);
                        if (jiLogManager.isTrace(30)) {
                            log("Using 7.0 Libraries" );
                        }
                        break;

                    case 8:
                        libsAvailable = ContextUtil.manageLibraries(parent, filePath, eventSink,
                                                getLibDirName(), getLibNames(), false,
                                                true, false);
                        if (jiLogManager.isTrace(30)) {
                            log("Using 8.1 Libraries" );
                        }
                        break;

                    case 9:
                        libsAvailable = ContextUtil.manageLibraries(parent, filePath, eventSink,
                                                getLibDirName(), getLibNames(), false,
                                                true, false);
                        if (jiLogManager.isTrace(30)) {
                            log("Using 9.1 Libraries" );
                        }
                        break;

                    default:
                        if (jiLogManager.isTrace(30)) {
                            log("Unable to work out the library version" );
                        }

                        return false;
                    }

                    // An installed set counts as available only when allLibsReady also finds the
                    // font resources.
                    if (libsAvailable) {
                    	libsAvailable = allLibsReady();
                    }
                    if (jiLogManager.isTrace(30)) {
                        log("Current library state: " + libsAvailable);
                    }
                }
                if (!libsAvailable) {
                    // remove the previous versions
                    if (standardLibLoad) {
                        // For the PDF library, cleanupLibraries deinitializes and removes the old
                        // set and deletes both zip names before a new one is fetched.
                        cleanupLibraries(parent, filePath);
                    }

                    //put the hourglass on the screen
                    EnvironmentCheck.setBusy(true, zipLocMessage, null, null);

                    if (jiLogManager.isTrace(30)) {
                        log("loading " + zipName + "...");
                    }

                    String zipFile = null;
                    String zipFromRls = null;

                    // The PDF library is cached under its versioned name, while a font zip uses
                    // its name as given.
                    String fileInCacheName = standardLibLoad ? getVersionedLibName() : zipName;

                    // first, check if we have a cached version
                    zipFile = ResourceDownloader.findCached(zipName, fileInCacheName,
                                                   filePath);
                    if (zipFile != null) {
                        zipFile = DataSource.resolvePath(zipFile, filePath);
                    }

                    // A cached zip of zero length is deleted and treated as absent so it is
                    // downloaded again, but only while auto-update is allowed. Offline or on a
                    // local install the file is kept and extraction is attempted.
                    if (zipFile != null && shouldAutoUpdate()) {
                        try {
                            if (DataSource.length(zipFile, filePath) <= 0L) {
                                try {
                                    DataSource.delete(zipFile, filePath);
                                } catch (Exception ex) {
                                    // ignore, failed to delete bogus file
                                }
                                zipFile = null;
                            }
                        } catch (Exception ex) {
                        }
                    }

                    // if not found cached download it
                    if (zipFile == null) {
                        EnvironmentCheck.setStatusMessage(msgNotify);
                        notifyProgress(eventSink, new ProgressEvent(this, 1, msgNotify));
                        // The second event of each stage goes out only for visible requests that
                        // are not large files; every stage below repeats this rule.
                        if (!largeFile && !hiddenInstance) {
                            notifyProgress(eventSink, new ProgressEvent(this, 9, msgNotify));
                        }

                        String zipLocation = DataSource.resolvePath(ResourceDownloader.getDownloadDir(filePath), filePath);
                        // The PDF library is downloaded under its versioned name into the download
                        // directory; the path built here is handed to ResourceDownloader.download
                        // as the destination.
                        String downloadName = standardLibLoad ? getVersionedLibName() : zipName;
                        String downloadPath = zipLocation + "/" + downloadName;

                        String message = MessageLookup.get(726, filePath) + "\n"
                					+ MessageLookup.get(727, filePath) + "\n" + "\n"
                					+ MessageLookup.get(728, filePath) + "\n"
                					+ MessageLookup.get(729, filePath) + "\n"
                					+ MessageLookup.get(730, filePath);

                        if (jiLogManager.isTrace(30)) {
                            log("downloading " + fileInCacheName + " to " +
                                zipLocation + "...");
                        }
                        log("Auto-Update, downloading " + label + " " +
                            fileInCacheName + " to " + zipLocation + "...");

                        try {
                            // After downloading, findCached looks the file up again and its result
                            // decides success. An exception leaves no file and, for the PDF
                            // library only, records errorCode 2 with the exception's message.
                            ResourceDownloader.download(2, downloadName,
                                                 baseDir, eventSink, parent, filePath,
                                                 downloadPath, message, null, false);

                            zipFromRls = ResourceDownloader.findCached(fileInCacheName,
                                                              fileInCacheName,
                                                              filePath);
                        } catch (Exception ex) {
                            jiLogManager.handleException(filePath, ex);
                            zipFromRls = null;
                            if (standardLibLoad) {
                                errorCode = 2;
                                errorMessage = getDecoderName() + ": " + ex.getMessage();
                            }
                        }

                        if (zipFromRls != null) {
                            EnvironmentCheck.setStatusMessage(msgInstall);
                            if (eventSink != null) {
                                eventSink.fire(new ProgressEvent(this, 1, msgInstall));
                            }
                            if (!largeFile && !hiddenInstance) {
                                notifyProgress(eventSink, new ProgressEvent(this, 9, msgInstall));
                            }

                            notifyProgress(eventSink, new ProgressEvent(this, 4, "0"));

                            // For the PDF library the versioned download is copied to the plain
                            // zip name, which is the file extracted below. For a font zip both
                            // names are the same, so zipFile is the download itself.
                            zipFile = zipLocation + "/" + zipName;
                            if (standardLibLoad) {
                                BoolParser.copyFile(zipFromRls, zipFile, filePath);
                            }
                        }
                        EnvironmentCheck.setStatusMessage(msgLoad);

                        // While auto-update is allowed, a downloaded zip with positive length is
                        // accepted. An empty one triggers cleanup, is deleted, a message naming
                        // the file is shown and the load fails.
                        if (zipFile != null && shouldAutoUpdate()) {
                            long realLength = DataSource.length(zipFile, filePath);

                            if (realLength > 0L) {
                                zipFile = DataSource.resolvePath(zipFile, filePath);
                                log("Auto-Update, #9 downloaded (" +
                                    BoolParser.formatSize(realLength, filePath) + ")...");
                            } else {
                                // delete bogus zip
                                try {
                                    cleanupLibraries(parent, filePath);
                                    DataSource.delete(zipFile, filePath);
                                } catch (Exception ex) {
                                    // ignore, failed to delete bogus file
                                }

                                fileInCacheName = EnvironmentCheck.getResourceBase(filePath) + fileInCacheName;
                                log("Auto-Update, file not found! (" + fileInCacheName + ")...");
                                GraphicUtils.showMessage(StreamerContext.getApplicationTitle(filePath), fileInCacheName +
                                                     "\n ----- " +
                                                     MessageLookup.get(260, filePath) + " -----",
                                                     parent,
                                                     60, null,
                                                     eventSink, filePath);
                                status = false;
                                zipFile = null;
                            }
                        }
                    }

                    if (zipFile != null) {
                        log("Auto-Update, exporting " + label + " " + zipName + "...");

                        EnvironmentCheck.setStatusMessage(msgInstall);
                        notifyProgress(eventSink, new ProgressEvent(this, 1, msgInstall));

                        if (!largeFile && !hiddenInstance) {
                            notifyProgress(eventSink, new ProgressEvent(this, 9, msgInstall));
                        }
                        // Files are extracted into the version's library directory. Fonts are
                        // registered automatically during extraction only for a versioned
                        // repository.
                        String libPath = ContextUtil.getLibraryPath(getLibDirName(), filePath);
                        boolean autoRegisterFonts = false;
                        if (ResourceDownloader.isVersionedRepository(filePath)) {
                        	autoRegisterFonts  = true;
                        }
                        // ZipExporter receives this decoder as its callbacks argument. After a
                        // successful extraction, font files are registered from the zip's entry
                        // list, but only for the PDF library with a valid licence.
                        if (ZipExporter.extract(zipFile, libPath, null, true,
                                            filePath, false, true,
                                            ProgressEvent.fromSink(eventSink),
                                            false, false, autoRegisterFonts, null, this, null)) {

                            // install the font files only with a valid licence
                            if (standardLibLoad && LicenseChecker.isLicensed(
                                    filePath, EnvironmentCheck.hasLicenseKey(filePath))) {
                                String[] extractedFiles =
                                    ZipExporter.listEntries(zipFile);
                                if (extractedFiles != null) {
                                    ContextUtil.registerFonts(parent,
                                                              filePath,
                                                              libPath,
                                                              extractedFiles);
                                }
                            }
                            log("Auto-Update, expanded.");
                            updatedLibs = true;
                        } else {
                            // A failed extraction removes the libraries and the zip, but only
                            // while auto-update is allowed, and it always makes the load fail.
                            try {
                                if (shouldAutoUpdate()) {
                                    cleanupLibraries(parent, filePath);
                                    DataSource.delete(zipFile, filePath);
                                }
                            } catch (Exception ex) {
                                jiLogManager.handleException(filePath, ex);
                            }
                            log("Auto-Update, unable to expand " + zipName + "!");
                            status = false;
                        }

                        // The extracted zip and the versioned download are both deleted whether
                        // extraction worked or not, so no zip remains for a later cache hit.
                        try {
                            if (zipFile != null) {
                                DataSource.delete(zipFile, filePath);
                            }
                        } catch (Exception ex) {
                            jiLogManager.handleException(filePath, ex);
                        }

                        try {
                            if (zipFromRls != null) {
                                DataSource.delete(BoolParser.replace(DataSource.resolvePath(zipFromRls, filePath), "\\", "/"),
                                                   filePath);
                            }
                        } catch (Exception ex) {
                            jiLogManager.handleException(filePath, ex);
                        }

                    } else {
                        //we have had a problem extracting the libraries
                        status = false;
                    }
                }


                if (jiLogManager.isTrace(30)) {
                    log("Loaded status: " + status);
                }

                // Only the PDF library reaches this step. The installed set is checked again, now
                // after any extraction, before anything is loaded.
                if (status && standardLibLoad) {

                    boolean versionOk = false;

                    String[] libs = getLibNames();

                    if (libs != null) {
                        if (ContextUtil.manageLibraries(parent, filePath, eventSink,
                                                        getLibDirName(), libs,
                                                        false, false, false)) {
                            if (jiLogManager.isTrace(30)) {
                                log("Installed PDF " + getLibVersionString() + " Libraries");
                            }
                            versionOk = true;
                        } else {
                            //version incorrect or no libraries available - check for the other version

                            boolean foundOldVersion = false;
                            String foundVers = "";
                            String expectedVers = "";
                            switch (libraryVersion) {

                            case 7:
                                if (ContextUtil.manageLibraries(parent, filePath, eventSink,
                                                                getLibDirName(), libs,
                                                                false, false, false)) {
                                    foundVers = "7.0";
                                    expectedVers = "8.1";
                                    foundOldVersion = true;
                                }
                                break;

                            case 8:
                                if (ContextUtil.manageLibraries(parent, filePath, eventSink,
                                                                getLibDirName(), libs,
                                                                false, false, false)) {
                                    foundVers = "8.1";
                                    expectedVers = "7.0";
                                    foundOldVersion = true;
                                }
                                break;

                            default:
                                break;
                            }

                            // A found older set records message 1344 with the decoder description,
                            // the expected version and the found version, and sets errorCode 2.
                            // versionOk stays false, so nothing is loaded.
                            if (foundOldVersion) {
                                log("ERROR: Expected PDF 8.1 libraries and found PDF 7.0 libraries");
                                String decoderVersion =
                                    getDecoderName() + " (" + getVersionedLibName() + ")";
                                errorMessage =
                                        MessageLookup.format(1344, filePath, new String[]{decoderVersion, expectedVers, foundVers});
                                errorCode = 2;
                            }
                        }
                    }
                    // Loading needs both a matching library set and the font resources. The loads
                    // themselves run under the loadState lock that cleanupLibraries and
                    // ensureLibraryLoaded also take.
                    if (versionOk) {

                        if (allLibsReady()) {
                            synchronized (loadState) {
                                try {
                                    if (updatedLibs) {
                                        log("Auto-Update, loading PDF library...");
                                    }

                                    EnvironmentCheck.setStatusMessage(msgLoad);

                                    notifyProgress(eventSink, new ProgressEvent(this, 1, msgLoad));
                                    if (!largeFile && !hiddenInstance) {
                                        notifyProgress(eventSink, new ProgressEvent(this, 9, msgLoad));
                                    }

                                    // On the Mac only the last library is loaded from Java, with
                                    // no temp file name.
                                    if (PlatformUtil.isMac(filePath)) {
                                        String libPath = DataSource.toNativePath(ContextUtil.getLibraryFile(getLibDirName(), libs[libs.length - 1], filePath));
                                        if (jiLogManager.isTrace(30)) {
                                            log("Load library: " + libPath);
                                        }

                                        loadNativeLibrary(parent, filePath, libPath, null);

                                        notifyProgress(eventSink, new ProgressEvent(this, 4, 100));
                                    } else {
                                        long startTime = System.currentTimeMillis();

                                        // With native loading only the last library is loaded from
                                        // Java. Its temp file name is kept in loadState so
                                        // cleanupLibraries can hand it to manageLibraries.
                                        if (FlagUtils.isEnabled(DocumentFlags.NATIVE_LIBRARY_LOADING, filePath)) {
                                            if (jiLogManager.isTrace(30)) {
                                                log("Loading of PDF libraries will be done in native code.");
                                            }

                                            String libPath = DataSource.toNativePath(ContextUtil.getLibraryFile(getLibDirName(), libs[libs.length - 1], filePath));
                                            if (jiLogManager.isTrace(30)) {
                                                log("Load library: " + libPath);
                                            }
                                            if (fileHelper != null) {
                                                String tempFileName = fileHelper.createTempFileName();
                                                loadNativeLibrary(parent, filePath, libPath, tempFileName);
                                                loadState.tempFileName = tempFileName;
                                            } else {
                                                loadNativeLibrary(parent, filePath, libPath, null);
                                            }

                                            long loadTime1 =
                                                System.currentTimeMillis() -
                                                startTime;
                                            if (jiLogManager.isTrace(30)) {
                                                log("Load library phase #1 took: " +
                                                    loadTime1 + "ms");
                                            }
                                            notifyProgress(eventSink, new ProgressEvent(this, 4, 100));
                                        } else {
                                            //Load libraries in Java code
                                            for (int i = 0; i < libs.length; i++) {
                                                // Java-side loading loads every library in list
                                                // order and reports progress after each one. With
                                                // the fourteen version 9 names, the report after
                                                // index 7 is 100 * 7 / 14 = 50, and the last report
                                                // is 92.
                                                String libPath = DataSource.toNativePath(ContextUtil.getLibraryFile(getLibDirName(), libs[i], filePath));
                                                if (jiLogManager.isTrace(30)) {
                                                    log("Load library: " + libPath);
                                                }
                                                if (i == libs.length - 1) {
                                                    if (fileHelper != null) {
                                                        String tempFileName =
                                                            fileHelper.createTempFileName();
                                                        loadNativeLibrary(parent, filePath, libPath, tempFileName);
                                                        loadState.tempFileName = tempFileName;
                                                    } else {
                                                        loadNativeLibrary(parent, filePath, libPath, null);
                                                    }
                                                } else {
                                                    loadNativeLibrary(parent, filePath, libPath, null);
                                                }

                                                notifyProgress(eventSink,
                                                          new ProgressEvent(this, 4, 100 * i / libs.length));
                                            }
                                        }


                                        // Native initialization runs only with native loading. If
                                        // PDJNI then reports the library not OK, the load fails
                                        // even though the files were loaded.
                                        if (FlagUtils.isEnabled(DocumentFlags.NATIVE_LIBRARY_LOADING, filePath)) {
                                            PDJNI.initLibs(ContextUtil.getLibraryPath(getLibDirName(), filePath),
                                                           FlagUtils.isEnabled(DocumentFlags.NATIVE_INIT_OPTION, filePath));

                                            if (!PDJNI.isLibraryOK()) {
                                                status = false;
                                            }
                                        }

                                        long loadTime = System.currentTimeMillis() -
                                                startTime;
                                        if (jiLogManager.isTrace(30)) {
                                            log("Load library total took: " +
                                                loadTime + "ms");
                                        }
                                    }

                                    // Progress goes back to 0 and the progress text is cleared
                                    // once loading ends.
                                    notifyProgress(eventSink, new ProgressEvent(this, 4, 0));
                                    if (updatedLibs) {
                                        log("Auto-Update, loaded.");
                                    }

                                    notifyProgress(eventSink, new ProgressEvent(this, 1, ""));
                                } catch (Exception ex) {
                                    // Any exception while loading is printed and makes the load
                                    // fail. The status message is cleared afterwards either way.
                                    ex.printStackTrace();
                                    status = false;
                                }
                                EnvironmentCheck.setStatusMessage(null);
                            }
                        } else {
                            status = false;
                        }
                    } else {
                        status = false;
                    }
                }

                // On success the fourth text is sent to the sink. The status line and the second
                // event are set only for visible requests that are not large files.
                if (status) {
                    if (eventSink != null && !largeFile && !hiddenInstance) {
                        EnvironmentCheck.setStatusMessage(msgDone);
                    }
                    if (eventSink != null) {
                        eventSink.fire(new ProgressEvent(this, 1, msgDone));
                    }
                    if (eventSink != null && !largeFile && !hiddenInstance) {
                        eventSink.fire(new ProgressEvent(this, 9, msgDone));
                    }
                }
				
        } catch (Exception e) {
            // An exception anywhere gives false. The finally block clears the busy state on every
            // exit, including the early return for an unknown version.
            jiLogManager.handleException(filePath, e);
            return false;
        } finally {
            if (jiLogManager.isTrace(30)) {
                log("Load complete.");
            }
            EnvironmentCheck.setBusy(false, 0, null, null);
        }
        return status;
    }



    /**
     * Runs its body once per instance, since the flag is set before any work, so a failed scan is
     * not retried. With RECORD_FONTS set it lists the cmap files, checks for missing fonts when
     * cacheLimit is true, and scans the document. cacheLimit true means missing cmaps get
     * installed rather than only reported.
     */
    private void recordFontsIfNeeded (ConversionRequest request, boolean cacheLimit) {
        if (!fontsRecorded) {
            fontsRecorded = true;

            if (DocumentFlags.isSet(filePath, DocumentFlags.RECORD_FONTS)) {

                // get the list of extant cmap files in the distribution area
                loadCmapList();

                if (cacheLimit) {
                    if (jiLogManager.isTrace(30)) log("Checking document for missing font resources...");
                    FontLoader.checkMissingFonts(eventListener,
                                                 docParams,
                                                 filePath,
                                                 jiLogManager.isTrace(30));
                }

                scanFontsInDocument(request, cacheLimit);

            } else {
                if (jiLogManager.isTrace(30)) log("PDF font recording and resource upload disabled");
            }
        }
    }


    // Non standard encodings need their cmap in the cmap subdirectory; list the cmap files there.
    private void loadCmapList () {
        // The list is static and filled once. A missing directory yields an empty array so listing
        // is not repeated, and installCmap nulls the list to force a fresh read after installing.
        if (cmapFiles == null) {
            String cmapPath = ContextUtil.getLibraryPath(getLibDirName(), filePath) + File.separator + "cmap";
            cmapFiles = new File(cmapPath).list();
            if (cmapFiles == null) {
                cmapFiles = new String[0];
            }
        }
    }


    // check if the cmap file is present in the front end distribution
    private boolean hasCmap (String charMap) {
        // Compares the given name with each file name lower-cased, so callers pass lower-case
        // names: a file "ABC-H" matches "abc-h". A null name or list gives false.
        boolean hasCmap = false;

        if (charMap != null && cmapFiles != null) {
            for (int i = 0; i < cmapFiles.length; i++) {
                if (charMap.equals(cmapFiles[i].toLowerCase(Locale.ENGLISH))) {
                    hasCmap = true;
                    if (jiLogManager.isTrace(30)) log("Cmap for encoding " + charMap + " already installed");
                    break;
                }
            }
        }
        return hasCmap;
    }



    // Records the fonts used in the document and checks that a cmap exists for each
    // encoding; missing cmaps are installed when cacheLimit is true, otherwise reported.
    private void scanFontsInDocument (ConversionRequest request, boolean cacheLimit) {

        if (jiLogManager.isTrace(30)) logger.log("Building list of fonts used in document...");
        PDDocument doc = null;
        File createdScratch = null;
        try {

            // Split file access is used on a server and for paths containing both "xe" and "tmp".
            // Otherwise PDFBox reads the file directly with a random access scratch file.
            boolean splitFile = BoolParser.isServer();
            if (request.filePath.indexOf("xe") != -1 && request.filePath.indexOf("tmp") != -1) {
                // this is a temp file - use split file access
                splitFile = true;
            }

            Hashtable hashtable = new Hashtable();

            FileHelper fileHelper = FileHelper.getInstance(filePath);
            // The scratch file must be new. An existing name or a failed create ends the scan
            // without a font list, and the finally block deletes only a file created here.
            File scratchFile = new File(fileHelper.getScratchFile(FileHelper.newName(), splitFile));
            if (scratchFile.exists()) {
                logger.log("*** Cannot build font list - scratch file clash");
                return;
            }

            if (!scratchFile.createNewFile()) {
                logger.log("*** Cannot build font list - cannot create scratch file");
                return;
            }
            createdScratch = scratchFile;
            if (splitFile) {
                DataSource dataInput = new DataSource(request.filePath, false, false, 0, false, false, filePath, false, splitFile, false);
                DataSource dataOutput = new DataSource(scratchFile.getAbsolutePath(), true, false, 0, false, false, filePath, false, splitFile, false);
                doc = PDFParserXRef.load(new SplitFileProvider(dataInput, filePath, false),
                        new SplitFileProvider(dataOutput, filePath, true), this, filePath);
            } else {
                RandomAccessFile randomFile = new RandomAccessFile(scratchFile, "rw");
                doc = PDFParserXRef.load(new File(request.filePath), randomFile, this, filePath);
            }

            // Fonts are gathered from every page's resources, each distinct font once; duplicates
            // are found with equals.
            List pages = doc.getDocumentCatalog().getAllPages();
            Vector fonts = new Vector();

            if (pages != null && pages.size() > 0) {

                for (int i = 0; i < pages.size(); i++) {
                    Object [] fontArray = ((PDPage) pages.get(i)).getResources().getFonts().values().toArray();

                    for (int f = 0; f < fontArray.length; f++) {
                        PDFont font = (PDFont)fontArray[f];
                        if (!fonts.contains(font)) {
                            fonts.add(font);
                        }
                    }
                }

                // Get the list of encodings in the doc (for each different encoding we need a cmap)
                Vector encList = new Vector();

                for (Iterator it1 = fonts.iterator(); it1.hasNext();) {
                    PDFont font = (PDFont)it1.next();

                    String baseFont = font.getBaseFont();

                    if (baseFont != null) {
                        // strip the 6 character subset tag
                        if (baseFont != null && baseFont.length() > 7 && baseFont.charAt(6) == '+') {
                            // Subset names carry a six-character tag and a plus sign, so
                            // "ABCDEF+Helvetica" becomes "Helvetica". A name of seven characters
                            // or fewer is left alone.
                            baseFont = baseFont.substring(7);
                        }

                        String subType = font.getSubType();
                        // Subtype and encoding are compared lower-cased with Locale.ENGLISH, so
                        // the results do not depend on the default locale.
                        String subTypeLC = subType.toLowerCase(Locale.ENGLISH);
                        // The encoding is the /Encoding name, or the /BaseEncoding of an encoding dictionary.
                        COSDictionary fontDict = (COSDictionary)font.getCOSObject();
                        COSBase encodingEntry = fontDict.getDictionaryObject(COSName.ENCODING);
                        // A name entry gives its name, a dictionary gives its base encoding name
                        // (possibly null), and anything else gives null, which later counts as no
                        // encoding.
                        String encoding = encodingEntry instanceof COSName ? ((COSName)encodingEntry).getName()
                                : encodingEntry instanceof COSDictionary ? ((COSDictionary)encodingEntry).getNameAsString(COSName.BASE_ENCODING) : null;
                        String encodingLC = encoding != null ? encoding.toLowerCase(Locale.ENGLISH) : "";
                        boolean isIdentity = false;
                        // Either identity name, in any letter case, sets isIdentity, which exempts
                        // the font from the cmap checks below.
                        if (encodingLC.equals("identity-h") || encodingLC.equals("identity-v")) {
                            isIdentity = true;
                        }

                        // Embedded means a font file in the descriptor (of the descendant font for Type0).
                        COSBase descendants = fontDict.getDictionaryObject(COSName.DESCENDANT_FONTS);
                        // A missing descendant array, or a first element that is not a dictionary,
                        // falls back to the font's own dictionary. A descriptor that is not a
                        // dictionary means not embedded.
                        COSDictionary described = descendants instanceof COSArray && ((COSArray)descendants).getObject(0) instanceof COSDictionary
                                ? (COSDictionary)((COSArray)descendants).getObject(0) : fontDict;
                        COSBase descriptor = described.getDictionaryObject(COSName.FONT_DESC);
                        boolean embedded = descriptor instanceof COSDictionary && (((COSDictionary)descriptor).getItem(COSName.FONT_FILE) != null
                                || ((COSDictionary)descriptor).getItem(COSName.FONT_FILE2) != null || ((COSDictionary)descriptor).getItem(COSName.FONT_FILE3) != null);
                        // Uses the original base font name, since baseFont may already have lost
                        // its tag.
                        boolean subset = font.getBaseFont().length() > 7 && font.getBaseFont().charAt(6) == '+';

                        if (!BoolParser.isServer()) {
                            // Clients record one line per font, such as "Helvetica (Type1,
                            // WinAnsiEncoding)". The status is "Embedded", "Embedded subset", or a
                            // missing-cmap note for a non-identity Type0 font when cmaps are only
                            // being reported.
                            String fontAndType = baseFont + " (" + subType;

                            if (encoding != null) {
                                fontAndType = fontAndType + ", " + encoding;
                            }

                            fontAndType = fontAndType + ")";
                            String embedStatus = "";
                            if (embedded) {
                                embedStatus = "Embedded";
                            } else if (!cacheLimit && subTypeLC.equals("type0") && !isIdentity && !hasCmap(encodingLC)) {
                                embedStatus = "* cmap " + encoding + " missing *";
                            }
                            if (subset) {
                                embedStatus = embedStatus + " subset";
                            }
                            fontRecorder.recordFont(fontAndType, embedStatus);
                        }

                        // Identity encodings need no cmap
                        if (subTypeLC.equals("type0") && !isIdentity && encoding != null && !encList.contains(encoding)) {
                            encList.add(encoding);
                        }
                    }
                }

                try {
                    // The PDFBox document is closed before any cmap download starts and set to
                    // null, so the finally block does not close it again.
                    doc.close();
                    doc = null;
                } catch(IOException ioe) {}
                boolean reported = false;
                for (Iterator it2 = encList.iterator(); it2.hasNext();) {
                    String encoding = (String)it2.next();
                    String encLC = encoding.toLowerCase(Locale.ENGLISH);
                    // A missing cmap is installed when cacheLimit is true. Otherwise it is logged,
                    // and on a client with WARN_MISSING_FONTS one warning is shown however many
                    // cmaps are missing.
                    if (!hasCmap(encLC)) {
                        if (cacheLimit) {
                            installCmap(request, encLC);
                            continue;
                        }
                        log("*** cmap missing for encoding " + encLC +
                            " but no resources supplied ***");

                        if (!BoolParser.isServer() && FlagUtils.isEnabled(DocumentFlags.WARN_MISSING_FONTS, filePath) && !reported) {
                            reported = true;
                            GraphicUtils.showWarning("This document may not display correctly as some font resources are missing", docParams, filePath);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure logs and reports the exception. The finally block closes an open
            // document and deletes the scratch file.
            logger.log("*** Cannot build font list as an exception occurred", ex);
            jiLogManager.handleException(filePath, ex);
        } finally {
            if (doc != null) {
                try {
                    doc.close();
                } catch (IOException ioe) {}
            }
            if (createdScratch != null) {
                createdScratch.delete();
            }
        }
    }



    private void installCmap (ConversionRequest request, String encoding) {
        // FontLoader maps the lower-cased encoding to a resource zip name. A null name means no
        // resource exists for it, and nothing is downloaded.
        String fontResName = FontLoader.getResourceName(encoding.toLowerCase(Locale.ENGLISH));

        if (fontResName != null) {
            logger.log("Loading resources for encoding " + encoding);
            // loadFontResource downloads and extracts the zip. On success the cmap list is read
            // again so hasCmap sees the new file.
            if (loadFontResource(docParams, filePath, request.eventSink, request.largeFile, request.hiddenInstance, fontResName)) {
                // invalidate the cmap list so that we load it again to find the new cmap
                cmapFiles = null;
                loadCmapList();
            } else {
                logger.log("*** Could not install cmap due to previous error");
            }
        } else {
            logger.log("*** Could not find cmap for encoding " + encoding);
        }
    }


    private void loadNativeLibrary(Component parent, String filePath, String libPath,
    							String tempFileName) {
        // SecureLoader calls back with the file to load, and System.load links it into this
        // process.
        SecureLoader.load(libPath, filePath, tempFileName, new LibraryLoadCallback() {
            public void loadLibrary(String file) {
                if (jiLogManager.isTrace(41)) {
                    jiPdfDecoder.this.log("Loading " + file + " in classloader " +
                        getClass().getClassLoader());
                }
                System.load(file);
            }
        });
    }

    // checks the version of the loaded library, returns an error message or an empty one
    private String verifyLibrary(Object parent, String filePath, boolean pdfLibrary,
                                 boolean fromDownload, boolean autoUpdate) {
        // Builds a LibraryVerifier subclass that reads version numbers from the loaded library.
        // ensureLibraryLoaded treats a non-empty result as failure.
        return new ViewerVersionInfo(filePath, getDecoderName(), EnvironmentCheck.hasLicenseKey(filePath))
                .verify(parent, pdfLibrary, fromDownload, autoUpdate);
    }


    /**
     * A null sink drops the event.
     */
    private final void notifyProgress(EventSink parent, ProgressEvent event) {
        if (parent != null) {
            parent.fire(event);
        }
    }



    /**
     * Under the loadState lock, deinitializes natively loaded libraries and removes the temp copy
     * on platforms other than the Mac. It then removes the libraries of the current version and
     * deletes the downloaded zip under both names. Each failure is ignored.
     */
    public final void cleanupLibraries(Component parent, String filePath) {
        synchronized (loadState) {
            boolean blocked = false;
            try {
                // Tracing is blocked during cleanup, and the outer finally restores the previous
                // blockTrace value whatever the inner steps set.
                blocked = jiLogManager.blockTrace;
                jiLogManager.blockTrace = true;

                if (!PlatformUtil.isMac(filePath)) {
                    if (FlagUtils.isEnabled(DocumentFlags.NATIVE_LIBRARY_LOADING, filePath)) {
                        try {
                            // Deinitialization is attempted only with native loading. An
                            // UnsatisfiedLinkError, raised when the native code is not linked, is
                            // ignored.
                            PDJNI.deinitLibs();
                        } catch (UnsatisfiedLinkError ex) {}
                    }
                    if (!BoolParser.isEmpty(loadState.tempFileName)) {
                        ContextUtil.manageLibraries(parent, filePath, null, null,
                                     new String[]{loadState.tempFileName}, true, false, true);
                        loadState.tempFileName = null;
                    }
                }
				
                ContextUtil.manageLibraries(parent, filePath, null,
                                    getLibDirName(), getLibNames(), true, false,
                                    false);
				
                String downloadDir = DataSource.resolvePath(ResourceDownloader.getDownloadDir(filePath), filePath);
				
                //delete the zip file to force a download of the libraries
                String libZipFile = getLibZipName();
                // The plain zip and the versioned copy are both deleted; either may be absent, and
                // failures are ignored.
                String zipPath = downloadDir + File.separator + libZipFile;
                String filePathInCache = downloadDir + File.separator + BoolParser.replace(libZipFile, MimeTypes.getExtension(libZipFile),
                                                                                     "v1");
                try {
                    jiLogManager.blockTrace = true;
                    DataSource.delete(zipPath, filePath);
                } catch (Exception ex) {
                }

                //On the Mac the font resources are included in the lib zip
                if (PlatformUtil.isMac(filePath)) {
                    String fontPath = ContextUtil.getLibraryPath(getLibDirName(), filePath) + File.separator + "Font";
                    try {
                        DataSource.delete(fontPath, filePath);
                    } catch (Exception ex) {
                        // ignore
                    }
                }
                try {
                    DataSource.delete(filePathInCache, filePath);
                } catch (Exception ex) {
                    // ignore
                } finally {
                    jiLogManager.blockTrace = false;
                }
            } catch (Exception ex) {
            } finally {
                jiLogManager.blockTrace = blocked;
            }
        }
    }
	

    /**
     * Snaps a resolution into fixed steps. Above 15 and below 25 gives 25; from 51 up to 61 gives
     * 61; from 76 up to 101 gives 101; from 149 up to 200 gives 149; from 200 up to 301 gives 301.
     * Other values are kept, so 72 stays 72, 96 gives 101, 150 gives 149 and 300 gives 301.
     */
    private final double adjustResolution(double resolution) {
        if (traceResolution) {
            System.out.println("jiPdfDecoder.modifyResolutionForSP0417(): resolution=" + resolution);
        }
        if (resolution > 15) {
            if (resolution < 25) {
                resolution = 25;
            } else if (resolution >= 51) {
                if (resolution < 61) {
                    resolution = 61;
                } else if (resolution >= 76) {
                    if (resolution < 101) {
                        resolution = 101;
                    } else if (resolution >= 149) {
                        if (resolution < 200) {
                            resolution = 149;
                        } else if (resolution < 301) {
                            resolution = 301;
                        }
                    }
                }
            }
        }
        if (traceResolution) {
            System.out.println("jiPdfDecoder.modifyResolutionForSP0417(): resolution=" + resolution);
        }
        return resolution;
    }


    /**
     * Processes the header.
     *
     * @return the dib header
     */
    public PageBitmap decodeImage(ConversionRequest request, String source, double resolution) throws Exception {
        // Only version 7 with RESOLUTION_FIX snaps the resolution here. processHeader may lower it
        // again for memory and then snaps it once more.
        if (libraryVersion == 7 && request.document.isSet(DocumentFlags.RESOLUTION_FIX)) {
            resolution = adjustResolution(resolution);
        }
        return processHeader(request, source, resolution);
    }


    // true if the library failed to link
    public final boolean isLibraryInUse() {
        // Returns linkFailed, which is set when a native call raised UnsatisfiedLinkError during
        // the last header or document open.
        return linkFailed;
    }

    /**
     * Builds the page header. It resets the per-header flags, makes sure the libraries are loaded
     * and the document is open, then sizes the bitmap from the page's crop box, the resolution,
     * the memory limit and a 14400-pixel cap. It also fills in depth, page count and file details.
     * Returns null when loading or opening fails or an exception occurs; an unlinked library also
     * sets linkFailed.
     */
    private PageBitmap processHeader(ConversionRequest request, String source, double resolution)
        throws Exception {

        linkFailed = false;
        headerProcessed = false;
        dibFilled = false;
        annotationsProcessed = false;
        passwordCancelled = false;
        // May give null, in which case the page block creates a plain PageBitmap.
        PageBitmap dibToReturn = Environment.createHeader(request, source, logger);
        try {

            if (jiLogManager.isTrace(30)) {
                log("Processing header...");
            }
            clearCancel();
            eventListener = request.eventSink;
            // Hidden requests count as pending unless their priority is 6. renderDib recomputes
            // the flag the same way to decide whether to show status text.
            pending = request.hiddenInstance && request.priority != 6;

            // Returns null without a header when the libraries cannot be loaded or fail
            // verification. errorMessage and errorCode may then tell why.
            if (!ensureLibraryLoaded(request, source)) {
                return null;
            }
            if (!allLibsReady() && jiLogManager.isTrace(30)) {
                log("The Libraries are loaded but the fonts are not installed " + Thread.currentThread());
            }

            // Font recording runs once per instance. INSTALL_FONT_RESOURCES decides whether
            // missing cmaps are installed or only reported.
            recordFontsIfNeeded(request, FlagUtils.isEnabled(DocumentFlags.INSTALL_FONT_RESOURCES, source));

            if (jiLogManager.isTrace(30)) log("Header waiting for PDF library, thread " + Thread.currentThread());

            if (jiLogManager.isTrace(30)) log("Header initializing PDF library for thread " + Thread.currentThread());

            if (!request.noDocument && pdfDoc == null) {
                // initLibrary returns at once when the library is already initialized, so repeated
                // headers reuse it.
                initLibrary(this, request.document);

                // Up to three open attempts. A cancelled password dialog sets rs to 0, which the
                // decrement turns to -1, ending the loop; the retry message is still logged.
                for (int rs = 3; rs > 0; --rs) {
                    pdfDoc = openDocument(request, source, request.filePath);
                    if (pdfDoc != null) {
                        break;
                    }
                    if (passwordCancelled) {
                        rs = 0;
                    }
                    log("Library failed to load document while processing page " +
                        request.pageNumber + ", retrying...");
                }
                if (pdfDoc == null) {
                    log("Library failed to load document while processing page " +
                        request.pageNumber + "!");
                    return null;
                }
            }


            // Page numbers below 1 are raised to 1, both in the request and for this header.
            request.pageNumber = Math.max(request.pageNumber, 1);

            int pageNumber = request.pageNumber;
			
            if ((pdfDoc != null || request.noDocument) && pageNumber > 0 ) {

                com.peldevo.dli.PDPage pdfPage = null;
                try {
                    if (dibToReturn == null) {
                        dibToReturn = new PageBitmap();
                    }
                    // Without a document the header keeps this 200 by 200 placeholder until a
                    // writer supplies real values.
                    dibToReturn.setHeight(200);
                    dibToReturn.setWidth(200);

                    int actualPage = pageNumber;
                    if (pdfDoc != null) {

                        // getPageCount applies the page range and caps the result at the page
                        // count. acquirePage takes a zero-based index.
                        actualPage = getPageCount(pdfDoc, pageNumber, request.pageRange, request.document);
                        pdfPage = pdfDoc.acquirePage(actualPage - 1);
						
                        // get the actual size of this page
                        ASFixedRectHolder bb = new ASFixedRectHolder();
                        pdfPage.getCropBox(bb);
						int rotate = pdfPage.getRotate();    
                        // Width and height swap for quarter turns: a 612 by 792 crop box with
                        // rotation 90 gives width 792 and height 612 points. Other rotations use
                        // the crop box as it is.
                        if (rotate != 90 && rotate != 270) {
                            dibToReturn.setWidth(bb.getValue().right.intValue() - bb.getValue().left.intValue());
                            dibToReturn.setHeight(bb.getValue().top.intValue() - bb.getValue().bottom.intValue());
                        } else {
                            dibToReturn.setHeight(bb.getValue().right.intValue() - bb.getValue().left.intValue());
                            dibToReturn.setWidth(bb.getValue().top.intValue() - bb.getValue().bottom.intValue());
                        }
                    }
					
                    ensureCache(source);
                    FileCache headerCache = cache;
                    if (headerCache == null) {
                        headerCache = new FileCache(source);
                    }
                    sizeLimit = -1;
                    // Depth comes from the cache, and a positive colour limit then caps it, so a
                    // cached 24 with a limit of 8 gives 8.
                    bitsPerPixel = headerCache.getInt(BoolParser.COLOR_DEPTH);
                    sizeLimit = NetUtil.getColorLimit(source, request.maxBits);

                    if (sizeLimit > 0) {
                        bitsPerPixel = Math.min(sizeLimit, bitsPerPixel);
                    }
                    boolean limitResolution = headerCache.getBoolean(BoolParser.LIMIT_RESOLUTION);

                    // Keeps the size in points, at 72 points per inch, before it is scaled to
                    // pixels.
                    if (dibToReturn != null) {
                        //the header is now holding the width and height of the actual pdf
                        dibToReturn.originalWidth = dibToReturn.getWidth();
                        dibToReturn.originalHeight = dibToReturn.getHeight();
                        dibToReturn.pointsPerInchX = 72.0;
                        dibToReturn.pointsPerInchY = 72.0;
                    }

                    if (limitResolution) {
                        // Pixel size at the requested resolution, truncated: 612 by 792 points at
                        // 300 dpi gives 2550 by 3300.
                        int pointsWidth = (int)(dibToReturn.getWidth() / 72.0 * resolution);
                        int pointsHeight = (int)(dibToReturn.getHeight() / 72.0 * resolution);

                        long cacheLimit = headerCache.getLong(BoolParser.MEMORY_LIMIT);

                        long memoryRequired = (long)Math.ceil(pointsWidth) *
                                (long)Math.ceil(pointsHeight);

                        // Depths above 8 count four bytes per pixel and double the limit. For
                        // example, 2550 × 3300 × 4 is 33,660,000 bytes against a limit of
                        // 10,000,000, doubled to 20,000,000.
                        if (bitsPerPixel > 8) {
                            memoryRequired *= 4L; //24 bit is 32 bits in memory
                            cacheLimit *= 2L;
                        }
                        // Divides the resolution by the square root of the overshoot: 300 /
                        // sqrt(33,660,000 / 20,000,000) ≈ 231.25, rounded to 231.
                        if (memoryRequired > cacheLimit) {
                            resolution = Math.round(resolution / Math.sqrt((double)memoryRequired / cacheLimit));
                        }

                        // For version 7 with RESOLUTION_FIX the reduced value is snapped again, so
                        // a reduced 180 becomes 149.
                        if (request.document.isSet(DocumentFlags.RESOLUTION_FIX) && libraryVersion == 7) {
                            resolution = adjustResolution(resolution);
                        }

                        // Use the adjusted resolution for the new width and height
                        dibToReturn.setWidth((int)Math.ceil(dibToReturn.getWidth() / 72.0 * resolution));
                        dibToReturn.setHeight((int)Math.ceil(dibToReturn.getHeight() / 72.0 * resolution));
                        dibToReturn.setResolutionX(resolution);
                        dibToReturn.setResolutionY(resolution);

                    } else {
                        // Without the limit the size is scaled directly and rounded up: 612 points
                        // at 150 dpi give 1275 pixels, and 613 points give 1278.
                        dibToReturn.setWidth((int)Math.ceil(dibToReturn.getWidth() / 72.0 * resolution));
                        dibToReturn.setHeight((int)Math.ceil(dibToReturn.getHeight() / 72.0 * resolution));
                    }
					
                    // limit the bitmap to 14400 pixels on its longest side
                    int mY = 14400;
                    // The longer side is cut to 14400 pixels, and the other side and the
                    // resolution are scaled by the same factor. For 20000 by 10000 at 600 dpi the
                    // factor is 0.72, giving 14400 by 7200 at 432 dpi.
                    if (dibToReturn.getHeight() > dibToReturn.getWidth() &&
                        dibToReturn.getHeight() > mY) {
                        double scalingFactor = (double)mY / dibToReturn.getHeight();
                        dibToReturn.setHeight(mY);
                        dibToReturn.setWidth((int)(dibToReturn.getWidth() * scalingFactor));
                        resolution = (int)(resolution * scalingFactor);
                    } else if (dibToReturn.getWidth() > dibToReturn.getHeight() &&
                               dibToReturn.getWidth() > mY) {
                        double scalingFactor = (double)mY / dibToReturn.getWidth();
                        dibToReturn.setWidth(mY);
                        dibToReturn.setHeight((int)(dibToReturn.getHeight() * scalingFactor));
                        resolution = (int)(resolution * scalingFactor);
                    }

                    // Without a document the writer supplies size, depth, resolution, range state
                    // and page count.
                    if (pdfDoc == null && request.writer != null) {
                        dibToReturn.setWidth(request.writer.getWidth());
                        dibToReturn.setHeight(request.writer.getHeight());
                        bitsPerPixel = request.writer.getBitsPerPixel();
                        dibToReturn.setResolutionX(request.writer.getResolutionX());
                        dibToReturn.setResolutionY(request.writer.getResolutionY());
                        pageRangeSet = request.writer.isPageRangeSet();
                        dibToReturn.setPageCount(request.writer.getPageCount());
                    } else {

                        // set the X and Y resolution
                        dibToReturn.setResolutionX(resolution);
                        dibToReturn.setResolutionY(resolution);

                        // set the number of pages
                        if (BoolParser.parsePageNumber(request.pageRange, -1, source) != -1) {
                            // A range that parses to one page gives a one-page header. Otherwise
                            // the document's page count is used, or 1 without a document.
                            dibToReturn.setPageCount(1);
                        } else if (pdfDoc != null) {
                            dibToReturn.setPageCount(pdfDoc.getNumPages());
                        } else {
                            dibToReturn.setPageCount(1);
                        }
                    }

                    String name = "PDF " + libraryVersion;
                    // Any depth other than 1 and 8 is described and laid out as 24-bit colour with
                    // three 8-bit samples.
                    switch (bitsPerPixel) {
                    case 1:
                        dibToReturn.description = name + " (Grayscale mono)";
                        dibToReturn.bitsPerSample = 1;
                        dibToReturn.samplesPerPixel = 1;
                        dibToReturn.bitsPerPixel = 1;
                        break;

                    case 8:
                        dibToReturn.description = name + " (Grayscale)";
                        dibToReturn.bitsPerSample = 8;
                        dibToReturn.samplesPerPixel = 1;
                        dibToReturn.bitsPerPixel = 8;
                        break;

                    default:
                        dibToReturn.description = name + " (Full color)";
                        dibToReturn.bitsPerSample = 8;
                        dibToReturn.samplesPerPixel = 3;
                        dibToReturn.bitsPerPixel = 24;
                        break;
                    }
                    dibToReturn.properties = new Hashtable();
                    // fileSize comes from the request's data source, while documentSize below
                    // prefers the file system adapter's length.
                    dibToReturn.fileSize = DataSource.length(request.source.getPath(), source);
                    dibToReturn.fileName = request.filePath;
                    dibToReturn.pageNumber = pageNumber;
                    
                    dibToReturn.actualPage = actualPage;
                    dibToReturn.pageRangeSet = pageRangeSet;
                    try {
                        if (pdfPage != null) {
                            // A page with at least one annotation of any subtype sets
                            // hasAnnotations. Errors reading the count are ignored.
                            dibToReturn.hasAnnotations = PDJNI.PDPageGetNumAnnots(pdfPage) > 0;
                        }
                    } catch (PDFLException ple) {
                        // ignore errors when obtaining header info
                    }
                } finally {
                    if (pdfPage != null) {
                        // The page is released even when sizing throws.
                        pdfPage.release();
                    }
                }
            }

            if (dibToReturn == null) {
                // closeDocumentAndTerminate runs only when no header exists at this point. It
                // closes the document and terminates the library.
                closeDocumentAndTerminate();
            }

        } catch (UnsatisfiedLinkError usl) {
            usl.printStackTrace();
            // An unlinked native library is recorded so isLibraryInUse reports it. This and every
            // other exception give a null header.
            linkFailed = true;
            dibToReturn = null;
        } catch (Exception e2) {
            e2.printStackTrace();
            dibToReturn = null;
        }

        if (jiLogManager.isTrace(30)) log("Processed header.");
        // The adapter's length is used when an adapter exists; otherwise the file named in the
        // header is measured.
        if (dibToReturn != null && fsObject != null) {
            dibToReturn.documentSize = fsObject.getFileLength();
        } else if (dibToReturn != null && dibToReturn.fileName != null) {
            dibToReturn.documentSize = DataSource.length(dibToReturn.fileName, source);
        }
        if (dibToReturn != null) {
            // Each header that exists is marked ready and given state 5 before it is returned.
            dibToReturn.headerReady = true;
            dibToReturn.setState(5);
        }
        // Set even when the header is null, as long as neither early return was taken.
        headerProcessed = true;

        // Only a server sets the file type and mime type, while every header gets the PDF content
        // type.
        if (BoolParser.isServer() && dibToReturn != null) {
            dibToReturn.fileType = PageBitmap.toFileType("pdf");
            dibToReturn.mimeType = "application/pdf";
        }
        if (dibToReturn != null) {
            dibToReturn.contentType = "application/pdf";
        }

        return dibToReturn;
    }

    // only one thread loads the libraries
    private boolean ensureLibraryLoaded(ConversionRequest request, String source) {
        // Loads and verifies the libraries once per process. The first caller does the work under
        // the loadState lock, and other callers wait and read the result. A verification message
        // triggers cleanup and leaves loaded false with errorCode 1, so the next header tries
        // again.
        boolean loaded;
        synchronized (loadState) {
            if (!loadState.loaded) {
                loadState.loaded = loadPdfLibrary(request.document, source, request.eventSink, request.largeFile, request.hiddenInstance);
                if (loadState.loaded) {
                    errorMessage = verifyLibrary(request.document, source,
                            BoolParser.isServer(), EnvironmentCheck.hasLicenseKey(source), BoolParser.isAutoUpdate());

                    if (!BoolParser.isEmpty(errorMessage)) {
                        cleanupLibraries(request.document, source);
                        loadState.loaded = false;
                        errorCode = 1;
                    }
                }
            }
            loaded = loadState.loaded;
        }
        return loaded;
    }

    /**
     * Initializes the native library for this instance once. PDFLInitI gets the font paths, the
     * CMap and Unicode directories under the library root, and the caller for callbacks. It then
     * registers a new file system adapter unless NO_FILE_SYSTEM is set. Errors in that step are
     * printed, and the library still counts as initialized.
     */
    public final void initLibrary(JNIUtil caller, DocumentModel docParams) throws PDFLException {
        if (!isLibInitialized()) {
            if (jiLogManager.isTrace(30)) log("Initializing PDF library for thread " + Thread.currentThread());
            PDJNI.PDFLInitI(getFontResourcePaths(),
                            getLibRootPath() + "CMap",
                            getLibRootPath() + "Unicode",
                            caller);
            
            if (jiLogManager.isTrace(30)) log("INIT Client count=" + PDJNI.getClientCount());

            try {
                // An adapter from an earlier cycle is released, first in the library and then
                // here, before a new one is set.
                if (fsObject != null) {
                    PDJNI.PDFLJNIASFileSysReleaseFSObjectI();
                    fsObject.release();
                    fsObject = null;
                }

                if (!docParams.isSet(DocumentFlags.NO_FILE_SYSTEM)) {
                    fsObject = new FileSysAdapter(filePath, this);
                }

                if (fsObject != null) {
                    if (jiLogManager.isTrace(30)) log("init. Loaded: " + fsObject);
                    PDJNI.PDFLJNIASFileSysSetFSObjectI(fsObject);
                    if (jiLogManager.isTrace(30)) log("init. Have set system.");
                }

            } catch(Exception e) {
                e.printStackTrace();
            }
            setLibInitialized(true);
        }
    }


    /**
     * With a library root that ends in the separator, the single entry "Font" gives the root
     * followed by "Font".
     */
    private String[] getFontResourcePaths() {
        String libRoot = getLibRootPath();
        String[] paths = new String[fontNames.length];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = libRoot + fontNames[i];
        }
        return paths;
    }
    
    /**
     * Get the location of the lib root in the shared file cache
     */    
    private String getLibRootPath() {
        // Adds a separator to the library path and turns '/' into the platform separator, so on
        // Windows "lib/pdf9" becomes "lib\pdf9\".
        return StringUtils.replace(ContextUtil.getLibraryPath(getLibDirName(), filePath) + File.separator,
    				"/",
    				File.separator);
    }

    /**
     * Creation errors are ignored, and processHeader then builds its own FileCache for that
     * header.
     */
    private final void ensureCache(String filePath) {
        try {
            if (cache == null) {
                cache = new FileCache(filePath);
            }
        } catch (Exception ex) {
            // ignore, did our best
        }
    }

    /**
     * Returns the gray palette for 1-bit and 8-bit output. For other depths it returns the field
     * unchanged, which is null unless a palette was built earlier.
     */
    public int[] getPalette(DataSource location, PageBitmap pageHeader) {
        switch (bitsPerPixel) {
        case 1:
            if (grayPalette == null) {
                grayPalette = buildGrayPalette();
            }
            break;

        case 8:
            if (grayPalette == null) {
                grayPalette = buildGrayPalette();
            }
            break;

        default:
            break;
        }

        return grayPalette;
    }


    // collects the Text annotations of the page, hiding them in the rendering
    private AnnotRect[] collectAnnotations(com.peldevo.dli.PDPage pdfPage, int filePageNumber, PDDoc pdfDoc, double resolution) throws Exception {

        // Only annotations whose subtype name equals "Text" are collected; the names are compared
        // as strings.
        ASAtom noteType = ASAtom.fromString("Text");

        int annotCount = PDJNI.PDPageGetNumAnnots(pdfPage);

        ASFixedRect r = new ASFixedRect();
        ASFixedRectHolder rh = new ASFixedRectHolder(r);

        PDJNI.PDPageGetCropBox(pdfPage, rh);
        // h0 and w0 are the crop box's height and width in points, used below to measure
        // coordinates from the far edges.
        int h0 = (int)(double)(rh.getValue().top.intValue() - rh.getValue().bottom.intValue());
        int w0 = (int)(double)(rh.getValue().right.intValue() - rh.getValue().left.intValue());

        // scale converts points to bitmap pixels, for example 2.0 at 144 dpi.
        double scale = resolution / 72.0;
        AnnotationList annotations = null;
        // Size caps that grow in proportion to the resolution, used by the clamp below.
        double A0 = 0.2777777777777778 * resolution;
        double A1 = 2.0833333333333335 * resolution;

        int offsetY = 0;
        int offsetX = 0;

        ASFixedRectHolder rh2 = new ASFixedRectHolder();
        pdfPage.getCropBox(rh2);
        ASFixedRect cropRect = rh2.getValue();

        pdfPage.getMediaBox(rh2);
        ASFixedRect mediaRect = rh2.getValue();

        int rotation = pdfPage.getRotate();

        // Offsets are the crop box's distance from the media box along the bitmap's axes: at
        // rotation 0, a crop left of 36 in a media box whose left is 0 gives offsetX 36. Quarter
        // turns swap the axes, and any other rotation leaves both offsets at 0.
        if (rotation == 0) {
            offsetX = cropRect.left.intValue() - mediaRect.left.intValue();
            offsetY = cropRect.bottom.intValue() - mediaRect.bottom.intValue();
        } else if (rotation == 90) {
            offsetX = cropRect.bottom.intValue() - mediaRect.bottom.intValue();
            offsetY = cropRect.left.intValue() - mediaRect.left.intValue();
        } else if (rotation == 270) {
            offsetX = cropRect.bottom.intValue() - mediaRect.bottom.intValue();
            offsetY = cropRect.left.intValue() - mediaRect.left.intValue();
        } else if (rotation == 180) {
            offsetX = cropRect.left.intValue() - mediaRect.left.intValue();
            offsetY = cropRect.bottom.intValue() - mediaRect.bottom.intValue();
        }

        // The loop stops early on cancel, and a cancelled scan returns an empty array below.
        for (int i = 0; i < annotCount && !isCancelled(); i++) {
            PDAnnot pdAnnot = PDJNI.PDPageGetAnnot(pdfPage, i);
            if (PDJNI.PDAnnotGetSubtype(pdAnnot).toString().equals(noteType.toString())) {
                // hide the annotation in the rendered page
                PDJNI.PDAnnotSetFlags(pdAnnot, PDJNI.PDAnnotGetFlags(pdAnnot) | 2);
				
                IntHolder contentsLength = new IntHolder();
                IntHolder titleLength = new IntHolder();
				
                ASFixedRect lr = new ASFixedRect();
                ASFixedRectHolder lh = new ASFixedRectHolder(lr);
				
                // here we get the rect for the Annotation
                pdAnnot.getRect(lh);
                
                // Title and Contents are read only when the dictionary entry exists and has type
                // 5; otherwise they stay empty strings.
                CosObj cosObj = PDJNI.PDAnnotGetCosObj(pdAnnot);
                CosObj titleObj = PDJNI.CosDictGet(cosObj, ASAtom.fromString("Title"));
                String title = "";
                short cosObjType = PDJNI.CosObjGetType(titleObj);
                if (titleObj != null && cosObjType == 5) {
                    title = PDJNI.CosCopyStringValue(titleObj, titleLength);
                }

                CosObj contentsObj = PDJNI.CosDictGet(cosObj, ASAtom.fromString("Contents"));
                String contents = "";
                short contentsType = PDJNI.CosObjGetType(contentsObj);
                if (contentsObj != null && contentsType == 5) {
                    contents = PDJNI.CosCopyStringValue(contentsObj, contentsLength);
                }
                if (annotations == null) {
                    annotations = new AnnotationList("jiPDfDecoder:annotList");
                }

                ASFixedRect annotRect = lh.getValue();
                // The note's width and height, both in bitmap pixels.
                int width = (int)((annotRect.right.intValue() - annotRect.left.intValue()) * scale);
                // Width and height are the annotation rectangle scaled to pixels and truncated.
                int height = (int)((annotRect.top.intValue() - annotRect.bottom.intValue()) * scale);

                int cornerX;
                int cornerY;
                // cornerX and cornerY are the note's x and y in the turned bitmap. At 0 degrees y is
                // measured down from the crop top: a crop box 792 high at 144 dpi with a note at
                // left 100 and top 700 gives x 200 and y 184.
                switch (rotation) {
                case 90:
                    cornerX = (int)((annotRect.top.intValue() - offsetX) / 72.0 * resolution);
                    cornerY = (int)((annotRect.left.intValue() - offsetY) / 72.0 * resolution);
                    break;
                // At 180 degrees x runs from the crop box's right side: w0 612, left 100 and
                // offset 0 at 72 dpi give x 512.
                case 180:
                    cornerX = (int)((w0 - annotRect.left.intValue() + offsetX) / 72.0 * resolution);
                    cornerY = (int)((annotRect.top.intValue() - offsetY) / 72.0 * resolution);
                    break;

                case 270:
                    // At 270 degrees both coordinates are measured from the far edges, h0 for x
                    // and w0 for y.
                    cornerX = (int)((h0 - annotRect.top.intValue() + offsetX) / 72.0 * resolution);
                    cornerY = (int)((w0 - annotRect.left.intValue() + offsetY) / 72.0 * resolution);
                    break;

                default:
                    cornerX = (int)((annotRect.left.intValue() - offsetX) / 72.0 * resolution);
                    cornerY = (int)((h0 - annotRect.top.intValue() + offsetY) / 72.0 * resolution);
                    break;
                }

                // A note wider than A1 pixels has its width shrunk to A0, and a note taller than
                // A1 has its height shrunk to A0, both at the current resolution.
                if (width > A1) {
                    width = (int)A0;
                }
                if (height > A1) {
                    height = (int)A0;
                }

                // The list keeps centres: a corner x of 200 with width 40 gives 220.
                int centreX = cornerX + width / 2;
                int centreY = cornerY + height / 2;

                annotations.add(new AnnotRect(centreX, centreY, width, height, title, contents));
            }
        }

        AnnotRect[] list;
        // An empty array is returned when no note was found or the scan was cancelled.
        if (annotations != null && !isCancelled()) {
            int listSize = annotations.size();

            list = new AnnotRect[listSize];
            for (int i = 0; i < listSize; i++) {
                list[i] = (AnnotRect)annotations.get(i);
            }
        } else {
            list = new AnnotRect[0];
        }
        return list;
    }
	

    /**
     * Returns null for a null quad corner, which makes quadToRect return null for that quad.
     */
    private Point toPoint(ASFixedPoint fixedPoint) {
        Point result = null;
        if(fixedPoint != null) {
            result = new Point(fixedPoint.h.intValue(), fixedPoint.v.intValue());
        }
        return result;
    }
    
    
    /**
     * Processes the annotation list of the page given by the page header.
     */
    public Annotation getAnnotationList(String source,
                                        PageBitmap pageHeader,
                                        DocumentModel params, int thread_number)
        throws Exception {
        // Delegates to loadAnnotations, where the thread number becomes the annotations' page
        // number.
        return loadAnnotations(source, pageHeader, params,  thread_number);
    }

    
    // rotation about the origin; returns (0,0) for 0 degrees
    private Point rotatePoint(Point original, int degrees) {
    	Point result = new Point();
    	if(degrees != 0) {
	    	// Converts degrees to radians for Math.cos and Math.sin; the products are truncated to
	    	// int.
	    	double rads = degrees * 0.017453292519943295;
	    	result.x = (int)(Math.cos(rads) * original.x - Math.sin(rads) * original.y);
	    	result.y = (int)(Math.sin(rads) * original.x + Math.cos(rads) * original.y);
    	}    	
    	return result;
    }
    
    
    /**
     * Maps a quad point returned by PDFL to the page coordinate system,
     * taking the page rotation and crop box into account.
     */
    private Point mapPointToPage(com.peldevo.dli.PDPage page,
    							 Point original) throws PDFLException {
    	
    	// Moves a quad corner from page space into crop-box space. For 90, 180 and 270 it first
    	// undoes the page rotation with rotatePoint. Rotation 0 only subtracts the crop origin, so
    	// (100, 200) with a crop origin of (36, 36) gives (64, 164). Any other rotation returns
    	// the point unchanged, and the point passed in may be changed in place.
    	ASFixedRectHolder holder = new ASFixedRectHolder();
    	page.getCropBox(holder);
        ASFixedRect cropBox = holder.getValue();        
        ASFixedRectHolder mediaHolder = new ASFixedRectHolder();
        page.getMediaBox(mediaHolder);
        mediaHolder.getValue();
        
        int cropLeft = 0, cropRight = 0, cropTop = 0, cropBottom = 0;

        int rotation = page.getRotate();
        if(rotation == 0) {
      		cropLeft = cropBox.left.intValue();
          	cropBottom = cropBox.bottom.intValue();
       		cropRight = cropBox.right.intValue() - cropBox.left.intValue();
         	cropTop = cropBox.top.intValue() - cropBox.bottom.intValue();
         		
			original.x -= cropLeft;
			original.y -= cropBottom;
        } else if(rotation == 90) {
        	// Rotation 90 turns the point by -90 degrees, then shifts x by the crop bottom and y
        	// by the crop width plus the crop's left edge.
        	original = rotatePoint(original, -90);
      		cropLeft = cropBox.left.intValue();
          	cropBottom = cropBox.bottom.intValue();
       		cropRight = cropBox.right.intValue() - cropBox.left.intValue();
         	cropTop = cropBox.top.intValue() - cropBox.bottom.intValue();
         		
  			original.x -= cropBottom;
  			original.y = cropRight + original.y + cropLeft;
        } else if(rotation == 270) {
        	// Rotation 270 turns the point by 90 degrees, then shifts x by the crop height plus
        	// its bottom and y by the crop left.
        	original = rotatePoint(original, 90);
       		cropLeft = cropBox.left.intValue();
            cropBottom = cropBox.bottom.intValue();
       		cropRight = cropBox.right.intValue() - cropBox.left.intValue();
         		
  			original.x = cropBox.top.intValue() - cropBox.bottom.intValue() + original.x + cropBottom;
			original.y -= cropLeft;
        } else if(rotation == 180) {
        	// Rotation 180 turns the point by 180 degrees, then shifts both coordinates by the
        	// crop size plus the crop origin.
        	original = rotatePoint(original, 180);
      		cropLeft = cropBox.left.intValue();
          	cropBottom = cropBox.bottom.intValue();
       		cropRight = cropBox.right.intValue() - cropBox.left.intValue();
         	cropTop = cropBox.top.intValue() - cropBox.bottom.intValue();
         		
  			original.x = cropRight + original.x + cropLeft;
			original.y = cropTop + original.y + cropBottom;
        }
        
    	return original;
    }
    
    
    /**
     * Attempts to merge the given rotated rectangle into rect by extending it.
     *
     * @param rect			rectangle to extend
     * @param aRect			RotatedRect instance to be merged
     * @param intra			true if rect and aRect belong to the same word
     * @return true if the rectangles were combined
     */
    public boolean extendRectangle(Rectangle rect, RotatedRect aRect, boolean intra) {

    	// Merges a word quad into the running rectangle, whose width and height fields hold its
    	// right and bottom edges, as searchDocument builds it. At angle 0, with current (10, 100,
    	// 40, 112) and a quad at x 45, y 100, width 20, height 12, the non-hard alignment holds
    	// and width becomes 65, stretching the rectangle rightward.
    	boolean success = false;
    	if (rect != null && aRect != null) {
	    	int angle = aRect.getRotation();
	        // Angles other than 90 and 270 go to the horizontal test, where only 0 and 180 can
	        // merge.
	        if (angle != 270 && angle != 90) {
	            // Horizontals
	        	if ((angle == 0 || angle == 180) && isHorizontallyAligned(rect, aRect, intra)) {
	        		if (angle == 0) {
	            		rect.width = aRect.x + aRect.width;
	        			success = true;
	        		} else if (angle == 180) {
	        			rect.x = aRect.x;
	        			success = true;
	        		}
	        	}
	        } else if (isVerticallyAligned(rect, aRect, intra)) {
	            // Verticals
	        	if (angle == 270) {
	        		rect.height = aRect.y + aRect.height;
	        		success = true;
	        	} else if (angle == 90) {
	        		rect.y = aRect.y;
	        		success = true;
	        	}
	        }
    	}
    	
    	return success;
    }

    
    /**
     * hard is true for later quads of the same word and allows a loose match: rect.y 100 against a
     * quad y of 104 and height 12 is aligned, since 4 < 6. Otherwise the top and bottom edges must
     * match exactly, with rect.height holding the bottom edge.
     */
    protected boolean isHorizontallyAligned(Rectangle rect, RotatedRect aRect, boolean hard) {
    	if (hard) {
    		return Math.abs(rect.y - aRect.y) < aRect.height/2;
    	} else {
    		return rect.y == aRect.y && rect.height == aRect.y + aRect.height;
    	}
    }
    
    
    /**
     * Vertical counterpart of isHorizontallyAligned: either a loose x match within half the quad
     * width, or exact left and right edges with rect.width holding the right edge.
     */
    protected boolean isVerticallyAligned(Rectangle rect, RotatedRect aRect, boolean hard) {
    	if (hard) {
    		return Math.abs(rect.x - aRect.x) < aRect.width/2;
    	} else {
    		return rect.x == aRect.x && rect.width == aRect.x + aRect.width;
    	}
    }

    
    /**
     * Converts a quad returned by PDFL into a RotatedRect on the page.
     *
     * @param quad     the quad extracted from PDFL
     * @param page     the page the quad belongs to
     * @return the rectangle with its text rotation, or null
     * @throws PDFLException 
     */
    private RotatedRect quadToRect(ASFixedQuad quad, com.peldevo.dli.PDPage page) throws PDFLException {
    	
		// Converts a word quad to a bounding rectangle in crop-box space and infers the text
		// direction from its corners. Returns null if any corner is null.
		Point tl = toPoint(quad.tl);
		Point tr = toPoint(quad.tr);
		Point bl = toPoint(quad.bl);    		
		Point br = toPoint(quad.br);
    	if(tl != null && tr != null && bl != null && br != null ) {    		
    		Point newTl = mapPointToPage(page, tl);
    		Point newTr = mapPointToPage(page, tr);    		
    		Point newBl = mapPointToPage(page, bl);
    		Point newBr = mapPointToPage(page, br);
    		if(newTl != null && newTr != null && newBl != null && newBr != null ) {
	    		// get the bounding box
	    		Rectangle bounds = new Polygon(new int[] { newTl.x, newTr.x, newBl.x, newBr.x },
	    						   new int[] { newTl.y, newTr.y, newBl.y, newBr.y }, 4).getBounds();
	    		
				page.getRotate();
	    		int rotation = 0;
				// When top-left and top-right share x, the text is vertical: 270 if bottom-left's
				// y is smaller than bottom-right's, 90 if larger. When they share y and top-left's
				// y is smaller than bottom-left's, the direction is 180. Every other quad counts
				// as 0.
				if( newTl.x == newTr.x && newBl.y < newBr.y ) {
					rotation = 270;
				} else if( newTl.x == newTr.x && newBl.y > newBr.y ) {
					rotation = 90;
				} else if( newTl.y == newTr.y && newTl.y < newBl.y ) {
					rotation = 180;
				}
	    		
	    		return new RotatedRect(bounds, rotation);
    		}
    	}
    	
    	return null;
    }


    
    // splits a line into words, keeping joined numbers such as "1,000.5" together
    private final List splitWords (String line, String nonSplit, String split,
                                   String preJ, String postJ, String langID) {
        // Splits a line at line-break boundaries for the locale, then splits each segment further.
        // A split character ends a word; punctuation stays on the word before it, and an ordinary
        // character after punctuation starts a new word, so a segment "a-b" gives "a-" and "b".
        // Every word is trimmed, and empty words are dropped.
        List wordList = new ArrayList();

        BreakIterator boundary = BreakIterator.getLineInstance(BoolParser.getLocale(langID));

        boundary.setText(line);

        int start = boundary.first();
        int end = start;

        while (end != BreakIterator.DONE) {

            end = boundary.next();
            if (end != BreakIterator.DONE) {
                // When a line starts with ',' or '.' and its first segment is one character long,
                // that boundary is skipped so the mark joins what follows.
                if (end == 1 && postJ.indexOf(line.charAt(0)) != -1 && line.length() > 1) {
                    end = boundary.next();
                }

                // Boundaries that fall just before a punctuation character are skipped, so the
                // segment grows until a boundary before an ordinary character or the line's end.
                while (end < line.length() && nonSplit.indexOf(line.charAt(end)) != -1) {
                    end = boundary.next();
                }
                String ww = null;
                StringBuffer word = new StringBuffer();
                char[] chars = line.substring(start, end).toCharArray();

                boolean storeWord = false;
                boolean inWord = false;
                for (int ii = 0; ii < chars.length; ii++) {

                    // zw is true for a first character in postJ, or for a character that follows
                    // one in preJ. A comma or point under zw is appended without ending the word.
                    // Tracing "1,000.5 " gives "1,000.5", because each ',' and '.' follows a
                    // digit.
                    boolean zw;
                    if (ii == 0) {
                        zw = postJ.indexOf(chars[ii]) != -1;
                    } else {
                        zw = preJ.indexOf(chars[ii - 1]) != -1;
                    }

                    if (zw && postJ.indexOf(chars[ii]) != -1) {
                        word.append(chars[ii]);
                    } else if (nonSplit.indexOf(chars[ii]) != -1) {
                        // Punctuation sets inWord, so the next ordinary character first stores the
                        // word built so far.
                        inWord = true;
                        word.append(chars[ii]);
                    } else if (split.indexOf(chars[ii]) != -1) {
                        // A split character stores the word so far and starts an empty one; an
                        // empty stored word is skipped.
                        inWord = true;
                        storeWord = true;
                        ww = word.toString().trim();
                        word = new StringBuffer();
                    } else {
                        if (inWord) {
                            storeWord = true;
                            ww = word.toString().trim();
                            word = new StringBuffer();
                            inWord = false;
                        }
                        word.append(chars[ii]);
                    }
					
                    if (storeWord) {
                        if (ww.length() > 0) {
                            wordList.add(ww);
                            storeWord = false;
                        }
                        ww = null;
                    }
                }
                // Whatever remains at the segment's end becomes the last word, trimmed, unless it
                // is empty.
                if (word.length() > 0) {
                    String wordAdd = word.toString().trim();
                    if (wordAdd.length() > 0) {
                        wordList.add(wordAdd);
                    }
                }
				
                start = end;

            }
        }
        return wordList;
    }



    //build a collection of words that make up the search string
    private List splitSearchTerms(String source, boolean caseSensitive) throws PDFLException {
        // Lower-cases the term with the default locale unless the search is case sensitive;
        // searchDocument lower-cases page words the same way.
        if (!caseSensitive) {
            source = source.toLowerCase();
        }
        List collection;

        // With LIBRARY_WORD_SPLIT the open document splits the term, which needs pdfDoc to be
        // open, and the result is cut at single spaces. Otherwise splitWords does the split.
        if (FlagUtils.isEnabled(DocumentFlags.LIBRARY_WORD_SPLIT, this.filePath)) {
            collection = new ArrayList();
            String words = pdfDoc.getWordSplitString(source);

            StringTokenizer pp = new StringTokenizer(words, " ");
            while (pp.hasMoreTokens()) {
                collection.add(pp.nextToken());
            }
        } else {
            // Passes punctuation as nonSplit, ' ' as split, the digits with ',' and '.' as preJ,
            // and ',' and '.' as postJ. The file path is given as the locale source.
            collection = splitWords(source, punctuationString, " ",
				",.1234567890", wordJoinString, filePath);
        }
        return collection;
    }

    // note recorder is optional, call with null if not required
    public void searchDocument(SearchRequest request, SearchCallbacks recorder,
                               PageBitmap header, String source, int callingThreadNo )
        throws Exception {

        if (request == null) {
            return;
        }

        boolean logIt = jiLogManager.isTrace(30);

        // Make sure the library is initialised
        if (pdfDoc == null) {

            // Without a document, the parameters registered for the source must be a DocumentModel
            // to open one; otherwise nothing is searched.
            Object parameters = BoolParser.getParameters(source);
            if (parameters instanceof DocumentModel) {

                DocumentModel docParameters = (DocumentModel) parameters;
                initLibrary(this, docParameters);

                pdfDoc = openDocument(docParameters, source, header.fileName);

                if (pdfDoc == null) {
                    log("Potential problem with PDF, open failed#s2.");
                }
            } else {
                log("Potential problem with PDF, open failed#s1.");
            }
        }

        if (pdfDoc == null) {
            return;
        }

        List items = new ArrayList();

        // Each alternative term becomes its own word list, and every page is searched for each one
        // in turn.
        if (request.hasAlternatives()) {
            // multiple terms (alternatives)
            String[] sterms = request.getTerms();
            if (sterms != null) {
                for (int i = 0; i < sterms.length; i++) {
                    items.add(splitSearchTerms(sterms[i], request.isCaseSensitive()));
                }
            }
        } else {
            items.add(splitSearchTerms(request.getTerm(), request.isCaseSensitive()));
        }

        PDWordFinder finder;

        // UNICODE_WORD_FINDER chooses the finder here, and getWordText reads the same flag when it
        // takes a word's text.
        if (FlagUtils.isEnabled(DocumentFlags.UNICODE_WORD_FINDER, source)) {
            finder = pdfDoc.createWordFinder(null, null, null, (short)0, (short)0, null);
        } else {
            finder = pdfDoc.createWordFinderEx();
        }

        // number of words shown after a match
        final int additionalWordNo = 4;

        boolean cancelled = false;

        if (finder != null) {

            com.peldevo.dli.PDPage page = null;
            try {
                long lastNotify = System.currentTimeMillis();

                // make sure the first match is reported
                boolean firstTime = true;
                // By default every page is searched. A header with a page range limits the search
                // to its actual page, and a calling thread number other than -1 limits it to that
                // one-based page.
                int stgPageNo = 0;

                int endPageNo = pdfDoc.getNumPages();

                if (header.pageRangeSet) {
                    stgPageNo = header.actualPage - 1;
                    endPageNo = header.actualPage;
                } else if (callingThreadNo != -1) {
                    stgPageNo = callingThreadNo - 1;
                    endPageNo = callingThreadNo;
                }

                // Words read from the finder are cached here together with their text. Matching
                // and failure handling keep element i pointing to the page word at attemptStart +
                // i, so an attempt can reuse words already read.
                Vector wordList = new Vector();
                Vector spaceStrs = new Vector();
                // Pages are searched until the range ends, the document closes or the recorder
                // cancels.
                for (int pageIndex = stgPageNo; pageIndex < endPageNo && !BoolParser.isDocumentClosed(source) && !cancelled; pageIndex++) {

                    boolean pageHasMatch = false;

                    // The previous page object is released before moving on. The next page is
                    // acquired only when it has words to compare.
                    if (page != null) {
                        page.release();
                        page = null;
                    }

                    // Reported page numbers are one-based, or the calling thread's page.
                    int entireSearchPageNo = pageIndex + 1; // the page no with respect to the entire document
                    if (callingThreadNo != -1) {
                        entireSearchPageNo = callingThreadNo;
                    }

                    try {
                        PDWordHolder wordHolder = new PDWordHolder();
                        IntHolder wordNumRef = new IntHolder();
                        // The word list must be acquired before getNthWord is used, and the
                        // finally block releases it for each page. wordNumRef receives the page's
                        // word count.
                        finder.acquireWordList(pageIndex, wordHolder, null, null, wordNumRef);

                        // The update clause reads the cancel state again after each term.
                        for (Iterator termIt = items.iterator(); termIt.hasNext() && !BoolParser.isDocumentClosed(source) && !cancelled; cancelled = recorder.isCancelled(request)) {

                            List words = (List)termIt.next();
                            final int wordCount = words.size();
                            int wordTotal = wordNumRef.value;

                            cancelled = recorder.isCancelled(request);

                            int stgWordNo = 0;

                            // This loop has no increment. A match leaves stgWordNo just after the
                            // matched words, a failed attempt moves it to attemptStart + 1, and
                            // the cancel state is read again after each attempt.
                            for (; stgWordNo < wordTotal && !BoolParser.isDocumentClosed(source) && !cancelled; cancelled = recorder.isCancelled(request)) {

                                boolean matchFound = true;
                                if (page == null) {
                                    page = pdfDoc.acquirePage(pageIndex);
                                }

                                int wno = 0;
                                int attemptStart = stgWordNo;
                                // Compares term words with consecutive page words until one fails,
                                // the term is used up or the page runs out; each step advances
                                // both indexes.
                                while (wno < wordCount && matchFound && stgWordNo < wordTotal &&
                                       !BoolParser.isDocumentClosed(source) && !cancelled) {
                                    matchFound = false;

                                    String checkWord = null;

                                    // reuse words already read from the word finder
                                    if (wordList.size() > wno) {
                                        // A cached word's text is reused instead of asking the
                                        // finder again.
                                        checkWord = (String)spaceStrs.elementAt(wno);
                                    } else {
                                        // A new word is cached only when its text is not null; a
                                        // null text leaves matchFound false.
                                        PDWord word = finder.getNthWord(stgWordNo);
                                        String word0 = getWordText(word);

                                        try {
                                            if (word0 != null) {
                                                checkWord = new String(word0);
                                                wordList.addElement(word);
                                                spaceStrs.addElement(checkWord);
                                            }
                                        } catch (Throwable t1) {
                                            jiLogManager.handleException(source, t1);
                                        }
                                    }

                                    // Check the word against the supplied search word
                                    if (checkWord != null) {
                                        String ck;

                                        if (!request.isCaseSensitive()) {
                                            ck = checkWord.toLowerCase();
                                        } else {
                                            ck = checkWord;
                                        }
                                        if (ck != null) {
                                            // Unless whole words are required, the first term word
                                            // may be a suffix of the page word and the last one a
                                            // prefix, and a one-word term may match anywhere
                                            // inside.
                                            matchFound = matchesWord(ck, wno == 0,
                                                wno == wordCount - 1,
                                                ((String)words.get(wno)).trim(), request.isWholeWord());
                                        }
                                    }

                                    cancelled = recorder.isCancelled(request);
                                    wno++;
                                    stgWordNo++;
                                }

                                // Fewer cached words than term words means the page ran out before
                                // the term did, which counts as no match.
                                if (matchFound && wordCount > wordList.size()) {
                                    matchFound = false;
                                }

                                if (matchFound && !BoolParser.isDocumentClosed(source) && !cancelled) {
                                    pageHasMatch = true;
                                    ASFixedQuadHolder bb = new ASFixedQuadHolder();

                                    Vector rectList = new Vector();
                                    StringBuffer sb = new StringBuffer();
                                    Rectangle currentRect = null;

                                    // collect the bounding boxes of the matched words
                                    for (int bbr = 0; bbr < wordCount && bbr < wordList.size(); bbr++) {
                                        // Each matched word's quads are mapped to page rectangles
                                        // and merged into runs where they line up, and the words'
                                        // texts are joined into the match text.
                                        PDWord p1 = (PDWord)wordList.elementAt(bbr);

                                        for (int qdc = 0; qdc < p1.getNumQuads(); qdc++) {
                                            if (p1.getNthQuad((short)qdc, bb)) {

                                                RotatedRect aRect = quadToRect(bb.value, page);
											
                                                if (aRect != null) {
                                                    if (logIt) {
                                                        log("search: page:" + pageIndex + " wordIdx:" + bbr +
                                                            " page rotate: " +
                                                            page.getRotate() +
                                                            " word rotate: " +
                                                            aRect.getRotation());
                                                    }
                                                    // New rectangles store the right and bottom edges in
                                                    // width and height, the form that extendRectangle
                                                    // and the alignment tests expect. A quad that cannot
                                                    // be merged starts a new rectangle.
                                                    if (currentRect == null) {
                                                        currentRect = new Rectangle(aRect.x, aRect.y,
                                                            aRect.x + aRect.width,
                                                            aRect.y + aRect.height);
                                                        rectList.addElement(currentRect);
                                                    } else if (!extendRectangle(currentRect, aRect, qdc > 0)) {
                                                        // the quad finished, start new rect with latest one
                                                        currentRect = new Rectangle(aRect.x, aRect.y,
                                                            aRect.x + aRect.width,
                                                            aRect.y + aRect.height);
                                                        rectList.addElement(currentRect);
                                                    }

                                                    // Only a word's first quad adds its text, with a
                                                    // single separating space.
                                                    if (qdc == 0) {
                                                        if (sb.length() > 0 && " ".indexOf(sb.charAt(sb.length() - 1)) == -1) {
                                                            sb.append(" ");
                                                        }
                                                        sb.append(spaceStrs.elementAt(bbr));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // The matched words leave the cache, so the context words read
                                    // next start at stgWordNo, the word after the match.
                                    for (int ii = 0; ii < wordCount && wordList.size() > 0; ii++) {
                                        wordList.removeElementAt(0);
                                        spaceStrs.removeElementAt(0);
                                    }
                                
                                    // add up to 4 following words as context
                                    for (int ii = 0;
                                         ii < additionalWordNo &&
                                         ii + stgWordNo < wordTotal;
                                         ii++) {

                                        // Up to four following words are read, cached and added to
                                        // the match text as context. Because they stay cached, the
                                        // next attempt, which starts at stgWordNo, reuses them.
                                        // Words already cached are not appended again.
                                        if (wordList.size() <= ii) {
                                            PDWord additionalWord = finder.getNthWord(ii + stgWordNo);
                                            String checkWordAdd = getWordText(additionalWord);									
                                            try {
                                                if (checkWordAdd != null) {
                                                    String trim = new String(checkWordAdd);
                                                    wordList.addElement(additionalWord);
                                                    spaceStrs.addElement(trim);
                                                    if (sb.length() > 0 && " ".indexOf(sb.charAt(sb.length() - 1)) == -1) {
                                                        sb.append(" ");
                                                    }
                                                    sb.append(trim);
                                                }
                                            } catch (Throwable t1) {
                                                jiLogManager.handleException(source, t1);
                                            }
                                        }
                                    }
                                    // Rectangles are reported in page points, hence the 72.
                                    recorder.addMatch(entireSearchPageNo, rectList, sb.toString(), request, 1, 72.0);

                                    // The recorder is asked to refresh on the first match, and
                                    // after that at most every 500 ms.
                                    if ((System.currentTimeMillis() - lastNotify > 500L) || firstTime) {
                                        firstTime = false;
                                        lastNotify = System.currentTimeMillis();
                                        recorder.notifyProgress(request);
                                    }
                                } else {
                                    // A failed attempt restarts one word later and drops the first
                                    // cached word to keep the cache positions aligned.
                                    stgWordNo = attemptStart + 1;
                                    if (wordList.size() > 0) {
                                        wordList.removeElementAt(0);
                                    }
                                    if (spaceStrs.size() > 0) {
                                        spaceStrs.removeElementAt(0);
                                    }
                                }
                            }
                        }

                    } catch (Throwable t1) {
                        // Errors on one page are reported, and the search moves on to the next
                        // page.
                        jiLogManager.handleException(source, t1);
                    } finally {
                        // Whatever happened, each page ends with a progress refresh, a percentage,
                        // a pageDone call and the word list release, each one guarded separately.
                        try {
                            firstTime = false;
                            lastNotify = System.currentTimeMillis();
                            recorder.notifyProgress(request);
                        } catch (Throwable t2) {}

                        double percentComplete = 0.0;

                        try {
                            // Progress is the share of pages done, at least 1. With 10 pages, page
                            // index 3 gives 30; a one-page search at index 0 gives 1.
                            percentComplete = Math.max(100.0 / endPageNo * pageIndex, 1.0);
                            recorder.setProgress(percentComplete, request);
                        } catch (Throwable t1) {}
					
                        try {
                            recorder.pageDone(request, percentComplete, entireSearchPageNo, pageHasMatch);
                        } catch (Throwable t1) {}
					
                        try {
                            finder.releaseWordList(pageIndex);
                        } catch (Throwable t1) {}
                    }
                }

            } finally {
                // After all pages, the last page and the finder are released, and searchDone
                // reports state 3 when cancelled and 1 otherwise.
                try {
                    if (page != null) {
                        page.release();
                    }
                } catch (Throwable t1) {
                    jiLogManager.handleException(source, t1);
                }

                try {
                    finder.destroy();
                } catch (Throwable t1) {}

                try {
                    int state = 1;
                    if (cancelled) {
                        state = 3;
                    }
                    recorder.searchDone(request, callingThreadNo, state);
                } catch (Throwable t1) {}
            }
        }
    }


    /**
     * Returns a word's text: the ASText script text when UNICODE_WORD_FINDER is set, and a plain
     * string otherwise. Errors are reported and may leave null. The ASText is destroyed in either
     * outcome.
     */
    private final String getWordText (PDWord word) {
        String retVal = null;
        if (FlagUtils.isEnabled(DocumentFlags.UNICODE_WORD_FINDER, filePath)) {
            ASTextHolder holder = new ASTextHolder();
            try {
                word.getASText(0, holder);
                retVal = holder.value.getScriptText(32);
            } catch (PDFLException e) {
                jiLogManager.handleException(filePath, e);
            } finally {
                if (holder != null && holder.value != null) {
                    try {
                        holder.value.destroy();
                    } catch (PDFLException e) {
                    }
                    holder.value = null;
                }
            }
        } else {
            StringHolder sh = new StringHolder();
            try {
                word.getString(sh);
            } catch (PDFLException e) {
                jiLogManager.handleException(filePath, e);
            }
            retVal = sh.value;
        }

        return retVal;
    }

    // compares a word of the page with a word of the search term
    private boolean matchesWord (String checkWord, boolean first, boolean last, String str,
                                 boolean wholeWord) {
        // A two-word term "quick fox" matches the page words "quick" and "foxes", since the last
        // term word only needs to be a prefix; "xquick" would also match as the first word. With
        // whole words every word must be equal. Term words from either splitter are never empty,
        // which the charAt on str relies on.
        boolean ok = false;

        String var = checkWord;

        // ignore a trailing space of the page word
        if (" ".indexOf(str.charAt(str.length() - 1)) == -1 &&
            " ".indexOf(var.charAt(var.length() - 1)) != -1) {
            var = var.substring(0, var.length() - 1);
        }

        if (first && last && !wholeWord) {
            if (var.indexOf(str) > -1) {
                ok = true;
            }
        } else if (first && !wholeWord) {
            if (str.length() < var.length()) {
                var = var.substring(var.length() - str.length());
            }
            if (var.equals(str)) {
                ok = true;
            }
        } else if (last && !wholeWord) {
            if (str.length() < var.length()) {
                var = var.substring(0, str.length());
            }
            if (var.equals(str)) {
                ok = true;
            }
        } else {
            if (var.equals(str)) {
                ok = true;
            }
        }
        return ok;
    }


    /**
     * Builds the annotation list for the header's page. It opens the document if needed, turns the
     * page's Text notes into read-only records scaled to the header's bitmap, and records the
     * document size. Exceptions are printed, and an empty or partial list is returned.
     */
    private Annotation loadAnnotations(String source,
                                       PageBitmap pageHeader,
                                       DocumentModel params, int thread_number) throws Exception {

        double lOldResolution = pageHeader.getResolution();
		
        int devImageWidth = pageHeader.getWidth();
        int devImageHeight = pageHeader.getHeight();
		
        Annotation newDevImage = new Annotation(source);

        try {
			if (jiLogManager.isTrace(30)) {
				log("Annotations waiting for PDF library DLL, thread " + Thread.currentThread() );
			}

            if (pdfDoc == null) {
                log("Potential problem with page " + thread_number +
                    ", we seem to have to open the PDF document before processing annotations");
                initLibrary(this, params);
                pdfDoc = openDocument(params, source, pageHeader.fileName);

                if (pdfDoc == null) {
                    log("Potential problem with page " + thread_number + ", open failed#6.");
                }
            }

            if (pdfDoc != null) {
                try {
                    // The page count call only probes the document; a library error is printed and
                    // processing continues.
                    PDJNI.PDDocGetNumPages(pdfDoc);
                } catch (PDFLException ple) {
                    ple.printStackTrace();
                }

                String ppage = null;

                int actualPageNo = pageHeader.actualPage;
                // The header's actual page becomes a zero-based index, and a null progress text is
                // passed.
                addAnnotations(newDevImage, pdfDoc, source, ppage,
                               actualPageNo - 1, thread_number,
                               devImageWidth, devImageHeight,
                               lOldResolution, pageHeader.showOverlays, pageHeader.getRotation(), params );
            }

            // The adapter's length is used when an adapter exists; otherwise the file named in the
            // header is measured.
            if (pageHeader != null && fsObject != null) {
                pageHeader.documentSize = fsObject.getFileLength();
            } else if (pageHeader != null && pageHeader.fileName != null) {
                pageHeader.documentSize = DataSource.length(pageHeader.fileName, source);
            }
            annotationsProcessed = true;

        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return newDevImage;
    }


    /**
     * Acquires the page, collects its Text notes at the header's resolution and adds one locked
     * AnnotationRecord per note. Any exception is printed and ends the method, and the page is
     * released either way.
     */
    private void addAnnotations(Annotation newAnnotationList,
                                PDDoc pdfDocument,
                                String filePath,
                                String what,
                                int filePageNumber,
                                int overlayPageNo,
                                int devImageWidth,
                                int devImageHeight,
                                double lOldResolution,
                                boolean showOverlays,
                                int rotate,
                                DocumentModel param ) throws Exception {
	
        com.peldevo.dli.PDPage pdfPage = null;
        try {
            pdfPage = pdfDocument.acquirePage(filePageNumber);
            AnnotRect[] annotRects = collectAnnotations(pdfPage, filePageNumber, pdfDocument, lOldResolution);
            
            // Progress events are sent only when there are notes and overlays are not shown.
            if (annotRects.length > 0 && !showOverlays) {
                if (eventListener != null) {
                    notifyProgress(eventListener, new ProgressEvent(this, 1, what));
                }
                if (eventListener != null && !showOverlays) {
                    notifyProgress(eventListener, new ProgressEvent(this, 9, what));
                }
            }
            for (int ii = 0; ii < annotRects.length; ii++) {
                Rectangle r3 = new Rectangle(annotRects[ii].x,
								annotRects[ii].y,
                                annotRects[ii].width,
                                annotRects[ii].height);

                // The note type comes from DEFAULT_NOTE_TYPE and the style from NOTE_STYLE; the
                // note's contents are passed in with its rectangle.
                AnnotationRecord annotRecord = (AnnotationRecord)AnnotationFactory.getInstance().create(param.getInt(DocumentFlags.DEFAULT_NOTE_TYPE),
                                                                                                       param,
                                                                                                       r3,
                                                                                                       false,
										                                                               annotRects[ii].contents,
                                                                                                       param.isSet(DocumentFlags.NOTE_STYLE));
                                                                                                           
                // Records cannot be modified. They are marked type 2, placed on overlayPageNo, and
                // scaled to the device image size and resolution with the header's rotation.
                annotRecord.setModifiable(false);
                annotRecord.setFinal(false);
                annotRecord.setType(2);
                annotRecord.setPage(overlayPageNo);
                annotRecord.scale(new Dimension(devImageWidth, devImageHeight), lOldResolution, lOldResolution, rotate);
                // Change, delete, move and print permissions are all turned off on the record's
                // security handle.
                SecureHandle handle = annotRecord.getSecurity();
                handle.setCanChange(false);
                handle.setCanDelete(false);
                handle.setCanMove(false);
                handle.setCanPrint(false);
                newAnnotationList.add(annotRecord, param);
            }

        } catch (Exception pdfle1) {
            // Any failure is printed and ends the method; records added before it stay in the
            // list.
            pdfle1.printStackTrace();
            return;
        } finally {
            if (pdfPage != null) {
                pdfPage.release();
            }
        }

    }


    /**
     * Called at the start of each header and each render, so a cancel from an earlier request does
     * not stop the next one.
     */
    public final void clearCancel() {
        cancelFlag.set(false);
    }


    public void clearPasswordFlags() {
        // Clears both password flags, whereas processHeader clears only passwordCancelled.
        this.passwordCancelled = false;
        this.wrongPassword = false;
    }

    public boolean isPasswordCancelled() {
        return this.passwordCancelled;
    }

    public boolean isWrongPassword() {
        return this.wrongPassword;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public final boolean isCancelled() {
        return cancelFlag.isSet();
    }
	

    // works out which page of the document to process
    private final int getPageCount(PDDoc pdfDoc, int reqPageNo, Object property,
                                   DocumentModel params) {

        // Works out the page to draw. It starts from the requested page, uses the page that
        // parsePageNumber takes from a page-list range, or page 1 when the range is not a list and
        // the document model has active pages. The result is capped at the page count, so a
        // request for 12 on a 10-page document gives 10. Errors keep the value reached so far.
        int status = reqPageNo;
        try {
            pageRangeSet = false;
            if (pdfDoc != null) {
                if (property != null) {
                    if (BoolParser.isPageList(property, filePath)) {
                        int rangePage = BoolParser.parsePageNumber(property, -1, filePath);
                        pageRangeSet = rangePage != -1;
                        if (pageRangeSet) {
                            status = rangePage;
                        }
                    } else {
                        try {
                            if (params.hasActivePages()) {
                                status = 1;
                                pageRangeSet = true;
                            }
                        } catch (Exception ex) {
                            // ignore
                        }
                    }
                }
                status = Math.min(status, PDJNI.PDDocGetNumPages(pdfDoc)); 
            }
        } catch (Exception ex) {
            // ignore
        }
        return status;
    }

    	
    public void fillDib(ConversionRequest request, String source1) throws Exception {
        // Rendering needs the header from decodeImage, whose size, resolution and actual page it
        // reads.
        renderDib(request, source1);
    }

    public Class classForName(String clazzName) {
        // JNI class names use slashes, so "java/lang/String" becomes "java.lang.String". A class
        // that cannot be found is printed and gives null.
        String className = clazzName.replace('/', '.');
        Class ret = null;
        try {
            ret = Class.forName(className);
        } catch (Exception mj) {
            mj.printStackTrace();
        }
        return ret;
    }
    

    /**
     * Version 7 gets fixed-point rectangles, and 8 and 9 get real-number ones unless
     * fixedPrecision is set. An unknown version gives null, which makes renderDib return without
     * drawing.
     */
    private final ASRectI createRect() {
        
        ASRectI myRect = null;
        
        switch (libraryVersion) {

        case 7:            
            myRect = new ASFixedRect();
            break;

        case 8:
        case 9:
            if (fixedPrecision) {
                myRect = new ASFixedRect();
            }
            else {
                myRect = new ASRealRect();
            }
            break;
            
        default:
            if (jiLogManager.isTrace(30)) {
                log("Unable to work out the library version" );
            }
            break;
        }
        
        return myRect;
    }
    
    
    /**
     * Same version choice as createRect, but for matrices.
     */
    private final ASMatrixI createMatrix() {
        
        ASMatrixI myMatrix = null;
        
        switch (libraryVersion) {

        case 7:
            myMatrix = new ASFixedMatrix();
            break;

        case 8:
        case 9:
            if (fixedPrecision) {
                myMatrix = new ASFixedMatrix();
            }
            else {
                myMatrix = new ASRealMatrix();
            }
            break;
            
        default:
            if (jiLogManager.isTrace(30)) {
                log("Unable to work out the library version" );
            }
            break;
        }
        
        return myMatrix;
    }
    
	
    private final void writeBytes(ConversionRequest request, byte[] inputBuffer, int length, int y, int rows) throws Exception {
        // Writes the band with its row bounds shifted by one: y 0 with 996 rows passes 1 and 997.
        request.writer.writeRows(inputBuffer, length, y + 1, y + rows + 1, bytesPerPixel, true, 0);
    }

    private int getChannelCount (int px) {
        return 4;
    }

    private String getColorSpace (int px) {
        if (bytesPerPixel == 4) {
            return rgbColorSpace;
        }
        return rgbColorSpace;
    }

    private void renderDib(ConversionRequest request, String source)
        throws Exception {
        
        long startTimeMilliseconds = 0L;
        if (traceResolution) {
            startTimeMilliseconds = System.currentTimeMillis();
        }
        
        boolean usePdfRenderFix = request.document.isSet(DocumentFlags.PDF_RENDER_FIX) && libraryVersion == 7;
        
        boolean progressive = request.isProgressive();
        
        try {
            
            if (jiLogManager.isTrace(30)) {
                log("fillDib waiting for PDF library DLL, thread " + Thread.currentThread());
            }

            if (pdfDoc == null) {
                log("Potential problem with page " + request.pageNumber +
                    ", we seem to have to open the PDF document before fill dib");

                initLibrary(this, request.document);

                pdfDoc = openDocument(request, source, request.header.fileName);
                if (pdfDoc == null) {
                    log("Potential problem with page " + request.pageNumber + ", open failed#7.");
                }
            }

            if (pdfDoc != null && request.header.pageNumber > 0) {
                clearCancel();

                String msg;
                if (request.header.pageNumber > 1) {
                    msg = getCheckMessage(source);
                } else {
                    msg = getLoadMessage(source);
                }

                pending = request.hiddenInstance && request.priority != 6;
                if (!pending && !request.largeFile) {
                    EnvironmentCheck.setStatusMessage(msg);
                }

                if (eventListener != null) {
                    notifyProgress(eventListener, new ProgressEvent(this, 1, msg));
                }

                double requiredResolution = request.header.getResolution();

                com.peldevo.dli.PDPage pdfPage = null;

                try {
                    pdfPage = pdfDoc.acquirePage(request.header.actualPage - 1);

                    int pdfLibFlags = 1;
                    if (request.printing) {
                        pdfLibFlags |= 0x40;
                    }
					
                    int progressTokenAddress = 0;
                    boolean createImageMask = false;

                    ensureCache(source);

                    String colorSpace;
                    int pixelBytes;
                    int bitsPerComp;
                    switch (bitsPerPixel) {
                    case 1:
                        createImageMask = true;
                        colorSpace = monoColorSpace;
                        request.writer.setChannels(1, false);
                        pixelBytes = 1;
                        bitsPerComp = 8;
                        break;

                    case 8:
                        colorSpace = grayColorSpace;
                        if (request.document.isSet(DocumentFlags.DIRECT_FILL)) {
                            createImageMask = false;
                        } else {
                            int maskLimit = request.document.getBufferSize(2, jiLogManager.isTrace(30) ? this : null, scratch.size());
                            if (request.header.getWidth() * request.header.getHeight() < maskLimit) {
                                createImageMask = true;
                            }
                        }
                        request.writer.setChannels(3, createImageMask);
                        bitsPerComp = 8;
                        pixelBytes = 1;
                        break;

                    default:
                        request.writer.setChannels(getChannelCount(24), false);
                        colorSpace = getColorSpace(24);
                        bitsPerComp = 8;
                        pixelBytes = bytesPerPixel;
                        break;
                    }

                    ASAtom colorSpaceName = ASAtom.fromString(colorSpace);

                    ASRectI docClip = createRect();
                    ASRectI docClip2 = createRect();
                    ASRectI alphaRect = null;
                    
                    if (docClip == null) {
                        return;
                    }
					                    
                    int bmpWidth = request.header.getWidth();
                    int bmpHeight = request.header.getHeight();
                    
                    docClip.setLeft(0);
                    docClip.setRight(request.header.getWidth());
                    docClip.setTop(request.header.getHeight());
                    docClip.setBottom(0);

                    docClip2.setLeft(0);
                    docClip2.setRight(request.header.getWidth());
                    docClip2.setTop(request.header.getHeight());
                    docClip2.setBottom(0);
                    
                    if (usePdfRenderFix) {
	                    alphaRect = createRect();
	                    alphaRect.setLeft(0);
	                    alphaRect.setRight(request.header.getWidth());
	                    alphaRect.setTop(1);
	                    alphaRect.setBottom(0);
                    }

                    ASFixedRect bandRect = null;
                    ASFixedRect alphaBandRect = null;
                    
                    double scaleFactor = requiredResolution / 72.0;

                    ASFixedMatrixHolder mat = new ASFixedMatrixHolder();
                    PDJNI.PDPageGetFlippedMatrix(pdfPage, mat);

                    ASMatrixI trans = createMatrix();

                    trans.setA(mat.getValue().a.floatValue() * scaleFactor);
                    trans.setD(mat.getValue().d.floatValue() * scaleFactor);
                    trans.setB(mat.getValue().b.floatValue() * scaleFactor);
                    trans.setC(mat.getValue().c.floatValue() * scaleFactor);
                    trans.setTY(mat.getValue().v.floatValue() * scaleFactor);
                    trans.setTX(mat.getValue().h.floatValue() * scaleFactor);
											
                    ProgressEvent progressEvent = new ProgressEvent(this, 4, "0");
					if (progressive && request.header.progressive) {
						progressEvent = new ProgressEvent(this, 23, "0");
					}

					EventSink recorder = request.eventSink;
                    FrameTarget target = new FrameTarget();

                    if (recorder != null) {
                        progressEvent.setValue("0");
                        notifyProgress(recorder, progressEvent);
                    }

					if (recorder != null && !pending && !request.largeFile && progressive) {
                        notifyProgress(recorder, new ProgressEvent(this, 13, ""));
					}
					
                    boolean directFill = request.document.isSet(DocumentFlags.DIRECT_FILL);
                    if (directFill && bitsPerPixel != 1 && (!directFill || PlatformUtil.isDirectRenderSupported())) {
                        // render directly to the output file
                        switch (bitsPerPixel) {
                        case 8:
                            request.writer.setPalette(getPalette(request.source, request.header), request.header);
                            request.writer.writeData(new byte[0], 0, 0, 0, true);
                            request.writer.flush();

                            pdfPage.drawContentsToFile(this,
                                                       pdfLibFlags,
                                                       trans,
                                                       scaleFactor,
                                                       progressTokenAddress,
                                                       colorSpaceName,
                                                       bitsPerComp,
                                                       pixelBytes,
                                                       docClip,
                                                       recorder, request.writer.getFileName(),
                                                       target,
                                                       null);
                            break;
									
                        case 24:
                            {
                                request.writer.writeHeader(new byte[0], 0, 1, 1, true);
                                request.writer.flush();
                                long timeToRender = 0L;

                                int numberOfIterations = 1;
                                for (int i = 0; i < numberOfIterations; i++) {
                                    long start = System.currentTimeMillis();
                                    pdfPage.drawContentsToFile(this,
                                                               pdfLibFlags,
                                                               trans,
                                                               scaleFactor,
                                                               progressTokenAddress,
                                                               colorSpaceName,
                                                               bitsPerComp,
                                                               pixelBytes,
                                                               docClip,
                                                               recorder,
                                                               request.writer.getFileName(),
                                                               target,
                                                               null);
                                    timeToRender += System.currentTimeMillis() - start;
                                }
                                break;
                            }

                        default:
                            break;
                        }
                    } else {

                        // render the page in horizontal bands into memory
                        try {
                            pdfPage.beginDrawPage(renderMode);

                            int len = pdfPage.drawContentsToMemory(pdfLibFlags,
                                                                   trans,
                                                                   null,
                                                                   0,
                                                                   colorSpaceName,
                                                                   bitsPerComp,
                                                                   pixelBytes,
                                                                   docClip,
                                                                   docClip2, (byte[])null,
                                                                   0,
                                                                   target, null) * 2;

                            if (len > 0 && !isCancelled()) {
                                int scanWidth = request.header.getWidth();
                                int height = request.header.getHeight();

                                //align the width to be a multiple of 4
                                int actualWidth = scanWidth + 3 & ~3;

                                int bpl = len / height;

                                int defaultBuffSize = request.document.getBufferSize(1, jiLogManager.isTrace(30) ? this : null, scratch.size());
                                if (bitsPerPixel != 1 && bitsPerPixel != 8) {
                                    if (bitsPerPixel == 24 && len < defaultBuffSize) {
                                        defaultBuffSize = len;
                                    }
                                } else {
                                    defaultBuffSize = Math.min(len, defaultBuffSize / 2);
                                }

                                int mod = defaultBuffSize / (actualWidth * pixelBytes);
                                int passBytes = bpl * mod;
                                int loops = (int)Math.ceil((float)height / mod);

                                if (jiLogManager.isTrace(30)) {
                                    log("number of passes: " + loops);
                                }
                                int y = 0;
                                double nextProgress = 100.0F / loops;
                                double progress = 0.0;

                                ASFixedRectHolder r3 = new ASFixedRectHolder();
                                pdfPage.getCropBox(r3);
                                ASFixedRect cropBox2 = r3.getValue();

                                ASFixedRectHolder r4 = new ASFixedRectHolder();
                                pdfPage.getMediaBox(r4);
                                ASFixedRect mediaBox2 = r4.getValue();

                                bandRect = new ASFixedRect();
                                if (usePdfRenderFix) {
                                	alphaBandRect = new ASFixedRect();
                                }

                                calculateProgress(cropBox2, mediaBox2, bmpWidth, bmpHeight, docClip, bandRect, pdfPage.getRotate());
                                if (usePdfRenderFix) {
                                	calculateProgress(cropBox2, mediaBox2, bmpWidth, 1, alphaRect, alphaBandRect, pdfPage.getRotate());
                                }

                                if (request.largeFile && libraryVersion == 7 && request.document.isSet(DocumentFlags.RESOLUTION_FIX)) {
                                	drawPage(mat, pdfPage, bitsPerComp, pixelBytes, colorSpaceName, pdfLibFlags,
                                				progressTokenAddress, request, docClip, docClip2, bandRect);
                            	}

                                int progressInterval = 100;
                                long lastNotify = System.currentTimeMillis();
                                long beforeWhile = System.currentTimeMillis();
                                long statusDelay = FlagUtils.getLong(DocumentFlags.PROGRESS_DELAY, source);
                                boolean statusShown = false;

                                switch (bitsPerPixel) {
                                case 1:
                                    {
                                        byte[] hold = new byte[actualWidth];
                                        boolean compressed = request.writer.isCompressed();
                                        boolean separations = request.writer.hasSeparations();
                                        int pass = 0;
                                        while (pass < loops && !isCancelled()) {
                                            if (!statusShown && recorder != null
                                                    && System.currentTimeMillis() - beforeWhile > statusDelay) {
                                                statusShown = true;
                                                if (recorder != null && !pending && !request.largeFile && !progressive) {
                                                    notifyProgress(recorder, new ProgressEvent(this, 9, msg));
                                                }
                                            }
                                            calculateBandClip(cropBox2, mediaBox2, bmpHeight, bmpWidth, pass, loops, docClip, bandRect, pdfPage.getRotate(), scaleFactor);
                                            synchronized (scratch) {
                                                scratch.ensure(passBytes);
                                                if (usePdfRenderFix && pass == 0) {
                                                    pdfPage.drawContentsToMemory(pdfLibFlags, trans, alphaBandRect, progressTokenAddress,
                                                            colorSpaceName, bitsPerComp, pixelBytes, alphaRect, docClip2,
                                                            scratch.buffer, passBytes, target, null);
                                                }
                                                pdfPage.drawContentsToMemory(pdfLibFlags, trans, bandRect, progressTokenAddress,
                                                        colorSpaceName, bitsPerComp, pixelBytes, docClip, docClip2,
                                                        scratch.buffer, passBytes, target, null);
                                                if (!isCancelled()) {
                                                    // invert the gray values
                                                    int length = scratch.buffer.length;
                                                    for (int bb = 0; bb < length; bb++) {
                                                        scratch.buffer[bb] = (byte)(255 - (scratch.buffer[bb] & 0xff));
                                                    }
                                                    int rows = docClip.getTopInt() - docClip.getBottomInt();
                                                    int sourceOffset = 0;
                                                    for (int jj = 0; jj < rows; jj++) {
                                                        // Rows are the padded width apart, as the library
                                                        // pads them; the copy length never runs past the
                                                        // end of the buffer.
                                                        System.arraycopy(scratch.buffer, sourceOffset, hold, 0,
                                                                         Math.min(actualWidth, scratch.buffer.length - sourceOffset));
                                                        sourceOffset += actualWidth;
                                                        short[] pixels2 = BoolParser.toPixels(hold, BoolParser.GRAY_8, getPalette(request.source, request.header));
                                                        if (compressed) {
                                                            if (separations) {
                                                                short[] masked = request.writer.applyMask(pixels2, pixels2.length, y);
                                                                int bytesL = masked.length;
                                                                int[] result = new int[bytesL];
                                                                for (int bit = 0; bit < bytesL; bit++) {
                                                                    result[bit] = masked[bit];
                                                                }
                                                                request.writer.writeLine(result, bytesL, y, false, true);
                                                            } else {
                                                                int bytesL = pixels2.length;
                                                                int[] result = new int[bytesL];
                                                                for (int bit = 0; bit < bytesL; bit++) {
                                                                    result[bit] = pixels2[bit];
                                                                }
                                                                request.writer.writeLine(result, bytesL, y, false, true);
                                                            }
                                                        } else {
                                                            request.writer.writeShorts(pixels2, pixels2.length);
                                                        }
                                                        y++;
                                                    }
                                                    if (y + mod > height) {
                                                        mod = height - y;
                                                    }
                                                    progress += nextProgress;
                                                    if (recorder != null && (loops < 100 || (int)progress % 5 == 0)) {
                                                        if (System.currentTimeMillis() - lastNotify > progressInterval
                                                                || progressive) {
                                                            progressEvent.setValue(String.valueOf((int)progress));
                                                            notifyProgress(recorder, progressEvent);
                                                        }
                                                        lastNotify = System.currentTimeMillis();
                                                    }
                                                }
                                                pass++;
                                            }
                                        }
                                        break;
                                    }
                                case 8:
                                    {
                                        byte[] maskBuffer = null;
                                        if (createImageMask) {
                                            maskBuffer = request.writer.getBuffer();
                                        }
                                        request.writer.setPalette(getPalette(request.source, request.header), request.header);
                                        int offset = 0;
                                        int pass = 0;
                                        while (pass < loops && !isCancelled()) {
                                            if (!statusShown && recorder != null
                                                    && System.currentTimeMillis() - beforeWhile > statusDelay) {
                                                statusShown = true;
                                                if (recorder != null && !pending && !request.largeFile && !progressive) {
                                                    notifyProgress(recorder, new ProgressEvent(this, 9, msg));
                                                }
                                            }
                                            synchronized (scratch) {
                                                scratch.ensure(passBytes);
                                                calculateBandClip(cropBox2, mediaBox2, bmpHeight, bmpWidth, pass, loops, docClip, bandRect, pdfPage.getRotate(), scaleFactor);
                                                if (usePdfRenderFix && pass == 0) {
                                                    pdfPage.drawContentsToMemory(pdfLibFlags, trans, alphaBandRect, progressTokenAddress,
                                                            colorSpaceName, bitsPerComp, pixelBytes, alphaRect, docClip2,
                                                            scratch.buffer, passBytes, target, null);
                                                }
                                                int drawn = pdfPage.drawContentsToMemory(pdfLibFlags, trans, bandRect,
                                                        progressTokenAddress, colorSpaceName, bitsPerComp, pixelBytes, docClip, docClip2,
                                                        scratch.buffer, passBytes, target, null);
                                                if (!isCancelled()) {
                                                    if (createImageMask) {
                                                        System.arraycopy(scratch.buffer, 0, maskBuffer, offset,
                                                                offset + drawn < maskBuffer.length
                                                                ? drawn : maskBuffer.length - offset);
                                                    } else {
                                                        request.writer.writeData(scratch.buffer, drawn, y, y, true);
                                                    }
                                                    offset += drawn;
                                                    progress += nextProgress;
                                                    if (recorder != null && (loops < 100 || (int)progress % 5 == 0)) {
                                                        if (System.currentTimeMillis() - lastNotify > progressInterval
                                                                || progressive) {
                                                            progressEvent.setValue(String.valueOf((int)progress));
                                                            notifyProgress(recorder, progressEvent);
                                                        }
                                                        lastNotify = System.currentTimeMillis();
                                                    }
                                                }
                                                pass++;
                                            }
                                        }
                                        break;
                                    }
                                default:
                                    {
                                        if (FlagUtils.isEnabled(DocumentFlags.FULL_COLOR_CACHE, source)) {
                                            request.writer.setFullColorCache(true);
                                        }
                                        long timeToRender = 0L;
                                        int numberOfIterations = 1;
                                        for (int it = 0; it < numberOfIterations; it++) {
                                            long iterationStart = System.currentTimeMillis();
                                            int pass = 0;
                                            while (pass < loops && !isCancelled()) {
                                                if (!statusShown && recorder != null
                                                        && System.currentTimeMillis() - beforeWhile > statusDelay) {
                                                    statusShown = true;
                                                    if (recorder != null && !pending && !request.largeFile && !progressive) {
                                                        notifyProgress(recorder, new ProgressEvent(this, 9, msg));
                                                    }
                                                }
                                                calculateBandClip(cropBox2, mediaBox2, bmpHeight, bmpWidth, pass, loops, docClip, bandRect, pdfPage.getRotate(), scaleFactor);
                                                synchronized (scratch) {
                                                    scratch.ensure(passBytes);
                                                    if (usePdfRenderFix && pass == 0) {
                                                        pdfPage.drawContentsToMemory(pdfLibFlags, trans, alphaBandRect, progressTokenAddress,
                                                                colorSpaceName, bitsPerComp, pixelBytes, alphaRect, docClip2,
                                                                scratch.buffer, passBytes, target, null);
                                                    }
                                                    int drawn = pdfPage.drawContentsToMemory(pdfLibFlags, trans,
                                                            bandRect, progressTokenAddress, colorSpaceName, bitsPerComp, pixelBytes, docClip, docClip2,
                                                            scratch.buffer, passBytes, null, null);
                                                    int rows = drawn / scanWidth / bytesPerPixel;
                                                    if (drawn > -1 && !isCancelled()) {
                                                        writeBytes(request, scratch.buffer, drawn, y, rows);
                                                        y += rows;
                                                        progress += nextProgress;
                                                        if (recorder != null && (loops < 100 || (int)progress % 5 == 0)) {
                                                            if (System.currentTimeMillis() - lastNotify > progressInterval
                                                                    || progressive) {
                                                                progressEvent.setValue(String.valueOf((int)progress));
                                                                notifyProgress(recorder, progressEvent);
                                                            }
                                                            lastNotify = System.currentTimeMillis();
                                                        }
                                                    }
                                                    pass++;
                                                }
                                            }
                                            timeToRender += System.currentTimeMillis() - iterationStart;
                                        }
                                        break;
                                    }
                                }
                            }
                            if (recorder != null) {
                                progressEvent.setValue("100");
                                notifyProgress(recorder, progressEvent);
                            }

                        } finally {
                            pdfPage.endDrawPage();
                        }

                    }

                    if (bandRect != null) {
                        bandRect.left = null;
                        bandRect.bottom = null;
                        bandRect.top = null;
                        bandRect.right = null;
                    }

                    if (docClip != null) {
                        docClip.releaseResources();
                    }

                } catch (Exception pdfe) {
                    pdfe.printStackTrace();
                    cancelFlag.set(true);
                } catch (Error pdfe) {
                    pdfe.printStackTrace();
                    cancelFlag.set(true);
                } finally {

                    if (pdfPage != null) {
                        pdfPage.release();
                    }
					
                    EnvironmentCheck.setStatusMessage(null);
                }

            }

            if (bitsPerPixel == 8 && !request.writer.isFlushed()) {
                request.writer.flush();
            } else if (bitsPerPixel == 24) {
                request.writer.flush();
            }
			
            if (request.header != null && fsObject != null) {
                request.header.documentSize = fsObject.getFileLength();
            } else if (request.header != null && request.filePath != null) {
                request.header.documentSize = DataSource.length(request.filePath, source);
            }
            if (jiLogManager.isTrace(30)) {
                log("fillDib finished, thread " + Thread.currentThread());
            }
        } finally {
            if (eventListener != null) {
                notifyProgress(eventListener, new ProgressEvent(this, 8, ""));
                
                if (!request.largeFile) {
     	        	notifyProgress(eventListener, new ProgressEvent(this, 13, ""));
                }
            }

        }
        dibFilled = true;
        
        if (traceResolution) {
            long timeUsed = System.currentTimeMillis() - startTimeMilliseconds;
            System.out.println("jiPdfDecoder.fillDibAction(): pdfRenderFix on: " + usePdfRenderFix
                    + "; time used = " + timeUsed + "ms.");
        }
    }

    // renders the whole page once at 72 dpi into the scratch buffer
    private void drawPage(ASFixedMatrixHolder holder, com.peldevo.dli.PDPage page, int bitsPerComp, int pixelBytes,
            ASAtom colorSpaceName, int pdfLibFlags, int progressToken, ConversionRequest request, ASRectI docClip,
            ASRectI docClip2, ASFixedRect bandRect) throws PDFLException {
        double scale = 1.0;
        ASMatrixI matrix = createMatrix();
        matrix.setA(holder.getValue().a.floatValue() * scale);
        matrix.setB(holder.getValue().b.floatValue() * scale);
        matrix.setD(holder.getValue().d.floatValue() * scale);
        matrix.setC(holder.getValue().c.floatValue() * scale);
        matrix.setTY(holder.getValue().v.floatValue() * scale);
        matrix.setTX(holder.getValue().h.floatValue() * scale);
        int size = page.drawContentsToMemory(pdfLibFlags, matrix, null, 0, colorSpaceName, bitsPerComp, pixelBytes,
                docClip, docClip2, (byte[]) null, 0, null, null);
        synchronized (scratch) {
            scratch.ensure(size);
            page.drawContentsToMemory(pdfLibFlags, matrix, bandRect, progressToken, colorSpaceName, bitsPerComp,
                    pixelBytes, docClip, docClip2, scratch.buffer, size, null, null);
        }
    }

    // sets the clip to the whole bitmap and copies the fixed edges of the crop box into the band rectangle
    private void calculateProgress(ASFixedRect cropBox, ASFixedRect mediaBox, int width, int height, ASRectI clip,
            ASFixedRect band, int rotation) {
        clip.setLeft(0);
        clip.setRight(width);
        clip.setTop(height);
        clip.setBottom(0);
        if (rotation == 90) {
            int bottom = cropBox.bottom.intValue() - mediaBox.bottom.intValue();
            band.top = new ASFixed(cropBox.top.intValue());
            band.bottom = new ASFixed(bottom);
        } else if (rotation == 270) {
            int bottom = cropBox.bottom.intValue() - mediaBox.bottom.intValue();
            band.top = new ASFixed(cropBox.top.intValue());
            band.bottom = new ASFixed(bottom);
        } else if (rotation == 180) {
            band.left = new ASFixed(cropBox.left.intValue());
            band.right = new ASFixed(cropBox.right.intValue());
        } else if (rotation == 0) {
            band.left = new ASFixed(cropBox.left.intValue());
            band.right = new ASFixed(cropBox.right.intValue());
        }
    }

    // sets the clip and the page band for one rendering pass
    private void calculateBandClip(ASFixedRect cropBox, ASFixedRect mediaBox, int height, int width, int pass,
            int passes, ASRectI clip, ASFixedRect band, int rotation, double scale) {
        int rowsPerPass = (int) Math.ceil((double) height / passes);
        clip.setBottom(rowsPerPass * pass);
        clip.setTop(rowsPerPass * (pass + 1));
        if (clip.getTopInt() > height) {
            clip.setTop(height);
        }
        double topScale = (double) height / clip.getTopInt();
        double bottomScale = (double) height / clip.getBottomInt();
        if (rotation == 90) {
            int extent = cropBox.right.intValue() - cropBox.left.intValue();
            double ceil = Math.ceil(extent * 1 / topScale);
            double floor = Math.floor(extent * 1 / bottomScale - 2.0);
            int limit = cropBox.right.intValue();
            band.right = new ASFixed(cropBox.left.intValue() + (int) ceil);
            band.left = new ASFixed(cropBox.left.intValue() + (int) floor);
            if (band.right.intValue() > limit) {
                band.right = new ASFixed(limit);
            }
        } else if (rotation == 270) {
            int extent = cropBox.right.intValue() - cropBox.left.intValue();
            double ceil = Math.ceil(extent * 1 / topScale);
            double floor = Math.floor(extent * 1 / bottomScale - 1.0);
            int limit = cropBox.left.intValue();
            band.bottom = new ASFixed(0);
            band.top = new ASFixed(cropBox.top.intValue());
            band.right = new ASFixed(cropBox.right.intValue() - (int) floor);
            band.left = new ASFixed(cropBox.right.intValue() - (int) ceil);
            if (band.left.intValue() < limit) {
                band.left = new ASFixed(limit);
            }
        } else if (rotation == 180) {
            int extent = cropBox.top.intValue() - cropBox.bottom.intValue();
            double floor = Math.floor(extent * 1 / bottomScale);
            double ceil = Math.ceil(extent * 1 / topScale);
            int limit = cropBox.top.intValue();
            band.top = new ASFixed(cropBox.bottom.intValue() + (int) ceil);
            band.bottom = new ASFixed(cropBox.bottom.intValue() + (int) floor);
            if (band.top.intValue() > limit) {
                band.top = new ASFixed(limit);
            }
        } else if (rotation == 0) {
            double extent = cropBox.top.intValue() - cropBox.bottom.intValue();
            double ceil = Math.ceil(extent - extent * 1.0 / bottomScale + 1.0);
            double floor = Math.floor(extent - extent * 1.0 / topScale);
            int limit = cropBox.bottom.intValue();
            band.top = new ASFixed(cropBox.bottom.intValue() + (int) ceil);
            band.bottom = new ASFixed(cropBox.bottom.intValue() + (int) floor);
            if (band.bottom.intValue() < limit) {
                band.bottom = new ASFixed(limit);
            }
        }
    }

    private static int[] buildGrayPalette() {
        int[] palette = new int[256];
        for (int i = 0; i < 256; i++) {
            palette[i] = 0xff000000 | i << 16 | i << 8 | i;
        }
        return palette;
    }

    private PDDoc openDocument(ConversionRequest request, String source, String path) throws Exception {
        return openDocument(request.document, source, path);
    }

    private PDDoc openDocument(DocumentModel params, String source, String path) throws Exception {
        PDDoc doc = null;
        try {
            if (jiLogManager.isTrace(30)) {
                log("Open DOC. Loading file system...");
                log("Open DOC. Creating path name...");
                log("Open DOC. Running test1...");
                log("Open DOC. Test1 result: " + PDJNI.ASGetDefaultFileSys());
                log("Open DOC. Running test2...");
                log("Open DOC. Test2 result: " + PDJNI.ASAtomFromString("Cstring"));
            }
            ASFileSys fileSys = PDJNI.ASFileGetFileSysByName(PDJNI.ASAtomFromString("jiFileFS"));
            ASAtom pathType;
            if (PlatformUtil.isPosix(source)) {
                pathType = PDJNI.ASAtomFromString("POSIXPath");
            } else {
                pathType = PDJNI.ASAtomFromString("Cstring");
            }
            ASPathName pathName = PDJNI.ASFileSysCreatePathName(fileSys, pathType, path, null);
            if (jiLogManager.isTrace(30)) {
                log("Open DOC. Created: " + pathName);
                log("Open DOC. Getting FileSystem...");
            }
            if (jiLogManager.isTrace(30)) {
                log("Open DOC. Got FileSystem: " + fileSys);
                log("Open DOC. Continuing with open...");
            }
            PasswordAuthHandler auth = new PasswordAuthHandler(source, params);
            doc = PDJNI.PDDocOpenExI(pathName, fileSys, auth, null, true);
            if (!auth.wasCalled()) {
                auth.readPermissions(doc);
            }
            auth.isExtractAllowed();
            auth.isEditAllowed();
            if (jiLogManager.isTrace(30)) {
                log("Open DOC. Opened OK.");
            }
            this.documentPath = path;
            if (doc == null) {
                log("Cannot open document (1).");
            }
            return doc;
        } catch (UnsatisfiedLinkError e1) {
            log("Cannot open document (2): " + e1);
            linkFailed = true;
            e1.printStackTrace();
            return null;
        } catch (PDFLException e1) {
            log("Cannot open document (3): " + e1);
            try {
                if (doc != null) {
                    try {
                        log("Trying to close failed doc (3)");
                        PDJNI.PDDocCloseI(doc);
                    } catch (Exception e2) {
                        log("Failed to close failed doc (3): " + e2);
                    }
                }
            } catch (Exception e2) {}
            log("" + e1);
            return null;
        }
    }

    public final void cancel() {
        cancelFlag.set(true);
    }

    public void dispose() {
        cancel();
        try {
            cache = null;
            logger = null;
            decoderInfo = null;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public void closeDocumentAndTerminate() {
        try {
            try {
                if (pdfDoc != null) {
                    PDJNI.PDDocCloseI(pdfDoc);
                }
                try {
                    if (fsObject != null) {
                        PDJNI.PDFLJNIASFileSysReleaseFSObjectI();
                        fsObject.release();
                        fsObject = null;
                    }
                } catch (RuntimeException e1) {}
                if (jiLogManager.isTrace(30)) {
                    log("Header terminating PDF library for thread " + Thread.currentThread());
                }
                if (isLibInitialized()) {
                    PDJNI.PDFLTermI();
                    if (jiLogManager.isTrace(30)) {
                        log("TERM Client count=" + PDJNI.getClientCount() + ", docCount=" + PDJNI.getDocCount()
                                + ", fileSys=" + PDJNI.getFileSysCount());
                    }
                    setLibInitialized(false);
                }
                pdfDoc = null;
            } catch (PDFLException e1) {
                e1.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public void closeDocument() {
        try {
            if (pdfDoc != null) {
                PDJNI.PDDocCloseI(pdfDoc);
                if (jiLogManager.isTrace(30)) {
                    log("Header closing PDF document for thread " + Thread.currentThread());
                }
            }
            pdfDoc = null;
        } catch (PDFLException e1) {
            e1.printStackTrace();
        }
    }

    public static final void releaseStaticResource() {
        scratch.release();
    }

    public boolean isTextSearchEnabled() {
        return FlagUtils.isEnabled(DocumentFlags.TEXT_SEARCH, filePath);
    }

    // true if the given file is a library already loaded in this process
    public boolean isFileInUse(String file) {
        boolean inUse = false;
        ModuleLookup lookup = null;
        if (ResourceDownloader.isVersionedRepository(filePath)) {
            if (lookup == null) {
                lookup = new ModuleLookup();
            }
            if (lookup.getModuleHandle(file, filePath, null) != 0L) {
                if (jiLogManager.isTrace(37)) {
                    log("Ignoring library file that is in use");
                }
                inUse = true;
            } else if (jiLogManager.isTrace(37)) {
                log("File does not seem to be a DLL loaded in this process");
            }
        } else if (jiLogManager.isTrace(37)) {
            log("Requested to check if file is already loaded in process but we are not running from a versioned rep dir");
        }
        return inUse;
    }

    public void setDecoderInfo(DecoderInfo decoderInfo) {
        this.decoderInfo = decoderInfo;
    }

    public void setLogger(jiLogger logger) {
        this.logger = logger;
    }

    public void log(String message) {
        if (logger != null) {
            logger.log(message);
        }
    }

    public void log(String message, Throwable throwable) {
        if (logger != null) {
            logger.log(message, throwable);
        }
    }

    public void setFontRecorder(FilterCallbacks fontRecorder) {
        this.fontRecorder = fontRecorder;
    }

    // asks for the open password of encrypted documents
    private class PasswordAuthHandler implements PDAuthProcEx {
        private String context;
        private boolean called = false;
        private boolean authorized = false;
        private boolean editAllowed = false;
        private boolean extractAllowed = false;
        private DocumentModel params;

        public PasswordAuthHandler(String context, DocumentModel params) {
            this.context = context;
            this.params = params;
            if (this.params == null) {
                this.params = BoolParser.getDocumentModel(context);
            }
        }

        public boolean wasCalled() {
            return called;
        }

        private boolean checkPassword(PDDoc doc, String password) throws PDFLException {
            if (doc.permRequest(1, 8, password) == 0) {
                return true;
            }
            return false;
        }

        public boolean authProc(PDDoc doc, Object data) throws PDFLException {
            called = true;
            jiPdfDecoder.this.passwordCancelled = false;
            boolean opened = checkPassword(doc, null);
            String password = null;
            if (!opened) {
                if (params.isSet(DocumentFlags.USE_STORED_PASSWORD)) {
                    String stored = params.getString("pdfOpenPassword");
                    if (stored != null && checkPassword(doc, stored)) {
                        authorized = true;
                        opened = true;
                    }
                }
                if (!opened && !jiPdfDecoder.this.passwordCancelled) {
                    MessageLookup.get(774, context);
                    boolean failed = false;
                    Conversation dialog = new ConversationControl(context);
                    String key = "pdfOpenPassword";
                    int attempt = 0;
                    while (attempt < 3 && !opened && !failed) {
                        if (jiLogManager.isTrace(30)) {
                            jiPdfDecoder.this.log("(" + (attempt + 1) + ") Prompting user to enter password...");
                        }
                        try {
                            if (attempt == 0) {
                                dialog.show("pdfOpenSecurity");
                            } else {
                                dialog.show("pdfOpenSecurityRetry");
                            }
                        } catch (ParentedException pe) {
                            GraphicUtils.showWarning(pe.getMessageWithParentId(context), null, context);
                            jiLogManager.handleException(context, pe);
                            failed = true;
                        } catch (Exception e1) {
                            GraphicUtils.showWarning(e1.getMessage(), null, context);
                            jiLogManager.handleException(context, e1);
                            failed = true;
                        }
                        if (!BoolParser.isServer()) {
                            if (!dialog.isCancelled() && dialog.hasValue(key)) {
                                String entered = dialog.getValue(key);
                                opened = checkPassword(doc, entered);
                                if (!opened) {
                                    jiPdfDecoder.this.wrongPassword = true;
                                    if (jiLogManager.isTrace(30)) {
                                        jiPdfDecoder.this.log("(" + (attempt + 1) + ") User entered incorrect password.");
                                    }
                                } else {
                                    jiPdfDecoder.this.wrongPassword = false;
                                    params.setString(key, entered, true);
                                    if (jiLogManager.isTrace(30)) {
                                        jiPdfDecoder.this.log("(" + (attempt + 1) + ") User entered password successfully.");
                                    }
                                    password = entered;
                                }
                            } else if (dialog.isCancelled()) {
                                failed = true;
                                jiPdfDecoder.this.passwordCancelled = true;
                                opened = true;
                                if (jiLogManager.isTrace(30)) {
                                    jiPdfDecoder.this.log("(" + (attempt + 1)
                                            + ") User cancelled open password input dialog. Document will not be opened.");
                                }
                            }
                            attempt++;
                            continue;
                        }
                        jiPdfDecoder.this.wrongPassword = false;
                        String entered = dialog.getValue(key);
                        if (checkPassword(doc, entered)) {
                            password = entered;
                        }
                        opened = true;
                        break;
                    }
                    if (dialog != null) {
                        dialog.dispose();
                    }
                }
                if (!opened) {
                    if (jiLogManager.isTrace(30)) {
                        jiPdfDecoder.this.log("Document will not be opened.");
                    }
                    if (jiPdfDecoder.this.wrongPassword) {
                        if (!BoolParser.isServer()) {
                            ConversationControl.showDialog(context, "pdfOpenSecurityFailed");
                        }
                        opened = true;
                    }
                }
            }
            authorized = opened && !jiPdfDecoder.this.wrongPassword;
            if (!jiPdfDecoder.this.passwordCancelled) {
                editAllowed = doc.permRequest(1, 5, password) == 0;
                extractAllowed = doc.permRequest(1, 10, password) == 0;
            }
            return opened;
        }

        public boolean isExtractAllowed() {
            return extractAllowed;
        }

        public boolean isEditAllowed() {
            return editAllowed;
        }

        public void readPermissions(PDDoc doc) throws PDFLException {
            editAllowed = doc.permRequest(1, 5, null) == 0;
            extractAllowed = doc.permRequest(1, 10, null) == 0;
        }
    }

    private class FrameTarget implements CancelProc {
        public FrameTarget() {}

        public final boolean cancel(Object data) {
            return jiPdfDecoder.this.isCancelled();
        }
    }

    private class AnnotRect {
        public int x;
        public int y;
        public int width;
        public int height;
        public String title;
        public String contents;

        public AnnotRect(int x, int y, int width, int height, String title, String contents) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.title = title;
            this.contents = contents;
        }
    }

    private class RotatedRect extends Rectangle {
        private int rotation = 0;

        public RotatedRect(Rectangle rectangle, int rotation) {
            super(rectangle);
            this.rotation = rotation;
        }

        public int getRotation() {
            return rotation;
        }
    }

    private class ViewerVersionInfo extends LibraryVerifier {
        private String decoderName;
        private boolean useSecure;

        private ViewerVersionInfo(String filePath, String decoderName, boolean licensed) {
            super(filePath);
            this.decoderName = decoderName;
            this.useSecure = licensed;
        }

        @Override
        public int getBuildVersion() {
            return PDJNI.ViewerVersion(useSecure, 3);
        }

        @Override
        public int getMajorVersion() {
            return PDJNI.ViewerVersion(useSecure, 1);
        }

        @Override
        public int getMinorVersion() {
            return PDJNI.ViewerVersion(useSecure, 2);
        }

        @Override
        public String getDescription() {
            String libName = jiPdfDecoder.this.getVersionedLibName();
            String description;
            if (libName != null) {
                description = decoderName + " (" + libName + ")";
            } else {
                description = "null";
            }
            return description;
        }

        @Override
        public boolean isTracing() {
            return jiLogManager.isTrace(30);
        }

        @Override
        public String getLibraryId() {
            return "garrarel.pdf.jiPDFv2";
        }

        @Override
        public String getViewerVersion() {
            return ContextUtil.getVersion();
        }
    }

    private static class SessionTag {}

    static class ScratchBuffer {
        byte[] buffer = null;

        private final int size() {
            synchronized (this) {
                if (buffer == null) {
                    return 0;
                }
                return buffer.length;
            }
        }

        // makes the buffer at least the given length, clearing it when reused
        private final void ensure(int length) {
            synchronized (this) {
                if (buffer == null) {
                    buffer = new byte[length];
                } else if (buffer.length < length) {
                    buffer = new byte[length];
                } else if (buffer != null) {
                    for (int i = 0; i < buffer.length; i++) {
                        buffer[i] = 0;
                    }
                }
            }
        }

        private final void release() {
            synchronized (this) {
                buffer = null;
            }
        }
    }

    private static class LoadState {
        boolean loaded = false;
        String tempFileName = null;
    }
}
