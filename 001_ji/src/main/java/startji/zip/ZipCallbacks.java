package startji.zip;

/** Asked by ZipExporter before a file is overwritten. */
public interface ZipCallbacks {

	/** True when the file is in use and must not be replaced. */
	boolean isFileInUse(String file);
}
