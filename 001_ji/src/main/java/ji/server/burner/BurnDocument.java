/*
 * Extends jiBurnableDocument with setters for a config table, burn parameters and a burner
 * listener, a defaults reset, and queries for parent id and null image.
 */
package ji.server.burner;

import java.util.Hashtable;

import ji.burn.jiBurnableDocument;
import ji.burn.jiBurnerListener;
import view.util.BurnParameters;

public interface BurnDocument extends jiBurnableDocument {
	void setDocumentConfig(Hashtable config);
	void setDocumentParameters(BurnParameters params);
	void resetConfigurationDefaults();
	void setBurnListener(jiBurnerListener burner);
	String getParentId();
	boolean isImageNull();
}
