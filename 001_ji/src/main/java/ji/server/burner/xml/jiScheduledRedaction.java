/*
 * Models the scheduledredaction request element and lists the children it accepts, from burnspec
 * and user credentials to the redaction policy and documentData entries. Construction registers
 * the child table and stores the scheduled id, and the no-argument form uses "-1". The getters
 * fetch single children, the documentData list or its count. getPolicyData wraps the
 * redactionpolicy child in a RedactionPolicyWrapper, or returns null when no such child is
 * present.
 */
package ji.server.burner.xml;

import java.util.List;

import ji.parser.xml.g;
import ji.parser.xml.tag.jiIdNode;
import ji.parser.xml.tag.jiMessageNode;
import ji.parser.xml.tag.jiNameNode;
import ji.parser.xml.tag.jiPasswordNode;
import ji.parser.xml.tag.jiUserIdNode;
import ji.server.burner.data.RedactionPolicyWrapper;

public class jiScheduledRedaction extends g {
	/**
	 * This is the root node for a request that a redaction be scheduled.
	 */
	private static final long serialVersionUID = -9126179603859113340L;
	private static final Object[][]	childTypes = { {	"burnspec",			new jiBurnSpecNode().getClass()},
												   {	"id",				new jiIdNode().getClass()},
												   {	"name",				new jiNameNode().getClass()},
												   {	"filename",			new jiFilenameNode().getClass()},
												   {	"documentData",		new jiDocumentDataNode().getClass()},
												   {	"parentid",			new jiParentIdNode().getClass()},
												   {	"userid",			new jiUserIdNode().getClass()},
												   {	"userPassword",		new jiPasswordNode().getClass()},
												   {	"redactionpolicy",	new jiRedactionPolicy().getClass()},
												   {	"message",			new jiMessageNode().getClass()}
												 };
	
	public jiScheduledRedaction(String scheduledId, Integer filingId) throws Exception {
		super("scheduledredaction");

		a(jiScheduledRedaction.childTypes);
		a("id", scheduledId);
	}

	public jiScheduledRedaction() throws Exception {
		this("-1", new Integer(-1));
	}
	
	public RedactionPolicyWrapper getPolicyData() {
		RedactionPolicyWrapper	retVal = null;
		jiRedactionPolicy		policy = (jiRedactionPolicy)u("redactionpolicy");
		
		if (policy!=null) {
			retVal = new RedactionPolicyWrapper(policy);
		}
		
		return retVal;
	}
	
	public List getDocumentData() {
		return v("documentData");
	}
	
	public void addDocumentData(jiDocumentDataNode data) {
		a(data);
	}
	
	/**
	 * Replaces the redactionpolicy child.
	 */
	public void setPolicy(jiRedactionPolicy policy) {
		// Any list of earlier policies that v returns is emptied before the new policy is passed
		// to a; when v gives null the clear is skipped and the add still happens.
		List old = v("redactionpolicy");
		if (old != null)
			old.clear();
		a(policy);
	}
	
	public jiDocumentDataNode getDocumentDataNode() {
		return (jiDocumentDataNode)u("documentData");
	}
	
	public int getDocumentDataCount() {
		return x("documentData");
	}
	
	public String getFilename() {
		return k("filename");
	}
}
