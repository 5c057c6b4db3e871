package ji.server.burner;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import ji.io.StreamUtils;
import ji.logging.jiLogger;
import ji.server.annotation.AnnotationParser;
import ji.server.annotation.AnnotationSet;
import ji.server.annotation.AnnotationWriter;

import startji.logging.jiLogManager;

public class AnnotationXslConverter extends AnnotationWriter {
	// XSL Transformation for "XML Doc -> Annotations"
	private String xslUrl = null;
	private jiLogger logger = null;
	private TransformerFactory transformerFactory;
	/** Constructor for annotation XSL converter.
	 * @param xslAnnotationUrl URL or file path of the XSL that transforms the request into INI format annotations.
	 * @param logger Logging for events.
	 * @param transformerFactory Pre-created factory, or null to create one for each transformation.
	 */
	public AnnotationXslConverter(File baseDirectory, String id, String requestUrl, String inputCharset, String xslAnnotationUrl, jiLogger logger, TransformerFactory transformerFactory) {
		super(baseDirectory, id, requestUrl, inputCharset, logger);
		xslUrl = xslAnnotationUrl;
		super.secured = true;
		this.logger = logger;
		this.transformerFactory = transformerFactory;
	}
	/** Obtain a stream from which the transformation is obtained.
	 * This can either be the URL of the XSL transformation file or a local path to the file.
	 * @return See description.
	 */
	private InputStream openXslStream() {
			traceMessage("Attempting to locate annotation XSL at " + xslUrl);
			URL url = null;
			InputStream inputStream = null;
			try {
				traceMessage("Trying as URL");
				url = new URL(xslUrl);
				try {
					inputStream = url.openStream();
				} catch (IOException ioErr) {
					traceMessage("Failure to open annotation XSL as URL");
					inputStream = null;
				}
			} catch (MalformedURLException urlErr) {
				// See if it has a local path
				traceMessage("Trying as file");
				File file = new File(xslUrl);
				if (file.exists() && file.isFile()) {
					try {
						inputStream = new FileInputStream(file);
					} catch (FileNotFoundException fnfErr) {
						traceMessage("Unable to create annotation XSL stream");
						inputStream = null;
					}
				} else {
					traceMessage("Unable to locate annotation XSL");
				}
			}
			return inputStream;
	}
	/**
	 * Execute the stylesheet transformation that converts the request to the native annotation format.
	 * @param stripNamespaces Not applicable to this writer.
	 * @param requestStream Input stream from the servlet receiver, containing XML annotation data.
	 * @param outputStream Stream to which the converted annotation data are written.
	 */
	@Override
	public void transform(boolean stripNamespaces, InputStream requestStream, OutputStream outputStream, boolean converted, BurnResult oldWriter) throws IOException {
		InputStream xslIn = null;
		if ((xslIn = openXslStream()) == null) {
			// Can't transform without the transform file
			fail("Unable to find annotation XSL file");
			return;
		} else {
			// Capture the input so that it can be used for trace
			if (jiLogManager.isTrace(12) || jiLogManager.isTrace(3)) {
				requestStream = captureAnnotations(requestStream);
			}	
			TransformerFactory factory = null;
			try {
				if (jiLogManager.isTrace(12) || jiLogManager.isTrace(3)) {
					traceMessage("System property javax.xml.transform.TransformerFactory=" + System.getProperty("javax.xml.transform.TransformerFactory"));
					logClassLoaderResources("META-INF/services/javax.xml.transform.TransformerFactory");
				}
			} catch (Throwable th) {
				// Eat errors here
			}
			if (transformerFactory == null) {					
				try {
					traceMessage("XML Transformer Factory NOT precreated.");
					factory = TransformerFactory.newInstance();
				} catch (ClassCastException ccErr) {
						traceMessage("Caught ClassCastException trying to create TransformerFactory: " + ccErr.getMessage());				
				} catch (TransformerFactoryConfigurationError pcErr) {
					traceMessage("Unable to create XSL transformer factory: " + pcErr.getMessage());
				}
			} else {
				factory = transformerFactory;
				traceMessage("Using Pre-created XML Tranformer Factory.");
			}
			if (factory != null) {
				Transformer transformer = null;
				try {
					transformer = factory.newTransformer(new StreamSource(xslIn));
					ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
					traceMessage("Starting transformation");
					transformer.transform(requestSource(requestStream), new StreamResult(byteOut));
					traceMessage("Finished transformation");
					byte[] data = byteOut.toByteArray();
					traceMessage("Updating FN specific attributes");
					AnnotationSet set = AnnotationParser.parse(data, super.charset, logger);
					if (set != null) {
						StringBuffer out = new StringBuffer();
						appendAnnotations(-1, out, set);
						byte[] out2 = out.toString().getBytes(super.charset);
						StreamUtils.copy(new ByteArrayInputStream(out2), outputStream, 4096);
					} else {
						// Error - not formatted correctly
						fail("Problem parsing INI format annotation data");
						traceMessage(new String(data, super.charset));
					}
				} catch (TransformerException tErr) {
					// Transformation error 
					fail("Transform problem converting file from XML to INI: " + tErr.toString());
					throw new IllegalStateException("Transform problem converting file from XML to INI: " + tErr.toString());
				} catch (IOException ioErr) {
					fail("IO problem converting file from XML to INI: " + ioErr.toString());
					throw new IllegalStateException("IO problem converting file from XML to INI: " + ioErr.toString());				
				} catch (Exception excp) {
					fail("Parsing problem converting file from XML to INI: " + excp.toString());
					throw new IllegalStateException("Parsing problem converting file from XML to INI: " + excp.toString());
				} finally {
					try {
						xslIn.close();
					} catch (IOException closeErr) {
						traceMessage("Unable to close annotation XSL stream");
					}
				}
				succeed("docid=" + super.docId);
			} else {
				try {
					xslIn.close();
				} catch (IOException closeErr) {
					traceMessage("Unable to close annotation XSL stream");
				}
				fail("Unable to create XSL transformer factory");
				throw new IllegalStateException("Unable to create XSL transformer factory");
			}
		}
	}
	private static SAXSource requestSource(InputStream requestStream) throws Exception {
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		parserFactory.setNamespaceAware(true);
		XMLReader reader = parserFactory.newSAXParser().getXMLReader();
		reader.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return new SAXSource(reader, new InputSource(requestStream));
	}
	public void logClassLoaderResources(String resourcePath) {
		// Try to determine the provider classname
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader != null) {
			traceMessage("Thread context class loader: " + loader.toString() + ": " + loader.getClass().getName());
			// Show provider line from factory
			logProviderLine(getResourceStream(loader, resourcePath), resourcePath + ": thread context");
			// Also display the local context provider
			loader = AnnotationXslConverter.class.getClassLoader();
			if (loader != null) {
				traceMessage("Local context class loader: " + loader.toString() + ": " + loader.getClass().getName());
				logProviderLine(getResourceStream(loader, resourcePath), resourcePath + ": local context");
			}	
			logProviderLine(getResourceStream(null, resourcePath), resourcePath + ": system resource");
		}	
	}
	public void logProviderLine(InputStream resourceStream, String message) {
		if (resourceStream != null) {
			BufferedReader in = null;
			try {
				in = new BufferedReader(new InputStreamReader(resourceStream, "UTF-8"));
			} catch (UnsupportedEncodingException notUtf) {
				in = new BufferedReader(new InputStreamReader(resourceStream));
			}
			try {
				// Just look at the first line
				String line = in.readLine();
				in.close();
				traceMessage(message + "=" +line);
			} catch (IOException ioErr) {
				traceMessage(message + ": no provider found");
			}			
		} else {
			traceMessage(message + ": no provider input stream");
		}	
	}
	// Uses the system resources when no loader is given
	InputStream getResourceStream(final ClassLoader loader, final String resourcePath) {
		return (InputStream) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				InputStream resourceStream = null;
				if (loader == null) {
					resourceStream = ClassLoader.getSystemResourceAsStream(resourcePath);
				} else {
					resourceStream = loader.getResourceAsStream(resourcePath);
				}
				return resourceStream;
			}
		});
	}
	/**
	 * Capture XML annotation request received by servlet.
	 * @param in Input stream with XML data.
	 * @return Input stream with the same data. If an IO error occurs, the original stream is returned.
	 */
	private InputStream captureAnnotations(InputStream in) {
		// Copy to a byte array stream first in order to output to a string
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		try {
			StreamUtils.copy(in, bytesOut, 256);
			bytesOut.flush();
			traceMessage("Annotations received:");
			traceMessage("Annotation id: " + super.docId);
			traceMessage(bytesOut.toString());
			// Create again so save for later operations
			in = new ByteArrayInputStream(bytesOut.toByteArray());
		} catch (IOException ioErr) {
			ioErr.printStackTrace();
		} finally {
			if (bytesOut != null) {
				try {
					bytesOut.close();
				} catch (IOException oErr) {oErr.printStackTrace();}
			}
		}
		return in;
	}
	@Override
	public String getExtension() {
		return "fnini";			
	}
}
