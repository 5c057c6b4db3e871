package ji.burn;

import java.io.PrintWriter;
import java.util.Properties;

import ji.filter.output.jiUnknownImageWriterException;

/**
 * Contract for a burner that writes annotation marks into one or more input files. burnAnnotations
 * and burnAnnotationsFromIni come in single-file and array overloads. Each returns a String and
 * may throw jiBurnFailedException, which carries a lost-socket flag.
 */
public interface jiBurnableDocument {

	/**
	 * Turns extended logging on or off. The interface declares no getter and no log destination,
	 * so both are left to the implementation.
	 */
	public void setExtendedLogging(boolean log);

	/**
	 * These format flags are plain setters with no return value. An implementation that cannot
	 * handle a format gives the caller no sign of it here.
	 */
	public void setBurnPDFToPDF(boolean burn);

	/**
	 * Flag for burning DOCX input to PDF output. Like the PDF flag, the interface declares no
	 * getter, so callers must track the value themselves.
	 */
	public void setBurnDOCXToPDF(boolean burn);

	/**
	 * Flag for burning PPTX input to PDF output. How it combines with setOutputFormat is not fixed
	 * by this interface.
	 */
	public void setBurnPPTXToPDF(boolean burn);

	/**
	 * Flag for accepting any input format. Its interaction with the format-specific flags above is
	 * up to the implementation.
	 */
	public void setBurnAnyFileFormat(boolean burn);

	/**
	 * Flag for ignoring annotations the implementation treats as invalid. The interface does not
	 * define what counts as invalid.
	 */
	public void setIgnoreInvalidAnnotations(boolean ignore);

	/**
	 * releases the resources held by the burner
	 */
	public void releaseResources();

	/**
	 * burn redaction annotation marks into document
	 * 
	 * @param inFile
	 *            file to open
	 * @param start  page to start burning from
	 * @param end    page to stop burning at
	 * @param iniFileName
	 *            file to take anotation marks from
	 */
	public String burnAnnotations(String inFile, int start, int end, String iniFileName) throws Exception, jiBurnFailedException;

	/**
	 * gets the page count of the document
	 * 
	 * @return int the page count
	 */
	public int getDocumentPageCount();

	/**
	 * burn redaction annotation marks into document
	 * 
	 * @param inFile
	 *            file to open
	 * @param iniFileName
	 *            file to take anotation marks from
	 */
	public String burnAnnotations(String inFile, String iniFileName) throws Exception, jiBurnFailedException;

	/**
	 * burn redaction annotation marks into documents
	 * 
	 * @param inFiles
	 *            file(s) to open
	 * @param iniFileName
	 *            file to take anotation marks from
	 * @param pageOffsetCount
	 *            count of offset to pages
	 */
	public String burnAnnotationsFromIni(String inFiles[], String iniFileName, int pageOffsetCount) throws Exception, jiBurnFailedException;

	/**
	 * burn redaction annotation marks into document
	 * 
	 * @param inFile
	 *            file to open
	 * @param iniFileName
	 *            file to take anotation marks from
	 * @param pageOffsetCount
	 *            offset to pages
	 */
	public String burnAnnotationsFromIni(String inFile, String iniFileName, int pageOffsetCount) throws Exception, jiBurnFailedException;

	/**
	 * burn redaction annotation marks into documents
	 * 
	 * @param inFiles
	 *            file(s) to open
	 * @param iniFileName
	 *            file to take anotation marks from
	 */
	public String burnAnnotationsFromIni(String inFiles[], String iniFileName) throws Exception, jiBurnFailedException;

	/**
	 * burn redaction annotation marks into document
	 * 
	 * @param inFile
	 *            file to open
	 * @param iniFileName
	 *            file to take anotation marks from
	 */
	public String burnAnnotationsFromIni(String inFile, String iniFileName) throws Exception, jiBurnFailedException;

	/**
	 * burn redaction annotation marks into document
	 * 
	 * @param fileNames
	 *            file to open
	 * @param iniFileName
	 *            file to take anotation marks from
	 */
	public String burnAnnotations(String fileNames[], String iniFileName) throws Exception, jiBurnFailedException;

	/**
	 * get last error text
	 * 
	 * @return the last error text
	 */
	public String getLastErrorText();

