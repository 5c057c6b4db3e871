package ji.server.burner.xml;

import ji.parser.xml.type.jiBase64DataNode;

/**
 * Contains an list of {@link jiAnnotationNode} objects.
 * <p>
 * There are no attributes in this tag. 
 * <p>
 * <xmp>
 *<annotations>
 *  ((Base64 Bytes))
 * <annotation></annotation>
 * <annotation></annotation>
 * <annotation></annotation>
 * <annotation></annotation>
 *</annotations>
 * </xmp>
 *
*/
public class jiAnnotationsNode
  extends jiBase64DataNode
{
	private static final long serialVersionUID = -1460189527018350212L;

	/**
	 * Maps a child tag name to the node class built when that tag is parsed.
	 */
	private static final Object[][] childTypes = 
	{
		{"annotation",new jiAnnotationNode().getClass()}
	};

	/**
	 * Child types must be registered before parsing, so this is done in the constructor.
	 */
	public jiAnnotationsNode()
	{
		super("annotations");
		registerChildTypes(childTypes);
	}
}
