/*
 * Recognises message/rfc822 documents on top of the inherited email filter. detectFormat builds a
 * message source over the data with the document's message options, the event sink and the
 * password, and scores the data only when that source reports itself valid. createMessageSource
 * builds the same kind of source from the request fields for conversion. The other methods return
 * fixed names and version values and display names read from Settings.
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

public class Rfc822Filter extends EmailFilter {

  public Rfc822Filter() {
    super("Internet Message - RFC822");
  }
  
  @Override
  public boolean isSupportedFormat(String sMimeType, DocumentModel oDoc) {
    if ("message/rfc822".equals(sMimeType)) {
      return true;
    }
    return false;
  }
  
  @Override
  public int detectFormat(DataSource rafDataSource, String sMimeType, String sExt,
      DocumentModel oDoc, boolean bAutoPassword, String sPassword, String sOutputPath,
      EventSink handler, boolean bIsDelayed) {
    int iMatch = 0;
    try {
      // The constructor is given oDoc.getMessageOptions(), so a null oDoc throws here; the catch
      // below logs that and the method returns 0.
      lorvarix.filter.email.eml.EmlMessageSource source = new lorvarix.filter.email.eml.EmlMessageSource(rafDataSource, oDoc, oDoc.getMessageOptions(), handler, sPassword);
      // Stored in the inherited messageSource field before validity is known, so an invalid source
      // is kept as well.
      messageSource = source;
      if (source.isValid()) {
        // A valid source scores 4 when checkValue(oDoc) holds and 1 otherwise; an invalid one
        // leaves 0.
        iMatch = (checkValue(oDoc) ? 4 : 1);
      }
    } catch (Exception ioe) {
      // Failures go to handleException whatever the trace level, while MsgFilter logs them only at
      // trace level 30.
      jiLogManager.handleException(context, ioe);
    }
    return iMatch;
  }

  @Override
  protected MessageSource createMessageSource(ConversionRequest request) throws Exception {
    // request.parameter takes the place that the password holds during detection.
    return new lorvarix.filter.email.eml.EmlMessageSource(request.dataSource, request.document, request.messageOptions, request.eventSink, request.parameter);
  }

  @Override
  public String getFilterName() {
    return "jiFilterEML";
  }

  @Override
  public String getTypeName() {
    return "eml";
  }

  @Override
  protected String getOutputMimeType() {
    return "message/rfc822";
  }
  
  public String getDisplayName() {
    return Settings.getString(11, context);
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
    if (DocumentFlags.isEnabled(context, DocumentFlags.SPECIFIC_NAMES)) {
      // Uses Settings string 11 when SPECIFIC_NAMES is enabled, otherwise the shared string 17.
      return Settings.getString(11, context);
    } else {
      return Settings.getString(17, context);
    }
  }
    
  public String getVersionString() {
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
