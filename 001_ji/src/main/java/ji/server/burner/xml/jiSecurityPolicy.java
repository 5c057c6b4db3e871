/*
 * Models a policy XML element that holds an id and a name, with equality keyed on the id and a
 * display label that prefers the name.
 */
package ji.server.burner.xml;

import ji.parser.xml.tag.jiIdNode;
import ji.parser.xml.tag.jiNameNode;
import ji.parser.xml.type.jiXMLDataNode;

public class jiSecurityPolicy extends jiXMLDataNode {
	/**
	 *  This node identifies a security policy by its id and name.
	 */
	private static final long serialVersionUID = 6593679914284446691L;
	private static final Object[][]	childTypes = { {	"id",						new jiIdNode().getClass()},
												   {	"name",						new jiNameNode().getClass()}
												 };
	
	public jiSecurityPolicy() {
		super("policy");
		
		a(jiSecurityPolicy.childTypes);
	}
	
	public boolean equals(Object obj) {
		boolean equals = false;

		if (obj instanceof jiSecurityPolicy) {
			jiSecurityPolicy	policy = (jiSecurityPolicy)obj;
			String				myId = k("id");
			String				otherId = policy.k("id");
			
			// Ids decide equality, and names are compared only when both ids are null: ids "7" and
			// "7" with names "A" and "B" are equal, while two null ids are equal with names "A"
			// and "A" but not with "A" and null.
			if (myId==null) {
				equals = otherId==null ? true : false;
			}
			else {
				equals = myId.equals(otherId);
			}
			
			if (myId==null && equals) {
				String myName = k("name");
				String otherName = policy.k("name");
				
				if (myName==null) {
					equals = otherName==null ? true : false;
				}
				else {
					equals = myName.equals(otherName);
				}
			}
		}
		
		return equals;
	}
	
	public String getId() {
		return k("id");
	}
	
	public String getNameOrId() {
		String name = k("name");
		
		if (name==null) {
			name = getId();
		}
		
		return name;
	}
}
