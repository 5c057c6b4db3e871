/*
 * Holds one queued redaction job as a persistable XML tree whose root is a jiScheduledRedaction,
 * together with an in-memory option map and a status file. The id, user credentials, parent id,
 * dynamic flag, annotations and documentData entries are read and written as children of that
 * root. The burn policy is cached in a field on first read, and it decides which options are
 * editable and supplies the naming patterns. Status queries read the last entry of the StatusFile,
 * so several methods need initStatus, setScheduleStatus or addBurnAttempt to have run first.
 */
package ji.server.burner;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import ji.logging.jiLogger;
import ji.parser.xml.XmlNode;
import ji.parser.xml.tag.jiMessageNode;
import ji.parser.xml.tag.jiParameter;
import ji.parser.xml.type.jiBase64DataNode;
import ji.persistence.Persistable;
import ji.res.MessageLookup;
import ji.server.burner.data.RedactionPolicyWrapper;
import ji.server.burner.xml.jiBurnSpecNode;
import ji.server.burner.xml.jiDocumentDataNode;
import ji.server.burner.xml.jiScheduledRedaction;
import ji.server.util.BooleanParams;
import view.util.StringUtil;

import startji.logging.jiLogManager;

/**
 * This is the top-level data object for an enqueued burn.
 */
public class jiScheduledBurn extends ji.persistence.Persistable 
{
	final private static long serialVersionUID = 4756298089452764582L;
    public final static boolean DEBUG = false;
	
	protected RedactionPolicyWrapper burnPolicy;
	/**
	 * Maps option names to values; the boolean flags go through BooleanParams, each read with its
	 * own default. createNew copies it wholesale.
	 */
	protected HashMap redactionOptions;
    /**
     * Names of policy parameters flagged editable, rebuilt by setBurnPolicy; setDeleteOriginal is
     * the only setter here that consults it.
     */
    protected HashSet editableRedactionOptions;
    protected jiScheduledRedaction scheduledRedaction;
    /**
     * Null until initStatus, setScheduleStatus or addBurnAttempt sets it; isQueued, isErrorStatus,
     * getBurnStatus, addStatusMessage, newStatus, getLastMessage and isInputRequired use it
     * without a null check.
     */
    protected StatusFile scheduleStatus;
    protected jiLogger logger;
    
	/**
	 * Unlike the protected constructor, this one creates neither the option map nor the editable
	 * set, and it takes its root from the given node.
	 */
	public jiScheduledBurn (jiScheduledRedaction aRedaction, jiLogger aLogger)
	{
		super (801, aRedaction);
        scheduledRedaction = aRedaction;
        logger = aLogger;
    }
	
	public jiScheduledBurn (boolean aDynamic, jiLogger aLogger) throws Exception
	{
        this(aDynamic, null, aLogger);
	}
	
	/**
	 * Creates the option map and editable set empty, stamps created and modified with the same
	 * instant, and records the parent id and the dynamic flag as child values of the new root.
	 */
	protected jiScheduledBurn (boolean aDynamic, String aParentId, jiLogger aLogger) throws Exception
	{
		super (800, ".brn", "-1");
		scheduledRedaction = (jiScheduledRedaction)rootNode;
		logger = aLogger;
		
		createdDate = new Date();
		modifiedDate = createdDate;
		
		scheduledRedaction.setChildValue("parentid", aParentId);
		scheduledRedaction.setChildValue("dynamic", String.valueOf(aDynamic));
		
		redactionOptions = new HashMap();
		editableRedactionOptions = new HashSet();
	}
	
	protected ji.parser.xml.XmlNode makeRoot (String aDocId) throws Exception
	{
		return new jiScheduledRedaction(aDocId, null);
	}
	
	public jiBurnSpecNode getBurnSpec()
	{
		jiBurnSpecNode answer = (jiBurnSpecNode)rootNode.getChild("burnspec");
		if (answer == null)
			jiLogManager.logTraceText(getParentId(), "ERROR:  missing burn spec in scheduled redaction - "+getId());
		return answer;
	}
    
    /**
     * Resolves to the (boolean, jiLogger) constructor with a null logger, so setId skips logging
     * for instances built here; the id is stored after passing through toInternalId.
     */
    public jiScheduledBurn(String aDocId) throws Exception
    {
        this (false, null);
        scheduledRedaction.setChildValue("id", toInternalId(aDocId));
    }
    
