package ji.server.burner.xml;

import ji.parser.xml.type.jiBase64DataNode;

/**
 * This object represents an annotation within a redaction policy. <p>
 * It is a base 64 piece of data.
 */
public class jiAnnotationNode
  extends jiBase64DataNode
{
	private static final long serialVersionUID = -1460189527018350212L;

	/**
	 * Holds one base 64 annotation under the "annotation" tag.
	 */
	public jiAnnotationNode()
	{
		super("annotation");
	}
}
