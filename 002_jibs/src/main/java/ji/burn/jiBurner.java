/*
 * Wraps a document burner that lives behind its own class loader. The first construction builds
 * that loader with ClassLoaderBuilder, then loads the burner class and its five-argument
 * constructor into static fields. Each instance then holds one delegate created through
 * reflection. Every jiBurnableDocument call is forwarded by looking up the matching Method once,
 * caching it in a shared array slot and invoking it on the delegate; lookup failures are logged
 * and defaults are returned. setOverriddenClasspath affects loading only if it is called before
 * that first construction. Static helpers also write newline-terminated Completion and Status
 * lines to output streams.
 */
package ji.burn;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import ji.filter.output.jiUnknownImageWriterException;
import ji.logging.jiLogManagerProxy;
import ji.logging.jiLogger;

import jibs.UrlCodec;
import jibs.TimeFormatter;
import jibs.StringUnescaper;
import jibs.StringUtil;
import jibs.ClassLoaderBuilder;

import startji.logging.jiLogManager;
import startji.logging.jiLogWriter;
import startji.logging.jiLoggingLogger;
import startji.logging.jiLoggingPropertyInitialisation;

public class jiBurner
implements jiBurnableDocument
{		
	/**
	 * Class loader built by loadBurnerClass and shared by all instances; it is replaced each time
	 * loadBurnerClass runs, and getBurnerClass returns null while it is null.
	 */
	private static ClassLoader loader; 
	/**
	 * Set after a ClassNotFoundException; once set, getBurnerClass returns null for the life of
	 * the class because it is never reset.
	 */
	private static boolean loadFailed = false;
	
	/**
	 * Burner class loaded through loader, cached after the first successful load.
	 */
	private static Class clBurnerClass;
	/**
	 * Set when loading the class or its constructor throws; later constructors then skip loading
	 * and create no delegate.
	 */
	private static boolean clConstructorFailed = false;
	/**
	 * Five-argument constructor of the burner class, shared by every instance.
	 */
	private static Constructor clBurnerConstructor;
	/**
	 * Cached getErrorText method, kept apart from methodCache because getErrorText is static and
	 * has no instance logger.
	 */
	private static Method clErrorTextMethod = null;
	/**
	 * One slot per forwarded method, indexed by the fixed methodID each forwarder declares. IDs 0
	 * to 40 are each used exactly once, so a new forwarder needs a new index and, past 40, a
	 * larger array. A null slot means no lookup has succeeded yet.
	 */
	private static Method methodCache[] = new Method[41];
	/**
	 * Copy of extra class path entries, read by loadBurnerClass; null means none.
	 */
	private static String [] overriddenClasspath = null;
	
	/**
	 * Proxy for the log name chosen in the constructor.
	 */
	private jiLogger logger;
	/**
	 * Burner created through reflection. It stays null if loading or construction failed, and
	 * forwarded calls then log the failure and return their defaults.
	 */
	private jiBurnableDocument delagater;
		
  /**
   * Counter for generated log names, read and incremented only under the class lock in
   * initLogName.
   */
  private static int instanceCount = 0;
	private String logName = ""; // Format: "cl-burner-0"

  /**
   * Passes a null log name, so initLogName generates a numbered one such as cl-burner-0.
   */
  public jiBurner(String servletPath, String burnerPort, jiBurnerListener listener, PrintWriter writer) 
  throws FileNotFoundException
  {
  	this(servletPath, burnerPort, null, listener, writer);
  }
  
  /**
   * Throws FileNotFoundException only when the burner's own constructor throws it. Other failures
   * are logged, and the instance is left without a delegate.
   */
  public jiBurner(String servletPath, 
                  String burnerPort, 
                  String logName,
                  jiBurnerListener jiburnerlistener, 
                  PrintWriter writer) 
  throws FileNotFoundException
  {
  	// Runs first because the log writer and the logger below are keyed by this.logName.
  	initLogName(logName);  	
  	
  	// create Log writer delegating to the PrintWriter
  	PrintWriterLogWriter logWriter = new PrintWriterLogWriter(writer); 
  	// Registers the PrintWriter-backed writer under this instance's log name; the proxy created
  	// next uses the same name.
  	jiLogManager.setLogWriter(this.logName, logWriter);
  	
		logger = new jiLogManagerProxy(this.logName);
		
		// Loading happens only while it has neither succeeded nor failed, normally on the first
		// construction; later instances reuse the static constructor.
		if( (clBurnerConstructor == null) &&
				(clConstructorFailed == false))
		{		
			try
			{
				// Builds a new class loader and loads the burner class; an exception from either
				// step lands in the catch below.
				Class burnerClass = loadBurnerClass(servletPath, burnerPort, this.logName);
				// A null class leaves clConstructorFailed unset, so the next construction runs
				// loadBurnerClass again; getBurnerClass then returns null at once because
				// loadFailed stays set.
				if(burnerClass != null)
				{
					// The burner must declare a public constructor with exactly these five
					// parameter types. Otherwise getConstructor throws NoSuchMethodException and
					// loading is marked failed.
					clBurnerConstructor = burnerClass.getConstructor(new Class[] {
						String.class, String.class, String.class, jiBurnerListener.class, PrintWriter.class});
				}				
				
			} // try
			catch(Throwable t)
			{
				// A failure logged here marks loading as failed for all later instances, which
				// then get no delegate.
				logger.log(null, t);
				clConstructorFailed = true;
			}			
		} // if

		// Still null after a failure in this or an earlier construction; the instance is then left
		// without a delegate and no exception reaches the caller.
		if(clBurnerConstructor != null)
		{
			try
			{
				// Passes the logName argument as given, which may be null, not the generated
				// this.logName. The cast works only if the loaded class implements the same
				// jiBurnableDocument type that this class sees; a ClassCastException lands in the
				// Throwable branch.
				delagater = (jiBurnableDocument )clBurnerConstructor.newInstance(new Object[] {
					servletPath, burnerPort, logName, jiburnerlistener, writer});
			}
			catch(InvocationTargetException ex)
			{
				// Only FileNotFoundException and unchecked causes reach the caller. Any other
				// cause is logged.
				Throwable t = ex.getCause();
				if(t instanceof FileNotFoundException)
					throw (FileNotFoundException)t;
				else if(t instanceof RuntimeException)
					throw (RuntimeException)t;
				else
					logger.log(null, t);
			}			
			catch(Throwable t)
			{
				// Covers instantiation and access failures and a failed cast; they are logged and
				// delagater stays null.
				logger.log(null, t);			
			}
		}		
  }	

  /**
   * Builds the class loader from the servlet path and port, then loads the burner class through
   * it. It throws when no loader is produced; the constructor catches this and marks loading as
   * failed.
   */
  private Class loadBurnerClass(String servletPath, String burnerPort, String logName)
  throws Exception
  {
  	// The two boolean arguments are trace flags read from jiLogManager at the moment of the call.
  	ClassLoaderBuilder clBuilder = new ClassLoaderBuilder(logger,
  				jiLogManager.isTrace(47),
  				jiLogManager.isTrace(5),
  				logName);
  	// overriddenClasspath is read only here, so once the constructor is cached, later calls to
  	// setOverriddenClasspath change nothing.
  	clBuilder.setOverriddenJars(overriddenClasspath);
  	// Overwrites the shared loader each time this runs.
  	loader = clBuilder.createClassLoader(servletPath, burnerPort);
  	if(loader == null)
  		throw new Exception("Failed to load internal Servlet - no classloader");
  	return getBurnerClass(logger);
  }
  
  /**
   * Instance shortcut that passes this instance's logger to the static lookup.
   */
  private Class getBurnerClass()
  {
  	return getBurnerClass(logger);
  }
  
  /**
   * Loads the burner class at most once and caches it in clBurnerClass. It returns the cached
   * class, or null while no loader exists or after a ClassNotFoundException. Only
   * ClassNotFoundException is handled here; any other error from loadClass propagates to the
   * caller, including forwarders, which call this outside their try blocks.
   */
  private static Class getBurnerClass(jiLogger l)
  {
		if( (clBurnerClass == null) &&
				(loader != null) &&
				(loadFailed == false) &&
				(loader != null) )
		{
			try
			{
				// The fully qualified class name is joined from its package part and simple name
				// by StringUtil at run time.
				String clName = StringUtil.joinWithDot("ji.server.burner", "jiBurner");				

				if(loader != null)
	  			clBurnerClass = loader.loadClass(clName);
				else
					clBurnerClass = Class.forName(clName);
	  		  			
			} // try
			catch(ClassNotFoundException cex)
			{
				// A null logger comes from the static getErrorText, so the trace goes to standard
				// error instead.
				if(l != null)
					l.log(null, cex);
				else
					cex.printStackTrace();
				// Makes the failure permanent: later calls skip the load and return null.
				loadFailed = true;
			} // catch				
		} // if		
		return clBurnerClass;
  }
  
  /**
   * Uses the given name as is, or generates a numbered one when it is null.
   */
  private void initLogName(String logName)
  {
  	if(logName == null) 
  	{
  		synchronized(jiBurner.class)
  		{
  			// The increment and the name are taken in one step under the class lock, so each
  			// name's number is used once.
  			this.logName = "cl-burner-" + (instanceCount++);
  		}
  	} // if
  	else 
  	{
  		this.logName = logName;
  	}
  } // initLogName()
  
  
  /**
   * Delegates to TimeFormatter for the current time as a string.
   */
  public static final String getTimeString()
  {
		return TimeFormatter.currentTimeString();	
  } // getTimeString
  
  /**
   * Hands the trace settings in props to jiLoggingPropertyInitialisation, together with a logger
   * that writes to writer, or null when writer is null.
   */
  public static void initTrace(Properties props, PrintWriter writer)
  {
  	PrintWriterLogger writerLogger = null;
  	
  	if(writer != null)
  		writerLogger = new PrintWriterLogger(writer);
  	
  	jiLoggingPropertyInitialisation.initTrace(props, writerLogger);
  } // initTrace()
    
  
  /**
   * Adapts a PrintWriter to jiLoggingLogger for initTrace; with a null writer, both log methods
   * print nothing.
   */
  static class PrintWriterLogger
  implements jiLoggingLogger
  {
  	PrintWriter writer;
  	public PrintWriterLogger(PrintWriter writer)
  	{
  		this.writer = writer;
  	}

		public void log(String message)
    {
			if(writer != null)
				writer.println(message);
    } // log()
  	
		/**
		 * When a writer is set, throwable must not be null, because its stack trace is printed.
		 */
		public void log(String message, Throwable throwable)
    {
			// The message line is printed before the stack trace, so both appear together in the
			// writer.
			log(message);
			if(writer != null)
				throwable.printStackTrace(writer);
    } // log()		
  } // class PrintWriterLogger
  
  /**
   * Sets additional class path entries that are handed to the class loader
   * builder when the burner class is loaded. A copy of the array is kept.
   */
  public static final void setOverriddenClasspath(String overriddenClasspath[])
  {
  	// A null argument clears any earlier entries.
  	if(overriddenClasspath == null)
  		jiBurner.overriddenClasspath = null;
  	else
  	{
  		jiBurner.overriddenClasspath = new String[overriddenClasspath.length];
  		// Copies element by element, so later changes to the caller's array do not affect loading.
  		for(int i = 0; i < overriddenClasspath.length; i++)
  			jiBurner.overriddenClasspath[i] = overriddenClasspath[i];
  	} // else
  } // setOverriddenClasspath()
  
  /**
   * Turns null into an empty string and URL-encodes any other text with UrlCodec before it is
   * placed in a colon-separated protocol line.
   */
  protected static String escapeMessage(String message)
	{
		if(message == null)
			message = "";
		
		else
			message = UrlCodec.urlEncode(message);
		
		return message;
	}  
  
	/**
	 * Writes one line of the form Completion:FAILED:<escaped message> and closes the stream, so
	 * this must be the last write; a null message gives Completion:FAILED: with an empty tail.
	 */
	public static final void sendCompletionFailed(OutputStream os, String message)
	throws IOException
	{		
		// Each part is encoded with the platform default charset by String.getBytes.
		os.write("Completion:FAILED".getBytes());
		os.write(":".getBytes());
		os.write(escapeMessage(message).getBytes());
		os.write("\n".getBytes());
		os.flush();
		os.close();		
	} // sendCompletionFailed()
	
	/**
	 * Same as sendCompletionOK with no text, producing the line Completion:OK.
	 */
	public static final void sendCompletionOK(OutputStream os)
	throws IOException
	{
		sendCompletionOK(os, null);
	} // sendCompletionOK

	/**
	 * Appends a colon and the escaped text only when text is neither null nor empty, so "" gives
	 * plain Completion:OK and a non-empty text gives Completion:OK:<escaped text>; the stream is
	 * then closed.
	 */
	public static void sendCompletionOK(OutputStream os, String text)
	throws IOException
	{		
		String toWrite = "";
		
		if((text != null) && ( ! text.equals("")))
			toWrite = ":" + escapeMessage(text);
		
		os.write(("Completion:OK" + toWrite).getBytes());		
		os.write("\n".getBytes());
		os.flush();
		os.close();					
	} // sendCompletionOK
		
	/**
	 * Writes a Status line with the progress number and the escaped title; progress 42 with a null
	 * title gives Status:42: with an empty tail. It flushes but does not close, so several status
	 * lines can precede the final completion line.
	 */
	public static final void sendProgressText(OutputStream os, int progress, String title)
	throws IOException
	{
		os.write("Status".getBytes());
		os.write(":".getBytes());
		os.write(String.valueOf(progress).getBytes());
		os.write(":".getBytes());
		os.write(escapeMessage(title).getBytes());
		os.write("\n".getBytes());
		os.flush();
	}
	
	/**
	 * Thin pass-through to StringUnescaper.
	 */
	public static final String unescape(String codec)
	{
		return StringUnescaper.unescape(codec);
	}
	
	/**
	 * Forwards to the burner's setExtendedLogging through slot 0. Every forwarder below follows
	 * the same steps: look up the Method once into its methodCache slot, invoke it on delagater,
	 * rethrow selected exception causes and log other failures.
	 */
	public void setExtendedLogging(boolean extendedLogging)
	{
		int methodID = 0;
		// The lookup runs while the slot is null, so a failed getMethod is retried, and logged
		// again, on every call.
		if(methodCache[methodID] == null)
		{
			// Null when the burner class could not be loaded; the call then does nothing.
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					// Boolean.TYPE is the primitive boolean class, so this matches
					// setExtendedLogging(boolean) and not an overload taking Boolean.
					methodCache[methodID] = c.getMethod("setExtendedLogging", 
							new Class[] {Boolean.TYPE});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				// The boolean is boxed into the argument array and unboxed again by Method.invoke.
				methodCache[methodID].invoke(delagater, new Object[] {extendedLogging});				
			} // try
			catch(InvocationTargetException ex)
			{
				// Unwraps what the burner threw: runtime exceptions reach the caller unchanged,
				// while checked exceptions and Errors are dropped without logging.
				Throwable t = ex.getCause();
				if(t instanceof RuntimeException)
					throw (RuntimeException)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
	} // setExtendedLogging()


	/**
	 * Slot 3; slot numbers do not follow the order of the methods in this file.
	 */
	public void setBurnPDFToPDF(boolean burnPDFToPDF)
	{
		int methodID = 3;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("setBurnPDFToPDF", 
							new Class[] {Boolean.TYPE});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				methodCache[methodID].invoke(delagater, new Object[] {burnPDFToPDF});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof RuntimeException)
					throw (RuntimeException)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
	} // setBurnPDFToPDF()
	
	/**
	 * Slot 4; like the other setters, it does nothing when the burner class is missing.
	 */
	public void setBurnDOCXToPDF(boolean burnDOCXToPDF)
	{
		int methodID = 4;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("setBurnDOCXToPDF", 
							new Class[] {Boolean.TYPE});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				methodCache[methodID].invoke(delagater, new Object[] {burnDOCXToPDF});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof RuntimeException)
					throw (RuntimeException)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
	} // setBurnDOCXToPDF()	

	/**
	 * Slot 5, with the same error handling as setExtendedLogging.
	 */
	public void setBurnPPTXToPDF(boolean burnPPTXToPDF)
	{
		int methodID = 5;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("setBurnPPTXToPDF", 
							new Class[] {Boolean.TYPE});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				methodCache[methodID].invoke(delagater, new Object[] {burnPPTXToPDF});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof RuntimeException)
					throw (RuntimeException)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
	} // setBurnPPTXToPDF()
	
	/**
	 * Slot 6; a checked exception from the burner is swallowed here because only RuntimeException
	 * causes are rethrown.
	 */
	public void setBurnAnyFileFormat(boolean burnAnyFileFormat)
	{
		int methodID = 6;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("setBurnAnyFileFormat", 
							new Class[] {Boolean.TYPE});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				methodCache[methodID].invoke(delagater, new Object[] {burnAnyFileFormat});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof RuntimeException)
					throw (RuntimeException)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
	} // setBurnAnyFileFormat()	

	/**
	 * Slot 1, a primitive boolean parameter like the other switches.
	 */
	public void setIgnoreEmptyAnnotations(boolean ignoreEmptyAnnotations)
	{
		int methodID = 1;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("setIgnoreEmptyAnnotations", 
							new Class[] {Boolean.TYPE});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				methodCache[methodID].invoke(delagater, new Object[] {ignoreEmptyAnnotations});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof RuntimeException)
					throw (RuntimeException)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
	} // setIgnoreEmptyAnnotations()
	
	/**
	 * Slot 2, a primitive boolean parameter like the other switches.
	 */
	public void setIgnoreInvalidAnnotations(boolean ignoreInvalidAnnotations)
	{
		int methodID = 2;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("setIgnoreInvalidAnnotations", 
							new Class[] {Boolean.TYPE});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				methodCache[methodID].invoke(delagater, new Object[] {ignoreInvalidAnnotations});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof RuntimeException)
					throw (RuntimeException)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
	} // setIgnoreInvalidAnnotations()

	
	/**
	 * Slot 32; the empty Class array selects the no-argument releaseResources.
	 */
	public void releaseResources()
	{
		int methodID = 32;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("releaseResources", 
							new Class[] {});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				methodCache[methodID].invoke(delagater, new Object[] {});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof RuntimeException)
					throw (RuntimeException)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
	} // releaseResources()	
	
	/**
	 * Returns the burner's count through slot 33, or 0 when the class or method is missing, no
	 * delegate exists, or a non-runtime cause was dropped, so callers cannot tell an empty
	 * document from a failure.
	 */
	public int getDocumentPageCount()
	{
		int methodID = 33;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("getDocumentPageCount", 
							new Class[] {});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				// The Integer result is unboxed into the int return value.
				return (Integer )methodCache[methodID].invoke(delagater, new Object[] {});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof RuntimeException)
					throw (RuntimeException)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
		return 0;
	} // getDocumentPageCount()	

	/**
	 * Forwards the single-path burnAnnotations through slot 24. Unlike the setters, any Exception
	 * cause, checked or unchecked, is rethrown, including jiBurnFailedException. Only Errors are
	 * dropped, and null is returned whenever nothing was rethrown and no result came back.
	 */
	public String burnAnnotations(String documentPath, String urlAnnotationCodec)
	throws Exception,jiBurnFailedException
	{
		int methodID = 24;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("burnAnnotations", 
							new Class[] {String.class, String.class});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				return (String )methodCache[methodID].invoke(delagater, 
						new Object[] {documentPath, urlAnnotationCodec});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof Exception)
					throw (Exception)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
		return null;
	} // burnAnnotations()		
	
	/**
	 * Slot 25; String[].class keeps this lookup apart from the single-path overload in slot 24.
	 */
	public String burnAnnotations(String[] documentPaths, String urlAnnotationCodec)
	throws Exception,jiBurnFailedException
	{
		int methodID = 25;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("burnAnnotations", 
							new Class[] {String[].class, String.class});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				return (String )methodCache[methodID].invoke(delagater, 
						new Object[] {documentPaths, urlAnnotationCodec});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof Exception)
					throw (Exception)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
		return null;
	} // burnAnnotations()	
	
	/**
	 * Slot 26; int.class matches the primitive page bounds, which are boxed into the argument
	 * array.
	 */
	public String burnAnnotations(String documentPath,
			int pageFrom, int pageTo, String urlAnnotationCodec)
	throws Exception,jiBurnFailedException
	{
		int methodID = 26;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("burnAnnotations", 
							new Class[] {String.class, int.class, int.class, String.class});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				return (String )methodCache[methodID].invoke(delagater, 
						new Object[] {documentPath, pageFrom, pageTo, urlAnnotationCodec});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof Exception)
					throw (Exception)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
		return null;
	} // burnAnnotations()	
	
	/**
	 * Slot 40 is the last index methodCache can hold, since the array has 41 entries.
	 */
	public String burnAnnotations(String documentPath,
			int pageFrom, int pageTo, int dpi, String urlAnnotationCodec,
			PrintWriter debugWriter)
	throws Exception,jiBurnFailedException
	{
		int methodID = 40;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("burnAnnotations", 
							new Class[] {String.class, int.class, int.class, int.class, String.class, PrintWriter.class});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				// debugWriter is handed to the burner as is, including null.
				return (String )methodCache[methodID].invoke(delagater, 
						new Object[] {documentPath, pageFrom, pageTo, dpi, urlAnnotationCodec, debugWriter});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof Exception)
					throw (Exception)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
		return null;
	} // burnAnnotations()			
	
	/**
	 * Slot 27; same rethrow rule as burnAnnotations, so any Exception cause reaches the caller.
	 */
	public String burnAnnotationsFromIni(String iniPath, String documentPath)
	throws Exception,jiBurnFailedException
	{
		int methodID = 27;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("burnAnnotationsFromIni", 
							new Class[] {String.class, String.class});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				return (String )methodCache[methodID].invoke(delagater, 
						new Object[] {iniPath, documentPath});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof Exception)
					throw (Exception)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
		return null;
	} // burnAnnotationsFromIni()		
	
	/**
	 * Slot 28, the String[] overload of slot 27.
	 */
	public String burnAnnotationsFromIni(String[] iniPaths, String documentPath)
	throws Exception,jiBurnFailedException
	{
		int methodID = 28;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("burnAnnotationsFromIni", 
							new Class[] {String[].class, String.class});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				return (String )methodCache[methodID].invoke(delagater, 
						new Object[] {iniPaths, documentPath});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof Exception)
					throw (Exception)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
		return null;
	} // burnAnnotationsFromIni()			
	
	/**
	 * Slot 29; pageNumber is boxed to Integer for the int parameter.
	 */
	public String burnAnnotationsFromIni(String iniPath, String documentPath, int pageNumber)
	throws Exception,jiBurnFailedException
	{
		int methodID = 29;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("burnAnnotationsFromIni", 
							new Class[] {String.class, String.class, int.class});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				return (String )methodCache[methodID].invoke(delagater, 
						new Object[] {iniPath, documentPath, pageNumber});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof Exception)
					throw (Exception)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
		return null;
	} // burnAnnotationsFromIni()		
	
	/**
	 * Slot 30, combining an array of ini paths with a page number.
	 */
	public String burnAnnotationsFromIni(String[] iniPaths, String documentPath, int pageNumber)
	throws Exception,jiBurnFailedException
	{
		int methodID = 30;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("burnAnnotationsFromIni", 
							new Class[] {String[].class, String.class, int.class});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				return (String )methodCache[methodID].invoke(delagater, 
						new Object[] {iniPaths, documentPath, pageNumber});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof Exception)
					throw (Exception)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
		return null;
	} // burnAnnotationsFromIni()			
		
  /**
   * Static, so it uses getBurnerClass(null) and its own cached Method. It returns null until some
   * constructor has built the loader, and reports lookup failures on standard error because there
   * is no instance logger.
   */
  public static String getErrorText()
  {
    if( (clErrorTextMethod == null) )
    {
    	Class c = getBurnerClass(null);
    	if(c != null)
    	{
				try
				{
					clErrorTextMethod = c.getMethod("getErrorText", 
							new Class[] {});
				} // try
				catch(Exception ex)
				{
					ex.printStackTrace();
				}    			
    	}
    } // if
    
		if(clErrorTextMethod != null)
		{
			try
			{
				// The null target makes this a static call on the burner class, so no delegate is
				// needed.
				return (String )clErrorTextMethod.invoke(null, 
						new Object[] {});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof RuntimeException)
					throw (RuntimeException)t;			
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
		} // if		
		return null;    
  } // getErrorText()
  
  /**
   * Per-instance counterpart of getErrorText, read from delagater through slot 34; returns null
   * when the call cannot be made.
   */
  public String getLastErrorText()
  {
		int methodID = 34;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("getLastErrorText", 
							new Class[] {});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				return (String )methodCache[methodID].invoke(delagater, 
						new Object[] {});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof RuntimeException)
					throw (RuntimeException)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
		return null;    	  	
  } // getLastErrorText()
  
	/**
	 * Slot 8, with a primitive boolean parameter.
	 */
	public void setBurnColor(boolean burnColor) 
	{
		int methodID = 8;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("setBurnColor", 
							new Class[] {Boolean.TYPE});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				methodCache[methodID].invoke(delagater, new Object[] {burnColor});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof RuntimeException)
					throw (RuntimeException)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
	} // setBurnColor()
  
	/**
	 * Slot 7. Besides runtime exceptions, a jiUnknownImageWriterException from the burner reaches
	 * the caller; other checked causes are dropped.
	 */
	public void setOutputFormat(String formatType,
			Properties properties) 
	throws jiUnknownImageWriterException
	{
		int methodID = 7;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("setOutputFormat", 
							new Class[] {String.class, Properties.class});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				methodCache[methodID].invoke(delagater, new Object[] {formatType, properties});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof jiUnknownImageWriterException)
					throw (jiUnknownImageWriterException)t;				
				else if(t instanceof RuntimeException)
					throw (RuntimeException)t;		
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
	} // setOutputFormat()  
  
	/**
	 * Slot 35; double.class matches only a primitive double parameter.
	 */
	public void setZoom(double zoom)
	{
		int methodID = 35;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					// The primitive zoom argument is boxed to Double when invoked.
					methodCache[methodID] = c.getMethod("setZoom", 
							new Class[] {double.class});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				methodCache[methodID].invoke(delagater, new Object[] {zoom});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof RuntimeException)
					throw (RuntimeException)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
	} // setZoom()
	
	/**
	 * Slot 36; the rotation value is passed through unchanged.
	 */
	public void setRotation(int rotation)
	{
		int methodID = 36;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("setRotation", 
							new Class[] {int.class});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				methodCache[methodID].invoke(delagater, new Object[] {rotation});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof RuntimeException)
					throw (RuntimeException)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
	} // setRotation()
	
	/**
	 * Slot 9; Long.TYPE matches a primitive long parameter.
	 */
	public void setHighMemTrigger(long highMemTrigger)
	{
		int methodID = 9;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("setHighMemTrigger", 
							new Class[] {Long.TYPE});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				methodCache[methodID].invoke(delagater, new Object[] {highMemTrigger});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof RuntimeException)
					throw (RuntimeException)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
	} // setHighMemTrigger()
	
	/**
	 * Slot 10; any Exception cause, checked or not, is rethrown, as the throws Exception clause
	 * allows.
	 */
	public void openFile(String filename, int pageOffset)
	throws Exception
	{
		int methodID = 10;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("openFile", 
							new Class[] {String.class, int.class});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				methodCache[methodID].invoke(delagater, new Object[] {filename, pageOffset});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof Exception)
					throw (Exception)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
	} // openFile(String, int)

	/**
	 * Slot 13; a no-argument call where only runtime causes are rethrown.
	 */
	public void closeDocument()
	{
		int methodID = 13;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("closeDocument", 
							new Class[] {});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				methodCache[methodID].invoke(delagater, new Object[] {});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof RuntimeException)
					throw (RuntimeException)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
	} // closeDocument

	/**
	 * jiBurnFailedException and unchecked exceptions from the burner reach the caller. Other
	 * causes are dropped without logging.
	 */
	public void burn(String imageFile)
	throws jiBurnFailedException
	{
		int methodID = 14;
		if(methodCache[methodID] == null)
		{
			// Passes the instance logger directly, the same lookup that getBurnerClass() performs.
			Class c = getBurnerClass(logger);			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("burn", 
							new Class[] {String.class});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				methodCache[methodID].invoke(delagater, new Object[] {imageFile});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof jiBurnFailedException)
					throw (jiBurnFailedException)t;			
				else if(t instanceof RuntimeException)
					throw (RuntimeException)t;
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
	} // burn()

	/**
	 * Same exception rule as burn: jiBurnFailedException and unchecked causes are rethrown.
	 */
	public void burnPage(String imageFile)
	throws jiBurnFailedException
	{
		// Slot 15; it looks up the class through getBurnerClass(), unlike burn, with the same
		// result.
		int methodID = 15;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("burnPage", 
							new Class[] {String.class});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				methodCache[methodID].invoke(delagater, new Object[] {imageFile});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof jiBurnFailedException)
					throw (jiBurnFailedException)t;			
				else if(t instanceof RuntimeException)
					throw (RuntimeException)t;
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
	} // burnPage()
	
	/**
	 * Slot 16, taking a primitive int page number.
	 */
	public void setPage(int pageNumber)
	{
		int methodID = 16;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("setPage", 
							new Class[] {int.class});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				methodCache[methodID].invoke(delagater, new Object[] {pageNumber});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof RuntimeException)
					throw (RuntimeException)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
	} // setPage(int)
	
	/**
	 * Slot 21; like getDocumentPageCount, it returns 0 on any failure that is not rethrown.
	 */
	public int getNumPages()
	{
		int methodID = 21;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("getNumPages", 
							new Class[] {});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				return (Integer )methodCache[methodID].invoke(delagater, new Object[] {});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof RuntimeException)
					throw (RuntimeException)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
		return 0;		
	} // getNumPages()

	/**
	 * Slot 12; the url string is passed to the burner unchanged.
	 */
	public void setAnnotationFile(String url)
	{
		int methodID = 12;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("setAnnotationFile", 
							new Class[] {String.class});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				methodCache[methodID].invoke(delagater, new Object[] {url});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof RuntimeException)
					throw (RuntimeException)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
	} // setAnnotationFile()
	
	/**
	 * Slot 37, passing the language string unchanged.
	 */
	public void setClientLanguage(String clientLanguage)
	{
		int methodID = 37;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("setClientLanguage", 
							new Class[] {String.class});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				methodCache[methodID].invoke(delagater, new Object[] {clientLanguage});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof RuntimeException)
					throw (RuntimeException)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
	} // setClientLanguage()
		
	/**
	 * Slot 38; returns false when the burner cannot be reached, so a load failure reads the same
	 * as a failed licence check.
	 */
	public boolean isLicenseOK()
	{
		int methodID = 38;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("isLicenseOK", 
							new Class[] {});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				return (Boolean )methodCache[methodID].invoke(delagater, new Object[] {});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof RuntimeException)
					throw (RuntimeException)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
		return false;
	} // isLicenseOK()
	
	/**
	 * Slot 11; like openFile, it rethrows every Exception cause.
	 */
	public void openPageArray(String[] filenames, int pageOffset)
	throws Exception
	{
		int methodID = 11;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("openPageArray", 
							new Class[] {String[].class, int.class});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				methodCache[methodID].invoke(delagater, new Object[] {filenames, pageOffset});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof Exception)
					throw (Exception)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
	} // openPageArray(String[], int)
	
	/**
	 * Rethrows jiBurnFailedException and unchecked causes, as burn and burnPage do.
	 */
	public void burnSelected(String filename)
	throws jiBurnFailedException
	{
		// Slot 39, taking a single file name.
		int methodID = 39;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("burnSelected", 
							new Class[] {String.class});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				methodCache[methodID].invoke(delagater, new Object[] {filename});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof jiBurnFailedException)
					throw (jiBurnFailedException)t;			
				else if(t instanceof RuntimeException)
					throw (RuntimeException)t;
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
	} // burnSelected()
  
	/**
	 * Slot 17; returns 0 when the delegate cannot be called.
	 */
	public int getPage()
	{
		int methodID = 17;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("getPage", 
							new Class[] {});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				return (Integer )methodCache[methodID].invoke(delagater, new Object[] {});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof RuntimeException)
					throw (RuntimeException)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
		return 0;			
	} // getPage()

	/**
	 * Slot 18; boolean.class is the same primitive class as the Boolean.TYPE used elsewhere.
	 */
	public void setPageSelected(int pageNumber, boolean selected)
	{
		int methodID = 18;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("setPageSelected", 
							new Class[] {int.class, boolean.class});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				methodCache[methodID].invoke(delagater, new Object[] {pageNumber, selected});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof RuntimeException)
					throw (RuntimeException)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
	} // setPageSelected()
	
	/**
	 * Slot 19; returns false on failure, which looks the same as an unselected page.
	 */
	public boolean getPageSelected(int page)
	{
		int methodID = 19;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("getPageSelected", 
							new Class[] {int.class});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				return (Boolean )methodCache[methodID].invoke(delagater, new Object[] {page});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof RuntimeException)
					throw (RuntimeException)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
		return false;				
	} // getPageSelected
	
	/**
	 * Slot 20, a no-argument call.
	 */
	public void clearPageSelection()
	{
		int methodID = 20;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("clearPageSelection", 
							new Class[] {});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				methodCache[methodID].invoke(delagater, new Object[] {});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof RuntimeException)
					throw (RuntimeException)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
	} // clearPageSelection
	
	/**
	 * Slot 22; returns the burner's Boolean result, or false when the call could not be made.
	 */
	public boolean setProperty(String propertyName, String value)
	{
		int methodID = 22;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("setProperty", 
							new Class[] {String.class, String.class});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				return (Boolean )methodCache[methodID].invoke(delagater, new Object[] {propertyName, value});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof RuntimeException)
					throw (RuntimeException)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
		return false;
	} // setProperty()

	/**
	 * Slot 23; null comes back both when the burner returns null and when the call fails.
	 */
	public String getProperty(String propertyName)
	{
		int methodID = 23;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("getProperty", 
							new Class[] {String.class});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				return (String )methodCache[methodID].invoke(delagater, new Object[] {propertyName});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof RuntimeException)
					throw (RuntimeException)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
		return null;
	} // getProperty	
	
	/**
	 * Slot 31; jiBurnPageMergeFailedException and runtime causes are rethrown, other causes are
	 * dropped, and null is returned when no merge result came back.
	 */
	public String mergePages(String[] pageFilenames, PrintWriter writer)
	throws jiBurnPageMergeFailedException
	{
		int methodID = 31;
		if(methodCache[methodID] == null)
		{
			Class c = getBurnerClass();			
			if(c != null)
			{
				try
				{
					methodCache[methodID] = c.getMethod("mergePages", 
							new Class[] {String[].class, PrintWriter.class});
				} // try
				catch(Exception ex)
				{
					logger.log(null, ex);
				}				
			} // if			
		} // if
		
		if(methodCache[methodID] != null)
		{
			try
			{
				return (String )methodCache[methodID].invoke(delagater, new Object[] {pageFilenames, writer});				
			} // try
			catch(InvocationTargetException ex)
			{
				Throwable t = ex.getCause();
				if(t instanceof jiBurnPageMergeFailedException)
					throw (jiBurnPageMergeFailedException)t;				
				else if(t instanceof RuntimeException)
					throw (RuntimeException)t;			
			}
			catch(Throwable t)
			{
				logger.log(null, t);
			}
		} // if		
		return null;
	} // mergePages()  
    
  /**
   * Log writer registered by the constructor under this instance's log name. It is a non-static
   * inner class, so each one keeps a reference to its enclosing jiBurner.
   */
  class PrintWriterLogWriter
  implements jiLogWriter
  {
    PrintWriter writer;
    public PrintWriterLogWriter(PrintWriter writer)
    {
      this.writer = writer;
    }

    /**
     * Always reports false to the log manager.
     */
    public boolean createFormattedMessage()
    {
      return false;
    } // createFormattedMessage

    /**
     * Prints to the writer when one is present, otherwise to standard error.
     */
    public void logStackTrace(Throwable toLog)
    {
      if(writer != null)
        toLog.printStackTrace(writer);
      else
        toLog.printStackTrace();
    } // logStackTrace

    /**
     * Falls back to standard output when no writer was given.
     */
    public void logText(String text)
    {
      if(writer != null)
        writer.println(text);
      else
        System.out.println(text);
    } // logText
  } // class PrintWriterLogWriter
} // class jiBurner
