/*
 * Recognises one email message format on top of the inherited email filter. isSupportedFormat
 * accepts only the MIME type application/vnd.ms-outlook. detectFormat opens the data as a message
 * source and scores it by the class id the source reports. createMessageSource builds a fresh
 * source from the conversion request. The other methods return fixed names and version values, a
 * display name read from Settings and a version string that joins version 1 with the Java version.
 */
package ji.filter.email;

import lorvarix.filter.email.MessageSource;
import lorvarix.filter.email.EmailFilter;

import ji.document.DocumentModel;
import ji.document.DocumentFlags;
import ji.filter.ConversionRequest;
import ji.filter.Settings;
import ji.io.DataSource;
import view.util.PlatformUtil;
import ji.v1event.EventSink;

import startji.logging.jiLogManager;

public class MsgFilter extends EmailFilter {

  public MsgFilter() {
    super("MS Outlook");
  }
  
  @Override
  public boolean isSupportedFormat(String sMimeType, DocumentModel oDoc) {
    if ("application/vnd.ms-outlook".equals(sMimeType)) {
      return true;
    }
    return false;
  }
  
  @Override
  public int detectFormat(DataSource rafDataSource, String sMimeType, String sExt,
      DocumentModel oDoc, boolean bAutoPassword, String sPassword, String sOutputPath,
      EventSink handler, boolean bIsDelayed) {
    // A failed or unmatched detection returns 0. The result is kept apart from errorMode, the
    // error mode convert uses.
    int iMatch = 0;
    // Building the source is itself the validity test, and a parse failure is written to the log
    // only when trace level 30 is on.
    try {
      lorvarix.filter.email.msg.MsgMessageSource source = new lorvarix.filter.email.msg.MsgMessageSource(rafDataSource, context);
      // The source goes into the inherited messageSource field before its class id is checked, so
      // it stays there even when the score ends up 0.
      messageSource = source;
      // This class id scores 4 when checkValue(oDoc) holds and 1 otherwise; the second id below
      // scores 2, and any other id leaves 0.
      if ("0B0D0200-0000-0000-C000-000000000046".equals(source.getClassId())) {
        iMatch = (checkValue(oDoc) ? 4 : 1);
      }
      else if ("00000000-0000-0000-0000-000000000000".equals(source.getClassId())) {
        iMatch = 2;
      }
    } catch (Exception ioe) {
      if (jiLogManager.isTrace(30)) {
        jiLogManager.logText(context, "Invalid MSG file: " + ioe.getMessage());
      }
    }
    return iMatch;
  }
  
  @Override
  protected MessageSource createMessageSource(ConversionRequest request) throws Exception {
    // Conversion builds a new source from the request's data source instead of reusing the one
    // stored during detection.
    return new lorvarix.filter.email.msg.MsgMessageSource(request.dataSource, context);
  }

  @Override
  public String getFilterName() {
    return "jiFilterMSG";
  }

  @Override
  public String getTypeName() {
    return "msg";
  }

  @Override
  protected String getOutputMimeType() {
    return "application/vnd.ms-outlook";
  }
  
  public String getDisplayName() {
    return Settings.getString(10, context);
  }
  
  public String getVersionTag() {
    if (DocumentFlags.isEnabled(context, DocumentFlags.SPECIFIC_NAMES)) {
      return "v1";
    }
    else {
      return "v1";
    }
  }
    
  public String getLongName() {
    // Uses Settings string 10 when SPECIFIC_NAMES is enabled, otherwise string 17, which
    // Rfc822Filter also falls back to.
    if (DocumentFlags.isEnabled(context, DocumentFlags.SPECIFIC_NAMES)) {
      return Settings.getString(10, context);
    } else {
      return Settings.getString(17, context);
    }
  }
    
  public String getVersionString() {
    // If getJavaVersion returns "17", the result is "v1:j17".
    return "v" + getVersionNumber() + ":j" + PlatformUtil.getJavaVersion(context);
  }
    
  @Override
  public String getFormatName() {
    return "v1";
  }
    
  public int getVersionNumber() {
    return 1;
  }
}
