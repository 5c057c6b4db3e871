package ji.annotate;

public interface AnnotationConstants {

	/** The resolution of an annotation that gives none (its coordinates are then page pixels). */
	double UNSET_DPI = -1;
}
