package jibs;

public class Version {
  public static class VersionException extends Exception {
    public VersionException(String s) {
      super(s);
    }
  }

  /**
   * Always returns "ver.v1", from the base plus a fixed suffix.
   */
  final public static String getVersion() {
    return getVersionBase() + "." + "v1";
  }

  public static final String getVersionBase() {return "ver";
  }

  /**Read all versions from the given class.
   * 
   * @param cls class to read versions from.
   * @return the version numbers array.
   * @throws VersionException on error
   */
  public final static int[] readVersions(Class cls) throws VersionException {
    int rtnA[] = {
      readVersion(cls, 0), readVersion(cls, 1), readVersion(cls, 2)};
    return rtnA;
  }

  /***readVersion -- read one version.
   */
  protected static final int readVersion(Class clrVersion, int n) throws VersionException {
    String msg;
    try {
      switch (n) {
        case 0:
          return clrVersion.getField("v1").getInt(null);

        case 1:
            return clrVersion.getField("v2").getInt(null);
        case 2:
            return clrVersion.getField("v3").getInt(null);
      }
    } catch (Exception ex) {
      msg = "Problem checking version: ";
      if (ex.getMessage() != null) {
        msg += ex.getMessage();
      } else {
        msg += ex.getClass().getName();
      }
      throw new VersionException(msg);
    }
    return 0;
  }

}