    public Persistable create(String aDocId) throws Exception
    {
        return new jiScheduledBurn(aDocId); 
    }
		
	public String getId()
	{
		return scheduledRedaction.getChildValue("id");
	}
    
    public jiScheduledRedaction getScheduledRedaction()
    {
        return scheduledRedaction;
    }
    
    /**
     * The status file is named from the id, so id 42 gives 42.status in the directory. The first
     * call builds the StatusFile with the policy id, which loads the policy if needed; later calls
     * only repoint the existing object at the new path.
     */
    public void initStatus(File aStatusDirectory)
    {
        if (scheduleStatus == null)
            scheduleStatus = new StatusFile(new File(aStatusDirectory, getId()+".status"), getBurnPolicyId(), logger);
        else
            scheduleStatus.setFile(new File(aStatusDirectory, getId()+".status"));
    }
	
	public void setId (String aValue)
	{
		try {
			scheduledRedaction.setChildValue("id", aValue);
		}
		catch (Exception e)
		{
			if (logger != null) logger.log("", e);
		}
	}
	
	public boolean isParameterEditable(String aParameter)
	{
		return editableRedactionOptions.contains(aParameter);
	}
    
    public void setUserId (String aValue) throws Exception
    {
        scheduledRedaction.setChildValue("userid", aValue);
    }
    
    public String getUserId ()
    {
        return scheduledRedaction.getChildValue("userid");
    }

    
    public void setUserPassword (String aValue) throws Exception
    {
        scheduledRedaction.setChildValue("userPassword", aValue);
    }
    
    public String getUserPassword ()
    {
        return scheduledRedaction.getChildValue("userPassword");
    }
    
    /**
     * Appends .brn to the raw id child, so id 42 gives 42.brn.
     */
    public String getExternalId()
    {
        return scheduledRedaction.getChildValue("id")+".brn";
    }
    
    public String getParentId()
    {
        return scheduledRedaction.getChildValue("parentid");
    }
	
	public boolean isDynamic()
	{
		return scheduledRedaction.getChildBoolean("dynamic");
	}
	
		/**
		 * Reads the burnPolicy field directly, so a policy must already be cached through
		 * getBurnPolicy or setBurnPolicy.
		 */
		public String getExternalAnnotationId()
	{
		return burnPolicy.getAnnotationsSource() + ".ant";
	}
    
    /**
     * The value is set first so that the annotations child exists before its attributes are
     * written. Only when the created child is a jiBase64DataNode is it marked base64, and
     * getAnnotations(true) relies on that mark to decode.
     */
    public void setAnnotations(String anAnnotations, String anEncoding, String aFormat) throws Exception
    {
        scheduledRedaction.setChildValue("annotations", anAnnotations);
        scheduledRedaction.getChild("annotations").setAttribute("encoding", anEncoding);
        scheduledRedaction.getChild("annotations").setAttribute("format", aFormat);
XmlNode theAnnotationNode = scheduledRedaction.getChild("annotations");
if (theAnnotationNode instanceof jiBase64DataNode)
	theAnnotationNode.setAttribute("content-transfer-encoding", "base64");
    }
    
    /**
     * Decoded data is returned only when the flag is true, the transfer encoding is base64 and the
     * node is a jiBase64DataNode; in every other case the raw child text is returned.
     */
    public String getAnnotations(boolean aDataOnlyFlag)
    {
if (aDataOnlyFlag)
{
	String theCTE = getAnnotationContentTransferEncoding();
	if (!StringUtil.isEmptyString(theCTE) && "base64".equals(theCTE))
	{
		XmlNode theAnn = scheduledRedaction.getChild("annotations");
		if (theAnn instanceof jiBase64DataNode)
			return ((jiBase64DataNode)theAnn).getDecodedData();
	}
}
        return scheduledRedaction.getChildText("annotations");
    }
    
    /**
     * This method and the two getters below all dereference the annotations child, so
     * setAnnotations must have run or the XML must already contain that child.
     */
    public String getAnnotationEncoding()
    {
        return scheduledRedaction.getChild("annotations").getAttribute("encoding");
    }
    
