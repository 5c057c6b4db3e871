/*
 * Supplies ExternalFilter with its decoder class, the libraries to install and verify, names,
 * availability, resolution, the band memory limit and the FilterConfig2 owner for the decoder
 * context; closeOutput calls release.
 */
package ji.filter.external;

import ji.filter.FilterConfig2;

public interface ExternalFilterHost {
  public String getName();
  public String[] getLibraries();
  public int getLibraryFlags();
  public String getLibraryPath();
  public String getDecoderClass();
  public boolean supportsType(String sType);
  public boolean isEnabled();
  public boolean supportsName(String sName);
  public String getFileInfo();
  public boolean isAvailable();
  public int getDpi(); 
  public void setDpi(int dpi);
  public int getMemoryLimit();
  public FilterConfig2 getHostFilter();
  public void release();
}
