package ji.server.burner;

/**
 * Holds information about a redaction configuration
 */
public interface RedactionConfiguration {

}