	/**
	 * Flag for burning in colour. No matching getter is declared, so a caller cannot read the
	 * value back through this interface.
	 */
	public void setBurnColor(boolean burn);

	/**
	 * set the output format to be used when burn() is called
	 * 
	 * @param imageType
	 *            the image type eg "PDF"
	 * @param props
	 *            Properties for the output format
	 */
	public void setOutputFormat(String imageType, Properties props) throws jiUnknownImageWriterException;

	/**
	 * sets the zoom to be used
	 * 
	 * @param zoom
	 *            the zoom to set
	 */
	public void setZoom(double zoom);

	/**
	 * set the rotation used with the output format to be used when burn() is called
	 * 
	 * @param rotation
	 *            the rotation to set
	 */
	public void setRotation(int rotation);

	/**
	 * set the size (in bytes) of the temporary file memory cache
	 * 
	 * @param setting
	 *            the size of the cache in bytes
	 */
	public void setHighMemTrigger(long setting);

	/**
	 * closes the currently open file and opens a new input file
	 * 
	 * @param filename
	 *            the name of the file to burn into
	 * @param startPage
	 *            the page that will be used to start burning at
	 */
	public void openFile(String filename, int startPage) throws Exception;

	/**
	 * closes the currently open file(s) and opens new input files
	 * 
	 * @param filename
	 *            the names of the files to burn into
	 * @param startPage
	 *            the page that will be used to start burning at
	 */
	public void openPageArray(String filename[], int startPage) throws Exception;

	/**
	 * closes the currently open file
	 */
	public void closeDocument();

	/**
	 * burns the loaded document
	 * 
	 * @param tempFile
	 *            the name of the file to write the burned document to
	 */
	public void burn(String tempFile) throws jiBurnFailedException;

	/**
	 * burns the current page of the loaded document to a new document
	 * 
	 * @param tempFile
	 *            the name of the file to write the burned document to
	 */
	public void burnPage(String tempFile) throws jiBurnFailedException;

	/**
	 * burns the selected pages of the loaded document to a new document
	 * 
	 * @param tempFile
	 *            the name of the file to write the burned document to
	 */
	public void burnSelected(String tempFile) throws jiBurnFailedException;

	/**
	 * advises the burner to use this page
	 * 
	 * @param page
	 *            the page to set
	 */
	public void setPage(int page);

	/**
	 * gets the current page of the burner
	 * 
	 * @return int the current page
	 */
	public int getPage();

	/**
	 * sets the selected flag on the page
	 * 
	 * @param page
	 *            the page to set
	 * @param sel
	 *            the selected flag
	 */
	public void setPageSelected(int page, boolean sel);

	/**
	 * gets the selected flag on the page
	 * 
	 * @param check
	 *            the page to check
	 * @return boolean true if selected page
	 */
	public boolean getPageSelected(int check);

	/**
	 * clears all selected pages in the burner
	 */
	public void clearPageSelection();

	/**
	 * gets the number of pages available in the burner
	 * 
	 * @return int the number of pages available
	 */
	public int getNumPages();

	/**
	 * sets the annotation file for the burner
	 * 
	 * @param ann
	 *            the name of the annotation file
	 */
	public void setAnnotationFile(String ann);

	/**
	 * sets the client language
	 * 
	 * @param lang
	 *            the name of the language
	 */
	public void setClientLanguage(String lang);

	/**
	 * checks whether the license is valid
	 * 
	 * @return boolean true if the license is valid
	 */
	public boolean isLicenseOK();

	/**
	 * Flag for ignoring empty annotations. Like the other boolean setters, it returns nothing, so
	 * support cannot be checked through this call.
	 */
	public void setIgnoreEmptyAnnotations(boolean burn);

	/**
	 * Pass a property on to the Burner
	 * 
	 * @param name
	 *            the property name to set
	 * @param value
	 *            the property value
	 * @return the result of setting the property
	 */
	public boolean setProperty(String name, String value);

	/**
	 * Get a value from the Burner's properties
	 * 
	 * @param name
	 *            the property
	 * @return the value
	 */
	public String getProperty(String name);

	/**
	 * Merge the given pages.
	 * 
	 * @param fileNames
	 *            source array of strings
	 * @param log
	 *            the writer to log to
	 * @return the result of the merge.
	 */
	String mergePages(String[] fileNames, PrintWriter log) throws jiBurnPageMergeFailedException;
}