    public String getAnnotationFormat()
    {
        return scheduledRedaction.getChild("annotations").getAttribute("format");
    }
    
    public String getAnnotationContentTransferEncoding()
    {
        return scheduledRedaction.getChild("annotations").getAttribute("content-transfer-encoding");
    }
    
	/**
	 * Goes through getBurnPolicy so that the policy is loaded from the XML on first use; returns
	 * null when no policy exists.
	 */
	public String getBurnPolicyId()
	{
        String aReturnValue = null;
        getBurnPolicy();
        if (burnPolicy != null)
        {
            aReturnValue = burnPolicy.policyId();
        }
		return aReturnValue;
	}
	
	public RedactionPolicyWrapper getBurnPolicy ()
	{
        // The first non-null result is cached, so later changes to the XML policy are not seen
        // unless setBurnPolicy replaces the cache.
        if (burnPolicy == null)
            burnPolicy = scheduledRedaction.getPolicyData();
		return burnPolicy;
	}
	
	/**
	 * A null argument clears only the cache and leaves the XML and the editable set as they were.
	 * A policy with a null parameter list also keeps the old editable set. Otherwise the set is
	 * rebuilt: parameters deleteOriginal (editable) and multipage (not editable) give
	 * {deleteOriginal}.
	 */
	public void setBurnPolicy (RedactionPolicyWrapper aBurnPolicy)
	{
		burnPolicy = aBurnPolicy;
            if (aBurnPolicy != null)
            {
		scheduledRedaction.setPolicy(aBurnPolicy.getPolicy());
                java.util.List listOfParameters = burnPolicy.getParameters();
                if (listOfParameters != null)
                {
                    editableRedactionOptions = new HashSet();
                    int length = listOfParameters.size();
                    jiParameter aParameter = null;
                    for (int index = 0; index < length; index++)
                    {
                        aParameter = (jiParameter)listOfParameters.get(index);
                        if (aParameter.isEditable())
                        {
                            editableRedactionOptions.add(aParameter.getName());
                        }
                    }
                    
                }
            }
	}
    
    public boolean isParameterValueSet(String aParameter)
    {
        return redactionOptions.containsKey(aParameter);
    }
    
    /**
     * Returns an empty string both for a missing key and for a key mapped to null; any other value
     * is returned through toString.
     */
    public String getParameterValue(String aParameter)
    {
        String aValue = "";
        if (redactionOptions.containsKey(aParameter))
        {
            Object anObject = redactionOptions.get(aParameter);
            
            if (anObject != null)
                aValue = anObject.toString();
        }
        return aValue;
    }
	
	/**
	 * Returns the document IDs of all documentData elements, or null if there are none.
	 */
	public String[] getDocumentIds()
	{
		String[] ids = null;
		java.util.List documentDataElements = scheduledRedaction.getDocumentData();
		if (documentDataElements != null)
		{
			int length = documentDataElements.size();
			ids = new String[length];
			for (int index = 0; index < length; index++)
			{
				ids[index] = ((jiDocumentDataNode)documentDataElements.get(index)).getChildValue("documentId");
			}
		}
		return ids;
	}
	
	/**
	 * Appends a documentData node for each id after any nodes already present, without clearing
	 * first.
	 */
	public void setDocumentIds (String[] aValue) throws Exception
	{
		for (int i = 0; i < aValue.length; i++)
		{
			scheduledRedaction.addDocumentData(jiDocumentDataNode.forDocumentId(aValue[i]));
		}
	}
	
	public void setDocumentIds(java.util.List listOfIds) throws Exception
	{
		setDocumentIds((String[]) listOfIds.toArray(new String[listOfIds.size()]));
	}
	
	/**
	 * Sets the documentData elements for this object.
	 */
	public void setDocumentData(jiDocumentDataNode[] somePages)
	{
		// Appends after existing entries as well; only the single-node overload and setDocumentId
		// clear the list first.
		for (int i = 0; i < somePages.length; i++)
		{
			scheduledRedaction.addDocumentData(somePages[i]);
		}
	}
	
	/**
	 * Adds a single documentData element to this object.  If any exist
	 * beforehand, they are removed.
	 */
	public void setDocumentData(jiDocumentDataNode containedDocTitle) throws Exception
	{
		List documentDataElements = scheduledRedaction.getDocumentData();
		if (documentDataElements != null)
			documentDataElements.clear();
		
		scheduledRedaction.addDocumentData(containedDocTitle);
	}
	
