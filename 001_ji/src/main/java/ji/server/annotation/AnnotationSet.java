/*
 * Holds a document's annotation sections in one Vector and answers per-page queries over them,
 * returning each page's sections sorted by their index. Writing walks pages from 1 up to the
 * highest page, renders each page's sections as text lines ended by CRLF, and writes "[EMPTY]"
 * when nothing was produced. When merging, a previously saved set is parsed from the input stream.
 * Every page that has sections in this set replaces that page in the old set, and the combined set
 * is written instead. The output stream is closed after either kind of write.
 */
package ji.server.annotation;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import ji.logging.jiLogger;

/**
 * Container for a set of Annotations for a document
 */
public class AnnotationSet
{
	/**
	 * Highest page number found by getMaxPage; it starts at -1 and is only ever raised.
	 */
	private int maxPage = -1;
	private boolean countValid = false;
	/**
	 * Stays null until the first addAnnotation when the constructor is given null; every reader
	 * checks for that.
	 */
	private Vector annotations = null;
	
	public AnnotationSet(Vector vAnnotations)
	{
		// The given Vector is kept as this set's storage, so changes made through the caller's
		// reference show up here.
		annotations = vAnnotations;
	}
	
	/**
	 * Null sections are ignored; the backing Vector is created lazily with room for 100 entries.
	 */
	public final void addAnnotation(AnnotationSection annotation)
	{
		if (annotation != null)
		{
			if (annotations == null)
				annotations = new Vector(100);
			annotations.addElement(annotation);
			countValid = false;
		}
	}
	
	public final Vector getAnnotations()
	{
		return annotations;
	}
	
	public final int size()
	{
		if (annotations != null)
			return annotations.size();
		else
			return 0;
	}
	
	/**
	 * Scans every section and keeps the largest getPage() value; with no sections it returns -1,
	 * so page loops starting at 1 run zero times.
	 */
	public final int getMaxPage()
	{
		if (!countValid && annotations != null)
		{
			for (int i=0; i < annotations.size(); i++)
			{
				AnnotationSection ann = (AnnotationSection)annotations.elementAt(i);
				maxPage = Math.max(maxPage, ann.getPage());
			}
		}
		return maxPage;
	}
	
	/**
	 * Collects the sections whose page equals the argument and returns them sorted by index, or
	 * null when none match; callers pass -1 to get the sections stored with page -1.
	 */
	public final Vector getPageAnnotations(int page)
	{
		int size;
		Vector pageAnns = null;
		if (annotations != null)
		{
			AnnotationSection ann = null;
			size = annotations.size();
			for (int i=0; i < size; i++)
			{
				ann = (AnnotationSection)annotations.elementAt(i);	
				
				if (ann.getPage() == page)
				{
					if (pageAnns == null)
					{
						pageAnns = new Vector(100);
					}
					pageAnns.addElement(ann);
				}
			}
		}

		return sortByOrder(pageAnns);
	}
	
	/**
	 * Rebuilds the list without the given page's sections; the old Vector is cleared, so a
	 * reference obtained earlier from getAnnotations or passed to the constructor becomes empty.
	 */
	public final void removePage(int page)
	{
		if (annotations != null)
		{
			Vector tmp = new Vector(annotations.size());
			
			AnnotationSection ann = null;
			int size = annotations.size();
			for (int i=0; i < size; i++)
			{
				ann = (AnnotationSection)annotations.elementAt(i);
				if (ann.getPage() != page)
				{
					tmp.addElement(ann);
				}
			}

			annotations.clear();
			annotations = null;
			annotations = tmp;
		}		
	}

	/**
	 * Sorts a copy by ascending getIndex(); Collections.sort is stable, so sections with equal
	 * indexes keep their stored order. A null input gives null.
	 */
	private final Vector sortByOrder(Vector anns)
	{
		Vector clone = null;
		
		if (anns != null)
		{
			clone = (Vector)anns.clone();
			
			Collections.sort(clone, new Comparator()
			{
			      public int compare(Object a, Object b)
			      {
					  AnnotationSection annA = (AnnotationSection)a;
					  AnnotationSection annB = (AnnotationSection)b;
					  
					  if (annA.getIndex() < annB.getIndex()) return -1;
					  else if (annA.getIndex() > annB.getIndex()) return 1;
					  else return 0;
			      }
			});			
		}
		return clone;
	}
	
