package ji.server.burner.xml;

import ji.parser.xml.XmlNode;

/**
 * Contains tags for the filename template. 
 * <xmp>
 * &lt;filename>
 *   p1, p2?, p3?...
 * &lt;/filename>
 *
 * where:
 *
 *   p1 = string value or parameter variable ({xxxxxx})
 * </xmp>
 *
 */
public class jiFilenameNode
  extends XmlNode
{

	/**
	 * No child types are registered; the template is the tag's own content.
	 */
	public jiFilenameNode()
	{
		super("filename");
	}

}