	public void setDocumentId (String aDocumentId) throws Exception
    {
		java.util.List vec = scheduledRedaction.getChildren("documentData");
		if (vec != null)
			vec.clear();
		
		scheduledRedaction.addDocumentData(jiDocumentDataNode.forDocumentId(aDocumentId));
    }
    
    public List getDocumentData()
    {
        return scheduledRedaction.getDocumentData();
    }
    
    public Iterator getDocumentDataIterator()
    {
        List documentData = getDocumentData();
        if (documentData != null)
            return documentData.iterator();
        return null;
    }
    
    public int getDocumentCount()
    {
        return scheduledRedaction.getDocumentDataCount();
    }
    
    /**
     *	Returns the ID of the first, or only, document that is contained in the burn
     */
    public String getInternalDocId()
    {
        XmlNode theData = scheduledRedaction.getChild("documentData");
        if (theData == null)
            return "";
        else return theData.getChildText("documentId");
    }
    
    /**
     * Despite the name, returns a title: for one document, that document's title; for several, a
     * batch label looked up from the message resources; for none, an empty string.
     */
    public String getDocumentId ()
    {
        String aReturnValue = "";
        int numDocuments = scheduledRedaction.getDocumentDataCount();
        if (numDocuments == 1)
        {
            jiDocumentDataNode aDocument = scheduledRedaction.getDocumentDataNode();
            aReturnValue = aDocument.getDocumentTitle();
        }
        else if (numDocuments > 1)
            aReturnValue = MessageLookup.getString(1426, "galranix_redaction_batch_manager");
        return aReturnValue;
    }
    
    /**
     * The locale is not used, and the value passed on is the result of getDocumentId, which is
     * already a title or the batch label.
     */
    public String getDocumentTitle (java.util.Locale aLocale)
    {
        return getDocumentTitle(getDocumentId());
    }
    
    /**
     *	Returns the document title from the given ID
     */
    private String getDocumentTitle (String aDocumentId)
    {
        return jiDocumentDataNode.extractDocumentTitle(aDocumentId);
    }
    
    /**
     *	Returns a String[] of document titles
     */
    public String[] getDocumentTitles()
    {
        // With zero documents an empty array is returned, whereas getDocumentIds returns null in
        // that case.
        String[] titles = new String[scheduledRedaction.getDocumentDataCount()];
        if (titles.length != 0)
        {
            jiDocumentDataNode anAttr = null;
            java.util.List documentIds = scheduledRedaction.getDocumentData();
            for (int index = 0; index < titles.length; index++)
            {
                anAttr = (jiDocumentDataNode)documentIds.get(index);
                titles[index] = anAttr.getDocumentTitle();
            }
        }
        return titles;
    }
    
    /**
     *  Returns whether the document is new, and therefore needs to have a job
     */
    public boolean isNew()
    {
        // A burn with no status file attached counts as new.
        return (scheduleStatus == null || scheduleStatus.hasStatus(0));
    }
    
    public void setNew (boolean aNewFlag)
    {
        //  Not done - we maintain this based on the content of the status file
    }
    
    public boolean isQueued()
    {
        return scheduleStatus.hasStatus(2);
    }
	
	/** Whether a redaction may run now: the burn is queued (2) or waits for user input (50). */
	public boolean isReadyForRedaction()
	{
		// getStatus reports 0 when there is no status or no entry, so a burn that has never been
		// queued is not ready.
		int status = getStatus();
		return status == 2 || status == 50;
	}

	/** Whether a burn of it is running (3). */
	public boolean isInProgress()
	{
		return getStatus() == 3;
	}

	/**
	 * Any last status code above 99, for example 100, counts as an error; the result is false when
	 * there is no entry.
	 */
	public boolean isErrorStatus()
    {
        BurnResponse lastResponse = scheduleStatus.getLastEntry();
		return (lastResponse != null && lastResponse.getStatus() > 99);
    }
    
    /**
     *	Returns a boolean value from the named parameter key
     */
    public boolean isBooleanSet(String aParam)
    {
        return (BooleanParams.getBooleanParam(redactionOptions, aParam, false));
    }
	
