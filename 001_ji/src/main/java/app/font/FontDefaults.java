/*
 * Holds process-wide font defaults and size settings as static fields, and picks entries from a
 * table of FontSpec values. findFont either builds a spec straight from a name, or asks
 * findBestMatch for the closest table entry and reads that index from fontTable. parseFontSpecs
 * turns colon-separated strings into FontSpec arrays. The size getters return fixed small,
 * fallback and compact sizes until setOverrideSize is called; after that both primary and
 * secondary sizes return the override.
 */
package app.font;

import java.awt.Font;
import java.util.Locale;
import java.util.StringTokenizer;

import ji.document.DocumentFlags;
import view.util.BoolParser;
import ji.v1event.EventSink;

public abstract class FontDefaults {
	
	/**
	 * getFont reads indices from findBestMatch against this table, so it must be non-null before
	 * findFont takes the table branch.
	 */
	protected static FontSpec[] fontTable = null;
	
	private static double pointSize;
	private static String defaultFamily = "arial";
	private static String heavyFamily = "arial black";
	/**
	 * defaultSize and the style defaults go into every spec built here, including the probe spec
	 * that findFont passes to findBestMatch.
	 */
	public static int defaultSize = 84;
	public static int smallSize = 12;
	public static boolean defaultBold = true;
	public static boolean defaultItalic = false;
	public static boolean forceMetrics = false;
	private static boolean overrideActive = false;
	private static int overrideSmallSize = -1;
	private static int overrideLargeSize = -1;
	private static int fallbackSize = 48;
	private static int compactSize = 28;
	
	protected static String fontSource = null;
	
	/**
	 * Maps 36 to itself and every other size to 72, so 12 gives 72.
	 */
	public static final int resolveSize(int size){
		if (size==36) return size;
		else return 72;
	}

	public static final String getFamilyName(Font font, Locale locale){
		return font.getFamily(locale);
	}
	
	public static final FontSpec createDefaultFont(){
		return new FontSpec(defaultFamily, defaultSize, defaultBold, defaultItalic, forceMetrics);
	}
	
	public static final void setPointSize(double size){
		pointSize = size;
	}

	public static final double getPointSize(){
		return pointSize;
	}
		
	/**
	 * Returns a font built from the name when the document uses named fonts and the flag is set,
	 * otherwise the best matching entry of the font table.
	 */
	public static final FontSpec findFont(EventSink eventSource, String docId, String name, boolean size, FontSpec[] list){

		FontSpec s = null;

		if (DocumentFlags.hasFlag(docId, DocumentFlags.FLAG_NAMED_FONT) && size) {
			s = createFontByName(name);
		} else {

			FontSpec spec = createFontByName(name);

			// findBestMatch searches list, but the index is read from fontTable, so list must line
			// up with fontTable; the probe carries defaultSize, so the size passes compare against
			// 84 unless defaultSize was changed.
			int index = findBestMatch(eventSource, spec,list);
			s = getFont(index);
		}

		return s;
	}

	private static final FontSpec createFontByName(String name) {

		return new FontSpec(name, defaultSize, defaultBold, defaultItalic, forceMetrics);
	}


	public static final synchronized FontSpec getFont(int index){

		return fontTable[index];
	}


	/**
	 * Runs up to ten passes and stops at the first hit: exact family with all attributes, exact
	 * family and size, larger size in the same style, any larger size, any size, then families
	 * starting with the request, then families the request starts with. Larger-size passes scan
	 * from the end, so with [arial 48, arial 96, arial 120] and a request for arial 84 they pick
	 * index 2, not the nearest size. No hit, or an exception before one, gives 0.
	 */
	protected static final synchronized int findBestMatch(EventSink eventSource, FontSpec requested, FontSpec[] array){

		int match = -1;
		String family = requested.family.toLowerCase();

		// Families starting with "system" or "v1bitmap" are searched as "arial".
		if (family.toLowerCase().startsWith("system")) {
			family = "arial";
		} else if (family.toLowerCase().startsWith("v1bitmap")) {
			family = "arial";
		}

		try {
			//exact
			for (int i = 0; i < array.length; ++i) {
				if (array[i].family.toLowerCase().equals(family)
						&& array[i].size == requested.size
						&& array[i].bold == requested.bold
						&& array[i].italic == requested.italic
						&& array[i].forceMetrics == requested.forceMetrics) {
					match = i;
					break;
				}
			}

			//after that variations from exact

			if (match < 0) {
				for (int i = 0; i < array.length; ++i) {
					if (array[i].family.toLowerCase().equals(family)
							&& array[i].size == requested.size) {
						match = i;
						break;
					}
				}
			}

			if (match < 0) {
				for (int i = array.length - 1; i >= 0; --i) {
					if (array[i].family.toLowerCase().equals(family)
							&& array[i].size > requested.size
							&& array[i].bold == requested.bold
							&& array[i].italic == requested.italic
							&& array[i].forceMetrics == requested.forceMetrics) {
						match = i;
						break;
					}
				}
			}

			if (match < 0) {
				for (int i = array.length - 1; i >= 0; --i) {
					if (array[i].family.toLowerCase().equals(family)
							&& array[i].size > requested.size) {
						match = i;
						break;
					}
				}
			}

			if (match < 0) {
				for (int i = 0; i < array.length; ++i) {
					if (array[i].family.toLowerCase().equals(family)) {
						match = i;
						break;
					}
				}
			}

			//prefix matches

			if (match < 0) {
				for (int i = 0; i < array.length; ++i) {
					if (array[i].family.toLowerCase().startsWith(family)
							&& array[i].size == requested.size) {
						match = i;
						break;
					}
				}
			}

			if (match < 0) {
				for (int i = array.length - 1; i >= 0; --i) {
					if (array[i].family.toLowerCase().startsWith(family)
							&& array[i].size > requested.size) {
						match = i;
						break;
					}
				}
			}

			if (match < 0) {
				for (int i = 0; i < array.length; ++i) {
					if (array[i].family.toLowerCase().startsWith(family)) {
						match = i;
						break;
					}
				}
			}

			if (match < 0) {
				for (int i = array.length - 1; i >= 0; --i) {
					// Reverse prefix: a request for "arial narrow" matches an entry "arial".
					if (family.startsWith(array[i].family.toLowerCase())
							&& array[i].size > requested.size) {
						match = i;
						break;
					}
				}
			}

			if (match < 0) {
				for (int i = 0; i < array.length; ++i) {
					if (family.startsWith(array[i].family.toLowerCase())) {
						match = i;
						break;
					}
				}
			}

		} catch (Exception e) {

			e.printStackTrace();
		}

		if (match < 0)
			match = 0;

		return match;
	}

