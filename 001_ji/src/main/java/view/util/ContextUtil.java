package view.util;

import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import ji.document.DocumentModel;
import ji.res.LicenseChecker;
import ji.v1event.EventSink;

public class ContextUtil {

	/** The jar whose signature marks the resources of this server (client files are extracted from it). */
	public static String current() {
		return ResourceLocations.getServerJarName();
	}

	/** The viewer version, e.g. "4.0.65". */
	public static String getVersion() {
		return LicenseChecker.getVersion(null, true);
	}

	public static ClassLoader getLoader() {
		return ContextUtil.class.getClassLoader();
	}

	/** The directory of a library set in the repository. */
	public static String getLibraryPath(String libDir, String context) {
		String base = EnvironmentCheck.getLibraryBase();
		return libDir == null ? base : new File(base, libDir).getPath();
	}

	/** The platform's file of a library ("BIB" gives BIB.dll, libBIB.so, ...). */
	public static String getLibraryFile(String libDir, String libName, String context) {
		return new File(getLibraryPath(libDir, context), System.mapLibraryName(libName)).getPath();
	}

	/** True when the PDF binding (com.peldevo.dli.PDJNI) is there and declares no native code, so there is no library to load. */
	public static boolean isJavaBinding() {
		try {
			Method[] m = Class.forName("com.peldevo.dli.PDJNI", false, getLoader()).getDeclaredMethods();
			for (int i = 0; i < m.length; i++)
				if (Modifier.isNative(m[i].getModifiers()))
					return false;
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * With remove, deletes the libraries (the names are paths when absolute) and answers true; otherwise answers whether
	 * they are all installed, which they are when the binding carries no native code.
	 */
	public static boolean manageLibraries(Component parent, String context, EventSink sink, String libDir, String[] libs,
			boolean remove, boolean check, boolean absolute) {
		boolean present = true;
		for (int i = 0; libs != null && i < libs.length; i++) {
			File f = new File(absolute ? libs[i] : getLibraryFile(libDir, libs[i], context));
			if (remove)
				f.delete();
			else
				present &= f.isFile();
		}
		return remove || present || isJavaBinding();
	}

	/** Registers the TrueType/OpenType fonts among the files (relative to libPath) with the graphics environment. */
	public static void registerFonts(Component parent, String context, String libPath, String[] files) {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		for (int i = 0; i < files.length; i++) {
			String n = files[i].toLowerCase();
			if (n.endsWith(".ttf") || n.endsWith(".otf")) {
				try {
					ge.registerFont(Font.createFont(Font.TRUETYPE_FONT, new File(libPath, files[i])));
				} catch (Exception e) {
					startji.logging.jiLogManager.logText(context, "Font not registered: " + files[i] + " " + e);
				}
			}
		}
	}

	/** Libraries come with the server, so there is nothing to download. */
	public static void installLibrary(boolean silent, String lib, int flags, String context, EventSink sink, DocumentModel doc) {
	}

	public static void downloadLibrary(boolean silent, DocumentModel doc, String context, EventSink sink) {
	}
}