	/**
	 * Passing -1 as the page makes the non-merging path write every page from 1 to getMaxPage().
	 */
	public final void write(OutputStream output, InputStream input, String charset,boolean merge, jiLogger logger) throws Exception 
	{
		writeRange(output, input, charset, merge, -1, logger);
	}
	
	private final void writeRange(OutputStream output, InputStream input, String charset,boolean merge, int page, jiLogger logger) throws Exception 
	{						
		// Merging happens only when it is requested and an old stream exists; otherwise only this
		// set is written.
		boolean doMerge= !(!merge || (input == null));
		// The placeholder uses the platform default encoding, unlike rendered text, which is
		// encoded with charset.
		byte empty[]= "[EMPTY]".getBytes();

		if (doMerge)
		{			
				AnnotationSet  oldAnnotationSet = AnnotationParser.parse(input, charset, logger);
			// If null return a valid but empty AnnotationSet!		
				if (oldAnnotationSet == null) 
					oldAnnotationSet = new AnnotationSet(null);							
			
			int max = getMaxPage();			
			
			//First remove the pages of the old annotation set that have changed
			Vector pageAnns=null;			
			// Example: this set has pages 2 and 5, the old one pages 1, 2 and 3; old page 2 is
			// dropped here, and pages 1, 2, 3 and 5 are written below. A page whose current
			// sections are all marked for removal still drops the old page, so that page ends up
			// empty.
			for (int i=1; i <= max; i++)
			{
				pageAnns = getPageAnnotations(i);
				if(pageAnns!=null)
					oldAnnotationSet.removePage(i);
			}
		
			
			//Next add the modified pages from the current set
			for (int i=1; i <= max; i++)
			{
				pageAnns = getPageAnnotations(i);				
				if (pageAnns != null)
				{
					for (int j=0; j < pageAnns.size(); j++)
					{
						AnnotationSection ann = (AnnotationSection)pageAnns.elementAt(j);						
						if(!ann.isRemove())
	         				oldAnnotationSet.addAnnotation(ann);
                    }
				}
			}			
												
			if (oldAnnotationSet.size() > 0)
			{
				StringBuffer buf = null;				
				boolean fileEmpty = true;
				
				max = oldAnnotationSet.getMaxPage();
				// These loops start at 1, so sections on pages below 1 are not written.
				for (int i=1; i <= max; i++)
				{
					pageAnns = oldAnnotationSet.getPageAnnotations(i);
					buf = oldAnnotationSet. render(pageAnns, false);
					if (buf != null && buf.length() > 0)
					{
						output.write(buf.toString().getBytes(charset));
						fileEmpty = false;
					}
				}
				
				if (fileEmpty) 
					output.write(empty);	
			}						
			else
			{
				output.write(empty);	
			}	
			output.close();	
		}
		else
		{									
			StringBuffer buf = null;						
			boolean fileEmpty = true;
			int min = 1;
			int max = getMaxPage();
			
			// A positive page narrows the range to that one page; write always passes -1.
			if (page > 0)
			{
				min = page;
				max = page;
			}
			
			Vector pageAnns = null;	
						
			for (int i=min; i <= max; i++)
			{
				pageAnns = getPageAnnotations(i);
				buf = render(pageAnns, false);
				if (buf != null && buf.length() > 0)
				{
					output.write(buf.toString().getBytes(charset));
					fileEmpty = false;
				}
			}
		
			if (fileEmpty) 
				output.write(empty);
			output.close();
		}									
	}

	/**
	 * Gives null when the list is null or no section is either marked for removal or formatted; if
	 * only removal-marked sections are present, the buffer is empty but not null.
	 */
	public final StringBuffer render(Vector vAnnotations, boolean secured)
		throws UnsupportedEncodingException
	{
		StringBuffer content = null;
		if (vAnnotations != null)  
		{
			AnnotationSection ann;
			StringBuffer sectionContent = null;
			for (int i=0; i < vAnnotations.size(); i++)
			{
				ann = (AnnotationSection)vAnnotations.elementAt(i);

				// A section marked for removal is itself not written; the page's other sections are.
				if(ann.isRemove())
				{
					if (content == null)
						content = new StringBuffer();
					continue;
				}
				
				sectionContent = ann.format(secured);
				if (sectionContent != null)
				{
					if (content == null)
					{
						content = new StringBuffer();			
					}
					content.append(sectionContent);
				
					content.append("\r\n");
				}
			}
		}
	
		return content;
	}
}