	//  1  PDF to PDF redaction
    public boolean isPdfToPdf()
    {
		return BooleanParams.getBooleanParam(redactionOptions, "pdfToPdf", false);
    }
	
    public void setPdfTopdf (boolean aFlag)
    {
		BooleanParams.setBooleanParam(redactionOptions, "pdfToPdf", aFlag);
    }
    
    //  2  DOCX to PDF redaction
    public boolean isDocxToPdf()
    {
		return (BooleanParams.getBooleanParam(redactionOptions, "docxToPdf", false));
    }
    
    public void setDocxTopdf(boolean aFlag)
    {
		BooleanParams.setBooleanParam(redactionOptions, "docxToPdf", aFlag);
    }
    
    //  3  PPTX to PDF redaction
    public boolean isPptxToPdf()
    {
		return (BooleanParams.getBooleanParam(redactionOptions, "pptxToPdf", false));
    }
    
    public void setPptxTopdf(boolean aFlag)
    {
		BooleanParams.setBooleanParam(redactionOptions, "pptxToPdf", aFlag);
    }
    
    //  4  Delete original
    public boolean isDeleteOriginal()
    {
        return BooleanParams.getBooleanParam(redactionOptions, "deleteOriginal", false);
    }
    
    /**
     * Ignored unless the current policy marked deleteOriginal editable; with the empty set from
     * the protected constructor or from createNew, the call has no effect.
     */
    public void setDeleteOriginal (boolean aFlag)
    {
        if (editableRedactionOptions.contains("deleteOriginal"))
        	BooleanParams.setBooleanParam(redactionOptions, "deleteOriginal", aFlag);
    }
    
    //  5  New document required
    public void setNewDocument (boolean aFlag)
    {
        BooleanParams.setBooleanParam(redactionOptions, "newdoc", aFlag);
    }
    
    /**
     * Defaults to true when the flag was never set, unlike the other flags, which default to
     * false.
     */
    public boolean isNewDocument()
    {
        return (BooleanParams.getBooleanParam(redactionOptions, "newdoc", true));
    }
    
    //  6  Create multi-page PDF output
    public boolean isMultipageOutput()
    {
        return (BooleanParams.getBooleanParam(redactionOptions, "multipage", false));
    }
    
    public void setMultipageOutput(boolean aFlag)
    {
        BooleanParams.setBooleanParam(redactionOptions, "multipage", aFlag);
    }
    
    //  7  Merge documents
    public boolean isMergeDocuments ()
    {
        return (BooleanParams.getBooleanParam(redactionOptions, "mergeDocs", false));
    }
    
    public void setMergeDocuments (boolean aFlag)
    {
        BooleanParams.setBooleanParam(redactionOptions, "mergeDocs", aFlag);
    }
    
    /**
     * Falls back to 0 both when no status file is attached and when the file holds no entries.
     */
    public int getStatus()
	{
		if (scheduleStatus == null)
			return 0;
		else if(scheduleStatus.getLastEntry() == null)
			return 0;
		else 
			return scheduleStatus.getLastEntry().status;
	}
    
    public BurnResponse getCurrentStatus()
	{
		if (scheduleStatus != null)
			return scheduleStatus.getLastEntry();
		else
			return null;
	}
    
    /**
     * Requires a status file that holds at least one entry.
     */
    public BurnStatus getBurnStatus()
	{
		return BurnStatus.fromCode(scheduleStatus.getLastEntry().status);
	}
    
    public boolean isReviewRequired ()
    {
        return (BooleanParams.getBooleanParam(redactionOptions, "reviewRequired", false));
    }
    
    public void setReviewRequired (boolean aFlag)
    {
        BooleanParams.setBooleanParam(redactionOptions, "reviewRequired", aFlag);
    }
    
    /**
     *	Returns the naming pattern for the new document from the redaction policy,
     *	or null if there is none.
     */
    public String getNewDocNamePattern()
    {
        // Uses only the cached policy, so it returns null when no policy has been cached yet, even
        // if the XML holds one.
        String namingPattern = null;
        if (burnPolicy != null)
            namingPattern = burnPolicy.getRedactedTitle();
        return namingPattern;
    }
    
