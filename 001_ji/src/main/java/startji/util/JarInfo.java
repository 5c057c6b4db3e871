package startji.util;

/** Version of a server jar: major.minor.revision and a build number. */
public class JarInfo {

	private int[] version;
	private String build;

	/** A null or short version array makes an invalid (unknown) version. */
	public JarInfo(int[] version, String build) {
		this.version = version;
		this.build = build;
	}

	public boolean isValid() {
		return version != null && version.length >= 3;
	}

	/** "4.0.65", with " build N" when <code>withBuild</code>; <code>full</code> false leaves out the revision. */
	public String getVersion(boolean full, boolean withBuild) {
		if (!isValid())
			return "unknown";
		String v = version[0] + "." + version[1] + (full ? "." + version[2] : "");
		return withBuild && build != null && build.length() > 0 ? v + " build " + build : v;
	}

	public String getVersionString(boolean full, boolean withBuild) {
		return "v" + getVersion(full, withBuild);
	}
}
