/*
 * Wraps a jiRedactionPolicy XML tree as a Persistable and reads or writes its titles,
 * destinations, annotation source and parameters through XmlPath lookups on the root node. accepts
 * builds a FilterChain on first use from the filter entries of the policy's documentset child.
 * createFilter loads each filter class by name, obtains an instance through its getInstance method
 * and passes it the entry's parameters. getRedactionParameters copies the redaction's
 * documentConfig parameters into a DocumentFlags object. Equality and hashing both rest on the
 * policy id.
 */
package ji.server.burner.data;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ji.document.DocumentFlags;
import ji.parser.xml.XmlNode;
import ji.parser.xml.XmlPath;
import ji.parser.xml.tag.jiParameter;
import ji.persistence.Persistable;
import ji.server.burner.batch.DocumentFilter;
import ji.server.burner.xml.jiDestination;
import ji.server.burner.xml.jiDocFilterConfig;
import ji.server.burner.xml.jiDocumentSet;
import ji.server.burner.xml.jiRedaction;
import ji.server.burner.xml.jiRedactionPolicy;

/**
 * Represents a document redaction policy.
 *
 */
public class RedactionPolicyWrapper
  extends Persistable
{
	private static final long serialVersionUID = -3031747396189081834L;

	/**
	 * Starts false in every constructor and changes only through setNew.
	 */
	private boolean            newFlag;
	private jiRedactionPolicy     policy;
	/**
	 * Null until the first accepts call builds it. Being transient, it is left out of
	 * serialization and is rebuilt lazily after deserialization.
	 */
	private transient FilterChain filterChain;

	/**
	 * Equals method compares this object's id to other policies and returns
	 * true if they are equal. 
	 */
	public boolean equals(Object other)
	{
		if (other instanceof RedactionPolicyWrapper)
		{
			// Any two wrappers with the same policy id are equal, which matches hashCode below.
			return ((RedactionPolicyWrapper)other).policyId().equals(policyId());
		}
		else
		{
			return super.equals(other);
		}
	}

	/**
	 * Returns a hashcode for this object based on its unique identifier.
	 */
	public int hashCode()
	{
		return policyId().hashCode();
	}
		
	/**
	 * Constructs a <code>RedactionPolicyWrapper</code> with a default name of the spec plus
	 * the file extension <i>.policy</i>.
	 */
	public RedactionPolicyWrapper(String name)
	throws Exception
	{
		// Delegates with persistence source 800. The two-argument constructor supplies the .policy
		// extension to the superclass.
		this(name,800);
	}

	public RedactionPolicyWrapper(String name, int persistenceSource)
	throws Exception
	{
		super(persistenceSource,".policy",name);
		// The root node held by the superclass must be a jiRedactionPolicy, or this cast throws
		// ClassCastException.
		policy = (jiRedactionPolicy) rootNode;
		// Sets the src attribute of redaction/template/annotations to the same name the policy was
		// opened with.
		setAnnotationsSource(name);
		this.newFlag = false;
	}

	public RedactionPolicyWrapper(jiRedactionPolicy policy)
	{
		super(801,policy);
		this.policy = policy;
		this.newFlag = false;
	}


	protected XmlNode makeRoot(String name)
	{
		return new jiRedactionPolicy(name,800);
	}


	public boolean accepts(Object docKey)
	{
		// The chain is built once per instance. This class never resets filterChain, so later
		// edits to the document set do not reach it.
		if (filterChain == null)
		{
			initFilters();
		}

		return filterChain.accept(docKey);
	}


	private void initFilters()
	{
		filterChain = new FilterChain();

		jiDocumentSet set= getDocumentSet();
		List list=null;
		// With no documentset child, or an empty filter list, the chain stays empty and accepts
		// every key.
		if (set != null)
		{
			list = set.getFilters();
		}

		if (list != null && list.isEmpty() == false)
		{
			jiDocFilterConfig filterConfig=null;
			DocumentFilter filter=null;

			for (Iterator i=list.iterator(); i.hasNext(); )
			{
				filterConfig = (jiDocFilterConfig) i.next();
				filter = createFilter(filterConfig);
				// A filter is null here only when getInstance returned null, and such filters are
				// left out of the chain.
				if (filter != null)
				{
					filterChain.addFilter(filter);
				}
			}
		}
	}



	public jiRedactionPolicy getPolicy()
	{
		return policy;
	}

	public String policyName()
	{
		return policy.getName();
	}

	public String policyTitle()
	{
		return policy.getDescription();
	}


	public String policyId()
	{
		return policy.getId();
	}

	public String getId()
	{
		return policy.getId();
	}

	public String getExternalId()
	{
		// Appends the superclass's fileExtension to the id. For id p1 and extension .policy, this
		// gives p1.policy.
		return policy.getId() + fileExtension;
	}


	public boolean isNew()
	{
		return newFlag;
	}
	
	public void setNew(boolean bNew)
	{
		this.newFlag = bNew;
	}
	

	public jiRedaction getRedaction()
	{
		return (jiRedaction)rootNode.getChild("redaction");
	}


	public DocumentFlags getRedactionParameters()
	{
		jiRedaction redact = getRedaction();
		if (redact != null)
		{
			Map configParams = redact.getDocumentConfigParameters();
			// Only entries whose key and value are both non-null are copied, because Hashtable
			// rejects null keys and values.
			Hashtable params = new Hashtable();
			Object key,val;

			Iterator i = configParams.keySet().iterator();
			while(i.hasNext())
			{
				key = i.next();
				if (key != null )
				{
					val = configParams.get(key);
					if (val != null )
					{
						params.put(key,val);
					}
				}
			}

			// The flags start from create(null, false) and then receive the copied parameters.
			DocumentFlags flags = DocumentFlags.create((String)null,false);
			flags.addParameters(params);
			return flags;
		}

		return null;
	}

	/** Writes the policy's redactionpolicy element, after an XML declaration when asked. */
	public void writeRedactions(java.io.PrintWriter writer, boolean declaration)
	{
		if (declaration)
			writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		writer.print(policy.toString());
	}

	public List getDestinations()
	{
		// The path is absolute from the redactionpolicy root, unlike the relative filing paths
		// used by the title accessors.
		return rootNode.findAll(
			XmlPath.parse("/redactionpolicy/filing/redacted/destinationlist/destination")
		);
	}


	public String getDestinationNames()
	{
		List l = getDestinations();
		StringBuffer s = null;

		// A null list yields null, and an empty list yields an empty string. Destinations named A
		// and B give "A, B".
		if (l != null)
		{
			s = new StringBuffer();
			jiDestination desc = null;
			int limit = l.size();
			for(int i=0; i<limit; ++i)
			{
				if (i>0)
				{
					s.append(", ");
				}
				desc = (jiDestination) l.get(i);
				s.append(desc.getDisplayName());
			}
		}
		return s==null?null:s.toString();
	}


	public String getRedactedTitle()
	{
		return rootNode.getText(
			XmlPath.parse("filing/redacted/title")
		);
	}


	public String getOriginalTitle()
	{
		return rootNode.getText(
			XmlPath.parse("filing/original/title")
		);
	}

	public void setOriginalTitle(String title) throws Exception
	{
		rootNode.setText(
			XmlPath.parse("filing/original/title"),
			title
		);
	}


	public void setRedactedTitle(String title) throws Exception
	{
		rootNode.setText(
			XmlPath.parse("filing/redacted/title"),
			title
		);
	}


	public jiDocumentSet getDocumentSet()
	{
		return loadDocumentSet(false);
	}



	public jiDocumentSet loadDocumentSet(boolean reload)
	{
		jiDocumentSet set=null;
		try
		{
			// With reload true, the documentset child is loaded again through loadChild. Otherwise
			// the child already in the tree is returned. Any exception is printed and null is
			// returned.
			if (reload)
			{
				set = (jiDocumentSet) policy.loadChild("documentset",true);
			}
			else
			{
				set = (jiDocumentSet) policy.getChild("documentset");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return set;
	}


	protected String getDocType()
	{
		return "redactionpolicy";
	}

	protected String getPublicId()
	{
		return "-//GALRANIX//DTD RedactionPolicy 1.0 XML//EN";
	}


	public Persistable create(String name) throws Exception
	{
		return new RedactionPolicyWrapper(name);
	}


	private DocumentFilter createFilter(jiDocFilterConfig filterConfig)
	{
		DocumentFilter filter = null;
		String filterName=filterConfig.getDisplayName();
		// The filter's display name is used directly as the class name, except for the single
		// alias that is mapped to a fixed class below.
		String className=filterName; //assumption is that filterName is class name

		if ("FileNet Document Class".equalsIgnoreCase(filterName))
		{
			className = "ji.filenet.workplace.jiDocumentClassFilter";
		}


		try
		{
			Class clazz = Class.forName(className);
			// getDeclaredMethod finds only a getInstance declared on the class itself, not an
			// inherited one, and it must take no arguments.
			Method method = clazz.getDeclaredMethod("getInstance",new Class[0]);
			// The class needs an accessible no-argument constructor. getInstance is then invoked
			// on that new object, and its return value is cast to DocumentFilter.
			Object filterObj = clazz.newInstance();
			filter = (DocumentFilter)method.invoke(filterObj,new Class[0]);
		}
		catch (ClassNotFoundException cnfe)
		{
			throw new IllegalArgumentException("Invalid filter definition or class missing from classpath:  " + filterName);
		}
		catch (NoSuchMethodException nsme)
		{
			throw new IllegalArgumentException("Filter class is not valid. Filter type = " + filterName);
		}
		catch (IllegalAccessException iae)
		{
			throw new IllegalArgumentException("Class found, but is not a valid DocumentFilter:  " + filterName);
		}
		catch (ClassCastException cce)
		{
			throw new IllegalArgumentException("Class found, but is not a DocumentFilter:  " + filterName);
		}
		catch (IllegalArgumentException iarge)
		{
			throw new IllegalArgumentException("Class found, but is not a DocumentFilter:  " + filterName);
		}
		catch (SecurityException iae)
		{
			throw new IllegalArgumentException("Class found, but could not access method:  " + filterName + "; " + iae.getMessage());
		}
		catch (InvocationTargetException ite)
		{
			throw new IllegalArgumentException("Class found, but is not a DocumentFilter:  " + filterName);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new IllegalArgumentException("Class found, but is error occured:  " + filterName + "; " + ex.getMessage());
		}

		if( filter != null )
		{
			jiParameter param=null;

			// Each parameter under parameterlist/parameter is passed to the filter, in list order,
			// as its display name and value.
			List parameterList = filterConfig.findAll(
				XmlPath.parse("/parameterlist/parameter")
			);

			if(parameterList != null)
			{
				int nParams = parameterList.size();
				for( int i = 0; i < nParams; i++ )
				{
					param = (jiParameter)(parameterList.get( i ));
					filter.addParameter( param.getDisplayName(), param.getParamValue());
				}
			}
		}

		return filter;
	}


    public String getAnnotationsSource()
    {
		return rootNode.getPathAttribute(
			XmlPath.parse("redaction/template/annotations[@src]")
		);
    }

    public void setAnnotationsSource(String name) throws Exception
    {
		rootNode.setAttribute(
			XmlPath.parse("redaction/template/annotations"),
			"src",
			name
		);
    }



    public String getPreviewDocumentSource()
    {
		return rootNode.getPathAttribute(
			XmlPath.parse("redaction/template/previewdocument[@src]")
		);
    }



    public List getParameters()
    {
		return policy.findAll(
			XmlPath.parse("redaction/parameterlist/parameter")
		);
    }
}
