/*
 * Resolves font names requested by a document to TrueType file paths on disk, and loads fonts from
 * those paths. A static initializer detects the platform, picks the system font directory and a
 * default font, and reads a per-platform family table from the bundled fonts2.xml. The first
 * constructed instance logs the result and, when its context's flag asks for it, adds that
 * context's own fonts to the same static table. getFontPath and getExactFontPath strip style
 * suffixes and probe candidate file names through resolveFontFile. They then fall back through the
 * family's substitutes to the default font, and every substitution is reported to, or confirmed
 * by, the instance's FilterCallbacks; each lookup leaves its answer in the instance field
 * resultPath.
 */
package app.belbetia;

import com.sanatech.font.api.BelbeTia;
import com.sanatech.font.api.InvalidFontException;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.AttributedString;
import java.util.Collection;
import java.util.HashMap;

import ji.document.DocumentModel;
import ji.document.DocumentFlags;
import ji.filter.FilterCallbacks;
import app.font.FontLoader;
import ji.res.ResourceLocator;
import view.util.AbortFlag;
import view.util.BoolParser;
import view.util.EnvironmentCheck;
import view.util.FlagUtils;
import ji.v1event.EventSink;

import startji.logging.jiLogManager;

public class SystemBelbeTia implements BelbeTia {

	/**
	 * platform is 1, 2 or 3 for the Windows, Mac and Linux/AIX branches of initFontSystem, and
	 * stays -1 for any other os.name; platformName is the name of the child element read from each
	 * fonts2.xml entry.
	 */
	private static int platform = -1;
	private static String platformName;

	/**
	 * Both directories end with "/" so file names are appended directly; additionalFontDir stays
	 * null until a constructor runs with the additional-fonts flag, and from then on
	 * resolveFontFile checks it before fontDirectory.
	 */
	private static String fontDirectory;
	private static String additionalFontDir;
	private static String defaultFontFile;
	private static String defaultFontName;

	/**
	 * Keyed by lower-cased family name and shared by all instances; holds entries from fonts2.xml
	 * and from loadAdditionalFonts, and a later put for the same family replaces the earlier
	 * entry.
	 */
	private static HashMap fontEntries = new HashMap();

	/**
	 * Receives notify for direct hits and confirm for substitutions; a false confirm turns into
	 * InvalidFontException.
	 */
	private FilterCallbacks substitutionHandler;
	/**
	 * Set when fonts2.xml is not on the class path, in which case fontEntries is left empty.
	 */
	private static boolean fontInfoMissing;
	/**
	 * Guards the one-time logging and additional-font loading in the constructor: the first
	 * constructor to find it available clears it, so later instances skip that block.
	 */
	private static AbortFlag initLock = new AbortFlag(true, true);
	//context document
	private String contextName;
	/**
	 * Scratch result for this instance's lookups: each public lookup resets it, resolveFontFile
	 * and the unusable-font branch set it, and every later step tests it for null to learn whether
	 * an earlier step already succeeded.
	 */
	private String resultPath;
	private DocumentModel config;
	private EventSink eventSource;

