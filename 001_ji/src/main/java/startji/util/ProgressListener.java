package startji.util;

/** Source of parameters asked for while a data source is being built. */
public interface ProgressListener {

	String getParameterWithDefault(String name, String defaultValue);
}