	/**
	 * Null gives false; otherwise this is a plain test for the "remote:" prefix.
	 */
	public static boolean isRemote(String title) {

		if (title != null)
			return title.startsWith("remote:");

		return false;
	}


	public static boolean isLocal(String title) {

		if (title != null)
			return title.startsWith("local:");

		return false;
	}
	
	/**
	 * Parses entries of the form name:index:family[:size[:bold[:italic[:forceMetrics]]]].
	 * Each entry's name is stored in names, at the entry's index.
	 */
	protected static FontSpec[] parseFontSpecs(String[] entries, String[] names){
		
		FontSpec[] spec = null;
		
		if(entries != null) {
			
			spec = new FontSpec[entries.length];
		
			for (int i = 0; i < entries.length; i++){
				
				// StringTokenizer skips empty tokens, so "a::b" counts as two tokens; each entry
				// needs at least three, or nextToken throws NoSuchElementException.
				StringTokenizer st = new StringTokenizer(entries[i], ":");
				int nTokens = st.countTokens();	
				// The name goes into names by the entry's position, so "body:5:times" as the first
				// entry sets names[0] while its spec gets index 5.
				String name = st.nextToken();
				String numStr = st.nextToken();
				String family = st.nextToken();
				
				// names must be at least as long as entries.
				names[i] = name;
				
				spec[i] = new FontSpec();
				spec[i].index = BoolParser.parseInt(numStr, 1);
				
				spec[i].family = family;
				// Size is 84 unless a fourth token is present: "body:2:times:12:true" gives size
				// 12 and bold true, and leaves italic and forceMetrics as FontSpec() sets them.
				spec[i].size = 84;
				if (nTokens > 3)
					spec[i].size = BoolParser.parseInt(st.nextToken(), 1);
				if (nTokens > 4){
					spec[i].bold  = BoolParser.parseBoolean(st.nextToken(), false);
				}
				if (nTokens > 5){
					spec[i].italic = BoolParser.parseBoolean(st.nextToken(), false);
				}
				if (nTokens > 6){
					spec[i].forceMetrics = BoolParser.parseBoolean(st.nextToken(), true);
				}
			}
		
		}
		
		return spec;
	}
	
	// size overrides

	public static final void setOverrideSize(int size) {
		// Nothing in this class clears overrideActive, so the override stays for the rest of the
		// run and is returned whatever value small has.
		overrideActive = true;
		overrideLargeSize = size;
		overrideSmallSize = size;
	}

	/**
	 * Without an override this is 12 for small and 48 otherwise.
	 */
	public static final int getPrimarySize(boolean small){
		
		int val;
		
		if (overrideActive)
			return overrideSmallSize;
		
		if (small)
			val = smallSize;
		else
			val = fallbackSize;
		
		return val;
	}
	
	/**
	 * Without an override this is 12 for small and the compact size 28 otherwise.
	 */
	public static final int getSecondarySize(boolean small) {

		if (overrideActive) {
			return overrideLargeSize;
		}

		if (small) {
			return smallSize;
		} else {
			return getCompactSize();
		}
	}

	public static final int getCompactSize(){
		return compactSize;
	}
	
    public static final FontSpec createCompactFont() {
        return new FontSpec(defaultFamily, compactSize, defaultBold, defaultItalic, forceMetrics);
    }
    
    public static FontSpec createHeavyFont() {
    	return new FontSpec(heavyFamily, defaultSize, defaultBold, defaultItalic, forceMetrics);
    }

    public static FontSpec createRegularFont() {
        return new FontSpec(defaultFamily, defaultSize, defaultBold, defaultItalic, forceMetrics);
    }
    
    /**
     * getSize(false, false) is 28 without an override, and getSize(true, false) is 48.
     */
    public static final int getSize(boolean primary, boolean small) {

		if (primary)
			return getPrimarySize(small);
		else 
			return getSecondarySize(small);
	}

}