	static {
	    // Failures are reported but not rethrown so the class still loads. Fields set before the
	    // failure keep their values; the rest stay at their defaults.
	    try {
	      initFontSystem();
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	  }


	  /**
	   * Because additionalFontDir and fontEntries are static, the context of the first instance
	   * decides which additional fonts every later instance sees.
	   */
	  public SystemBelbeTia(String context, FilterCallbacks callbacks, EventSink eventSource) {

	    contextName = context;
	    config = (DocumentModel) BoolParser.loadModel(context);
	    substitutionHandler = callbacks;
	    resultPath = null;
	    this.eventSource = eventSource;

	    synchronized(initLock)
	    { 
	      //done only once
	    	if(initLock.isAvailable())
	    	{
	    		initLock.setAvailable(false);
	        
	    		// defaultFontFile is null here only when the static initializer stopped before
	    		// assigning its Arial default, or when setDefaultFontFileName(null) was called;
	    		// the placeholder "default" is then used as a file name.
	    		if (defaultFontFile != null) {
	    			logDebug("Default font: " + defaultFontName + ", file: " + defaultFontFile);
	    		} else {
    				logMessage("No default font found");
    				defaultFontFile = "default";
    				defaultFontName = "Java default";
    			}

	    		if (fontInfoMissing) {
	    			logDebug("Cound not load font info file");
	    		} else {

	    			// Additional fonts are loaded only when the table was read, so a missing
	    			// fonts2.xml also turns them off.
	    			if (FlagUtils.isSet(DocumentFlags.FLAG_ADDITIONAL_FONTS, context)) {
	    				//obtain source location
	    				String defaultDir = ResourceLocator.getBaseDir(context);
	    				additionalFontDir = defaultDir + "/";
	    				logDebug("Additional font(s) directory: " + additionalFontDir);
	    				loadAdditionalFonts();
	    			}
	        
	    			logFontDefinitions();
	    		}
	    	} else {
	    		logDebug("Fonts already initialised");
	    	}
	    }
	  }


	/**
	 * Checks os.name prefixes; for example "Windows 10" lower-cased starts with "windows" and
	 * gives platform 1. It then finds that platform's font directory and default font, and fills
	 * fontEntries from fonts2.xml using the child element named after the platform.
	 */
	private static void initFontSystem() throws Exception {

		String aOsStr = System.getProperty("os.name").toLowerCase();

	    if (aOsStr.startsWith("windows") || aOsStr.startsWith("nt")) {
	      platform = 1;
	      platformName = "win";
	    } else if (aOsStr.startsWith("mac os x")) {
	      platform = 2;
	      platformName = "mac";
	    } else if (aOsStr.startsWith("linux") || aOsStr.startsWith("aix")) {
	      platform = 3;
	      platformName = "linux";
	    }

	    switch (platform) {
	      case 1:
	        fontDirectory = findWindowsFontDir() + "/";
	        // Windows and Mac prefer Arial Unicode when its file exists; Linux sets no preferred
	        // default here, so it always gets the Arial default below.
	        if (isExistingFile(fontDirectory + "arialuni.ttf")) {
	          defaultFontFile = "arialuni.ttf";
	          defaultFontName = "Arial Unicode";
	        }
	        break;

	      case 2:
	        fontDirectory = findMacFontDir() + "/";
	        if (isExistingFile(fontDirectory + "Arial Unicode.ttf")) {
	          defaultFontFile = "Arial Unicode.ttf";
	          defaultFontName = "Arial Unicode";
	        }
	        break;

	      case 3:
	        fontDirectory = findLinuxFontDir() + "/";

	        break;
	    }

	    // Set default font now ... if it was found, e.g. Arial Unicode.
	    if (defaultFontFile == null) {
	      // From here on both defaults are non-null whatever the platform, whether or not
	      // arial.ttf actually exists.
	      defaultFontFile = "arial.ttf";
	      defaultFontName = "Arial";
	    }

	    // Read font info
	    InputStream infoStream = SystemBelbeTia.class
	        .getResourceAsStream("fonts2.xml");

	    if (infoStream == null) {
	      fontInfoMissing = true;
	    } else {
	      // Each font element needs a name and a child for the current platform with normal, bold,
	      // italic, bold-italic and substitute texts; all values are lower-cased, so lookups must
	      // use lower-case keys and file names.
	      XmlNode xml = XmlNode.parse(infoStream);
	      XmlNode[] fonts = xml.getChildren(null, "font");

	      for (int i = 0; i < fonts.length; i++) {

	        FontEntry entry = new FontEntry();

	        entry.family = fonts[i].getText(null, "name", true).toLowerCase();

	        // Files per platform.
	        XmlNode child = fonts[i].getChild(null, platformName);
	        entry.normalFile = child.getText(null, "normal", true).toLowerCase();
	        entry.boldFile = child.getText(null, "bold", true).toLowerCase();
	        entry.italicFile = child.getText(null, "italic", true).toLowerCase();
	        entry.boldItalicFile = child.getText(null, "bold-italic", true)
	            .toLowerCase();

	        // Substite (fallback) font, if none of the above.
	        entry.substitute = child.getText(null, "substitute", true)
	            .toLowerCase();

	        fontEntries.put(entry.family, entry);
	      }
	    }
	}

	/**
	 * Registers the fonts listed for the context under their family names.
	 */
	  private void loadAdditionalFonts(){

			// FontLoader is initialised with this instance's event sink, model and context before
			// listing or loading files.
			FontLoader.initialize(eventSource, config, contextName, jiLogManager.isTrace(30) );

		  String[] names = FontLoader.listFontFiles(contextName);
	        if (names != null) {

	          // Remote documents load their fonts from the document's base directory, local ones
	          // from the environment's default directory.
	          String path = null;
	          if(BoolParser.isRemoteDoc(contextName))
	        	  path = ResourceLocator.getBaseDir(contextName);
	          else
	        	  path = EnvironmentCheck.getDefaultDir();

	          for (int i = 0; i < names.length; i++) {
	        	  // The key is the family name read from the font itself, not the file name, so a
	        	  // file whose family is "My Sans" is registered under "my sans"; only normalFile
	        	  // is set, so style lookups for it fall through to that file.
	        	  Font font = FontLoader.loadFont(path +  "/" + names[i], 0, 0, config, contextName, jiLogManager.isTrace(30));
	        		String name = font.getFamily().toLowerCase();

	        		FontEntry entry = new FontEntry();
	        		entry.family = name;
	        		entry.normalFile = names[i];

	        		fontEntries.put(entry.family, entry);
	          }
	        }
	  }

	// Path based font selection
	  public String getFontPath(String fontName, String aDatOptLoc) {
	    // Returns a path for the regular face only: style suffixes are stripped and discarded.
	    Font font = null;
	    resultPath = null;

	    // Ultimate fallback to default font.
	    if (fontName == null) {
	      // A null name goes straight to the default font, confirmed with the reason " not
	      // supplied".
	      resolveFontFile("name", defaultFontFile, defaultFontName, " not supplied");
	      return resultPath;
	    }

	    // Bold and italic string found at end of name
	    if (fontName.toLowerCase().endsWith("bold italic")) {
	      // The suffix is removed with the character before it: for "Arial Bold Italic",
	      // indexOf("bold italic") in the lower-cased name is 6, so substring(0, 5) leaves
	      // "Arial".
	      fontName = fontName.substring(0, fontName.toLowerCase().indexOf(
	          "bold italic") - 1);
	    }

	    if (fontName.toLowerCase().endsWith("bold")) {
	      fontName = fontName.substring(0, fontName.toLowerCase().indexOf(
	          "bold") - 1);
	    }

	    if (fontName.toLowerCase().endsWith("italic")) {
	      fontName = fontName.substring(0, fontName.toLowerCase().indexOf(
	          "italic") - 1);
	    }

		    // First tries the name as a file, so "Verdana" probes "verdana.ttf" in the additional
		    // directory, then in the system directory.
		    if (resultPath == null)
		      resolveFontFile(fontName, fontName.toLowerCase() + ".ttf", null, null);

	    // Font unknown, map unknown name to default font file and look-up in list
	    if ((resultPath == null)& (! fontEntries.containsKey(fontName.toLowerCase()))) {
	      // A family absent from the table uses the default font, confirmed with "is not defined";
	      // InvalidFontException propagates to the caller if the handler declines.
	      resolveFontFile(fontName, fontName.toLowerCase() + ".ttf", null, null);
	      if (resultPath == null)
	    	  resolveFontFile(fontName, defaultFontFile, defaultFontName, "is not defined");
	    }

	    // Font known, do a simple lookup to get regular font.
	    if (resultPath == null) {
	      // For a known family, the table's normal file is tried first.
	      FontEntry fontEntry = (FontEntry) fontEntries.get(fontName.toLowerCase());
	      if (fontEntry == null)
	        return resultPath;

	        if ((fontEntry.normalFile != null) && (0 < fontEntry.normalFile.length())) {
	       	  resolveFontFile(fontName, fontEntry.normalFile, null, null);
	        }

	        // Still non found, so do fallback get different font.
	        if (resultPath == null)
	           resolveFallback(fontName, fontEntry.substitute, "not found on file system");
	        else if (new File(resultPath).isDirectory())
	          resultPath = null;
	   }

	   return resultPath;
	  }

	  //find physical font
	  public String getExactFontPath(String fontName, boolean bold, boolean italic, String aDatOptLoc) throws InvalidFontException {
	    // Like getFontPath but keeps the style: suffixes found on the name turn bold and italic
	    // on, and candidate files carry a style suffix; userId is the name plus style, used in
	    // handler messages.
	    resultPath = null;
	    Font font = null;

	    // Font name with variation, used in messages.
	    String userId = null;

	    // Ultimate fallback to default font.
	    if (fontName == null) {
	      resolveFontFile("None", defaultFontFile, defaultFontName, "not supplied");
	      return resultPath;
	    }

	    // Bold and italic string found at end of name
	    if (fontName.toLowerCase().endsWith("bold italic")) {
	      fontName = fontName.substring(0, fontName.toLowerCase().indexOf(
	          "bold italic") - 1);
	      bold = true;
	      italic = true;
	    }

	    if (fontName.toLowerCase().endsWith("bold")) {
	      fontName = fontName.substring(0, fontName.toLowerCase().indexOf(
	          "bold") - 1);
	      bold = true;
	    }

	    if (fontName.toLowerCase().endsWith("italic")) {
	      fontName = fontName.substring(0, fontName.toLowerCase().indexOf(
	          "italic") - 1);
	      italic = true;
	    }

	    // Try to handle by name/style variation, e.g. 'Arial Black Italic'
	    if (resultPath == null) {

	      String fileName;

	      // Compose font name and file name with font variation.
	      if (bold && italic) {
	        // File names use a b/i/bi suffix, so "Arial" with bold and italic probes "arialbi.ttf"
	        // and is reported as "Arial bold italic".
	        fileName = fontName.toLowerCase() + "bi.ttf";
	        userId = fontName + " bold italic";
	      }

	      else if (bold) {
	        fileName = fontName.toLowerCase() + "b.ttf";
	        userId = fontName + " bold";
	      }

	      else if (italic) {
	        fileName = fontName.toLowerCase() + "i.ttf";
	        userId = fontName + " italic";
	      }

	      else {
	        fileName = fontName.toLowerCase() + ".ttf";
	        userId = fontName;
	      }

	      resolveFontFile(userId, fileName, null, null);
	    }

	      // Unknown family and no direct file: falls to the default font with the reason "is not
	      // defined".
	      if ((resultPath == null) & (! fontEntries.containsKey(fontName.toLowerCase())))
	      resolveFontFile(userId, defaultFontFile, defaultFontName, "is not defined");

	    // Font known, do a simple lookup to get specific variation.
	    if (resultPath == null) {
	      // For a known family, picks the table's file for the requested style.
	      FontEntry fontEntry = (FontEntry) fontEntries.get(fontName.toLowerCase());
	      if (fontEntry == null)
	        return resultPath;
	      String fileName;

	      if (bold && italic)
	        fileName = fontEntry.boldItalicFile;
	      else if (bold)
	        fileName = fontEntry.boldFile;
	      else if (italic)
	        fileName = fontEntry.italicFile;
	      else
	        fileName = fontEntry.normalFile;

	      // No file for the variation, try the regular one
	      if (fileName == null || fileName.length() == 0) {
	        // A style with no file in the table uses the regular file and returns at once if it
	        // resolves; otherwise resolveFallback tries the substitutes and then the default.
	        if ((fontEntry.normalFile != null) && (0 < fontEntry.normalFile.length())) {
	          fileName = fontEntry.normalFile;
	          if (resolveFontFile(userId, fileName, null, null)) {
	          return resultPath;
	        }
	      }

	      if (resultPath == null)
	        resolveFallback(userId, fontEntry.substitute, "not defined");

	      }

	      if (resultPath == null)
	        resolveFontFile(userId, fileName, null, null);

	      // If the style file is missing but the regular one exists, the regular face is used
	      // after a confirm that names the base family.
	      if ((resultPath == null) && (fontEntry.normalFile != null)  && (0 < fontEntry.normalFile.length()))
	        resolveFontFile(userId, fontEntry.normalFile, fontEntry.family, "not found on file system but base font found");


	      // Still non found, so do fallback get different font.
	      if (resultPath == null)
	        resolveFallback(userId, fontEntry.substitute, "not found on file system");
	      else if (new File(resultPath).isDirectory())
	        resultPath = null;
	    }

	    return resultPath;
	  }

	  /**
	   * Tries each comma-separated substitute in order as a file name and stops at the first that
	   * sets resultPath; entries are not trimmed, so "a.ttf, b.ttf" probes " b.ttf". If none
	   * resolves, the default is tried with an extended reason. If even that leaves resultPath
	   * null, the handler is asked once more: a decline throws, and an accept returns with
	   * resultPath still null.
	   */
	  private void resolveFallback(String aKey, String aFallb, String aReason) {

	    if (aFallb != null) {

	      // Split string by comma into array first.
	      String[] fonts = aFallb.split(",");
	      for (int i = 0; i < fonts.length; i++) {
	        String aName = fonts[i];
	        // Empty entries, as in "a.ttf,,b.ttf", are skipped.
	        if (!"".equals(aName)) {
	          resolveFontFile(aKey, aName, aName, aReason + " but defined substitute font found");
	          if (resultPath != null)
	            break;
	        }
	      }
	    }

	    if (resultPath == null) {
	      aReason += " and no defined substitute font found";
	      resolveFontFile(aKey, defaultFontFile, defaultFontName, aReason);

	      if (resultPath == null)
	          if (!substitutionHandler.confirm(aKey, defaultFontFile, aReason, 0))
	            throw new InvalidFontException();
	    }
	  }

	  /**
	   * Looks the font file up in the additional and the system font directory.
	   * @return true if the file was found and is usable
	   */
	  private boolean resolveFontFile(String aKey, String aFile, String aDefVal,
	      String aReason) throws InvalidFontException {
	    // Finds aFile in additionalFontDir first, then in fontDirectory, and sets resultPath only
	    // when the file exists, so a miss leaves resultPath as it was. A null aReason means the
	    // requested file itself and only notifies the handler; a non-null reason marks a
	    // substitution that needs confirmation.
	    boolean isResolved = false;
	    String fullName;

	    fullName = null;
	    if ( (additionalFontDir != null)
	      && isExistingFile(additionalFontDir + aFile) ) {
	        fullName = additionalFontDir;
	    } else if (isExistingFile(fontDirectory + aFile)) {
	        fullName = fontDirectory;
	    }

	    // A file that exists but fails isFontUsable is replaced by the system-directory default
	    // after a confirm with code 1; the method then returns false while resultPath is set, and
	    // callers stop by testing resultPath.
	    if (fullName != null) {
	      // Is the font usable?
	      if (!isFontUsable(fullName + aFile)) {
	        // No, so ask to replace by default.
	        if (!substitutionHandler.confirm(aKey, defaultFontName,
	            "cannot be generated in the current environment",
	            1)) {
	          throw new InvalidFontException();
	        }

	        resultPath = fontDirectory + defaultFontFile;
	      } else {
	        if (aReason == null)
	          substitutionHandler.notify(aKey, aFile);
	        else {
	          if (!substitutionHandler.confirm(aKey, aFile, aReason,
	              0)) {

	            throw new InvalidFontException();
	          }
	        }

	        // aFile exists and usable.
	        resultPath = fullName + aFile;
	        isResolved = true;
	      }
	    }

	    return isResolved;
	  }


	/**
	 * Loads a TrueType font from a full file path and derives a plain face at the given size, so
	 * getFont(path, 12) gives a 12-point font. It returns null for a null or missing path, and
	 * returns null after logging when reading or creating the font fails; the stream is closed in
	 * finally even if createFont throws.
	 */
	public Font getFont(String fontName, int size){

	    Font aFont = null;
	    try {
	      if (fontName == null) {
	        return aFont;
	      }

	      if (!isExistingFile(fontName))
	      {
	        return aFont;
	      }

	      // create a font from the file
	      try {
	          File file = new File(fontName);
	          FileInputStream in = new FileInputStream(file);
	          try {
	            aFont = Font.createFont(Font.TRUETYPE_FONT, in);
	          } finally {
	            in.close();
	          }

	          // derive a font from root
	          return aFont.deriveFont(Font.PLAIN, size);
	      } catch (Exception e) {

	        jiLogManager.handleException(contextName, e);
	      }
	      return null;
	    } catch (Exception e) {
	    	// Exceptions outside the inner block are logged and rethrown as InvalidFontException.
	    	jiLogManager.handleException(contextName, e);
	      throw new InvalidFontException();
	    }
	}

	/**
	 * Returns the first existing directory among four fixed candidates, checked in order, or null
	 * when none exists.
	 */
	private static String findWindowsFontDir() {

		String toret = null;

		String path = "c:/windows/fonts";
		boolean exists = isExistingDirectory(path);
		if (exists)
			toret = path;
		if (!exists) {

			path = "c:/winnt/fonts";
			exists = isExistingDirectory(path);
			if (exists)
				toret = path;
		}
		if (!exists) {

			path = "d:/windows/fonts";
			exists = isExistingDirectory(path);
			if (exists)
				toret = path;
		}
		if (!exists) {

			path = "d:/winnt/fonts";
			exists = isExistingDirectory(path);
			if (exists)
				toret = path;
		}
		if (!exists) {

			toret = null;
	    }

		return toret;
	}
	
	/**
	 * Checks /Library/Fonts before /System/Library/Fonts, and returns null when neither exists.
	 */
	private static String findMacFontDir() {

		String toret = null;
		String path = "/Library/Fonts";
		boolean exists = isExistingDirectory(path);
		if (exists)
			toret = path;
		if (!exists) {

			path = "/System/Library/Fonts";
			exists = isExistingDirectory(path);
			if (exists)
				toret = path;
		}

		if (!exists) {

			toret = null;
		}

		return toret;
	}
	
	/**
	 * Tries candidates from the most specific to the broadest, ending with /usr, and returns the
	 * first that exists or null.
	 */
	private static String findLinuxFontDir() {

	    String toret = null;

	    String path = "/usr/share/fonts/dejavu";
	    boolean exists = isExistingDirectory(path);
	    if (exists)
	      toret = path;

	    if (!exists) {
	      path = "/usr/lib/X11/fonts/TrueType";
	      exists = isExistingDirectory(path);
	      if (exists)
	        toret = path;
	    }

	    if (!exists) {
	      path = "/usr/share/X11/fonts";
	      exists = isExistingDirectory(path);
	      if (exists)
	        toret = path;
	    }

	    if (!exists) {
	      path = "/usr/X/lib/X11/fonts";
	      exists = isExistingDirectory(path);
	      if (exists)
	        toret = path;
	    }

	    if (!exists) {
	      path = "/usr/X11R6/lib/X11/fonts";
	      exists = isExistingDirectory(path);
	      if (exists)
	        toret = path;
	    }

	    if (!exists) {
	      path = "/usr/share/fonts/truetype";
	      exists = isExistingDirectory(path);
	      if (exists)
	        toret = path;
	    }

	    if (!exists) {
	      path = "/usr/share/fonts";
	      exists = isExistingDirectory(path);
	      if (exists)
	        toret = path;
	    }

	    if (!exists) {
	      path = "/usr/lib/X11/fonts";
	      exists = isExistingDirectory(path);
	      if (exists)
	        toret = path;
	    }

	    if (!exists) {
	      path = "/usr";
	      exists = isExistingDirectory(path);
	      if (exists)
	        toret = path;
	    }

	    if (!exists) {

	    	toret = null;
	    }
	    return toret;
	}
	
	private static boolean isExistingDirectory(String val) {

	    boolean toret = false;
	    if (val != null) {
	      File file = new File(val);
	      if (file.exists() && file.isDirectory())
	        toret = true;
	    }

	    return toret;
	}
	
	/**
	 * True only for an existing path that is not a directory; null gives false.
	 */
	private static boolean isExistingFile(String val) {

	    boolean toret = false;
	    if (val != null) {
	      File file = new File(val);
	      if (file.exists() && !file.isDirectory())
	        toret = true;
	    }

	    return toret;
	}
	
	/**
	 * Writes only when jiLogManager.isTrace(30) is true, whereas logMessage always writes.
	 */
	private void logDebug(String arg){
		
		if (jiLogManager.isTrace(30))
		  jiLogManager.logText(contextName,"[BelbeTia] " + arg);
	}
	
	private void logMessage(String arg){
		
		jiLogManager.logText(contextName, "[BelbeTia] " + arg);
	}
	
	public String getFontDir(){
		
		return fontDirectory;
	}

	private void logFontDefinitions() {

		logDebug("Font directory: " + fontDirectory);

		logDebug("Reading font definitions:");

		// Only family names are logged, in HashMap iteration order, which is unspecified.
		for (FontEntry font : (Collection<FontEntry>) fontEntries.values()) {
			logDebug("Font name = " + font.family);
		}

	}
	
	/**
	 * Checks that a font file can be created and can lay out text: "test" is laid out with an
	 * identity transform, antialiasing and fractional metrics. A zero advance, a failed line
	 * layout at width 100, or any exception gives false; a null path or one that is not an
	 * existing file gives true, so only files that could be opened are rejected.
	 */
	private static boolean isFontUsable(String fontName) {
	    boolean ret = true;

	    if (fontName != null) {
	      Font aFont = null;
	      if (isExistingFile(fontName)) {
	        try {
	          // create a font from the file
	            File file = new File(fontName);
	            FileInputStream in = new FileInputStream(file);
	            try {
	              aFont = Font.createFont(Font.TRUETYPE_FONT, in);
	            } finally {
	              in.close();
	            }

	          AttributedString atts = new AttributedString("test");
	          atts.addAttribute(TextAttribute.FONT, aFont);
	          FontRenderContext frc = new FontRenderContext(null, true, true);
	          TextLayout layout = new TextLayout(atts.getIterator(), frc);

	          if (layout.getAdvance() == 0) {
	            ret = false;
	          } else {
	            // also check that a line can be laid out
	            LineBreakMeasurer measurer = new LineBreakMeasurer(
	                atts.getIterator(), frc);
	            measurer.nextLayout(100f);
	          }
	        } catch (Exception e) {

	          ret = false;
	        }
	      }
	    }
	    return ret;
	  }

	/**
	 * The field is static, so this changes the default file for every instance; the name is looked
	 * up in the same directories as any other file.
	 */
	public void setDefaultFontFileName(String file) {
		defaultFontFile = file;
	}

}
