package ji.parser.xml;

/** Selects nodes; the path syntax and {@code compile} are those of {@link XmlPath}. */
public class NodeSelector extends XmlPath {
	private static final long serialVersionUID = 1L;

	public NodeSelector(String path) {
		super(path);
	}
}