    /**
     *	Returns the naming pattern for the original document, defaulting to
     *	the original name.
     */
    public String getOriginalDocNamePattern()
    {
        // Falls back to ${originalName} when there is no cached policy or the policy gives no
        // original title.
        String namingPattern = null;
        if (burnPolicy != null)
            namingPattern = burnPolicy.getOriginalTitle();
        if (namingPattern == null)
            namingPattern = "${originalName}";
        return namingPattern;
    }
    
    public void setNewDocNamePattern (String aPattern) throws Exception
    {
        // Needs a cached policy; this setter and the one below write into the policy object, not
        // into the option map.
        burnPolicy.setRedactedTitle(aPattern);
    }
    
    public void setOriginalDocNamePattern (String aPattern) throws Exception
    {
        burnPolicy.setOriginalTitle(aPattern);
    }
		
	public StatusFile getScheduleStatus()
	{
		return scheduleStatus;
	}
	
	public void setScheduleStatus (StatusFile aFile)
	{
		scheduleStatus = aFile;
	}
	
	/**
	 * Adds an entry to the burn status file indicating the time that a redaction was attempted along with 
	 * the status code that resulted from it.
	 */
	public void addBurnAttempt(jiMessageNode aMsgNode, int statusCode) 
	{
		// Creates a status file without a path on first use, unlike initStatus. An IOException is
		// reported under the parent id instead of being thrown; the entry is appended with true as
		// the first flag, where newStatus passes false.
		try 
		{
			if (scheduleStatus == null)
				scheduleStatus = new StatusFile(getBurnPolicyId(), logger);
			
			scheduleStatus.append (statusCode, aMsgNode, true, false);
			
		} 
        catch (IOException e) 
		{
			jiLogManager.handleException(getParentId(), e);
		}
	}
	
	/**
	 * Adds an entry to the status file that is not considered an attempt.
	 */
	public void addStatusMessage(jiMessageNode aMsgNode, int statusCode) 
	{
		scheduleStatus.addEntry(aMsgNode, statusCode);
	}
	
	public void newStatus (jiMessageNode anUpdatedStatus,int aStatusCode) 
		throws IOException
	{
		newStatus(anUpdatedStatus, aStatusCode, false);
	}
    
    /**
     * The append flag is forwarded as the last argument to StatusFile.append, and the preceding
     * flag is always false here.
     */
    public void newStatus (jiMessageNode anUpdatedStatus, int aStatusCode, boolean anAppendFlag) 
		throws IOException
    {
        if (anAppendFlag)
        {
           scheduleStatus.append (aStatusCode, anUpdatedStatus, false, true);
        }
        else
          scheduleStatus.append (aStatusCode, anUpdatedStatus, false, false);
            
    }
    
    public jiMessageNode getLastMessage()
    {
        return scheduleStatus.getLastEntry().message;
    }
    
    /**
     * Code 50 is the same input-required code that isReadyForRedaction accepts.
     */
    public boolean isInputRequired ()
    {
        return (scheduleStatus.getLastEntry().status == 50);
    }
	
	public boolean isRedactedDocumentAvailable()
	{
		// False when the redaction has no filename or when the path is missing, is a directory or
		// cannot be read.
		boolean aReadyFlag = false;
		String aFilename = scheduledRedaction.getFilename();
		if (aFilename != null)
		{
			File aFile = new File (aFilename);
			aReadyFlag = aFile.isFile() && aFile.canRead(); 
		}
		return aReadyFlag;
	}
    
    /**
     * Copies the dynamic flag, the parent id, the user credentials, all options, and a reference
     * to the same policy object. The id, documents, annotations and status are not copied, and the
     * editable set starts empty, so setDeleteOriginal on the copy is ignored until setBurnPolicy
     * runs.
     */
    public jiScheduledBurn createNew() throws Exception
    {
        jiScheduledBurn newOne = new jiScheduledBurn(isDynamic(), scheduledRedaction.getChildValue("parentid"), logger);
        newOne.burnPolicy = burnPolicy;
        newOne.setUserId(getUserId());
        newOne.setUserPassword(getUserPassword());
        newOne.redactionOptions.putAll(redactionOptions);
        return newOne;
    }
    
    protected String getDocType()
	{
		return "scheduledredaction";
	}
	
	protected String getPublicId()		
	{
		return "-//EXAMPLE//DTD ScheduledBurn 1.0 XML//EN";
	}
}
